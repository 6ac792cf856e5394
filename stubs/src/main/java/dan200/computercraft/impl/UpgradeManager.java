// Stand-in for dan200.computercraft.impl.UpgradeManager (CC:Tweaked): finds the upgrade an item stack installs.
package dan200.computercraft.impl;

import dan200.computercraft.api.upgrades.UpgradeBase;
import dan200.computercraft.api.upgrades.UpgradeData;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

public final class UpgradeManager<T extends UpgradeBase> {
    private final ResourceKey<Registry<T>> registry;

    public UpgradeManager(ResourceKey<Registry<T>> registry) {
        this.registry = registry;
    }

    @Nullable
    public UpgradeData<T> get(HolderLookup.Provider registries, ItemStack stack) {
        if (stack.isEmpty()) return null;
        return registries.lookupOrThrow(registry).listElements()
            .filter(holder -> holder.value().getCraftingItem().getItem() == stack.getItem())
            .findFirst()
            .map(UpgradeData::ofDefault)
            .orElse(null);
    }
}
