// Stand-in for Minecraft's SoundType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public class SoundType {
}
