package com.mibevik.Native;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The colour pipeline of NdkCapture's editing half.
 * Order: levels, brightness, contrast (one table per value), vibrance, colour balance and tone curve
 * (one table per channel), then the sharpness kernel. A stage whose parameters are neutral is skipped,
 * so the neutral record gives back the source unchanged.
 */
final class ColorEdit {
    /** Entries of the per-channel tables that follow vibrance. */
    private static final int POST = 1024;

    /**
     * Control points (x0,y0, x1,y1, ...) of the R, G and B curves of each CrossProcessType,
     * by ordinal; 0 (None) has no curve.
     */
    private static final int[][][] CURVES = {
            null,
            // Vintage1: faded, warm
            {{0, 40, 128, 140, 255, 240}, {0, 30, 128, 130, 255, 230}, {0, 50, 128, 110, 255, 200}},
            // Vintage2: faded, green-cyan
            {{0, 30, 128, 120, 255, 230}, {0, 40, 128, 138, 255, 240}, {0, 60, 128, 132, 255, 215}},
            // Vintage3: faded, magenta
            {{0, 50, 128, 145, 255, 245}, {0, 25, 128, 115, 255, 225}, {0, 55, 128, 130, 255, 220}},
            // Vivid: S curve on every channel
            {{0, 0, 64, 46, 192, 212, 255, 255}, {0, 0, 64, 46, 192, 212, 255, 255}, {0, 0, 64, 46, 192, 212, 255, 255}},
            // ColorNeg: hard red, lifted yellow-green shadows, flat blue
            {{0, 0, 64, 48, 192, 218, 255, 255}, {0, 22, 128, 142, 255, 255}, {0, 45, 128, 118, 255, 205}},
            // ToyColor: high contrast, yellow shadows
            {{0, 0, 70, 50, 190, 218, 255, 255}, {0, 10, 70, 60, 190, 220, 255, 255}, {0, 20, 128, 112, 255, 220}},
            // XProLomo: strong red and green S curves, flat lifted blue
            {{0, 0, 64, 38, 192, 222, 255, 255}, {0, 0, 64, 48, 192, 212, 255, 255}, {0, 40, 255, 200}},
            // Twilight: blue-violet
            {{0, 0, 128, 112, 255, 232}, {0, 0, 128, 106, 255, 228}, {0, 30, 128, 152, 255, 255}},
            // Green
            {{0, 0, 128, 112, 255, 242}, {0, 15, 128, 152, 255, 255}, {0, 0, 128, 108, 255, 235}},
            // Poraroid: low contrast, warm highlights, cool shadows
            {{0, 30, 128, 138, 255, 248}, {0, 25, 128, 130, 255, 238}, {0, 48, 128, 124, 255, 212}},
    };

    private ColorEdit() {
    }

    /**
     * Applies p to src (w*h ARGB pixels) and returns the result; src is not changed.
     * progress, when not null, goes up by one per output row: h in all. Vignetting is not applied.
     */
    static int[] apply(int[] src, int w, int h, UserColorParams p, AtomicLong progress) {
        float[] pre = preTable(src, w * h, p);
        int[][] post = postTable(p);
        float vib = Math.max(-1f, Math.min(1f, p.vibrance));
        boolean color = pre != null || post != null || vib != 0f;
        int sharp = (int) Math.max(0, Math.min(3, p.sharpness));
        int[] dst = new int[w * h];
        if (!color && sharp == 1) {
            System.arraycopy(src, 0, dst, 0, w * h);
            if (progress != null) {
                progress.addAndGet(h);
            }
            return dst;
        }
        if (pre == null) {
            pre = new float[256];
            for (int i = 0; i < 256; i++) {
                pre[i] = i / 255f;
            }
        }
        if (post == null) {
            post = new int[3][];
            post[0] = post[1] = post[2] = curveTable(null, 1f);
        }
        int[] col = sharp == 1 ? dst : new int[w * h];
        int done = 0;
        for (int y = 0; y < h; y++) {
            // the kernel of row y needs the coloured row y+1
            for (int last = sharp == 1 ? y : Math.min(h - 1, y + 1); done <= last; done++) {
                for (int i = done * w, end = i + w; i < end; i++) {
                    col[i] = color ? colorPixel(src[i], pre, vib, post) : src[i];
                }
            }
            if (sharp != 1) {
                kernelRow(col, dst, w, h, y, sharp == 0 ? -1f : sharp == 2 ? 0.6f : 1.5f);
            }
            if (progress != null) {
                progress.incrementAndGet();
            }
        }
        return dst;
    }

