package com.norvavel.directgpu;

import java.util.Arrays;

/**
 * One immediate-mode render surface: a top-down framebuffer with a per-tile depth
 * pyramid (for occlusion culling), row extents + a dirty bounding box (so only drawn
 * pixels are cleared), per-tile dirty tracking (so the pyramid refreshes only touched
 * tiles), and its own shading state and vertex scratch.
 */
final class DirectGPU3DTarget {
    static final int TILE = 16;
    static final float INF = Float.POSITIVE_INFINITY;
    private static final double EPS = 1e-9;

    final int w, h;
    final byte[] color; // w*h*3 RGB888
    final float[] depth; // w*h
    final int[] rowMin, rowMax; // per-row filled x extent

    /**
     * Inclusive dirty box of drawn pixels; MAX_VALUE/-1 is the empty box, so the first write
     * always replaces both corners.
     */
    int bx0 = Integer.MAX_VALUE, by0 = Integer.MAX_VALUE, bx1 = -1, by1 = -1;
    boolean hasPixels; // this frame drew pixels since the last reset
    boolean valid;
    long hash;

    // Hierarchical depth: tileMax = farthest filled pixel per 16x16 tile, +INF while any
    // pixel is unfilled (un-cullable).
    final int tw, th;
    final float[] tileMax;
    private final int[] tileStamp; // dedupe map for the dirty worklist
    private final int[] dirtyList; // tiles touched since the last refreshTiles()
    private int dirtyCount;
    private int stamp = 1;

    // Per-surface vertex scratch (transform results + visibility stamps).
    int[] vStamp = new int[0];
    double[] vx = new double[0], vy = new double[0], vz = new double[0], vw = new double[0];
    int vCounter = 0;

    // Shading state.
    boolean solid = true;
    byte cr, cg, cb;
    byte[] texPix;          // texel triplets, rows addressed by (1 - v), columns by u
    int texW, texH;
    double lr = 1, lg = 1, lb = 1;

    DirectGPU3DTarget(int w, int h) {
        this.w = w;
        this.h = h;
        this.color = new byte[w * h * 3];
        this.depth = new float[w * h];
        Arrays.fill(depth, INF);
        this.rowMin = new int[h];
        this.rowMax = new int[h];
        Arrays.fill(rowMin, Integer.MAX_VALUE);
        Arrays.fill(rowMax, -1);
        // Ceiling division, so a partial edge tile still gets a slot: w=100 gives (100+15)/16 = 7
        // tiles, the last one 4 pixels wide.
        this.tw = (w + TILE - 1) / TILE;
        this.th = (h + TILE - 1) / TILE;
        this.tileMax = new float[tw * th];
        Arrays.fill(tileMax, INF);
        this.tileStamp = new int[tw * th];
        this.dirtyList = new int[tw * th];
    }

    void ensureVertexScratch(int n) {
        if (vStamp.length >= n) return;
        // Capacity at least doubles, so a slowly growing n does not reallocate on every call; old
        // contents are not copied.
        int cap = Math.max(n, vStamp.length * 2);
        vStamp = new int[cap];
        vx = new double[cap];
        vy = new double[cap];
        vz = new double[cap];
        vw = new double[cap];
        // The fresh stamp array is all zero, so the counter restarts with it.
        vCounter = 0;
    }

    /** Clears only the depth rows this frame drew, restricted to the dirty box. */
    void reset() {
        if (hasPixels) {
            // Only rows inside the dirty box can hold drawn depth. When nothing was drawn, by0 is
            // MAX_VALUE and the loop does not run. Colour bytes are never cleared here.
            for (int y = by0; y <= by1; y++) {
                int a = rowMin[y], b = rowMax[y];
                if (a <= b) {
                    Arrays.fill(depth, y * w + a, y * w + b + 1, INF);
                    rowMin[y] = Integer.MAX_VALUE;
                    rowMax[y] = -1;
                }
            }
        }
        hasPixels = false;
        bx0 = Integer.MAX_VALUE;
        by0 = Integer.MAX_VALUE;
        bx1 = -1;
        by1 = -1;
        // Depth is back to +INF everywhere, so every tile is unfilled and un-cullable again.
        Arrays.fill(tileMax, INF); // everything empty again; refreshTiles only visits dirty ones
        dirtyCount = 0;
        // Bumping the stamp makes every tileStamp entry stale, which restarts dedupe without
        // clearing the array.
        stamp++;
        valid = false;
    }

