/*
 * Rebuilds a compressed full-frame pixel image that arrives split over several packets, then hands
 * the decompressed bytes to DirectGPUClientManager.updatePixelsFull. Each packet carries its
 * index, the total chunk count and the uncompressed size along with its slice of data. On the game
 * thread, each chunk is filed into a per-display ChunkBuffer in the static chunkBuffers map. Once
 * every index is present, the chunks are joined in index order, removed from the map and inflated
 * to originalSize bytes.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Part of a chunked pixel data transfer for large displays.
 */
public class UpdatePixelsChunkPacket {

    private final int displayId;
    private final byte[] chunkData;
    private final int chunkIndex;
    private final int totalChunks;
    private final int originalSize;

    public UpdatePixelsChunkPacket(int displayId, byte[] chunkData, int chunkIndex, int totalChunks, int originalSize) {
        this.displayId = displayId;
        this.chunkData = chunkData;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.originalSize = originalSize;
    }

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
        byte[] chunkData = new byte[dataLength];
        buf.readBytes(chunkData);
        return new UpdatePixelsChunkPacket(displayId, chunkData, chunkIndex, totalChunks, originalSize);
    }

    public static void handle(UpdatePixelsChunkPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        var context = contextSupplier.get();

        context.enqueueWork(() -> {
            handleClient(packet);
        });

        context.setPacketHandled(true);
    }

    private static void handleClient(UpdatePixelsChunkPacket packet) {
        // Before this chunk is stored, buffers older than ten seconds are purged, so a transfer
        // that stalled starts over. A new buffer takes its chunk count and uncompressed size from
        // whichever chunk arrives first.
        DirectGPUMod.log("CLIENT: Received chunk " + packet.chunkIndex + "/" + packet.totalChunks + " for display " + packet.displayId);

        // Clean up expired buffers
        chunkBuffers.entrySet().removeIf(e -> e.getValue().isExpired());

        // Get or create chunk buffer
        ChunkBuffer buffer = chunkBuffers.computeIfAbsent(packet.displayId,
                id -> new ChunkBuffer(packet.totalChunks, packet.originalSize));

        // Add chunk
        buffer.addChunk(packet.chunkIndex, packet.chunkData);

        // Check if complete
        if (buffer.isComplete()) {
            DirectGPUMod.log("All chunks received for display " + packet.displayId + ", assembling and decompressing...");
            // assemble joins the chunks in index order, whatever order they arrived in.
            byte[] compressedData = buffer.assemble();
            // The buffer leaves the map before decompression, so the next transfer for this
            // display starts empty even if inflating this one throws.
            chunkBuffers.remove(packet.displayId);

            try {
                // Decompress the assembled data
                byte[] pixelData = decompress(compressedData, buffer.getOriginalSize());
                DirectGPUMod.log("Decompressed chunked data from " + compressedData.length + " to " + pixelData.length + " bytes");
                DirectGPUClientManager.updatePixelsFull(packet.displayId, pixelData);
            } catch (Exception e) {
                DirectGPUMod.error("Failed to decompress chunked pixel data: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static byte[] decompress(byte[] compressed, int originalSize) throws Exception {
        // One inflate call fills at most originalSize bytes; if the stream yields fewer, the
        // mismatch is logged but the full-length array is still returned, with zeros after the
        // inflated bytes.
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] result = new byte[originalSize];
        int resultLength = inflater.inflate(result);
        inflater.end();

        if (resultLength != originalSize) {
            DirectGPUMod.error("Decompressed size mismatch: expected " + originalSize + ", got " + resultLength);
        }

        return result;
    }

    /**
     * Keyed by display id, so each display has at most one partial transfer; entries appear with
     * the first chunk and go when complete or expired.
     */
    private static final Map<Integer, ChunkBuffer> chunkBuffers = new ConcurrentHashMap<>();

    /**
     * receivedChunks counts distinct indexes filled, and completion means it equals totalChunks.
     * createdAt is fixed at construction, so expiry is measured from the first chunk, not the
     * latest.
     */
    private static class ChunkBuffer {
        private final byte[][] chunks;
        private final int totalChunks;
        private final int originalSize;
        private int receivedChunks = 0;
        private final long createdAt = System.currentTimeMillis();

        private static final long EXPIRY_MS = 10000; // 10 seconds

        public boolean isExpired() {
            return System.currentTimeMillis() - createdAt > EXPIRY_MS;
        }

        public ChunkBuffer(int totalChunks, int originalSize) {
            this.chunks = new byte[totalChunks][];
            this.totalChunks = totalChunks;
            this.originalSize = originalSize;
        }

        public synchronized void addChunk(int index, byte[] data) {
            // A repeated index is ignored, so duplicates cannot raise receivedChunks to
            // totalChunks early.
            if (chunks[index] == null) {
                chunks[index] = data;
                receivedChunks++;
            }
        }

        public synchronized boolean isComplete() {
            return receivedChunks == totalChunks;
        }

        public synchronized byte[] assemble() {
            // The first pass sums lengths to size the result exactly and the second copies, so
            // chunks of 4, 4 and 2 bytes give a 10-byte array with the third chunk at offset 8.
            int totalSize = 0;
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    totalSize += chunk.length;
                }
            }

            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : chunks) {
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

    public int getDisplayId() {
        return displayId;
    }

    public byte[] getChunkData() {
        return chunkData;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public int getOriginalSize() {
        return originalSize;
    }
}
