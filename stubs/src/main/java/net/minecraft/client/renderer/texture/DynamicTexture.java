// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture: a GL texture uploaded from a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        TextureUtil.prepareImage(getId(), width, height);
    }

    public void upload() {
        if (pixels == null) {
            // Prints to standard error where Minecraft logs a warning.
            System.err.println("Trying to upload disposed texture " + getId());
            return;
        }
        bind();
        pixels.upload(0, 0, 0, false);
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }
}
