// Stand-in for Minecraft's BlockAndTintGetter (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
