/*
 * After CC:Tweaked draws a pocket computer item, draws a DirectGPU display over its terminal area
 * when the pocket carries an upgrade from the "directgpu" namespace. The instance UUID uses the
 * same scheme as the lectern mixin and keys PocketDisplayTracker for both the terminal size and
 * the display ids. The GUI display is preferred over the map display, the reverse of the lectern's
 * order. It rebuilds the pocket renderer's transform with flips, half scale and a fit scale, then
 * hands the terminal rectangle to PocketGPURenderer.renderMapOverlay. The stock draw is never
 * cancelled; the overlay is only added on top.
 */
package com.norvavel.directgpu.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.norvavel.directgpu.pocket.PocketDisplayTracker;
import com.norvavel.directgpu.pocket.PocketGPURenderer;

import dan200.computercraft.api.pocket.IPocketUpgrade;
import dan200.computercraft.api.upgrades.UpgradeData;
import dan200.computercraft.client.pocket.ClientPocketComputers;
import dan200.computercraft.client.pocket.PocketComputerData;
import dan200.computercraft.client.render.PocketItemRenderer;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;
import dan200.computercraft.shared.util.NonNegativeId;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects after the stock pocket computer draw and renders the DirectGPU overlay.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(value = PocketItemRenderer.class, remap = false)
public abstract class MixinPocketItemRenderer {

    /**
     * Pixel size of one terminal character cell.
     */
    private static final int FONT_W = 6;
    private static final int FONT_H = 9;
    /**
     * Border in pixels around the terminal on each side; it is part of the width and height used
     * for scaling and centring.
     */
    private static final int MARGIN = 2;
    private static final int BORDER = 12;
    /**
     * Extra height included in the fit scale below.
     */
    private static final int LIGHT_HEIGHT = 8;
    /**
     * Pixels the overlay extends past each edge of the terminal area.
     */
    private static final float OVERLAY_BLEED = 1.25f;


    @Inject(
        method = "renderItem(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/item/ItemStack;I)V",
        at = @At("TAIL"),
        remap = false
    )
    private void directgpu_onRenderItemTail(PoseStack transform, MultiBufferSource bufferSource, ItemStack stack, int light, CallbackInfo ci) {
        if (!(stack.getItem() instanceof PocketComputerItem)) {
            return;
        }
        // Both the upgrade and its registry id must be present before the namespace is checked.
        IPocketUpgrade upgrade = PocketComputerItem.getUpgrade(stack);
        ResourceLocation upgradeId = directgpu$getUpgradeId(stack);

        boolean isDirectGPU = upgrade != null && upgradeId != null
            && "directgpu".equals(upgradeId.getNamespace());

        if (!isDirectGPU) {
            return;
        }

        // Use ItemStack/Computer ID so each pocket instance has a stable display.
        java.util.UUID instanceUUID = directgpu$getPocketInstanceId(stack);
        String instanceId = instanceUUID == null ? null : instanceUUID.toString();

        // Compute screen dimensions (typically 26x20 at 6x9 font -> 160x184 pixels)
        PocketComputerData computer = ClientPocketComputers.get(stack);
        var terminal = computer == null ? null : computer.getTerminal();
        int termWidth;
        int termHeight;
        // The live client terminal's size takes priority; the tracker's stored size, then 26x20,
        // are used only when no terminal is present.
        if (terminal != null) {
            termWidth = terminal.getWidth();
            termHeight = terminal.getHeight();
        } else {
            termWidth = instanceId != null ? PocketDisplayTracker.getTerminalWidth(instanceId, 26) : 26;
            termHeight = instanceId != null ? PocketDisplayTracker.getTerminalHeight(instanceId, 20) : 20;
        }

        int width = termWidth * FONT_W + MARGIN * 2;
        int height = termHeight * FONT_H + MARGIN * 2;

        int guiDisplayId = instanceId != null ? PocketDisplayTracker.getGuiDisplayForInstance(instanceId) : -1;
        int mapDisplayId = instanceId != null ? PocketDisplayTracker.getMapDisplayForInstance(instanceId) : -1;
        // The GUI display wins when both exist; if both are -1, no overlay is drawn.
        int overlayDisplayId = guiDisplayId >= 0 ? guiDisplayId : mapDisplayId;

        // Set up the pocket renderer's coordinate space so the overlay lines up with the terminal
        transform.pushPose();
        try {
            // Together these two turns equal a 180-degree rotation about X, flipping Y and Z.
            transform.mulPose(Axis.YP.rotationDegrees(180f));
            transform.mulPose(Axis.ZP.rotationDegrees(180f));
            transform.scale(0.5f, 0.5f, 0.5f);

            // Same subpixel scale and -Z flip as the pocket renderer.
            float scale = 0.75f / Math.max(width + 24, height + 24 + LIGHT_HEIGHT);
            transform.scale(scale, scale, -1.0f);
            // Centres the margin-inclusive width x height rectangle on the origin.
            transform.translate(-0.5 * width, -0.5 * height, 0.0);

            if (overlayDisplayId >= 0) {
                // Draw the display over the terminal area, bleeding slightly past its edges.
                float overlayX = 0.75f;
                float overlayY = 0.75f;
                float overlayW = (float) (termWidth * FONT_W) + OVERLAY_BLEED * 2.0f;
                float overlayH = (float) (termHeight * FONT_H) + OVERLAY_BLEED * 2.0f;
                PocketGPURenderer.renderMapOverlay(transform, overlayDisplayId, overlayX, overlayY, overlayW, overlayH);
            }
        } finally {
            transform.popPose();
        }
    }

    /**
     * Same scheme as the lectern mixin: a computer-id-based UUID, or one built from hashCode when
     * the id is negative or reading it throws.
     */
    @Unique
    private static java.util.UUID directgpu$getPocketInstanceId(ItemStack stack) {
        try {
            var id = stack.get(ModRegistry.DataComponents.COMPUTER_ID.get());
            int computerId = NonNegativeId.getId(id);
            if (computerId >= 0) {
                return java.util.UUID.nameUUIDFromBytes(
                    ("directgpu-pocket-computer:" + computerId).getBytes(java.nio.charset.StandardCharsets.UTF_8)
                );
            }
        } catch (Throwable ignored) {
        }
        return java.util.UUID.nameUUIDFromBytes(
            ("directgpu-pocket-stack:" + stack.hashCode()).getBytes(java.nio.charset.StandardCharsets.UTF_8)
        );
    }

    /**
     * Returns the upgrade's registry key location, or null when the stack has no upgrade data.
     */
    private static ResourceLocation directgpu$getUpgradeId(ItemStack stack) {
        UpgradeData<IPocketUpgrade> data = PocketComputerItem.getUpgradeWithData(stack);
        return data == null ? null : data.holder().key().location();
    }

    private static boolean isAdvancedPocket(ItemStack stack) {
        return stack.is(ModRegistry.Items.POCKET_COMPUTER_ADVANCED.get());
    }

}
