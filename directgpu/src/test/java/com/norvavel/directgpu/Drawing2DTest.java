/*
 * Runs Lua programs on the computer beside the GPU block and checks the 2D drawing calls both in
 * the server's buffer and in the client's GL texture. Most tests draw on a cleared display,
 * present it with updateDisplay, and pass the output and a probe table of x, y and expected colour
 * to Pixels.check. The after-each hook clears every display, so tests share no state.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Drawing2DTest {
    /**
     * JUnit runs this after failed tests too, so no display outlives its test.
     */
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    @Test
    void primitivesReachTheServerBufferAndTheClientTexture() throws Exception {
        // clear(id, 0, 0, 64) paints this colour, and probes that expect it mark where a shape
        // must stop.
        int bg = 0x000040;
        // fillRect at (10,10) sized 20x10 covers x 10..29 and y 10..19, so (29,19) is red and
        // (30,20) is background. The open polyline leaves (20,60) unlit, while the polygon's
        // closing edge from (60,70) to (40,50) passes through (50,60). The filled circle of radius
        // 8 reaches (130,93) but not (139,100).
        int[][] probes = {
            {5, 5, 0x00FF00}, {10, 10, 0xFF0000}, {29, 19, 0xFF0000}, {30, 20, bg},
            {0, 40, 0xFFFF00}, {99, 40, 0xFFFF00}, {100, 40, bg},
            {20, 50, 0x00FFFF}, {30, 60, 0x00FFFF}, {20, 60, bg},
            {50, 50, 0xFF00FF}, {60, 60, 0xFF00FF}, {50, 60, 0xFF00FF},
            {110, 100, 0xFFFFFF}, {100, 90, 0xFFFFFF}, {100, 100, bg},
            {130, 100, 0x00FF00}, {130, 93, 0x00FF00}, {139, 100, bg},
            {60, 130, 0xFF8000}, {40, 120, 0xFF8000}, {40, 130, bg},
            {100, 140, 0x0080FF}, {100, 133, 0x0080FF}, {116, 140, bg},
        };
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 64)
                gpu.setPixel(id, 5, 5, 0, 255, 0)
                gpu.fillRect(id, 10, 10, 20, 10, 255, 0, 0)
                gpu.drawLine(id, 0, 40, 99, 40, 255, 255, 0)
                gpu.drawPolylines(id, {{10, 50}, {30, 50}, {30, 70}}, 0, 255, 255)
                gpu.drawPolygon(id, {{40, 50}, {60, 50}, {60, 70}}, 255, 0, 255)
                gpu.drawCircle(id, 100, 100, 10, 255, 255, 255, false)
                gpu.drawCircle(id, 130, 100, 8, 0, 255, 0, true)
                gpu.drawEllipse(id, 40, 130, 20, 10, 255, 128, 0, false)
                gpu.fillEllipse(id, 100, 140, 15, 8, 0, 128, 255)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, Pixels.id(output), probes);
    }

    @Test
    void aLargeEllipseOutlineKeepsItsShape() throws Exception {
        // For radius 300 about (328,328), y 400 gives dy 72 and a half-width of sqrt(90000 -
        // 5184), about 291, hence x 37 and 619. At y 500 the half-width is about 246, so x 82 lies
        // on the outline and x 116 inside it.
        int[][] probes = {{37, 400, 0xFFFFFF}, {619, 400, 0xFFFFFF}, {82, 500, 0xFFFFFF}, {116, 500, 0x000040}};
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(0, 66, 0, "south", 4, 4)
                print("id=" .. id)
                gpu.clear(id, 0, 0, 64)
                gpu.drawEllipse(id, 328, 328, 300, 300, 255, 255, 255, false)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, Pixels.id(output), probes);
    }

    @Test
    void drawingClipsAtTheEdgesClampsColoursAndWaitsForUpdateDisplay() throws Exception {
        // The rect at (-10,-10) sized 15 covers -10..4, so red ends at (4,4). The rect at
        // (150,150) is cut at the edge probed at 163. setPixel with 300, -5, 128 is clamped to
        // 255, 0, 128, which is 0xFF0080.
        int[][] probes = {
            {0, 0, 0xFF0000}, {4, 4, 0xFF0000}, {5, 5, 0},
            {163, 163, 0x00FF00}, {150, 150, 0x00FF00}, {149, 149, 0},
            {0, 80, 0x0000FF}, {163, 80, 0x0000FF},
            {1, 100, 0xFF0080},
        };
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                gpu.fillRect(id, -10, -10, 15, 15, 255, 0, 0)
                gpu.fillRect(id, 150, 150, 50, 50, 0, 255, 0)
                gpu.drawLine(id, -20, 80, 200, 80, 0, 0, 255)
                gpu.setPixel(id, 200, 200, 255, 255, 255)
                gpu.setPixel(id, 1, 100, 300, -5, 128)
                gpu.updateDisplay(id)
                print("outside=" .. table.concat(gpu.getPixel(id, 200, 200), ","))
                """ + Pixels.lua(probes));
        Pixels.check(output, Pixels.id(output), probes);
        // (200,200) lies outside the display, so the write is dropped and getPixel there gives
        // black.
        assertTrue(output.contains("outside=0,0,0"), output);

        // Drawn but not presented: the server has it, the client still shows the last frame.
        String next = Game.lua("""
                local gpu = peripheral.find("directgpu")
                local id = gpu.listDisplays()[1]
                gpu.fillRect(id, 0, 0, 10, 10, 255, 255, 255)
                print("server=" .. table.concat(gpu.getPixel(id, 2, 2), ","))
                """);
        assertTrue(next.contains("server=255,255,255"), next);
        // (2,2) is still red from the first program because the white fill has not been presented
        // yet.
        assertEquals(0xFF0000, Game.rgb(Game.clientTexture(Pixels.id(output)), 2, 2));
        Game.lua("local gpu = peripheral.find('directgpu') gpu.updateDisplay(gpu.listDisplays()[1])");
        assertEquals(0xFFFFFF, Game.rgb(Game.clientTexture(Pixels.id(output)), 2, 2));
    }

    @Test
    void linesToFarPointsAndHugeCirclesAreDrawnWhereTheyCrossTheDisplay() throws Exception {
        // The points are a whole int range away, and the second line has slope 1/2.
        int[][] probes = {
            {80, 10, 0xFF0000}, {80, 163, 0xFF0000}, {80, 9, 0}, {0, 0, 0x00FF00}, {40, 20, 0x00FF00}, {100, 50, 0x00FF00},
            {102, 51, 0}, {120, 120, 0x0000FF}, {163, 163, 0x0000FF}, {119, 163, 0},
        };
        // The green line runs 2,000,000,000 across and 1,000,000,000 up to (100,50), passing (0,0)
        // and (40,20) and stopping before (102,51). The circle of radius 1,000,000 at x 1,000,120
        // has its leftmost point at (120,120), so (119,163) is outside it and (163,163) inside.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                gpu.drawLine(id, 80, 10, 80, 2000000000, 255, 0, 0)
                gpu.drawLine(id, -1999999900, -999999950, 100, 50, 0, 255, 0)
                gpu.drawCircle(id, 1000120, 120, 1000000, 0, 0, 255, true)
                gpu.updateDisplay(id)
                """ + Pixels.lua(probes));
        Pixels.check(output, Pixels.id(output), probes);
    }

    @Test
    void badDisplayIdsAndPointListsAreLuaErrors() {
        // try prints pcall's second result, the error message, giving one line per call.
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
                local function try(f, ...) print(select(2, pcall(f, ...))) end
                try(gpu.setPixel, 999, 0, 0, 1, 1, 1)
                try(gpu.getPixel, 999, 0, 0)
                try(gpu.fillRect, 999, 0, 0, 1, 1, 1, 1, 1)
                try(gpu.drawCircle, 999, 5, 5, 2, 1, 1, 1, true)
                try(gpu.updateDisplay, 999)
                try(gpu.drawPolylines, id, {{1, 1}}, 1, 1, 1)
                try(gpu.drawPolygon, id, {{1, 1}, {5, 5}}, 1, 1, 1)
                try(gpu.drawPolygon, id, 5, 1, 1, 1)
                """);
        String missing = "Display 999 does not exist or is not owned by this GPU block";
        // The first five output lines belong to the five calls on display 999; endsWith ignores
        // any text before the message.
        String[] lines = output.strip().split("\n");
        for (int i = 0; i < 5; i++) {
            assertTrue(lines[i].endsWith(missing), output);
        }
        assertTrue(lines[5].endsWith("drawPolylines requires at least 2 points"), output);
        assertTrue(lines[6].endsWith("drawPolygon requires at least 3 points"), output);
        assertTrue(lines[7].endsWith("Points must be a table"), output);
    }
}
