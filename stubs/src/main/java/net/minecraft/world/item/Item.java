// Stand-in for Minecraft's Item (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    public static class Properties {
    }
    public interface TooltipContext {
    }
}
