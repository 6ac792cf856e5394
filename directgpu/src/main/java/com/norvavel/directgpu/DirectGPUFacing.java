/*
 * Turns a facing string into a Basis of three block directions (front normal, screen right, screen
 * down) and uses it to place multi-block screens in the world. The other helpers all go through
 * parse and treat a null result as an invalid facing. A plain name such as "north" gives a fixed
 * basis. The "cc:front:right:down" form lets callers choose all three directions, as long as they
 * lie on distinct axes.
 */
package com.norvavel.directgpu;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared facing parser for DirectGPU.
 *
 * Simple facings map to intuitive screen top, bottom, left, and right.
 * Custom facings are stored in one compact cc:front:right:down string.
 */
public final class DirectGPUFacing {

    /**
     * When built by parse, the basis has one direction per axis; the vector helpers return unit
     * steps of these directions.
     */
    public static final class Basis {
        public final Direction front;
        public final Direction right;
        public final Direction down;

        public Basis(Direction front, Direction right, Direction down) {
            this.front = front;
            this.right = right;
            this.down = down;
        }

        public Vec3 rightVec() {
            return dirVec(right);
        }

        public Vec3 downVec() {
            return dirVec(down);
        }

        /**
         * Negates down instead of storing an up direction, so up and down always stay opposite.
         */
        public Vec3 upVec() {
            return dirVec(down).scale(-1.0);
        }

        public Vec3 normalVec() {
            return dirVec(front);
        }
    }

    private DirectGPUFacing() {}

    public static boolean isValidFacing(String facing) {
        return parse(facing) != null;
    }

    public static boolean isCcFacing(String facing) {
        // Only checks the prefix, ignoring case; unlike parse, it neither trims the string nor
        // checks its parts.
        return facing != null && facing.toLowerCase(Locale.ROOT).startsWith("cc:");
    }

    /**
     * Builds the form that parse reads back; for example, cc(NORTH, WEST, DOWN) gives
     * "cc:north:west:down", the same basis as "north".
     */
    public static String cc(Direction front, Direction right, Direction down) {
        return "cc:" + front.getName() + ":" + right.getName() + ":" + down.getName();
    }

    public static Basis parse(String facing) {
        if (facing == null) {
            return null;
        }

        String f = facing.trim().toLowerCase(Locale.ROOT);
        if (f.startsWith("cc:")) {
            // split drops trailing empty strings, so "cc:north:west:" gives 3 parts and is
            // rejected, as is any extra segment.
            String[] parts = f.split(":");
            if (parts.length != 4) {
                return null;
            }

            // byName returns null for an unknown name, which makes the whole facing invalid.
            Direction front = Direction.byName(parts[1]);
            Direction right = Direction.byName(parts[2]);
            Direction down = Direction.byName(parts[3]);
            if (front == null || right == null || down == null) {
                return null;
            }
            if (front.getAxis() == right.getAxis() || front.getAxis() == down.getAxis() || right.getAxis() == down.getAxis()) {
                return null;
            }
            return new Basis(front, right, down);
        }

        // For horizontal facings, right is the viewer's right when standing in front of the
        // screen, and down is world down; the up and down facings use EAST as right.
        return switch (f) {
            case "north" -> new Basis(Direction.NORTH, Direction.WEST, Direction.DOWN);
            case "south" -> new Basis(Direction.SOUTH, Direction.EAST, Direction.DOWN);
            case "east" -> new Basis(Direction.EAST, Direction.NORTH, Direction.DOWN);
            case "west" -> new Basis(Direction.WEST, Direction.SOUTH, Direction.DOWN);
            case "up" -> new Basis(Direction.UP, Direction.EAST, Direction.SOUTH);
            case "down" -> new Basis(Direction.DOWN, Direction.EAST, Direction.NORTH);
            default -> null;
        };
    }

    /**
     * Shifts the origin block's centre by half the screen span along right and down. For example,
     * (0,0,0) with width 3, height 2 and "south" gives (1.5, 0.0, 0.5). Returns null for an
     * invalid facing.
     */
    public static Vec3 center(double x, double y, double z, int width, int height, String facing) {
        Basis basis = parse(facing);
        if (basis == null) {
            return null;
        }
        Vec3 origin = new Vec3(x + 0.5, y + 0.5, z + 0.5);
        return origin
            .add(basis.rightVec().scale((width - 1) / 2.0))
            .add(basis.downVec().scale((height - 1) / 2.0));
    }

    /**
     * Steps column blocks along right and row blocks along down; for example, (10,64,10) facing
     * "north" with column 2 and row 1 gives (8,63,10). An invalid facing returns the origin block
     * itself.
     */
    public static BlockPos blockAt(int x, int y, int z, String facing, int column, int row) {
        Basis basis = parse(facing);
        if (basis == null) {
            return new BlockPos(x, y, z);
        }
        return new BlockPos(x, y, z)
            .relative(basis.right, column)
            .relative(basis.down, row);
    }

    /**
     * Narrows each double component to float.
     */
    public static Vector3f toVector3f(Vec3 vec) {
        return new Vector3f((float) vec.x, (float) vec.y, (float) vec.z);
    }

    /**
     * Builds a unit vector from the direction's integer steps; for example, WEST gives (-1, 0, 0).
     */
    private static Vec3 dirVec(Direction direction) {
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
