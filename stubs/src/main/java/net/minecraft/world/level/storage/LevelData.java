// Stand-in for net.minecraft.world.level.storage.LevelData.
package net.minecraft.world.level.storage;

/**
 * Declares only the difficulty lock check.
 */
public interface LevelData {
    boolean isDifficultyLocked();
}
