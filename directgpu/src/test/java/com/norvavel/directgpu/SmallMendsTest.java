/*
 * Runs four features from Lua against the running game: the chunk dictionary (compress, look up,
 * decompress, clear, and CRC-32 collisions), metaballs (render and bounce), delta mode, and
 * calibration values. Each test sends a script through Game.lua and checks the printed,
 * tab-separated output. The metaball and delta tests also read the client texture, so they check
 * what reached the client and not just the server pixels. Tests that create displays remove them
 * again at the end.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

/** Dictionary compression, metaballs, delta mode and calibration, each run from Lua. */
class SmallMendsTest {
    @Test
    void dictionaryRoundTripsRepeatedChunksAndForgetsThemWhenCleared() {
        // The data is a, a, b: 8192 + 8192 + 3616 = 20000 bytes. The two copies of a must give two
        // equal chunk hashes, and b, filled with a different pattern, must give a third, distinct
        // chunk.
        byte[] a = new byte[8192];
        byte[] b = new byte[3616];
        for (int i = 0; i < a.length; i++) a[i] = (byte) (i * 7);
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 13 + 1);
        byte[] data = new byte[a.length * 2 + b.length];
        System.arraycopy(a, 0, data, 0, a.length);
        System.arraycopy(a, 0, data, a.length, a.length);
        System.arraycopy(b, 0, data, a.length * 2, b.length);
        // Binary data goes to Lua as Base64 text, and the round trip is compared as Base64 strings
        // on the Lua side.
        Base64.Encoder base64 = Base64.getEncoder();

