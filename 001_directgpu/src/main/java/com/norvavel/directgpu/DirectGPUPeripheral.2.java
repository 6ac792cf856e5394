package com.norvavel.directgpu;
import com.norvavel.directgpu.network.AttachComputerDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.ImageLoadAckRegistry;
import com.norvavel.directgpu.network.LoadGIFPacket;
import com.norvavel.directgpu.network.LoadJPEGPacket;
import com.norvavel.directgpu.pocket.DirectGPUPocketUpgrade;
import com.norvavel.directgpu.render.DirectGPUFontRenderer;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Peripheral for controlling DirectGPU displays from ComputerCraft computers.
 */
public class DirectGPUPeripheral implements IDynamicPeripheral {
    private final BlockPos pos;
    private final Level world;
    private int computerId = -1;
    private int guiDisplayId = -1;
    public static final Map<Integer, Integer> GUI_DISPLAY_REGISTRY = new ConcurrentHashMap<>();
    /** Tracks the computer block position for the GUI display of each computer. */
    public static final Map<Integer, BlockPos> GUI_COMPUTER_POS_REGISTRY = new ConcurrentHashMap<>();
    private int mapDisplayId = -1;
    public static final Map<Integer, Integer> MAP_DISPLAY_REGISTRY = new ConcurrentHashMap<>();

