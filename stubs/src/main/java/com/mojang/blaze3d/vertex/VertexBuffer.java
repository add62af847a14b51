// Stand-in for Mojang's VertexBuffer (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/** Keeps the format of the last upload; drawing does nothing. */
public class VertexBuffer implements AutoCloseable {
    public enum Usage { STATIC, DYNAMIC }

    private VertexFormat format;

    public VertexBuffer(Usage usage) { }

    public static void unbind() { }

    public void bind() { }

    public void upload(MeshData mesh) {
        format = mesh.drawState().format();
        mesh.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }

    public VertexFormat getFormat() { return format; }

    public void close() { }
}