    private static int colorPixel(int c, float[] pre, float vib, int[][] post) {
        float r = pre[(c >> 16) & 0xff];
        float g = pre[(c >> 8) & 0xff];
        float b = pre[c & 0xff];
        if (vib != 0f) {
            float l = 0.299f * r + 0.587f * g + 0.114f * b;
            float f = 1f + vib;
            if (vib > 0f) {
                // vibrance: colours that are already strong gain less
                float s = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                f = 1f + vib * 1.5f * (1f - Math.min(1f, s));
            }
            r = l + (r - l) * f;
            g = l + (g - l) * f;
            b = l + (b - l) * f;
        }
        return (c & 0xff000000) | (post[0][index(r)] << 16) | (post[1][index(g)] << 8) | post[2][index(b)];
    }

    private static int index(float v) {
        return v <= 0f ? 0 : v >= 1f ? POST - 1 : (int) (v * (POST - 1) + 0.5f);
    }

    /** Levels, brightness and contrast as one table for every channel; null when all are neutral. */
    private static float[] preTable(int[] src, int n, UserColorParams p) {
        float lo = 0f, hi = 1f, mid = 1f;
        if (p.autoLevel) {
            int[] hist = new int[256];
            for (int i = 0; i < n; i++) {
                int c = src[i];
                hist[(c >> 16) & 0xff]++;
                hist[(c >> 8) & 0xff]++;
                hist[c & 0xff]++;
            }
            // clip 0.5% at each end
            long clip = 3L * n / 200;
            int a = 0, b = 255;
            for (long sum = hist[0]; a < 255 && sum <= clip; sum += hist[++a]) {
            }
            for (long sum = hist[255]; b > 0 && sum <= clip; sum += hist[--b]) {
            }
            if (a < b) {
                lo = a / 255f;
                hi = b / 255f;
            }
        } else {
            float range = Math.max(0f, Math.min(1f, p.levRange));
            lo = 0.2f * range;
            hi = 1f - lo;
            // the mid-point is where mid grey goes: > 0.5 brightens the midtones
            float m = Math.max(0.02f, Math.min(0.98f, p.levMedium));
            mid = (float) (Math.log(m) / Math.log(0.5));
        }
        float bri = Math.max(-1f, Math.min(1f, p.brightness));
        float con = Math.max(-1f, Math.min(1f, p.contrast));
        if (lo == 0f && hi == 1f && mid == 1f && bri == 0f && con == 0f) {
            return null;
        }
        float gamma = mid * (float) Math.pow(2, -bri);
        float gain = (float) Math.pow(3, con);
        float[] t = new float[256];
        for (int i = 0; i < 256; i++) {
            float v = Math.max(0f, Math.min(1f, (i / 255f - lo) / (hi - lo)));
            v = (float) Math.pow(v, gamma);
            t[i] = 0.5f + (v - 0.5f) * gain;
        }
        return t;
    }

