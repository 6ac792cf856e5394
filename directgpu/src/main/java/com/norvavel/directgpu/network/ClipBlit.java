package com.norvavel.directgpu.network;

/** Crops an RGB blit region to a clip rectangle. */
final class ClipBlit {
    final byte[] pixels;
    final int x, y, w, h;
    private ClipBlit(byte[] pixels, int x, int y, int w, int h) {
        this.pixels = pixels;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** Returns null when nothing remains inside the clip; a null clip leaves the blit unchanged. */
    static ClipBlit crop(byte[] src, int srcW, int srcH, int destX, int destY, int[] clip) {
        if (clip == null) return new ClipBlit(src, destX, destY, srcW, srcH);
        int x0 = Math.max(destX, clip[0]);
        int y0 = Math.max(destY, clip[1]);
        int x1 = Math.min(destX + srcW, clip[0] + clip[2]);
        int y1 = Math.min(destY + srcH, clip[1] + clip[3]);
        if (x0 >= x1 || y0 >= y1) return null;
        int nw = x1 - x0, nh = y1 - y0;
        // Fully inside the clip: the source array is reused uncopied.
        if (nw == srcW && nh == srcH) return new ClipBlit(src, destX, destY, srcW, srcH);
        byte[] out = new byte[nw * nh * 3];
        for (int r = 0; r < nh; r++) {
            // Blit at (10,10) size 4x4, clip starting x=12: x0=12, nw=2, row r copies 6 bytes from
            // (r*4+2)*3.
            System.arraycopy(src, ((y0 - destY + r) * srcW + (x0 - destX)) * 3, out, r * nw * 3, nw * 3);
        }
        return new ClipBlit(out, x0, y0, nw, nh);
    }
}
