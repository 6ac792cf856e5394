package com.norvavel.directgpu;

import com.norvavel.directgpu.network.ImageLoadAckRegistry;
import com.norvavel.directgpu.network.LoadJPEGPacket;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import java.util.Base64;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class DirectGPUPeripheral implements IDynamicPeripheral {

    private final BlockPos pos;
    private final Level world;

    @LuaFunction
    public final Map<String, Object> decodeAndScaleJPEG(String base64JpegData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            return DirectGPUImageDecoder.decodeAndScaleJPEG(jpegData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleJPEG error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale JPEG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getJPEGDimensions(String base64JpegData) throws LuaException {
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            return DirectGPUImageDecoder.getJPEGDimensions(jpegData);
        } catch (Exception e) {
            throw new LuaException("Failed to get JPEG dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGRegion(int displayId, String pngBinaryData, int x, int y, int w, int h) throws LuaException {
        validateStreamImage(pngBinaryData == null ? 0 : pngBinaryData.length(), w, h, "PNG");
        try {
            byte[] pngData = pngBinaryData.getBytes("ISO-8859-1");
            int globalId = getGlobalDisplayId(displayId);
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, pngData, x, y, w, h, ackToken);
            applyDecodedImageToServerBuffer(displayId, pngData, x, y, w, h);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGRegionBytes(int displayId, String base64PngData, int x, int y, int w, int h) throws LuaException {
        try {
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            validateStreamImage(pngData.length, w, h, "PNG");
            int globalId = getGlobalDisplayId(displayId);
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, pngData, x, y, w, h, ackToken);
            applyDecodedImageToServerBuffer(displayId, pngData, x, y, w, h);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGFullscreen(int displayId, String base64PngData) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display not found");
        }
        this.loadPNGRegionBytes(displayId, base64PngData, 0, 0, display.getPixelWidth(), display.getPixelHeight());
    }

    @LuaFunction
    public final Map<String, Object> decodePNG(String base64PngData) throws LuaException {
        try {
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            return DirectGPUImageDecoder.decodePNG(pngData);
        } catch (Exception e) {
            DirectGPUMod.error("decodePNG error: " + e.getMessage());
            throw new LuaException("Failed to decode PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> decodeAndScalePNG(String base64PngData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            return DirectGPUImageDecoder.decodeAndScalePNG(pngData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScalePNG error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getPNGDimensions(String base64PngData) throws LuaException {
        try {
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            return DirectGPUImageDecoder.getPNGDimensions(pngData);
        } catch (Exception e) {
            throw new LuaException("Failed to get PNG dimensions: " + e.getMessage());
        }
    }

    /**
     * loadImageRegionBytes(displayId, base64Image, x, y, w, h)
     *
     * Accepts JPEG or PNG (format auto-detected from magic bytes).
     *
     * Pipeline:
     * 1. Dispatch the original bytes to clients, which decode and render them.
     * 2. Also decode on the server into the display's pixel buffer
     * so the screen looks correct when no clients are connected.
     *
     * @param displayId display ID
     * @param base64Image base64-encoded JPEG or PNG
     * @param x X offset on display
     * @param y Y offset on display
     * @param w target width in screen pixels
     * @param h target height in screen pixels
     */
    @LuaFunction
    public final void loadImageRegionBytes(int displayId, String base64Image, int x, int y, int w, int h) throws LuaException {
        if (w <= 0 || h <= 0) {
            throw new LuaException("Width and height must be positive");
        }
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64Image);

            // Detect format from magic bytes
            String format = DirectGPUImageDecoder.detectFormat(imageData);
            DirectGPUMod.log("loadImageRegionBytes: detected format = " + format + " (" + imageData.length + " bytes)");

            if (!format.equals("jpeg") && !format.equals("png")) {
                throw new LuaException("Unsupported image format '" + format + "' — only JPEG and PNG are supported");
            }

            // ── 1. Send raw compressed bytes to clients ────────────────
            int globalId = getGlobalDisplayId(displayId);
            DirectGPUMod.log("Sending JPEG/PNG/IMAGE to display (local:" + displayId + " global:" + globalId + ")");
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, imageData, x, y, w, h, ackToken);

            // ── 2. Also decode on the server so the display has correct pixels ────
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display != null) {
                try {
                    Map<String, Object> result = DirectGPUImageDecoder.decodeAndScaleImage(imageData, w, h);
                    byte[] pixels = (byte[]) result.get("pixels");
                    display.drawPixelBuffer(pixels, x, y, w, h);
                    display.markDirty();
                    display.flushUpdates(true);
                    DirectGPUMod.log(format.toUpperCase() + " decoded and rendered on server + sent to clients");
                } catch (Exception e) {
                    // Non-fatal: clients will render it themselves
                    DirectGPUMod.error("Server-side image decode failed: " + e.getMessage());
                }
            }
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load image: " + e.getMessage());
        }
    }

    /**
     * loadImageFullscreen(displayId, base64Image)
     *
     * Convenience wrapper — stretches the image to fill the entire display.
     */
    @LuaFunction
    public final void loadImageFullscreen(int displayId, String base64Image) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display not found");
        }
        this.loadImageRegionBytes(displayId, base64Image, 0, 0,
                display.getPixelWidth(), display.getPixelHeight());
    }

    @LuaFunction
    public final Map<String, Object> decodeImage(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            return DirectGPUImageDecoder.decodeImage(imageData);
        } catch (Exception e) {
            DirectGPUMod.error("decodeImage error: " + e.getMessage());
            throw new LuaException("Failed to decode image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> decodeAndScaleImage(String base64ImageData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            return DirectGPUImageDecoder.decodeAndScaleImage(imageData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleImage error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getImageDimensions(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            return DirectGPUImageDecoder.getImageDimensions(imageData);
        } catch (Exception e) {
            throw new LuaException("Failed to get image dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final String detectImageFormat(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            return DirectGPUImageDecoder.detectFormat(imageData);
        } catch (Exception e) {
            throw new LuaException("Failed to detect image format: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> compressWithDict(String base64Data) throws LuaException {
        try {
            byte[] data = java.util.Base64.getDecoder().decode(base64Data);
            return DirectGPUDictionary.compressWithDict(data);
        } catch (Exception e) {
            throw new LuaException("Failed to compress with dictionary: " + e.getMessage());
        }
    }

    @LuaFunction
    public final String decompressFromDict(Map<?, ?> hashMap) throws LuaException {
        try {
            long[] hashes = new long[hashMap.size()];
            for (int i = 0; i < hashes.length; i++) {
                Long value = (Long) hashMap.get(i + 1);
                hashes[i] = value != null ? value : 0;
            }
            byte[] result = DirectGPUDictionary.decompressFromDict(hashes);
            return java.util.Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            throw new LuaException("Failed to decompress from dictionary: " + e.getMessage());
        }
    }

    @LuaFunction
    public final boolean hasChunk(long hash) {
        return DirectGPUDictionary.hasChunk(hash);
    }

    @LuaFunction
    public final String getChunk(long hash) throws LuaException {
        byte[] chunk = DirectGPUDictionary.getChunk(hash);
        if (chunk == null) {
            throw new LuaException("Chunk not found: " + hash);
        }
        return java.util.Base64.getEncoder().encodeToString(chunk);
    }

    @LuaFunction
    public final Map<String, Object> getDictionaryStats() {
        return DirectGPUDictionary.getStats();
    }

    @LuaFunction
    public final void clearDictionary() {
        DirectGPUDictionary.clear();
    }

    @LuaFunction
    public final Map<String, Object> pollEvent(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        Map<String, Object> event = display.pollMouseEvent();
        return event != null ? event : null;
    }

    @LuaFunction
    public final boolean hasEvents(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        return display.hasMouseEvents();
    }

    @LuaFunction
    public final void clearEvents(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        display.clearMouseEvents();
    }

    // ===== 3D CAMERA METHODS =====

    @LuaFunction
    public final Map<String, Object> setupCamera(int displayId, double fov, double near, double far)
        throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            return DirectGPU3DRenderer.setupCamera(globalDisplayId, fov, near, far);
        } catch (Exception e) {
            throw new LuaException("Failed to setup camera: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setCameraPosition(int displayId, double x, double y, double z) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.setCameraPosition(globalDisplayId, x, y, z);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera position: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setCameraRotation(int displayId, double pitch, double yaw, double roll) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.setCameraRotation(globalDisplayId, pitch, yaw, roll);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera rotation: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void lookAt(int displayId, double targetX, double targetY, double targetZ) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.lookAt(globalDisplayId, targetX, targetY, targetZ);
        } catch (Exception e) {
            throw new LuaException("Failed to set lookAt: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getCameraInfo(int displayId) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            return DirectGPU3DRenderer.getCameraInfo(globalDisplayId);
        } catch (Exception e) {
            throw new LuaException("Failed to get camera info: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clearZBuffer(int displayId) throws LuaException {
        int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalDisplayId == -1) {
            throw new LuaException("Display " + displayId + " not found");
        }
        DirectGPU3DRenderer.clearZBuffer(globalDisplayId);
    }

    // ===== 3D CUBE DRAWING =====

    @LuaFunction
    public final void drawCube(int displayId, double x, double y, double z, double size, double rotX, double rotY, 
        double rotZ, int r, int g, int b) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.drawCube(globalDisplayId, x, y, z, size, rotX, rotY, rotZ, r, g, b);
        } catch (Exception e) {
            throw new LuaException("Failed to draw cube: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void drawSphere(int displayId, double x, double y, double z, double radius, int segments, int r, int g, int b, Object textureNameObj) throws LuaException {
        try {
            String textureName = textureNameObj instanceof String ? (String) textureNameObj : null;
            DirectGPU3DRenderer.drawSphere(getGlobalDisplayId(displayId), x, y, z, radius, segments, r, g, b, textureName);
        } catch (Exception e) {
            throw new LuaException("Failed to draw sphere: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void drawPyramid(int displayId, double x, double y, double z, double size, double rotX, double rotY, double rotZ,
        int r, int g, int b) throws LuaException {
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.drawPyramid(globalDisplayId, x, y, z, size, rotX, rotY, rotZ, r, g, b);
        } catch (Exception e) {
            throw new LuaException("Failed to draw pyramid: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clear3D(int displayId) throws LuaException {
        int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalDisplayId == -1) {
            throw new LuaException("Display " + displayId + " not found");
        }
        DirectGPU3DRenderer.clear3D(globalDisplayId);
    }

    // ===== 3D MODEL METHODS =====

    @LuaFunction
    public final int load3DModel(String objData) throws LuaException {
        try {
            return DirectGPU3DRenderer.loadModel(objData);
        } catch (Exception e) {
            throw new LuaException("Failed to load 3D model: " + e.getMessage());
        }
    }

    @LuaFunction
    public final int load3DModelFromBytes(String base64ObjData) throws LuaException {
        try {
            byte[] objData = java.util.Base64.getDecoder().decode(base64ObjData);
            String objString = new String(objData, "UTF-8");
            return DirectGPU3DRenderer.loadModel(objString);
        } catch (Exception e) {
            throw new LuaException("Failed to load 3D model: " + e.getMessage());
        }
    }

    private static class QuaternionArgs {
        final boolean present;
        final double x, y, z, w;

        QuaternionArgs(boolean present, double x, double y, double z, double w) {
            this.present = present;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        static QuaternionArgs absent() {
            return new QuaternionArgs(false, 0, 0, 0, 1);
        }
    }

    private static QuaternionArgs parseOptionalQuaternion(IArguments args, int startIndex, String methodName)
        throws LuaException {
        int extra = args.count() - startIndex;
        if (extra <= 0) {
            return QuaternionArgs.absent();
        }

        if (extra == 1) {
            Object value = args.get(startIndex);
            if (value instanceof Map<?, ?> table) {
                return parseQuaternionTable(table, methodName);
            }
            throw new LuaException(methodName + ": optional quaternion must be qx, qy, qz, qw or a quaternion table");
        }

        if (extra == 4) {
            return makeQuaternionArgs(
                args.getDouble(startIndex),
                args.getDouble(startIndex + 1),
                args.getDouble(startIndex + 2),
                args.getDouble(startIndex + 3),
                methodName
            );
        }

        throw new LuaException(methodName + ": expected no quaternion, a single quaternion table, or four quaternion components qx, qy, qz, qw");
    }

    private static QuaternionArgs parseQuaternionTable(Map<?, ?> table, String methodName) throws LuaException {
        Object vectorValue = getField(table, "v", "vector", "imaginary");

        Double x, y, z;
        if (vectorValue instanceof Map<?, ?> vectorTable) {
            x = getNumberField(vectorTable, 1, "x", "qx");
            y = getNumberField(vectorTable, 2, "y", "qy");
            z = getNumberField(vectorTable, 3, "z", "qz");
        } else {
            x = getNumberField(table, 1, "x", "qx");
            y = getNumberField(table, 2, "y", "qy");
            z = getNumberField(table, 3, "z", "qz");
        }

        Double w = getNumberField(table, 4, "w", "qw", "a", "real");
        if (x == null || y == null || z == null || w == null) {
            throw new LuaException(methodName + ": quaternion table must be either {x,y,z,w} or Advanced Math style {v={x,y,z}, a=w}");
        }
        return makeQuaternionArgs(x, y, z, w, methodName);
    }

    private static QuaternionArgs makeQuaternionArgs(double x, double y, double z, double w, String methodName)
        throws LuaException {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(w)) {
            throw new LuaException(methodName + ": quaternion components must be finite numbers");
        }
        double lengthSquared = x * x + y * y + z * z + w * w;
        if (lengthSquared < 1.0e-18) {
            throw new LuaException(methodName + ": quaternion must not be zero-length");
        }
        return new QuaternionArgs(true, x, y, z, w);
    }

    private static Object getField(Map<?, ?> table, String... names) {
        for (String name : names) {
            if (table.containsKey(name)) {
                return table.get(name);
            }
        }
        return null;
    }

    private static Double getNumberField(Map<?, ?> table, int numericIndex, String... names) {
        for (String name : names) {
            Object value = table.get(name);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        }

        for (Map.Entry<?, ?> entry : table.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof Number numberKey && Math.abs(numberKey.doubleValue() - numericIndex) < 1.0e-9) {
                Object value = entry.getValue();
                if (value instanceof Number numberValue) {
                    return numberValue.doubleValue();
                }
            }
        }

        return null;
    }

    @LuaFunction
    public final void draw3DModel(IArguments args) throws LuaException {
        String methodName = "draw3DModel";
        if (args.count() < 12) {
            throw new LuaException(methodName + ": expected at least 12 arguments");
        }

        int displayId = args.getInt(0);
        int modelId = args.getInt(1);
        double x = args.getDouble(2);
        double y = args.getDouble(3);
        double z = args.getDouble(4);
        double rotX = args.getDouble(5);
        double rotY = args.getDouble(6);
        double rotZ = args.getDouble(7);
        double scale = args.getDouble(8);
        int r = args.getInt(9);
        int g = args.getInt(10);
        int b = args.getInt(11);

        QuaternionArgs quaternion = parseOptionalQuaternion(args, 12, methodName);

        try {
            if (quaternion.present) {
                DirectGPU3DRenderer.drawModel(
                    getGlobalDisplayId(displayId),
                    modelId,
                    x, y, z,
                    rotX, rotY, rotZ,
                    scale,
                    r, g, b,
                    quaternion.x, quaternion.y, quaternion.z, quaternion.w
                );
            } else {
                DirectGPU3DRenderer.drawModel(
                    getGlobalDisplayId(displayId),
                    modelId,
                    x, y, z,
                    rotX, rotY, rotZ,
                    scale,
                    r, g, b
                );
            }
        } catch (Exception e) {
            throw new LuaException("Failed to draw 3D model: " + e.getMessage());
        }
    }

    @LuaFunction
    public final boolean unload3DModel(int modelId) {
        return DirectGPU3DRenderer.unloadModel(modelId);
    }

    @LuaFunction
    public final Map<String, Object> get3DModelInfo(int modelId) throws LuaException {
        Map<String, Object> info = DirectGPU3DRenderer.getModelInfo(modelId);
        if (info == null) {
            throw new LuaException("Model " + modelId + " not found");
        }
        return info;
    }

    @LuaFunction
    public final void clearAll3DModels() {
        DirectGPU3DRenderer.clearAllModels();
    }

}
