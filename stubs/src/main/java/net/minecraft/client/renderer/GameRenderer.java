// Stand-in for Minecraft's GameRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
