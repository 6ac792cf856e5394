/*
 * Runs the example Lua program from the examples folder, then checks both what it prints and what
 * the client's texture of its display shows.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ExampleProgramTest {
    @Test
    void theReadmeExampleDrawsOnTheClientDisplay() throws Exception {
        // ISO-8859-1 maps every byte to one char, so any file content reads without a decoding
        // error.
        String output = Game.lua(Files.readString(Path.of("../examples/hello.lua"), StandardCharsets.ISO_8859_1));
        assertTrue(output.contains("pixel at 20,20: 255,0,0"), output);

        int id = Integer.parseInt(output.replaceAll("(?s).*display (\\d+):.*", "$1"));
        BufferedImage texture = Game.clientTexture(id);
        assertEquals(0xFF0000, Game.rgb(texture, 20, 20));
        assertEquals(0x00FF00, Game.rgb(texture, 2, 1));
        assertEquals(0x000040, Game.rgb(texture, 200, 120));
    }
}
