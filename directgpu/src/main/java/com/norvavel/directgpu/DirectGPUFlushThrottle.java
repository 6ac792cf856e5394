package com.norvavel.directgpu;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bounded-burst scheduler for direct-GPU broadcast flushes.
 *
 * <p>Senders only mark a display pending via {@link #request(int)}; each
 * {@link #tick()} hands a budgeted pass over the pending displays to one
 * shared background daemon thread, which performs the actual flushes.</p>
 */
public final class DirectGPUFlushThrottle {
    /** Max bytes a single pass flushes across all displays. */
    private static final int BYTE_BUDGET_PER_TICK = 1_000_000;

    /** Max flush operations a single pass performs across all displays. */
    private static final int MAX_SENDS_PER_TICK = 8;

    private DirectGPUFlushThrottle() {}

    /**
     * Insertion order gives oldest-first polling, and repeated requests collapse into one entry.
     */
    private static final LinkedHashSet<Integer> PENDING = new LinkedHashSet<>();

    public static synchronized void request(int id) {
        PENDING.add(id);
    }

    /** Drop a display from the pending set. */
    public static synchronized void cancel(int id) {
        PENDING.remove(id);
    }

    public static synchronized void clear() {
        PENDING.clear();
    }

    private static synchronized Integer pollNext() {
        Iterator<Integer> it = PENDING.iterator();
        if (!it.hasNext()) {
            return null;
        }
        Integer id = it.next();
        it.remove();
        return id;
    }

    // ── Background worker ───────────────────────────────────────────────────

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DirectGPU-Flush");
        t.setDaemon(true);
        return t;
    });

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private static synchronized boolean hasPending() {
        return !PENDING.isEmpty();
    }

    /**
     * Hands a budgeted slice of pending flush work to the background worker.
     * At most one worker pass is in flight at a time; new requests accumulate
     * in {@link #PENDING} and are picked up by a later pass.
     */
    public static void tick() {
        if (!hasPending()) {
            return;
        }
        if (!RUNNING.compareAndSet(false, true)) {
            return; // a pass is already in flight; it will pick up new requests
        }
        WORKER.execute(() -> {
            try {
                runBudgeted();
            } catch (Throwable t) {
                DirectGPUMod.warn("DirectGPU flush worker failed: " + t);
            } finally {
                // Cleared in finally so a failed pass does not block every later tick.
                RUNNING.set(false);
            }
        });
    }

    /** Budgeted flush pass — runs on {@link #WORKER}. */
    private static void runBudgeted() {
        int bytes = 0;
        int sends = 0;
        // Not-due ids are held here and re-added only after the loop, so pollNext cannot hand the
        // same id back within this pass.
        LinkedHashSet<Integer> notYetDue = new LinkedHashSet<>();
        // The budget is checked before each flush, so one large flush can overshoot it: 900_000
        // then 500_000 bytes ends the pass at 1_400_000.
        while (sends < MAX_SENDS_PER_TICK && bytes < BYTE_BUDGET_PER_TICK) {
            Integer id = pollNext();
            if (id == null) {
                break;
            }
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayById(id);
            if (display == null) {
                continue; // display no longer exists; drop
            }
            // A thrown flush leaves this at zero, so the display is dropped rather than retried.
            int sent = 0;
            try {
                sent = display.sendPendingBroadcastFlush();
            } catch (Throwable t) {
                DirectGPUMod.warn("Throttled display flush failed for display " + id + ": " + t);
            }
            // A return of zero counts toward neither limit and drops the id without requeueing it.
            if (sent > 0) {
                sends++;
                bytes += sent;
            } else if (sent < 0) {
                // Not due yet; requeue for a later pass.
                notYetDue.add(id);
            }
        }
        if (!notYetDue.isEmpty()) {
            synchronized (DirectGPUFlushThrottle.class) {
                // Requeued ids go after newer requests; ids re-requested meanwhile stay where they
                // are, without duplicates.
                PENDING.addAll(notYetDue);
            }
        }
    }
}
