/*
 * Holds one display's state: an RGB pixel mirror, bounded mouse and keyboard event queues, a
 * rotation, and an animated position. All pixel writers (setPixels, updatePixels,
 * applyDeltaPixels, applyCommandStream) draw into the back buffer under bufferLock and then raise
 * needsSwap, dirty and needsUpdate. swapBuffers later exchanges the two arrays so readers of
 * getPixels or getPixelsCopy see the finished frame. Movement is started with startMovement and
 * advanced by one updateMovement call per tick. Consumers poll the rotationDirty and positionDirty
 * flags and clear them after applying the change.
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
 * Render-system display state: a double-buffered RGB pixel mirror,
 * mouse and keyboard input queues, rotation and move animation state.
 */
public class DirectGPUDisplay {
    /**
     * Fixed at construction. x, y and z also seed the animated current and start positions.
     */
    public final int id;
    public final int x, y, z;
    /**
     * Always lowercase, because the constructor lowercases the argument.
     */
    public final String facing;
    public final int width, height;
    
    // Ownership fields (volatile for cross-thread visibility)
    private volatile UUID ownerUUID;
    private volatile BlockPos ownerBlockPos;
    
    // Screen resolution tracking
    private int pixelWidth;
    private int pixelHeight;
    private int resolutionMultiplier;
    
    /** RGB pixel mirror, double buffered. */
    private byte[] frontBuffer;
    /**
     * Both buffers are row-major with 3 bytes per pixel, so pixel (x, y) starts at (y * pixelWidth
     * + x) * 3. With pixelWidth 4, pixel (2, 1) starts at byte 18.
     */
    private byte[] backBuffer;
    /**
     * Guards both buffers, the pixels alias, needsSwap, and the pixel dimensions while they are
     * resized.
     */
    private final Object bufferLock = new Object();
    /**
     * True while the back buffer holds writes that are not yet promoted. Partial writers check it
     * so they do not copy the front buffer over those pending writes.
     */
    private volatile boolean needsSwap = false;
    
    /**
     * Backwards-compatible alias for the active front buffer. The contract is
     * intentionally "do not mutate; use synchronized reader/mutation methods".
     */
    public byte[] pixels;
    /**
     * -1 means no texture is recorded; cleanup resets it to -1.
     */
    public int textureId = -1; // Texture ID for tracking
    
    /**
     * Raised by every successful pixel write and cleared only by setClean.
     */
    private volatile boolean dirty = true;
    private volatile boolean needsUpdate = true;
    
    // Size limits keep the event queues bounded
    private final Queue<Map<String, Object>> mouseEventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Once a queue holds this many events, adding another first drops the oldest one.
     */
    private static final int MAX_EVENT_QUEUE_SIZE = 100; // Prevent overflow
    
    // Keyboard event queue for programs to check which keys are pressed/released
    private final Queue<Map<String, Object>> keyboardEventQueue = new ConcurrentLinkedQueue<>();
    private static final int MAX_KEYBOARD_EVENT_QUEUE_SIZE = 100;
    
    // Rotation support
    private float pitch = 0.0f;  // Pitch rotation in degrees (-90 to 90, 0 = horizontal)
    private float yaw = 0.0f;    // Yaw rotation in degrees (0-360, 0 = default facing direction)
    /**
     * Raised by the rotation setters and lowered by the consumer through clearRotationDirty.
     */
    private volatile boolean rotationDirty = false;  // Flag for rotation update
    
    // Position/movement animation
    private boolean isMoving = false;
    private double startX, startY, startZ;
    private double currentX, currentY, currentZ;
    private double targetX, targetY, targetZ;
    /**
     * movementTicks counts updateMovement calls since startMovement. totalMovementTicks is at
     * least 1.
     */
    private int movementTicks = 0;
    private int totalMovementTicks = 0;
    /**
     * Raised on every position change. Consumers clear it through clearPositionDirty.
     */
    private volatile boolean positionDirty = false;
    
