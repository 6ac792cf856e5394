/*
 * Decodes GIF bytes into fully composited frames, optionally scales them to a requested size, and
 * stores each frame as packed 3-byte-per-pixel RGB with its display delay. The synchronous and
 * asynchronous entry points share one access-ordered cache, keyed by a hash of all input bytes
 * plus the target size, and run the same decode path. Decoding replays GIF disposal rules on a
 * single canvas, so every stored frame is a complete picture rather than a partial patch. The send
 * methods take a ProcessedGIF and hand one frame to LoadGIFPacket, either whole or as a list of
 * changed pixels against the frame before it.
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
 * Fast GIF/IMG processor for DirectGPU.
 * Pre-processes GIF frames for optimal server and client performance.
 * 
 * Server optimizations:
 * - Pre-decode all frames with proper disposal handling
 * - Pre-scale frames to target resolution
 * - Pre-convert to RGB byte arrays (no AWT conversion at runtime)
 * - Calculate frame deltas for bandwidth savings
 * - Cache processed frames for reuse
 * - Async processing to avoid blocking server
 */
public class DirectGPUGIFProcessor {

    // ~11 FPS maximum (90ms per frame)
    private static final int TARGET_FPS = 11;
    /**
     * Integer division gives 1000 / 11 = 90, so every frame is shown for at least 90 ms.
     */
    private static final long TARGET_FRAME_MS = 1000 / TARGET_FPS;
    
