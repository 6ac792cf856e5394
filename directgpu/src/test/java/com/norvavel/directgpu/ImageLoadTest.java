/*
 * Runs Lua scripts through Game.lua that load PNG and JPEG data onto a 1x1 display, then compares
 * the server pixels those scripts print with the client's texture of the same display, through
 * Pixels. Each script begins with START, whose printed id is parsed back out of the output. After
 * each test, every display of the GPU is cleared.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ImageLoadTest {
    static final String START = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
            print("id=" .. id)
            """;
    /**
     * The colour that gpu.clear(id, 0, 0, 64) paints and that the single-stripe background PNG is
     * made of, so a probe expecting it checks where no image landed.
     */
    static final int BG = 0x000040;

    static int id(String output) {
        // The lazy prefix picks the first "id=" in the output and the rest is dropped; output
        // without one fails to parse.
        return Integer.parseInt(output.replaceAll("(?s).*?id=(\\d+).*", "$1"));
    }

    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    @Test
    void jpegAndPngLoadedFromLuaReachTheClientDisplayAndReleaseTheAckEarly() throws Exception {
        byte[] background = Images.png(Images.stripes(8, 8, BG));
        byte[] png = Images.png(Images.stripes(40, 20, 0xFF0000, 0x0000FF));
        byte[] jpeg = Images.jpeg(Images.stripes(64, 32, 0x00FF00, 0xFFFF00));
        byte[] image = Images.png(Images.stripes(20, 20, 0xFFFFFF, 0xFF00FF));
        // The PNG at (10, 20), 40x20, puts red on x 10..29 and blue on 30..49 over y 20..39, so
        // (50, 39) and (9, 20) sit just outside it; the last image covers x 100..119, y 10..29,
        // white then magenta.
        int[][] exact = {
            {12, 22, 0xFF0000}, {29, 39, 0xFF0000}, {30, 20, 0x0000FF}, {49, 39, 0x0000FF}, {50, 39, BG}, {9, 20, BG},
            {100, 10, 0xFFFFFF}, {119, 29, 0xFF00FF}, {120, 29, BG}, {0, 0, BG}, {163, 163, BG},
        };
        // The JPEG at (64, 64), 64x32, is green on x 64..95 and yellow on 96..127; these probes
        // stay far from the stripe edge, which JPEG blurs.
        int[][] lossy = {{72, 70, 0x00FF00}, {120, 90, 0xFFFF00}};
        String output = Game.lua(START + """
                local slowest = 0
                local function timed(f, ...)
                    local t = os.epoch("utc")
                    f(...)
                    slowest = math.max(slowest, os.epoch("utc") - t)
                end
                timed(gpu.loadPNGFullscreen, id, "%s")
                timed(gpu.loadPNGRegionBytes, id, "%s", 10, 20, 40, 20)
                timed(gpu.loadJPEGRegion, id, %s, 64, 64, 64, 32)
                timed(gpu.loadImageRegionBytes, id, "%s", 100, 10, 20, 20)
                print("slowest=" .. slowest)
                """.formatted(Images.base64(background), Images.base64(png), Images.luaBytes(jpeg), Images.base64(image))
                + Pixels.lua(exact) + Pixels.lua(lossy));
        int id = id(output);
        // The greedy prefix reaches the last "slowest=" line: the longest single load call, in
        // milliseconds.
        int slowest = Integer.parseInt(output.replaceAll("(?s).*slowest=(\\d+).*", "$1"));
        assertTrue(slowest < 1000, "an image load waited " + slowest + " ms for the client's ack");

        Pixels.check(output, id, exact);
        Map<String, Integer> server = Pixels.sameOnClient(output, id);
        for (int[] p : lossy) {
            int got = server.get(p[0] + "," + p[1]);
            // Shifts 0, 8 and 16 compare blue, green and red apart; each channel may be off by 16.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertTrue(Math.abs((got >> shift & 0xFF) - (p[2] >> shift & 0xFF)) <= 16,
                        "JPEG pixel " + p[0] + "," + p[1] + " is " + Pixels.hex(got));
            }
        }
    }

    @Test
    void drawingQueuedBeforeAnImageStaysUnderItAndDrawingAfterItCoversIt() throws Exception {
        String png = Images.base64(Images.png(Images.stripes(20, 20, 0xFF0000, 0x00FF00)));
        // The 4x4 white square at (18, 18) covers both the image corner (19, 19) and the cleared
        // pixel (21, 21).
        int[][] probes = {{5, 5, 0xFF0000}, {15, 5, 0x00FF00}, {19, 19, 0xFFFFFF}, {21, 21, 0xFFFFFF}, {30, 30, BG}};
        String output = Game.lua(START + """
                gpu.clear(id, 0, 0, 64)
                gpu.loadPNGRegionBytes(id, "%s", 0, 0, 20, 20)
                gpu.fillRect(id, 18, 18, 4, 4, 255, 255, 255)
                gpu.updateDisplay(id)
                """.formatted(png) + Pixels.lua(probes));
        Pixels.check(output, id(output), probes);
    }

    @Test
    void anImageLoadedFromATableOfRowsReachesTheServerBufferAndTheClient() throws Exception {
        // Lua-shaped tables: 1-based Double keys, pixels by row then column, each an r, g, b
        // triple.
        Map<Double, Object> row = Map.of(1.0, Map.of(1.0, 255.0, 2.0, 0.0, 3.0, 0.0), 2.0, Map.of(1.0, 0.0, 2.0, 255.0, 3.0, 0.0));
        int id = id(Game.lua(START + "gpu.clear(id, 0, 0, 64) gpu.updateDisplay(id)"));
        DirectGPUBlockScopedManager.getDisplay(Game.GAME.gpuPos, Game.GAME.level, id)
                .loadImageFromDict(Map.of("width", 2.0, "height", 1.0, "pixels", Map.of(1.0, row)));
        int[][] probes = {{0, 0, 0xFF0000}, {82, 0, 0x00FF00}, {1, 1, 0}};
        // Pixels.lua needs the Lua variables gpu and id, so this script defines both.
        String output = Game.lua("local gpu = peripheral.find('directgpu') local id = " + id + " gpu.updateDisplay(id)" + Pixels.lua(probes));
        Pixels.check(output, id, probes);
    }

    @Test
    void badImageDataIsALuaErrorAndRegionsAreClippedToTheDisplay() throws Exception {
        String png = Images.base64(Images.png(Images.stripes(20, 20, 0xFF0000, 0x00FF00)));
        // At (-10, -10) only the image's green right half shows, on 0..9; at (154, 154) only its
        // red left half fits, on 154..163.
        int[][] probes = {
            {0, 0, 0x00FF00}, {9, 9, 0x00FF00}, {10, 0, BG}, {0, 10, BG},
            {154, 154, 0xFF0000}, {163, 163, 0xFF0000}, {153, 163, BG}, {163, 153, BG},
        };
        String output = Game.lua(START + """
                gpu.clear(id, 0, 0, 64)
                gpu.updateDisplay(id)
                local png = "%s"
                local function try(f, ...) print("error=" .. select(2, pcall(f, ...))) end
                try(gpu.loadJPEGRegionBytes, id, "not base64!", 0, 0, 10, 10)
                try(gpu.loadImageRegionBytes, id, "aGVsbG8gd29ybGQ=", 0, 0, 10, 10)
                try(gpu.loadPNGRegionBytes, id, png, 0, 0, 0, 10)
                try(gpu.loadPNGRegionBytes, 999, png, 0, 0, 20, 20)
                try(gpu.loadPNGRegion, id, "", 0, 0, 20, 20)
                gpu.loadPNGRegionBytes(id, png, -10, -10, 20, 20)
                gpu.loadPNGRegionBytes(id, png, 154, 154, 20, 20)
                """.formatted(png) + Pixels.lua(probes));
        // The regex drops each line not starting with "error=".
        assertEquals("""
                error=Failed to load JPEG: Illegal base64 character 20
                error=Unsupported image format 'unknown' ? only JPEG and PNG are supported
                error=Width and height must be positive
                error=Display 999 not found
                error=PNG data is empty
                """, output.replaceAll("(?m)^(?!error=).*\n", ""));
        Pixels.check(output, id(output), probes);
    }
}
