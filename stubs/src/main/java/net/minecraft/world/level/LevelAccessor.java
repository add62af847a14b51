// Stand-in for Minecraft's LevelAccessor (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
