package com.norvavel.directgpu;

import com.norvavel.directgpu.network.CreateDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.RemoveDisplayPacket;
import com.norvavel.directgpu.network.SetMouseInputPacket;
import com.norvavel.directgpu.network.SetTransparencyPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Server-side manager for all DirectGPU displays
 * Handles display creation, removal, and tracking
 */
public class DirectGPUManager {

    private static final ConcurrentHashMap<Integer, DirectGPUDisplay> displays = new ConcurrentHashMap<>();
    // Maps each block position covered by a display to that display
    private static final ConcurrentHashMap<BlockPos, DirectGPUDisplay> displayBlocks = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(0);

    // Resource limits for Minecraft server safety
    private static final int MAX_DISPLAYS = 50;
    private static final long MAX_TOTAL_PIXELS = 10_000_000; // 10 megapixels total

    /**
     * Create a new display
     * @param facing Which face of the block the display is on ("north", "south", "east", "west")
     * @return The display ID, or -1 if creation failed
     */
    public static int createDisplay(int x, int y, int z, String facing, int width, int height, int resolutionMultiplier) {
        return createDisplayInternal(x, y, z, facing, width, height, resolutionMultiplier, -1, -1);
    }

    /**
     * Create a display with a resolution multiplier of 1
     */
    public static int createDisplay(int x, int y, int z, String facing, int width, int height) {
        return createDisplay(x, y, z, facing, width, height, 1);
    }

    /**
     * Create a display with explicit pixel dimensions
     * @param width Block width
     * @param height Block height
     * @param pixelWidth Pixel width, used when both pixel dimensions are positive
     * @param pixelHeight Pixel height, used when both pixel dimensions are positive
     */
    public static int createDisplayWithPixelSize(int x, int y, int z, String facing, int width, int height,
                                                   int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        return createDisplayInternal(x, y, z, facing, width, height, resolutionMultiplier, pixelWidth, pixelHeight);
    }

