/*
 * Checks the GPU peripheral's text drawing through Lua run in the game. Each test joins
 * Pixels.START with drawing calls, runs the script with Game.lua, and parses the printed sizes and
 * the pixel map from Pixels.sameOnClient, which is keyed by "x,y" strings. The sizes reported by
 * measureText are compared with those returned by drawText, drawTextWithBg and drawTextWrapped.
 * The pixel map is then checked so that lit pixels fall only inside the expected boxes.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextTest {
    /**
     * Runs after every test and calls clearAllDisplays on the directgpu peripheral that
     * peripheral.find returns, so a test starts without displays that another test made.
     */
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /**
     * Finds the first "name=WxH" pair in the printed output and returns {W, H}, where either part
     * may be negative. If the pair is missing, the test fails with the whole output. For example,
     * "measured=24x19" with the name "measured" gives {24, 19}. The name goes into the regex
     * unquoted, so it must not hold regex metacharacters.
     */
    private static int[] numbers(String output, String name) {
        Matcher m = Pattern.compile(name + "=(-?\\d+)x(-?\\d+)").matcher(output);
        assertTrue(m.find(), name + " not printed: " + output);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** Lit (non-black) pixels: all inside [x0,x1) x [y0,y1), and how many. */
    private static int litInside(Map<String, Integer> pixels, int x0, int y0, int x1, int y1) {
        int lit = 0;
        for (Map.Entry<String, Integer> pixel : pixels.entrySet()) {
            // Keys are "x,y" strings, and the split relies on there being no spaces around the
            // comma.
            String[] at = pixel.getKey().split(",");
            int x = Integer.parseInt(at[0]), y = Integer.parseInt(at[1]);
            boolean inside = x >= x0 && x < x1 && y >= y0 && y < y1;
            if (inside && pixel.getValue() != 0) {
                lit++;
            }
            // Every pixel is checked, not just the lit ones. A non-zero pixel outside the
            // half-open box fails the test at once, while black pixels pass anywhere. A box such
            // as 0,0,999,999 turns the call into a plain count of lit pixels, which is how the
            // glyph and line checks use it.
            assertTrue(inside || pixel.getValue() == 0, "lit outside the text box at " + pixel.getKey());
        }
        return lit;
    }

    @Test
    void drawnTextLiesWhereMeasureTextSays() throws Exception {
        // The text is drawn with its top-left corner at (20,30). The region read back reaches 10
        // pixels beyond the text box on every side (x 10..30+width, y 20..40+height), so a glyph
        // that spills out of the measured box shows up as lit outside it.
        String output = Game.lua(Pixels.START + """
                local m = gpu.measureText("Hi!", "Monospaced", 16, "plain")
                gpu.clear(id, 0, 0, 0)
                local d = gpu.drawText(id, "Hi!", 20, 30, 255, 255, 255, "Monospaced", 16, "plain")
                gpu.updateDisplay(id)
                print("measured=" .. m.width .. "x" .. m.height .. " drawn=" .. d.width .. "x" .. d.height)
                """ + Pixels.luaRegion("10", "20", "30 + m.width", "40 + m.height"));
        int[] size = numbers(output, "measured");
        int[] drawn = numbers(output, "drawn");
        assertEquals(size[0] + "x" + size[1], drawn[0] + "x" + drawn[1]);
        // This rules out a zero or tiny measurement, which would let the box checks below pass
        // trivially.
        assertTrue(size[0] > 10 && size[1] > 10, output);

        Map<String, Integer> pixels = Pixels.sameOnClient(output, Pixels.id(output));
        // The returned count is ignored; this call only asserts that nothing lit lies outside the
        // measured box.
        litInside(pixels, 20, 30, 20 + size[0], 30 + size[1]);
        // Three monospaced characters split the width into three equal cells. For example, a width
        // of 27 gives cells 9 wide at x 20..29, 29..38 and 38..47. Each cell needs more than 5 lit
        // pixels, so a missing glyph is caught.
        int cell = size[0] / 3;
        for (int i = 0; i < 3; i++) {
            assertTrue(litInside(subset(pixels, 20 + i * cell, 20 + (i + 1) * cell), 0, 0, 999, 999) > 5, "glyph " + i);
        }
        // Anti-aliased edges blend toward black, so at least one pixel must be pure white, the
        // full text colour.
        assertTrue(pixels.containsValue(0xFFFFFF), "no fully covered text pixel");
    }

    /**
     * Keeps the pixels whose x lies in [x0, x1), for any y, in a new map; the map passed in is not
     * modified.
     */
    private static Map<String, Integer> subset(Map<String, Integer> pixels, int x0, int x1) {
        Map<String, Integer> part = new HashMap<>();
        pixels.forEach((at, rgb) -> {
            int x = Integer.parseInt(at.split(",")[0]);
            if (x >= x0 && x < x1) {
                part.put(at, rgb);
            }
        });
        return part;
    }

    @Test
    void backgroundBoxAndWrappedLines() throws Exception {
        // The background box is drawn at (20,20) with 4 pixels of padding, so it should span x
        // 16..24+width; the first region read back adds 2 pixels around that. The wrapped text is
        // limited to the width of "three", the longest word, so each word needs a line of its own.
        // The second region starts at y 75 and adds 5 pixels on each side of that text.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                local m = gpu.measureText("Box", "SansSerif", 12, "bold")
                local b = gpu.drawTextWithBg(id, "Box", 20, 20, 255, 255, 0, 0, 0, 200, 4, "SansSerif", 12, "bold")
                local mw = gpu.measureText("three", "Monospaced", 12, "plain").width
                local lh = gpu.measureText("x", "Monospaced", 12, "plain").height
                local w = gpu.drawTextWrapped(id, "one two three", 10, 80, mw, 255, 255, 255, 3, "Monospaced", 12, "plain")
                gpu.updateDisplay(id)
                print("box=" .. b.width .. "x" .. b.height .. " measured=" .. m.width .. "x" .. m.height)
                print("wrapped=" .. w.width .. "x" .. w.height .. " lines=" .. w.lines .. " three=" .. mw .. "x" .. lh)
                """ + Pixels.luaRegion("14", "14", "26 + m.width", "26 + m.height")
                + Pixels.luaRegion("5", "75", "15 + mw", "85 + w.height"));
        int[] box = numbers(output, "box");
        int[] measured = numbers(output, "measured");
        assertEquals(measured[0] + "x" + measured[1], box[0] + "x" + box[1]);
        int[] three = numbers(output, "three");
        int[] wrappedSize = numbers(output, "wrapped");
        // The wrapped height is three line heights plus two gaps of 3; with a line height of 15
        // that is 3*15+6 = 51. The width must equal the widest line, "three".
        assertEquals(three[0] + "x" + (3 * three[1] + 6), wrappedSize[0] + "x" + wrappedSize[1]);
        assertTrue(output.contains("lines=3"), output);

        Map<String, Integer> pixels = Pixels.sameOnClient(output, Pixels.id(output));
        // The box covers the text plus the padding, in its colour or the text blended over it; around it is black.
        int yellow = 0;
        for (Map.Entry<String, Integer> pixel : pixels.entrySet()) {
            String[] at = pixel.getKey().split(",");
            int x = Integer.parseInt(at[0]), y = Integer.parseInt(at[1]);
            // Pixels from y 75 down belong to the wrapped text, which is checked separately below.
            if (y >= 75) {
                continue;
            }
            // A box drawn at 20 with padding 4 spans from 16 up to 20+width+4. For example, a
            // width of 30 gives x in [16, 54).
            boolean inBox = x >= 16 && x < 24 + box[0] && y >= 16 && y < 24 + box[1];
            int rgb = pixel.getValue();
            if (!inBox) {
                assertEquals(0, rgb, "outside the box at " + pixel.getKey());
            } else if (rgb != 0x0000C8) {
                assertTrue((rgb >> 16) == ((rgb >> 8) & 0xFF) && (rgb >> 16) > 0, "not text over the box at " + pixel.getKey());
                // Counts only pixels that are exactly full yellow, which proves some text is drawn
                // at full coverage.
                yellow += rgb == 0xFFFF00 ? 1 : 0;
            }
        }
        assertTrue(yellow > 0, "no text on the box");

        // Three lines, each starting at x = 10, one line height plus 3 apart, none wider than "three".
        Map<String, Integer> wrapped = new HashMap<>();
        pixels.forEach((at, rgb) -> {
            if (Integer.parseInt(at.split(",")[1]) >= 75) {
                wrapped.put(at, rgb);
            }
        });
        int h = three[1];
        // Together the three lines must lie within x 10..10+width("three") and y 80..80+3h+6,
        // where h is the height measured for "x".
        litInside(wrapped, 10, 80, 10 + three[0], 80 + 3 * h + 6);
        for (int line = 0; line < 3; line++) {
            // Line i starts at 80 + i*(h+3); with h = 15 that gives tops at 80, 98 and 116.
            int top = 80 + line * (h + 3);
            Map<String, Integer> band = new HashMap<>();
            wrapped.forEach((at, rgb) -> {
                String[] xy = at.split(",");
                int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
                // Only the left three fifths of the width of "three" is kept. That is the width of
                // three monospaced characters, which "one" and "two" also fill, so every band must
                // hold glyphs.
                if (y >= top && y < top + h && x < 10 + three[0] * 3 / 5) {
                    band.put(at, rgb);
                }
            });
            assertTrue(litInside(band, 0, 0, 999, 999) > 5, "line " + line);
        }
    }

    @Test
    void fontsListCacheClearingTextAtTheEdgeAndBadDisplay() throws Exception {
        // The font names are turned into a set so that the presence of two of them can be printed.
        // The width of "Cache" is measured before and after clearFontCache. "WWWW" is drawn in red
        // with its top at y -4, partly above the display, starting at x 150. A drawText call on
        // display 999 goes through pcall, so its error message is printed instead of stopping the
        // script.
        String output = Game.lua(Pixels.START + """
                local names = {}
                for _, f in ipairs(gpu.getAvailableFonts()) do names[f] = true end
                print("fonts " .. tostring(names.Monospaced) .. " " .. tostring(names.SansSerif))
                local before = gpu.measureText("Cache", "Serif", 20, "italic")
                gpu.clearFontCache()
                local after = gpu.measureText("Cache", "Serif", 20, "italic")
                print("cache=" .. before.width .. "x" .. after.width)
                gpu.clear(id, 0, 0, 0)
                gpu.drawText(id, "WWWW", 150, -4, 255, 0, 0, "Monospaced", 16, "plain")
                gpu.updateDisplay(id)
                print(select(2, pcall(gpu.drawText, 999, "x", 0, 0, 1, 1, 1, "Monospaced", 12, "plain")))
                """ + Pixels.luaRegion("140", "0", "164", "24"));
        assertTrue(output.contains("fonts true true"), output);
        int[] cache = numbers(output, "cache");
        // Fonts created again after the cache is cleared must measure the same width.
        assertEquals(cache[0], cache[1]);
        assertTrue(output.contains("Display 999 does not exist or is not owned by this GPU block"), output);

        Map<String, Integer> pixels = Pixels.sameOnClient(output, Pixels.id(output));
        // Only the visible rows 0..24 from x 150 count. The part clipped above row 0 must not stop
        // the rest of the text from being drawn.
        assertTrue(litInside(pixels, 150, 0, 164, 24) > 10, "no text at the display's edge");
        assertTrue(pixels.containsValue(0xFF0000), "no fully covered text pixel");
    }
}
