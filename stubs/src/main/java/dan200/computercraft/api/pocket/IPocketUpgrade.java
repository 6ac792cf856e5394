// Stand-in for dan200.computercraft.api.pocket.IPocketUpgrade (CC:Tweaked API): an upgrade for pocket computers.
package dan200.computercraft.api.pocket;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.upgrades.UpgradeBase;
import dan200.computercraft.api.upgrades.UpgradeType;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IPocketUpgrade extends UpgradeBase {
    ResourceKey<Registry<IPocketUpgrade>> REGISTRY =
        ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "pocket_upgrade"));

    static ResourceKey<Registry<UpgradeType<? extends IPocketUpgrade>>> typeRegistry() {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "pocket_upgrade_type"));
    }

    @Override
    UpgradeType<? extends IPocketUpgrade> getType();

    @Nullable
    IPeripheral createPeripheral(IPocketAccess access);
}
