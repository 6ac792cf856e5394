package com.norvavel.directgpu;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectGPUImageDecoder {

    private static final Color FLATTEN_BACKGROUND = Color.BLACK;
    /**
     * The alpha byte is masked off so the value can be returned directly as a 0xRRGGBB pixel.
     */
    private static final int FLATTEN_RGB = FLATTEN_BACKGROUND.getRGB() & 0xFFFFFF;
    
    /**
     * Decode a GIF image
     * @param gifBytes GIF file bytes
     * @return Map with frames (List<List<Integer>>), frameDelays (List<Integer>), 
     *         frameCount (int), width (int), height (int)
     */
    public static Map<String, Object> decodeGIF(byte[] gifBytes) {
        return decodeAndScaleGIF(gifBytes, -1, -1);
    }
    
    /**
     * Decode and optionally scale a GIF image
     * @param gifBytes GIF file bytes
     * @param targetWidth Target width (-1 to keep original)
     * @param targetHeight Target height (-1 to keep original)
     * @return Map with frames, frameDelays, frameCount, width, height
     */
    public static Map<String, Object> decodeAndScaleGIF(byte[] gifBytes, int targetWidth, int targetHeight) {
        ImageInputStream iis = null;
        ImageReader reader = null;
        Graphics2D g = null;
        try {
            iis = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes));
            reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(iis, false);
            
            // Passing true makes the reader scan the whole stream, so the frame count is exact
            // before the delay array is sized.
            int frameCount = reader.getNumImages(true);
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            
            // Get logical screen dimensions
            int screenWidth = getLogicalScreenWidth(streamMetadata);
            int screenHeight = getLogicalScreenHeight(streamMetadata);
            
            // A missing or unparsable LogicalScreenDescriptor yields -1, and the first frame's
            // size is then used as the canvas.
            if (screenWidth <= 0 || screenHeight <= 0) {
                // Fallback: use first frame dimensions
                screenWidth = reader.getWidth(0);
                screenHeight = reader.getHeight(0);
            }
            
            // Determine final dimensions
            int finalWidth = targetWidth > 0 ? targetWidth : screenWidth;
            int finalHeight = targetHeight > 0 ? targetHeight : screenHeight;
            boolean needsScaling = (finalWidth != screenWidth || finalHeight != screenHeight);
            
            // Get background color
            Color backgroundColor = extractBackgroundColor(streamMetadata);
            
            DirectGPUMod.log("Decoding GIF: " + screenWidth + "x" + screenHeight + 
                           " -> " + finalWidth + "x" + finalHeight + ", " + frameCount + " frames");
            
            // Create master canvas at original logical screen dimensions
            BufferedImage masterCanvas = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
            g = masterCanvas.createGraphics();
            g.setBackground(backgroundColor);
            // clearRect fills with the Graphics background colour, so the canvas starts fully
            // painted with backgroundColor.
            g.clearRect(0, 0, screenWidth, screenHeight);
            
            BufferedImage previousCanvas = null;
            
            List<List<Integer>> frames = new ArrayList<>();
            int[] frameDelays = new int[frameCount];
            
            // Process each frame
            for (int i = 0; i < frameCount; i++) {
                BufferedImage frameImage = reader.read(i);
                IIOMetadata frameMetadata = reader.getImageMetadata(i);
                FrameInfo frameInfo = extractFrameInfo(frameMetadata);
                
                // Store frame delay
                frameDelays[i] = frameInfo.delay;
                
                // Handle disposal method from previous frame
                if (i > 0) {
                    FrameInfo prevFrame = extractFrameInfo(reader.getImageMetadata(i - 1));
                    applyDisposalMethod(g, masterCanvas, prevFrame, previousCanvas, backgroundColor);
                }
                
                // Save canvas state if needed for next frame
                if (frameInfo.disposalMethod.equals("restoreToPrevious")) {
                    previousCanvas = deepCopy(masterCanvas);
                }
                
                // Draw current frame onto master canvas
                g.drawImage(frameImage, frameInfo.x, frameInfo.y, null);
                
                // Create final frame (scaled if needed)
                BufferedImage finalFrame = deepCopy(masterCanvas);
                if (needsScaling) {
                    finalFrame = scaleImage(finalFrame, finalWidth, finalHeight);
                }
                
                // Convert to ARGB list
                List<Integer> frameData = imageToARGBList(finalFrame);
                frames.add(frameData);
            }
            
            g.dispose();
            reader.dispose();
            iis.close();
            
            // Convert frameDelays to List<Integer> for Map
            List<Integer> frameDelaysList = new ArrayList<>();
            for (int delay : frameDelays) {
                frameDelaysList.add(delay);
            }
            
            Map<String, Object> result = new HashMap<>();
            result.put("frames", frames);
            result.put("frameDelays", frameDelaysList);
            result.put("frameCount", frameCount);
            result.put("width", finalWidth);
            result.put("height", finalHeight);
            
            return result;
            
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode GIF: " + e.getMessage());
            e.printStackTrace();
            return createErrorResult();
        } finally {
            if (g != null) g.dispose();
            if (reader != null) reader.dispose();
            if (iis != null) try { iis.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Get GIF dimensions without decoding frames
     */
    public static Map<String, Object> getGIFDimensions(byte[] gifBytes) {
        ImageInputStream iis = null;
        ImageReader reader = null;
        try {
            iis = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes));
            reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(iis, false);
            
            // Only stream metadata and image 0's header are needed here, although
            // getNumImages(true) below still scans the whole stream.
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            int logicalWidth = getLogicalScreenWidth(streamMetadata);
            int logicalHeight = getLogicalScreenHeight(streamMetadata);
            
            if (logicalWidth <= 0 || logicalHeight <= 0) {
                logicalWidth = reader.getWidth(0);
                logicalHeight = reader.getHeight(0);
            }
            
            int frameCount = reader.getNumImages(true);
            
            reader.dispose();
            iis.close();
            
            Map<String, Object> result = new HashMap<>();
            result.put("width", logicalWidth);
            result.put("height", logicalHeight);
            result.put("frameCount", frameCount);
            
            return result;
            
        } catch (Exception e) {
            DirectGPUMod.error("Failed to get GIF dimensions: " + e.getMessage());
            return createErrorResult();
        } finally {
            if (reader != null) reader.dispose();
            if (iis != null) try { iis.close(); } catch (IOException e) {}
        }
    }
    
    // ==================== JPEG Decoding ====================
    
    /**
     * Decode a JPEG image
     * @param jpegBytes JPEG file bytes
     * @return Map with width (int), height (int), and pixels (byte[])
     */
    public static Map<String, Object> decodeJPEG(byte[] jpegBytes) {
        try {
            BufferedImage image = readImage(jpegBytes);
            if (image == null) throw new Exception("Failed to decode JPEG");

            Map<String, Object> result = new HashMap<>();
            result.put("width", image.getWidth());
            result.put("height", image.getHeight());
            result.put("pixels", toRGBBytes(image, image.getWidth(), image.getHeight()));
            return result;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode JPEG: " + e.getMessage());
            return createErrorResult();
        }
    }

    /**
     * Decode JPEG with optional target dimensions.
     * @param jpegBytes JPEG file bytes
     * @param targetWidth Target width (-1 to keep original)
     * @param targetHeight Target height (-1 to keep original)
     * @return Map with width, height, and pixels (byte[] RGB)
     */
    public static Map<String, Object> decodeAndScaleJPEG(byte[] jpegBytes, int targetWidth, int targetHeight) {
        try {
            BufferedImage image = readImageForTarget(jpegBytes, targetWidth, targetHeight);
            if (image == null) throw new Exception("Failed to decode JPEG");
            return scaledResult(image, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode/scale JPEG: " + e.getMessage());
            return createErrorResult();
        }
    }

    /** Build the {@code width/height/pixels} result map, scaling {@code image} to the target size. */
    private static Map<String, Object> scaledResult(BufferedImage image, int targetWidth, int targetHeight) {
        int outW = image.getWidth();
        int outH = image.getHeight();
        // The target size is used only when both dimensions are positive. Otherwise the decoded
        // size is reported. The image may already be subsampled, so toRGBBytes resamples it to
        // outW x outH.
        if (targetWidth > 0 && targetHeight > 0) { outW = targetWidth; outH = targetHeight; }

        Map<String, Object> result = new HashMap<>();
        result.put("width", outW);
        result.put("height", outH);
        result.put("pixels", toRGBBytes(image, outW, outH));
        return result;
    }
    
    /**
     * Get JPEG dimensions by decoding the image
     * @param jpegBytes JPEG file bytes
     * @return Map with width (int) and height (int)
     */
    public static Map<String, Object> getJPEGDimensions(byte[] jpegBytes) {
        try {
            BufferedImage image = readImage(jpegBytes);
            if (image == null) throw new Exception("Failed to decode JPEG for dimensions");

            Map<String, Object> result = new HashMap<>();
            result.put("width", image.getWidth());
            result.put("height", image.getHeight());
            return result;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to get JPEG dimensions: " + e.getMessage());
            return createErrorResult();
        }
    }

    /** Decode an image via ImageIO using a {@link MemoryCacheImageInputStream}. */
    private static BufferedImage readImage(byte[] bytes) throws IOException {
        // ImageIO.read returns null when no reader accepts the bytes, and callers turn that into
        // an error result.
        return ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Decode the image at reduced source resolution given a known target size.
     * <p>
     * When {@code targetW/H} is positive and much smaller than the source, the reader subsamples
     * the source while decoding. Otherwise, or if that fails, the image is fully decoded.
     */
    private static BufferedImage readImageForTarget(byte[] bytes, int targetW, int targetH) throws IOException {
        // Without a complete target size there is nothing to subsample towards, so the image is
        // fully decoded.
        if (targetW <= 0 || targetH <= 0) return readImage(bytes);

        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            // createImageInputStream can return null when no stream provider matches, so that case
            // skips straight to the full decode.
            Iterator<ImageReader> it = iis == null ? null : ImageIO.getImageReaders(iis);
            if (it != null && it.hasNext()) {
                ImageReader reader = it.next();
                try {
                    reader.setInput(iis, true, true);
                    int srcW = reader.getWidth(0);
                    int srcH = reader.getHeight(0);
                    // Halve the ratio as a safety factor so we avoid aliasing.
                    int factor = Math.min(srcW / targetW, srcH / targetH) / 2;
                    if (factor >= 2) {
                        ImageReadParam param = reader.getDefaultReadParam();
                        param.setSourceSubsampling(factor, factor, 0, 0);
                        BufferedImage img = reader.read(0, param);
                        if (img != null) return img;
                    }
                } catch (IOException | RuntimeException e) {
                    // fall through to full decode
                } finally {
                    reader.dispose();
                }
            }
        }
        return readImage(bytes);
    }
    
    /** Convert an image to packed RGB bytes at {@code tw x th}, resampling with the shared fast resizer. */
    public static byte[] toRGBBytes(BufferedImage image, int tw, int th) {
        int sw = image.getWidth(), sh = image.getHeight();
        // The byte-swap fast path is used only when no resize is needed, because it copies the
        // source layout as it is.
        if (tw == sw && th == sh) {
            // Fast path for 8-bit BGR -- direct buffer swap.
            byte[] direct = directBGRToRGB(image);
            if (direct != null) return direct;
        }
        int[] px = toFlatRGB(image);
        if (tw != sw || th != sh) px = DirectGPUResampler.resize(px, sw, sh, tw, th);
        // Output is always tw*th*3 bytes in R, G, B order with alpha already flattened onto
        // FLATTEN_BACKGROUND.
        return packRGB(px, tw * th);
    }

    /** Alias for {@link #toRGBBytes}. */
    public static byte[] scaleToRGBBytes(BufferedImage image, int tw, int th) {
        return toRGBBytes(image, tw, th);
    }

    /**
     * Fast path for TYPE_3BYTE_BGR images: just swap the B/R bytes directly from
     * the DataBufferByte instead of going through per-pixel {@code getRGB}.
     */
    private static byte[] directBGRToRGB(BufferedImage image) {
        if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) return null;
        WritableRaster r = image.getRaster();
        DataBuffer db = r.getDataBuffer();
        // The byte-swap path needs a single bank with offset 0 and scanlines of exactly w*3 bytes,
        // so that output index i maps to source index i. Otherwise it returns null and the caller
        // takes the general path.
        if (!(db instanceof DataBufferByte) || db.getNumBanks() != 1 || db.getOffset() != 0)
            return null;
        if (!(r.getSampleModel() instanceof ComponentSampleModel)) return null;
        int w = image.getWidth(), h = image.getHeight();
        int stride = ((ComponentSampleModel) r.getSampleModel()).getScanlineStride();
        if (stride != w * 3) return null;     // need tight scanlines
        byte[] d = ((DataBufferByte) db).getData();
        if (d.length < w * h * 3) return null;
        byte[] out = new byte[w * h * 3];
        for (int i = 0, n = w * h * 3; i < n; i += 3) {
            out[i] = d[i + 2];      // R <- B
            out[i + 1] = d[i + 1];  // G
            out[i + 2] = d[i];      // B <- R
        }
        return out;
    }

    /**
     * Flat 0xRRGGBB row-major pixels. Fast path for native ints/bytes; falls back to getRGB otherwise.
     * Alpha is flattened against {@link #FLATTEN_BACKGROUND}.
     */
    private static int[] toFlatRGB(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight(), n = w * h;
        int type = image.getType();
        WritableRaster r = image.getRaster();
        DataBuffer db = r.getDataBuffer();
        boolean plain = r.getSampleModelTranslateX() == 0 && r.getSampleModelTranslateY() == 0
                && db.getNumBanks() == 1 && db.getOffset() == 0;
        int[] out = new int[n];
        // The direct-buffer paths require an untranslated, single-bank raster with tight
        // scanlines. In that layout, pixel i is at index i (ints) or i*bytesPerPixel (bytes). Any
        // other layout, or any other image type, ends at the getRGB fallback.
        if (plain && db instanceof DataBufferInt && r.getSampleModel() instanceof SinglePixelPackedSampleModel
                && ((SinglePixelPackedSampleModel) r.getSampleModel()).getScanlineStride() == w
                && ((DataBufferInt) db).getData().length >= n) {
            int[] d = ((DataBufferInt) db).getData();
            if (type == BufferedImage.TYPE_INT_RGB) {
                // For TYPE_INT_RGB the top byte carries no alpha, so it is cleared instead of
                // being flattened.
                for (int i = 0; i < n; i++) out[i] = d[i] & 0xFFFFFF;
                return out;
            }
            if (type == BufferedImage.TYPE_INT_ARGB) {
                for (int i = 0; i < n; i++) out[i] = flattenARGB(d[i]);
                return out;
            }
        } else if (plain && db instanceof DataBufferByte && r.getSampleModel() instanceof ComponentSampleModel) {
            int stride = ((ComponentSampleModel) r.getSampleModel()).getScanlineStride();
            byte[] d = ((DataBufferByte) db).getData();
            if (type == BufferedImage.TYPE_3BYTE_BGR && stride == w * 3 && d.length >= n * 3) {
                for (int i = 0, j = 0; i < n; i++, j += 3) {
                    out[i] = ((d[j + 2] & 0xFF) << 16) | ((d[j + 1] & 0xFF) << 8) | (d[j] & 0xFF);
                }
                return out;
            }
            if (type == BufferedImage.TYPE_4BYTE_ABGR && stride == w * 4 && d.length >= n * 4) {
                for (int i = 0, j = 0; i < n; i++, j += 4) {
                    // TYPE_4BYTE_ABGR stores A, B, G, R in memory order; this reassembles them as
                    // 0xAARRGGBB.
                    int argb = ((d[j] & 0xFF) << 24) | ((d[j + 3] & 0xFF) << 16) | ((d[j + 2] & 0xFF) << 8) | (d[j + 1] & 0xFF);
                    out[i] = flattenARGB(argb);
                }
                return out;
            }
        }
        // getRGB converts any supported image to default-model ARGB. For opaque images, flattening
        // then only masks the alpha away.
        image.getRGB(0, 0, w, h, out, 0, w);
        for (int i = 0; i < n; i++) out[i] = flattenARGB(out[i]);
        return out;
    }

    /** Composite one ARGB value over the flatten background; fully transparent pixels become the background colour. */
    private static int flattenARGB(int argb) {
        // Unsigned shift, so alpha is always in 0..255 even when the top bit is set.
        int a = argb >>> 24;
        // The fully opaque and fully transparent cases skip the division and return exact values.
        if (a == 255) return argb & 0xFFFFFF;
        if (a == 0) return FLATTEN_RGB;
        int inv = 255 - a, bg = FLATTEN_RGB;
        // Integer blend with rounding: (src*a + bg*(255-a) + 127) / 255. For example, red 255 at
        // a=128 over black gives (32640 + 127) / 255 = 128.
        int r = ((((argb >> 16) & 0xFF) * a) + (((bg >> 16) & 0xFF) * inv) + 127) / 255;
        int g = ((((argb >> 8) & 0xFF) * a) + (((bg >> 8) & 0xFF) * inv) + 127) / 255;
        int b = (((argb & 0xFF) * a) + ((bg & 0xFF) * inv) + 127) / 255;
        return (r << 16) | (g << 8) | b;
    }

    private static byte[] packRGB(int[] px, int count) {
        byte[] out = new byte[count * 3];
        for (int i = 0, j = 0; i < count; i++, j += 3) {
            int p = px[i];
            // The byte casts keep only the low 8 bits of each shifted channel.
            out[j] = (byte) (p >> 16); out[j + 1] = (byte) (p >> 8); out[j + 2] = (byte) p;
        }
        return out;
    }

    /**
     * Downscaling using multi-step progressive reduction.
     * <p>
     * When the source is larger than the target in both dimensions, the image is halved repeatedly
     * while still well above the target, then a final bicubic step reaches the exact size.
     * Otherwise a single bicubic step is used.
     */
    private static BufferedImage highQualityDownscale(BufferedImage src, int targetW, int targetH) {
        int w = src.getWidth();
        int h = src.getHeight();
        // If the target is not smaller in both dimensions, one bicubic step is used, which also
        // covers upscaling.
        if (w <= targetW || h <= targetH) {
            return renderStep(src, targetW, targetH);
        }
        BufferedImage cur = src;
        // Halve repeatedly while we're well above the target.
        while (w / 2 > targetW && h / 2 > targetH) {
            w = Math.max(w / 2, targetW);
            h = Math.max(h / 2, targetH);
            cur = renderStep(cur, w, h);
        }
        if (w != targetW || h != targetH) {
            cur = renderStep(cur, targetW, targetH);
        }
        return cur;
    }

    private static BufferedImage renderStep(BufferedImage src, int w, int h) {
        // Each step renders into a new TYPE_INT_ARGB image, so GIF transparency survives scaling.
        // The source is never modified.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
    
    // ==================== GIF-Specific Helper Methods ====================
    
    private static class FrameInfo {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int delay = 100; // milliseconds
        String disposalMethod = "none";
        int transparentIndex = -1;
    }
    
    private static FrameInfo extractFrameInfo(IIOMetadata metadata) {
        FrameInfo info = new FrameInfo();
        
        try {
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            NodeList children = root.getChildNodes();
            
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String nodeName = child.getNodeName();
                
                if (nodeName.equals("ImageDescriptor")) {
                    NamedNodeMap attrs = child.getAttributes();
                    info.x = getIntAttr(attrs, "imageLeftPosition", 0);
                    info.y = getIntAttr(attrs, "imageTopPosition", 0);
                    info.width = getIntAttr(attrs, "imageWidth", 0);
                    info.height = getIntAttr(attrs, "imageHeight", 0);
                } else if (nodeName.equals("GraphicControlExtension")) {
                    NamedNodeMap attrs = child.getAttributes();
                    // The values compared in applyDisposalMethod are the disposal names used by
                    // the javax_imageio_gif_image_1.0 metadata format.
                    info.disposalMethod = getStringAttr(attrs, "disposalMethod", "none");
                    // delayTime is in hundredths of a second and is stored here in milliseconds. A
                    // missing attribute gives 10, so 100 ms. A frame without a
                    // GraphicControlExtension keeps the FrameInfo default, also 100 ms. A delay of
                    // 0 stays 0.
                    info.delay = getIntAttr(attrs, "delayTime", 10) * 10; // GIF uses 1/100s units
                    info.transparentIndex = getIntAttr(attrs, "transparentColorIndex", -1);
                }
            }
        } catch (Exception e) {
            DirectGPUMod.warn("Failed to extract frame info: " + e.getMessage());
        }
        
        return info;
    }
    
    private static void applyDisposalMethod(Graphics2D g, BufferedImage canvas, 
                                           FrameInfo frameInfo, BufferedImage previousCanvas,
                                           Color backgroundColor) {
        switch (frameInfo.disposalMethod) {
            case "restoreToBackgroundColor":
                // SRC replaces the pixels in the frame rectangle instead of blending, so an
                // earlier frame cannot show through.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                g.setColor(backgroundColor);
                g.fillRect(frameInfo.x, frameInfo.y, frameInfo.width, frameInfo.height);
                break;
            case "restoreToPrevious":
                if (previousCanvas != null) {
                    // SRC also replaces transparent areas of the current canvas with the
                    // snapshot's pixels.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
                    g.drawImage(previousCanvas, 0, 0, null);
                }
                break;
            case "none":
            case "doNotDispose":
            default:
                // Do nothing
                break;
        }
        // Following frames are composited over the canvas.
        g.setComposite(AlphaComposite.SrcOver);
    }
    
    private static Color extractBackgroundColor(IIOMetadata streamMetadata) {
        try {
            Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = root.getChildNodes();
            
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("LogicalScreenDescriptor")) {
                    // Background color would be in GlobalColorTable if present
                    // For now, return black as default
                    return Color.BLACK;
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return Color.BLACK;
    }
    
    /**
     * Returns -1 when the descriptor or attribute is absent or not an integer, and the caller then
     * falls back to the first frame's size.
     */
    private static int getLogicalScreenWidth(IIOMetadata streamMetadata) {
        try {
            Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = root.getChildNodes();
            
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = child.getAttributes();
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return -1;
    }
    
    private static int getLogicalScreenHeight(IIOMetadata streamMetadata) {
        try {
            Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
            NodeList children = root.getChildNodes();
            
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeName().equals("LogicalScreenDescriptor")) {
                    NamedNodeMap attrs = child.getAttributes();
                    return Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        
        return -1;
    }
    
    /**
     * A missing or non-numeric attribute gives the default value instead of throwing.
     */
    private static int getIntAttr(NamedNodeMap attrs, String name, int defaultValue) {
        try {
            Node item = attrs.getNamedItem(name);
            return item != null ? Integer.parseInt(item.getNodeValue()) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    private static String getStringAttr(NamedNodeMap attrs, String name, String defaultValue) {
        try {
            Node item = attrs.getNamedItem(name);
            return item != null ? item.getNodeValue() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Copies into TYPE_INT_ARGB regardless of the source type, so the copy shares no raster with
     * the source.
     */
    private static BufferedImage deepCopy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }
    
    private static BufferedImage scaleImage(BufferedImage source, int targetWidth, int targetHeight) {
        return highQualityDownscale(source, targetWidth, targetHeight);
    }
    
    private static List<Integer> imageToARGBList(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        List<Integer> pixels = new ArrayList<>(width * height);
        
        int[] rgbArray = new int[width * height];
        image.getRGB(0, 0, width, height, rgbArray, 0, width);
        
        for (int rgb : rgbArray) {
            pixels.add(rgb); // ARGB format
        }
        
        return pixels;
    }
    
    /**
     * The error map carries the GIF keys with empty values plus error=true. It has no "pixels"
     * key, so PNG and JPEG callers must check "error" first.
     */
    private static Map<String, Object> createErrorResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("frames", new ArrayList<List<Integer>>());
        result.put("frameDelays", new ArrayList<Integer>());
        result.put("frameCount", 0);
        result.put("width", 0);
        result.put("height", 0);
        result.put("error", true);
        return result;
    }
    
    /**
     * Clear decoder pools (only logs; nothing is pooled)
     */
    public static void clearPools() {
        DirectGPUMod.log("Image decoder pools cleared");
    }
    
    /**
     * Detect image format from byte data
     * @param imageBytes Image file bytes
     * @return Format string: "png", "jpeg", "gif", or "unknown"
     */
    public static String detectFormat(byte[] imageBytes) {
        // Inputs shorter than 4 bytes, including null, are always "unknown", so even a 3-byte JPEG
        // prefix is rejected.
        if (imageBytes == null || imageBytes.length < 4) {
            return "unknown";
        }
        
        // PNG signature: 89 50 4E 47 0D 0A 1A 0A
        if (imageBytes.length >= 8 && 
            (imageBytes[0] & 0xFF) == 0x89 && 
            (imageBytes[1] & 0xFF) == 0x50 && 
            (imageBytes[2] & 0xFF) == 0x4E && 
            (imageBytes[3] & 0xFF) == 0x47) {
            return "png";
        }
        
        // JPEG signature: FF D8 FF
        if (imageBytes.length >= 3 && 
            (imageBytes[0] & 0xFF) == 0xFF && 
            (imageBytes[1] & 0xFF) == 0xD8 && 
            (imageBytes[2] & 0xFF) == 0xFF) {
            return "jpeg";
        }
        
        // GIF signature: GIF87a or GIF89a
        if (imageBytes.length >= 6 &&
            imageBytes[0] == 'G' && imageBytes[1] == 'I' && imageBytes[2] == 'F' &&
            imageBytes[3] == '8' && (imageBytes[4] == '7' || imageBytes[4] == '9') &&
            imageBytes[5] == 'a') {
            return "gif";
        }
        
        return "unknown";
    }
    
    /**
     * Generic image decode - auto-detects format and routes to appropriate decoder
     * @param imageBytes Image file bytes (PNG, JPEG, or GIF)
     * @return Map with decoded image data (format depends on image type)
     */
    public static Map<String, Object> decodeImage(byte[] imageBytes) {
        String format = detectFormat(imageBytes);
        
        switch (format.toLowerCase()) {
            case "png":
                return decodePNG(imageBytes);
            case "jpeg":
            case "jpg":
                return decodeJPEG(imageBytes);
            case "gif":
                return decodeGIF(imageBytes);
            default:
                DirectGPUMod.error("Unsupported image format: " + format);
                return createErrorResult();
        }
    }

    /**
     * Generic image decode and scale - auto-detects format and routes to appropriate decoder
     * @param imageBytes Image file bytes (PNG, JPEG, or GIF)
     * @param targetWidth Target width (-1 to keep original)
     * @param targetHeight Target height (-1 to keep original)
     * @return Map with decoded and scaled image data
     */
    public static Map<String, Object> decodeAndScaleImage(byte[] imageBytes, int targetWidth, int targetHeight) {
        String format = detectFormat(imageBytes);
        
        switch (format.toLowerCase()) {
            case "png":
                return decodeAndScalePNG(imageBytes, targetWidth, targetHeight);
            case "jpeg":
            case "jpg":
                return decodeAndScaleJPEG(imageBytes, targetWidth, targetHeight);
            case "gif":
                return decodeAndScaleGIF(imageBytes, targetWidth, targetHeight);
            default:
                DirectGPUMod.error("Unsupported image format: " + format);
                return createErrorResult();
        }
    }

    /**
     * Get image dimensions
     * @param imageBytes Image file bytes (PNG, JPEG, or GIF)
     * @return Map with width (int) and height (int)
     */
    public static Map<String, Object> getImageDimensions(byte[] imageBytes) {
        String format = detectFormat(imageBytes);
        
        switch (format.toLowerCase()) {
            case "png":
                return getPNGDimensions(imageBytes);
            case "jpeg":
            case "jpg":
                return getJPEGDimensions(imageBytes);
            case "gif":
                return getGIFDimensions(imageBytes);
            default:
                DirectGPUMod.error("Unsupported image format: " + format);
                return createErrorResult();
        }
    }
    
    // ==================== PNG Decoding ====================

    public static Map<String, Object> decodePNG(byte[] pngBytes) {
        try {
            BufferedImage image = readImage(pngBytes);
            if (image == null) throw new Exception("Failed to decode PNG");

            Map<String, Object> result = new HashMap<>();
            result.put("width", image.getWidth());
            result.put("height", image.getHeight());
            result.put("pixels", toRGBBytes(image, image.getWidth(), image.getHeight()));
            return result;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode PNG: " + e.getMessage());
            return createErrorResult();
        }
    }
    
    /**
     * Decode PNG with optional target dimensions.
     * @param pngBytes PNG file bytes
     * @param targetWidth Target width (-1 to keep original)
     * @param targetHeight Target height (-1 to keep original)
     * @return Map with width, height, and pixels (byte[] RGB)
     */
    public static Map<String, Object> decodeAndScalePNG(byte[] pngBytes, int targetWidth, int targetHeight) {
        try {
            BufferedImage image = readImageForTarget(pngBytes, targetWidth, targetHeight);
            if (image == null) throw new Exception("Failed to decode PNG");
            return scaledResult(image, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode and scale PNG: " + e.getMessage());
            return createErrorResult();
        }
    }
    
    /**
     * Get PNG dimensions without decoding the full image
     * @param pngBytes PNG file bytes
     * @return Map with width (int) and height (int)
     */
    public static Map<String, Object> getPNGDimensions(byte[] pngBytes) {
        ImageInputStream iis = null;
        ImageReader reader = null;
        try {
            iis = ImageIO.createImageInputStream(new ByteArrayInputStream(pngBytes));
            // The reader is chosen by stream content, not by file extension. Opening it with
            // seekForwardOnly is enough because only image 0's header is read.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            
            if (!readers.hasNext()) {
                throw new Exception("No PNG reader found");
            }
            
            reader = readers.next();
            reader.setInput(iis, true);
            
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            
            reader.dispose();
            iis.close();
            
            Map<String, Object> result = new HashMap<>();
            result.put("width", width);
            result.put("height", height);
            return result;
            
        } catch (Exception e) {
            DirectGPUMod.error("Failed to get PNG dimensions: " + e.getMessage());
            return createErrorResult();
        } finally {
            if (reader != null) reader.dispose();
            if (iis != null) try { iis.close(); } catch (IOException e) {}
        }
    }
    
}
