package com.norvavel.directgpu.pocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side bindings from pocket computer instance ids and menu container ids
 * to GPU display ids, plus each instance's terminal dimensions.
 */
@OnlyIn(Dist.CLIENT)
public final class PocketDisplayTracker {
	private PocketDisplayTracker() {}

	/** containerId -> guiDisplayId */
	private static final Map<Integer, Integer> GUI_BY_CONTAINER = new ConcurrentHashMap<>();
	/** instanceId -> guiDisplayId (mirror) */
	private static final Map<String, Integer> GUI_BY_INSTANCE = new ConcurrentHashMap<>();
	/** instanceId -> mapDisplayId */
	private static final Map<String, Integer> MAP_BY_INSTANCE = new ConcurrentHashMap<>();
	/** instanceId -> {width, height} */
	private static final Map<String, int[]> TERM_DIMS = new ConcurrentHashMap<>();

	/** Record the GUI display for one open menu (container + instance); a negative id removes it. */
	public static void setGuiDisplay(int containerId, String instanceId, int guiDisplayId) {
		// Null or empty instance ids are never stored, so lookups with them return -1 or the
		// fallback.
		if (instanceId == null || instanceId.isEmpty()) return;
		if (guiDisplayId < 0) {
			// A negative container id changes only the instance binding.
			if (containerId >= 0) GUI_BY_CONTAINER.remove(containerId);
			GUI_BY_INSTANCE.remove(instanceId);
		} else {
			if (containerId >= 0) GUI_BY_CONTAINER.put(containerId, guiDisplayId);
			// The instance map keeps the last display set, so with several containers per instance
			// it may differ from some container entries.
			GUI_BY_INSTANCE.put(instanceId, guiDisplayId);
		}
	}

	/** Bind a computer instance to a map display; a negative id removes it. */
	public static void setMapDisplay(String instanceId, int mapDisplayId) {
		if (instanceId == null || instanceId.isEmpty()) return;
		if (mapDisplayId < 0) MAP_BY_INSTANCE.remove(instanceId);
		else MAP_BY_INSTANCE.put(instanceId, mapDisplayId);
	}

	public static void setTerminalDims(String instanceId, int width, int height) {
		if (instanceId == null || instanceId.isEmpty()) return;
		// Non-positive sizes are ignored and leave any earlier size in place.
		if (width > 0 && height > 0) TERM_DIMS.put(instanceId, new int[]{width, height});
	}

	/** Forget the instance bindings and terminal size of a computer. */
	public static void unregister(String instanceId) {
		if (instanceId == null) return;
		MAP_BY_INSTANCE.remove(instanceId);
		GUI_BY_INSTANCE.remove(instanceId);
		TERM_DIMS.remove(instanceId);
		// Container entries are cleaned by onMenuClosed / onDisplayRemoved.
	}

	public static void onMenuClosed(int containerId) {
		GUI_BY_CONTAINER.remove(containerId);
	}

	/** A display was removed; purge it from all bindings. */
	public static void onDisplayRemoved(int displayId) {
		if (displayId < 0) return;
		// Values are unboxed before comparing, so matching is by number rather than Integer
		// identity. Every entry pointing at the display is dropped.
		GUI_BY_CONTAINER.entrySet().removeIf(e -> e.getValue() != null && e.getValue() == displayId);
		GUI_BY_INSTANCE.entrySet().removeIf(e -> e.getValue() != null && e.getValue() == displayId);
		MAP_BY_INSTANCE.entrySet().removeIf(e -> e.getValue() != null && e.getValue() == displayId);
	}

	public static void clear() {
		GUI_BY_CONTAINER.clear();
		GUI_BY_INSTANCE.clear();
		MAP_BY_INSTANCE.clear();
		TERM_DIMS.clear();
	}

	/** GUI display for an open container, or -1. */
	public static int getGuiDisplayForContainer(int containerId) {
		Integer id = GUI_BY_CONTAINER.get(containerId);
		return id != null ? id : -1;
	}

	/** GUI display for a computer instance, or -1. */
	public static int getGuiDisplayForInstance(String instanceId) {
		if (instanceId == null) return -1;
		Integer id = GUI_BY_INSTANCE.get(instanceId);
		return id != null ? id : -1;
	}

	/** Map display for a computer instance, or -1. */
	public static int getMapDisplayForInstance(String instanceId) {
		if (instanceId == null) return -1;
		Integer id = MAP_BY_INSTANCE.get(instanceId);
		return id != null ? id : -1;
	}

	public static int getTerminalWidth(String instanceId, int fallback) {
		if (instanceId == null) return fallback;
		int[] d = TERM_DIMS.get(instanceId);
		// When no size was recorded for the instance, the fallback is returned.
		return d != null && d[0] > 0 ? d[0] : fallback;
	}

	public static int getTerminalHeight(String instanceId, int fallback) {
		if (instanceId == null) return fallback;
		int[] d = TERM_DIMS.get(instanceId);
		return d != null && d[1] > 0 ? d[1] : fallback;
	}
}
