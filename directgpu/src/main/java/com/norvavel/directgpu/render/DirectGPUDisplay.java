/*
 * Holds the client-side state of one display: an RGB frame in two byte buffers, bounded mouse and
 * keyboard event queues, a rotation, and an eased movement between positions. Every pixel writer
 * takes bufferLock and fills only the back buffer. If no swap is pending, it first copies the
 * front into the back so that partial updates build on the frame last shown. It then sets
 * needsSwap, dirty and needsUpdate. A consumer calls swapBuffers to promote that frame, reads
 * getPixels, and calls setClean. Movement starts with startMovement and advances one step per
 * updateMovement call, raising positionDirty for the renderer.
 */
package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUMod;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;

/**
 * Client-side display representation with double buffering
 */
public class DirectGPUDisplay {
    public final int id;

    /**
     * Volatile so a change made on one thread is seen by readers on another without locking.
     */
    private volatile boolean mouseInputEnabled = true;

    public boolean isMouseInputEnabled() {
        return mouseInputEnabled;
    }

    public void setMouseInputEnabled(boolean enabled) {
        this.mouseInputEnabled = enabled;
    }
    
    /**
     * Set and read without any lock; volatile keeps each read current.
     */
    private volatile UUID ownerUUID;
    private volatile BlockPos ownerBlockPos;

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerBlockPos(BlockPos ownerBlockPos) {
        this.ownerBlockPos = ownerBlockPos;
    }

    public BlockPos getOwnerBlockPos() {
        return ownerBlockPos;
    }
    /**
     * Block coordinates fixed at construction; getRenderX/Y/Z give the moving position instead.
     */
    public final int x;
    public final int y;
    public final int z;
    public final String facing;
    /**
     * Size in the display's own units, separate from the pixel grid below.
     */
    public final int width;
    public final int height;
    /**
     * pixelWidth is the row stride of both buffers, and every pixel is 3 bytes, so buffer length
     * is pixelWidth * pixelHeight * 3; changed only by updateDimensions under bufferLock.
     */
    private int pixelWidth;
    private int pixelHeight;
    private int resolutionMultiplier;
    
    // Double buffering
    private byte[] frontBuffer;
    /**
     * All writers draw here; readers only ever see frontBuffer.
     */
    private byte[] backBuffer;
    /**
     * Guards both buffers, needsSwap, pixels and the drawing clip state used by
     * applyCommandStream.
     */
    private final Object bufferLock = new Object();
    /**
     * True while the back buffer holds a frame not yet promoted; writers then skip the
     * front-to-back copy so they keep adding to that pending frame.
     */
    private volatile boolean needsSwap = false;
    
    // Current active buffer for rendering
    public byte[] pixels;
    /**
     * -1 means no texture; cleanup puts it back to -1.
     */
    public int textureId = -1;
    
    /**
     * Both start true so the first needsUpdate() check reports work for the new display.
     */
    private volatile boolean dirty = true;
    private volatile boolean needsUpdate = true;
    public volatile boolean fitContent = false;

    // Mouse event queue system
    private final Queue<Map<String, Object>> mouseEventQueue = new ConcurrentLinkedQueue<>();
    /**
     * When a queue holds this many events, the oldest is dropped before a new one is added, so the
     * newest 100 remain.
     */
    private static final int MAX_EVENT_QUEUE_SIZE = 100;
    
    // Keyboard event queue system
    private final Queue<Map<String, Object>> keyboardEventQueue = new ConcurrentLinkedQueue<>();
    private static final int MAX_KEYBOARD_EVENT_QUEUE_SIZE = 100;

    // Rotation properties
    private float pitch = 0.0f;
    private float yaw = 0.0f;
    /**
     * Raised by every rotation setter and lowered only by clearRotationDirty.
     */
    private volatile boolean rotationDirty = false;

