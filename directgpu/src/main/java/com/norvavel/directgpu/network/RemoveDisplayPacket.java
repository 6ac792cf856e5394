/*
 * Tells the client to forget one display. Only the int id crosses the wire, and handling removes
 * that id from both DirectGPUClientManager and DirectGPUTerminalOverlay on the main thread.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.client.DirectGPUTerminalOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to remove a display on the client
 * Server -> Client
 */
public class RemoveDisplayPacket {
    private final int displayId;

    public RemoveDisplayPacket(int displayId) {
        this.displayId = displayId;
    }

    public static void encode(RemoveDisplayPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
    }

    public static RemoveDisplayPacket decode(FriendlyByteBuf buf) {
        return new RemoveDisplayPacket(buf.readInt());
    }

    public static void handle(RemoveDisplayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Both removals run in one queued task, so the display registry and the terminal overlay
        // are cleared together. No existence check is made here, unlike the move and mouse
        // packets.
        ctx.get().enqueueWork(() -> {
            DirectGPUClientManager.removeDisplay(packet.displayId);
            DirectGPUTerminalOverlay.remove(packet.displayId);
        });
        ctx.get().setPacketHandled(true);
    }

    public int getDisplayId() {
        return displayId;
    }
}
