// Stand-in for Minecraft's NbtIo (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class NbtIo {
}
