/*
 * Carries a server request to slide a client display toward a block position over a number of
 * ticks. The server builds it with the display id, the target coordinates and the duration. encode
 * writes the five ints in field order and decode reads them back in that same order. handle then
 * finds the display in DirectGPUClientManager on the client's main thread and starts its movement.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that starts a smooth movement of a display to a target position
 * Server -> Client
 */
public class MoveDisplayPacket {
    private final int displayId;
    private final int targetX, targetY, targetZ;
    private final int durationTicks;

    public MoveDisplayPacket(int displayId, int targetX, int targetY, int targetZ, int durationTicks) {
        this.displayId = displayId;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.durationTicks = durationTicks;
    }

    /**
     * The write order must match the read order in decode exactly, and each writeInt takes four
     * bytes, so every payload is 20 bytes long.
     */
    public static void encode(MoveDisplayPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.targetX);
        buf.writeInt(packet.targetY);
        buf.writeInt(packet.targetZ);
        buf.writeInt(packet.durationTicks);
    }

    public static MoveDisplayPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int targetX = buf.readInt();
        int targetY = buf.readInt();
        int targetZ = buf.readInt();
        int durationTicks = buf.readInt();
        return new MoveDisplayPacket(displayId, targetX, targetY, targetZ, durationTicks);
    }

    public static void handle(MoveDisplayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The lookup and the movement are queued with enqueueWork, so they run on the client's
        // main thread and not the network thread. An unknown id only logs an error and nothing
        // moves.
        ctx.get().enqueueWork(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            if (display != null) {
                display.startMovement(packet.targetX, packet.targetY, packet.targetZ, packet.durationTicks);
            } else {
                DirectGPUMod.error("Client: Cannot move - display " + packet.displayId + " not found");
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
