package com.norvavel.directgpu.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet a client sends once a loaded image is on its display, releasing the
 * Lua call that waits for it
 * Client -> Server
 */
public class ImageAppliedAckPacket {
    private final long ackToken;

    public ImageAppliedAckPacket(long ackToken) {
        this.ackToken = ackToken;
    }

    public static void encode(ImageAppliedAckPacket packet, FriendlyByteBuf buf) {
        buf.writeLong(packet.ackToken);
    }

    public static ImageAppliedAckPacket decode(FriendlyByteBuf buf) {
        return new ImageAppliedAckPacket(buf.readLong());
    }

    public static void handle(ImageAppliedAckPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. The registry ignores tokens that already timed out or were
        // never issued, so a late or duplicate ack does nothing.
        ctx.get().enqueueWork(() -> ImageLoadAckRegistry.complete(packet.ackToken));
        ctx.get().setPacketHandled(true);
    }
}
