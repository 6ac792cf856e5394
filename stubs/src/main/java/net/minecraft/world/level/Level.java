// Stand-in for net.minecraft.world.level.Level: block states and block entities by position, time, weather,
// dimension, biome, game rules and ray clipping, as the game's level keeps them.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_MOVE_BY_PISTON = 64;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final GameRules gameRules = new GameRules();
    private final Map<BlockPos, BlockState> blockStates = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private volatile Holder<Biome> biome;
    private volatile long dayTime;
    private volatile float rainLevel;
    private volatile float thunderLevel;
    private volatile Difficulty difficulty = Difficulty.NORMAL;
    private volatile boolean difficultyLocked;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.biome = registryAccess.registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")));
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, UPDATE_ALL);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(pos);
        } else {
            blockStates.put(pos, state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, (flags & UPDATE_MOVE_BY_PISTON) != 0);
        } else if (old.hasBlockEntity() && (!old.is(state.getBlock()) || !state.hasBlockEntity())) {
            removeBlockEntity(pos);
        }
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (blockEntity != null) {
                    setBlockEntity(blockEntity);
                }
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL | (isMoving ? UPDATE_MOVE_BY_PISTON : 0));
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (getBlockState(pos).hasBlockEntity()) {
            blockEntity.setLevel(this);
            blockEntity.clearRemoved();
            BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
            if (old != null && old != blockEntity) {
                old.setRemoved();
            }
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.setRemoved();
        }
    }

    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (blockEntity.isRemoved()) {
                continue;
            }
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntityTicker<BlockEntity> ticker = entityBlock.getTicker(this, state, (BlockEntityType<BlockEntity>) blockEntity.getType());
                if (ticker != null) {
                    ticker.tick(this, pos, state, blockEntity);
                }
            }
        }
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        return chunks.computeIfAbsent(chunkPos.toLong(), key -> new LevelChunk(this, chunkPos));
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public int getMoonPhase() {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return dimension != NETHER && dimension != END && getThunderLevel(1.0F) > 0.9F;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public LevelData getLevelData() {
        return () -> difficultyLocked;
    }

    public void setDifficultyLocked(boolean locked) {
        difficultyLocked = locked;
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) {
            return clipMiss(context);
        }
        double endX = lerp(-1.0E-7, to.x, from.x);
        double endY = lerp(-1.0E-7, to.y, from.y);
        double endZ = lerp(-1.0E-7, to.z, from.z);
        double startX = lerp(-1.0E-7, from.x, to.x);
        double startY = lerp(-1.0E-7, from.y, to.y);
        double startZ = lerp(-1.0E-7, from.z, to.z);
        int x = (int) Math.floor(startX);
        int y = (int) Math.floor(startY);
        int z = (int) Math.floor(startZ);
        BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
        if (hit != null) {
            return hit;
        }
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? 1.0 - frac(startX) : frac(startX));
        double tY = deltaY * (stepY > 0 ? 1.0 - frac(startY) : frac(startY));
        double tZ = deltaZ * (stepZ > 0 ? 1.0 - frac(startZ) : frac(startZ));
        while (tX <= 1.0 || tY <= 1.0 || tZ <= 1.0) {
            if (tX < tY) {
                if (tX < tZ) {
                    x += stepX;
                    tX += deltaX;
                } else {
                    z += stepZ;
                    tZ += deltaZ;
                }
            } else if (tY < tZ) {
                y += stepY;
                tY += deltaY;
            } else {
                z += stepZ;
                tZ += deltaZ;
            }
            hit = clipBlock(context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
        }
        return clipMiss(context);
    }

    private static BlockHitResult clipMiss(ClipContext context) {
        Vec3 delta = context.getFrom().subtract(context.getTo());
        return BlockHitResult.miss(context.getTo(), Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(context.getTo().x, context.getTo().y, context.getTo().z));
    }

    // The outline shape of every non-air block is taken as the full cube.
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        if (getBlockState(pos).isAir()) {
            return null;
        }
        Vec3 start = context.getFrom();
        Vec3 end = context.getTo();
        Vec3 delta = end.subtract(start);
        if (delta.lengthSqr() < 1.0E-7) {
            return null;
        }
        Vec3 probe = start.add(delta.scale(0.001));
        if (probe.x >= pos.getX() && probe.x < pos.getX() + 1 && probe.y >= pos.getY() && probe.y < pos.getY() + 1
                && probe.z >= pos.getZ() && probe.z < pos.getZ() + 1) {
            return new BlockHitResult(probe, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        }
        double[] minDistance = {1.0};
        Direction face = null;
        double minX = pos.getX();
        double minY = pos.getY();
        double minZ = pos.getZ();
        double maxX = minX + 1;
        double maxY = minY + 1;
        double maxZ = minZ + 1;
        if (delta.x > 1.0E-7) {
            face = clipPoint(minDistance, face, delta.x, delta.y, delta.z, minX, minY, maxY, minZ, maxZ, Direction.WEST, start.x, start.y, start.z);
        } else if (delta.x < -1.0E-7) {
            face = clipPoint(minDistance, face, delta.x, delta.y, delta.z, maxX, minY, maxY, minZ, maxZ, Direction.EAST, start.x, start.y, start.z);
        }
        if (delta.y > 1.0E-7) {
            face = clipPoint(minDistance, face, delta.y, delta.z, delta.x, minY, minZ, maxZ, minX, maxX, Direction.DOWN, start.y, start.z, start.x);
        } else if (delta.y < -1.0E-7) {
            face = clipPoint(minDistance, face, delta.y, delta.z, delta.x, maxY, minZ, maxZ, minX, maxX, Direction.UP, start.y, start.z, start.x);
        }
        if (delta.z > 1.0E-7) {
            face = clipPoint(minDistance, face, delta.z, delta.x, delta.y, minZ, minX, maxX, minY, maxY, Direction.NORTH, start.z, start.x, start.y);
        } else if (delta.z < -1.0E-7) {
            face = clipPoint(minDistance, face, delta.z, delta.x, delta.y, maxZ, minX, maxX, minY, maxY, Direction.SOUTH, start.z, start.x, start.y);
        }
        if (face == null) {
            return null;
        }
        double t = minDistance[0];
        return new BlockHitResult(start.add(t * delta.x, t * delta.y, t * delta.z), face, pos, false);
    }

    private static Direction clipPoint(double[] minDistance, Direction previous, double distanceSide, double distanceOtherA,
            double distanceOtherB, double minSide, double minOtherA, double maxOtherA, double minOtherB, double maxOtherB,
            Direction hitSide, double startSide, double startOtherA, double startOtherB) {
        double t = (minSide - startSide) / distanceSide;
        double a = startOtherA + t * distanceOtherA;
        double b = startOtherB + t * distanceOtherB;
        if (0.0 < t && t < minDistance[0] && minOtherA - 1.0E-7 < a && a < maxOtherA + 1.0E-7 && minOtherB - 1.0E-7 < b && b < maxOtherB + 1.0E-7) {
            minDistance[0] = t;
            return hitSide;
        }
        return previous;
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }
}
