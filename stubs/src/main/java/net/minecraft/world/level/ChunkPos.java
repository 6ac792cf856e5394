// Stand-in for net.minecraft.world.level.ChunkPos: chunk coordinates and their packed long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long toLong() {
        return asLong(x, z);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChunkPos pos && x == pos.x && z == pos.z;
    }

    @Override
    public int hashCode() {
        int a = 1664525 * x + 1013904223;
        int b = 1664525 * (z ^ -559038737) + 1013904223;
        return a ^ b;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
