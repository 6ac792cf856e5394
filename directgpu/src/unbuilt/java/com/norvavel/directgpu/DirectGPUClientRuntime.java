/*
 * Applies drawing command streams to client displays on one background daemon thread, so the
 * caller's thread does not do the work. Streams for all displays run one at a time in the order
 * they were queued, and shutdown stops the worker.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DirectGPUClientRuntime {
    /**
     * Marked daemon so it never keeps the JVM alive; its priority is one below normal, which is 4
     * with the standard constants.
     */
    private static final ExecutorService RENDER_WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DirectGPU-Client-Runtime");
            thread.setDaemon(true);
            thread.setPriority(Math.max(Thread.NORM_PRIORITY - 1, Thread.MIN_PRIORITY));
            return thread;
        }
    });

    private DirectGPUClientRuntime() {
    }

    public static void enqueueCommandStream(int displayId, byte[] commands) {
        // Null or empty streams are dropped without queuing anything.
        if (commands == null || commands.length == 0) {
            return;
        }

        // Cloned so the caller may reuse or change its array after this returns.
        final byte[] ownedCommands = commands.clone();
        RENDER_WORKER.execute(() -> {
            // The display is looked up when the task runs, so a display removed in the meantime is
            // skipped.
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
            if (display == null) {
                return;
            }
            display.applyCommandStream(ownedCommands);
        });
    }

    public static void shutdown() {
        // shutdownNow interrupts the worker and discards streams still in the queue.
        RENDER_WORKER.shutdownNow();
    }
}
