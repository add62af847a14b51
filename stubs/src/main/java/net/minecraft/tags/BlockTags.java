// Stand-in for Minecraft's BlockTags (Minecraft is not served here): only what objanim calls.
package net.minecraft.tags;

public class BlockTags {
}
