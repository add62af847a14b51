// Stand-in for Minecraft's NbtUtils (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class NbtUtils {
}
