// Stand-in for Minecraft's BlockPlaceContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
}
