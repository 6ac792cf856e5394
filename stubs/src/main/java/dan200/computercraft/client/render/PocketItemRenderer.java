// Stand-in for dan200.computercraft.client.render.PocketItemRenderer (CC:Tweaked): draws pocket computers in hand; draws nothing.
package dan200.computercraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

public final class PocketItemRenderer {
    public static final PocketItemRenderer INSTANCE = new PocketItemRenderer();

    private PocketItemRenderer() {
    }

    public void renderItem(PoseStack transform, MultiBufferSource buffers, ItemStack stack, int light) {
    }
}