    /**
     * Synchronized so that the count check, id allocation, pixel check and insert cannot
     * interleave between two creators, which would let both pass the limits.
     */
    private static synchronized int createDisplayInternal(int x, int y, int z, String facing, int width, int height, int resolutionMultiplier, int overridePixelWidth, int overridePixelHeight) {
        try {
            // Check display count limit (rate limit warnings to prevent log spam)
            if (displays.size() >= MAX_DISPLAYS) {
                warnRateLimited("Cannot create display: maximum of " + MAX_DISPLAYS + " reached");
                return -1;
            }

            // The id is taken before the pixel check, so a rejected creation still uses one up.
            // The counter only increments and is not reset by clearAll, so ids are not reused.
            int id = nextId.getAndIncrement();

            DirectGPUDisplay display;
            int pixelWidth, pixelHeight;
            if (overridePixelWidth > 0 && overridePixelHeight > 0) {
                // Use explicit pixel dimensions
                display = new DirectGPUDisplay(id, x, y, z, facing, width, height, overridePixelWidth, overridePixelHeight, resolutionMultiplier);
                pixelWidth = overridePixelWidth;
                pixelHeight = overridePixelHeight;
            } else {
                display = new DirectGPUDisplay(id, x, y, z, facing, width, height, resolutionMultiplier);
                pixelWidth = display.getPixelWidth();
                pixelHeight = display.getPixelHeight();
            }

            // This multiplies in long to avoid int overflow. 4000 by 3000 is 12,000,000 pixels,
            // which alone exceeds the cap; reaching exactly 10,000,000 in total is allowed.
            long newPixels = (long) pixelWidth * pixelHeight;
            long totalPixels = getTotalPixelCount();
            if (totalPixels + newPixels > MAX_TOTAL_PIXELS) {
                warnRateLimited("Cannot create display: pixel limit exceeded (" + (totalPixels + newPixels) + "/" + MAX_TOTAL_PIXELS + ")");
                return -1;
            }

            displays.put(id, display);
            registerDisplayBlocks(display);

            // Send to all clients
            CreateDisplayPacket packet = new CreateDisplayPacket(id, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
            DirectGPUNetwork.sendToAllPlayers(packet);

            DirectGPUMod.log("SERVER: Created display " + id + " at (" + x + "," + y + "," + z + ") facing " + facing + " pixels=" + pixelWidth + "x" + pixelHeight);
            return id;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to create display: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Remove a display
     */
    public static boolean removeDisplay(int id) {
        // The map removal is atomic, so when the same id is removed concurrently, only one caller
        // runs the cleanup and sends the packet.
        DirectGPUDisplay display = displays.remove(id);
        if (display != null) {
            unregisterDisplayBlocks(display);
            SYNC_TRACKER.forgetDisplay(id);
            display.setMouseEventSink(null);
            display.clearMouseEvents();
            display.clearKeyboardEvents();
            DirectGPU3DRenderer.clear3D(id);
            DirectGPUPeripheral.clearTransparencyState(id);
            DirectGPUNetwork.sendToAllPlayers(new RemoveDisplayPacket(id));
            DirectGPUMod.log("SERVER: Removed display " + id);
            return true;
        }
        DirectGPUMod.warn("SERVER: Attempted to remove non-existent display " + id);
        return false;
    }

    public static int removeDisplaysAtBlock(BlockPos pos) {
        if (pos == null) {
            return 0;
        }

        // The set removes duplicates between the two lookups. The scan also finds displays whose
        // entry in displayBlocks was overwritten, since each position holds only the last display
        // registered there.
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        DirectGPUDisplay mapped = displayBlocks.get(pos);
        if (mapped != null) {
            ids.add(mapped.id);
        }

        for (DirectGPUDisplay display : displays.values()) {
            for (BlockPos displayPos : getDisplayBlocks(display)) {
                if (displayPos.equals(pos)) {
                    ids.add(display.id);
                    break;
                }
            }
        }

        int removed = 0;
        for (Integer id : ids) {
            if (removeDisplay(id)) {
                removed++;
            }
        }
        return removed;
    }

    public static boolean isDisplayBlock(BlockPos pos) {
        // The fallback only inspects the overworld. It matches any block whose namespace is
        // "computercraft" and whose path contains "monitor".
        if (displayBlocks.containsKey(pos)) return true;

        net.minecraft.server.MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return false;

        net.minecraft.world.level.block.state.BlockState state = server.overworld().getBlockState(pos);
        if (state == null) return false;

        net.minecraft.world.level.block.Block block = state.getBlock();
        net.minecraft.resources.ResourceLocation registryName = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
        if (registryName == null) return false;

        return registryName.getNamespace().equals("computercraft") &&
               registryName.getPath().contains("monitor");
    }

    private static void registerDisplayBlocks(DirectGPUDisplay display) {
        for (BlockPos pos : getDisplayBlocks(display)) {
            displayBlocks.put(pos, display);
        }
    }

    private static void unregisterDisplayBlocks(DirectGPUDisplay display) {
        // Removing by VALUE (not by key) so only blocks actually owned by this display
        // are removed.
        displayBlocks.entrySet().removeIf(e -> e.getValue() == display);
    }

    private static List<BlockPos> getDisplayBlocks(DirectGPUDisplay display) {
        List<BlockPos> blocks = new ArrayList<>();

        // This yields width times height positions, and none when either is zero.
        for (int column = 0; column < display.width; column++) {
            for (int row = 0; row < display.height; row++) {
                blocks.add(DirectGPUFacing.blockAt(display.x, display.y, display.z, display.facing, column, row));
            }
        }

        return blocks;
    }

    /**
     * Get a display by ID
     */
    public static DirectGPUDisplay getDisplay(int id) {
        DirectGPUDisplay display = displays.get(id);
        if (display == null) {
            DirectGPUMod.warn("SERVER: Display " + id + " not found. Available displays: " + displays.keySet());
        }
        return display;
    }

    /**
     * Validate that a display ID exists, throw exception if not
     */
    public static void validateDisplayExists(int id) throws Exception {
        if (!displays.containsKey(id)) {
            throw new Exception("Display " + id + " does not exist on server. Available: " + displays.keySet());
        }
    }

    /**
     * Get all displays
     */
    public static List<DirectGPUDisplay> getAllDisplays() {
        return new ArrayList<>(displays.values());
    }

    /**
     * Get all display IDs
     */
    public static List<Integer> listDisplays() {
        return new ArrayList<>(displays.keySet());
    }

    /**
     * Get detailed info about all displays (for debugging)
     */
    public static List<Map<String, Object>> getDisplayInfoList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DirectGPUDisplay display : displays.values()) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", display.id);
            info.put("x", display.x);
            info.put("y", display.y);
            info.put("z", display.z);
            info.put("facing", display.facing);
            info.put("width", display.width);
            info.put("height", display.height);
            info.put("pixelWidth", display.getPixelWidth());
            info.put("pixelHeight", display.getPixelHeight());
            list.add(info);
        }
        return list;
    }

