// Stand-in for Minecraft's TitleScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }
}
