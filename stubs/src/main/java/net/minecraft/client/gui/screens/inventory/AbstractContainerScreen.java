// Stand-in for Minecraft's AbstractContainerScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
}
