/*
 * Applies pre-decoded frames directly on the client thread, with no queue or ack. A full frame is
 * cropped to the optional clip rectangle by ClipBlit and written with setPixels; a delta frame is
 * unpacked into display coordinates and colours and passed to applyDeltaPixels. encode and decode
 * must keep the same field order, with the clip sent as a flag followed by four ints.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet carrying one already-decoded animation frame for a display region,
 * either as full RGB or as a delta of changed pixels
 * ([pixelIndex (4 bytes, big-endian), R, G, B] per pixel), optionally cropped
 * to a clip rectangle
 * Server -> Client
 */
public class LoadRGBFramePacket {
    private final int displayId;
    private final byte[] data;
    private final int x, y, w, h;
    private final int frameIndex, frameCount, delayMs;
    private final boolean delta;
    /**
     * Clip as {x, y, width, height} in display coordinates, applied half-open: x from clip[0] up
     * to clip[0] + clip[2], exclusive.
     */
    private final int[] clip;

    public LoadRGBFramePacket(int displayId, byte[] data, int x, int y, int w, int h,
                              int frameIndex, int frameCount, int delayMs, boolean delta, int[] clip) {
        this.displayId = displayId;
        this.data = data;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.frameIndex = frameIndex;
        this.frameCount = frameCount;
        this.delayMs = delayMs;
        this.delta = delta;
        this.clip = clip;
    }

    public static void encode(LoadRGBFramePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.x);
        buf.writeInt(packet.y);
        buf.writeInt(packet.w);
        buf.writeInt(packet.h);
        buf.writeInt(packet.frameIndex);
        buf.writeInt(packet.frameCount);
        buf.writeInt(packet.delayMs);
        buf.writeBoolean(packet.delta);
        buf.writeBoolean(packet.clip != null);
        if (packet.clip != null) {
            // Exactly four ints are written, so a non-null clip needs at least four entries.
            for (int i = 0; i < 4; i++) {
                buf.writeInt(packet.clip[i]);
            }
        }
        buf.writeByteArray(packet.data);
    }

    public static LoadRGBFramePacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int x = buf.readInt();
        int y = buf.readInt();
        int w = buf.readInt();
        int h = buf.readInt();
        int frameIndex = buf.readInt();
        int frameCount = buf.readInt();
        int delayMs = buf.readInt();
        boolean delta = buf.readBoolean();
        int[] clip = null;
        if (buf.readBoolean()) {
            clip = new int[] {buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()};
        }
        byte[] data = buf.readByteArray();
        return new LoadRGBFramePacket(displayId, data, x, y, w, h, frameIndex, frameCount, delayMs, delta, clip);
    }

    public static void handle(LoadRGBFramePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            if (display == null) {
                DirectGPUMod.warn("Display " + packet.displayId + " not found on client");
                return;
            }
            if (packet.delta) {
                applyDelta(display, packet);
            } else {
                ClipBlit cb = ClipBlit.crop(packet.data, packet.w, packet.h, packet.x, packet.y, packet.clip);
                // When crop returns null, nothing is drawn for this frame.
                if (cb != null) {
                    display.setPixels(cb.pixels, cb.x, cb.y, cb.w, cb.h);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void applyDelta(DirectGPUDisplay display, LoadRGBFramePacket packet) {
        // Each entry is 7 bytes, so trailing partial bytes are dropped: 15 bytes give 2 entries
        // and ignore the last byte.
        int entries = packet.data.length / 7;
        short[] xs = new short[entries];
        short[] ys = new short[entries];
        byte[] colors = new byte[entries * 3];
        int count = 0;
        for (int i = 0; i < entries; i++) {
            int off = i * 7;
            // The pixel index is read big-endian from the first four bytes of the entry.
            int index = ((packet.data[off] & 0xFF) << 24) | ((packet.data[off + 1] & 0xFF) << 16)
                    | ((packet.data[off + 2] & 0xFF) << 8) | (packet.data[off + 3] & 0xFF);
            // The index counts row by row across the region width: with w 10, x 5, y 2, index 23
            // maps to px 8, py 4.
            int px = packet.x + index % packet.w;
            int py = packet.y + index / packet.w;
            // Pixels outside the clip are skipped, so count can end up below entries.
            if (packet.clip != null && (px < packet.clip[0] || py < packet.clip[1]
                    || px >= packet.clip[0] + packet.clip[2] || py >= packet.clip[1] + packet.clip[3])) {
                continue;
            }
            // Coordinates are stored as shorts for applyDeltaPixels.
            xs[count] = (short) px;
            ys[count] = (short) py;
            System.arraycopy(packet.data, off + 4, colors, count * 3, 3);
            count++;
        }
        // Arrays are trimmed to count so clipped-out slots are not passed on.
        display.applyDeltaPixels(Arrays.copyOf(xs, count), Arrays.copyOf(ys, count), Arrays.copyOf(colors, count * 3));
    }
}
