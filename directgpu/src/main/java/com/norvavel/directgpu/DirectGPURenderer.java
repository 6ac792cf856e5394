/*
 * Draws each client-side display as a textured quad in the world once per render frame, with
 * housekeeping done once per client tick. tick() tracks menu and idle state, processes queued
 * frame packets, steps moving displays, deletes textures queued by queueTextureCleanup, reports
 * timing every ten seconds and rotates the upload slice. render() gathers the displays from
 * DirectGPUClientManager and passes each to renderDisplay with a flag saying whether its texture
 * may be uploaded this frame. PBO displays upload through their own object, while the others use
 * the rate-limited glTexImage2D/glTexSubImage2D path kept here. All state is static and shared
 * between the tick and render paths.
 */
package com.norvavel.directgpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.norvavel.directgpu.client.DirectGPUTerminalOverlay;
import com.norvavel.directgpu.network.LoadJPEGPacket;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;
import com.norvavel.directgpu.render.GLUnpackState;

import java.lang.reflect.Method;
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
 * Renderer with PBO-backed textures and moving-world support.
 */
public class DirectGPURenderer {

    /**
     * Set once by init(); render() does nothing until then, and a second init() call returns at
     * once.
     */
    private static boolean initialized = false;
    /**
     * Texture names waiting for deletion; the concurrent queue lets queueTextureCleanup add
     * entries from any thread, and tick() drains it.
     */
    private static final Queue<Integer> textureCleanupQueue = new ConcurrentLinkedQueue<>();
    /**
     * Per display id, the time in ms of the last legacy texture create or update; a missing entry
     * counts as infinitely old, so the next update is not held back.
     */
    private static final Map<Integer, Long> lastRenderTime = new ConcurrentHashMap<>();
    /**
     * Minimum gap between legacy uploads for one display. needsUpdate() stays true until
     * setClean(), so a frame that arrives inside the gap is uploaded on a later render rather than
     * lost.
     */
    private static final long MIN_RENDER_INTERVAL_MS = 16;

    /**
     * Reset to 0 for a display after each legacy upload, and removed when its texture is queued
     * for cleanup.
     */
    private static final Map<Integer, Integer> frameSkipCounter = new ConcurrentHashMap<>();
    private static final int MAX_SKIPS_BEFORE_RENDER = 2;

    /**
     * Counts render() calls; errors and warnings are logged only when it is a multiple of 100 (or
     * 60 for slow frames), which caps log volume.
     */
    private static int frameCount = 0;
    /**
     * Wall-clock time of the previous render() call; a gap over one second clears
     * pendingFrameUpdates.
     */
    private static long lastGlobalRenderTime = System.currentTimeMillis();

    /**
     * Taken off each edge of the display face: a 3-block-wide display gets a 3 − 2×0.12 =
     * 2.76-block face.
     */
    private static final float BEZEL_INSET = 0.12f;

    /**
     * Ten-second stats window: render() adds to the timing fields and tick() reports, then zeroes
     * all of them together.
     */
    private static int skippedUpdates = 0;
    private static long lastStatsLog = System.currentTimeMillis();
    private static long totalRenderTime = 0;
    private static int renderFrameCount = 0;
    private static long maxRenderTime = 0;

    /**
     * Menu state from the previous tick, used to detect the tick on which the player leaves a menu
     * or pause screen.
     */
    private static boolean wasInMenu = false;
    /**
     * Cleared whole on leaving a menu, after a long idle in a menu and after a render gap over one
     * second; one entry is removed when its display's texture is queued for cleanup.
     */
    private static final Map<Integer, Integer> pendingFrameUpdates = new ConcurrentHashMap<>();
    private static final int MAX_PENDING_UPDATES = 3;

    /**
     * Last tick spent outside any menu; with idleCleanupPerformed, the idle cleanup runs at most
     * once per menu stay, after 60 s have passed.
     */
    private static long lastActivityTime = System.currentTimeMillis();
    private static final long IDLE_CLEANUP_THRESHOLD = 60000;
    private static boolean idleCleanupPerformed = false;

