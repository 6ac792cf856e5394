// Stand-in for net.minecraft.world.item.crafting.CustomRecipe: a crafting recipe decided by code.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class CustomRecipe {
    public CustomRecipe(CraftingBookCategory category) {
    }

    public abstract boolean matches(CraftingInput input, Level level);

    public abstract ItemStack assemble(CraftingInput input, HolderLookup.Provider registries);

    public abstract boolean canCraftInDimensions(int width, int height);

    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    // No item here has a crafting remainder, so every slot is left empty.
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    public abstract RecipeSerializer<?> getSerializer();
}
