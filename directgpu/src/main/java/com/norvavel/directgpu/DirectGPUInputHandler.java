/*
 * Forwards the local player's mouse input on DirectGPU displays to the server as InputEventPacket
 * messages. Forge event handlers record button state in static fields: onMouse sends a click and
 * starts a drag, onClientTick sends drag packets each tick and hover packets every few ticks, and
 * onMouseScroll sends the scroll direction. Every handler finds its target through
 * closestRaycastDisplay, which calls raycastDisplay per display; that builds the face plane
 * (buildDisplayPlane, buildDisplayBasis), intersects the eye ray, checks bounds and occlusion,
 * undoes content fitting and maps the hit to a pixel. The static state is shared by all instances
 * and is dropped whenever the game is paused or a screen is open.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.InputEventPacket;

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
 * Client-side input forwarding for DirectGPU displays.
 *
 * <p>Clicks, drags, scrolls and hover positions are found by intersecting the player's view ray with each
 * display's plane ({@link #raycastDisplay}) and the resulting pixel coordinates are sent to the server.</p>
 */
public class DirectGPUInputHandler {

	/**
	 * Set by onMouse and read by onClientTick; a press by a sneaking player is stored as false, so
	 * it never starts a drag.
	 */
	private static boolean leftDown;
	private static boolean rightDown;
	private static boolean middleDown;

	/**
	 * Last hover sent to the server; null with -1 coordinates means nothing is hovered, so a later
	 * miss sends no clearing packet.
	 */
	private static Integer lastHoveredDisplayId = null;
	private static int lastHoverX = -1;
	private static int lastHoverY = -1;
	/**
	 * Counts ticks so the hover raycast runs only when it reaches HOVER_UPDATE_INTERVAL, i.e. on
	 * every tenth tick.
	 */
	private static int hoverTickCounter = 0;
	private static final int HOVER_UPDATE_INTERVAL = 10;

	/**
	 * Extra tolerance (in blocks, before scaling) around the display quad so clicks on the border still hit the
	 * border pixel.
	 */
	private static final double DISPLAY_EDGE_EPSILON = 0.025;

	/**
	 * Number of consecutive ticks without a hit during which a held button keeps dragging at the last known
	 * coordinates.
	 */
	private static final int DRAG_MISS_GRACE_TICKS = 5;

	// Drag tracking: the display currently being dragged on and the last hit on it.
	private static Integer activeDragDisplayId = null;
	/**
	 * Last real hit on the dragged display, reused as the drag position during grace ticks.
	 */
	private static DisplayHit lastDragHit = null;
	/**
	 * Misses since the last hit; it is post-incremented, so grace covers the misses where it still
	 * reads 0 to 4.
	 */
	private static int dragMissTicks = 0;

