// Stand-in for Minecraft's Player (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
}
