// Stand-in for Minecraft's DispenserMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.addSlots(container, 3, 62, playerInventory);
    }
}
