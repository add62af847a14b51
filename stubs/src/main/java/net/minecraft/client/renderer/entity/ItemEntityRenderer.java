// Stand-in for Minecraft's ItemEntityRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public class ItemEntityRenderer extends EntityRenderer<net.minecraft.world.entity.item.ItemEntity> {
}
