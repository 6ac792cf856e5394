// Stand-in for dan200.computercraft.api.upgrades.UpgradeData (CC:Tweaked API): an upgrade as installed on an item.
package dan200.computercraft.api.upgrades;

import net.minecraft.core.Holder;

public record UpgradeData<T extends UpgradeBase>(Holder.Reference<T> holder) {
    public static <T extends UpgradeBase> UpgradeData<T> ofDefault(Holder.Reference<T> holder) {
        return new UpgradeData<>(holder);
    }

    public T upgrade() {
        return holder.value();
    }
}
