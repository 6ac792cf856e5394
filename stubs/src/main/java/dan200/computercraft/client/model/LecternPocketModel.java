// Stand-in for dan200.computercraft.client.model.LecternPocketModel (CC:Tweaked): the pocket computer model on a lectern; draws nothing.
package dan200.computercraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import net.minecraft.client.renderer.MultiBufferSource;

public class LecternPocketModel {
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay, ComputerFamily family, int frameColour, int lightColour) {
    }
}
