package com.norvavel.directgpu;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Lossless codec for {@code directgpu} frames given as row-major RGB bytes.
 *
 * <p>The pipeline:
 *
 * <ol>
 *   <li><b>Subtract-green</b> (optional): {@code R,B -= G} per pixel, mod 256.</li>
 *   <li><b>Row filtering</b>: for each scanline, pick the {@code None/Sub/Up/Paeth}
 *       result whose bytes are smallest (sum of {@code min(b, 256-b)}) and
 *       prefix the row with the filter id.</li>
 *   <li><b>Deflate</b>: raw deflate, with either bare Huffman coding or the
 *       default LZ77 strategy, chosen by a probe over the filtered bytes
 *       (the whole body if small, otherwise three sample windows).</li>
 * </ol>
 *
 * <h3>Wire format</h3>
 * A 5-byte header (format byte, width as big-endian u32) followed by the raw
 * deflate stream:
 * <ul>
 *   <li>{@link #FMT_DEFLATE} {@code 0x00} - raw row-major RGB, deflated
 *       unfiltered.</li>
 *   <li>{@link #FMT_ROWFILTER} {@code 0x01} - the same bytes run through
 *       per-row {@code Sub/Up/Paeth} filtering.</li>
 *   <li>{@link #FMT_ROWFILTER_SG} {@code 0x02} - row filtering applied
 *       <i>after</i> the subtract-green plane mix.</li>
 * </ul>
 */
public final class DirectGPUPixelCodec {
	/**
	 * These ids are stored in byte 0 of every blob. Changing them breaks decoding of existing
	 * data.
	 */
	public static final int FMT_DEFLATE    = 0x00;
	public static final int FMT_ROWFILTER  = 0x01;
	public static final int FMT_ROWFILTER_SG = 0x02;

	/** bytes: fmt, width (u32 BE) */
	private static final int HEADER = 5;

	private static final int BPP = 3;

	/**
	 * The filter id is stored as each row's prefix byte and must match the decoder's switch.
	 */
	private static final int F_NONE = 0, F_SUB = 1, F_UP = 2, F_PAETH = 3;

	/** Compression knobs - mutable statics so they can be tuned at runtime
	 *  without recompiling. The Huffman-only strategy always runs at level 1. */
	static volatile int LEVEL = 1;
	/** 0 = probe per frame, 1 = force bare Huffman, 2 = force LZ77. */
	static volatile int STRATEGY_MODE = 0;
	/** subtract-green plane mix before filtering. */
	static volatile boolean SUBTRACT_GREEN = true;
	/** Per-scanline filter candidates, bitmask indexed by filter id
	 *  (bit 0 None, bit 1 Sub, bit 2 Up, bit 3 Paeth). None is always tried. */
	static volatile int FILTER_MASK = (1 << F_NONE) | (1 << F_SUB) | (1 << F_UP);

	private static final int PROBE_WINDOW = 24 * 1024;

	/** Filter candidates used when encoding with {@code maximum}: all four. */
	static volatile int FILTER_MASK_MAX = 15;

	private static final int[] ABS;

	private static final ThreadLocal<Deflater>  DEFLATER = ThreadLocal.withInitial(() -> new Deflater(LEVEL, true));
	private static final ThreadLocal<byte[]>    SCRATCH  = ThreadLocal.withInitial(() -> new byte[0]);
	private static final ThreadLocal<byte[]>    SCRATCH2 = ThreadLocal.withInitial(() -> new byte[0]);
	private static final ThreadLocal<byte[]>    SINK     = ThreadLocal.withInitial(() -> new byte[16 * 1024]);

	static {
		ABS = new int[256];
		// Treats each byte as a signed residual's magnitude: 1 and 255 both cost 1, and 128 costs
		// 128.
		for (int i = 0; i < 256; i++) ABS[i] = Math.min(i, 256 - i);
	}

	private DirectGPUPixelCodec() {}

	/** Encode a frame of row-major RGB bytes. Pixel-exact. */
	public static byte[] encode(byte[] rgb, int width) {
		return encode(rgb, width, false);
	}

	/**
	 * @param maximum score against {@link #FILTER_MASK_MAX} instead of
	 *                {@link #FILTER_MASK}.
	 */
	public static byte[] encode(byte[] rgb, int width, boolean maximum) {
		int stride = width * BPP;
		// Bad widths, empty input or a length that is not a whole number of rows fall back to
		// plain deflate. The width is still written to the header, and the decoder ignores it for
		// this format.
		if (width <= 0 || rgb.length == 0 || rgb.length % stride != 0)
			return finish(FMT_DEFLATE, width, rgb, 0, rgb.length, LEVEL, Deflater.DEFAULT_STRATEGY);
		int h = rgb.length / stride;

		//Subtract-green: R and B become deltas against G (mod 256, so it
		//round-trips exactly); the format byte records the choice.
		boolean sg = SUBTRACT_GREEN;
		byte[] src = rgb;
		if (sg) {
			// The per-thread buffer may be longer than rgb, so only the first rgb.length bytes are
			// meaningful.
			src = ensure(SCRATCH2, rgb.length);
			for (int i = 0; i < rgb.length; i += 3) {
				int g = rgb[i + 1];
				src[i] = (byte)(rgb[i] - g);
				src[i + 1] = (byte) g;
				src[i + 2] = (byte)(rgb[i + 2] - g);
			}
		}

		int rowLen = stride + 1;
		int total = rowLen * h;
		// The filtered body lives in a per-thread buffer that decode also reuses. finish copies it
		// into a fresh array, so the result never aliases it.
		byte[] out = ensure(SCRATCH, total);

		// None is always forced on, so every row has a full baseline cost for the other filters to
		// beat.
		int mask = (maximum ? FILTER_MASK_MAX : FILTER_MASK) | (1 << F_NONE);
		for (int y = 0; y < h; y++) {
			int cur = y * stride;
			// Row 0 has no previous row, so Up and Paeth are never tried there. The decoder
			// rejects them on the first row.
			int prev = y == 0 ? -1 : cur - stride;
			int o = y * rowLen;

			int best = 0;
			long bestCost = scoreNone(src, cur, stride);
			if ((mask & (1 << F_SUB)) != 0) {
				long c = scoreSub(src, cur, stride, bestCost);
				// A strict < means ties keep the lower filter id, and a candidate that bailed out
				// early, with a partial sum at or above the limit, is never picked.
				if (c < bestCost) { bestCost = c; best = F_SUB; }
			}
			if (prev >= 0) {
				if ((mask & (1 << F_UP)) != 0) {
					long c = scoreUp(src, cur, prev, stride, bestCost);
					if (c < bestCost) { bestCost = c; best = F_UP; }
				}
				if ((mask & (1 << F_PAETH)) != 0) {
					long c = scorePaeth(src, cur, prev, stride, bestCost);
					if (c < bestCost) { bestCost = c; best = F_PAETH; }
				}
			}

			out[o] = (byte) best;
			applyFilter(best, src, cur, prev, stride, out, o + 1);
		}

		//Strategy: forced by STRATEGY_MODE, otherwise probed on the filtered bytes
		boolean huffman;
		switch (STRATEGY_MODE) {
			case 1: huffman = true; break;
			case 2: huffman = false; break;
			default: huffman = probeHuffmanWins(out, total); break;
		}
		return finish(
			sg ? FMT_ROWFILTER_SG : FMT_ROWFILTER,
			width, out, 0, total,
			huffman ? 1 : LEVEL,
			huffman ? Deflater.HUFFMAN_ONLY : Deflater.DEFAULT_STRATEGY
		);
	}

	/** Compares both strategies on the whole body if small, otherwise on three windows centred at the quartiles. */
	private static boolean probeHuffmanWins(byte[] filtered, int total) {
		// 3 * 24 KiB = 73728 bytes. Up to that size the whole body is compressed twice instead of
		// sampled.
		if (total <= 3 * PROBE_WINDOW) {
			// Ties go to Huffman.
			return sizeOf(filtered, 0, total, true) <= sizeOf(filtered, 0, total, false);
		}
		long huff = 0, lz = 0;
		for (int q = 1; q <= 3; q++) {
			// The long cast keeps total * 3 from overflowing. For example, total = 200000 and q =
			// 1 gives 50000 - 12288 = 37712, clamped so the window stays inside [0, total).
			int at = (int)((long) total * q / 4) - PROBE_WINDOW / 2;
			at = Math.max(0, Math.min(at, total - PROBE_WINDOW));
			huff += sizeOf(filtered, at, PROBE_WINDOW, true);
			lz += sizeOf(filtered, at, PROBE_WINDOW, false);
		}
		return huff <= lz;
	}

	private static int sizeOf(byte[] data, int off, int len, boolean huffman) {
		Deflater d = DEFLATER.get();
		// The Deflater is shared per thread between probes and finish, so it must be reset and
		// fully reconfigured every time.
		d.reset();
		d.setLevel(huffman ? 1 : LEVEL);
		d.setStrategy(huffman ? Deflater.HUFFMAN_ONLY : Deflater.DEFAULT_STRATEGY);
		d.setInput(data, off, len);
		d.finish();
		byte[] sink = SINK.get();
		int n = 0;
		while (!d.finished()) n += d.deflate(sink, 0, sink.length);
		return n;
	}

	//filter scoring: sum of min(b,256-b) per byte, periodically bailing out
	//once a candidate can no longer beat the best score so far
	private static long scoreNone(byte[] s, int c, int stride) {
		long sum = 0; int[] abs = ABS;
		for (int i = 0; i < stride; i++) sum += abs[s[c + i] & 0xFF];
		return sum;
	}

	private static long scoreSub(byte[] s, int c, int stride, long limit) {
		long sum = 0; int[] abs = ABS;
		// The first pixel has no left neighbour, so its bytes are scored as-is.
		for (int i = 0; i < BPP; i++) sum += abs[s[c + i] & 0xFF];
		for (int i = BPP; i < stride; i++) {
			sum += abs[(s[c + i] - s[c + i - BPP]) & 0xFF];
			// The limit is checked only every 256 bytes. The returned sum may be partial, but it
			// is already at or above the limit.
			if ((i & 0xFF) == 0xFF && sum >= limit) return sum;
		}
		return sum;
	}

	private static long scoreUp(byte[] s, int c, int p, int stride, long limit) {
		long sum = 0; int[] abs = ABS;
		for (int i = 0; i < stride; i++) {
			sum += abs[(s[c + i] - s[p + i]) & 0xFF];
			if ((i & 0xFF) == 0xFF && sum >= limit) return sum;
		}
		return sum;
	}

	private static long scorePaeth(byte[] s, int c, int p, int stride, long limit) {
		long sum = 0; int[] abs = ABS;
		for (int i = 0; i < BPP; i++) sum += abs[(s[c + i] - s[p + i]) & 0xFF];
		// a is the left pixel and c the upper-left. Starting them at the current and upper first
		// pixel makes later steps line up. The first pixel is scored as an Up residual.
		int a0 = s[c] & 0xFF, a1 = s[c + 1] & 0xFF, a2 = s[c + 2] & 0xFF,
			c0 = s[p] & 0xFF, c1 = s[p + 1] & 0xFF, c2 = s[p + 2] & 0xFF;
		for (int i = BPP, px = 1; i < stride; i += BPP, px++) {
			int b0 = s[p + i] & 0xFF, b1 = s[p + i + 1] & 0xFF, b2 = s[p + i + 2] & 0xFF;
			int v0 = s[c + i] & 0xFF, v1 = s[c + i + 1] & 0xFF, v2 = s[c + i + 2] & 0xFF;
			sum += abs[(v0 - paeth(a0, b0, c0)) & 0xFF]
				+  abs[(v1 - paeth(a1, b1, c1)) & 0xFF]
				+  abs[(v2 - paeth(a2, b2, c2)) & 0xFF];
			a0 = v0; a1 = v1; a2 = v2; c0 = b0; c1 = b1; c2 = b2;
			// Checked every 64 pixels, which is 192 bytes.
			if ((px & 0x3F) == 0 && sum >= limit) return sum;
		}
		return sum;
	}

	private static void applyFilter(int f, byte[] s, int c, int p, int stride, byte[] out, int o) {
		switch (f) {
			case F_NONE -> System.arraycopy(s, c, out, o, stride);
			case F_SUB -> {
				for (int i = 0; i < BPP; i++) out[o + i] = s[c + i];
				for (int i = BPP; i < stride; i++) out[o + i] = (byte)(s[c + i] - s[c + i - BPP]);
			}
			case F_UP -> {
				for (int i = 0; i < stride; i++) out[o + i] = (byte)(s[c + i] - s[p + i]);
			}
			default -> {
				for (int i = 0; i < BPP; i++) out[o + i] = (byte)(s[c + i] - s[p + i]);
				int a0 = s[c] & 0xFF, a1 = s[c + 1] & 0xFF, a2 = s[c + 2] & 0xFF,
					c0 = s[p] & 0xFF, c1 = s[p + 1] & 0xFF, c2 = s[p + 2] & 0xFF;
				for (int i = BPP; i < stride; i += BPP) {
					int b0 = s[p + i] & 0xFF, b1 = s[p + i + 1] & 0xFF, b2 = s[p + i + 2] & 0xFF;
					int v0 = s[c + i] & 0xFF, v1 = s[c + i + 1] & 0xFF, v2 = s[c + i + 2] & 0xFF;
					out[o + i]     = (byte)(v0 - paeth(a0, b0, c0));
					out[o + i + 1] = (byte)(v1 - paeth(a1, b1, c1));
					out[o + i + 2] = (byte)(v2 - paeth(a2, b2, c2));
					a0 = v0; a1 = v1; a2 = v2; c0 = b0; c1 = b1; c2 = b2;
				}
			}
		}
	}

	private static int paeth(int a, int b, int c) {
		int p = a + b - c;
		int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
		// The tie order a, then b, then c must match in encoder and decoder, or rows will not
		// round-trip.
		return pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
	}

	/** Decode back to row-major RGB bytes of {@code expectedSize} bytes. */
	public static byte[] decode(byte[] blob, int expectedSize) {
		if (blob == null || blob.length < HEADER) throw new IllegalArgumentException("blob too short");
		int fmt = blob[0] & 0xFF;
		int width = ((blob[1] & 0xFF) << 24) | ((blob[2] & 0xFF) << 16) | ((blob[3] & 0xFF) << 8) | (blob[4] & 0xFF);

		if (fmt == FMT_DEFLATE) return inflate(blob, HEADER, blob.length - HEADER, new byte[expectedSize], expectedSize);
		if (fmt != FMT_ROWFILTER && fmt != FMT_ROWFILTER_SG) throw new IllegalArgumentException("unknown fmt " + fmt);

		int stride = width * BPP;
		// Checking stride <= 0 also catches a width whose stride overflows int.
		if (width <= 0 || stride <= 0 || expectedSize % stride != 0) throw new IllegalArgumentException("bad width " + width);
		int h = expectedSize / stride;
		int rowLen = stride + 1;
		int total = rowLen * h;
		byte[] filtered = ensure(SCRATCH, total);
		inflate(blob, HEADER, blob.length - HEADER, filtered, total);

		byte[] out = new byte[expectedSize];
		for (int y = 0; y < h; y++) {
			int o = y * rowLen;
			int f = filtered[o] & 0xFF;
			int c = y * stride;
			int p = c - stride;
			int s = o + 1;
			switch (f) {
				case F_NONE -> System.arraycopy(filtered, s, out, c, stride);
				case F_SUB -> {
					for (int i = 0; i < BPP; i++) out[c + i] = filtered[s + i];
					// Running left values are kept mod 256 so additions wrap exactly as the
					// encoder's subtractions did.
					int v0 = out[c] & 0xFF, v1 = out[c + 1] & 0xFF, v2 = out[c + 2] & 0xFF;
					for (int i = BPP; i < stride; i += BPP) {
						v0 = (v0 + (filtered[s + i] & 0xFF)) & 0xFF;
						v1 = (v1 + (filtered[s + i + 1] & 0xFF)) & 0xFF;
						v2 = (v2 + (filtered[s + i + 2] & 0xFF)) & 0xFF;
						out[c + i] = (byte) v0; out[c + i + 1] = (byte) v1; out[c + i + 2] = (byte) v2;
					}
				}
				case F_UP -> {
					if (y == 0) throw new IllegalArgumentException("Up filter on first row");
					for (int i = 0; i < stride; i++) out[c + i] = (byte)(filtered[s + i] + out[p + i]);
				}
				case F_PAETH -> {
					if (y == 0) throw new IllegalArgumentException("Paeth filter on first row");
					for (int i = 0; i < BPP; i++) out[c + i] = (byte)(filtered[s + i] + out[p + i]);
					int a0 = out[c] & 0xFF, a1 = out[c + 1] & 0xFF, a2 = out[c + 2] & 0xFF,
						c0 = out[p] & 0xFF, c1 = out[p + 1] & 0xFF, c2 = out[p + 2] & 0xFF;
					for (int i = BPP; i < stride; i += BPP) {
						int b0 = out[p + i] & 0xFF, b1 = out[p + i + 1] & 0xFF, b2 = out[p + i + 2] & 0xFF;
						a0 = (filtered[s + i] + paeth(a0, b0, c0)) & 0xFF;
						a1 = (filtered[s + i + 1] + paeth(a1, b1, c1)) & 0xFF;
						a2 = (filtered[s + i + 2] + paeth(a2, b2, c2)) & 0xFF;
						out[c + i] = (byte) a0; out[c + i + 1] = (byte) a1; out[c + i + 2] = (byte) a2;
						// The current column's upper pixel becomes the next step's upper-left.
						c0 = b0; c1 = b1; c2 = b2;
					}
				}
				default -> throw new IllegalArgumentException("bad row filter " + f);
			}
		}
		//undo the channel mix (G2 = G; R2 = R - G; B2 = B - G, mod 256)
		if (fmt == FMT_ROWFILTER_SG) {
			for (int i = 0; i < out.length; i += 3) {
				byte g = out[i + 1];
				out[i] += g;
				out[i + 2] = (byte)(out[i + 2] + g);
			}
		}
		return out;
	}

	private static byte[] finish(int fmt, int width, byte[] data, int off, int len, int level, int strategy) {
		Deflater d = DEFLATER.get();
		d.reset();
		d.setLevel(level);
		d.setStrategy(strategy);
		d.setInput(data, off, len);
		d.finish();
		// This is an initial capacity guess. The buffer grows when full and is trimmed to the
		// written length at the end.
		byte[] out = new byte[HEADER + Math.max(1024, len / 2)];
		int n = HEADER;
		while (!d.finished()) {
			if (n == out.length) out = Arrays.copyOf(out, out.length + Math.max(8192, out.length / 2));
			n += d.deflate(out, n, out.length - n);
		}
		out[0] = (byte) fmt;
		out[1] = (byte)(width >>> 24);
		out[2] = (byte)(width >>> 16);
		out[3] = (byte)(width >>> 8);
		out[4] = (byte) width;
		return n == out.length ? out : Arrays.copyOf(out, n);
	}

	private static byte[] inflate(byte[] blob, int off, int len, byte[] dst, int want) {
		// A fresh Inflater is used per call and ended in finally so its native memory is released
		// even on error.
		Inflater inf = new Inflater(true);
		try {
			inf.setInput(blob, off, len);
			int total = 0;
			while (total < want) {
				int n = inf.inflate(dst, total, want - total);
				total += n;
				// Stops when inflate can make no more progress, so a short stream ends the loop
				// and fails the size check instead of spinning.
				if (n == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) break;
			}
			if (total != want) throw new IllegalArgumentException("inflated " + total + " of " + want);
			return dst;
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("corrupt deflate stream", e);
		} finally {
			inf.end();
		}
	}

	private static byte[] ensure(ThreadLocal<byte[]> tl, int size) {
		byte[] b = tl.get();
		if (b.length < size) {
			b = new byte[size];
			tl.set(b);
		}
		return b;
	}
}
