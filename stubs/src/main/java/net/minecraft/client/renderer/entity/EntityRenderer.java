// Stand-in for Minecraft's EntityRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;

/** Draws nothing of its own; subclasses draw through the buffers they are given. */
public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) { }

    public boolean shouldRender(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) { return true; }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) { }

    public abstract ResourceLocation getTextureLocation(T entity);
}
