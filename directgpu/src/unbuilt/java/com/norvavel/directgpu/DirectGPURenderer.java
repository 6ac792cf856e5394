/*
 * Draws client-side display screens as textured quads in the world and keeps per-display upload
 * timing in static maps keyed by display id. tick runs once per client tick: it passes queued
 * frames on through LoadJPEGPacket, advances moving displays, deletes textures queued by
 * queueTextureCleanup, reports render timing every 10 seconds and advances the update slice.
 * render takes a snapshot of every display from DirectGPUClientManager on the render thread and
 * calls renderDisplay for each. renderDisplay picks or uploads the texture through the PBO or
 * legacy path, projects the display centre through MovingWorldTransformHelper, culls past 64
 * blocks and emits one quad. render does nothing until init has run.
 */
package com.norvavel.directgpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.norvavel.directgpu.network.LoadJPEGPacket;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * All state is static, so one renderer serves every display; render and the legacy texture helpers
 * check for the render thread before touching GL.
 */
public class DirectGPURenderer {
    /**
     * Set only by init and never reset; render returns immediately while it is false.
     */
    private static boolean initialized = false;
    /**
     * A concurrent queue lets queueTextureCleanup be called from any thread, while the GL
     * deletions happen only when tick drains it.
     */
    private static final Queue<Integer> textureCleanupQueue = new ConcurrentLinkedQueue<>();
    /**
     * Time in milliseconds of the last legacy texture create or update per display id, compared
     * against MIN_RENDER_INTERVAL_MS so a legacy display uploads at most once per 16 ms.
     */
    private static final Map<Integer, Long> lastRenderTime = new ConcurrentHashMap<>();
    private static final long MIN_RENDER_INTERVAL_MS = 16;
    private static final Map<Integer, Integer> frameSkipCounter = new ConcurrentHashMap<>();
    private static final int MAX_SKIPS_BEFORE_RENDER = 2;
    private static int frameCount = 0;
    /**
     * Time of the previous render call; a gap of more than a second between calls clears
     * pendingFrameUpdates.
     */
    private static long lastGlobalRenderTime = System.currentTimeMillis();
    /**
     * Taken off every side of the drawn quad, so a 2 by 1 display draws a 1.76 by 0.76 quad.
     */
    private static final float BEZEL_INSET = 0.12f;
    private static int skippedUpdates = 0;
    private static long lastStatsLog = System.currentTimeMillis();
    /**
     * Render timing for the current 10 second window, added to by render and reported and reset by
     * tick.
     */
    private static long totalRenderTime = 0;
    private static int renderFrameCount = 0;
    private static long maxRenderTime = 0;
    /**
     * Menu state seen by the previous tick, used to detect the moment the player leaves a menu.
     */
    private static boolean wasInMenu = false;
    private static final Map<Integer, Integer> pendingFrameUpdates = new ConcurrentHashMap<>();
    private static final int MAX_PENDING_UPDATES = 3;
    /**
     * Refreshed on every tick outside a menu; after more than 60 seconds spent continuously in a
     * menu the per-display maps are cleared once, and idleCleanupPerformed blocks a repeat until
     * the player leaves the menu.
     */
    private static long lastActivityTime = System.currentTimeMillis();
    private static final long IDLE_CLEANUP_THRESHOLD = 60000;
    private static boolean idleCleanupPerformed = false;
    /**
     * Cycles 0, 1, 2, advancing once per tick; render uses it to choose which third of the
     * displays may upload a legacy texture.
     */
    private static int updateSliceIndex = 0;
    private static final int UPDATE_SLICES = 3;

