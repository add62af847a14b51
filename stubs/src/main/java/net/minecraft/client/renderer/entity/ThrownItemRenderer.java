// Stand-in for Minecraft's ThrownItemRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> extends EntityRenderer<T> {
}
