// Stand-in for net.neoforged.neoforge.capabilities.BlockCapability: a capability looked up on blocks through their block entity's providers.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> CAPABILITIES = new ConcurrentHashMap<>();

    private final ResourceLocation name;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new ConcurrentHashMap<>();

    private BlockCapability(ResourceLocation name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return (BlockCapability<T, Direction>) CAPABILITIES.computeIfAbsent(name, BlockCapability::new);
    }

    public ResourceLocation name() {
        return name;
    }

    /**
     * Only providers keyed by block entity type are searched, so a block without a block entity
     * gives null; the game also looks up providers registered for the block itself.
     */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        if (blockEntity == null) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : providers.getOrDefault(blockEntity.getType(), List.of())) {
            T capability = provider.getCapability(blockEntity, context);
            if (capability != null) {
                return capability;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }
}
