/*
 * Builds test images in memory with javax.imageio and turns them into forms a Lua script can take.
 * stripes and Frame paint pixels, png, jpeg and gif encode them to bytes, and base64 or luaBytes
 * turn those bytes into text for a script. GIF frames use one shared 256-entry palette whose first
 * five entries are the colours named by the index constants.
 */
package com.norvavel.directgpu;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Images made with javax.imageio for the image tests, and the ways to hand them to Lua. */
final class Images {
    /** Palette index of each colour a test paints with. */
    static final int BLACK = 0, RED = 1, GREEN = 2, BLUE = 3, WHITE = 4;
    private static final IndexColorModel PALETTE = palette();

    private Images() {
    }

    /**
     * Entries 0 to 4 match BLACK to WHITE; the remaining entries are filled so that noise frames
     * can use any byte.
     */
    private static IndexColorModel palette() {
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        int[] fixed = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        for (int i = 0; i < 256; i++) {
            // Beyond the fixed colours, each entry is computed from its index and masked to 24
            // bits.
            int rgb = i < fixed.length ? fixed[i] : (i * 0x010305) & 0xFFFFFF;
            r[i] = (byte) (rgb >> 16);
            g[i] = (byte) (rgb >> 8);
            b[i] = (byte) rgb;
        }
        return new IndexColorModel(8, 256, r, g, b);
    }

    /** The RGB colour of a palette index. */
    static int rgb(int index) {
        // getRGB returns ARGB; the mask drops the alpha byte.
        return PALETTE.getRGB(index) & 0xFFFFFF;
    }

    /** A w x h RGB image of equal vertical stripes, one per colour (0xRRGGBB), left to right. */
    static BufferedImage stripes(int w, int h, int... colours) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Integer division maps x to a stripe: with w = 40 and two colours, x 0..19 takes
                // the first colour and 20..39 the second. An empty colour list fails on the first
                // pixel.
                image.setRGB(x, y, colours[x * colours.length / w]);
            }
        }
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    /** One GIF frame: a w x h rectangle at (x, y) of one palette colour (or seeded noise if noiseSeed != 0), shown delayCs/100 s. */
    record Frame(int x, int y, int w, int h, int colour, int delayCs, long noiseSeed) {
        Frame(int x, int y, int w, int h, int colour, int delayCs) {
            this(x, y, w, h, colour, delayCs, 0);
        }

        BufferedImage image() {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
            // Seeding makes the noise repeatable, so the same seed gives the same frame; with seed
            // 0 every pixel takes the colour index instead.
            Random noise = new Random(noiseSeed);
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    image.getRaster().setSample(px, py, 0, noiseSeed != 0 ? noise.nextInt(256) : colour);
                }
            }
            return image;
        }
    }

    /** A GIF of the frames (the first one sets the logical screen), with a NETSCAPE2.0 loop extension unless loopCount < 0. */
    static byte[] gif(int loopCount, Frame... frames) throws IOException {
        // Uses the first GIF writer ImageIO offers; the write sequence below must run prepare,
        // write per frame, then end, in that order.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                Frame f = frames[i];
                BufferedImage image = f.image();
                IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                // disposalMethod "none" leaves each frame on screen under the next; delayTime is
                // in hundredths of a second.
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("transparentColorIndex", "0");
                control.setAttribute("delayTime", Integer.toString(f.delayCs()));
                IIOMetadataNode descriptor = child(root, "ImageDescriptor");
                descriptor.setAttribute("imageLeftPosition", Integer.toString(f.x()));
                descriptor.setAttribute("imageTopPosition", Integer.toString(f.y()));
                // Only the first frame carries the loop extension, and a loop count of 0 is still
                // written.
                if (i == 0 && loopCount >= 0) {
                    IIOMetadataNode netscape = new IIOMetadataNode("ApplicationExtension");
                    netscape.setAttribute("applicationID", "NETSCAPE");
                    netscape.setAttribute("authenticationCode", "2.0");
                    // Sub-block id 1, then the loop count in little-endian order: 300 becomes 1,
                    // 44, 1.
                    netscape.setUserObject(new byte[] {1, (byte) loopCount, (byte) (loopCount >> 8)});
                    child(root, "ApplicationExtensions").appendChild(netscape);
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return out.toByteArray();
    }

    /**
     * Searches only the direct children; if none matches, an empty node is appended, so callers
     * always get a node to set attributes on.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** A Lua string literal holding the bytes as they are (one char per byte). */
    static String luaBytes(byte[] data) {
        StringBuilder s = new StringBuilder("\"");
        for (byte b : data) {
            // Decimal escapes \0 to \255; the next byte starts with a backslash, or the string
            // ends with a quote, so Lua never reads a following digit into the escape.
            s.append('\\').append(b & 0xFF);
        }
        return s.append('"').toString();
    }
}
