// Stand-in for Minecraft's EditBox (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.components;

public class EditBox extends AbstractWidget {
}
