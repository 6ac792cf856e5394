// Stand-in for dan200.computercraft.api.turtle.ITurtleAccess (CC:Tweaked API): a turtle as seen by its upgrades.
package dan200.computercraft.api.turtle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ITurtleAccess {
    Level getLevel();

    BlockPos getPosition();
}
