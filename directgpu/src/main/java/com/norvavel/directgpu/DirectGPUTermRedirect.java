/*
 * Shows a ComputerCraft Terminal on a DirectGPU display by rendering each character as a 6x9 pixel
 * cell. Lua calls go through callMethod, which changes the terminal and then asks for a render.
 * The terminal's change callback sets the shared dirty flag, and visible and autoFlush decide when
 * a full frame is actually rasterised and uploaded. Rasterising reads glyph bitmaps that are
 * loaded once from the font atlas, or built from a fallback pattern. Terminal reads and writes are
 * grouped under the terminal's monitor.
 */
package com.norvavel.directgpu;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IDynamicLuaObject;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.core.terminal.Palette;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.core.util.Colour;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Terminal redirect for DirectGPU displays.
 * Maps a monitor-sized pixel buffer to a 6x9 pixel character grid.
 */
public final class DirectGPUTermRedirect implements IDynamicLuaObject {
    /**
     * callMethod gets an index into this array and switches on the name, so names and cases must
     * match exactly; aliases such as isColour and isColor share a case.
     */
    private static final String[] METHODS = new String[]{
        "write", "blit", "clear", "clearLine", "scroll", "getCursorPos", "setCursorPos", "getCursorBlink",
        "setCursorBlink", "getSize", "isColour", "isColor", "getLine", "setVisible", "isVisible",
        "restoreCursor", "screenshot", "flush", "setAutoFlush", "getAutoFlush", "getTextColour", "getTextColor",
        "setTextColour", "setTextColor", "getBackgroundColour", "getBackgroundColor", "setBackgroundColour", "setBackgroundColor",
        "setPaletteColour", "setPaletteColor", "getPaletteColour", "getPaletteColor", "nativePaletteColour", "nativePaletteColor",
        "redraw"
    };

    /**
     * Pixel size of one character cell; metrics divides the display size by these, e.g. a 320x180
     * display gives 53 columns and 20 rows.
     */
    private static final int FONT_WIDTH = 6;
    private static final int FONT_HEIGHT = 9;

    /**
     * Spacing of glyph cells inside the atlas image; each 6x9 glyph sits at offset (1,1) inside
     * its 8x11 cell.
     */
    private static final int FONT_CELL_WIDTH = 8;
    private static final int FONT_CELL_HEIGHT = 11;
    private static final int FONT_ATLAS_COLS = 16;
    /**
     * One entry per character code 0-255, each a row-major FONT_WIDTH*FONT_HEIGHT mask indexed as
     * y*FONT_WIDTH+x.
     */
    private static final boolean[][] GLYPHS = loadGlyphs();

    private final BlockPos pos;
    private final Level world;
    private final int displayId;
    private final Terminal terminal;
    /**
     * Set by the terminal's change callback, by redraw and by palette changes; renderNow clears
     * it.
     */
    private boolean dirty;
    private boolean visible = true;
    /**
     * When false, mutating calls leave dirty set until flush, setAutoFlush(true) or redraw
     * renders.
     */
    private boolean autoFlush = true;

    /**
     * Throws LuaException if the display does not exist; the grid size is fixed here from the
     * display's size at this moment.
     */
    public DirectGPUTermRedirect(BlockPos pos, Level world, int displayId) throws LuaException {
        this.pos = pos;
        this.world = world;
        this.displayId = displayId;

        DirectGPUDisplay display = getDisplay();
        Map<String, Object> metrics = metrics(display);
        int cols = ((Number) metrics.get("cols")).intValue();
        int rows = ((Number) metrics.get("rows")).intValue();

        // The lambda marks the frame dirty whenever the terminal content changes.
        this.terminal = new Terminal(cols, rows, true, () -> dirty = true);
        this.terminal.setCursorBlink(true);
        dirty = true;

        // Draws the first frame at once so the display matches the blank terminal.
        renderNow();
    }

    /**
     * Column and row counts are clamped to at least 1 so a zero-sized display still yields a 1x1
     * terminal, while the raw pixel sizes are reported as-is; e.g. 100x40 pixels gives 16 cols and
     * 4 rows.
     */
    public static Map<String, Object> metrics(DirectGPUDisplay display) {
        Map<String, Object> out = new HashMap<>();
        int pixelW = Math.max(1, display.getPixelWidth());
        int pixelH = Math.max(1, display.getPixelHeight());
        int cols = Math.max(1, pixelW / FONT_WIDTH);
        int rows = Math.max(1, pixelH / FONT_HEIGHT);
        out.put("cols", cols);
        out.put("rows", rows);
        out.put("fontWidth", FONT_WIDTH);
        out.put("fontHeight", FONT_HEIGHT);
        out.put("pixelWidth", display.getPixelWidth());
        out.put("pixelHeight", display.getPixelHeight());
        return out;
    }

