/*
 * Carries transparency settings for a display to the client. The wire format holds an int id, two
 * booleans and an int colorKey, and decode reads them back in the same order. On receipt, handle
 * queues work on the game thread that splits colorKey into two alpha values and passes them with
 * the id to DirectGPUClientManager.applyTransparency. Any exception inside that work is logged
 * there rather than propagated.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SetTransparencyPacket {

    private final int displayId;
    private final boolean transparentBackground;
    private final boolean hasColorKey;
    private final int colorKey;

    public SetTransparencyPacket(int displayId, boolean transparentBackground, boolean hasColorKey, int colorKey) {
        this.displayId = displayId;
        this.transparentBackground = transparentBackground;
        this.hasColorKey = hasColorKey;
        this.colorKey = colorKey;
    }

    /**
     * Layout is 4 + 1 + 1 + 4 = 10 bytes; decode depends on this exact field order.
     */
    public static void encode(SetTransparencyPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeBoolean(packet.transparentBackground);
        buf.writeBoolean(packet.hasColorKey);
        buf.writeInt(packet.colorKey);
    }

    public static SetTransparencyPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        boolean transparentBackground = buf.readBoolean();
        boolean hasColorKey = buf.readBoolean();
        int colorKey = buf.readInt();
        return new SetTransparencyPacket(displayId, transparentBackground, hasColorKey, colorKey);
    }

    public static void handle(SetTransparencyPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                DirectGPUMod.log("CLIENT: Received transparency packet for display " + packet.displayId);

                // Extract alpha values from colorKey
                int drawAlpha = (packet.colorKey >> 8) & 0xFF;
                // colorKey packs both alphas into its low 16 bits: bits 8 to 15 are the draw alpha
                // and bits 0 to 7 the background alpha, so a colorKey of 0x80FF gives drawAlpha
                // 128 and backgroundAlpha 255, and any higher bits are dropped.
                int backgroundAlpha = packet.colorKey & 0xFF;

                DirectGPUMod.log("  Draw alpha: " + drawAlpha);
                DirectGPUMod.log("  Background alpha: " + backgroundAlpha);

                // Apply to client display using alpha-based method
                DirectGPUClientManager.applyTransparency(packet.displayId, drawAlpha, backgroundAlpha);
            } catch (Exception e) {
                // Catching here keeps a failure in one packet from escaping the queued task; the
                // message and stack trace are all that is left of it.
                DirectGPUMod.error("Failed to handle transparency packet: " + e.getMessage());
                e.printStackTrace();
            }
        });

        ctx.get().setPacketHandled(true);
    }
}
