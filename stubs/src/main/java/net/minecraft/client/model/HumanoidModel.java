// Stand-in for Minecraft's HumanoidModel (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> {
}
