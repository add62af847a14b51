// Stand-in for Minecraft's ItemTransforms (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();
}
