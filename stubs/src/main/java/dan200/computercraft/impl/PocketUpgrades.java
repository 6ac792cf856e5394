// Stand-in for dan200.computercraft.impl.PocketUpgrades (CC:Tweaked): the pocket upgrade manager.
package dan200.computercraft.impl;

import dan200.computercraft.api.pocket.IPocketUpgrade;

public final class PocketUpgrades {
    private static final UpgradeManager<IPocketUpgrade> INSTANCE = new UpgradeManager<>(IPocketUpgrade.REGISTRY);

    private PocketUpgrades() {
    }

    public static UpgradeManager<IPocketUpgrade> instance() {
        return INSTANCE;
    }
}
