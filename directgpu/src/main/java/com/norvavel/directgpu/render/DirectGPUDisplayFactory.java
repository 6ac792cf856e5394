package com.norvavel.directgpu.render;

import com.norvavel.directgpu.DirectGPUMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Create the client or headless variant of the render-system display,
 * chosen by the distribution the game runs on.
 */
public class DirectGPUDisplayFactory {
    /**
     * Both variants receive identical arguments in identical order, so any new parameter must
     * reach both constructors.
     */
    public static DirectGPUDisplay createDisplay(int id, int x, int y, int z, String facing, 
                                    int width, int height, int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        // Client gets the PBO-backed display, everything else the headless one.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            DirectGPUMod.log("Creating client-side PBO display " + id);
            // Dist is the physical side, so a single-player integrated server also gets this
            // variant.
            return new DirectGPUDisplayPBO(id, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
        } else {
            DirectGPUMod.log("Creating server-side headless display " + id);
            // Dedicated servers have no OpenGL context for pixel buffer objects.
            return new DirectGPUDisplayHeadless(id, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier);
        }
    }
}
