/*
 * Loads still images into client displays in three stages: handle hands the bytes to one daemon
 * decoder thread, decodeImage scales them to the packet's w by h and queues the result, and
 * processQueuedFrames, called each client tick, applies up to four queued images and acknowledges
 * each. A failed decode is queued with null pixels, so a display that exists still gets its ack
 * sent. The server side flushes pending drawing for the display before broadcasting the image
 * bytes.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUBlockScopedManager;
import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUImageDecoder;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that loads one JPEG or PNG image into a region of a display.
 * Server -> Client
 *
 * <p>The client decodes the image off the client thread, applies it on a
 * later client tick and then acknowledges it with
 * {@link ImageAppliedAckPacket}.</p>
 */
public class LoadJPEGPacket {
    /**
     * Caps work per tick: 10 decoded images are applied over three ticks, 4, 4 and 2.
     */
    private static final int MAX_APPLIES_PER_CALL = 4;
    /**
     * The decoder thread adds to this queue while the client thread polls it, hence a concurrent
     * queue.
     */
    private static final Queue<DecodedImage> decodedImages = new ConcurrentLinkedQueue<>();
    /**
     * One worker means images decode and queue in arrival order; as a daemon it does not keep the
     * JVM alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DirectGPU-ImageDecoder");
        t.setDaemon(true);
        return t;
    });

    private final int displayId;
    private final byte[] imageData;
    private final int x, y, w, h;
    private final long ackToken;

    /**
     * Null pixels mark a decode that threw.
     */
    private record DecodedImage(LoadJPEGPacket packet, byte[] pixels) {}

    public LoadJPEGPacket(int displayId, byte[] imageData, int x, int y, int w, int h, long ackToken) {
        this.displayId = displayId;
        this.imageData = imageData;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.ackToken = ackToken;
    }

    public static void encode(LoadJPEGPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.x);
        buf.writeInt(packet.y);
        buf.writeInt(packet.w);
        buf.writeInt(packet.h);
        buf.writeLong(packet.ackToken);
        buf.writeByteArray(packet.imageData);
    }

    public static LoadJPEGPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int x = buf.readInt();
        int y = buf.readInt();
        int w = buf.readInt();
        int h = buf.readInt();
        long ackToken = buf.readLong();
        byte[] imageData = buf.readByteArray();
        return new LoadJPEGPacket(displayId, imageData, x, y, w, h, ackToken);
    }

    public static void handle(LoadJPEGPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A discarded image is never acknowledged, so the waiting server call only returns at
            // its timeout.
            if (DirectGPUMod.isGamePaused()) {
                DirectGPUMod.log("Game paused - discarding image packet for display " + packet.displayId);
                return;
            }
            DECODER.execute(() -> decodeImage(packet));
        });
        ctx.get().setPacketHandled(true);
    }

    private static void decodeImage(LoadJPEGPacket packet) {
        try {
            Map<String, Object> result = DirectGPUImageDecoder.decodeAndScaleImage(packet.imageData, packet.w, packet.h);
            decodedImages.add(new DecodedImage(packet, (byte[]) result.get("pixels")));
        } catch (Exception e) {
            DirectGPUMod.error("Failed to decode image for display " + packet.displayId + ": " + e.getMessage());
            decodedImages.add(new DecodedImage(packet, null));
        }
    }

    /**
     * Apply decoded images to their displays (client tick) and acknowledge them
     */
    public static void processQueuedFrames() {
        for (int i = 0; i < MAX_APPLIES_PER_CALL; i++) {
            DecodedImage image = decodedImages.poll();
            if (image == null) return;

            LoadJPEGPacket packet = image.packet();
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            // A missing display is skipped without an ack, and it still uses up one of the four
            // applies this tick.
            if (display == null) {
                DirectGPUMod.error("Display " + packet.displayId + " not found on client!");
                continue;
            }

            if (image.pixels() != null) {
                display.setPixels(image.pixels(), packet.x, packet.y, packet.w, packet.h);
                // Displays mirroring this one are refreshed right after the pixels change.
                DirectGPUClientManager.mirrorSourceToTargets(packet.displayId);
            } else {
                DirectGPUMod.error("Failed to decode image for display " + packet.displayId);
            }
            // Sent both after a successful apply and after a failed decode.
            DirectGPUNetwork.sendToServer(new ImageAppliedAckPacket(packet.ackToken));
        }
    }

    /**
     * Drop decoded images that are still waiting to be applied
     */
    public static void clearAllQueues() {
        // Images already handed to the decoder thread are not cancelled and can still be queued
        // afterwards.
        decodedImages.clear();
    }

    /**
     * Send an image load to all connected players
     */
    public static void sendJPEG(int globalDisplayId, byte[] imageBytes, int x, int y, int w, int h, long ackToken) {
        com.norvavel.directgpu.DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayById(globalDisplayId);
        if (display != null) {
            display.flushNowBeforeImage(); // drawing queued before the image reaches the client first
        }
        DirectGPUNetwork.sendToAllPlayers(new LoadJPEGPacket(globalDisplayId, imageBytes, x, y, w, h, ackToken));
    }
}
