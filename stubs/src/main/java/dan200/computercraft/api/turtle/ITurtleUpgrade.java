// Stand-in for dan200.computercraft.api.turtle.ITurtleUpgrade (CC:Tweaked API): an upgrade for turtles.
package dan200.computercraft.api.turtle;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.upgrades.UpgradeBase;
import dan200.computercraft.api.upgrades.UpgradeType;
import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface ITurtleUpgrade extends UpgradeBase {
    ResourceKey<Registry<ITurtleUpgrade>> REGISTRY =
        ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "turtle_upgrade"));

    static ResourceKey<Registry<UpgradeType<? extends ITurtleUpgrade>>> typeRegistry() {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("computercraft", "turtle_upgrade_type"));
    }

    @Override
    UpgradeType<? extends ITurtleUpgrade> getType();

    TurtleUpgradeType getUpgradeType();

    @Nullable
    default IPeripheral createPeripheral(ITurtleAccess turtle, TurtleSide side) {
        return null;
    }
}
