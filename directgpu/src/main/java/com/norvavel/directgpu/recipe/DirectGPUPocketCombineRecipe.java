/*
 * Crafts one pocket computer plus one GPU block item, placed anywhere in the grid with nothing
 * else, into a copy of that pocket computer carrying the GPU upgrade. matches and assemble share a
 * single scan of the grid, and any grid that fails the rules gives an empty stack. getResultItem
 * gives a fixed plain pocket computer, while the real upgraded result comes from assemble.
 */
package com.norvavel.directgpu.recipe;

import com.norvavel.directgpu.DirectGPURegistry;

import dan200.computercraft.shared.ModRegistry;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;

public class DirectGPUPocketCombineRecipe extends CustomRecipe {

    public DirectGPUPocketCombineRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput inv, Level level) {
        // Deriving the match from assemble keeps the two in step: any grid that assemble rejects
        // with an empty stack is not a match.
        return !assemble(inv, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput inv, HolderLookup.Provider registryAccess) {
        ItemStack pocket = ItemStack.EMPTY;
        boolean hasGpuItem = false;

        // Slot order and position don't matter; a second pocket computer, a second GPU item or any
        // other item rejects the whole grid at once.
        for (int i = 0; i < inv.size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }

            if (DirectGPUPocketRecipes.isPocket(stack)) {
                if (!pocket.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                pocket = stack;
            } else if (stack.is(DirectGPURegistry.GPU_BLOCK_ITEM.get())) {
                if (hasGpuItem) {
                    return ItemStack.EMPTY;
                }
                hasGpuItem = true;
            } else {
                return ItemStack.EMPTY;
            }
        }

        // A grid holding only the GPU block item ends here with an empty result.
        if (pocket.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ResourceLocation current = DirectGPUPocketRecipes.getUpgradeId(pocket);
        ResourceLocation target = null;

        // Only a pocket computer without an upgrade can take the GPU
        if (current == null && hasGpuItem) {
            target = DirectGPUPocketRecipes.GPU_ID;
        }

        // Target stays null when the pocket computer already has an upgrade or when no GPU item
        // was present, for example a bare pocket computer alone.
        if (target == null) {
            return ItemStack.EMPTY;
        }

        // The result is a new stack of count one built from the pocket computer; the grid's stack
        // is not modified here.
        return DirectGPUPocketRecipes.copyPocketWithUpgrade(pocket, registryAccess, target);
    }

    @Override
    public boolean canCraftInDimensions(int x, int y) {
        // Any grid at least two wide and two high is accepted.
        return x >= 2 && y >= 2;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registryAccess) {
        // This is only a fixed display item, a normal pocket computer without upgrade; the actual
        // output with its tier and upgrade comes from assemble.
        return new ItemStack(ModRegistry.Items.POCKET_COMPUTER_NORMAL.get());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return DirectGPURegistry.POCKET_COMBINE_RECIPE.get();
    }

    /**
     * The recipe holds no data beyond its crafting category, so the serializer builds it from that
     * alone.
     */
    public static final class Serializer extends SimpleCraftingRecipeSerializer<DirectGPUPocketCombineRecipe> {
        public static final Serializer INSTANCE = new Serializer();

        private Serializer() {
            super(DirectGPUPocketCombineRecipe::new);
        }
    }
}
