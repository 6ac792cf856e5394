/*
 * Routes the player's mouse input to in-world displays on the client. Each handler ray-casts the
 * camera look ray against every known display plane and keeps the nearest hit that lies within
 * block reach and is not hidden by a block, turning the hit point into a pixel coordinate.
 * Presses, scroll steps, ticks with a held button, and throttled hover changes become input
 * packets carrying the display id, an event name, the pixel and a button or wheel value, and the
 * matching game events are canceled. The press handler and the tick handler share static button
 * flags, a drag target and hover memory; the tick handler clears all of it whenever a screen is
 * open, the game is paused, or no level or player exists.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.InputEventPacket;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * When the player looks at a DirectGPU display, the client ray-casts against the
 * display quad and sends display-local pixel coordinates to the server.
 *
 * Cancelable click events prevent the block behind the display from also processing
 * the input.
 *
 * Held buttons send drag events every tick. Releasing all buttons clears drag ownership.
 */
public class DirectGPUInputHandler {

    /**
     * Set by onMouse on each press or release of the matching button and read every tick to decide
     * whether to send drag packets; a press made while sneaking records false.
     */
    private static boolean leftDown = false;
    private static boolean rightDown = false;
    private static boolean middleDown = false;

    // Throttle hover updates to every 10 ticks
    private static Integer lastHoveredDisplayId = null;
    /**
     * Pixel of the last hover packet sent, or -1 when none is active.
     */
    private static int lastHoverX = -1;
    private static int lastHoverY = -1;
    private static int hoverTickCounter = 0;
    private static final int HOVER_UPDATE_INTERVAL = 10;
    /**
     * With the post-increment check below, miss counts 0 through 4 pass, so a drag replays at most
     * five packets after the ray leaves its display, then sends nothing until the ray returns.
     */
    private static final int DRAG_MISS_GRACE_TICKS = 5;
    /**
     * Id of the display a drag is bound to; it is set on a press that hits a display and cleared
     * once no tracked button is held.
     */
    private static Integer activeDragDisplayId = null;
    /**
     * Last accepted hit on the drag display, replayed during the grace ticks.
     */
    private static DisplayHit lastDragHit = null;
    private static int dragMissTicks = 0;

    /**
     * The distance is t along the normalized camera ray, so it is measured in blocks.
     */
    private record RaycastResult(int x, int y, double distance) {}
    private record DisplayHit(DirectGPUDisplay display, int x, int y, double distance) {}
    /**
     * origin is the quad center and right, up and normal are unit axes; plane offsets u and v from
     * origin run between minus and plus the half sizes.
     */
    private record DisplayPlane(Vec3 origin, Vec3 right, Vec3 up, Vec3 normal, double width, double height) {
        double halfWidth() {
            return width / 2.0D;
        }

        double halfHeight() {
            return height / 2.0D;
        }
    }

    // ==================== Left click — cancel block breaking ====================
    @SubscribeEvent
    public void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack mappings are handled; use presses pass through untouched.
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        // Sneaking bypasses the display so the block behind it can be attacked.
        // Otherwise consume the input whenever a display in reach lies unhidden on the camera ray.
        if (mc.player.isShiftKeyDown()) return;
        if (closestRaycastDisplay() != null) {
            // Canceling stops the attack, and turning off the swing keeps the arm from animating,
            // since the click belongs to the display.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    // ==================== Left click — cancel block breaking ====================
    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the client copy is acted on, because the ray cast reads the client camera and the
        // client display list.
        if (!event.getLevel().isClientSide()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return;
        if (mc.player != null && mc.player.isShiftKeyDown()) return;

        // The same rule as onAttackKey, applied to the block left-click event so the block behind
        // the display is not broken either.
        if (closestRaycastDisplay() != null) {
            event.setCanceled(true);
        }
    }
    
    // ==================== Mouse button press/release ====================
    @SubscribeEvent
    public void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.screen != null) return; // an open screen owns input
        if (mc.isPaused()) return;

        int button = event.getButton();
        boolean down = event.getAction() == GLFW.GLFW_PRESS && !mc.player.isShiftKeyDown(); // PRESS; a sneaking player's press is the game's

