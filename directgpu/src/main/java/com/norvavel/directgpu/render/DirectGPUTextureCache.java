/*
 * Keeps a Minecraft dynamic texture in step with a display's packed RGB pixel array. getTexture
 * re-registers the texture when the manager returns null for its location. When either this cache
 * or the display is flagged dirty, it converts the pixels into the NativeImage, uploads them and
 * clears both flags. A size change closes and recreates the image. After cleanup nulls the
 * display, getTexture returns null.
 */
package com.norvavel.directgpu.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.norvavel.directgpu.DirectGPUMod;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.system.MemoryUtil;

public class DirectGPUTextureCache {
	private final DynamicTexture dynTex;
	private final ResourceLocation loc;
	private NativeImage image;
	private ByteBuffer buffer;
	private DirectGPUDisplay display;
	private boolean needsUpdate = true;

	public DirectGPUTextureCache(DirectGPUDisplay display) {
		this.display = display;
		// Starts at 16x16; createBuffer later gives it an image matching the display size through
		// setPixels.
		dynTex = new DynamicTexture(16, 16, true);
		loc = Minecraft.getInstance().getTextureManager().register("directgpu", dynTex);
	}
	
	public void invalidate() {
		needsUpdate = true;
	}

	public void cleanup() {
		display = null;
		if (image != null) {
			image.close();
			image = null;
		}
		if(buffer != null) {
			MemoryUtil.memFree(buffer);
			buffer = null;
		}
		Minecraft.getInstance().getTextureManager().release(loc);
	}

	public ResourceLocation getTexture() {
		// Callers must handle null when there is no display or no pixel data yet.
		if (display == null || display.pixels == null || display.pixels.length == 0) {
			return null;
		}
		
		// Ensure texture is registered
		Minecraft mc = Minecraft.getInstance();
		if (mc.getTextureManager().getTexture(loc) == null) {
			// Re-register if it was released
			mc.getTextureManager().register(loc, dynTex);
		}
		
		// Both flags are cleared even when load rejects the data, so a rejected frame is not
		// reloaded until something marks it dirty again.
		if (needsUpdate || display.needsUpdate()) {
			load(display.getPixelWidth(), display.getPixelHeight(), display.pixels);
			needsUpdate = false;
			display.setNeedsUpdate(false);
		}
		return loc;
	}

	private void load(int w, int h, byte[] rgbBytes) {
		// Validate input
		int expectedSize = w * h * 3;
		// Three bytes per pixel: a 2x1 display needs 6 bytes. On a mismatch the previous image
		// stays as it was.
		if (rgbBytes.length != expectedSize) {
			DirectGPUMod.error("Invalid texture size: expected " + expectedSize + " bytes, got " + rgbBytes.length);
			return;
		}

		// Create or recreate image if size changed
		if (image == null) {
			image = new NativeImage(w, h, false);
			createBuffer();
		} else if (image.getWidth() != w || image.getHeight() != h) {
			image.close();
			if (buffer != null) {
				MemoryUtil.memFree(buffer);
				buffer = null;
			}
			image = new NativeImage(w, h, false);
			createBuffer();
		}

		// Convert RGB bytes to ABGR format for NativeImage
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int index = (y * w + x) * 3;
				int r = rgbBytes[index] & 0xFF;
				int g = rgbBytes[index + 1] & 0xFF;
				int b = rgbBytes[index + 2] & 0xFF;
				int a = 255; // Full opacity

				// ABGR format: 0xAABBGGRR
				int abgr = (a << 24) | (b << 16) | (g << 8) | r;
				image.setPixelRGBA(x, y, abgr);
			}
		}

		// Upload the modified content
		dynTex.upload();
		DirectGPUMod.log("Texture uploaded: " + w + "x" + h);
	}

	private void createBuffer() {
		// Hands the current image to the texture, then sizes the GL storage for that texture id to
		// the image's dimensions.
		dynTex.setPixels(image);
		TextureUtil.prepareImage(dynTex.getId(), image.getWidth(), image.getHeight());
		int size = image.getWidth() * image.getHeight();
		buffer = MemoryUtil.memAlloc(size * 4);
	}
}
