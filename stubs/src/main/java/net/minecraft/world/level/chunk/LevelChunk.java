// Stand-in for net.minecraft.world.level.chunk.LevelChunk: a chunk of a level, known by its position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final ChunkPos chunkPos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }
}
