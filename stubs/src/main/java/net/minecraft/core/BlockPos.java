// Stand-in for net.minecraft.core.BlockPos: block coordinates with Minecraft's arithmetic and long packing.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int PACKED_XZ_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_XZ_MASK = (1L << PACKED_XZ_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_XZ_LENGTH;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed << 64 - X_OFFSET - PACKED_XZ_LENGTH >> 64 - PACKED_XZ_LENGTH);
        int y = (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
        int z = (int) (packed << 64 - Z_OFFSET - PACKED_XZ_LENGTH >> 64 - PACKED_XZ_LENGTH);
        return new BlockPos(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & PACKED_XZ_MASK) << X_OFFSET | ((long) y & PACKED_Y_MASK) | ((long) z & PACKED_XZ_MASK) << Z_OFFSET;
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(getX() + direction.getStepX(), getY() + direction.getStepY(), getZ() + direction.getStepZ());
    }

    public BlockPos relative(Direction direction, int distance) {
        return distance == 0 ? this : new BlockPos(
                getX() + direction.getStepX() * distance,
                getY() + direction.getStepY() * distance,
                getZ() + direction.getStepZ() * distance);
    }

    public BlockPos subtract(Vec3i other) {
        return offset(-other.getX(), -other.getY(), -other.getZ());
    }
}
