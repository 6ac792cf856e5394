/*
 * Carries a display's new pitch and yaw from the network to the client-side display object. encode
 * and decode must write and read the same three values in the same order: an int id, then pitch,
 * then yaw. handle queues the update onto the game thread through enqueueWork and marks the packet
 * handled at once. The queued work looks the display up by id and logs an error instead of
 * applying anything when no display with that id exists.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SetRotationPacket {

    private final int displayId;
    private final float pitch;
    private final float yaw;

    public SetRotationPacket(int displayId, float pitch, float yaw) {
        this.displayId = displayId;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    /**
     * Wire layout is 12 bytes: a 4-byte id, then two 4-byte floats; decode must read them back in
     * exactly this order.
     */
    public static void encode(SetRotationPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeFloat(packet.pitch);
        buf.writeFloat(packet.yaw);
    }

    public static SetRotationPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        float pitch = buf.readFloat();
        float yaw = buf.readFloat();
        return new SetRotationPacket(displayId, pitch, yaw);
    }

    public static void handle(SetRotationPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side
            handleClient(packet);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(SetRotationPacket packet) {
        DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
        if (display != null) {
            display.setRotation(packet.pitch, packet.yaw);
            DirectGPUMod.log("Client: Display " + packet.displayId + " rotation updated to pitch=" + 
                    packet.pitch + ", yaw=" + packet.yaw);
        } else {
            DirectGPUMod.error("Client: Cannot set rotation - display " + packet.displayId + " not found");
        }
    }
}
