package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import standin.launcher.ClientDisplays;
import standin.launcher.Launcher;

/** The game booted once per test run by the stand-in launcher, and the ways tests look at it. */
final class Game {
    /**
     * One instance is shared by every test, so state left by one test is seen by the next.
     */
    static final Launcher GAME = Launcher.get();

    private Game() {
    }

    /** Runs a Lua program on the computer beside the GPU block and returns what it printed; fails on a Lua error. */
    static String lua(String source) {
        String error = run(source);
        assertNull(error, "Lua error");
        return lastOutput;
    }

    /** Runs a Lua program that must fail, and returns its error. */
    static String luaError(String source) {
        String error = run(source);
        assertNotNull(error, "the program did not fail");
        return error;
    }

    private static String lastOutput;

    private static String run(String source) {
        // The computer's output accumulates across runs, so only the text after this point belongs
        // to this program.
        int start = GAME.computer.getOutput().length();
        assertTrue(GAME.run(source, "test.lua", 60_000), "the program did not end");
        lastOutput = GAME.computer.getOutput().substring(start);
        // Null means the program ran without a Lua error.
        return GAME.computer.getError();
    }

    static int globalId(int localId) {
        return DirectGPUBlockScopedManager.getGlobalId(GAME.gpuPos, GAME.level, localId);
    }

    /** The client's GL texture of a display, read back from GL. */
    static BufferedImage clientTexture(int localId) throws ReflectiveOperationException {
        Integer texture = ClientDisplays.find().textureOf(globalId(localId));
        assertNotNull(texture, "the client has no display " + localId);
        return Launcher.readTexture(texture);
    }

    static int rgb(BufferedImage image, int x, int y) {
        // The mask drops alpha, so results compare directly with 0xRRGGBB constants.
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
