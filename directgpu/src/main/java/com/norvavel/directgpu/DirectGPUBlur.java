package com.norvavel.directgpu;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Blurred "cover" backdrops decoded through {@link ImageIO}.
 *
 * <p>The photo is cropped to *fill* the target (overflow cropped), shrunk, blurred, then
 * scaled back up, brightness/saturation adjusted and dithered. The output is always
 * {@code outW*outH*3} raw RGB888, rows from the top.
 *
 * <p>Blur radius can be expressed as a <b>percentage</b> via {@link #radiusFromPercent}:
 * 0% is a crisp crop (no blur), 100% is 25% of the target's short side. The blur
 * replicates edge pixels and always returns an opaque frame.
 */
public final class DirectGPUBlur {
    private DirectGPUBlur() {}

    /** 4x4 Bayer matrix (values 0..15), for ordered dithering. */
    private static final int[] BAYER4 = {
            0, 8, 2, 10,
            12, 4, 14, 6,
            3, 11, 1, 9,
            15, 7, 13, 5
    };

    /** Subsampled decodes keep at least this many pixels on the short side. */
    private static final int KEEP_SHORT_SIDE = 1200;

    // Small LRU cache of decoded sources keyed by payload CRC and length, so repeated
    // requests for the same bytes skip the decode.
    private static final class CacheKey {
        final long crc;
        final int len;

        CacheKey(long crc, int len) {
            this.crc = crc;
            this.len = len;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares only the CRC and the length, never the bytes themselves.
            return o instanceof CacheKey k && (k.crc == crc && k.len == len);
        }

        @Override
        public int hashCode() {
            return Long.hashCode(crc) * 31 + len;
        }
    }

    private static final int CACHE_ENTRIES = 3;
    @SuppressWarnings("serial")
    private static final Map<CacheKey, BufferedImage> CACHE =
            new LinkedHashMap<>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<CacheKey, BufferedImage> e) {
                    return size() > CACHE_ENTRIES;
                }
            };

    private static CacheKey keyOf(final byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return new CacheKey(crc.getValue(), data.length);
    }

    private static BufferedImage decodeCached(final byte[] data) throws IOException {
        CacheKey key = keyOf(data);
        // Cached images are shared between callers and must never be written to. The decode runs
        // outside the lock so other lookups are not blocked meanwhile.
        synchronized (CACHE) {
            BufferedImage hit = CACHE.get(key);
            if (hit != null) return hit;
        }
        BufferedImage img = decodeReduced(data);
        synchronized (CACHE) {
            // last-writer-wins if two decodes raced; both are identical, cheap to accept
            CACHE.put(key, img);
        }
        return img;
    }

    /**
     * Like {@code ImageIO.read(...)} but subsamples large images during the decode so the
     * result keeps at least {@link #KEEP_SHORT_SIDE} px on the short side. Falls back to
     * the plain decoder if the reader fails, then converts to {@code TYPE_INT_RGB}.
     */
    private static BufferedImage decodeReduced(final byte[] data) throws IOException {
        BufferedImage img = null;
        try (ImageInputStream in =
                     ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> it =
                    in == null ? null : ImageIO.getImageReaders(in);
            if (it != null && it.hasNext()) {
                ImageReader reader = it.next();
                try {
                    reader.setInput(in, true, true);
                    int sw = reader.getWidth(0);
                    int sh = reader.getHeight(0);
                    // Integer division keeps the subsampled short side at or above 1200. Example:
                    // for 4000x3000, 3000/1200 = 2, so the result is 2000x1500. Any image with a
                    // short side below 2400 decodes at full size.
                    int sub = Math.max(1, Math.min(sw, sh) / KEEP_SHORT_SIDE);
                    ImageReadParam param = reader.getDefaultReadParam();
                    if (sub > 1) param.setSourceSubsampling(sub, sub, 0, 0);
                    img = reader.read(0, param);
                } catch (IOException | RuntimeException ignored) {
                    img = null; // fall through to the plain decode below
                } finally {
                    reader.dispose();
                }
            }
        }
        // The stream above has been consumed, so the fallback reads from a fresh stream over the
        // same bytes.
        if (img == null) img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new IOException("Unsupported or corrupt image");
        // Drawing onto a fresh TYPE_INT_RGB image drops alpha, so transparent areas come out over
        // black.
        return img.getType() == BufferedImage.TYPE_INT_RGB ? img : toRGB(img);
    }

    /** Drops the decoded-source cache. */
    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** Upper bound on the blur radius, in target pixels. */
    private static final int MAX_RADIUS = 400;
    /** Fraction of the target's short side that the radius reaches at 100%. */
    public static final float MAX_BLUR_FRACTION = 0.25f;

    /** Maps a 0..100 percentage to a pixel radius for the given target size. */
    public static int radiusFromPercent(final float percent, final int outW, final int outH) {
        // A NaN percentage passes through both min and max, and Math.round then gives radius 0.
        float p = Math.max(0f, Math.min(percent, 100f)) / 100f;
        // Example: 50% of a 1920x1080 target is 0.5 * 0.25 * 1080 = 135 px.
        int r = Math.round(p * MAX_BLUR_FRACTION * Math.min(outW, outH));
        return Math.max(0, Math.min(r, MAX_RADIUS));
    }

    /**
     * Percentage variant of {@link #coverBlur}: {@code blurPercent} 0..100 (0 = crisp crop),
     * the other parameters are passed through unchanged.
     */
    public static byte[] coverBlurPercent(final byte[] imageData, final int outW, final int outH,
                                          final float blurPercent, final float brightness,
                                          final float saturation, final float zoom,
                                          final float focusX, final float focusY,
                                          final float bottomDim) throws IOException {
        return coverBlur(imageData, outW, outH, radiusFromPercent(blurPercent, outW, outH),
                brightness, saturation, zoom, focusX, focusY, bottomDim);
    }

    /** Default-framing convenience overload (centered, unzoomed, no bottom fade). */
    public static byte[] coverBlur(final byte[] imageData, final int outW, final int outH,
                                   final int radius, final float brightness, final float saturation)
            throws IOException {
        return coverBlur(imageData, outW, outH, radius, brightness, saturation,
                1f, 0.5f, 0.5f, 0f);
    }

    /**
     * Decodes {@code imageData}, cover-crops it to the {@code outW*outH} target with the
     * pan framing, blurs it ({@code radius} px at full scale) and returns opaque RGB888,
     * rows from the top. {@code brightness} is the backdrop's level multiplier;
     * {@code bottomDim} additionally fades the rows toward the bottom down to
     * {@code 1 - bottomDim}.
     *
     * @throws IOException if the image can't be decoded or the target size is invalid
     */
    public static byte[] coverBlur(final byte[] imageData, final int outW, final int outH,
                                   int radius, final float brightness, final float saturation,
                                   float zoom, float focusX, float focusY,
                                   float bottomDim)
            throws IOException {
        if (outW <= 0 || outH <= 0) throw new IOException("Invalid target size");
        BufferedImage src = decodeCached(imageData); // may be a reduced-scale source; ratios hold
        radius = Math.max(0, Math.min(radius, MAX_RADIUS));
        // Zoom below 1 would ask for a crop larger than the source, so it is held at 1..16.
        zoom = Float.isNaN(zoom) ? 1f : Math.max(1f, Math.min(zoom, 16f));
        focusX = Float.isNaN(focusX) ? 0.5f : Math.max(0f, Math.min(focusX, 1f));
        focusY = Float.isNaN(focusY) ? 0.5f : Math.max(0f, Math.min(focusY, 1f));
        bottomDim = Float.isNaN(bottomDim) ? 0f : Math.max(0f, Math.min(bottomDim, 1f));

        // Cover-crop at the target aspect with the pan framing applied, shrink toward the
        // blur grid, and blur at the small scale (3 separable box passes).
        BufferedImage cur = cropCover(src, outW, outH, zoom, focusX, focusY);
        // This is the shrink factor: radius/4, limited to 1..12. Example: radius 40 gives f = 10,
        // so a 1920x1080 target blurs on a 192x108 grid with r = 4. The maximum radius of 400
        // gives f = 12 and r = 33.
        int f = Math.max(1, Math.min(radius / 4, 12)); // target px per grid px
        // This is a ceiling division, so the grid times f covers the target. The grid is never
        // smaller than 8 px per side.
        int ww = Math.max(8, (outW + f - 1) / f);
        int wh = Math.max(8, (outH + f - 1) / f);
        // Halve while the result still covers the grid.
        while (cur.getWidth() / 2 >= ww && cur.getHeight() / 2 >= wh) {
            cur = scale(cur, cur.getWidth() / 2, cur.getHeight() / 2, false);
        }
        // Bilinear to the exact grid size.
        cur = scale(cur, ww, wh, false);
        if (radius > 0) {
            int r = Math.max(1, Math.round(radius / (float) f));
            int[] a = cur.getRGB(0, 0, ww, wh, null, 0, ww);
            int[] b = new int[a.length];
            for (int pass = 0; pass < 3; pass++) {
                // Horizontal passes read a and write b, and vertical passes read b and write a.
                // After every pass the result is back in a, which is why the array written back
                // below is a.
                for (int y = 0; y < wh; y++) blurLine(a, b, y * ww, 1, ww, r);   // horizontal
                for (int x = 0; x < ww; x++) blurLine(b, a, x, ww, wh, r);       // vertical
            }
            cur.setRGB(0, 0, ww, wh, a, 0, ww);
        }
        BufferedImage big = scale(cur, outW, outH, true);

        int[] px = big.getRGB(0, 0, outW, outH, null, 0, outW);
        byte[] rgb = new byte[outW * outH * 3];
        for (int y = 0; y < outH; y++) {
            // Scaled + dithered before the 888 conversion: the ordered Bayer dither breaks
            // up banding from the darkening. bottomDim keeps the top row at full brightness
            // and darkens toward the bottom.
            float rowBright = brightness * (1f - bottomDim * (outH > 1 ? (float) y / (outH - 1) : 0f));
            for (int x = 0; x < outW; x++) {
                int i = y * outW + x;
                int p = px[i];
                float r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // These are Rec. 601 luma weights. With saturation 0 each pixel becomes grey at
                // its luma, and with 1 the colour is unchanged. Saturation is not clamped.
                float lum = 0.299f * r + 0.587f * g + 0.114f * b;
                // The offset lies in -0.5..+0.4375 and is added before clamp8 rounds, so it shifts
                // rounding by position in the 4x4 tile.
                float d = BAYER4[((y & 3) << 2) | (x & 3)] / 16.0f - 0.5f;
                rgb[i * 3] = clamp8(((lum + (r - lum) * saturation) * rowBright) + d);
                rgb[i * 3 + 1] = clamp8(((lum + (g - lum) * saturation) * rowBright) + d);
                rgb[i * 3 + 2] = clamp8(((lum + (b - lum) * saturation) * rowBright) + d);
            }
        }
        return rgb;
    }

    /**
     * Cover-crops {@code src} to the target aspect WITHOUT resizing: the largest
     * target-proportional window, divided by {@code zoom} (>1 = smaller crop = zoomed in),
     * positioned by the focus point, clamped to the source.
     */
    private static BufferedImage cropCover(final BufferedImage src, final int outW, final int outH,
                                           final float zoom, final float focusX, final float focusY) {
        int sw = src.getWidth(), sh = src.getHeight();
        double srcAspect = (double) sw / sh;
        double dstAspect = (double) outW / outH;
        double cwD;
        double chD;
        // Example: for a 4000x3000 source and a 1920x1080 target, the source is narrower in
        // aspect, so the window is 4000x2250. Zoom 2 makes it 2000x1125.
        if (srcAspect > dstAspect) {
            // source is wider than the target: full height, cropped width
            chD = sh;
            cwD = sh * dstAspect;
        } else {
            cwD = sw;
            chD = sw / dstAspect;
        }
        cwD /= zoom;
        chD /= zoom;
        // The min with the source size absorbs rounding that could overshoot by a pixel.
        int cw = Math.max(1, Math.min((int) Math.round(cwD), sw));
        int ch = Math.max(1, Math.min((int) Math.round(chD), sh));
        // The window is centred on the focus point, then clamped inside the source. With focusX 0
        // it is left-aligned.
        int cx = (int) Math.round(focusX * sw - cw / 2.0);
        int cy = (int) Math.round(focusY * sh - ch / 2.0);
        cx = Math.max(0, Math.min(cx, sw - cw));
        cy = Math.max(0, Math.min(cy, sh - ch));
        BufferedImage sub = src.getSubimage(cx, cy, cw, ch);
        // Copy to TYPE_INT_RGB only when the subimage isn't already that type.
        return sub.getType() == BufferedImage.TYPE_INT_RGB ? sub : toRGB(sub);
    }

    /**
     * Decodes {@code imageData}, cover-crops it to the target (optionally zoomed/panned)
     * and resamples it to the target size without blurring.
     */
    public static byte[] coverFit(final byte[] imageData, final int outW, final int outH,
                                  float zoom, float focusX, float focusY)
            throws IOException {
        if (outW <= 0 || outH <= 0) throw new IOException("Invalid target size");
        BufferedImage src = decodeCached(imageData);
        zoom = Float.isNaN(zoom) ? 1f : Math.max(1f, Math.min(zoom, 16f));
        focusX = Float.isNaN(focusX) ? 0.5f : Math.max(0f, Math.min(focusX, 1f));
        focusY = Float.isNaN(focusY) ? 0.5f : Math.max(0f, Math.min(focusY, 1f));
        // Halve with bilinear steps first, then bicubic to the exact size.
        BufferedImage cur = cropCover(src, outW, outH, zoom, focusX, focusY);
        // Halving stops before another step would drop below the target. The final bicubic pass
        // then sets the exact size.
        while (cur.getWidth() / 2 >= outW && cur.getHeight() / 2 >= outH) {
            cur = scale(cur, cur.getWidth() / 2, cur.getHeight() / 2, false);
        }
        cur = scale(cur, outW, outH, true);
        int[] px = cur.getRGB(0, 0, outW, outH, null, 0, outW);
        byte[] rgb = new byte[outW * outH * 3];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // The byte casts keep the low 8 bits of each channel, and alpha is dropped.
            rgb[i * 3] = (byte) (p >> 16);
            rgb[i * 3 + 1] = (byte) (p >> 8);
            rgb[i * 3 + 2] = (byte) p;
        }
        return rgb;
    }

    /**
     * The value is rounded and then limited to 0..255. Values above 127 become negative Java
     * bytes, so consumers must read them as unsigned.
     */
    private static byte clamp8(final float v) {
        int i = Math.round(v);
        return (byte) (i < 0 ? 0 : Math.min(i, 255));
    }

    private static BufferedImage toRGB(final BufferedImage img) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage scale(final BufferedImage src, final int w, final int h,
                                       final boolean bicubic) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                bicubic ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                        : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static void blurLine(final int[] in, final int[] out, final int base, final int stride,
                                 final int n, final int r) {
        int win = 2 * r + 1;
        int sr = 0, sg = 0, sb = 0;
        for (int i = -r; i <= r; i++) {
            // The first window is centred on index 0 and spans -r..r, with indices below 0 or past
            // n-1 clamped to the end pixels. Example: r = 2 on a line [10, 20, 30] sums
            // 10+10+10+20+30 = 80.
            int p = in[base + Math.max(0, Math.min(i, n - 1)) * stride];
            sr += (p >> 16) & 0xFF;
            sg += (p >> 8) & 0xFF;
            sb += p & 0xFF;
        }
        for (int i = 0; i < n; i++) {
            // Alpha is always forced to 0xFF. The integer division truncates, so each channel
            // average rounds down.
            out[base + i * stride] = 0xFF000000 | (sr / win << 16) | (sg / win << 8) | (sb / win);
            // Slide the window: add the sample entering on the right and drop the one
            // leaving on the left, both clamped to the line (edge replication).
            int add = in[base + Math.min(i + r + 1, n - 1) * stride];
            int rem = in[base + Math.max(i - r, 0) * stride];
            sr += ((add >> 16) & 0xFF) - ((rem >> 16) & 0xFF);
            sg += ((add >> 8) & 0xFF) - ((rem >> 8) & 0xFF);
            sb += (add & 0xFF) - (rem & 0xFF);
        }
    }
}