    /**
     * Safe to call repeatedly; only the first call logs and sets the flag.
     */
    public static void init() {
        if (initialized) return;
        DirectGPUMod.log("DirectGPU Renderer initialized with PBO-delegated rendering");
        initialized = true;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // A paused game and any open screen both count as being in a menu.
        boolean inMenu = mc.isPaused() || mc.screen != null;
        long now = System.currentTimeMillis();
        if (!inMenu) {
            lastActivityTime = now;
            idleCleanupPerformed = false;
        }
        // Example: with lastActivityTime at 0 and now at 60001 ms, idleTime is 60001, which is
        // above 60000, so the cleanup runs once and is not repeated while the menu stays open.
        if (inMenu && !idleCleanupPerformed) {
            long idleTime = now - lastActivityTime;
            if (idleTime > IDLE_CLEANUP_THRESHOLD) {
                DirectGPUMod.log("Performing idle cleanup after " + (idleTime / 1000) + "s in menu");
                pendingFrameUpdates.clear();
                frameSkipCounter.clear();
                idleCleanupPerformed = true;
            }
        }
        // Runs only on the tick where the menu state changes from open to closed.
        if (wasInMenu && !inMenu) {
            DirectGPUMod.log("Exited menu - clearing pending frame updates");
            pendingFrameUpdates.clear();
        }
        wasInMenu = inMenu;
        // Queued incoming frames are passed on every tick, before moving displays are advanced and
        // textures are deleted.
        LoadJPEGPacket.processQueuedFrames();
        for (Integer displayId : DirectGPUClientManager.getAllDisplayIds()) {
            com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            // Only displays that report movement are advanced; missing ids are skipped.
            if (display != null && display.isMoving()) {
                display.updateMovement();
            }
        }
        Integer textureToClean;
        // Drains the whole queue; a failed deletion is logged and does not stop the remaining
        // ones.
        while ((textureToClean = textureCleanupQueue.poll()) != null) {
            try {
                deleteTextureLegacy(textureToClean);
            } catch (Exception e) {
                DirectGPUMod.error("Error during texture cleanup: " + e.getMessage());
            }
        }
        // Example: 600 ms spread over 100 frames gives an average of 6 ms, which is above 5 and
        // triggers the warning; an average of 3 with a max of 10 logs nothing. Integer division
        // truncates the average.
        if (now - lastStatsLog > 10000) {
            if (skippedUpdates > 0) {
                DirectGPUMod.log("Performance: Skipped " + skippedUpdates + " texture updates in last 10s");
            }
            if (renderFrameCount > 0) {
                long avgRenderTime = totalRenderTime / renderFrameCount;
                if (avgRenderTime > 5 || maxRenderTime > 16) {
                    DirectGPUMod.warn("Render stats: avg=" + avgRenderTime + "ms, max=" + maxRenderTime + "ms");
                }
            }
            skippedUpdates = 0;
            totalRenderTime = 0;
            renderFrameCount = 0;
            maxRenderTime = 0;
            lastStatsLog = now;
        }
        // Advances the slice once per tick, so with three slices each legacy display gets an
        // upload window every third tick.
        updateSliceIndex = (updateSliceIndex + 1) % UPDATE_SLICES;
    }

    /**
     * An id of -1 means there is no texture, so nothing is queued and the per-display map entries
     * are kept; otherwise the GL deletion waits until the next tick.
     */
    public static void queueTextureCleanup(int displayId, int textureId) {
        if (textureId != -1) {
            textureCleanupQueue.offer(textureId);
            lastRenderTime.remove(displayId);
            frameSkipCounter.remove(displayId);
            pendingFrameUpdates.remove(displayId);
        }
    }