    /** Colour balance then tone curve, one table per channel from 0..1 to 0..255; null when neutral. */
    private static int[][] postTable(UserColorParams p) {
        float[] bal = {p.colorBalanceR, p.colorBalanceG, p.colorBalanceB};
        if (p.colorBalanceEasyMode) {
            // one warm (+) to cool (-) axis
            bal = new float[]{p.colorBalanceE, 0f, -p.colorBalanceE};
        }
        int type = (int) p.toneCurvesType;
        float alpha = Math.max(0f, Math.min(1f, p.toneCurvesAlpha));
        int[][] curve = type > 0 && type < CURVES.length && alpha > 0f ? CURVES[type] : null;
        if (bal[0] == 0f && bal[1] == 0f && bal[2] == 0f && curve == null) {
            return null;
        }
        int[][] t = new int[3][];
        for (int ch = 0; ch < 3; ch++) {
            float gamma = (float) Math.pow(2, -Math.max(-1f, Math.min(1f, bal[ch])));
            t[ch] = curveTable(null, gamma);
            if (curve != null) {
                // the curve blended by alpha over the balanced value
                int[] tone = curveTable(spline(curve[ch]), gamma);
                for (int i = 0; i < POST; i++) {
                    t[ch][i] = Math.round(t[ch][i] + (tone[i] - t[ch][i]) * alpha);
                }
            }
        }
        return t;
    }

    /** Table from 0..1 (POST entries) to 0..255: the power gamma, then the tone table when not null. */
    private static int[] curveTable(float[] tone, float gamma) {
        int[] t = new int[POST];
        for (int i = 0; i < POST; i++) {
            float v = gamma == 1f ? i / (POST - 1f) : (float) Math.pow(i / (POST - 1f), gamma);
            if (tone != null) {
                float x = v * 255f;
                int k = Math.min(254, (int) x);
                v = tone[k] + (tone[k + 1] - tone[k]) * (x - k);
            }
            t[i] = Math.max(0, Math.min(255, Math.round(v * 255f)));
        }
        return t;
    }

    /** 256 values (0..1) through the control points, by a Catmull-Rom spline. */
    private static float[] spline(int[] pt) {
        int n = pt.length / 2;
        float[] t = new float[256];
        for (int s = 0; s < n - 1; s++) {
            float x1 = pt[2 * s], y1 = pt[2 * s + 1], x2 = pt[2 * s + 2], y2 = pt[2 * s + 3];
            float y0 = s > 0 ? pt[2 * s - 1] : 2 * y1 - y2;
            float y3 = s < n - 2 ? pt[2 * s + 5] : 2 * y2 - y1;
            for (int x = (int) x1; x <= x2; x++) {
                float u = (x - x1) / (x2 - x1);
                float y = 0.5f * (2 * y1 + (y2 - y0) * u + (2 * y0 - 5 * y1 + 4 * y2 - y3) * u * u
                        + (3 * y1 - y0 - 3 * y2 + y3) * u * u * u);
                t[x] = Math.max(0f, Math.min(255f, y)) / 255f;
            }
        }
        return t;
    }

    /**
     * Row y of the 3x3 kernel: amount < 0 gives the blur, otherwise the pixel plus amount times
     * its difference from the blur (unsharp mask). Edges repeat the border pixel.
     */
    private static void kernelRow(int[] in, int[] out, int w, int h, int y, float amount) {
        int ya = Math.max(0, y - 1) * w, yb = y * w, yc = Math.min(h - 1, y + 1) * w;
        for (int x = 0; x < w; x++) {
            int xa = Math.max(0, x - 1), xc = Math.min(w - 1, x + 1);
            int c = in[yb + x];
            int res = c & 0xff000000;
            for (int sh = 0; sh <= 16; sh += 8) {
                int sum = (in[ya + xa] >> sh & 0xff) + 2 * (in[ya + x] >> sh & 0xff) + (in[ya + xc] >> sh & 0xff)
                        + 2 * (in[yb + xa] >> sh & 0xff) + 4 * (c >> sh & 0xff) + 2 * (in[yb + xc] >> sh & 0xff)
                        + (in[yc + xa] >> sh & 0xff) + 2 * (in[yc + x] >> sh & 0xff) + (in[yc + xc] >> sh & 0xff);
                float blur = sum / 16f;
                float v = amount < 0f ? blur : (c >> sh & 0xff) + amount * ((c >> sh & 0xff) - blur);
                res |= Math.max(0, Math.min(255, Math.round(v))) << sh;
            }
            out[yb + x] = res;
        }
    }
}
