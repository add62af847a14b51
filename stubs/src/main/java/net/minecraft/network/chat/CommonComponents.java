// Stand-in for Minecraft's CommonComponents (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
}
