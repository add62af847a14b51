// Stand-in for Minecraft's Screen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
