package com.norvavel.directgpu;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Optimized image decoder with pooling for frequently used buffers
 * Supports PNG, JPEG, and GIF formats
 * Uses image pooling to reduce GC pressure in continuous scaling scenarios
 */
public class DirectGPUImageDecoder {

	// Pooled image objects to reduce allocations
	private static final ThreadLocal<BufferedImage> scaledImagePool = ThreadLocal.withInitial(() -> null);
	/**
	 * Per thread: each thread converting an image gets its own 1920 * 1080 = 2,073,600-int buffer
	 * (about 8.3 MB) and a 6,220,800-byte RGB buffer, created on first use.
	 */
	private static final ThreadLocal<int[]> pixelBufferPool = ThreadLocal.withInitial(() -> new int[1920 * 1080]);
	private static final ThreadLocal<byte[]> rgbBufferPool = ThreadLocal.withInitial(() -> new byte[1920 * 1080 * 3]);

	// Statistics for monitoring pool effectiveness
	private static int poolHits = 0;
	/**
	 * Changed only by scaleImagePooled, so decodes that need no scaling leave both counts as they
	 * are.
	 */
	private static int poolMisses = 0;

	/**
	 * Decode GIF image to ARGB format without scaling
	 * Handles frame disposal methods and transparency compositing
	 */
	public static Map<String, Object> decodeGIF(byte[] gifData) {
		// -1 for both targets keeps the logical screen size.
		return decodeAndScaleGIF(gifData, -1, -1);
	}
	
