/*
 * Plays GIFs on client displays: the server flushes queued drawing and broadcasts the bytes, and
 * each client decodes them asynchronously, then steps through frames in processQueuedFrames, which
 * must be called every client tick. The static playbacks map holds at most one Playback per
 * display id; a new GIF replaces and finishes the previous one. The decode callback writes only
 * the volatile gif and failed fields, while the tick loop sets frame position and timing. Each
 * playback sends its ImageAppliedAckPacket at most once, either when its first animated frame
 * shows or from finish if none was sent yet.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUBlockScopedManager;
import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUGIFProcessor;
import com.norvavel.directgpu.DirectGPUMod;
import com.norvavel.directgpu.render.DirectGPUDisplay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that plays a GIF in a region of a display (looping, or one frame
 * only), or stops the GIF playing on a display.
 * Server -> Client
 *
 * <p>The client decodes all frames off the client thread, then shows them
 * with their delays on client ticks; the first frame shown is acknowledged
 * with {@link ImageAppliedAckPacket}. One GIF plays per display.</p>
 */
public class LoadGIFPacket {
    /**
     * A concurrent map lets finish remove entries while processQueuedFrames is still iterating
     * over values().
     */
    private static final Map<Integer, Playback> playbacks = new ConcurrentHashMap<>();

    private final int displayId;
    private final byte[] gifData;
    private final int x, y, w, h;
    /**
     * A value of 0 or more shows that single frame once and then finishes the playback.
     */
    private final int frameIndex; // -1 = animate
    private final long ackToken;
    /**
     * Stop packets carry only the display id and this flag on the wire.
     */
    private final boolean stop;

    /** Client-side state of one display's GIF. */
    private static final class Playback {
        final LoadGIFPacket packet;
        /**
         * Volatile because the decode completion may run on another thread while the tick loop
         * reads it.
         */
        volatile DirectGPUGIFProcessor.ProcessedGIF gif;
        volatile boolean failed;
        /**
         * Set once the ack for an animation has been sent; clearAllQueues also uses it to tell
         * playing GIFs from waiting ones.
         */
        boolean started;
        int nextFrame;
        /**
         * Starts at 0, so the first frame is shown on the first tick after decoding finishes.
         */
        long nextFrameAt;

        Playback(LoadGIFPacket packet) {
            this.packet = packet;
        }
    }

    public LoadGIFPacket(int displayId, byte[] gifData, int x, int y, int w, int h, int frameIndex, long ackToken) {
        this(displayId, gifData, x, y, w, h, frameIndex, ackToken, false);
    }

    private LoadGIFPacket(int displayId, byte[] gifData, int x, int y, int w, int h, int frameIndex, long ackToken, boolean stop) {
        this.displayId = displayId;
        this.gifData = gifData;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.frameIndex = frameIndex;
        this.ackToken = ackToken;
        this.stop = stop;
    }

    public static void encode(LoadGIFPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeBoolean(packet.stop);
        // A stop packet ends after the flag; decode returns on the same flag, so both sides must
        // change together.
        if (packet.stop) return;
        buf.writeInt(packet.x);
        buf.writeInt(packet.y);
        buf.writeInt(packet.w);
        buf.writeInt(packet.h);
        buf.writeInt(packet.frameIndex);
        buf.writeLong(packet.ackToken);
        buf.writeByteArray(packet.gifData);
    }

