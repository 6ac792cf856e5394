// Stand-in for dan200.computercraft.client.render.text.FixedWidthFontRenderer (CC:Tweaked): draws terminals; draws nothing.
package dan200.computercraft.client.render.text;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dan200.computercraft.core.terminal.Terminal;
import org.joml.Matrix4f;

public final class FixedWidthFontRenderer {
    public static final int FONT_HEIGHT = 9;
    public static final int FONT_WIDTH = 6;

    private FixedWidthFontRenderer() {
    }

    public static QuadEmitter toVertexConsumer(PoseStack transform, VertexConsumer consumer) {
        return new QuadEmitter(transform.last().pose(), consumer);
    }

    /**
     * Emits no quads here; CC's draws the terminal's background, text and margins.
     */
    public static void drawTerminal(QuadEmitter emitter, float x, float y, Terminal terminal, float topMarginSize, float bottomMarginSize, float leftMarginSize, float rightMarginSize) {
    }

    public record QuadEmitter(Matrix4f poseMatrix, VertexConsumer consumer) {
    }
}