    /**
     * Records every tile overlapping the inclusive pixel box as dirty for the hi-Z
     * pyramid, deduplicated by tagging each tile with the current stamp on first touch.
     * Only dirty tiles are recomputed by {@link #refreshTiles}.
     */
    private void markDirty(int minX, int minY, int maxX, int maxY) {
        // The box must lie within 0..w-1 and 0..h-1. Because each tile enters dirtyList at most
        // once per stamp, tw*th entries always suffice.
        int tx0 = minX / TILE, tx1 = maxX / TILE, ty0 = minY / TILE, ty1 = maxY / TILE;
        for (int ty = ty0; ty <= ty1; ty++) {
            int base = ty * tw;
            for (int tx = tx0; tx <= tx1; tx++) {
                int t = base + tx;
                if (tileStamp[t] != stamp) {
                    tileStamp[t] = stamp;
                    dirtyList[dirtyCount++] = t;
                }
            }
        }
    }

    /** True if any tile drew since the last {@link #refreshTiles} (the pyramid is stale). */
    boolean hasDirtyTiles() {
        return dirtyCount > 0;
    }

    /**
     * Recomputes the hi-Z for the dirty tiles only: a tile's bound is its farthest pixel, or
     * +INF while any pixel is unfilled so it never culls.
     */
    void refreshTiles() {
        // The tile id is decoded as ty*tw + tx, the same layout markDirty uses.
        for (int i = 0; i < dirtyCount; i++) {
            int t = dirtyList[i];
            int tx = t % tw, ty = t / tw;
            int x0 = tx * TILE, y0 = ty * TILE;
            // Exclusive ends clamped to the surface, so edge tiles scan only their real pixels.
            int x1 = Math.min(w, x0 + TILE), y1 = Math.min(h, y0 + TILE);
            // Starting at 0 means a tile's bound is never below 0.
            float m = 0f;
            boolean full = true;
            for (int y = y0; y < y1 && full; y++) {
                int row = y * w;
                for (int x = x0; x < x1; x++) {
                    float d = depth[row + x];
                    if (d == INF) {
                        full = false;
                        break;
                    }
                    if (d > m) m = d;
                }
            }
            // A single +INF pixel ends the scan early and leaves the tile un-cullable.
            tileMax[t] = full ? m : INF;
        }
        dirtyCount = 0;
        // Tiles refreshed here can be marked dirty again by later draws.
        stamp++;
    }

    /**
     * Hi-Z test: true if the whole screen box lies inside tiles whose farthest filled pixel
     * is nearer than {@code zMin}, with a small bias so coplanar z-fighting stays with the
     * rasterizer's strict-less test.
     */
    boolean isOccluded(int px0, int py0, int px1, int py1, double zMin) {
        // A box entirely off-screen is reported as not occluded, so it is still drawn.
        if (px1 < 0 || py1 < 0 || px0 >= w || py0 >= h) return false;
        px0 = Math.max(px0, 0);
        py0 = Math.max(py0, 0);
        px1 = Math.min(px1, w - 1);
        py1 = Math.min(py1, h - 1);
        if (px0 > px1 || py0 > py1) return false;
        // The bias makes the test stricter. With zMin=0.5, every tile must be nearer than about
        // 0.4999.
        float zm = (float) (zMin - 1e-4);
        int tx0 = px0 / TILE, tx1 = px1 / TILE, ty0 = py0 / TILE, ty1 = py1 / TILE;
        for (int ty = ty0; ty <= ty1; ty++) {
            int base = ty * tw;
            for (int tx = tx0; tx <= tx1; tx++) {
                // The negated form also treats NaN as not occluded. +INF tiles never pass, so a
                // box touching any unfilled tile is drawn.
                if (!(tileMax[base + tx] < zm)) return false;
            }
        }
        return true;
    }

