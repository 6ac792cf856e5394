package com.norvavel.directgpu.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.norvavel.directgpu.DirectGPUFacing;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import dan200.computercraft.client.render.RenderTypes;
import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.terminal.Terminal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side per-display CC:T terminal overlay state — CPU-only cache of
 * the CC:T {@link Terminal} that a DirectGPU display should reproduce.
 *
 * <p>Rendering uses CC:T's {@link FixedWidthFontRenderer} with the
 * {@code RenderTypes.TERMINAL} render type.
 */
public final class DirectGPUTerminalOverlay {
    /** Per-display Terminal content cache. */
    private static final Map<Integer, Terminal> TERMINALS = new ConcurrentHashMap<>();

    private DirectGPUTerminalOverlay() {}

    /** Drop the Terminal cache entry for a display being removed. */
    public static void remove(int displayId) {
        // Dropping the entry makes render and renderWithBasis draw nothing for this id until the
        // next update.
        TERMINALS.remove(displayId);
    }

    /**
     * Replace a display's cached Terminal contents. Lines are padded or
     * truncated to {@code (cols, rows)} here.
     */
    public static void update(int displayId, int cols, int rows,
                              String[] lines, String[] fg, String[] bg,
                              int cursorX, int cursorY, boolean blink) {
        // Non-positive sizes are ignored and leave the cached Terminal as it was.
        if (cols <= 0 || rows <= 0) return;
        Terminal t = TERMINALS.compute(displayId, (id, old) -> {
            // A new Terminal is made only when the size changes. Otherwise the same object is kept
            // and rewritten in place under its own lock.
            if (old == null || old.getWidth() != cols || old.getHeight() != rows) {
                return new Terminal(cols, rows, true);
            }
            return old;
        });
        synchronized (t) {
            for (int y = 0; y < rows; y++) {
                // Missing or null rows become blank. Text is padded with spaces, foreground with
                // '0' and background with 'f', and longer strings are cut to cols.
                String text = (y < lines.length && lines[y] != null) ? pad(lines[y], cols, ' ') : spaces(cols);
                String fgLine = (y < fg.length && fg[y] != null) ? pad(fg[y], cols, '0') : repeat('0', cols);
                String bgLine = (y < bg.length && bg[y] != null) ? pad(bg[y], cols, 'f') : repeat('f', cols);
                t.setLine(y, text, fgLine, bgLine);
            }
            // Incoming cursor coordinates are 1-based; setCursorPos takes
            // 0-based ones.
            t.setCursorPos(cursorX - 1, cursorY - 1);
            t.setCursorBlink(blink);
        }
    }

    public static boolean has(int displayId) { return TERMINALS.containsKey(displayId); }

    /** Draw a display's Terminal onto a GPU-shaped quad in world space. */
    public static void render(PoseStack poseStack, DirectGPUDisplay d,
                              float width, float height) {
        Terminal t = TERMINALS.get(d.id);
        if (t == null) return;
        int termW = t.getWidth() * FixedWidthFontRenderer.FONT_WIDTH;
        int termH = t.getHeight() * FixedWidthFontRenderer.FONT_HEIGHT;
        if (termW <= 0 || termH <= 0) return;
        // Depth-test against the world without writing depth, so the
        // terminal does not paint unconditionally on top.
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);

        // The origin moves to the top-left of a quad centred on the pose origin and 0.035 toward
        // the viewer. The negative y scale inside makes text rows run downward.
        renderTerminalAt(poseStack, t, 0f, 0f, width, height, -width / 2f, height / 2f, 0.035f);

