/*
 * Streams the base display's RGB pixel array into an OpenGL texture, either through three pixel
 * unpack buffers or, when an alpha value is below 255, by converting to RGBA in native memory and
 * uploading straight from it. GL objects are created lazily by the first uploadTexture call, so
 * that call and destroy must run where a GL context is current. Dirty requests from
 * setNeedsUpdate, setAlphaValues, forceUpload and reinitialize raise pixelsDirty, which
 * uploadTexture combines with needsUpdate(), throttles, uploads and then clears. Each upload saves
 * the caller's texture binding, unpack buffer binding and unpack alignment, and restores them
 * afterwards.
 */
package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUMod;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL44;
import org.lwjgl.system.MemoryUtil;

/**
 * PBO display
 * - Optional persistent mapped buffers
 * - Skip unnecessary texture uploads
 * - RGB/RGBA mode support for transparency
 */
public class DirectGPUDisplayPBO extends DirectGPUDisplay {

    // OpenGL resources
    private final int[] pboIds = new int[3]; // Triple buffering
    /**
     * The slot written in a call is pboIndex before rotation, and the texture reads from it in
     * that same call; the next and pending indexes only track the rotation. Example: pboIndex 0
     * gives current 0, next 1, pending 2, and pboIndex becomes 1.
     */
    private int pboIndex = 0;
    private int nextPboIndex = 1;
    private int pendingPboIndex = 2;
    private final boolean[] pboHasPixels = new boolean[3];
    /**
     * -1 marks "no texture"; isTextureReady and destroy test against it.
     */
    private int glTextureId = -1;
    private boolean pbosCreated = false;
    /**
     * Volatile so that a request set by reinitialize on another thread is seen by the next
     * uploadTexture, which acts on it by destroying the GL resources.
     */
    private volatile boolean needsReinitialize = false;
    private boolean hasEverUploaded = false;
    
    // RGB/RGBA support
    private boolean useRGBA = false; // false = RGB (3 channels), true = RGBA (4 channels)
    /**
     * Native memory from MemoryUtil, width*height*4 bytes; allocated in initPBOs only when RGBA is
     * chosen there, and released with memFree in destroy.
     */
    private ByteBuffer rgbaBuffer = null; // For RGBA conversion
    
    // Alpha settings
    private volatile int drawAlpha = 255; // Alpha for drawn pixels
    /**
     * Applied only to pure black pixels; together with drawAlpha it is clamped to 0..255 by
     * setAlphaValues.
     */
    private volatile int backgroundAlpha = 255; // Alpha for background pixels
    
    /**
     * Filled only on the persistent-mapping path; destroy unmaps each entry and sets it to null.
     */
    private ByteBuffer[] mappedBuffers = new ByteBuffer[3]; // Persistent mapped buffers
    private boolean usePersistentMapping = false; // Disabled by default
    
    // Upload throttling
    private long lastUploadTime = 0;
    /**
     * A call within 2 ms of the last finished upload is skipped, but the third skip in a row is
     * let through.
     */
    private static final long MIN_UPLOAD_INTERVAL_NS = 2_000_000L; // 2ms minimum between uploads
    private static final long TARGET_FRAME_TIME_NS = 90_000_000L; // 90ms target
    private int consecutiveSkips = 0;
    
    // Performance tracking
    private int uploadCount = 0;
    /**
     * Reset after the average is logged every 1000 uploads.
     */
    private long totalUploadTime = 0;
    
    // Dirty flag with synchronization
    private volatile boolean pixelsDirty = false;
    /**
     * Guards writes to pixelsDirty; reads go through the volatile field.
     */
    private final Object dirtyLock = new Object();
    
    // Track if we're currently in an upload
    private volatile boolean isUploading = false;
    
