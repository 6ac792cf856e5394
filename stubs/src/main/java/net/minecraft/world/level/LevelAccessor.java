// Stand-in for net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean isClientSide();
}
