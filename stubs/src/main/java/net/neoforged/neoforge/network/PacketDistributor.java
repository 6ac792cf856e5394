// Stand-in for net.neoforged.neoforge.network.PacketDistributor: an in-process loopback between the server and the one client.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * No connection is used here: each payload is encoded and decoded with its registered codec in
 * process and handled on the receiver's main thread, and the only client is the local one, matched
 * to a server player by UUID, where the game sends over each player's network connection.
 */
public final class PacketDistributor {
    /**
     * A fixed radius in chunks here; the game sends to whichever players are tracking the chunk,
     * as the server's view distance decides.
     */
    private static final int VIEW_DISTANCE = 10;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = connectedPlayer(server);
        if (sender != null) {
            deliver(server.registryAccess(), sender, server::execute, payload, payloads);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer connected = connectedPlayer(ServerLifecycleHooks.getCurrentServer());
        if (connected != null && connected.getUUID().equals(player.getUUID())) {
            sendToClient(payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connectedPlayer(ServerLifecycleHooks.getCurrentServer()) != null) {
            sendToClient(payload, payloads);
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer connected = connectedPlayer(ServerLifecycleHooks.getCurrentServer());
        if (connected != null && connected.serverLevel() == level && isInViewDistance(connected.chunkPosition(), chunkPos)) {
            sendToClient(payload, payloads);
        }
    }

    // The server player of the connected client: the one in the server's player list with the client player's UUID.
    private static ServerPlayer connectedPlayer(MinecraftServer server) {
        Minecraft minecraft = Minecraft.getInstance();
        if (server == null || minecraft == null || minecraft.player == null) {
            return null;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getUUID().equals(minecraft.player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    private static boolean isInViewDistance(ChunkPos center, ChunkPos chunk) {
        long dx = Math.max(0, Math.abs(chunk.x - center.x) - 1);
        long dz = Math.max(0, Math.abs(chunk.z - center.z) - 1);
        return dx * dx + dz * dz < (long) VIEW_DISTANCE * VIEW_DISTANCE;
    }

    private static void sendToClient(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft minecraft = Minecraft.getInstance();
        deliver(ServerLifecycleHooks.getCurrentServer().registryAccess(), minecraft.player, minecraft::execute, payload, payloads);
    }

    private static void deliver(RegistryAccess registryAccess, Player receiver, Executor receiverThread, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> all = new ArrayList<>();
        all.add(payload);
        all.addAll(Arrays.asList(payloads));
        for (CustomPacketPayload each : all) {
            NetworkRegistry.Registration<?> registration = NetworkRegistry.getRegistration(each.type().id());
            if (registration == null) {
                throw new IllegalStateException("Unregistered payload type: " + each.type().id());
            }
            deliver(registration, registryAccess, new LoopbackContext(receiver, receiverThread), each);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(NetworkRegistry.Registration<T> registration, RegistryAccess registryAccess, LoopbackContext context, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        registration.codec().encode(buf, (T) payload);
        T received = registration.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        context.receiverThread.execute(() -> {
            context.handlerThread = Thread.currentThread();
            registration.handler().handle(received, context);
        });
    }

    // Handlers run on the receiving side's main thread; work enqueued from that thread runs at once, as in the game.
    private static final class LoopbackContext implements IPayloadContext {
        private final Player player;
        private final Executor receiverThread;
        private volatile Thread handlerThread;

        LoopbackContext(Player player, Executor receiverThread) {
            this.player = player;
            this.receiverThread = receiverThread;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            if (Thread.currentThread() == handlerThread) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.runAsync(task, receiverThread).exceptionally(e -> {
                System.err.println("Failed to process a synchronized task of a payload");
                e.printStackTrace();
                return null;
            });
        }
    }
}
