/*
 * Draws a display's GL texture onto the front face of ComputerCraft computer blocks, using a
 * static table that binds computer IDs to display IDs. Callers bind a computer to a display
 * through the static setters, optionally with the computer's block position. Each frame the
 * renderer looks up that binding, resolves the display to a texture ID and draws one textured quad
 * on the face named by the block's FACING property. Both maps are static and concurrent, so every
 * renderer instance shares them, and they are cleared together.
 */
package com.norvavel.directgpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;

import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class DirectGPUComputerOverlay implements BlockEntityRenderer<ComputerBlockEntity> {

    /**
     * Computer ID to display ID; a computer with no key here gets nothing drawn.
     */
    private static final Map<Integer, Integer> COMPUTER_FRONT_DISPLAYS = new ConcurrentHashMap<>();
    /**
     * Computer ID to an immutable copy of the position passed with the binding; an entry exists
     * only while a binding exists and a non-null position was given.
     */
    private static final Map<Integer, BlockPos> COMPUTER_FRONT_DISPLAY_POSITIONS = new ConcurrentHashMap<>();

    // Front face screen bounds (in block-local coords)
    private static final float MIN_X = 0.125f;
    /**
     * Horizontal extent of the quad in block units before the pose moves it; texture U 0 maps to
     * MIN_X and U 1 to MAX_X.
     */
    private static final float MAX_X = 0.875f;
    private static final float MIN_Y = 0.125f;
    private static final float MAX_Y = 0.75f;

    /**
     * Moves the quad this far outside the block face so it does not share a plane with the block's
     * own front texture.
     */
    private static final float FACE_EPSILON = 0.0015f;

    public DirectGPUComputerOverlay(BlockEntityRendererProvider.Context ignored) {}

    // === PUBLIC API ===

    public static void setComputerFrontDisplay(int computerId, int displayId) {
        setComputerFrontDisplay(computerId, displayId, null);
    }

    /**
     * Negative computer IDs are ignored, and a negative display ID unbinds the computer instead of
     * storing the binding. A null position keeps the display binding but drops any position
     * recorded earlier.
     */
    public static void setComputerFrontDisplay(int computerId, int displayId, BlockPos computerBlockPos) {
        if (computerId < 0) {
            return;
        }
        if (displayId < 0) {
            COMPUTER_FRONT_DISPLAYS.remove(computerId);
            COMPUTER_FRONT_DISPLAY_POSITIONS.remove(computerId);
            return;
        }
        COMPUTER_FRONT_DISPLAYS.put(computerId, displayId);
        if (computerBlockPos != null) {
            COMPUTER_FRONT_DISPLAY_POSITIONS.put(computerId, computerBlockPos.immutable());
        } else {
            COMPUTER_FRONT_DISPLAY_POSITIONS.remove(computerId);
        }
    }

    public static void clearComputerFrontDisplay(int computerId) {
        if (computerId < 0) {
            return;
        }
        COMPUTER_FRONT_DISPLAYS.remove(computerId);
        COMPUTER_FRONT_DISPLAY_POSITIONS.remove(computerId);
    }

    public static void clearAllComputerFrontDisplays() {
        COMPUTER_FRONT_DISPLAYS.clear();
        COMPUTER_FRONT_DISPLAY_POSITIONS.clear();
    }

    public static int getComputerFrontDisplay(int computerId) {
        // Returns -1 for an unbound computer, which render treats as nothing to draw.
        return COMPUTER_FRONT_DISPLAYS.getOrDefault(computerId, -1);
    }

    public static BlockPos getComputerFrontDisplayPos(int computerId) {
        return COMPUTER_FRONT_DISPLAY_POSITIONS.get(computerId);
    }

    public static Map<Integer, Integer> getAllComputerFrontDisplays() {
        // Returns an unmodifiable snapshot, so callers don't see later bindings and cannot change
        // the live table.
        return Map.copyOf(COMPUTER_FRONT_DISPLAYS);
    }

    // === RENDERING ===

    @Override
    public void render(ComputerBlockEntity computer,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource buffer,
                       int packedLight,
                       int packedOverlay) {

        // Each early return below skips drawing without error: an unbound computer, no usable
        // texture, or a block that is not a ComputerBlock with a horizontal FACING.
        int computerId = computer.getComputerID();
        if (computerId < 0) {
            return;
        }

        int displayId = getComputerFrontDisplay(computerId);
        if (displayId < 0) {
            return;
        }

        int textureId = resolveGLTexture(displayId);
        if (textureId < 0) {
            return;
        }

        BlockState state = computer.getBlockState();
        if (!(state.getBlock() instanceof ComputerBlock)) {
            return;
        }
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return;
        }

        // The pose moves to the block centre, rotates about Y by the negated facing yaw, then
        // moves back to the lower corner and out by half a block plus FACE_EPSILON. For SOUTH,
        // toYRot is 0, so the quad lands on the +Z face at z = 1.0015, and other facings turn it
        // onto their own face. The finally block pops the pose even if drawing throws, so the
        // stack stays balanced.
        poseStack.pushPose();
        try {
            poseStack.translate(0.5f, 0.5f, 0.5f);
            poseStack.mulPose(Axis.YP.rotationDegrees(-state.getValue(HorizontalDirectionalBlock.FACING).toYRot()));
            poseStack.translate(-0.5f, -0.5f, 0.5f + FACE_EPSILON);
            drawFrontQuad(poseStack, textureId);
        } finally {
            poseStack.popPose();
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ComputerBlockEntity blk) {
        return true;
    }

    public int getViewDistance() {
        return 256;
    }

    // === GL drawing ===

    private static void drawFrontQuad(PoseStack poseStack, int textureId) {
        // LEQUAL depth testing plus the negative polygon offset below lets the quad pass against
        // the face just behind it. Depth writes are off, so the quad leaves the depth buffer
        // unchanged. Culling is off, so the quad shows whichever way its vertices wind.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Binds the raw GL ID from resolveGLTexture to texture unit 0 and sets the colour to
        // opaque white, so the texture is drawn unmodified.
        RenderSystem.setShaderTexture(0, textureId);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-2.0f, -2.0f);

        Matrix4f mat = poseStack.last().pose();
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // Vertices run top-left, top-right, bottom-right, bottom-left, with V 0 at the top, so the
        // texture's first row shows at the top of the screen area.
        float y0 = 0.875f; // top
        float y1 = 0.25f; // bottom
        buf.addVertex(mat, MIN_X, y0, 0.0f).setUv(0.0f, 0.0f);
        buf.addVertex(mat, MAX_X, y0, 0.0f).setUv(1.0f, 0.0f);
        buf.addVertex(mat, MAX_X, y1, 0.0f).setUv(1.0f, 1.0f);
        buf.addVertex(mat, MIN_X, y1, 0.0f).setUv(0.0f, 1.0f);

        BufferUploader.drawWithShader(buf.buildOrThrow());

        // Undoes the polygon offset, depth mask, cull and blend changes made above.
        RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Checks PBO-backed displays first, because uploadTexture pushes their pending pixels into the
     * GL texture before the ID is returned. render calls this each frame for each bound computer,
     * so the upload runs on every draw. Other displays return their textureId field, and -1 means
     * there is no texture yet.
     */
    public static int resolveGLTexture(int displayId) {
        if (displayId < 0) {
            return -1;
        }
        com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
        if (display instanceof DirectGPUDisplayPBO pbo) {
            pbo.uploadTexture();
            return pbo.getGLTextureId();
        }
        if (display != null && display.textureId != -1) {
            return display.textureId;
        }
        return -1;
    }
}
