package com.norvavel.directgpu;

import com.norvavel.directgpu.client.DirectGPUClientShortcuts;
import com.norvavel.directgpu.network.CreateDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.RemoveDisplayPacket;
import com.norvavel.directgpu.network.SetTransparencyPacket;
import com.norvavel.directgpu.network.UpdatePixelsPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Block-Scoped Display Manager
 *
 * Key features:
 * 1. Each GPU block has exclusive UUID
 * 2. Maximum 10 displays per block
 * 3. Supports multiple blocks independently controlling their own displays
 * 4. Global ID mapping to client synchronization
 * 5. Delayed deletion when block is destroyed
 * 6. Resource usage statistics
 */
public class DirectGPUBlockScopedManager {
    /**
     * On an integrated server in the client dist, the local client handler also gets the packet
     * directly. Every player is still sent it over the network.
     */
    private static void sendPacket(Object packet) {
        MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
        if (FMLEnvironment.dist == Dist.CLIENT && ms != null && !ms.isDedicatedServer()) {
            DirectGPUClientShortcuts.handleControlPacket(packet);
        }
        DirectGPUNetwork.sendToAllPlayers(packet);
    }
    // Block manager: UUID → BlockData
    private static final Map<UUID, BlockManager> blockManagers = new ConcurrentHashMap<>();

    // Global display registry: GlobalID → DisplayEntry
    private static final Map<Integer, DisplayEntry> globalRegistry = new ConcurrentHashMap<>();

    // Global ID counter
    private static final AtomicInteger nextGlobalId = new AtomicInteger(0);

    /**
     * posToUuid maps position plus dimension to a block UUID. computerToBlocks maps a computer id
     * to the blocks it registered. pendingCleanup holds timed removals keyed by block UUID.
     */
    private static final Map<BlockPosKey, UUID> posToUuid = new ConcurrentHashMap<>();
    private static final Map<Integer, Set<UUID>> computerToBlocks = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingBlockCleanup> pendingCleanup = new ConcurrentHashMap<>();

    /**
     * Counts only the block's live displays. Removed displays free their slot.
     */
    private static final int MAX_DISPLAYS_PER_BLOCK = 10;

    /**
     * Display entry - contains all information for a display
     */
    private static class DisplayEntry {
        final UUID blockUUID;
        final int localId;
        final DirectGPUDisplay display;
        /**
         * This is the owner computer at creation time. Later computer registrations do not change
         * it, and isGlobalIdOwnedBy matches against it.
         */
        final int computerId;

        DisplayEntry(UUID blockUUID, int localId, DirectGPUDisplay display, int computerId) {
            this.blockUUID = blockUUID;
            this.localId = localId;
            this.display = display;
            this.computerId = computerId;
        }
    }

    private static class PendingBlockCleanup {
        final UUID blockUUID;
        final BlockPos pos;
        /**
         * Kept as a string so that tick can find the matching level among the server's levels.
         */
        final String dimension;
        int ticksLeft;
        PendingBlockCleanup(UUID blockUUID, BlockPos pos, Level level, int ticksLeft) {
            this.blockUUID = blockUUID;
            this.pos = pos;
            this.dimension = level.dimension().location().toString();
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Block manager - manages all displays for a single block
     */
    private static class BlockManager {
        final UUID blockUUID;
        final BlockPos pos;
        final Level level;
        final Map<Integer, Integer> localToGlobal = new ConcurrentHashMap<>();
        final Queue<Integer> availableIds = new ConcurrentLinkedQueue<>();
        final AtomicInteger nextLocalId = new AtomicInteger(0);
        /**
         * -1 means no computer has been registered for this block.
         */
        int computerId = -1;

        BlockManager(UUID uuid, BlockPos pos, Level level) {
            this.blockUUID = uuid;
            this.pos = pos;
            this.level = level;
        }
        
        /**
         * Freed ids are reused before new ones are issued. For example, after creating 0, 1 and 2
         * and removing 1, the next two creates get 1 and then 3.
         */
        int getNextLocalId() {
            Integer reusedId = availableIds.poll();
            if (reusedId != null) return reusedId;
            return nextLocalId.getAndIncrement();
        }

        void reclaimId(int localId) {
            // Only ids this manager has already issued are queued for reuse.
            if (localId < nextLocalId.get()) {
                availableIds.offer(localId);
            }
        }
        
        Set<Integer> getUsedIds() {
            // Returns a copy, so callers never see later changes.
            return new HashSet<>(localToGlobal.keySet());
        }
    }

    public static class BlockPosKey {
        public final int x, y, z;
        public final String dimension;

        /**
         * The dimension is part of the key, so the same coordinates in two dimensions are
         * different keys.
         */
        public BlockPosKey(BlockPos pos, Level level) {
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
            this.dimension = level.dimension().location().toString();
        }

        public BlockPosKey(int x, int y, int z, String dimension) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dimension = dimension;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BlockPosKey that = (BlockPosKey) o;
            return x == that.x && y == that.y && z == that.z && Objects.equals(dimension, that.dimension);
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z, dimension);
        }

