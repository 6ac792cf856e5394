// Stand-in for dan200.computercraft.client.render.RenderTypes (CC:Tweaked): CC's render types.
package dan200.computercraft.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.RenderType;

public class RenderTypes {
    /**
     * Setup and clear are empty here, unlike CC's, which set its shader and font texture.
     */
    public static final RenderType TERMINAL = new RenderType("computercraft:terminal", DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS, 256, false, false, () -> { }, () -> { });
}
