/*
 * Carries a pointer event (type string, x, y, button) from a client to the server and, if the
 * sender passes a permission check, adds it to the target display's mouse events. The checks run
 * inside the enqueued work: the handler resolves the sender and the display, then picks one of two
 * checks from the display's y. A hidden GUI display needs the sender's open menu to be a computer
 * menu whose computer ID matches the display's owning computer. Any other display needs the
 * squared distance between the projected display center and the projected player position to be
 * within a squared reach limit. A failed check or an exception is logged and the event is dropped.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUBlockScopedManager;
import com.norvavel.directgpu.DirectGPUDisplay;
import com.norvavel.directgpu.DirectGPUFacing;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.MovingWorldTransformHelper;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server input event relay for interactive DirectGPU displays.
 *
 * A hidden GUI display (y <= -29000000) only accepts input from a player who
 * has the owning computer's menu open. A visible in-world display only accepts
 * input from a player within reach of the display's center, with extra
 * padding for the display's size and for moving-world support.
 */
public class InputEventPacket {
	/**
	 * A display whose y is at or below this value is handled as a hidden GUI display, not a
	 * display placed in the world.
	 */
	private static final int GUI_VOID_Y_THRESHOLD = -29000000;
	private final int displayId;
	private final String eventType;
	private final int x, y, button;
	/**
	 * Added to the player's block interaction range.
	 */
	private static final double DISPLAY_SIZE_PADDING = 3.0;
	private static final double MOVING_WORLD_PADDING = 2.0;

	public InputEventPacket(int displayId, String eventType, int x, int y, int button) {
		this.displayId = displayId;
		this.eventType = eventType;
		this.x = x;
		this.y = y;
		this.button = button;
	}

	public InputEventPacket(FriendlyByteBuf buf) {
		this.displayId = buf.readInt();
		// Reading caps the event type at 32 characters.
		this.eventType = buf.readUtf(32);
		this.x = buf.readInt();
		this.y = buf.readInt();
		this.button = buf.readInt();
	}

	/**
	 * The field order must match the buffer constructor: int, string, int, int, int.
	 */
	public void encode(FriendlyByteBuf buf) {
		buf.writeInt(displayId);
		buf.writeUtf(eventType);
		buf.writeInt(x);
		buf.writeInt(y);
		buf.writeInt(button);
	}

	public static InputEventPacket decode(FriendlyByteBuf buf) {
		return new InputEventPacket(buf);
	}

	/**
	 * setPacketHandled is called right after the work is queued, so it does not depend on whether
	 * the checks later pass.
	 */
	public static void handle(InputEventPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer sender = ctx.get().getSender();

			if (sender == null) {
				DirectGPUMod.warn("InputEventPacket received with null player");
				return;
			}

			try {
				DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayById(msg.displayId);

				if (display == null) {
					DirectGPUMod.warn("InputEventPacket: Display " + msg.displayId + " not found");
					return;
				}

				if (isHiddenGuiDisplay(display)) {
					// A negative owner id makes the menu check below fail.
					int ownerComputerId = DirectGPUBlockScopedManager.getComputerIdForGlobalId(msg.displayId);

					if (!isPlayerInMatchingComputerMenu(sender, ownerComputerId)) {
						DirectGPUMod.warn("Player " + sender.getName().getString() + " tried to interact with hidden GUI display " + msg.displayId + " without matching open computer menu (computerId=" + ownerComputerId + ")");
						return;
					}
				} else {
					double distanceSq = computeWorldDistanceSq(sender, display);
					// Example: a 4 by 3 display gives a hypot of 5, so the reach gains a
					// half-diagonal of 2.5.
					double maxDistanceSq = maxInteractDistanceSq(sender, 0.5 * Math.hypot(display.width, display.height));

					if (distanceSq > maxDistanceSq) {
						DirectGPUMod.warn("Player " + sender.getName().getString() + " tried to interact with display " + msg.displayId + " from too far away (" + Math.sqrt(distanceSq) + " blocks)");
						return;
					}
				}

				// Reached only after the check for this display's kind has passed.
				display.addMouseEvent(msg.eventType, msg.x, msg.y, msg.button);
				DirectGPUMod.log("InputEvent: " + msg.eventType + " on display " + msg.displayId + " at (" + msg.x + ", " + msg.y + ") button=" + msg.button);
			} catch (Exception ex) {
				DirectGPUMod.error("Failed to handle input event: " + ex.getMessage());
				ex.printStackTrace();
			}
		});

		ctx.get().setPacketHandled(true);
	}

	private static boolean isHiddenGuiDisplay(DirectGPUDisplay display) {
		return display.y <= GUI_VOID_Y_THRESHOLD;
	}

	/**
	 * The check passes only when the player's current container is a computer menu whose computer
	 * has exactly the owner's ID.
	 */
	private static boolean isPlayerInMatchingComputerMenu(ServerPlayer player, int ownerComputerId) {
		if (ownerComputerId < 0) return false;

		if (player.containerMenu instanceof AbstractComputerMenu ccMenu) {
			try {
				ServerComputer computer = ccMenu.getComputer();
				return computer != null && computer.getID() == ownerComputerId;
			} catch (Exception ignored) {
				return false;
			}
		}

		return false;
	}

	/**
	 * Example: with a range of 4.5 and a half-diagonal of 2.5, the reach is 4.5 + 3 + 2.5 = 10, or
	 * 12 with moving-world support, so the limit returned is 100 or 144.
	 */
	private static double maxInteractDistanceSq(ServerPlayer player, double displayHalfDiagonal) {
		double reach = player.blockInteractionRange() + DISPLAY_SIZE_PADDING + displayHalfDiagonal;

		if (MovingWorldTransformHelper.hasMovingWorldSupport()) {
			reach += MOVING_WORLD_PADDING;
		}

		return reach * reach;
	}

	/**
	 * Both points pass through MovingWorldTransformHelper with a partial tick of 1.0 before they
	 * are subtracted; the display projection also takes the owner's UUID and block position.
	 */
	private static double computeWorldDistanceSq(ServerPlayer player, DirectGPUDisplay display) {
		Vec3 center = DirectGPUFacing.center(display.x, display.y, display.z, display.width, display.height, display.facing);

		if (center == null) {
			// If no facing-based center is available, the center of the display's origin block is
			// used.
			center = new Vec3(display.x + 0.5, display.y + 0.5, display.z + 0.5);
		}

		UUID ownerUUID = DirectGPUBlockScopedManager.getDisplayOwner(display.id);
		BlockPos ownerBlockPos = DirectGPUBlockScopedManager.getOwnerBlockPos(display.id);
		MovingWorldTransformHelper.TransformResult displayPos = MovingWorldTransformHelper.projectDisplayCenter(
				player.serverLevel(), center.x, center.y, center.z, 1.0f, ownerUUID, ownerBlockPos);
		MovingWorldTransformHelper.TransformResult playerPos = MovingWorldTransformHelper.projectMovingPoint(
				player.serverLevel(), player.blockPosition(), player.getX(), player.getY(), player.getZ(), 1.0f);
		double dx = displayPos.x - playerPos.x;
		double dy = displayPos.y - playerPos.y;
		double dz = displayPos.z - playerPos.z;
		// The squared distance is compared with the squared reach, so the handler takes a square
		// root only for its log message.
		return dx * dx + dy * dy + dz * dz;
	}
}
