/*
 * Replaces CC:Tweaked's lectern drawing of a pocket computer with a textured quad from a DirectGPU
 * display. This applies when the pocket carries an upgrade from the "directgpu" namespace and a
 * display with a usable GL texture exists. The injection checks the item, the upgrade, the
 * instance id and the display in turn, and cancels the stock render only once all of them pass, so
 * any failure leaves CC's normal output. The instance id is a name-based UUID built from the
 * computer id, or from the stack hash, and keys PocketDisplayTracker; the map display is tried
 * before the GUI one. It then redraws the pocket model, moves onto the screen face, fits the
 * terminal's pixel size into that face and draws the texture with its own GL state, which it
 * resets afterwards.
 */
package com.norvavel.directgpu.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.pocket.PocketDisplayTracker;
import com.norvavel.directgpu.render.DirectGPUDisplay;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;

import dan200.computercraft.client.model.LecternPocketModel;
import dan200.computercraft.client.pocket.ClientPocketComputers;
import dan200.computercraft.client.pocket.PocketComputerData;
import dan200.computercraft.client.render.CustomLecternRenderer;
import dan200.computercraft.core.util.Colour;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.lectern.CustomLecternBlockEntity;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import dan200.computercraft.shared.util.NonNegativeId;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.block.LecternBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts CC:Tweaked's CustomLecternRenderer#render for the DirectGPU
 * upgrade. Instead of the CPU-side text rasteriser, samples DirectGPUDisplay
 * textures using the GL texture ID via RenderSystem.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(value = CustomLecternRenderer.class, remap = false)
public abstract class MixinCustomLecternRenderer {

    /**
     * Used to redraw the pocket body itself, since the stock render that would draw it is
     * cancelled.
     */
    @Shadow @Final private LecternPocketModel pocketModel;

    /**
     * Pixel size of one terminal character cell, used to turn the terminal size in characters into
     * texture pixels.
     */
    @Unique private static final int DIRECTGPU_FONT_W = 6;
    @Unique private static final int DIRECTGPU_FONT_H = 9;

    /**
     * Size of the pocket's screen face in block units: 6/16 (0.375) wide and 7/16 (0.4375) tall.
     */
    @Unique private static final float DIRECTGPU_TERM_W = 6.0f * 0.0625f;
    @Unique private static final float DIRECTGPU_TERM_H = 0.4375f;

    /**
     * Fallback terminal size in characters when neither the client pocket data nor the tracker has
     * one.
     */
    @Unique private static final int   DIRECTGPU_DEFAULT_W = 26;
    @Unique private static final int   DIRECTGPU_DEFAULT_H = 20;
    /**
     * Border in texture pixels added on each side of the terminal area, both when fitting and when
     * drawing the quad.
     */
    @Unique private static final float DIRECTGPU_MARGIN    = 2.0f;

