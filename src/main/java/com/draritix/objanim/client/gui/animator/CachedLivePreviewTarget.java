/*
 * Caches a rendered 3D preview in an off-screen texture with a depth buffer, then draws that
 * texture into the GUI as a flat textured quad. The mesh is redrawn only when the requested size
 * changes or LivePreviewCadence asks for a refresh. Callers wrap their 3D drawing in beginRefresh
 * and endRefresh, call draw each frame, and call close to release the GPU buffers. The refreshing
 * flag is the only state shared by the two refresh calls, so endRefresh does nothing unless the
 * matching beginRefresh returned true.
 */
package com.draritix.objanim.client.gui.animator;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;

/** Z-buffered off-screen texture that caches the 3D live preview. */
public final class CachedLivePreviewTarget implements AutoCloseable {
    /**
     * Decides time-based refreshes from the current nanotime, the playing flag and the draft
     * revision.
     */
    private final LivePreviewCadence cadence = new LivePreviewCadence();
    /**
     * Null until the first beginRefresh and again after close; draw does nothing while it is null.
     */
    private TextureTarget target;
    private int width;
    private int height;
    /**
     * Set only when beginRefresh actually redirected output, so endRefresh can be called
     * unconditionally.
     */
    private boolean refreshing;

    /**
     * Starts an off-screen 3D pass only when the target was resized or the cadence asks for a refresh.
     * Returns whether the pass was started.
     */
    public boolean beginRefresh(GuiGraphics graphics, int requestedWidth, int requestedHeight,
                                boolean playing, long revision) {
        // Sizes are clamped to at least 1, so a collapsed panel (for example width 0) still gets a
        // 1x1 texture.
        int safeWidth = Math.max(1, requestedWidth);
        int safeHeight = Math.max(1, requestedHeight);
        // A newly created texture holds no image, so a resize forces a redraw even when the
        // cadence would skip.
        boolean resized = ensureTarget(safeWidth, safeHeight);
        boolean cadenceRefresh = cadence.shouldRefresh(System.nanoTime(), playing, revision);
        if (!resized && !cadenceRefresh) return false;
        // Pending GUI geometry is flushed first so it lands in the main target rather than the
        // off-screen one.
        graphics.flush();
        target.setClearColor(0.0627F, 0.0941F, 0.1255F, 1.0F);
        target.clear(Minecraft.ON_OSX);
        // With true the viewport is also sized to the texture; endRefresh restores the window
        // viewport.
        target.bindWrite(true);
        // The saved projection must be restored by endRefresh; each backup is paired with exactly
        // one restore there.
        RenderSystem.backupProjectionMatrix();
        float farPlane = ClientHooks.getGuiFarPlane();
        // Pixel-space orthographic projection with top 0 and bottom at the height, so y grows
        // downward as in GUI coordinates.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, safeWidth, safeHeight, 0.0F, 1000.0F, farPlane),
                VertexSorting.ORTHOGRAPHIC_Z);
        // Depth testing is enabled so mesh faces occlude each other inside the depth-buffered
        // texture.
        RenderSystem.enableDepthTest();
        refreshing = true;
        return true;
    }

    /** Restores the main render target, projection and viewport after a refresh pass. */
    public void endRefresh(GuiGraphics graphics) {
        if (!refreshing) return;
        try {
            // The flush sits inside try so the main target and projection are restored even if
            // flushing throws.
            graphics.flush();
        } finally {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.getMainRenderTarget().bindWrite(true);
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.viewport(0, 0, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
            RenderSystem.enableDepthTest();
            refreshing = false;
        }
    }

    /** Draws the cached texture as one explicit 2D quad. It never renders the 3D mesh directly. */
    public void draw(GuiGraphics graphics, AnimatorLayout.Rect destination) {
        if (target == null) return;
        // Flushing keeps earlier GUI draws ordered before the quad.
        graphics.flush();
        // Depth testing is disabled so the quad is not rejected by depth values already in the
        // main target.
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        try {
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, target.getColorTextureId());
            Matrix4f matrix = graphics.pose().last().pose();
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            // V is flipped, with the top edge sampling v=1, so the texture's bottom-up rows appear
            // upright.
            buffer.addVertex(matrix, destination.x(), destination.y(), 0.0F).setUv(0.0F, 1.0F);
            buffer.addVertex(matrix, destination.x(), destination.bottom(), 0.0F).setUv(0.0F, 0.0F);
            buffer.addVertex(matrix, destination.right(), destination.bottom(), 0.0F).setUv(1.0F, 0.0F);
            buffer.addVertex(matrix, destination.right(), destination.y(), 0.0F).setUv(1.0F, 1.0F);
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // The finally block resets the texture slot, colour, blend and depth state so later
            // GUI drawing sees its usual state even if building fails.
            RenderSystem.setShaderTexture(0, 0);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
        }
    }

    private boolean ensureTarget(int requestedWidth, int requestedHeight) {
        // Reuses the existing texture when the size is unchanged and reports no resize.
        if (target != null && width == requestedWidth && height == requestedHeight) return false;
        // Frees the old GPU buffers before replacing them.
        if (target != null) target.destroyBuffers();
        width = requestedWidth;
        height = requestedHeight;
        target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        return true;
    }

    /**
     * Also clears refreshing and the size, so a pending endRefresh becomes a no-op and a later
     * beginRefresh rebuilds the texture.
     */
    @Override public void close() {
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
        refreshing = false;
        height = 0;
        width = 0;
    }
}
