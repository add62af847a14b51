// Stand-in for Minecraft's BlockGetter (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public interface BlockGetter {
}
