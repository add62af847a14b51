// Stand-in for Minecraft's InventoryScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {
}