    public DirectGPUDisplay(int id, int x, int y, int z, String facing, 
                 int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        // A null facing throws NullPointerException here.
        this.facing = facing.toLowerCase();
        this.width = width;
        this.height = height;
        
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.resolutionMultiplier = resolutionMultiplier;
        // Both buffers get the same byte length, pixelWidth * pixelHeight * 3. For example, 128x64
        // pixels gives 24576 bytes. updatePixels checks incoming data against this length.
        int bufferSize = pixelWidth * pixelHeight * 3; // RGB
        this.frontBuffer = new byte[bufferSize];
        this.backBuffer = new byte[bufferSize];
        // pixels always points at the current front array. swapBuffers and updateDimensions
        // reassign it together with frontBuffer.
        this.pixels = this.frontBuffer; // compatibility alias; callers must use synchronized helpers below
        this.dirty = true;
        
        // Initialize position tracking
        this.currentX = x;
        this.currentY = y;
        this.currentZ = z;
        this.startX = x;
        this.startY = y;
        this.startZ = z;
        
        DirectGPUMod.log("CLIENT: Created render display " + id + " with " + pixelWidth + "x" + pixelHeight + " pixels (double buffered)");
    }
    
    public int getPixelWidth() { return pixelWidth; }
    public int getPixelHeight() { return pixelHeight; }
    
    /**
     * Get the raw pixel array.
     *
     * <p><b>Thread-safety contract: DO NOT mutate the returned array in place</b>.
     * In-place writes from arbitrary threads can tear RGB triples or get lost in the
     * double-buffer swap. Use {@link #updatePixels(byte[])}, {@link #applyDeltaPixels(short[], short[], byte[])},
     * or {@link #applyCommandStream(byte[])} instead.</p>
     */
    public byte[] getPixels() {
        // Returns the live array, not a copy. After the next swap that array becomes the back
        // buffer, and later writes overwrite it.
        synchronized (bufferLock) {
            return frontBuffer;
        }
    }
    
    /**
     * The clone is a snapshot that later swaps and writes cannot change. This method holds both
     * this object's monitor and bufferLock.
     */
    public synchronized byte[] getPixelsCopy() {
        synchronized (bufferLock) {
            return frontBuffer.clone();
        }
    }

    /** Promote the last completed backBuffer to frontBuffer for readers. */
    public void swapBuffers() {
        synchronized (bufferLock) {
            // The arrays are exchanged without copying, so the new back buffer holds the previous
            // frame. That is why partial writers first seed the back buffer from the front one.
            if (needsSwap) {
                byte[] temp = frontBuffer;
                frontBuffer = backBuffer;
                backBuffer = temp;
                pixels = frontBuffer;
                needsSwap = false;
            }
        }
    }
    
    // Rotation methods
    public float getPitch() { return pitch; }
    public float getYaw() { return yaw; }
    public boolean isRotationDirty() { return rotationDirty; }
    
    public synchronized void setPitch(float pitch) {
        // Clamp pitch to reasonable values
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.rotationDirty = true;
    }
    
    public synchronized void setYaw(float yaw) {
        // Normalize yaw to 0-360
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
    }
    
    public synchronized void setRotation(float pitch, float yaw) {
        // Same clamping and normalisation as setPitch and setYaw, with a single flag raise for
        // both values.
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
        this.yaw = yaw % 360.0f;
        if (this.yaw < 0) this.yaw += 360.0f;
        this.rotationDirty = true;
    }
    
    public void clearRotationDirty() {
        this.rotationDirty = false;
    }
    
    // Check if display needs redraw
    public boolean isDirty() { return dirty; }
    /**
     * A pending swap also counts as needing an update, so a consumer still promotes the back
     * buffer even after setClean.
     */
    public boolean needsUpdate() { return needsUpdate || dirty || needsSwap; }
    public void setNeedsUpdate(boolean update) { 
        this.needsUpdate = update;
        // Setting true also marks the display dirty. Setting false leaves dirty as it was.
        if (update) this.dirty = true;
    }
    
    // Clear dirty flags after processing
    public void setClean() { 
        // needsSwap is left alone, so a pending swap survives this call.
        this.dirty = false;
        this.needsUpdate = false;
    }
    
