// Stand-in for Mojang's VertexBuffer (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Nothing is uploaded or drawn: an uploaded mesh is only released. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    public VertexBuffer(Usage usage) { }

    public static void unbind() { }

    public void bind() { }

    public void upload(MeshData mesh) { mesh.close(); }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }

    public void close() { }
}
