/*
 * Runs deferred per-player display resync tasks, throttled per tick. Entries wait in a static
 * insertion-ordered map under a string key until their due time, and tick takes due ones one at a
 * time under the class lock and runs each outside it, so a task may enqueue or cancel without
 * blocking.
 */
package com.norvavel.directgpu;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class DirectGPUSyncQueue {
	public static final long NO_CHUNK = Long.MIN_VALUE;
	public static final long COOLDOWN_MS = 1500L;

	public interface Task {
		int run();
	}

	private static final class Pending {
		final UUID player;
		final long chunkKey;
		final long runAt;
		final Task task;
		Pending(UUID player, long chunkKey, long runAt, Task task) {
			this.player = player;
			this.chunkKey = chunkKey;
			this.runAt = runAt;
			this.task = task;
		}
	}

	private static final LinkedHashMap<String, Pending> PENDING = new LinkedHashMap<>();
	private static final int BYTE_BUDGET_PER_TICK = 1_000_000;
	private static final int MAX_SENDS_PER_TICK = 8;

	private DirectGPUSyncQueue() {}

	/**
	 * A key already pending is ignored, so the first task and its due time stay in place until it
	 * runs or is cancelled.
	 */
	public static synchronized void enqueue(UUID player, String key, long chunkKey, long runAt, Task task) {
		if (PENDING.containsKey(key)) return;
		PENDING.put(key, new Pending(player, chunkKey, runAt, task));
	}

	public static synchronized void cancelPlayer(UUID player) {
		PENDING.values().removeIf(p -> p.player.equals(player));
	}

	public static synchronized void cancelChunk(UUID player, long chunkKey) {
		PENDING.values().removeIf(p -> p.player.equals(player) && p.chunkKey == chunkKey);
	}

	public static synchronized void clear() {
		PENDING.clear();
	}

	private static synchronized Pending pollDue(long now) {
		Iterator<Pending> it = PENDING.values().iterator();
		while (it.hasNext()) {
			Pending p = it.next();
			if (p.runAt <= now) {
				it.remove();
				return p;
			}
		}
		return null;
	}

	public static void tick() {
		long now = System.currentTimeMillis();
		int bytes = 0;
		int sends = 0;
		for (Pending p; (p = pollDue(now)) != null;) {
			int sent = 0;
			try {
				sent = p.task.run();
			} catch (Throwable t) {
				DirectGPUMod.warn("Display resync failed: " + t);
			}
			// Tasks that return zero or less, including any that threw, still run but do not count
			// against the tick's limits.
			if (sent <= 0) continue;
			sends++;
			bytes += sent;
			// The limit is checked after adding, so a tick can overshoot: three tasks of 400,000
			// bytes each all run, reaching 1,200,000.
			if (bytes >= BYTE_BUDGET_PER_TICK || sends >= MAX_SENDS_PER_TICK) break;
		}
	}
}
