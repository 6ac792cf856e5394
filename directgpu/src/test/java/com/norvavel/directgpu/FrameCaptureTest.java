/*
 * Checks getDisplayFrameJpeg, which returns a display's presented frame as base64 JPEG text. Each
 * test prints that text under a name, and jpeg and jpegSize find it again in the output by that
 * name. Colours are compared per channel with a tolerance because JPEG is lossy.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FrameCaptureTest {
    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    private static BufferedImage jpeg(String output, String name) throws Exception {
        // Only base64 characters are matched, so the match ends with the printed value.
        Matcher m = Pattern.compile(name + "=([A-Za-z0-9+/=]+)").matcher(output);
        assertTrue(m.find(), name + " not printed: " + output);
        byte[] bytes = Base64.getDecoder().decode(m.group(1));
        // A JPEG starts with the bytes FF D8; the two bytes are joined high byte first before the
        // comparison.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF, "not a JPEG");
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private static void near(int expected, int actual, String what) {
        // Shifts of 0, 8 and 16 pick out blue, green and red, and each channel may differ by at
        // most 24.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 24,
                    what + ": expected " + Pixels.hex(expected) + " but was " + Pixels.hex(actual));
        }
    }

    @Test
    void theCapturedFrameShowsTheDrawnDisplay() throws Exception {
        // Red covers x and y 0..81 and green covers 82..163, leaving blue in the other two
        // quadrants. The probes at 40 and 120 sample each quadrant well away from its borders.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 255)
                gpu.fillRect(id, 0, 0, 82, 82, 255, 0, 0)
                gpu.fillRect(id, 82, 82, 82, 82, 0, 255, 0)
                gpu.updateDisplay(id)
                sleep(0.2)
                print("frame=" .. gpu.getDisplayFrameJpeg(id, 90))
                """);
        BufferedImage frame = jpeg(output, "frame");
        assertEquals("164x164", frame.getWidth() + "x" + frame.getHeight());
        near(0xFF0000, Game.rgb(frame, 40, 40), "top left");
        near(0x0000FF, Game.rgb(frame, 120, 40), "top right");
        near(0x0000FF, Game.rgb(frame, 40, 120), "bottom left");
        near(0x00FF00, Game.rgb(frame, 120, 120), "bottom right");
    }

    @Test
    void qualityDefaultsAndBadDisplay() throws Exception {
        // The many multicoloured lines give the frame detail, so the encoded size grows with
        // quality.
        String output = Game.lua(Pixels.START + """
                gpu.clear(id, 0, 0, 0)
                for i = 0, 163, 2 do gpu.drawLine(id, i, 0, 163 - i, 163, (i * 37) % 256, (i * 91) % 256, 255 - i) end
                gpu.updateDisplay(id)
                sleep(0.2)
                print("low=" .. gpu.getDisplayFrameJpeg(id, 5))
                print("default=" .. gpu.getDisplayFrameJpeg(id))
                print("high=" .. gpu.getDisplayFrameJpeg(id, 95))
                print(select(2, pcall(gpu.getDisplayFrameJpeg, 999)))
                """);
        int low = jpegSize(output, "low"), standard = jpegSize(output, "default"), high = jpegSize(output, "high");
        // Sizes must rise strictly from quality 5 to the default to 95, which puts the default
        // quality between the other two.
        assertTrue(low < standard && standard < high, "sizes by quality: " + low + " " + standard + " " + high);
        assertEquals(164, jpeg(output, "default").getWidth());
        assertTrue(output.contains("Display 999 not found"), output);
    }

    private static int jpegSize(String output, String name) {
        Matcher m = Pattern.compile(name + "=([A-Za-z0-9+/=]+)").matcher(output);
        assertTrue(m.find(), name + " not printed: " + output);
        // Returns the length of the base64 text, which grows with the byte count at four
        // characters per three bytes.
        return m.group(1).length();
    }
}
