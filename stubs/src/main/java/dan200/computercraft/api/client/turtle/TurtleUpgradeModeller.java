// Stand-in for dan200.computercraft.api.client.turtle.TurtleUpgradeModeller (CC:Tweaked API): how a turtle upgrade is drawn.
package dan200.computercraft.api.client.turtle;

import dan200.computercraft.api.turtle.ITurtleUpgrade;
import java.util.Collection;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public interface TurtleUpgradeModeller<T extends ITurtleUpgrade> {
    // The models this modeller draws with.
    default Collection<ResourceLocation> getDependencies() {
        return List.of();
    }

    /**
     * This only lists both models, unlike CC's, which also draws them.
     */
    static <T extends ITurtleUpgrade> TurtleUpgradeModeller<T> sided(ResourceLocation left, ResourceLocation right) {
        return new TurtleUpgradeModeller<>() {
            @Override
            public Collection<ResourceLocation> getDependencies() {
                return List.of(left, right);
            }
        };
    }
}
