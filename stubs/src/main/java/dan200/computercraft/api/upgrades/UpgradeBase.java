// Stand-in for dan200.computercraft.api.upgrades.UpgradeBase (CC:Tweaked API): common base of turtle and pocket upgrades.
package dan200.computercraft.api.upgrades;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface UpgradeBase {
    UpgradeType<?> getType();

    ResourceLocation getUpgradeID();

    Component getAdjective();

    ItemStack getCraftingItem();

    default ItemStack getUpgradeItem() {
        return getCraftingItem();
    }
}
