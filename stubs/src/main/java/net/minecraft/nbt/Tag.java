// Stand-in for Minecraft's Tag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public interface Tag {
}
