// Stand-in for net.neoforged.fml.event.lifecycle.ParallelDispatchEvent: a setup event whose enqueued work the loader runs after it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Work> work = new ArrayList<>();

    public synchronized CompletableFuture<Void> enqueueWork(Runnable task) {
        Work entry = new Work(task, new CompletableFuture<>());
        work.add(entry);
        return entry.future;
    }

    // Runs the enqueued work in order on the calling thread, then rethrows the first failure as the loader does.
    public void runEnqueuedWork() {
        List<Work> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(work);
            work.clear();
        }
        RuntimeException failure = null;
        for (Work entry : tasks) {
            try {
                entry.task.run();
                entry.future.complete(null);
            } catch (RuntimeException | Error e) {
                entry.future.completeExceptionally(e);
                if (failure == null) {
                    failure = new IllegalStateException("Enqueued work failed", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private record Work(Runnable task, CompletableFuture<Void> future) {
    }
}
