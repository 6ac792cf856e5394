package com.norvavel.directgpu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sprite/Image manager for DirectGPU displays.
 * Allows loading, unloading, and drawing sprites with transformations.
 */
public class DirectGPUSpriteManager {

    /**
     * Sprites keyed by ID. Names are a separate index into this map, so a sprite with a null or
     * empty name is reachable by ID only.
     */
    private static final Map<Integer, Sprite> sprites = new ConcurrentHashMap<>();
    private static final Map<String, Integer> spriteNameMap = new ConcurrentHashMap<>();
    /**
     * IDs start at 1 and are never reused, not even after clearAll, so a stale ID from an unloaded
     * sprite finds nothing rather than another sprite.
     */
    private static final AtomicInteger nextSpriteId = new AtomicInteger(1);
    private static final int MAX_SPRITES = 1000;
    /**
     * Caps width*height. 3840*2160 = 8294400, so the RGB buffer is at most 24883200 bytes and
     * width*height*3 cannot overflow an int.
     */
    private static final long MAX_SPRITE_PIXELS = 8294400L; // one 3840x2160 frame

    /**
     * Represents a loaded sprite image
     */
    public static class Sprite {
        public final int id;
        public final String name;
        public final int width;
        public final int height;
        /**
         * Packed RGB, three bytes per pixel, row-major. Pixel (px, py) starts at (py*width+px)*3.
         */
        public final byte[] pixels; // RGB data

        public Sprite(int id, String name, int width, int height, byte[] pixels) {
            this.id = id;
            this.name = name;
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * Load a sprite from a pixel buffer
     * @param name Optional name for the sprite (can be empty)
     * @param imageData Map with "pixels" (list of RGB triplets), "width", "height"
     * @return The sprite ID
     */
    public static int loadSprite(String name, Map<?, ?> imageData) throws Exception {
        if (sprites.size() >= MAX_SPRITES) {
            throw new Exception("Maximum sprite limit reached (" + MAX_SPRITES + ")");
        }

        Object widthObj = imageData.get("width");
        Object heightObj = imageData.get("height");
        Object pixelsObj = imageData.get("pixels");

        if (widthObj == null || heightObj == null || pixelsObj == null) {
            throw new Exception("Sprite data must contain 'width', 'height', and 'pixels'");
        }

        // Any Number is accepted; fractional sizes are truncated, so 10.9 becomes 10.
        int width = ((Number) widthObj).intValue();
        int height = ((Number) heightObj).intValue();
        // The product is taken in long so a huge width and height cannot wrap to a small or
        // negative count before the cap check.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_SPRITE_PIXELS) {
            throw new Exception("Sprite size must be positive and at most " + MAX_SPRITE_PIXELS + " pixels");
        }

        // Convert pixels to byte array (RGB)
        byte[] pixelData = convertPixelsToByteArray(pixelsObj, width, height);

        // Create sprite
        int spriteId = nextSpriteId.getAndIncrement();
        Sprite sprite = new Sprite(spriteId, name, width, height, pixelData);
        sprites.put(spriteId, sprite);

        // Loading a second sprite under an existing name repoints the name to the new ID. The
        // older sprite stays loaded and is still reachable by its own ID.
        if (name != null && !name.isEmpty()) {
            spriteNameMap.put(name, spriteId);
        }

        DirectGPUMod.log("Loaded sprite " + spriteId + " (" + name + "): " + width + "x" + height);
        return spriteId;
    }

    /**
     * Unload a sprite by ID
     */
    public static boolean unloadSprite(int spriteId) {
        Sprite sprite = sprites.remove(spriteId);
        if (sprite != null && sprite.name != null) {
            // Only drop the name if it still points to this sprite
            spriteNameMap.remove(sprite.name, sprite.id);
        }
        return sprite != null;
    }

    /**
     * Unload a sprite by name
     */
    public static boolean unloadSpriteByName(String name) {
        Integer spriteId = spriteNameMap.get(name);
        if (spriteId != null) {
            return unloadSprite(spriteId);
        }
        return false;
    }

    /**
     * Get a sprite by ID
     */
    public static Sprite getSprite(int spriteId) {
        return sprites.get(spriteId);
    }

    /**
     * Get a sprite by name
     */
    public static Sprite getSpriteByName(String name) {
        Integer spriteId = spriteNameMap.get(name);
        return spriteId != null ? sprites.get(spriteId) : null;
    }

    /**
     * Draw a sprite to a display at the specified position with optional transformations
     * @param display The display to draw on
     * @param spriteId The sprite to draw
     * @param x X position
     * @param y Y position
     * @param scale Scale factor (1.0 = normal)
     * @param rotation Rotation in degrees
     */
    public static void drawSprite(DirectGPUDisplay display, int spriteId, int x, int y, double scale, double rotation) {
        Sprite sprite = getSprite(spriteId);
        if (sprite == null) {
            return;
        }

        // Exact comparison: any scale other than exactly 1.0, or any nonzero rotation, takes the
        // sampled path.
        if (rotation == 0.0 && scale == 1.0) {
            // Simple case - no rotation/scale
            drawSpriteDirect(display, sprite, x, y);
        } else {
            // Complex case - apply transformations
            drawSpriteTransformed(display, sprite, x, y, scale, rotation);
        }
    }

    /**
     * Draw a sprite directly without transformations (fastest)
     */
    private static void drawSpriteDirect(DirectGPUDisplay display, Sprite sprite, int x, int y) {
        byte[] pixels = sprite.pixels;
        int sw = sprite.width;
        int sh = sprite.height;

        for (int py = 0; py < sh; py++) {
            for (int px = 0; px < sw; px++) {
                int srcIndex = (py * sw + px) * 3;
                int r = pixels[srcIndex] & 0xFF;
                int g = pixels[srcIndex + 1] & 0xFF;
                int b = pixels[srcIndex + 2] & 0xFF;

                display.setPixel(x + px, y + py, r, g, b);
            }
        }
    }

