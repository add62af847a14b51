// Stand-in for Minecraft's NarratableEntry (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
