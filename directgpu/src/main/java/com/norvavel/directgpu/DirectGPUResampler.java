package com.norvavel.directgpu;

import java.util.Arrays;

/**
 * Separable frame resampling for packed {@code 0xRRGGBB} pixels.
 *
 * <ul>
 *   <li><b>Downscale: {@link Filter#AREA}</b> by default - a box that integrates
 *       over the source footprint, so thin strokes keep their coverage.</li>
 *   <li><b>Upscale: {@link Filter#CATMULL_ROM}</b> by default - a cubic
 *       interpolating kernel.</li>
 * </ul>
 *
 * <p>Two-pass separable convolution, weights precomputed per axis and held in
 * 16-bit fixed point, each row of weights summing to exactly one.
 */
public final class DirectGPUResampler {
	public enum Filter {
		/** Fractional-coverage box: thin strokes survive. */
		AREA,
		/** Bilinear (tent). */
		TRIANGLE,
		/** Catmull-Rom cubic (B=0, C=1/2), support radius 2. */
		CATMULL_ROM,
		/** Lanczos-3. */
		LANCZOS3
	}

	/** Default filter per direction, used by the five-argument resize. */
	public static volatile Filter DOWNSCALE_FILTER = Filter.AREA;
	public static volatile Filter UPSCALE_FILTER = Filter.CATMULL_ROM;

	private static final int FP_SHIFT = 16, FP_ONE = 1 << FP_SHIFT, FP_HALF = 1 << (FP_SHIFT - 1);

	private DirectGPUResampler() {}

	/**
	 * Taps for output i sit at w[i * maxCount], with count[i] of them in use.
	 */
	private static final class Weights {
		/** first source index per destination sample. */
		int[] start;
		int[] count;
		int[] w;
		int maxCount;
	}

	/** {@link #resize(int[], int, int, int, int, Filter, Filter)} with the configured per-
	 *  direction filter selection (see the field defaults). */
	public static int[] resize(int[] src, int sw, int sh, int dw, int dh) {
		// Equal sizes return src itself, not a copy.
		if (sw == dw && sh == dh) return src;
		return resize(src, sw, sh, dw, dh, DOWNSCALE_FILTER, UPSCALE_FILTER);
	}

	/** Resize a packed {@code 0xRRGGBB} frame to {@code dw x dh}, picking the
	 *  kernel per axis from the direction (equal sizes count as scale-up). */
	public static int[] resize(int[] src, int sw, int sh, int dw, int dh, Filter down, Filter up) {
		if (sw == dw && sh == dh) return src;
		// Runs after the equal-size check, so equal sizes, even zero, return src without throwing.
		if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) throw new IllegalArgumentException("bad size");

