// Stand-in for Minecraft's CreativeModeInventoryScreen (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
    public CreativeModeInventoryScreen(net.minecraft.world.inventory.AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
