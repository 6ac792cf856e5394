package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientRuntime;
import com.norvavel.directgpu.DirectGPUMod;

import java.io.ByteArrayOutputStream;
import java.util.function.Supplier;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client full replacement of a display's immediate-mode draw command
 * list.
 *
 * <p>
 * Command lists between {@code MIN_COMPRESS_BYTES} and {@code MAX_RAW_BYTES}
 * are deflated (level 1) and sent compressed only when that makes them more
 * than 12.5% smaller; otherwise the raw bytes are sent behind a flag.
 * </p>
 *
 * <p>
 * The decoded {@link #commands} field always holds the decompressed payload.
 * A compressed payload that fails to inflate is logged and replaced by an
 * empty command list.
 * </p>
 */
public class DrawCommandListPacket {
	private static final int MIN_COMPRESS_BYTES = 512;
	/**
	 * Limits both which lists are compressed and which declared raw lengths decode accepts: 4 *
	 * 1024 * 1024 = 4,194,304 bytes.
	 */
	private static final int MAX_RAW_BYTES = 4 * 1024 * 1024;
	public final int displayId;
	public final byte[] commands;

	public DrawCommandListPacket(int displayId, byte[] commands) {
		this.displayId = displayId;
		this.commands = commands;
	}

	public static void encode(DrawCommandListPacket msg, FriendlyByteBuf buf) {
		buf.writeInt(msg.displayId);
		byte[] raw = msg.commands;
		// Lists under 512 bytes or over 4 MiB are never deflated.
		byte[] packed = raw.length >= MIN_COMPRESS_BYTES && raw.length <= MAX_RAW_BYTES ? deflate(raw) : null;

		// For example, 1000 raw bytes are sent compressed only if they pack below 875.
		if (packed != null && packed.length < raw.length - (raw.length >> 3)) { // more than 12.5% smaller to be worth it
			buf.writeBoolean(true);
			// The raw length goes first so decode can allocate the exact output size and check
			// that inflation produced all of it.
			buf.writeVarInt(raw.length);
			buf.writeByteArray(packed);
		} else {
			buf.writeBoolean(false);
			buf.writeByteArray(raw);
		}
	}

	public static DrawCommandListPacket decode(FriendlyByteBuf buf) {
		int id = buf.readInt();

		if (!buf.readBoolean()) {
			return new DrawCommandListPacket(id, buf.readByteArray());
		}

		int rawLen = buf.readVarInt();
		byte[] packed = buf.readByteArray();
		// A rawLen outside 1..MAX_RAW_BYTES is treated as malformed without inflating, which
		// bounds the allocation.
		byte[] raw = rawLen > 0 && rawLen <= MAX_RAW_BYTES ? inflate(packed, rawLen) : null;

		if (raw == null) {
			DirectGPUMod.warn("Dropped a malformed compressed draw command packet for display " + id);
			raw = new byte[0];
		}

		return new DrawCommandListPacket(id, raw);
	}

	public static void handle(DrawCommandListPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			DirectGPUClientRuntime.enqueueCommandStream(msg.displayId, msg.commands);
		});

		ctx.get().setPacketHandled(true);
	}

	private static byte[] deflate(byte[] raw) {
		Deflater d = new Deflater(Deflater.BEST_SPEED);

		try {
			d.setInput(raw);
			d.finish();
			// The starting capacity is a third of the input, at least 256 bytes. The stream grows
			// as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(256, raw.length / 3));
			byte[] chunk = new byte[8192];

			while (!d.finished()) {
				int n = d.deflate(chunk);
				out.write(chunk, 0, n);
			}

			return out.toByteArray();
		} finally {
			// end() frees native zlib memory on every exit path.
			d.end();
		}
	}

	private static byte[] inflate(byte[] packed, int rawLen) {
		Inflater i = new Inflater();

		try {
			i.setInput(packed);
			byte[] raw = new byte[rawLen];
			int off = 0;

			while (off < rawLen) {
				int n;

				try {
					n = i.inflate(raw, off, rawLen - off);
				} catch (DataFormatException ex) {
					return null;
				}

				// Zero output with one of these states means no further progress is possible, so
				// the loop stops instead of spinning on truncated input.
				if (n == 0 && (i.finished() || i.needsInput() || i.needsDictionary())) {
					break;
				}

				off += n;
			}

			// Output shorter than rawLen returns null, so decode logs it and substitutes an empty
			// list.
			return off == rawLen ? raw : null;
		} finally {
			i.end();
		}
	}
}