	/**
	 * Cancel attack events only when the player is looking at a display.
	 */
	@SubscribeEvent
	public void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
		// Only attack triggers are considered; use-key presses pass through untouched.
		if (!event.isAttack()) return;

		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.screen != null) return;
		// Sneaking players attack normally.
		if (mc.player.isShiftKeyDown()) return;

		if (closestRaycastDisplay() != null) {
			// Disabling the swing hides the arm swing as well as cancelling the attack.
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	/**
	 * Cancels left-clicks on blocks while the player aims at a display, unless sneaking or a screen is open.
	 */
	@SubscribeEvent
	public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
		// The raycast uses the local camera, so only the client-side copy of the event is handled.
		if (!event.getLevel().isClientSide()) return;

		Minecraft mc = Minecraft.getInstance();
		if (mc.screen != null) return;

		if (mc.player != null && mc.player.isShiftKeyDown()) return;

		if (closestRaycastDisplay() != null) {
			event.setCanceled(true);
		}
	}

	/**
	 * Forward button press only; a sneaking player's press is left to the game, as a release.
	 */
	@SubscribeEvent
	public void onMouse(InputEvent.MouseButton.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.screen != null || mc.isPaused()) return;

		int button = event.getButton();
		// A release and a sneaking press both give false, which clears the flag for that button.
		boolean down = event.getAction() == GLFW.GLFW_PRESS && !mc.player.isShiftKeyDown();

		// Only the three main buttons have flags; another button still reaches the click path
		// below when pressed.
		if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) leftDown = down;
		if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) rightDown = down;
		if (button == GLFW.GLFW_MOUSE_BUTTON_MIDDLE) middleDown = down;

		// Drag state is cleared only once all three buttons are up, so releasing one while another
		// is held keeps the drag.
		if (!down) {
			if (!leftDown && !rightDown && !middleDown) {
				activeDragDisplayId = null;
				lastDragHit = null;
				dragMissTicks = 0;
			}
			return;
		}

		// A press that misses every display is not cancelled and reaches the game as usual.
		DisplayHit hit = closestRaycastDisplay();
		if (hit == null) return;

		activeDragDisplayId = hit.display().id;
		lastDragHit = hit;
		dragMissTicks = 0;
		// GLFW numbers left, right and middle 0, 1 and 2; adding 1 gives the codes 1, 2 and 3 that
		// onClientTick uses for drags.
		DirectGPUNetwork.sendToServer(new InputEventPacket(
				hit.display().id,
				"mouse_click",
				hit.x(),
				hit.y(),
				button + 1));
		event.setCanceled(true);
	}

	/**
	 * Runs after each client tick: first a drag packet while a button is held, then a hover packet
	 * at most once per HOVER_UPDATE_INTERVAL ticks.
	 */
	@SubscribeEvent
	public void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// A release that happens inside a menu is never seen, so all state is dropped here to
		// avoid a stuck button; hover is cleared without sending a packet.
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

		// With several buttons held the lowest code wins, e.g. left and right together send 1.
		if (leftDown || rightDown || middleDown) {
			// 1 = left, 2 = right, 3 = middle
			int button = leftDown ? 1 : rightDown ? 2 : 3;
			DisplayHit hit = closestRaycastDisplay();
			// Another display than the pressed one counts as a miss: the drag stays with its display.
			if (hit != null && activeDragDisplayId != null && hit.display().id != activeDragDisplayId) hit = null;
			if (hit != null) {
				activeDragDisplayId = hit.display().id;
				lastDragHit = hit;
				dragMissTicks = 0;
			} else if (lastDragHit != null && activeDragDisplayId != null
					&& dragMissTicks++ < DRAG_MISS_GRACE_TICKS) {
				// Grace: keep dragging at the last known coordinates so a brief miss doesn't end the drag.
				com.norvavel.directgpu.render.DirectGPUDisplay d = DirectGPUClientManager.getDisplay(activeDragDisplayId);
				// With grace ticks 0 to 4 a miss keeps sending the old position five times; the
				// sixth miss sends nothing but keeps the drag, and a later hit on the same display
				// resumes it. A removed display also sends nothing.
				if (d != null) {
					hit = new DisplayHit(d, lastDragHit.x(), lastDragHit.y(), lastDragHit.distance());
				}
			}
			if (hit != null) {
				DirectGPUNetwork.sendToServer(new InputEventPacket(
						hit.display().id,
						"mouse_drag",
						hit.x(),
						hit.y(),
						button));
			}
		} else {
			// No button held means no drag.
			activeDragDisplayId = null;
			lastDragHit = null;
			dragMissTicks = 0;
		}

		hoverTickCounter++;
		// The counter goes 1 to 9 returning early; at 10 it resets to 0 and the hover check runs.
		if (hoverTickCounter < HOVER_UPDATE_INTERVAL) return;
		hoverTickCounter = 0;

		DisplayHit hover = closestRaycastDisplay();
		if (hover != null) {
			Integer displayId = hover.display().id;
			// A hover is resent only for a new display or a move of more than 2 pixels on either
			// axis: x from 10 to 12 sends nothing, to 13 sends.
			if (!displayId.equals(lastHoveredDisplayId)
					|| Math.abs(hover.x() - lastHoverX) > 2
					|| Math.abs(hover.y() - lastHoverY) > 2) {
				DirectGPUNetwork.sendToServer(new InputEventPacket(displayId, "mouse_hover", hover.x(), hover.y(), 0));
				lastHoveredDisplayId = displayId;
				lastHoverX = hover.x();
				lastHoverY = hover.y();
			}
		} else if (lastHoveredDisplayId != null) {
			// Leaving every display sends a single hover at (-1, -1) to the last display, then
			// forgets it.
			DirectGPUNetwork.sendToServer(new InputEventPacket(lastHoveredDisplayId, "mouse_hover", -1, -1, 0));
			lastHoveredDisplayId = null;
			lastHoverX = -1;
			lastHoverY = -1;
		}
	}

	@SubscribeEvent
	public void onMouseScroll(InputEvent.MouseScrollingEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null || mc.screen != null || mc.isPaused()) return;

		DisplayHit hit = closestRaycastDisplay();
		if (hit == null) return;

		// Only the sign of the vertical delta is sent, so a delta of 3.5 counts as one step;
		// horizontal-only scrolls give 0 and are dropped.
		int clicks = (int) Math.signum(event.getScrollDeltaY());
		if (clicks == 0) return;

		DirectGPUNetwork.sendToServer(new InputEventPacket(
				hit.display().id,
				"mouse_scroll",
				hit.x(),
				hit.y(),
				clicks));
		// Cancelling stops the game from handling the same scroll.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
	}

	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		// Unlike the other handlers this one checks neither side, screen nor sneaking.
		DirectGPUManager.removeDisplaysAtBlock(event.getPos());
	}

	private static boolean hitDisplay() {
		return closestRaycastDisplay() != null;
	}

	/**
	 * Keeps the display whose plane is nearest along the view ray; with equal distances the first
	 * found wins because the comparison is strict. Displays with mouse input disabled are skipped.
	 */
	private static DisplayHit closestRaycastDisplay() {
		DisplayHit closest = null;
		for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
			com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(id);
			if (display == null || !display.isMouseInputEnabled()) continue;

			RaycastResult hit = raycastDisplay(display);
			if (hit == null) continue;
			if (closest == null || hit.distance() < closest.distance()) {
				closest = new DisplayHit(display, hit.x(), hit.y(), hit.distance());
			}
		}
		return closest;
	}

	/**
	 * Returns the pixel under the crosshair on one display, or null when the ray is parallel, out
	 * of range, outside the quad, blocked, in a letterbox border or when the display has no
	 * pixels.
	 */
	private static RaycastResult raycastDisplay(com.norvavel.directgpu.render.DirectGPUDisplay display) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.gameRenderer == null || mc.level == null) return null;

		float partialTick = currentPartialTick();
		Vec3 cameraPos = mc.player.getEyePosition(partialTick);
		Vec3 lookVec = mc.player.getViewVector(partialTick).normalize();

		DisplayPlane plane = buildDisplayPlane(display);
		if (plane == null) return null;

		double denom = lookVec.dot(plane.normal());
		// A ray almost parallel to the face (cosine below 1e-6) is skipped so the division below
		// never divides by nearly zero.
		if (Math.abs(denom) < 1.0e-6) return null;

		// Ray-plane distance t = ((origin - eye) · normal) / (look · normal); the look vector is
		// unit length, so t is in blocks and negative means behind the eye.
		double distance = plane.origin().subtract(cameraPos).dot(plane.normal()) / denom;
		double maxRange = mc.player.blockInteractionRange();
		if (distance < 0 || distance > maxRange) return null;

		Vec3 hitPoint = cameraPos.add(lookVec.scale(distance));
		Vec3 local = hitPoint.subtract(plane.origin());
		// right and up are unit axes, so these are the hit's offsets from the quad center in
		// blocks.
		double dotRight = local.dot(plane.right());
		double dotUp = local.dot(plane.up());

		// Reject hits outside the quad, allowing a small tolerance at the edges; the result is clamped onto
		// the face below.
		double halfWidth = plane.halfWidth();
		double halfHeight = plane.halfHeight();
		// The tolerance scales with the display, e.g. scale 2 gives 0.05 blocks.
		double edgeEpsilon = DISPLAY_EDGE_EPSILON * plane.scale();
		if (dotRight < -halfWidth - edgeEpsilon || dotRight > halfWidth + edgeEpsilon
				|| dotUp < -halfHeight - edgeEpsilon || dotUp > halfHeight + edgeEpsilon) {
			return null;
		}

		// Occlusion: a block hit clearly in front of the display (more than 0.15 blocks) voids the hit.
		// Moving displays skip this check.
		if (!plane.moving()) {
			// The clip ray runs 0.05 past the plane, and the 0.15 margin keeps surfaces lying just
			// in front of the face from voiding the hit.
			Vec3 rayEnd = cameraPos.add(lookVec.scale(distance + 0.05));
			HitResult blockHit = mc.level.clip(new ClipContext(cameraPos, rayEnd,
					ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
			if (blockHit.getType() == HitResult.Type.BLOCK
					&& blockHit.getLocation().distanceTo(cameraPos) < distance - 0.15) {
				return null;
			}
		}

		int width = display.getPixelWidth();
		int height = display.getPixelHeight();
		if (width <= 0 || height <= 0) return null;

		// X runs 0 to 1 from left to right and Y is flipped so 0 is the top; a 3-block-wide face
		// is 2.76 blocks wide, and dotRight 0 gives 0.5, pixel 160 of 320.
		double normalizedX = (dotRight + halfWidth) / plane.width();
		double normalizedY = (halfHeight - dotUp) / plane.height();

		// Letterbox/pillarbox undo (see DirectGPUFit): when the content is fitted smaller than the face, hits in
		// the border are rejected and hits on the image are stretched back to 0..1.
		int blocksWidth = plane.blocksWidth();
		int blocksHeight = plane.blocksHeight();
		double fractionX = DirectGPUFit.fractionX(blocksWidth, blocksHeight, width, height, display.fitContent);
		double fractionY = DirectGPUFit.fractionY(blocksWidth, blocksHeight, width, height, display.fitContent);
		// Example: fractionX 0.5 means the image fills the middle half, so 0.25 maps to 0, 0.75 to
		// 1 and 0.2 to -0.1, which is rejected.
		if (fractionX < 1.0 || fractionY < 1.0) {
			normalizedX = (normalizedX - (1.0 - fractionX) / 2.0) / fractionX;
			normalizedY = (normalizedY - (1.0 - fractionY) / 2.0) / fractionY;
			if (normalizedX < 0.0 || normalizedX > 1.0 || normalizedY < 0.0 || normalizedY > 1.0) return null;
		}

		// The clamp absorbs the edge tolerance and exact 1.0, e.g. 1.0 times 320 floors to 320 and
		// becomes 319.
		int pixelX = clamp((int) Math.floor(normalizedX * width), 0, width - 1);
		int pixelY = clamp((int) Math.floor(normalizedY * height), 0, height - 1);

		// CC facings are flipped vertically.
		if (DirectGPUFacing.isCcFacing(display.facing)) {
			// With height 200, row 0 becomes row 199.
			pixelY = height - 1 - pixelY;
		}

		return new RaycastResult(pixelX, pixelY, distance);
	}

	/**
	 * Builds the plane of the display's quad. If the display is on a moving structure, the projected center,
	 * rotation, facing, size and scale from {@link MovingWorldTransformHelper} are used instead.
	 */
	private static DisplayPlane buildDisplayPlane(com.norvavel.directgpu.render.DirectGPUDisplay display) {
		Vec3 renderCenter = getDisplayCenter(display);
		if (renderCenter == null) return null;

		Minecraft mc = Minecraft.getInstance();
		MovingWorldTransformHelper.TransformResult moving = null;
		if (mc.level != null) {
			moving = MovingWorldTransformHelper.projectDisplayCenter(
					mc.level,
					renderCenter.x,
					renderCenter.y,
					renderCenter.z,
					currentPartialTick(),
					display.getOwnerUUID(),
					display.getOwnerBlockPos());
			// An owner reported as moving but without a transform this frame makes the display
			// unhittable instead of using a stale position.
			if ((moving == null || !moving.transformed)
					&& display.getOwnerBlockPos() != null
					&& MovingWorldTransformHelper.isCreateGpuOwnerMoving(
							mc.level, display.getOwnerBlockPos(), display.getOwnerUUID())) {
				return null;
			}
		}

		// Overrides apply only when set (a non-null facing, a positive size); otherwise the
		// display's own fields are used.
		String effectiveFacing = (moving != null && moving.displayFacingOverride != null)
				? moving.displayFacingOverride : display.facing;
		int renderWidth = (moving != null && moving.displayWidthOverride > 0)
				? moving.displayWidthOverride : display.width;
		int renderHeight = (moving != null && moving.displayHeightOverride > 0)
				? moving.displayHeightOverride : display.height;

		Matrix4f transform = buildDisplayBasis(display, effectiveFacing);
		if (transform == null) return null;

		// Transforming the unit axes reads the basis out of the matrix; local Z is the face
		// normal.
		Vec3 right = transformDir(transform, new Vec3(1, 0, 0)).normalize();
		Vec3 up = transformDir(transform, new Vec3(0, 1, 0)).normalize();
		Vec3 normal = transformDir(transform, new Vec3(0, 0, 1)).normalize();

		Vec3 center = renderCenter;
		// For moving displays the projected center replaces the render center and all three axes
		// are rotated by the structure rotation.
		if (moving != null && moving.transformed) {
			center = new Vec3(moving.x, moving.y, moving.z);
			right = transformDir(moving.rotation, right).normalize();
			up = transformDir(moving.rotation, up).normalize();
			normal = transformDir(moving.rotation, normal).normalize();
		}

		// The scale is 1.0 unless the moving transform is scaled; it multiplies the normal offset,
		// the quad size and the edge tolerance.
		double pixelScale = moving != null && moving.isScaled() ? moving.scale : 1.0;

		// Intersection plane: center pushed 0.502 blocks along the normal.
		Vec3 origin = center.add(normal.scale(0.502 * pixelScale));
		// Quad size: the display size minus a 0.12-block inset on each side.
		double physicalWidth = Math.max(0.001, renderWidth - 0.24) * pixelScale;
		// A 3 by 2 display gives 2.76 by 1.76 blocks at scale 1; the 0.001 floor keeps the width
		// and height used as divisors positive.
		double physicalHeight = Math.max(0.001, renderHeight - 0.24) * pixelScale;
		boolean isMoving = moving != null && moving.transformed;
		return new DisplayPlane(origin, right, up, normal,
				physicalWidth, physicalHeight, renderWidth, renderHeight, pixelScale, isMoving);
	}

	private static Vec3 getDisplayCenter(com.norvavel.directgpu.render.DirectGPUDisplay display) {
		// Physical face center, see DirectGPUFacing.
		return DirectGPUFacing.center(display.getRenderX(), display.getRenderY(), display.getRenderZ(),
				display.width, display.height, display.facing);
	}

	private static Matrix4f buildDisplayBasis(com.norvavel.directgpu.render.DirectGPUDisplay display) {
		return buildDisplayBasis(display, display.facing);
	}

	/**
	 * JOML's 16-float constructor is column-major, so r, u and n become the columns and
	 * transforming unit X, Y and Z returns them directly; this path ignores yaw and pitch.
	 */
	private static Matrix4f buildDisplayBasis(com.norvavel.directgpu.render.DirectGPUDisplay display, String face) {
		DirectGPUFacing.Basis cc = DirectGPUFacing.parse(face);
		if (cc == null) return null;
		if (DirectGPUFacing.isCcFacing(face)) {
			Vec3 r = cc.rightVec(), u = cc.upVec(), n = cc.normalVec();
			return new Matrix4f(
					(float) r.x, (float) r.y, (float) r.z, 0f,
					(float) u.x, (float) u.y, (float) u.z, 0f,
					(float) n.x, (float) n.y, (float) n.z, 0f,
					0f, 0f, 0f, 1f);
		}
		Matrix4f transform = new Matrix4f();

		// Named facings rotate the south default basis (right +X, up +Y, normal +Z); north turns
		// 180 degrees about Y, making the normal -Z.
		switch (face) {
			case "south" -> { }
			case "north" -> transform.rotateY((float) Math.toRadians(180.0));
			case "east" -> transform.rotateY((float) Math.toRadians(-90.0));
			case "west" -> transform.rotateY((float) Math.toRadians(90.0));
			case "up" -> transform.rotateX((float) Math.toRadians(-90.0));
			case "down" -> transform.rotateX((float) Math.toRadians(90.0));
			// An unknown facing returns null, which leaves the display unhittable.
			default -> {
				return null;
			}
		}

		// JOML rotate calls post-multiply, so yaw and then pitch turn about the already-faced
		// local axes.
		float yaw = display.getYaw();
		if (yaw != 0.0f) transform.rotateY((float) Math.toRadians(yaw));
		float pitch = display.getPitch();
		if (pitch != 0.0f) transform.rotateX((float) Math.toRadians(pitch));

		return transform;
	}

	/**
	 * Tries getFrameTime, then the timer's getGameTimeDeltaPartialTick(false), by reflection; any
	 * exception or non-number moves on to the next attempt, ending at 1.0.
	 */
	private static float currentPartialTick() {
		try {
			Minecraft mc = Minecraft.getInstance();
			Object value = Minecraft.class.getMethod("getFrameTime").invoke(mc);
			if (value instanceof Number number) {
				return number.floatValue();
			}
		} catch (Throwable ignored) {
		}
		try {
			Minecraft mc = Minecraft.getInstance();
			Object timer = Minecraft.class.getMethod("getTimer").invoke(mc);
			Object value = timer.getClass()
					.getMethod("getGameTimeDeltaPartialTick", boolean.class)
					.invoke(timer, false);
			if (value instanceof Number number) {
				return number.floatValue();
			}
		} catch (Throwable ignored) {
		}
		return 1.0f;
	}

	private static Vec3 transformDir(Matrix4f matrix, Vec3 dir) {
		Vector3f value = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
		// transformDirection ignores the matrix translation, so only rotation and scale apply.
		matrix.transformDirection(value);
		return new Vec3(value.x, value.y, value.z);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * width and height are the inset, scaled quad size in blocks; blocksWidth and blocksHeight are
	 * the unscaled block counts passed to DirectGPUFit.
	 */
	private record DisplayPlane(
			Vec3 origin,
			Vec3 right,
			Vec3 up,
			Vec3 normal,
			double width,
			double height,
			int blocksWidth,
			int blocksHeight,
			double scale,
			boolean moving) {

		double halfWidth() {
			return width / 2.0;
		}

		double halfHeight() {
			return height / 2.0;
		}
	}

	private record DisplayHit(com.norvavel.directgpu.render.DirectGPUDisplay display, int x, int y, double distance) { }

	private record RaycastResult(int x, int y, double distance) { }
}
