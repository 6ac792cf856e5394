// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder: accepts and counts vertices; builds an undrawn MeshData.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building = true;
    private int vertices;

    BufferBuilder() { }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertices++;
        return this;
    }

    /**
     * Colour and UV are dropped here, while the real builder writes them into the vertex data.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    public MeshData buildOrThrow() {
        ensureBuilding();
        building = false;
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData();
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }
}
