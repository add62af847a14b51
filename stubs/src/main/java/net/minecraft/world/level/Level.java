// Stand-in for Minecraft's Level (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public abstract class Level implements LevelAccessor {
}