    /**
     * Check if a display exists
     */
    public static boolean displayExists(int id) {
        return displays.containsKey(id);
    }

    /**
     * Get display count
     */
    public static int getDisplayCount() {
        return displays.size();
    }

    /**
     * Get total pixel count across all displays
     */
    public static long getTotalPixelCount() {
        long total = 0;
        for (DirectGPUDisplay display : displays.values()) {
            total += (long) display.getPixelWidth() * display.getPixelHeight();
        }
        return total;
    }

    /**
     * Clear all displays
     */
    public static void clearAll() {
        SYNC_TRACKER.clear();
        DirectGPUSyncQueue.clear();
        DirectGPUFlushThrottle.clear();
        // Iterate over a copy of the IDs since removeDisplay modifies the map
        for (int id : new ArrayList<>(displays.keySet())) {
            removeDisplay(id);
        }
        // This clears whatever is left after the per-id removals.
        displays.clear();
        displayBlocks.clear();
        DirectGPU3DRenderer.clearAll3D();
    }

    /**
     * Get resource usage stats for monitoring server health
     */
    public static Map<String, Object> getResourceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("displays", getDisplayCount());
        stats.put("maxDisplays", MAX_DISPLAYS);
        stats.put("totalPixels", getTotalPixelCount());
        stats.put("maxTotalPixels", MAX_TOTAL_PIXELS);
        // For example, 2,500,000 pixels gives 25.0.
        stats.put("pixelUsagePercent", (getTotalPixelCount() * 100.0) / MAX_TOTAL_PIXELS);
        return stats;
    }

    private static long lastResourceWarning = 0;
    private static void warnRateLimited(String msg) {
        long now = System.currentTimeMillis();
        // Messages within 5 seconds of the last logged one are dropped, not queued.
        if (now - lastResourceWarning > 5000) { // Only warn every 5 seconds
            DirectGPUMod.warn(msg);
            lastResourceWarning = now;
        }
    }

    /**
     * Server-side sync tracking. Records, per player and display, the state signature last
     * sent, so displays whose content and alphas are unchanged are not resent.
     */
    private static final DirectGPUSyncTracker SYNC_TRACKER = new DirectGPUSyncTracker();

    /** Exposes the sync tracker used for these displays. */
    public static DirectGPUSyncTracker getSyncTracker() { return SYNC_TRACKER; }

    public static void syncAllDisplaysToPlayer(ServerPlayer player) {
        // A null player is ignored.
        if (player == null) return;
        // Start from a clean slate for this player so every display is resent.
        SYNC_TRACKER.forgetPlayer(player.getUUID());
        // Cancel any syncs already queued for this player from even earlier joins so the throttle
        // queue's pending work doesn't also fire later, racing against the clean slate above.
        DirectGPUSyncQueue.cancelPlayer(player.getUUID());
        for (DirectGPUDisplay display : displays.values()) {
            scheduleSync(player, display.id, DirectGPUSyncQueue.NO_CHUNK);
        }
    }

    /** Send only displays whose origin chunk matches {@code chunkPos}, as that chunk loads/tracks. */
    public static void syncDisplaysInChunkToPlayer(ServerPlayer player, ChunkPos chunkPos) {
        if (player == null || chunkPos == null) return;
        for (DirectGPUDisplay display : displays.values()) {
            // The arithmetic shift handles negative coordinates: -1 and -16 fall in chunk -1, and
            // -17 falls in chunk -2.
            if (display.x >> 4 == chunkPos.x && display.z >> 4 == chunkPos.z) {
                scheduleSync(player, display.id, chunkPos.toLong());
            }
        }
    }

    /** Build and enqueue (throttled) the sync for one display on one player; {@code chunkKey} lets the
     *  whole thing be dropped if the player un-watches the display's chunk before it fires. */
    private static void scheduleSync(ServerPlayer player, int displayId, long chunkKey) {
        DirectGPUDisplay display = displays.get(displayId);
        if (display == null) return;
        final java.util.UUID uuid = player.getUUID();
        // Nothing is queued when the player already has this content and both alphas.
        if (SYNC_TRACKER.isUpToDate(uuid, displayId, currentSignature(display))) return;

        long now = System.currentTimeMillis();
        long last = SYNC_TRACKER.lastSyncTime(uuid, displayId);
        // The send runs no sooner than one cooldown after this player's last sync of this display,
        // and immediately if that has already passed.
        long runAt = Math.max(now, last + DirectGPUSyncQueue.COOLDOWN_MS);
        DirectGPUSyncQueue.enqueue(uuid, "m:" + uuid + ":" + displayId, chunkKey, runAt, () -> {
            DirectGPUDisplay cur = displays.get(displayId);
            // A display removed while queued sends nothing.
            if (cur == null) return 0;
            // Skip if the player has already been brought up to date since this was queued.
            if (SYNC_TRACKER.isUpToDate(uuid, displayId, currentSignature(cur))) return 0;
            return sendFullSyncFor(cur, player);
        });
    }

    private static long currentSignature(DirectGPUDisplay display) {
        return DirectGPUSyncTracker.signature(display.getContentVersion(),
                DirectGPUPeripheral.getDisplayAlpha(display.id),
                DirectGPUPeripheral.getBackgroundAlpha(display.id));
    }

    private static int sendFullSyncFor(DirectGPUDisplay display, ServerPlayer player) {
        // The signature is taken before sending. If content changes during the send, the recorded
        // signature is older, and the next check resends.
        long sig = currentSignature(display);
        // Send create packet first, then transparency, mouse input and the frame snapshot.
        DirectGPUNetwork.sendToPlayer(new CreateDisplayPacket(display.id, display.x, display.y, display.z, display.facing,
            display.width, display.height, display.getPixelWidth(), display.getPixelHeight(), display.resolutionMultiplier, null, null, display.fitContent), player);

        int drawAlpha = DirectGPUPeripheral.getDisplayAlpha(display.id);
        int backgroundAlpha = DirectGPUPeripheral.getBackgroundAlpha(display.id);
        // The draw alpha is in the high byte and the background alpha in the low byte: draw 128
        // with background 255 gives 0x80FF.
        DirectGPUNetwork.sendToPlayer(new SetTransparencyPacket(display.id,
            backgroundAlpha < 255,
            drawAlpha < 255,
            ((drawAlpha & 0xFF) << 8) | (backgroundAlpha & 0xFF)), player);

        if (!display.isMouseInputEnabled()) {
            // Mouse input state is only sent when it has been disabled.
            DirectGPUNetwork.sendToPlayer(new SetMouseInputPacket(display.id, false), player);
        }

        int frameBytes = display.sendSnapshotTo(player);
        SYNC_TRACKER.record(player.getUUID(), display.id, sig);
        // Report the snapshot bytes sent (at least 1) so the queue can account for the traffic.
        return Math.max(1, frameBytes);
    }
}
