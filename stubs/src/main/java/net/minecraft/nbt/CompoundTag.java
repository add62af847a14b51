// Stand-in for Minecraft's CompoundTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
