/*
 * Carries one slice of a compressed full-frame pixel payload, so a frame too large for one packet
 * can be sent in pieces. encode and decode write and read a header of five ints followed by the
 * slice bytes. handle queues handleClient, which collects slices per display in a shared static
 * map until every index has arrived. The slices are then joined in index order, decoded with
 * DirectGPUPixelCodec, and passed to DirectGPUClientManager.updatePixelsFull. Because the map is
 * keyed only by display id, each display has at most one assembly in progress, and any buffer
 * older than ten seconds is purged whenever a chunk arrives.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.DirectGPUPixelCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for a chunk of compressed pixel data for large displays
 * Server -> Client
 */
public class UpdatePixelsChunkPacket {
    
    private final int displayId;
    private final byte[] chunkData;
    private final int chunkIndex;
    private final int totalChunks;
    /**
     * Expected size of the decoded frame, handed to the codec; only the value carried by the chunk
     * that created a display's buffer is used.
     */
    private final int originalSize;
    
    // Cache of received chunks
    private static final Map<Integer, ChunkBuffer> chunkBuffers = new ConcurrentHashMap<>();
    
    public UpdatePixelsChunkPacket(int displayId, byte[] chunkData, int chunkIndex, int totalChunks, int originalSize) {
        this.displayId = displayId;
        this.chunkData = chunkData;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.originalSize = originalSize;
    }
    
