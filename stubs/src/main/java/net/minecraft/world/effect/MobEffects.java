// Stand-in for Minecraft's MobEffects (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.effect;

public class MobEffects {
}
