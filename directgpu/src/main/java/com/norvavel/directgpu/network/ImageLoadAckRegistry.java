package com.norvavel.directgpu.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server-side tokens that let a Lua image load wait until a client has put
 * the image on screen (see {@link ImageAppliedAckPacket}).
 */
public final class ImageLoadAckRegistry {
    /**
     * Starts at 1, so the 0 carried by stop packets never matches a pending wait.
     */
    private static final AtomicLong NEXT_TOKEN = new AtomicLong(1);
    private static final Map<Long, CompletableFuture<Void>> PENDING = new ConcurrentHashMap<>();

    private ImageLoadAckRegistry() {}

    /** A new token, registered before the image is sent so an early ack still counts. */
    public static long newToken() {
        long token = NEXT_TOKEN.getAndIncrement();
        PENDING.put(token, new CompletableFuture<>());
        return token;
    }

    /**
     * Blocks until the token is acknowledged or the timeout passes, then
     * forgets it. Returns whether the ack arrived.
     */
    public static boolean await(long token, long timeoutMs) {
        // A missing token was never issued or was already consumed by an earlier await, so this
        // returns false at once without waiting.
        CompletableFuture<Void> ack = PENDING.get(token);
        if (ack == null) return false;
        try {
            ack.get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        } finally {
            // The token is removed on every outcome, so an ack arriving after a timeout finds
            // nothing and is ignored.
            PENDING.remove(token);
        }
    }

    /** Marks a token acknowledged; unknown or expired tokens are ignored. */
    public static void complete(long token) {
        CompletableFuture<Void> ack = PENDING.get(token);
        if (ack != null) {
            ack.complete(null);
        }
    }
}
