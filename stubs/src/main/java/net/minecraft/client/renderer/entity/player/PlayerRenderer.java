// Stand-in for Minecraft's PlayerRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The slim flag, the player's skin and drawing are dropped here, so every player gets the default
 * wide texture.
 */
public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) { super(context, new HumanoidModel<>(), 0.5F); }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) { return ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"); }

    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) { }
}
