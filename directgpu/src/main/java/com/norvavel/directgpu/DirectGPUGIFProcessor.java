/*
 * Decodes GIF bytes into fully composited frames and sends them to displays as raw RGB or as pixel
 * deltas. processGIF and processGIFAsync first look up an LRU cache keyed by a content hash plus
 * the requested size, and only decode on a miss. Decoding draws each frame onto a canvas at the
 * GIF's logical-screen size, applies the previous frame's disposal, optionally scales, and
 * flattens the result to 3 bytes per pixel. The sendFrame methods then take a cached ProcessedGIF
 * and a frame index and pass that frame's bytes, size, index, count and delay to LoadGIFPacket,
 * with sendFrameWithDelta choosing between a delta and a full frame.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.LoadGIFPacket;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Complete GIF processor that handles all decoding, scaling, and delta optimization
 */
public class DirectGPUGIFProcessor {

    private static final int TARGET_FPS = 11; // Cap playback to 11 FPS
    /**
     * Integer division gives 1000 / 11 = 90, and this value becomes the lowest delay any frame can
     * have.
     */
    private static final long TARGET_FRAME_MS = 1000 / TARGET_FPS; // ~90ms per frame
    /**
     * Two daemon threads, so at most two asynchronous decodes run at once and any others wait in
     * the executor's queue; being daemon threads, they do not keep the JVM alive.
     */
    private static final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "DirectGPU-GIFDecoder");
        t.setPriority(Thread.NORM_PRIORITY - 1); // Below-normal priority
        t.setDaemon(true);
        return t;
    });

    /**
     * Complete GIF data with all frames pre-decoded and ready to send
     */
    public static class ProcessedGIF {
        /**
         * Width and height are the output size after any scaling, not the GIF's own size.
         */
        public final int width;
        public final int height;
        public final int frameCount;
        /**
         * Each entry holds width * height * 3 bytes, row-major, in R,G,B order.
         */
        public final List<byte[]> rgbFrames; // RGB data for each frame
        /**
         * These are the clamped delays, so none is below 90 ms.
         */
        public final List<Integer> frameDelays; // Delay in MS for each frame
        public final long totalDuration; // Total animation duration in MS

        public ProcessedGIF(int width, int height, int frameCount, 
                          List<byte[]> rgbFrames, List<Integer> frameDelays) {
            this.width = width;
            this.height = height;
            this.frameCount = frameCount;
            this.rgbFrames = rgbFrames;
            this.frameDelays = frameDelays;
            
            // Sums the clamped delays: source delays of 20, 100 and 0 ms become 90, 100 and 90,
            // giving 280 ms in total.
            long duration = 0;
            for(int delay : frameDelays) {
                duration += delay;
            }
            this.totalDuration = duration;
        }
    }

    // LRU cache for processed GIFs (max 20 GIFs)
    private static final Map<String, ProcessedGIF> gifCache = new LinkedHashMap<String, ProcessedGIF>(20, 0.75f, true) {
        // Access order is on (third constructor argument true), so each get moves an entry to the
        // newest end; when a put makes the size 21, the least recently used entry is dropped.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ProcessedGIF> eldest) {
            return size() > 20;
        }
    };

    /**
     * Process a GIF from raw bytes - decode all frames, scale, and extract RGB
     * 
     * @param gifData Raw GIF file bytes
     * @param targetWidth Desired output width (0 = use original)
     * @param targetHeight Desired output height (0 = use original)
     * @return Processed GIF ready for rendering, or null if failed
     */
    public static ProcessedGIF processGIF(byte[] gifData, int targetWidth, int targetHeight) {
        // Check cache first
        String cacheKey = computeHash(gifData) + "_" + targetWidth + "_" + targetHeight;
        // Reads are locked too, because a get on an access-ordered LinkedHashMap relinks the entry
        // and so changes the map.
        synchronized(gifCache) {
            ProcessedGIF cached = gifCache.get(cacheKey);
            if(cached != null) {
                DirectGPUMod.log("Using cached processed GIF: " + cached.frameCount + " frames");
                return cached;
            }
        }

        // Decoding runs outside the lock, so other callers are not blocked during a long decode;
        // if two callers miss on the same key at once, both decode and the later put replaces the
        // earlier entry.
        ProcessedGIF result = decodeAndProcessGIF(gifData, targetWidth, targetHeight);
        
        if(result != null) {
            synchronized(gifCache) {
                gifCache.put(cacheKey, result);
            }
            DirectGPUMod.log("Processed and cached GIF: " + result.frameCount + " frames");
        }
        
        return result;
    }

    /**
     * Process a GIF asynchronously (non-blocking)
     */
    public static CompletableFuture<ProcessedGIF> processGIFAsync(byte[] gifData, int targetWidth, int targetHeight) {
        // Check cache first
        String cacheKey = computeHash(gifData) + "_" + targetWidth + "_" + targetHeight;
        synchronized(gifCache) {
            ProcessedGIF cached = gifCache.get(cacheKey);
            if(cached != null) {
                DirectGPUMod.log("Using cached GIF (async): " + cached.frameCount + " frames");
                return CompletableFuture.completedFuture(cached);
            }
        }

        // The cache check above ran on the caller's thread; only a miss is sent to decodeExecutor,
        // and the future completes with null when decoding fails.
        return CompletableFuture.supplyAsync(() -> {
            DirectGPUMod.log("Async GIF decoding started");
            ProcessedGIF result = decodeAndProcessGIF(gifData, targetWidth, targetHeight);
            
            if(result != null) {
                synchronized(gifCache) {
                    gifCache.put(cacheKey, result);
                }
                DirectGPUMod.log("Async GIF decode complete: " + result.frameCount + " frames");
            }
            
            return result;
        }, decodeExecutor);
    }

    /**
     * Core GIF decoding logic - handles disposal methods, scaling, and frame composition
     */
    private static ProcessedGIF decodeAndProcessGIF(byte[] gifData, int targetWidth, int targetHeight) {
        // Declared outside the try so the finally block can release them on both the success path
        // and the failure path.
        ImageInputStream input = null;
        ImageReader reader = null;

        try {
            input = ImageIO.createImageInputStream(new ByteArrayInputStream(gifData));
            // Uses the first registered GIF reader; next() throws if there is none, and the catch
            // below turns that into a null result.
            reader = ImageIO.getImageReadersByFormatName("gif").next();
            // seekForwardOnly is false, so the loop can still read frame i - 1's metadata after it
            // has moved on to frame i.
            reader.setInput(input, false);

            // Passing true makes the reader scan the whole stream for the exact frame count
            // instead of returning -1.
            int frameCount = reader.getNumImages(true);
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            
            // Get logical screen dimensions
            int logicalWidth = getLogicalScreenWidth(streamMetadata);
            int logicalHeight = getLogicalScreenHeight(streamMetadata);

            // A missing or unparsable logical screen descriptor yields -1, so the size of frame 0
            // is used instead.
            if(logicalWidth <= 0 || logicalHeight <= 0) {
                logicalWidth = reader.getWidth(0);
                logicalHeight = reader.getHeight(0);
            }

            // Determine output dimensions
            int outputWidth = targetWidth > 0 ? targetWidth : logicalWidth;
            // Each axis is handled on its own; a zero or negative target keeps the logical size,
            // so a target of 64x0 on a 128x96 GIF gives 64x96.
            int outputHeight = targetHeight > 0 ? targetHeight : logicalHeight;

            // Check if scaling is needed
            boolean needsScaling = (outputWidth != logicalWidth || outputHeight != logicalHeight);

            // Get background color
            Color backgroundColor = extractBackgroundColor(streamMetadata);

            DirectGPUMod.log("Decoding GIF: " + logicalWidth + "x" + logicalHeight + 
                           " -> " + outputWidth + "x" + outputHeight + 
                           ", " + frameCount + " frames");

            // Create canvas at LOGICAL resolution for accurate frame composition
            BufferedImage canvas = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_RGB);
            // Holds the canvas as it was before the most recent frame whose disposal is
            // restoreToPrevious; it stays null until such a frame appears.
            BufferedImage savedCanvas = null;
            Graphics2D g = canvas.createGraphics();
            g.setBackground(backgroundColor);
            // clearRect fills with the background colour set just above, so the first frame is
            // drawn over that colour.
            g.clearRect(0, 0, logicalWidth, logicalHeight);

            // Bilinear interpolation with speed-oriented rendering when scaling
            if(needsScaling) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            }

            // Both lists are filled in frame order and are indexed directly by frame number in the
            // send methods.
            List<byte[]> rgbFrames = new ArrayList<>(frameCount);
            List<Integer> frameDelays = new ArrayList<>(frameCount);

            // Pre-allocate buffer for RGB conversion
            int[] pixelBuffer = new int[outputWidth * outputHeight];

            // Process each frame
            for(int i = 0; i < frameCount; i++) {
                // The decoded frame covers only that frame's own rectangle, so it is drawn at its
                // offset on the shared canvas rather than replacing it.
                BufferedImage frame = reader.read(i);
                IIOMetadata frameMetadata = reader.getImageMetadata(i);

                // Extract frame info
                FrameInfo frameInfo = extractFrameInfo(frameMetadata, logicalWidth, logicalHeight);
                
                // Enforce the minimum frame delay for the target FPS
                int delayMs = Math.max((int)TARGET_FRAME_MS, frameInfo.delay);
                // A frame with a 20 ms delay is stored as 90 ms, while one with 150 ms stays at
                // 150.
                frameDelays.add(delayMs);

                // Handle disposal from previous frame
                if(i > 0) {
                    // Disposal belongs to the previous frame and takes effect only once the next
                    // frame is about to be drawn, so the metadata for frame i - 1 is read again
                    // here.
                    IIOMetadata prevMetadata = reader.getImageMetadata(i - 1);
                    FrameInfo prevInfo = extractFrameInfo(prevMetadata, logicalWidth, logicalHeight);
                    
                    applyDisposalMethod(g, canvas, prevInfo, savedCanvas, backgroundColor);
                }

                // Save the canvas before drawing a frame that restores to previous
                if(frameInfo.disposalMethod.equals("restoreToPrevious")) {
                    // The snapshot is taken before this frame is drawn, so when the next frame
                    // disposes of this one the canvas goes back to its earlier state.
                    savedCanvas = deepCopy(canvas);
                }

                // Draw current frame
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                // SRC_OVER is set again because disposal may have left the composite at SRC; with
                // SRC_OVER, transparent pixels in the frame leave the canvas beneath them as it
                // was.
                g.drawImage(frame, frameInfo.x, frameInfo.y, null);

                // Scale canvas if needed
                BufferedImage outputFrame = canvas;
                // Scaling copies the canvas into a new image, so the canvas itself stays at
                // logical size for the next frame.
                if(needsScaling) {
                    outputFrame = scaleImageFast(canvas, outputWidth, outputHeight);
                }

                // Convert to RGB bytes (24-bit, no alpha)
                byte[] rgbData = imageToRGBFast(outputFrame, pixelBuffer);
                // imageToRGBFast returns a new array each time, so stored frames never share
                // storage even though pixelBuffer is reused.
                rgbFrames.add(rgbData);

                // Logs frames 1, 11, 21 and so on, plus the last frame, to keep log output small
                // for long animations.
                if(i % 10 == 0 || i == frameCount - 1) {
                    DirectGPUMod.log("Decoded frame " + (i + 1) + "/" + frameCount);
                }
            }

            g.dispose();
            reader.dispose();
            input.close();

            DirectGPUMod.log("GIF decode complete: " + frameCount + " frames");

            // The frame count given here comes from the reader, so it matches the size of both
            // lists.
            return new ProcessedGIF(outputWidth, outputHeight, frameCount, rgbFrames, frameDelays);

        } catch(Exception e) {
            // Every decode failure ends up here and returns null, and processGIF and
            // processGIFAsync cache only non-null results.
            DirectGPUMod.error("Failed to decode GIF: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Errors during cleanup are swallowed so that they cannot replace the result or the
            // exception from the try block.
            if(reader != null) try { reader.dispose(); } catch(Exception e) {}
            if(input != null) try { input.close(); } catch(Exception e) {}
        }
    }

    /**
     * Send a processed frame to the client as a full RGB frame
     */
    public static void sendFrame(int displayId, ProcessedGIF gif, int frameIndex, 
                                int x, int y) {
        // A null clip is passed straight on to LoadGIFPacket.
        sendFrame(displayId, gif, frameIndex, x, y, null);
    }

    public static void sendFrame(int displayId, ProcessedGIF gif, int frameIndex, 
                                int x, int y, int[] clip) {
        // A null GIF or an index out of range returns silently with nothing sent.
        if(gif == null || frameIndex < 0 || frameIndex >= gif.frameCount) {
            return;
        }

        byte[] rgbPixels = gif.rgbFrames.get(frameIndex);
        int delayMs = gif.frameDelays.get(frameIndex);

        // The full frame is width * height * 3 bytes and carries its own delay, its index and the
        // total frame count.
        LoadGIFPacket.sendRGBFrame(displayId, rgbPixels, x, y, 
            gif.width, gif.height, frameIndex, gif.frameCount, delayMs, clip);
    }

    /**
     * Send frame with delta optimization (only changed pixels)
     */
    public static void sendFrameWithDelta(int displayId, ProcessedGIF gif, int frameIndex,
                                         int x, int y) {
        sendFrameWithDelta(displayId, gif, frameIndex, x, y, null);
    }

    public static void sendFrameWithDelta(int displayId, ProcessedGIF gif, int frameIndex,
                                         int x, int y, int[] clip) {
        // Uses the same silent bounds check as sendFrame.
        if(gif == null || frameIndex < 0 || frameIndex >= gif.frameCount) {
            return;
        }

        byte[] currentFrame = gif.rgbFrames.get(frameIndex);
        int delayMs = gif.frameDelays.get(frameIndex);

        // Try delta compression if not first frame
        if(frameIndex > 0) {
            // The delta is taken against the stored frame at index - 1, not against whichever
            // frame was sent to the display last.
            byte[] prevFrame = gif.rgbFrames.get(frameIndex - 1);
            byte[] delta = computeDelta(prevFrame, currentFrame, gif.width, gif.height);

            // Only use delta if it's significantly smaller
            if(shouldUseDelta(delta, currentFrame)) {
                DirectGPUMod.log("Using delta frame " + frameIndex + " (" + delta.length + " vs " + currentFrame.length + " bytes)");
                // Sent only when shouldUseDelta accepts it; otherwise execution falls through to
                // the full frame below.
                LoadGIFPacket.sendDeltaFrame(displayId, delta, x, y, 
                    gif.width, gif.height, frameIndex, gif.frameCount, delayMs, clip);
                return;
            }
        }

        // Send full frame (no delta)
        LoadGIFPacket.sendRGBFrame(displayId, currentFrame, x, y, 
            gif.width, gif.height, frameIndex, gif.frameCount, delayMs, clip);
    }

    /**
     * Compute delta between two frames (only send changed pixels)
     * Format: [pixelIndex(4 bytes), R, G, B] per changed pixel
     */
    public static byte[] computeDelta(byte[] frame1, byte[] frame2, int w, int h) {
        // The starting capacity is a guess of one tenth of the frame size; the list grows if more
        // space is needed.
        List<Byte> deltas = new ArrayList<>(frame2.length / 10);
        int pixelCount = w * h;
        // For a 100x100 frame of 30000 bytes the limit is 15000; each changed pixel costs 7 bytes,
        // so the 2143rd changed pixel (15001 bytes) triggers the early return.
        int maxSize = frame2.length / 2; // Give up once the delta exceeds half the frame size

        for(int i = 0; i < pixelCount; i++) {
            int idx = i * 3;
            // Stops at the end of the shorter array, so frames of different lengths compare only
            // the pixels they share.
            if(idx + 2 >= frame1.length || idx + 2 >= frame2.length) break;

            boolean changed = frame1[idx] != frame2[idx] || 
                            frame1[idx + 1] != frame2[idx + 1] || 
                            frame1[idx + 2] != frame2[idx + 2];

            if(changed) {
                // Store pixel index (4 bytes big-endian)
                deltas.add((byte)(i >>> 24));
                deltas.add((byte)(i >>> 16));
                deltas.add((byte)(i >>> 8));
                deltas.add((byte)(i));

                // Store RGB
                deltas.add(frame2[idx]);
                deltas.add(frame2[idx + 1]);
                deltas.add(frame2[idx + 2]);

                // Early exit if delta is too large
                if(deltas.size() > maxSize) {
                    // Returns frame2 itself, which is never shorter than half its own length, so
                    // shouldUseDelta rejects it and a full frame is sent.
                    return frame2; // Return full frame
                }
            }
        }

        // Convert back to byte array
        byte[] result = new byte[deltas.size()];
        // Each element is unboxed from Byte into the primitive array, in the order it was written.
        for(int i = 0; i < deltas.size(); i++) {
            result[i] = deltas.get(i);
        }

        return result;
    }

    /**
     * Decide if delta is worth using
     */
    public static boolean shouldUseDelta(byte[] delta, byte[] fullFrame) {
        // For a 30000-byte frame, a delta of 14994 bytes (2142 changed pixels) is used, while one
        // of 15000 bytes or more is not.
        return delta.length < (fullFrame.length * 0.5); // Use delta if <50% of full frame size
    }

    // ========== Helper Methods ==========

    /**
     * Convert BufferedImage to RGB bytes (fast version using reusable buffer)
     */
    private static byte[] imageToRGBFast(BufferedImage image, int[] pixelBuffer) {
        // pixelBuffer must hold exactly width * height entries, since the loop below runs over its
        // whole length; the caller sizes it to the output size, which always matches the image
        // passed here.
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] rgb = new byte[width * height * 3];

        // getRGB returns packed ARGB in the default sRGB model whatever the image's type, so the
        // shifts below pick out R, G and B, and alpha is dropped.
        image.getRGB(0, 0, width, height, pixelBuffer, 0, width);

        for(int i = 0; i < pixelBuffer.length; i++) {
            int argb = pixelBuffer[i];
            rgb[i * 3] =     (byte)((argb >> 16) & 0xFF); // R
            rgb[i * 3 + 1] = (byte)((argb >> 8) & 0xFF);  // G
            rgb[i * 3 + 2] = (byte)(argb & 0xFF);         // B
        }

        return rgb;
    }

    /**
     * Fast image scaling using bilinear interpolation
     */
    private static BufferedImage scaleImageFast(BufferedImage source, int targetWidth, int targetHeight) {
        // Creates a new target image on each call; drawImage with a width and height stretches the
        // source to fill it.
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        
        // Bilinear scaling with speed-oriented rendering hints
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        
        g.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        g.dispose();
        
        return scaled;
    }

    /**
     * Clear the GIF cache
     */
    public static void clearCache() {
        // Empties the cache for every GIF; later requests decode again.
        synchronized(gifCache) {
            gifCache.clear();
        }
        DirectGPUMod.log("GIF processor cache cleared");
    }

    /**
     * Clear cache for a specific display
     */
    public static void clearCacheForDisplay(int displayId) {
        synchronized(gifCache) {
            // Matching keys are collected first and removed afterwards, because removing entries
            // while iterating keySet would throw ConcurrentModificationException.
            List<String> toRemove = new ArrayList<>();
            for(String key : gifCache.keySet()) {
                if(key.startsWith(displayId + "_")) {
                    toRemove.add(key);
                }
            }
            for(String key : toRemove) {
                gifCache.remove(key);
            }
        }
    }

    // Frame disposal info
    private static class FrameInfo {
        /**
         * The defaults apply whenever the metadata lacks a node or attribute: position 0,0, a 100
         * ms delay, no disposal and no transparent index.
         */
        int x = 0, y = 0, width = 0, height = 0;
        int delay = 100; // Default 100ms
        String disposalMethod = "none";
        int transparentIndex = -1;
    }

    /**
     * Reads the ImageDescriptor and GraphicControlExtension nodes from the native GIF image
     * metadata tree; if any error occurs, the fields already set are kept and the rest stay at
     * their defaults.
     */
    private static FrameInfo extractFrameInfo(IIOMetadata metadata, int logicalWidth, int logicalHeight) {
        FrameInfo info = new FrameInfo();

        try {
            Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = tree.getChildNodes();

            for(int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                String nodeName = node.getNodeName();

                if(nodeName.equals("ImageDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    info.x = getIntAttr(attrs, "imageLeftPosition", 0);
                    info.y = getIntAttr(attrs, "imageTopPosition", 0);
                    info.width = getIntAttr(attrs, "imageWidth", logicalWidth);
                    info.height = getIntAttr(attrs, "imageHeight", logicalHeight);
                } else if(nodeName.equals("GraphicControlExtension")) {
                    NamedNodeMap attrs = node.getAttributes();
                    info.disposalMethod = getStringAttr(attrs, "disposalMethod", "none");
                    // GIF delays are in hundredths of a second: delayTime 5 becomes 50 ms, and a
                    // missing value gives 10 * 10 = 100 ms.
                    info.delay = getIntAttr(attrs, "delayTime", 10) * 10; // Convert to MS
                    info.transparentIndex = getIntAttr(attrs, "transparentColorIndex", -1);
                }
            }
        } catch(Exception e) {
            DirectGPUMod.warn("Failed to extract frame info: " + e.getMessage());
        }

        // A zero or negative size, for example from a failed parse, falls back to the full logical
        // screen.
        if(info.width <= 0) info.width = logicalWidth;
        if(info.height <= 0) info.height = logicalHeight;

        return info;
    }

    private static void applyDisposalMethod(Graphics2D g, BufferedImage canvas, FrameInfo prevInfo, 
                                           BufferedImage savedCanvas, Color backgroundColor) {
        // Only two disposal values change the canvas; any other string, including unknown ones,
        // leaves it as it is.
        switch(prevInfo.disposalMethod) {
            case "restoreToBackgroundColor":
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                g.setColor(backgroundColor);
                // SRC is used so that the fill replaces the previous frame's rectangle outright
                // instead of blending over it.
                g.fillRect(prevInfo.x, prevInfo.y, prevInfo.width, prevInfo.height);
                break;
            case "restoreToPrevious":
                if(savedCanvas != null) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                    g.drawImage(savedCanvas, 0, 0, null);
                }
                break;
            case "doNotDispose":
            case "none":
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Returns -1 when the descriptor node or attribute is missing or cannot be parsed, which tells
     * the caller to use frame 0's size.
     */
    private static int getLogicalScreenWidth(IIOMetadata streamMetadata) {
        try {
            Node tree = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = tree.getChildNodes();
            for(int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if(node.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
                }
            }
        } catch(Exception e) { /* Fallback */ }
        return -1;
    }

    private static int getLogicalScreenHeight(IIOMetadata streamMetadata) {
        try {
            Node tree = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = tree.getChildNodes();
            for(int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if(node.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
                }
            }
        } catch(Exception e) { /* Fallback */ }
        return -1;
    }

    private static Color extractBackgroundColor(IIOMetadata streamMetadata) {
        // The stream metadata is ignored here, so every canvas starts black and
        // restoreToBackgroundColor fills with black.
        return Color.BLACK; // Background is always black
    }

    /**
     * A missing attribute and a value that does not parse as an integer both give the default.
     */
    private static int getIntAttr(NamedNodeMap attrs, String name, int defaultValue) {
        try {
            Node node = attrs.getNamedItem(name);
            return node != null ? Integer.parseInt(node.getNodeValue()) : defaultValue;
        } catch(Exception e) {
            return defaultValue;
        }
    }

    private static String getStringAttr(NamedNodeMap attrs, String name, String defaultValue) {
        try {
            Node node = attrs.getNamedItem(name);
            return node != null ? node.getNodeValue() : defaultValue;
        } catch(Exception e) {
            return defaultValue;
        }
    }

    /**
     * Copies into an image of the same size and type, so later drawing on the canvas does not
     * change the snapshot.
     */
    private static BufferedImage deepCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(
            source.getWidth(), 
            source.getHeight(), 
            source.getType()
        );
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * A 31-multiplier polynomial over every unsigned byte, wrapping in a long: the bytes {1, 2}
     * give 31 * 1 + 2 = 33, which is "21" in hex.
     */
    private static String computeHash(byte[] data) {
        long hash = 0;
        for(int i = 0; i < data.length; i++) { // Every byte: GIFs alike in their first bytes must not share frames
            hash = 31 * hash + (data[i] & 0xFF);
        }
        return Long.toHexString(hash);
    }

    /**
     * Shutdown the processor
     */
    public static void shutdown() {
        // shutdownNow interrupts running decodes and drops queued ones; processGIFAsync calls made
        // after this that miss the cache are rejected by the executor.
        decodeExecutor.shutdownNow();
    }
}
