/*
 * Client-side registry of displays and the state attached to them: texture caches, mirror links,
 * transparency waiting for its display to exist, display bindings staged per container, and the
 * latest GUI display per computer. Methods that create, change or tear down displays hand their
 * work to runOnClientThread, so calls from other threads return before the change lands. Lookups,
 * consumeStagedContainerDisplay, clearStagedContainerDisplay and cleanupAll act at once on the
 * caller's thread. A display is always created together with its texture cache, and each pixel or
 * setting change invalidates that cache. removeDisplay and cleanupAll release caches and displays
 * and stop GIF playback.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.LoadGIFPacket;
import com.norvavel.directgpu.pocket.PocketDisplayTracker;
import com.norvavel.directgpu.render.DirectGPUDisplay;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;
import com.norvavel.directgpu.render.DirectGPUTextureCache;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DirectGPUClientManager {
    /**
     * Display and computer ids recorded for a container until consumeStagedContainerDisplay takes
     * them; a negative computer id skips the computer match check there.
     */
    public static final class PendingContainerBinding {
        private final int displayId;
        private final int computerId;

        public PendingContainerBinding(int displayId, int computerId) {
            this.displayId = displayId;
            this.computerId = computerId;
        }

        public int displayId() {
            return displayId;
        }

        public int computerId() {
            return computerId;
        }
    }

    private static final Map<Integer, DirectGPUDisplay> displays = new ConcurrentHashMap<>();
    private static final Map<Integer, DirectGPUTextureCache> textureCache = new ConcurrentHashMap<>();
    /**
     * Maps a source display id to the targets that get a pixel copy when mirroring starts and
     * after each full pixel update of the source.
     */
    private static final Map<Integer, Set<Integer>> displayMirrors = new ConcurrentHashMap<>();
    /**
     * Transparency requested before its display exists; it is applied and removed when that
     * display is created or updated.
     */
    private static final Map<Integer, AlphaState> pendingAlphaStates = new ConcurrentHashMap<>();
    /**
     * Keyed by container id, with at most one pending binding per container; a newer stage
     * replaces the older one.
     */
    private static final Map<Integer, PendingContainerBinding> stagedContainerDisplayMap = new ConcurrentHashMap<>();
    /**
     * Maps a computer id to a display id; reads report -1 when there is no entry.
     */
    private static final Map<Integer, Integer> computerLatestGuiDisplay = new ConcurrentHashMap<>();

    public static void setLatestGuiDisplayForComputer(int computerId, int displayId) {
        // Negative computer ids are ignored, and a negative display id removes the entry instead
        // of storing it.
        if (computerId < 0) {
            return;
        }
        if (displayId < 0) {
            computerLatestGuiDisplay.remove(computerId);
        } else {
            computerLatestGuiDisplay.put(computerId, displayId);
        }
    }

    public static int getLatestGuiDisplayForComputer(int computerId) {
        if (computerId < 0) {
            return -1;
        }
        Integer id = computerLatestGuiDisplay.get(computerId);
        return id != null ? id : -1;
    }

    /**
     * Runs inline when already on the client thread, otherwise queues on the Minecraft executor,
     * so the caller never waits for the result.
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
     * Alpha values, already clamped to 0..255 by applyTransparency.
     */
    private record AlphaState(int drawAlpha, int backgroundAlpha) {}
    
    /**
     * Delegates with no owner UUID and no owner block position.
     */
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                            int width, int height, int pixelWidth, int pixelHeight,
                                            int resolutionMultiplier) {
        createOrUpdateDisplay(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, null, null);
    }
    
    /**
     * Delegates with no owner block position.
     */
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                            int width, int height, int pixelWidth, int pixelHeight,
                                            int resolutionMultiplier, UUID ownerUUID) {
        createOrUpdateDisplay(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, ownerUUID, null);
    }
    
    public static void createOrUpdateDisplay(int displayId, int x, int y, int z, String facing,
                                            int width, int height, int pixelWidth, int pixelHeight,
                                            int resolutionMultiplier, UUID ownerUUID, BlockPos ownerBlockPos) {
        // Position and facing are used only when the display is first built; an existing display
        // keeps them, and only its sizes and owner fields change, with the owner values
        // overwritten even when null.
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            
            if (display == null) {

                // New displays are always the PBO kind, the only kind whose transparency
                // applyTransparencyNow can change.
                display = new DirectGPUDisplayPBO(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight,
                                                resolutionMultiplier);
                display.setOwnerUUID(ownerUUID);
                display.setOwnerBlockPos(ownerBlockPos);
                displays.put(displayId, display);

                DirectGPUTextureCache cache = new DirectGPUTextureCache(display);
                textureCache.put(displayId, cache);
            } else {

                display.updateDimensions(width, height, pixelWidth, pixelHeight, resolutionMultiplier);
                display.setOwnerUUID(ownerUUID);
                display.setOwnerBlockPos(ownerBlockPos);
                
                DirectGPUTextureCache cache = textureCache.get(displayId);
                if (cache != null) {
                    cache.invalidate();
                }
            }
            
            // Taking the staged alpha out with remove makes it apply once, on the first create or
            // update after the request.
            AlphaState pendingAlpha = pendingAlphaStates.remove(displayId);
            if (pendingAlpha != null) {
                applyTransparencyNow(display, pendingAlpha.drawAlpha(), pendingAlpha.backgroundAlpha());
            }
        });
    }

    public static void applyTransparency(int displayId, int drawAlpha, int backgroundAlpha) {
        // Clamping happens before queuing; for example, 300 becomes 255 and -5 becomes 0.
        int clampedDrawAlpha = Math.max(0, Math.min(255, drawAlpha));
        int clampedBackgroundAlpha = Math.max(0, Math.min(255, backgroundAlpha));

        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            if (display == null) {
                // A later request for the same id overwrites an earlier staged one, so only the
                // last values are applied.
                pendingAlphaStates.put(displayId, new AlphaState(clampedDrawAlpha, clampedBackgroundAlpha));
                DirectGPUMod.log("Staged transparency for display " + displayId + " until it exists on client");
                return;
            }

            applyTransparencyNow(display, clampedDrawAlpha, clampedBackgroundAlpha);
        });
    }

    private static void applyTransparencyNow(DirectGPUDisplay display, int drawAlpha, int backgroundAlpha) {
        if (display instanceof DirectGPUDisplayPBO pboDisplay) {
            pboDisplay.setAlphaValues(drawAlpha, backgroundAlpha);
            // Reinitializes after the new alpha values are set, then invalidates the cache so the
            // old texture is not reused.
            pboDisplay.reinitialize();

            DirectGPUTextureCache cache = textureCache.get(display.id);
            if (cache != null) {
                cache.invalidate();
            }

            DirectGPUMod.log("Transparency settings applied to display " + display.id +
                " drawAlpha=" + drawAlpha + " backgroundAlpha=" + backgroundAlpha);
        } else {
            DirectGPUMod.warn("Display " + display.id + " is not a PBO display; cannot apply transparency");
        }
    }

    public static void updatePixelsFull(int displayId, byte[] pixels) {
        runOnClientThread(() -> {
            DirectGPUDisplay display = displays.get(displayId);
            // Unlike transparency, pixels for an unknown display are not staged; they are logged
            // and dropped.
            if (display == null) {
                DirectGPUMod.error("Cannot update pixels \u2013 display " + displayId + " not found on client. Known displays: " + displays.keySet());
                return;
            }
            
            display.updatePixels(pixels);
            // Mirror targets are refreshed before the source cache is invalidated; each target's
            // own cache is invalidated inside copyDisplayPixels.
            mirrorSourceToTargets(displayId);
            
            DirectGPUTextureCache cache = textureCache.get(displayId);
            if (cache != null) {
                cache.invalidate();
            }
        });
    }
    
    public static void removeDisplay(int displayId) {
        runOnClientThread(() -> {
            DirectGPUMod.log("Removing display " + displayId);
            // Stops playback and drops every link to the id (staged container bindings, mirrors in
            // both directions, pending alpha, pocket tracking) before releasing the cache and,
            // last, the display.
            LoadGIFPacket.stopPlayback(displayId);
            stagedContainerDisplayMap.entrySet().removeIf(e -> e.getValue().displayId() == displayId);
            clearMirrorsForDisplay(displayId);
            pendingAlphaStates.remove(displayId);
            PocketDisplayTracker.onDisplayRemoved(displayId);
            
            DirectGPUTextureCache cache = textureCache.remove(displayId);
            if (cache != null) {
                cache.cleanup();
            }
            
            DirectGPUDisplay display = displays.remove(displayId);
            if (display != null) {
                if (display instanceof DirectGPUDisplayPBO) {
                    ((DirectGPUDisplayPBO) display).destroy();
                }
                display.cleanup();
            }
        });
    }

    public static void stageContainerDisplay(int containerId, int displayId, int computerId) {
        runOnClientThread(() -> {
            if (displayId < 0) {
                stagedContainerDisplayMap.remove(containerId);
                DirectGPUMod.log("Cleared staged display for container " + containerId);
            } else {
                stagedContainerDisplayMap.put(containerId, new PendingContainerBinding(displayId, computerId));
                DirectGPUMod.log("Staged display " + displayId + " for container " + containerId
                        + " computerId=" + computerId);
            }
        });
    }

    /**
     * Runs on the caller's thread; the entry is removed both on success and on mismatch, so a
     * binding can be consumed at most once.
     */
    public static PendingContainerBinding consumeStagedContainerDisplay(int containerId, int expectedComputerId) {
        PendingContainerBinding pending = stagedContainerDisplayMap.get(containerId);
        if (pending == null) {
            return null;
        }

        // The check applies only when both computer ids are non-negative: a binding staged with 4
        // and expected 7 is discarded and null is returned, while staged 4 with expected -1, or
        // staged -1 with expected 7, is returned.
        if (pending.computerId() >= 0 && expectedComputerId >= 0 && pending.computerId() != expectedComputerId) {

            stagedContainerDisplayMap.remove(containerId);
            DirectGPUMod.log("Discarded stale staged display for container " + containerId
                    + " expectedComputerId=" + expectedComputerId
                    + " packetComputerId=" + pending.computerId());
            return null;
        }

        stagedContainerDisplayMap.remove(containerId);
        return pending;
    }

    public static void clearStagedContainerDisplay(int containerId) {
        stagedContainerDisplayMap.remove(containerId);
    }
    
    public static DirectGPUDisplay getDisplay(int displayId) {
        return displays.get(displayId);
    }

    public static void mirrorDisplay(int sourceDisplayId, int targetDisplayId) {
        runOnClientThread(() -> {
            // Linking is refused unless both displays already exist; the first copy happens
            // straight away, so the target does not wait for the next source update.
            if (!displays.containsKey(sourceDisplayId) || !displays.containsKey(targetDisplayId)) {
                return;
            }

            displayMirrors.computeIfAbsent(sourceDisplayId, id -> ConcurrentHashMap.newKeySet()).add(targetDisplayId);
            copyDisplayPixels(sourceDisplayId, targetDisplayId);
        });
    }

    public static void unmirrorDisplay(int sourceDisplayId, int targetDisplayId) {
        runOnClientThread(() -> {
            Set<Integer> targets = displayMirrors.get(sourceDisplayId);
            if (targets == null) {
                return;
            }

            targets.remove(targetDisplayId);
            // Removing the last target drops the source's entry, so no empty sets stay in the map.
            if (targets.isEmpty()) {
                displayMirrors.remove(sourceDisplayId);
            }
        });
    }

    /**
     * Copies one level only: each target is written directly rather than through updatePixelsFull,
     * so a target's own mirrors are not refreshed.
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

    private static void clearMirrorsForDisplay(int displayId) {
        // Drops the id both as a source and as a target in every other source's set.
        displayMirrors.remove(displayId);
        for (Set<Integer> targets : displayMirrors.values()) {
            targets.remove(displayId);
        }
    }

    private static void copyDisplayPixels(int sourceDisplayId, int targetDisplayId) {
        DirectGPUDisplay source = displays.get(sourceDisplayId);
        DirectGPUDisplay target = displays.get(targetDisplayId);
        if (source == null || target == null) {
            return;
        }

        byte[] pixels = source.getPixelsCopy();
        // When pixel sizes match, the target is replaced wholesale; otherwise the source is
        // written at offset 0, 0 using the source's own width and height.
        if (source.getPixelWidth() == target.getPixelWidth() && source.getPixelHeight() == target.getPixelHeight()) {
            target.updatePixels(pixels);
        } else {
            target.setPixels(pixels, 0, 0, source.getPixelWidth(), source.getPixelHeight());
        }

        DirectGPUTextureCache cache = textureCache.get(targetDisplayId);
        if (cache != null) {
            cache.invalidate();
        }
    }
    
    /**
     * Returns null for an unknown id; otherwise the texture comes from that display's cache.
     */
    public static ResourceLocation getDisplayTexture(int displayId) {
        DirectGPUTextureCache cache = textureCache.get(displayId);
        return cache != null ? cache.getTexture() : null;
    }
    
    public static boolean hasDisplay(int displayId) {
        return displays.containsKey(displayId);
    }
    
    /**
     * Returns the live key view of the concurrent map, so iteration reflects concurrent adds and
     * removals without throwing.
     */
    public static Iterable<Integer> getAllDisplayIds() {
        return displays.keySet();
    }
    
    /**
     * Runs on the caller's thread, not through runOnClientThread; it clears linking state and
     * playback first, then releases caches and displays in the same order as removeDisplay.
     */
    public static void cleanupAll() {
        DirectGPUMod.log("Cleaning up all displays...");
        stagedContainerDisplayMap.clear();
        displayMirrors.clear();
        pendingAlphaStates.clear();
        LoadGIFPacket.stopAllPlayback();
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