    /**
     * Picks which third of the display list may upload legacy textures; only tick() advances it,
     * so every render frame between two ticks uses the same slice.
     */
    private static int updateSliceIndex = 0;
    private static final int UPDATE_SLICES = 3;

    public static void init() {
        if (initialized) {
            return;
        }

        DirectGPUMod.log("DirectGPU Renderer initialized with PBO-delegated rendering");
        initialized = true;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();

        // Being paused or having any screen open both count as being in a menu.
        boolean inMenu = mc.isPaused() || mc.screen != null;
        long now = System.currentTimeMillis();

        // Any tick outside a menu refreshes the activity time and re-arms the idle cleanup for the
        // next menu stay.
        if (!inMenu) {
            lastActivityTime = now;
            idleCleanupPerformed = false;
        }

        // For example, 75 s spent in a menu gives idleTime 75000 > 60000, so the maps are cleared
        // once and the log reports 75s.
        if (inMenu && !idleCleanupPerformed) {
            long idleTime = now - lastActivityTime;
            if (idleTime > IDLE_CLEANUP_THRESHOLD) {
                DirectGPUMod.log("Performing idle cleanup after " + (idleTime / 1000) + "s in menu");
                pendingFrameUpdates.clear();
                frameSkipCounter.clear();
                idleCleanupPerformed = true;
            }
        }

        // Fires only on the first tick after leaving a menu.
        if (wasInMenu && !inMenu) {
            DirectGPUMod.log("Exited menu - clearing pending frame updates");
            pendingFrameUpdates.clear();
        }
        wasInMenu = inMenu;

        // Frames received by the packet handler are processed here on the tick, before moving
        // displays are stepped and before the next render.
        LoadJPEGPacket.processQueuedFrames();

        // Movement is stepped once per tick, and only for displays reporting isMoving().
        for (Integer displayId : DirectGPUClientManager.getAllDisplayIds()) {
            com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            if (display != null && display.isMoving()) {
                display.updateMovement();
            }
        }

        Integer textureToClean;
        // Drains everything queued so far; a failed delete is logged and the loop carries on with
        // the next name.
        while ((textureToClean = textureCleanupQueue.poll()) != null) {
            try {
                deleteTextureLegacy(textureToClean);
            } catch (Exception e) {
                DirectGPUMod.error("Error during texture cleanup: " + e.getMessage());
            }
        }

        // Example: 600 ms over 100 frames gives avg 6 > 5, so a warning is logged even if max
        // stays under 16 ms.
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

        // Cycles 0 → 1 → 2 → 0, so each slice gets its turn once every three ticks.
        updateSliceIndex = (updateSliceIndex + 1) % UPDATE_SLICES;
    }

