// Stand-in for Minecraft's ListTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class ListTag implements Tag {
}
