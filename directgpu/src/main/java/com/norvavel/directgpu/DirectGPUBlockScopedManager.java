package com.norvavel.directgpu;

import com.norvavel.directgpu.client.DirectGPUClientShortcuts;
import com.norvavel.directgpu.network.CreateDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.RemoveDisplayPacket;
import com.norvavel.directgpu.network.SetMouseInputPacket;
import com.norvavel.directgpu.network.SetTransparencyPacket;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Block-scoped, globally-routed display manager.
 *
 * <p>Key invariants:
 * <ul>
 *   <li>Block identity is a {@link UUID}. A {@link BlockEntity} can be used as a hint to
 *       discover an existing UUID; positions without one get a synthetic UUID derived
 *       from the position.</li>
 *   <li>Display IDs are assigned globally (0..N) to avoid collisions across blocks.
 *       {@link #globalRegistry} maps {@code globalId -> (blockUUID, localId, display, computerId)}.</li>
 *   <li>Cleanup after a block is broken is <b>delayed</b>, so moving contraptions that briefly
 *       remove their BlockEntity keep their displays.</li>
 * </ul>
 *
 * <p>Thread-safety: most structures are concurrent so peripheral calls can come from tick threads
 * and network threads.</p>
 */
public class DirectGPUBlockScopedManager {
    /**
     * Central outbound packet sender for Scoped GPU mutations.
     *
     * <p>On a local integrated server, mirror the packet to the client-side command executor before
     * broadcasting it.</p>
     */
    private static void sendPacket(Object msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // On an integrated server in the client distribution, the local client command path also
        // gets the packet directly, before the broadcast.
        if (FMLEnvironment.dist == Dist.CLIENT && server != null && !server.isDedicatedServer()) {
            DirectGPUClientShortcuts.handleControlPacket(msg);
        }

        DirectGPUNetwork.sendToAllPlayers(msg);
    }


    /** Active per-block managers keyed by block UUID. */
    private static final Map<UUID, BlockManager> blockManagers = new ConcurrentHashMap<>();
    /** Global registry: globalId -> display metadata (used for fast lookups and removals). */
    private static final Map<Integer, DisplayEntry> globalRegistry = new ConcurrentHashMap<>();
    /** Monotonic allocator for global display IDs. */
    private static final AtomicInteger nextGlobalId = new AtomicInteger(0);
    /**
     * Maps a block position to its stable UUID.
     *
     * <p>This is not the primary identity (UUID is), but it is a convenient caching layer
     * for peripheral access and world events. It also avoids repeatedly looking up the BE.</p>
     */
    private static final Map<BlockPosKey, UUID> posToUuid = new ConcurrentHashMap<>();
    /**
     * Reverse index: computerId -> set of block UUIDs.
     *
     * <p>Used when a computer shuts down to remove all displays created by that computer,
     * even if the original BlockPos becomes invalid.</p>
     */
    private static final Map<Integer, Set<UUID>> computerToBlocks = new ConcurrentHashMap<>();

    /** Pending cleanup jobs for UUIDs that were confirmed removed but might still be transient. */
    private static final Map<UUID, PendingBlockCleanup> pendingCleanup = new ConcurrentHashMap<>();
    /** Per-block display limit to protect network/client memory. */
    private static final int MAX_DISPLAYS_PER_BLOCK = 10;

    /**
     * computerId is copied from the manager at creation; later re-registration of the block does
     * not update existing entries.
     */
    private static class DisplayEntry {
        final UUID blockUUID;
        final int localId;
        final DirectGPUDisplay display;
        /** Computer ID that created this display, or -1 */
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
         * The dimension is kept as a string so tick() can match it against each server level
         * without holding this Level.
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

    private static class BlockManager {
        final UUID blockUUID;
        final BlockPos pos;
        final Level level;
        final Map<Integer, Integer> localToGlobal = new ConcurrentHashMap<>();
        /** Freed local IDs available for reuse. */
        final Queue<Integer> availableIds = new ConcurrentLinkedQueue<>();
        final AtomicInteger nextLocalId = new AtomicInteger(0);
        /**
         * Last writer wins. A block that changes computers stays in the old computer's
         * computerToBlocks set, which is why onComputerShutdown re-checks this field.
         */
        int computerId = -1; // -1 means no computer registered yet

        BlockManager(UUID blockUUID, BlockPos pos, Level level) {
            this.blockUUID = blockUUID;
            this.pos = pos;
            this.level = level;
        }

        /**
         * Get the next available local display ID
         * Reclaims freed IDs to keep the ID space compact
         */
        int getNextLocalId() {
            // Freed ids are reused first, in the order they were freed. Example: with 0,1,2 taken
            // and 1 freed, the next create gets 1, then 3.
            Integer reused = availableIds.poll();
            if (reused != null) {
                return reused;
            }
            return nextLocalId.getAndIncrement();
        }

        /**
         * Return a freed local ID to the available pool
         */
        void reclaimId(int localId) {
            // Ids at or above the counter were never handed out and are ignored. removeDisplay
            // reclaims only after a successful map removal, so an id enters the pool once per
            // free.
            if (localId < nextLocalId.get()) {
                availableIds.offer(localId);
            }
        }

        /**
         * Get all currently used local IDs
         */
        Set<Integer> getUsedIds() {
            return new HashSet<>(localToGlobal.keySet());
        }
    }

    public static class BlockPosKey {
        public final int x, y, z;
        public final String dimension;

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
            return x == that.x && y == that.y && z == that.z &&
                    Objects.equals(dimension, that.dimension);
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
     * Bind (or overwrite) the block UUID at a block position.
     *
     * <p>This is called when a {@link DirectGPUBlockEntity} is loaded/marked, or when a
     * peripheral wishes to associate a block instance with a UUID derived from its BE.</p>
     */
    public static void bindBlockUuid(BlockPos pos, Level level, UUID uuid) {
        if (pos == null || level == null || uuid == null) {
            return;
        }
        BlockPosKey key = new BlockPosKey(pos, level);
        // An existing manager keeps the pos and level it was created with, even if the UUID is now
        // bound at another position.
        posToUuid.put(key, uuid);

        // Ensure a manager exists for this UUID.
        blockManagers.computeIfAbsent(uuid, u -> new BlockManager(u, pos, level));

        // If this UUID was pending delayed cleanup, cancel it — the block still exists elsewhere.
        pendingCleanup.remove(uuid);
    }

    /**
     * Get or create a manager for a block position.
     *
     * <p>Note: this may be used by peripherals even when the block is conceptually a temporary
     * contraption block. If a BlockEntity is present we prefer its UUID; otherwise we generate
     * a synthetic stable UUID (deterministic by position) so the same logical contraption block
     * keeps resources across ticks.</p>
     */
    public static BlockManager getOrCreateBlockManager(BlockPos pos, Level level) {
        UUID uuid = getBlockUuid(pos, level);
        if (uuid == null) {
            // No BE (e.g.-moving contraption). Create a stable fake UUID so resources are retained
            // per *logical* block position until the contraption is destroyed.
            uuid = syntheticPosUuid(pos, level);
            // Caching the synthetic id makes later getBlockUuid calls at this position return it
            // without a block entity.
            posToUuid.put(new BlockPosKey(pos, level), uuid);
        }
        return blockManagers.computeIfAbsent(uuid, u -> new BlockManager(u, pos, level));
    }

    private static UUID syntheticPosUuid(BlockPos pos, Level level) {
        String seed = "directgpu-synthetic-pos:" + level.dimension().location() + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
        // Name-based UUID: the same dimension and coordinates always give the same id.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /** Resolve the UUID for a block position. Returns null if no GPU block exists there. */
    public static UUID getBlockUuid(BlockPos pos, Level level) {
        if (pos == null || level == null) {
            return null;
        }

        BlockPosKey k = new BlockPosKey(pos, level);
        // A cached binding wins over whatever block entity now sits at the position, until
        // removeAllDisplays drops it.
        UUID cached = posToUuid.get(k);
        if (cached != null) {
            return cached;
        }

        // Any failure while reading the block entity is treated as no GPU block here.
        try {
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof DirectGPUBlockEntity)) return null;
            DirectGPUBlockEntity gpu = (DirectGPUBlockEntity) be;
            UUID uuid = gpu.getGPUBlockUUID();
            // Caches the BE's UUID; a null UUID is not bound and null is returned.
            bindBlockUuid(pos, level, uuid);
            return uuid;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Bind a computer to a GPU block UUID for reverse lookups. */
    public static void registerComputerForBlock(UUID blockUUID, int computerId) {
        // Without a manager the call does nothing, so a block must be bound or created before a
        // computer can register for it.
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager != null) {
            manager.computerId = computerId;
            computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(blockUUID);
            DirectGPUMod.log("Registered computer " + computerId + " for block " + blockUUID);
        }
    }

    // ===== BLOCK-SCOPED MUTATIONS =====

    /** Create a display owned by a GPU block. Returns the local display ID or -1 on failure. */
    public static synchronized int createDisplay(UUID blockUUID, int x, int y, int z, String facing, int width, int height, int resolutionMultiplier) {
        // The static synchronized creators share one lock, so the size check and id allocation
        // cannot interleave between them.
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            DirectGPUMod.warn("No block manager found for UUID: " + blockUUID);
            return -1;
        }

        // The limit counts live displays, so removing one frees a slot.
        if (manager.localToGlobal.size() >= MAX_DISPLAYS_PER_BLOCK) {
            DirectGPUMod.warn("Block " + blockUUID + " reached max displays (" + MAX_DISPLAYS_PER_BLOCK + ")");
            return -1;
        }

        // Get local ID (reuses freed IDs for compact numbering)
        int localId = manager.getNextLocalId();
        // Global ids come from a counter shared by all blocks and are not reused until clearAll
        // resets it.
        int globalId = nextGlobalId.getAndIncrement();

        // Create display
        DirectGPUDisplay display = new DirectGPUDisplay(globalId, x, y, z, facing, width, height, resolutionMultiplier);
        if (manager.level instanceof ServerLevel) {
            display.setServerLevel((ServerLevel) manager.level);
        }

        // Register
        manager.localToGlobal.put(localId, globalId);
        // Both maps are filled before the create packet goes out.
        globalRegistry.put(globalId, new DisplayEntry(blockUUID, localId, display, manager.computerId));

        // Send to client
        CreateDisplayPacket packet = new CreateDisplayPacket(
                globalId,
                x, y, z,
                facing,
                width, height,
                display.getPixelWidth(), display.getPixelHeight(),
                resolutionMultiplier,
                blockUUID,
                manager.pos
        );
        sendPacket(packet);

        DirectGPUMod.log("Block " + blockUUID + " created display (local:" + localId + " global:" + globalId + ")");
        // Callers get the block-local id, not the global one.
        return localId;
    }

    /**
     * Create a display with explicit pixel dimensions
     */
    public static int createDisplayWithPixelSize(UUID blockUUID, int x, int y, int z, String facing, int width, int height,
                                                   int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        return createDisplayWithPixelSize(blockUUID, x, y, z, facing, width, height,
                pixelWidth, pixelHeight, resolutionMultiplier, false);
    }

    public static synchronized int createDisplayWithPixelSize(UUID blockUUID, int x, int y, int z, String facing, int width, int height,
                                                   int pixelWidth, int pixelHeight, int resolutionMultiplier, boolean fitContent) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            DirectGPUMod.warn("No block manager found for UUID: " + blockUUID);
            return -1;
        }

        if (manager.localToGlobal.size() >= MAX_DISPLAYS_PER_BLOCK) {
            DirectGPUMod.warn("Block " + blockUUID + " reached max displays (" + MAX_DISPLAYS_PER_BLOCK + ")");
            return -1;
        }

        // Get local ID (reuses freed IDs for compact numbering)
        int localId = manager.getNextLocalId();
        int globalId = nextGlobalId.getAndIncrement();

        // Create display with explicit pixel count
        DirectGPUDisplay display = new DirectGPUDisplay(globalId, x, y, z, facing, width, height,
                pixelWidth, pixelHeight, resolutionMultiplier);
        display.fitContent = fitContent;
        if (manager.level instanceof ServerLevel) {
            display.setServerLevel((ServerLevel) manager.level);
        }

        // Register
        manager.localToGlobal.put(localId, globalId);
        globalRegistry.put(globalId, new DisplayEntry(blockUUID, localId, display, manager.computerId));

        // Send to client
        CreateDisplayPacket packet = new CreateDisplayPacket(
                globalId, x, y, z, facing,
                width, height,
                pixelWidth, pixelHeight,
                resolutionMultiplier,
                blockUUID, manager.pos,
                fitContent);
        sendPacket(packet);

        DirectGPUMod.log("Block " + blockUUID + " created GUI display (local:" + localId + " global:" + globalId + " pixels:" + pixelWidth + "x" + pixelHeight + ")");
        return localId;
    }

    /**
     * Create a display with explicit pixel dimensions from BlockPos (server-side)
     */
    public static int createDisplayWithPixelSize(BlockPos pos, Level level, int x, int y, int z, String facing,
                                                   int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier, int computerId) {
        return createDisplayWithPixelSize(pos, level, x, y, z, facing, width, height,
                pixelWidth, pixelHeight, resolutionMultiplier, computerId, false);
    }

    public static int createDisplayWithPixelSize(BlockPos pos, Level level, int x, int y, int z, String facing,
                                                   int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier, int computerId,
                                                   boolean fitContent) {
        BlockManager manager = getOrCreateBlockManager(pos, level);
        // A negative computerId leaves any earlier registration in place.
        if (computerId >= 0) {
            manager.computerId = computerId;
            computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(manager.blockUUID);
        }
        return createDisplayWithPixelSize(manager.blockUUID, x, y, z, facing, width, height,
                pixelWidth, pixelHeight, resolutionMultiplier, fitContent);
    }

    /**
     * Create display from BlockPos (server-side only)
     * Used by peripherals in Peripheral thread context
     * If computerId is provided and >= 0, registers the computer for the block
     */
    public static int createDisplay(BlockPos pos, Level level, int x, int y, int z, String facing, int width, int height, int resolutionMultiplier, int computerId) {
        BlockManager manager = getOrCreateBlockManager(pos, level);
        if (computerId >= 0) {
            // Always update computer ID when we have a valid one
            manager.computerId = computerId;
            computerToBlocks.computeIfAbsent(computerId, k -> ConcurrentHashMap.newKeySet()).add(manager.blockUUID);
        }
        return createDisplay(manager.blockUUID, x, y, z, facing, width, height, resolutionMultiplier);
    }

    /** Remove a display from a block and return its local ID to the pool for reuse. */
    public static boolean removeDisplay(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return false;
        }

        // Removing the local mapping first makes concurrent lookups by this local id miss before
        // the global entry goes.
        Integer globalId = manager.localToGlobal.remove(localId);
        if (globalId == null) {
            return false;
        }

        // Reclaim the local ID for reuse
        manager.reclaimId(localId);

        // Remove from global registry
        globalRegistry.remove(globalId);

        // Server-side sync bookkeeping + SW state so a freed id starts with no baggage.
        SYNC_TRACKER.forgetDisplay(globalId);
        DirectGPU3DRenderer.clear3D(globalId);
        DirectGPUPeripheral.clearTransparencyState(globalId);

        // Send removal packet
        RemoveDisplayPacket packet = new RemoveDisplayPacket(globalId);
        sendPacket(packet);

        DirectGPUMod.log("Block " + blockUUID + " removed display " + localId + " (ID reclaimed for reuse)");
        return true;
    }

    /** Remove a display by world position + local ID (resolves the owning block by position). */
    public static boolean removeDisplay(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            DirectGPUMod.warn("No block found at " + pos);
            return false;
        }
        return removeDisplay(blockUUID, localId);
    }

    /** Get a display by block UUID + local ID. */
    public static DirectGPUDisplay getDisplay(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return null;
        }
        
        Integer globalId = manager.localToGlobal.get(localId);
        if (globalId == null) {
            return null;
        }
        
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.display : null;
    }

    /** Get a display by world position + local ID. */
    public static DirectGPUDisplay getDisplay(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return null;
        }
        return getDisplay(blockUUID, localId);
    }

    /** Get a display by global ID (for packet routing). Returns null if not found. */
    public static DirectGPUDisplay getDisplayByGlobalId(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.display : null;
    }

    /** Alias for getDisplayByGlobalId. Returns the display with this global ID. */
    public static DirectGPUDisplay getDisplayById(int globalId) {
        return getDisplayByGlobalId(globalId);
    }

    /** Get the owner block UUID for a global display ID. */
    public static UUID getOwnerBlockUuid(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.blockUUID : null;
    }

    /**
     * Returns the computer id currently registered for a block UUID, or -1 when the block has no
     * active computer owner. Scoped GPU peripherals use this before accepting a global id so that a
     * GPU in one computer cannot access a display created by a GPU in another computer.
     */
    public static int getComputerIdForBlock(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null ? manager.computerId : -1;
    }

    /**
     * Acceptance rule for Scoped GPUs:
     * - The normal per-block UUID owner wins, even if computer registration is not present.
     * - If the caller is a registered computer GPU, the global display owner computer must match.
     * - Unknown/raw/legacy ids without an owner block remain unavailable to Scoped GPU peripherals.
     */
    public static boolean isGlobalIdOwnedBy(UUID blockUUID, int computerId, int globalId) {
        // The computer check uses the computer id captured when the display was created.
        DisplayEntry entry = globalRegistry.get(globalId);
        if (entry == null) {
            return false;
        }
        if (blockUUID != null && blockUUID.equals(entry.blockUUID)) {
            return true;
        }
        return computerId >= 0 && entry.computerId == computerId;
    }

    /**
     * Translate an id supplied by an older client/user into a server global id owned by this block
     * or computer. Older/blind writers sent global ids directly, while newer writers send local ids.
     * Trying both, with computer-owner ambiguity checks, keeps known ids resolving without allowing
     * a registered GPU to access another computer by reflecting the other computer's global id.
     */
    public static int resolveScopedDisplayId(@Nullable UUID blockUUID, int computerId, int suppliedDisplayId) {
        // Negative ids never resolve.
        if (suppliedDisplayId < 0) {
            return -1;
        }
        // The supplied id is tried as a global id first. If block local 0 maps to global 4 and
        // local 4 maps to global 9, supplying 4 returns global 4.
        if (isGlobalIdOwnedBy(blockUUID, computerId, suppliedDisplayId)) {
            return suppliedDisplayId;
        }
        // Next, the id is treated as a local id of the caller's own block.
        if (blockUUID != null) {
            int globalId = getGlobalId(blockUUID, suppliedDisplayId);
            if (globalId >= 0) {
                return globalId;
            }
        }
        // Finally, it is treated as a local id of any block registered to this computer. Example:
        // blocks A and B both own local 0, as globals 3 and 7, so 0 returns -1.
        if (computerId >= 0) {
            Set<UUID> ownedBlocks = computerToBlocks.get(computerId);
            if (ownedBlocks != null && !ownedBlocks.isEmpty()) {
                Integer found = null;
                for (UUID blockId : ownedBlocks) {
                    int globalId = getGlobalId(blockId, suppliedDisplayId);
                    if (globalId < 0) {
                        continue;
                    }
                    if (found != null && found.intValue() != globalId) {
                        // Local ids are intentionally not globally unique across Scoped GPUs.
                        // Never guess when a computer/player contains more than one candidate.
                        return -1;
                    }
                    found = globalId;
                }
                if (found != null) {
                    return found.intValue();
                }
            }
        }
        return -1;
    }

    /** Get the computer ID that owns a display by its global ID. */
    public static int getComputerIdForGlobalId(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.computerId : -1;
    }

    /** Best-effort current block position for a global display id. */
    public static BlockPos getOwnerBlockPos(int globalId) {
        // The position returned is the one the manager was created with.
        DisplayEntry entry = globalRegistry.get(globalId);
        if (entry == null) {
            return null;
        }
        BlockManager manager = blockManagers.get(entry.blockUUID);
        return manager != null ? manager.pos : null;
    }

    // ===== QUERIES =====

    /** Resolve a local display ID at a block position to its global display ID. Returns -1 if none. */
    public static int getGlobalId(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return -1;
        }
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return -1;
        }
        Integer globalId = manager.localToGlobal.get(localId);
        return globalId != null ? globalId : -1;
    }

    /** Resolve a local display ID owned by the given block UUID. Returns -1 if none. */
    public static int getGlobalId(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return -1;
        }
        Integer globalId = manager.localToGlobal.get(localId);
        return globalId != null ? globalId : -1;
    }

    /** List all local display IDs owned by a block. */
    public static List<Integer> listDisplays(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null ? new ArrayList<>(manager.localToGlobal.keySet()) : Collections.emptyList();
    }

    /** List all local display IDs owned by the block at a position. */
    public static List<Integer> listDisplays(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return Collections.emptyList();
        }
        return listDisplays(blockUUID);
    }

    // ===== CLEANUP =====

    /** Remove all displays owned by a block immediately and clear its manager state. */
    public static void removeAllDisplays(UUID blockUUID) {
        // Removing the manager first makes lookups by this UUID miss while the remaining cleanup
        // runs.
        BlockManager manager = blockManagers.remove(blockUUID);
        if (manager == null) {
            return;
        }

        // Clean up position mapping
        BlockPosKey key = new BlockPosKey(manager.pos, manager.level);
        // The key is rebuilt from the manager's creation position, so a binding made elsewhere for
        // this UUID stays.
        posToUuid.remove(key);

        // Clean up computer mapping
        if (manager.computerId >= 0) {
            Set<UUID> computerBlocks = computerToBlocks.get(manager.computerId);
            if (computerBlocks != null) {
                computerBlocks.remove(blockUUID);
                if (computerBlocks.isEmpty()) {
                    computerToBlocks.remove(manager.computerId);
                }
            }
        }

        // Remove all displays
        for (Integer globalId : manager.localToGlobal.values()) {
            // Local ids are not reclaimed, since the whole manager is discarded.
            globalRegistry.remove(globalId);
            // Reset 3D renderer and transparency state for this id.
            DirectGPU3DRenderer.clear3D(globalId);
            DirectGPUPeripheral.clearTransparencyState(globalId);
            RemoveDisplayPacket packet = new RemoveDisplayPacket(globalId);
            sendPacket(packet);
        }

        // The count is still valid here because localToGlobal itself is never cleared.
        DirectGPUMod.log("Removed all displays for block " + blockUUID + " (" + manager.localToGlobal.size() + " displays)");
    }

    /** Remove all displays owned by the block at a position. */
    public static void removeAllDisplays(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID != null) {
            removeAllDisplays(blockUUID);
        }
    }

    public static void scheduleBlockCleanup(UUID blockUUID, BlockPos pos, Level level, int delayTicks) {
        if (blockUUID == null || pos == null || level == null) {
            return;
        }
        // A new request replaces any pending job for the UUID and restarts its countdown, with at
        // least 20 ticks.
        pendingCleanup.put(blockUUID, new PendingBlockCleanup(blockUUID, pos, level, Math.max(20, delayTicks)));
    }

    /**
     * Called when a block is broken
     * Marks block for DELAYED cleanup (moving contraptions remove blocks temporarily)
     * Displays are only removed after 80 ticks if the block doesn't reappear
     */
    public static void onBlockBroken(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID != null) {
            DirectGPUMod.log("GPU block removed at " + pos + " - delaying display cleanup for moving contraptions");
            // Grace period so moving contraptions can rebuild their BlockEntities.
            scheduleBlockCleanup(blockUUID, pos, level, 80);
        }
    }

    /**
     * Server tick - checks if blocks marked for deletion still exist
     * Should be called from a server tick event
     */
    public static void tick() {
        // Most ticks have nothing pending and return before looking up the server.
        if (pendingCleanup.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, PendingBlockCleanup>> iterator = pendingCleanup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingBlockCleanup> entry = iterator.next();
            PendingBlockCleanup pending = entry.getValue();

            // Jobs are checked only when their countdown reaches zero.
            pending.ticksLeft--;
            if (pending.ticksLeft > 0) continue;

            // Check if the block still exists
            boolean blockExists = false;

            // Check all levels in this dimension
            for (ServerLevel level : server.getAllLevels()) {
                // Levels are matched by dimension string, so the job needs no Level reference.
                if (!level.dimension().location().toString().equals(pending.dimension)) continue;

                // An exception from one level is swallowed and counts as not found there.
                try {
                    BlockEntity be = level.getBlockEntity(pending.pos);
                    if (be instanceof DirectGPUBlockEntity) {
                        DirectGPUBlockEntity gpuBlock = (DirectGPUBlockEntity) be;
                        if (pending.blockUUID.equals(gpuBlock.getGPUBlockUUID())) {
                            blockExists = true;
                            break;
                        }
                    }
                    // Moving-contraption GPU blocks may have no resolvable BE while their moving
                    // owner entry still exists. Keep their displays while moving.
                    if (MovingWorldTransformHelper.isMovingOwner(level, pending.pos, pending.blockUUID)) {
                        blockExists = true;
                        pending.ticksLeft = 80;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }

            // A block that still exists keeps its job and is checked again every 80 ticks. Only
            // bindBlockUuid removes the job without cleanup.
            if (blockExists) {
                if (pending.ticksLeft <= 0) {
                    pending.ticksLeft = 80;
                }
            } else {
                DirectGPUMod.log("GPU block " + pending.blockUUID + " cleanup expired - removing displays");
                removeAllDisplays(pending.blockUUID);
                // Removing from the map while iterating is allowed for ConcurrentHashMap, whose
                // iterators are weakly consistent.
                pendingCleanup.remove(pending.blockUUID);
            }
        }
    }

    /**
     * Notify the manager that a computer shut down
     */
    public static void onComputerShutdown(int computerId) {
        // The reverse index is dropped first, so a computer re-registering during this loop starts
        // a fresh set.
        Set<UUID> blocks = computerToBlocks.remove(computerId);
        if (blocks == null || blocks.isEmpty()) {
            return;
        }

        DirectGPUMod.log("Computer " + computerId + " shut down - removing displays from " + blocks.size() + " blocks");

        // Copy the set to avoid concurrent modification, then remove all
        for (UUID blockUUID : new HashSet<>(blocks)) {
            // Only remove if the computer ID still matches (in case computer was quickly re-registered)
            BlockManager manager = blockManagers.get(blockUUID);
            if (manager != null && manager.computerId == computerId) {
                removeAllDisplays(blockUUID);
            }
        }
    }

    // ===== METADATA =====

    public static List<Map<String, Object>> getDisplayInfoList(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : manager.localToGlobal.entrySet()) {
            DisplayEntry displayEntry = globalRegistry.get(entry.getValue());
            if (displayEntry != null) {
                DirectGPUDisplay display = displayEntry.display;
                Map<String, Object> info = new HashMap<>();
                // "id" is the block-local id; "globalId" is the routing id.
                info.put("id", entry.getKey());
                info.put("globalId", entry.getValue());
                info.put("x", display.x);
                info.put("y", display.y);
                info.put("z", display.z);
                info.put("facing", display.facing);
                info.put("width", display.width);
                info.put("height", display.height);
                info.put("pixelWidth", display.getPixelWidth());
                info.put("pixelHeight", display.getPixelHeight());
                result.add(info);
            }
        }
        return result;
    }

    public static List<Map<String, Object>> getDisplayInfoList(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return Collections.emptyList();
        }
        return getDisplayInfoList(blockUUID);
    }

    public static boolean displayExists(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null && manager.localToGlobal.containsKey(localId);
    }

    public static boolean displayExists(BlockPos pos, Level level, int localId) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return false;
        }
        return displayExists(blockUUID, localId);
    }

    public static int getDisplayCount(UUID blockUUID) {
        BlockManager manager = blockManagers.get(blockUUID);
        return manager != null ? manager.localToGlobal.size() : 0;
    }

    public static int getDisplayCount(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        if (blockUUID == null) {
            return 0;
        }
        return getDisplayCount(blockUUID);
    }

    /** Return resource usage stats. */
    public static Map<String, Object> getResourceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("blocks", blockManagers.size());
        stats.put("totalDisplays", globalRegistry.size());
        stats.put("maxDisplaysPerBlock", MAX_DISPLAYS_PER_BLOCK);

        // Summed as long: 100 displays of 8192x8192 pixels is about 6.7 billion, beyond int range.
        long totalPixels = 0;
        for (DisplayEntry entry : globalRegistry.values()) {
            totalPixels += (long) entry.display.getPixelWidth() * entry.display.getPixelHeight();
        }
        stats.put("totalPixels", totalPixels);

        return stats;
    }

    /** Clear all displays (full reset). */
    public static void clearAll() {
        // Sync bookkeeping is dropped first because global ids restart at 0 below; stale
        // signatures could otherwise mark new displays as already sent.
        SYNC_TRACKER.clear();
        DirectGPUSyncQueue.clear();
        DirectGPUFlushThrottle.clear();
        // Send clear packets for all displays
        for (BlockManager manager : blockManagers.values()) {
            // Remove packets go out while the maps still list every id.
            for (Integer globalId : manager.localToGlobal.values()) {
                RemoveDisplayPacket packet = new RemoveDisplayPacket(globalId);
                sendPacket(packet);
            }
        }
        
        blockManagers.clear();
        globalRegistry.clear();
        posToUuid.clear();
        computerToBlocks.clear();
        pendingCleanup.clear();
        // Drop per-id renderer/transparency state so freed ids can't be captured by a new allocation.
        DirectGPUPeripheral.clearAllTransparencyState();
        // After this, new displays reuse global ids from 0.
        nextGlobalId.set(0);
        DirectGPU3DRenderer.clearAll3D();
        
        DirectGPUMod.log("Cleared all displays from BlockScopedManager");
    }

    // ===== COMPATIBILITY HELPERS =====

    /** Get the owning block UUID for a global display id (alias of getOwnerBlockUuid). */
    public static UUID getDisplayOwner(int globalId) {
        DisplayEntry entry = globalRegistry.get(globalId);
        return entry != null ? entry.blockUUID : null;
    }

    /** Returns true when the given (block UUID + local id) pair is a valid owned display. */
    public static boolean isDisplayOwner(UUID blockUUID, int localId) {
        BlockManager manager = blockManagers.get(blockUUID);
        if (manager == null) {
            return false;
        }
        return manager.localToGlobal.containsKey(localId);
    }

    /** Get a block manager (or null). */
    public static BlockManager getBlockManager(UUID blockUUID) {
        return blockManagers.get(blockUUID);
    }

    /** Get a block manager for the given position (or null). */
    public static BlockManager getBlockManager(BlockPos pos, Level level) {
        UUID blockUUID = getBlockUuid(pos, level);
        return blockUUID != null ? blockManagers.get(blockUUID) : null;
    }

    /**
     * Sync all block-scoped displays to a player who just joined the world.
     *
     * <p>We schedule this through {@link DirectGPUSyncQueue} instead of sending immediately,
     * so a player receiving many displays does not get them all in one burst.</p>
     */
    public static void syncAllDisplaysToPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // A join/dimension reset means this player is expected to start from scratch.
        SYNC_TRACKER.forgetPlayer(player.getUUID());
        // Forgetting and cancelling before enqueuing means old signatures or jobs for this player
        // cannot suppress the new syncs.
        DirectGPUSyncQueue.cancelPlayer(player.getUUID());

        for (DisplayEntry entry : globalRegistry.values()) {
            scheduleSync(player, entry.display.id, DirectGPUSyncQueue.NO_CHUNK);
        }
    }

    /**
     * Sync all block-scoped displays whose *display origin* or owning block lies in the given chunk.
     *
     * <p>This scans every registered display each time it is called.</p>
     */
    public static void syncDisplaysInChunkToPlayer(ServerPlayer player, ChunkPos chunk) {
        if (player == null || chunk == null) {
            return;
        }

        for (DisplayEntry entry : globalRegistry.values()) {
            DirectGPUDisplay display = entry.display;
            BlockManager manager = blockManagers.get(entry.blockUUID);
            BlockPos pos = manager != null ? manager.pos : null;

            // Check both the display origin and the current source block.
            boolean displayChunk = (display.x >> 4) == chunk.x && (display.z >> 4) == chunk.z;
            // Chunk coordinates are block coordinates shifted right by 4. The arithmetic shift
            // rounds negatives down, so x=-17 falls in chunk -2.
            boolean blockChunk = pos != null && (pos.getX() >> 4) == chunk.x && (pos.getZ() >> 4) == chunk.z;
            if (displayChunk || blockChunk) {
                scheduleSync(player, display.id, chunk.toLong());
            }
        }
    }

    /**
     * Enqueue a (re)sync job for one display.
     *
     * <p>Before and when syncing, the server checks whether the player already received the
     * current pixel/state signature, so overlapping or duplicate requests send nothing.</p>
     */
    private static void scheduleSync(ServerPlayer player, int displayId, long chunkKey) {
        // Displays removed before scheduling are skipped; the job re-checks at dispatch for
        // removals after it.
        DisplayEntry entry = globalRegistry.get(displayId);
        if (entry == null) {
            return;
        }

        UUID player_uuid = player.getUUID();

        // Quick check before scheduling — pointless to queue if already up-to-date.
        if (SYNC_TRACKER.isUpToDate(player_uuid, displayId, currentSignature(entry.display))) {
            return;
        }

        long now = System.currentTimeMillis();
        // The job may not run before the last send time plus the cooldown; with lastSent=10000 ms,
        // not before 10000+COOLDOWN_MS.
        long lastSent = SYNC_TRACKER.lastSyncTime(player_uuid, displayId);
        // At least 1.5 seconds between full syncs of the same display to the same player.
        long runAfter = Math.max(now, lastSent + DirectGPUSyncQueue.COOLDOWN_MS);

        DirectGPUSyncQueue.enqueue(
                player_uuid,
                "b:" + player_uuid + ":" + displayId,
                chunkKey,
                runAfter,
                () -> {
                    // Re-fetch at dispatch time — the display may have been removed.
                    DisplayEntry current = globalRegistry.get(displayId);
                    if (current == null) {
                        return 0;
                    }
                    if (SYNC_TRACKER.isUpToDate(player_uuid, displayId,
                            currentSignature(current.display))) {
                        return 0;
                    }
                    return sendFullSyncFor(current, player);
                });
    }

    /** Shared tracker of what each player has already received. */
    private static final DirectGPUSyncTracker SYNC_TRACKER = new DirectGPUSyncTracker();

    public static DirectGPUSyncTracker getSyncTracker() {
        return SYNC_TRACKER;
    }

    /** Combine pixel and overlay state into one lightweight dedupe signature. */
    private static long currentSignature(DirectGPUDisplay display) {
        return DirectGPUSyncTracker.signature(display.getContentVersion(),
                DirectGPUPeripheral.getDisplayAlpha(display.id),
                DirectGPUPeripheral.getBackgroundAlpha(display.id));
    }

    /**
     * Send create + overlay state + current pixels. Returns the measured frame byte estimate
     * (at least 1) for the shared queue.
     */
    private static int sendFullSyncFor(DisplayEntry entry, ServerPlayer player) {
        DirectGPUDisplay display = entry.display;
        // The signature is taken before sending. If content changes mid-send, the recorded older
        // signature leaves the player out of date and the next request resends.
        long signature = currentSignature(display);

        // Create
        DirectGPUNetwork.sendToPlayer(
                new CreateDisplayPacket(
                        display.id,
                        display.x, display.y, display.z,
                        display.facing,
                        display.width, display.height,
                        display.getPixelWidth(), display.getPixelHeight(),
                        display.resolutionMultiplier,
                        entry.blockUUID,
                        getOwnerBlockPos(display.id),
                        display.fitContent),
                player);

        // Overlay state — replicate any transparency / mouse-input flags from peripheral side.
        int drawAlpha = DirectGPUPeripheral.getDisplayAlpha(display.id);
        int backgroundAlpha = DirectGPUPeripheral.getBackgroundAlpha(display.id);
        boolean drawTransparent = drawAlpha < 255;
        boolean backgroundTransparent = backgroundAlpha < 255;
        // Draw alpha is packed in bits 8-15 and background alpha in bits 0-7: draw 200, background
        // 128 gives 0xC880.
        DirectGPUNetwork.sendToPlayer(
                new SetTransparencyPacket(display.id, backgroundTransparent, drawTransparent,
                        ((drawAlpha & 0xFF) << 8) | (backgroundAlpha & 0xFF)),
                player);
        // A packet is sent only when mouse input is disabled; the enabled state sends nothing.
        if (!display.isMouseInputEnabled()) {
            DirectGPUNetwork.sendToPlayer(
                    new SetMouseInputPacket(display.id, false),
                    player);
        }

        // Send the current snapshot directly to the requester.
        int actualBytes = display.sendSnapshotTo(player);

        // Record what we just sent so subsequent requests for the same state short-circuit.
        SYNC_TRACKER.record(player.getUUID(), display.id, signature);

        return Math.max(1, actualBytes);
    }

}