        String output = Game.lua("""
            local gpu = peripheral.find("directgpu")
            gpu.clearDictionary()
            local data = "%s"
            local c = gpu.compressWithDict(data)
            print(#c.hashes, c.totalChunks, c.newChunks, c.cachedChunks, c.hashes[1] == c.hashes[2])
            print(gpu.decompressFromDict(c.hashes) == data, gpu.hasChunk(c.hashes[3]), gpu.getChunk(c.hashes[3]) == "%s")
            local s = gpu.getDictionaryStats()
            print(s.dictionarySize, s.totalBytes)
            gpu.clearDictionary()
            print(gpu.hasChunk(c.hashes[1]), gpu.getDictionaryStats().dictionarySize, pcall(gpu.decompressFromDict, c.hashes))
            """.formatted(base64.encodeToString(data), base64.encodeToString(b)));
        String[] lines = output.split("\n");
        // There are 3 hashes: two chunks are new (a, then b) and one is cached (the second a), and
        // hashes 1 and 2 are equal.
        assertEquals("3\t3\t2\t1\ttrue", lines[0]);
        assertEquals("true\ttrue\ttrue", lines[1]);
        // The dictionary holds 2 distinct chunks totalling 8192 + 3616 = 11808 bytes; the repeated
        // a is counted once.
        assertEquals("2\t11808", lines[2]);
        // The first hash is the plain CRC32 of the first chunk, so the failed decompress after
        // clearDictionary can be checked against it by value.
        CRC32 first = new CRC32();
        first.update(a);
        assertEquals("false\t0\tfalse\tFailed to decompress from dictionary: Missing chunk with hash: " + first.getValue(), lines[3]);
    }

    @Test
    void chunksWithTheSameCrc32KeepTheirOwnBytes() {
        // Five zero bytes and 41 06 71 DB 01 (the CRC-32 polynomial) have the same CRC32.
        String output = Game.lua("""
            local gpu = peripheral.find("directgpu")
            gpu.clearDictionary()
            local a, b = gpu.compressWithDict("AAAAAAA="), gpu.compressWithDict("QQZx2wE=")
            print(b.newChunks, gpu.decompressFromDict(a.hashes), gpu.decompressFromDict(b.hashes))
            """);
        // newChunks is 1 for the second input, so the colliding chunk is stored apart, and each
        // hash list decodes to its own Base64 text and not to the other's.
        assertEquals("1\tAAAAAAA=\tQQZx2wE=\n", output);
    }

    @Test
    void metaballsRenderOntoTheDisplayAndBounceOffItsEdge() throws Exception {
        String output = Game.lua("""
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(0, 66, 0, "south", 2, 1)
            gpu.clear(id, 0, 0, 64)
            local s = gpu.createMetaballSystem(id)
            gpu.setMetaballColor(s, gpu.addMetaball(s, 60, 40, 10, 1), 255, 0, 0)
            gpu.renderMetaballs(s, 1.0, 2)
            gpu.updateDisplay(id)
            print(id, table.concat(gpu.getPixel(id, 60, 40), ","), table.concat(gpu.getPixel(id, 200, 100), ","))
            local edge = gpu.addMetaball(s, 300, 80, 10, 1)
            gpu.setMetaballPhysics(s, true, 0, 1)
            gpu.setMetaballVelocity(s, edge, 100, 0)
            gpu.updateMetaballs(s, 1)
            local info = gpu.getMetaballInfo(s, edge)
            print(gpu.getDisplayInfo(id).pixelWidth - info.x, info.vx)
            gpu.removeMetaballSystem(s)
            print(select(2, pcall(gpu.renderMetaballs, s, 1.0, 2)))
            sleep(0.5)
            """);
        String[] lines = output.split("\n");
        String[] first = lines[0].split("\t");
        // On a 2x1 display, the ball centred at (60, 40) paints that pixel red, while (200, 100)
        // keeps the cleared background.
        assertEquals("255,0,0\t0,0,64", first[1] + "\t" + first[2]);
        // After one update at velocity 100, the edge ball stops 10 pixels (its radius) inside the
        // right edge, and its x velocity is reversed to -80.
        assertEquals("10\t-80", lines[1]);
        assertEquals("Failed to render metaballs: Metaball system not found", lines[2]);

        // The client texture must match the server pixels; the sleep at the end of the script
        // gives the frame time to arrive.
        BufferedImage texture = Game.clientTexture(Integer.parseInt(first[0]));
        assertEquals(0xFF0000, Game.rgb(texture, 60, 40));
        assertEquals(0x000040, Game.rgb(texture, 200, 100));
        Game.lua("peripheral.find(\"directgpu\").clearAllDisplays()");
    }

    @Test
    void deltaModePresentsOnlyThroughTheDeltaPacket() throws Exception {
        int id = Integer.parseInt(Game.lua("""
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(0, 66, 0, "south", 2, 1)
            gpu.enableDeltaMode(id)
            print(id)
            sleep(0.3)
            """).trim());
        // The shortcuts report the global display id, not the Lua-side id, so the filter below
        // compares against this value.
        int globalId = Game.globalId(id);

        // The single-player shortcuts carry full frames and command lists; count the ones sent for this display.
        BiConsumer<Integer, byte[]> pixelPath = PixelPacketsTest.shortcut("pixelShortcircuit");
        BiConsumer<Integer, byte[]> commandPath = PixelPacketsTest.shortcut("commandShortcircuit");
        List<Integer> shortcuts = new CopyOnWriteArrayList<>();
        DirectGPUDisplay.setSingleplayerShortcircuit((displayId, frame) -> {
            shortcuts.add(displayId);
            pixelPath.accept(displayId, frame);
        });
        DirectGPUDisplay.setSingleplayerCommandShortcircuit((displayId, list) -> {
            shortcuts.add(displayId);
            commandPath.accept(displayId, list);
        });
        try {
            Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.fillRect(%d, 10, 10, 20, 20, 255, 0, 0)
                gpu.updateDisplay(%d)
                sleep(0.5)
                """.formatted(id, id));
        } finally {
            DirectGPUDisplay.setSingleplayerShortcircuit(pixelPath);
            DirectGPUDisplay.setSingleplayerCommandShortcircuit(commandPath);
        }

        // No full-frame or command-list shortcut was sent for this display, yet the red rectangle
        // (10..29) appears and (40, 40) stays black, so the frame arrived only by the delta path.
        assertEquals(List.of(), shortcuts.stream().filter(each -> each == globalId).toList());
        BufferedImage texture = Game.clientTexture(id);
        assertEquals(0xFF0000, Game.rgb(texture, 15, 15));
        assertEquals(0x000000, Game.rgb(texture, 40, 40));
        Game.lua("peripheral.find(\"directgpu\").clearAllDisplays()");
    }

    @Test
    void calibrationKeepsTheValuesSetAndRejectsANonPositiveDivisor() {
        // The rejected divisor 0 makes pcall return false with the message. The later call with 2
        // and -1 shows a negative subtract is accepted. The script ends by setting 3.0 and 0.33,
        // so the values set here do not leak into later tests.
        String output = Game.lua("""
            local gpu = peripheral.find("directgpu")
            gpu.setCalibrationMode(true, 1.5, 0.25)
            local c = gpu.getCalibrationValues()
            print(c.enabled, c.divisor, c.subtract)
            print(pcall(gpu.setCalibrationMode, false, 0, 1))
            gpu.setCalibrationMode(false, 2, -1)
            c = gpu.getCalibrationValues()
            print(c.enabled, c.divisor, c.subtract)
            gpu.setCalibrationMode(false, 3.0, 0.33)
            """);
        assertEquals("true\t1.5\t0.25\nfalse\tDivisor must be greater than 0\nfalse\t2\t-1\n", output);
    }
}
