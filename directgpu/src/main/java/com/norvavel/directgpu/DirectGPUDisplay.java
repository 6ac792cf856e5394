package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.DrawCommandListPacket;
import com.norvavel.directgpu.network.UpdatePixelsChunkPacket;
import com.norvavel.directgpu.network.UpdatePixelsPacket;
import com.norvavel.directgpu.network.UpdatePixelsRegionPacket;
import com.norvavel.directgpu.render.DirectGPUFontRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class DirectGPUDisplay {
    // Resolution: pixels per block
    public static final int PIXELS_PER_BLOCK_WIDTH = 164;
    public static final int PIXELS_PER_BLOCK_HEIGHT = 164;

    // Network optimization constants
    private static final int MAX_PACKET_SIZE = 900000; // larger payloads are sent in chunks

    private static final int CHUNK_SIZE = 850000;

    // Minimum update interval in milliseconds (16 = ~60fps)
    // Higher values = less network traffic but more latency
    private static final long MIN_UPDATE_INTERVAL_MS = 16; // ~60 updates per second max
    private long lastUpdateTime = 0;
    private boolean pendingUpdate = false;

    // Throughput-based throttling: adapt interval to payload size
    private static final long TARGET_BYTES_PER_MS = 2000; // 2 MB/s target per display
    private volatile int lastSentBytes = 0;

    /**
     * Compute minimum broadcast interval from the last sent size plus any
     * configured broadcast rate limits.
     */
    private long minBroadcastIntervalMs() {
        // Integer milliseconds: a last send of 100000 bytes gives 100000 / 2000 = 50 ms.
        long sizeBasedMs = lastSentBytes / TARGET_BYTES_PER_MS;
        long ms = Math.max(MIN_UPDATE_INTERVAL_MS, sizeBasedMs);
        int ups = DirectGPUConfig.maxUpdatesPerSecond();
        if (ups > 0) {
            // Ten updates per second configured gives 1000 / 10 = 100 ms, which raises the
            // interval above 50.
            ms = Math.max(ms, 1000L / ups);
        }
        long bytesPerSec = bandwidthLimitBytesPerSecond();
        if (bytesPerSec > 0) {
            // At 500 KB/s (512000 bytes/s), the same 100000 bytes need 100000 * 1000 / 512000 =
            // 195 ms. The largest term wins.
            ms = Math.max(ms, (lastSentBytes * 1000L) / bytesPerSec);
        }
        return ms;
    }

    private static long bandwidthLimitBytesPerSecond() {
        return DirectGPUConfig.maxKilobytesPerSecond() * 1024L;
    }

    private boolean broadcastLimited() {
        return DirectGPUConfig.maxUpdatesPerSecond() > 0
            || DirectGPUConfig.maxKilobytesPerSecond() > 0;
    }

    private boolean shouldSendBroadcastNow() {
        return System.currentTimeMillis() - lastUpdateTime >= minBroadcastIntervalMs();
    }

    // Region auto-keep: small regions are remembered; a later large region that
    // overlaps a recent small one gets that small region back to keep.
    private static final double SMALL_REGION_MAX_FRACTION = 0.5;
    private static final long AUTO_KEEP_MAX_AGE_MS = 2000;
    private int autoKeepX, autoKeepY, autoKeepW, autoKeepH;
    private long autoKeepTimestamp = 0;

    /**
     * A small region (at most half the display area) is recorded with a timestamp, and the call
     * returns null. A large region gets the recorded rectangle back only if it is under 2000 ms
     * old, not identical to the large one, and overlapping it; otherwise null. Large regions never
     * replace or refresh the record. On a 164x164 display half the area is 13448, so a 100x100
     * region (10000) counts as small.
     */
    public synchronized int[] registerRegionAndGetAutoKeep(int x, int y, int w, int h) {
        long area = (long) w * h;
        long displayArea = (long) pixelWidth * pixelHeight;
        // A region of zero area, or a display of zero size, counts as large, so it is never
        // recorded.
        boolean isSmall = displayArea > 0 && area > 0
            && area <= (long) (displayArea * SMALL_REGION_MAX_FRACTION);
        int[] result = null;
        if (!isSmall) {
            boolean fresh = (System.currentTimeMillis() - autoKeepTimestamp) <= AUTO_KEEP_MAX_AGE_MS;
            boolean sameRect = autoKeepW > 0 && autoKeepH > 0
                && x == autoKeepX && y == autoKeepY && w == autoKeepW && h == autoKeepH;
            if (fresh && autoKeepW > 0 && autoKeepH > 0 && !sameRect) {
                // Half-open overlap test: rectangles that only touch along an edge do not overlap.
                boolean overlaps = x < autoKeepX + autoKeepW && x + w > autoKeepX
                    && y < autoKeepY + autoKeepH && y + h > autoKeepY;
                if (overlaps) {
                    result = new int[] { autoKeepX, autoKeepY, autoKeepW, autoKeepH };
                }
            }
        } else {
            autoKeepX = x; autoKeepY = y; autoKeepW = w; autoKeepH = h;
            autoKeepTimestamp = System.currentTimeMillis();
        }
        return result;
    }

    // Position in world
    public final int id;
    public final int x, y, z;
    public final String facing; // north, south, east, west
    public final int width; // blocks horizontally
    public final int height; // blocks vertically
    public final int resolutionMultiplier; // 1-4x rendering resolution

    // Fit-to-screen mode flag
    public volatile boolean fitContent;

    // Pixel data
    private final int pixelWidth;
    private final int pixelHeight;
    private final byte[] pixels; // RGB format
    private final byte[] backBuffer;

    public int textureId = -1;

    private volatile boolean dirty = true; // Default to dirty on creation
    private boolean needsUpdate; // Same for compatibility

    // Event queue for mouse events (thread-safe, max 100 events to prevent overflow)
    // Optionally set mouseEventSink to receive events instantly instead of polling.
    private final Queue<Map<String, Object>> mouseEventQueue =
        new ConcurrentLinkedQueue<>();
    private static final int MAX_EVENT_QUEUE = 100;

    // Keyboard event queue for keyboard input (thread-safe)
    private final Queue<Map<String, Object>> keyboardEventQueue =
        new ConcurrentLinkedQueue<>();

    // Clipping rectangle - when enabled, all drawing operations are clipped to this rectangle
    private int clipX = 0;
    private int clipY = 0;
    private int clipW = -1;  // -1 = no clipping
    private int clipH = -1;
    private boolean clippingEnabled = false;

    // Active clip rect while replaying a command stream into the back-buffer.
    private boolean rcOn = false;
    private int rcX = 0, rcY = 0, rcW = 0, rcH = 0;
    private record ClipState(boolean on, int x, int y, int w, int h) {}
    private ClipState streamBaseClip = new ClipState(false, 0, 0, 0, 0); // state before buffered commands
    private boolean clipEverUsed = false;

    private boolean alphaBlendingEnabled = false;

    // Dirty region tracking for optimized updates
    private int dirtyMinX = Integer.MAX_VALUE;
    private int dirtyMinY = Integer.MAX_VALUE;
    private int dirtyMaxX = Integer.MIN_VALUE;
    private int dirtyMaxY = Integer.MIN_VALUE;
    private boolean hasFullUpdate = false;

    // Batch tracking - send update every N pixel operations
    private int pixelUpdatesSinceLastSend = 0;

    // Update frequency control - higher = less network traffic but more latency
    private static final int BATCH_SIZE = 1000; // Send update every N pixel operations

    // 3D rotation support
    private float pitch = 0.0f;
    private float yaw = 0.0f;
    private volatile boolean rotationDirty = false;

    // Command stream - vector draw ops flushed to clients as one compact list.
    // commandStream holds exactly the bytes written since the last flush.
    private final ByteArrayOutputStream commandStream = new ByteArrayOutputStream(8192);
    private final DataOutputStream commandOut = new DataOutputStream(commandStream);
    private boolean commandStreamDirty = false;
    private boolean pixelFallbackDirty = false;
    private boolean suppressPixelFallback = false;
    private static final int MAX_COMMAND_STREAM_BYTES = 850000;

    /** Delta snapshot tracker - only bound when delta mode is enabled. */
    private DirectGPUDeltaTracker deltaTracker = null;

    /** Monotonic content-change stamp (shared source across all displays). */
    private static final AtomicLong VERSION_SOURCE = new AtomicLong();
    private volatile long contentVersion = VERSION_SOURCE.incrementAndGet();
    private long cachedSnapshotVersion = -1;
    private byte[] cachedSnapshotCompressed = null;
    private int cachedSnapshotOriginalSize = 0;

    /** Bumped on every content mutation. */
    public long getContentVersion() { return contentVersion; }

    /**
     * A single counter shared by all displays, so a stamp value never repeats across displays.
     */
    private void bumpContentVersion() { contentVersion = VERSION_SOURCE.incrementAndGet(); }

    // Journal: flushed command batches, applied to the server back-buffer only
    // when a reader needs it (readback, region send, fallback) - steady-state
    // rendering skips the per-command rasterization entirely. Bounded.
    private static final int MAX_JOURNAL_BYTES = 1048576;
    private final ByteArrayOutputStream flushedJournal = new ByteArrayOutputStream(4096);

    /**
     * The journal holds command bytes already sent to clients but not yet rasterized on the
     * server. Past 1 MiB it is replayed at once, so its memory stays bounded.
     */
    private synchronized void journalFlushed(byte[] commands) {
        flushedJournal.write(commands, 0, commands.length);
        if (flushedJournal.size() > MAX_JOURNAL_BYTES) applyJournalToBackBuffer();
    }

    /**
     * The journal is cleared before replay. A replay that fails sets pixelFallbackDirty instead of
     * keeping the bytes.
     */
    private synchronized void applyJournalToBackBuffer() {
        if (flushedJournal.size() == 0) return;
        byte[] journal = flushedJournal.toByteArray();
        flushedJournal.reset();
        applyCommandStreamToBackBuffer(journal);
    }

    // Server level used to scope network updates to this display's chunk
    private ServerLevel serverLevel = null;

    // Singleplayer client-side shortcircuit: when set, frames and command lists
    // go straight to the local renderer without networking.
    private static BiConsumer<Integer, byte[]> pixelShortcircuit = null;
    private static BiConsumer<Integer, byte[]> commandShortcircuit = null;

    private static Runnable createSPShortcircuit = null;

    /** Client calls this once it is initialized to hook the local renderer. */
    public static void setSingleplayerShortcircuit(BiConsumer<Integer, byte[]> cb) {
        pixelShortcircuit = cb;
    }

    /** Client calls this once it is initialized to hook the local command renderer. */
    public static void setSingleplayerCommandShortcircuit(BiConsumer<Integer, byte[]> cb) {
        commandShortcircuit = cb;
    }

    /** Sets the server level so network updates can scope to this display's chunk. */
    public void setServerLevel(ServerLevel level) {
        this.serverLevel = level;
    }

    // Transparency support
    private boolean transparentBackground = false;
    private Integer transparencyColorKey = null;

    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        // The multiplier is clamped to 1..4, so 0 becomes 1 and 8 becomes 4.
        this.resolutionMultiplier = Math.max(1, Math.min(4, resolutionMultiplier));

        // Calculate pixel resolution with multiplier
        this.pixelWidth = width * PIXELS_PER_BLOCK_WIDTH * this.resolutionMultiplier;
        // Example: 2 blocks wide at 2x gives 2 * 164 * 2 = 656 pixels.
        this.pixelHeight = height * PIXELS_PER_BLOCK_HEIGHT * this.resolutionMultiplier;

        // Allocate pixel buffer
        this.pixels = new byte[pixelWidth * pixelHeight * 3]; // RGB
        // Three bytes per pixel; a 656x656 display needs 1291008 bytes per buffer.
        this.backBuffer = new byte[pixelWidth * pixelHeight * 3]; // RGB back buffer for smooth rendering

        // Initialize to black on both buffers
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
            backBuffer[i] = 0;
        }

        this.dirty = true;
        this.needsUpdate = true;

        DirectGPUMod.log("Created display with " + this.resolutionMultiplier + "x resolution multiplier (double buffered)");
    }

    // Constructor with explicit pixel dimensions
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        this.resolutionMultiplier = Math.max(1, Math.min(4, resolutionMultiplier));

        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.pixels = new byte[pixelWidth * pixelHeight * 3];
        this.backBuffer = new byte[pixelWidth * pixelHeight * 3];

        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
            backBuffer[i] = 0;
        }

        this.dirty = true;
        this.needsUpdate = true;

        DirectGPUMod.log("Created display " + id + " with explicit pixel size " + pixelWidth + "x" + pixelHeight + " (double buffered)");
    }

    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height) {
        this(id, x, y, z, facing, width, height, 1); // Default to 1x resolution multiplier
    }

    // Compatibility constructor for pixel sizes (single-block displays)
    public DirectGPUDisplay(int width, int height) {
        // Pixel sizes round up to whole blocks. A 200x100 request becomes 2x1 blocks, that is
        // 328x164 pixels.
        this(0, 0, 0, 0, "north", (int)Math.ceil(width / (double)PIXELS_PER_BLOCK_WIDTH),
             (int)Math.ceil(height / (double)PIXELS_PER_BLOCK_HEIGHT), 1);
    }

    // Getters
    public int getPixelWidth() { return pixelWidth; }
    public int getPixelHeight() { return pixelHeight; }
    public byte[] getPixels() { return pixels; }

    public synchronized byte[] getPixelsCopy() {
        return pixels.clone();
    }

    public synchronized byte[] getBackBufferCopy() {
        syncBackBufferForServerReadback();
        return backBuffer.clone();
    }

    /** Replace the ENTIRE back-buffer with a full-display RGB frame.
     *  Bypasses clipping/auto-keep - the caller paints whole frames.
     *  Size-mismatched frames are rejected. */
    public synchronized void replaceBackBuffer(byte[] rgbData) {
        if (rgbData == null || rgbData.length != backBuffer.length) {
            DirectGPUMod.warn("Display " + id + " replaceBackBuffer size mismatch");
            return;
        }
        // The whole frame is replaced, so the journal, queued commands and any pending region are
        // stale. The fallback flag makes the next send a full frame.
        bumpContentVersion();
        flushedJournal.reset();
        commandStream.reset();
        commandStreamDirty = false;
        pixelFallbackDirty = true;
        regionPending = false;
        System.arraycopy(rgbData, 0, backBuffer, 0, backBuffer.length);
        hasFullUpdate = true;
        dirty = true;
        needsUpdate = true;
    }

    // Bounding region of recent region-only submits, shipped as one region
    // packet instead of a full-frame update on the next flush.
    private boolean regionPending = false;
    private int regX0, regY0, regX1, regY1;

    /** Safe means direct backBuffer edits cannot bypass an already queued command stream. */
    public synchronized boolean isRegionUpdateSafe() {
        return !commandStreamDirty && !pixelFallbackDirty;
    }

    /** Copy the whole back-buffer into the caller's array. */
    public synchronized void copyBackBufferInto(byte[] dst) {
        syncBackBufferForServerReadback();
        System.arraycopy(backBuffer, 0, dst, 0, Math.min(dst.length, backBuffer.length));
    }

    public int getBackBufferLength() {
        return backBuffer.length;
    }

    /** Copy the clean backdrop into frame over the given region. Does nothing if no backdrop. */
    public synchronized void restoreBackdropInto(byte[] frame, int x, int y, int w, int h) {
        // frame must be display-sized. The copy covers the overlap of the rect, the backdrop and
        // the display, and source rows are indexed from the backdrop's own origin.
        if (backdrop == null || w <= 0 || h <= 0) return;
        int x0 = Math.max(Math.max(x, backdropX), 0);
        int y0 = Math.max(Math.max(y, backdropY), 0);
        int x1 = Math.min(Math.min(x + w, backdropX + backdropW), pixelWidth);
        int y1 = Math.min(Math.min(y + h, backdropY + backdropH), pixelHeight);
        if (x0 >= x1 || y0 >= y1) return;
        int rowBytes = (x1 - x0) * 3;
        for (int py = y0; py < y1; py++) {
            int src = ((py - backdropY) * backdropW + (x0 - backdropX)) * 3;
            System.arraycopy(backdrop, src, frame, (py * pixelWidth + x0) * 3, rowBytes);
        }
    }

    /**
     * Replace only the given region of the back-buffer with frame[] and queue
     * that region for a small region broadcast on the next flush.
     * Returns false if the frame size does not match or a queued command
     * stream or pixel fallback forbids a region update.
     */
    public synchronized boolean replaceBackBufferRegion(byte[] frame, int x0, int y0, int x1, int y1) {
        // Coordinates are inclusive on both ends. The frame must be display-sized, because rows
        // are copied at the same offsets.
        if (frame == null || frame.length != backBuffer.length) {
            return false;
        }
        if (commandStreamDirty || pixelFallbackDirty) return false;
        x0 = Math.max(0, x0); y0 = Math.max(0, y0);
        x1 = Math.min(pixelWidth - 1, x1); y1 = Math.min(pixelHeight - 1, y1);
        // A rectangle that is empty after clamping is accepted, and nothing changes.
        if (x0 > x1 || y0 > y1) return true;
        // Journal commands are older than this frame. Replaying them after the copy would paint
        // over the new region.
        applyJournalToBackBuffer();

        int rowBytes = (x1 - x0 + 1) * 3;
        for (int py = y0; py <= y1; py++) {
            int idx = (py * pixelWidth + x0) * 3;
            System.arraycopy(frame, idx, backBuffer, idx, rowBytes);
        }

        // Grow the pending region bounding box.
        if (regionPending) {
            regX0 = Math.min(regX0, x0); regY0 = Math.min(regY0, y0);
            regX1 = Math.max(regX1, x1); regY1 = Math.max(regY1, y1);
        } else {
            regX0 = x0; regY0 = y0; regX1 = x1; regY1 = y1;
            regionPending = true;
        }
        bumpContentVersion();
        dirty = true;
        needsUpdate = true;
        return true;
    }

    /**
     * Merge a 3D frame's locally-visible texels into the back-buffer: per-row
     * depth runs replace pixels whose depth is finite, everything else keeps
     * the 2D baseline/backdrop. Restores the previous region to the backdrop
     * first (when a backdrop is stored) so vacated pixels do not freeze.
     *
     * @param lastRegion int[4] {x0,y0,x1,y1} of the previously merged block, or null
     */
    public synchronized void composite3D(byte[] src, float[] depth, int[] rowMin, int[] rowMax,
            int x0, int y0, int x1, int y1, int[] lastRegion) {
        boolean hasCur = x1 >= x0 && y1 >= y0;
        if (!hasCur && lastRegion == null) return;
        // Touch only the previous and current block bounding rects and, when
        // possible, broadcast just their union as a region update.
        if (src == null || depth == null || src.length != backBuffer.length) {
            DirectGPUMod.warn("Display " + id + " composite3D size mismatch");
            return;
        }
        // Region broadcast is allowed only with no command stream or fallback queued. Otherwise
        // the result goes out as a full frame.
        boolean regionSafe = !commandStreamDirty && !pixelFallbackDirty;

        // Direct backBuffer edits must use the same server-visible state as readback.
        syncBackBufferForServerReadback();

        boolean clipOn = clippingEnabled;
        int cx0 = clipOn ? clipX : 0, cy0 = clipOn ? clipY : 0;
        // Inclusive clip bounds; with no clip, the whole display.
        int cx1 = clipOn ? clipX + clipW - 1 : pixelWidth - 1;
        int cy1 = clipOn ? clipY + clipH - 1 : pixelHeight - 1;

        // Pixels of the previous block go back to the backdrop, limited to the clip, so a block
        // that moved does not leave a copy behind.
        if (lastRegion != null && backdrop != null) {
            int px0 = Math.max(lastRegion[0], cx0), py0 = Math.max(lastRegion[1], cy0);
            int px1 = Math.min(lastRegion[2], cx1), py1 = Math.min(lastRegion[3], cy1);
            if (px0 <= px1 && py0 <= py1) {
                restoreBackdropInto(backBuffer, px0, py0, px1 - px0 + 1, py1 - py0 + 1);
            }
        }

        if (hasCur) {
        final int w = pixelWidth;
        int yEnd = Math.min(y1, cy1);
        int yStart = Math.max(Math.max(0, y0), cy0);
        for (int y = yStart; y <= yEnd; y++) {
            // rowMin and rowMax are indexed by display row and must cover yStart through yEnd.
            int a = Math.max(rowMin[y], cx0);
            int b = Math.min(rowMax[y], cx1);
            if (a > b) continue;
            int row = y * w;
            int x = a;
            while (x <= b) {
                while (x <= b && !(depth[row + x] != Float.POSITIVE_INFINITY)) x++;
                if (x > b) break;
                int runStart = x;
                while (x <= b && (depth[row + x] != Float.POSITIVE_INFINITY)) x++;
                System.arraycopy(src, (row + runStart) * 3, backBuffer, (row + runStart) * 3, (x - runStart) * 3);
            }
        }
        } // end hasCur

        if (regionSafe) {
            // The union of the previous and current rects, clamped to the display. An empty union
            // returns without marking anything dirty.
            int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE, ux1 = -1, uy1 = -1;
            if (hasCur) { ux0 = x0; uy0 = y0; ux1 = x1; uy1 = y1; }
            if (lastRegion != null) {
                ux0 = Math.min(ux0, lastRegion[0]); uy0 = Math.min(uy0, lastRegion[1]);
                ux1 = Math.max(ux1, lastRegion[2]); uy1 = Math.max(uy1, lastRegion[3]);
            }
            ux0 = Math.max(0, ux0); uy0 = Math.max(0, uy0);
            ux1 = Math.min(pixelWidth - 1, ux1); uy1 = Math.min(pixelHeight - 1, uy1);
            if (ux0 > ux1 || uy0 > uy1) return;
            if (regionPending) {
                regX0 = Math.min(regX0, ux0); regY0 = Math.min(regY0, uy0);
                regX1 = Math.max(regX1, ux1); regY1 = Math.max(regY1, uy1);
            } else {
                regX0 = ux0; regY0 = uy0; regX1 = ux1; regY1 = uy1;
                regionPending = true;
            }
            bumpContentVersion();
            dirty = true;
            needsUpdate = true;
        } else {
            // The sync above already rasterized the queued commands into the back buffer. They are
            // dropped, and a full frame carries everything.
            bumpContentVersion();
            flushedJournal.reset();
            commandStream.reset();
            commandStreamDirty = false;
            pixelFallbackDirty = true;
            regionPending = false;
            hasFullUpdate = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /** Send the bounding region of region-only submits; -1 = use full update. */
    private int sendRegionUpdate() {
        int w = regX1 - regX0 + 1;
        int h = regY1 - regY0 + 1;
        // Example: on a 164x164 display a 140x140 region gives 19600 * 10 = 196000, against 26896
        // * 7 = 188272, so the full update is used.
        if ((long) w * h * 10L >= (long) pixelWidth * pixelHeight * 7) return -1; // >=70%: full is fine
        // With the singleplayer pixel shortcircuit active, the full update path is used instead.
        MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
        if (pixelShortcircuit != null
                && FMLEnvironment.dist == Dist.CLIENT
                && ms != null && !ms.isDedicatedServer()) {
            return -1;
        }
        // Journal commands are older than the region, so they must be in the back buffer before
        // the region pixels are read out.
        applyJournalToBackBuffer();
        byte[] region = new byte[w * h * 3];
        int rowBytes = w * 3;
        for (int i = 0; i < h; i++) {
            int src = ((regY0 + i) * pixelWidth + regX0) * 3;
            System.arraycopy(backBuffer, src, region, i * rowBytes, rowBytes);
            // Keep the front buffer in sync too.
            System.arraycopy(backBuffer, src, pixels, src, rowBytes);
        }
        byte[] compressed = DirectGPUPixelCodec.encode(region, w);
        // A too-large encoding returns -1 with regionPending still set. The caller clears it and
        // takes the full-frame path.
        if (compressed.length > MAX_PACKET_SIZE) return -1;
        sendToNearby(new UpdatePixelsRegionPacket(id, regX0, regY0, w, h,
            region.length, compressed));
        // Cleared only after the packet is handed to sendToNearby.
        regionPending = false;
        dirtyMinX = Integer.MAX_VALUE; dirtyMinY = Integer.MAX_VALUE;
        dirtyMaxX = Integer.MIN_VALUE; dirtyMaxY = Integer.MIN_VALUE;
        hasFullUpdate = false;
        return compressed.length;
    }

    public boolean isDirty() { return dirty; }
    public boolean needsUpdate() { return needsUpdate || dirty; }
    /**
     * Commands count as pending only outside fallback, because the fallback sends a full frame
     * instead.
     */
    public boolean hasPendingCommandStream() { return commandStreamDirty && !pixelFallbackDirty; }
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        if (needsUpdate) {
            this.dirty = true;
        }
    }

    /**
     * Compress pixel data using the shared pixel codec.
     *
     * @param data Pixel data to compress
     * @return Compressed data, or the raw data if encoding fails
     */
    private byte[] compressPixels(byte[] data) {
        try {
            return DirectGPUPixelCodec.encode(data, pixelWidth);
        } catch (Exception e) {
            DirectGPUMod.error("Compression failed: " + e.getMessage());
            return data;
        }
    }

    /**
     * Decompress pixel data
     * @param compressedData Compressed data
     * @param originalSize Original uncompressed size
     * @return Decompressed RGB pixel data
     */
    public static byte[] decompressPixels(byte[] compressedData, int originalSize) {
        try {
            return DirectGPUPixelCodec.decode(compressedData, originalSize);
        } catch (Exception e) {
            DirectGPUMod.error("Decompression failed: " + e.getMessage());
            return new byte[originalSize];
        }
    }

    /**
     * Mark a region as dirty for optimized update
     */
    private void markDirtyRegion(int x, int y) {
        // Bounds are inclusive. After each send they reset to MAX/MIN, so the first mark sets all
        // four.
        if (x < dirtyMinX) dirtyMinX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y > dirtyMaxY) dirtyMaxY = y;
    }

    /**
     * Check if we should send an update based on rate limiting
     * Adapts interval to last packet size when broadcast limits are configured
     */
    private boolean shouldSendUpdate() {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = currentTime - lastUpdateTime;
        // Without configured limits only the fixed 16 ms floor applies; the size-based interval is
        // used only when a limit is set.
        return timeSinceLastUpdate >= (broadcastLimited() ? minBroadcastIntervalMs() : MIN_UPDATE_INTERVAL_MS);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) value = "";
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    private int clampColor(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private boolean clientAcceleratedRendering() {
        return DirectGPUConfig.isClientAcceleratedRenderingEnabled();
    }

    private boolean canUseClientCommandFastPath() {
        return clientAcceleratedRendering() && !pixelFallbackDirty;
    }

    public boolean canSkipServerRasterizationForCommands() {
        return canUseClientCommandFastPath();
    }

    /**
     * Rasterize any 3D draws queued for this display.
     */
    public synchronized void flushPending3D() {
        try {
            DirectGPU3DRenderer.flushPending(id);
        } catch (Exception e) {
            DirectGPUMod.warn("Display " + id + " failed to flush queued 3D: " + e.getMessage());
        }
    }

    /** Drop any 3D draws queued for this display. */
    private void discardPending3D() {
        DirectGPU3DRenderer.discardPending(id);
    }

    /**
     * Brings the back buffer up to what clients will show: the journal first, because it is older,
     * then the unsent command stream. The stream stays queued so it still goes to clients. While
     * the fallback flag is set, draws write the back buffer directly, so nothing is replayed.
     */
    private synchronized void syncBackBufferForServerReadback() {
        applyJournalToBackBuffer();
        if (!commandStreamDirty || pixelFallbackDirty) {
            return;
        }
        // Replay always starts unclipped, so the batch-start clip has to be prefixed.
        applyCommandStreamToBackBuffer(withBaseClip(commandStream.toByteArray()));
    }

    /**
     * Like syncBackBufferForServerReadback, but the stream is removed afterwards, so those
     * commands are never sent as a command list. Used before the delta tracker reads the back
     * buffer.
     */
    private synchronized void consumeCommandStreamToBackBuffer() {
        applyJournalToBackBuffer();
        if (!commandStreamDirty || pixelFallbackDirty) {
            return;
        }

        applyCommandStreamToBackBuffer(withBaseClip(commandStream.toByteArray()));
        // These commands are consumed into the active back-buffer. A later full-buffer
        // fallback must not replay them over the pixels that already hide them.
        commandStream.reset();
        commandStreamDirty = false;
    }

    private void pixelLocal(int px, int py, int r, int g, int b) {
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) return;
        if (rcOn && (px < rcX || px >= rcX + rcW || py < rcY || py >= rcY + rcH)) return;
        int index = (py * pixelWidth + px) * 3;
        backBuffer[index] = (byte) r;
        backBuffer[index + 1] = (byte) g;
        backBuffer[index + 2] = (byte) b;
    }

    private void fillRectLocal(int x, int y, int w, int h, int r, int g, int b) {
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(pixelWidth, x + w), y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;
        if (rcOn) {
            x0 = Math.max(x0, rcX); y0 = Math.max(y0, rcY);
            x1 = Math.min(x1, rcX + rcW); y1 = Math.min(y1, rcY + rcH);
            if (x0 >= x1 || y0 >= y1) return;
        }
        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < bytesPerRow; i += 3) {
            row[i] = rb; row[i + 1] = gb; row[i + 2] = bb;
        }
        for (int py = y0; py < y1; py++) {
            System.arraycopy(row, 0, backBuffer, (py * pixelWidth + x0) * 3, bytesPerRow);
        }
    }

    /**
     * Where a Bresenham walk from (x1, y1) to (x2, y2) reaches a width x height display, as {x, y, err}: the steps
     * before it are skipped in one go (the short axis and the error term after them have a closed form).
     */
    public static long[] lineStartOnDisplay(int x1, int y1, int x2, int y2, int width, int height) {
        // Skips the leading off-display part of a Bresenham walk in closed form. n is the number
        // of major-axis steps needed to bring the major coordinate onto the display, capped at the
        // line's length. m is how many minor-axis steps the walk takes in those n steps, rounded
        // the same way, and err is advanced to match. Example: (-10,0) to (10,5) on a 100-wide
        // display gives dx=20, dy=5, err=15, n=10 and m=(50+9)/20=2. The walk starts at (0,2) with
        // err=15+40-50=5, the same state ten plain steps reach.
        long dx = Math.abs((long) x2 - x1), dy = Math.abs((long) y2 - y1), err = dx - dy;
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        // n is 0 when the start already lies on the display along the major axis, or lies past the
        // far edge. The minor coordinate may still be off the display after the skip; the
        // per-pixel bounds check absorbs that.
        long n = Math.min(Math.max(dx, dy), Math.max(0, dx >= dy ? (sx > 0 ? -(long) x1 : x1 - width + 1L) : (sy > 0 ? -(long) y1 : y1 - height + 1L)));
        if (n > 0 && dx >= dy) { long m = (n * dy + (dx - 1) / 2) / dx; x1 += sx * n; y1 += sy * m; err += m * dx - n * dy; }
        else if (n > 0) { long m = (n * dx + (dy - 1) / 2) / dy; y1 += sy * n; x1 += sx * m; err += n * dx - m * dy; }
        return new long[] {x1, y1, err};
    }

    private void lineLocal(int x1, int y1, int x2, int y2, int r, int g, int b) {
        long dx = Math.abs((long) x2 - x1);
        long dy = Math.abs((long) y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        long[] start = lineStartOnDisplay(x1, y1, x2, y2, pixelWidth, pixelHeight);
        x1 = (int) start[0];
        y1 = (int) start[1];
        long err = start[2];
        while (true) {
            pixelLocal(x1, y1, r, g, b);
            // The walk also stops once it leaves the display in its direction of travel, because
            // each coordinate only moves one way. Together with the skipped start, a line with
            // huge coordinates costs about as many steps as pixels it can touch.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) return;
            long e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    private void circleLocal(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        if (filled) {
            for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-radius, -cx); x <= Math.min(radius, pixelWidth - 1 - cx); x++) {
                    if ((long) x * x + (long) y * y <= (long) radius * radius) {
                        pixelLocal(cx + x, cy + y, r, g, b);
                    }
                }
            }
            return;
        }
        int x = 0;
        int y = radius;
        int d = 3 - 2 * radius;
        while (x <= y) {
            pixelLocal(cx + x, cy + y, r, g, b);
            pixelLocal(cx - x, cy + y, r, g, b);
            pixelLocal(cx + x, cy - y, r, g, b);
            pixelLocal(cx - x, cy - y, r, g, b);
            pixelLocal(cx + y, cy + x, r, g, b);
            pixelLocal(cx - y, cy + x, r, g, b);
            pixelLocal(cx + y, cy - x, r, g, b);
            pixelLocal(cx - y, cy - x, r, g, b);
            if (d < 0) d += 4 * x + 6;
            else {
                d += 4 * (x - y) + 10;
                y--;
            }
            x++;
        }
    }

    private void ellipseLocal(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        if (filled) {
            for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-rx, -cx); x <= Math.min(rx, pixelWidth - 1 - cx); x++) {
                    if (((long) x * x * ry * ry + (long) y * y * rx * rx) <= ((long) rx * rx * ry * ry)) {
                        pixelLocal(cx + x, cy + y, r, g, b);
                    }
                }
            }
            return;
        }
        int steps = Math.max(16, (rx + ry) * 4);
        int lastX = cx + rx;
        int lastY = cy;
        for (int i = 1; i <= steps; i++) {
            double a = (Math.PI * 2.0 * i) / steps;
            int nextX = cx + (int) Math.round(Math.cos(a) * rx);
            int nextY = cy + (int) Math.round(Math.sin(a) * ry);
            lineLocal(lastX, lastY, nextX, nextY, r, g, b);
            lastX = nextX;
            lastY = nextY;
        }
    }

    /** Read a length-prefixed UTF-8 string from a command stream. */
    private static String readCommandString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 1048576) throw new IOException("bad string len " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Server-side back-buffer replay of one draw command list (readback/fallback path). */
    private void applyCommandStreamToBackBuffer(byte[] commands) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(commands));
            // Record layout after the op byte: 0 is rgb. 1 and 2 are four ints plus rgb. 3 is
            // three ints, filled flag, rgb. 4 is four ints, flag, rgb. 5 is four ints, a length
            // and the bytes. 6 is two ints, rgb, then font string, size int, style string and text
            // string. 7 is a flag plus four ints.
            rcOn = false;
            while (in.available() > 0) {
                int op = in.readUnsignedByte();
                if (op == 0) {
                    int cr = in.readUnsignedByte();
                    int cg = in.readUnsignedByte();
                    int cb = in.readUnsignedByte();
                    for (int i = 0; i < backBuffer.length; i += 3) {
                        backBuffer[i] = (byte) cr;
                        backBuffer[i + 1] = (byte) cg;
                        backBuffer[i + 2] = (byte) cb;
                    }
                } else if (op == 1) {
                    fillRectLocal(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                } else if (op == 2) {
                    lineLocal(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                } else if (op == 3) {
                    int cx = in.readInt();
                    int cy = in.readInt();
                    int radius = in.readInt();
                    boolean filled = in.readBoolean();
                    circleLocal(cx, cy, radius, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), filled);
                } else if (op == 4) {
                    int cx = in.readInt();
                    int cy = in.readInt();
                    int rx = in.readInt();
                    int ry = in.readInt();
                    boolean filled = in.readBoolean();
                    ellipseLocal(cx, cy, rx, ry, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), filled);
                } else if (op == 5) {
                    int x = in.readInt();
                    int y = in.readInt();
                    int w = in.readInt();
                    int h = in.readInt();
                    int len = in.readInt();
                    // len is read from the stream; readFully throws if fewer bytes remain, and the
                    // catch below then forces a full frame.
                    byte[] rgb = new byte[len];
                    in.readFully(rgb);
                    blitRGBLocal(rgb, x, y, w, h);
                } else if (op == 6) {
                    int x = in.readInt();
                    int y = in.readInt();
                    int r = in.readUnsignedByte();
                    int g = in.readUnsignedByte();
                    int b = in.readUnsignedByte();
                    String fontName = readCommandString(in);
                    int fontSize = in.readInt();
                    String style = readCommandString(in);
                    String text = readCommandString(in);
                    DirectGPUFontRenderer renderer =
                        DirectGPUFontRenderer.getRenderer(fontName, fontSize, style);
                    if (rcOn) {
                        renderer.renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b,
                            rcX, rcY, rcX + rcW, rcY + rcH);
                    } else {
                        renderer.renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b);
                    }
                } else if (op == 7) {
                    rcOn = in.readBoolean();
                    rcX = in.readInt();
                    rcY = in.readInt();
                    rcW = in.readInt();
                    rcH = in.readInt();
                } else {
                    // An unknown op ends the replay without an error, and the rest of the stream
                    // is not applied.
                    return;
                }
            }
        } catch (Exception e) {
            // After a failed replay, the next send is a full frame built from the back buffer.
            pixelFallbackDirty = true;
            DirectGPUMod.warn("Display " + id + " server readback sync failed: " + e.getMessage());
        }
    }

    /**
     * Clips columns once, then copies row by row. Each source row starts at py*w*3 plus the bytes
     * for the columns cut off on the left; for example, x = -5 skips 15 bytes. Short data stops at
     * the last whole pixel.
     */
    private void blitRGBLocal(byte[] rgbData, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x);
        int x1 = Math.min(pixelWidth, x + w);
        int yMin = 0;
        int yMax = pixelHeight;
        if (rcOn) {
            x0 = Math.max(x0, rcX);
            x1 = Math.min(x1, rcX + rcW);
            yMin = Math.max(yMin, rcY);
            yMax = Math.min(yMax, rcY + rcH);
        }
        if (x0 >= x1) return;
        int rowBytes = (x1 - x0) * 3;
        int srcColOffset = (x0 - x) * 3;
        for (int py = 0; py < h; py++) {
            int dstY = y + py;
            if (dstY < yMin) continue;
            if (dstY >= yMax) break;
            int src = (py * w) * 3 + srcColOffset;
            int avail = rgbData.length - src;
            // Source data shorter than w*h*3 ends the blit at its last complete pixel and does not
            // read past it.
            if (avail < 3) break;
            int n = Math.min(rowBytes, (avail / 3) * 3);
            System.arraycopy(rgbData, src, backBuffer, (dstY * pixelWidth + x0) * 3, n);
            if (n < rowBytes) break;
        }
    }

    private void queueCommand(Consumer<DataOutputStream> writer) {
        bumpContentVersion();
        try {
            // Snapshot the clip state valid at the START of this buffered batch.
            if (clipEverUsed && commandStream.size() == 0) {
                streamBaseClip = new ClipState(clippingEnabled, clipX, clipY, clipW, clipH);
            }
            writer.accept(commandOut);
            commandStreamDirty = true;
            // A stream over 850000 bytes, or over one second of the configured bandwidth, is
            // rasterized on the server. The next send is then a full frame instead of a command
            // list.
            long limit = bandwidthLimitBytesPerSecond();
            if (commandStream.size() > MAX_COMMAND_STREAM_BYTES
                    || (limit > 0 && commandStream.size() > limit)) {
                switchToPixelFallback();
            }
        } catch (Exception e) {
            // If a write fails, whatever was queued is rasterized and the next send is a full
            // frame.
            switchToPixelFallback();
            DirectGPUMod.warn("Display " + id + " command stream write failed, using pixel fallback: " + e.getMessage());
        }
    }

    /** Prefix a 0x07 clip record capturing the batch-start clip state, if clips are in play. */
    private byte[] withBaseClip(byte[] stream) {
        // When no clip was ever set the stream is returned unchanged, since replay already starts
        // unclipped. The prefix is 18 bytes: one op byte, one boolean and four ints.
        if (!clipEverUsed || stream.length == 0) return stream;
        ByteArrayOutputStream bo = new ByteArrayOutputStream(stream.length + 18);
        try {
            DataOutputStream d = new DataOutputStream(bo);
            d.writeByte(7);
            d.writeBoolean(streamBaseClip.on);
            d.writeInt(streamBaseClip.x);
            d.writeInt(streamBaseClip.y);
            d.writeInt(streamBaseClip.w);
            d.writeInt(streamBaseClip.h);
            d.write(stream);
        } catch (Exception e) { return stream; }
        return bo.toByteArray();
    }

    /** Queue a clip-state change in-order (0x07). */
    private void queueClip(boolean on, int x, int y, int w, int h) {
        clipEverUsed = true;
        queueCommand(out -> {
            try {
                out.writeByte(7);
                out.writeBoolean(on);
                out.writeInt(x);
                out.writeInt(y);
                out.writeInt(w);
                out.writeInt(h);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private byte[] takeCommandStream() {
        byte[] out = withBaseClip(commandStream.toByteArray());
        commandStream.reset();
        commandStreamDirty = false;
        return out;
    }

    private void switchToPixelFallback() {
        bumpContentVersion();
        applyJournalToBackBuffer();
        if (commandStreamDirty) {
            applyCommandStreamToBackBuffer(withBaseClip(commandStream.toByteArray()));
            commandStream.reset();
            commandStreamDirty = false;
        }
        pixelFallbackDirty = true;
    }

    private void queueClear(int r, int g, int b) {
        queueCommand(out -> {
            try {
                out.writeByte(0);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueFillRect(int x, int y, int w, int h, int r, int g, int b) {
        queueCommand(out -> {
            try {
                out.writeByte(1);
                out.writeInt(x);
                out.writeInt(y);
                out.writeInt(w);
                out.writeInt(h);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
        queueCommand(out -> {
            try {
                out.writeByte(2);
                out.writeInt(x1);
                out.writeInt(y1);
                out.writeInt(x2);
                out.writeInt(y2);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueCircle(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        queueCommand(out -> {
            try {
                out.writeByte(3);
                out.writeInt(cx);
                out.writeInt(cy);
                out.writeInt(radius);
                out.writeBoolean(filled);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueEllipse(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        queueCommand(out -> {
            try {
                out.writeByte(4);
                out.writeInt(cx);
                out.writeInt(cy);
                out.writeInt(rx);
                out.writeInt(ry);
                out.writeBoolean(filled);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    public void queueTextCommand(String text, int x, int y, int r, int g, int b, String fontName, int fontSize, String style) {
        if (text == null || text.isEmpty()) return;
        // Text is cut to 65536 chars. In UTF-8 that is at most 196608 bytes, within the 1 MiB cap
        // readCommandString enforces on replay.
        String safeText = text.length() > 65536 ? text.substring(0, 65536) : text;
        queueCommand(out -> {
            try {
                out.writeByte(6);
                out.writeInt(x);
                out.writeInt(y);
                out.writeByte(clampColor(r));
                out.writeByte(clampColor(g));
                out.writeByte(clampColor(b));
                writeString(out, fontName);
                // Font size is clamped to 1..256 before it is written.
                out.writeInt(Math.max(1, Math.min(256, fontSize)));
                writeString(out, style);
                writeString(out, safeText);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueRGB(int x, int y, int w, int h, byte[] rgbData) {
        // Null or oversized pixel data is never queued; the display switches to fallback instead.
        if (rgbData == null || rgbData.length > MAX_COMMAND_STREAM_BYTES) {
            switchToPixelFallback();
            return;
        }
        queueCommand(out -> {
            try {
                out.writeByte(5);
                out.writeInt(x);
                out.writeInt(y);
                out.writeInt(w);
                out.writeInt(h);
                out.writeInt(rgbData.length);
                out.write(rgbData);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * Mark display as dirty (needs re-render)
     * Throttled for performance - won't send every pixel change
     * For immediate updates, call flushUpdates()
     */
    public void markDirty() {
        this.dirty = true;
        this.needsUpdate = true;
        pixelUpdatesSinceLastSend++;

        // Send update if enough changes accumulated OR enough time passed
        if (shouldSendUpdate() || pixelUpdatesSinceLastSend >= BATCH_SIZE) {
            flushUpdates();
        } else {
            // Mark as pending but don't flush yet
            pendingUpdate = true;
        }
    }

    /**
     * Present one completed frame: queued 3D and journaled commands are applied
     * first, then the back buffer is copied to the front buffer and sent.
     */
    public synchronized void swapBuffers() {
        flushPending3D();
        bumpContentVersion();
        applyJournalToBackBuffer();
        // The journal is replayed before the copy, so the front buffer shows every command already
        // sent.
        System.arraycopy(backBuffer, 0, pixels, 0, pixels.length);
        dirty = true;
        needsUpdate = true;
        hasFullUpdate = true;
        flushUpdates(true);
    }

    /**
     * Flush pending updates, subject to rate limiting
     */
    public void flushUpdates() {
        flushUpdates(false);
    }

    /**
     * Flush pending updates
     * @param force Send even when nothing is pending; still coalesced to the configured broadcast rate.
     */
    public void flushUpdates(boolean force) {
        flushPending3D();
        if (!(pendingUpdate || dirty || force)) return;
        // A non-forced call skips sending when the interval has not passed and either the batch
        // count is short or limits are configured. With limits set, BATCH_SIZE cannot force an
        // early send.
        if (!force && !shouldSendUpdate() && (pixelUpdatesSinceLastSend < BATCH_SIZE || broadcastLimited())) {
            if (broadcastLimited()) {
                pendingUpdate = true;
                DirectGPUFlushThrottle.request(id);
            }
            return;
        }
        // Forced calls skip only the nothing-pending check; the broadcast interval still applies.
        if (force && !shouldSendBroadcastNow()) {
            // Forced producers still coalesce to the configured send rate; the
            // throttle retries later.
            pendingUpdate = true;
            DirectGPUFlushThrottle.request(id);
            return;
        }

        try {
            // The size of this send sets the next minimum interval.
            lastSentBytes = sendCompressedUpdate();
            lastUpdateTime = System.currentTimeMillis();
            pixelUpdatesSinceLastSend = 0;
            pendingUpdate = false;
            dirty = false;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to send pixel update: " + e.getMessage());
        }
    }

    /**
     * Flush any queued command-stream or pixel state before an image packet for
     * the same display, so updates keep their correct sequence.
     */
    public synchronized void flushNowBeforeImage() {
        flushPending3D();
        // Nothing queued means nothing to send, so the packet order stays as it is.
        if (!commandStreamDirty && !pixelFallbackDirty && !dirty && !pendingUpdate) return;
        try {
            lastSentBytes = sendCompressedUpdate();
            lastUpdateTime = System.currentTimeMillis();
            pixelUpdatesSinceLastSend = 0;
            pendingUpdate = false;
            dirty = false;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to flush before image: " + e.getMessage());
        }
    }

    /** Called by the flush throttle; returns -1 if the send is not yet due. */
    public synchronized int sendPendingBroadcastFlush() {
        // Returns 0 when nothing is pending, -1 when the interval has not passed, and otherwise
        // the bytes sent.
        if (!pendingUpdate && !dirty) return 0;
        if (!shouldSendBroadcastNow()) return -1;
        try {
            int sent = sendCompressedUpdate();
            lastSentBytes = sent;
            lastUpdateTime = System.currentTimeMillis();
            pixelUpdatesSinceLastSend = 0;
            pendingUpdate = false;
            dirty = false;
            return sent;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to send throttled pixel update: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Order matters here: a pending region, then the command list, then a full frame. Each path
     * resets the dirty bounds and reports the bytes sent, which set the next throttle interval.
     */
    private int sendCompressedUpdate() {
        try {
            synchronized (this) {
                // A region can go out alone only if nothing else is queued. Its pixels are already
                // in the back buffer, so when commands or a fallback are pending the region is
                // dropped and a full frame carries it.
                if (regionPending) {
                    if (commandStreamDirty || pixelFallbackDirty) {
                        regionPending = false;
                        if (!pixelFallbackDirty) {
                            // Rasterizes the still-queued commands on top of the region pixels,
                            // which are older, so the full frame keeps the draw order.
                            switchToPixelFallback();
                        }
                    } else {
                        int sentRegion = sendRegionUpdate();
                        // -1 means the region is not worth sending on its own; the send falls
                        // through to a full frame.
                        if (sentRegion >= 0) return sentRegion;
                        regionPending = false;
                    }
                }
            }

            // Only the command bytes are sent. The server back buffer lags behind until the
            // journal is replayed.
            if (commandStreamDirty && !pixelFallbackDirty) {
                byte[] commands = takeCommandStream();
                if (commands.length > 0) {
                    // Journaled before sending, so a later readback can rebuild the pixels the
                    // clients draw from these commands.
                    journalFlushed(commands);
                    // Singleplayer client: hand the commands to the local renderer
                    // directly; packets are only sent when other players are online.
                    MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
                    if (commandShortcircuit != null
                            && FMLEnvironment.dist == Dist.CLIENT
                            && ms != null && !ms.isDedicatedServer()) {
                        commandShortcircuit.accept(id, commands);
                        int playerCount = ms.getPlayerList() == null ? 0 : ms.getPlayerList().getPlayerCount();
                        // With only the host online no packet is sent and 0 bytes are reported, so
                        // the next throttle interval stays at its minimum.
                        if (playerCount <= 1) {
                            dirtyMinX = Integer.MAX_VALUE; dirtyMinY = Integer.MAX_VALUE;
                            dirtyMaxX = Integer.MIN_VALUE; dirtyMaxY = Integer.MIN_VALUE;
                            hasFullUpdate = false;
                            return 0;
                        }
                    }
                    sendToNearby(new DrawCommandListPacket(id, commands));
                    dirtyMinX = Integer.MAX_VALUE; dirtyMinY = Integer.MAX_VALUE;
                    dirtyMaxX = Integer.MIN_VALUE; dirtyMaxY = Integer.MIN_VALUE;
                    hasFullUpdate = false;
                    return commands.length;
                }
            } else {
                // Full-frame path: any leftover command stream is superseded.
                commandStream.reset();
                commandStreamDirty = false;
            }
            // The flag is cleared here because the full frame built below carries every direct
            // back-buffer write made while it was set.
            pixelFallbackDirty = false;
            // Journal commands were drawn by clients already. The full frame replaces their
            // picture, so it must include those commands.
            applyJournalToBackBuffer();
            System.arraycopy(backBuffer, 0, pixels, 0, Math.min(backBuffer.length, pixels.length));

            // The copy is taken under the lock, so the shortcircuit and the encoder work on a
            // frame that later draws cannot change.
            byte[] pixelsCopy = getPixelsCopy();

            // Client-side shortcircuit for the pixel path as well, with the same
            // player-count guard as the command stream path above.
            MinecraftServer msPixel = ServerLifecycleHooks.getCurrentServer();
            if (pixelShortcircuit != null
                    && FMLEnvironment.dist == Dist.CLIENT
                    && msPixel != null && !msPixel.isDedicatedServer()) {
                pixelShortcircuit.accept(id, pixelsCopy);
                int playerCount = msPixel.getPlayerList() == null ? 0 : msPixel.getPlayerList().getPlayerCount();
                if (playerCount <= 1) {
                    dirtyMinX = Integer.MAX_VALUE;
                    dirtyMinY = Integer.MAX_VALUE;
                    dirtyMaxX = Integer.MIN_VALUE;
                    dirtyMaxY = Integer.MIN_VALUE;
                    hasFullUpdate = false;
                    return 0;
                }
            }

            byte[] compressed = compressPixels(pixelsCopy);
            int sentBytes;

            // Payloads above 900000 bytes go out in 850000-byte chunks; smaller ones go out as a
            // single packet.
            if (compressed.length > MAX_PACKET_SIZE) {
                sentBytes = sendChunkedUpdate(compressed, pixelsCopy.length);
            } else {
                sendToNearby(new UpdatePixelsPacket(id, compressed, true, pixelsCopy.length));
                sentBytes = compressed.length;
            }

            dirtyMinX = Integer.MAX_VALUE;
            dirtyMinY = Integer.MAX_VALUE;
            dirtyMaxX = Integer.MIN_VALUE;
            dirtyMaxY = Integer.MIN_VALUE;
            hasFullUpdate = false;
            return sentBytes;

        } catch (Exception e) {
            DirectGPUMod.error("Failed to send compressed update: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Send this display's current frame to one player (join/track sync). One
     * compressed payload per display, encoding memoized on the content stamp.
     * Forces pending commands out first.
     */
    public synchronized int sendSnapshotTo(ServerPlayer player) {
        if (player == null) return 0;
        // The forced flush can still be deferred by the interval. getBackBufferCopy below replays
        // any commands still queued, so the snapshot includes them.
        if (commandStreamDirty && !pixelFallbackDirty) flushUpdates(true);

        long version = contentVersion;
        // The encoding is reused while the stamp is unchanged. Any mutation, and every broadcast
        // through sendToNearby, bumps the stamp.
        if (cachedSnapshotCompressed == null || cachedSnapshotVersion != version) {
            byte[] frame = getBackBufferCopy();
            byte[] compressed = DirectGPUPixelCodec.encode(frame, pixelWidth, true);
            cachedSnapshotCompressed = compressed;
            cachedSnapshotOriginalSize = frame.length;
            cachedSnapshotVersion = version;
        }
        byte[] compressed = cachedSnapshotCompressed;
        int originalSize = cachedSnapshotOriginalSize;

        if (compressed.length > MAX_PACKET_SIZE) {
            // Example: 2000000 compressed bytes become 3 chunks of 850000, 850000 and 300000.
            int totalChunks = (int)Math.ceil(compressed.length / (double)CHUNK_SIZE);
            for (int i = 0; i < totalChunks; i++) {
                int offset = i * CHUNK_SIZE;
                int length = Math.min(CHUNK_SIZE, compressed.length - offset);
                byte[] chunk = new byte[length];
                System.arraycopy(compressed, offset, chunk, 0, length);
                DirectGPUNetwork.sendToPlayer(
                    new UpdatePixelsChunkPacket(id, chunk, i, totalChunks, originalSize),
                    player);
            }
        } else {
            DirectGPUNetwork.sendToPlayer(
                new UpdatePixelsPacket(id, compressed, true, originalSize),
                player);
        }
        return compressed.length;
    }

    private void sendToNearby(Object packet) {
        // Every broadcast bumps the content stamp, which also discards the cached join snapshot.
        bumpContentVersion();
        if (serverLevel != null) {
            // x >> 4 and z >> 4 round block coordinates down to 16-block chunks, so x = -1 lands
            // in chunk -1, not 0.
            DirectGPUNetwork.sendToTrackingChunk(serverLevel, new ChunkPos(x >> 4, z >> 4), packet);
        } else {
            DirectGPUNetwork.sendToAllPlayers(packet);
        }
    }

    /**
     * Send large update in chunks
     */
    private int sendChunkedUpdate(byte[] data, int originalSize) {
        // Same chunking as sendSnapshotTo; the return value is the compressed size, not the raw
        // frame size.
        int totalChunks = (int)Math.ceil(data.length / (double)CHUNK_SIZE);
        for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
            int offset = chunkIndex * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            sendToNearby(new UpdatePixelsChunkPacket(id, chunk, chunkIndex, totalChunks, originalSize));
        }
        return data.length;
    }

    /**
     * Reads the front buffer, so back-buffer draws not yet swapped or sent are not included.
     */
    private byte[] extractRegion(int x, int y, int w, int h) {
        byte[] region = new byte[w * h * 3];
        int destIndex = 0;
        for (int py = y; py < y + h && py < pixelHeight; py++) {
            for (int px = x; px < x + w && px < pixelWidth; px++) {
                int srcIndex = (py * pixelWidth + px) * 3;
                region[destIndex++] = pixels[srcIndex];
                region[destIndex++] = pixels[srcIndex + 1];
                region[destIndex++] = pixels[srcIndex + 2];
            }
        }
        return region;
    }

    /**
     * Mark as not dirty (alias for setClean)
     */
    public void markClean() {
        setClean();
    }

    /**
     * Mark as not dirty (after texture update)
     */
    public void setClean() {
        dirty = false;
        needsUpdate = false;
    }

    /**
     * Set clipping rectangle for all subsequent drawing operations
     * When enabled, all pixels, lines, shapes, text, and images will be clipped to this region
     * @param x X coordinate of clip rectangle
     * @param y Y coordinate of clip rectangle
     * @param w Width of clip rectangle
     * @param h Height of clip rectangle
     */
    public synchronized void setClipRect(int x, int y, int w, int h) {
        flushPending3D();
        // Clamp to the display before storing.
        long x0 = Math.max(0, (long) x);
        long y0 = Math.max(0, (long) y);
        long x1 = Math.min(pixelWidth, (long) x + Math.max(0, w));
        long y1 = Math.min(pixelHeight, (long) y + Math.max(0, h));
        int cx = (int) x0;
        int cy = (int) y0;
        int cw = (int) Math.max(0, x1 - x0);
        int ch = (int) Math.max(0, y1 - y0);
        // A zero-area clip is stored as 0,0,0,0 so every pixel is clipped.
        if (cw == 0 || ch == 0) { cx = 0; cy = 0; cw = 0; ch = 0; }
        // In-order: the clip change is recorded inside the batch stream.
        queueClip(true, cx, cy, cw, ch);
        // The fields change only after queueClip, so queueCommand's batch-start snapshot still
        // sees the previous clip.
        this.clipX = cx;
        this.clipY = cy;
        this.clipW = cw;
        this.clipH = ch;
        this.clippingEnabled = true;
    }

    /**
     * Disable clipping rectangle (draw to full screen)
     */
    public synchronized void clearClip() {
        flushPending3D();
        queueClip(false, 0, 0, 0, 0);
        this.clippingEnabled = false;
    }

    /** True if a clip rectangle is currently active (set and not cleared). */
    public synchronized boolean hasClip() {
        return clippingEnabled;
    }

    /** Active clip rect as {x,y,w,h}, or null if none. */
    public synchronized int[] getClip() {
        return clippingEnabled ? new int[]{clipX, clipY, clipW, clipH} : null;
    }

    /**
     * Set clipping region for all subsequent drawing operations (alias for setClipRect)
     * When enabled, all pixels, lines, shapes, text, and images will be clipped to this region
     */
    public void setClipRegion(int x, int y, int w, int h) {
        setClipRect(x, y, w, h);
    }

    /**
     * Disable clipping region (alias for clearClip)
     */
    public void clearClipRegion() {
        clearClip();
    }

    /**
     * Check whether a point lies outside the active clip region
     */
    private boolean isClipped(int x, int y) {
        // A zero-area clip (0,0,0,0) clips every point.
        if (!clippingEnabled) return false;
        return x < clipX || x >= clipX + clipW ||
               y < clipY || y >= clipY + clipH;
    }

    /**
     * Mouse input control - when disabled, mouse events are ignored/not forwarded
     */
    private volatile boolean mouseInputEnabled = true;

    // Optional listener that receives each mouse event as it is queued.
    private volatile Consumer<Map<String, Object>> mouseEventSink;

    /**
     * Check if mouse input is enabled for this display
     */
    public boolean isMouseInputEnabled() {
        return mouseInputEnabled;
    }

    /**
     * Enable or disable mouse input for this display.
     * Enabled by default. Disabling clears queued events and the listener.
     */
    public void setMouseInputEnabled(boolean enabled) {
        this.mouseInputEnabled = enabled;
        // Disabling input drops the queued events and the listener; enabling again does not
        // restore them.
        if (!enabled) {
            mouseEventQueue.clear();
            mouseEventSink = null;
        }
    }

    /**
     * Add a mouse event to the queue
     * @param eventType Event type: "click", "drag", "release"
     * @param pixelX X coordinate in pixels
     * @param pixelY Y coordinate in pixels
     * @param button Button number (0=left, 1=right, 2=middle)
     */
    public void addMouseEvent(String eventType, int pixelX, int pixelY, int button) {
        // Respect mouse input disabled state
        if (!mouseInputEnabled) return;

        // Past 100 events the oldest is dropped, so the newest are kept.
        if (mouseEventQueue.size() >= MAX_EVENT_QUEUE) {
            mouseEventQueue.poll();
        }

        Map<String, Object> event = new HashMap<>();
        event.put("type", eventType);
        event.put("x", pixelX);
        event.put("y", pixelY);
        event.put("button", button);
        event.put("timestamp", System.currentTimeMillis());

        mouseEventQueue.offer(event);

        // Forward to the listener, if any.
        Consumer<Map<String, Object>> sink = mouseEventSink;
        if (sink != null) {
            // Listener exceptions are ignored, so a failing listener does not stop events being
            // queued.
            try { sink.accept(event); } catch (Exception ignored) {}
        }
    }

    /** Set an optional mouse event listener (null = queue only). */
    public void setMouseEventSink(Consumer<Map<String, Object>> sink) {
        this.mouseEventSink = sink;
    }

    /**
     * Get next mouse event from queue
     * @return Map with event data or null if queue is empty
     */
    public Map<String, Object> pollMouseEvent() {
        return mouseEventQueue.poll();
    }

    /**
     * Check if there are pending mouse events
     */
    public boolean hasMouseEvents() {
        return !mouseEventQueue.isEmpty();
    }

    /**
     * Clear all mouse events
     */
    public void clearMouseEvents() {
        mouseEventQueue.clear();
    }

    // Keyboard event management methods

    /**
     * Add a keyboard event to the queue
     * @param eventType Event type: "keydown", "keyup"
     * @param keyCode GLFW key code
     * @param keyName Human-readable key name
     */
    public void addKeyboardEvent(String eventType, int keyCode, String keyName) {
        // Same bound as the mouse queue: the oldest event is dropped past 100.
        if (keyboardEventQueue.size() >= MAX_EVENT_QUEUE) {
            keyboardEventQueue.poll();
        }

        Map<String, Object> event = new HashMap<>();
        event.put("type", eventType);
        event.put("keyCode", keyCode);
        event.put("keyName", keyName);
        event.put("timestamp", System.currentTimeMillis());

        keyboardEventQueue.offer(event);
    }

    /**
     * Get next keyboard event from queue
     * @return Map with event data or null if queue is empty
     */
    public Map<String, Object> pollKeyboardEvent() {
        return keyboardEventQueue.poll();
    }

    /**
     * Check if there are pending keyboard events
     */
    public boolean hasKeyboardEvents() {
        return !keyboardEventQueue.isEmpty();
    }

    /**
     * Clear all keyboard events
     */
    public void clearKeyboardEvents() {
        keyboardEventQueue.clear();
    }

    /**
     * Set pixel at specific location with RGB color
     */
    public synchronized void setPixel(int px, int py, int r, int g, int b) {
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) return;
        if (isClipped(px, py)) return;

        flushPending3D();
        // The 1x1 fill is the command form of the pixel. The slow path below also writes the back
        // buffer directly.
        queueFillRect(px, py, 1, 1, r, g, b);
        if (canUseClientCommandFastPath()) {
            markDirtyRegion(px, py);
            return;
        }

        // Queued commands are applied first, so this write lands after them and is not painted
        // over.
        syncBackBufferForServerReadback();
        int index = (py * pixelWidth + px) * 3;
        backBuffer[index] = (byte) r;
        backBuffer[index + 1] = (byte) g;
        backBuffer[index + 2] = (byte) b;

        // Mark dirty and track change
        markDirtyRegion(px, py);
    }

    /**
     * Set pixel and immediately mark dirty (for event handlers)
     * Use this when drawing from click/drag events to ensure immediate update
     */
    public synchronized void setPixelAndMark(int px, int py, int r, int g, int b) {
        // Respect clipping - don't write to pixel buffer if clipped
        if (isClipped(px, py)) return;
        // Switches to fallback first, so setPixel takes the direct-write path instead of the fast
        // path.
        switchToPixelFallback();
        setPixel(px, py, r, g, b);
        // markDirty() for proper throttling
        markDirty();
    }

    /**
     * Set pixel with alpha blending (respects alpha channel in RGBA)
     */
    public synchronized void setPixelAlpha(int px, int py, int r, int g, int b, int alpha) {
        // Blending reads the current pixel, so it needs the back buffer as it stands and cannot
        // use the command stream.
        switchToPixelFallback();
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) return;
        if (isClipped(px, py)) return;

        int index = (py * pixelWidth + px) * 3;

        if (alpha >= 255) {
            // Fully opaque - just set pixel
            backBuffer[index] = (byte) r;
            backBuffer[index + 1] = (byte) g;
            backBuffer[index + 2] = (byte) b;
        } else if (alpha > 0) {
            // Alpha blending: result = newColor * alpha + oldColor * (1 - alpha)
            int oldR = backBuffer[index] & 0xFF;
            int oldG = backBuffer[index + 1] & 0xFF;
            int oldB = backBuffer[index + 2] & 0xFF;

            // Example: r = 255 over 0 at alpha 128 gives (255*128 + 0) / 255 = 128.
            int newR = (r * alpha + oldR * (255 - alpha)) / 255;
            int newG = (g * alpha + oldG * (255 - alpha)) / 255;
            int newB = (b * alpha + oldB * (255 - alpha)) / 255;

            backBuffer[index] = (byte) newR;
            backBuffer[index + 1] = (byte) newG;
            backBuffer[index + 2] = (byte) newB;
        }

        // Mark dirty and track change
        markDirtyRegion(px, py);
    }

    /**
     * Get pixel at specific location
     */
    public synchronized int[] getPixel(int px, int py) {
        // Synced first, so the result includes commands still queued or journaled.
        syncBackBufferForServerReadback();
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) {
            return new int[]{0, 0, 0};
        }
        int index = (py * pixelWidth + px) * 3;
        if (index + 2 >= backBuffer.length) {
            return new int[]{0, 0, 0};
        }
        return new int[]{
            backBuffer[index] & 0xFF,
            backBuffer[index + 1] & 0xFF,
            backBuffer[index + 2] & 0xFF
        };
    }

    /**
     * Clear display with color (respects clipping)
     */
    public synchronized void clear(int r, int g, int b) {
        // If clipping is enabled, only clear the clipped region
        if (clippingEnabled) {
            // With a clip set, clear is a fillRect of the clip rect, so it stays in order in the
            // stream, and queued 3D draws are kept.
            fillRect(clipX, clipY, clipW, clipH, r, g, b);
            return;
        }

        // A full clear covers anything queued for 3D, so those draws are dropped rather than
        // rasterized.
        discardPending3D();
        queueClear(r, g, b);
        if (canUseClientCommandFastPath()) {
            // The queued clear command is enough; no full update is needed.
            hasFullUpdate = false;
            return;
        }
        syncBackBufferForServerReadback();
        byte rb = (byte) r;
        byte gb = (byte) g;
        byte bb = (byte) b;
        for (int i = 0; i < backBuffer.length; i += 3) {
            backBuffer[i] = rb;
            backBuffer[i + 1] = gb;
            backBuffer[i + 2] = bb;
        }

        hasFullUpdate = true;
    }

    /**
     * Fill rectangle with color (respects clipping)
     * Optimized with bulk array operations for better performance
     */
    public synchronized void fillRect(int x, int y, int w, int h, int r, int g, int b) {
        flushPending3D();
        if (w <= 0 || h <= 0) return;
        // Queued before the off-screen check, so the stream records the fill even when nothing
        // lands on the display.
        queueFillRect(x, y, w, h, r, g, b);

        // Don't draw if completely off-screen (fast rejection)
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(pixelWidth, x + w);
        int y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;

        // The fast path leaves the back buffer alone; the journal replays the command when
        // something reads it.
        if (canUseClientCommandFastPath()) {
            markDirtyRegion(x0, y0);
            markDirtyRegion(x1 - 1, y1 - 1);
            return;
        }

        syncBackBufferForServerReadback();

        // Apply clipping
        if (clippingEnabled) {
            x0 = Math.max(x0, clipX);
            y0 = Math.max(y0, clipY);
            x1 = Math.min(x1, clipX + clipW);
            y1 = Math.min(y1, clipY + clipH);
            if (x0 >= x1 || y0 >= y1) return;
        }

        // Bulk copy approach - create one row of color data, then copy it
        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r;
        byte gb = (byte) g;
        byte bb = (byte) b;

        // Fill one row with the color
        for (int i = 0; i < bytesPerRow; i += 3) {
            row[i] = rb;
            row[i + 1] = gb;
            row[i + 2] = bb;
        }

        // Copy this row to all rows in the fill area
        for (int py = y0; py < y1; py++) {
            int index = (py * pixelWidth + x0) * 3;
            System.arraycopy(row, 0, backBuffer, index, bytesPerRow);
        }

        // Mark dirty region
        markDirtyRegion(x0, y0);
        markDirtyRegion(x1 - 1, y1 - 1);
    }

    /**
     * Draw line using Bresenham's algorithm
     */
    public synchronized void drawLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
        flushPending3D();
        queueLine(x1, y1, x2, y2, r, g, b);
        if (canUseClientCommandFastPath()) {
            markDirtyRegion(Math.max(0, Math.min(x1, x2)), Math.max(0, Math.min(y1, y2)));
            markDirtyRegion(Math.min(pixelWidth - 1, Math.max(x1, x2)), Math.min(pixelHeight - 1, Math.max(y1, y2)));
            return;
        }

        syncBackBufferForServerReadback();
        long dx = Math.abs((long) x2 - x1);
        long dy = Math.abs((long) y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        // The start is moved onto the display first, so err comes from lineStartOnDisplay rather
        // than from dx - dy.
        long[] start = lineStartOnDisplay(x1, y1, x2, y2, pixelWidth, pixelHeight);
        x1 = (int) start[0];
        y1 = (int) start[1];
        long err = start[2];

        while (true) {
            // Draw pixel if within bounds and not clipped
            if (x1 >= 0 && x1 < pixelWidth && y1 >= 0 && y1 < pixelHeight) {
                if (!isClipped(x1, y1)) {
                    int index = (y1 * pixelWidth + x1) * 3;
                    backBuffer[index] = (byte) r;
                    backBuffer[index + 1] = (byte) g;
                    backBuffer[index + 2] = (byte) b;

                    // Mark dirty region
                    markDirtyRegion(x1, y1);
                }
            }

            // Same exit rule as lineLocal: stop at the end point or once past the far edge of
            // either axis.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) break;

            long e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Draw multiple connected line segments.
     */
    public synchronized void drawPolylines(List<?> points, int r, int g, int b) {
        if (points == null || points.size() < 2) {
            DirectGPUMod.warn("drawPolylines requires at least 2 points");
            return;
        }

        for (int i = 0; i < points.size() - 1; i++) {
            Object p1 = points.get(i);
            Object p2 = points.get(i + 1);
            if (!(p1 instanceof List<?>) || !(p2 instanceof List<?>)) continue;

            List<?> l1 = (List<?>) p1;
            List<?> l2 = (List<?>) p2;
            if (l1.size() < 2 || l2.size() < 2) continue;

            int x1 = ((Number) l1.get(0)).intValue();
            int y1 = ((Number) l1.get(1)).intValue();
            int x2 = ((Number) l2.get(0)).intValue();
            int y2 = ((Number) l2.get(1)).intValue();

            drawLine(x1, y1, x2, y2, r, g, b);
        }
    }

    /**
     * Draw polygon using lines
     */
    public synchronized void drawPolygon(List<?> points, int r, int g, int b) {
        if (points == null || points.size() < 3) {
            DirectGPUMod.warn("drawPolygon requires at least 3 points");
            return;
        }

        drawPolylines(points, r, g, b);

        // Connect last point to first point
        Object first = points.get(0);
        Object last = points.get(points.size() - 1);
        if (!(first instanceof List<?>) || !(last instanceof List<?>)) return;

        List<?> l1 = (List<?>) first;
        List<?> l2 = (List<?>) last;
        if (l1.size() < 2 || l2.size() < 2) return;

        int x1 = ((Number) l2.get(0)).intValue();
        int y1 = ((Number) l2.get(1)).intValue();
        int x2 = ((Number) l1.get(0)).intValue();
        int y2 = ((Number) l1.get(1)).intValue();

        drawLine(x1, y1, x2, y2, r, g, b);
    }

    /**
     * Draw circle using Bresenham's circle algorithm
     */
    public synchronized void drawCircle(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        flushPending3D();
        if (canUseClientCommandFastPath()) {
            if (filled) {
                for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
                    // One horizontal span per row. Radius 5 at y = 3 gives sqrt(25 - 9) = 4, a
                    // 9-pixel span starting at cx - 4.
                    int halfWidth = (int) Math.floor(Math.sqrt((double) radius * radius - (double) y * y));
                    // Rows off the display are skipped by the loop bounds. Spans may still run
                    // past the sides, and replay clamps them there.
                    if (halfWidth >= 0) queueFillRect(cx - halfWidth, cy + y, halfWidth * 2 + 1, 1, r, g, b);
                }
            } else {
                int x = 0;
                int y = radius;
                int d = 3 - 2 * radius;
                while (x <= y) {
                    // The outline queues eight 1x1 fills per step, one per octant.
                    queueCirclePoints(cx, cy, x, y, r, g, b);
                    if (d < 0) {
                        d = d + 4 * x + 6;
                    } else {
                        d = d + 4 * (x - y) + 10;
                        y--;
                    }
                    x++;
                }
            }
            // The dirty bounds cover the whole bounding square clamped to the display, not just
            // the pixels drawn.
            markDirtyRegion(Math.max(0, cx - radius), Math.max(0, cy - radius));
            markDirtyRegion(Math.min(pixelWidth - 1, cx + radius), Math.min(pixelHeight - 1, cy + radius));
            return;
        }

        syncBackBufferForServerReadback();
        if (filled) {
            drawFilledCircle(cx, cy, radius, r, g, b);
        } else {
            drawCircleOutline(cx, cy, radius, r, g, b);
        }
    }

    private void queueCirclePoints(int cx, int cy, int x, int y, int r, int g, int b) {
        queueFillRect(cx + x, cy + y, 1, 1, r, g, b);
        queueFillRect(cx - x, cy + y, 1, 1, r, g, b);
        queueFillRect(cx + x, cy - y, 1, 1, r, g, b);
        queueFillRect(cx - x, cy - y, 1, 1, r, g, b);
        queueFillRect(cx + y, cy + x, 1, 1, r, g, b);
        queueFillRect(cx - y, cy + x, 1, 1, r, g, b);
        queueFillRect(cx + y, cy - x, 1, 1, r, g, b);
        queueFillRect(cx - y, cy - x, 1, 1, r, g, b);
    }

    private void drawCircleOutline(int cx, int cy, int radius, int r, int g, int b) {
        int x = 0;
        int y = radius;
        int d = 3 - 2 * radius;

        while (x <= y) {
            drawCirclePoints(cx, cy, x, y, r, g, b);

            if (d < 0) {
                d = d + 4 * x + 6;
            } else {
                d = d + 4 * (x - y) + 10;
                y--;
            }
            x++;
        }
    }

    private void drawFilledCircle(int cx, int cy, int radius, int r, int g, int b) {
        for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
            for (int x = Math.max(-radius, -cx); x <= Math.min(radius, pixelWidth - 1 - cx); x++) {
                if ((long) x * x + (long) y * y <= (long) radius * radius) {
                    setPixel(cx + x, cy + y, r, g, b);
                }
            }
        }
    }

    private void drawCirclePoints(int cx, int cy, int x, int y, int r, int g, int b) {
        setPixel(cx + x, cy + y, r, g, b);
        setPixel(cx - x, cy + y, r, g, b);
        setPixel(cx + x, cy - y, r, g, b);
        setPixel(cx - x, cy - y, r, g, b);
        setPixel(cx + y, cy + x, r, g, b);
        setPixel(cx - y, cy + x, r, g, b);
        setPixel(cx + y, cy - x, r, g, b);
        setPixel(cx - y, cy - x, r, g, b);
    }

    /**
     * Draw ellipse using midpoint ellipse algorithm
     */
    public synchronized void drawEllipse(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        flushPending3D();
        if (canUseClientCommandFastPath()) {
            if (filled) {
                for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                    // Example: rx = 10, ry = 5 at y = 3 gives floor(10 * sqrt(1 - 9/25)) = 8, a
                    // 17-pixel span.
                    int halfWidth = (int) Math.floor(rx * Math.sqrt(Math.max(0.0, 1.0 - (double) y * y / ((double) ry * ry))));
                    if (halfWidth >= 0) queueFillRect(cx - halfWidth, cy + y, halfWidth * 2 + 1, 1, r, g, b);
                }
            } else {
                int x = 0;
                int y = ry;

                int rx2 = rx * rx;
                int ry2 = ry * ry;
                int twoRx2 = 2 * rx2;
                int twoRy2 = 2 * ry2;

                int p;
                int px = 0;
                int py = twoRx2 * y;

                p = (int)(ry2 - (rx2 * ry) + (0.25 * rx2));

                // Region one steps x while px < py, where the curve is flatter than 45 degrees.
                // Region two then steps y down to 0.
                while (px < py) {
                    queueEllipsePoints(cx, cy, x, y, r, g, b);
                    x++;
                    px += twoRy2;
                    if (p < 0) {
                        p += ry2 + px;
                    } else {
                        y--;
                        py -= twoRx2;
                        p += ry2 + px - py;
                    }
                }

                p = (int)(ry2 * (x + 0.5) * (x + 0.5) + (double) rx2 * (y - 1) * (y - 1) - (double) rx2 * ry2);

                while (y >= 0) {
                    queueEllipsePoints(cx, cy, x, y, r, g, b);
                    y--;
                    py -= twoRx2;
                    if (p > 0) {
                        p += rx2 - py;
                    } else {
                        x++;
                        px += twoRy2;
                        p += rx2 - py + px;
                    }
                }
            }
            markDirtyRegion(Math.max(0, cx - rx), Math.max(0, cy - ry));
            markDirtyRegion(Math.min(pixelWidth - 1, cx + rx), Math.min(pixelHeight - 1, cy + ry));
            return;
        }

        syncBackBufferForServerReadback();
        if (filled) {
            for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-rx, -cx); x <= Math.min(rx, pixelWidth - 1 - cx); x++) {
                    if (((long) x * x * ry * ry + (long) y * y * rx * rx) <= ((long) rx * rx * ry * ry)) {
                        setPixel(cx + x, cy + y, r, g, b);
                    }
                }
            }
        } else {
            int x = 0;
            int y = ry;

            int rx2 = rx * rx;
            int ry2 = ry * ry;
            int twoRx2 = 2 * rx2;
            int twoRy2 = 2 * ry2;

            int p;
            int px = 0;
            int py = twoRx2 * y;

            p = (int)(ry2 - (rx2 * ry) + (0.25 * rx2));

            // Same two-region walk as the fast path, drawing four mirrored points per step through
            // setPixel.
            while (px < py) {
                setPixel(cx + x, cy + y, r, g, b);
                setPixel(cx - x, cy + y, r, g, b);
                setPixel(cx + x, cy - y, r, g, b);
                setPixel(cx - x, cy - y, r, g, b);

                x++;
                px += twoRy2;

                if (p < 0) {
                    p += ry2 + px;
                } else {
                    y--;
                    py -= twoRx2;
                    p += ry2 + px - py;
                }
            }

            p = (int)(ry2 * (x + 0.5) * (x + 0.5) + (double) rx2 * (y - 1) * (y - 1) - (double) rx2 * ry2);

            while (y >= 0) {
                setPixel(cx + x, cy + y, r, g, b);
                setPixel(cx - x, cy + y, r, g, b);
                setPixel(cx + x, cy - y, r, g, b);
                setPixel(cx - x, cy - y, r, g, b);

                y--;
                py -= twoRx2;

                if (p > 0) {
                    p += rx2 - py;
                } else {
                    x++;
                    px += twoRy2;
                    p += rx2 - py + px;
                }
            }
        }
    }

    private void queueEllipsePoints(int cx, int cy, int x, int y, int r, int g, int b) {
        queueFillRect(cx + x, cy + y, 1, 1, r, g, b);
        queueFillRect(cx - x, cy + y, 1, 1, r, g, b);
        queueFillRect(cx + x, cy - y, 1, 1, r, g, b);
        queueFillRect(cx - x, cy - y, 1, 1, r, g, b);
    }

    /**
     * Set multiple pixels from list of coordinates and colors
     */
    public synchronized void setPixels(List<?> pixelData) {
        switchToPixelFallback();
        for (Object obj : pixelData) {
            if (!(obj instanceof List<?>)) continue;
            List<?> pixel = (List<?>) obj;

            if (pixel.size() < 5) continue; // Need x, y, r, g, b

            int x = ((Number) pixel.get(0)).intValue();
            int y = ((Number) pixel.get(1)).intValue();
            int r = ((Number) pixel.get(2)).intValue();
            int g = ((Number) pixel.get(3)).intValue();
            int b = ((Number) pixel.get(4)).intValue();

            setPixel(x, y, r, g, b);
        }

    }

    /**
     * Write decoded RGB data straight into the back buffer and front pixels,
     * without marking dirty or queuing commands.
     */
    public synchronized void applyDecodedRegionSilently(byte[] rgbData, int x, int y, int w, int h) {
        applyDecodedRegionSilently(rgbData, x, y, w, h, 0, 0, 0, 0);
    }

    /**
     * Same as above but skip writing into the (keepX,keepY,keepW,keepH) area,
     * mirroring the region auto-keep.
     */
    public synchronized void applyDecodedRegionSilently(byte[] rgbData, int x, int y, int w, int h,
            int keepX, int keepY, int keepW, int keepH) {
        if (rgbData == null || w <= 0 || h <= 0) return;
        bumpContentVersion();
        // The journal is replayed first, so older commands cannot later paint over these pixels.
        syncBackBufferForServerReadback();

        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int srcIndex = (py * w + px) * 3;
                if (srcIndex + 2 >= rgbData.length) continue;

                int dstX = x + px;
                int dstY = y + py;
                if (dstX < 0 || dstX >= pixelWidth || dstY < 0 || dstY >= pixelHeight) continue;
                // A keep rect of zero width or height means nothing is kept.
                if (keepW > 0 && keepH > 0
                        && dstX >= keepX && dstX < keepX + keepW
                        && dstY >= keepY && dstY < keepY + keepH) continue;
                if (isClipped(dstX, dstY)) continue;

                int dstIndex = (dstY * pixelWidth + dstX) * 3;
                backBuffer[dstIndex] = rgbData[srcIndex];
                backBuffer[dstIndex + 1] = rgbData[srcIndex + 1];
                backBuffer[dstIndex + 2] = rgbData[srcIndex + 2];
                pixels[dstIndex] = rgbData[srcIndex];
                pixels[dstIndex + 1] = rgbData[srcIndex + 1];
                pixels[dstIndex + 2] = rgbData[srcIndex + 2];
            }
        }
    }

    // Region re-paint support: keep a clean copy of the area overlays draw over,
    // so they can restore it before repainting at a new spot.
    private byte[] backdrop = null;
    private int backdropX, backdropY, backdropW, backdropH;

    /** Store the clean backdrop for a region (the array is kept, not copied). */
    public synchronized void setBackdrop(byte[] rgb, int x, int y, int w, int h) {
        // The caller's array is held as is, so later changes to it change what gets restored.
        backdrop = rgb; backdropX = x; backdropY = y; backdropW = w; backdropH = h;
    }

    /** Whether a backdrop is currently stored. */
    public synchronized boolean hasBackdrop() { return backdrop != null; }

    /** Drop the backdrop. */
    public synchronized void clearBackdrop() { backdrop = null; }

    /** Restore the backdrop over the given rect. Returns false if no backdrop or no overlap. */
    public synchronized boolean restoreBackdrop(int x, int y, int w, int h) {
        if (backdrop == null || w <= 0 || h <= 0) return false;
        // Clamp the source rect to the intersection of (x,y,w,h) AND the backdrop's own bounds,
        // then copy only the real overlap row-by-row, so a requested rect larger than the
        // backdrop region never reads out of bounds.
        int ox = Math.max(x, backdropX), oy = Math.max(y, backdropY);
        int ex = Math.min(x + w, backdropX + backdropW), ey = Math.min(y + h, backdropY + backdropH);
        ox = Math.max(ox, 0); oy = Math.max(oy, 0);
        ex = Math.min(ex, pixelWidth); ey = Math.min(ey, pixelHeight);
        if (ox >= ex || oy >= ey) return false;
        int rw = ex - ox, rh = ey - oy;
        byte[] region = new byte[rw * rh * 3];
        for (int row = 0; row < rh; row++) {
            int srcIdx = ((oy - backdropY + row) * backdropW + (ox - backdropX)) * 3;
            System.arraycopy(backdrop, srcIdx, region, (row * rw) * 3, rw * 3);
        }
        // Goes through drawPixelBuffer, so the restored pixels are queued, clipped and broadcast
        // like any other blit.
        drawPixelBuffer(region, ox, oy, rw, rh);
        return true;
    }

    /**
     * Draw RGB pixel buffer at specific location (respects clipping)
     */
    public synchronized void drawPixelBuffer(byte[] rgbData, int x, int y, int w, int h) {
        flushPending3D();
        queueRGB(x, y, w, h, rgbData);
        // The fast path applies only when queueRGB accepted the data. Otherwise the pixels are
        // written directly below.
        if (canUseClientCommandFastPath() && rgbData != null && rgbData.length <= MAX_COMMAND_STREAM_BYTES) {
            int x0 = Math.max(0, x);
            int y0 = Math.max(0, y);
            int x1 = Math.min(pixelWidth - 1, x + w - 1);
            int y1 = Math.min(pixelHeight - 1, y + h - 1);
            if (x0 <= x1 && y0 <= y1) {
                markDirtyRegion(x0, y0);
                markDirtyRegion(x1, y1);
            }
            return;
        }

        syncBackBufferForServerReadback();
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int srcIndex = (py * w + px) * 3;
                if (srcIndex + 2 < rgbData.length) {
                    int dstX = x + px;
                    int dstY = y + py;
                    if (dstX < 0 || dstX >= pixelWidth || dstY < 0 || dstY >= pixelHeight) continue;
                    if (isClipped(dstX, dstY)) continue;

                    int dstIndex = (dstY * pixelWidth + dstX) * 3;
                    backBuffer[dstIndex] = rgbData[srcIndex];
                    backBuffer[dstIndex + 1] = rgbData[srcIndex + 1];
                    backBuffer[dstIndex + 2] = rgbData[srcIndex + 2];

                    // Mark dirty region
                    markDirtyRegion(dstX, dstY);
                }
            }
        }
    }

    public synchronized void loadImageFromDict(Map<?, ?> imageData) throws Exception {
        // Extract dimensions
        Object widthObj = imageData.get("width");
        Object heightObj = imageData.get("height");
        Object pixelsObj = imageData.get("pixels");

        if (widthObj == null || heightObj == null || pixelsObj == null) {
            throw new Exception("Image data must contain 'width', 'height', and 'pixels' fields");
        }

        int imgWidth = ((Number) widthObj).intValue();
        int imgHeight = ((Number) heightObj).intValue();

        DirectGPUMod.log("Loading image: " + imgWidth + "x" + imgHeight);
        // Fallback first, so the loaders' clear() and their direct writes go into the back buffer
        // and not only into the command stream.
        switchToPixelFallback();

        // Handle different pixel data formats
        if (pixelsObj instanceof Map) {
            // Map format with 1-based keys
            loadFromMap((Map<?, ?>) pixelsObj, imgWidth, imgHeight);
        } else if (pixelsObj instanceof List) {
            List<?> pixelsList = (List<?>) pixelsObj;

            if (pixelsList.isEmpty()) {
                throw new Exception("'pixels' list is empty");
            }

            Object firstElement = pixelsList.get(0);

            if (firstElement instanceof List || firstElement instanceof Map) {
                // Nested rows format
                loadNestedFormat(pixelsList, imgWidth, imgHeight);
            } else {
                // Flat array format
                loadFlatFormat(pixelsList, imgWidth, imgHeight);
            }
        } else {
            throw new Exception("'pixels' must be a list or map, got: " + pixelsObj.getClass().getName());
        }

        // Full content update
        hasFullUpdate = true;
    }

    /**
     * Load image from Map format: rows and pixels keyed by 1-based indices
     */
    private void loadFromMap(Map<?, ?> pixelsMap, int imgWidth, int imgHeight) throws Exception {
        // Clear the display first
        clear(0, 0, 0);

        int scaledWidth = pixelWidth;
        int scaledHeight = pixelHeight;

        int offsetX = 0;
        int offsetY = 0;

        // Rows are keyed by 1-based indices (as double or int)
        for (int srcY = 0; srcY < imgHeight; srcY++) {
            // Row keys are tried as Double, then as Integer; a row under any other key type is
            // skipped.
            Object rowObj = pixelsMap.get((double) (srcY + 1));
            if (rowObj == null) {
                rowObj = pixelsMap.get(srcY + 1);
            }

            if (rowObj == null) continue;

            Map<?, ?> row = null;
            if (rowObj instanceof Map) {
                row = (Map<?, ?>) rowObj;
            } else {
                continue;
            }

            for (int srcX = 0; srcX < imgWidth; srcX++) {
                // Row is also Map with 1-based indexing
                Object pixelObj = row.get((double) (srcX + 1));
                if (pixelObj == null) {
                    pixelObj = row.get(srcX + 1);
                }

                if (pixelObj == null) continue;

                // Pixel is Map with 1-based indices: {1: r, 2: g, 3: b}
                int r = 0, g = 0, b = 0;

                if (pixelObj instanceof Map) {
                    Map<?, ?> pixel = (Map<?, ?>) pixelObj;
                    // Map pixels are read only through the keys 1.0, 2.0 and 3.0.
                    r = ((Number) pixel.get(1.0)).intValue();
                    g = ((Number) pixel.get(2.0)).intValue();
                    b = ((Number) pixel.get(3.0)).intValue();
                } else if (pixelObj instanceof List) {
                    // Pixel may also be a List [r, g, b]
                    List<?> listPixel = (List<?>) pixelObj;
                    if (listPixel.size() >= 3) {
                        r = ((Number) listPixel.get(0)).intValue();
                        g = ((Number) listPixel.get(1)).intValue();
                        b = ((Number) listPixel.get(2)).intValue();
                    }
                }

                // Stretches to the whole display without keeping the aspect ratio. Each source
                // pixel sets one display pixel.
                int dstX = offsetX + (srcX * scaledWidth) / imgWidth;
                int dstY = offsetY + (srcY * scaledHeight) / imgHeight;

                if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                    int index = (dstY * pixelWidth + dstX) * 3;
                    backBuffer[index] = (byte) r;
                    backBuffer[index + 1] = (byte) g;
                    backBuffer[index + 2] = (byte) b;
                }
            }
        }

        DirectGPUMod.log("Successfully loaded from Map format");
    }

    /**
     * Load image from nested format
     * Array dimensions: [height][width][3] for RGB; rows may also be 1-based Maps
     */
    private void loadNestedFormat(List<?> pixelsList, int imgWidth, int imgHeight) throws Exception {
        // Clear the display first
        clear(0, 0, 0);

        // Calculate scaling to fit the image within the display while preserving aspect ratio
        double sourceAspect = (double) imgWidth / imgHeight;
        double targetAspect = (double) pixelWidth / pixelHeight;

        int scaledWidth, scaledHeight;
        int offsetX = 0, offsetY = 0;

        // Aspect fit with centering. A 100x50 image on a 164x164 display gives sourceAspect 2, so
        // scaledWidth 164, scaledHeight 82 and offsetY 41.
        if (sourceAspect > targetAspect) {
            // Image is wider - fit to width
            scaledWidth = pixelWidth;
            scaledHeight = (int)(pixelWidth / sourceAspect);
            offsetY = (pixelHeight - scaledHeight) / 2;
        } else {
            // Image is taller - fit to height
            scaledHeight = pixelHeight;
            scaledWidth = (int)(pixelHeight * sourceAspect);
            offsetX = (pixelWidth - scaledWidth) / 2;
        }

        // Iterate through source pixels and scale to display
        for (int srcY = 0; srcY < imgHeight && srcY < pixelsList.size(); srcY++) {
            Object rowObj = pixelsList.get(srcY);

            if (rowObj == null) continue;

            if (rowObj instanceof List) {
                List<?> row = (List<?>) rowObj;
                for (int srcX = 0; srcX < imgWidth && srcX < row.size(); srcX++) {
                    // Get RGB values from nested list
                    Object pixelObj = row.get(srcX);

                    if (pixelObj instanceof List) {
                        List<?> pixel = (List<?>) pixelObj;
                        if (pixel.size() >= 3) {
                            int r = ((Number) pixel.get(0)).intValue();
                            int g = ((Number) pixel.get(1)).intValue();
                            int b = ((Number) pixel.get(2)).intValue();

                            // Calculate scaled position
                            int dstX = offsetX + (srcX * scaledWidth) / imgWidth;
                            int dstY = offsetY + (srcY * scaledHeight) / imgHeight;

                            // Ensure we're within bounds
                            if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                                int index = (dstY * pixelWidth + dstX) * 3;
                                backBuffer[index] = (byte) r;
                                backBuffer[index + 1] = (byte) g;
                                backBuffer[index + 2] = (byte) b;
                            }
                        }
                    }
                }
            } else if (rowObj instanceof Map) {
                // Row keyed by 1-based indices (as double or int)
                Map<?, ?> row = (Map<?, ?>) rowObj;
                for (int srcX = 0; srcX < imgWidth; srcX++) {
                    Object pixelObj = row.get((double) (srcX + 1));
                    if (pixelObj == null) {
                        pixelObj = row.get(srcX + 1);
                    }

                    if (pixelObj == null) continue;

                    int r = 0, g = 0, b = 0;
                    if (pixelObj instanceof List) {
                        List<?> pixel = (List<?>) pixelObj;
                        if (pixel.size() >= 3) {
                            r = ((Number) pixel.get(0)).intValue();
                            g = ((Number) pixel.get(1)).intValue();
                            b = ((Number) pixel.get(2)).intValue();
                        }
                    }

                    int dstX = offsetX + (srcX * scaledWidth) / imgWidth;
                    int dstY = offsetY + (srcY * scaledHeight) / imgHeight;

                    if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                        int index = (dstY * pixelWidth + dstX) * 3;
                        backBuffer[index] = (byte) r;
                        backBuffer[index + 1] = (byte) g;
                        backBuffer[index + 2] = (byte) b;
                    }
                }
            }
        }
    }

    /**
     * Load image from flat array format
     * Array layout: row-major order with RGB triplets [r,g,b, r,g,b, r,g,b, ...]
     */
    private void loadFlatFormat(List<?> pixelsList, int imgWidth, int imgHeight) throws Exception {
        // Clear the display first
        clear(0, 0, 0);

        // Validate array size
        int expectedSize = imgWidth * imgHeight * 3;
        DirectGPUMod.log("Flat format validation: expected " + expectedSize + " elements, got " + pixelsList.size());

        if (pixelsList.size() < expectedSize) {
            throw new Exception("Flat pixel array too small: expected at least " + expectedSize +
                ", got " + pixelsList.size());
        }

        // Validate that elements are numbers
        Object testElement = pixelsList.get(0);
        if (!(testElement instanceof Number)) {
            throw new Exception("Flat format expects numbers, got: " + testElement.getClass().getName());
        }

        // Calculate scaling to fit the image within the display while preserving aspect ratio
        double sourceAspect = (double) imgWidth / imgHeight;
        double targetAspect = (double) pixelWidth / pixelHeight;

        int scaledWidth, scaledHeight;
        int offsetX = 0, offsetY = 0;

        // Same aspect fit and centering as loadNestedFormat.
        if (sourceAspect > targetAspect) {
            // Image is wider - fit to width
            scaledWidth = pixelWidth;
            scaledHeight = (int)(pixelWidth / sourceAspect);
            offsetY = (pixelHeight - scaledHeight) / 2;
        } else {
            // Image is taller - fit to height
            scaledHeight = pixelHeight;
            scaledWidth = (int)(pixelHeight * sourceAspect);
            offsetX = (pixelWidth - scaledWidth) / 2;
        }

        // Iterate through flat array with RGB triplets
        for (int srcY = 0; srcY < imgHeight; srcY++) {
            for (int srcX = 0; srcX < imgWidth; srcX++) {
                // Calculate index in flat array
                int srcIndex = (srcY * imgWidth + srcX) * 3;

                if (srcIndex + 2 >= pixelsList.size()) {
                    DirectGPUMod.warn("Pixel index out of bounds at (" + srcX + "," + srcY + "): " + srcIndex);
                    continue;
                }

                // Get RGB values from flat array
                int r = ((Number) pixelsList.get(srcIndex)).intValue();
                int g = ((Number) pixelsList.get(srcIndex + 1)).intValue();
                int b = ((Number) pixelsList.get(srcIndex + 2)).intValue();

                // Calculate scaled position
                int dstX = offsetX + (srcX * scaledWidth) / imgWidth;
                int dstY = offsetY + (srcY * scaledHeight) / imgHeight;

                // Ensure we're within bounds
                if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                    int index = (dstY * pixelWidth + dstX) * 3;
                    backBuffer[index] = (byte) r;
                    backBuffer[index + 1] = (byte) g;
                    backBuffer[index + 2] = (byte) b;
                }
            }
        }

        DirectGPUMod.log("Successfully loaded flat format image");
    }

    // 3D rotation methods

    /**
     * Get current pitch rotation angle
     * @return Pitch angle in degrees (-90 to 90)
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * Get current yaw rotation angle
     * @return Yaw angle in degrees (0-360)
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * Set pitch rotation angle
     * @param pitch Angle in degrees (clamped to -90 to 90)
     */
    public synchronized void setPitch(float pitch) {
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " pitch set to " + this.pitch + " degrees");
    }

    /**
     * Set yaw rotation angle
     * @param yaw Angle in degrees (any value, will be normalized to 0-360)
     */
    public synchronized void setYaw(float yaw) {
        // Java % keeps the sign, so -90 stays -90 and the next line turns it into 270.
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " yaw set to " + this.yaw + " degrees");
    }

    /**
     * Set both pitch and yaw rotation angles
     * @param pitch Pitch in degrees (clamped to -90 to 90)
     * @param yaw Yaw in degrees (any value, will be normalized to 0-360)
     */
    public synchronized void setRotation(float pitch, float yaw) {
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " rotation set to pitch=" + this.pitch + ", yaw=" + this.yaw);
    }

    /**
     * Check if rotation has changed and needs network update
     * @return true if rotation was modified since last sync
     */
    public boolean isRotationDirty() {
        return rotationDirty;
    }

    /**
     * Clear rotation dirty flag after syncing to clients
     */
    public void clearRotationDirty() {
        this.rotationDirty = false;
    }

    /**
     * Get current size of event queue (for diagnostics)
     */
    public int getEventQueueSize() {
        return mouseEventQueue.size();
    }

    // ==================== DELTA UPDATE METHODS ====================

    /**
     * Enable delta updates for this display
     */
    public void enableDeltaUpdates() {
        if (deltaTracker == null) {
            deltaTracker = new DirectGPUDeltaTracker(this);
            DirectGPUMod.log("SERVER: Display " + id + " DELTA MODE ENABLED - expect 10-50x network reduction!");
        }
    }

    /**
     * Send a delta update
     * Falls back to regular update if delta mode is not enabled
     */
    public void sendDeltaUpdate() {
        if (deltaTracker != null) {
            // Move the unapplied command tail into the back-buffer before the
            // tracker reads it.
            consumeCommandStreamToBackBuffer();
            flushPending3D();
            deltaTracker.sendDeltaUpdate();
        } else {
            // Fall back to regular update
            flushUpdates(true);
        }
    }

    /**
     * Back buffer with all journaled commands applied (live array, not a copy)
     */
    byte[] getBackBuffer() {
        // The live array; writes to it skip the command stream and the dirty tracking.
        applyJournalToBackBuffer();
        return backBuffer;
    }

    public void cleanup() {}

    /**
     * Force a full update (resync client delta state)
     */
    public void forceDeltaResync() {
        if (deltaTracker != null) {
            consumeCommandStreamToBackBuffer();
            flushPending3D();
            deltaTracker.forceFullUpdate();
        }
    }

    // Transparency control methods

    /**
     * Set transparent background mode
     */
    public void setTransparentBackground(boolean enabled) {
        this.transparentBackground = enabled;
    }

    /**
     * Check if display has transparent background enabled
     */
    public boolean hasTransparentBackground() {
        return transparentBackground;
    }

    /**
     * Set color-key transparency for a specific color
     */
    public void setTransparencyColorKey(int colorKey) {
        this.transparencyColorKey = colorKey;
    }

    /**
     * Get the color key used for transparency
     */
    public Integer getTransparencyColorKey() {
        return transparencyColorKey;
    }

    /**
     * Clear color-key transparency
     */
    public void clearTransparencyColorKey() {
        this.transparencyColorKey = null;
    }
}