    /**
     * Rasterizes one triangle into this surface. Vertex fields are in raster space
     * (x,y in pixels; z depth; u,v optional); shading state is read from the surface's own
     * {@link #solid}/{@code cr,cg,cb}/{@code tex*}/{@code l*} fields. Returns the number of
     * pixels it wrote.
     */
    int fillTriangle(double ax, double ay, double az, double au, double av, double bx, double by, double bz, double bu, double bv, double cx, double cy, double cz, double cu, double cv, double area) {
        // Only the magnitude divides the weights; the sign of area gives the winding (see sgn).
        double absArea = Math.abs(area);
        // The negated comparison also rejects NaN, which fails every comparison.
        if (!(absArea >= 1e-6)) return 0; // degenerate or NaN
        // Testing the sum catches any infinite or NaN coordinate, and also finite coordinates
        // whose sum overflows.
        if (Double.isInfinite(ax + ay + bx + by + cx + cy) || Double.isNaN(ax + ay + bx + by + cx + cy)) return 0;

        // Pixels are sampled at integer coordinates. Ceil of the min and floor of the max keep
        // only sample points inside the clamped box, e.g. y from 2.3 to 7.9 covers rows 3..7.
        int y0 = (int) Math.max(0, Math.ceil(Math.min(Math.min(ay, by), cy)));
        int y1 = (int) Math.min(h - 1, Math.floor(Math.max(Math.max(ay, by), cy)));
        double xs = Math.max(0, Math.ceil(Math.min(Math.min(ax, bx), cx)));
        double xe = Math.min(w - 1, Math.floor(Math.max(Math.max(ax, bx), cx)));
        if (y0 > y1 || xs > xe) return 0;

        // Flipping all edges by the winding sign lets one >= 0 test serve both clockwise and
        // counter-clockwise triangles.
        double sgn = area > 0 ? 1 : -1; // inside when sgn * edge >= 0 everywhere
        // Each edge value times invA is the barycentric weight of the opposite vertex. This holds
        // only when |area| equals edge 0 evaluated at vertex a, i.e. twice the triangle's area.
        double invA = 1.0 / absArea;

        // Inside half planes: edge_i(x,y) = a_i*x + b_i*y + k_i (>= 0 inside).
        double a0 = sgn * (cy - by), b0 = sgn * -(cx - bx), k0 = -(a0 * bx + b0 * by);
        double a1 = sgn * (ay - cy), b1 = sgn * -(ax - cx), k1 = -(a1 * cx + b1 * cy);
        double a2 = sgn * (by - ay), b2 = sgn * -(bx - ax), k2 = -(a2 * ax + b2 * ay);

        // Depth and texture coordinates are affine in x, so one step per pixel replaces
        // re-evaluating the weights.
        double dzdx = (a0 * az + a1 * bz + a2 * cz) * invA;
        boolean tex = !solid && texPix != null;
        double dudx = 0, dvdx = 0;
        if (tex) {
            dudx = (a0 * au + a1 * bu + a2 * cu) * invA;
            dvdx = (a0 * av + a1 * bv + a2 * cv) * invA;
        }

        // Fetch once per triangle for the scanline loops.
        byte[] color = this.color;
        float[] depth = this.depth;
        int[] rowMin = this.rowMin;
        int[] rowMax = this.rowMax;
        int pixels = 0;
        int wx0 = Integer.MAX_VALUE, wy0 = Integer.MAX_VALUE, wx1 = -1, wy1 = -1;

        for (int y = y0; y <= y1; y++) {
            double c0 = b0 * y + k0, c1 = b1 * y + k1, c2 = b2 * y + k2;
            double lo = xs, hi = xe;
            boolean empty = false;
            // Each edge is solved for the x range where edge >= -EPS. A positive slope raises lo,
            // a negative one lowers hi. A zero slope is constant along the row, so the row is
            // either all in or all out. EPS keeps samples lying exactly on a shared edge inside
            // both triangles.
            if (a0 > 0) lo = Math.max(lo, (-c0 - EPS) / a0);
            else if (a0 < 0) hi = Math.min(hi, (c0 + EPS) / -a0);
            else if (c0 < -EPS) empty = true;
            if (a1 > 0) lo = Math.max(lo, (-c1 - EPS) / a1);
            else if (a1 < 0) hi = Math.min(hi, (c1 + EPS) / -a1);
            else if (c1 < -EPS) empty = true;
            if (a2 > 0) lo = Math.max(lo, (-c2 - EPS) / a2);
            else if (a2 < 0) hi = Math.min(hi, (c2 + EPS) / -a2);
            else if (c2 < -EPS) empty = true;
            // Out-of-box or NaN bounds skip the row before any pixel is touched.
            if (empty || lo > hi) continue;
            int sx0 = (int) Math.ceil(lo);
            int sx1 = (int) Math.floor(hi);
            if (sx0 > sx1) continue;

            // Values are evaluated exactly at the first covered pixel, then advanced by the per-x
            // steps.
            double e0 = a0 * sx0 + c0;
            double e1 = a1 * sx0 + c1;
            double e2 = a2 * sx0 + c2;
            double z = (e0 * az + e1 * bz + e2 * cz) * invA;
            int idx = y * w + sx0;
            int mn = -1, mx = -1;

            if (!tex) {
                byte cr = this.cr, cg = this.cg, cb = this.cb;
                for (int x = sx0; x <= sx1; x++, idx++, z += dzdx) {
                    // Strict less-than: on equal depth the pixel drawn first is kept.
                    if (z < depth[idx]) {
                        // Stored as float while interpolation runs in double.
                        depth[idx] = (float) z;
                        int p = idx * 3;
                        color[p] = cr;
                        color[p + 1] = cg;
                        color[p + 2] = cb;
                        if (mn < 0) mn = x;
                        mx = x;
                        pixels++;
                    }
                }
            } else {
                double u = (e0 * au + e1 * bu + e2 * cu) * invA;
                double v = (e0 * av + e1 * bv + e2 * cv) * invA;
                byte[] tp = this.texPix;
                int twd = texW, twMax = texW - 1, thMax = texH - 1;
                double lr = this.lr, lg = this.lg, lb = this.lb;
                for (int x = sx0; x <= sx1; x++, idx++, z += dzdx, u += dudx, v += dvdx) {
                    if (z < depth[idx]) {
                        depth[idx] = (float) z;
                        double uu = u < 0 ? 0 : (u > 1 ? 1 : u);
                        double vv = v < 0 ? 0 : (v > 1 ? 1 : v);
                        // u and v are clamped to 0..1. Rows come from 1-v, so v=1 is texel row 0.
                        // The min() stops u or v at the edge from indexing one past the end. With
                        // texW=texH=4, u=1, v=0: row min(4,3)=3, column min(4,3)=3, so
                        // ti=(3*4+3)*3=45.
                        int ti = (Math.min((int) ((1 - vv) * texH), thMax) * twd + Math.min((int) (uu * twd), twMax)) * 3;
                        int p = idx * 3;
                        color[p] = (byte) ((tp[ti] & 0xFF) * lr);
                        color[p + 1] = (byte) ((tp[ti + 1] & 0xFF) * lg);
                        color[p + 2] = (byte) ((tp[ti + 2] & 0xFF) * lb);
                        if (mn < 0) mn = x;
                        mx = x;
                        pixels++;
                    }
                }
            }

            // Row extents only ever widen within a frame; reset() relies on them to clear exactly
            // the written depth.
            if (mn >= 0) {
                if (mn < rowMin[y]) rowMin[y] = mn;
                if (mx > rowMax[y]) rowMax[y] = mx;
                if (mn < wx0) wx0 = mn;
                if (mx > wx1) wx1 = mx;
                if (y < wy0) wy0 = y;
                wy1 = y;
            }
        }

        if (wx1 >= 0) {
            hasPixels = true;
            if (wx0 < bx0) bx0 = wx0;
            if (wy0 < by0) by0 = wy0;
            if (wx1 > bx1) bx1 = wx1;
            if (wy1 > by1) by1 = wy1;
            // Only the box of pixels actually written is marked, not the triangle's bounds, so
            // rejected pixels leave tiles untouched.
            markDirty(wx0, wy0, wx1, wy1); // only this surface's pyramid goes stale
        }
        return pixels;
    }
}