		//separable: horizontal pass to an intermediate, vertical pass to dst
		int[] mid = src;
		if (sw != dw) {
			Weights xw = buildWeights(sw, dw, sw > dw ? down : up);
			mid = new int[dw * sh];
			horizontalPass(src, sw, sh, dw, xw, mid);
		}
		// With only the width changed, the horizontal result is returned as is; with only the
		// height changed, src goes to the vertical pass and is only read.
		if (sh == dh) return mid;
		Weights yw = buildWeights(sh, dh, sh > dh ? down : up);
		int[] out = new int[dw * dh];
		verticalPass(mid, dw, dh, yw, out);
		return out;
	}

	private static void horizontalPass(int[] src, int sw, int sh, int dw, Weights xw, int[] out) {
		int[] start = xw.start, count = xw.count, w = xw.w;
		int maxCount = xw.maxCount;
		for (int y = 0; y < sh; y++) {
			int soff = y * sw, doff = y * dw;
			for (int x = 0; x < dw; x++) {
				int s = soff + start[x];
				int n = count[x];
				int wi = x * maxCount;
				// Start at FP_HALF so the final shift by FP_SHIFT rounds to nearest instead of
				// truncating.
				int r = FP_HALF, g = FP_HALF, b = FP_HALF;
				for (int k = 0; k < n; k++) {
					int p = src[s + k];
					int ww = w[wi + k];
					r += ((p >> 16) & 0xFF) * ww;
					g += ((p >> 8) & 0xFF) * ww;
					b += (p & 0xFF) * ww;
				}
				// Catmull-Rom and Lanczos have negative lobes, so sums can fall below 0 or pass
				// 255 near edges; clamp each channel.
				out[doff + x] = (clamp8(r >> FP_SHIFT) << 16) | (clamp8(g >> FP_SHIFT) << 8) | clamp8(b >> FP_SHIFT);
			}
		}
	}

	private static void verticalPass(int[] src, int w, int dh, Weights yw, int[] out) {
		int[] start = yw.start, count = yw.count, ww = yw.w;
		int maxCount = yw.maxCount;
		//accumulate per output row across its kernel rows (source rows are
		//contiguous, so this walks memory forward)
		int[] ra = new int[w], ga = new int[w], ba = new int[w];
		for (int y = 0; y < dh; y++) {
			Arrays.fill(ra, FP_HALF);
			Arrays.fill(ga, FP_HALF);
			Arrays.fill(ba, FP_HALF);
			int n = count[y], wi = y * maxCount;
			for (int k = 0; k < n; k++) {
				int weight = ww[wi + k];
				int soff = (start[y] + k) * w;
				for (int x = 0; x < w; x++) {
					int p = src[soff + x];
					ra[x] += ((p >> 16) & 0xFF) * weight;
					ga[x] += ((p >> 8) & 0xFF) * weight;
					ba[x] += (p & 0xFF) * weight;
				}
			}
			int doff = y * w;
			for (int x = 0; x < w; x++) {
				out[doff + x] = (clamp8(ra[x] >> FP_SHIFT) << 16) | (clamp8(ga[x] >> FP_SHIFT) << 8) | clamp8(ba[x] >> FP_SHIFT);
			}
		}
	}

	private static int clamp8(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Build fixed-point weights mapping src size -> dst size. Each dst sample
	 *  covers src [i * scale, (i + 1) * scale]; weights are normalized so every
	 *  row sums to FP_ONE exactly (the rounding remainder goes to the largest
	 *  tap). */
	private static Weights buildWeights(int srcSize, int dstSize, Filter filter) {
		double scale = (double) srcSize / dstSize;
		boolean down = scale > 1;
		//AREA is only used for reduction; enlarging falls back to TRIANGLE
		if (filter == Filter.AREA && !down) filter = Filter.TRIANGLE;
		//when reducing, the kernel is stretched by the scale factor
		double fscale = down ? scale : 1;
		double support = supportOf(filter) * fscale;
		// Room for the widest window plus rounding slack, e.g. Catmull-Rom reducing by 1.5 gives
		// support 3 and 8 taps per row.
		int maxCount = (int) Math.ceil(support) * 2 + 2;

		Weights out = new Weights();
		out.start = new int[dstSize];
		out.count = new int[dstSize];
		out.w = new int[dstSize * maxCount];
		out.maxCount = maxCount;
		double[] tmp = new double[maxCount];

		for (int i = 0; i < dstSize; i++) {
			double center = (i + 0.5) * scale;
			int lo, hi;
			double sum = 0;
			if (filter == Filter.AREA) {
				double a = i * scale, b = (i + 1) * scale;
				lo = Math.max(0, (int) Math.floor(a));
				hi = Math.min(srcSize, (int) Math.ceil(b));
				for (int x = lo; x < hi; x++) {
					double cover = Math.min(x + 1, b) - Math.max(x, a);
					tmp[x - lo] = cover;
					sum += cover;
				}
			} else {
				// The +0.5 rounds both window ends to pixel centers; near the borders the clamp
				// shortens the window and the normalization reweights the remaining taps.
				lo = Math.max(0, (int) Math.floor(center - support + 0.5));
				hi = Math.min(srcSize, (int) Math.floor(center + support + 0.5));
				for (int x = lo; x < hi; x++) {
					//distance of source pixel x's center from the sample center, in kernel units
					double t = (x + 0.5 - center) / fscale;
					double v = eval(filter, t);
					tmp[x - lo] = v;
					sum += v;
				}
			}
			int n = hi - lo;
			// An empty window still yields one full-weight tap, so every output sample reads at
			// least one source pixel.
			if (n <= 0) {
				//degenerate: fall back to a single tap on the nearest source pixel
				lo = Math.min(srcSize - 1, Math.max(0, (int)(i * scale)));
				n = 1;
				tmp[0] = 1;
				sum = 1;
			}
			out.start[i] = lo;
			out.count[i] = n;
			//normalize and quantize to Q16 with an exact-sum correction
			int base = i * maxCount;
			int acc = 0, maxTap = 0;
			for (int k = 0; k < n; k++) {
				int q = (int) Math.round((tmp[k] / sum) * FP_ONE);
				out.w[base + k] = q;
				acc += q;
				if (Math.abs(q) > Math.abs(out.w[base + maxTap])) maxTap = k;
			}
			// Put the rounding remainder on the largest tap so each row sums to exactly FP_ONE; a
			// flat color v then gives (v * 65536 + 32768) >> 16 = v again.
			out.w[base + maxTap] += FP_ONE - acc;
		}
		return out;
	}

	private static double supportOf(Filter f) {
		switch (f) {
			case AREA: return 0.5;
			case TRIANGLE: return 1;
			case CATMULL_ROM: return 2;
			case LANCZOS3: return 3;
		}
		return 2;
	}

	private static double eval(Filter f, double t) {
		t = Math.abs(t);
		switch (f) {
			case TRIANGLE: return t < 1 ? 1 - t : 0;
			case CATMULL_ROM:
				if (t < 1) return (1.5 * t - 2.5) * t * t + 1;
				if (t < 2) return ((-0.5 * t + 2.5) * t - 4) * t + 2;
				return 0;
			case LANCZOS3:
				// At t = 0 the sinc formula would be 0/0; its limit is 1.
				if (t < 1e-9) return 1;
				if (t >= 3) return 0;
				double pt = Math.PI * t;
				return Math.sin(pt) / pt * (Math.sin(pt / 3) / (pt / 3));
			default: //AREA handled by the caller
				return t < 0.5 ? 1 : 0;
		}
	}
}
