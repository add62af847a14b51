// Stand-in for Minecraft's Tooltip (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() { }

    public static Tooltip create(Component message) { return new Tooltip(); }
}
