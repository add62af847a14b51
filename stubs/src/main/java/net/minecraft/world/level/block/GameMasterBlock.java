// Stand-in for Minecraft's GameMasterBlock (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
