// Stand-in for Minecraft's AbstractContainerMenu (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private Container container;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    /** Lays out a container's slots in rows of the given width, then the player's main inventory below. */
    protected void addSlots(Container container, int columns, int left, Inventory playerInventory) {
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) {
            this.addSlot(new Slot(container, i, left + i % columns * 18, 18 + i / columns * 18));
        }
        int top = 32 + (container.getContainerSize() + columns - 1) / columns * 18;
        for (int i = 0; i < 36; i++) {
            int row = i < 9 ? 3 : i / 9 - 1;
            this.addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, top + row * 18 + (i < 9 ? 4 : 0)));
        }
    }

    public void broadcastChanges() {
    }

    /** The menu closes: its container hears that the player stopped looking into it. */
    public void removed(Player player) {
        if (this.container != null) this.container.stopOpen(player);
    }
}
