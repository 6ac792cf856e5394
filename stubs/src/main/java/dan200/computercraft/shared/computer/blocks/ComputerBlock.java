// Stand-in for dan200.computercraft.shared.computer.blocks.ComputerBlock (CC:Tweaked): a computer block facing a horizontal direction.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.shared.platform.RegistryEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class ComputerBlock<T extends ComputerBlockEntity> extends HorizontalDirectionalBlock implements EntityBlock {
    private final RegistryEntry<BlockEntityType<T>> type;

    public ComputerBlock(BlockBehaviour.Properties properties, RegistryEntry<BlockEntityType<T>> type) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    public <U extends BlockEntity> BlockEntityTicker<U> getTicker(Level level, BlockState state, BlockEntityType<U> blockEntityType) {
        if (level.isClientSide || blockEntityType != type.get()) return null;
        return (tickLevel, pos, tickState, blockEntity) -> ((AbstractComputerBlockEntity) blockEntity).serverTick();
    }
}
