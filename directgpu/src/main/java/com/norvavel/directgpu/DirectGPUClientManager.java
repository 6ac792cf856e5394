/*
 * Keeps the client-side registry of displays keyed by integer id. Alongside it, it tracks one
 * texture cache per display, the mirror links between displays, transparency staged before a
 * display exists, container-to-display bindings staged for later use, and the latest GUI display
 * for each computer. Most mutating entry points hop onto the Minecraft client thread through
 * runOnClientThread. Creating a display builds a PBO display and its cache, tells
 * DirectGPUClientRuntime, then applies any staged alpha. Pixel updates write the display, copy it
 * into its mirror targets and invalidate its texture cache so getDisplayTexture serves fresh
 * pixels. The maps are concurrent because getDisplay and mirrorSourceToTargets are also called
 * from the runtime worker thread.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.render.DirectGPUDisplay;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;
import com.norvavel.directgpu.render.DirectGPUTextureCache;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DirectGPUClientManager {

    /** A staged container-to-display binding. */
    public static final class PendingContainerBinding {
        private final int displayId;
        private final int computerId;

        public PendingContainerBinding(int displayId, int computerId) {
            this.displayId = displayId;
            this.computerId = computerId;
        }

        public int displayId() { return displayId; }
        public int computerId() { return computerId; }
    }

    /**
     * Displays by id; an entry lives from createOrUpdateDisplay until removeDisplay or cleanupAll,
     * and getDisplay, hasDisplay and the runtime worker read it without a thread hop.
     */
    private static final Map<Integer, DirectGPUDisplay> displays = new ConcurrentHashMap<>();
    /**
     * One texture cache per display id, created together with the display and invalidated after
     * each pixel, dimension or alpha change so the texture is rebuilt.
     */
    private static final Map<Integer, DirectGPUTextureCache> textureCache = new ConcurrentHashMap<>();
    /**
     * Source display id mapped to the ids that receive copies of its pixels; the sets are
     * concurrent because mirrorSourceToTargets iterates them on the worker thread while the client
     * thread edits them.
     */
    private static final Map<Integer, Set<Integer>> displayMirrors = new ConcurrentHashMap<>();
    /**
     * Clamped transparency requested before its display existed; createOrUpdateDisplay removes and
     * applies it.
     */
    private static final Map<Integer, AlphaState> pendingAlphaStates = new ConcurrentHashMap<>();
    /**
     * Container id mapped to its staged binding; entries leave through consume, clear,
     * removeDisplay or cleanupAll.
     */
    private static final Map<Integer, PendingContainerBinding> stagedContainerDisplayMap = new ConcurrentHashMap<>();
    /**
     * Computer id mapped to the id of its most recent GUI display.
     */
    private static final Map<Integer, Integer> computerLatestGuiDisplay = new ConcurrentHashMap<>();

    /** Remembers the latest GUI display per computer; a negative displayId clears it. */
    public static void setLatestGuiDisplayForComputer(int computerId, int displayId) {
        // Negative computer ids are ignored, so nothing is ever stored for them.
        if (computerId < 0) return;
        if (displayId < 0) {
            computerLatestGuiDisplay.remove(computerId);
        } else {
            computerLatestGuiDisplay.put(computerId, displayId);
        }
    }

    public static int getLatestGuiDisplayForComputer(int computerId) {
        // -1 means "none", both for a negative computer id and for a computer with no recorded
        // display.
        if (computerId < 0) return -1;
        Integer id = computerLatestGuiDisplay.get(computerId);
        return id != null ? id : -1;
    }

    /**
     * Runs the task inline when already on the client thread, otherwise queues it with
     * Minecraft.execute. Callers on other threads therefore return before the change happens, and
     * queued changes apply in submission order.
     */
    private static void runOnClientThread(Runnable task) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isSameThread()) {
            task.run();
        } else {
            mc.execute(task);
        }
    }

    /**
     * Alpha pair already clamped to 0..255, held until its display exists.
     */
    private record AlphaState(int drawAlpha, int backgroundAlpha) {}

    // Create or update a display
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                             int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        // Delegates with no owner UUID, no owner block position and fitContent false.
        createOrUpdateDisplay(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, null, null);
    }

    // Create or update a display with owner UUID
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                             int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier,
                                             UUID ownerUUID) {
        // Delegates with a null owner block position and fitContent false.
        createOrUpdateDisplay(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, ownerUUID, null);
    }

    // Full version with owner block position
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                             int width, int height, int pixelWidth, int pixelHeight,
                                             int resolutionMultiplier, UUID ownerUUID, net.minecraft.core.BlockPos ownerBlockPos) {
        // fitContent defaults to false.
        createOrUpdateDisplay(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier,
                ownerUUID, ownerBlockPos, false);
    }

    // Full version with owner block position and fit-to-content surface mapping
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                             int width, int height, int pixelWidth, int pixelHeight,
                                             int resolutionMultiplier, UUID ownerUUID, net.minecraft.core.BlockPos ownerBlockPos,
                                             boolean fitContent) {
        // Display state is only mutated on the client thread.
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            if (display == null) {
                // New displays are always the PBO variant, which is the only kind
                // applyTransparencyNow can change.
                display = new DirectGPUDisplayPBO(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
                display.setOwnerUUID(ownerUUID);
                display.setOwnerBlockPos(ownerBlockPos);
                display.fitContent = fitContent;
                displays.put(displayId, display);
                textureCache.put(displayId, new DirectGPUTextureCache(display));
                // Tells the runtime so command streams buffered before this display existed are
                // replayed on its worker thread.
                DirectGPUClientRuntime.displayCreated(displayId);
            } else {
                // An existing display is resized and its owner and fit flag overwritten. Its cache
                // is invalidated because the dimensions may have changed.
                display.updateDimensions(width, height, pixelWidth, pixelHeight, resolutionMultiplier);
                display.setOwnerUUID(ownerUUID);
                display.setOwnerBlockPos(ownerBlockPos);
                display.fitContent = fitContent;

                DirectGPUTextureCache cache = textureCache.get(displayId);
                if (cache != null) {
                    cache.invalidate();
                }
            }

            // Removing before applying means staged alpha is used once. For example,
            // applyTransparency(5, 300, -10) before display 5 exists stages (255, 0), which is
            // applied here on the first create.
            AlphaState pendingAlpha = pendingAlphaStates.remove(displayId);
            if (pendingAlpha != null) {
                applyTransparencyNow(display, pendingAlpha.drawAlpha(), pendingAlpha.backgroundAlpha());
            }
        });
    }

    public static void applyTransparency(int displayId, int drawAlpha, int backgroundAlpha) {
        // Clamping happens before the thread hop: 300 becomes 255 and -4 becomes 0.
        final int clampedDrawAlpha = Math.max(0, Math.min(255, drawAlpha));
        final int clampedBackgroundAlpha = Math.max(0, Math.min(255, backgroundAlpha));
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            // A display that is not created yet keeps only the last staged pair, because each call
            // overwrites the previous one.
            if (display == null) {
                pendingAlphaStates.put(displayId, new AlphaState(clampedDrawAlpha, clampedBackgroundAlpha));
                DirectGPUMod.log("Staged transparency for display " + displayId + " until it exists on client");
                return;
            }

            applyTransparencyNow(display, clampedDrawAlpha, clampedBackgroundAlpha);
        });
    }

    /**
     * Sets alpha on a PBO display, reinitializes it and invalidates its cache; used both for
     * immediate and for staged requests.
     */
    private static void applyTransparencyNow(DirectGPUDisplay display, int drawAlpha, int backgroundAlpha) {
        // Only PBO displays carry alpha; any other display logs a warning and stays unchanged.
        if (!(display instanceof DirectGPUDisplayPBO pboDisplay)) {
            DirectGPUMod.warn("Display " + display.id + " is not a PBO display; cannot apply transparency");
            return;
        }

        // Unchanged values return early, avoiding a reinitialize and a cache rebuild.
        if (pboDisplay.getDrawAlpha() == drawAlpha && pboDisplay.getBackgroundAlpha() == backgroundAlpha) {
            return;
        }

        pboDisplay.setAlphaValues(drawAlpha, backgroundAlpha);
        pboDisplay.reinitialize();

        // The cache is invalidated after reinitialize so the next texture fetch reflects the new
        // alpha.
        DirectGPUTextureCache cache = textureCache.get(display.id);
        if (cache != null) {
            cache.invalidate();
        }

        DirectGPUMod.log("Transparency settings applied to display " + display.id
                + " drawAlpha=" + drawAlpha
                + " backgroundAlpha=" + backgroundAlpha);
    }

    // Update full display
    public static void updatePixelsFull(int displayId, byte[] pixels) {
        // Unlike region updates, a missing display here is logged as an error listing the known
        // ids.
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            if (display == null) {
                DirectGPUMod.error("Cannot update pixels – display " + displayId + " not found on client. Known displays: " + displays.keySet());
                return;
            }

            display.updatePixels(pixels);

            // Mirrors are copied after the source holds its new pixels; each target's cache is
            // invalidated inside the copy.
            mirrorSourceToTargets(displayId);

            DirectGPUTextureCache cache = textureCache.get(displayId);
            if (cache != null) {
                cache.invalidate();
            }
        });
    }
    
    // Update region of display
    public static void updatePixelsRegion(int displayId, int x, int y, int w, int h, byte[] rgb) {
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            // Region updates for a display that does not exist are dropped silently.
            if (display == null) return;
            
            display.applyRegionPixels(x, y, w, h, rgb);

            // Region changes also refresh mirrors by copying the whole source frame, not just the
            // region.
            mirrorSourceToTargets(displayId);

            DirectGPUTextureCache cache = textureCache.get(displayId);
            if (cache != null) {
                cache.invalidate();
            }
        });
    }
    
    // Remove display
    public static void removeDisplay(int displayId) {
        // Teardown runs on the client thread. Playback, staged bindings, mirrors, staged alpha,
        // pocket tracking and runtime buffers are cleared before the cache and display are freed.
        runOnClientThread(() -> {
            DirectGPUMod.log("Removing display " + displayId);

            // Stop any active GIF animation playback for this display
            com.norvavel.directgpu.network.LoadGIFPacket.stopPlayback(displayId);

            // Remove any staged container binding that references this display.
            stagedContainerDisplayMap.entrySet().removeIf(entry -> entry.getValue().displayId() == displayId);

            // Removes the display both as a mirror source and from every other display's target
            // set.
            clearMirrorsForDisplay(displayId);
            pendingAlphaStates.remove(displayId);

            // Let pocket display tracking know the display is gone.
            com.norvavel.directgpu.pocket.PocketDisplayTracker.onDisplayRemoved(displayId);
            // Queues removal of this id's buffered command streams on the worker thread.
            DirectGPUClientRuntime.displayRemoved(displayId);

            DirectGPUTextureCache cache = textureCache.remove(displayId);
            if (cache != null) {
                cache.cleanup();
            }

            DirectGPUDisplay display = displays.remove(displayId);
            if (display != null) {
                // PBO displays are destroyed before the generic cleanup that every display gets.
                if (display instanceof DirectGPUDisplayPBO) {
                    ((DirectGPUDisplayPBO) display).destroy();
                }
                display.cleanup();
            }
        });
    }
    
    // Stage (or clear) a display binding for a container.
    // A negative displayId explicitly clears any staged binding for this container.
    public static void stageContainerDisplay(int containerId, int displayId, int computerId) {
        // Staging is deferred to the client thread when called from elsewhere, while
        // consumeStagedContainerDisplay reads the map on whichever thread calls it.
        runOnClientThread(() -> {
            if (displayId < 0) {
                stagedContainerDisplayMap.remove(containerId);
                DirectGPUMod.log("Cleared staged display for container " + containerId);
            } else {
                stagedContainerDisplayMap.put(containerId, new PendingContainerBinding(displayId, computerId));
                DirectGPUMod.log("Staged display " + displayId + " for container " + containerId + " computerId=" + computerId);
            }
        });
    }

    // Consume a staged binding for a container and return it, or null if none.
    // If the staged entry was for a different computer than expectedComputerId it is
    // discarded and null is returned. A negative computerId on either side is accepted as-is.
    public static PendingContainerBinding consumeStagedContainerDisplay(int containerId, int expectedComputerId) {
        // Example: a staged computerId of 7 with an expected id of 7 is returned and removed. An
        // expected id of 9 removes it and returns null. A staged -1 with an expected id of 9 is
        // returned.
        PendingContainerBinding pending = stagedContainerDisplayMap.get(containerId);
        if (pending == null) return null;

        if (pending.computerId() >= 0 && expectedComputerId >= 0
                && pending.computerId() != expectedComputerId) {
            stagedContainerDisplayMap.remove(containerId);
            DirectGPUMod.log("Discarded stale staged display for container " + containerId
                    + " expectedComputerId=" + expectedComputerId
                    + " packetComputerId=" + pending.computerId());
            return null;
        }

        // Both paths remove the entry, so each staged binding is handed out at most once.
        stagedContainerDisplayMap.remove(containerId);
        return pending;
    }

    // Clear any staged binding without using it.
    public static void clearStagedContainerDisplay(int containerId) {
        // Removes directly on the calling thread, without the client-thread hop that staging uses.
        stagedContainerDisplayMap.remove(containerId);
    }
    
    // Get display
    public static DirectGPUDisplay getDisplay(int displayId) {
        // Reads the concurrent map directly; the runtime worker thread calls this.
        return displays.get(displayId);
    }

    // Mirror one display's future pixel updates into another display
    public static void mirrorDisplay(int sourceDisplayId, int targetDisplayId) {
        runOnClientThread(() -> {
            // Both displays must already exist; otherwise the request is dropped, not staged.
            if (!displays.containsKey(sourceDisplayId) || !displays.containsKey(targetDisplayId)) {
                return;
            }

            displayMirrors.computeIfAbsent(sourceDisplayId, ignored -> ConcurrentHashMap.newKeySet())
                    .add(targetDisplayId);
            // An immediate copy makes the target match the source now; later changes reach it
            // through mirrorSourceToTargets.
            copyDisplayPixels(sourceDisplayId, targetDisplayId);
        });
    }

    // Stop mirroring one display into another
    public static void unmirrorDisplay(int sourceDisplayId, int targetDisplayId) {
        runOnClientThread(() -> {
            Set<Integer> targets = displayMirrors.get(sourceDisplayId);
            if (targets == null) {
                return;
            }

            targets.remove(targetDisplayId);
            // An emptied set is dropped so the source has no mirror entry left.
            if (targets.isEmpty()) {
                displayMirrors.remove(sourceDisplayId);
            }
        });
    }

    /**
     * Called after each source change, from this class on the client thread and from the runtime
     * worker. Copies go one level only: copyDisplayPixels does not call this again, so a target
     * that mirrors further does not pass the copy on.
     */
    public static void mirrorSourceToTargets(int sourceDisplayId) {
        Set<Integer> targets = displayMirrors.get(sourceDisplayId);
        if (targets == null || targets.isEmpty()) {
            return;
        }

        for (Integer targetDisplayId : targets) {
            copyDisplayPixels(sourceDisplayId, targetDisplayId);
        }
    }

    /**
     * Drops the display's own target set, then removes it from every other source's set.
     */
    private static void clearMirrorsForDisplay(int displayId) {
        displayMirrors.remove(displayId);

        for (Set<Integer> targets : displayMirrors.values()) {
            targets.remove(displayId);
        }
    }

    /**
     * Static synchronized, so copies started from the client thread and from the worker thread do
     * not interleave.
     */
    private static synchronized void copyDisplayPixels(int sourceDisplayId, int targetDisplayId) {
        DirectGPUDisplay source = displays.get(sourceDisplayId);
        DirectGPUDisplay target = displays.get(targetDisplayId);
        if (source == null || target == null) {
            return;
        }

        source.swapBuffers();
        byte[] pixels = source.getPixelsCopy();
        // Equal pixel sizes take a full-frame update. Otherwise the source pixels go to setPixels
        // at (0,0) with the source's size; for example, a 64x32 source passes width 64 and height
        // 32 into a 128x64 target.
        if (source.getPixelWidth() == target.getPixelWidth() && source.getPixelHeight() == target.getPixelHeight()) {
            target.updatePixels(pixels);
        } else {
            target.setPixels(pixels, 0, 0, source.getPixelWidth(), source.getPixelHeight());
        }

        // Only the target's cache is invalidated here; callers invalidate the source's cache
        // themselves.
        DirectGPUTextureCache cache = textureCache.get(targetDisplayId);
        if (cache != null) {
            cache.invalidate();
        }
    }
    
    // Get texture for display
    public static net.minecraft.resources.ResourceLocation getDisplayTexture(int displayId) {
        DirectGPUTextureCache cache = textureCache.get(displayId);
        // Returns null when the display has no cache, for example before creation or after
        // removal.
        return cache != null ? cache.getTexture() : null;
    }
    
    // Check if display exists
    public static boolean hasDisplay(int displayId) {
        return displays.containsKey(displayId);
    }

    public static Iterable<Integer> getAllDisplayIds() {
        // Returns the map's live key-set view, so it reflects displays added or removed later.
        return displays.keySet();
    }
    
    // Clean up all displays
    public static void cleanupAll() {
        // Runs on the calling thread with no hop. Staged data and playback are cleared first, then
        // caches are freed before displays, the same order removeDisplay uses.
        DirectGPUMod.log("Cleaning up all displays...");
        stagedContainerDisplayMap.clear();
        displayMirrors.clear();
        pendingAlphaStates.clear();

        // Stop all active GIF animation playback
        com.norvavel.directgpu.network.LoadGIFPacket.stopAllPlayback();

        for (DirectGPUTextureCache cache : textureCache.values()) {
            cache.cleanup();
        }
        textureCache.clear();

        for (DirectGPUDisplay display : displays.values()) {
            if (display instanceof DirectGPUDisplayPBO) {
                ((DirectGPUDisplayPBO) display).destroy();
            }
            display.cleanup();
        }
        displays.clear();
    }
}