    // Movement system
    private boolean isMoving = false;
    /**
     * start is where the current move began, current is the interpolated position, and target is
     * where the move ends.
     */
    private double startX, startY, startZ;
    private double currentX, currentY, currentZ;
    private double targetX, targetY, targetZ;
    /**
     * movementTicks counts updateMovement calls since startMovement; totalMovementTicks is at
     * least 1.
     */
    private int movementTicks = 0;
    private int totalMovementTicks = 0;
    private volatile boolean positionDirty = false;

    /**
     * facing is lowercased once here, so it must not be null. Both buffers start zero-filled,
     * which is black, and the movement origin and current position start at the block coordinates.
     */
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, int width, int height,
                           int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.resolutionMultiplier = resolutionMultiplier;
        
        // Initialize double buffering
        int bufferSize = pixelWidth * pixelHeight * 3;
        this.frontBuffer = new byte[bufferSize];
        this.backBuffer = new byte[bufferSize];
        this.pixels = frontBuffer;
        this.dirty = true;

        // Initialize movement positions to current block position
        this.currentX = x;
        this.currentY = y;
        this.currentZ = z;
        this.startX = x;
        this.startY = y;
        this.startZ = z;

        DirectGPUMod.log("CLIENT: Created render display " + id + " with " + pixelWidth + "x" + pixelHeight + " pixels (double buffered)");
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * Returns the live front array; after a later swap this same array becomes the back buffer and
     * writers overwrite it, whereas getPixelsCopy gives a snapshot later writes cannot touch.
     */
    public byte[] getPixels() {
        synchronized(bufferLock) {
            return frontBuffer; // Return front buffer for rendering
        }
    }

    /**
     * Locks both this object and bufferLock, then clones the front buffer.
     */
    public synchronized byte[] getPixelsCopy() {
        synchronized(bufferLock) {
            return frontBuffer.clone();
        }
    }
    
    /**
     * Swap front and back buffers if a new frame is pending
     */
    public void swapBuffers() {
        // Does nothing when no new frame is pending. Exchanging references instead of copying
        // keeps the swap constant-time, and the old front becomes the next back buffer.
        synchronized(bufferLock) {
            if (needsSwap) {
                // Swap front and back buffers
                byte[] temp = frontBuffer;
                frontBuffer = backBuffer;
                backBuffer = temp;
                pixels = frontBuffer;
                needsSwap = false;
            }
        }
    }

    // Rotation getters
    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public boolean isRotationDirty() {
        return rotationDirty;
    }

    // Rotation setters
    public synchronized void setPitch(float pitch) {
        // Clamped to [-90, 90], so 120 becomes 90.
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.rotationDirty = true;
    }

