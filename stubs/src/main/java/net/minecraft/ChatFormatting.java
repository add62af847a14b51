// Stand-in for Minecraft's ChatFormatting (Minecraft is not served here): only what objanim calls.
package net.minecraft;

public enum ChatFormatting {
    GRAY, DARK_GRAY;
}
