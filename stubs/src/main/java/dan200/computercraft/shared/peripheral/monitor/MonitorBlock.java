// Stand-in for dan200.computercraft.shared.peripheral.monitor.MonitorBlock (CC:Tweaked): a monitor block with its facing and orientation.
package dan200.computercraft.shared.peripheral.monitor;

import dan200.computercraft.shared.platform.RegistryEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class MonitorBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty ORIENTATION = DirectionProperty.create("orientation", Direction.UP, Direction.DOWN, Direction.NORTH);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final RegistryEntry<? extends BlockEntityType<? extends MonitorBlockEntity>> type;

    public MonitorBlock(BlockBehaviour.Properties properties, RegistryEntry<? extends BlockEntityType<? extends MonitorBlockEntity>> type) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(ORIENTATION, Direction.NORTH).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ORIENTATION, FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }
}