	/**
	 * Decode GIF image with scaling and frame disposal handling
	 */
	public static Map<String, Object> decodeAndScaleGIF(byte[] gifData, int targetWidth, int targetHeight) {
		ImageInputStream iis = null;
		ImageReader reader = null;
		Graphics2D masterGraphics = null;
		try {
			iis = ImageIO.createImageInputStream(new ByteArrayInputStream(gifData));
			reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(iis, false);
			
			// true makes the reader walk the whole stream to count frames first.
			int numFrames = reader.getNumImages(true);
			
			// Get logical screen dimensions from metadata
			IIOMetadata streamMetadata = reader.getStreamMetadata();
			int logicalWidth = getLogicalScreenWidth(streamMetadata);
			int logicalHeight = getLogicalScreenHeight(streamMetadata);
			
			// Fallback to first frame size if metadata not available
			if (logicalWidth <= 0 || logicalHeight <= 0) {
				logicalWidth = reader.getWidth(0);
				logicalHeight = reader.getHeight(0);
			}
			
			// Determine output dimensions
			int outputWidth = targetWidth > 0 ? targetWidth : logicalWidth;
			int outputHeight = targetHeight > 0 ? targetHeight : logicalHeight;
			// Each dimension falls back on its own: a non-positive target keeps the logical size.
			boolean needsScaling = (outputWidth != logicalWidth || outputHeight != logicalHeight);
			
			// Get background color for disposal method
			Color backgroundColor = extractBackgroundColor(streamMetadata);
			
			DirectGPUMod.log("Decoding GIF: " + logicalWidth + "x" + logicalHeight + " -> " + outputWidth + "x" + outputHeight + ", " + numFrames + " frames");
			
			// Full-size master canvas for compositing
			BufferedImage master = new BufferedImage(logicalWidth, logicalHeight, BufferedImage.TYPE_INT_ARGB);
			// The master is ARGB, but clearRect fills it with opaque black, so areas no frame
			// covers come out opaque black.
			masterGraphics = master.createGraphics();
			masterGraphics.setBackground(backgroundColor);
			masterGraphics.clearRect(0, 0, logicalWidth, logicalHeight);
			
			// Saved canvas for 'restoreToPrevious' disposal
			BufferedImage savedCanvas = null;
			
			// Process frames with disposal handling
			List<List<Integer>> frames = new ArrayList<>();
			// Each frame becomes width * height boxed ARGB ints in row-major order, e.g. 4,096
			// entries for 64x64.
			int[] frameDelays = new int[numFrames];
			
			for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
				BufferedImage subFrame = reader.read(frameIndex);
				IIOMetadata metadata = reader.getImageMetadata(frameIndex);
				
				// Extract GIF frame metadata
				FrameInfo frameInfo = extractFrameInfo(metadata);
				// No minimum here: delayTime 0 gives 0 ms, unlike DirectGPUGIFProcessor.
				frameDelays[frameIndex] = frameInfo.delay;
				
				// Handle disposal from previous frame
				if (frameIndex > 0) {
					FrameInfo prevFrameInfo = extractFrameInfo(reader.getImageMetadata(frameIndex - 1));
					// Disposal of the previous frame runs before the current one is drawn and
					// leaves the composite at SrcOver, so the draw below blends by alpha.
					applyDisposalMethod(masterGraphics, master, prevFrameInfo, savedCanvas, backgroundColor);
				}
				
				// Save canvas if we need to restore to previous
				if (frameInfo.disposalMethod.equals("restoreToPrevious")) {
					// Taken before drawing, so disposing of this frame restores the canvas as it
					// was underneath it.
					savedCanvas = deepCopy(master);
				}
				
				// Draw current frame onto master canvas
				masterGraphics.drawImage(subFrame, frameInfo.x, frameInfo.y, null);
				
				// Convert master canvas to ARGB list with scaling
				BufferedImage frameCopy = deepCopy(master);
				if (needsScaling) {
					frameCopy = scaleImage(frameCopy, outputWidth, outputHeight);
				}
				List<Integer> imgData = imageToARGBList(frameCopy);
				frames.add(imgData);
			}
			
			masterGraphics.dispose();
			reader.dispose();
			iis.close();
			
			// Build result map
			List<Integer> frameDelaysList = new ArrayList<>();
			for (int delay : frameDelays) {
				frameDelaysList.add(delay);
			}
			
			Map<String, Object> result = new HashMap<>();
			result.put("frames", frames);
			result.put("frameDelays", frameDelaysList);
			result.put("frameCount", numFrames);
			result.put("width", outputWidth);
			result.put("height", outputHeight);
			
			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to decode GIF: " + e.getMessage());
			e.printStackTrace();
			// Failures return createErrorResult rather than null; callers detect them by the error
			// key.
			return createErrorResult();
		} finally {
			if (masterGraphics != null) masterGraphics.dispose();
			if (reader != null) reader.dispose();
			if (iis != null) try { iis.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Get GIF frame dimensions without full decode
	 */
	public static Map<String, Object> getGIFDimensions(byte[] gifData) {
		ImageInputStream iis = null;
		ImageReader reader = null;
		try {
			iis = ImageIO.createImageInputStream(new ByteArrayInputStream(gifData));
			reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(iis, false);
			
			IIOMetadata streamMetadata = reader.getStreamMetadata();
			int width = getLogicalScreenWidth(streamMetadata);
			int height = getLogicalScreenHeight(streamMetadata);
			
			if (width <= 0 || height <= 0) {
				width = reader.getWidth(0);
				height = reader.getHeight(0);
			}
			
			// Counting frames walks every block of the stream, though no pixels are decoded.
			int frameCount = reader.getNumImages(true);
			
			reader.dispose();
			iis.close();
			
			Map<String, Object> result = new HashMap<>();
			result.put("width", width);
			result.put("height", height);
			result.put("frameCount", frameCount);
			return result;
		} catch (Exception e) {
			DirectGPUMod.error("Failed to get GIF dimensions: " + e.getMessage());
			return createErrorResult();
		} finally {
			if (reader != null) reader.dispose();
			if (iis != null) try { iis.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Decode JPEG image to RGB format
	 */
	public static Map<String, Object> decodeJPEG(byte[] jpegData) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpegData));
			if (image == null) {
				throw new Exception("Failed to decode JPEG");
			}

			Map<String, Object> result = new HashMap<>();
			result.put("width", image.getWidth());
			result.put("height", image.getHeight());
			result.put("pixels", imageToRGBBytesOptimized(image));
			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to decode JPEG: " + e.getMessage());
			return createErrorResult();
		}
	}

	/**
	 * Decode JPEG image and scale to target dimensions with pooling
	 */
	public static Map<String, Object> decodeAndScaleJPEG(byte[] jpegData, int targetWidth, int targetHeight) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpegData));
			if (image == null) {
				throw new Exception("Failed to decode JPEG");
			}

			// Use pooled scaling for better performance
			if (targetWidth > 0 && targetHeight > 0 &&
				(image.getWidth() != targetWidth || image.getHeight() != targetHeight)) {
				// This returns the thread's pooled image, which the next scaleImagePooled call on
				// this thread overwrites, so it is converted to bytes before this method returns.
				image = scaleImagePooled(image, targetWidth, targetHeight);
			}

			Map<String, Object> result = new HashMap<>();
			result.put("width", image.getWidth());
			result.put("height", image.getHeight());
			result.put("pixels", imageToRGBBytesOptimized(image));
			
			// Log pool statistics periodically
			if ((poolHits + poolMisses) % 100 == 0 && (poolHits + poolMisses) > 0) {
				int hitRate = (poolHits * 100) / (poolHits + poolMisses);
				DirectGPUMod.log("Image decoder pool hit rate: " + hitRate + "%");
			}
			
			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to decode/scale JPEG: " + e.getMessage());
			return createErrorResult();
		}
	}

	/**
	 * Get JPEG image dimensions (decodes the full image)
	 */
	public static Map<String, Object> getJPEGDimensions(byte[] jpegData) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpegData));
			if (image == null) {
				throw new Exception("Failed to decode JPEG for dimensions");
			}

			Map<String, Object> result = new HashMap<>();
			result.put("width", image.getWidth());
			result.put("height", image.getHeight());
			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to get JPEG dimensions: " + e.getMessage());
			return createErrorResult();
		}
	}

	/**
	 * Scale image using pooled buffers
	 */
	private static BufferedImage scaleImagePooled(BufferedImage source, int targetWidth, int targetHeight) {
		// Get or create pooled scaled image
		BufferedImage pooled = scaledImagePool.get();
		// A size change replaces the pooled image, so alternating between two target sizes misses
		// on every call.
		if (pooled == null || pooled.getWidth() != targetWidth || pooled.getHeight() != targetHeight) {
			pooled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
			scaledImagePool.set(pooled);
			poolMisses++;
		} else {
			poolHits++;
		}
		
		// Draw scaled content
		Graphics2D g = pooled.createGraphics();
		// Use faster interpolation for better performance
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
				java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
				java.awt.RenderingHints.VALUE_RENDER_SPEED);
		g.drawImage(source, 0, 0, targetWidth, targetHeight, null);
		g.dispose();
		
		// The same instance is returned on every hit; callers must finish with it before scaling
		// again on this thread.
		return pooled;
	}

	/**
	 * Convert BufferedImage to RGB byte array using pooled buffers
	 */
	private static byte[] imageToRGBBytesOptimized(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int totalPixels = width * height;
		
		// Get pooled buffers
		int[] pixels = pixelBufferPool.get();
		byte[] rgb = rgbBufferPool.get();
		
		// Resize buffers if needed (they're already sized for 1920x1080, but check anyway)
		if (pixels.length < totalPixels) {
			// Buffers only grow: after a 3840x2160 image both stay at 8,294,400 pixels for this
			// thread until clearPools().
			pixels = new int[totalPixels];
			pixelBufferPool.set(pixels);
		}
		if (rgb.length < totalPixels * 3) {
			rgb = new byte[totalPixels * 3];
			rgbBufferPool.set(rgb);
		}
		
		// Extract pixels
		image.getRGB(0, 0, width, height, pixels, 0, width);

		// Convert to RGB bytes
		for (int i = 0; i < totalPixels; i++) {
			// Only the first totalPixels entries are converted; the pooled buffers may be larger
			// than the image.
			int p = pixels[i];
			rgb[i * 3] = (byte)((p >> 16) & 0xFF);     // R
			rgb[i * 3 + 1] = (byte)((p >> 8) & 0xFF);  // G
			rgb[i * 3 + 2] = (byte)(p & 0xFF);         // B
		}

		// Return an exact-sized array of its own: the pooled buffer is reused by the next decode
		if (rgb.length == totalPixels * 3) {
			// Lengths match exactly only for a 1920x1080 image or right after the buffer was grown
			// to this image's size.
			return rgb.clone();
		} else {
			byte[] result = new byte[totalPixels * 3];
			System.arraycopy(rgb, 0, result, 0, totalPixels * 3);
			return result;
		}
	}

	/**
	 * Frame info extracted from GIF metadata
	 */
	private static class FrameInfo {
		int x = 0, y = 0;
		int width = 0, height = 0;
		/**
		 * Used when a frame has no GraphicControlExtension.
		 */
		int delay = 100;
		String disposalMethod = "none";
		int transparentIndex = -1;
	}
	
	/**
	 * Extract frame information from GIF metadata
	 */
	private static FrameInfo extractFrameInfo(IIOMetadata metadata) {
		FrameInfo info = new FrameInfo();
		try {
			Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
			NodeList children = root.getChildNodes();
			
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				String nodeName = node.getNodeName();
				
				if (nodeName.equals("ImageDescriptor")) {
					NamedNodeMap attrs = node.getAttributes();
					info.x = getIntAttr(attrs, "imageLeftPosition", 0);
					info.y = getIntAttr(attrs, "imageTopPosition", 0);
					info.width = getIntAttr(attrs, "imageWidth", 0);
					info.height = getIntAttr(attrs, "imageHeight", 0);
				} else if (nodeName.equals("GraphicControlExtension")) {
					NamedNodeMap attrs = node.getAttributes();
					info.disposalMethod = getStringAttr(attrs, "disposalMethod", "none");
					// Example: delayTime 7 becomes 70 ms; a missing attribute gives 100 ms.
					info.delay = getIntAttr(attrs, "delayTime", 10) * 10; // Convert to milliseconds
					info.transparentIndex = getIntAttr(attrs, "transparentColorIndex", -1);
				}
			}
		} catch (Exception e) {
			DirectGPUMod.warn("Failed to extract frame info: " + e.getMessage());
		}
		return info;
	}
	
	/**
	 * Apply disposal method based on frame info
	 */
	private static void applyDisposalMethod(Graphics2D g, BufferedImage master, FrameInfo frameInfo, 
			BufferedImage savedCanvas, Color backgroundColor) {
		switch (frameInfo.disposalMethod) {
			case "restoreToBackgroundColor":
				// Clear to background color
				g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC));
				g.setColor(backgroundColor);
				g.fillRect(frameInfo.x, frameInfo.y, frameInfo.width, frameInfo.height);
				// Back to normal compositing for the next frame
				g.setComposite(java.awt.AlphaComposite.SrcOver);
				break;
			case "restoreToPrevious":
				// Restore from saved canvas
				if (savedCanvas != null) {
					g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC));
					g.drawImage(savedCanvas, 0, 0, null);
					g.setComposite(java.awt.AlphaComposite.SrcOver);
				}
				break;
			case "doNotDispose":
			case "none":
			default:
				// Keep the frame (no action needed for doNotDispose)
				break;
		}
	}
	
	/**
	 * Extract background color from stream metadata
	 */
	private static Color extractBackgroundColor(IIOMetadata streamMetadata) {
		// Always black, whether or not the descriptor is found.
		try {
			Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
			NodeList children = root.getChildNodes();
			
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeName().equals("LogicalScreenDescriptor")) {
					// Note: GIF color tables are complex, for now use black
					return Color.BLACK;
				}
			}
		} catch (Exception e) {
			// Fallback to black
		}
		return Color.BLACK;
	}
	
	/**
	 * Get logical screen width from GIF metadata
	 */
	private static int getLogicalScreenWidth(IIOMetadata streamMetadata) {
		try {
			Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
			NodeList children = root.getChildNodes();
			
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeName().equals("LogicalScreenDescriptor")) {
					NamedNodeMap attrs = node.getAttributes();
					return Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
				}
			}
		} catch (Exception e) {
			// Fallback
		}
		return -1;
	}
	
	/**
	 * Get logical screen height from GIF metadata
	 */
	private static int getLogicalScreenHeight(IIOMetadata streamMetadata) {
		try {
			Node root = streamMetadata.getAsTree("javax_imageio_gif_stream_1.0");
			NodeList children = root.getChildNodes();
			
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeName().equals("LogicalScreenDescriptor")) {
					NamedNodeMap attrs = node.getAttributes();
					return Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
				}
			}
		} catch (Exception e) {
			// Fallback
		}
		return -1;
	}
	
	/**
	 * Helper to safely get integer attribute
	 */
	private static int getIntAttr(NamedNodeMap attrs, String name, int defaultValue) {
		try {
			Node node = attrs.getNamedItem(name);
			// Any missing or non-numeric value yields the default.
			return node != null ? Integer.parseInt(node.getNodeValue()) : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Helper to safely get string attribute
	 */
	private static String getStringAttr(NamedNodeMap attrs, String name, String defaultValue) {
		try {
			Node node = attrs.getNamedItem(name);
			return node != null ? node.getNodeValue() : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Create a deep copy of a BufferedImage
	 */
	private static BufferedImage deepCopy(BufferedImage source) {
		// Always ARGB whatever the source type, so the master's alpha survives the copy.
		BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return copy;
	}
	
	/**
	 * Scale a BufferedImage to target dimensions
	 */
	private static BufferedImage scaleImage(BufferedImage source, int targetWidth, int targetHeight) {
		BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
				java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, targetWidth, targetHeight, null);
		g.dispose();
		return scaled;
	}
	
	/**
	 * Convert BufferedImage to ARGB int list
	 */
	private static List<Integer> imageToARGBList(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// One boxed Integer per pixel.
		List<Integer> pixels = new ArrayList<>(width * height);
		
		int[] rgbArray = new int[width * height];
		image.getRGB(0, 0, width, height, rgbArray, 0, width);
		
		for (int argb : rgbArray) {
			pixels.add(argb);
		}
		
		return pixels;
	}

	/**
	 * Convert BufferedImage to RGB byte array
	 */
	private static byte[] imageToRGBBytes(BufferedImage image) {
		// Delegate to optimized version
		return imageToRGBBytesOptimized(image);
	}

	/**
	 * Create error result map
	 */
	private static Map<String, Object> createErrorResult() {
		Map<String, Object> result = new HashMap<>();
		result.put("frames", new ArrayList<>());
		result.put("frameDelays", new ArrayList<Integer>());
		result.put("frameCount", 0);
		result.put("width", 0);
		result.put("height", 0);
		result.put("error", true);
		return result;
	}
	
	/**
	 * Clear the image pools to free memory
	 */
	public static void clearPools() {
		// ThreadLocal.remove affects only the calling thread; the next use on this thread
		// recreates the 1920x1080 buffers.
		scaledImagePool.remove();
		pixelBufferPool.remove();
		rgbBufferPool.remove();
		DirectGPUMod.log("Image decoder pools cleared");
	}

	/**
	 * Auto-detect format and decode image
	 */
	public static Map<String, Object> decodeImage(byte[] imageData) {
		// Check magic bytes to determine format
		String format = detectFormat(imageData);

		// PNG and JPEG results carry pixels as RGB bytes; GIF results carry frames as ARGB int
		// lists, so callers must branch on the format.
		switch (format.toLowerCase()) {
			case "png":
				return decodePNG(imageData);
			case "jpeg":
			case "jpg":
				return decodeJPEG(imageData);
			case "gif":
				// decodeGIF keeps the native size.
				return decodeGIF(imageData); // Support animated GIFs
			default:
				DirectGPUMod.error("Unsupported image format: " + format);
				return createErrorResult();
		}
	}

	/**
	 * Auto-detect format and decode and scale image
	 */
	public static Map<String, Object> decodeAndScaleImage(byte[] imageData, int targetWidth, int targetHeight) {
		String format = detectFormat(imageData);

		switch (format.toLowerCase()) {
			case "png":
				return decodeAndScalePNG(imageData, targetWidth, targetHeight);
			case "jpeg":
			case "jpg":
				return decodeAndScaleJPEG(imageData, targetWidth, targetHeight);
			case "gif":
				return decodeAndScaleGIF(imageData, targetWidth, targetHeight);
			default:
				DirectGPUMod.error("Unsupported image format: " + format);
				return createErrorResult();
		}
	}

	/**
	 * Get image dimensions
	 */
	public static Map<String, Object> getImageDimensions(byte[] imageData) {
		String format = detectFormat(imageData);

		switch (format.toLowerCase()) {
			case "png":
				return getPNGDimensions(imageData);
			case "jpeg":
			case "jpg":
				return getJPEGDimensions(imageData);
			case "gif":
				return getGIFDimensions(imageData);
			default:
				DirectGPUMod.error("Unsupported image format: " + format);
				return createErrorResult();
		}
	}

	/**
	 * Detect image format from magic bytes
	 */
	public static String detectFormat(byte[] data) {
		// Inputs under 4 bytes are never matched to any format.
		if (data == null || data.length < 4) {
			return "unknown";
		}

		// PNG magic: 89 50 4E 47 (‰PNG)
		if (data.length >= 8 &&
			(data[0] & 0xFF) == 0x89 &&
			(data[1] & 0xFF) == 0x50 &&
			(data[2] & 0xFF) == 0x4E &&
			(data[3] & 0xFF) == 0x47) {
			// At least 8 bytes are required though only 4 are compared, so inputs of 4 to 7 bytes
			// with this prefix fall through.
			return "png";
		}

		// JPEG magic: FF D8 FF
		if (data.length >= 3 &&
			(data[0] & 0xFF) == 0xFF &&
			(data[1] & 0xFF) == 0xD8 &&
			(data[2] & 0xFF) == 0xFF) {
			return "jpeg";
		}

		// GIF magic: 47 49 46 38 (GIF8)
		if (data.length >= 6 &&
			data[0] == 0x47 &&
			data[1] == 0x49 &&
			data[2] == 0x46 &&
			data[3] == 0x38 &&
			(data[4] == 0x37 || data[4] == 0x39) && // 7a or 9a
			data[5] == 0x61) {
			// The comparison is unmasked; every signature value here is below 0x80, so signed
			// bytes match directly.
			return "gif";
		}

		return "unknown";
	}

	/**
	 * Decode PNG image to RGB format
	 */
	public static Map<String, Object> decodePNG(byte[] pngData) {
		try {
			// Read image
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(pngData));
			if (image == null) {
				throw new Exception("Failed to decode PNG");
			}

			// Convert to RGB format
			Map<String, Object> result = new HashMap<>();
			result.put("width", image.getWidth());
			result.put("height", image.getHeight());
			result.put("pixels", imageToRGBBytesOptimized(image));

			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to decode PNG: " + e.getMessage());
			return createErrorResult();
		}
	}

	/**
	 * Decode PNG image and scale to target dimensions
	 */
	public static Map<String, Object> decodeAndScalePNG(byte[] pngData, int targetWidth, int targetHeight) {
		try {
			// Read image
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(pngData));
			if (image == null) {
				throw new Exception("Failed to decode PNG");
			}

			// Scale if needed
			if (targetWidth > 0 && targetHeight > 0 &&
				(image.getWidth() != targetWidth || image.getHeight() != targetHeight)) {
				// Scaling needs both targets positive, otherwise the original size is kept; the
				// GIF path instead falls back per dimension.
				image = scaleImagePooled(image, targetWidth, targetHeight);
			}

			// Convert to RGB format
			Map<String, Object> result = new HashMap<>();
			result.put("width", image.getWidth());
			result.put("height", image.getHeight());
			result.put("pixels", imageToRGBBytesOptimized(image));

			return result;

		} catch (Exception e) {
			DirectGPUMod.error("Failed to decode and scale PNG: " + e.getMessage());
			return createErrorResult();
		}
	}

	/**
	 * Get PNG dimensions without full decode
	 */
	public static Map<String, Object> getPNGDimensions(byte[] pngData) {
		ImageInputStream iis = null;
		ImageReader reader = null;
		try {
			// Create reader
			iis = ImageIO.createImageInputStream(
				new ByteArrayInputStream(pngData));

			// The reader is chosen by sniffing the stream, so any format ImageIO can read reports
			// its dimensions here.
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				throw new Exception("No PNG reader found");
			}

			reader = readers.next();
			// Forward-only seeking suffices because only image 0's header is read.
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
			if (iis != null) try { iis.close(); } catch (Exception e) {}
		}
	}

}
