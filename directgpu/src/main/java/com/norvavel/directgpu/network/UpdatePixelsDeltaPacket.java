/*
 * Sends a sparse set of changed pixels for a display to the client, where the display applies them
 * through applyDeltaPixels. Coordinates travel as pairs of shorts and colours as a raw RGB byte
 * block, and decode sizes that block from the change count alone. The handler runs on the game
 * thread, warns and stops when the display id is unknown, and logs rather than rethrows any
 * failure from applying the changes.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class UpdatePixelsDeltaPacket {

    private final int displayId;
    private final short[] x;
    private final short[] y;
    /**
     * Three bytes per change, in the same order as x and y, so the length is expected to be 3 *
     * x.length.
     */
    private final byte[] colors; // RGB

    public UpdatePixelsDeltaPacket(int displayId, short[] x, short[] y, byte[] colors) {
        this.displayId = displayId;
        this.x = x;
        this.y = y;
        this.colors = colors;
    }

    public static void encode(UpdatePixelsDeltaPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        // The count comes from x alone; y is read at each of those indexes, so it must hold at
        // least as many entries.
        int numChanges = packet.x.length;
        buf.writeInt(numChanges);

        for (int i = 0; i < numChanges; i++) {
            buf.writeShort(packet.x[i]);
            buf.writeShort(packet.y[i]);
        }

        // Write byte array directly
        buf.writeBytes(packet.colors);
    }

    public static UpdatePixelsDeltaPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int numChanges = buf.readInt();

        short[] x = new short[numChanges];
        short[] y = new short[numChanges];

        for (int i = 0; i < numChanges; i++) {
            x[i] = buf.readShort();
            y[i] = buf.readShort();
        }

        // The colour bytes were written with no length prefix, so their size is derived here: two
        // changes take 4 + 4 + 2 * 4 + 6 = 22 bytes in all.
        byte[] colors = new byte[numChanges * 3];
        buf.readBytes(colors);

        return new UpdatePixelsDeltaPacket(displayId, x, y, colors);
    }

    public static void handle(UpdatePixelsDeltaPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
                if (display == null) {
                    DirectGPUMod.warn("Display " + packet.displayId + " not found on client");
                    return;
                }

                display.applyDeltaPixels(packet.x, packet.y, packet.colors);

            } catch (Exception e) {
                DirectGPUMod.error("Failed to apply delta update: " + e.getMessage());
                e.printStackTrace();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
