/*
 * Checks DirectGPUPixelCodec on packed RGB frames. A frame must decode back to identical bytes
 * from both encode variants, and malformed or mismatched blobs must raise
 * IllegalArgumentException.
 */
package com.norvavel.directgpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;
import org.junit.jupiter.api.Test;

class DirectGPUPixelCodecTest {
    /**
     * Builds a w by h frame of three bytes per pixel. Columns past w/2 get seeded random red and
     * green, and the rest get smooth gradients; for w = 64 that is columns 33 to 63. The fixed
     * seed makes every run produce the same bytes.
     */
    private static byte[] frame(int w, int h) {
        byte[] rgb = new byte[w * h * 3];
        Random noise = new Random(7);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                boolean noisy = x > w / 2;
                rgb[i] = (byte) (noisy ? noise.nextInt(256) : x * 4);
                rgb[i + 1] = (byte) (noisy ? noise.nextInt(256) : y * 4 + 100);
                rgb[i + 2] = (byte) (x * y);
            }
        }
        return rgb;
    }

    @Test
    void everyFrameSurvivesTheRoundTripInBothModes() {
        // Sizes run from a single pixel up to 64x48, and include a 33-pixel width.
        for (int[] size : new int[][] {{1, 1}, {64, 48}, {33, 7}}) {
            byte[] rgb = frame(size[0], size[1]);
            assertArrayEquals(rgb, DirectGPUPixelCodec.decode(DirectGPUPixelCodec.encode(rgb, size[0]), rgb.length));
            assertArrayEquals(rgb, DirectGPUPixelCodec.decode(DirectGPUPixelCodec.encode(rgb, size[0], true), rgb.length));
        }
    }

    @Test
    void damagedOrMismatchedBlobsAreRejected() {
        byte[] rgb = frame(16, 16);
        byte[] blob = DirectGPUPixelCodec.encode(rgb, 16);
        // Three rejections: a two-byte blob, a valid blob checked against a length three bytes
        // (one pixel) too long, and a blob whose first byte is set to 9.
        assertThrows(IllegalArgumentException.class, () -> DirectGPUPixelCodec.decode(new byte[] {1, 0}, rgb.length));
        assertThrows(IllegalArgumentException.class, () -> DirectGPUPixelCodec.decode(blob, rgb.length + 3));
        byte[] unknown = blob.clone();
        unknown[0] = 9;
        assertThrows(IllegalArgumentException.class, () -> DirectGPUPixelCodec.decode(unknown, rgb.length));
    }
}
