package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.UpdatePixelsDeltaPacket;

/**
 * Tracks differences between frames and sends efficient delta updates
 */
public class DirectGPUDeltaTracker {
    private final DirectGPUDisplay display;
    /**
     * RGB baseline, 3 bytes per pixel. It starts zero-filled, so the first delta contains every
     * pixel that isn't 0,0,0.
     */
    private final byte[] lastSentFrame;
    // Per-display scratch buffers reused across updates
    private final short[] changedXArr;
    private final short[] changedYArr;
    private final byte[] changedColorArr;

    private int numChanges = 0;
    
    // Maximum changed pixels to send in one delta update
    private static final int MAX_DELTA_SIZE = 50000;
    
    public DirectGPUDeltaTracker(DirectGPUDisplay display) {
        this.display = display;
        // Sized once from the display at construction. For example, 164x81 gives 13284 pixels and
        // 39852 colour bytes.
        int maxPixels = display.getPixelWidth() * display.getPixelHeight();
        int size = maxPixels * 3;
        this.lastSentFrame = new byte[size];
        // Scratch arrays sized for the worst case (every pixel changed)
        this.changedXArr = new short[maxPixels];
        this.changedYArr = new short[maxPixels];
        this.changedColorArr = new byte[size];
    }
    
    /**
     * Compare current back buffer with last sent frame
     * Send delta update if there are changes
     */
    public void sendDeltaUpdate() {
        numChanges = 0;
        byte[] currentPixels = display.getBackBuffer();
        int width = display.getPixelWidth();
        int height = display.getPixelHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major RGB offset. With width 10, pixel (3,2) starts at (2*10+3)*3 = 69.
                int idx = (y * width + x) * 3;
                if (currentPixels[idx] != lastSentFrame[idx] ||
                    currentPixels[idx + 1] != lastSentFrame[idx + 1] ||
                    currentPixels[idx + 2] != lastSentFrame[idx + 2]) {
                    changedXArr[numChanges] = (short) x;
                    changedYArr[numChanges] = (short) y;
                            changedColorArr[numChanges * 3] = currentPixels[idx];
                            changedColorArr[numChanges * 3 + 1] = currentPixels[idx + 1];
                            changedColorArr[numChanges * 3 + 2] = currentPixels[idx + 2];
                    numChanges++;
                    // The baseline is advanced while scanning, so the full-frame path below
                    // already sees it in sync.
                    lastSentFrame[idx] = currentPixels[idx];
                    lastSentFrame[idx + 1] = currentPixels[idx + 1];
                    lastSentFrame[idx + 2] = currentPixels[idx + 2];
                }
            }
        }
        if (numChanges == 0) {
            // No changes, don't send anything
            return;
        }
        // Above 50000 pixels, the delta would carry 2+2 coordinate bytes plus 3 colour bytes per
        // pixel, so a full frame is sent instead.
        if (numChanges > MAX_DELTA_SIZE) {
            // Too many changes, send full frame instead
            DirectGPUMod.log("Display " + display.id + ": Too many changes (" + numChanges + "), sending full frame");
            display.flushUpdates(true);
            // Update tracked frame
            System.arraycopy(currentPixels, 0, lastSentFrame, 0, lastSentFrame.length);
            return;
        }
        // Send delta update (copy to exact-sized arrays)
        short[] x = new short[numChanges];
        short[] y = new short[numChanges];
        byte[] colors = new byte[numChanges * 3];
        System.arraycopy(changedXArr, 0, x, 0, numChanges);
        System.arraycopy(changedYArr, 0, y, 0, numChanges);
        System.arraycopy(changedColorArr, 0, colors, 0, numChanges * 3);
        UpdatePixelsDeltaPacket packet = new UpdatePixelsDeltaPacket(display.id, x, y, colors);
        
        DirectGPUNetwork.sendToAllPlayers(packet);
    }
    
    /**
     * Force send full frame
     */
    public void forceFullUpdate() {
        byte[] currentPixels = display.getBackBuffer();
        // Sync the baseline first, so the next delta compares against exactly what this flush
        // sent.
        System.arraycopy(currentPixels, 0, lastSentFrame, 0, lastSentFrame.length);
        display.flushUpdates(true);
    }
}