        // Only the depth mask is restored; blend and the depth function stay as set above.
        RenderSystem.depthMask(true);
    }

    /**
     * Draw a display's Terminal using the given {@link DirectGPUFacing.Basis}.
     * The local-to-world matrix is built directly from the basis's right,
     * down and normal vectors, and the terminal is pushed {@code OFFSET_3D}
     * along the normal.
     */
    public static void renderWithBasis(PoseStack poseStack, DirectGPUDisplay d,
                                       float width, float height,
                                       DirectGPUFacing.Basis basis) {
        Terminal t = TERMINALS.get(d.id);
        if (t == null || basis == null) return;
        int termW = t.getWidth() * FixedWidthFontRenderer.FONT_WIDTH;
        int termH = t.getHeight() * FixedWidthFontRenderer.FONT_HEIGHT;
        // An empty terminal would make sx and sy infinite, so nothing is drawn.
        if (termW <= 0 || termH <= 0) return;
        // Depth-test against the world without writing depth.
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
        RenderSystem.depthMask(false);

        float hw = width / 2f;
        float hh = height / 2f;
        // scale local→world so the terminal's text quads cover the same
        // physical area as the GPU texture quad.
        float sx = width / termW;
        float sy = height / termH;

        Vec3 r = basis.rightVec();
        Vec3 dn = basis.downVec();
        Vec3 n = basis.normalVec();

        // Local-frame origin: top-left of the terminal mesh, pushed
        // OFFSET_3D along the panel normal so the text sits in front of
        // the GPU pixel quad.
        final double OFFSET_3D = 0.035;
        // The matrix is built as:
        //   col0 = right * sx
        //   col1 = -down * sy   (local +y points up, so flip downVec)
        //   col2 = normal
        //   col3 = -r*hw + dn*hh + n*OFFSET_3D = top-left corner
        Matrix4f local = new Matrix4f();
        local.m00((float) r.x * sx);
        local.m01((float) r.y * sx);
        local.m02((float) r.z * sx);
        local.m03(0f);

        local.m10((float) -dn.x * sy);
        local.m11((float) -dn.y * sy);
        local.m12((float) -dn.z * sy);
        local.m13(0f);

        // The normal column is left unscaled, so local z keeps world units.
        local.m20((float) n.x);
        local.m21((float) n.y);
        local.m22((float) n.z);
        local.m23(0f);

        local.m30((float) (-r.x * hw + dn.x * hh + n.x * OFFSET_3D));
        local.m31((float) (-r.y * hw + dn.y * hh + n.y * OFFSET_3D));
        local.m32((float) (-r.z * hw + dn.z * hh + n.z * OFFSET_3D));
        local.m33(1f);

        // Compose the local transform onto the current pose.
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        pose.mul(local);

        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.TERMINAL);
        FixedWidthFontRenderer.QuadEmitter emitter = new FixedWidthFontRenderer.QuadEmitter(pose, buffer);

        FixedWidthFontRenderer.drawTerminal(emitter, 0, 0, t, 0, 0, 0, 0);

        // The batch is ended here so it draws while the depth state above is still in effect.
        bufferSource.endBatch(RenderTypes.TERMINAL);

        RenderSystem.depthMask(true);
    }

    /**
     * Scales terminal pixels (termW x termH) onto a w x h quad. The negative y scale turns
     * downward text rows into world-down.
     */
    private static void renderTerminalAt(PoseStack poseStack, Terminal t,
                                         float tx, float ty,
                                         float w, float h,
                                         float worldOffsetX, float worldOffsetY, float worldOffsetZ) {
        int termW = t.getWidth() * FixedWidthFontRenderer.FONT_WIDTH;
        int termH = t.getHeight() * FixedWidthFontRenderer.FONT_HEIGHT;
        if (termW <= 0 || termH <= 0) return;
        poseStack.pushPose();
        poseStack.translate(tx + worldOffsetX, ty + worldOffsetY, worldOffsetZ);
        poseStack.scale(w / termW, -h / termH, 1f);

        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.TERMINAL);
        FixedWidthFontRenderer.QuadEmitter emitter =
            FixedWidthFontRenderer.toVertexConsumer(poseStack, buffer);

        // Zero border: the quad is the terminal surface.
        FixedWidthFontRenderer.drawTerminal(emitter, 0, 0, t, 0, 0, 0, 0);

        bufferSource.endBatch(RenderTypes.TERMINAL);
        poseStack.popPose();
    }

    private static String spaces(int n) {
        return repeat(' ', n);
    }

    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(c);
        return b.toString();
    }

    /**
     * A null s is treated as empty and filled with len copies of fill.
     */
    private static String pad(String s, int len, char fill) {
        if (s == null) s = "";
        if (s.length() == len) return s;
        if (s.length() > len) return s.substring(0, len);
        StringBuilder b = new StringBuilder(len);
        b.append(s);
        while (b.length() < len) b.append(fill);
        return b.toString();
    }
}
