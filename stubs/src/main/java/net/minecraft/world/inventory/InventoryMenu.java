// Stand-in for Minecraft's InventoryMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