        // Each event updates only its own flag; other mouse buttons change no flag, but their
        // presses still ray-cast and are sent below as button + 1.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) leftDown = down;
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) rightDown = down;
        if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) middleDown = down;

        // A release, or a sneaking press, records false, and the drag target is dropped only when
        // no tracked button remains held.
        if (!down) {
            if (!leftDown && !rightDown && !middleDown) {
                activeDragDisplayId = null;
                lastDragHit = null;
                dragMissTicks = 0;
            }
            return; // releases and inactive drags are ticked, never sent here
        }

        DisplayHit hit = closestRaycastDisplay();
        // A press that misses every display is left to the game and not canceled.
        if (hit == null) return;

        // Remember the display under the initial press so a drag keeps targeting it
        // for a few ticks even if the cursor leaves the quad.
        activeDragDisplayId = hit.display().id;
        lastDragHit = hit;
        dragMissTicks = 0;

        // Buttons are sent 1-based: 1=left, 2=right, 3=middle.
        DirectGPUNetwork.sendToServer(new InputEventPacket(
                hit.display().id,
                "mouse_click",
                hit.x(), hit.y(),
                button + 1
        ));
        // Canceled so the game does not also attack or use with this press.
        event.setCanceled(true);
    }

    // ==================== Tick-based drag + hover ====================
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing everything here means a button released while a screen was open cannot leave a
        // drag running; no clear-hover packet is sent in this case.
        if (mc.isPaused() || mc.screen != null || mc.level == null || mc.player == null) {
            leftDown = false;
            rightDown = false;
            middleDown = false;
            lastHoveredDisplayId = null;
            lastHoverX = -1;
            lastHoverY = -1;
            activeDragDisplayId = null;
            lastDragHit = null;
            dragMissTicks = 0;
            return;
        }

        if (leftDown || rightDown || middleDown) {
            // When several buttons are held, left wins over right and right over middle; the value
            // is already 1-based, matching the click packets.
            int button = leftDown ? 1 : rightDown ? 2 : 3;
            DisplayHit hit = closestRaycastDisplay();
            // Another display than the pressed one counts as a miss: the drag stays with its display.
            if (hit != null && activeDragDisplayId != null && hit.display().id != activeDragDisplayId) hit = null;
            if (hit != null) {
                // If the press missed every display, the drag target is still null, so the first
                // display the ray crosses while the button is held becomes the target.
                activeDragDisplayId = hit.display().id;
                lastDragHit = hit;
                dragMissTicks = 0;
            } else if (lastDragHit != null && activeDragDisplayId != null && dragMissTicks++ < DRAG_MISS_GRACE_TICKS) {
                DirectGPUDisplay retained = DirectGPUClientManager.getDisplay(activeDragDisplayId);
                hit = retained == null ? null : new DisplayHit(retained, lastDragHit.x(), lastDragHit.y(), lastDragHit.distance());
            }
            if (hit != null) {
                DirectGPUNetwork.sendToServer(new InputEventPacket(
                        hit.display().id,
                        "mouse_drag",
                        hit.x(), hit.y(),
                        button
                ));
            }
        } else {
            // With no button held, any drag binding is dropped on every tick.
            activeDragDisplayId = null;
            lastDragHit = null;
            dragMissTicks = 0;
        }

        // Hover runs on every tenth tick, whether or not a drag is active: the counter reaches 1
        // through 9 and returns early, then reaches 10, proceeds and resets to 0.
        if (++hoverTickCounter < HOVER_UPDATE_INTERVAL) return;
        hoverTickCounter = 0;

        DisplayHit hit = closestRaycastDisplay();

        if (hit != null) {
            Integer dispId = hit.display().id;
            // Example: the last hover was (40, 12) on the same display; a hit at (42, 14) moves 2
            // on each axis and sends nothing, while (43, 12) sends.
            if (!dispId.equals(lastHoveredDisplayId)
                    || Math.abs(hit.x() - lastHoverX) > 2
                    || Math.abs(hit.y() - lastHoverY) > 2) {
                DirectGPUNetwork.sendToServer(new InputEventPacket(
                        dispId,
                        "mouse_hover",
                        hit.x(), hit.y(),
                        0
                ));
                lastHoveredDisplayId = dispId;
                lastHoverX = hit.x();
                lastHoverY = hit.y();
            }
        } else if (lastHoveredDisplayId != null) {
            // Leaving all displays sends one hover at (-1, -1) to the last hovered display, then
            // forgets it so the packet is not repeated.
            DirectGPUNetwork.sendToServer(new InputEventPacket(
                    lastHoveredDisplayId,
                    "mouse_hover",
                    -1, -1, 0
            ));
            lastHoveredDisplayId = null;
            lastHoverX = -1;
            lastHoverY = -1;
        }
    }

    // ==================== Mouse wheel scroll ====================
    @SubscribeEvent
    public void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.screen != null) return; // an open screen owns input
        if (mc.isPaused()) return;

        // Only the sign is sent, so each event carries +1 or -1 whatever the scroll speed; a zero
        // vertical delta sends nothing and is not canceled.
        int delta = (int) Math.signum(event.getScrollDeltaY());
        if (delta == 0) return;

        DisplayHit hit = closestRaycastDisplay();
        if (hit == null) return;

        DirectGPUNetwork.sendToServer(new InputEventPacket(
                hit.display().id,
                "mouse_scroll",
                hit.x(), hit.y(),
                delta
        ));
        // Cancel so the hotbar does nothing
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Intentionally does not suppress normal block breaking.
    }

    // ==================== Block break — clear screen ====================
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Removal goes through DirectGPUManager, not the DirectGPUClientManager that the ray casts
        // read.
        DirectGPUManager.removeDisplaysAtBlock(event.getPos());
    }

    // ==================== Helpers ====================

    private static boolean hitDisplay() {
        return closestRaycastDisplay() != null;
    }

    /**
     * Ray-casts every registered client display and keeps the smallest distance; the strict
     * comparison keeps the earlier display on a tie, and null means nothing is hit.
     */
    private static DisplayHit closestRaycastDisplay() {
        DisplayHit best = null;
        for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
            DirectGPUDisplay d = DirectGPUClientManager.getDisplay(id);
            if (d == null) continue;

            RaycastResult result = raycastDisplay(d);
            if (result == null) continue;

            if (best == null || result.distance() < best.distance()) {
                best = new DisplayHit(d, result.x(), result.y(), result.distance());
            }
        }
        return best;
    }

    private static RaycastResult raycastDisplay(DirectGPUDisplay display) {
        Minecraft mc = Minecraft.getInstance();
        // Every reason a display cannot be hit returns null, which callers treat as not looking at
        // it.
        if (mc.player == null || mc.gameRenderer == null || mc.level == null) return null;

        Camera cam = mc.gameRenderer.getMainCamera();
        if (cam == null) return null;

        Vec3 rayOrigin = cam.getPosition();
        Vector3f look = cam.getLookVector();
        if (rayOrigin == null || look == null) return null;

        Vec3 rayDir = new Vec3(look.x(), look.y(), look.z()).normalize();
        DisplayPlane plane = buildDisplayPlane(display);
        if (plane == null) return null;

        // Ray-plane intersection: t = ((origin - rayOrigin)·n) / (dir·n); a near-zero denominator
        // means the ray runs parallel to the plane.
        double denom = rayDir.dot(plane.normal());
        if (Math.abs(denom) < 1.0E-6D) return null;
        double t = plane.origin().subtract(rayOrigin).dot(plane.normal()) / denom;
        // Rejects hits behind the camera or beyond the player's block interaction range.
        if (t < 0.0D || t > mc.player.blockInteractionRange()) return null;

        Vec3 hit = rayOrigin.add(rayDir.scale(t));
        Vec3 local = hit.subtract(plane.origin());
        // u and v are the hit's offsets from the quad center along the plane's right and up axes.
        double u = local.dot(plane.right());
        double v = local.dot(plane.up());

        double halfW = plane.halfWidth();
        double halfH = plane.halfHeight();
        double edgeEpsilon = 0.025D; // 1/40 block; stabilizes screen-edge clicks.
        // Hits up to edgeEpsilon outside the quad still count; the clamp below maps them to the
        // edge pixel.
        if (u < -halfW - edgeEpsilon || u > halfW + edgeEpsilon
                || v < -halfH - edgeEpsilon || v > halfH + edgeEpsilon) {
            return null;
        }

        // A block hit clearly in front of the display (more than 0.15 blocks) hides it.
        HitResult blockHit = mc.level.clip(new ClipContext(rayOrigin, rayOrigin.add(rayDir.scale(t + 0.05D)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        // The clip runs 0.05 past the plane so the display's own block face can be reached.
        // Example: with t = 3.0 a block hit at 2.9 is ignored, while one at 2.8 is under 2.85 and
        // hides the display.
        if (blockHit.getType() == HitResult.Type.BLOCK && blockHit.getLocation().distanceTo(rayOrigin) < t - 0.15D) return null;

        int pixelWidth = display.getPixelWidth();
        int pixelHeight = display.getPixelHeight();
        if (pixelWidth <= 0 || pixelHeight <= 0) return null;

        // nx runs from 0 at the left edge to 1 at the right, and ny from 0 at the top to 1 at the
        // bottom, since v grows upward while pixel rows grow downward. Example: width 1.76,
        // pixelWidth 176, u = 0 gives nx 0.5 and x 88.
        double nx = (u + halfW) / plane.width();
        double ny = (halfH - v) / plane.height();

        // The clamp covers the epsilon margin and the exact far edge: nx of 1.0 with 176 pixels
        // floors to 176 and clamps to 175.
        int x = clamp((int) Math.floor(nx * pixelWidth), 0, pixelWidth - 1);
        int y = clamp((int) Math.floor(ny * pixelHeight), 0, pixelHeight - 1);
        // CC facings use a flipped vertical pixel axis.
        if (DirectGPUFacing.isCcFacing(display.facing)) y = pixelHeight - 1 - y;
        return new RaycastResult(x, y, t);
    }

    private static DisplayPlane buildDisplayPlane(DirectGPUDisplay display) {
        // Center and axes come from the facing basis; when the owner is being moved, the
        // moving-world transform supplies them and may also override facing and size.
        Vec3 center = getDisplayCenter(display);
        if (center == null) return null;

        Minecraft mc = Minecraft.getInstance();
        MovingWorldTransformHelper.TransformResult moving = null;
        if (mc.level != null) {
            moving = MovingWorldTransformHelper.projectDisplayCenter(
                    mc.level,
                    center.x,
                    center.y,
                    center.z,
                    currentPartialTick(),
                    display.getOwnerUUID(),
                    display.getOwnerBlockPos()
            );
            // If this display's owner is moving but no transform is available,
            // skip it instead of treating it as static world-space geometry.
            if ((moving == null || !moving.transformed)
                    && display.getOwnerBlockPos() != null
                    && MovingWorldTransformHelper.isCreateGpuOwnerMoving(
                    mc.level,
                    display.getOwnerBlockPos(),
                    display.getOwnerUUID()
            )) return null;
        }
        // Overrides from the moving transform win when present; a width or height override of zero
        // or less falls back to the display's own size.
        String renderFacing = moving != null && moving.displayFacingOverride != null
                ? moving.displayFacingOverride
                : display.facing;
        int renderWidth = moving != null && moving.displayWidthOverride > 0
                ? moving.displayWidthOverride
                : display.width;
        int renderHeight = moving != null && moving.displayHeightOverride > 0
                ? moving.displayHeightOverride
                : display.height;
        Matrix4f basisMat = buildDisplayBasis(display, renderFacing);
        if (basisMat == null) return null;

        // Transforming the unit axes yields the basis's right, up and outward normal in world
        // space.
        Vec3 right = transformDir(basisMat, new Vec3(1, 0, 0)).normalize();
        Vec3 up = transformDir(basisMat, new Vec3(0, 1, 0)).normalize();
        Vec3 normal = transformDir(basisMat, new Vec3(0, 0, 1)).normalize();
        // For a transformed display the projected center replaces the static one, and the axes are
        // rotated by the transform after the facing basis.
        if (moving != null && moving.transformed) {
            center = new Vec3(moving.x, moving.y, moving.z);
            right = transformDir(moving.rotation, right).normalize();
            up = transformDir(moving.rotation, up).normalize();
            normal = transformDir(moving.rotation, normal).normalize();
        }

        // Place the plane just in front of the block face.
        Vec3 origin = center.add(normal.scale(0.502D));
        // Inset the quad by the frame padding.
        double quadWidth = Math.max(0.001D, renderWidth - 0.24D);
        // Example: a 2 by 1 display gives a 1.76 by 0.76 block quad; the 0.001 floor keeps sizes
        // at or below 0.24 from giving an empty plane.
        double quadHeight = Math.max(0.001D, renderHeight - 0.24D);
        return new DisplayPlane(origin, right, up, normal, quadWidth, quadHeight);
    }

    private static Vec3 getDisplayCenter(DirectGPUDisplay display) {
        // The center is computed from the render position, size and facing, before any
        // moving-world transform.
        return DirectGPUFacing.center(display.getRenderX(), display.getRenderY(), display.getRenderZ(), display.width, display.height, display.facing);
    }

    private static Matrix4f buildDisplayBasis(DirectGPUDisplay display) {
        return buildDisplayBasis(display, display.facing);
    }

    private static Matrix4f buildDisplayBasis(DirectGPUDisplay display, String displayFacing) {
        // An unparseable facing yields null, so the whole ray cast misses.
        DirectGPUFacing.Basis basis = DirectGPUFacing.parse(displayFacing);
        if (basis == null) return null;

        // CC facings carry a full orthonormal basis; build the matrix from it directly.
        if (DirectGPUFacing.isCcFacing(displayFacing)) {
            Vec3 right = basis.rightVec();
            Vec3 up = basis.upVec();
            Vec3 normal = basis.normalVec();
            // JOML's constructor takes its arguments column by column, so right, up and normal
            // become the first three columns and transformDirection maps the x, y and z axes onto
            // them.
            return new Matrix4f(
                    (float) right.x, (float) right.y, (float) right.z, 0.0F,
                    (float) up.x, (float) up.y, (float) up.z, 0.0F,
                    (float) normal.x, (float) normal.y, (float) normal.z, 0.0F,
                    0.0F, 0.0F, 0.0F, 1.0F);
        }

        Matrix4f t = new Matrix4f();
        // Named facings start from south as the identity and rotate about Y or X; any other name
        // returns null.
        switch (displayFacing) {
            case "north" -> t.rotateY((float) Math.toRadians(180));
            case "south" -> {
            }
            case "east" -> t.rotateY((float) Math.toRadians(-90));
            case "west" -> t.rotateY((float) Math.toRadians(90));
            case "up" -> t.rotateX((float) Math.toRadians(-90));
            case "down" -> t.rotateX((float) Math.toRadians(90));
            default -> {
                return null;
            }
        }

        // JOML rotations post-multiply, so a direction is turned by pitch first, then yaw, then
        // the facing rotation.
        float yaw = display.getYaw();
        if (yaw != 0) {
            t.rotateY((float) Math.toRadians(yaw));
        }
        float pitch = display.getPitch();
        if (pitch != 0) {
            t.rotateX((float) Math.toRadians(pitch));
        }
        return t;
    }

    /**
     * Reads the partial tick reflectively: first a getFrameTime method, then
     * getTimer().getGameTimeDeltaPartialTick(false). Any exception or non-number result falls
     * through, and 1.0 is the final fallback.
     */
    private static float currentPartialTick() {
        try {
            Minecraft mc = Minecraft.getInstance();
            Object frameTime = Minecraft.class.getMethod("getFrameTime").invoke(mc);
            if (frameTime instanceof Number n) return n.floatValue();
        } catch (Throwable ignored) {
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            Object timer = Minecraft.class.getMethod("getTimer").invoke(mc);
            Object pt = timer.getClass().getMethod("getGameTimeDeltaPartialTick", boolean.class).invoke(timer, false);
            if (pt instanceof Number n) return n.floatValue();
        } catch (Throwable ignored) {
        }
        return 1.0F;
    }

    private static Vec3 transformDir(Matrix4f mat, Vec3 dir) {
        // transformDirection ignores the translation column, so only the 3x3 part applies, and
        // precision drops to float.
        Vector3f out = mat.transformDirection(new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        return new Vec3(out.x, out.y, out.z);
    }

    private static int clamp(int v, int min, int max) {
        // Assumes min <= max; the ray cast passes 0 and size - 1 only after checking that the size
        // is positive.
        return Math.max(min, Math.min(v, max));
    }
}
