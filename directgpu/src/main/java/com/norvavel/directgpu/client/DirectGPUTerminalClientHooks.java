package com.norvavel.directgpu.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.InputEventPacket;
import com.norvavel.directgpu.render.DirectGPUDisplay;
import com.norvavel.directgpu.render.DirectGPUDisplayPBO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Client-side helpers that route CC:T terminal screens through the standalone
 * DirectGPU displays.
 */
public final class DirectGPUTerminalClientHooks {
    private DirectGPUTerminalClientHooks() {}

    /** Log gpu-display mismatches at most once every 500 ms. */
    private static long lastMissingDisplayLogMs = 0L;

    /** Overdraw around the inner area on each side. */
    private static final int INNER_OVERDRAW = 1;

    /** CC's margin around the text area of a terminal widget. */
    private static final int TERMINAL_MARGIN = 2;

    /** Display the last mouse press went to, or -1; drags and the release follow it. */
    private static int pressedDisplayId = -1;

    /**
     * Returns the client-side {@link DirectGPUDisplayPBO} to route rendering
     * and input into for the current screen, or {@code null}.
     *
     * <p>If the screen has no bound display yet, a staged container/display
     * pairing keyed by the screen's container and computer id is consumed.
     * The binding is then corrected to the latest GUI display known for the
     * screen's computer.
     */
    public static DirectGPUDisplayPBO getDisplayForCurrentScreen() {
        // Returns null when the current screen is not a DirectGPUScreenDisplayHolder, so vanilla
        // and other mod screens are never routed.
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof DirectGPUScreenDisplayHolder h) {
            int displayId = h.directgpu$getBoundDisplayId();
            // A negative id means the screen is still unbound. The staged pairing is consumed, so
            // only the first call for a given container and computer can pick it up.
            if (displayId < 0) {
                DirectGPUClientManager.PendingContainerBinding staged =
                    DirectGPUClientManager.consumeStagedContainerDisplay(
                        h.directgpu$getDirectGPUContainerId(),
                        h.directgpu$getDirectGPUComputerId());
                if (staged != null) {
                    displayId = staged.displayId();
                    h.directgpu$setBoundDisplayId(displayId);
                }
            }
            int computerId = h.directgpu$getDirectGPUComputerId();
            int latestGuiDisplay = DirectGPUClientManager.getLatestGuiDisplayForComputer(computerId);
            // The latest GUI display for the computer wins over both the existing binding and a
            // just-consumed staged one. It is written back so later calls skip the log.
            if (latestGuiDisplay >= 0 && latestGuiDisplay != displayId) {
                DirectGPUMod.log("getDisplayForCurrentScreen: self-correcting boundDisplayId " + displayId
                    + " -> " + latestGuiDisplay + " for computerId=" + computerId);
                displayId = latestGuiDisplay;
                h.directgpu$setBoundDisplayId(displayId);
            }
            if (displayId < 0) return null;
            DirectGPUDisplay d = DirectGPUClientManager.getDisplay(displayId);
            if (d == null) {
                long now = System.currentTimeMillis();
                // One shared timestamp throttles this across all screens. A display that stays
                // missing logs at most once per 500 ms instead of every frame.
                if (now - lastMissingDisplayLogMs > 500L) {
                    lastMissingDisplayLogMs = now;
                    DirectGPUMod.log("getDisplayForCurrentScreen: boundDisplayId=" + displayId
                        + " but no client display exists for it (computerId=" + computerId + ")");
                }
            }
            // A display of any other type counts as absent, because callers need the PBO texture
            // and input API.
            return d instanceof DirectGPUDisplayPBO p ? p : null;
        }
        return null;
    }

    /**
     * Render the GL-texture-backed display into the terminal area as a single
     * textured quad, after clearing the outer area to black.
     */
    public static void renderIntoTerminal(GuiGraphics graphics,
                                          int terminalX, int terminalY, int terminalW, int terminalH,
                                          int innerX, int innerY, int innerW, int innerH,
                                          DirectGPUDisplayPBO display) {
        // TERMINAL_MARGIN is subtracted before this call, so any widget of 4 px or less per side
        // gets no fill and no quad.
        if (terminalW <= 0 || terminalH <= 0 || innerW <= 0 || innerH <= 0) return;
        // The fill happens before the texture check, so CC's own terminal stays covered even when
        // the texture id is -1.
        graphics.fill(terminalX, terminalY,
            terminalX + terminalW, terminalY + terminalH, 0xFF000000);
        // Worked example: an inner area of 100x50 at (12, 12) gives a 102x52 quad at (11, 11). The
        // quad bleeds one pixel under the margin on every side.
        int drawX = innerX - INNER_OVERDRAW;
        int drawY = innerY - INNER_OVERDRAW;
        int drawW = innerW + 2 * INNER_OVERDRAW;
        int drawH = innerH + 2 * INNER_OVERDRAW;
        display.uploadTexture();
        int glTex = display.getGLTextureId();
        if (glTex == -1) return;
        // Flush pending GUI draws before submitting our own quad.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, glTex);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder bb = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS,
            DefaultVertexFormat.POSITION_TEX);
        // V runs from 0 at drawY (top) to 1 at the bottom, so texture row 0 appears at the top of
        // the terminal.
        bb.addVertex(matrix, (float) drawX, (float) (drawY + drawH), 0.0f).setUv(0.0f, 1.0f);
        bb.addVertex(matrix, (float) (drawX + drawW), (float) (drawY + drawH), 0.0f).setUv(1.0f, 1.0f);
        bb.addVertex(matrix, (float) (drawX + drawW), (float) drawY, 0.0f).setUv(1.0f, 0.0f);
        bb.addVertex(matrix, (float) drawX, (float) drawY, 0.0f).setUv(0.0f, 0.0f);
        BufferUploader.drawWithShader(bb.buildOrThrow());
        RenderSystem.disableBlend();
        // Colour is reset again so later GUI draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws the current screen's display over a terminal widget at (x, y, w, h):
     * the display covers the text area inside CC's margin.
     */
    public static void renderOverTerminal(GuiGraphics graphics, int x, int y, int w, int h) {
        DirectGPUDisplayPBO display = getDisplayForCurrentScreen();
        if (display == null) return;
        renderIntoTerminal(graphics, x, y, w, h,
            x + TERMINAL_MARGIN, y + TERMINAL_MARGIN, w - 2 * TERMINAL_MARGIN, h - 2 * TERMINAL_MARGIN, display);
    }

    /**
     * Sends a mouse event at screen position (mx, my) over a terminal widget at
     * (x, y, w, h) to the current screen's display. A "mouse_click" counts inside
     * the text area; "mouse_drag" and "mouse_up" follow a press that did, clamped
     * to the area. {@code button} is GLFW's (0 = left), sent from 1 as in the world.
     * Returns true if the event went to the display.
     */
    public static boolean mouseOverTerminal(String type, double mx, double my, int button,
                                            int x, int y, int w, int h) {
        DirectGPUDisplayPBO display = getDisplayForCurrentScreen();
        if (display == null) return false;
        int innerX = x + TERMINAL_MARGIN;
        int innerY = y + TERMINAL_MARGIN;
        int innerW = w - 2 * TERMINAL_MARGIN;
        int innerH = h - 2 * TERMINAL_MARGIN;
        if (type.equals("mouse_click")) {
            if (!isInside(mx, my, innerX, innerY, innerW, innerH)) return false;
            // Only a click inside the text area arms the press. A click outside leaves any earlier
            // press state untouched.
            pressedDisplayId = display.id;
        } else if (pressedDisplayId != display.id) {
            return false;
        } else if (type.equals("mouse_up")) {
            pressedDisplayId = -1;
        }
        sendMouseEvent(display, type, toPixelXClamped(display, mx, innerX, innerW),
            toPixelYClamped(display, my, innerY, innerH), button + 1);
        return true;
    }

    /**
     * Sends a scroll at screen position (mx, my) inside the text area of a terminal
     * widget at (x, y, w, h) as "mouse_scroll" with its direction, as in the world.
     * Returns true if the event went to the display.
     */
    public static boolean scrollOverTerminal(double mx, double my, double scrollY, int x, int y, int w, int h) {
        DirectGPUDisplayPBO display = getDisplayForCurrentScreen();
        int innerX = x + TERMINAL_MARGIN;
        int innerY = y + TERMINAL_MARGIN;
        int innerW = w - 2 * TERMINAL_MARGIN;
        int innerH = h - 2 * TERMINAL_MARGIN;
        // signum keeps only the direction. A scroll of 0.25 or of 3.0 both send one click, and a
        // zero scroll sends nothing.
        int clicks = (int) Math.signum(scrollY);
        if (display == null || clicks == 0 || !isInside(mx, my, innerX, innerY, innerW, innerH)) return false;
        sendMouseEvent(display, "mouse_scroll", toPixelX(display, mx, innerX, innerW),
            toPixelY(display, my, innerY, innerH), clicks);
        return true;
    }

    /** True if {@code (mx, my)} hits the rectangle (x, y, w, h). */
    public static boolean isInside(double mx, double my, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive, so x + w itself lies outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Screen-pixel → display-pixel conversion. */
    public static int toPixelX(DirectGPUDisplayPBO d, double mx, int x, int w) {
        // Example: innerX 10, innerW 200, display width 400, mx 60.5 gives (50.5 * 400) / 200 =
        // 101. The result is always kept in 0..width-1.
        return clamp((int) (((mx - x) * d.getPixelWidth()) / w), 0, d.getPixelWidth() - 1);
    }

    public static int toPixelY(DirectGPUDisplayPBO d, double my, int y, int h) {
        return clamp((int) (((my - y) * d.getPixelHeight()) / h), 0, d.getPixelHeight() - 1);
    }

    public static int toPixelXClamped(DirectGPUDisplayPBO d, double mx, int x, int w) {
        // Keeps mx within [x, x + w - 1] first. Example: x 10, w 200, mx 300 gives cx 209, which
        // is pixel 398 on a 400-wide display.
        double cx = Math.max(x, Math.min(x + w - 1.0, mx));
        return toPixelX(d, cx, x, w);
    }

    public static int toPixelYClamped(DirectGPUDisplayPBO d, double my, int y, int h) {
        double cy = Math.max(y, Math.min(y + h - 1.0, my));
        return toPixelY(d, cy, y, h);
    }

    public static void sendMouseEvent(DirectGPUDisplayPBO d, String type, int px, int py, int button) {
        DirectGPUNetwork.sendToServer(
            new InputEventPacket(d.id, type, px, py, button));
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
