/*
 * Plays GIFs on a display and follows the client's texture across real game ticks. watch samples
 * chosen pixels once per tick at about the game's 50 ms pace and records only the changes, so a
 * test can match the colour sequence against the expected frame order. Other tests load single
 * frames, build a frame with restore-to-previous disposal, feed delta frames through
 * DirectGPUGIFProcessor while the client is paused, and check the error text for bad GIF input.
 */
package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static com.norvavel.directgpu.Images.BLUE;
import static com.norvavel.directgpu.Images.GREEN;
import static com.norvavel.directgpu.Images.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.screens.PauseScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GifPlaybackTest {
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** What the client shows at each point over {@code ticks} game ticks, one "colour/colour" entry per change. */
    static List<String> watch(int id, int ticks, int[]... points) throws Exception {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            // This is the end time for the iteration; the sleep below pads each pass to about one
            // 50 ms game tick even when ticking and reading back are faster.
            long next = System.currentTimeMillis() + 50;
            GAME.tick();
            BufferedImage client = Game.clientTexture(id);
            StringBuilder state = new StringBuilder();
            for (int[] p : points) {
                state.append(state.isEmpty() ? "" : "/").append(Pixels.hex(Game.rgb(client, p[0], p[1])));
            }
            // Consecutive equal states collapse into one entry, so a frame held for several ticks
            // appears only once.
            if (seen.isEmpty() || !seen.getLast().contentEquals(state)) {
                seen.add(state.toString());
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        return seen;
    }

    @Test
    void aGifPlaysOnTheClientUntilStopGIFAndGetGIFFrameInfoDescribesIt() throws Exception {
        // 30x20: red screen, then a green 10x8 rectangle at (5,4), then a blue 6x6 one at (12,6); loops 3 times.
        String gif = Images.base64(Images.gif(3,
                new Images.Frame(0, 0, 30, 20, RED, 20),
                new Images.Frame(5, 4, 10, 8, GREEN, 30),
                new Images.Frame(12, 6, 6, 6, BLUE, 10)));
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
                gpu.clear(id, 0, 0, 0)
                gpu.updateDisplay(id)
                local t = os.epoch("utc")
                gpu.loadGIFRegionBytes(id, "%1$s", 10, 10, 60, 40)
                print(id, os.epoch("utc") - t < 1000)
                local info = gpu.getGIFFrameInfo("%1$s")
                print(info.width, info.height, info.frameCount, info.loopCount)
                for _, f in ipairs(info.frames) do print(f.delay, f.x, f.y, f.width, f.height) end
                """.formatted(gif));
        // The first line holds display id 0 and true, because the load returned within a second.
        // Delays print at ten times the value given to Images.Frame, so 20 becomes 200.
        assertEquals("0\ttrue\n30\t20\t3\t3\n200\t0\t0\t30\t20\n300\t5\t4\t10\t8\n100\t12\t6\t6\t6\n", output);

        // Logical (7,6) is in the green rectangle only, (14,8) in both; the GIF is drawn twice as large at (10,10).
        int[][] points = {{24, 22}, {38, 26}, {5, 5}};
        // Blue covers logical x 12..17 and y 6..11, so in the third frame only (14,8) turns blue
        // and (7,6) keeps its green. (5,5) lies outside the 60x40 region and stays black.
        String r = "FF0000/FF0000/000000", g = "00FF00/00FF00/000000", b = "00FF00/0000FF/000000";
        List<String> seen = watch(0, 40, points);
        // The watched sequence may start and end in any frame, but it must appear inside these
        // five red, green, blue rounds and contain at least four entries.
        String cycle = String.join(",", r, g, b, r, g, b, r, g, b, r, g, b, r, g, b);
        assertTrue(seen.size() >= 4 && cycle.contains(String.join(",", seen)), "client showed " + seen);

        Game.lua("peripheral.find('directgpu').stopGIF(0)");
        List<String> stopped = watch(0, 20, points);
        // A single entry means the watched pixels did not change over the 20 ticks after stopGIF.
        assertEquals(1, stopped.size(), "client showed " + stopped + " after stopGIF");
    }

    @Test
    void gifsAlikeInTheirFirstKilobyteKeepTheirOwnFramesAndRemovalEndsPlayback() throws Exception {
        // Two GIFs with the same palette and the same noisy first frame: only their second frames differ.
        Images.Frame noise = new Images.Frame(0, 0, 20, 20, 0, 10, 7);
        byte[] redGif = Images.gif(0, noise, new Images.Frame(0, 0, 20, 20, RED, 10));
        byte[] blueGif = Images.gif(0, noise, new Images.Frame(0, 0, 20, 20, BLUE, 10));
        // The red GIF's frame 1 goes to x 0..19 and the blue one's to x 30..49, so (25,10) lies in
        // the gap and stays black.
        int[][] probes = {{10, 10, 0xFF0000}, {40, 10, 0x0000FF}, {25, 10, 0}};
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
                gpu.clear(id, 0, 0, 0)
                gpu.updateDisplay(id)
                gpu.loadGIFFrame(id, "%s", 1, 0, 0, 20, 20)
                gpu.loadGIFFrame(id, %s, 1, 30, 0, 20, 20)
                """.formatted(Images.base64(redGif), Images.luaBytes(blueGif)));
        assertEquals("", output);
        BufferedImage client = Game.clientTexture(0);
        for (int[] p : probes) {
            assertEquals(Pixels.hex(p[2]), Pixels.hex(Game.rgb(client, p[0], p[1])), "client pixel " + p[0] + "," + p[1]);
        }

        int globalId = Game.globalId(0);
        assertEquals("true\n", Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.loadGIFFullscreen(0, "%s")
                sleep(0.3)
                print(gpu.removeDisplay(0))
                """.formatted(Images.base64(redGif))));
        // Ten ticks let the removal reach the client, whose manager must then hold no display
        // under that global id.
        GAME.tick(10);
        assertNull(DirectGPUClientManager.getDisplay(globalId));
    }

    /** The GIF with the disposal of its frame {@code frame} set to restore-to-previous. */
    private static byte[] restoreToPrevious(byte[] gif, int frame) {
        // Scans for each Graphic Control Extension, the bytes 0x21 0xF9 followed by block size 4.
        // The post-increment compares the count before adding one, so frame 0 is the first
        // extension found.
        for (int i = 0, seen = 0; i + 3 < gif.length; i++) {
            if (gif[i] == 0x21 && (gif[i + 1] & 0xFF) == 0xF9 && gif[i + 2] == 4 && seen++ == frame) {
                // The byte after the block size holds the disposal method in bits 2..4. The mask
                // clears those bits and 3 << 2 sets method 3, restore to previous, leaving the
                // other bits alone. The array passed in is changed in place and returned.
                gif[i + 3] = (byte) (gif[i + 3] & ~0x1C | 3 << 2);
                return gif;
            }
        }
        throw new IllegalArgumentException("no frame " + frame);
    }

    /** Red screen, a green rectangle at (5,4), then a blue one at (20,6). */
    private static byte[] threeFrames() throws Exception {
        // Each frame has delay 10. Green covers x 5..14 and y 4..11, and blue covers x 20..25 and
        // y 6..11, which contain the points (7,6) and (22,8) checked by assertShows.
        return Images.gif(0, new Images.Frame(0, 0, 30, 20, RED, 10),
                new Images.Frame(5, 4, 10, 8, GREEN, 10), new Images.Frame(20, 6, 6, 6, BLUE, 10));
    }

    /** Checks the client's colours where the green and the blue rectangles are drawn. */
    private static void assertShows(String green, String blue) throws Exception {
        BufferedImage client = Game.clientTexture(0);
        assertEquals(green + "/" + blue, Pixels.hex(Game.rgb(client, 7, 6)) + "/" + Pixels.hex(Game.rgb(client, 22, 8)));
    }

    @Test
    void aFrameThatRestoresToPreviousIsGoneFromTheNextFrame() throws Exception {
        // The green frame restores to previous: the third frame shows red where it was, and the blue rectangle.
        Game.lua(Pixels.START + "gpu.loadGIFFrame(id, '%s', 2, 0, 0, 30, 20)".formatted(Images.base64(restoreToPrevious(threeFrames(), 1))));
        assertShows("FF0000", "0000FF");
    }

    @Test
    void deltaFramesThatArriveWhileTheClientIsPausedStillReachTheDisplay() throws Exception {
        // The frames as the server sends them: the first whole, the green one while paused and the blue one as deltas.
        Game.lua(Pixels.START);
        DirectGPUGIFProcessor.ProcessedGIF gif = DirectGPUGIFProcessor.processGIF(threeFrames(), 0, 0);
        // sendFrameWithDelta is given the global id, not the id the Lua side uses.
        int id = Game.globalId(0);
        DirectGPUGIFProcessor.sendFrameWithDelta(id, gif, 0, 0, 0);
        GAME.tick();
        GAME.client.screen = new PauseScreen(true);
        try {
            GAME.tick();
            DirectGPUGIFProcessor.sendFrameWithDelta(id, gif, 1, 0, 0);
            GAME.tick();
        } finally {
            // Cleared in finally so that a failing step cannot leave the client paused for later
            // ticks and tests.
            GAME.client.screen = null;
        }
        GAME.tick();
        DirectGPUGIFProcessor.sendFrameWithDelta(id, gif, 2, 0, 0);
        watch(0, 2); // ticks at the game's pace, which the texture upload needs
        // Green at (7,6) can only come from frame 1, which was sent while paused, because frame 2
        // adds only the blue rectangle.
        assertShows("00FF00", "0000FF");
    }

    @Test
    void badGifDataAndFrameIndexesAreLuaErrors() throws Exception {
        // Loop count -1 and delay 5 are reported below as -1 and 50.
        byte[] whole = Images.gif(-1, new Images.Frame(0, 0, 8, 8, RED, 5));
        String gif = Images.base64(whole);
        // Dropping the last two bytes makes the decoder report a truncated GIF.
        String truncated = Images.base64(Arrays.copyOf(whole, whole.length - 2));
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
                local function try(f, ...) print(select(2, pcall(f, ...))) end
                local info = gpu.getGIFFrameInfo("%s")
                print(info.frameCount, info.loopCount, info.frames[1].delay)
                try(gpu.getGIFFrameInfo, "%s")
                try(gpu.getGIFFrameInfo, "iVBORw0KGgo=")
                try(gpu.loadGIFFrame, id, "%s", -1, 0, 0, 8, 8)
                try(gpu.loadGIFRegionBytes, id, "", 0, 0, 8, 8)
                try(gpu.loadGIFRegion, 999, "GIF89a", 0, 0, 8, 8)
                """.formatted(gif, truncated, gif));
        assertEquals("""
                1\t-1\t50
                Failed to get GIF frame info: Truncated GIF
                Failed to get GIF frame info: Not a GIF file
                Frame index must be non-negative
                Failed to load GIF: Empty GIF data
                Display 999 not found
                """, output);
    }
}
