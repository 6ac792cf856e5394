/*
 * Builds small PNG, JPEG and GIF images with ImageIO, passes them as base64 text to a Lua program,
 * and checks the GPU's decode, scale, dimension and format-detection calls. run prepends the
 * images as Lua globals plus helpers that print sizes and single pixels as "name x,y=r,g,b". shown
 * parses those lines back into 0xRRGGBB values. Lossless data is asserted exactly, while JPEG and
 * scaled results get a per-channel tolerance. Bad input must either raise a Lua error or return a
 * table with an error field and zero size.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

class ImageDecodeTest {
    /** Four 2x2 blocks: red, green / blue, white. */
    private static BufferedImage blocks(int type) {
        BufferedImage image = new BufferedImage(4, 4, type);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // The left columns are red above and blue below, and the right columns are green
                // above and white below. The alpha byte FF makes every pixel opaque.
                image.setRGB(x, y, 0xFF000000 | (x < 2 ? (y < 2 ? 0xFF0000 : 0x0000FF) : (y < 2 ? 0x00FF00 : 0xFFFFFF)));
            }
        }
        return image;
    }

    private static String png() throws IOException {
        BufferedImage image = blocks(BufferedImage.TYPE_INT_ARGB);
        // (3,3) becomes fully transparent white and (2,3) becomes white at alpha 0x80; the test
        // expects these to decode as black and 0x808080.
        image.setRGB(3, 3, 0x00FFFFFF);
        image.setRGB(2, 3, 0x80FFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** 64x32: the left half red, the right half blue. */
    private static String jpeg() throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, x < 32 ? 0xFF0000 : 0x0000FF);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Quality 1.0 keeps the lossy error within the tolerance of 8 per channel used for these
        // pixels.
        param.setCompressionQuality(1.0f);
        return write(writer, param, image);
    }

    /** Two frames of the blocks; the second has a yellow pixel at (0,0). */
    private static String gif() throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        BufferedImage second = blocks(BufferedImage.TYPE_INT_RGB);
        second.setRGB(0, 0, 0xFFFF00);
        return write(writer, param, blocks(BufferedImage.TYPE_INT_RGB), second);
    }

    private static String write(ImageWriter writer, ImageWriteParam param, BufferedImage... frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // A single frame is written directly, while more frames go through the sequence API,
            // one image per frame.
            if (frames.length == 1) {
                writer.write(null, new IIOImage(frames[0], null, null), param);
            } else {
                writer.prepareWriteSequence(null);
                for (BufferedImage frame : frames) {
                    writer.writeToSequence(new IIOImage(frame, null, null), param);
                }
                writer.endWriteSequence();
            }
        }
        // Runs after the try block has closed the image stream, which flushes its buffered bytes
        // into out before they are encoded.
        writer.dispose();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String run(String body) throws IOException {
        // Each call re-encodes all three images and splices them into the Lua source as quoted
        // literals; base64 text contains no quote or backslash. show reads three bytes at (y *
        // width + x) * 3, plus one because string.byte counts from 1. frame reads a packed integer
        // from the 1-based frames list, drops anything above 24 bits with % 0x1000000, and splits
        // the rest into red, green and blue.
        return Game.lua("local gpu = peripheral.find('directgpu')\n"
                + "local PNG, JPEG, GIF = '" + png() + "', '" + jpeg() + "', '" + gif() + "'\n"
                + """
                local function show(name, img, x, y)
                  local i = (y * img.width + x) * 3
                  print(name .. " " .. x .. "," .. y .. "=" .. table.concat({string.byte(img.pixels, i + 1, i + 3)}, ","))
                end
                local function frame(name, gif, f, x, y)
                  local v = gif.frames[f][y * gif.width + x + 1] % 0x1000000
                  print(name .. " " .. x .. "," .. y .. "=" .. math.floor(v / 65536) .. "," .. math.floor(v / 256) % 256 .. "," .. v % 256)
                end
                local function size(name, t) print(name .. "=" .. t.width .. "x" .. t.height) end
                """ + body);
    }

    /** The pixels printed by show/frame, as "name x,y" to 0xRRGGBB. */
    private static Map<String, Integer> shown(String output) {
        Map<String, Integer> pixels = new HashMap<>();
        // A line such as "png 2,3=128,128,128" becomes the key "png 2,3" with the value 0x808080.
        Matcher m = Pattern.compile("(\\w+) (\\d+,\\d+)=(\\d+),(\\d+),(\\d+)").matcher(output);
        while (m.find()) {
            pixels.put(m.group(1) + " " + m.group(2),
                    Integer.parseInt(m.group(3)) << 16 | Integer.parseInt(m.group(4)) << 8 | Integer.parseInt(m.group(5)));
        }
        return pixels;
    }

    private static void near(int expected, Integer actual, int tolerance, String what) {
        // A missing key means the Lua helper never printed that pixel.
        assertTrue(actual != null, what + " not printed");
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = expected >> shift & 0xFF, a = actual >> shift & 0xFF;
            assertTrue(Math.abs(e - a) <= tolerance, what + ": expected " + Pixels.hex(expected) + " but was " + Pixels.hex(actual));
        }
    }

    @Test
    void pngJpegAndGifDecodeToSizesAndPixels() throws Exception {
        String output = run("""
                local png, jpeg, gif = gpu.decodePNG(PNG), gpu.decodeJPEG(JPEG), gpu.decodeGIF(GIF)
                size("png", png) print("bytes=" .. #png.pixels)
                show("png", png, 0, 0) show("png", png, 3, 0) show("png", png, 0, 3) show("png", png, 2, 2)
                show("png", png, 3, 3) show("png", png, 2, 3)
                size("jpeg", jpeg) show("jpeg", jpeg, 8, 16) show("jpeg", jpeg, 56, 16)
                size("gif", gif) print("frames=" .. gif.frameCount .. "," .. #gif.frames .. "," .. #gif.frames[2])
                frame("first", gif, 1, 0, 0) frame("first", gif, 1, 3, 3) frame("second", gif, 2, 0, 0) frame("second", gif, 2, 0, 3)
                size("pngDims", gpu.getPNGDimensions(PNG)) size("jpegDims", gpu.getJPEGDimensions(JPEG))
                local gd = gpu.getGIFDimensions(GIF) size("gifDims", gd) print("gifFrames=" .. gd.frameCount)
                print("formats=" .. gpu.detectImageFormat(PNG) .. "," .. gpu.detectImageFormat(JPEG) .. ","
                  .. gpu.detectImageFormat(GIF) .. "," .. gpu.detectImageFormat("aGVsbG8h"))
                """);
        // 48 bytes is 4 x 4 pixels at 3 bytes each. frames=2,2,16 gives the frame count, the
        // length of the frames list, and the 16 pixels in frame 2.
        for (String line : new String[] {"png=4x4", "bytes=48", "jpeg=64x32", "gif=4x4", "frames=2,2,16", "pngDims=4x4",
            "jpegDims=64x32", "gifDims=4x4", "gifFrames=2", "formats=png,jpeg,gif,unknown"}) {
            assertTrue(output.contains(line), line + " missing from " + output);
        }
        Map<String, Integer> pixels = shown(output);
        assertEquals(0xFF0000, pixels.get("png 0,0"));
        assertEquals(0x00FF00, pixels.get("png 3,0"));
        assertEquals(0x0000FF, pixels.get("png 0,3"));
        assertEquals(0xFFFFFF, pixels.get("png 2,2"));
        assertEquals(0x000000, pixels.get("png 3,3"), "a transparent pixel is flattened onto black");
        // 128 of 255 parts white over black gives 128, which is 0x80 in each channel.
        assertEquals(0x808080, pixels.get("png 2,3"), "a half-transparent white is blended onto black");
        // x 8 and x 56 lie far from the red/blue boundary at x 32, where compression smears the
        // two colours together.
        near(0xFF0000, pixels.get("jpeg 8,16"), 8, "jpeg left");
        near(0x0000FF, pixels.get("jpeg 56,16"), 8, "jpeg right");
        assertEquals(0xFF0000, pixels.get("first 0,0"));
        assertEquals(0xFFFFFF, pixels.get("first 3,3"));
        assertEquals(0xFFFF00, pixels.get("second 0,0"));
        assertEquals(0x0000FF, pixels.get("second 0,3"));
    }

    @Test
    void scaledAndAutoDetectedDecodes() throws Exception {
        // Scaling 4x4 to 2x2 turns each 2x2 block into one pixel, giving red at (0,0), green at
        // (1,0), blue at (0,1), and 2 x 2 x 3 = 12 bytes. The JPEG shrinks by eight to 8x4, so x 1
        // is in the red half and x 6 in the blue half.
        String output = run("""
                local png, jpeg, gif = gpu.decodeAndScalePNG(PNG, 2, 2), gpu.decodeAndScaleJPEG(JPEG, 8, 4), gpu.decodeAndScaleGIF(GIF, 2, 2)
                size("png", png) print("bytes=" .. #png.pixels) show("png", png, 0, 0) show("png", png, 1, 0) show("png", png, 0, 1)
                size("jpeg", jpeg) show("jpeg", jpeg, 1, 2) show("jpeg", jpeg, 6, 2)
                size("gif", gif) print("frame=" .. #gif.frames[1]) frame("gif", gif, 1, 0, 0) frame("gif", gif, 1, 1, 1)
                local any = gpu.decodeImage(PNG) size("anyPng", any) show("anyPng", any, 2, 3)
                print("anyGif=" .. gpu.decodeImage(GIF).frameCount .. " anyDims=" .. gpu.getImageDimensions(GIF).frameCount)
                size("anyJpeg", gpu.decodeAndScaleImage(JPEG, 8, 4))
                """);
        for (String line : new String[] {"png=2x2", "bytes=12", "jpeg=8x4", "gif=2x2", "frame=4", "anyPng=4x4",
            "anyGif=2 anyDims=2", "anyJpeg=8x4"}) {
            assertTrue(output.contains(line), line + " missing from " + output);
        }
        Map<String, Integer> pixels = shown(output);
        assertEquals(0xFF0000, pixels.get("png 0,0"));
        assertEquals(0x00FF00, pixels.get("png 1,0"));
        assertEquals(0x0000FF, pixels.get("png 0,1"));
        near(0xFF0000, pixels.get("jpeg 1,2"), 12, "scaled jpeg left");
        near(0x0000FF, pixels.get("jpeg 6,2"), 12, "scaled jpeg right");
        near(0xFF0000, pixels.get("gif 0,0"), 16, "scaled gif red block");
        near(0xFFFFFF, pixels.get("gif 1,1"), 16, "scaled gif white block");
        // decodeImage on PNG data flattens the half-transparent pixel the same way decodePNG does.
        assertEquals(0x808080, pixels.get("anyPng 2,3"));
    }

    @Test
    void badDataGivesErrorsOrErrorTables() throws Exception {
        // The first two calls raise, and pcall's message is printed. The rest return tables whose
        // error field prints as true, with size 0x0.
        String output = run("""
                print(select(2, pcall(gpu.decodePNG, "not base64!")))
                print(select(2, pcall(gpu.getJPEGDimensions, "%%%%")))
                local function err(name, t) print(name .. "=" .. tostring(t.error) .. "," .. t.width .. "x" .. t.height) end
                err("jpeg", gpu.decodeJPEG("aGVsbG8h"))
                err("gif", gpu.decodeGIF(PNG))
                err("image", gpu.decodeImage("aGVsbG8h"))
                err("dims", gpu.getImageDimensions("aGVsbG8h"))
                print("empty=" .. gpu.detectImageFormat(""))
                """);
        String[] lines = output.strip().split("\n");
        // Java's base64 decoder names the first bad character in hex: 20 is the space in "not
        // base64!" and 25 is the '%' in "%%%%".
        assertTrue(lines[0].endsWith("Failed to decode PNG: Illegal base64 character 20"), output);
        assertTrue(lines[1].endsWith("Failed to get JPEG dimensions: Illegal base64 character 25"), output);
        for (String line : new String[] {"jpeg=true,0x0", "gif=true,0x0", "image=true,0x0", "dims=true,0x0", "empty=unknown"}) {
            assertTrue(output.contains(line), line + " missing from " + output);
        }
    }
}