    /**
     * -1 means no texture, so nothing is queued and the per-display entries are kept. The GL
     * delete is deferred to the next tick() rather than done here.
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
        // GL calls must run on the render thread, so a call from any other thread returns without
        // drawing.
        if (!RenderSystem.isOnRenderThread()) {
            if (frameCount % 100 == 0) {
                DirectGPUMod.warn("render() called from wrong thread!");
            }
            return;
        }

        long now = System.currentTimeMillis();
        long timeSinceLastRender = now - lastGlobalRenderTime;
        lastGlobalRenderTime = now;

        // A gap over one second (such as after a stall or while not rendering) drops all pending
        // frame update counts.
        if (timeSinceLastRender > 1000) {
            pendingFrameUpdates.clear();
        }

        try {
            // Snapshot of the currently non-null displays, so the slice indices below refer to a
            // fixed list for this frame.
            List<com.norvavel.directgpu.render.DirectGPUDisplay> displays = new ArrayList<>();
            for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
                com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(id);
                if (display != null) {
                    displays.add(display);
                }
            }

            // With no displays the frame is still counted, but no render time is recorded.
            if (displays.isEmpty()) {
                frameCount++;
                return;
            }

            // Example: 7 displays gives 7/3+1 = 3 per slice, so slices cover indices 0–2, 3–5 and
            // 6; with 2 displays it is 1 per slice and slice 2 wraps to index 0.
            int displaysPerSlice = Math.max(1, displays.size() / UPDATE_SLICES + 1);
            int startIdx = (updateSliceIndex * displaysPerSlice) % Math.max(1, displays.size());
            int endIdx = Math.min(startIdx + displaysPerSlice, displays.size());

            // Read once per frame and shared by every display's moving-world projection.
            float partialTick = getRenderPartialTick(mc);

            for (int i = 0; i < displays.size(); i++) {
                com.norvavel.directgpu.render.DirectGPUDisplay display = displays.get(i);
                if (display == null) {
                    continue;
                }

                try {
                    // PBO displays may always upload, and legacy displays only when they fall in
                    // the current slice.
                    boolean shouldUploadTexture = (i >= startIdx && i < endIdx) ||
                                                   (display instanceof DirectGPUDisplayPBO);
                    renderDisplay(poseStack, camera, display, now, shouldUploadTexture, partialTick);
                } catch (Exception e) {
                    if (frameCount % 100 == 0) {
                        DirectGPUMod.error("Error rendering display " + display.id + ": " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            if (frameCount % 100 == 0) {
                DirectGPUMod.error("Error in render loop: " + e.getMessage());
            }
        }

        frameCount++;

        // Millisecond timing, so frames under 1 ms add 0 to the totals.
        long renderTime = System.currentTimeMillis() - renderStartTime;
        totalRenderTime += renderTime;
        renderFrameCount++;
        maxRenderTime = Math.max(maxRenderTime, renderTime);

        // Logged only on every 60th frame, and only if that frame took over 8 ms.
        if (renderTime > 8 && frameCount % 60 == 0) {
            DirectGPUMod.warn("Slow render frame: " + renderTime + "ms");
        }
    }

    /**
     * Finds the partial tick by reflection across two client API shapes: a getTimer() method, or
     * else getDeltaTracker(). getMethod only finds public methods.
     */
    private static float getRenderPartialTick(Minecraft mc) {
        try {
            Object timer;
            try {
                Method m = mc.getClass().getMethod("getTimer");
                m.setAccessible(true);
                timer = m.invoke(mc);
            } catch (NoSuchMethodException ignored) {
                Method m = mc.getClass().getMethod("getDeltaTracker");
                m.setAccessible(true);
                timer = m.invoke(mc);
            }

            // Each name is tried first with a boolean argument of true, then with no arguments;
            // the first Number result is clamped to 0..1, so 1.3 gives 1.0 and -0.2 gives 0.0.
            for (String name : new String[] {"getGameTimeDeltaPartialTick", "getRealtimeDeltaTicks"}) {
                try {
                    Method m = timer.getClass().getMethod(name, boolean.class);
                    m.setAccessible(true);
                    Object v = m.invoke(timer, true);
                    if (v instanceof Number n) {
                        return Math.max(0f, Math.min(1f, n.floatValue()));
                    }
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    Method m = timer.getClass().getMethod(name);
                    m.setAccessible(true);
                    Object v = m.invoke(timer);
                    if (v instanceof Number n) {
                        return Math.max(0f, Math.min(1f, n.floatValue()));
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        // Any failure, including neither accessor existing or an invocation throwing, yields 1.0,
        // the end-of-tick position.
        return 1.0f;
    }

    private static void renderDisplay(PoseStack poseStack, Camera camera, com.norvavel.directgpu.render.DirectGPUDisplay display, long currentTime, boolean shouldUploadTexture, float partialTick) {
        int textureId = -1;

        // Uploading when the texture is not ready lets a new PBO display draw at once instead of
        // waiting for its slice.
        if (display instanceof DirectGPUDisplayPBO pboDisplay) {
            if (shouldUploadTexture || !pboDisplay.isTextureReady()) {
                pboDisplay.uploadTexture();
            }
            textureId = pboDisplay.getGLTextureId();
        } else {
            textureId = display.textureId;
            // A legacy display's first texture is created, marked clean and timed, then the method
            // returns, so the image first shows on the next frame.
            if (textureId == -1 && display.needsUpdate()) {
                textureId = createTextureLegacy(display);
                // On failure display.textureId stays -1, so creation is tried again next frame
                // while the display still needs an update.
                if (textureId == -1) return;
                display.textureId = textureId;
                display.setClean();
                lastRenderTime.put(display.id, currentTime);
                return;
            }

            // An upload needs a dirty display, the current slice and at least 16 ms since the last
            // one; otherwise the old texture is drawn.
            if (display.needsUpdate() && shouldUploadTexture) {
                Long lastUpdate = lastRenderTime.get(display.id);
                long timeSinceUpdate = (lastUpdate != null) ? (currentTime - lastUpdate) : Long.MAX_VALUE;
                if (timeSinceUpdate >= MIN_RENDER_INTERVAL_MS) {
                    updateTextureLegacy(display);
                    display.setClean();
                    lastRenderTime.put(display.id, currentTime);
                    frameSkipCounter.put(display.id, 0);
                }
            }
        }

        // Also covers a PBO display whose GL texture does not exist yet.
        if (textureId == -1) return;

        Vec3 cameraPos = camera.getPosition();

        double displayX = display.getRenderX();
        double displayY = display.getRenderY();
        double displayZ = display.getRenderZ();

        // A null centre (for example an unhandled facing) skips the display.
        Vec3 displayCenter = DirectGPUFacing.center(displayX, displayY, displayZ, display.width, display.height, display.facing);
        if (displayCenter == null) return;

        double localWorldX = displayCenter.x;
        double localWorldY = displayCenter.y;
        double localWorldZ = displayCenter.z;

        // When the result is transformed it also carries a rotation and possibly a scale that the
        // pose applies below.
        MovingWorldTransformHelper.TransformResult movingWorldTransform =
                MovingWorldTransformHelper.projectDisplayCenter(
                        Minecraft.getInstance().level,
                localWorldX, localWorldY, localWorldZ,
                        partialTick,
                        display.getOwnerUUID(),
                        display.getOwnerBlockPos()
                );

        // Do not fall back to static world-space rendering while an attached block stack is in
        // transition.
        if (!movingWorldTransform.transformed
            && display.getOwnerBlockPos() != null
            && MovingWorldTransformHelper.isCreateGpuOwnerMoving(Minecraft.getInstance().level, display.getOwnerBlockPos(), display.getOwnerUUID())) {
        return;
        }

        // The result's position is used whether or not it was transformed.
        double worldX = movingWorldTransform.x;
        double worldY = movingWorldTransform.y;
        double worldZ = movingWorldTransform.z;

        double relX = worldX - cameraPos.x;
        double relY = worldY - cameraPos.y;
        double relZ = worldZ - cameraPos.z;

        double distSq = relX * relX + relY * relY + relZ * relZ;
        // 4096 is 64 squared, so displays more than 64 blocks from the camera are not drawn.
        if (distSq > 4096) return;

        poseStack.pushPose();
        // The pose is camera-relative, and the vertices below are offsets from the display centre.
        poseStack.translate(relX, relY, relZ);

        if (movingWorldTransform.transformed) {
            poseStack.mulPose(movingWorldTransform.rotation);
            if (movingWorldTransform.isScaled()) {
                float s = (float) movingWorldTransform.scale;
                poseStack.scale(s, s, s);
            }
        }

        // A transform may replace the facing, width and height; a width or height override of 0 or
        // less keeps the display's own value.
        String renderFacing = movingWorldTransform.displayFacingOverride != null
                ? movingWorldTransform.displayFacingOverride
                : display.facing;

        int renderWidth = movingWorldTransform.displayWidthOverride > 0
                ? movingWorldTransform.displayWidthOverride
                : display.width;

        int renderHeight = movingWorldTransform.displayHeightOverride > 0
                ? movingWorldTransform.displayHeightOverride
                : display.height;

        // A CC facing with a parsed basis gets no pose rotation, since its vertices are built from
        // the basis vectors. Any other facing rotates by name, applies the display's yaw and
        // pitch, and moves 0.506 along local Z, the same offset the basis path adds through its
        // normal.
        boolean ccFacing = DirectGPUFacing.isCcFacing(renderFacing);
        DirectGPUFacing.Basis ccBasis = ccFacing ? DirectGPUFacing.parse(renderFacing) : null;
        if (!ccFacing || ccBasis == null) {
            rotateForFacing(poseStack, renderFacing);
            applyCustomRotation(poseStack, display);
            poseStack.translate(0, 0, 0.506);
        }

        RenderSystem.enablePolygonOffset();
        // Negative units pull the quad toward the camera; transformed, unscaled displays use no
        // offset.
        float baseOffsetUnits = (movingWorldTransform.transformed && !movingWorldTransform.isScaled()) ? 0.0f : -1.0f;
        RenderSystem.polygonOffset(0.0f, baseOffsetUnits);

        boolean alphaDisplay = (display instanceof DirectGPUDisplayPBO)
            && ((DirectGPUDisplayPBO) display).isAlphaModeEnabled();

        RenderSystem.enableBlend();
        if (alphaDisplay) {
            // Colour blends by source alpha, and destination alpha accumulates as src + dst × (1 −
            // src alpha).
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, textureId);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Alpha-enabled monitors do not write to the depth buffer.
        RenderSystem.depthMask(!alphaDisplay);
        // LEQUAL lets a later quad at the same depth, such as the image over the pad, pass the
        // depth test.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Culling is off so the quad is drawn from either side.
        RenderSystem.disableCull();

        float width = renderWidth;
        float height = renderHeight;

        // Bezel inset on both sides
        float faceWidth = width - 2 * BEZEL_INSET;
        float faceHeight = height - 2 * BEZEL_INSET;

        // Fractions of the face that the image fills, from the block size, pixel size and
        // fitContent mode.
        float fracX = DirectGPUFit.fractionX(renderWidth, renderHeight,
            display.getPixelWidth(), display.getPixelHeight(), display.fitContent);
        float fracY = DirectGPUFit.fractionY(renderWidth, renderHeight,
            display.getPixelWidth(), display.getPixelHeight(), display.fitContent);

        float insetWidth = faceWidth * fracX;
        float insetHeight = faceHeight * fracY;

        Matrix4f matrix = poseStack.last().pose();
        // When the image does not fill the face, a black quad the full face size is drawn first.
        // Its offset is 2 units further than the image's, so the image wins the depth test; its
        // depth mask is on. Shader, texture and depth mask are restored for the image afterwards.
        if ((fracX < 1.0f || fracY < 1.0f) && !alphaDisplay) {
            float padHalfW = faceWidth / 2.0f;
            float padHalfH = faceHeight / 2.0f;
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.depthMask(true);
            RenderSystem.polygonOffset(0.0f, baseOffsetUnits + 2.0f);
            BufferBuilder padBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            if (ccFacing && ccBasis != null) {
                Vec3 padRight = ccBasis.rightVec();
                Vec3 padDown = ccBasis.downVec();
                Vec3 padNormal = ccBasis.normalVec().scale(0.506);
                addBasisVertex(padBuilder, matrix, padRight, padDown, padNormal, -padHalfW, -padHalfH).setColor(0, 0, 0, 255);
                addBasisVertex(padBuilder, matrix, padRight, padDown, padNormal, padHalfW, -padHalfH).setColor(0, 0, 0, 255);
                addBasisVertex(padBuilder, matrix, padRight, padDown, padNormal, padHalfW, padHalfH).setColor(0, 0, 0, 255);
                addBasisVertex(padBuilder, matrix, padRight, padDown, padNormal, -padHalfW, padHalfH).setColor(0, 0, 0, 255);
            } else {
                padBuilder.addVertex(matrix, -padHalfW, -padHalfH, 0.0f).setColor(0, 0, 0, 255);
                padBuilder.addVertex(matrix, padHalfW, -padHalfH, 0.0f).setColor(0, 0, 0, 255);
                padBuilder.addVertex(matrix, padHalfW, padHalfH, 0.0f).setColor(0, 0, 0, 255);
                padBuilder.addVertex(matrix, -padHalfW, padHalfH, 0.0f).setColor(0, 0, 0, 255);
            }
            BufferUploader.drawWithShader(padBuilder.buildOrThrow());
            RenderSystem.polygonOffset(0.0f, baseOffsetUnits);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, textureId);
            RenderSystem.depthMask(!alphaDisplay);
        }
        BufferBuilder bufferBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // The quad is centred on the local origin.
        float halfWidth = insetWidth / 2.0f;
        float halfHeight = insetHeight / 2.0f;

        if (ccFacing && ccBasis != null) {
            Vec3 rightVec = ccBasis.rightVec();
            Vec3 downVec = ccBasis.downVec();
            Vec3 normalVec = ccBasis.normalVec().scale(0.506);

            // Vertices on the negative-y edge get v = 1 and those on the positive-y edge v = 0,
            // while u runs 0 to 1 from −x to +x.
            addBasisVertex(bufferBuilder, matrix, rightVec, downVec, normalVec, -halfWidth, -halfHeight).setUv(0, 1);
            addBasisVertex(bufferBuilder, matrix, rightVec, downVec, normalVec, halfWidth, -halfHeight).setUv(1, 1);
            addBasisVertex(bufferBuilder, matrix, rightVec, downVec, normalVec, halfWidth, halfHeight).setUv(1, 0);
            addBasisVertex(bufferBuilder, matrix, rightVec, downVec, normalVec, -halfWidth, halfHeight).setUv(0, 0);
        } else {
            bufferBuilder.addVertex(matrix, -halfWidth, -halfHeight, 0.0f).setUv(0, 1);
            bufferBuilder.addVertex(matrix, halfWidth, -halfHeight, 0.0f).setUv(1, 1);
            bufferBuilder.addVertex(matrix, halfWidth, halfHeight, 0.0f).setUv(1, 0);
            bufferBuilder.addVertex(matrix, -halfWidth, halfHeight, 0.0f).setUv(0, 0);
        }

        BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());

        // Terminal overlay drawn on top of the game texture, inside the same transform.
        if (DirectGPUTerminalOverlay.has(display.id)) {
            // Overlay is drawn inside the same pose and sized to the image, not to the whole face.
            if (ccFacing && ccBasis != null) {
                DirectGPUTerminalOverlay.renderWithBasis(poseStack, display, insetWidth, insetHeight, ccBasis);
            } else {
                DirectGPUTerminalOverlay.render(poseStack, display, insetWidth, insetHeight);
            }
        }

        // Restores blend, depth-write, cull and offset state the game's own rendering expects; the
        // shader colour was set to white and is left so.
        RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();

        poseStack.popPose();
    }

    /**
     * Maps local (x, y) into pose space as right·x + down·y + normal. Example: right (1,0,0), down
     * (0,−1,0), normal (0,0,0.506), x = y = 0.5 gives (0.5, −0.5, 0.506).
     */
    private static VertexConsumer addBasisVertex(BufferBuilder builder, Matrix4f matrix, Vec3 right, Vec3 down, Vec3 normal, float x, float y) {
        float vx = (float) (right.x * x + down.x * y + normal.x);
        float vy = (float) (right.y * x + down.y * y + normal.y);
        float vz = (float) (right.z * x + down.z * y + normal.z);
        return builder.addVertex(matrix, vx, vy, vz);
    }

    /**
     * Yaw comes from the direction clockwise of the basis's right side; pitch is 270° for an
     * up-facing front, 90° for down and 0 otherwise, applied after the yaw.
     */
    private static void rotateForCcMonitorFacing(PoseStack poseStack, DirectGPUFacing.Basis basis) {
        Direction direction = basis.right.getClockWise();
        float yaw = direction.toYRot();
        float pitch = switch (basis.front) {
            case UP -> 270;
            case DOWN -> 90;
            default -> 0;
        };
        poseStack.mulPose(Axis.YN.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
    }

    /**
     * South is the identity; any string not listed leaves the pose unrotated.
     */
    private static void rotateForFacing(PoseStack poseStack, String facing) {
        switch (facing) {
            case "north" -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
            case "south" -> {}
            case "east" -> poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            case "west" -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
            case "up" -> poseStack.mulPose(Axis.XP.rotationDegrees(-90));
            case "down" -> poseStack.mulPose(Axis.XP.rotationDegrees(90));
        }
    }

    /**
     * Yaw is applied before pitch and zero angles are skipped. The angles are read again every
     * frame, so clearing the dirty flag after applying them loses nothing.
     */
    private static void applyCustomRotation(PoseStack poseStack, com.norvavel.directgpu.render.DirectGPUDisplay display) {
        float pitch = display.getPitch();
        float yaw = display.getYaw();
        if (yaw != 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        }
        if (pitch != 0) {
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        }
        if (display.isRotationDirty()) {
            display.clearRotationDirty();
        }
    }

    private static int createTextureLegacy(com.norvavel.directgpu.render.DirectGPUDisplay display) {
        // Either side over 4096 pixels is refused before any GL object is made.
        if (display.getPixelWidth() > 4096 || display.getPixelHeight() > 4096) {
            DirectGPUMod.error("Display " + display.id + " texture too large");
            return -1;
        }

        if (!RenderSystem.isOnRenderThread()) {
            DirectGPUMod.error("createTextureLegacy() called from wrong thread!");
            return -1;
        }

        int[] previousUnpackState = null;
        try {
            int textureId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);

            // Unpack state is saved after the bind and restored in finally, whether the upload
            // succeeds or throws.
            previousUnpackState = GLUnpackState.begin();

            // Nearest filtering keeps pixels sharp when magnified; wrap is set to repeat.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);

            byte[] pixelData = display.getPixelsCopy();
            // Pixel data is uploaded as GL_RGB
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixelData.length);
            buffer.put(pixelData);
            buffer.flip();

            // GL_RGB with unsigned bytes reads width × height pixels of three bytes each from the
            // buffer.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB,
                    display.getPixelWidth(), display.getPixelHeight(),
                    0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);

            DirectGPUMod.log("Created legacy texture " + textureId + " for display " + display.id);
            return textureId;
        } catch (Exception e) {
            DirectGPUMod.error("Failed to create legacy texture for display " + display.id + ": " + e.getMessage());
            return -1;
        } finally {
            // Receives null if glGenTextures or the bind threw before begin() ran.
            GLUnpackState.end(previousUnpackState);
        }
    }