    public static void render(PoseStack poseStack, Camera camera) {
        if (!initialized) return;
        long renderStartTime = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        // A call from another thread draws nothing and records no timing.
        if (!RenderSystem.isOnRenderThread()) {
            if (frameCount % 100 == 0) {
                DirectGPUMod.warn("render() called from wrong thread!");
            }
            return;
        }
        long now = System.currentTimeMillis();
        long timeSinceLastRender = now - lastGlobalRenderTime;
        lastGlobalRenderTime = now;
        // After a pause of more than a second between frames, pending updates are dropped.
        if (timeSinceLastRender > 1000) {
            pendingFrameUpdates.clear();
        }
        try {
            // Takes a snapshot of the displays for this frame, skipping ids whose display has
            // already been removed.
            List<com.norvavel.directgpu.render.DirectGPUDisplay> displays = new ArrayList<>();
            for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
                com.norvavel.directgpu.render.DirectGPUDisplay d = DirectGPUClientManager.getDisplay(id);
                if (d != null) displays.add(d);
            }
            // With no displays the frame counter still advances, but no timing is recorded.
            if (displays.isEmpty()) {
                frameCount++;
                return;
            }
            // Legacy displays upload textures only in their slice of frames; PBO displays always may
            int displaysPerSlice = Math.max(1, displays.size() / UPDATE_SLICES + 1);
            // Example: with 7 displays, displaysPerSlice is 7/3+1 = 3, so slices 0, 1 and 2 cover
            // indices 0-2, 3-5 and 6; with 2 displays it is 1 and slice 2 wraps to index 0 through
            // the modulo.
            int startIdx = (updateSliceIndex * displaysPerSlice) % Math.max(1, displays.size());
            int endIdx = Math.min(startIdx + displaysPerSlice, displays.size());
            // Read once per frame and shared by every display so that moving displays interpolate
            // consistently.
            float partialTick = getRenderPartialTick(mc);
            for (int i = 0; i < displays.size(); i++) {
                com.norvavel.directgpu.render.DirectGPUDisplay display = displays.get(i);
                if (display != null) {
                    try {
                        boolean shouldUploadTexture = (i >= startIdx && i < endIdx) ||
                                display instanceof DirectGPUDisplayPBO;
                        renderDisplay(poseStack, camera, display, now, shouldUploadTexture, partialTick);
                    } catch (Exception e) {
                        if (frameCount % 100 == 0) {
                            DirectGPUMod.error("Error rendering display " + display.id + ": " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (frameCount % 100 == 0) {
                DirectGPUMod.error("Error in render loop: " + e.getMessage());
            }
        }
        frameCount++;
        // Measured in whole milliseconds; a slow frame above 8 ms is reported only when it falls
        // on every 60th frame.
        long renderTime = System.currentTimeMillis() - renderStartTime;
        totalRenderTime += renderTime;
        renderFrameCount++;
        maxRenderTime = Math.max(maxRenderTime, renderTime);
        if (renderTime > 8 && frameCount % 60 == 0) {
            DirectGPUMod.warn("Slow render frame: " + renderTime + "ms");
        }
    }

    /**
     * Finds the partial tick through reflection so it works whether Minecraft exposes getTimer or
     * getDeltaTracker. On the returned object each candidate name is tried first with a boolean
     * argument, then with none, and the first numeric result is clamped to 0..1, so 1.3 becomes
     * 1.0. Anything else, including any thrown error, yields 1.0.
     */
    private static float getRenderPartialTick(Minecraft mc) {
        try {
            Object timer;
            try {
                java.lang.reflect.Method m = mc.getClass().getMethod("getTimer");
                m.setAccessible(true);
                timer = m.invoke(mc);
            } catch (NoSuchMethodException ignored) {
                java.lang.reflect.Method m = mc.getClass().getMethod("getDeltaTracker");
                m.setAccessible(true);
                timer = m.invoke(mc);
            }
            // Names are tried in order, so getGameTimeDeltaPartialTick wins over
            // getRealtimeDeltaTicks when both exist.
            for (String name : new String[] { "getGameTimeDeltaPartialTick", "getRealtimeDeltaTicks" }) {
                try {
                    java.lang.reflect.Method m = timer.getClass().getMethod(name, boolean.class);
                    m.setAccessible(true);
                    Object v = m.invoke(timer, true);
                    if (v instanceof Number) {
                        return Math.max(0.0f, Math.min(1.0f, ((Number) v).floatValue()));
                    }
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    java.lang.reflect.Method m = timer.getClass().getMethod(name);
                    m.setAccessible(true);
                    Object v = m.invoke(timer);
                    if (v instanceof Number) {
                        return Math.max(0.0f, Math.min(1.0f, ((Number) v).floatValue()));
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            return 1.0f;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Returns early, drawing nothing, when there is no texture, no centre, an untransformable
     * moving owner or a distance beyond 64 blocks. Otherwise it pushes a pose, draws one quad and
     * an optional terminal overlay, and restores the GL state it changed.
     */
    private static void renderDisplay(PoseStack poseStack, Camera camera,
            com.norvavel.directgpu.render.DirectGPUDisplay display, long currentTime, boolean shouldUploadTexture,
            float partialTick) {
        int textureId = -1;
        // A PBO display that has no texture yet uploads once here so that getGLTextureId returns
        // an id the culling and drawing below can use.
        if (display instanceof DirectGPUDisplayPBO) {
            DirectGPUDisplayPBO pboDisplay = (DirectGPUDisplayPBO) display;
            if (!pboDisplay.isTextureReady()) {
                pboDisplay.uploadTexture();
            }
            textureId = pboDisplay.getGLTextureId();
        } else {
            textureId = display.textureId;
            // On the first frame a legacy texture is created and the method returns without
            // drawing, so drawing starts on the next frame. If creation fails, textureId stays -1
            // and is retried on a later frame while the display still needs an update.
            if (textureId == -1 && display.needsUpdate()) {
                textureId = createTextureLegacy(display);
                if (textureId == -1) return;
                display.textureId = textureId;
                display.setClean();
                lastRenderTime.put(display.id, currentTime);
                return;
            } else if (display.needsUpdate() && shouldUploadTexture) {
                Long lastUpdate = lastRenderTime.get(display.id);
                long timeSinceUpdate = (lastUpdate != null) ? currentTime - lastUpdate : Long.MAX_VALUE;
                if (timeSinceUpdate >= MIN_RENDER_INTERVAL_MS) {
                    updateTextureLegacy(display);
                    display.setClean();
                    lastRenderTime.put(display.id, currentTime);
                    frameSkipCounter.put(display.id, 0);
                }
            }
        }
        // Nothing can be bound without a texture.
        if (textureId == -1) return;
        Vec3 cameraPos = camera.getPosition();
        double displayX = display.getRenderX();
        double displayY = display.getRenderY();
        double displayZ = display.getRenderZ();
        // The centre comes from the display's position, size and facing; a null result means it
        // cannot be placed, so it is not drawn.
        Vec3 displayCenter = DirectGPUFacing.center(displayX, displayY, displayZ,
                display.width, display.height, display.facing);
        if (displayCenter == null) return;
        double localWorldX = displayCenter.x;
        double localWorldY = displayCenter.y;
        double localWorldZ = displayCenter.z;
        // The x, y and z of the result are used as the world position whether or not a transform
        // was applied.
        MovingWorldTransformHelper.TransformResult movingWorldTransform = MovingWorldTransformHelper
                .projectDisplayCenter(Minecraft.getInstance().level, localWorldX, localWorldY, localWorldZ, partialTick,
                        display.getOwnerUUID(), display.getOwnerBlockPos());
        // If the display has an owner block that is moving but could not be projected, the display
        // is not drawn this frame.
        if (!movingWorldTransform.transformed && display.getOwnerBlockPos() != null
                && MovingWorldTransformHelper.isCreateGpuOwnerMoving(Minecraft.getInstance().level, display.getOwnerBlockPos(), display.getOwnerUUID())) {
            return;
        }
        double worldX = movingWorldTransform.x;
        double worldY = movingWorldTransform.y;
        double worldZ = movingWorldTransform.z;
        // Working relative to the camera keeps the pose translation small.
        double relX = worldX - cameraPos.x;
        double relY = worldY - cameraPos.y;
        double relZ = worldZ - cameraPos.z;
        double distSq = relX * relX + relY * relY + relZ * relZ;
        // Compares squared distances to avoid a square root; 64 squared is 4096. Displays culled
        // here also skip the PBO upload below.
        if (distSq > 64.0 * 64.0) return;
        // Displays further than 32 blocks upload their texture every other frame; they are drawn every frame.
        if (display instanceof DirectGPUDisplayPBO && shouldUploadTexture && !(distSq > 32.0 * 32.0 && frameCount % 2 != 0)) {
            ((DirectGPUDisplayPBO) display).uploadTexture();
            textureId = ((DirectGPUDisplayPBO) display).getGLTextureId();
        }
        // Paired with popPose at the end, so every rotation and translation below stays local to
        // this display.
        poseStack.pushPose();
        poseStack.translate(relX, relY, relZ);
        // The transform's rotation is applied only when the display was actually projected through
        // a moving structure.
        if (movingWorldTransform.transformed) {
            poseStack.mulPose(movingWorldTransform.rotation);
        }
        // A transform can override facing, width and height; a null facing or a width or height of
        // 0 or less keeps the display's own values.
        String renderFacing = movingWorldTransform.displayFacingOverride != null
                ? movingWorldTransform.displayFacingOverride
                : display.facing;
        int renderWidth = movingWorldTransform.displayWidthOverride > 0
                ? movingWorldTransform.displayWidthOverride
                : display.width;
        int renderHeight = movingWorldTransform.displayHeightOverride > 0
                ? movingWorldTransform.displayHeightOverride
                : display.height;
        // Two orientation paths: a ccFacing string that parses to a basis places the vertices
        // directly from the basis vectors, while any other string rotates the pose by the named
        // facing and the display's yaw and pitch. An unparseable ccFacing string falls back to the
        // named path.
        boolean ccFacing = DirectGPUFacing.isCcFacing(renderFacing);
        DirectGPUFacing.Basis ccBasis = ccFacing ? DirectGPUFacing.parse(renderFacing) : null;
        if (!ccFacing || ccBasis == null) {
            rotateForFacing(poseStack, renderFacing);
            applyCustomRotation(poseStack, display);
            // Pushes the quad 0.506 along the rotated +Z axis; the basis path uses the same
            // distance along its normal.
            poseStack.translate(0.0, 0.0, 0.506);
        }
        // A negative polygon offset biases the quad's depth toward the camera so it does not
        // z-fight with a surface in the same plane.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-0.5f, -0.5f);
        // Alpha-mode PBO displays blend colour by source alpha and skip depth writes, so anything
        // drawn later behind them is still visible.
        boolean alphaDisplay = (display instanceof DirectGPUDisplayPBO) && ((DirectGPUDisplayPBO) display).isAlphaModeEnabled();
        RenderSystem.enableBlend();
        if (alphaDisplay) {
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        // Position-texture shader with texture unit 0 bound to the display texture; a white shader
        // colour leaves the texels unchanged.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, textureId);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.depthMask(!alphaDisplay);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Culling is off so the quad shows from both sides; it is turned back on before returning.
        RenderSystem.disableCull();
        float width = renderWidth;
        float height = renderHeight;
        // Example: a width of 3 becomes 3 - 0.24 = 2.76, so the corners sit at x = ±1.38.
        float insetWidth = width - (BEZEL_INSET * 2);
        float insetHeight = height - (BEZEL_INSET * 2);
        Matrix4f matrix4f = poseStack.last().pose();
        BufferBuilder bufferBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        float halfWidth = insetWidth / 2;
        float halfHeight = insetHeight / 2;
        // The basis path uses the same corner order and UVs as the plain path, with x scaled along
        // rightVec, y along downVec and the whole quad offset by the scaled normal.
        if (ccFacing && ccBasis != null) {
            net.minecraft.world.phys.Vec3 rightVec = ccBasis.rightVec();
            net.minecraft.world.phys.Vec3 downVec = ccBasis.downVec();
            net.minecraft.world.phys.Vec3 normalVec = ccBasis.normalVec().scale(0.506);
            addBasisVertex(bufferBuilder, matrix4f, rightVec, downVec, normalVec, -halfWidth, -halfHeight).setUv(0.0f,
                    1.0f);
            addBasisVertex(bufferBuilder, matrix4f, rightVec, downVec, normalVec, halfWidth, -halfHeight).setUv(1.0f,
                    1.0f);
            addBasisVertex(bufferBuilder, matrix4f, rightVec, downVec, normalVec, halfWidth, halfHeight).setUv(1.0f,
                    0.0f);
            addBasisVertex(bufferBuilder, matrix4f, rightVec, downVec, normalVec, -halfWidth, halfHeight).setUv(0.0f,
                    0.0f);
        } else {
            bufferBuilder.addVertex(matrix4f, -halfWidth, -halfHeight, 0.0f).setUv(0.0f, 1.0f);
            bufferBuilder.addVertex(matrix4f, halfWidth, -halfHeight, 0.0f).setUv(1.0f, 1.0f);
            bufferBuilder.addVertex(matrix4f, halfWidth, halfHeight, 0.0f).setUv(1.0f, 0.0f);
            bufferBuilder.addVertex(matrix4f, -halfWidth, halfHeight, 0.0f).setUv(0.0f, 0.0f);
        }
        // The quad is drawn before the overlay, so the terminal overlay is layered on top of it
        // using the same pose and inset size.
        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
        if (com.norvavel.directgpu.client.DirectGPUTerminalOverlay.has(display.id)) {
            if (ccFacing && ccBasis != null) {
                com.norvavel.directgpu.client.DirectGPUTerminalOverlay.renderWithBasis(poseStack, display, insetWidth, insetHeight, ccBasis);
            } else {
                com.norvavel.directgpu.client.DirectGPUTerminalOverlay.render(poseStack, display, insetWidth, insetHeight);
            }
        }
        // Restores fixed values rather than the previous state: polygon offset and blend off,
        // depth mask on, culling on.
        RenderSystem.disablePolygonOffset();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        poseStack.popPose();
    }

    /**
     * Maps a local (x, y) onto the basis as right*x + down*y + normal, then through the pose
     * matrix. Example: right (1,0,0), down (0,-1,0), normal (0,0,0.506), x 0.88, y 0.38 gives
     * (0.88, -0.38, 0.506).
     */
    private static com.mojang.blaze3d.vertex.VertexConsumer addBasisVertex(BufferBuilder builder, Matrix4f matrix,
                                                                             net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 down,
                                                                             net.minecraft.world.phys.Vec3 normal, float x, float y) {
        float vx = (float) (right.x * x + down.x * y + normal.x);
        float vy = (float) (right.y * x + down.y * y + normal.y);
        float vz = (float) (right.z * x + down.z * y + normal.z);
        return builder.addVertex(matrix, vx, vy, vz);
    }

    private static void rotateForCcMonitorFacing(PoseStack poseStack, DirectGPUFacing.Basis basis) {
        Direction direction = basis.right.getClockWise();

        float yaw = direction.toYRot();

        float pitch = switch (basis.front) {
            case DOWN -> 90f;
            case UP -> 270f;
            default -> 0f;
        };

        poseStack.mulPose(Axis.YN.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
    }
    /**
     * The quad faces +Z by default, so "south" needs no rotation; the other names turn it about Y
     * or X. Matching is exact and case-sensitive, and an unknown name leaves the pose unchanged.
     */
    private static void rotateForFacing(PoseStack poseStack, String facing) {
        switch (facing) {
            case "south" -> {
                break;
            }
            case "north" -> {
                poseStack.mulPose(Axis.YP.rotationDegrees(180));
                break;
            }
            case "east" -> {
                poseStack.mulPose(Axis.YP.rotationDegrees(-90));
                break;
            }
            case "west" -> {
                poseStack.mulPose(Axis.YP.rotationDegrees(90));
                break;
            }
            case "up" -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90));
                break;
            }
            case "down" -> {
                poseStack.mulPose(Axis.XP.rotationDegrees(90));
                break;
            }
        }
    }

    /**
     * Yaw is applied before pitch, and zero angles are skipped; the rotation dirty flag is cleared
     * once the angles have been read.
     */
    private static void applyCustomRotation(PoseStack poseStack, com.norvavel.directgpu.render.DirectGPUDisplay display) {
        float pitch = display.getPitch();
        float yaw = display.getYaw();
        if (yaw != 0.0f) poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        if (pitch != 0.0f) poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        if (display.isRotationDirty()) display.clearRotationDirty();
    }

    /**
     * Returns -1, creating nothing, when either dimension is above 4096 or the call is off the
     * render thread. It uses nearest filtering and repeat wrapping.
     */
    private static int createTextureLegacy(com.norvavel.directgpu.render.DirectGPUDisplay display) {
        if (display.getPixelWidth() > 4096 || display.getPixelHeight() > 4096) {
            DirectGPUMod.error("Display " + display.id + " texture too large");
            return -1;
        }
        if (!RenderSystem.isOnRenderThread()) {
            DirectGPUMod.error("createTextureLegacy() called from wrong thread!");
            return -1;
        }
        int textureId = -1;
        int previousUnpackAlignment = 4;
        boolean changedUnpackAlignment = false;
        try {
            textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            // The previous alignment is saved so the finally block can put it back; it is restored
            // only if it was actually changed.
            previousUnpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            // RGB rows are 3 bytes per pixel and need not be 4-byte aligned (a width of 5 gives
            // 15-byte rows), so the alignment is set to 1 for the upload.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            changedUnpackAlignment = true;
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);


            // glTexImage2D reads width*height*3 bytes, so the copy must hold at least that many.
            // It is copied into a direct buffer because LWJGL passes native memory to GL.
            byte[] pixelData = display.getPixelsCopy();
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixelData.length);
            buffer.put(pixelData);
            buffer.flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, display.getPixelWidth(), display.getPixelHeight(), 0,
                    GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
            DirectGPUMod.log("Created legacy texture " + textureId + " for display " + display.id);
            return textureId;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to create legacy texture for display " + display.id + ": " + e.getMessage());
            return -1;
        } finally {
            if (changedUnpackAlignment) {
                try {
                    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Re-uploads into the texture allocated at creation using glTexSubImage2D, so the display's
     * pixel size must still fit that texture. It returns quietly when there is no texture yet.
     */
    private static void updateTextureLegacy(com.norvavel.directgpu.render.DirectGPUDisplay display) {
        if (display.textureId == -1) return;
        if (!RenderSystem.isOnRenderThread()) {
            DirectGPUMod.error("updateTextureLegacy() called from wrong thread!");
            return;
        }
        int previousUnpackAlignment = 4;
        boolean changedUnpackAlignment = false;
        try {
            // The buffers are swapped before the pixels are copied, so the upload reads the frame
            // after the swap.
            display.swapBuffers();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, display.textureId);
            previousUnpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            changedUnpackAlignment = true;
            byte[] pixelData = display.getPixelsCopy();
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixelData.length);
            buffer.put(pixelData);
            buffer.flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, display.getPixelWidth(), display.getPixelHeight(),
                    GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
        } catch (Exception e) {
            // Failures are logged only on every 100th frame, and the finally block still restores
            // the unpack alignment.
            if (frameCount % 100 == 0) {
                DirectGPUMod.error(
                        "Failed to update legacy texture for display " + display.id + ": " + e.getMessage());
            }
        } finally {
            if (changedUnpackAlignment) {
                try {
                    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * An id of -1 is ignored; a GL error during deletion is logged and not rethrown.
     */
    private static void deleteTextureLegacy(int textureId) {
        if (textureId != -1) {
            try {
                GL11.glDeleteTextures(textureId);
            } catch (Exception e) {
                DirectGPUMod.error("Failed to delete legacy texture " + textureId + ": " + e.getMessage());
            }
        }
    }

    public static void setCalibrationMode(boolean enabled, double divisor, double subtract) {
    }

    public static double[] getCalibrationValues() {
        return new double[] { 0.0, 3.0, 0.33 };
    }
}
