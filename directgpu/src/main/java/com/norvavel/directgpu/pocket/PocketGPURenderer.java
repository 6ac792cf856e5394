/*
 * Draws a GPU display's OpenGL texture as one textured quad, either as a flat overlay over a given
 * rectangle or as a lectern quad sized to a model. Both paths first resolve the display id to a
 * texture and return when there is none. They then push a pose, set render state, emit four
 * POSITION_TEX vertices, draw, reset state with the shared teardown and pop the pose. Teardown has
 * to run after the draw so later rendering does not inherit these depth, blend and cull settings.
 */
package com.norvavel.directgpu.pocket;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.render.DirectGPUDisplay;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;

import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class PocketGPURenderer {
	// How far the lectern quad extends past the model on each side, and its forward offset.
	private static final float LECTERN_OUTER_MARGIN = 0.001f;
	private static final float LECTERN_Z_OFFSET = 0.0015f;

	private PocketGPURenderer() {}

	/**
	 * Draw a GPU map display as a flat quad. {@code (x0,y0)} is the top-left corner,
	 * {@code (x0+quadW, y0+quadH)} the bottom-right, in the current pose stack's units.
	 */
	public static void renderMapOverlay(PoseStack poseStack, int mapDisplayId,
	                                      float x0, float y0, float quadW, float quadH) {
		int glTex = resolveGLTexture(mapDisplayId);
		if (glTex == -1) return;

		poseStack.pushPose();
		// The 0.002 z shift sits inside the pushed pose, so popPose undoes it and the caller's
		// stack is unchanged.
		poseStack.translate(0f, 0f, 0.002f);
		setupRenderState(glTex);
		Matrix4f matrix = poseStack.last().pose();
		BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		quad(buf, matrix, x0, y0, x0 + quadW, y0 + quadH);
		BufferUploader.drawWithShader(buf.buildOrThrow());
		teardownRenderState();
		poseStack.popPose();
	}

	public static void renderLecternFixedQuad(PoseStack poseStack, int mapDisplayId, float modelW, float modelH) {
		int glTex = resolveGLTexture(mapDisplayId);
		if (glTex == -1) return;

		poseStack.pushPose();
		// Moving the origin back by the margin and widening by twice the margin makes the quad
		// overhang every edge equally: a 1 by 1 model gives a quad from -0.001 to 1.001 on both
		// axes.
		poseStack.translate(-LECTERN_OUTER_MARGIN, -LECTERN_OUTER_MARGIN, LECTERN_Z_OFFSET);
		setupLecternRenderState(glTex);
		Matrix4f matrix = poseStack.last().pose();
		BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		float w = modelW + LECTERN_OUTER_MARGIN * 2f;
		float h = modelH + LECTERN_OUTER_MARGIN * 2f;
		// These are the same corners and UVs as quad(): v is 1 at y = h and 0 at y = 0.
		buf.addVertex(matrix, 0, h, 0).setUv(0f, 1f);
		buf.addVertex(matrix, w, h, 0).setUv(1f, 1f);
		buf.addVertex(matrix, w, 0, 0).setUv(1f, 0f);
		buf.addVertex(matrix, 0, 0, 0).setUv(0f, 0f);
		BufferUploader.drawWithShader(buf.buildOrThrow());
		teardownRenderState();
		poseStack.popPose();
	}

	private static void setupRenderState(int glTex) {
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, glTex);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// With culling off, the quad shows whichever way its winding faces.
		RenderSystem.disableCull();
		RenderSystem.depthMask(true);
		// Always passes the depth test, so the overlay is drawn over existing geometry.
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_ALWAYS);
		RenderSystem.enablePolygonOffset();
		// The negative offset pulls the depth the quad writes slightly toward the camera, in front
		// of coplanar geometry.
		RenderSystem.polygonOffset(-1f, -1f);
	}

	/**
	 * Lectern quad: depth-tested with GL_LEQUAL but without depth writes, pulled
	 * forward by a polygon offset.
	 */
	private static void setupLecternRenderState(int glTex) {
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, glTex);
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		RenderSystem.depthMask(false);
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.enablePolygonOffset();
		// This is twice the overlay's offset; under GL_LEQUAL it lets the quad pass against the
		// coplanar surface beneath it.
		RenderSystem.polygonOffset(-2f, -2f);
	}

	/**
	 * Sets fixed values instead of restoring earlier ones: depth writes on, GL_LEQUAL, cull on,
	 * blend off and no polygon offset, whatever the caller had before.
	 */
	private static void teardownRenderState() {
		RenderSystem.disablePolygonOffset();
		RenderSystem.polygonOffset(0f, 0f);
		RenderSystem.depthMask(true);
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
	}

	private static int resolveGLTexture(int displayId) {
		if (displayId < 0) return -1;
		DirectGPUDisplay display = DirectGPUClientManager.getDisplay(displayId);
		if (display instanceof DirectGPUDisplayPBO pbo) {
			// uploadTexture runs on every draw, before the texture id is read.
			pbo.uploadTexture();
			return pbo.getGLTextureId();
		}
		// A null display, or one whose textureId is -1, yields -1, which both callers treat as
		// nothing to draw.
		if (display != null && display.textureId != -1) return display.textureId;
		return -1;
	}

	/**
	 * Emit a textured quad from {@code (x0,y0)} (UV 0,0) to {@code (x1,y1)} (UV 1,1).
	 */
	private static void quad(BufferBuilder buf, Matrix4f m, float x0, float y0, float x1, float y1) {
		buf.addVertex(m, x0, y1, 0f).setUv(0f, 1f);
		buf.addVertex(m, x1, y1, 0f).setUv(1f, 1f);
		buf.addVertex(m, x1, y0, 0f).setUv(1f, 0f);
		buf.addVertex(m, x0, y0, 0f).setUv(0f, 0f);
	}
}
