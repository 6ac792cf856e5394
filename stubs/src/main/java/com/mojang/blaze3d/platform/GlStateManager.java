// Stand-in for com.mojang.blaze3d.platform.GlStateManager: the blend factor enums the mod passes to RenderSystem.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA
    }

    public enum SourceFactor {
        ONE, SRC_ALPHA
    }
}
