/*
 * Server-side registry of displays, indexed twice: by id and by every block position a display
 * covers. Creation runs under one lock that checks the display-count and total-pixel limits,
 * stores the display, indexes its blocks and broadcasts a CreateDisplayPacket. Removal drops the
 * display from both indexes, clears its input events, 3D state and transparency state, then
 * broadcasts a RemoveDisplayPacket. The two maps must change together: each put into displays is
 * followed by registerDisplayBlocks, and each removal by unregisterDisplayBlocks.
 * syncAllDisplaysToPlayer replays every display's creation, transparency and pixels to one player.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.CreateDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.RemoveDisplayPacket;
import com.norvavel.directgpu.network.SetTransparencyPacket;
import com.norvavel.directgpu.network.UpdatePixelsPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-side manager for all DirectGPU displays.
 * Tracks displays globally and broadcasts state changes to all clients.
 */
public class DirectGPUManager {
    
    // Server state
    private static final ConcurrentHashMap<Integer, DirectGPUDisplay> displays = new ConcurrentHashMap<>();
    /** Display blocks: BlockPos -> Display for looking up display by position */
    private static final ConcurrentHashMap<BlockPos, DirectGPUDisplay> displayBlocks = new ConcurrentHashMap<>();
    
    /** Atomic counter for display IDs */
    private static final AtomicInteger nextId = new AtomicInteger(0);
    
    // Resource limits
    private static final int MAX_DISPLAYS = 50;
    /**
     * Summed as pixel width × pixel height over all live displays, checked only when a display is
     * created.
     */
    private static final long MAX_TOTAL_PIXELS = 10_000_000L; // 10 million pixels total
    
    // Rate limiting for warnings
    private static long lastResourceWarning = 0;

    
    // ========== Display Lifecycle ==========
    
    
    public static int createDisplay(int x, int y, int z, String facing, int width, int height, int resolutionMultiplier) {
        // Override sizes of -1 make the display compute its own pixel dimensions.
        return createDisplayInternal(x, y, z, facing, width, height, resolutionMultiplier, -1, -1);
    }
    
    
    public static int createDisplay(int x, int y, int z, String facing, int width, int height) {
        return createDisplay(x, y, z, facing, width, height, 1);
    }
    
    
    public static int createDisplayWithPixelSize(int x, int y, int z, String facing, int width, int height, 
                                                 int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        return createDisplayInternal(x, y, z, facing, width, height, resolutionMultiplier, pixelWidth, pixelHeight);
    }
    
