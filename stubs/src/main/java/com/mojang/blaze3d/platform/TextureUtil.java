// Stand-in for com.mojang.blaze3d.platform.TextureUtil: allocates RGBA storage for a GL texture.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Binds with raw GL11, where the game's version binds through GlStateManager, which keeps track of
 * the bound texture.
 */
public class TextureUtil {
    public static void prepareImage(int id, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }
}
