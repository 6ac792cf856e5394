package com.norvavel.directgpu;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Creative Tab for DirectGPU items.
 * 
 * Creates a dedicated creative tab in the creative inventory.
 * If ccgamepads is loaded, uses Tom's CCs tab with all items.
 * Otherwise, creates a standalone "DirectGPU" tab.
 */
public class DirectGPUCreativeTabs {
    /**
     * Entries are only created once register(IEventBus) passes this register to the mod event bus.
     * Until then, DIRECTGPU_TAB cannot be resolved.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = 
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "directgpu");
    
    // Check if ccgamepads mod is loaded
    private static final boolean CCGAMEPADS_LOADED = ModList.get().isLoaded("ccgamepads");
    
    // Create DirectGPU Creative Tab (with ccgamepads items if available)
    public static final Supplier<CreativeModeTab> DIRECTGPU_TAB = CREATIVE_MODE_TABS.register(
        CCGAMEPADS_LOADED ? "toms_ccs" : "directgpu_tab",
        () -> CreativeModeTab.builder()
            .icon(() -> new ItemStack(DirectGPURegistry.GPU_BLOCK_ITEM.get()))
            .title(Component.translatable(CCGAMEPADS_LOADED ? "itemGroup.toms_ccs" : "itemGroup.directgpu"))
            .displayItems((parameters, output) -> {
                // Add DirectGPU items (always)
                output.accept(DirectGPURegistry.GPU_BLOCK_ITEM.get());
                
                // Add ccgamepads items (only if mod is loaded)
                if (CCGAMEPADS_LOADED) {
                    // Gamepad items are looked up by id when the tab is filled, not referenced as
                    // classes. This keeps the other mod optional, and any id it lacks is skipped.
                    acceptOptionalItem(output, "ccgamepads", "gamepad_peripheral");
                    acceptOptionalItem(output, "ccgamepads", "gamepad");
                }
            })
            .build()
    );
    
    private static void acceptOptionalItem(CreativeModeTab.Output output, String namespace, String path) {
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(namespace, path));
        // The item registry returns AIR for an unknown id, not null, so AIR marks a missing item.
        if (item != Items.AIR) {
            output.accept(item);
        }
    }
    
    /**
     * Registers the creative tab with the mod event bus.
     * This must be called during mod initialization.
     */
    public static void register(IEventBus eventBus) {
        // Must run with the mod event bus during initialization, or the tab never appears.
        CREATIVE_MODE_TABS.register(eventBus);
        DirectGPUMod.log(CCGAMEPADS_LOADED ? 
            "Tom's CCs Creative Tab registered with DirectGPU and CC:Gamepads items!" :
            "DirectGPU Creative Tab registered with all items!");
    }
}
