// Stand-in for Minecraft's MobEffect (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.effect;

/** A status effect kind; effects do nothing here. */
public class MobEffect {
}
