/*
 * Checks the GPU's vector drawing from Lua: quadratic and cubic Bezier curves, SVG paths with an
 * offset and a scale, rounded rectangles, stars, and the Lua errors for bad input. Each test runs
 * a script built on Pixels.START and checks probe points through Pixels.lua and Pixels.check. It
 * also takes a pixel map from Pixels.sameOnClient and tests points computed from the curve
 * formulas with near, which allows for one pixel of rounding and for anti-aliasing.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VectorShapesTest {
    /**
     * Runs after every test so that displays from one test are gone before the next test starts.
     */
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** Whether some pixel within one pixel of (x, y) has the colour, at least partly blended over black. */
    private static boolean near(Map<String, Integer> pixels, double x, double y, int rgb) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // Rounds the point, then tries each pixel of the 3x3 neighbourhood around it; keys
                // that are missing count as black.
                int pixel = pixels.getOrDefault((int) Math.round(x) + dx + "," + ((int) Math.round(y) + dy), 0);
                // The test passes when the pixel has no bits outside the colour's bits. So red
                // blended over black, such as 0x800000, passes for 0xFF0000, while yellow 0xFFFF00
                // does not.
                if (pixel != 0 && (pixel & ~rgb) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void curvePathRoundedRectAndStarAreDrawn() throws Exception {
        // Probes are {x, y, rgb}, where 0 marks a pixel that must stay black. (110, 20) lies
        // inside the triangle, so the path is only stroked. (10, 90) and (49, 119) are corners cut
        // off by radius 8. (122, 114) and (110, 145) fall between the star's points.
        int[][] probes = {
            {100, 10, 0x00FF00}, {120, 30, 0x00FF00}, {100, 30, 0x00FF00}, {110, 20, 0}, {105, 40, 0},
            {30, 105, 0x0000FF}, {18, 90, 0x0000FF}, {10, 105, 0x0000FF}, {49, 105, 0x0000FF}, {10, 90, 0}, {49, 119, 0},
            {110, 130, 0xFFFF00}, {110, 104, 0xFFFF00}, {122, 114, 0}, {110, 145, 0},
        };
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                gpu.drawBezierCurve(id, {10, 10, 10, 60, 60, 60}, 255, 0, 0)
                gpu.drawSVGPath(id, "M 80 10 L 120 10 L 120 50 Z", 0, 0, 1, 0, 255, 0)
                gpu.drawRoundedRect(id, 10, 90, 40, 30, 8, 0, 0, 255, true)
                gpu.drawStar(id, 110, 130, 5, 30, 12, 255, 255, 0, true)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes) + Pixels.luaRegion("0", "0", "64", "64"));
        int id = Pixels.id(output);
        Pixels.check(output, id, probes);

        // The quadratic curve through its control points (10,10) (10,60) (60,60), and nothing at its control point.
        Map<String, Integer> curve = Pixels.sameOnClient(output, id);
        // Samples t = 0.04, 0.12, ..., 0.92 and evaluates B(t) = (1-t)^2 P0 + 2(1-t)t P1 + t^2 P2.
        // For example, t = 0.5 would give (22.5, 47.5).
        for (int i = 2; i <= 48; i += 4) {
            double t = i / 50.0, mt = 1 - t;
            double x = mt * mt * 10 + 2 * mt * t * 10 + t * t * 60;
            double y = mt * mt * 10 + 2 * mt * t * 60 + t * t * 60;
            assertTrue(near(curve, x, y, 0xFF0000), "no curve near t=" + t);
        }
        // (10,60) is the control point, which the curve only approaches. (35,35) lies on the
        // straight chord from the start to the end, away from the curve.
        assertEquals(0, curve.get("10,60"));
        assertEquals(0, curve.get("35,35"));
    }

    @Test
    void outlinesAndScaledSvgCommands() throws Exception {
        // The rounded outline spans x 10..49 and y 10..39; its centre (30, 25) and its cut-off
        // corner (10, 10) stay black. (80, 75) is inside the path, and (59, 60) is just left of
        // the path's start.
        int[][] probes = {
            {30, 10, 0xFF0000}, {30, 39, 0xFF0000}, {10, 25, 0xFF0000}, {49, 25, 0xFF0000}, {30, 25, 0}, {10, 10, 0},
            {80, 60, 0x00FF00}, {100, 70, 0x00FF00}, {60, 70, 0x00FF00}, {80, 75, 0}, {59, 60, 0},
        };
        // M 0 0 H 20 V 10 C ... Z at (60, 60), twice the size: (60,60) -> (100,60) -> (100,80) -> curve down to 95 -> (60,80) -> back.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                gpu.drawRoundedRect(id, 10, 10, 40, 30, 8, 255, 0, 0, false)
                gpu.drawSVGPath(id, "M 0 0 H 20 V 10 C 20 20 0 20 0 10 Z", 60, 60, 2, 0, 255, 0)
                gpu.drawBezierCurve(id, {10, 150, 40, 120, 70, 150, 100, 120}, 255, 255, 255)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes) + Pixels.luaRegion("55", "85", "105", "100")
                + Pixels.luaRegion("5", "115", "105", "155"));
        int id = Pixels.id(output);
        Pixels.check(output, id, probes);
        Map<String, Integer> pixels = Pixels.sameOnClient(output, id);
        // At t = 0.5 the path's cubic, from (20,10) to (0,10) with controls (20,20) and (0,20), is
        // at (10, 17.5). Scale 2 and offset (60,60) place that point at (80, 95). (80, 88) lies
        // inside the shape above the curve, so it stays black.
        assertTrue(near(pixels, 80, 95, 0x00FF00), "no cubic curve of the path at its middle");
        assertEquals(0, pixels.get("80,88"));
        // Four points: a cubic through (10,150) and (100,120), passing (55,135) at t = 0.5.
        assertTrue(near(pixels, 10, 150, 0xFFFFFF) && near(pixels, 55, 135, 0xFFFFFF) && near(pixels, 99, 120, 0xFFFFFF),
                "cubic curve missing");
        // (40,120) is the first inner control point, which the cubic does not reach.
        assertEquals(0, pixels.get("40,120"));
    }

    @Test
    void twoPointsOrAnEvenCountOfPointsReachTheLastPoint() throws Exception {
        // Two points make a straight line; the sixth point ends the chain of quadratics with a straight piece.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                gpu.drawBezierCurve(id, {10, 10, 150, 10}, 255, 0, 0)
                gpu.drawBezierCurve(id, {10, 100, 40, 140, 70, 100, 100, 140, 130, 100, 150, 150}, 255, 255, 0)
                gpu.updateDisplay(id)
                """ + Pixels.luaRegion("79", "9", "82", "12") + Pixels.luaRegion("139", "124", "142", "127"));
        // (80,10) is the middle of the line from (10,10) to (150,10). (140,125) is the middle of
        // the straight piece from the fifth point (130,100) to the sixth point (150,150).
        Map<String, Integer> pixels = Pixels.sameOnClient(output, Pixels.id(output));
        assertTrue(near(pixels, 80, 10, 0xFF0000), "no line between two points");
        assertTrue(near(pixels, 140, 125, 0xFFFF00), "no piece to the sixth point");
    }

    @Test
    void badPathsPointsAndDisplaysAreLuaErrors() {
        // try prints only pcall's second result, the error message, so each call produces exactly
        // one line.
        String output = Game.lua(Pixels.START + """
                local function try(f, ...) print(select(2, pcall(f, ...))) end
                try(gpu.drawSVGPath, id, "M 10", 0, 0, 1, 255, 255, 255)
                try(gpu.drawSVGPath, id, "M 10 10 L 5 x", 0, 0, 1, 255, 255, 255)
                try(gpu.drawBezierCurve, id, {1, 2, 3, 4, 5}, 255, 255, 255)
                try(gpu.drawSVGPath, 999, "M 1 1 L 5 5", 0, 0, 1, 255, 255, 255)
                try(gpu.drawStar, 999, 10, 10, 5, 8, 4, 255, 255, 255, true)
                try(gpu.drawRoundedRect, 999, 0, 0, 10, 10, 2, 255, 255, 255, true)
                """);
        // Index 0 holds output printed before the tries, so the first try's message is at index 1.
        String[] lines = output.strip().split("\n");
        // "M 10" has no y coordinate and surfaces as an out-of-bounds index. The "x" in the second
        // path is not a number and gives the number-parsing message.
        assertTrue(lines[1].endsWith("Failed to draw SVG path: Index 1 out of bounds for length 1"), output);
        assertTrue(lines[2].endsWith("Failed to draw SVG path: For input string: \"x\""), output);
        // Five values leave one coordinate without its pair.
        assertTrue(lines[3].endsWith("Failed to draw bezier curve: Bezier curve requires pairs of control points (at least 4 values)"), output);
        String missing = "Display 999 does not exist or is not owned by this GPU block";
        assertTrue(lines[4].endsWith(missing), output);
        assertTrue(lines[5].endsWith("Failed to draw star: " + missing), output);
        assertTrue(lines[6].endsWith("Failed to draw rounded rectangle: " + missing), output);
    }
}
