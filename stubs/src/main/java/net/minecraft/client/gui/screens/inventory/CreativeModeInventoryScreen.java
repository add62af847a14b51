// Stand-in for Minecraft's CreativeModeInventoryScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
}
