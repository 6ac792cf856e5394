/*
 * Helpers used by the combine recipe: recognising pocket computers of both tiers, reading which
 * upgrade a pocket computer holds, looking an upgrade up by its registry id, and copying a pocket
 * computer with a new upgrade set. Registry lookups go through the provider the caller passes in.
 * A null id stands for no upgrade in getUpgradeId and copyPocketWithUpgrade.
 */
package com.norvavel.directgpu.recipe;

import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.impl.PocketUpgrades;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DirectGPUPocketRecipes {
    private DirectGPUPocketRecipes() {}

    /**
     * Registry id under which findUpgrade looks up the GPU upgrade when the combine recipe
     * assembles its result.
     */
    public static final ResourceLocation GPU_ID =
            ResourceLocation.fromNamespaceAndPath("directgpu", "gpu_block");

    /**
     * Only the normal and advanced pocket computer items count; any other item returns false.
     */
    public static boolean isPocket(ItemStack stack) {
        Item item = stack.getItem();
        return item == ModRegistry.Items.POCKET_COMPUTER_NORMAL.get()
                || item == ModRegistry.Items.POCKET_COMPUTER_ADVANCED.get();
    }

    /**
     * Null means the stack carries no upgrade, which the combine recipe treats as free for the
     * GPU.
     */
    public static ResourceLocation getUpgradeId(ItemStack stack) {
        UpgradeData<IPocketUpgrade> data = PocketComputerItem.getUpgradeWithData(stack);
        if (data == null) {
            return null;
        }
        return data.holder().key().location();
    }

    /**
     * lookupOrThrow throws when the provider has no pocket upgrade registry, but an unknown id
     * returns null; a found upgrade is wrapped with its default data.
     */
    public static UpgradeData<IPocketUpgrade> findUpgrade(HolderLookup.Provider registries, ResourceLocation id) {
        HolderLookup.RegistryLookup<IPocketUpgrade> lookup = registries.lookupOrThrow(IPocketUpgrade.REGISTRY);
        Optional<Holder.Reference<IPocketUpgrade>> holder = lookup.get(ResourceKey.create(IPocketUpgrade.REGISTRY, id));
        if (holder.isEmpty()) {
            return null;
        }
        return UpgradeData.ofDefault(holder.get());
    }

    /**
     * Looks an upgrade up by item stack instead of by id, through PocketUpgrades.instance().
     */
    public static UpgradeData<IPocketUpgrade> findUpgradeForItem(HolderLookup.Provider registries, ItemStack stack) {
        return PocketUpgrades.instance().get(registries, stack);
    }

    public static ItemStack copyPocketWithUpgrade(
            ItemStack source,
            HolderLookup.Provider registries,
            ResourceLocation upgradeId
    ) {
        ItemStack out = source.copyWithCount(1);
        // A null id, or an id with no registered upgrade, passes null to setUpgrade.
        PocketComputerItem.setUpgrade(out, upgradeId == null ? null : findUpgrade(registries, upgradeId));
        return out;
    }
}
