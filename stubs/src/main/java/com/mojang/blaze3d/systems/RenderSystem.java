// Stand-in for com.mojang.blaze3d.systems.RenderSystem: render state calls are accepted and draw nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    private static volatile Thread renderThread;

    // Marks the calling thread (the one holding the GL context) as the render thread.
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) { }
    /**
     * Every call from here on has an empty body in this stub, while the real RenderSystem applies
     * or records this blend, depth, cull, offset and shader state.
     */
    public static void defaultBlendFunc() { }
    public static void depthFunc(int func) { }
    public static void depthMask(boolean flag) { }
    public static void disableBlend() { }
    public static void disableCull() { }
    public static void disablePolygonOffset() { }
    public static void enableBlend() { }
    public static void enableCull() { }
    public static void enableDepthTest() { }
    public static void enablePolygonOffset() { }
    public static void polygonOffset(float factor, float units) { }
    public static void setShader(Supplier<ShaderInstance> shader) { }
    public static void setShaderColor(float red, float green, float blue, float alpha) { }
    public static void setShaderTexture(int unit, int textureId) { }
}