    public static LoadGIFPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        if (buf.readBoolean()) {
            // Only displayId and stop matter for this packet; handle returns before reading
            // anything else.
            return new LoadGIFPacket(displayId, new byte[0], 0, 0, 0, 0, -1, 0L, true);
        }
        int x = buf.readInt();
        int y = buf.readInt();
        int w = buf.readInt();
        int h = buf.readInt();
        int frameIndex = buf.readInt();
        long ackToken = buf.readLong();
        byte[] gifData = buf.readByteArray();
        return new LoadGIFPacket(displayId, gifData, x, y, w, h, frameIndex, ackToken);
    }

    public static void handle(LoadGIFPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (packet.stop) {
                stopPlayback(packet.displayId);
                return;
            }
            // Nothing is acknowledged for a discarded GIF, so a server waiting on its token only
            // returns at its timeout.
            if (DirectGPUMod.isGamePaused()) {
                DirectGPUMod.log("Game paused - discarding GIF packet for display " + packet.displayId);
                return;
            }
            Playback playback = new Playback(packet);
            // The new playback is put in first, so finish's two-argument remove on the replaced
            // one cannot evict it.
            Playback replaced = playbacks.put(packet.displayId, playback);
            if (replaced != null) finish(replaced);
            // Decoded at the packet's w by h; a replaced playback's callback still fills its own
            // object, which is no longer in the map and so is never shown.
            DirectGPUGIFProcessor.processGIFAsync(packet.gifData, packet.w, packet.h).whenComplete((gif, error) -> {
                if (gif != null) {
                    playback.gif = gif;
                } else {
                    playback.failed = true;
                }
            });
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Show the next due frame of every decoded GIF (client tick)
     */
    public static void processQueuedFrames() {
        // Read once per tick so every playback compares against the same instant.
        long now = System.currentTimeMillis();
        for (Playback playback : playbacks.values()) {
            LoadGIFPacket packet = playback.packet;
            // A failed decode is logged and finished on the next tick, which sends its ack because
            // it never started.
            if (playback.failed) {
                DirectGPUMod.error("Failed to decode GIF for display " + packet.displayId);
                finish(playback);
                continue;
            }
            DirectGPUGIFProcessor.ProcessedGIF gif = playback.gif;
            // Skips GIFs still decoding and ones whose current frame delay has not run out yet.
            if (gif == null || now < playback.nextFrameAt) continue;

            DirectGPUDisplay display = DirectGPUClientManager.getDisplay(packet.displayId);
            if (display == null) {
                DirectGPUMod.error("Display " + packet.displayId + " not found on client!");
                // Dropped without finish, so no ack is sent for it.
                playbacks.remove(packet.displayId, playback);
                continue;
            }

            int index = packet.frameIndex >= 0 ? packet.frameIndex : playback.nextFrame;
            // For an animation nextFrame always wraps below frameCount, so this mainly catches a
            // fixed frame, e.g. frameIndex 5 on a 3-frame GIF.
            if (index >= gif.frameCount) {
                DirectGPUMod.error("GIF frame " + index + " out of range (" + gif.frameCount + " frames)");
                finish(playback);
                continue;
            }
            // Drawn at the decoded GIF's own size, not the packet's w and h.
            display.setPixels(gif.rgbFrames.get(index), packet.x, packet.y, gif.width, gif.height);

            // A fixed frame or a one-frame GIF is shown once; finish then acks it because started
            // is still false.
            if (packet.frameIndex >= 0 || gif.frameCount == 1) {
                finish(playback);
                continue;
            }
            if (!playback.started) {
                playback.started = true;
                DirectGPUNetwork.sendToServer(new ImageAppliedAckPacket(packet.ackToken));
            }
            // With 3 frames, showing index 2 wraps to 0; a 100 ms delay for that frame makes the
            // next one due at now plus 100.
            playback.nextFrame = (index + 1) % gif.frameCount;
            playback.nextFrameAt = now + gif.frameDelays.get(index);
        }
    }

    /** End a playback that shows nothing more, releasing its Lua call. */
    private static void finish(Playback playback) {
        // The two-argument remove only takes this exact playback out, leaving a newer GIF on the
        // same display in place.
        playbacks.remove(playback.packet.displayId, playback);
        if (!playback.started) {
            DirectGPUNetwork.sendToServer(new ImageAppliedAckPacket(playback.packet.ackToken));
        }
    }

    public static void stopPlayback(int displayId) {
        Playback playback = playbacks.remove(displayId);
        if (playback != null) finish(playback);
    }

    public static void stopAllPlayback() {
        // Clears every playback without sending any ack.
        playbacks.clear();
    }

    /**
     * Drop GIFs whose first frame has not been shown yet
     */
    public static void clearAllQueues() {
        // Playbacks still decoding or waiting for their first frame are removed without an ack;
        // started animations keep playing.
        playbacks.values().removeIf(playback -> !playback.started);
    }

    // ========== Server side ==========

    public static void sendGIF(int displayId, byte[] gifData, int x, int y, int w, int h, long ackToken) {
        sendGIF(displayId, gifData, x, y, w, h, -1, ackToken);
    }

    public static void sendGIF(int displayId, byte[] gifData, int x, int y, int w, int h, int frameIndex, long ackToken) {
        com.norvavel.directgpu.DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplayById(displayId);
        if (display != null) {
            display.flushNowBeforeImage(); // drawing queued before the GIF reaches the client first
        }
        DirectGPUNetwork.sendToAllPlayers(new LoadGIFPacket(displayId, gifData, x, y, w, h, frameIndex, ackToken));
    }

    public static void sendStopGIF(int displayId) {
        DirectGPUNetwork.sendToAllPlayers(new LoadGIFPacket(displayId, new byte[0], 0, 0, 0, 0, -1, 0L, true));
    }

    /**
     * Raw frames bypass GIF playback and go out as LoadRGBFramePacket; a null clip means the whole
     * region is drawn.
     */
    public static void sendRGBFrame(int displayId, byte[] rgb, int x, int y, int w, int h,
                                    int frameIndex, int frameCount, int delayMs) {
        sendRGBFrame(displayId, rgb, x, y, w, h, frameIndex, frameCount, delayMs, null);
    }

    public static void sendRGBFrame(int displayId, byte[] rgb, int x, int y, int w, int h,
                                    int frameIndex, int frameCount, int delayMs, int[] clip) {
        DirectGPUNetwork.sendToAllPlayers(new LoadRGBFramePacket(displayId, rgb, x, y, w, h,
                frameIndex, frameCount, delayMs, false, clip));
    }

    public static void sendDeltaFrame(int displayId, byte[] delta, int x, int y, int w, int h,
                                      int frameIndex, int frameCount, int delayMs) {
        sendDeltaFrame(displayId, delta, x, y, w, h, frameIndex, frameCount, delayMs, null);
    }

    public static void sendDeltaFrame(int displayId, byte[] delta, int x, int y, int w, int h,
                                      int frameIndex, int frameCount, int delayMs, int[] clip) {
        // The delta flag makes the client read the bytes as 7-byte changed-pixel entries instead
        // of a full frame.
        DirectGPUNetwork.sendToAllPlayers(new LoadRGBFramePacket(displayId, delta, x, y, w, h,
                frameIndex, frameCount, delayMs, true, clip));
    }
}