    @Inject(method = "render(Ldan200/computercraft/shared/lectern/CustomLecternBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void directgpu$renderLectern(CustomLecternBlockEntity lectern, float partialTick,
                                         PoseStack poseStack, MultiBufferSource bufferSource,
                                         int light, int overlay, CallbackInfo ci) {
        ItemStack item = lectern.getItem();
        // Non-pocket items return without cancelling, so CC draws them as usual.
        if (!(item.getItem() instanceof PocketComputerItem pocket)) return;

        if (!directgpu$isDirectGPUUpgrade(item)) return;

        UUID instanceUUID = directgpu$getPocketInstanceId(item);
        if (instanceUUID == null) return;
        String instanceId = instanceUUID.toString();

        // -1 here means neither the map display nor the GUI display resolves a GL texture, so the
        // stock renderer runs.
        int displayId = directgpu$selectPocketDisplay(instanceId);
        if (displayId < 0) return;

        PocketComputerData computer = ClientPocketComputers.get(item);
        var terminal = computer == null ? null : computer.getTerminal();
        int termW, termH;
        // The live client terminal's size takes priority; the tracker's stored size, then the
        // defaults, are used only when no terminal is present.
        if (terminal != null) {
            termW = terminal.getWidth();
            termH = terminal.getHeight();
        } else {
            termW = PocketDisplayTracker.getTerminalWidth(instanceId, DIRECTGPU_DEFAULT_W);
            termH = PocketDisplayTracker.getTerminalHeight(instanceId, DIRECTGPU_DEFAULT_H);
        }

        // Cancelled only after every check passed, so each early return above leaves the stock
        // lectern render in place.
        ci.cancel();

        poseStack.pushPose();
        // Pairing the push with a pop in finally keeps the caller's pose stack balanced even if
        // model or texture drawing throws.
        try {
            // Places the model on the lectern: centred on the block, raised 1/16 above it, turned
            // to match the lectern's facing and tilted by 67.5 degrees.
            poseStack.translate(0.5f, 1 + 1 / 16f, 0.5f);
            poseStack.mulPose(Axis.YP.rotationDegrees(-lectern.getBlockState().getValue(LecternBlock.FACING).getClockWise().toYRot()));
            poseStack.mulPose(Axis.ZP.rotationDegrees(270f / 4f));
            poseStack.translate(0, -1 / 8f, 0);
            // Undyed pockets pass -1 as the colour. The light uses the computer's light state when
            // it is known and not -1, and black otherwise, with alpha forced opaque.
            pocketModel.render(poseStack, bufferSource, light, overlay, pocket.getFamily(),
                DyedItemColor.getOrDefault(item, -1),
                FastColor.ARGB32.opaque(computer != null && computer.getLightState() != -1 ? computer.getLightState() : Colour.BLACK.getHex()));

            // Moves from the model's frame onto its screen face; the 180-degree X turn makes the
            // texture's y grow down the screen.
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
            poseStack.translate(-3.0 / 16.0, 4.0 / 16.0, 1.0 / 16.0);
            poseStack.mulPose(Axis.XP.rotationDegrees(180.0f));

            // Example: a 26x20 terminal gives 156x180 pixels, or 160x184 with margins. scaleX =
            // 0.375/160 = 0.00234375 and scaleY = 0.4375/184 ≈ 0.002378, so the smaller scaleX is
            // used and the width fills the face.
            int pixelW = termW * DIRECTGPU_FONT_W;
            int pixelH = termH * DIRECTGPU_FONT_H;
            float scaleX = DIRECTGPU_TERM_W / (pixelW + 2 * DIRECTGPU_MARGIN);
            float scaleY = DIRECTGPU_TERM_H / (pixelH + 2 * DIRECTGPU_MARGIN);
            float scale = Math.min(scaleX, scaleY);
            
            // The face size in scaled pixels, used to centre the terminal. With the numbers above,
            // renderW = 160 and renderH ≈ 186.67, giving offsetX = 2 and offsetY ≈ 3.33.
            float renderW = DIRECTGPU_TERM_W / scale;
            float renderH = DIRECTGPU_TERM_H / scale;
            
            float offsetX = (renderW - pixelW) / 2.0f;
            float offsetY = (renderH - pixelH) / 2.0f;

            // The uniform scale keeps texture pixels square, and Z is negated alongside it.
            poseStack.scale(scale, scale, -1.0f);
            poseStack.translate(offsetX, offsetY, 0);

            directgpu$renderLecternTexture(poseStack, displayId, pixelW, pixelH);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Builds a name-based UUID from the pocket's computer id. If the id is negative or reading it
     * throws, the UUID is built from the stack's hashCode instead. The prefixes match
     * MixinPocketItemRenderer's version, so both renderers look up the same tracker entries.
     */
    @Unique
    private static UUID directgpu$getPocketInstanceId(ItemStack stack) {
        try {
            var id = stack.get(ModRegistry.DataComponents.COMPUTER_ID.get());
            int computerId = NonNegativeId.getId(id);
            if (computerId >= 0) {
                return UUID.nameUUIDFromBytes(
                    ("directgpu-pocket-computer:" + computerId).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
        return UUID.nameUUIDFromBytes(
            ("directgpu-pocket-stack:" + stack.hashCode()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The map display is preferred over the GUI display, and a display counts only if it resolves
     * to a GL texture.
     */
    @Unique
    private static int directgpu$selectPocketDisplay(String instanceId) {
        int mapId = PocketDisplayTracker.getMapDisplayForInstance(instanceId);
        if (directgpu$resolveGLTexture(mapId) != -1) return mapId;

        int guiId = PocketDisplayTracker.getGuiDisplayForInstance(instanceId);
        if (directgpu$resolveGLTexture(guiId) != -1) return guiId;

        return -1;
    }

    @Unique
    private static void directgpu$renderLecternTexture(PoseStack poseStack, int displayId, float pixelW, float pixelH) {
        // The texture is resolved again here, so a PBO display gets another uploadTexture call on
        // the draw.
        int glTex = directgpu$resolveGLTexture(displayId);
        if (glTex == -1) return;

        poseStack.pushPose();
        try {
            // Shifts back by the margin so the quad covers the terminal plus its border. The small
            // negative z offset, together with the polygon offset below, keeps the quad from
            // z-fighting with the screen face.
            poseStack.translate(-DIRECTGPU_MARGIN, -DIRECTGPU_MARGIN, -0.002f);

            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, glTex);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            // Depth is tested with LEQUAL but not written, so the translucent quad does not
            // occlude anything drawn after it.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enablePolygonOffset();
            RenderSystem.polygonOffset(-2.0f, -2.0f);

            Matrix4f matrix = poseStack.last().pose();
            BufferBuilder buf = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // The quad spans the full texture: UV 0..1 maps across the terminal pixels plus the
            // margin on every side, with v = 0 at y = 0.
            float w = pixelW + 2 * DIRECTGPU_MARGIN;
            float h = pixelH + 2 * DIRECTGPU_MARGIN;
            buf.addVertex(matrix, 0, h, 0).setUv(0, 1);
            buf.addVertex(matrix, w, h, 0).setUv(1, 1);
            buf.addVertex(matrix, w, 0, 0).setUv(1, 0);
            buf.addVertex(matrix, 0, 0, 0).setUv(0, 0);
            BufferUploader.drawWithShader(buf.buildOrThrow());
        } finally {
            // Resets the GL state changed above: polygon offset off, depth writes on, culling on,
            // blending off and the colour back to white.
            RenderSystem.disablePolygonOffset();
            RenderSystem.polygonOffset(0, 0);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            poseStack.popPose();
        }
    }

    /**
     * Negative ids and missing displays give -1. A PBO display has uploadTexture called on it
     * before its id is returned; any other display returns its textureId field.
     */
    @Unique
    private static int directgpu$resolveGLTexture(int displayId) {
        if (displayId < 0) return -1;
        DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
        if (display instanceof DirectGPUDisplayPBO pbo) {
            pbo.uploadTexture();
            return pbo.getGLTextureId();
        }
        return display != null ? display.textureId : -1;
    }

    @Unique
    private static boolean directgpu$isDirectGPUUpgrade(ItemStack stack) {
        // Any upgrade registered under the "directgpu" namespace counts; a pocket without an
        // upgrade gives false.
        var upgrade = PocketComputerItem.getUpgradeWithData(stack);
        return upgrade != null
            && "directgpu".equals(upgrade.holder().key().location().getNamespace());
    }
}
