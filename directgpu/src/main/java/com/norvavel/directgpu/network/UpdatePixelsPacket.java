/*
 * Carries a whole frame of pixel data for one display, either raw or encoded with
 * DirectGPUPixelCodec. encode and decode write and read an id, a compressed flag, the decoded
 * size, a length and the bytes. handle queues work that discards the update while the game is
 * paused. Otherwise it decodes the payload when flagged and passes the frame to
 * DirectGPUClientManager.updatePixelsFull.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.DirectGPUPixelCodec;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for updating pixel data in a display
 * Server -> Client
 */
public class UpdatePixelsPacket {
    
    private final int displayId;
    private final byte[] pixelData;
    private final boolean compressed;
    private final int originalSize;
    
    public UpdatePixelsPacket(int displayId, byte[] pixelData, boolean compressed, int originalSize) {
        this.displayId = displayId;
        this.pixelData = pixelData;
        this.compressed = compressed;
        this.originalSize = originalSize;
    }
    
    // Constructor for uncompressed data
    public UpdatePixelsPacket(int displayId, byte[] pixelData) {
        // Raw data needs no decoding, so the expected size is simply the array length.
        this(displayId, pixelData, false, pixelData.length);
    }
    
    /**
     * Field order here must match decode: int id, boolean flag, int size, int length, then the
     * bytes.
     */
    public static void encode(UpdatePixelsPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeBoolean(packet.compressed);
        buf.writeInt(packet.originalSize);
        buf.writeInt(packet.pixelData.length);
        buf.writeBytes(packet.pixelData);
    }
    
    public static UpdatePixelsPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        boolean compressed = buf.readBoolean();
        int originalSize = buf.readInt();
        int dataLength = buf.readInt();
        // Rejects a negative length or one exceeding the bytes left before allocating the array.
        if (dataLength < 0 || dataLength > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid pixel data length: " + dataLength);
        }
        byte[] pixelData = new byte[dataLength];
        buf.readBytes(pixelData);
        return new UpdatePixelsPacket(displayId, pixelData, compressed, originalSize);
    }
    
    public static void handle(UpdatePixelsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Check if game is paused
            if (DirectGPUMod.isGamePaused()) {
                DirectGPUMod.log("Game paused - discarding pixel update packet for display " + packet.displayId);
                return;
            }
            
            // Decompress if needed
            byte[] pixelData = packet.pixelData;
            if (packet.compressed) {
                try {
                    // originalSize tells the codec how large the decoded frame should be.
                    pixelData = decompress(packet.pixelData, packet.originalSize);
                    DirectGPUMod.log("Decompressed pixel data from " + packet.pixelData.length + 
                                  " to " + pixelData.length + " bytes");
                } catch (Exception e) {
                    DirectGPUMod.error("Failed to decompress pixel data: " + e.getMessage());
                    e.printStackTrace();
                    // On a decode failure nothing is sent to the client manager, so the display is
                    // never given partially decoded data.
                    return;
                }
            }
            
            DirectGPUClientManager.updatePixelsFull(packet.displayId, pixelData);
        });
        context.setPacketHandled(true);
    }
    
    private static byte[] decompress(byte[] compressed, int originalSize) {
        return DirectGPUPixelCodec.decode(compressed, originalSize);
    }
    
    // Getters
    public int getDisplayId() { return displayId; }
    public byte[] getPixelData() { return pixelData; }
    public boolean isCompressed() { return compressed; }
    public int getOriginalSize() { return originalSize; }
}
