// Stand-in for Minecraft's Mth (Minecraft is not served here): only what objanim calls.
package net.minecraft.util;

public class Mth {
}
