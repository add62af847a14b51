// Stand-in for Minecraft's FloatTag (Minecraft is not served here): only what objanim calls.
package net.minecraft.nbt;

public class FloatTag implements Tag {
}
