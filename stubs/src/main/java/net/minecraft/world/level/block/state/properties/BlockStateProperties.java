// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only horizontal facing is defined here, unlike Minecraft's full set.
 */
public class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
}
