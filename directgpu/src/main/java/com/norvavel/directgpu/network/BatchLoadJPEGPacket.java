/*
 * Carries a batch of compressed image regions for one display from server to client, with an
 * optional clip rectangle. Encode and decode share one wire layout; handle queues the work on the
 * main thread, where each region is decoded and scaled to its size, cropped to the clip by
 * ClipBlit, and written into the client's display looked up by id. sendBatch builds the packet and
 * broadcasts it to every player.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUImageDecoder;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that loads a batch of JPEG image regions onto a single display,
 * optionally cropped to a clip rectangle
 */
public class BatchLoadJPEGPacket {
    private final int displayId;
    private final List<JPEGRegion> regions;
    /**
     * Four ints: left, top, width and height in display pixel coordinates; null disables cropping.
     */
    private int[] clip;

    /**
     * Mutates and returns this packet, so it can be chained after the constructor.
     */
    public BatchLoadJPEGPacket withClip(int[] clip) {
        this.clip = clip;
        return this;
    }

    /**
     * Represents a single JPEG image region
     */
    public static class JPEGRegion {
        public final byte[] jpegData;
        /**
         * x and y place the region on the display; w and h are the size the image is scaled to
         * before drawing.
         */
        public final int x, y, w, h;

        public JPEGRegion(byte[] jpegData, int x, int y, int w, int h) {
            this.jpegData = jpegData;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    public BatchLoadJPEGPacket(int displayId, List<JPEGRegion> regions) {
        this.displayId = displayId;
        this.regions = regions;
    }

    /**
     * Layout: display id, clip flag and the four clip ints if set, region count, then for each
     * region x, y, w, h, byte length and the bytes; decode reads in this exact order.
     */
    public static void encode(BatchLoadJPEGPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeBoolean(packet.clip != null);
        if(packet.clip != null) {
            for(int i = 0;i < 4;i++) {
                buf.writeInt(packet.clip[i]);
            }
        }
        buf.writeInt(packet.regions.size());

        for (JPEGRegion region : packet.regions) {
            buf.writeInt(region.x);
            buf.writeInt(region.y);
            buf.writeInt(region.w);
            buf.writeInt(region.h);
            buf.writeInt(region.jpegData.length);
            buf.writeBytes(region.jpegData);
        }
    }

    public static BatchLoadJPEGPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int[] clip = null;
        if(buf.readBoolean()) {
            clip = new int[] {buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()};
        }
        int regionCount = buf.readInt();
        // Each region needs at least five ints, 20 bytes, before its data, so a count that could
        // not fit is rejected before the loop: with 100 readable bytes, at most 5 regions pass.
        if (regionCount < 0 || regionCount > buf.readableBytes() / 20) {
            throw new IndexOutOfBoundsException("Invalid region count: " + regionCount);
        }

        List<JPEGRegion> regions = new ArrayList<>();
        for (int i = 0; i < regionCount; i++) {
            int x = buf.readInt();
            int y = buf.readInt();
            int w = buf.readInt();
            int h = buf.readInt();
            int dataLength = buf.readInt();
            // The length is checked against the bytes left before the array is allocated.
            if (dataLength < 0 || dataLength > buf.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid image data length: " + dataLength);
            }
            byte[] jpegData = new byte[dataLength];
            buf.readBytes(jpegData);
            regions.add(new JPEGRegion(jpegData, x, y, w, h));
        }

        return new BatchLoadJPEGPacket(displayId, regions).withClip(clip);
    }

    public static void handle(BatchLoadJPEGPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Work runs on the main thread; while the game is paused the batch is dropped, not
        // deferred.
        ctx.get().enqueueWork(() -> {
            if (DirectGPUMod.isGamePaused()) {
                DirectGPUMod.log("Game paused - discarding batch JPEG packet for display " + packet.displayId);
                return;
            }
            handleClient(packet);
        });
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(BatchLoadJPEGPacket packet) {
        try {
            if (DirectGPUMod.isGamePaused()) return;
            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            // An unknown display drops the whole batch after logging the ids that do exist.
            if (display == null) {
                DirectGPUMod.error("Display " + packet.displayId + " not found on client!");
                DirectGPUMod.error("Available display IDs: " + getAllDisplayIds());
                return;
            }

            int successCount = 0;
            for (int i = 0; i < packet.regions.size(); i++) {
                JPEGRegion region = packet.regions.get(i);

                try {
                    Map<String, Object> result = DirectGPUImageDecoder.decodeAndScaleImage(
                        region.jpegData, region.w, region.h
                    );

                    byte[] pixels = (byte[]) result.get("pixels");

                    if (pixels != null) {
                        // A null result means the region lies wholly outside the clip; it is
                        // skipped but still counted as loaded. Example: x 10, w 20 and a clip from
                        // 0 with width 25 keep columns 10 to 24, a width of 15, copied row by row
                        // at 3 bytes per pixel.
                        ClipBlit cb = ClipBlit.crop(pixels, region.w, region.h, region.x, region.y, packet.clip);
                        if(cb != null) {
                            display.setPixels(cb.pixels, cb.x, cb.y, cb.w, cb.h);
                        }
                        successCount++;
                    } else {
                        DirectGPUMod.error("Failed to decode image region " + i);
                    }
                } catch (Exception e) {
                    DirectGPUMod.error("Failed to process image region " + i + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }

            DirectGPUMod.log("Batch image load complete - " + successCount + "/" + packet.regions.size() + " regions loaded to display " + packet.displayId);

        } catch (Exception e) {
            DirectGPUMod.error("Failed to handle batch image packet: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Joins ids as "[1, 2]", dropping the trailing separator; with no displays it returns "[]".
     */
    private static String getAllDisplayIds() {
        StringBuilder sb = new StringBuilder("[");
        for (Integer id : DirectGPUClientManager.getAllDisplayIds()) {
            sb.append(id).append(", ");
        }
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 2);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Send batch JPEG load packet to all connected players
     */
    public static void sendBatch(int globalDisplayId, List<JPEGRegion> regions) {
        sendBatch(globalDisplayId, regions, null);
    }

    public static void sendBatch(int globalDisplayId, List<JPEGRegion> regions, int[] clip) {
        // An empty list logs a warning and sends nothing.
        if (regions.isEmpty()) {
            DirectGPUMod.warn("Attempted to send empty batch JPEG packet");
            return;
        }

        DirectGPUMod.log("Sending batch JPEG packet to global display ID: " + globalDisplayId + " with " + regions.size() + " regions");

        BatchLoadJPEGPacket packet = new BatchLoadJPEGPacket(globalDisplayId, regions).withClip(clip);
        DirectGPUNetwork.sendToAllPlayers(packet);

        DirectGPUMod.log("Sent batch JPEG packet with " + regions.size() + " regions");
    }
}
