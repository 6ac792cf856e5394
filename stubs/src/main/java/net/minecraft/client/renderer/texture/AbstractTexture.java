// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture: owns one GL texture id, created on first use.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    /**
     * Makes no render-thread assertion, unlike Minecraft's getId.
     */
    public int getId() {
        if (id == -1) {
            id = GL11.glGenTextures();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }

    public void bind() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, getId());
    }

    @Override
    public void close() { }
}
