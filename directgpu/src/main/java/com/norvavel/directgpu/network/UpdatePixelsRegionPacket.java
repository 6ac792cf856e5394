/*
 * Carries an encoded rectangle of pixels for one display, so only a changed area has to be sent.
 * The header holds an int id, four 16-bit values for x, y, width and height, the decoded size, and
 * a length ahead of the payload. handle queues work that always decodes the payload with
 * DirectGPUPixelCodec and passes the rectangle to DirectGPUClientManager.updatePixelsRegion.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.DirectGPUPixelCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for updating a subregion of pixel data in a display
 * Server -> Client
 */
public class UpdatePixelsRegionPacket {
    
    private final int displayId;
    private final int x, y, w, h;
    private final int originalSize;
    private final byte[] data;
    
    public UpdatePixelsRegionPacket(int displayId, int x, int y, int w, int h, int originalSize, byte[] data) {
        this.displayId = displayId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.originalSize = originalSize;
        this.data = data;
    }
    
    public static void encode(UpdatePixelsRegionPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        // writeShort keeps only the low 16 bits, and decode reads them back unsigned, so values
        // round-trip only within 0..65535; 70000 would arrive as 4464.
        buf.writeShort(packet.x);
        buf.writeShort(packet.y);
        buf.writeShort(packet.w);
        buf.writeShort(packet.h);
        // Decoded byte count the codec should produce for this rectangle.
        buf.writeInt(packet.originalSize);
        buf.writeInt(packet.data.length);
        buf.writeBytes(packet.data);
    }
    
    public static UpdatePixelsRegionPacket decode(FriendlyByteBuf buf) {
        int id = buf.readInt();
        int x = buf.readUnsignedShort();
        int y = buf.readUnsignedShort();
        int w = buf.readUnsignedShort();
        int h = buf.readUnsignedShort();
        int originalSize = buf.readInt();
        int dataLength = buf.readInt();
        // A negative length or one beyond the remaining bytes throws before the array is
        // allocated.
        if (dataLength < 0 || dataLength > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid region data length: " + dataLength);
        }
        byte[] data = new byte[dataLength];
        buf.readBytes(data);
        return new UpdatePixelsRegionPacket(id, x, y, w, h, originalSize, data);
    }
    
    public static void handle(UpdatePixelsRegionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            try {
                // This packet has no compressed flag, so every payload goes through the codec.
                byte[] rgb = DirectGPUPixelCodec.decode(packet.data, packet.originalSize);
                // Call DirectGPUClientManager.updatePixelsRegion
                DirectGPUClientManager.updatePixelsRegion(packet.displayId, packet.x, packet.y, packet.w, packet.h, rgb);
            } catch (Exception e) {
                // Failures are logged by message only, without a stack trace, and the region
                // update is skipped.
                DirectGPUMod.error("Failed to apply region update: " + e.getMessage());
            }
        });
        context.setPacketHandled(true);
    }
}