    private static void updateTextureLegacy(com.norvavel.directgpu.render.DirectGPUDisplay display) {
        if (display.textureId == -1) return;

        if (!RenderSystem.isOnRenderThread()) {
            DirectGPUMod.error("updateTextureLegacy() called from wrong thread!");
            return;
        }

        int[] previousUnpackState = null;
        try {
            // The buffer swap happens before the pixels are copied, so the upload reads the data
            // as it stands after the swap.
            display.swapBuffers();

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, display.textureId);
            previousUnpackState = GLUnpackState.begin();

            byte[] pixelData = display.getPixelsCopy();
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixelData.length);
            buffer.put(pixelData);
            buffer.flip();

            // Writes into the storage made at creation, so the width and height must fit within
            // the texture's original size.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    display.getPixelWidth(), display.getPixelHeight(),
                    GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
        } catch (Exception e) {
            // Update errors are logged only on frames that are multiples of 100.
            if (frameCount % 100 == 0) {
                DirectGPUMod.error("Failed to update legacy texture for display " + display.id + ": " + e.getMessage());
            }
        } finally {
            GLUnpackState.end(previousUnpackState);
        }
    }

    private static void deleteTextureLegacy(int textureId) {
        // -1 marks no texture, so nothing is deleted.
        if (textureId == -1) return;
        try {
            GL11.glDeleteTextures(textureId);
        } catch (Exception e) {
            DirectGPUMod.error("Failed to delete legacy texture " + textureId + ": " + e.getMessage());
        }
    }

    /**
     * Three values: an enabled flag (1.0 or 0.0), a divisor and a subtract value; it starts with
     * the flag at 0.0.
     */
    private static double[] calibrationValues = new double[]{0.0, 3.0, 0.33};

    /**
     * Replaces the whole array, so a reader still holding the previous array keeps a consistent
     * set of old values.
     */
    public static void setCalibrationMode(boolean enabled, double divisor, double subtract) {
        calibrationValues = new double[]{enabled ? 1.0 : 0.0, divisor, subtract};
    }

    /**
     * Returns the live array itself, so a caller writing into it changes the stored values.
     */
    public static double[] getCalibrationValues() {
        return calibrationValues;
    }
}
