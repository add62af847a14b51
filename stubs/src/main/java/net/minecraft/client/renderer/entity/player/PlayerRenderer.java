// Stand-in for Minecraft's PlayerRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.client.player.AbstractClientPlayer, net.minecraft.client.model.EntityModel<net.minecraft.client.player.AbstractClientPlayer>> {
}
