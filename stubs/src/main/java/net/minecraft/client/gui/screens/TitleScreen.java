// Stand-in for Minecraft's TitleScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
