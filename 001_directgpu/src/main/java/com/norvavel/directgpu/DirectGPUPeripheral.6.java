package com.norvavel.directgpu;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlock;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class DirectGPUPeripheral implements IDynamicPeripheral {
    
    private final BlockPos pos;
    private final Level world;
    private MonitorInfo lastDetectedMonitorInfo = null;
    
    private static class QuaternionArgs {
        final boolean present;
        final double x;
        final double y;
        final double z;
        final double w;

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


    @LuaFunction
    public final int autoDetectAndCreateDisplay(IArguments args) throws LuaException {
        try {
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            int resolutionMultiplier = args.count() > (hasName ? 1 : 0) ? args.getInt(hasName ? 1 : 0) : 1;
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("resolutionMultiplier must be 1-4");
            }
            MonitorInfo previousInfo = lastDetectedMonitorInfo;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            return createOrReuseAutoDisplay(previousInfo, detectedInfo, resolutionMultiplier);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create display: " + e.getMessage());
        }
    }
    
    /**
     * Auto-detect connected monitors and create a display with custom scale
     * Usage: display = gpu.autoDetectAndCreateDisplayScaled(0.5)
     */
    @LuaFunction
    public final int autoDetectAndCreateDisplayScaled(IArguments args) throws LuaException {
        try {
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            double scale = args.count() > (hasName ? 1 : 0) ? args.getDouble(hasName ? 1 : 0) : 1.0;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            return createDisplayWithScaleInternal(detectedInfo.x, detectedInfo.y, detectedInfo.z, detectedInfo.facing, detectedInfo.width, detectedInfo.height, scale, detectedInfo.networkReachable);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create scaled failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create scaled display: " + e.getMessage());
        }
    }
    
    /**
     * Auto-detect monitors and create display with resolution multiplier
     * Usage: display = gpu.autoDetectAndCreateDisplayWithResolution(2)
     */
    @LuaFunction
    public final int autoDetectAndCreateDisplayWithResolution(IArguments args) throws LuaException {
        try {
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            int resolutionMultiplier = args.count() > (hasName ? 1 : 0) ? args.getInt(hasName ? 1 : 0) : 1;
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("resolutionMultiplier must be 1-4");
            }
            MonitorInfo previousInfo = lastDetectedMonitorInfo;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            DirectGPUMod.log("Auto-creating display with " + resolutionMultiplier + "x resolution multiplier");
            return createOrReuseAutoDisplay(previousInfo, detectedInfo, resolutionMultiplier);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create display: " + e.getMessage());
        }
    }
    
    /**
     * Detect connected monitor size from CC:Tweaked monitors
     * Searches for adjacent monitor blocks and returns their combined bounds
     */
    private MonitorInfo detectMonitorSize(BlockPos start) {
        DirectGPUMod.log("=== CC:TWEAKED MONITOR ORIENTATION DETECTION ===");
        DirectGPUMod.log("Starting from: " + start);

        BlockEntity startEntity = world.getBlockEntity(start);
        Direction front = Direction.NORTH;
        Direction right = Direction.WEST;
        Direction down = Direction.UP;
        int width = 1;
        int height = 1;
        int xIndex = 0;
        int yIndex = 0;

        try {
            if (startEntity instanceof MonitorBlockEntity monitor) {
                front = monitor.getFront();
                right = monitor.getRight();
                down = monitor.getDown();
                width = Math.max(1, Math.min(16, monitor.getWidth()));
                height = Math.max(1, Math.min(16, monitor.getHeight()));
                xIndex = monitor.getXIndex();
                yIndex = monitor.getYIndex();
            } else {
                BlockState state = world.getBlockState(start);
                if (state.hasProperty(MonitorBlock.FACING) && state.hasProperty(MonitorBlock.ORIENTATION)) {
                    Direction direction = state.getValue(MonitorBlock.FACING);
                    Direction orientation = state.getValue(MonitorBlock.ORIENTATION);
                    front = orientation == Direction.NORTH ? direction : orientation;
                    right = direction.getCounterClockWise();
                    down = orientation == Direction.NORTH ? Direction.UP : orientation == Direction.DOWN ? direction : direction.getOpposite();
                } else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    Direction direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    front = direction;
                    right = direction.getCounterClockWise();
                    down = Direction.UP;
                }
            }
        } catch (Exception e) {
            DirectGPUMod.warn("Could not read CC monitor orientation directly, falling back to legacy wall facing: " + e.getMessage());
            try {
                BlockState state = world.getBlockState(start);
                if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    Direction direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    front = direction;
                    right = direction.getCounterClockWise();
                    down = Direction.UP;
                }
            } catch (Exception ignored) {}
        }

        MonitorBounds bounds = scanMonitorBounds(start, front, right, down);
        BlockPos origin = start.relative(right, -xIndex).relative(down, -yIndex);
        if (bounds != null) {
            origin = startEntity instanceof MonitorBlockEntity ? origin : bounds.origin;
            width = Math.max(1, Math.min(16, bounds.width));
            height = Math.max(1, Math.min(16, bounds.height));
        } else if (width <= 1 && height <= 1) {
            int scanWidth = 0;
            while (scanWidth < 16 && isCompatibleMonitorBlock(origin.relative(right, scanWidth), front, right, down)) {
                scanWidth++;
            }
            int scanHeight = 0;
            while (scanHeight < 16 && isCompatibleMonitorBlock(origin.relative(down, scanHeight), front, right, down)) {
                scanHeight++;
            }
            width = Math.max(1, scanWidth);
            height = Math.max(1, scanHeight);
        }

        String facingStr = DirectGPUFacing.cc(front, right, down);
        DirectGPUMod.log("CC monitor origin: " + origin + " | size=" + width + "x" + height + " | front=" + front.getName() + " | right=" + right.getName() + " | down=" + down.getName() + " | facing=" + facingStr);
        DirectGPUMod.log("=== DETECTION COMPLETE ===");

        return new MonitorInfo(origin.getX(), origin.getY(), origin.getZ(), width, height, facingStr);
    }

    private MonitorBounds scanMonitorBounds(BlockPos start, Direction front, Direction right, Direction down) {
        try {
            ArrayDeque<MonitorScanNode> queue = new ArrayDeque<>();
            Set<BlockPos> seen = new HashSet<>();
            Map<BlockPos, MonitorScanNode> nodes = new HashMap<>();

            queue.add(new MonitorScanNode(start, 0, 0));
            seen.add(start);

            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int count = 0;
            while (!queue.isEmpty() && count < 256) {
                MonitorScanNode node = queue.removeFirst();
                if (!isCompatibleMonitorBlock(node.pos, front, right, down)) {
                    continue;
                }

                nodes.put(node.pos, node);
                count++;
                minX = Math.min(minX, node.x);
                maxX = Math.max(maxX, node.x);
                minY = Math.min(minY, node.y);
                maxY = Math.max(maxY, node.y);

                MonitorScanNode[] next = new MonitorScanNode[] {
                    new MonitorScanNode(node.pos.relative(right), node.x + 1, node.y),
                    new MonitorScanNode(node.pos.relative(right.getOpposite()), node.x - 1, node.y),
                    new MonitorScanNode(node.pos.relative(down), node.x, node.y + 1),
                    new MonitorScanNode(node.pos.relative(down.getOpposite()), node.x, node.y - 1)
                };
                for (MonitorScanNode n : next) {
                    if (Math.abs(n.x) <= 16 && Math.abs(n.y) <= 16 && seen.add(n.pos)) {
                        queue.add(n);
                    }
                }
            }

            if (nodes.isEmpty()) {
                return null;
            }

            int width = maxX - minX + 1;
            int height = maxY - minY + 1;
            if (width <= 0 || height <= 0 || width > 16 || height > 16) {
                return null;
            }

            if (nodes.size() != width * height) {
                return null;
            }

            BlockPos origin = start.relative(right, minX).relative(down, minY);
            return new MonitorBounds(origin, width, height);
        } catch (Exception e) {
            DirectGPUMod.warn("Monitor bounds scan failed: " + e.getMessage());
            return null;
        }
    }

    private static class MonitorScanNode {
        final BlockPos pos;
        final int x;
        final int y;

        MonitorScanNode(BlockPos pos, int x, int y) {
            this.pos = pos;
            this.x = x;
            this.y = y;
        }
    }

    private static class MonitorBounds {
        final BlockPos origin;
        final int width;
        final int height;

        MonitorBounds(BlockPos origin, int width, int height) {
            this.origin = origin;
            this.width = width;
            this.height = height;
        }
    }
    
    /**
     * Check if a monitor block belongs to the same CC:Tweaked multi-block surface.
     */
    private boolean isCompatibleMonitorBlock(BlockPos checkPos, Direction front, Direction right, Direction down) {
        if (!isMonitorBlock(checkPos)) {
            return false;
        }

        try {
            BlockEntity entity = world.getBlockEntity(checkPos);
            if (entity instanceof MonitorBlockEntity monitor) {
                return monitor.getFront() == front && monitor.getRight() == right && monitor.getDown() == down;
            }

            BlockState state = world.getBlockState(checkPos);
            if (!state.hasProperty(MonitorBlock.FACING) || !state.hasProperty(MonitorBlock.ORIENTATION)) {
                return true;
            }

            Direction direction = state.getValue(MonitorBlock.FACING);
            Direction orientation = state.getValue(MonitorBlock.ORIENTATION);
            Direction otherFront = orientation == Direction.NORTH ? direction : orientation;
            Direction otherRight = direction.getCounterClockWise();
            Direction otherDown = orientation == Direction.NORTH ? Direction.UP : orientation == Direction.DOWN ? direction : direction.getOpposite();
            return otherFront == front && otherRight == right && otherDown == down;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Check if block at position is a CC:Tweaked monitor
     */
    private boolean isMonitorBlock(BlockPos pos) {
        try {
            BlockState state = world.getBlockState(pos);
            String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            boolean isMonitor = name.contains("monitor") && (name.contains("computercraft") || name.contains("cc:"));
            return isMonitor;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Data class for monitor information
     */
    private static class MonitorInfo {
        final int x, y, z;
        final int width, height;
        final String facing;
        final String peripheralName;
        final boolean networkReachable;
        
        MonitorInfo(int x, int y, int z, int w, int h, String f) {
            this(x, y, z, w, h, f, null);
        }

        MonitorInfo(int x, int y, int z, int w, int h, String f, String peripheralName) {
            this(x, y, z, w, h, f, peripheralName, false);
        }

        MonitorInfo(int x, int y, int z, int w, int h, String f, String peripheralName, boolean networkReachable) {
            this.x = x; this.y = y; this.z = z;
            this.width = w; this.height = h;
            this.facing = f;
            this.peripheralName = peripheralName;
            this.networkReachable = networkReachable;
        }
    }
    

    
    // ===== Texture Management Methods =====
    
    /**
     * Load texture from raw pixel data
     * @param width Texture width in pixels
     * @param height Texture height in pixels
     * @param base64PixelData Base64-encoded RGB pixel data (3 bytes per pixel)
     * @return Texture ID
     */
    @LuaFunction
    public final int loadTexture(int width, int height, String base64PixelData) throws LuaException {
        try {
            byte[] pixelData = Base64.getDecoder().decode(base64PixelData);
            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (Exception e) {
            throw new LuaException("Failed to load texture: " + e.getMessage());
        }
    }
    
    /**
     * Load texture from table with 'width', 'height' and 'pixels' keys
     * @param imageData Table containing 'width', 'height' and a byte array 'pixels'
     * @return Texture ID
     */
    @LuaFunction
    public final int loadTextureFromImage(Map<?, ?> imageData) throws LuaException {
        try {
            Object widthObj = imageData.get("width");
            Object heightObj = imageData.get("height");
            Object pixelsObj = imageData.get("pixels");
            
            if (widthObj == null || heightObj == null || pixelsObj == null) {
                throw new LuaException("Image data must contain 'width', 'height', and 'pixels'");
            }
            
            int width = ((Number) widthObj).intValue();
            int height = ((Number) heightObj).intValue();
            
            if (!(pixelsObj instanceof byte[] pixelData)) {
                throw new LuaException("Pixels must be byte array");
            }
            
            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load texture from image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final int loadTextureImage(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = Base64.getDecoder().decode(base64ImageData);
            BufferedImage image;
            try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData))) {
                if (input == null) {
                    throw new LuaException("Unsupported image data");
                }
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) {
                    throw new LuaException("Unsupported image data");
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(input, true, true);
                    rgbByteCount(reader.getWidth(0), reader.getHeight(0));
                    image = reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
            if (image == null) {
                throw new LuaException("Unsupported image data");
            }

            int width = image.getWidth();
            int height = image.getHeight();
            byte[] pixelData = new byte[rgbByteCount(width, height)];
            int out = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    pixelData[out++] = (byte) ((argb >> 16) & 0xFF);
                    pixelData[out++] = (byte) ((argb >> 8) & 0xFF);
                    pixelData[out++] = (byte) (argb & 0xFF);
                }
            }

            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load texture image: " + e.getMessage());
        }
    }

    private static int rgbByteCount(int width, int height) throws LuaException {
        if (width <= 0 || height <= 0) {
            throw new LuaException("Invalid image dimensions: " + width + "x" + height);
        }
        try {
            return Math.multiplyExact(Math.multiplyExact(width, height), 3);
        } catch (ArithmeticException e) {
            throw new LuaException("Image dimensions too large: " + width + "x" + height);
        }
    }

    /**
     * Alias for loadTextureImage.
     */
    @LuaFunction
    public final int loadTextureImageBytes(String base64ImageData) throws LuaException {
        return loadTextureImage(base64ImageData);
    }

    @LuaFunction
    public final int loadJPGTexture(String base64ImageData) throws LuaException {
        return loadTextureImage(base64ImageData);
    }

    @LuaFunction
    public final int loadPNGTexture(String base64ImageData) throws LuaException {
        return loadTextureImage(base64ImageData);
    }
    
    /**
     * Unload texture from GPU memory
     * @param textureId Texture ID
     * @return true if texture was unloaded
     */
    @LuaFunction
    public final boolean unloadTexture(int textureId) {
        return DirectGPU3DRenderer.unloadTexture(textureId);
    }
    
    /**
     * Get texture information
     * @param textureId Texture ID
     * @return Table with texture information
     */
    @LuaFunction
    public final Map<String, Object> getTextureInfo(int textureId) throws LuaException {
        Map<String, Object> info = DirectGPU3DRenderer.getTextureInfo(textureId);
        if (info == null) {
            throw new LuaException("Texture " + textureId + " not found");
        }
        return info;
    }
    
    // ===== Lighting Methods =====
    
    /**
     * Add a directional light to the scene
     * Simulates light from a distant source (like the sun)
     * @param displayId Display ID
     * @param dirX Direction X
     * @param dirY Direction Y
     * @param dirZ Direction Z
     * @param r Red color (0-255)
     * @param g Green color (0-255)
     * @param b Blue color (0-255)
     * @param intensity Light intensity
     */
    @LuaFunction
    public final void addDirectionalLight(int displayId, double dirX, double dirY, double dirZ,
                                          int r, int g, int b, double intensity) throws LuaException {
        try {
            DirectGPU3DRenderer.addDirectionalLight(getGlobalDisplayId(displayId), dirX, dirY, dirZ, r, g, b, intensity);
        } catch (Exception e) {
            throw new LuaException("Failed to add light: " + e.getMessage());
        }
    }
    
    /**
     * Clear all lights from the scene
     * @param displayId Display ID
     */
    @LuaFunction
    public final void clearLights(int displayId) throws LuaException {
        DirectGPU3DRenderer.clearLights(getGlobalDisplayId(displayId));
    }
    
    // ===== Advanced 3D Methods =====
    
    /**
     * Draw a textured 3D model at specified position with rotation and scale.
     * Arguments: displayId, modelId, x, y, z, rotX, rotY, rotZ, scale, textureId,
     * optionally followed by a rotation quaternion.
     */
    @LuaFunction
    public final void draw3DModelTextured(IArguments args) throws LuaException {
        String methodName = "draw3DModelTextured";
        if (args.count() < 10) {
            throw new LuaException(methodName + ": expected at least 10 arguments");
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
        int textureId = args.getInt(9);
        QuaternionArgs quaternion = parseOptionalQuaternion(args, 10, methodName);

        try {
            if (quaternion.present) {
                DirectGPU3DRenderer.drawModelTextured(getGlobalDisplayId(displayId), modelId,
                    x, y, z, rotX, rotY, rotZ, scale, textureId,
                    quaternion.x, quaternion.y, quaternion.z, quaternion.w);
            } else {
                DirectGPU3DRenderer.drawModelTextured(getGlobalDisplayId(displayId), modelId,
                    x, y, z, rotX, rotY, rotZ, scale, textureId);
            }
        } catch (Exception e) {
            throw new LuaException("Failed to draw textured model: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final void drawBezierCurve(int displayId, Object pointsObj, int r, int g, int b, Object segmentsObj)
            throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");

            List<Object> points = new ArrayList<>();
            if (pointsObj instanceof Map<?, ?> pointsMap) {
                for (int i = 1; i <= pointsMap.size(); i++) {
                    Object val = pointsMap.get((double) i);
                    if (val == null) val = pointsMap.get(i);
                    if (val != null) points.add(val);
                }
            }

            int segments = 50;
            if (segmentsObj != null) segments = ((Number) segmentsObj).intValue();

            DirectGPUVectorRenderer.drawBezierCurve(display, points, r, g, b, segments);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw bezier curve: " + e.getMessage());
        }
    }
    
    /**
     * Draw an SVG path on a display
     * @param displayId Display ID
     * @param pathData SVG path data string (e.g., "M 10 10 L 50 50 Z")
     * @param x Offset X
     * @param y Offset Y
     * @param scale Scale factor
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    @LuaFunction
    public final void drawSVGPath(int displayId, String pathData, int x, int y, double scale,
                                  int r, int g, int b) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            DirectGPUVectorRenderer.drawSVGPath(display, pathData, x, y, scale, r, g, b);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw SVG path: " + e.getMessage());
        }
    }
    
    /**
     * Draw a rounded rectangle
     * @param displayId Display ID
     * @param x X position
     * @param y Y position
     * @param w Width
     * @param h Height
     * @param radius Corner radius
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, fill the rectangle
     */
    @LuaFunction
    public final void drawRoundedRect(int displayId, int x, int y, int w, int h, int radius,
                                      int r, int g, int b, boolean filled) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            DirectGPUVectorRenderer.drawRoundedRect(display, x, y, w, h, radius, r, g, b, filled);
        } catch (Exception e) {
            throw new LuaException("Failed to draw rounded rectangle: " + e.getMessage());
        }
    }
    
    /**
     * Draw a star shape
     * @param displayId Display ID
     * @param cx Center X
     * @param cy Center Y
     * @param points Number of points
     * @param outerRadius Outer radius
     * @param innerRadius Inner radius
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, fill the star
     */
    @LuaFunction
    public final void drawStar(int displayId, int cx, int cy, int points, int outerRadius, int innerRadius,
                               int r, int g, int b, boolean filled) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            DirectGPUVectorRenderer.drawStar(display, cx, cy, points, outerRadius, innerRadius, r, g, b, filled);
        } catch (Exception e) {
            throw new LuaException("Failed to draw star: " + e.getMessage());
        }
    }
    
    /**
     * Set camera target (point to look at)
     * @param displayId Display ID
     * @param x Target X
     * @param y Target Y
     * @param z Target Z
     */
    @LuaFunction
    public final void setCameraTarget(int displayId, double x, double y, double z) throws LuaException {
        try {
            DirectGPU3DRenderer.setCameraTarget(getGlobalDisplayId(displayId), x, y, z);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera target: " + e.getMessage());
        }
    }
    
    /**
     * Add ambient light to the scene
     * @param displayId Display ID
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param intensity Intensity
     */
    @LuaFunction
    public final void addAmbientLight(int displayId, int r, int g, int b, double intensity) throws LuaException {
        try {
            DirectGPU3DRenderer.addAmbientLight(getGlobalDisplayId(displayId), r, g, b, intensity);
        } catch (Exception e) {
            throw new LuaException("Failed to add ambient light: " + e.getMessage());
        }
    }
    
    /**
     * Enable or disable backface culling
     * @param displayId Display ID
     * @param enabled If true, cull back faces
     */
    @LuaFunction
    public final void setBackfaceCulling(int displayId, boolean enabled) throws LuaException {
        try {
            DirectGPU3DRenderer.setBackfaceCulling(getGlobalDisplayId(displayId), enabled);
        } catch (Exception e) {
            throw new LuaException("Failed to set backface culling: " + e.getMessage());
        }
    }

}
