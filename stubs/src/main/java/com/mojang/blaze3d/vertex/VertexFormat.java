// Stand-in for com.mojang.blaze3d.vertex.VertexFormat: an opaque vertex layout and the draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() { }

    public enum Mode {
        QUADS
    }
}
