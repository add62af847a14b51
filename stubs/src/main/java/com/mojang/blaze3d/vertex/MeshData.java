// Stand-in for Mojang's MeshData (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;

    public MeshData(ByteBuffer vertexBuffer) { this.vertexBuffer = vertexBuffer; }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }

    /** No index buffer is built here: quads are drawn through the shared sequential one. */
    public ByteBuffer indexBuffer() { return null; }

    public void close() { }
}
