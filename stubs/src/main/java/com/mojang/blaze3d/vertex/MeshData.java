// Stand-in for com.mojang.blaze3d.vertex.MeshData: a built batch of vertices (never drawn).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    MeshData() { }

    /**
     * Frees nothing here, unlike Minecraft's, which frees its vertex buffers.
     */
    @Override
    public void close() { }
}
