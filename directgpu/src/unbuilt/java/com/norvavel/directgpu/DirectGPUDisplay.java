package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.DrawCommandListPacket;
import com.norvavel.directgpu.network.UpdatePixelsChunkPacket;
import com.norvavel.directgpu.network.UpdatePixelsPacket;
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
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server-side display management.
 * Supports both full frame updates and delta updates.
 * 
 * - Write batching: accumulate pixel updates, send at most every 16 ms (or after 1000 updates)
 * - Draw-command stream sent to clients, with a compressed pixel-buffer fallback
 * - Deflate compression and chunking for large pixel buffers
 * - Dirty region tracking
 * - Delta tracker integration for change detection
 * 
 * NOTE: Rendering into the buffers is purely CPU-based
 */
public class DirectGPUDisplay {
    // ====== Configuration ======
    public static final int PIXELS_PER_BLOCK_WIDTH = 164;
    public static final int PIXELS_PER_BLOCK_HEIGHT = 164;

    // ====== Constants ======
    private static final int MAX_PACKET_SIZE = 900_000; // Largest compressed payload sent as a single packet
    /**
     * Used only when a compressed frame exceeds MAX_PACKET_SIZE.
     */
    private static final int CHUNK_SIZE = 850_000; // Max per chunk
    private static final long MIN_UPDATE_INTERVAL_MS = 16; // At most one update per 16 ms

    // ====== Update Rate Control ======
    private long lastUpdateTime = 0;
    private boolean pendingUpdate = false;

    
    // ====== Initialization ======
    public final int id;
    public final int x, y, z;
    public final String facing;
    public final int width, height; // In blocks
    public final int resolutionMultiplier; // 1x=164x164, 2x=328x328, 4x=656x656 pixels per block

    // Actual pixel dimensions (scaled by resolution multiplier)
    private final int pixelWidth;
    private final int pixelHeight;
    
    // RGB pixel buffer (3 bytes per pixel: R, G, B)
    private final byte[] pixels;               // Client-visible buffer
    private final byte[] backBuffer;           // Server-side rendering buffer
    public int textureId = -1;

    // Dirty tracking - starts TRUE so the first update is sent
    private volatile boolean dirty = true;     
    private boolean needsUpdate;

    // Mouse event queue (client clicks → server bot can read)
    private final Queue<Map<String, Object>> mouseEventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Cap shared by the mouse and keyboard queues.
     */
    private static final int MAX_EVENT_QUEUE = 100; // Prevent memory leaks
    
    // Keyboard event queue (client keystrokes → server bot can read)
    private final Queue<Map<String, Object>> keyboardEventQueue = new ConcurrentLinkedQueue<>();

    // Clipping region (for windows/widgets)
    private int clipX = 0, clipY = 0, clipW = -1, clipH = -1;
    private boolean clippingEnabled = false;

    private boolean alphaBlendingEnabled = false;

    // ====== Server-Side Compression Support ======
    private int dirtyMinX = Integer.MAX_VALUE;
    private int dirtyMinY = Integer.MAX_VALUE;
    private int dirtyMaxX = Integer.MIN_VALUE;
    private int dirtyMaxY = Integer.MIN_VALUE;
    private boolean hasFullUpdate = false;
    
    // ====== Write Batching ======
    private int pixelUpdatesSinceLastSend = 0;
    private static final int BATCH_SIZE = 1000; // Flush at the latest after this many pixel updates
    
    // ====== 3D Rotation Support ======
    private float pitch = 0.0f; // X-axis rotation in degrees (-90 to 90)
    private float yaw = 0.0f; // Y-axis rotation in degrees (0 to 360)
    private volatile boolean rotationDirty = false; // Signals that the rotation changed
    
    // Per-display draw-command stream. Drawing APIs append compact
    // commands here; they are sent to clients or applied to the back buffer.
    private final ByteArrayOutputStream commandStream = new ByteArrayOutputStream(8192);
    private final DataOutputStream commandOut = new DataOutputStream(commandStream);
    private boolean commandStreamDirty = false;
    /**
     * Set when the next send must be a full pixel frame. While it is set, drawing rasterizes
     * straight into the back buffer and queued commands are not replayed on readback.
     */
    private boolean pixelFallbackDirty = false;
    private boolean suppressPixelFallback = false;
    /**
     * Above this size, queued commands are rasterized and the next update goes out as pixels.
     */
    private static final int MAX_COMMAND_STREAM_BYTES = 850_000;

    // Reusable compressor state.
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    
    // Level where this display lives — used to send packets to players tracking its chunk.
    // null means packets are sent to all players.
    private ServerLevel serverLevel = null;

    /** Optional SP shortcircuit — when set, pixel packets bypass
     *  Minecraft networking and call this directly. Set via {@link #setSingleplayerShortcircuit}. */
    private static BiConsumer<Integer, byte[]> pixelShortcircuit = null;
    private static BiConsumer<Integer, byte[]> commandShortcircuit = null;
    private static Runnable createSPShortcircuit = null;

    /**
     * Static, so one callback serves every display. It receives the display id and the
     * uncompressed RGB frame.
     */
    public static void setSingleplayerShortcircuit(BiConsumer<Integer, byte[]> cb) {
        pixelShortcircuit = cb;
    }

    /**
     * Static, so one callback serves every display. It receives the display id and the raw command
     * bytes.
     */
    public static void setSingleplayerCommandShortcircuit(BiConsumer<Integer, byte[]> cb) {
        commandShortcircuit = cb;
    }

    /**
     * While this is null, packets go to all players.
     */
    public void setServerLevel(ServerLevel level) {
        this.serverLevel = level;
    }

    
    // ====== Transparency ======
    private boolean transparentBackground = false;
    private Integer transparencyColorKey = null; // RGB color to treat as transparent (null = no color key)

    /**
     * Creates a new display with NxN pixel resolution per block.
     * 
     * @param id Unique display ID
     * @param x Anchor block X
     * @param y Anchor block Y
     * @param z Anchor block Z
     * @param facing Block facing direction (north, south, east, west, up, down)
     * @param width Display width in blocks
     * @param height Display height in blocks
     * @param resolutionMultiplier Pixels per block (1=164x164, 2=328x328, 4=656x656)
     */
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        // Values outside 1..4 are pulled in: 0 or negative becomes 1, and 8 becomes 4. Example: 2
        // x 1 blocks at 2x gives 656 x 328 pixels, or 645,504 bytes per buffer.
        this.resolutionMultiplier = Math.max(1, Math.min(4, resolutionMultiplier)); // Limit 1-4x
        
        // Calculate actual pixel dimensions based on resolution multiplier
        // Base is 164 pixels per block, multiplied by resolution factor
        this.pixelWidth = width * PIXELS_PER_BLOCK_WIDTH * this.resolutionMultiplier;
        this.pixelHeight = height * PIXELS_PER_BLOCK_HEIGHT * this.resolutionMultiplier;
        
        // Allocate pixel buffers 
        this.pixels = new byte[pixelWidth * pixelHeight * 3];
        // Both buffers have the same size. A 1 x 1 display at 4x holds 1,291,008 bytes in each.
        this.backBuffer = new byte[pixelWidth * pixelHeight * 3];
        
