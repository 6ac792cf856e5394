// Stand-in for net.minecraft.client.renderer.MultiBufferSource: one vertex buffer per render type, drawn as nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new HashMap<>();

        BufferSource() { }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return building.computeIfAbsent(renderType,
                    type -> Tesselator.getInstance().begin(type.mode(), type.format()));
        }

        /**
         * Drops the buffer without drawing it; the game's endBatch draws the batched vertices.
         */
        public void endBatch(RenderType renderType) {
            building.remove(renderType);
        }
    }
}
