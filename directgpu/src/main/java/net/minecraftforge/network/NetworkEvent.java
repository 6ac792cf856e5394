package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Forge-style packet context kept by the DirectGPU packets, backed by a
 * NeoForge {@link IPayloadContext}.
 */
public class NetworkEvent {
    /**
     * Wraps a NeoForge payload context so packet handlers written against the Forge API keep
     * working.
     */
    public static class Context {
        private final IPayloadContext ctx;

        public Context(IPayloadContext ctx) {
            this.ctx = ctx;
        }

        /**
         * Scheduling is left to NeoForge; the returned future lets callers chain on the queued
         * work.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return ctx.enqueueWork(work);
        }

        /** NeoForge payloads need no "handled" flag. */
        public void setPacketHandled(boolean handled) {
        }

        /** The sending player for a server-bound packet, else null. */
        public ServerPlayer getSender() {
            // Any player that is not a ServerPlayer, as on the client, gives null.
            return ctx.player() instanceof ServerPlayer sender ? sender : null;
        }
    }
}