    /**
     * Looked up again on each call rather than cached, so a removed display turns later renders
     * into a LuaException.
     */
    private DirectGPUDisplay getDisplay() throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " not found");
        }
        return display;
    }

    @Override
    public String[] getMethodNames() {
        return METHODS;
    }

    @Override
    public MethodResult callMethod(ILuaContext context, int method, IArguments args) throws LuaException {
        switch (METHODS[method]) {
            case "write": {
                synchronized (terminal) {
                    String text = args.getStringCoerced(0);
                    terminal.write(text);
                    // The cursor is advanced by the text length here so the next write continues
                    // after this one.
                    terminal.setCursorPos(terminal.getCursorX() + text.length(), terminal.getCursorY());
                }
                // Called outside the lock because renderNow takes the terminal monitor itself.
                renderIfDirty();
                return MethodResult.of();
            }
            case "blit": {
                ByteBuffer text = args.getBytes(0);
                ByteBuffer fg = args.getBytes(1);
                ByteBuffer bg = args.getBytes(2);
                // The text, foreground and background strings must match one-to-one; the length is
                // read before blit and then used to advance the cursor.
                if (fg.remaining() != text.remaining() || bg.remaining() != text.remaining()) {
                    throw new LuaException("Arguments must be the same length");
                }
                int len = text.remaining();
                synchronized (terminal) {
                    terminal.blit(text, fg, bg);
                    terminal.setCursorPos(terminal.getCursorX() + len, terminal.getCursorY());
                }
                renderIfDirty();
                return MethodResult.of();
            }
            case "clear": {
                terminal.clear();
                renderIfDirty();
                return MethodResult.of();
            }
            case "clearLine": {
                terminal.clearLine();
                renderIfDirty();
                return MethodResult.of();
            }
            case "scroll": {
                terminal.scroll(args.getInt(0));
                renderIfDirty();
                return MethodResult.of();
            }
            case "getCursorPos":
                // Terminal coordinates are 0-based while Lua's are 1-based, hence +1 here and -1
                // in setCursorPos.
                return MethodResult.of(terminal.getCursorX() + 1, terminal.getCursorY() + 1);
            case "setCursorPos":
                synchronized (terminal) {
                    terminal.setCursorPos(args.getInt(0) - 1, args.getInt(1) - 1);
                }
                renderIfDirty();
                return MethodResult.of();
            case "getCursorBlink":
                return MethodResult.of(terminal.getCursorBlink());
            case "setCursorBlink":
                synchronized (terminal) {
                    terminal.setCursorBlink(args.getBoolean(0));
                }
                renderIfDirty();
                return MethodResult.of();
            case "getSize":
                return MethodResult.of(terminal.getWidth(), terminal.getHeight());
            case "isColour":
            case "isColor":
                return MethodResult.of(true);
            // The 1-based row is checked before indexing; the three strings are read under the
            // lock so they describe the same moment.
            case "getLine": {
                int y = args.getInt(0) - 1;
                if (y < 0 || y >= terminal.getHeight()) {
                    throw new LuaException("Line is out of range.");
                }
                MethodResult result;
                synchronized (terminal) {
                    result = MethodResult.of(
                        terminal.getLine(y).toString(),
                        terminal.getTextColourLine(y).toString(),
                        terminal.getBackgroundColourLine(y).toString()
                    );
                }
                return result;
            }
            // While hidden, flushDirty returns early and dirty stays set, so becoming visible
            // renders the pending changes if autoFlush is on.
            case "setVisible":
                visible = args.getBoolean(0);
                if (visible) {
                    renderIfDirty();
                }
                return MethodResult.of();
            case "isVisible":
                return MethodResult.of(visible);
            // These three only push any pending frame.
            case "restoreCursor":
            case "screenshot":
            case "flush":
                flushDirty();
                return MethodResult.of();
            case "setAutoFlush":
                autoFlush = args.getBoolean(0);
                if (autoFlush) {
                    flushDirty();
                }
                return MethodResult.of();
            case "getAutoFlush":
                return MethodResult.of(autoFlush);
            // Forces dirty so a frame is drawn even with no changes, still only while visible.
            case "redraw":
                dirty = true;
                flushDirty();
                return MethodResult.of();
            case "getTextColour":
            case "getTextColor":
                return MethodResult.of(encodeColour(terminal.getTextColour()));
            case "setTextColour":
            case "setTextColor":
                // Takes a single-bit colour value such as 1 or 32768, converted to an index by
                // parseColour.
                terminal.setTextColour(parseColour(args.getInt(0)));
                renderIfDirty();
                return MethodResult.of();
            case "getBackgroundColour":
            case "getBackgroundColor":
                return MethodResult.of(encodeColour(terminal.getBackgroundColour()));
            case "setBackgroundColour":
            case "setBackgroundColor":
                terminal.setBackgroundColour(parseColour(args.getInt(0)));
                renderIfDirty();
                return MethodResult.of();
            case "setPaletteColour":
            case "setPaletteColor": {
                // The palette is indexed by 15 minus the bit position, e.g. colour 1 maps to 15
                // and 32768 to 0; two arguments mean one packed 0xRRGGBB value, otherwise three
                // finite components follow.
                int colour = 15 - parseColour(args.getInt(0));
                if (args.count() == 2) {
                    double[] rgb = Palette.decodeRGB8(args.getInt(1));
                    terminal.getPalette().setColour(colour, rgb[0], rgb[1], rgb[2]);
                } else {
                    terminal.getPalette().setColour(colour, args.getFiniteDouble(1), args.getFiniteDouble(2), args.getFiniteDouble(3));
                }
                // Set explicitly so the new palette reaches the display even if the palette change
                // does not call back.
                dirty = true;
                renderIfDirty();
                return MethodResult.of();
            }
            case "getPaletteColour":
            case "getPaletteColor": {
                int colour = 15 - parseColour(args.getInt(0));
                double[] rgb = terminal.getPalette().getColour(colour);
                return MethodResult.of(rgb[0], rgb[1], rgb[2]);
            }
            case "nativePaletteColour":
            case "nativePaletteColor": {
                int colour = 15 - parseColour(args.getInt(0));
                double[] rgb = Palette.DEFAULT.getColour(colour);
                return MethodResult.of(rgb[0], rgb[1], rgb[2]);
            }
            default:
                throw new LuaException("Unknown method");
        }
    }

    /**
     * Returns the position of the highest set bit: 32 has 26 leading zeros, so 32-26-1 = 5; 3
     * gives 1, and 65536 gives 16 and is rejected.
     */
    private static int parseColour(int colour) throws LuaException {
        if (colour <= 0) throw new LuaException("Colour out of range");
        colour = 32 - Integer.numberOfLeadingZeros(colour) - 1;
        if (colour < 0 || colour > 15) throw new LuaException("Colour out of range");
        return colour;
    }

    /**
     * Inverse of parseColour for single-bit values, e.g. index 5 gives 32.
     */
    private static int encodeColour(int colour) {
        return 1 << colour;
    }

    /**
     * With autoFlush off, rendering is deferred until an explicit flush.
     */
    private void renderIfDirty() throws LuaException {
        if (autoFlush) {
            flushDirty();
        }
    }

    /**
     * Renders only when something changed and the redirect is visible.
     */
    private void flushDirty() throws LuaException {
        if (!dirty || !visible) {
            return;
        }
        renderNow();
    }

    /**
     * Reads the atlas as 16 glyph cells per row, e.g. code 65 is column 1, row 4, so its pixels
     * start at (9,45). A pixel counts as set when alpha exceeds 16 and it is not pure black. A
     * missing resource, an unreadable image or any exception falls back to fallbackGlyphs.
     */
    private static boolean[][] loadGlyphs() {
        boolean[][] out = new boolean[256][FONT_WIDTH * FONT_HEIGHT];
        try (InputStream stream = DirectGPUTermRedirect.class.getClassLoader()
                .getResourceAsStream("assets/computercraft/textures/gui/term_font.png")) {
            if (stream == null) {
                return fallbackGlyphs();
            }

            BufferedImage img = ImageIO.read(stream);
            if (img == null) {
                return fallbackGlyphs();
            }

            for (int ch = 0; ch < 256; ch++) {
                int col = ch % FONT_ATLAS_COLS;
                int row = ch / FONT_ATLAS_COLS;
                int sx = 1 + col * FONT_CELL_WIDTH;
                int sy = 1 + row * FONT_CELL_HEIGHT;
                for (int y = 0; y < FONT_HEIGHT; y++) {
                    for (int x = 0; x < FONT_WIDTH; x++) {
                        int argb = img.getRGB(sx + x, sy + y);
                        int alpha = (argb >>> 24) & 0xFF;
                        int rgb = argb & 0xFFFFFF;
                        out[ch][y * FONT_WIDTH + x] = alpha > 16 && rgb != 0;
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            return fallbackGlyphs();
        }
    }

    /**
     * Every code except 0 and space becomes a solid block covering x 1-4 and y 1-7, leaving a
     * one-pixel border.
     */
    private static boolean[][] fallbackGlyphs() {
        boolean[][] out = new boolean[256][FONT_WIDTH * FONT_HEIGHT];
        for (int ch = 1; ch < 256; ch++) {
            if (ch == 32) {
                continue;
            }
            for (int y = 1; y < (FONT_HEIGHT - 1); y++) {
                for (int x = 1; x < (FONT_WIDTH - 1); x++) {
                    out[ch][y * FONT_WIDTH + x] = true;
                }
            }
        }
        return out;
    }

    /**
     * Turns a colour character from a line string into 24-bit RGB, using the same 15-minus palette
     * index as the Lua methods.
     */
    private static int ccPaletteColour(Terminal term, char colourChar, Colour fallback) {
        int colour = 15 - Terminal.getColour(colourChar, fallback);
        return term.getPalette().getRenderColours(colour) & 0xFFFFFF;
    }

    /**
     * Averages four packed RGB colours per channel with rounding, e.g. red 255,0,0,0 gives
     * (255+2)>>2 = 64.
     */
    private static int mix(int c0, int c1, int c2, int c3) {
        int r = (((c0 >> 16) & 255) + ((c1 >> 16) & 255) + ((c2 >> 16) & 255) + ((c3 >> 16) & 255) + 2) >> 2;
        int g = (((c0 >> 8) & 255) + ((c1 >> 8) & 255) + ((c2 >> 8) & 255) + ((c3 >> 8) & 255) + 2) >> 2;
        int b = ((c0 & 255) + (c1 & 255) + (c2 & 255) + (c3 & 255) + 2) >> 2;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * col and row pick the character cell, and gx and gy the pixel inside its glyph. Cells outside
     * the terminal, the strip left over when the display size is not a multiple of 6x9, take the
     * current background colour.
     */
    private int sampleCell(int col, int row, int gx, int gy) {
        if (col < 0 || row < 0 || col >= terminal.getWidth() || row >= terminal.getHeight()) {
            return terminal.getPalette().getRenderColours(15 - terminal.getBackgroundColour()) & 0xFFFFFF;
        }

        char bg = terminal.getBackgroundColourLine(row).charAt(col);
        int colour = ccPaletteColour(terminal, bg, Colour.BLACK);

        char ch = terminal.getLine(row).charAt(col);
        // Codes beyond the 256-glyph table are drawn as '?'.
        if (ch > 255) {
            ch = '?';
        }

        if (GLYPHS[ch][gy * FONT_WIDTH + gx]) {
            char fg = terminal.getTextColourLine(row).charAt(col);
            colour = ccPaletteColour(terminal, fg, Colour.WHITE);
        }

        // The cursor is drawn as an underscore in the current text colour whenever blink is on;
        // nothing here toggles it over time.
        if (terminal.getCursorBlink()
            && col == terminal.getCursorX()
            && row == terminal.getCursorY()
            && GLYPHS['_'][gy * FONT_WIDTH + gx]) {
            colour = terminal.getPalette().getRenderColours(15 - terminal.getTextColour()) & 0xFFFFFF;
        }
        return colour;
    }

    /**
     * dirty is cleared first, so a change arriving while the frame is built sets it again and is
     * not lost.
     */
    private void renderNow() throws LuaException {
        dirty = false;
        DirectGPUDisplay display = getDisplay();
        int pixelW = display.getPixelWidth();
        int pixelH = display.getPixelHeight();

        // Three bytes per pixel. For example, pixel (13,20) falls in column 2, row 2 at glyph
        // pixel (1,2).
        byte[] rgb = new byte[pixelW * pixelH * 3];
        // Holding the lock while sampling keeps write and blit from changing lines halfway through
        // a frame.
        synchronized (terminal) {
            for (int py = 0; py < pixelH; py++) {
                int row = py / FONT_HEIGHT;
                int gy = py % FONT_HEIGHT;
                for (int px = 0; px < pixelW; px++) {
                    int col = px / FONT_WIDTH;
                    int gx = px % FONT_WIDTH;

                    int c = sampleCell(col, row, gx, gy);

                    int i = (py * pixelW + px) * 3;
                    rgb[i] = (byte) ((c >> 16) & 255);
                    rgb[i + 1] = (byte) ((c >> 8) & 255);
                    rgb[i + 2] = (byte) (c & 255);
                }
            }
        }

        // The whole frame is uploaded, then the buffers are swapped to show it.
        display.drawPixelBuffer(rgb, 0, 0, pixelW, pixelH);
        display.swapBuffers();
    }

}
