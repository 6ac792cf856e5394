/*
 * Reads the eight GL unpack pixel-store parameters, sets them to tightly packed defaults with byte
 * alignment, and later writes the saved values back. Calls are paired: begin before a pixel upload
 * and end afterwards with the array begin returned.
 */
package com.norvavel.directgpu.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Saves the GL_UNPACK_* pixel-store state, resets it to defaults and restores
 * the saved values afterwards.
 */
public final class GLUnpackState {

    /**
     * begin and end share this order; the saved array is indexed the same way.
     */
    private static final int[] PNAMES = {
            GL11.GL_UNPACK_ROW_LENGTH,
            GL11.GL_UNPACK_SKIP_PIXELS,
            GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_ALIGNMENT,
            GL11.GL_UNPACK_SWAP_BYTES,
            GL11.GL_UNPACK_LSB_FIRST,
            GL12.GL_UNPACK_IMAGE_HEIGHT,
            GL12.GL_UNPACK_SKIP_IMAGES
    };

    private GLUnpackState() {
    }

    public static int[] begin() {
        int[] saved = new int[PNAMES.length];
        for (int i = 0; i < PNAMES.length; i++) {
            saved[i] = GL11.glGetInteger(PNAMES[i]);
        }
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        // Alignment 1 lets rows of any byte length be read unpadded; a 5-pixel RGB row is 15
        // bytes, which alignment 4 would pad to 16.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_LSB_FIRST, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        return saved;
    }

    public static void end(int[] saved) {
        // A null array makes end a no-op.
        if (saved == null) {
            return;
        }
        for (int i = 0; i < PNAMES.length; i++) {
            try {
                // Each parameter is restored separately, so one failure does not stop the rest.
                GL11.glPixelStorei(PNAMES[i], saved[i]);
            } catch (Exception ignored) {
                // Leave the current value if it cannot be restored.
            }
        }
    }
}
