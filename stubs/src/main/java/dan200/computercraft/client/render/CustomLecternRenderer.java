// Stand-in for dan200.computercraft.client.render.CustomLecternRenderer (CC:Tweaked): draws items on CC lecterns; draws nothing.
package dan200.computercraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import dan200.computercraft.client.model.LecternPocketModel;
import dan200.computercraft.shared.lectern.CustomLecternBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

public class CustomLecternRenderer implements BlockEntityRenderer<CustomLecternBlockEntity> {
    private final LecternPocketModel pocketModel = new LecternPocketModel();

    /**
     * Draws nothing here; CC's renderer draws the lectern's printout or pocket computer.
     */
    @Override
    public void render(CustomLecternBlockEntity lectern, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
    }
}
