package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.RemoveDisplayPacket;
import java.lang.reflect.Field;
import java.util.function.BiConsumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Updates as a client that is not the server's own gets them (as from a dedicated server): with the single-player
 * shortcuts off, each update is encoded as its packet, decoded and applied by the client.
 */
class PixelPacketsTest {
    /**
     * Saved so the host client's shortcuts can be put back after these tests.
     */
    private static BiConsumer<Integer, byte[]> pixelShortcut;
    private static BiConsumer<Integer, byte[]> commandShortcut;

    /** The client's single-player shortcut for frames or command lists, as DirectGPUMod's client setup set it. */
    @SuppressWarnings("unchecked")
    static BiConsumer<Integer, byte[]> shortcut(String name) throws ReflectiveOperationException {
        // Read by reflection from a static field, hence get(null).
        Field field = DirectGPUDisplay.class.getDeclaredField(name);
        field.setAccessible(true);
        return (BiConsumer<Integer, byte[]>) field.get(null);
    }

    @BeforeAll
    static void remoteClient() throws ReflectiveOperationException {
        // Without this tick the fields could still be unset, and null would be saved and restored.
        Game.GAME.tick(); // booted: the client has set its shortcuts
        pixelShortcut = shortcut("pixelShortcircuit");
        commandShortcut = shortcut("commandShortcircuit");
        // With no shortcut the client receives each update only through its packet.
        DirectGPUDisplay.setSingleplayerShortcircuit(null);
        DirectGPUDisplay.setSingleplayerCommandShortcircuit(null);
    }

    @AfterAll
    static void hostsClient() {
        DirectGPUDisplay.setSingleplayerShortcircuit(pixelShortcut);
        DirectGPUDisplay.setSingleplayerCommandShortcircuit(commandShortcut);
    }

    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** Runs a step on display {@code id} and checks the probes on the server and the client after its packets. */
    private static void step(String lua, int[][] probes) throws ReflectiveOperationException {
        // Assumes the display made by the test's Lua has id 0; the 0.2 s sleep lets the packets
        // reach the client before its texture is read.
        String output = Game.lua("local gpu = peripheral.find('directgpu') local id = 0\n" + lua + Pixels.lua(probes) + "sleep(0.2)");
        Pixels.check(output, 0, probes);
    }

    @Test
    void commandListsFramesRegionsAndChunkedFramesReachTheClientIntact() throws Exception {
        Game.lua(Pixels.START);
        // 0xD7 = 215 = 255 * 0.8414.
        int red = 0xFF0000, blue = 0x0000FF, green = 0x00FF00, yellow = 0xD7D700; // the lit cube face: 0.8414 of 255
        // Drawing commands travel as a command list, a single pixel forces a whole frame.
        step("gpu.clear(id, 0, 0, 255) gpu.fillRect(id, 0, 0, 10, 10, 255, 0, 0) gpu.updateDisplay(id)",
                new int[][] {{5, 5, red}, {10, 10, blue}, {100, 100, blue}});
        // Probe (5, 5) checks that the whole frame sent for one pixel still carries the earlier
        // red square.
        step("gpu.setPixel(id, 20, 20, 0, 255, 0) gpu.updateDisplay(id)",
                new int[][] {{20, 20, green}, {21, 20, blue}, {5, 5, red}});
        // A 3D draw sends only the block it covers: 81.5 +- 142.03 * 0.5 / 4.5 = 66..97.
        step("gpu.drawCube(id, 0, 0, -5, 1, 0, 0, 0, 255, 255, 0) gpu.updateDisplay(id)",
                new int[][] {{81, 81, yellow}, {67, 96, yellow}, {64, 81, blue}, {20, 20, green}, {5, 5, red}});

        // 984x400 noisy pixels: 1.2 MB that deflate cannot shrink below the 900 kB packet limit, so sent in chunks.
        String output = Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.clearAllDisplays()
                local id = gpu.createDisplayWithResolution(0, 66, 0, "south", 3, 2, 2)
                math.randomseed(7)
                for y = 0, 399 do for x = 0, 983 do
                    gpu.setPixel(id, x, y, math.random(0, 255), math.random(0, 255), math.random(0, 255))
                end end
                gpu.updateDisplay(id)
                sleep(0.5)
                """ + Pixels.luaRegion("0", "0", "984", "1") + Pixels.luaRegion("900", "399", "984", "401"));
        // All 984 pixels of row 0, plus 84 pixels (x 900..983) of each of rows 399 and 400: 984 +
        // 168.
        assertEquals(984 + 168, Pixels.sameOnClient(output, 0).size());
    }

    @Test
    void aRegionReplacedAfterASentCommandListIsSentAsReplaced() throws Exception {
        Game.lua(Pixels.START + "gpu.clear(id, 0, 0, 255) gpu.fillRect(id, 0, 0, 10, 10, 255, 0, 0) gpu.updateDisplay(id)");
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(Game.GAME.gpuPos, Game.GAME.level, 0);
        byte[] frame = new byte[display.getBackBufferLength()];
        // Starting at byte 1 in steps of 3 sets every green byte of the RGB triplets, so the frame
        // is all 0x00FF00.
        for (int i = 1; i < frame.length; i += 3) frame[i] = (byte) 255;
        assertTrue(display.replaceBackBufferRegion(frame, 0, 0, 19, 19));
        // (19, 19) takes the new green and (20, 20) keeps the blue, as the probes check.
        step("gpu.updateDisplay(id)", new int[][] {{5, 5, 0x00FF00}, {19, 19, 0x00FF00}, {20, 20, 0x0000FF}});
    }

    @Test
    void aSecondUpdateWithinTheConfiguredRateWaitsForTheThrottle() throws Exception {
        int rate = DirectGPUConfig.MAX_UPDATES_PER_SECOND.get();
        DirectGPUConfig.MAX_UPDATES_PER_SECOND.set(1);
        try {
            Game.lua(Pixels.START + """
                    gpu.clear(id, 255, 0, 0)
                    gpu.updateDisplay(id)
                    gpu.clear(id, 0, 255, 0)
                    gpu.updateDisplay(id)
                    """);
            // Right after the Lua returns, the client shows only the first update.
            assertEquals(0xFF0000, Game.rgb(Game.clientTexture(0), 0, 0));
            Game.lua("sleep(0.5)"); // the game ticks on, and a second after the first the second goes out
            assertEquals(0x00FF00, Game.rgb(Game.clientTexture(0), 0, 0));
        } finally {
            // Restored in finally, so a failure does not leave later tests throttled at 1 per
            // second.
            DirectGPUConfig.MAX_UPDATES_PER_SECOND.set(rate);
        }
    }

    /** A packet meant for clients, sent by a client, is dropped by the server: the display stays on the client. */
    @Test
    void theServerDropsAPacketMeantForClients() throws Exception {
        Game.lua(Pixels.START + "sleep(0.2)");
        // The id is the display's global id, not the local 0.
        DirectGPUNetwork.sendToServer(new RemoveDisplayPacket(Game.globalId(0)));
        Game.GAME.tick(2);
        // Reading the texture is the check: the display must still be on the client.
        Game.clientTexture(0);
    }
}
