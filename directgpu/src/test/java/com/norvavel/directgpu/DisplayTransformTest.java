/*
 * Each script starts from START, and removeDisplays clears the block after every test. The
 * assertions read back the client's DirectGPUDisplay from DirectGPUClientManager, or the texture
 * Game.clientTexture gives for a local id, so every check covers the full trip from Lua to the
 * client.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.directgpu.render.DirectGPUDisplay;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rotation, smooth movement, opacity and mirroring of displays, as the client ends up with them. */
class DisplayTransformTest {
    /**
     * Always yields local id 0, a 1x1 south-facing display at (-1, 66, 2), because the clear just
     * before leaves the block empty.
     */
    private static final String START = """
            local gpu = peripheral.find("directgpu")
            gpu.clearAllDisplays()
            local id = gpu.createDisplay(-1, 66, 2, "south", 1, 1)
            """;

    @AfterEach
    void removeDisplays() {
        Game.lua("peripheral.find('directgpu').clearAllDisplays()");
    }

    /** The client display's drawn position "x,y,z" and whether it is still moving. */
    private static String at(DirectGPUDisplay display) {
        return display.getRenderX() + "," + display.getRenderY() + "," + display.getRenderZ() + " " + display.isMoving();
    }

    @Test
    void rotationAndSmoothMovementReachTheClientDisplay() {
        // Pitch 100 comes back as 90 and yaw -90 as 270, as the server reports them.
        assertEquals("90\t270\n", Game.lua(START + """
                gpu.setRotation(id, 100, -90)
                local r = gpu.getRotation(id)
                print(r.pitch, r.yaw)
                gpu.moveDisplay(id, 3, 67, 2, 4)
                """));
        DirectGPUDisplay display = DirectGPUClientManager.getDisplay(Game.globalId(0));
        // The client holds the same limited angles the server reported.
        assertEquals("90.0 270.0", display.getPitch() + " " + display.getYaw());
        // The launcher ticks on after the program: the 4-tick move is over, and the display stays where it went.
        assertEquals("3.0,67.0,2.0 false", at(display));

        // The next move starts from there; stopping returns the display to its block.
        Game.lua("peripheral.find('directgpu').moveDisplay(0, 3, 71, 2, 600)");
        // A 600-tick move is still under way when Lua returns. The drawn Y therefore lies strictly
        // between the start at 67 and the target at 71, while X stays at 3.
        assertTrue(display.isMoving() && display.getRenderX() == 3.0 && display.getRenderY() > 67 && display.getRenderY() < 71, at(display));
        Game.lua("peripheral.find('directgpu').stopDisplayMovement(0)");
        // Stopping puts the drawn position back at the display's own (-1, 66, 2), not where the
        // move had reached.
        assertEquals("-1.0,66.0,2.0 false", at(display));
    }

    @Test
    void opacityReachesTheClientTexture() throws Exception {
        Game.lua(START + """
                gpu.clear(id, 0, 0, 0)
                gpu.fillRect(id, 0, 0, 10, 10, 255, 0, 0)
                gpu.updateDisplay(id)
                gpu.setOpacity(id, 50)
                gpu.setBackgroundOpacity(id, 0)
                """);
        BufferedImage texture = Game.clientTexture(0);
        // Drawn pixels take the opacity (50% of 255), black background pixels the background opacity.
        assertEquals("80FF0000", Integer.toHexString(texture.getRGB(5, 5)).toUpperCase());
        // Shifting by 24 keeps only the alpha byte, and (50, 50) lies outside the red rectangle.
        assertEquals(0, texture.getRGB(50, 50) >>> 24);

        // 101 is one past the top of the accepted range.
        assertTrue(Game.luaError(START + "gpu.setOpacity(id, 101)").endsWith("Opacity must be 0-100"));
    }

    @Test
    void aMirroredDisplayShowsTheSourceNowAndAfterItsUpdates() throws Exception {
        // mirrorDisplay returns the displays it mirrored to: here one, local id 1.
        assertEquals("1\t1\n", Game.lua(START + """
                local copy = gpu.createDisplay(1, 66, 2, "south", 1, 1)
                gpu.clear(id, 0, 0, 255)
                gpu.updateDisplay(id)
                local mirrored = gpu.mirrorDisplay(id, {copy})
                print(#mirrored, mirrored[1])
                """));
        // The copy already shows the source's blue, with no update of its own.
        assertEquals(0x0000FF, Game.rgb(Game.clientTexture(1), 50, 50));

        // An image loaded into the source, then a drawing on it.
        BufferedImage image = new BufferedImage(164, 164, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 164, 164);
        g.setColor(Color.MAGENTA);
        g.fillRect(82, 0, 82, 164);
        g.dispose();
        // The base64 PNG fills the whole 164x164 source region, with the left half green and the
        // right half magenta.
        Game.lua("peripheral.find('directgpu').loadPNGRegionBytes(0, '" + png(image) + "', 0, 0, 164, 164)");
        BufferedImage copy = Game.clientTexture(1);
        // On the mirrored copy, (20, 50) falls in the green half and (120, 50) in the magenta
        // half.
        assertEquals("00FF00 FF00FF", Pixels.hex(Game.rgb(copy, 20, 50)) + " " + Pixels.hex(Game.rgb(copy, 120, 50)));
        Game.lua("""
                local gpu = peripheral.find("directgpu")
                gpu.fillRect(0, 0, 0, 10, 10, 255, 255, 0)
                gpu.updateDisplay(0)
                """);
        copy = Game.clientTexture(1);
        // After the source's yellow 10x10 fill and update, the copy's corner is yellow while the
        // area outside it stays green.
        assertEquals("FFFF00 00FF00", Pixels.hex(Game.rgb(copy, 5, 5)) + " " + Pixels.hex(Game.rgb(copy, 20, 50)));
    }

    /**
     * Encodes the image as PNG in memory and returns base64 text, which has no quote characters
     * and so fits inside a single-quoted Lua string.
     */
    private static String png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
