// Stand-in for Minecraft's HopperMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.addSlots(container, 5, 44, playerInventory);
    }
}
