/*
 * Switches mouse input on or off for a client display. The server sends the display id and a flag,
 * encoded as an int followed by a boolean and decoded in that order. On the client's main thread,
 * handle finds the display and sets the flag, or logs a warning when the id is unknown.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that turns mouse input on or off for a display
 * Server -> Client
 */
public class SetMouseInputPacket {
    private final int displayId;
    private final boolean enabled;

    public SetMouseInputPacket(int displayId, boolean enabled) {
        this.displayId = displayId;
        this.enabled = enabled;
    }

    public static void encode(SetMouseInputPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeBoolean(packet.enabled);
    }

    public static SetMouseInputPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        boolean enabled = buf.readBoolean();
        return new SetMouseInputPacket(displayId, enabled);
    }

    public static void handle(SetMouseInputPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // A missing display is only a warning here, where a failed move logs an error. In both
        // cases the packet is still marked handled below.
        ctx.get().enqueueWork(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            if (display != null) {
                display.setMouseInputEnabled(packet.enabled);
            } else {
                DirectGPUMod.warn("Client: Cannot set mouse input - display " + packet.displayId + " not found");
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
