// Stand-in for Minecraft's UseOnContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
