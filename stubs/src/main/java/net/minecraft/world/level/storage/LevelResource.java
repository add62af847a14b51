// Stand-in for Minecraft's LevelResource (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