    public synchronized void setYaw(float yaw) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and the correction gives 330;
        // 725 becomes 5. The result is in [0, 360).
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) {
            this.yaw += 360.0f;
        }
        this.rotationDirty = true;
    }

    /**
     * Applies the same clamp and wrap as setPitch and setYaw, but raises the dirty flag once for
     * both.
     */
    public synchronized void setRotation(float pitch, float yaw) {
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) {
            this.yaw += 360.0f;
        }
        this.rotationDirty = true;
    }

    public void clearRotationDirty() {
        this.rotationDirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean needsUpdate() {
        // A pending swap counts as work even after setClean, because setClean does not clear
        // needsSwap.
        return needsUpdate || dirty || needsSwap;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
        // Setting true also marks dirty; setting false leaves dirty as it was.
        if (needsUpdate) {
            this.dirty = true;
        }
    }

    public void setClean() {
        this.dirty = false;
        this.needsUpdate = false;
    }

    /**
     * Update the back buffer (next frame) with new pixel data and mark for swap
     */
    public void setPixels(byte[] newPixels, int x, int y, int w, int h) {
        synchronized (bufferLock) {
            if (newPixels == null || w <= 0 || h <= 0) return;

            // Fast-path: full-frame update can be copied directly.
            if (x == 0 && y == 0 && w == pixelWidth && h == pixelHeight && newPixels.length == backBuffer.length) {
                System.arraycopy(newPixels, 0, backBuffer, 0, backBuffer.length);
                needsSwap = true;
                dirty = true;
                needsUpdate = true;
                return;
            }

            // Preserve existing framebuffer for partial updates.
            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            // Clips to the display, for example x = -2, w = 10, pixelWidth = 6 gives columns 0 to
            // 6.
            int startX = Math.max(0, x);
            int startY = Math.max(0, y);
            int endX = Math.min(pixelWidth, x + w);
            int endY = Math.min(pixelHeight, y + h);

            // A rectangle wholly off the display returns here without raising any flag.
            if (startX >= endX || startY >= endY) {
                return;
            }

            int copyWidth = endX - startX;

            for (int py = startY; py < endY; py++) {
                int srcY = py - y;
                // Skips the source columns clipped on the left: with x = -2 and startX = 0, each
                // row starts 2 pixels (6 bytes) into its source row.
                int srcOffset = (srcY * w + (startX - x)) * 3;
                int dstOffset = (py * pixelWidth + startX) * 3;
                int bytes = copyWidth * 3;

                // A row that would overrun either array is skipped instead of throwing, so short
                // input leaves those rows as they were.
                if (srcOffset >= 0 && srcOffset + bytes <= newPixels.length &&
                    dstOffset >= 0 && dstOffset + bytes <= backBuffer.length) {
                    System.arraycopy(newPixels, srcOffset, backBuffer, dstOffset, bytes);
                }
            }

            // Mark that buffers need swapping
            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /**
     * Update one rectangle while preserving the pixels inside the keep rectangle.
     */
    public void setPixelsKeeping(byte[] newPixels, int x, int y, int w, int h,
                                 int keepX, int keepY, int keepW, int keepH) {
        // With an empty keep rectangle this is a plain setPixels, including its full-frame fast
        // path.
        if (keepW <= 0 || keepH <= 0) {
            setPixels(newPixels, x, y, w, h);
            return;
        }

        synchronized (bufferLock) {
            if (newPixels == null || w <= 0 || h <= 0) return;

            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            int startX = Math.max(0, x);
            int startY = Math.max(0, y);
            int endX = Math.min(pixelWidth, x + w);
            int endY = Math.min(pixelHeight, y + h);

            if (startX >= endX || startY >= endY) {
                return;
            }

            // Keep bounds are half-open and not clipped to the display; copyRowSpan ignores any
            // span that ends up empty.
            int keepX0 = keepX;
            int keepX1 = keepX + keepW;
            int keepY0 = keepY;
            int keepY1 = keepY + keepH;

            for (int py = startY; py < endY; py++) {
                // Rows outside the keep band are copied across the whole clipped width.
                if (py < keepY0 || py >= keepY1) {
                    copyRowSpan(newPixels, x, y, w, py, startX, endX);
                    continue;
                }

                // Left of the kept region
                copyRowSpan(newPixels, x, y, w, py, startX, Math.min(endX, keepX0));

                // Middle: pixels already in the buffer are preserved.

                // Right of the kept region
                copyRowSpan(newPixels, x, y, w, py, Math.max(startX, keepX1), endX);
            }

            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /**
     * Copies columns [fromX, toX) of display row py from a source rectangle at (srcX, srcY) whose
     * rows are srcW pixels wide. An empty span does nothing, and a span that would overrun either
     * array is skipped whole.
     */
    private void copyRowSpan(byte[] src, int srcX, int srcY, int srcW, int py, int fromX, int toX) {
        if (fromX >= toX) return;
        int srcOffset = ((py - srcY) * srcW + (fromX - srcX)) * 3;
        int dstOffset = (py * pixelWidth + fromX) * 3;
        int bytes = (toX - fromX) * 3;
        if (srcOffset >= 0 && srcOffset + bytes <= src.length &&
            dstOffset >= 0 && dstOffset + bytes <= backBuffer.length) {
            System.arraycopy(src, srcOffset, backBuffer, dstOffset, bytes);
        }
    }

    /**
     * Accepts only a whole frame. A length mismatch is logged and dropped without raising any
     * flag.
     */
    public void updatePixels(byte[] newPixels) {
        synchronized(bufferLock) {
            if (newPixels == null) {
                return;
            }
            
            // Verify the new pixel data matches expected size
            if (newPixels.length != backBuffer.length) {
                DirectGPUMod.error("CLIENT Pixel data size mismatch! Expected " + backBuffer.length +
                                  ", got " + newPixels.length);
                return;
            }
            
            // Update back buffer only
            System.arraycopy(newPixels, 0, backBuffer, 0, backBuffer.length);

            // Mark that buffers need swapping
            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /**
     * Update a rectangular region from RGB bytes.
     */
    public void applyRegionPixels(int x, int y, int w, int h, byte[] rgb) {
        // Needs at least w * h * 3 bytes. Only the right and bottom edges are clipped to the
        // display, and source rows stay w pixels apart, so a clipped row copies its leading x1 - x
        // pixels.
        synchronized (bufferLock) {
            if (rgb == null || w <= 0 || h <= 0) return;
            if (rgb.length < w * h * 3) return;

            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            int x1 = Math.min(x + w, pixelWidth);
            int y1 = Math.min(y + h, pixelHeight);
            if (x >= x1 || y >= y1) return;

            int rowBytes = (x1 - x) * 3;
            for (int py = y; py < y1; py++) {
                int srcOff = ((py - y) * w) * 3;
                int dstOff = (py * pixelWidth + x) * 3;
                System.arraycopy(rgb, srcOff, backBuffer, dstOff, rowBytes);
            }

            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /**
     * Apply sparse per-pixel updates.
     */
    public void applyDeltaPixels(short[] xs, short[] ys, byte[] colors) {
        synchronized (bufferLock) {
            if (xs == null || ys == null || colors == null) return;
            // Applies as many changes as the shortest input allows, with each change taking one
            // color triple.
            int changes = Math.min(Math.min(xs.length, ys.length), colors.length / 3);
            if (changes <= 0) return;

            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            for (int i = 0; i < changes; i++) {
                // The mask reads each short as unsigned (0 to 65535), so (short) -1 becomes 65535
                // and is then skipped as off the display.
                int x = xs[i] & 0xffff;
                int y = ys[i] & 0xffff;
                if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) continue;
                int dst = (y * pixelWidth + x) * 3;
                int src = i * 3;
                // Each change writes the i-th RGB triple of colors over one pixel.
                if (dst >= 0 && dst + 2 < backBuffer.length && src + 2 < colors.length) {
                    backBuffer[dst] = colors[src];
                    backBuffer[dst + 1] = colors[src + 1];
                    backBuffer[dst + 2] = colors[src + 2];
                }
            }

            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }

    /**
     * Takes both locks. Buffers are replaced by zeroed arrays only when the byte size changes,
     * which drops their content. If only the shape changes at the same byte count, for example 4x2
     * to 2x4, the old bytes stay and are read with the new stride. needsSwap is left as it was.
     */
    public synchronized void updateDimensions(int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        synchronized(bufferLock) {
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.resolutionMultiplier = resolutionMultiplier;

            int newSize = pixelWidth * pixelHeight * 3;
            if (frontBuffer.length != newSize) {
                DirectGPUMod.log("CLIENT: Resizing pixel buffers from " + frontBuffer.length + " to " + newSize + " bytes");
                frontBuffer = new byte[newSize];
                backBuffer = new byte[newSize];
                pixels = frontBuffer;
            }
            this.dirty = true;
        }
    }

    // Client-side 2D drawing command stream renderer into backBuffer.
    private boolean rcOn = false;
    private int rcX = 0;
    private int rcY = 0;
    private int rcW = 0;
    private int rcH = 0;

    /**
     * Parses a binary stream: one unsigned opcode byte, then big-endian fields read with
     * DataInputStream, and applies each draw to the back buffer in order. Any exception, such as a
     * truncated stream or an unknown op, is logged and leaves the flags unset. Draws applied
     * before the failure stay in the back buffer.
     */
    public void applyCommandStream(byte[] commands) {
        synchronized (bufferLock) {
            try {
                // Starts from the visible frame, or from the pending one if a swap is waiting, so
                // drawing layers on top.
                if (!needsSwap) System.arraycopy(frontBuffer, 0, backBuffer, 0, Math.min(frontBuffer.length, backBuffer.length));
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(commands));
                // Resetting here stops a clip from one stream applying to the next.
                rcOn = false;
                while (in.available() > 0) {
                    int op = in.readUnsignedByte();
                    if (op == 0) {
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        // Op 0 fills every pixel and ignores the clip.
                        for (int i = 0; i < backBuffer.length; i += 3) { backBuffer[i] = (byte) r; backBuffer[i + 1] = (byte) g; backBuffer[i + 2] = (byte) b; }
                    } else if (op == 1) {
                        int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        fillRectLocal(x, y, w, h, r, g, b);
                    } else if (op == 2) {
                        int x1 = in.readInt(), y1 = in.readInt(), x2 = in.readInt(), y2 = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        lineLocal(x1, y1, x2, y2, r, g, b);
                    } else if (op == 3) {
                        int cx = in.readInt(), cy = in.readInt(), radius = in.readInt();
                        boolean filled = in.readBoolean();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        circleLocal(cx, cy, radius, r, g, b, filled);
                    } else if (op == 4) {
                        int cx = in.readInt(), cy = in.readInt(), rx = in.readInt(), ry = in.readInt();
                        boolean filled = in.readBoolean();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        ellipseLocal(cx, cy, rx, ry, r, g, b, filled);
                    } else if (op == 5) {
                        int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
                        int len = in.readInt();
                        // Rejects a length larger than the bytes left before allocating the array.
                        if (len < 0 || len > in.available()) throw new IOException("bad blit len " + len);
                        byte[] rgb = new byte[len];
                        in.readFully(rgb);
                        blitRGBLocal(rgb, x, y, w, h);
                    } else if (op == 6) {
                        int x = in.readInt(), y = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        // Each string is an int byte length followed by UTF-8 bytes.
                        String fontName = readString(in);
                        int fontSize = in.readInt();
                        String style = readString(in);
                        String text = readString(in);
                        textLocal(text, x, y, r, g, b, fontName, fontSize, style);
                    } else if (op == 7) {
                        rcOn = in.readBoolean();
                        rcX = in.readInt(); rcY = in.readInt(); rcW = in.readInt(); rcH = in.readInt();
                    } else {
                        // An unknown op ends parsing of the rest of the stream.
                        throw new IllegalArgumentException("bad command op " + op);
                    }
                }
                needsSwap = true;
                dirty = true;
                needsUpdate = true;
            } catch (Exception e) {
                DirectGPUMod.error("CLIENT command stream parse failed: " + e.getMessage());
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // Lengths above 1024 * 1024 = 1048576 bytes, or below zero, are rejected before
        // allocation.
        int len = in.readInt();
        if (len < 0 || len > 1024 * 1024) throw new IOException("bad string len " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Draws through the font renderer, passing the clip as the bounds rcX, rcY, rcX + rcW, rcY +
     * rcH when it is on. If the renderer throws anything, each character becomes a filled block
     * instead. With fontSize 12, blocks are 4x6 and 6 pixels apart, and a newline returns to x and
     * moves down 12.
     */
    private void textLocal(String text, int x, int y, int r, int g, int b, String fontName, int fontSize, String style) {
        if (text == null || text.isEmpty()) return;
        try {
            DirectGPUFontRenderer renderer = DirectGPUFontRenderer.getRenderer(fontName, fontSize, style);
            if (rcOn) renderer.renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b, rcX, rcY, rcX + rcW, rcY + rcH);
            else renderer.renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b);
        } catch (Throwable t) {
            int cx = x, cy = y;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '\n') { cx = x; cy += Math.max(8, fontSize); continue; }
                fillRectLocal(cx, cy, Math.max(1, fontSize / 3), Math.max(1, fontSize / 2), r, g, b);
                cx += Math.max(4, fontSize / 2);
            }
        }
    }

    /**
     * Skips pixels off the display or, while the clip is on, outside it.
     */
    private void pixelLocal(int x, int y, int r, int g, int b) {
        if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) return;
        if (rcOn && (x < rcX || x >= rcX + rcW || y < rcY || y >= rcY + rcH)) return;
        int idx = (y * pixelWidth + x) * 3;
        backBuffer[idx] = (byte) r; backBuffer[idx + 1] = (byte) g; backBuffer[idx + 2] = (byte) b;
    }

    /**
     * Clips first to the display and then to the clip rectangle. It then builds one row of
     * repeated RGB and copies it into each covered row. For example, w = 3 gives a 9-byte row.
     */
    private void fillRectLocal(int x, int y, int w, int h, int r, int g, int b) {
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x), y0 = Math.max(0, y), x1 = Math.min(pixelWidth, x + w), y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;
        if (rcOn) { x0 = Math.max(x0, rcX); y0 = Math.max(y0, rcY); x1 = Math.min(x1, rcX + rcW); y1 = Math.min(y1, rcY + rcH); if (x0 >= x1 || y0 >= y1) return; }
        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < bytesPerRow; i += 3) { row[i] = rb; row[i+1] = gb; row[i+2] = bb; }
        for (int py = y0; py < y1; py++) {
            System.arraycopy(row, 0, backBuffer, (py * pixelWidth + x0) * 3, bytesPerRow);
        }
    }

    /**
     * Integer Bresenham walk with the step sizes in long so that far-apart endpoints cannot
     * overflow. The error term comes with the start point.
     */
    private void lineLocal(int x1, int y1, int x2, int y2, int r, int g, int b) {
        long dx = Math.abs((long) x2 - x1), dy = Math.abs((long) y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        // The walk starts where it reaches the display and ends once it has left it.
        long[] start = com.norvavel.directgpu.DirectGPUDisplay.lineStartOnDisplay(x1, y1, x2, y2, pixelWidth, pixelHeight);
        x1 = (int) start[0]; y1 = (int) start[1]; long err = start[2];
        while (true) {
            pixelLocal(x1, y1, r, g, b);
            // Stops at the endpoint, or as soon as the walk has stepped past the display edge it
            // is heading toward.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) break;
            long e2 = 2 * err;
            // e2 decides whether this step moves in x, y or both, keeping the pixels within half a
            // pixel of the true line.
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    private void circleLocal(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        if (filled) {
            // The filled case scans the radius square clipped to the display, using long squares
            // to avoid overflow, and keeps points with xx² + yy² ≤ radius².
            for (int yy = Math.max(-radius, -cy); yy <= Math.min(radius, pixelHeight - 1 - cy); yy++) for (int xx = Math.max(-radius, -cx); xx <= Math.min(radius, pixelWidth - 1 - cx); xx++) if ((long)xx*xx+(long)yy*yy <= (long)radius*radius) pixelLocal(cx+xx, cy+yy, r, g, b);
            return;
        }
        // Midpoint outline: each step plots eight mirrored points. For radius 2, d starts at -1,
        // so x advances alone and d becomes 5. Then both x and y step and d becomes 6, and the
        // loop ends with x = 2 > y = 1.
        int x = 0, y = radius, d = 3 - 2 * radius;
        while (x <= y) {
            pixelLocal(cx+x, cy+y, r, g, b); pixelLocal(cx-x, cy+y, r, g, b); pixelLocal(cx+x, cy-y, r, g, b); pixelLocal(cx-x, cy-y, r, g, b);
            pixelLocal(cx+y, cy+x, r, g, b); pixelLocal(cx-y, cy+x, r, g, b); pixelLocal(cx+y, cy-x, r, g, b); pixelLocal(cx-y, cy-x, r, g, b);
            if (d < 0) d += 4 * x++ + 6; else d += 4 * (x++ - y--) + 10;
        }
    }

    private void ellipseLocal(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        if (filled) {
            for (int yy = Math.max(-ry, -cy); yy <= Math.min(ry, pixelHeight - 1 - cy); yy++) for (int xx = Math.max(-rx, -cx); xx <= Math.min(rx, pixelWidth - 1 - cx); xx++) {
                // The filled test xx²·ry² + yy²·rx² ≤ rx²·ry² is computed in long because the
                // first cast widens the whole product.
                if ((long)xx*xx*ry*ry + (long)yy*yy*rx*rx <= (long)rx*rx*ry*ry) pixelLocal(cx+xx, cy+yy, r, g, b);
            }
            return;
        }
        // The outline is a closed polygon of at least 16 segments, for example rx = 10 and ry = 5
        // give 60. It starts at angle 0, (cx + rx, cy), and the last step returns there.
        int steps = Math.max(16, (rx + ry) * 4);
        int lx = cx + rx, ly = cy;
        for (int i = 1; i <= steps; i++) {
            double a = Math.PI * 2.0 * i / steps;
            int nx = cx + (int) Math.round(Math.cos(a) * rx);
            int ny = cy + (int) Math.round(Math.sin(a) * ry);
            lineLocal(lx, ly, nx, ny, r, g, b);
            lx = nx; ly = ny;
        }
    }

    /**
     * Source rows are w * 3 bytes apart. Columns are clipped to the display and the clip, and rows
     * above the top are skipped while reaching the bottom ends the copy. A short source copies
     * whole pixels of its last row and stops: with w = 4 and 18 bytes, row 1 copies 2 pixels.
     */
    private void blitRGBLocal(byte[] rgb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x);
        int x1 = Math.min(pixelWidth, x + w);
        int cy0 = 0, cy1 = pixelHeight;
        if (rcOn) {
            x0 = Math.max(x0, rcX);
            x1 = Math.min(x1, rcX + rcW);
            cy0 = Math.max(cy0, rcY);
            cy1 = Math.min(cy1, rcY + rcH);
        }
        if (x0 >= x1) return;
        int rowBytes = (x1 - x0) * 3;
        int srcColOffset = (x0 - x) * 3;
        for (int srcY = 0; srcY < h; srcY++) {
            int dstY = y + srcY;
            if (dstY < cy0) continue;
            if (dstY >= cy1) break;
            int src = srcY * w * 3 + srcColOffset;
            int avail = rgb.length - src;
            if (avail < 3) break;
            int n = Math.min(rowBytes, (avail / 3) * 3);
            System.arraycopy(rgb, src, backBuffer, (dstY * pixelWidth + x0) * 3, n);
            if (n < rowBytes) break;
        }
    }

    /**
     * Forgets the texture id held by this object and drops queued input; both pixel buffers are
     * kept.
     */
    public void cleanup() {
        if (textureId != -1) {
            DirectGPUMod.log("CLIENT: Cleaning up display " + id + ", texture " + textureId);
            textureId = -1;
        }
        mouseEventQueue.clear();
        keyboardEventQueue.clear();
    }

    /**
     * Add a mouse event to the queue
     */
    public void addMouseEvent(String type, int x, int y, int button) {
        // Limit queue size to prevent memory issues
        if (mouseEventQueue.size() >= MAX_EVENT_QUEUE_SIZE) {
            mouseEventQueue.poll(); // Remove oldest event
        }

        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("x", x);
        event.put("y", y);
        event.put("button", button);

        mouseEventQueue.offer(event);
    }

    /**
     * Get and remove the next event from the queue
     * Returns null if queue is empty
     */
    public Map<String, Object> pollMouseEvent() {
        // Events come out in the order they were added; returns null when none are queued.
        return mouseEventQueue.poll();
    }

    /**
     * Check if there are events waiting to be processed
     */
    public boolean hasMouseEvents() {
        return !mouseEventQueue.isEmpty();
    }

    /**
     * Clear all pending events
     */
    public void clearMouseEvents() {
        mouseEventQueue.clear();
    }

    /**
     * Get the number of pending events
     */
    public int getEventQueueSize() {
        return mouseEventQueue.size();
    }
    
    /**
     * Add a keyboard event to the queue
     */
    public void addKeyboardEvent(String type, int key, boolean isRepeat) {
        // Limit queue size to prevent memory issues
        if (keyboardEventQueue.size() >= MAX_KEYBOARD_EVENT_QUEUE_SIZE) {
            keyboardEventQueue.poll(); // Remove oldest event
        }

        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("key", key);
        event.put("isRepeat", isRepeat);

        keyboardEventQueue.offer(event);
    }
    
    /**
     * Get and remove the next keyboard event from the queue
     * Returns null if queue is empty
     */
    public Map<String, Object> pollKeyboardEvent() {
        return keyboardEventQueue.poll();
    }
    
    /**
     * Check if there are keyboard events waiting to be processed
     */
    public boolean hasKeyboardEvents() {
        return !keyboardEventQueue.isEmpty();
    }
    
    /**
     * Clear all pending keyboard events
     */
    public void clearKeyboardEvents() {
        keyboardEventQueue.clear();
    }

    // ==================== Movement System Methods ====================

    /**
     * Start moving this display to a target position over a duration
     * @param targetX Target X coordinate
     * @param targetY Target Y coordinate
     * @param targetZ Target Z coordinate
     * @param durationTicks Duration in game ticks
     */
    public synchronized void startMovement(double targetX, double targetY, double targetZ, int durationTicks) {
        // Save current position (or initial position if first move)
        this.startX = this.currentX;
        this.startY = this.currentY;
        this.startZ = this.currentZ;
        
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.movementTicks = 0;
        this.totalMovementTicks = Math.max(1, durationTicks); // Avoid division by zero
        this.isMoving = true;
        this.positionDirty = true;
    }

    /**
     * Advance movement interpolation by one tick
     * Uses smooth ease-in-out interpolation
     */
    public synchronized void updateMovement() {
        if (!isMoving) {
            return;
        }

        movementTicks++;

        // Check if movement complete
        if (movementTicks >= totalMovementTicks) {
            // Movement complete - snap to target
            this.currentX = this.targetX;
            this.currentY = this.targetY;
            this.currentZ = this.targetZ;
            this.isMoving = false;
            this.positionDirty = true;
        } else {
            // Interpolation in progress
            float t = (float) movementTicks / totalMovementTicks;

            // Apply smooth interpolation (ease-in-out cubic)
            float easedT;
            if (t < 0.5f) {
                easedT = 4 * t * t * t;
            } else {
                float f = t - 1.0f;
                easedT = 1.0f + 4 * f * f * f;
            }

            // Interpolate position
            this.currentX = this.startX + (this.targetX - this.startX) * easedT;
            this.currentY = this.startY + (this.targetY - this.startY) * easedT;
            this.currentZ = this.startZ + (this.targetZ - this.startZ) * easedT;
            this.positionDirty = true;
        }
    }

    /**
     * Get the current rendered X position
     * Returns current position (the block position until the display is moved)
     */
    public double getRenderX() {
        return currentX;
    }

    /**
     * Get the current rendered Y position
     */
    public double getRenderY() {
        return currentY;
    }

    /**
     * Get the current rendered Z position
     */
    public double getRenderZ() {
        return currentZ;
    }

    /**
     * Check if this display is currently moving
     */
    public boolean isMoving() {
        return isMoving;
    }

    /**
     * Check if position needs to be updated in render
     */
    public boolean isPositionDirty() {
        return positionDirty;
    }

    /**
     * Clear position dirty flag
     */
    public void clearPositionDirty() {
        this.positionDirty = false;
    }

    /**
     * Stop movement immediately and snap to target
     */
    public synchronized void stopMovement() {
        // Ends a move at its target, not where the interpolation had reached.
        if (isMoving) {
            this.currentX = this.targetX;
            this.currentY = this.targetY;
            this.currentZ = this.targetZ;
            this.isMoving = false;
            this.positionDirty = true;
        }
    }

    /**
     * Instantly teleport to a position (no interpolation)
     */
    public synchronized void teleport(double x, double y, double z) {
        // Also moves the start point, so a later startMovement begins here. Any move in progress
        // ends without reaching its target.
        this.currentX = x;
        this.currentY = y;
        this.currentZ = z;
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        this.isMoving = false;
        this.positionDirty = true;
    }

}
