package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.ImageLoadAckRegistry;
import com.norvavel.directgpu.network.LoadGIFPacket;
import com.norvavel.directgpu.network.MoveDisplayPacket;
import com.norvavel.directgpu.network.SetRotationPacket;
import com.norvavel.directgpu.network.TerminalStatePacket;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class DirectGPUPeripheral implements IDynamicPeripheral {
    
    private final BlockPos pos;
    private final Level world;

    // Per-display alpha values (0-255), keyed by global display ID
    private static final Map<Integer, Integer> displayTransparency = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> backgroundTransparency = new ConcurrentHashMap<>();

    @LuaFunction
    public final void setPhongShading(int displayId, boolean enabled) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            DirectGPU3DRenderer.setPhongShading(globalId, enabled);
        } catch (Exception e) {
            throw new LuaException("Failed to set phong shading: " + e.getMessage());
        }
    }

    // === METABALL SYSTEM ===

    @LuaFunction
    public final int createMetaballSystem(int displayId) {
        return DirectGPUMetaballs.createSystem(displayId);
    }

    @LuaFunction
    public final int addMetaball(int systemId, double x, double y, double radius, double strength) {
        return DirectGPUMetaballs.addMetaball(systemId, x, y, radius, strength);
    }

    @LuaFunction
    public final void setMetaballVelocity(int systemId, int ballId, double vx, double vy) {
        DirectGPUMetaballs.setMetaballVelocity(systemId, ballId, vx, vy);
    }

    @LuaFunction
    public final void setMetaballColor(int systemId, int ballId, int r, int g, int b) {
        DirectGPUMetaballs.setMetaballColor(systemId, ballId, r, g, b);
    }

    @LuaFunction
    public final void setMetaballPhysics(int systemId, boolean enabled, double gravity, double drag) {
        DirectGPUMetaballs.setPhysics(systemId, enabled, gravity, drag);
    }

    @LuaFunction
    public final void updateMetaballs(int systemId, double deltaTime) {
        DirectGPUMetaballs.update(systemId, deltaTime);
    }

    @LuaFunction
    public final void renderMetaballs(int systemId, double threshold, int renderMode) throws LuaException {
        try {
            DirectGPUMetaballs.render(systemId, threshold, renderMode);
        } catch (Exception e) {
            throw new LuaException("Failed to render metaballs: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clearMetaballs(int systemId) {
        DirectGPUMetaballs.clear(systemId);
    }

    @LuaFunction
    public final void removeMetaballSystem(int systemId) {
        DirectGPUMetaballs.removeSystem(systemId);
    }

    @LuaFunction
    public final int getMetaballCount(int systemId) {
        return DirectGPUMetaballs.getMetaballCount(systemId);
    }

    @LuaFunction
    public final Map<String, Object> getMetaballInfo(int systemId, int ballId) throws LuaException {
        Map<String, Object> info = DirectGPUMetaballs.getMetaballInfo(systemId, ballId);
        if (info == null) {
            throw new LuaException("Metaball not found");
        }
        return info;
    }

    @LuaFunction
    public final void loadGIFRegion(int displayId, String gifBinaryData, int x, int y, int w, int h) throws LuaException {
        validateStreamImage(gifBinaryData == null ? 0 : gifBinaryData.length(), w, h, "GIF");
        try {
            // Raw GIF bytes arrive as an ISO-8859-1 string
            byte[] gifData = gifBinaryData.getBytes("ISO-8859-1");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFRegionBytes(int displayId, String base64GifData, int x, int y, int w, int h) throws LuaException {
        try {
            byte[] gifData = gifBytesFromString(base64GifData);
            validateStreamImage(gifData.length, w, h, "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFFullscreen(int displayId, String gifDataString) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");

        try {
            byte[] gifData = gifBytesFromString(gifDataString);
            validateStreamImage(gifData.length, display.getPixelWidth(), display.getPixelHeight(), "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, 0, 0, display.getPixelWidth(), display.getPixelHeight(), ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFFrame(int displayId, String gifDataString, int frameIndex, int x, int y, int w, int h) throws LuaException {
        if (frameIndex < 0) {
            throw new LuaException("Frame index must be non-negative");
        }

        try {
            byte[] gifData = gifBytesFromString(gifDataString);
            validateStreamImage(gifData.length, w, h, "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, frameIndex, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF frame: " + e.getMessage());
        }
    }

    // Accepts either raw GIF bytes (ISO-8859-1 string) or Base64; the "GIF" header decides which
    private static byte[] gifBytesFromString(String data) throws Exception {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("Empty GIF data");
        }
        byte[] raw = data.getBytes("ISO-8859-1");
        if (raw.length >= 6 && raw[0] == 'G' && raw[1] == 'I' && raw[2] == 'F') {
            return raw;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            if (decoded.length >= 6 && decoded[0] == 'G' && decoded[1] == 'I' && decoded[2] == 'F') {
                return decoded;
            }
            if (decoded.length > 0 && raw.length >= 6) {
                return raw;
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /**
     * Decode Base64 GIF data into a Lua table.
     * @param base64GifData Base64 encoded GIF data
     */
    @LuaFunction
    public final Map<String, Object> decodeGIF(String base64GifData) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            if (gifData.length > 128 * 1024 * 1024) {
                throw new LuaException("GIF too large for Lua table decode; use loadGIFRegion/loadGIFFullscreen");
            }
            return DirectGPUImageDecoder.decodeGIF(gifData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("decodeGIF error: " + e.getMessage());
            throw new LuaException("Failed to decode GIF: " + e.getMessage());
        }
    }

    /**
     * Decode GIF and return scaled frames for a target width/height.
     */
    @LuaFunction
    public final Map<String, Object> decodeAndScaleGIF(
        String base64GifData,
        int targetWidth,
        int targetHeight
    ) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            validateStreamImage(gifData.length, targetWidth, targetHeight, "GIF");

            final long maxDecodedBytes = 32L * 1024L * 1024L;
            final long decodedFrameBytes = (long) targetWidth * (long) targetHeight * 3L;
            if (gifData.length > 20 * 1024 * 1024 || decodedFrameBytes > maxDecodedBytes) {
                throw new LuaException("GIF too large for Lua table decode; use loadGIFRegion/loadGIFFullscreen");
            }

            return DirectGPUImageDecoder.decodeAndScaleGIF(gifData, targetWidth, targetHeight);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleGIF error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale GIF: " + e.getMessage());
        }
    }

    /**
     * Get GIF dimensions
     */
    @LuaFunction
    public final Map<String, Object> getGIFDimensions(String base64GifData) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            return DirectGPUImageDecoder.getGIFDimensions(gifData);
        } catch (Exception e) {
            throw new LuaException("Failed to get GIF dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getGIFFrameInfo(String base64GifData) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            if (gifData.length > 128 * 1024 * 1024) {
                throw new LuaException("GIF exceeds max metadata scan size");
            }
            return DirectGPUGIFInfoReader.read(gifData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get GIF frame info: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setRotation(int displayId, double pitch, double yaw) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        float pitchF = (float) Math.max(-90.0, Math.min(90.0, pitch));
        float yawF = (float) (yaw % 360.0);
        if (yawF < 0) yawF += 360.0f;

        display.setRotation(pitchF, yawF);
        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            SetRotationPacket packet = new SetRotationPacket(globalId, pitchF, yawF);
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Set rotation for display " + displayId + " (global:" + globalId + ") to pitch=" + pitchF + ", yaw=" + yawF);
        }
    }

    @LuaFunction
    public final Map<String, Object> getRotation(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        Map<String, Object> result = new HashMap<>();
        result.put("pitch", display.getPitch());
        result.put("yaw", display.getYaw());
        return result;
    }

    @LuaFunction
    public final void moveDisplay(int displayId, double targetX, double targetY, double targetZ, IArguments args) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        int durationTicks = 5;
        try {
            if (args != null && args.count() > 4) {
                durationTicks = args.getInt(4);
                if (durationTicks < 1) throw new LuaException("Duration must be at least 1 tick");
                if (durationTicks > 1200) throw new LuaException("Duration cannot exceed 1200 ticks (60 seconds)");
            } else {
                // Auto duration based on distance (shorter moves get fewer ticks)
                double dx = targetX - display.x;
                double dy = targetY - display.y;
                double dz = targetZ - display.z;
                double distance = Math.sqrt(dx*dx + dy*dy + dz*dz);

                if (distance < 5.0) {
                    durationTicks = 4;
                } else if (distance < 20.0) {
                    durationTicks = 5;
                } else {
                    durationTicks = 6;
                }
            }
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            // Ignore, keep the current duration
        }

        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            MoveDisplayPacket packet = new MoveDisplayPacket(
                globalId,
                (int) targetX,
                (int) targetY,
                (int) targetZ,
                durationTicks
            );
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Started smooth movement for display " + displayId + " (global:" + globalId + ") to (" + targetX + "," + targetY + "," + targetZ + ") over " + durationTicks + " ticks" + (args != null && args.count() > 4 ? "" : " (auto)"));
        }
    }

    @LuaFunction
    public final void setDisplayPosition(int displayId, double x, double y, double z) throws LuaException {
        moveDisplay(displayId, x, y, z, null);
    }

    @LuaFunction
    public final void stopDisplayMovement(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            MoveDisplayPacket packet = new MoveDisplayPacket(
                globalId,
                display.x,
                display.y,
                display.z,
                1
            );
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Stopped movement for display " + displayId);
        }
    }

    @LuaFunction
    public final Map<String, Object> getDisplayPosition(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        Map<String, Object> result = new HashMap<>();
        result.put("x", display.x);
        result.put("y", display.y);
        result.put("z", display.z);
        result.put("isMoving", false);
        return result;
    }

    @LuaFunction
    public final void enableDeltaMode(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist");
        }
        display.enableDeltaUpdates();
    }

    @LuaFunction
    public final void setOpacity(int displayId, double opacity) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            displayTransparency.put(globalId, normalizeOpacity(opacity));
            sendTransparencyUpdate(displayId);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to set opacity: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setBackgroundOpacity(int displayId, double opacity) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            backgroundTransparency.put(globalId, normalizeOpacity(opacity));
            sendTransparencyUpdate(displayId);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to set background opacity: " + e.getMessage());
        }
    }

    /**
     * Get display alpha for rendering (0-255)
     */
    public static int getDisplayAlpha(int globalId) {
        return displayTransparency.getOrDefault(globalId, 255);
    }

    /**
     * Get background alpha for rendering (0-255)
     */
    public static int getBackgroundAlpha(int globalId) {
        return backgroundTransparency.getOrDefault(globalId, 255);
    }

    /**
     * Clear all transparency settings for a display
     */
    public static void clearTransparencyState(int globalId) {
        displayTransparency.remove(globalId);
        backgroundTransparency.remove(globalId);
    }

    /**
     * Clear all transparency settings
     */
    public static void clearAllTransparencyState() {
        displayTransparency.clear();
        backgroundTransparency.clear();
    }

    /**
     * Check if a display has any alpha blending needed
     */
    public static boolean needsAlpha(int globalId) {
        return getDisplayAlpha(globalId) < 255 || getBackgroundAlpha(globalId) < 255;
    }

    // ===================== JPEG CAPTURE =====================
    /** getDisplayFrameJpeg(displayId, quality) → Base64 JPEG. */
    @LuaFunction
    public final String getDisplayFrameJpeg(int displayId, Optional<Integer> quality) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(globalId);
            if (display == null) throw new LuaException("Display " + displayId + " (global " + globalId + ") not found on client - is this singleplayer?");
            int q = quality.orElse(50);
            int w = display.getPixelWidth(), h = display.getPixelHeight();
            // Display pixel buffer is RGB888, 3 bytes/pixel
            byte[] pixels = display.getPixelsCopy();
            if (pixels == null || pixels.length == 0) throw new LuaException("Display pixel buffer is empty");
            // Build BufferedImage from RGB pixel buffer
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int idx = (py * w + px) * 3;
                    int r = pixels[idx] & 0xFF;
                    int g = pixels[idx + 1] & 0xFF;
                    int b = pixels[idx + 2] & 0xFF;
                    img.setRGB(px, py, (r << 16) | (g << 8) | b);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(q / 100.0f);
            ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
            writer.dispose();
            ios.close();
            byte[] jpegBytes = baos.toByteArray();
            return Base64.getEncoder().encodeToString(jpegBytes);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("getDisplayFrameJpeg failed: " + e.getMessage());
        }
    }

    /** Return a CC terminal redirect for the given display. */
    @LuaFunction
    public final MethodResult termRedirect(int displayId) throws LuaException {
        getGlobalDisplayId(displayId);
        return MethodResult.of(new DirectGPUTermRedirect(pos, world, displayId));
    }

    /**
     * Renders a terminal frame by sending its text, foreground and background lines to all players.
     *
     * Arguments: displayId, textLines, fgLines, bgLines, an optional palette table, cols, rows,
     * then optional cursor position and blink flag.
     */
    @LuaFunction
    public final MethodResult termRender(IArguments args) throws LuaException {
        try {
            int localDisplayId = args.getInt(0);
            int globalDisplayId = getGlobalDisplayId(localDisplayId);
            Object linesObj = args.get(1);
            Object fgObj = args.get(2);
            Object bgObj = args.get(3);
            int base = 4;
            Object maybePalette = args.count() > 4 ? args.get(4) : null;
            if (maybePalette instanceof Map || maybePalette instanceof List) {
                base = 5;
            }
            int cols = args.getInt(base);
            int rows = args.getInt(base + 1);
            int cursorX = args.count() > base + 5 ? args.getInt(base + 5) : 1;
            int cursorY = args.count() > base + 6 ? args.getInt(base + 6) : 1;
            boolean blink = args.count() > base + 7 && args.getBoolean(base + 7);

            if (cols <= 0 || rows <= 0) throw new LuaException("termRender: cols/rows must be positive");
            if (cols > 300 || rows > 200) throw new LuaException("termRender: terminal too large");

            String[] lines = tableToStringArray(linesObj, rows, repeat(' ', cols), cols);
            String[] fg = tableToStringArray(fgObj, rows, repeat('0', cols), cols);
            String[] bg = tableToStringArray(bgObj, rows, repeat('f', cols), cols);

            DirectGPUNetwork.sendToAllPlayers(new TerminalStatePacket(
                globalDisplayId,
                cols,
                rows,
                lines,
                fg,
                bg,
                cursorX,
                cursorY,
                blink
            ));
            return MethodResult.of(true);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("termRender failed: " + e.getMessage());
        }
    }

    private static String[] tableToStringArray(Object value, int rows, String def, int len) {
        String[] out = new String[rows];
        for (int i = 0; i < rows; i++) {
            Object row = tableGet(value, i + 1);
            if (row == null) row = tableGet(value, i);
            out[i] = pad(row == null ? def : String.valueOf(row), len, def.length() > 0 ? def.charAt(0) : ' ');
        }
        return out;
    }

    private static Object tableGet(Object table, int index) {
        if (table instanceof List<?> list) {
            if (index >= 1 && index <= list.size()) return list.get(index - 1);
            if (index >= 0 && index < list.size()) return list.get(index);
            return null;
        }
        if (table instanceof Map<?, ?> map) {
            Object value = map.get(index);
            if (value == null) value = map.get((double) index);
            if (value == null) value = map.get(String.valueOf(index));
            return value;
        }
        return null;
    }

    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        StringBuilder out = new StringBuilder(n);
        for (int i = 0; i < n; i++) out.append(c);
        return out.toString();
    }

    private static String pad(String s, int len, char fill) {
        if (s == null) s = "";
        if (s.length() == len) return s;
        if (s.length() > len) return s.substring(0, len);
        StringBuilder out = new StringBuilder(len);
        out.append(s);
        while (out.length() < len) out.append(fill);
        return out.toString();
    }
}
