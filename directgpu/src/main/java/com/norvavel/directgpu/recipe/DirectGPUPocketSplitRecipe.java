/*
 * A crafting recipe that takes the GPU back out of a pocket computer. The grid must hold exactly
 * one pocket item and nothing else, and that pocket must carry the GPU upgrade. assemble then
 * returns the stack built by DirectGPUPocketRecipes.copyPocketWithUpgrade with a null upgrade
 * argument, and getRemainingItems puts a GPU block item in the slot the pocket used. matches only
 * asks whether assemble gives a non-empty stack.
 */
package com.norvavel.directgpu.recipe;

import com.norvavel.directgpu.DirectGPURegistry;

import dan200.computercraft.shared.ModRegistry;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

public class DirectGPUPocketSplitRecipe extends CustomRecipe {

    public DirectGPUPocketSplitRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        // Reusing assemble keeps matching and crafting in agreement, since every invalid grid
        // gives ItemStack.EMPTY there.
        return !assemble(inv, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registryAccess) {
        ItemStack pocket = ItemStack.EMPTY;

        for (int i = 0; i < inv.size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }

            // A second pocket, or any item that is not a pocket, ends the scan at once with an
            // empty result. For example, a pocket plus any other item never matches.
            if (DirectGPUPocketRecipes.isPocket(stack)) {
                if (!pocket.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                pocket = stack;
            } else {
                return ItemStack.EMPTY;
            }
        }

        if (pocket.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Only a pocket computer carrying the GPU can give it back
        if (!DirectGPUPocketRecipes.GPU_ID.equals(DirectGPUPocketRecipes.getUpgradeId(pocket))) {
            return ItemStack.EMPTY;
        }

        return DirectGPUPocketRecipes.copyPocketWithUpgrade(pocket, registryAccess, null);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput inv) {
        // The GPU block stays in the grid where the pocket computer was
        NonNullList<ItemStack> remaining = NonNullList.withSize(inv.size(), ItemStack.EMPTY);
        for (int i = 0; i < inv.size(); i++) {
            if (DirectGPUPocketRecipes.isPocket(inv.getItem(i))) {
                // assemble allows only one pocket, so at most one slot gets the GPU block. Every
                // other slot stays EMPTY.
                remaining.set(i, new ItemStack(DirectGPURegistry.GPU_BLOCK_ITEM.get()));
            }
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int x, int y) {
        // Any grid with at least one slot fits, because the recipe needs only a single item.
        return x >= 1 && y >= 1;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registryAccess) {
        // This stack only stands for the output, for example in the recipe book. The real result
        // comes from assemble.
        return new ItemStack(ModRegistry.Items.POCKET_COMPUTER_NORMAL.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return DirectGPURegistry.POCKET_SPLIT_RECIPE.get();
    }

    public static final class Serializer extends SimpleCraftingRecipeSerializer<DirectGPUPocketSplitRecipe> {
        /**
         * The one shared serializer builds each recipe from its crafting book category alone.
         */
        public static final Serializer INSTANCE = new Serializer();

        private Serializer() {
            super(DirectGPUPocketSplitRecipe::new);
        }
    }
}
