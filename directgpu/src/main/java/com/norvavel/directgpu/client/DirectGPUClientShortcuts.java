/*
 * Client-side helpers: applying display create and remove packets on the client thread, and
 * reading the local player's id as a string.
 */
package com.norvavel.directgpu.client;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.network.CreateDisplayPacket;
import com.norvavel.directgpu.network.RemoveDisplayPacket;

import net.minecraft.client.Minecraft;

public final class DirectGPUClientShortcuts {
	private DirectGPUClientShortcuts() {}

	/**
	 * Returns true only for the two display packet types, whose work is handed to the client's
	 * execute queue rather than run here; any other object returns false untouched.
	 */
	public static boolean handleControlPacket(Object packet) {
		if (packet instanceof CreateDisplayPacket p) {
			Minecraft.getInstance().execute(() -> DirectGPUClientManager.createOrUpdateDisplay(
					p.getDisplayId(), p.getX(), p.getY(), p.getZ(), p.getFacing(), p.getWidth(), p.getHeight(),
					p.getPixelWidth(), p.getPixelHeight(), p.getResolutionMultiplier(), p.getOwnerUUID(),
					p.getOwnerBlockPos(), p.isFitContent()));
			return true;
		}
		if (packet instanceof RemoveDisplayPacket p) {
			Minecraft.getInstance().execute(() -> DirectGPUClientManager.removeDisplay(p.getDisplayId()));
			return true;
		}
		return false;
	}

	public static String getLocalPlayerUUID() {
		Minecraft mc = Minecraft.getInstance();
		// Null before a local player exists, for example before joining a world.
		return mc.player != null ? mc.player.getUUID().toString() : null;
	}
}
