package com.norvavel.directgpu;

import static com.norvavel.directgpu.Game.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How displays reach clients on login and chunk watch, and how they leave on shutdown, block
 * removal, level unload and logout.
 */
class SyncAndCleanupTest {
    /** A red 1x1 display at (-2,66,-3): chunk (-1,-1); the GPU block is in chunk (0,0). */
    static final String RED_DISPLAY = DisplayLifecycleTest.START + """
            local id = gpu.createDisplay(-2, 66, -3, "south", 1, 1)
            gpu.clear(id, 255, 0, 0)
            gpu.updateDisplay(id)
            """;

    /**
     * Every test starts and ends with no displays, so local id 0 is always the display just
     * created.
     */
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    static String client(int globalId) {
        return DisplayLifecycleTest.client(globalId);
    }

    /** The client's display and the colour of its texture's first pixel, after a few ticks. */
    static String clientAfterTicks(int globalId) throws Exception {
        // Five ticks give the server's packets time to be handled on the client.
        GAME.tick(5);
        // Null when the client does not have the display; otherwise its description plus the first
        // pixel in hex.
        return client(globalId) == null ? null : client(globalId) + " " + String.format("%06X", Game.rgb(Game.clientTexture(0), 0, 0));
    }

    @Test
    void aPlayerWhoLogsInOrStartsWatchingTheChunkGetsTheDisplays() throws Exception {
        Game.lua(RED_DISPLAY);
        int global = Game.globalId(0);
        // A 1x1 display is 164x164 pixels.
        String shown = "-2,66,-3 south 1x1 164x164 FF0000";
        assertEquals(shown, clientAfterTicks(global));

        // A client that has not got the display yet, logging in.
        DirectGPUClientManager.removeDisplay(global);
        // Posting the event directly stands in for a real login of the same player.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(GAME.player));
        assertEquals(shown, clientAfterTicks(global));

        // Watching a chunk resends only what the player has not got: after the login sync nothing,
        // after a logout (the server forgets what it sent) the displays of that chunk, and none for other chunks.
        DirectGPUClientManager.removeDisplay(global);
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(GAME.player, new ChunkPos(-1, -1), GAME.level));
        // The login above already marked the display as sent, so watching its chunk sends nothing.
        assertNull(clientAfterTicks(global));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(GAME.player));
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(GAME.player, new ChunkPos(1, 1), GAME.level));
        assertNull(clientAfterTicks(global));
        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(GAME.player, new ChunkPos(-1, -1), GAME.level));
        assertEquals(shown, clientAfterTicks(global));
    }

    @Test
    void aComputerShutdownDetachesTheGpuAndRemovesItsDisplays() {
        Game.lua(RED_DISPLAY);
        int global = Game.globalId(0);
        GAME.computer.stop();
        GAME.tick(2);
        assertNull(client(global));
        // -1 means the GPU has no display 0 any more.
        assertEquals(-1, Game.globalId(0));
        // The next program turns the computer on again, with the GPU attached.
        assertEquals("0\n", Game.lua("print(#peripheral.find('directgpu').listDisplays())"));
    }

    @Test
    void breakingTheGpuBlockRemovesItsDisplaysAfterTheGraceTicksEvenWhenDetachKeepsThem() {
        Game.lua(RED_DISPLAY);
        int global = Game.globalId(0);
        String shown = client(global);
        // The state and the config value are kept so the finally block can restore both.
        BlockState gpuState = GAME.level.getBlockState(GAME.gpuPos);
        boolean clearOnDetach = DirectGPUConfig.CLEAR_DISPLAYS_ON_DETACH.get();
        DirectGPUConfig.CLEAR_DISPLAYS_ON_DETACH.set(false);
        try {
            // Server and client share one process here, so the block is removed from both levels
            // to match.
            for (Level world : List.<Level>of(GAME.level, GAME.client.level)) {
                world.removeBlock(GAME.gpuPos, false);
            }
            // The computer detaches the GPU on its next tick; with clearDisplaysOnDetach off the displays stay,
            // until the cleanup the block's removal scheduled 80 ticks ahead (grace for moving contraptions).
            GAME.tick();
            assertNull(GAME.computer.getPeripheral("left"));
            assertEquals(shown, client(global));
            // 1 + 75 = 76 ticks since removal, still inside the 80-tick grace.
            GAME.tick(75);
            assertEquals(shown, client(global));
            // 81 ticks since removal: the scheduled cleanup has run.
            GAME.tick(5);
            assertNull(client(global));
        } finally {
            DirectGPUConfig.CLEAR_DISPLAYS_ON_DETACH.set(clearOnDetach);
            // Put the block back as the launcher placed it; the computer attaches it on its next tick.
            for (Level world : List.<Level>of(GAME.level, GAME.client.level)) {
                world.setBlock(GAME.gpuPos, gpuState, Level.UPDATE_ALL);
            }
            // One tick lets the computer attach the restored GPU before the next program runs.
            GAME.tick();
        }
        // The program takes the computer's peripheral_detach and peripheral events, leaving its queue as it was.
        assertEquals("directgpu\t0\n", Game.lua("""
                os.queueEvent("drained")
                repeat until os.pullEvent() == "drained"
                print(peripheral.getType("left"), #peripheral.find("directgpu").listDisplays())
                """));
    }

    @Test
    void aClientLevelUnloadOrLogoutClearsTheClientsDisplaysAServerLevelUnloadDoesNot() {
        Game.lua(RED_DISPLAY);
        int global = Game.globalId(0);
        // Unloading the server level must not touch the client's displays.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(GAME.level));
        GAME.tick();
        assertEquals("-2,66,-3 south 1x1 164x164", client(global));
        // Checked before the client runs its queued work, so not by way of removal packets.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(GAME.client.level));
        assertFalse(DirectGPUClientManager.getAllDisplayIds().iterator().hasNext());

        // The display is created again so the logout check starts from a non-empty client.
        Game.lua(RED_DISPLAY);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(DirectGPUClientManager.getAllDisplayIds().iterator().hasNext());
    }
}
