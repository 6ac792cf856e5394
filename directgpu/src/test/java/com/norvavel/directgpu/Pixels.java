package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pixel probes: Lua that prints the server's pixels of display {@code id}, and checks of them and of the client texture. */
final class Pixels {
    /**
     * Multiline, so ^ and $ match each printed line; lines of any other form are ignored.
     */
    private static final Pattern LINE = Pattern.compile("(?m)^(\\d+),(\\d+)=(\\d+),(\\d+),(\\d+)$");

    /** Lua start: removes this GPU's displays, makes display {@code id} (164x164) above the computer and prints its id. */
    static final String START = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(0, 66, 0, "south", 1, 1)
            print("id=" .. id)
            """;

    private Pixels() {
    }

    /** The display id printed by {@link #START}. */
    static int id(String output) {
        // The non-greedy prefix takes the first "id=" in the output.
        return Integer.parseInt(output.replaceAll("(?s).*?id=(\\d+).*", "$1"));
    }

    /** Lua printing "x,y=r,g,b" for each probe {x, y, rgb} on display {@code id} (a Lua variable). */
    static String lua(int[][] probes) {
        StringBuilder points = new StringBuilder();
        for (int[] p : probes) {
            // Only x and y go into the Lua table; the expected colour stays on the Java side.
            points.append('{').append(p[0]).append(',').append(p[1]).append("},");
        }
        return "\nfor _, p in ipairs({" + points + "}) do print(p[1] .. ',' .. p[2] .. '=' .. table.concat(gpu.getPixel(id, p[1], p[2]), ',')) end\n";
    }

    /** Lua printing "x,y=r,g,b" for every pixel of display {@code id} with x0 <= x < x1, y0 <= y < y1 (Lua expressions). */
    static String luaRegion(String x0, String y0, String x1, String y1) {
        // Lua's numeric for includes its end, hence "- 1"; the parentheses make an expression such
        // as "a + b" lose 1 as a whole.
        return "\nfor y = " + y0 + ", (" + y1 + ") - 1 do for x = " + x0 + ", (" + x1 + ") - 1 do"
                + " print(x .. ',' .. y .. '=' .. table.concat(gpu.getPixel(id, x, y), ',')) end end\n";
    }

    /** The pixels printed by {@link #lua}, as "x,y" to 0xRRGGBB. */
    static Map<String, Integer> printed(String output) {
        Map<String, Integer> pixels = new HashMap<>();
        Matcher m = LINE.matcher(output);
        while (m.find()) {
            // "5,5=255,0,0" becomes key "5,5" with 0xFF0000.
            pixels.put(m.group(1) + "," + m.group(2),
                    Integer.parseInt(m.group(3)) << 16 | Integer.parseInt(m.group(4)) << 8 | Integer.parseInt(m.group(5)));
        }
        return pixels;
    }

    /** Each probe {x, y, rgb} has its colour on the server (as printed) and in the client's texture of the display. */
    static void check(String output, int localId, int[][] probes) throws ReflectiveOperationException {
        Map<String, Integer> server = printed(output);
        BufferedImage client = Game.clientTexture(localId);
        for (int[] p : probes) {
            String at = p[0] + "," + p[1];
            // An unprinted probe reads as -1, whose hex "FFFFFFFF" never equals a six-digit
            // colour, so it fails with the pixel named.
            assertEquals(hex(p[2]), hex(server.getOrDefault(at, -1)), "server pixel " + at);
            assertEquals(hex(p[2]), hex(Game.rgb(client, p[0], p[1])), "client pixel " + at);
        }
    }

    /** The printed server pixels, after checking that the client's texture shows each of them the same. */
    static Map<String, Integer> sameOnClient(String output, int localId) throws ReflectiveOperationException {
        Map<String, Integer> server = printed(output);
        BufferedImage client = Game.clientTexture(localId);
        for (Map.Entry<String, Integer> pixel : server.entrySet()) {
            String[] at = pixel.getKey().split(",");
            assertEquals(hex(pixel.getValue()), hex(Game.rgb(client, Integer.parseInt(at[0]), Integer.parseInt(at[1]))),
                    "client pixel " + pixel.getKey());
        }
        return server;
    }

    static String hex(int rgb) {
        // Always at least six digits: 0x0000FF is "0000FF".
        return String.format("%06X", rgb);
    }
}
