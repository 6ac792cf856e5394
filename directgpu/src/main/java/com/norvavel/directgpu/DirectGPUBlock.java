/*
 * Defines the GPU block, which gives each placed block a DirectGPUBlockEntity and routes ticks and
 * removal to it. Ticks run through the static DirectGPUBlockEntity.tick, and the entity is told
 * when the block is replaced by a different block.
 */
package com.norvavel.directgpu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The GPU block: its block entity carries the "directgpu" peripheral.
 */
public class DirectGPUBlock extends Block implements EntityBlock {

    public DirectGPUBlock() {
        super(BlockBehaviour.Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DirectGPUBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the GPU block entity type, which makes the cast in the
        // lambda hold; any other type gets null and does not tick.
        if (type != DirectGPURegistry.GPU_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickLevel, pos, tickState, blockEntity) -> DirectGPUBlockEntity.tick((DirectGPUBlockEntity) blockEntity);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change within the same block does not count as breaking; this check runs before
        // the super call, which may remove the block entity at this position.
        if (state.getBlock() != newState.getBlock() && level.getBlockEntity(pos) instanceof DirectGPUBlockEntity gpu) {
            gpu.onBlockBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
