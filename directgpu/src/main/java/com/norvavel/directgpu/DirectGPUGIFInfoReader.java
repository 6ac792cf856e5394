package com.norvavel.directgpu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a GIF's metadata from its blocks without decoding any pixels.
 *
 * Result: width, height (logical screen), frameCount, loopCount (NETSCAPE2.0 value, 0 = forever,
 * -1 = no loop extension) and frames, a list of {delay (ms), x, y, width, height}.
 */
public final class DirectGPUGIFInfoReader {
    // Delay reported for a frame without a graphic control extension, as DirectGPUImageDecoder does
    private static final int DEFAULT_DELAY_MS = 100;

    /**
     * Reads move forward only, through pos; each read checks bounds and throws
     * IllegalArgumentException("Truncated GIF") at the end of the data.
     */
    private final byte[] data;
    private int pos;

    private DirectGPUGIFInfoReader(byte[] data) {
        this.data = data;
    }

    /**
     * Throws IllegalArgumentException for a bad signature, an unknown block type, or data that
     * ends in the middle of a read.
     */
    public static Map<String, Object> read(byte[] gif) {
        return new DirectGPUGIFInfoReader(gif).readInfo();
    }

    private Map<String, Object> readInfo() {
        String signature = ascii(6);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IllegalArgumentException("Not a GIF file");
        }

        // Logical screen descriptor
        int width = u16();
        int height = u16();
        int flags = u8();
        pos += 2; // background colour index, pixel aspect ratio
        if ((flags & 0x80) != 0) {
            // The table holds 2^(n+1) RGB entries, where n is the low three flag bits; n = 7 gives
            // 3 << 8 = 768 bytes. If this skips past the end, the block loop never runs and the
            // result has the screen size and no frames.
            pos += 3 << ((flags & 7) + 1); // global colour table
        }

        int loopCount = -1;
        int delay = DEFAULT_DELAY_MS;
        List<Map<String, Object>> frames = new ArrayList<>();

        // Data that ends after a complete block but with no trailer still returns a result.
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) { // trailer
                break;
            } else if (block == 0x21) { // extension
                int label = u8();
                boolean netscape = false;
                int index = 0;
                // Each sub-block starts with a length byte, and a zero length ends the extension.
                // index counts sub-blocks, so only the first one, or the NETSCAPE data that
                // follows it, is parsed.
                for (int size = u8(); size != 0; size = u8(), index++) {
                    int start = pos;
                    if (label == 0xF9 && index == 0 && size >= 4) { // graphic control
                        u8(); // disposal / transparency flags
                        // The delay is stored in hundredths of a second, so 5 becomes 50 ms. It
                        // applies only to the next image descriptor.
                        delay = u16() * 10;
                    } else if (label == 0xFF && index == 0 && size == 11) { // application
                        netscape = ascii(11).equals("NETSCAPE2.0");
                    } else if (netscape && index == 1 && size >= 3 && u8() == 1) {
                        loopCount = u16();
                    }
                    // Moves to the next length byte however much was read, so long or unknown
                    // sub-blocks are skipped whole.
                    pos = start + size;
                }
            } else if (block == 0x2C) { // image descriptor
                Map<String, Object> frame = new HashMap<>();
                frame.put("x", u16());
                frame.put("y", u16());
                frame.put("width", u16());
                frame.put("height", u16());
                frame.put("delay", delay);
                frames.add(frame);
                // Reset here so a frame with no graphic control extension gets the default delay
                // instead of the previous frame's.
                delay = DEFAULT_DELAY_MS;

                int imageFlags = u8();
                if ((imageFlags & 0x80) != 0) {
                    pos += 3 << ((imageFlags & 7) + 1); // local colour table
                }
                pos++; // LZW minimum code size
                // Image data sub-blocks are skipped unread. The zero-length terminator ends the
                // image.
                for (int size = u8(); size != 0; size = u8()) {
                    pos += size;
                }
            } else {
                throw new IllegalArgumentException("Unknown GIF block 0x" + Integer.toHexString(block) + " at byte " + (pos - 1));
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("width", width);
        result.put("height", height);
        result.put("frameCount", frames.size());
        result.put("loopCount", loopCount);
        result.put("frames", frames);
        return result;
    }

    private int u8() {
        if (pos >= data.length) {
            throw new IllegalArgumentException("Truncated GIF");
        }
        return data[pos++] & 0xFF;
    }

    private int u16() {
        // Little-endian: the bytes 0x40 0x01 give 320.
        return u8() | (u8() << 8);
    }

    private String ascii(int length) {
        if (pos + length > data.length) {
            throw new IllegalArgumentException("Truncated GIF");
        }
        String s = new String(data, pos, length, StandardCharsets.US_ASCII);
        pos += length;
        return s;
    }
}
