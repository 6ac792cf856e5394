// Stand-in for com.mojang.blaze3d.vertex.BufferUploader: drawing is accepted and does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
