// Stand-in for Minecraft's InventoryMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(0);
        // Menu slot i is inventory slot i, without the game's crafting slots.
        for (int i = 0; i < playerInventory.getContainerSize(); i++) this.addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, 84 + i / 9 * 18));
    }
}