        @Override
        public String toString() {
            return "[" + dimension + "] " + x + "," + y + "," + z;
        }
    }

    /**
     * Null arguments are ignored. The position is remapped to this UUID even if it had an earlier
     * or synthetic one. A manager made for the earlier UUID is left in place.
     */
    public static void bindBlockUuid(BlockPos pos, Level level, UUID uuid) {
        if (pos == null || level == null || uuid == null) return;
        posToUuid.put(new BlockPosKey(pos, level), uuid);
        // Ensure a BlockManager exists for this UUID; an existing one keeps its original pos.
        blockManagers.computeIfAbsent(uuid, u -> new BlockManager(u, pos, level));
        // A bound block is live again, so any pending cleanup is cancelled.
        pendingCleanup.remove(uuid);
    }

    /**
     * Get or create BlockManager for a given pos/level.
     * Falls back to a position-derived UUID when no GPU block entity is found.
     */
    public static BlockManager getOrCreateBlockManager(BlockPos pos, Level level) {
        UUID uuid = getBlockUuid(pos, level);
        if (uuid == null) {
            uuid = syntheticPosUuid(pos, level);
            posToUuid.put(new BlockPosKey(pos, level), uuid);
        }
        return blockManagers.computeIfAbsent(uuid, u -> new BlockManager(u, pos, level));
    }