        // Initialize to BLACK - ensures a known starting state
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
            backBuffer[i] = 0;
        }
        dirty = true;
        needsUpdate = true;  // Start dirty so the first update is sent
        DirectGPUMod.log("Created display with " + this.resolutionMultiplier + "x resolution multiplier (double buffered)");
    }
    
    /**
     * Creates a new display with explicit pixel resolution.
     * This bypasses the standard PIXELS_PER_BLOCK calculation to support high-resolution displays.
     * 
     * @param id Unique display ID
     * @param x Anchor block X
     * @param y Anchor block Y
     * @param z Anchor block Z
     * @param facing Block facing direction (north, south, east, west, up, down)
     * @param width Display width in blocks (physical screen size)
     * @param height Display height in blocks (physical screen size)
     * @param pixelWidth Actual pixel buffer width (can be larger for high-res)
     * @param pixelHeight Actual pixel buffer height (can be larger for high-res)
     * @param resolutionMultiplier Resolution multiplier for tracking
     */
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, 
                            int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        this.resolutionMultiplier = Math.max(1, Math.min(4, resolutionMultiplier));
        
        // Use explicitly provided pixel dimensions
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        
        // Allocate pixel buffers with the explicit dimensions
        this.pixels = new byte[pixelWidth * pixelHeight * 3];
        this.backBuffer = new byte[pixelWidth * pixelHeight * 3];
        
        // Initialize to BLACK
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
            backBuffer[i] = 0;
        }
        dirty = true;
        needsUpdate = true;
        DirectGPUMod.log("Created display " + id + " with explicit pixel size " + 
                        pixelWidth + "x" + pixelHeight + " (double buffered)");
    }
    
    /**
     * Constructor using 1x resolution.
     */
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height) {
        this(id, x, y, z, facing, width, height, 1);
    }
    
    /**
     * Creates a display at the origin large enough to hold the given pixel size at 1x resolution.
     */
    public DirectGPUDisplay(int width, int height) {
        // Block counts round up, so the buffer can be larger than requested. Example: 300 x 100
        // pixels gives 2 x 1 blocks and a 328 x 164 buffer.
        this(0, 0, 0, 0, "north", 
            (int) Math.ceil(width / (double) PIXELS_PER_BLOCK_WIDTH), 
            (int) Math.ceil(height / (double) PIXELS_PER_BLOCK_HEIGHT), 1);
    }
    
    /**
     * Get the actual pixel buffer width (accounting for resolution multiplier).
     * Example: width=1, resolutionMultiplier=4: returns 656 pixels
     */
    public int getPixelWidth() {
        return pixelWidth;
    }
    
    /**
     * Get the actual pixel buffer height (accounting for resolution multiplier).
     * Example: height=1, resolutionMultiplier=4: returns 656 pixels
     */
    public int getPixelHeight() {
        return pixelHeight;
    }
    
    /**
     * Get the internal pixel array (direct reference for rendering)
     */
    public byte[] getPixels() {
        // Live reference to the client-visible buffer, not the back buffer that the drawing
        // methods write. Every pixel send overwrites it from the back buffer.
        return pixels;
    }
    
    /**
     * Get a copy of the pixel array for safe network transmission.
     */
    public synchronized byte[] getPixelsCopy() {
        return pixels.clone();
    }
    
    /**
     * Get a copy of the server-side draw target. Unlike getPixelsCopy(), this holds
     * the drawing most recently issued by the script before transmission.
     */
    public synchronized byte[] getBackBufferCopy() {
        // Queued commands are rasterized first, so the copy includes them.
        syncBackBufferForServerReadback();
        return backBuffer.clone();
    }

    public synchronized void replaceBackBuffer(byte[] rgbData) {
        // Null or wrong-sized data is logged and ignored. Otherwise the queued commands are
        // dropped, because the new buffer replaces everything they drew, and the next send is a
        // full pixel frame.
        if (rgbData == null || rgbData.length != backBuffer.length) {
            DirectGPUMod.warn("Display " + id + " replaceBackBuffer size mismatch");
            return;
        }
        commandStream.reset();
        commandStreamDirty = false;
        pixelFallbackDirty = true;
        System.arraycopy(rgbData, 0, backBuffer, 0, backBuffer.length);
        hasFullUpdate = true;
        dirty = true;
        needsUpdate = true;
    }
    
    /**
     * Check if this display has been modified
     */
    public boolean isDirty() {
        return dirty;
    }
    
    /**
     * Check if this display needs a client update
     */
    public boolean needsUpdate() {
        // True when either flag is set. setNeedsUpdate(false) clears only needsUpdate, so a raised
        // dirty flag still makes this true.
        return needsUpdate || dirty;
    }
    
    /**
     * Explicitly set the needs update flag
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        // Raising needsUpdate also raises dirty. Lowering it leaves dirty as it is.
        if (needsUpdate) {
            this.dirty = true;
        }
    }
    
    /**
     * Compress pixel data using Deflate (good balance of speed and compression)
     */
    private byte[] compressPixels(byte[] data) {
        try {
            // The deflater is shared by every call on this display, so it is reset before each new
            // input. BEST_SPEED trades output size for time.
            deflater.reset();
            deflater.setInput(data);
            deflater.finish();
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length / 2);
            byte[] buffer = new byte[8192];
            
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            
            outputStream.close();
            return outputStream.toByteArray();
        } catch (Exception e) {
            DirectGPUMod.error("Compression failed: " + e.getMessage());
            return data; // Return uncompressed as fallback
        }
    }
    
    /**
     * Decompress pixel data
     */
    public static byte[] decompressPixels(byte[] compressedData, int originalSize) {
        // A single inflate call into a buffer of exactly originalSize. A short result is only
        // logged and its tail stays zero. On any failure a zeroed buffer of originalSize is
        // returned, never null.
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(compressedData);
            byte[] result = new byte[originalSize];
            int resultLength = inflater.inflate(result);
            inflater.end();
            
            if (resultLength != originalSize) {
                DirectGPUMod.warn("Decompressed size mismatch: expected " + originalSize + ", got " + resultLength);
            }
            
            return result;
        } catch (Exception e) {
            DirectGPUMod.error("Decompression failed: " + e.getMessage());
            return new byte[originalSize];
        }
    }
    
    /**
     * Mark a pixel region as dirty for partial updates
     */
    private void markDirtyRegion(int x, int y) {
        // Grows a bounding box. The MAX_VALUE minimums and MIN_VALUE maximums mean an empty box.
        // Example: marking (10,5) and then (3,20) gives x 3..10 and y 5..20.
        if (x < dirtyMinX) dirtyMinX = x;
        if (y < dirtyMinY) dirtyMinY = y;
        if (x > dirtyMaxX) dirtyMaxX = x;
        if (y > dirtyMaxY) dirtyMaxY = y;
    }
    
    /**
     * Check if enough time has passed to send an update
     */
    private boolean shouldSendUpdate() {
        // lastUpdateTime starts at 0, so the first check always passes. A 16 ms interval allows
        // about 62 sends per second.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = currentTime - lastUpdateTime;
        return timeSinceLastUpdate >= MIN_UPDATE_INTERVAL_MS;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // Format is a 4-byte length followed by UTF-8 bytes, read back by readCommandString. Null
        // is written as length 0 with no data.
        if (value == null) value = "";
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    private int clampColor(int v) {
        // Colors in the stream are clamped because writeByte keeps only the low 8 bits. 300
        // becomes 255 here rather than 44, and -5 becomes 0.
        return Math.max(0, Math.min(255, v));
    }

    private boolean clientAcceleratedRendering() {
        return DirectGPUConfig.isClientAcceleratedRenderingEnabled();
    }

    private boolean canUseClientCommandFastPath() {
        // True only when client acceleration is on and no pixel frame is pending. In this mode the
        // drawing methods only queue commands and grow the dirty box. The back buffer catches up
        // at readback or send time.
        return clientAcceleratedRendering() && !pixelFallbackDirty;
    }

    public boolean canSkipServerRasterizationForCommands() {
        return canUseClientCommandFastPath();
    }

    public synchronized void flushPending3D() {
        try {
            DirectGPU3DRenderer.flushPending(id);
        } catch (Exception e) {
            DirectGPUMod.warn("Display " + id + " failed to flush queued 3D: " + e.getMessage());
        }
    }

    private void discardPending3D() {
        DirectGPU3DRenderer.discardPending(id);
    }

    // Rasterize queued commands into the back buffer without consuming them.
    private void syncBackBufferForServerReadback() {
        // Applies the whole stream without consuming it, so this can run several times before a
        // send. Ops 0 to 5 only overwrite pixels, so repeating them gives the same result. This is
        // skipped while a pixel fallback is pending, because then drawing has already gone
        // straight into the back buffer.
        if (!commandStreamDirty) return;
        if (pixelFallbackDirty) return;
        applyCommandStreamToBackBuffer(commandStream.toByteArray());
    }

    private void consumeCommandStreamToBackBuffer() {
        // Same as the readback sync, but the stream is cleared afterwards so the next send does
        // not replay these commands.
        if (!commandStreamDirty) return;
        if (pixelFallbackDirty) {
            return;
        }
        applyCommandStreamToBackBuffer(commandStream.toByteArray());
        commandStream.reset();
        commandStreamDirty = false;
    }

    private void pixelLocal(int px, int py, int r, int g, int b) {
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) return;
        if (isClipped(px, py)) return;
        int index = (py * pixelWidth + px) * 3;
        backBuffer[index] = (byte) r;
        backBuffer[index + 1] = (byte) g;
        backBuffer[index + 2] = (byte) b;
    }

    private void fillRectLocal(int x, int y, int w, int h, int r, int g, int b) {
        // The rect is clamped to the display and the clip region, then one prebuilt row is copied
        // per scanline. Example: x = -5, w = 10 covers columns 0..4.
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(pixelWidth, x + w);
        int y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;
        if (clippingEnabled) {
            x0 = Math.max(x0, clipX);
            y0 = Math.max(y0, clipY);
            x1 = Math.min(x1, clipX + clipW);
            y1 = Math.min(y1, clipY + clipH);
            if (x0 >= x1 || y0 >= y1) return;
        }
        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < bytesPerRow; i += 3) {
            row[i] = rb;
            row[i + 1] = gb;
            row[i + 2] = bb;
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
        long dx = Math.abs((long) x2 - x1), dy = Math.abs((long) y2 - y1), err = dx - dy;
        // Only the long axis is skipped. If the short-axis coordinate is still off the display at
        // the returned point, the caller's loop walks the rest.
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        // n is the number of long-axis steps before the first on-screen column, or row when dy >
        // dx. It is capped at max(dx, dy) so the skip never passes the endpoint. A value of zero
        // or less means the start is already on screen or past the near edge, and nothing is
        // skipped.
        long n = Math.min(Math.max(dx, dy), Math.max(0, dx >= dy ? (sx > 0 ? -(long) x1 : x1 - width + 1L) : (sy > 0 ? -(long) y1 : y1 - height + 1L)));
        // m is the number of short-axis steps Bresenham takes during those n long-axis steps,
        // rounded the way the error term rounds. err is advanced by the same amounts. Example:
        // (-10,0) to (10,5) on a 100-wide display gives dx=20, dy=5, err=15, n=10 and
        // m=(50+9)/20=2. The walk resumes at (0,2) with err=5, the same state that ten single
        // steps reach.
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
            // Stops at the endpoint, or once either coordinate passes the far edge in its
            // direction of travel, because no later pixel can land on the display. Together with
            // the skip, even huge endpoints cost at most about one display width or height of
            // steps.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) break;
            long e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    private void circleLocal(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        if (filled) {
            // Row and column ranges are limited to the display, so a huge radius only loops over
            // on-screen pixels. The squares are computed in long so radius² cannot overflow int.
            for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-radius, -cx); x <= Math.min(radius, pixelWidth - 1 - cx); x++) {
                    if ((long) x * x + (long) y * y <= (long) radius * radius) pixelLocal(cx+x, cy+y, r, g, b);
                }
            }
            return;
        }
        int x = 0;
        int y = radius;
        // Midpoint decision value. One octant is computed and mirrored eight ways.
        int d = 3 - 2 * radius;
        while (x <= y) {
            pixelLocal(cx+x, cy+y, r, g, b); pixelLocal(cx-x, cy+y, r, g, b);
            pixelLocal(cx+x, cy-y, r, g, b); pixelLocal(cx-x, cy-y, r, g, b);
            pixelLocal(cx+y, cy+x, r, g, b); pixelLocal(cx-y, cy+x, r, g, b);
            pixelLocal(cx+y, cy-x, r, g, b); pixelLocal(cx-y, cy-x, r, g, b);
            if (d < 0) d += 4*x + 6;
            else { d += 4*(x-y) + 10; y--; }
            x++;
        }
    }

    private void ellipseLocal(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        if (filled) {
            for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-rx, -cx); x <= Math.min(rx, pixelWidth - 1 - cx); x++) {
                    if ((long)x*x*ry*ry + (long)y*y*rx*rx <= (long)rx*rx*ry*ry) {
                        pixelLocal(cx+x, cy+y, r, g, b);
                    }
                }
            }
            return;
        }
        // The outline is a closed polygon of straight segments: at least 16, otherwise 4 per unit
        // of rx + ry. Example: rx = 10, ry = 5 gives 60 segments. It starts and ends at (cx + rx,
        // cy).
        int steps = Math.max(16, (rx + ry) * 4);
        int lastX = cx + rx, lastY = cy;
        for (int i = 1; i <= steps; i++) {
            double a = 2.0 * Math.PI * i / steps;
            int nextX = cx + (int) Math.round(Math.cos(a) * rx);
            int nextY = cy + (int) Math.round(Math.sin(a) * ry);
            lineLocal(lastX, lastY, nextX, nextY, r, g, b);
            lastX = nextX;
            lastY = nextY;
        }
    }

    private static String readCommandString(DataInputStream in) throws IOException {
        int len = in.readInt();
        // The length is checked before allocating, so a corrupt value cannot ask for a negative
        // array or more than 1,048,576 bytes.
        if (len < 0 || len > 1_048_576) throw new IOException("bad string len " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Stream layout: one unsigned op byte per command, then big-endian fields in the order the
     * queue methods write them. 0 is clear (r,g,b). 1 is fillRect and 2 is line (four ints, then
     * r,g,b). 3 is circle (cx, cy, radius, filled, r,g,b). 4 is ellipse (cx, cy, rx, ry, filled,
     * r,g,b). 5 is an RGB blit (x, y, w, h, length, bytes). 6 is text (x, y, r,g,b, font, size,
     * style, text). A fillRect takes 1+16+3 = 20 bytes. Readers and writers must change together.
     */
    private void applyCommandStreamToBackBuffer(byte[] commands) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(commands));
            // The input is an in-memory array, so available() is exactly the number of unread
            // bytes and the loop ends at the end of the stream.
            while (in.available() > 0) {
                int op = in.readUnsignedByte();
                if (op == 0) {
                    int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                    for (int i = 0; i < backBuffer.length; i += 3) {
                        backBuffer[i] = (byte) r;
                        backBuffer[i + 1] = (byte) g;
                        backBuffer[i + 2] = (byte) b;
                    }
                } else if (op == 1) {
                    fillRectLocal(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                } else if (op == 2) {
                    lineLocal(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                } else if (op == 3) {
                    int cx = in.readInt(), cy = in.readInt(), radius = in.readInt();
                    boolean filled = in.readBoolean();
                    circleLocal(cx, cy, radius, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), filled);
                } else if (op == 4) {
                    int cx = in.readInt(), cy = in.readInt(), rx = in.readInt(), ry = in.readInt();
                    boolean filled = in.readBoolean();
                    ellipseLocal(cx, cy, rx, ry, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), filled);
                } else if (op == 5) {
                    int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
                    int len = in.readInt();
                    byte[] rgb = new byte[len];
                    in.readFully(rgb);
                    blitRGBLocal(rgb, x, y, w, h);
                } else if (op == 6) {
                    int x = in.readInt(), y = in.readInt();
                    int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                    String fontName = readCommandString(in);
                    int fontSize = in.readInt();
                    String style = readCommandString(in);
                    String text = readCommandString(in);
                    DirectGPUFontRenderer.getRenderer(fontName, fontSize, style)
                        .renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b);
                } else {
                    // An unknown op ends parsing, and any commands after it are ignored without an
                    // error.
                    break;
                }
            }
        } catch (Exception e) {
            // A truncated command, or a string with a bad length, ends up here. Commands before it
            // are already in the back buffer. Setting the flag makes the next send a full pixel
            // frame instead of a command stream.
            pixelFallbackDirty = true;
            DirectGPUMod.warn("Display " + id + " server readback sync failed: " + e.getMessage());
        }
    }

    /**
     * The source is row-major with stride w. Pixels off the display or outside the clip are
     * skipped. Copying stops at the first pixel past the end of the data, because every later
     * index is larger.
     */
    private void blitRGBLocal(byte[] rgbData, int x, int y, int w, int h) {
        for (int py = 0; py < h; py++) {
            int dstY = y + py;
            if (dstY < 0 || dstY >= pixelHeight) continue;
            for (int px = 0; px < w; px++) {
                int dstX = x + px;
                if (dstX < 0 || dstX >= pixelWidth || isClipped(dstX, dstY)) continue;
                int srcIndex = (py * w + px) * 3;
                if (srcIndex + 2 >= rgbData.length) return;
                int dstIndex = (dstY * pixelWidth + dstX) * 3;
                backBuffer[dstIndex] = rgbData[srcIndex];
                backBuffer[dstIndex + 1] = rgbData[srcIndex + 1];
                backBuffer[dstIndex + 2] = rgbData[srcIndex + 2];
            }
        }
    }

    /**
     * Every queued draw goes through here. A successful write marks the stream for the next send.
     */
    private void queueCommand(Consumer<DataOutputStream> writer) {
        try {
            writer.accept(commandOut);
            commandStreamDirty = true;
            // The limit is checked after the write, so the stream can exceed it by one command
            // before the fallback rasterizes everything. Example: an 850,000-byte blit queued onto
            // 800,000 bytes of commands briefly makes the stream about 1.65 MB.
            if (commandStream.size() > MAX_COMMAND_STREAM_BYTES) {
                switchToPixelFallback();
            }
        } catch (Exception e) {
            // Any partly written command is still in the stream. switchToPixelFallback rasterizes
            // it, a parse error is caught there, and the next send is a pixel frame either way.
            switchToPixelFallback();
            DirectGPUMod.warn("Display " + id + " command stream write failed, using pixel fallback: " + e.getMessage());
        }
    }

    private byte[] takeCommandStream() {
        byte[] out = commandStream.toByteArray();
        commandStream.reset();
        commandStreamDirty = false;
        return out;
    }

    // Rasterize pending commands and send the next update as pixels instead of commands.
    private void switchToPixelFallback() {
        // Pending commands are rasterized and dropped before the flag is set. That way nothing
        // queued earlier is lost once later draws start writing the back buffer directly.
        if (commandStreamDirty) {
            applyCommandStreamToBackBuffer(commandStream.toByteArray());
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
                out.writeInt(x); out.writeInt(y); out.writeInt(w); out.writeInt(h);
                out.writeByte(clampColor(r)); out.writeByte(clampColor(g)); out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
        queueCommand(out -> {
            try {
                out.writeByte(2);
                out.writeInt(x1); out.writeInt(y1); out.writeInt(x2); out.writeInt(y2);
                out.writeByte(clampColor(r)); out.writeByte(clampColor(g)); out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueCircle(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        queueCommand(out -> {
            try {
                out.writeByte(3);
                out.writeInt(cx); out.writeInt(cy); out.writeInt(radius); out.writeBoolean(filled);
                out.writeByte(clampColor(r)); out.writeByte(clampColor(g)); out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    private void queueEllipse(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        queueCommand(out -> {
            try {
                out.writeByte(4);
                out.writeInt(cx); out.writeInt(cy); out.writeInt(rx); out.writeInt(ry); out.writeBoolean(filled);
                out.writeByte(clampColor(r)); out.writeByte(clampColor(g)); out.writeByte(clampColor(b));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }


    public void queueTextCommand(String text, int x, int y, int r, int g, int b, String fontName, int fontSize, String style) {
        // Null or empty text queues nothing.
        if (text == null || text.isEmpty()) return;
        // Text is cut to 65,536 UTF-16 chars. At most 3 UTF-8 bytes per char, that is 196,608
        // bytes, within the limit that readCommandString enforces.
        String safeText = text.length() > 65536 ? text.substring(0, 65536) : text;
        queueCommand(out -> {
            try {
                out.writeByte(6);
                out.writeInt(x); out.writeInt(y);
                out.writeByte(clampColor(r)); out.writeByte(clampColor(g)); out.writeByte(clampColor(b));
                writeString(out, fontName);
                // Font size is clamped to 1..256 before it is written, so the stream never carries
                // a zero or negative size.
                out.writeInt(Math.max(1, Math.min(256, fontSize)));
                writeString(out, style);
                writeString(out, safeText);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * Null or oversize data is not queued. The display switches to pixel fallback instead, so the
     * caller's raster path writes the data.
     */
    private void queueRGB(int x, int y, int w, int h, byte[] rgbData) {
        if (rgbData == null || rgbData.length > MAX_COMMAND_STREAM_BYTES) {
            switchToPixelFallback();
            return;
        }
        queueCommand(out -> {
            try {
                out.writeByte(5);
                out.writeInt(x); out.writeInt(y); out.writeInt(w); out.writeInt(h);
                out.writeInt(rgbData.length);
                out.write(rgbData);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /**
     * Mark this display as dirty (pixel buffer changed).
     * Triggers flush of pending updates with rate limiting and chunking.
     */
    public void markDirty() {
        this.dirty = true;
        this.needsUpdate = true;
        // Counts toward the 1,000-update batch limit. It is reset only after a send.
        pixelUpdatesSinceLastSend++;
        
        // Flush when the rate limit allows or enough updates have been batched
        if (shouldSendUpdate() || pixelUpdatesSinceLastSend >= BATCH_SIZE) {
            flushUpdates();
        } else {
            // Mark as pending instead of sending
            pendingUpdate = true;
        }
    }
    
    /**
     * Copy the back buffer to the client-visible buffer and send the update immediately.
     */
    public synchronized void swapBuffers() {
        // The visible buffer is refreshed and a send happens now, bypassing the 16 ms limit.
        flushPending3D();
        System.arraycopy(backBuffer, 0, pixels, 0, pixels.length);
        dirty = true;
        needsUpdate = true;
        hasFullUpdate = true;
        // Flush immediately, bypassing the rate limit
        flushUpdates(true);
    }

    public void flushUpdates() {
        flushUpdates(false);
    }

    public void flushUpdates(boolean immediate) {
        // Queued 3D output is flushed first, even when the rate limit then skips this call.
        flushPending3D();
        if (!pendingUpdate && !dirty && !immediate) {
            return;
        }

        // A non-immediate flush proceeds only if 16 ms have passed since the last send, or at
        // least 1,000 markDirty calls have piled up. A skipped call leaves pendingUpdate set, and
        // the update goes out on a later flushUpdates or markDirty call.
        if (!immediate && !shouldSendUpdate() && pixelUpdatesSinceLastSend < BATCH_SIZE) {
            return; // Rate limit - wait for next flush
        }

        try {
            // sendCompressedUpdate catches and logs its own exceptions, so the flags below are
            // reset even when the send failed partway.
            sendCompressedUpdate();
            lastUpdateTime = System.currentTimeMillis();
            pixelUpdatesSinceLastSend = 0;
            pendingUpdate = false;
            dirty = false;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to send pixel update: " + e.getMessage());
        }
    }
    
    /**
     * Send the queued draw commands, or compressed pixel updates (chunked if needed), to clients.
     */
    private void sendCompressedUpdate() {
        try {
            // Command path: taken when draws were queued and nothing forced a pixel frame. The
            // commands are rasterized into the back buffer before sending, so server readback and
            // any later pixel frame match what clients draw from the stream.
            if (commandStreamDirty && !pixelFallbackDirty) {
                byte[] commands = takeCommandStream();
                applyCommandStreamToBackBuffer(commands);
                if (commands.length > 0) {
                    // Singleplayer shortcut: no networking at all.
                    MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
                    // The singleplayer shortcut applies only when a callback is registered, this
                    // is the client distribution, and the server is the integrated one. With at
                    // most one player the network send is skipped. Otherwise execution continues
                    // to the normal packet send.
                    if (commandShortcircuit != null &&
                        FMLEnvironment.dist == Dist.CLIENT &&
                        ms != null && !ms.isDedicatedServer()) {
                        commandShortcircuit.accept(id, commands);
                        int playerCount = ms.getPlayerList() == null ? 0 : ms.getPlayerList().getPlayerCount();
                        if (playerCount <= 1) {
                            dirtyMinX = Integer.MAX_VALUE; dirtyMinY = Integer.MAX_VALUE;
                            dirtyMaxX = Integer.MIN_VALUE; dirtyMaxY = Integer.MIN_VALUE;
                            hasFullUpdate = false;
                            return;
                        }
                    }
                    sendToNearby(new DrawCommandListPacket(id, commands));
                    dirtyMinX = Integer.MAX_VALUE;
                    dirtyMinY = Integer.MAX_VALUE;
                    dirtyMaxX = Integer.MIN_VALUE;
                    dirtyMaxY = Integer.MIN_VALUE;
                    hasFullUpdate = false;
                    return;
                }
            }

            // Pixel path: queued commands are dropped here. They are already in the back buffer,
            // either through the fallback switch or because the raster paths wrote them directly.
            // The full frame built below supersedes them.
            commandStream.reset();
            commandStreamDirty = false;
            pixelFallbackDirty = false;

            // Copy back-buffer to client-visible buffer for the pixel fallback.
            System.arraycopy(backBuffer, 0, pixels, 0, Math.min(backBuffer.length, pixels.length));

            // A copy is sent, so later drawing cannot change bytes that a packet or the shortcut
            // callback still holds.
            byte[] pixelsCopy = getPixelsCopy();

            // Singleplayer shortcut: no networking at all.
            MinecraftServer ms = ServerLifecycleHooks.getCurrentServer();
            if (pixelShortcircuit != null &&
                FMLEnvironment.dist == Dist.CLIENT &&
                ms != null && !ms.isDedicatedServer()) {
                pixelShortcircuit.accept(id, pixelsCopy);
                int playerCount = ms.getPlayerList() == null ? 0 : ms.getPlayerList().getPlayerCount();
                if (playerCount <= 1) {
                    dirtyMinX = Integer.MAX_VALUE;
                    dirtyMinY = Integer.MAX_VALUE;
                    dirtyMaxX = Integer.MIN_VALUE;
                    dirtyMaxY = Integer.MIN_VALUE;
                    hasFullUpdate = false;
                    return;
                }
            }

            byte[] compressed = compressPixels(pixelsCopy);

            // A compressed payload of up to 900,000 bytes goes out as one packet. Larger payloads
            // are split into chunks of 850,000 bytes. Example: 1,900,000 bytes becomes three
            // chunks of 850,000, 850,000 and 200,000.
            if (compressed.length > MAX_PACKET_SIZE) {
                // Too large for single packet - split into chunks
                sendChunkedUpdate(compressed, pixelsCopy.length);
            } else {
                // Send as single packet
                sendToNearby(new UpdatePixelsPacket(id, compressed, true, pixelsCopy.length));
            }

            // Clear dirty region tracking
            dirtyMinX = Integer.MAX_VALUE;
            dirtyMinY = Integer.MAX_VALUE;
            dirtyMaxX = Integer.MIN_VALUE;
            dirtyMaxY = Integer.MIN_VALUE;
            hasFullUpdate = false;

        } catch (Exception e) {
            DirectGPUMod.error("Failed to send compressed update: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendToNearby(Object packet) {
        // Packets go only to players tracking the chunk that holds the anchor block, not to every
        // chunk the display spans.
        if (serverLevel != null) {
            // Send to the players tracking the chunk that contains the display anchor.
            DirectGPUNetwork.sendToTrackingChunk(serverLevel, serverLevel.getChunkAt(new BlockPos(x, y, z)), packet);
        } else {
            DirectGPUNetwork.sendToAllPlayers(packet);
        }
    }
    
    /**
     * Send update as multiple chunks (for large displays)
     */
    private void sendChunkedUpdate(byte[] data, int originalSize) {
        // Ceiling division. Every chunk carries its index, the chunk count and the uncompressed
        // size.
        int totalChunks = (int) Math.ceil(data.length / (double) CHUNK_SIZE);
        
        for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
            int offset = chunkIndex * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            
            // Create packet with chunk metadata
            sendToNearby(new UpdatePixelsChunkPacket(id, chunk, chunkIndex, totalChunks, originalSize));
        }
    }
    
    /**
     * Extract region from pixel array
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
     * Mark as clean
     */
    public void markClean() {
        this.dirty = false;
        this.needsUpdate = false;  // Reset update flag
    }
    
    /**
     * Alias for markClean()
     */
    public void setClean() {
        this.dirty = false;
        this.needsUpdate = false;  // Reset update flag
    }
    
    /**
     * Set clipping region for window rendering
     */
    public void setClipRegion(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
        // Applies to every later draw until clearClipRegion is called.
        this.clippingEnabled = true;
    }
    
    /**
     * Clear clipping region
     */
    public void clearClipRegion() {
        this.clippingEnabled = false;
    }
    
    /**
     * Check if pixel is outside the clipping region
     */
    private boolean isClipped(int x, int y) {
        if (!clippingEnabled) return false;
        // Half-open rectangle: clipX lies inside the region and clipX + clipW does not. A width or
        // height of 0 or less clips every pixel.
        return x < clipX || x >= clipX + clipW || y < clipY || y >= clipY + clipH;
    }
    
    /**
     * Add mouse/touch event to queue
     */
    public void addMouseEvent(String eventType, int pixelX, int pixelY, int button) {
        // Prevent memory leak - limit queue size
        if (mouseEventQueue.size() >= MAX_EVENT_QUEUE) {
            // Once 100 events are queued, the oldest is dropped. The size check and the poll are
            // separate steps, so concurrent adds can briefly push the queue past 100.
            mouseEventQueue.poll(); // Remove oldest event
        }
        
        Map<String, Object> event = new HashMap<>();
        event.put("type", eventType);
        event.put("x", pixelX);
        event.put("y", pixelY);
        event.put("button", button);
        // Milliseconds since the epoch.
        event.put("timestamp", System.currentTimeMillis());
        mouseEventQueue.offer(event);
    }
    
    /**
     * Get next mouse event from queue
     */
    public Map<String, Object> pollMouseEvent() {
        return mouseEventQueue.poll();
    }
    
    /**
     * Check if mouse events are available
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
    
    /**
     * Add keyboard event to queue
     */
    public void addKeyboardEvent(String eventType, int keyCode, String keyName) {
        // Prevent memory leak - limit queue size
        if (keyboardEventQueue.size() >= MAX_EVENT_QUEUE) {
            keyboardEventQueue.poll(); // Remove oldest event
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
     */
    public Map<String, Object> pollKeyboardEvent() {
        return keyboardEventQueue.poll();
    }
    
    /**
     * Check if keyboard events are available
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
     * Set a pixel to the given RGB color and mark its region dirty.
     * Does not send an update by itself.
     * 
     * @param px X coordinate in pixels
     * @param py Y coordinate in pixels
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    public synchronized void setPixel(int px, int py, int r, int g, int b) {
        // Out-of-range pixels are logged and dropped without queueing anything. Clipped pixels are
        // dropped silently.
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) {
            DirectGPUMod.warn("Display " + id + " setPixel OUT OF BOUNDS: (" + px + "," + py + ") size is " + pixelWidth + "x" + pixelHeight);
            return;
        }

        // Clipping: if a region is set, only plot if (px,py) is inside it.
        if (isClipped(px, py)) return;

        flushPending3D();
        // Queued as a 1 x 1 fillRect of 20 bytes. On the fast path the back buffer is not touched
        // here; it catches up when the stream is applied.
        queueFillRect(px, py, 1, 1, r, g, b);
        if (canUseClientCommandFastPath()) {
            markDirtyRegion(px, py);
            return;
        }

        // Queued commands are written into the back buffer before the direct write below, so the
        // buffer holds everything drawn before this pixel.
        syncBackBufferForServerReadback();
        
        // 3-byte RGB buffer
        int index = (py * pixelWidth + px) * 3;
        backBuffer[index] = (byte) r;
        backBuffer[index + 1] = (byte) g;
        backBuffer[index + 2] = (byte) b;

        
        // Mark this pixel as dirty
        markDirtyRegion(px, py);
    }
    
    /**
     * Set a pixel and immediately mark dirty (for external callers who want immediate update)
     */
    public synchronized void setPixelAndMark(int px, int py, int r, int g, int b) {
        // The fallback switch comes first, so this pixel is written straight into the back buffer
        // and goes out in a pixel frame. markDirty then flushes if the rate limit allows.
        switchToPixelFallback();
        setPixel(px, py, r, g, b);
        markDirty();
    }
    
    /**
     * Set pixel with alpha blending (for window renderer)
     */
    public synchronized void setPixelAlpha(int px, int py, int r, int g, int b, int alpha) {
        // Pixel fallback is forced first because blending reads the current back-buffer color, and
        // that color must include every queued command.
        switchToPixelFallback();
        if (px < 0 || px >= pixelWidth || py < 0 || py >= pixelHeight) return;
        if (isClipped(px, py)) return;
        
        int index = (py * pixelWidth + px) * 3;
        
        if (alpha >= 255) {
            // Fully opaque - just set
            backBuffer[index] = (byte) r;
            backBuffer[index + 1] = (byte) g;
            backBuffer[index + 2] = (byte) b;
        } else if (alpha > 0) {
            // Alpha blend: result = src * alpha + dst * (1 - alpha)
            int bgR = backBuffer[index] & 0xFF;
            int bgG = backBuffer[index + 1] & 0xFF;
            int bgB = backBuffer[index + 2] & 0xFF;
            
            // Example: r = 255 at alpha 128 over 0 gives 255·128/255 = 128. An alpha of 0 or less
            // leaves the pixel unchanged but still grows the dirty box.
            backBuffer[index] = (byte) ((r * alpha + bgR * (255 - alpha)) / 255);
            backBuffer[index + 1] = (byte) ((g * alpha + bgG * (255 - alpha)) / 255);
            backBuffer[index + 2] = (byte) ((b * alpha + bgB * (255 - alpha)) / 255);
        }
        
        markDirtyRegion(px, py);
    }

    
    /**
     * Get a pixel's RGB color as [r, g, b]
     */
    public synchronized int[] getPixel(int px, int py) {
        // Reads the back buffer after applying queued commands, so it reflects drawing that has
        // not been sent yet. Off-display coordinates return black rather than throwing.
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
     * Clear entire display to given color.
     */
    public synchronized void clear(int r, int g, int b) {
        // Pending 3D is discarded rather than flushed, because the clear would cover it.
        discardPending3D();
        queueClear(r, g, b);
        if (canUseClientCommandFastPath()) {
            // On the fast path the whole clear travels as one 4-byte command instead of a full
            // frame.
            hasFullUpdate = false;
            return;
        }

        syncBackBufferForServerReadback();
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < backBuffer.length; i += 3) {
            backBuffer[i] = rb;
            backBuffer[i + 1] = gb;
            backBuffer[i + 2] = bb;
        }
        hasFullUpdate = true;
    }
    
    /**
     * Fill a rectangle with given color.
     * @param x X coordinate
     * @param y Y coordinate
     * @param w Width
     * @param h Height
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    public synchronized void fillRect(int x, int y, int w, int h, int r, int g, int b) {
        flushPending3D();
        if (w <= 0 || h <= 0) return;

        // Queued with the caller's raw coordinates. fillRectLocal clamps them when the command is
        // applied.
        queueFillRect(x, y, w, h, r, g, b);

        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        int x1 = Math.min(pixelWidth, x + w);
        int y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;

        if (canUseClientCommandFastPath()) {
            // The dirty box gets the clamped corners. x1 and y1 are exclusive, hence the -1.
            // Example: x = 150, w = 40 on a 164-wide display gives columns 150..163.
            markDirtyRegion(x0, y0);
            markDirtyRegion(x1 - 1, y1 - 1);
            return;
        }

        syncBackBufferForServerReadback();
        if (clippingEnabled) {
            x0 = Math.max(x0, clipX);
            y0 = Math.max(y0, clipY);
            x1 = Math.min(x1, clipX + clipW);
            y1 = Math.min(y1, clipY + clipH);
            if (x0 >= x1 || y0 >= y1) return;
        }

        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < bytesPerRow; i += 3) { row[i] = rb; row[i+1] = gb; row[i+2] = bb; }

        for (int py = y0; py < y1; py++) {
            int index = (py * pixelWidth + x0) * 3;
            System.arraycopy(row, 0, backBuffer, index, bytesPerRow);
        }

        markDirtyRegion(x0, y0);
        markDirtyRegion(x1 - 1, y1 - 1);
    }
    
    /**
     * Draw a line using Bresenham's algorithm.
     * @param x1 Start X
     * @param y1 Start Y
     * @param x2 End X
     * @param y2 End Y
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    public synchronized void drawLine(int x1, int y1, int x2, int y2, int r, int g, int b) {
        flushPending3D();
        queueLine(x1, y1, x2, y2, r, g, b);

        if (canUseClientCommandFastPath()) {
            // The fast path marks the endpoints' bounding box, clamped to the display. Example:
            // (-50,10) to (30,400) on 164 x 164 marks (0,10) to (30,163).
            markDirtyRegion(Math.max(0, Math.min(x1, x2)), Math.max(0, Math.min(y1, y2)));
            markDirtyRegion(Math.min(pixelWidth - 1, Math.max(x1, x2)), Math.min(pixelHeight - 1, Math.max(y1, y2)));
            return;
        }
        syncBackBufferForServerReadback();
        long dx = Math.abs((long) x2 - x1);
        long dy = Math.abs((long) y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        long[] start = lineStartOnDisplay(x1, y1, x2, y2, pixelWidth, pixelHeight);
        x1 = (int) start[0];
        y1 = (int) start[1];
        long err = start[2];
        
        while (true) {
            // Only plot and mark pixels that are on screen and inside the clip rect.
            if (x1 >= 0 && x1 < pixelWidth && y1 >= 0 && y1 < pixelHeight && !isClipped(x1, y1)) {
                int index = (y1 * pixelWidth + x1) * 3;
                backBuffer[index] = (byte) r;
                backBuffer[index + 1] = (byte) g;
                backBuffer[index + 2] = (byte) b;
                markDirtyRegion(x1, y1);
            }
            
            // Same exit rule as lineLocal. Combined with lineStartOnDisplay it bounds the loop for
            // lines whose endpoints lie far off the display.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) break;
            long e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }
    
    /**
     * Draw multiple polylines (connected line segments).
     * Each consecutive point pair in the list is connected by a line.
     * @param points List of [x, y] coordinate pairs
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    public synchronized void drawPolylines(List<?> points, int r, int g, int b) {
        if (points == null || points.size() < 2) {
            DirectGPUMod.warn("drawPolylines requires at least 2 points");
            return;
        }
        
        // Points are connected pairwise. An entry that is not a list, or has fewer than two
        // elements, skips both segments touching it. Non-numeric coordinates throw
        // ClassCastException. Each segment becomes its own line command.
        for (int i = 0; i < points.size() - 1; i++) {
            Object p1 = points.get(i);
            Object p2 = points.get(i + 1);
            
            if (!(p1 instanceof List) || !(p2 instanceof List)) continue;
            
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
     * Draw a closed polygon (connected line segments that loop back to start).
     * @param points List of [x, y] coordinate pairs
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    public synchronized void drawPolygon(List<?> points, int r, int g, int b) {
        if (points == null || points.size() < 3) {
            DirectGPUMod.warn("drawPolygon requires at least 3 points");
            return;
        }
        
        // Draw the polylines
        drawPolylines(points, r, g, b);
        
        // Close the polygon by connecting last point to first
        Object first = points.get(0);
        Object last = points.get(points.size() - 1);
        
        // The closing segment runs from the last point back to the first. It is skipped if either
        // point is malformed.
        if (!(first instanceof List) || !(last instanceof List)) return;
        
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
     * Draw a circle outline or filled circle.
     * @param cx Center X
     * @param cy Center Y
     * @param radius Radius
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, draw filled circle; if false, draw outline
     */
    public synchronized void drawCircle(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        flushPending3D();
        if (canUseClientCommandFastPath()) {
            if (filled) {
                // Fast-path filled circle: one horizontal span per on-screen row instead of one
                // command per pixel. Example: radius 5 at row y = 3 gives halfWidth floor(√16) =
                // 4, a 9-pixel span from cx - 4. A radius-100 circle costs at most 201 × 20 bytes.
                for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
                    int halfWidth = (int) Math.floor(Math.sqrt((double) radius * radius - (double) y * y));
                    if (halfWidth >= 0) {
                        queueFillRect(cx - halfWidth, cy + y, halfWidth * 2 + 1, 1, r, g, b);
                    }
                }
            } else {
                int x = 0, y = radius, d = 3 - 2 * radius;
                while (x <= y) {
                    // Each step queues eight 1 x 1 fills.
                    queueCirclePoints(cx, cy, x, y, r, g, b);
                    if (d < 0) d = d + 4 * x + 6;
                    else { d = d + 4 * (x - y) + 10; y--; }
                    x++;
                }
            }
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
    
    /**
     * Internal: Draw circle outline using Bresenham algorithm.
     */
    private void drawCircleOutline(int cx, int cy, int radius, int r, int g, int b) {
        int x = 0, y = radius, d = 3 - 2 * radius;
        
        while (x <= y) {
            drawCirclePoints(cx, cy, x, y, r, g, b);
            if (d < 0) d = d + 4 * x + 6;
            else { d = d + 4 * (x - y) + 10; y--; }
            x++;
        }
    }
    
    /**
     * Internal: Draw filled circle by scanning lines.
     */
    private void drawFilledCircle(int cx, int cy, int radius, int r, int g, int b) {
        for (int y = Math.max(-radius, -cy); y <= Math.min(radius, pixelHeight - 1 - cy); y++) {
            for (int x = Math.max(-radius, -cx); x <= Math.min(radius, pixelWidth - 1 - cx); x++) {
                if ((long) x * x + (long) y * y <= (long) radius * radius) {
                    setPixel(cx + x, cy + y, r, g, b);
                }
            }
        }
    }
    
    /**
     * Internal: Draw circle points using 8-way symmetry.
     */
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
     * Draw an ellipse outline or filled ellipse.
     * @param cx Center X
     * @param cy Center Y
     * @param rx Radius X
     * @param ry Radius Y
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, draw filled ellipse; if false, draw outline
     */
    public synchronized void drawEllipse(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        flushPending3D();
        if (canUseClientCommandFastPath()) {
            if (filled) {
                for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                    // Half-width from the ellipse equation, rx·√(1 − y²/ry²). Example: rx = 10, ry
                    // = 5, y = 3 gives 10·0.8 = 8, a 17-pixel span.
                    int halfWidth = (int) Math.floor(rx * Math.sqrt(Math.max(0.0, 1.0 - (double) y * y / ((double) ry * ry))));
                    if (halfWidth >= 0) {
                        queueFillRect(cx - halfWidth, cy + y, halfWidth * 2 + 1, 1, r, g, b);
                    }
                }
            } else {
                int x = 0, y = ry, rx2 = rx*rx, ry2 = ry*ry;
                // Midpoint ellipse. Region 1 steps in x while 2·ry²·x is below 2·rx²·y, that is,
                // while the slope is shallower than 45°. Only four-way symmetry is used, because
                // an ellipse has no diagonal symmetry.
                int px = 0, py = 2*rx2*y, p = (int)(ry2 - rx2*ry + 0.25*rx2);
                while (px < py) {
                    queueEllipsePoints(cx, cy, x, y, r, g, b);
                    x++; px += 2*ry2;
                    if (p < 0) p += ry2 + px;
                    else { y--; py -= 2*rx2; p += ry2 + px - py; }
                }
                // Decision value re-seeded at (x + 0.5, y - 1) for region 2, which steps in y down
                // to the axis.
                p = (int)(ry2*(x+0.5)*(x+0.5) + (double)rx2*(y-1)*(y-1) - (double)rx2*ry2);
                while (y >= 0) {
                    queueEllipsePoints(cx, cy, x, y, r, g, b);
                    y--; py -= 2*rx2;
                    if (p > 0) p += rx2 - py;
                    else { x++; px += 2*ry2; p += rx2 - py + px; }
                }
            }
            markDirtyRegion(Math.max(0, cx - rx), Math.max(0, cy - ry));
            markDirtyRegion(Math.min(pixelWidth - 1, cx + rx), Math.min(pixelHeight - 1, cy + ry));
            return;
        }
        syncBackBufferForServerReadback();
        if (filled) {
            // Filled ellipse: scan lines
            for (int y = Math.max(-ry, -cy); y <= Math.min(ry, pixelHeight - 1 - cy); y++) {
                for (int x = Math.max(-rx, -cx); x <= Math.min(rx, pixelWidth - 1 - cx); x++) {
                    if ((long) x * x * ry * ry + (long) y * y * rx * rx <= (long) rx * rx * ry * ry) {
                        setPixel(cx + x, cy + y, r, g, b);
                    }
                }
            }
        } else {
            // Ellipse outline using the midpoint algorithm
            int x = 0, y = ry, rx2 = rx * rx, ry2 = ry * ry;
            int px = 0, py = 2 * rx2 * y;
            // Same midpoint scheme as the fast path, written through setPixel.
            int p = (int) (ry2 - rx2 * ry + 0.25 * rx2);
            
            while (px < py) {
                setPixel(cx + x, cy + y, r, g, b);
                setPixel(cx - x, cy + y, r, g, b);
                setPixel(cx + x, cy - y, r, g, b);
                setPixel(cx - x, cy - y, r, g, b);
                
                x++;
                px += 2 * ry2;
                if (p < 0) {
                    p += ry2 + px;
                } else {
                    y--;
                    py -= 2 * rx2;
                    p += ry2 + px - py;
                }
            }
            
            p = (int) (ry2 * (x + 0.5) * (x + 0.5) + (double) rx2 * (y - 1) * (y - 1) - (double) rx2 * ry2);
            while (y >= 0) {
                setPixel(cx + x, cy + y, r, g, b);
                setPixel(cx - x, cy + y, r, g, b);
                setPixel(cx + x, cy - y, r, g, b);
                setPixel(cx - x, cy - y, r, g, b);
                
                y--;
                py -= 2 * rx2;
                if (p > 0) {
                    p += rx2 - py;
                } else {
                    x++;
                    px += 2 * ry2;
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
     * Set multiple pixels from a list of [x, y, r, g, b] tuples.
     * @param pixelData List of lists: [[x, y, r, g, b], ...]
     */
    public synchronized void setPixels(List<?> pixelData) {
        // Pixel fallback comes first, so each setPixel writes straight into the back buffer.
        // Entries that are not lists with at least five elements are skipped.
        switchToPixelFallback();
        for (Object obj : pixelData) {
            if (!(obj instanceof List)) continue;
            List<?> pixel = (List<?>) obj;
            if (pixel.size() < 5) continue;
            
            int x = ((Number) pixel.get(0)).intValue();
            int y = ((Number) pixel.get(1)).intValue();
            int r = ((Number) pixel.get(2)).intValue();
            int g = ((Number) pixel.get(3)).intValue();
            int b = ((Number) pixel.get(4)).intValue();
            
            setPixel(x, y, r, g, b);
        }
    }
    
    /**
     * Write a decoded RGB region into both the back buffer and the visible buffer
     * without queueing commands or marking the display dirty.
     */
    public synchronized void applyDecodedRegionSilently(byte[] rgbData, int x, int y, int w, int h) {
        // Nothing is queued, clipped or marked dirty; both buffers receive the region. Null data
        // or a non-positive size does nothing. Source pixels past the end of rgbData are skipped.
        if (rgbData == null || w <= 0 || h <= 0) return;
        syncBackBufferForServerReadback();
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int srcIndex = (py * w + px) * 3;
                if (srcIndex + 2 >= rgbData.length) continue;
                int dstX = x + px;
                int dstY = y + py;
                if (dstX < 0 || dstX >= pixelWidth || dstY < 0 || dstY >= pixelHeight) continue;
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

    /**
     * Fast drawing from RGB pixel buffer.
     * @param rgbData 3-byte RGB data (R, G, B per pixel)
     * @param x X offset in pixels
     * @param y Y offset in pixels
     * @param w Width in pixels
     * @param h Height in pixels
     */
    public synchronized void drawPixelBuffer(byte[] rgbData, int x, int y, int w, int h) {
        flushPending3D();
        queueRGB(x, y, w, h, rgbData);
        // The fast path is taken only when queueRGB actually queued the data. Null or oversize
        // data has already forced pixel fallback and goes through the raster loop below.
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
        
        // Source stride is w. Data shorter than w·h·3 leaves the remaining pixels untouched.
        // Example: w = 2, h = 2 needs 12 bytes.
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int srcIndex = (py * w + px) * 3;
                if (srcIndex + 2 < rgbData.length) {
                    int dstX = x + px;
                    int dstY = y + py;
                    
                    if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                        // Respect the active clip rect exactly as setPixel does
                        if (isClipped(dstX, dstY)) continue;
                        int dstIndex = (dstY * pixelWidth + dstX) * 3;
                        
                        // Copy RGB
                        backBuffer[dstIndex] = rgbData[srcIndex];
                        backBuffer[dstIndex + 1] = rgbData[srcIndex + 1];
                        backBuffer[dstIndex + 2] = rgbData[srcIndex + 2];
                        
                        // Mark dirty region
                        markDirtyRegion(dstX, dstY);
                    }
                }
            }
        }
        
    }
    
    /**
     * Load image from a Map or List structure.
     * Supports formats:
     * {["width"]=w, ["height"]=h, ["pixels"]={[1]={[1]={r,g,b}, [2]={r,g,b}, ...}, [2]={...}, ...}}
     * {["width"]=w, ["height"]=h, ["pixels"]={{{r,g,b}, {r,g,b}, ...}, ...}}  -- nested list of rows
     * {["width"]=w, ["height"]=h, ["pixels"]={r, g, b, r, g, b, ...}}  -- flat format
     */
    public synchronized void loadImageFromDict(Map<?, ?> imageData) throws Exception {
        Object widthObj = imageData.get("width");
        Object heightObj = imageData.get("height");
        Object pixelsObj = imageData.get("pixels");
        
        if (widthObj == null || heightObj == null || pixelsObj == null) {
            throw new Exception("Image data must contain 'width', 'height', and 'pixels' fields");
        }
        
        int imgWidth = ((Number) widthObj).intValue();
        int imgHeight = ((Number) heightObj).intValue();
        
        DirectGPUMod.log("Loading image: " + imgWidth + "x" + imgHeight);
        // Pixel fallback lets the loaders write the back buffer directly, and the image goes out
        // as a pixel frame. Nothing here sends, so the caller still has to mark the display dirty.
        switchToPixelFallback();
        
        // Try to parse pixels as Map first (standard Lua format)
        if (pixelsObj instanceof Map) {
            loadFromMap((Map<?, ?>) pixelsObj, imgWidth, imgHeight);
        } else if (pixelsObj instanceof List) {
            List<?> pixelsList = (List<?>) pixelsObj;
            
            if (pixelsList.isEmpty()) {
                throw new Exception("'pixels' list is empty");
            }
            
            Object firstElement = pixelsList.get(0);
            
            // The format is chosen from the first element only.
            if (firstElement instanceof List || firstElement instanceof Map) {
                // Nested format: list of rows, each row is a list of [r, g, b]
                loadNestedFormat(pixelsList, imgWidth, imgHeight);
            } else {
                // Flat format: single continuous array [r, g, b, r, g, b, ...]
                loadFlatFormat(pixelsList, imgWidth, imgHeight);
            }
        } else {
            throw new Exception("'pixels' must be a list or map, got: " + pixelsObj.getClass().getName());
        }
        
        hasFullUpdate = true;
    }
    
    /**
     * Load pixels from Lua Map format (tables with 1-indexed keys)
     */
    private void loadFromMap(Map<?, ?> pixelsMap, int imgWidth, int imgHeight) throws Exception {
        // Clear display first
        clear(0, 0, 0);
        
        // Stretch to the full display size
        int scaledWidth = pixelWidth;
        int scaledHeight = pixelHeight;
        int offsetX = 0, offsetY = 0;
        
        // Lua tables use 1-indexed keys
        for (int srcY = 0; srcY < imgHeight; srcY++) {
            // Get row (Lua uses 1-indexed keys: 1, 2, 3, ...)
            Object rowObj = pixelsMap.get((double)(srcY + 1));
            // Keys are tried as Double first, because Lua numbers arrive as doubles, then as
            // Integer. Missing rows or pixels stay black from the clear.
            if (rowObj == null) rowObj = pixelsMap.get(srcY + 1);
            if (rowObj == null) continue;
            
            Map<?, ?> row = null;
            if (rowObj instanceof Map) {
                row = (Map<?, ?>) rowObj;
            } else {
                continue; // Not a valid row
            }
            
            for (int srcX = 0; srcX < imgWidth; srcX++) {
                // Lua uses 1-indexed keys
                Object pixelObj = row.get((double)(srcX + 1));
                if (pixelObj == null) pixelObj = row.get(srcX + 1);
                if (pixelObj == null) continue;
                
                int r = 0, g = 0, b = 0;
                
                // Pixel can be Map {1=r, 2=g, 3=b} or List [r, g, b]
                if (pixelObj instanceof Map) {
                    Map<?, ?> pixel = (Map<?, ?>) pixelObj;
                    // Map-form pixels are read only with the Double keys 1.0, 2.0 and 3.0.
                    r = ((Number) pixel.get(1.0)).intValue();
                    g = ((Number) pixel.get(2.0)).intValue();
                    b = ((Number) pixel.get(3.0)).intValue();
                } else if (pixelObj instanceof List) {
                    List<?> pixel = (List<?>) pixelObj;
                    if (pixel.size() >= 3) {
                        r = ((Number) pixel.get(0)).intValue();
                        g = ((Number) pixel.get(1)).intValue();
                        b = ((Number) pixel.get(2)).intValue();
                    }
                }
                
                // Scale to display size
                int dstX = offsetX + (srcX * scaledWidth / imgWidth);
                // The Map format stretches to the full display without keeping the aspect ratio.
                // Example: on a 164-wide display, column 50 of a 100-wide image lands at
                // 50·164/100 = 82.
                int dstY = offsetY + (srcY * scaledHeight / imgHeight);
                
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
     * Load pixels from nested format: a list of rows, each a list or map of [r,g,b]
     */
    private void loadNestedFormat(List<?> pixelsList, int imgWidth, int imgHeight) throws Exception {
        clear(0, 0, 0);
        
        // Calculate aspect ratios for scaling  
        double imgAspect = (double) imgWidth / imgHeight;
        double displayAspect = (double) pixelWidth / pixelHeight;
        
        int scaledWidth = pixelWidth;
        int scaledHeight = pixelHeight;
        int offsetX = 0, offsetY = 0;
        
        // Fits the image inside the display, keeping its aspect ratio, and centers it. Example:
        // 200 x 100 onto 164 x 164 gives scaledHeight 82 and offsetY 41, so source row 50 lands on
        // 41 + 50·82/100 = 82.
        if (imgAspect > displayAspect) {
            scaledWidth = pixelWidth;
            scaledHeight = (int) (pixelWidth / imgAspect);
            offsetY = (pixelHeight - scaledHeight) / 2;
        } else {
            scaledHeight = pixelHeight;
            scaledWidth = (int) (pixelHeight * imgAspect);
            offsetX = (pixelWidth - scaledWidth) / 2;
        }
        
        for (int srcY = 0; srcY < imgHeight && srcY < pixelsList.size(); srcY++) {
            Object rowObj = pixelsList.get(srcY);
            if (rowObj == null) continue;
            
            // Handle both List and Map for row
            if (rowObj instanceof List) {
                List<?> row = (List<?>) rowObj;
                for (int srcX = 0; srcX < imgWidth && srcX < row.size(); srcX++) {
                    Object pixelObj = row.get(srcX);
                    if (!(pixelObj instanceof List)) continue;
                    
                    List<?> pixel = (List<?>) pixelObj;
                    if (pixel.size() < 3) continue;
                    
                    int r = ((Number) pixel.get(0)).intValue();
                    int g = ((Number) pixel.get(1)).intValue();
                    int b = ((Number) pixel.get(2)).intValue();
                    
                    int dstX = offsetX + (srcX * scaledWidth / imgWidth);
                    int dstY = offsetY + (srcY * scaledHeight / imgHeight);
                    
                    if (dstX >= 0 && dstX < pixelWidth && dstY >= 0 && dstY < pixelHeight) {
                        int index = (dstY * pixelWidth + dstX) * 3;
                        backBuffer[index] = (byte) r;
                        backBuffer[index + 1] = (byte) g;
                        backBuffer[index + 2] = (byte) b;
                    }
                }
            } else if (rowObj instanceof Map) {
                // Lua table with numeric keys (1-indexed)
                Map<?, ?> row = (Map<?, ?>) rowObj;
                for (int srcX = 0; srcX < imgWidth; srcX++) {
                    // Try Double key first (Lua numbers become Doubles), then Integer
                    Object pixelObj = row.get((double)(srcX + 1));  // 1-indexed
                    if (pixelObj == null) pixelObj = row.get(srcX + 1);  // try Integer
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
                    
                    int dstX = offsetX + (srcX * scaledWidth / imgWidth);
                    int dstY = offsetY + (srcY * scaledHeight / imgHeight);
                    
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
     * Load pixels from flat format: [r, g, b, r, g, b, ...]
     */
    private void loadFlatFormat(List<?> pixelsList, int imgWidth, int imgHeight) throws Exception {
        clear(0, 0, 0);
        
        int expectedSize = imgWidth * imgHeight * 3;
        
        DirectGPUMod.log("Flat format validation: expected " + expectedSize + " elements, got " + pixelsList.size());
        
        // Requires at least w·h·3 elements. Only the first element's type is checked, so a later
        // non-number throws ClassCastException.
        if (pixelsList.size() < expectedSize) {
            throw new Exception("Flat pixel array too small: expected at least " + expectedSize + 
                               ", got " + pixelsList.size());
        }
        
        // Check first element to ensure it's a number
        Object testElement = pixelsList.get(0);
        if (!(testElement instanceof Number)) {
            throw new Exception("Flat format expects numbers, got: " + testElement.getClass().getName());
        }
        
        // Calculate aspect ratios for scaling
        double imgAspect = (double) imgWidth / imgHeight;
        double displayAspect = (double) pixelWidth / pixelHeight;
        
        int scaledWidth = pixelWidth;
        int scaledHeight = pixelHeight;
        int offsetX = 0, offsetY = 0;
        
        if (imgAspect > displayAspect) {
            scaledWidth = pixelWidth;
            scaledHeight = (int) (pixelWidth / imgAspect);
            offsetY = (pixelHeight - scaledHeight) / 2;
        } else {
            scaledHeight = pixelHeight;
            scaledWidth = (int) (pixelHeight * imgAspect);
            offsetX = (pixelWidth - scaledWidth) / 2;
        }
        
        for (int srcY = 0; srcY < imgHeight; srcY++) {
            for (int srcX = 0; srcX < imgWidth; srcX++) {
                int srcIndex = (srcY * imgWidth + srcX) * 3;
                if (srcIndex + 2 >= pixelsList.size()) {
                    DirectGPUMod.warn("Pixel index out of bounds at (" + srcX + "," + srcY + "): " + srcIndex);
                    continue;
                }
                
                int r = ((Number) pixelsList.get(srcIndex)).intValue();
                int g = ((Number) pixelsList.get(srcIndex + 1)).intValue();
                int b = ((Number) pixelsList.get(srcIndex + 2)).intValue();
                
                int dstX = offsetX + (srcX * scaledWidth / imgWidth);
                int dstY = offsetY + (srcY * scaledHeight / imgHeight);
                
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
    
    // ====== Rotation Methods ======
    
    /**
     * Get current pitch (X-axis rotation in degrees).
     * @return Pitch angle (-90 to 90)
     */
    public float getPitch() {
        return pitch;
    }
    
    /**
     * Get current yaw (Y-axis rotation in degrees).
     * @return Yaw angle (0 to 360)
     */
    public float getYaw() {
        return yaw;
    }
    
    /**
     * Set pitch (X-axis rotation in degrees).
     * Tilts the display forward/backward.
     * @param pitch Angle in degrees (-90 to 90)
     */
    public synchronized void setPitch(float pitch) {
        // Clamped, so 120 becomes 90.
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " pitch set to " + this.pitch + " degrees");
    }
    
    /**
     * Set yaw (Y-axis rotation in degrees).
     * Rotates the display left/right.
     * @param yaw Angle in degrees (0 to 360)
     */
    public synchronized void setYaw(float yaw) {
        // Java % keeps the sign of the dividend, so negative results are lifted: -30 becomes 330,
        // and 725 becomes 5.
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " yaw set to " + this.yaw + " degrees");
    }
    
    /**
     * Set both pitch and yaw at once.
     * @param pitch Angle in degrees (-90 to 90)
     * @param yaw Angle in degrees (0 to 360)
     */
    public synchronized void setRotation(float pitch, float yaw) {
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
        DirectGPUMod.log("Display " + id + " rotation set to pitch=" + this.pitch + ", yaw=" + this.yaw);
    }
    
    /**
     * Check if the rotation changed.
     * @return true if rotation changed since the flag was last cleared
     */
    public boolean isRotationDirty() {
        return rotationDirty;
    }
    
    /**
     * Clear rotation dirty flag.
     */
    public void clearRotationDirty() {
        this.rotationDirty = false;
    }
    
    
    /**
     * Get current mouse event queue size
     */
    public int getEventQueueSize() {
        // Counts mouse events only.
        return mouseEventQueue.size();
    }
    
    // ====== Delta Encoding Support ======
    
    /** Optional delta tracker for optimized updates */
    private DirectGPUDeltaTracker deltaTracker = null;
    
    /**
     * Enable delta-only updates for this display.
     * Creates DeltaTracker on first call.
     */
    public void enableDeltaUpdates() {
        if (deltaTracker == null) {
            deltaTracker = new DirectGPUDeltaTracker(this);
            DirectGPUMod.log("SERVER: Display " + id + " DELTA MODE ENABLED - expect 10-50x network reduction!");
        }
    }
    
    /**
     * Send delta update to all clients.
     * Falls back to a full-frame update if delta mode is not enabled.
     */
    public void sendDeltaUpdate() {
        if (deltaTracker != null) {
            // Queued commands are written into the back buffer and consumed before the tracker
            // runs. The delta then includes them, and they are not sent again as commands. Without
            // a tracker this falls back to an immediate full update.
            consumeCommandStreamToBackBuffer();
            flushPending3D();
            deltaTracker.sendDeltaUpdate();
        } else {
            // Fallback to full-frame
            flushUpdates(true);
        }
    }
    
    /**
     * Get direct access to back buffer without copying.
     * Only safe to use within synchronized blocks and for read-only operations.
     * @return Direct reference to the drawing buffer
     */
    byte[] getBackBuffer() {
        return backBuffer;
    }

    public void cleanup() {
        // Frees the deflater's native memory. Call this once, when the display is discarded;
        // compression cannot use the deflater afterwards.
        deflater.end();
    }
    
    /**
     * Force a full delta resync.
     */
    public void forceDeltaResync() {
        // Does nothing unless delta mode is enabled.
        if (deltaTracker != null) {
            consumeCommandStreamToBackBuffer();
            flushPending3D();
            deltaTracker.forceFullUpdate();
        }
    }
    
    // ====== Transparency Methods ======
    
    /**
     * Set whether this display has a transparent background.
     * 
     * @param enabled true to enable transparent background, false for opaque
     */
    public void setTransparentBackground(boolean enabled) {
        this.transparentBackground = enabled;
    }
    
    /**
     * Check if this display has a transparent background.
     * @return true if transparent background is enabled
     */
    public boolean hasTransparentBackground() {
        return transparentBackground;
    }
    
    /**
     * Set a specific color to be treated as transparent.
     * 
     * @param colorKey RGB color to treat as transparent
     */
    public void setTransparencyColorKey(int colorKey) {
        this.transparencyColorKey = colorKey;
    }
    
    /**
     * Get the transparency color key.
     * @return RGB color key, or null if disabled
     */
    public Integer getTransparencyColorKey() {
        return transparencyColorKey;
    }
    
    /**
     * Clear the transparency color key (disable color-based transparency).
     */
    public void clearTransparencyColorKey() {
        this.transparencyColorKey = null;
    }
}
