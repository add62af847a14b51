// Stand-in for Mojang's BufferBuilder (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

/** Writes each vertex into the format's byte layout; elements the format lacks are skipped. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final VertexFormat format;
    private int vertexOffset = -1;
    private int vertices;

    /**
     * The mode is dropped in this stub, so the built mesh holds no draw state; Mojang's keeps the
     * mode for it.
     */
    public BufferBuilder(ByteBufferBuilder storage, VertexFormat.Mode mode, VertexFormat format) {
        this.storage = storage;
        this.format = format;
    }

    private int at(VertexFormatElement element) {
        int offset = format.getOffset(element);
        if (vertexOffset < 0) throw new IllegalStateException("Not building a vertex");
        return offset < 0 ? -1 : vertexOffset + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike Mojang's, starting a vertex here does not check that the previous vertex set
        // every element the format has.
        vertexOffset = storage.reserve(format.getVertexSize());
        vertices++;
        int p = at(VertexFormatElement.POSITION);
        if (p >= 0) storage.buffer().putFloat(p, x).putFloat(p + 4, y).putFloat(p + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int p = at(VertexFormatElement.COLOR);
        if (p >= 0) storage.buffer().put(p, (byte) red).put(p + 1, (byte) green).put(p + 2, (byte) blue).put(p + 3, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int p = at(VertexFormatElement.UV0);
        if (p >= 0) storage.buffer().putFloat(p, u).putFloat(p + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) { return shorts(VertexFormatElement.UV1, u, v); }

    @Override
    public VertexConsumer setUv2(int u, int v) { return shorts(VertexFormatElement.UV2, u, v); }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        int p = at(element);
        if (p >= 0) storage.buffer().putShort(p, (short) u).putShort(p + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int p = at(VertexFormatElement.NORMAL);
        if (p >= 0) storage.buffer().put(p, normalByte(x)).put(p + 1, normalByte(y)).put(p + 2, normalByte(z));
        return this;
    }

    private static byte normalByte(float value) { return (byte) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F); }

    public MeshData build() {
        if (vertices == 0) return null;
        MeshData mesh = new MeshData(storage.take());
        vertices = 0;
        vertexOffset = -1;
        return mesh;
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
