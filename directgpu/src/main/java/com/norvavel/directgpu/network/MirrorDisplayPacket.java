/*
 * Relays a mirror request from server to client, where DirectGPUClientManager.mirrorDisplay runs
 * on the client thread. The two ids are written and read in the same order, source first, then
 * target.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that makes the client copy one display's pixels into another, now
 * and on every later update of the source
 * Server -> Client
 */
public class MirrorDisplayPacket {
    private final int sourceDisplayId;
    private final int targetDisplayId;

    public MirrorDisplayPacket(int sourceDisplayId, int targetDisplayId) {
        this.sourceDisplayId = sourceDisplayId;
        this.targetDisplayId = targetDisplayId;
    }

    public static void encode(MirrorDisplayPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.sourceDisplayId);
        buf.writeInt(packet.targetDisplayId);
    }

    public static MirrorDisplayPacket decode(FriendlyByteBuf buf) {
        int sourceDisplayId = buf.readInt();
        int targetDisplayId = buf.readInt();
        return new MirrorDisplayPacket(sourceDisplayId, targetDisplayId);
    }

    public static void handle(MirrorDisplayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // LoadJPEGPacket later refreshes targets through mirrorSourceToTargets after it writes
            // a source display's pixels.
            DirectGPUClientManager.mirrorDisplay(packet.sourceDisplayId, packet.targetDisplayId);
        });
        ctx.get().setPacketHandled(true);
    }
}