    /**
     * A name-based UUID, so the same dimension and position always give the same UUID. The
     * fallback manager is therefore found again on later calls.
     */
    private static UUID syntheticPosUuid(BlockPos pos, Level level) {
        String key = "directgpu-synthetic-pos:"
                + level.dimension().location() + ":"
                + pos.getX() + "," + pos.getY() + "," + pos.getZ();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Get UUID of block at specified location
     */
    public static UUID getBlockUuid(BlockPos pos, Level level) {
        if (pos == null || level == null) return null;
        BlockPosKey key = new BlockPosKey(pos, level);
        // Cached bindings are answered without touching the level.
        UUID uuid = posToUuid.get(key);
        if (uuid != null) return uuid;
        try {
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof DirectGPUBlockEntity gpu)) return null;
            uuid = gpu.getGPUBlockUUID();
            // If the block entity has no UUID, bindBlockUuid does nothing and null is returned.
            bindBlockUuid(pos, level, uuid);
            return uuid;
        } catch (Throwable ignored) {
            // A failing block-entity lookup is treated as "not a GPU block".
            return null;
        }
    }

    /**
     * Register computer for a block
     */
    public static void registerComputerForBlock(UUID blockUUID, int computerId) {
        // UUIDs without a manager are ignored. Only bindBlockUuid or getOrCreateBlockManager
        // create one.
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return;

        manager.computerId = computerId;
        computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(blockUUID);
        DirectGPUMod.log("Registered computer " + computerId + " for block " + blockUUID);
    }

    /**
     * Block creates a display
     */
    public static synchronized int createDisplay(UUID blockUUID, int x, int y, int z, String facing,
                                    int width, int height, int resolutionMultiplier) {
        // Returns the block-local id, or -1 when the UUID is unknown or the block is full. Both
        // create methods share the class lock, so two concurrent creates cannot both pass the
        // limit check.
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            DirectGPUMod.warn("No block manager found for UUID: " + blockUUID);
            return -1;
        }

        // Check display count limit
        if (manager.localToGlobal.size() >= MAX_DISPLAYS_PER_BLOCK) {
            DirectGPUMod.warn("Block " + blockUUID + " reached max displays (" + MAX_DISPLAYS_PER_BLOCK + ")");
            return -1;
        }

        // Allocate local ID and global ID
        int localId = manager.getNextLocalId();
        // Global ids only grow, and only clearAll resets them to 0. Unlike local ids, a removed
        // display's global id is not handed out again.
        int globalId = nextGlobalId.getAndIncrement();

        // Create display
        DirectGPUDisplay display = new DirectGPUDisplay(globalId, x, y, z, facing, width, height, resolutionMultiplier);

        // Give the display its server level when available
        if (manager.level instanceof ServerLevel) {
            display.setServerLevel((ServerLevel) manager.level);
        }

        // Record mapping
        manager.localToGlobal.put(localId, globalId);
        // The packet and clients identify the display by its global id. Only the owning block
        // knows the local id.
        globalRegistry.put(globalId, new DisplayEntry(blockUUID, localId, display, manager.computerId));

        // Send network notification
        CreateDisplayPacket packet = new CreateDisplayPacket(
            globalId, x, y, z, facing, width, height,
            display.getPixelWidth(), display.getPixelHeight(),
            resolutionMultiplier, blockUUID, manager.pos
        );
        sendPacket(packet);

        DirectGPUMod.log("Block " + blockUUID + " created display (local:" + localId + " global:" + globalId + ")");
        return localId;
    }

    /**
     * Same as createDisplay, except the given pixel size goes straight into the display and the
     * packet.
     */
    public static synchronized int createDisplayWithPixelSize(UUID blockUUID, int x, int y, int z, String facing,
                                                  int width, int height,
                                                  int pixelWidth, int pixelHeight,
                                                  int resolutionMultiplier) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            DirectGPUMod.warn("No block manager found for UUID: " + blockUUID);
            return -1;
        }

        if (manager.localToGlobal.size() >= MAX_DISPLAYS_PER_BLOCK) {
            DirectGPUMod.warn("Block " + blockUUID + " reached max displays (" + MAX_DISPLAYS_PER_BLOCK + ")");
            return -1;
        }

        int localId = manager.getNextLocalId();
        int globalId = nextGlobalId.getAndIncrement();

        DirectGPUDisplay display = new DirectGPUDisplay(globalId, x, y, z, facing,
                width, height, pixelWidth, pixelHeight, resolutionMultiplier);

        if (manager.level instanceof ServerLevel) {
            display.setServerLevel((ServerLevel) manager.level);
        }

        manager.localToGlobal.put(localId, globalId);
        globalRegistry.put(globalId, new DisplayEntry(blockUUID, localId, display, manager.computerId));

        CreateDisplayPacket packet = new CreateDisplayPacket(
            globalId, x, y, z, facing, width, height,
            pixelWidth, pixelHeight, resolutionMultiplier,
            blockUUID, manager.pos
        );
        sendPacket(packet);

        DirectGPUMod.log("Block " + blockUUID + " created GUI display (local:" + localId + " global:" + globalId + " pixels:" + pixelWidth + "x" + pixelHeight + ")");
        return localId;
    }

    /**
     * Create display with pixel dimensions (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param x, y, z Rendering position
     * @param facing Direction
     * @param width, height Grid size in blocks
    * @param pixelWidth, pixelHeight Logical pixel dimensions
    * @param resolutionMultiplier Backing resolution multiplier
     * @param computerId Computer ID
     * @return Local ID
     */
    public static int createDisplayWithPixelSize(BlockPos pos, Level level,
                                                  int x, int y, int z,
                                                  String facing, int width, int height,
                                                  int pixelWidth, int pixelHeight,
                                                  int resolutionMultiplier,
                                                  int computerId) {
        // A negative computerId leaves the block's current computer registration untouched.
        BlockManager manager = getOrCreateBlockManager(pos, level);

        // Register computer relationship
        if (computerId >= 0) {
            manager.computerId = computerId;
            computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(manager.blockUUID);
        }

        return createDisplayWithPixelSize(manager.blockUUID, x, y, z, facing, width, height,
                pixelWidth, pixelHeight, resolutionMultiplier);
    }

    /**
     * Create display (by Block Position)
     *
     * 1. Get or create the block manager for the position
     * 2. Register the computer when a valid computer ID is given
     * 3. Create display with the block's UUID
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param x, y, z Rendering position
     * @param facing Direction
     * @param width, height Grid size in blocks
     * @param resolutionMultiplier Backing resolution multiplier per block
     * @param computerId Computer ID
     * @return Local ID
     */
    public static int createDisplay(BlockPos pos, Level level,
                                   int x, int y, int z,
                                   String facing, int width, int height,
                                   int resolutionMultiplier,
                                   int computerId) {
        // A negative computerId leaves the block's current computer registration untouched.
        BlockManager manager = getOrCreateBlockManager(pos, level);

        // Register computer relationship
        if (computerId >= 0) {
            manager.computerId = computerId;
            computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(manager.blockUUID);
        }

        return createDisplay(manager.blockUUID, x, y, z, facing, width, height, resolutionMultiplier);
    }

    /**
     * Block removes a display
     */
    public static boolean removeDisplay(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return false;

        // Removing the mapping first means a second call with the same local id returns false. The
        // id is then never queued twice.
        Integer globalId = manager.localToGlobal.remove(localId);
        if (globalId == null) return false;

        // Reclaim ID for reuse
        manager.reclaimId(localId);

        // Remove from global registry
        globalRegistry.remove(globalId);

        // Clear 3D renderer state for this display
        DirectGPU3DRenderer.clear3D(globalId);
        // Clear transparency state for this display
        DirectGPUPeripheral.clearTransparencyState(globalId);

        // Send network notification
        sendPacket(new RemoveDisplayPacket(globalId));

        DirectGPUMod.log("Block " + blockUUID + " removed display " + localId + " (ID reclaimed for reuse)");
        return true;
    }

    /**
     * Remove display (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param localId Local display ID
     * @return true if removed successfully
     */
    public static boolean removeDisplay(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            DirectGPUMod.warn("No block found at " + pos);
            return false;
        }
        return removeDisplay(blockUUID, localId);
    }

    /**
     * Get display by local ID
     */
    public static DirectGPUDisplay getDisplay(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return null;

        // Returns null if the block, the local id or the registry entry is missing.
        Integer globalId = manager.localToGlobal.get(localId);
        if (globalId == null) return null;

        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.display : null;
    }

    /**
     * Get display by Block Position
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param localId Local display ID
     * @return DirectGPUDisplay or null
     */
    public static DirectGPUDisplay getDisplay(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) return null;
        return getDisplay(blockUUID, localId);
    }

    /**
     * Get display by global ID
     */
    public static DirectGPUDisplay getDisplayByGlobalId(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.display : null;
    }

    /**
     * Get display by global ID (alias for getDisplayByGlobalId)
     */
    public static DirectGPUDisplay getDisplayById(int globalId) {
        return getDisplayByGlobalId(globalId);
    }

    public static UUID getOwnerBlockUuid(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.blockUUID : null;
    }

    public static int getComputerIdForBlock(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null ? manager.computerId : -1;
    }

    /**
     * Return whether a globally-registered display is owned by the supplied
     * block or computer.
     */
    public static boolean isGlobalIdOwnedBy(UUID blockUUID, int computerId, int globalId) {
        // A display counts as owned if the same block created it, or if the given computer was the
        // block's computer when it was created. A computerId of -1 never matches by computer.
        DisplayEntry e = globalRegistry.get(globalId);
        if (e == null) return false;
        if (blockUUID != null && blockUUID.equals(e.blockUUID)) return true;
        return computerId >= 0 && e.computerId == computerId;
    }

    /** Resolve either a global display id or a local id in the block or computer scope. */
    public static int resolveScopedDisplayId(@Nullable UUID blockUUID, int computerId, int suppliedDisplayId) {
        // Resolution order: a global id this caller owns, then a local id of this block, then a
        // local id across the computer's blocks. A number that is both an owned global id and a
        // local id resolves as the global id.
        if (suppliedDisplayId < 0) return -1;
        if (isGlobalIdOwnedBy(blockUUID, computerId, suppliedDisplayId)) return suppliedDisplayId;
        if (blockUUID != null) {
            int byBlock = getGlobalId(blockUUID, suppliedDisplayId);
            if (byBlock >= 0) return byBlock;
        }
        if (computerId >= 0) {
            Set<UUID> blocks = computerToBlocks.get(computerId);
            if (blocks == null || blocks.isEmpty()) return -1;
            Integer found = null;
            // For example, if computer 3's blocks A and B both have local id 0 (global 4 and 7),
            // resolving 0 without a block gives -1.
            for (UUID uuid : blocks) {
                int candidate = getGlobalId(uuid, suppliedDisplayId);
                if (candidate < 0) continue;
                // found is unboxed here, so the ids are compared by value.
                if (found != null && found != candidate) return -1; // ambiguous local id: never guess
                found = candidate;
            }
            if (found != null) return found;
        }
        return -1;
    }

    /**
     * Get the computer ID that owns a display
     */
    public static int getComputerIdForGlobalId(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.computerId : -1;
    }

    /**
     * Get the owner block position
     */
    public static BlockPos getOwnerBlockPos(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        if (entry == null) return null;
        // Null once the display or its block manager has been removed.
        BlockManager manager = blockManagers.get(entry.blockUUID);
        return manager != null ? manager.pos : null;
    }

    /**
     * Get global ID (for network synchronization, by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param localId Local display ID
     * @return Global ID or -1 if not found
     */
    public static int getGlobalId(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) return -1;

        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return -1;

        Integer globalId = manager.localToGlobal.get(localId);
        return globalId != null ? globalId : -1;
    }

    /**
     * Get global ID (for network synchronization, by UUID)
     */
    public static int getGlobalId(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return -1;

        Integer globalId = manager.localToGlobal.get(localId);
        return globalId != null ? globalId : -1;
    }

    /**
     * List all displays for a block
     */
    public static List<Integer> listDisplays(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        // A copy of the local ids, in no fixed order.
        return manager != null ?
            new ArrayList<>(manager.localToGlobal.keySet()) :
            Collections.emptyList();
    }

    /**
     * List displays for a block from block position
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @return List of local IDs, or empty list if block not found
     */
    public static List<Integer> listDisplays(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return Collections.emptyList();
        }
        return listDisplays(blockUUID);
    }

    /**
     * Remove all displays for a block
     */
    public static void removeAllDisplays(UUID blockUUID) {
        // Dropping the manager first stops UUID lookups from finding it while its displays are
        // torn down. A later create for this block starts over at local id 0.
        BlockManager manager = blockManagers.remove(blockUUID);
        if (manager == null) return;

        // Remove mappings
        BlockPosKey key = new BlockPosKey(manager.pos, manager.level);
        // The key is built from the manager's stored position, which is where the manager was
        // first created.
        posToUuid.remove(key);

        if (manager.computerId >= 0) {
            Set<UUID> blocks = computerToBlocks.get(manager.computerId);
            if (blocks != null) {
                blocks.remove(blockUUID);
                // Empty sets are dropped so computerToBlocks keeps no computers without blocks.
                if (blocks.isEmpty()) computerToBlocks.remove(manager.computerId);
            }
        }

        // Remove all displays from global registry
        for (Integer globalId : manager.localToGlobal.values()) {
            globalRegistry.remove(globalId);
            // Clear 3D renderer state
            DirectGPU3DRenderer.clear3D(globalId);
            // Clear transparency state
            DirectGPUPeripheral.clearTransparencyState(globalId);

            // Send removal notification to clients
            sendPacket(new RemoveDisplayPacket(globalId));
        }

        // localToGlobal is never cleared here, so the size logged is the number of displays
        // removed.
        DirectGPUMod.log("Removed all displays for block " + blockUUID + " (" + manager.localToGlobal.size() + " displays)");
    }

    /**
     * Remove all displays for a block (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     */
    public static void removeAllDisplays(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID != null) {
            removeAllDisplays(blockUUID);
        }
    }

    /**
     * Schedule delayed removal of a block's displays (at least 20 ticks). When the
     * timer expires, the displays are kept if the block or a moving owner of it
     * still exists, otherwise they are removed. Rebinding the UUID cancels it.
     */
    public static void scheduleBlockCleanup(UUID blockUUID, BlockPos pos, Level level, int delayTicks) {
        if (blockUUID == null || pos == null || level == null) return;
        // Replaces any earlier pending cleanup for the UUID, which restarts its timer. Delays
        // under 20 ticks are raised to 20.
        pendingCleanup.put(blockUUID, new PendingBlockCleanup(blockUUID, pos, level, Math.max(20, delayTicks)));
    }

    /**
     * Handle block break - schedule cleanup instead of deleting displays immediately.
     */
    public static void onBlockBroken(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID != null) {
            DirectGPUMod.log("GPU block removed at " + pos + " - delaying display cleanup for moving contraptions");
            // 80 ticks is four seconds at the normal 20 ticks per second.
            scheduleBlockCleanup(blockUUID, pos, level, 80);
        }
    }

    /**
     * Meant to run once per server tick. With 80 ticks left, the check happens on the 80th call,
     * when the counter reaches 0.
     */
    public static void tick() {
        if (pendingCleanup.isEmpty()) return;
        MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
        if (ms == null) return;
        // Removing entries from this ConcurrentHashMap while iterating it is allowed and throws no
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<UUID, PendingBlockCleanup>> it = pendingCleanup.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, PendingBlockCleanup> e = it.next();
            PendingBlockCleanup p = e.getValue();
            if (--p.ticksLeft > 0) continue;

            boolean stillExists = false;
            for (ServerLevel l : ms.getAllLevels()) {
                if (!l.dimension().location().toString().equals(p.dimension)) continue;
                try {
                    BlockEntity be = l.getBlockEntity(p.pos);
                    // Only a GPU block entity with the same UUID counts. A different GPU block
                    // placed at the position does not keep these displays.
                    if (be instanceof DirectGPUBlockEntity gpu && p.blockUUID.equals(gpu.getGPUBlockUUID())) {
                        stillExists = true;
                        break;
                    }
                    // A moving owner still holding the block keeps the displays alive.
                    if (MovingWorldTransformHelper.isMovingOwner(l, p.pos, p.blockUUID)) {
                        stillExists = true;
                        // A moving owner is checked again every 80 ticks for as long as it holds
                        // the block.
                        p.ticksLeft = 80;
                        break;
                    }
                } catch (Throwable ignored) {}
            }
            if (stillExists) {
                // Never leave a live block with expired ticks.
                if (p.ticksLeft <= 0) p.ticksLeft = 80;
                continue;
            }
            DirectGPUMod.log("GPU block " + p.blockUUID + " cleanup expired - removing displays");
            removeAllDisplays(p.blockUUID);
            pendingCleanup.remove(p.blockUUID);
        }
    }

    /**
     * Handle computer shutdown
     */
    public static void onComputerShutdown(int computerId) {
        // The computer's set is removed before any display, so no new blocks are attached to it
        // during the loop.
        Set<UUID> blocks = computerToBlocks.remove(computerId);
        if (blocks == null || blocks.isEmpty()) return;

        DirectGPUMod.log("Computer " + computerId + " shut down - removing displays from " + blocks.size() + " blocks");

        for (UUID blockUUID : new HashSet<>(blocks)) {
            BlockManager manager = blockManagers.get(blockUUID);
            // Blocks registered to another computer since then keep their displays, even if they
            // are still listed in this computer's set.
            if (manager != null && manager.computerId == computerId) {
                removeAllDisplays(blockUUID);
            }
        }
    }

    /**
     * Get display info list for a block (by UUID)
     *
     * @param blockUUID Block UUID
     * @return List of display info maps
     */
    public static List<Map<String, Object>> getDisplayInfoList(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return Collections.emptyList();

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : manager.localToGlobal.entrySet()) {
            // Displays whose registry entry is already gone are skipped. "id" is the local id, and
            // "globalId" is what clients use.
            DisplayEntry displayEntry = globalRegistry.get(entry.getValue());
            if (displayEntry != null) {
                DirectGPUDisplay d = displayEntry.display;
                Map<String, Object> info = new HashMap<>();
                info.put("id", entry.getKey());        // Local ID
                info.put("globalId", entry.getValue()); // Global ID
                info.put("x", d.x);
                info.put("y", d.y);
                info.put("z", d.z);
                info.put("facing", d.facing);
                info.put("width", d.width);
                info.put("height", d.height);
                info.put("pixelWidth", d.getPixelWidth());
                info.put("pixelHeight", d.getPixelHeight());
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Get display info list for a block (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @return List of display info maps
     */
    public static List<Map<String, Object>> getDisplayInfoList(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) return Collections.emptyList();
        return getDisplayInfoList(blockUUID);
    }

    /**
     * Check if display exists (by UUID)
     */
    public static boolean displayExists(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null && manager.localToGlobal.containsKey(localId);
    }

    /**
     * Check if display exists (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @param localId Local display ID
     * @return true if display exists
     */
    public static boolean displayExists(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) return false;
        return displayExists(blockUUID, localId);
    }

    /**
     * Get display count (by UUID)
     */
    public static int getDisplayCount(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null ? manager.localToGlobal.size() : 0;
    }

    /**
     * Get display count (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @return Number of displays, or 0 if block not found
     */
    public static int getDisplayCount(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) return 0;
        return getDisplayCount(blockUUID);
    }

    /**
     * Resource Statistics
     */
    public static Map<String, Object> getResourceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("blocks", blockManagers.size());
        stats.put("totalDisplays", globalRegistry.size());
        stats.put("maxDisplaysPerBlock", MAX_DISPLAYS_PER_BLOCK);

        long totalPixels = 0;
        for (DisplayEntry entry : globalRegistry.values()) {
            // Multiplied as long so that large displays cannot overflow int. For example, 50000 ×
            // 50000 = 2.5 billion.
            totalPixels += (long)entry.display.getPixelWidth() * entry.display.getPixelHeight();
        }
        stats.put("totalPixels", totalPixels);

        return stats;
    }

    /**
     * Clear all displays
     */
    public static void clearAll() {
        // Send removal notifications for all displays
        for (BlockManager manager : blockManagers.values()) {
            // Removal packets go out before the maps are cleared, because the global ids are read
            // from the managers.
            for (Integer globalId : manager.localToGlobal.values()) {
                sendPacket(new RemoveDisplayPacket(globalId));
            }
        }

        blockManagers.clear();
        globalRegistry.clear();
        posToUuid.clear();
        computerToBlocks.clear();
        pendingCleanup.clear();
        // Clear all transparency state
        DirectGPUPeripheral.clearAllTransparencyState();
        // Global ids start again at 0, after every client has been told to remove the old ones.
        nextGlobalId.set(0);
        // Clear 3D renderer state
        DirectGPU3DRenderer.clearAll3D();

        DirectGPUMod.log("Cleared all displays from BlockScopedManager");
    }

    // ===== Utility methods =====
    /**
     * Get owner of a display
     */
    public static UUID getDisplayOwner(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.blockUUID : null;
    }

    /**
     * Check if a block owns a display
     */
    public static boolean isDisplayOwner(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) return false;
        // Same test as displayExists(UUID, int).
        return manager.localToGlobal.containsKey(localId);
    }

    /**
     * Get block manager
     */
    public static BlockManager getBlockManager(UUID blockUUID) {
        return blockManagers.get(blockUUID);
    }

    /**
     * Get block manager (by Block Position)
     *
     * @param pos Block position of the GPU block
     * @param level World level
     * @return BlockManager or null if not found
     */
    public static BlockManager getBlockManager(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        return blockUUID != null ? blockManagers.get(blockUUID) : null;
    }

    /**
     * Sync all current displays to a newly connected player.
     * This sends CreateDisplayPacket, SetTransparencyPacket and UpdatePixelsPacket for each registered display.
     */
    public static void syncAllDisplaysToPlayer(ServerPlayer player) {
        if (player == null) return;

        // Sent only to this player through DirectGPUNetwork, so the integrated-client shortcut in
        // sendPacket is not used.
        for (DisplayEntry entry : globalRegistry.values()) {
            DirectGPUDisplay display = entry.display;

            // Send create display packet
            DirectGPUNetwork.sendToPlayer(new CreateDisplayPacket(
                display.id, display.x, display.y, display.z,
                display.facing, display.width, display.height,
                display.getPixelWidth(), display.getPixelHeight(),
                display.resolutionMultiplier, entry.blockUUID,
                getOwnerBlockPos(display.id)
            ), player);
            // Send transparency state before pixels
            final int drawAlpha = DirectGPUPeripheral.getDisplayAlpha(display.id);
            final int backgroundAlpha = DirectGPUPeripheral.getBackgroundAlpha(display.id);
            // Draw alpha goes in bits 8–15 and background alpha in bits 0–7. Each flag is set when
            // its alpha is below 255. For example, draw 128 over background 255 gives 0x80FF with
            // flags false and true.
            DirectGPUNetwork.sendToPlayer(new SetTransparencyPacket(display.id,
                    backgroundAlpha < 255, drawAlpha < 255, ((drawAlpha & 0xFF) << 8) | (backgroundAlpha & 0xFF)), player);

            // Send pixels data
            DirectGPUNetwork.sendToPlayer(new UpdatePixelsPacket(
                display.id, display.getPixelsCopy()
            ), player);
        }
    }
}
