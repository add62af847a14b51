// Stand-in for Minecraft's ChestMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        this.addSlots(container, 9, 8, playerInventory);
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(containerId, playerInventory, container, 3);
    }
}
