// Stand-in for dan200.computercraft.api.pocket.IPocketAccess (CC:Tweaked API): a pocket computer as seen by its upgrade.
package dan200.computercraft.api.pocket;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface IPocketAccess {
    @Nullable
    Entity getEntity();
}