    /**
     * Draw a sprite with rotation and scaling (slower but more flexible)
     */
    private static void drawSpriteTransformed(DirectGPUDisplay display, Sprite sprite,
                                              int x, int y, double scale, double rotation) {
        int sw = sprite.width;
        int sh = sprite.height;
        int scaledW = (int) (sw * scale);
        // The output box is the truncated scaled size: a 10x10 sprite at scale 1.5 covers 15x15. A
        // scale of zero or below gives an empty box and draws nothing. Rotation happens inside
        // this box, so rotated corners reaching outside it are not drawn.
        int scaledH = (int) (sh * scale);

        // Calculate center for rotation
        double cx = scaledW / 2.0;
        double cy = scaledH / 2.0;
        double cosTheta = Math.cos(Math.toRadians(rotation));
        double sinTheta = Math.sin(Math.toRadians(rotation));

        // Draw rotated and scaled sprite
        for (int dy = 0; dy < scaledH; dy++) {
            for (int dx = 0; dx < scaledW; dx++) {
                // Transform destination coordinates to source coordinates
                double rx = dx - cx;
                double ry = dy - cy;

                // Apply inverse rotation
                double rotX = rx * cosTheta - ry * sinTheta + cx;
                // Rotates the destination point about the box centre back into the unrotated,
                // scaled frame.
                double rotY = rx * sinTheta + ry * cosTheta + cy;

                // Apply inverse scale
                int srcX = (int) (rotX / scale);
                // Truncation toward zero also maps values in (-1, 0) to 0, so the first source row
                // and column cover a slightly wider band.
                int srcY = (int) (rotY / scale);

                // Check bounds
                if (srcX >= 0 && srcX < sw && srcY >= 0 && srcY < sh) {
                    int srcIndex = (srcY * sw + srcX) * 3;
                    int r = sprite.pixels[srcIndex] & 0xFF;
                    int g = sprite.pixels[srcIndex + 1] & 0xFF;
                    int b = sprite.pixels[srcIndex + 2] & 0xFF;

                    display.setPixel(x + dx, y + dy, r, g, b);
                }
            }
        }
    }

    /**
     * Convert pixel list to byte array
     * Supports two formats:
     * 1. Flat list: [r,g,b, r,g,b, ...]
     * 2. 2D list: [[[r,g,b], [r,g,b], ...], ...]
     */
    private static byte[] convertPixelsToByteArray(Object pixelsObj, int width, int height) throws Exception {
        // Starts zeroed, so any pixel the input does not supply stays black.
        byte[] result = new byte[width * height * 3];

        if (pixelsObj instanceof List) {
            List<?> pixelsList = (List<?>) pixelsObj;

            // The format is chosen from the first element only. An empty list counts as flat and
            // yields an all-black sprite.
            if (!pixelsList.isEmpty() && pixelsList.get(0) instanceof List) {
                // 2D format: [[[r,g,b], ...], ...]
                int index = 0;
                for (Object rowObj : pixelsList) {
                    if (rowObj instanceof List) {
                        List<?> row = (List<?>) rowObj;
                        for (Object pixelObj : row) {
                            if (pixelObj instanceof List) {
                                List<?> pixel = (List<?>) pixelObj;
                                // Non-list rows or pixels, and pixels with fewer than three
                                // components, are skipped without advancing index, so later pixels
                                // shift earlier. Data past width*height pixels is dropped.
                                // byteValue keeps the low 8 bits, so 256 is stored as 0, and 255
                                // reads back as 255 through & 0xFF.
                                if (pixel.size() >= 3 && index + 2 < result.length) {
                                    result[index++] = ((Number) pixel.get(0)).byteValue();
                                    result[index++] = ((Number) pixel.get(1)).byteValue();
                                    result[index++] = ((Number) pixel.get(2)).byteValue();
                                }
                            }
                        }
                    }
                }
            } else {
                // Flat format: [r,g,b, r,g,b, ...]
                for (int i = 0; i < pixelsList.size() && i < result.length; i++) {
                    result[i] = ((Number) pixelsList.get(i)).byteValue();
                }
            }
        } else if (pixelsObj instanceof byte[]) {
            // Already byte array
            byte[] pixelBytes = (byte[]) pixelsObj;
            // A shorter array leaves the tail black; a longer one is cut to width*height*3 bytes.
            System.arraycopy(pixelBytes, 0, result, 0, Math.min(pixelBytes.length, result.length));
        } else {
            throw new Exception("Unsupported pixel format: " + pixelsObj.getClass().getName());
        }

        return result;
    }

    /**
     * Get sprite info as a map
     */
    public static Map<String, Object> getSpriteInfo(int spriteId) {
        Sprite sprite = getSprite(spriteId);
        if (sprite == null) {
            return null;
        }

        // A fresh map on each call; pixel data is not included.
        Map<String, Object> info = new HashMap<>();
        info.put("id", sprite.id);
        info.put("name", sprite.name);
        info.put("width", sprite.width);
        info.put("height", sprite.height);
        return info;
    }

    /**
     * Clear all sprites (for cleanup)
     */
    public static void clearAll() {
        // nextSpriteId is left as is, so IDs keep rising across clears.
        sprites.clear();
        spriteNameMap.clear();
        DirectGPUMod.log("Cleared all sprites");
    }

    /**
     * Get sprite count
     */
    public static int getSpriteCount() {
        return sprites.size();
    }
}
