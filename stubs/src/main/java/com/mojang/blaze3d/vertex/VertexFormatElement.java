// Stand-in for Mojang's VertexFormatElement (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

/**
 * Minecraft's record also has index and usage components; here equality rests on id, type and
 * count alone.
 */
public record VertexFormatElement(int id, Type type, int count) {
    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), SHORT(2);

        private final int size;

        Type(int size) { this.size = size; }

        public int size() { return size; }
    }

    public static final VertexFormatElement POSITION = new VertexFormatElement(0, Type.FLOAT, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, Type.UBYTE, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, Type.FLOAT, 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, Type.SHORT, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, Type.SHORT, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, Type.BYTE, 3);

    public int byteSize() { return type.size() * count; }
}
