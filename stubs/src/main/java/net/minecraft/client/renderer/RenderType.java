// Stand-in for net.minecraft.client.renderer.RenderType: a named vertex format and draw mode.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * Keeps only the name, format and mode; the game also runs the setup and clear runnables
     * around draws.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
