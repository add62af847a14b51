// Stand-in for Minecraft's NbtAccounter (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