    /**
     * Wire order is displayId, chunkIndex, totalChunks, originalSize, payload length, payload
     * bytes; decode must read the fields in exactly this order.
     */
    public static void encode(UpdatePixelsChunkPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.chunkIndex);
        buf.writeInt(packet.totalChunks);
        buf.writeInt(packet.originalSize);
        buf.writeInt(packet.chunkData.length);
        buf.writeBytes(packet.chunkData);
    }
    
    public static UpdatePixelsChunkPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int chunkIndex = buf.readInt();
        int totalChunks = buf.readInt();
        int originalSize = buf.readInt();
        int dataLength = buf.readInt();
        // A negative length or one larger than the bytes left fails here before any allocation,
        // e.g. a length of 100 with 12 readable bytes throws.
        if (dataLength < 0 || dataLength > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid chunk data length: " + dataLength);
        }
        byte[] chunkData = new byte[dataLength];
        buf.readBytes(chunkData);
        return new UpdatePixelsChunkPacket(displayId, chunkData, chunkIndex, totalChunks, originalSize);
    }
    
    public static void handle(UpdatePixelsChunkPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The handler body runs later from the context's work queue, while the packet is marked
        // handled immediately.
        context.enqueueWork(() -> {
            handleClient(packet);
        });
        context.setPacketHandled(true);
    }
    
    private static void handleClient(UpdatePixelsChunkPacket packet) {
        DirectGPUMod.log("CLIENT: Received chunk " + packet.chunkIndex + "/" + packet.totalChunks + 
                      " for display " + packet.displayId);
        
        // Only indices 0..totalChunks-1 are accepted, e.g. totalChunks 4 allows 0 to 3; bad
        // headers are logged and dropped without touching any buffer.
        if (packet.totalChunks <= 0 || packet.chunkIndex < 0 || packet.chunkIndex >= packet.totalChunks) {
            DirectGPUMod.error("Invalid chunk " + packet.chunkIndex + "/" + packet.totalChunks +
                          " for display " + packet.displayId);
            return;
        }
        
        // Clean up expired buffers to prevent memory leaks
        chunkBuffers.entrySet().removeIf(entry -> entry.getValue().isExpired());
        
        // Get or create buffer for this display
        ChunkBuffer buffer = chunkBuffers.computeIfAbsent(packet.displayId, 
            id -> new ChunkBuffer(packet.totalChunks, packet.originalSize));
        
        // Add chunk
        buffer.addChunk(packet.chunkIndex, packet.chunkData);
        
        // Check if all chunks received
        if (buffer.isComplete()) {
            DirectGPUMod.log("All chunks received for display " + packet.displayId + ", assembling and decompressing...");
            
            // Assemble compressed data
            byte[] compressedData = buffer.assemble();

            // Remove buffer
            chunkBuffers.remove(packet.displayId);
            
            // Decompress
            try {
                // The buffer was already removed from the map, so a decode failure leaves no stale
                // entry and the next chunk for this display starts a fresh buffer.
                byte[] pixelData = decompress(compressedData, buffer.getOriginalSize());
                DirectGPUMod.log("Decompressed chunked data from " + compressedData.length + " to " + pixelData.length + " bytes");
                
                // Update display
                DirectGPUClientManager.updatePixelsFull(packet.displayId, pixelData);
            } catch (Exception e) {
                DirectGPUMod.error("Failed to decompress chunked pixel data: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Delegates to the shared codec, passing the size the decoded frame is expected to have.
     */
    private static byte[] decompress(byte[] compressed, int originalSize) {
        return DirectGPUPixelCodec.decode(compressed, originalSize);
    }
    
    // Helper class to buffer chunks
    private static class ChunkBuffer {
        /**
         * Plain HashMap, guarded by the synchronized methods that touch it.
         */
        private final Map<Integer, byte[]> chunks = new HashMap<>();
        private final int totalChunks;
        private final int originalSize;
        /**
         * Counts distinct indices stored, not packets received, so isComplete can compare it
         * directly with totalChunks.
         */
        private int receivedChunks = 0;
        private final long createdAt;
        /**
         * Age is measured from creation, not from the last chunk, so a frame whose chunks span
         * more than ten seconds is discarded part-way and its later chunks start over.
         */
        private static final long EXPIRY_MS = 10000; // 10 seconds timeout
        
        public boolean isExpired() {
            return System.currentTimeMillis() - createdAt > EXPIRY_MS;
        }
        
        /**
         * totalChunks and originalSize are fixed here from the first chunk seen; later chunks for
         * the same display join this buffer even if their headers differ.
         */
        public ChunkBuffer(int totalChunks, int originalSize) {
            this.createdAt = System.currentTimeMillis();
            this.totalChunks = totalChunks;
            this.originalSize = originalSize;
        }
        
        /**
         * putIfAbsent keeps the first data for an index, so a repeated index 2 leaves both the
         * stored bytes and the count unchanged.
         */
        public synchronized void addChunk(int index, byte[] data) {
            if (index < 0 || index >= totalChunks) {
                return;
            }
            if (chunks.putIfAbsent(index, data) == null) {
                receivedChunks++;
            }
        }
        
        /**
         * Since addChunk rejects out-of-range indices and duplicates, equality means every index
         * from 0 to totalChunks-1 is present.
         */
        public synchronized boolean isComplete() {
            return receivedChunks == totalChunks;
        }
        
        /**
         * Sums the slice lengths first, then copies slices by ascending index so HashMap ordering
         * has no effect; slices of 3, 5 and 2 bytes land at offsets 0, 3 and 8 in a 10-byte array.
         */
        public synchronized byte[] assemble() {
            // Calculate total size
            int totalSize = 0;
            for (byte[] chunk : chunks.values()) {
                if (chunk != null) {
                    totalSize += chunk.length;
                }
            }
            
            // Assemble chunks
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk != null) {
                    System.arraycopy(chunk, 0, result, offset, chunk.length);
                    offset += chunk.length;
                }
            }
            
            return result;
        }
        
        public int getOriginalSize() {
            return originalSize;
        }
    }
    
    // Getters
    public int getDisplayId() { return displayId; }
    public byte[] getChunkData() { return chunkData; }
    public int getChunkIndex() { return chunkIndex; }
    public int getTotalChunks() { return totalChunks; }
    public int getOriginalSize() { return originalSize; }
}
