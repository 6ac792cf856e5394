// Stand-in for net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: creates its recipe from a category.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) {
        this.constructor = constructor;
    }

    public T create(CraftingBookCategory category) {
        return constructor.create(category);
    }

    @FunctionalInterface
    public interface Factory<T extends CustomRecipe> {
        T create(CraftingBookCategory category);
    }
}
