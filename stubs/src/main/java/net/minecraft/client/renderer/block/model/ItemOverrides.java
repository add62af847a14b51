// Stand-in for Minecraft's ItemOverrides (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
