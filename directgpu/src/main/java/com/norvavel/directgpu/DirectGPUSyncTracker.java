/*
 * Remembers, per player and display id, the signature and time of the last sync, so a caller can
 * tell whether a resend is needed. A record counts as current only if its signature matches and it
 * is under five minutes old.
 */
package com.norvavel.directgpu;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DirectGPUSyncTracker {
	private static final class Entry {
		final long signature;
		final long time;
		Entry(long signature, long time) { this.signature = signature; this.time = time; }
	}

	private final ConcurrentHashMap<UUID, ConcurrentHashMap<Integer, Entry>> synced = new ConcurrentHashMap<>();
	private static final long MAX_AGE_MS = 300_000L;

	/**
	 * Packs a version and two alphas into one long: version 3, draw alpha 255 and background alpha
	 * 128 give 196608 | 65280 | 128 = 262016.
	 */
	public static long signature(long contentVersion, int drawAlpha, int backgroundAlpha) {
		return (contentVersion << 16)
				| ((drawAlpha & 0xFF) << 8)
				| (backgroundAlpha & 0xFF);
	}

	public boolean isUpToDate(UUID player, int displayId, long signature) {
		ConcurrentHashMap<Integer, Entry> perPlayer = synced.get(player);
		if (perPlayer == null) return false;
		Entry e = perPlayer.get(displayId);
		return e != null && e.signature == signature && System.currentTimeMillis() - e.time < MAX_AGE_MS;
	}

	public long lastSyncTime(UUID player, int displayId) {
		ConcurrentHashMap<Integer, Entry> perPlayer = synced.get(player);
		// Zero means no sync has been recorded for that player and display.
		if (perPlayer == null) return 0;
		Entry e = perPlayer.get(displayId);
		return e == null ? 0 : e.time;
	}

	public void record(UUID player, int displayId, long signature) {
		synced.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
				.put(displayId, new Entry(signature, System.currentTimeMillis()));
	}

	public void forgetPlayer(UUID player) {
		synced.remove(player);
	}

	public void forgetDisplay(int displayId) {
		for (ConcurrentHashMap<Integer, Entry> m : synced.values()) m.remove(displayId);
	}

	public void clear() {
		synced.clear();
	}
}
