package com.norvavel.directgpu;

/** Fit-to-content helpers: scale content into a block face while keeping its aspect ratio. */
public final class DirectGPUFit {
    // Inset subtracted from each block dimension when computing the face aspect
    // for square pixels.
    private static final float BLOCK_MARGIN = 0.24f;

    private DirectGPUFit() {
    }

    /** Horizontal fraction of the face covered by the content. */
    public static float fractionX(final int blocksW, final int blocksH,
                                  final int pixelW, final int pixelH,
                                  final boolean squarePixels) {
        // A non-positive size yields full coverage on both axes instead of a zero or infinite
        // aspect.
        if (blocksW <= 0 || blocksH <= 0 || pixelW <= 0 || pixelH <= 0) return 1.0f;
        final double contentAspect = (double) pixelW / pixelH;
        final double faceAspect = faceAspect(blocksW, blocksH, squarePixels);
        // At most one axis shrinks. For example, 2x1 blocks showing 100x100 pixels give a face
        // aspect of 2 and a content aspect of 1, so X is 0.5 and Y stays 1.
        if (contentAspect >= faceAspect) return 1.0f; // width-limited
        return snap((float) (contentAspect / faceAspect), squarePixels);
    }

    /** Vertical fraction of the face covered by the content. */
    public static float fractionY(final int blocksW, final int blocksH,
                                  final int pixelW, final int pixelH,
                                  final boolean squarePixels) {
        if (blocksW <= 0 || blocksH <= 0 || pixelW <= 0 || pixelH <= 0) return 1.0f;
        final double contentAspect = (double) pixelW / pixelH;
        final double faceAspect = faceAspect(blocksW, blocksH, squarePixels);
        if (contentAspect <= faceAspect) return 1.0f; // height-limited
        return snap((float) (faceAspect / contentAspect), squarePixels);
    }

    private static double faceAspect(final int blocksW, final int blocksH, final boolean squarePixels) {
        if (!squarePixels) return (double) blocksW / blocksH;

        // With square pixels the 2x1 example becomes 1.76 / 0.76 ≈ 2.32, so X drops to about 0.43.
        final double w = Math.max(1e-3, blocksW - BLOCK_MARGIN);
        final double h = Math.max(1e-3, blocksH - BLOCK_MARGIN);
        return w / h;
    }

    private static float snap(final float fraction, final boolean squarePixels) {
        // Snap near-full coverage to full; square-pixel mode uses a tighter tolerance.
        return fraction >= (squarePixels ? 0.995f : 0.985f) ? 1.0f : fraction;
    }
}
