package com.mibevik.Native;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The colour pipeline of NdkCapture's editing half.
 */
final class ColorEdit {
    /**
     * Applies p to src (w*h ARGB pixels) and returns the result; src is not changed.
     * progress, when not null, goes up by one per output row: h in all. Vignetting is not applied.
     */
    static int[] apply(int[] src, int w, int h, UserColorParams p, AtomicLong progress) {
        throw new UnsupportedOperationException("written by the colour pipeline issue");
    }
}
