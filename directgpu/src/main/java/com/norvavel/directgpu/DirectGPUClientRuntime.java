/*
 * Applies command streams and image blits to client displays on one daemon worker thread, so
 * queued tasks run in submission order. Streams for a display that does not exist yet are buffered
 * in PENDING and replayed either by displayCreated or just before the next stream for that
 * display. PENDING is a plain HashMap, but it is read and written only inside tasks on that single
 * worker, which keeps it consistent. After each applied stream or blit, mirror targets receive a
 * copy through DirectGPUClientManager.mirrorSourceToTargets.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side runtime that replays display commands on a dedicated worker thread.
 */
@OnlyIn(Dist.CLIENT)
public final class DirectGPUClientRuntime {
    /**
     * One thread keeps display commands in order. As a daemon it does not keep the JVM alive.
     */
    private static final ExecutorService RENDER_WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DirectGPU-Client-Runtime");
        thread.setDaemon(true);
        // Math.max(MIN_PRIORITY + 3, MIN_PRIORITY) is 4, one below the normal priority of 5.
        thread.setPriority(Math.max(Thread.MIN_PRIORITY + 3, Thread.MIN_PRIORITY));
        return thread;
    });

    private DirectGPUClientRuntime() {
    }

    // Command streams can arrive before the display exists on the client. Buffer
    // them per display and replay once the display exists instead of dropping them.
    private static final Map<Integer, java.util.ArrayList<byte[]>> PENDING = new HashMap<>();
    /**
     * Per-display cap: the 513th stream for a missing display evicts the oldest buffered one at
     * index 0.
     */
    private static final int MAX_PENDING_STREAMS = 512;

    public static void enqueueCommandStream(final int displayId, final byte[] commands) {
        // Null or empty streams are ignored before anything is queued.
        if (commands == null || commands.length == 0) {
            return;
        }
        // Copy the buffer since the replay task runs asynchronously on the worker thread.
        final byte[] ownedCommands = commands.clone();
        RENDER_WORKER.execute(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            if (display == null) {
                java.util.ArrayList<byte[]> list =
                        PENDING.computeIfAbsent(displayId, k -> new java.util.ArrayList<>());
                if (list.size() >= MAX_PENDING_STREAMS) {
                    list.remove(0);
                }
                list.add(ownedCommands);
                return;
            }
            // Buffered streams replay first, so older commands land before this one.
            drainPending(displayId, display);
            display.applyCommandStream(ownedCommands);
            // Mirrors are refreshed on the worker thread after each applied stream.
            DirectGPUClientManager.mirrorSourceToTargets(displayId);
        });
    }

    /**
     * Replays and discards the buffered streams for one display in arrival order; only called from
     * worker tasks.
     */
    private static void drainPending(final int displayId, final DirectGPUDisplay display) {
        java.util.ArrayList<byte[]> list = PENDING.remove(displayId);
        if (list == null) {
            return;
        }
        for (byte[] c : list) {
            display.applyCommandStream(c);
        }
    }

    public static void displayCreated(final int displayId) {
        // Drain on the worker thread so buffered commands replay in order with new ones;
        // the display is looked up again there.
        RENDER_WORKER.execute(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            if (display != null) {
                drainPending(displayId, display);
                DirectGPUClientManager.mirrorSourceToTargets(displayId);
            }
        });
    }

    public static void displayRemoved(final int displayId) {
        // Queued rather than run directly, so it comes after tasks already waiting. Streams sent
        // later for this id are buffered again if the display is missing.
        RENDER_WORKER.execute(() -> PENDING.remove(displayId));
    }

    public static void enqueueImageBlit(final int displayId,
                                        final byte[] pixels,
                                        final int x,
                                        final int y,
                                        final int w,
                                        final int h) {
        // Delegates with no completion callback.
        enqueueImageBlit(displayId, pixels, x, y, w, h, null);
    }

    public static void enqueueImageBlit(final int displayId,
                                        final byte[] pixels,
                                        final int x,
                                        final int y,
                                        final int w,
                                        final int h,
                                        final Runnable onApplied) {
        // Delegates with an empty keep region of 0x0 at the origin.
        enqueueImageBlit(displayId, pixels, x, y, w, h, 0, 0, 0, 0, onApplied);
    }

    /**
     * Variant with a keep region {@code [kx,kx+kw) × [ky,ky+kh)} (display coordinates)
     * that is passed to the display's setPixelsKeeping.
     */
    public static void enqueueImageBlit(final int displayId,
                                        final byte[] pixels,
                                        final int x,
                                        final int y,
                                        final int w,
                                        final int h,
                                        final int kx,
                                        final int ky,
                                        final int kw,
                                        final int kh,
                                        final Runnable onApplied) {
        // Null or empty pixels and non-positive sizes are dropped before queuing. The pixel array
        // is passed to the worker as given, with no copy made here.
        if (pixels == null || pixels.length == 0 || w <= 0 || h <= 0) {
            return;
        }
        RENDER_WORKER.execute(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            if (display == null) {
                // Unlike command streams, a blit for a missing display is discarded, not buffered,
                // and onApplied is not run.
                return;
            }
            display.setPixelsKeeping(pixels, x, y, w, h, kx, ky, kw, kh);
            DirectGPUClientManager.mirrorSourceToTargets(displayId);
            // The callback runs on the worker thread, only after the pixels were applied and
            // mirrors refreshed.
            if (onApplied != null) {
                onApplied.run();
            }
        });
    }

    public static void shutdown() {
        // shutdownNow interrupts the running task and drops queued ones, so buffered PENDING
        // streams are never replayed.
        RENDER_WORKER.shutdownNow();
    }
}
