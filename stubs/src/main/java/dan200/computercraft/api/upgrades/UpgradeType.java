// Stand-in for dan200.computercraft.api.upgrades.UpgradeType (CC:Tweaked API): how an upgrade is made from its definition.
package dan200.computercraft.api.upgrades;

import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

public interface UpgradeType<T extends UpgradeBase> {
    // Builds the upgrade from the "item" of its data-pack definition (what the real type's codec decodes).
    T fromItem(ItemStack item);

    static <T extends UpgradeBase> UpgradeType<T> simpleWithCustomItem(Function<ItemStack, T> factory) {
        return factory::apply;
    }
}
