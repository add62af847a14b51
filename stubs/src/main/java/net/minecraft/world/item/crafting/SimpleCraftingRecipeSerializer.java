// Stand-in for Minecraft's SimpleCraftingRecipeSerializer (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.item.crafting;

/** Makes a code-only recipe from its book category. */
public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    public T create(CraftingBookCategory category) { return constructor.create(category); }

    @FunctionalInterface
    public interface Factory<T extends CustomRecipe> {
        T create(CraftingBookCategory category);
    }
}