    private int createDisplayWithResolutionInternal(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, int resolutionMultiplier, boolean allowWiredRemote) throws LuaException {
        try {
            // Validate inputs
            if (widthInBlocks <= 0 || widthInBlocks > 16) {
                throw new LuaException("Width must be between 1 and 16");
            }
            if (heightInBlocks <= 0 || heightInBlocks > 16) {
                throw new LuaException("Height must be between 1 and 16");
            }
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("Resolution multiplier must be between 1 and 4");
            }
            if (!DirectGPUFacing.isValidFacing(facing)) {
                throw new LuaException("Invalid facing. Must be: north, south, east, west, up, down, or cc:<front>:<right>:<down>");
            }

            if (!allowWiredRemote && !isReachableMonitorTarget(x, y, z, facing, widthInBlocks, heightInBlocks)) {
                validateDisplayRadius(x, y, z);
            }

            // Create scoped display
            int displayId = DirectGPUBlockScopedManager.createDisplay(
                pos, world, x, y, z, facing, widthInBlocks, heightInBlocks, resolutionMultiplier, computerId);
            
            if (displayId == -1) {
                throw new LuaException("Failed to create display - check resource limits or max displays per block");
            }
            
            DirectGPUMod.log("Display " + displayId + " created by block at " + pos);
            return displayId;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("createDisplay error: " + e.getMessage());
            throw new LuaException("Failed to create display: " + e.getMessage());
        }
    }

    public final int createDisplayWithScale(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, double scale) throws LuaException {
        return createDisplayWithScaleInternal(x, y, z, facing, widthInBlocks, heightInBlocks, scale, false);
    }

    private int createDisplayWithScaleInternal(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, double scale, boolean allowWiredRemote) throws LuaException {
        if (!DirectGPUFacing.isValidFacing(facing)) {
            throw new LuaException("Invalid facing. Must be: north, south, east, west, up, down, or cc:<front>:<right>:<down>");
        }
        if (scale <= 0) {
            throw new LuaException("Scale must be positive");
        }
        scale = Math.max(0.1, Math.min(4.0, Math.round(scale * 10.0) / 10.0));
        int basePixelWidth = 164; 
        int basePixelHeight = 164;
        int finalPixelWidth = Math.max(1, (int)Math.round(widthInBlocks * basePixelWidth * scale));
        int finalPixelHeight = Math.max(1, (int)Math.round(heightInBlocks * basePixelHeight * scale));
        int resolutionMultiplier = Math.max(1, (int)Math.ceil(scale));

        if (!allowWiredRemote && !isReachableMonitorTarget(x, y, z, facing, widthInBlocks, heightInBlocks)) {
            validateDisplayRadius(x, y, z);
        }

        int displayId = DirectGPUBlockScopedManager.createDisplayWithPixelSize(
            pos, world, x, y, z, facing, widthInBlocks, heightInBlocks,
            finalPixelWidth, finalPixelHeight, resolutionMultiplier, computerId);
        if (displayId == -1) {
            throw new LuaException("Failed to create display - check resource limits or max displays per block");
        }
        return displayId;
    }

    @LuaFunction
    public final boolean removeDisplay(int displayId) throws LuaException {
        try {
            boolean removedGui = displayId == this.guiDisplayId;
            boolean removedMap = displayId == this.mapDisplayId;

            // Stop GIF using global ID
            int globalId = getGlobalDisplayId(displayId);
            LoadGIFPacket.sendStopGIF(globalId);

            // Remove scoped display
            boolean removed = DirectGPUBlockScopedManager.removeDisplay(pos, world, displayId);
            if (!removed) {
                throw new LuaException("Display " + displayId + " not found or not owned by this GPU block");
            }

            if (removedGui) {
                this.guiDisplayId = -1;
                if (this.computerId >= 0) {
                    GUI_DISPLAY_REGISTRY.remove(computerId);
                    GUI_COMPUTER_POS_REGISTRY.remove(computerId);
                    DirectGPUNetwork.sendToAllPlayers(
                        new AttachComputerDisplayPacket(-2, -1, computerId)
                    );
                    DirectGPUMenuEvents.resyncComputer(computerId);
                }
            }
            if (removedMap) {
                this.mapDisplayId = -1;
                if (this.computerId >= 0) {
                    MAP_DISPLAY_REGISTRY.remove(computerId);
                }
            }
            if (removedGui || removedMap) {
                DirectGPUPocketUpgrade.PocketGPUPeripheral
                    .invalidateSavedDisplays(computerId, removedGui, removedMap);
                broadcastPocketDisplayUpdate();
            }

            DirectGPUMod.log("Display " + displayId + " removed by Lua (block at " + pos + ")"
                + (removedGui || removedMap ? " [gui=" + removedGui + ", map=" + removedMap + "]" : ""));
            return true;
        } catch (Exception e) {
            throw new LuaException("Failed to remove display: " + e.getMessage());
        }
    }

    @LuaFunction
    public final List<Integer> listDisplays() {
        return DirectGPUBlockScopedManager.listDisplays(pos, world);
    }

    @LuaFunction
    public final Map<String, Object> getDisplayInfo(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }

        Map<String, Object> info = new HashMap<>();
        info.put("id", display.id);
        info.put("x", display.x);
        info.put("y", display.y);
        info.put("z", display.z);
        info.put("facing", display.facing);
        info.put("width", display.width);
        info.put("height", display.height);
        info.put("pixelWidth", display.getPixelWidth());
        info.put("pixelHeight", display.getPixelHeight());
        info.put("resolutionMultiplier", display.resolutionMultiplier);

        return info;
    }

    @LuaFunction
    public final void clearAllDisplays() {
        List<Integer> displays = DirectGPUBlockScopedManager.listDisplays(pos, world);
        for (Integer displayId : displays) {
            // Stop GIF using global ID
            try {
                int globalId = getGlobalDisplayId(displayId);
                LoadGIFPacket.sendStopGIF(globalId);
            } catch (Exception e) {
                // Ignore failures for individual displays
            }
        }
        DirectGPUBlockScopedManager.removeAllDisplays(pos, world);
    }

    @LuaFunction
    public final void stopGIF(int displayId) throws LuaException {
        try {
            // Get global display ID and send stop packet
            int globalId = getGlobalDisplayId(displayId);
            LoadGIFPacket.sendStopGIF(globalId);
            suppressNextPixelSyncForJPEG(globalId);
        } catch (Exception e) {
            throw new LuaException("Failed to stop GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getResourceStats() {
        return DirectGPUBlockScopedManager.getResourceStats();
    }

    // === Pixel Operations (Scoped to Block) ===

    @LuaFunction
    public final void setPixel(int displayId, int x, int y, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.setPixel(x, y, r, g, b);
    }

    @LuaFunction
    public final List<Integer> getPixel(int displayId, int x, int y) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        int[] pixel = display.getPixel(x, y);
        List<Integer> result = new ArrayList<>();
        result.add(pixel[0]);
        result.add(pixel[1]);
        result.add(pixel[2]);
        return result;
    }

    @LuaFunction
    public final void clear(int displayId, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.clear(r, g, b);
    }

    @LuaFunction
    public final void fillRect(int displayId, int x, int y, int w, int h, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.fillRect(x, y, w, h, r, g, b);
    }

    @LuaFunction
    public final void drawLine(int displayId, int x1, int y1, int x2, int y2, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawLine(x1, y1, x2, y2, r, g, b);
    }

    @LuaFunction
    public final void drawPolylines(int displayId, Object pointsObj, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        
        if (!(pointsObj instanceof Map)) {
            throw new LuaException("Points must be a table");
        }
        @SuppressWarnings("unchecked")
        Map<?, ?> pointsMap = (Map<?, ?>) pointsObj;
        List<Object> pointsList = new ArrayList<>();
        for (int i = 1; i <= pointsMap.size(); i++) {
            Object point = pointsMap.get((double) i);
            if (point == null) point = pointsMap.get(i);
            if (point != null) {
                if (point instanceof Map) {
                    List<Object> pointList = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    Map<?, ?> pointMap = (Map<?, ?>) point;
                    for (int j = 1; j <= pointMap.size(); j++) {
                        Object v = pointMap.get((double) j);
                        if (v == null) v = pointMap.get(j);
                        if (v != null) pointList.add(v);
                    }
                    pointsList.add(pointList);
                } else {
                    pointsList.add(point);
                }
            }
        }
        if (pointsList.size() < 2) throw new LuaException("drawPolylines requires at least 2 points");
        display.drawPolylines(pointsList, r, g, b);
    }

    @LuaFunction
    public final void drawPolygon(int displayId, Object pointsObj, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        
        if (!(pointsObj instanceof Map)) {
            throw new LuaException("Points must be a table");
        }
        @SuppressWarnings("unchecked")
        Map<?, ?> pointsMap = (Map<?, ?>) pointsObj;
        List<Object> pointsList = new ArrayList<>();
        for (int i = 1; i <= pointsMap.size(); i++) {
            Object point = pointsMap.get((double) i);
            if (point == null) point = pointsMap.get(i);
            if (point != null) {
                if (point instanceof Map) {
                    List<Object> pointList = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    Map<?, ?> pointMap = (Map<?, ?>) point;
                    for (int j = 1; j <= pointMap.size(); j++) {
                        Object v = pointMap.get((double) j);
                        if (v == null) v = pointMap.get(j);
                        if (v != null) pointList.add(v);
                    }
                    pointsList.add(pointList);
                } else {
                    pointsList.add(point);
                }
            }
        }
        if (pointsList.size() < 3) throw new LuaException("drawPolygon requires at least 3 points");
        display.drawPolygon(pointsList, r, g, b);
    }

    @LuaFunction
    public final void drawCircle(int displayId, int cx, int cy, int radius, int r, int g, int b, boolean filled) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawCircle(cx, cy, radius, r, g, b, filled);
    }

    @LuaFunction
    public final void drawEllipse(int displayId, int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawEllipse(cx, cy, rx, ry, r, g, b, filled);
    }

    @LuaFunction
    public final void fillEllipse(int displayId, int cx, int cy, int rx, int ry, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawEllipse(cx, cy, rx, ry, r, g, b, true);
    }

    @LuaFunction
    public final void updateDisplay(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        int globalId = getGlobalDisplayId(displayId);
        if (shouldSuppressPixelSyncForJPEG(globalId)) {
            return;
        }
        display.flushUpdates(true);
    }

    @LuaFunction
    public final Map<String, Object> drawText(int displayId, String text, int x, int y, int r, int g, int b, 
                                             String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            return DirectGPUFontRenderer.drawText(display, text, x, y, r, g, b, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> measureText(String text, String fontName, int fontSize, String style) throws LuaException {
        try {
            return DirectGPUFontRenderer.measureText(text, fontName, fontSize, style);
        } catch (Exception e) {
            throw new LuaException("Failed to measure text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> drawTextWithBg(int displayId, String text, int x, int y, 
                                                    int fgR, int fgG, int fgB, int bgR, int bgG, int bgB, 
                                                    int padding, String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            return DirectGPUFontRenderer.drawTextWithBg(display, text, x, y, fgR, fgG, fgB, bgR, bgG, bgB, padding, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw text with background: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> drawTextWrapped(int displayId, String text, int x, int y, int maxWidth, 
                                                     int r, int g, int b, int lineSpacing, String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            return DirectGPUFontRenderer.drawTextWrapped(display, text, x, y, maxWidth, r, g, b, lineSpacing, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw wrapped text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final String[] getAvailableFonts() {
        return DirectGPUFontRenderer.getAvailableFonts();
    }
    
    @LuaFunction
    public final void clearFontCache() {
        DirectGPUFontRenderer.clearCache();
    }

    @LuaFunction
    public final void loadJPEGRegion(int displayId, String jpegBinaryData, int x, int y, int w, int h) throws LuaException {
        validateStreamImage(jpegBinaryData == null ? 0L : jpegBinaryData.length(), w, h, "JPEG");
        try {
            // Lua strings carry raw bytes; ISO-8859-1 maps each char back to one byte.
            byte[] jpegData = jpegBinaryData.getBytes("ISO-8859-1");
            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            // Send to GPU backend
            LoadJPEGPacket.sendJPEG(globalId, jpegData, x, y, w, h, ackToken);

            // Keep the server-side mirror buffer in sync.
            applyDecodedImageToServerBuffer(displayId, jpegData, x, y, w, h);

            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load JPEG: " + e.getMessage());
        }
    }

    /**
     * Decodes image data in-process and applies it to the DirectGPU display's
     * server-side buffer. Does NOT send any network packets.
     */
    private void applyDecodedImageToServerBuffer(int displayId, byte[] imageData, int x, int y, int w, int h) {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) return;
            Map<String, Object> decoded = DirectGPUImageDecoder.decodeAndScaleImage(imageData, w, h);
            byte[] rgb = decoded == null ? null : (byte[]) decoded.get("pixels");
            if (rgb != null) {
                display.applyDecodedRegionSilently(rgb, x, y, w, h);
            }
        } catch (Exception e) {
            // Non-fatal: only the server-side buffer is left stale.
        }
    }

    @LuaFunction
    public final void loadJPEGRegionBytes(int displayId, String base64JpegData, int x, int y, int w, int h) throws LuaException {
        try {
            // Decode Base64 to bytes
            byte[] jpegData = Base64.getDecoder().decode(base64JpegData);
            validateStreamImage(jpegData.length, w, h, "JPEG");
            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            // Send to GPU backend
            LoadJPEGPacket.sendJPEG(globalId, jpegData, x, y, w, h, ackToken);

            // Keep the server-side mirror buffer in sync.
            applyDecodedImageToServerBuffer(displayId, jpegData, x, y, w, h);

            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load JPEG: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final void loadJPEGFullscreen(int displayId, String base64JpegData) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");
        loadJPEGRegionBytes(displayId, base64JpegData, 0, 0, display.getPixelWidth(), display.getPixelHeight());
    }

    private static void validateStreamImage(long bytes, int w, int h, String type) throws LuaException {
        if (w <= 0 || h <= 0) {
            throw new LuaException("Width and height must be positive");
        }
        if (bytes <= 0) {
            throw new LuaException(type + " data is empty");
        }
        if (bytes > 128L * 1024L * 1024L) {
            throw new LuaException(type + " exceeds max stream size of 128MB");
        }
        if ((long) w * h > 4096L * 2025L) {
            throw new LuaException(type + " target resolution too large");
        }
    }
    
    @LuaFunction
    public final Map<String, Object> getRecommendedJPEGSettings(int targetWidth, int targetHeight) {
        Map<String, Object> settings = new HashMap<>();

        // Recommend quality based on resolution
        int quality;
        if (targetWidth * targetHeight > 500000) {
            quality = 60; // Lower quality for large images
        } else if (targetWidth * targetHeight > 200000) {
            quality = 75; // Medium quality
        } else {
            quality = 85; // High quality for small images
        }
        settings.put("quality", quality);

        // Recommended max packet size (100KB)
        settings.put("maxSize", 100000);

        settings.put("pixels", targetWidth * targetHeight);

        return settings;
    }
    
    @LuaFunction
    public final void clearJPEGCache() {
        DirectGPUMod.log("JPEG cache clear requested");
    }
    
    // Currently returns the data unchanged
    private byte[] optimizeJPEG(byte[] originalData, int targetW, int targetH) {
        return originalData;
    }
    
    @LuaFunction
    public final void preloadJPEGSequence(int displayId, Map<?, ?> jpegSequence) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");
        DirectGPUMod.log("Preloading JPEG sequence with " + jpegSequence.size() + " frames");
        throw new LuaException("JPEG sequence preloading not yet implemented");
    }
    
    @LuaFunction
    public final java.util.Map<String, Object> getJPEGNetworkStats() {
        java.util.Map<String, Object> stats = new java.util.HashMap<>();
        stats.put("totalBytesSent", 0L);
        stats.put("totalPacketsSent", 0);
        stats.put("cachedImages", 0);
        stats.put("averagePacketSize", 0);
        return stats;
    }

    // === Image Decoding Methods ===

    @LuaFunction
    public final Map<String, Object> decodeJPEG(String base64JpegData) throws LuaException {
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            return DirectGPUImageDecoder.decodeJPEG(jpegData);
        } catch (Exception e) {
            DirectGPUMod.error("decodeJPEG error: " + e.getMessage());
            throw new LuaException("Failed to decode JPEG: " + e.getMessage());
        }
    }

}
