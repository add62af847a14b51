// Stand-in for Minecraft's Inventory (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 are the main items (0-8 the hotbar), 36-39 the armor and 40 the offhand. */
public class Inventory implements net.minecraft.world.Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return this.items.get(this.selected); }

    private List<ItemStack> compartment(int slot) {
        return slot < 36 ? this.items : slot < 40 ? this.armor : this.offhand;
    }

    private static int index(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    /** Adds to matching stacks first, then to empty main slots; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        // Unlike the game's Inventory, which first tops up the selected hotbar stack and then the
        // offhand, this stub merges only into main slots 0-35, in index order.
        for (ItemStack existing : this.items) {
            if (stack.isEmpty()) break;
            if (ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < this.items.size() && !stack.isEmpty(); i++) {
            if (this.items.get(i).isEmpty()) {
                // An empty slot takes the whole remaining count, even above the max stack size,
                // where the game splits it across slots.
                this.items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    @Override public int getContainerSize() { return 41; }

    @Override
    public boolean isEmpty() {
        return this.items.stream().allMatch(ItemStack::isEmpty) && this.armor.stream().allMatch(ItemStack::isEmpty)
                && this.offhand.get(0).isEmpty();
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < 41 ? this.compartment(slot).get(index(slot)) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { return ContainerHelper.removeItem(this.compartment(slot), index(slot), amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(this.compartment(slot), index(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { this.compartment(slot).set(index(slot), stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return player == this.player; }

    @Override
    public void clearContent() {
        this.items.clear();
        this.armor.clear();
        this.offhand.clear();
    }
}
