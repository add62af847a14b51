// Stand-in for Mojang's RenderSystem (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

/**
 * There is no GL context and no separate render thread here: every caller counts as the render
 * thread, recorded calls run at once, and GL state changes do nothing. The matrices, shader and
 * fog values set are kept and read back.
 */
public class RenderSystem {
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static Supplier<ShaderInstance> shader = () -> null;
    private static float fogStart;
    private static float fogEnd = 1.0F;

    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() { }
    public static void recordRenderCall(RenderCall call) { call.execute(); }

    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projectionMatrix = new Matrix4f(matrix); }
    public static void backupProjectionMatrix() { savedProjectionMatrix = projectionMatrix; }
    public static void restoreProjectionMatrix() { projectionMatrix = savedProjectionMatrix; }

    /**
     * The supplier is kept here and called again on every getShader, whereas Mojang's calls it
     * once when the shader is set.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static ShaderInstance getShader() { return shader.get(); }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogStart() { return fogStart; }
    public static float getShaderFogEnd() { return fogEnd; }

    public static void setShaderColor(float red, float green, float blue, float alpha) { }
    public static void setShaderTexture(int unit, int textureId) { }
    public static void setShaderTexture(int unit, ResourceLocation texture) { }
    public static void enableDepthTest() { }
    public static void disableDepthTest() { }
    public static void depthFunc(int func) { }
    public static void depthMask(boolean write) { }
    public static void enableCull() { }
    public static void disableCull() { }
    public static void enableBlend() { }
    public static void disableBlend() { }
    public static void defaultBlendFunc() { }
    public static void enableScissor(int x, int y, int width, int height) { }
    public static void disableScissor() { }
    public static void viewport(int x, int y, int width, int height) { }

    /**
     * This stub makes a new buffer on every call, unlike Mojang's, which returns one shared buffer
     * per mode, so an INT type set by bind is not kept for the next caller.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) { return new AutoStorageIndexBuffer(); }

    public static class AutoStorageIndexBuffer {
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;

        public void bind(int indexCount) {
            if (indexCount > 65535) type = VertexFormat.IndexType.INT;
        }

        public VertexFormat.IndexType type() { return type; }
    }
}