    /**
     * No GL calls here, so a display can be built without a current context; GL resources wait for
     * initPBOs.
     */
    public DirectGPUDisplayPBO(int id, int x, int y, int z,
                               String facing, int width, int height,
                               int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        super(id, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
        DirectGPUMod.log("Created OPTIMIZED PBO display " + id);
    }
    
    /**
     * On any exception pbosCreated stays false, so the next uploadTexture tries again from
     * scratch. RGB or RGBA is decided here from the alpha values, not from an earlier setAlphaMode
     * call.
     */
    private void initPBOs() {
        if (pbosCreated) return;
        
        try {
            // Check if we need RGBA mode for transparency
            useRGBA = drawAlpha < 255 || backgroundAlpha < 255;
            
            if (useRGBA) {
                DirectGPUMod.log("Display " + id + " using RGBA mode for transparency");
                int rgbaSize = getPixelWidth() * getPixelHeight() * 4;
                rgbaBuffer = MemoryUtil.memAlloc(rgbaSize);
            }
            
            // Example: a 16x8 display needs 384 bytes in RGB or 512 in RGBA.
            int dataSize = useRGBA ? 
                          getPixelWidth() * getPixelHeight() * 4 : 
                          getPixelWidth() * getPixelHeight() * 3;
            // Zeroed bytes define the texture's first contents and each buffer's initial storage;
            // the finally block frees them even if a GL call throws.
            ByteBuffer zeroPixels = MemoryUtil.memCalloc(dataSize); // Zero-filled
            
            try {
                // Create texture
                glTextureId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
                
                // Texture parameters
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                // Clamping keeps edge texels from blending with the opposite border when sampled.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                
                // Allocate texture with correct format
                if (useRGBA) {
                    // The RGBA8 internal format keeps an alpha channel; the RGB path uses RGB8
                    // with no alpha.
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, getPixelWidth(), getPixelHeight(),
                                0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, zeroPixels);
                } else {
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, getPixelWidth(), getPixelHeight(),
                                0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, zeroPixels);
                }
                
                // Create PBOs
                GL15.glGenBuffers(pboIds);
                
                // Each of the three buffers is bound in turn and given dataSize bytes of storage.
                for (int i = 0; i < 3; i++) {
                    GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pboIds[i]);
                    
                    // Persistent storage stays mapped for the buffer's life; the explicit-flush
                    // flag is what lets writes be published later with glFlushMappedBufferRange
                    // instead of unmapping.
                    if (usePersistentMapping) {
                        // Try to use persistent mapped buffers (OpenGL 4.4+)
                        try {
                            GL44.glBufferStorage(GL21.GL_PIXEL_UNPACK_BUFFER, zeroPixels,
                                               GL30.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT);
                            mappedBuffers[i] = GL30.glMapBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0L, dataSize,
                                                                    GL30.GL_MAP_WRITE_BIT |
                                                                            GL30.GL_MAP_FLUSH_EXPLICIT_BIT |
                                                                            GL44.GL_MAP_PERSISTENT_BIT);
                            pboHasPixels[i] = true;
                        } catch (Exception e) {
                            DirectGPUMod.warn("Persistent mapping not supported, falling back to streaming buffers");
                            // Clearing the flag sends the remaining slots and every later write
                            // down the non-persistent map/unmap path.
                            usePersistentMapping = false;
                            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, zeroPixels, GL15.GL_STREAM_DRAW);
                            pboHasPixels[i] = true;
                        }
                    } else {
                        // Use dynamic draw buffers
                        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, zeroPixels, GL15.GL_DYNAMIC_DRAW);
                        pboHasPixels[i] = true;
                    }
                }
            } finally {
                MemoryUtil.memFree(zeroPixels);
            }
            
            // Left bound, the unpack buffer would make other glTexImage/glTexSubImage calls read
            // from it instead of client memory.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            pbosCreated = true;
            
            DirectGPUMod.log("Initialized OPTIMIZED PBOs for display " + id +
                    " (" + (dataSize) + " bytes/frame, persistent=" + usePersistentMapping + ")");
            
        } catch (Exception e) {
            DirectGPUMod.error("Failed to create PBOs: " + e.getMessage());
            e.printStackTrace();
            pbosCreated = false;
        }
    }
    
    public void uploadTexture() {
        // Handle reinitialization
        if (needsReinitialize) {
            // destroy clears pbosCreated, so the block below rebuilds every GL object with the
            // current alpha settings.
            destroy();
            needsReinitialize = false;
        }
        
        if (!pbosCreated) {
            initPBOs();
            if (!pbosCreated) return;
        }
        
        // Either the local flag or the base class's update flag counts as a change.
        boolean dirtyNow = pixelsDirty || needsUpdate();
        
        // Skip if no changes and we've already uploaded at least once
        if (!hasEverUploaded && !dirtyNow) {
            // With the next check, any call with nothing dirty returns, whether or not an upload
            // has happened before.
            return; // Never upload empty texture
        }
        
        if (hasEverUploaded && !dirtyNow) {
            return; // Skip if nothing changed
        }
        
        // Throttle upload frequency
        long now = System.nanoTime();
        long elapsed = now - lastUploadTime;
        
        // Example: three calls within 2 ms of an upload; the first two return, the third resets
        // the counter and uploads. forceUpload and setAlphaValues zero lastUploadTime so elapsed
        // is large.
        if (elapsed < MIN_UPLOAD_INTERVAL_NS) {
            consecutiveSkips++;
            if (consecutiveSkips < 3) return; // Allow some skips but not too many
        }
        consecutiveSkips = 0;
        
        // Save OpenGL state
        int previousTexture = 0;
        int previousPBO = 0;
        // Fallbacks if a glGetInteger call throws before reading: 0 unbinds, and 4 is GL's default
        // unpack alignment.
        int previousUnpackAlignment = 4;
        
        try {
            isUploading = true;
            
            previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            previousPBO = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            previousUnpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            
            // Set upload state
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glTextureId);
            // RGB rows are width*3 bytes and need not be multiples of 4; a width of 5 gives
            // 15-byte rows, which alignment 4 would misread.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            
            int currentPbo = pboIndex;
            nextPboIndex = (pboIndex + 1) % 3;
            pendingPboIndex = (pboIndex + 2) % 3;
            pboIndex = nextPboIndex;
            
            long uploadStart = System.nanoTime();
            
            // Runs before getPixels() is read, so the frame uploaded is whatever the base class
            // exposes after its swap.
            swapBuffers();

            // The RGBA path skips the PBOs and uploads from rgbaBuffer in client memory.
            if (useRGBA) {
                uploadRGBADirect(getPixels());
            } else {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pboIds[currentPbo]);

                // On a size mismatch or failed map the call returns early: dirty flags stay set so
                // the next call retries, and the finally block still restores GL state.
                if (!writePixelsToBoundPbo(currentPbo, getPixels())) {
                    return;
                }
                pboHasPixels[currentPbo] = true;
                uploadBoundPboToTexture();
            }
            
            synchronized (dirtyLock) {
                pixelsDirty = false;
            }
            setClean();
            
            hasEverUploaded = true;
            lastUploadTime = System.nanoTime();
            uploadCount++;
            totalUploadTime += (lastUploadTime - uploadStart);
            // Example: 3,000,000,000 ns over 1000 uploads logs 3.0 ms.
            if (uploadCount % 1000 == 0) {
                long avgUploadTime = totalUploadTime / uploadCount;
                DirectGPUMod.log("PBO Display " + id + " avg upload time: " +
                        (avgUploadTime/1_000_000.0) + "ms");
                uploadCount = 0;
                totalUploadTime = 0;
            }
        } catch (Exception e) {
            // Dirty flags were not cleared, so the next call attempts the upload again.
            DirectGPUMod.error("PBO upload failed: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Restore state - SAFELY
            try {
                // Each restore has its own try so one failing step cannot stop the others.
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
            } catch (Exception e) {
                // Ignore state restoration errors
            }
            
            try {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousPBO);
            } catch (Exception e) {
                // Ignore state restoration errors
            }
            
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            } catch (Exception e) {
                // Ignore state restoration errors
            }

            // Cleared in finally so early returns and exceptions also end the uploading state.
            isUploading = false;
        }
    }
    
    public int getGLTextureId() {
        return glTextureId;
    }

    public int getDrawAlpha() {
        return drawAlpha;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }
    
    /**
     * Convert RGB to RGBA for transparency support
     */
    private void convertRGBtoRGBA(byte[] rgbData) {
        // Writes width*height RGBA pixels from position 0 and leaves the position at the end, so
        // callers must flip before reading. rgbData needs at least width*height*3 bytes. Example:
        // drawAlpha 200, backgroundAlpha 0 gives black pixels alpha 0 and all others 200;
        // drawAlpha 100, backgroundAlpha 255 gives black min(100,255) = 100.
        rgbaBuffer.clear();
        int width = getPixelWidth();
        int height = getPixelHeight();
        // Copied once so a concurrent setAlphaValues cannot mix two alpha settings within one
        // frame.
        int activeDrawAlpha = this.drawAlpha;
        int activeBackgroundAlpha = this.backgroundAlpha;

        for (int i = 0; i < width * height; i++) {
            int rgbIdx = i * 3;

            byte r = rgbData[rgbIdx];
            byte g = rgbData[rgbIdx + 1];
            byte b = rgbData[rgbIdx + 2];

            rgbaBuffer.put(r);
            rgbaBuffer.put(g);
            rgbaBuffer.put(b);

            // Determine alpha based on pixel color and alpha settings
            int alpha = activeDrawAlpha;
            if ((r & 0xFF) == 0 && (g & 0xFF) == 0 && (b & 0xFF) == 0) {
                alpha = Math.min(alpha, activeBackgroundAlpha);
            }
            rgbaBuffer.put((byte) alpha);
        }
    }

    /**
     * Offset 0L makes GL read from the start of the bound unpack buffer, so the caller must bind
     * the filled slot first.
     */
    private void uploadBoundPboToTexture() {
        if (useRGBA) {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, getPixelWidth(), getPixelHeight(),
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        } else {
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, getPixelWidth(), getPixelHeight(),
                    GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L);
        }
    }

    private void uploadRGBADirect(byte[] pixelData) {
        convertRGBtoRGBA(pixelData);
        // Sets limit to the bytes written and position to 0, so GL reads exactly the converted
        // frame.
        rgbaBuffer.flip();
        // With an unpack buffer bound, the ByteBuffer would be treated as an offset into that
        // buffer.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, getPixelWidth(), getPixelHeight(),
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgbaBuffer);
    }

    /**
     * The caller must have bound pboIds[pboSlot] to the unpack target; returns false when nothing
     * was written.
     */
    private boolean writePixelsToBoundPbo(int pboSlot, byte[] pixelData) {
        if (useRGBA) {
            convertRGBtoRGBA(pixelData);

            int expectedSize = getPixelWidth() * getPixelHeight() * 4;
            if (usePersistentMapping && mappedBuffers[pboSlot] != null) {
                ByteBuffer mapped = mappedBuffers[pboSlot];
                mapped.clear();
                rgbaBuffer.flip();
                mapped.put(rgbaBuffer);
                mapped.flip();
                GL30.glFlushMappedBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0L, expectedSize);
            } else {
                ByteBuffer mappedBuffer = GL30.glMapBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0L, expectedSize,
                        GL30.GL_MAP_WRITE_BIT | GL30.GL_MAP_INVALIDATE_BUFFER_BIT);
                if (mappedBuffer == null) {
                    return false;
                }
                rgbaBuffer.flip();
                mappedBuffer.put(rgbaBuffer);
                GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
            }
            return true;
        }

        int expectedSize = getPixelWidth() * getPixelHeight() * 3;
        // Only the RGB branch checks the length; a mismatch leaves the buffer untouched.
        if (pixelData.length != expectedSize) {
            DirectGPUMod.error("PBO size mismatch! Expected " + expectedSize + " bytes, got " + pixelData.length);
            return false;
        }

        // Persistent memory stays mapped, so the written range is flushed instead of unmapped.
        if (usePersistentMapping && mappedBuffers[pboSlot] != null) {
            ByteBuffer mapped = mappedBuffers[pboSlot];
            mapped.clear();
            mapped.put(pixelData);
            mapped.flip();
            GL30.glFlushMappedBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0L, expectedSize);
        } else {
            // Invalidate lets the driver drop the old contents rather than wait for the GPU to
            // finish reading them.
            ByteBuffer mappedBuffer = GL30.glMapBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0L, expectedSize,
                    GL30.GL_MAP_WRITE_BIT | GL30.GL_MAP_INVALIDATE_BUFFER_BIT);
            if (mappedBuffer == null) {
                return false;
            }
            mappedBuffer.put(pixelData);
            // The buffer must be unmapped before glTexSubImage2D may read from it.
            GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
        }

        return true;
    }
    
    /**
     * Only a true value reaches pixelsDirty; false is passed to the base class alone and leaves
     * pixelsDirty set.
     */
    @Override
    public void setNeedsUpdate(boolean needsUpdate) {
        super.setNeedsUpdate(needsUpdate);
        if (needsUpdate) {
            synchronized (dirtyLock) {
                pixelsDirty = true;
            }
        }
    }

    public boolean isTextureReady() {
        return pbosCreated && glTextureId != -1;
    }
    
    public boolean isUploading() {
        return isUploading;
    }
    
    public boolean isAlphaModeEnabled() {
        return drawAlpha < 255 || backgroundAlpha < 255 || useRGBA;
    }

    /**
     * Runs a full upload immediately, so it needs a current GL context; with the throttle reset
     * and the flag set it gets past every skip check.
     */
    public void forceUpload() {
        synchronized (dirtyLock) {
            pixelsDirty = true;
        }
        setNeedsUpdate(true);
        lastUploadTime = 0; // Reset throttle
        uploadTexture();
    }
    
    /**
     * Set alpha mode for RGB/RGBA switching
     */
    public void setAlphaMode(boolean enabled) {
        // Changes the flag and resets slot state only; needsReinitialize is not set here, and
        // reinitialize() is what gets GL resources rebuilt.
        if (useRGBA != enabled) {
            useRGBA = enabled;
            resetPboUploadState();
            DirectGPUMod.log("Display " + id + " alpha mode changed to " + enabled + ", reinitialization needed");
        }
    }
    
    /**
     * Set alpha values for drawn and background pixels
     */
    public void setAlphaValues(int drawAlpha, int backgroundAlpha) {
        // Example: 300 clamps to 255 and -5 to 0.
        this.drawAlpha = Math.max(0, Math.min(255, drawAlpha));
        this.backgroundAlpha = Math.max(0, Math.min(255, backgroundAlpha));
        
        // Check if we need to switch to RGBA mode
        setAlphaMode(this.drawAlpha < 255 || this.backgroundAlpha < 255);
        
        synchronized (dirtyLock) {
            pixelsDirty = true;
        }
        setNeedsUpdate(true);
        lastUploadTime = 0;
    }
    
    /**
     * Sets flags only, so it makes no GL calls; the next uploadTexture destroys and recreates the
     * resources.
     */
    public void reinitialize() {
        needsReinitialize = true;
        resetPboUploadState();
        synchronized (dirtyLock) {
            pixelsDirty = true;
        }
        setNeedsUpdate(true);
        lastUploadTime = 0;
        DirectGPUMod.log("Display " + id + " will reinitialize on next upload");
    }
    
    /**
     * Does nothing if resources were never created. If a step throws, the error is logged and
     * pbosCreated stays true.
     */
    public void destroy() {
        if (!pbosCreated) {
            return;
        }

        try {
            DirectGPUMod.log("Destroying PBO display " + id);

            // Free RGBA buffer
            if (rgbaBuffer != null) {
                MemoryUtil.memFree(rgbaBuffer);
                rgbaBuffer = null;
            }

            // Cleanup persistent buffers
            if (usePersistentMapping) {
                for (int i = 0; i < 3; i++) {
                    if (mappedBuffers[i] != null) {
                        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pboIds[i]);
                        GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
                        mappedBuffers[i] = null;
                    }
                }
            }

            // Delete PBOs
            if (pboIds[0] != 0 || pboIds[1] != 0 || pboIds[2] != 0) {
                // Zeroing the ids keeps the guard from deleting the same names twice.
                GL15.glDeleteBuffers(pboIds);
                pboIds[0] = pboIds[1] = pboIds[2] = 0;
            }

            // Delete texture
            if (glTextureId != -1) {
                GL11.glDeleteTextures(glTextureId);
                glTextureId = -1;
            }

            pbosCreated = false;
            resetPboUploadState();
            DirectGPUMod.log("PBO resources destroyed for display " + id);
        } catch (Exception e) {
            DirectGPUMod.error("Failed to destroy PBO resources: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void swapBuffers() {
        super.swapBuffers();
    }

    /**
     * Clearing hasEverUploaded with the slots makes the next upload behave as the first one.
     */
    private void resetPboUploadState() {
        pboIndex = 0;
        nextPboIndex = 1;
        pendingPboIndex = 2;
        hasEverUploaded = false;
        for (int i = 0; i < pboHasPixels.length; i++) {
            pboHasPixels[i] = false;
        }
    }
}
