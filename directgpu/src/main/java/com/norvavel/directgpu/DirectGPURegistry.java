/*
 * Declares the mod's deferred registers for blocks, items, block entities, menus, pocket and
 * turtle upgrade types and recipe serializers, all under the "directgpu" namespace, together with
 * the suppliers for each entry. Nothing here is live until DirectGPUMod attaches each register to
 * the mod event bus. After that the suppliers resolve during registry events. Entries that need
 * other entries, the block item and block entity type, call GPU_BLOCK.get() only inside their
 * factory lambdas, so the lookup is deferred until the factory runs.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.pocket.DirectGPUPocketUpgrade;
import com.norvavel.directgpu.recipe.DirectGPUPocketCombineRecipe;
import com.norvavel.directgpu.recipe.DirectGPUPocketSplitRecipe;
import com.norvavel.directgpu.turtle.TurtleGPUUpgrade;

import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.turtle.ITurtleUpgrade;
import dan200.computercraft.api.upgrades.UpgradeType;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

public class DirectGPURegistry {

    /**
     * Each register must be attached to the mod event bus, which DirectGPUMod does in its
     * constructor, or its entries are never created.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "directgpu");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "directgpu");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "directgpu");
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, "directgpu");
    /**
     * The upgrade type registries come from the ComputerCraft API rather than from Registries, so
     * pocket and turtle upgrades are registered next to that mod's own upgrade types.
     */
    public static final DeferredRegister<UpgradeType<? extends IPocketUpgrade>> POCKET_UPGRADE_TYPES = DeferredRegister.create(IPocketUpgrade.typeRegistry(), "directgpu");
    public static final DeferredRegister<UpgradeType<? extends ITurtleUpgrade>> TURTLE_UPGRADE_TYPES = DeferredRegister.create(ITurtleUpgrade.typeRegistry(), "directgpu");

    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "directgpu");

    /**
     * Both serializer suppliers hand back existing singleton INSTANCE objects instead of building
     * new ones.
     */
    public static final Supplier<RecipeSerializer<?>> POCKET_COMBINE_RECIPE = RECIPE_SERIALIZERS.register("pocket_combine", () -> DirectGPUPocketCombineRecipe.Serializer.INSTANCE);

    public static final Supplier<RecipeSerializer<?>> POCKET_SPLIT_RECIPE = RECIPE_SERIALIZERS.register("pocket_split", () -> DirectGPUPocketSplitRecipe.Serializer.INSTANCE);

    /**
     * Pocket and turtle upgrades both use the id "gpu_block", which is allowed because they live
     * in separate registries; each factory builds an upgrade from the crafting item stack it is
     * given.
     */
    public static final Supplier<UpgradeType<? extends IPocketUpgrade>> DIRECTGPU_POCKET_UPGRADE_TYPE = POCKET_UPGRADE_TYPES.register("gpu_block",
        () -> UpgradeType.simpleWithCustomItem(stack -> new DirectGPUPocketUpgrade(
            ResourceLocation.fromNamespaceAndPath("directgpu", "gpu_block"), stack)));

    public static final Supplier<UpgradeType<? extends ITurtleUpgrade>> DIRECTGPU_TURTLE_UPGRADE_TYPE = TURTLE_UPGRADE_TYPES.register("gpu_block",
        () -> UpgradeType.simpleWithCustomItem(stack -> new TurtleGPUUpgrade(
            ResourceLocation.fromNamespaceAndPath("directgpu", "gpu_block"), stack)));

    // GPU Block
    public static final Supplier<Block> GPU_BLOCK = BLOCKS.register("gpu_block",
        DirectGPUBlock::new);

    /**
     * GPU_BLOCK.get() runs inside the lambda, so it is resolved when the item is built, not when
     * this class loads.
     */
    public static final Supplier<Item> GPU_BLOCK_ITEM = ITEMS.register("gpu_block",
        () -> new BlockItem(GPU_BLOCK.get(), new Item.Properties()));

    /**
     * The block entity type is valid only on GPU_BLOCK; the null argument to build is the
     * data-fixer type, which is left unset.
     */
    public static final Supplier<BlockEntityType<DirectGPUBlockEntity>> GPU_BLOCK_ENTITY = BLOCK_ENTITIES.register("gpu_block_entity",
        () -> BlockEntityType.Builder.of(
            DirectGPUBlockEntity::new,
            GPU_BLOCK.get()
        ).build(null));
}