    /**
     * Synchronized so two creations cannot both pass the limit checks before either is stored;
     * removeDisplay does not take this lock.
     */
    private static synchronized int createDisplayInternal(int x, int y, int z, String facing, int width, int height, 
                                             int resolutionMultiplier, int overridePixelWidth, int overridePixelHeight) {
        try {
            // Check display count limit
            if (displays.size() >= MAX_DISPLAYS) {
                warnRateLimited("Cannot create display: maximum of " + MAX_DISPLAYS + " reached");
                return -1;
            }
            
            // The id is consumed before the pixel check, so a rejected creation leaves a gap in
            // the id sequence.
            int id = nextId.getAndIncrement();
            DirectGPUDisplay display;
            int packetPixelWidth;
            int packetPixelHeight;

            // Both overrides must be positive; if either is 0 or negative, the display's own
            // sizing is used.
            if (overridePixelWidth > 0 && overridePixelHeight > 0) {
                // Use explicit pixel dimensions from API
                display = new DirectGPUDisplay(id, x, y, z, facing, width, height, 
                                               overridePixelWidth, overridePixelHeight, resolutionMultiplier);
                packetPixelWidth = overridePixelWidth;
                packetPixelHeight = overridePixelHeight;
            } else {
                // Let the display compute its pixel dimensions
                display = new DirectGPUDisplay(id, x, y, z, facing, width, height, resolutionMultiplier);
                packetPixelWidth = display.getPixelWidth();
                packetPixelHeight = display.getPixelHeight();
            }

            // Check pixel count limit - would adding this display exceed total limit?
            long newPixels = (long) packetPixelWidth * packetPixelHeight;
            long totalPixels = getTotalPixelCount();
            // E.g. 9,500,000 pixels in use plus a new 1024 × 512 display (524,288) totals
            // 10,024,288, which is over the limit and rejected.
            if (totalPixels + newPixels > MAX_TOTAL_PIXELS) {
                warnRateLimited("Cannot create display: pixel limit exceeded (" + 
                    (totalPixels + newPixels) + "/" + MAX_TOTAL_PIXELS + ")");
                return -1;
            }

            // Stored and indexed before the broadcast, so the display can already be looked up on
            // the server when clients hear of it.
            displays.put(id, display);
            registerDisplayBlocks(display);

            CreateDisplayPacket packet = new CreateDisplayPacket(id, x, y, z, facing, width, height, 
                packetPixelWidth, packetPixelHeight, resolutionMultiplier);
            DirectGPUNetwork.sendToAllPlayers(packet);
            
            DirectGPUMod.log("SERVER: Created display " + id + " at (" + x + "," + y + "," + z + ") facing " + facing + " pixels=" + packetPixelWidth + "x" + packetPixelHeight);
            return id;
        } catch (Exception e) {
            // Any failure is logged and reported as -1, the same result as a limit rejection.
            DirectGPUMod.error("Failed to create display: " + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }
    

    public static boolean removeDisplay(int id) {
        // Removing from the map first means a second call for the same id finds nothing and
        // returns false.
        DirectGPUDisplay display = displays.remove(id);
        if (display == null) {
            DirectGPUMod.warn("SERVER: Attempted to remove non-existent display " + id);
            return false;
        }

        unregisterDisplayBlocks(display);

        // Clear display events and buffers
        display.clearMouseEvents();
        display.clearKeyboardEvents();
        DirectGPU3DRenderer.clear3D(id);
        DirectGPUPeripheral.clearTransparencyState(id);

        // Notify clients
        DirectGPUNetwork.sendToAllPlayers(new RemoveDisplayPacket(id));

        DirectGPUMod.log("SERVER: Removed display " + id);
        return true;
    }
    
    public static int removeDisplaysAtBlock(BlockPos pos) {
        if (pos == null) {
            return 0;
        }
        
        // A set collects ids so a display found by both the block index and the footprint scan is
        // removed only once.
        HashSet<Integer> ids = new HashSet<>();
        
        DirectGPUDisplay d = displayBlocks.get(pos);
        if (d != null) {
            ids.add(d.id);
        }
        
        // Each display's footprint is recomputed, which also finds displays whose index entry for
        // this position was overwritten by another display.
        for (DirectGPUDisplay display : displays.values()) {
            int column = 0;
            while (column < display.width) {
                int row = 0;
                while (row < display.height) {
                    BlockPos p = DirectGPUFacing.blockAt(display.x, display.y, display.z, display.facing, column, row);
                    if (p.equals(pos)) {
                        ids.add(display.id);
                        // Leaves only the row loop; later columns are still scanned, and the set
                        // absorbs any repeat.
                        break;
                    }
                    row++;
                }
                column++;
            }
        
        }
        
        int removed = 0;
        for (Integer id : ids) {
            // Counts only removals that succeed.
            if (removeDisplay(id)) {
                removed++;
            }
        }
        
        return removed;
    }
    
    public static boolean isDisplayBlock(BlockPos pos) {
        if (displayBlocks.containsKey(pos)) {
            return true;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        // Only the overworld is consulted; the block counts if its registry id is in the
        // computercraft namespace with a path containing "monitor".
        BlockState state = server.overworld().getBlockState(pos);
        if (state == null) {
            return false;
        }
        Block block = state.getBlock();
        ResourceLocation registryName = BuiltInRegistries.BLOCK.getKey(block);
        if (registryName == null) {
            return false;
        }
        return registryName.getNamespace().equals("computercraft") && registryName.getPath().contains("monitor");
    }

    private static void registerDisplayBlocks(DirectGPUDisplay d) {
        // Overlapping displays overwrite each other's positions, so the last registered display
        // owns a shared block.
        for (BlockPos pos : getDisplayBlocks(d)) {
            displayBlocks.put(pos, d);
        }
    }

    private static void unregisterDisplayBlocks(DirectGPUDisplay d) {
        // Identity comparison removes only positions still pointing at this display, leaving ones
        // taken over by a later display.
        displayBlocks.entrySet().removeIf(e -> e.getValue() == d);
    }

    private static List<BlockPos> getDisplayBlocks(DirectGPUDisplay d) {
        List<BlockPos> blocks = new ArrayList<>();
        int column = 0;
        // Yields width × height positions, e.g. a 3 × 2 display gives 6.
        while (column < d.width) {
            int row = 0;
            while (row < d.height) {
                blocks.add(DirectGPUFacing.blockAt(d.x, d.y, d.z, d.facing, column, row));
                row++;
            }
            column++;
        }
        return blocks;
    }
    
    // ========== Display Lookup ==========
    
    public static DirectGPUDisplay getDisplay(int id) {
        DirectGPUDisplay display = displays.get(id);
        if (display == null) {
            // A miss is logged with the current ids and null is returned, unlike
            // validateDisplayExists, which throws.
            DirectGPUMod.warn("SERVER: Display " + id + " not found. Available displays: " + displays.keySet());
        }
        return display;
    }
    
    public static void validateDisplayExists(int id) throws Exception {
        if (!displays.containsKey(id)) {
            throw new Exception("Display " + id + " does not exist on server. Available: " + displays.keySet());
        }
    }
    
    public static List<DirectGPUDisplay> getAllDisplays() {
        // Returns a copy, so callers can iterate while displays are added or removed.
        return new ArrayList<>(displays.values());
    }
    
    public static List<Integer> listDisplays() {
        return new ArrayList<>(displays.keySet());
    }

    public static List<Map<String, Object>> getDisplayInfoList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DirectGPUDisplay d : displays.values()) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", d.id);
            info.put("x", d.x);
            info.put("y", d.y);
            info.put("z", d.z);
            info.put("facing", d.facing);
            info.put("width", d.width);
            info.put("height", d.height);
            info.put("pixelWidth", d.getPixelWidth());
            info.put("pixelHeight", d.getPixelHeight());
            list.add(info);
        }
        return list;
    }

