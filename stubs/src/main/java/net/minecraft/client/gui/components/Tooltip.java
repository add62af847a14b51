// Stand-in for Minecraft's Tooltip (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public class Tooltip {
}
