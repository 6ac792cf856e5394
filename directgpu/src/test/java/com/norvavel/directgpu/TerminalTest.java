/*
 * Tests the Lua terminal API backed by a display. termRedirect gives a CC-style terminal: its text
 * cells are drawn into the display's pixels, and it keeps CC rules for colours, blit, scroll, the
 * palette, auto-flush and visibility. termRender instead sends a whole terminal to the client
 * overlay, which the test reads by reflection and which is dropped when its display is removed.
 * Each test starts from LUA_SETUP, which clears displays and makes one 1x1 display. Error tests
 * read the Lua error text through Game.luaError.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.directgpu.client.DirectGPUTerminalOverlay;
import dan200.computercraft.core.terminal.Terminal;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TerminalTest {
    // CC colours as Lua passes them (colors.*) and their default palette RGB.
    private static final String LUA_SETUP = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(3, 64, 2, "south", 1, 1)
            local red, yellow, blue, lime = 16384, 16, 2048, 32
            local function px(x, y) return table.concat(gpu.getPixel(id, x, y), ",") end
            """;
    /**
     * These are the default CC palette RGB values for the colours.* numbers named in LUA_SETUP.
     */
    private static final int RED = 0xCC4C4C;
    private static final int YELLOW = 0xDEDE6C;
    private static final int BLUE = 0x3366CC;

    @Test
    void theRedirectDrawsTextCellsOnTheClientDisplay() throws Exception {
        String out = Game.lua(LUA_SETUP + """
                local t = gpu.termRedirect(id)
                t.setBackgroundColour(blue) t.clear()
                t.setCursorPos(3, 2) t.setTextColour(red) t.setBackgroundColour(yellow)
                t.write("\\159")
                print(id, t.getSize())
                print(t.getCursorPos())
                """);
        String[] lines = out.split("\n");
        // A 1x1 display is 164 pixels square, so 164 / 6 = 27 columns and 164 / 9 = 18 rows.
        // Writing one character at column 3 leaves the cursor at column 4.
        assertEquals("27\t18", lines[0].substring(lines[0].indexOf('\t') + 1), out);
        assertEquals("4\t2", lines[1], out);

        // Cells are 6x9 pixels: the character at column 3, row 2 covers x 12..17, y 9..17.
        BufferedImage texture = Game.clientTexture(Integer.parseInt(lines[0].split("\t")[0]));
        assertEquals(RED, rgb(texture, 14, 12), "glyph pixel");
        // (12, 9) is the top-left pixel of the cell at column 3, row 2, and holds the cell's
        // background colour.
        assertEquals(YELLOW, rgb(texture, 12, 9), "cell background");
        assertEquals(BLUE, rgb(texture, 0, 0), "cleared background");
        assertEquals(BLUE, rgb(texture, 100, 100), "cleared background");
    }

    @Test
    void theRedirectKeepsCcTerminalRules() {
        String out = Game.lua(LUA_SETUP + """
                local t = gpu.termRedirect(id)
                t.setCursorPos(1, 1) t.blit("ab", "e0", "4b")
                local text, fg, bg = t.getLine(1)
                print(text:sub(1, 3) .. "|" .. fg:sub(1, 3) .. "|" .. bg:sub(1, 3), t.getCursorPos())
                t.setCursorPos(1, 2) t.write("x") t.scroll(1)
                print((t.getLine(1)):sub(1, 2), t.getTextColour(), t.getBackgroundColour())
                t.setPaletteColour(red, 0x00FF00)
                local r, g, b = t.getPaletteColour(red)
                local nr = t.nativePaletteColour(red)
                t.setTextColour(red) t.setCursorPos(1, 1) t.write("\\159")
                print(r, g, b, math.floor(nr * 100 + 0.5), px(2, 3))
                """);
        String[] lines = out.split("\n");
        // After blit, the third cell keeps its defaults: a space, text colour '0' and background
        // 'f'. The cursor moves past the two blitted characters to column 3.
        assertEquals("ab |e00|4bf\t3\t1", lines[0], out);
        // Scrolling by one moves row 2's "x" up to row 1. Colours stay at the defaults, 1 (white)
        // and 32768 (black).
        assertEquals("x \t1\t32768", lines[1], out);
        // getPaletteColour returns channels as 0..1 fractions, so 0x00FF00 gives 0, 1, 0. The
        // native red channel is 0xCC / 255 = 0.8, printed as 80. The glyph drawn afterwards uses
        // the new green.
        assertEquals("0\t1\t0\t80\t0,255,0", lines[2], out);
    }

    @Test
    void drawingWaitsWhileAutoFlushIsOffOrTheRedirectIsHidden() {
        String out = Game.lua(LUA_SETUP + """
                local t = gpu.termRedirect(id)
                t.setAutoFlush(false) t.setBackgroundColour(lime) t.clear()
                print(px(0, 0)) t.flush() print(px(0, 0))
                t.setAutoFlush(true) t.setVisible(false) t.setBackgroundColour(blue) t.clear()
                print(px(0, 0)) t.setVisible(true) print(px(0, 0))
                """);
        // With auto-flush off, clear leaves the old pixel until flush paints lime. While hidden,
        // the blue clear waits until setVisible(true).
        assertEquals("17,17,17\n127,204,25\n127,204,25\n51,102,204\n", out);
    }

    @Test
    void redirectErrors() {
        String missing = Game.luaError(LUA_SETUP + "gpu.termRedirect(id + 1)");
        assertTrue(missing.matches("(?s).*Display \\d+ not found.*"), missing);
        String colour = Game.luaError(LUA_SETUP + "gpu.termRedirect(id).setTextColour(0)");
        assertTrue(colour.contains("Colour out of range"), colour);
        String line = Game.luaError(LUA_SETUP + "gpu.termRedirect(id).getLine(19)");
        assertTrue(line.contains("Line is out of range."), line);
        String blit = Game.luaError(LUA_SETUP + "gpu.termRedirect(id).blit('ab', '0', 'ff')");
        assertTrue(blit.contains("Arguments must be the same length"), blit);
    }

    @Test
    void termRenderSendsTheTerminalToTheClientOverlay() throws Exception {
        // The arguments are: lines, text colours, background colours, 4 columns, 2 rows, cursor
        // (3, 2) and blink on.
        String out = Game.lua(LUA_SETUP + """
                print(id, gpu.termRender(id, {"hi", "there"}, {"e", "1"}, {}, 4, 2, 3, 2, true))
                """);
        int id = Integer.parseInt(out.split("\t")[0]);
        assertEquals("true", out.split("\t")[1].trim());
        Terminal terminal = overlayTerminals().get(Game.globalId(id));
        assertEquals(4, terminal.getWidth());
        assertEquals(2, terminal.getHeight());
        // Lines are padded or cut to 4 columns, so "there" becomes "ther".
        assertEquals("hi  |ther", terminal.getLine(0) + "|" + terminal.getLine(1));
        // Missing colour characters are filled with '0' for text and 'f' for background, and an
        // empty background table gives "ffff".
        assertEquals("e000|1000", terminal.getTextColourLine(0) + "|" + terminal.getTextColourLine(1));
        assertEquals("ffff|ffff", terminal.getBackgroundColourLine(0) + "|" + terminal.getBackgroundColourLine(1));
        // The cursor given as (3, 2) is stored zero-based as (2, 1).
        assertEquals(List.of(2, 1, true), List.of(terminal.getCursorX(), terminal.getCursorY(), terminal.getCursorBlink()));

        Game.lua("peripheral.find('directgpu').removeDisplay(" + id + ")");
        assertFalse(DirectGPUTerminalOverlay.has(Game.globalId(id)), "the overlay outlives its display");
    }

    @Test
    void termRenderErrors() {
        String size = Game.luaError(LUA_SETUP + "gpu.termRender(id, {}, {}, {}, 0, 2)");
        assertTrue(size.contains("termRender: cols/rows must be positive"), size);
        // 301 columns is over the size limit, while 4 columns is accepted.
        String large = Game.luaError(LUA_SETUP + "gpu.termRender(id, {}, {}, {}, 301, 2)");
        assertTrue(large.contains("termRender: terminal too large"), large);
        String missing = Game.luaError(LUA_SETUP + "gpu.termRender(id + 1, {}, {}, {}, 4, 2)");
        assertTrue(missing.matches("(?s).*Display \\d+ not found.*"), missing);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Terminal> overlayTerminals() throws ReflectiveOperationException {
        Field field = DirectGPUTerminalOverlay.class.getDeclaredField("TERMINALS");
        field.setAccessible(true);
        return (Map<Integer, Terminal>) field.get(null);
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return Game.rgb(image, x, y);
    }
}
