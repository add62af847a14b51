// Stand-in for Minecraft's BlockDestructionProgress (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

public class BlockDestructionProgress {
}