    public static boolean displayExists(int id) {
        return displays.containsKey(id);
    }

    public static int getDisplayCount() {
        return displays.size();
    }

    
    public static long getTotalPixelCount() {
        long total = 0;
        for (DirectGPUDisplay d : displays.values()) {
            // Recomputed on every call by walking all displays.
            total += (long)d.getPixelWidth() * d.getPixelHeight();
        }
        return total;
    }
    
    // ========== Cleanup ==========
    
    
    public static void clearAll() {
        // Iterates over a copy of the ids so removeDisplay can change the map mid-loop; each
        // removal broadcasts its own RemoveDisplayPacket.
        for (int id : new ArrayList<>(displays.keySet())) {
            removeDisplay(id);
        }
        // Clears both maps afterwards so nothing added during the loop survives.
        displays.clear();
        displayBlocks.clear();
        DirectGPU3DRenderer.clearAll3D();
    }
    
    // ========== Resource Monitoring ==========
    
    
    public static Map<String, Object> getResourceStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("displays", getDisplayCount());
        stats.put("maxDisplays", MAX_DISPLAYS);
        stats.put("totalPixels", getTotalPixelCount());
        stats.put("maxTotalPixels", MAX_TOTAL_PIXELS);
        // E.g. 2,500,000 pixels in use gives 25.0.
        stats.put("pixelUsagePercent", (getTotalPixelCount() * 100.0) / MAX_TOTAL_PIXELS);
        return stats;
    }
    
    private static void warnRateLimited(String msg) {
        long now = System.currentTimeMillis();
        // At most one warning per 5 seconds; messages inside that window are dropped, not queued.
        if (now - lastResourceWarning > 5000) {
            DirectGPUMod.warn(msg);
            lastResourceWarning = now;
        }
    }
    
    
    public static void syncAllDisplaysToPlayer(ServerPlayer player) {
        if (player == null) return;
        
        // Send every display with its transparency state and pixels to the player
        for (DirectGPUDisplay display : displays.values()) {
            // For each display the player gets the create packet first, then transparency, then a
            // full pixel copy.
            DirectGPUNetwork.sendToPlayer(
                new CreateDisplayPacket(display.id, display.x, display.y, display.z, 
                                       display.facing, display.width, display.height, 
                                       display.getPixelWidth(), display.getPixelHeight(), 
                                       display.resolutionMultiplier), player);
            
            int drawAlpha = DirectGPUPeripheral.getDisplayAlpha(display.id);
            int backgroundAlpha = DirectGPUPeripheral.getBackgroundAlpha(display.id);
            // Each flag is set when its alpha is below 255; the packed value puts draw alpha in
            // bits 8–15 and background alpha in bits 0–7, e.g. draw 128 and background 255 give
            // 0x80FF.
            DirectGPUNetwork.sendToPlayer(
                new SetTransparencyPacket(display.id, backgroundAlpha < 255, drawAlpha < 255,
                    ((0xFF & drawAlpha) << 8) | (0xFF & backgroundAlpha)),
                player);
            
            DirectGPUNetwork.sendToPlayer(
                new UpdatePixelsPacket(display.id, display.getPixelsCopy()), 
                player);

        }
    }
}
