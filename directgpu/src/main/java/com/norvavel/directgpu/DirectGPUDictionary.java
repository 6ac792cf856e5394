package com.norvavel.directgpu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Dictionary of data chunks keyed by their hashes, used for
 * dictionary-based compression of repeated data
 */
public class DirectGPUDictionary {
    /**
     * Example: 20000 bytes split into chunks of 8192, 8192 and 3616 bytes.
     */
    private static final int CHUNK_SIZE = 8192; // 8KB chunks
    private static final int MAX_DICT_SIZE = 10000; // Max 10000 chunks in dictionary
    
    // Map from chunk hash to chunk data
    private static final Map<Long, byte[]> dictionary = new ConcurrentHashMap<>();
    
    /**
     * Generate hash of a chunk (CRC32-based for speed); while other bytes hold
     * that hash, the chunk's hash steps up by 2^32 to a free or matching one
     */
    public static long hashChunk(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        long hash = crc.getValue();
        byte[] held;
        // A CRC32 value fits in 32 bits, so each 2^32 step keeps the low 32 bits equal to the CRC.
        // Identical bytes stop the loop at the key they already hold, so equal content always maps
        // to the same key.
        while ((held = dictionary.get(hash)) != null && !java.util.Arrays.equals(held, data)) {
            hash += 1L << 32;
        }
        return hash;
    }
    
    /**
     * Add a chunk to the dictionary
     */
    public static long addChunk(byte[] chunk) {
        // The key is computed before eviction, so an evicted entry may have been the one this key
        // probed past.
        long hash = hashChunk(chunk);
        // Keep dictionary size limited
        if (dictionary.size() >= MAX_DICT_SIZE) {
            // Evict the first entry in iteration order
            Long firstKey = dictionary.keySet().iterator().next();
            // For ConcurrentHashMap this iteration order is not insertion order, so the evicted
            // chunk is arbitrary.
            dictionary.remove(firstKey);
        }
        dictionary.put(hash, chunk);
        return hash;
    }
    
    /**
     * Check if a chunk exists in dictionary
     */
    public static boolean hasChunk(long hash) {
        return dictionary.containsKey(hash);
    }
    
    /**
     * Get a chunk from the dictionary
     */
    public static byte[] getChunk(long hash) {
        return dictionary.get(hash);
    }
    
    /**
     * Compress byte array using dictionary
     * Returns the chunk hashes together with chunk statistics
     */
    public static Map<String, Object> compressWithDict(byte[] data) {
        // Ceiling division: (20000 + 8191) / 8192 = 3 chunks. Empty data gives 0 chunks and an
        // empty hash list.
        int numChunks = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        long[] hashes = new long[numChunks];
        
        int newChunks = 0;
        int cachedChunks = 0;
        
        for (int i = 0; i < numChunks; i++) {
            int offset = i * CHUNK_SIZE;
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            
            long hash = hashChunk(chunk);
            hashes[i] = hash;
            
            // Because hashChunk returns the key that already holds equal bytes, a hit means this
            // exact chunk is stored.
            if (!hasChunk(hash)) {
                addChunk(chunk);
                newChunks++;
            } else {
                cachedChunks++;
            }
        }
        
        Map<String, Object> result = new ConcurrentHashMap<>();
        // Stored as an unmodifiable list of boxed Longs.
        result.put("hashes", java.util.Arrays.stream(hashes).boxed().toList());
        result.put("totalChunks", numChunks);
        result.put("newChunks", newChunks);
        result.put("cachedChunks", cachedChunks);
        result.put("chunkSize", CHUNK_SIZE);
        
        return result;
    }
    
    /**
     * Decompress from hashes using dictionary
     */
    public static byte[] decompressFromDict(long[] hashes) throws Exception {
        // Chunks are concatenated in hash order. Any missing chunk throws before output is built,
        // so there is never a partial result.
        int totalSize = 0;
        byte[][] chunks = new byte[hashes.length][];
        
        for (int i = 0; i < hashes.length; i++) {
            byte[] chunk = getChunk(hashes[i]);
            if (chunk == null) {
                throw new Exception("Missing chunk with hash: " + hashes[i]);
            }
            chunks[i] = chunk;
            totalSize += chunk.length;
        }
        
        byte[] result = new byte[totalSize];
        int offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.length);
            offset += chunk.length;
        }
        
        return result;
    }
    
    /**
     * Get dictionary stats
     */
    public static Map<String, Object> getStats() {
        Map<String, Object> stats = new ConcurrentHashMap<>();
        stats.put("dictionarySize", dictionary.size());
        stats.put("maxDictionarySize", MAX_DICT_SIZE);
        stats.put("chunkSize", CHUNK_SIZE);
        
        long totalBytes = 0;
        for (byte[] chunk : dictionary.values()) {
            totalBytes += chunk.length;
        }
        stats.put("totalBytes", totalBytes);
        // Example: 10000 full chunks of 8192 bytes give 81920000 bytes, which is 78.125 MB.
        stats.put("totalMB", totalBytes / 1024.0 / 1024.0);
        
        return stats;
    }
    
    /**
     * Clear dictionary
     */
    public static void clear() {
        dictionary.clear();
        DirectGPUMod.log("Dictionary cleared");
    }
    
    /**
     * Get chunk bytes from dictionary
     */
    public static byte[] getChunkBytes(long hash) {
        return dictionary.get(hash);
    }
}
