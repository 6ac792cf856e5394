// Stand-in for net.minecraft.core.registries.BuiltInRegistries: the game's registries, all listed in REGISTRY.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(new MappedRegistry<>(Registries.RECIPE_SERIALIZER));

    static {
        // Biomes live in the server's dynamic registries in the game; here a plains-only registry stands in for them.
        Registry<Biome> biomes = add(new MappedRegistry<>(Registries.BIOME));
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("plains"), new Biome(true, 0.8F));
        // As the game's Bootstrap does: the default entries (air) exist before any lookup.
        bootstrap(Blocks.AIR, Items.AIR);
    }

    private BuiltInRegistries() {
    }

    /**
     * Empty in this stub: the call only evaluates its arguments, which initialises Blocks and
     * Items, while the game's bootstrap also freezes and validates the registries.
     */
    private static void bootstrap(Object... defaults) {
    }

    private static <R extends Registry<?>> R add(R registry) {
        Registry.register(REGISTRY, registry.key().location(), registry);
        return registry;
    }
}
