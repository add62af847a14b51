// Stand-in for Minecraft's AbstractContainerMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