    /**
     * Apply a rectangular pixel region to the back buffer.
     * Rows that fall outside either buffer are skipped.
     */
    public void setPixels(byte[] newPixels, int x, int y, int w, int h) {
        synchronized (bufferLock) {
            // A null or empty region is ignored and no flags change.
            if (newPixels == null || w <= 0 || h <= 0) {
                return;
            }

            // A full-frame region whose data exactly matches the buffer size replaces the whole
            // back buffer. No seeding from the front buffer is needed in this case.
            if (x == 0 && y == 0 && w == pixelWidth && h == pixelHeight && newPixels.length == backBuffer.length) {
                System.arraycopy(newPixels, 0, backBuffer, 0, backBuffer.length);
                needsSwap = true;
                dirty = true;
                needsUpdate = true;
                return;
            }

            // With no swap pending, the back buffer holds an older frame. Copying the front into
            // it keeps every pixel outside the region current. With a swap pending, the back
            // buffer already has the newest writes and the region is drawn on top of them.
            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            // Clips the region to the display. Example: x = -2, w = 5, pixelWidth 10 gives startX
            // 0, endX 3 and copyWidth 3.
            int startX = Math.max(0, x);
            int startY = Math.max(0, y);
            int endX = Math.min(pixelWidth, x + w);
            int endY = Math.min(pixelHeight, y + h);
            if (startX >= endX || startY >= endY) {
                return;
            }

            int copyWidth = endX - startX;
            for (int py = startY; py < endY; py++) {
                int srcY = py - y;
                // Source rows are w pixels wide, and clipping on the left skips startX - x source
                // pixels. In the example above, each row copies source columns 2 to 4.
                int srcOffset = ((srcY * w) + (startX - x)) * 3;
                int dstOffset = ((py * pixelWidth) + startX) * 3;
                int bytes = copyWidth * 3;
                // A row is skipped when the source array is too short for it, for example when
                // newPixels has fewer than w * h * 3 bytes.
                if (srcOffset < 0 || srcOffset + bytes > newPixels.length
                        || dstOffset < 0 || dstOffset + bytes > backBuffer.length) {
                    continue;
                }
                System.arraycopy(newPixels, srcOffset, backBuffer, dstOffset, bytes);
            }
            // Flags are raised whenever the clipped region was non-empty, even if every row was
            // skipped.
            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }
    
    /** Accept a full RGB snapshot into the back buffer after size verification. */
    public void updatePixels(byte[] newPixels) {
        synchronized (bufferLock) {
            if (newPixels == null) {
                return;
            }

            // The length must be exactly pixelWidth * pixelHeight * 3. Otherwise the data is
            // logged and dropped, and no flags change.
            if (newPixels.length != backBuffer.length) {
                DirectGPUMod.error("CLIENT Pixel data size mismatch! Expected " + backBuffer.length +
                               ", got " + newPixels.length);
                return;
            }

            // Write only the back buffer; swapBuffers() moves it to the front.
            System.arraycopy(newPixels, 0, backBuffer, 0, backBuffer.length);
            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }
    
    /**
     * Apply changed pixels without requiring a full RGB snapshot.
     * Each x/y entry selects one pixel while colors contains three bytes
     * (R,G,B) per entry. Out-of-range coordinates are ignored.
     */
    public void applyDeltaPixels(short[] xs, short[] ys, byte[] colors) {
        synchronized (bufferLock) {
            if (xs == null || ys == null || colors == null) {
                return;
            }

            // Only entries present in all three arrays are applied. Example: 5 xs, 4 ys and 9
            // color bytes give 3 changes.
            int changes = Math.min(Math.min(xs.length, ys.length), colors.length / 3);
            if (changes <= 0) {
                return;
            }

            if (!needsSwap && frontBuffer != null && backBuffer != null && frontBuffer.length == backBuffer.length) {
                System.arraycopy(frontBuffer, 0, backBuffer, 0, frontBuffer.length);
            }

            for (int i = 0; i < changes; i++) {
                // The mask reads each short as unsigned 0 to 65535. A stored -1 becomes 65535 and
                // is then rejected by the width and height check.
                int x = xs[i] & 0xFFFF;
                int y = ys[i] & 0xFFFF;
                if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) {
                    continue;
                }

                // dst is the byte offset of the target pixel. Color entry i occupies colors[3i] to
                // colors[3i + 2].
                int dst = ((y * pixelWidth) + x) * 3;
                int src = i * 3;
                if (dst < 0 || dst + 2 >= backBuffer.length || src + 2 >= colors.length) {
                    continue;
                }
                backBuffer[dst] = colors[src];
                backBuffer[dst + 1] = colors[src + 1];
                backBuffer[dst + 2] = colors[src + 2];
            }
            needsSwap = true;
            dirty = true;
            needsUpdate = true;
        }
    }
    
    /**
     * Updates display dimensions and reallocates the pixel buffers when their size changes.
     */
    public synchronized void updateDimensions(int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        // Takes this object's monitor and then bufferLock, so it excludes the other synchronized
        // methods as well as the buffer writers.
        synchronized (bufferLock) {
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.resolutionMultiplier = resolutionMultiplier;

            // Buffers are reallocated only when the byte size changes. A resize from 64x32 to
            // 32x64 keeps the same arrays, and their bytes are then read with the new row stride.
            int newSize = pixelWidth * pixelHeight * 3;
            if (frontBuffer.length != newSize) {
                DirectGPUMod.log("CLIENT: Resizing pixel buffers from " + frontBuffer.length + " to " + newSize + " bytes");
                // New arrays start zero-filled, which is black, so earlier pixel content is
                // discarded.
                frontBuffer = new byte[newSize];
                backBuffer = new byte[newSize];
                pixels = frontBuffer;
            }
            // Only dirty is raised here.
            dirty = true;
        }
    }


    /**
     * Apply a compact command stream of drawing primitives to the back buffer,
     * instead of receiving a full RGB array.
     */
    public void applyCommandStream(byte[] payload) {
        synchronized (bufferLock) {
            try {
                // Seeds the back buffer from the front so the commands draw over the current
                // frame, unless a swap is already pending.
                if (!needsSwap) {
                    System.arraycopy(frontBuffer, 0, backBuffer, 0, Math.min(frontBuffer.length, backBuffer.length));
                }
                // Each command is an opcode byte followed by big-endian fields as DataInputStream
                // reads them. The ops are: 0 clear (r, g, b); 1 fill rect (x, y, w, h, rgb); 2
                // line (x1, y1, x2, y2, rgb); 3 circle (cx, cy, radius, filled, rgb); 4 ellipse
                // (cx, cy, rx, ry, filled, rgb); 5 blit (x, y, w, h, len, bytes); 6 text (x, y,
                // rgb, font, size, style, text).
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
                // Reads until the payload is exhausted. A command cut short throws EOFException,
                // which the catch below handles.
                while (in.available() > 0) {
                    int op = in.readUnsignedByte();
                    if (op == 0) {
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        // Op 0 paints every pixel of the back buffer.
                        for (int i = 0; i < backBuffer.length; i += 3) {
                            backBuffer[i] = (byte) r;
                            backBuffer[i + 1] = (byte) g;
                            backBuffer[i + 2] = (byte) b;
                        }
                    } else if (op == 1) {
                        int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        fillRectLocal(x, y, w, h, r, g, b);
                    } else if (op == 2) {
                        int x1 = in.readInt(), y1 = in.readInt(), x2 = in.readInt(), y2 = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        lineLocal(x1, y1, x2, y2, r, g, b);
                    } else if (op == 3) {
                        int cx = in.readInt(), cy = in.readInt(), radius = in.readInt(); boolean filled = in.readBoolean();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        circleLocal(cx, cy, radius, r, g, b, filled);
                    } else if (op == 4) {
                        int cx = in.readInt(), cy = in.readInt(), rx = in.readInt(), ry = in.readInt(); boolean filled = in.readBoolean();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        ellipseLocal(cx, cy, rx, ry, r, g, b, filled);
                    } else if (op == 5) {
                        int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
                        int len = in.readInt();
                        // The blit length is checked against the remaining bytes before any array
                        // is allocated.
                        if (len < 0 || len > in.available()) throw new IOException("bad blit len " + len);
                        byte[] rgb = new byte[len];
                        in.readFully(rgb);
                        blitRGBLocal(rgb, x, y, w, h);
                    } else if (op == 6) {
                        int x = in.readInt(), y = in.readInt();
                        int r = in.readUnsignedByte(), g = in.readUnsignedByte(), b = in.readUnsignedByte();
                        String fontName = readString(in);
                        int fontSize = in.readInt();
                        String style = readString(in), text = readString(in);
                        textLocal(text, x, y, r, g, b, fontName, fontSize, style);
                    } else {
                        // An unknown opcode stops the whole stream through the catch below.
                        throw new IllegalArgumentException("bad command op " + op);
                    }
                }
                // Flags are raised only after the whole stream has parsed. On failure they stay
                // unset, so this call promotes none of the partially drawn commands.
                needsSwap = true;
                dirty = true;
                needsUpdate = true;
            } catch (Exception e) {
                DirectGPUMod.error("CLIENT command stream parse failed: " + e.getMessage());
            }
        }
    }

    /**
     * Strings are a 4-byte length followed by that many UTF-8 bytes. Lengths below 0 or above
     * 1,048,576 bytes are rejected.
     */
    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 1_048_576) throw new IOException("bad string len " + len);
        byte[] b = new byte[len]; in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Null or empty text draws nothing.
     */
    private void textLocal(String text, int x, int y, int r, int g, int b, String fontName, int fontSize, String fontStyle) {
        if (text == null || text.isEmpty()) return;
        try {
            // The renderer draws straight into the back buffer, using the current pixel dimensions
            // for clipping and stride.
            DirectGPUFontRenderer renderer = DirectGPUFontRenderer.getRenderer(fontName, fontSize, fontStyle);
            renderer.renderTextToDisplay(backBuffer, pixelWidth, pixelHeight, text, x, y, r, g, b);
        } catch (Throwable ignored) {
            // Font rendering failed: keep the text visible as one block rectangle per character.
            int cx = x, cy = y;
            // Fallback layout with fontSize 12: each character is a 4x6 block, the cursor advances
            // 6 pixels, and a newline returns to x and moves down 12. Small sizes are held to at
            // least a 1-pixel block, a 4-pixel advance and an 8-pixel line step.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') { cx = x; cy += Math.max(8, fontSize); continue; }
                fillRectLocal(cx, cy, Math.max(1, fontSize / 3), Math.max(1, fontSize / 2), r, g, b);
                cx += Math.max(4, fontSize / 2);
            }
        }
    }

    /**
     * Pixels off the display are ignored. Every shape helper draws through this check or through
     * its own clipping.
     */
    private void pixelLocal(int x, int y, int r, int g, int b) {
        if (x < 0 || y < 0 || x >= pixelWidth || y >= pixelHeight) return;
        int idx = (y * pixelWidth + x) * 3;
        backBuffer[idx] = (byte) r; backBuffer[idx + 1] = (byte) g; backBuffer[idx + 2] = (byte) b;
    }

    /**
     * Builds one colored row and copies it into each clipped row. Example: x = 8, w = 5,
     * pixelWidth 10 fills columns 8 and 9.
     */
    private void fillRectLocal(int x, int y, int w, int h, int r, int g, int b) {
        if (w <= 0 || h <= 0) return;
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(pixelWidth, x + w), y1 = Math.min(pixelHeight, y + h);
        if (x0 >= x1 || y0 >= y1) return;
        int bytesPerRow = (x1 - x0) * 3;
        byte[] row = new byte[bytesPerRow];
        byte rb = (byte) r, gb = (byte) g, bb = (byte) b;
        for (int i = 0; i < bytesPerRow; i += 3) { row[i] = rb; row[i + 1] = gb; row[i + 2] = bb; }
        for (int py = y0; py < y1; py++) System.arraycopy(row, 0, backBuffer, (py * pixelWidth + x0) * 3, bytesPerRow);
    }

    private void lineLocal(int x1, int y1, int x2, int y2, int r, int g, int b) {
        // Deltas are kept as longs so endpoints far apart cannot overflow. err is the Bresenham
        // error term.
        long dx = Math.abs((long) x2 - x1), dy = Math.abs((long) y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        // The walk starts where it reaches the display and ends once it has left it.
        long[] start = com.norvavel.directgpu.DirectGPUDisplay.lineStartOnDisplay(x1, y1, x2, y2, pixelWidth, pixelHeight);
        // The walk's start point and initial error come from lineStartOnDisplay and replace x1, y1
        // and the error.
        x1 = (int) start[0]; y1 = (int) start[1]; long err = start[2];
        while (true) {
            pixelLocal(x1, y1, r, g, b);
            // Stops at the endpoint, or once the walk has stepped past the display edge in its
            // direction of travel.
            if (x1 == x2 && y1 == y2 || (sx > 0 ? x1 >= pixelWidth : x1 < 0) || (sy > 0 ? y1 >= pixelHeight : y1 < 0)) break;
            long e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    private void circleLocal(int cx, int cy, int radius, int r, int g, int b, boolean filled) {
        if (filled) {
            // Loop bounds are clipped to the display, so only on-screen offsets are tested. The
            // products are computed as longs to avoid overflow.
            for (int yy = Math.max(-radius, -cy); yy <= Math.min(radius, pixelHeight - 1 - cy); yy++)
                for (int xx = Math.max(-radius, -cx); xx <= Math.min(radius, pixelWidth - 1 - cx); xx++)
                    if ((long) xx * xx + (long) yy * yy <= (long) radius * radius) pixelLocal(cx + xx, cy + yy, r, g, b);
            return;
        }
        // Midpoint circle: each step plots the eight symmetric points, and d decides whether y
        // also steps inward.
        int x = 0, y = radius, d = 3 - 2 * radius;
        while (x <= y) {
            pixelLocal(cx + x, cy + y, r, g, b); pixelLocal(cx - x, cy + y, r, g, b);
            pixelLocal(cx + x, cy - y, r, g, b); pixelLocal(cx - x, cy - y, r, g, b);
            pixelLocal(cx + y, cy + x, r, g, b); pixelLocal(cx - y, cy + x, r, g, b);
            pixelLocal(cx + y, cy - x, r, g, b); pixelLocal(cx - y, cy - x, r, g, b);
            if (d < 0) d += 4 * x++ + 6; else d += 4 * (x++ - y--) + 10;
        }
    }

    private void ellipseLocal(int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) {
        if (filled) {
            // A point is inside when xx²·ry² + yy²·rx² ≤ rx²·ry². With rx 2 and ry 1, offset (2,
            // 0) gives 4 ≤ 4, so it is drawn.
            for (int yy = Math.max(-ry, -cy); yy <= Math.min(ry, pixelHeight - 1 - cy); yy++)
                for (int xx = Math.max(-rx, -cx); xx <= Math.min(rx, pixelWidth - 1 - cx); xx++)
                    if (((long) xx * xx * ry * ry + (long) yy * yy * rx * rx) <= ((long) rx * rx * ry * ry)) pixelLocal(cx + xx, cy + yy, r, g, b);
            return;
        }
        // The outline is a polygon of line segments starting at angle 0, the point (cx + rx, cy).
        // Example: rx 10 and ry 5 give 60 segments. The last one closes back at the start.
        int steps = Math.max(16, (rx + ry) * 4);
        int px = cx + rx, py = cy;
        for (int i = 1; i <= steps; i++) {
            double a = Math.PI * 2 * i / steps;
            int nx = cx + (int) Math.round(Math.cos(a) * rx), ny = cy + (int) Math.round(Math.sin(a) * ry);
            lineLocal(px, py, nx, ny, r, g, b); px = nx; py = ny;
        }
    }

    private void blitRGBLocal(byte[] rgb, int x, int y, int w, int h) {
        // Source rows are w pixels wide. Off-screen pixels are skipped, and the blit stops
        // entirely once the source data runs out.
        for (int py = 0; py < h; py++) {
            int dstY = y + py;
            if (dstY < 0 || dstY >= pixelHeight) continue;
            for (int px = 0; px < w; px++) {
                int dstX = x + px;
                if (dstX < 0 || dstX >= pixelWidth) continue;
                int src = (py * w + px) * 3;
                if (src + 2 >= rgb.length) return;
                int dst = (dstY * pixelWidth + dstX) * 3;
                backBuffer[dst] = rgb[src]; backBuffer[dst + 1] = rgb[src + 1]; backBuffer[dst + 2] = rgb[src + 2];
            }
        }
    }
    
    /**
     * Resets only the texture id and the event queues. Pixel buffers and flags are kept.
     */
    public void cleanup() {
        if (textureId != -1) {
            DirectGPUMod.log("CLIENT: Cleaning up display " + id + ", texture " + textureId);
            textureId = -1;
        }
        mouseEventQueue.clear();
        keyboardEventQueue.clear();
    }
    
    // Event queue methods with size limits
    public void addMouseEvent(String type, int x, int y, int button) {
        // The drop-oldest check and the offer are separate queue operations.
        if (mouseEventQueue.size() >= MAX_EVENT_QUEUE_SIZE) {
            mouseEventQueue.poll(); // Remove oldest event
        }
        
        // Event map keys: type, x, y and button.
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("x", x);
        event.put("y", y);
        event.put("button", button);
        mouseEventQueue.offer(event);
    }
    
    public Map<String, Object> pollMouseEvent() {
        // Returns null when the queue is empty.
        return mouseEventQueue.poll();
    }
    
    public boolean hasMouseEvents() {
        return !mouseEventQueue.isEmpty();
    }
    
    public void clearMouseEvents() {
        mouseEventQueue.clear();
    }
    
    public int getEventQueueSize() {
        return mouseEventQueue.size();
    }
    
    // Keyboard event methods
    public void addKeyboardEvent(String type, int key, boolean isRepeat) {
        if (keyboardEventQueue.size() >= MAX_KEYBOARD_EVENT_QUEUE_SIZE) {
            keyboardEventQueue.poll(); // Remove oldest event
        }
        
        // Event map keys: type, key and isRepeat.
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("key", key);
        event.put("isRepeat", isRepeat);
        keyboardEventQueue.offer(event);
    }
    
    public Map<String, Object> pollKeyboardEvent() {
        return keyboardEventQueue.poll();
    }
    
    public boolean hasKeyboardEvents() {
        return !keyboardEventQueue.isEmpty();
    }
    
    public void clearKeyboardEvents() {
        keyboardEventQueue.clear();
    }
    
    // Position/movement methods
    public synchronized void startMovement(double targetX, double targetY, double targetZ, int durationTicks) {
        // The animation starts from the current interpolated position, so starting a new movement
        // mid-animation continues from where the display is.
        this.startX = this.currentX;
        this.startY = this.currentY;
        this.startZ = this.currentZ;
        
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.movementTicks = 0;
        // A duration of 0 or less becomes 1, so the move finishes on the next updateMovement.
        this.totalMovementTicks = Math.max(1, durationTicks);
        this.isMoving = true;
        this.positionDirty = true;
    }
    
    public synchronized void updateMovement() {
        if (!isMoving) return;
        
        // Each call advances one tick. The final tick snaps exactly to the target.
        movementTicks++;
        if (movementTicks >= totalMovementTicks) {
            // Movement complete
            currentX = targetX;
            currentY = targetY;
            currentZ = targetZ;
            isMoving = false;
            positionDirty = true;
        } else {
            // Interpolate position
            float t = (float) movementTicks / totalMovementTicks;
            // Smooth easing function
            t = t < 0.5f ? 4.0f * t * t * t : 1.0f + 4.0f * (--t) * t * t;
            
            currentX = startX + (targetX - startX) * t;
            currentY = startY + (targetY - startY) * t;
            currentZ = startZ + (targetZ - startZ) * t;
            positionDirty = true;
        }
    }
    
    /**
     * These getters are not synchronized, and the position fields are not volatile.
     */
    public double getRenderX() { return currentX; }
    public double getRenderY() { return currentY; }
    public double getRenderZ() { return currentZ; }
    public boolean isMoving() { return isMoving; }
    public boolean isPositionDirty() { return positionDirty; }
    public void clearPositionDirty() { positionDirty = false; }
    
    /**
     * Stopping jumps straight to the target rather than freezing at the current point.
     */
    public synchronized void stopMovement() {
        if (isMoving) {
            currentX = targetX;
            currentY = targetY;
            currentZ = targetZ;
            isMoving = false;
            positionDirty = true;
        }
    }
    
    /**
     * Ends any animation at the new point. The target fields are left unchanged.
     */
    public synchronized void teleport(double newX, double newY, double newZ) {
        this.currentX = newX;
        this.currentY = newY;
        this.currentZ = newZ;
        this.startX = newX;
        this.startY = newY;
        this.startZ = newZ;
        this.isMoving = false;
        this.positionDirty = true;
    }
    
    /**
     * Set the UUID of this display's owner
     */
    public void setOwnerUUID(UUID uuid) {
        // Volatile, so a value set on one thread is seen by readers on other threads.
        this.ownerUUID = uuid;
    }
    
    /**
     * Get the UUID of this display's owner
     */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }
    
    /**
     * Set the owner block position of this display
     */
    public void setOwnerBlockPos(BlockPos blockPos) {
        this.ownerBlockPos = blockPos;
    }
    
    /**
     * Get the owner block position of this display
     */
    public BlockPos getOwnerBlockPos() {
        return ownerBlockPos;
    }
}
