package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUMod;

/**
 * Empty implementation for dedicated server compatibility
 * Does NOT import any OpenGL classes
 */
public class DirectGPUDisplayHeadless extends DirectGPUDisplay {
    
    public DirectGPUDisplayHeadless(int id, int x, int y, int z,
                                    String facing, int width, int height,
                                    int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        super(id, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
        DirectGPUMod.log("Created headless display " + id + " for dedicated server");
    }
    
    public void uploadTexture() {
        // Do nothing - server has no GPU
    }
    
    /**
     * -1 means no texture; isTextureReady always returns false alongside it.
     */
    public int getGLTextureId() {
        return -1; // No texture
    }
    
    public boolean isTextureReady() {
        return false; // Server can't render textures
    }
    
    public void forceUpload() {
        // Do nothing
    }
    
    public void destroy() {
        // Just clean up state
        DirectGPUMod.log("Destroying headless display " + id);
        // No GL texture exists to release, so only pending mouse events are cleared.
        clearMouseEvents();
    }
    
    public boolean isUploading() {
        return false; // Never uploading on server
    }
    
    /**
     * Pixels are still stored so state stays current without a GPU; always returns true because
     * nothing is ever uploading.
     */
    public boolean setPixelsSafe(byte[] newPixels, int x, int y, int w, int h) {
        setPixels(newPixels, x, y, w, h);
        return true;
    }
}