    // Dedicated thread pool for GIF decoding (limited to avoid server impact)
    private static final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2, r -> {
        // Every pool thread gets this same name.
        Thread t = new Thread(r, "DirectGPU-GIFDecoder");
        t.setPriority(Thread.NORM_PRIORITY - 1); // Lower priority to not impact game
        // Daemon threads do not keep the JVM alive when other threads end.
        t.setDaemon(true);
        return t;
    });
    
    // Cache for processed GIFs - key is data hash + target dimensions
    private static final Map<String, ProcessedGIF> gifCache = new LinkedHashMap<String, ProcessedGIF>(20, 0.75f, true) {
        // Passing true as the third constructor argument orders entries by access, so this
        // eviction hook drops the least recently used GIF.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ProcessedGIF> eldest) {
            // The check runs after each put, so a 21st entry evicts the eldest and the map settles
            // back at 20.
            return size() > 20; // Keep max 20 processed GIFs
        }
    };
    
    /**
     * Processed GIF data ready for fast transmission.
     */
    public static class ProcessedGIF {
        public final int width;
        public final int height;
        public final int frameCount;
        /**
         * Frame i holds width * height * 3 bytes in R, G, B order, row by row.
         */
        public final List<byte[]> rgbFrames;  // Pre-converted RGB frames
        /**
         * Each value is already raised to at least TARGET_FRAME_MS.
         */
        public final List<Integer> frameDelays;  // Per-frame delays in ms
        public final long totalDuration;  // Total animation duration
        
        public ProcessedGIF(int width, int height, int frameCount, 
                           List<byte[]> rgbFrames, List<Integer> frameDelays) {
            this.width = width;
            this.height = height;
            this.frameCount = frameCount;
            this.rgbFrames = rgbFrames;
            this.frameDelays = frameDelays;
            // Sums the clamped delays, for example 100, 90 and 90 give 280 ms.
            long duration = 0;
            for (int delay : frameDelays) duration += delay;
            this.totalDuration = duration;
        }
    }
    
    /**
     * Process GIF data and return cached result if available.
     */
    public static ProcessedGIF processGIF(byte[] gifData, int targetWidth, int targetHeight) {
        // Generate cache key
        String cacheKey = computeHash(gifData) + "_" + targetWidth + "_" + targetHeight;
        
        // Check cache
        synchronized (gifCache) {
            // In access-order mode get also reorders the map, so even reads must hold the lock.
            ProcessedGIF cached = gifCache.get(cacheKey);
            if (cached != null) {
                DirectGPUMod.log("Using cached processed GIF: " + cached.frameCount + " frames");
                return cached;
            }
        }
        
        // Process GIF on calling thread
        ProcessedGIF result = decodeAndProcessGIF(gifData, targetWidth, targetHeight);
        
        // A failed decode returns null and is not cached, so the next call with the same data
        // decodes again.
        if (result != null) {
            // The decode runs outside the lock, so two callers with the same key can both decode;
            // the later put replaces the earlier entry.
            synchronized (gifCache) {
                gifCache.put(cacheKey, result);
            }
            DirectGPUMod.log("Processed and cached GIF: " + result.frameCount + " frames");
        }
        
        return result;
    }
    
    /**
     * Process GIF asynchronously to avoid blocking server.
     */
    public static CompletableFuture<ProcessedGIF> processGIFAsync(byte[] gifData, int targetWidth, int targetHeight) {
        // Key format is hash_width_height, for example hash h with target 64 by 32 gives h_64_32.
        String cacheKey = computeHash(gifData) + "_" + targetWidth + "_" + targetHeight;
        
        // Check cache first
        synchronized (gifCache) {
            ProcessedGIF cached = gifCache.get(cacheKey);
            if (cached != null) {
                DirectGPUMod.log("Using cached GIF (async): " + cached.frameCount + " frames");
                // A cache hit returns an already completed future and never touches the executor.
                return CompletableFuture.completedFuture(cached);
            }
        }
        
        // Process in background
        return CompletableFuture.supplyAsync(() -> {
            DirectGPUMod.log("Async GIF decoding started");
            // Runs on one of the two decoder threads; failures yield a future completed with null
            // rather than an exceptional one.
            ProcessedGIF result = decodeAndProcessGIF(gifData, targetWidth, targetHeight);
            if (result != null) {
                synchronized (gifCache) {
                    gifCache.put(cacheKey, result);
                }
                DirectGPUMod.log("Async GIF decode complete: " + result.frameCount + " frames");
            }
            return result;
        }, decodeExecutor);
    }
    
    /**
     * Core GIF decoding with proper frame handling:
     * decode all frames upfront with disposal applied.
     */
    private static ProcessedGIF decodeAndProcessGIF(byte[] gifData, int targetWidth, int targetHeight) {
        ImageInputStream input = null;
        ImageReader reader = null;
        try {
            // Reads the GIF from memory; the stream and reader are released in finally on every
            // path.
            input = ImageIO.createImageInputStream(new ByteArrayInputStream(gifData));
            // Takes the first registered GIF reader; next throws if none exists, which the catch
            // turns into a null result.
            reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(input, false);
            
            // Passing true makes the reader scan the whole stream to count frames.
            int frameCount = reader.getNumImages(true);
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            int logicalWidth = getLogicalScreenWidth(streamMetadata);
            int logicalHeight = getLogicalScreenHeight(streamMetadata);
            
            // Fall back to first frame size if logical screen size is unavailable
            if (logicalWidth <= 0 || logicalHeight <= 0) {
                // Both getters return -1 when the stream metadata lacks a logical screen
                // descriptor, so frame 0's size is used instead.
                logicalWidth = reader.getWidth(0);
                logicalHeight = reader.getHeight(0);
            }
            
            // Determine final output size
            int outputWidth = targetWidth > 0 ? targetWidth : logicalWidth;
            // A target of zero or less keeps the source dimension, for example target 0 by 0 on a
            // 200 by 100 GIF yields 200 by 100.
            int outputHeight = targetHeight > 0 ? targetHeight : logicalHeight;
            boolean needsScaling = (outputWidth != logicalWidth || outputHeight != logicalHeight);
            
            // Background color for compositing
            Color backgroundColor = extractBackgroundColor(streamMetadata);
            
            DirectGPUMod.log("Decoding GIF: " + logicalWidth + "x" + logicalHeight + 
                           " -> " + outputWidth + "x" + outputHeight + ", " + frameCount + " frames");
            
            // Full-resolution compositing canvas
            BufferedImage canvas = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_RGB);
            BufferedImage savedCanvas = null;
            Graphics2D g = canvas.createGraphics();
            // The canvas is TYPE_INT_RGB with no alpha, so the background starts as opaque black
            // and transparency survives only while frames are composited.
            g.setBackground(backgroundColor);
            g.clearRect(0, 0, logicalWidth, logicalHeight);
            
            // Set rendering hints for fast scaling
            if (needsScaling) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            }
            
            List<byte[]> rgbFrames = new ArrayList<>(frameCount);
            List<Integer> frameDelays = new ArrayList<>(frameCount);
            
            // Pre-allocate reusable buffers
            int[] pixelBuffer = new int[outputWidth * outputHeight];
            
            // Frames are drawn onto the same canvas in order, so each stored frame includes
            // everything earlier frames left behind.
            for (int i = 0; i < frameCount; i++) {
                BufferedImage frame = reader.read(i);
                IIOMetadata frameMetadata = reader.getImageMetadata(i);
                // The canvas size is passed so a frame with no descriptor size still covers the
                // whole canvas.
                FrameInfo frameInfo = extractFrameInfo(frameMetadata, logicalWidth, logicalHeight);
                
                // Ensure minimum frame delay of 90ms (~11 FPS max)
                int delayMs = Math.max((int) TARGET_FRAME_MS, frameInfo.delay);
                // A GIF delay of 0 or 5 hundredths gives 0 or 50 ms here and is raised to 90.
                frameDelays.add(delayMs);
                
                // Handle previous frame disposal
                if (i > 0) {
                    // Disposal belongs to the frame before, so frame i-1's rule is applied just
                    // before frame i is drawn.
                    FrameInfo prevInfo = extractFrameInfo(reader.getImageMetadata(i - 1), logicalWidth, logicalHeight);
                    applyDisposalMethod(g, canvas, prevInfo, savedCanvas, backgroundColor);
                }
                
                // Save the canvas before drawing a frame that restores to previous
                if (frameInfo.disposalMethod.equals("restoreToPrevious")) {
                    // Taken after the previous disposal but before this frame is drawn, so
                    // restoring later brings back the canvas as it looked just before this frame;
                    // it stays set until another such frame replaces it.
                    savedCanvas = deepCopy(canvas);
                }
                
                // Draw frame onto canvas
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                g.drawImage(frame, frameInfo.x, frameInfo.y, null);
                
                // Scale and convert
                BufferedImage outputFrame = canvas;
                if (needsScaling) {
                    // Scaling makes a new image each frame, leaving the full-size canvas intact
                    // for the next frame's compositing.
                    outputFrame = scaleImageFast(canvas, outputWidth, outputHeight);
                }
                
                // Convert to RGB byte array
                byte[] rgbData = imageToRGBFast(outputFrame, pixelBuffer);
                rgbFrames.add(rgbData);
                
                // Logs frame 1, every tenth frame after it, and the last one.
                if (i % 10 == 0 || i == frameCount - 1) {
                    DirectGPUMod.log("Decoded frame " + (i + 1) + "/" + frameCount);
                }
            }
            
            g.dispose();
            reader.dispose();
            input.close();
            
            DirectGPUMod.log("GIF decode complete: " + frameCount + " frames");
            
            // The returned width and height are the output size, which matches each stored byte
            // array.
            return new ProcessedGIF(outputWidth, outputHeight, frameCount, rgbFrames, frameDelays);
            
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode GIF: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try { reader.dispose(); } catch (Exception ignored) {}
            }
            if (input != null) {
                try { input.close(); } catch (Exception ignored) {}
            }
        }
    }
    
    /**
     * Send a single frame of processed GIF to client.
     */
    public static void sendFrame(int displayId, ProcessedGIF gif, int frameIndex, int x, int y) {
        // A null gif or out-of-range index sends nothing and gives no error.
        if (gif == null || frameIndex < 0 || frameIndex >= gif.frameCount) {
            return;
        }
        
        byte[] rgbPixels = gif.rgbFrames.get(frameIndex);
        int delayMs = gif.frameDelays.get(frameIndex);
        
        LoadGIFPacket.sendRGBFrame(displayId, rgbPixels, x, y, gif.width, gif.height, frameIndex, gif.frameCount, delayMs);
    }
    
    /**
     * Send frame with delta optimization.
     * This computes the difference from the previous frame and sends only changed pixels.
     */
    public static void sendFrameWithDelta(int displayId, ProcessedGIF gif, int frameIndex, int x, int y) {
        if (gif == null || frameIndex < 0 || frameIndex >= gif.frameCount) {
            return;
        }
        
        byte[] currentFrame = gif.rgbFrames.get(frameIndex);
        int delayMs = gif.frameDelays.get(frameIndex);
        
        // Frame 0 has no predecessor, so it always goes out whole.
        if (frameIndex > 0) {
            byte[] prevFrame = gif.rgbFrames.get(frameIndex - 1);
            byte[] delta = computeDelta(prevFrame, currentFrame, gif.width, gif.height);
            
            // When computeDelta gave up it returns the full frame itself, whose length is never
            // under half of itself, so this test fails and the full frame is sent below.
            if (shouldUseDelta(delta, currentFrame)) {
                // Delta is smaller, use it
                DirectGPUMod.log("Using delta frame " + frameIndex + " (" + delta.length + " vs " + currentFrame.length + " bytes)");
                LoadGIFPacket.sendDeltaFrame(displayId, delta, x, y, gif.width, gif.height, frameIndex, gif.frameCount, delayMs);
                return;
            }
        }
        
        // Send full frame
        LoadGIFPacket.sendRGBFrame(displayId, currentFrame, x, y, gif.width, gif.height, frameIndex, gif.frameCount, delayMs);
    }
    
    /**
     * Compute delta between two RGB frames.
     */
    public static byte[] computeDelta(byte[] frame1, byte[] frame2, int w, int h) {
        // Each changed pixel adds 7 bytes: a 4-byte big-endian pixel index followed by its new R,
        // G, B.
        List<Byte> deltas = new ArrayList<>(frame2.length / 10);
        int pixelCount = w * h;
        
        // Max delta size threshold - if deltas exceed this, full frame is better
        int maxSize = frame2.length / 2;
        
        for (int i = 0; i < pixelCount; i++) {
            int idx = i * 3;
            // Stops at the end of the shorter array, so frames of different lengths compare only
            // their common prefix.
            if (idx + 2 >= frame1.length || idx + 2 >= frame2.length) break;
            
            boolean changed = frame1[idx] != frame2[idx]
                    || frame1[idx + 1] != frame2[idx + 1]
                    || frame1[idx + 2] != frame2[idx + 2];
            
            if (changed) {
                // Include pixel index (4 bytes)
                deltas.add((byte) (i >>> 24));
                deltas.add((byte) (i >>> 16));
                deltas.add((byte) (i >>> 8));
                deltas.add((byte) i);
                
                // Include RGB
                deltas.add(frame2[idx]);
                deltas.add(frame2[idx + 1]);
                deltas.add(frame2[idx + 2]);
                
                // Early exit if already too big
                if (deltas.size() > maxSize) {
                    // Returns the same array object as frame2, not a copy.
                    return frame2; // Return full frame as fallback
                }
            }
        }
        
        // Copies the boxed list into a plain array; an unchanged frame yields an empty array.
        byte[] result = new byte[deltas.size()];
        for (int i = 0; i < deltas.size(); i++) {
            result[i] = deltas.get(i);
        }
        return result;
    }
    
    /**
     * Determine if delta should be used based on size.
     */
    public static boolean shouldUseDelta(byte[] delta, byte[] fullFrame) {
        // Uses a strict less-than, so a delta of exactly half the frame is rejected.
        return delta.length < fullFrame.length * 0.5;
    }
    
    /**
     * Fast RGB conversion using pre-allocated buffers.
     */
    private static byte[] imageToRGBFast(BufferedImage image, int[] pixelBuffer) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Sized from the image, while the loop walks pixelBuffer; both equal output width * height
        // as decodeAndProcessGIF calls it.
        byte[] rgb = new byte[width * height * 3];
        
        // Get all pixels at once
        image.getRGB(0, 0, width, height, pixelBuffer, 0, width);
        
        for (int i = 0; i < pixelBuffer.length; i++) {
            int argb = pixelBuffer[i];
            // Drops the alpha byte and keeps R, G and B in that order, for example 0xFF336699
            // becomes 0x33, 0x66, 0x99.
            rgb[i * 3] = (byte) ((argb >> 16) & 0xFF);
            rgb[i * 3 + 1] = (byte) ((argb >> 8) & 0xFF);
            rgb[i * 3 + 2] = (byte) (argb & 0xFF);
        }
        
        return rgb;
    }
    
    /**
     * Fast image scaling using bilinear interpolation.
     */
    private static BufferedImage scaleImageFast(BufferedImage source, int targetWidth, int targetHeight) {
        // TYPE_INT_RGB matches the canvas type, so getRGB later reads opaque pixels.
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        // Passing width and height to drawImage stretches the whole source into the target in one
        // call.
        g.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        g.dispose();
        return scaled;
    }
    
    /**
     * Clear the GIF cache.
     */
    public static void clearCache() {
        synchronized (gifCache) {
            gifCache.clear();
        }
        DirectGPUMod.log("GIF processor cache cleared");
    }
    
    /**
     * Clear cache entries for a specific display.
     */
    public static void clearCacheForDisplay(int displayId) {
        synchronized (gifCache) {
            List<String> toRemove = new ArrayList<>();
            for (String key : gifCache.keySet()) {
                // Matches keys whose text starts with the display id followed by an underscore.
                if (key.startsWith(displayId + "_")) {
                    toRemove.add(key);
                }
            }
            for (String key : toRemove) {
                gifCache.remove(key);
            }
        }
    }
    
    /**
     * Frame disposal method and metadata.
     */
    private static class FrameInfo {
        /**
         * Defaults apply when a frame carries no ImageDescriptor or no GraphicControlExtension.
         */
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        /**
         * 100 ms is used only when there is no control extension; a present one without delayTime
         * gives 10 * 10 = 100 as well.
         */
        int delay = 100; // Default 100ms
        String disposalMethod = "none";
        int transparentIndex = -1;
    }
    
    private static FrameInfo extractFrameInfo(IIOMetadata metadata, int logicalWidth, int logicalHeight) {
        FrameInfo info = new FrameInfo();
        try {
            // Reads the standard GIF image metadata tree; any failure keeps the defaults already
            // set.
            Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = tree.getChildNodes();
            
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                String nodeName = node.getNodeName();
                
                if (nodeName.equals("ImageDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    info.x = getIntAttr(attrs, "imageLeftPosition", 0);
                    info.y = getIntAttr(attrs, "imageTopPosition", 0);
                    info.width = getIntAttr(attrs, "imageWidth", logicalWidth);
                    info.height = getIntAttr(attrs, "imageHeight", logicalHeight);
                } else if (nodeName.equals("GraphicControlExtension")) {
                    NamedNodeMap attrs = node.getAttributes();
                    info.disposalMethod = getStringAttr(attrs, "disposalMethod", "none");
                    // GIF delay units are hundredths of a second, so a stored 7 becomes 70 ms.
                    info.delay = getIntAttr(attrs, "delayTime", 10) * 10; // GIF delays are in 1/100s
                    info.transparentIndex = getIntAttr(attrs, "transparentColorIndex", -1);
                }
            }
        } catch (Exception e) {
            DirectGPUMod.warn("Failed to extract frame info: " + e.getMessage());
        }
        
        // A zero or negative size would make a disposal fill cover nothing, so the canvas size is
        // used instead.
        if (info.width <= 0) info.width = logicalWidth;
        if (info.height <= 0) info.height = logicalHeight;
        
        return info;
    }
    
    private static void applyDisposalMethod(Graphics2D g, BufferedImage canvas, FrameInfo prevInfo, 
                                           BufferedImage savedCanvas, Color backgroundColor) {
        // The string values are the names used by the standard GIF metadata format; unknown values
        // leave the canvas as it is.
        switch (prevInfo.disposalMethod) {
            case "restoreToBackgroundColor":
                // SRC replaces pixels outright instead of blending, so the frame's area becomes
                // the plain background color.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                g.setColor(backgroundColor);
                g.fillRect(prevInfo.x, prevInfo.y, prevInfo.width, prevInfo.height);
                break;
            case "restoreToPrevious":
                // Without a saved snapshot the canvas is left unchanged.
                if (savedCanvas != null) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                    g.drawImage(savedCanvas, 0, 0, null);
                }
                break;
            case "doNotDispose":
            case "none":
            default:
                break;
        }
    }
    
    private static int getLogicalScreenWidth(IIOMetadata streamMetadata) {
        try {
            Node tree = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = tree.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    // Returns on the first LogicalScreenDescriptor; a missing attribute throws and
                    // falls through to -1.
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
                }
            }
        } catch (Exception e) {}
        // -1 makes decodeAndProcessGIF use frame 0's size instead.
        return -1;
    }
    
    private static int getLogicalScreenHeight(IIOMetadata streamMetadata) {
        try {
            Node tree = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = tree.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = node.getAttributes();
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
                }
            }
        } catch (Exception e) {}
        return -1;
    }
    
    private static Color extractBackgroundColor(IIOMetadata streamMetadata) {
        // Always black; the stream's background color is not read
        return Color.BLACK;
    }
    
    /**
     * Missing attributes and unparsable numbers both yield the default.
     */
    private static int getIntAttr(NamedNodeMap attrs, String name, int defaultValue) {
        try {
            Node node = attrs.getNamedItem(name);
            return node != null ? Integer.parseInt(node.getNodeValue()) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static String getStringAttr(NamedNodeMap attrs, String name, String defaultValue) {
        try {
            Node node = attrs.getNamedItem(name);
            return node != null ? node.getNodeValue() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static BufferedImage deepCopy(BufferedImage source) {
        // Keeps the source's image type, so a copy of the canvas is also TYPE_INT_RGB.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), source.getType());
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }
    
    private static String computeHash(byte[] data) {
        long hash = 0;
        for (int i = 0; i < data.length; i++) { // Every byte: GIFs alike in their first bytes must not share frames
            // The long wraps silently on overflow, so the value is a mix of all bytes, not a sum.
            hash = 31 * hash + (data[i] & 0xFF);
        }
        // Hex form keeps the cache key short and free of signs.
        return Long.toHexString(hash);
    }
    
    /**
     * Shutdown the decoder executor.
     */
    public static void shutdown() {
        // Interrupts running decodes; afterwards processGIFAsync with an uncached key throws,
        // because supplyAsync cannot submit to a stopped executor.
        decodeExecutor.shutdownNow();
    }
}
