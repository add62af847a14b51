// Stand-in for Mojang's MeshData (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }

    /** No index buffer is built here: quads are drawn through the shared sequential one. */
    public ByteBuffer indexBuffer() { return null; }

    public DrawState drawState() { return drawState; }

    public void close() { }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {
    }
}
