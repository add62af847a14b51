// Stand-in for Minecraft's CraftingInput (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks of a crafting grid, row by row. */
public class CraftingInput {
    private final List<ItemStack> items;

    private CraftingInput(List<ItemStack> items) {
        this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) throw new IllegalArgumentException("Grid of " + width + "x" + height + " needs " + width * height + " stacks");
        return new CraftingInput(List.copyOf(items));
    }

    public int size() { return items.size(); }

    public ItemStack getItem(int index) { return items.get(index); }

    /** The number of non-empty slots. */
    public int ingredientCount() {
        int count = 0;
        for (ItemStack stack : items) if (!stack.isEmpty()) count++;
        return count;
    }
}
