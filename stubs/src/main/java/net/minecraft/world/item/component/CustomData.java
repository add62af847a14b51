// Stand-in for Minecraft's CustomData (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.component;

public final class CustomData {
}
