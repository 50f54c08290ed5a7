/*
 * Exercises ColorEdit.apply on small ARGB arrays, one stage of UserColorParams at a time. Each
 * test starts from default parameters, sets only the fields under test and reads single channels
 * back through ch, so a failure points at one stage. Most checks test the direction and rough size
 * of a change rather than exact values. Exact values are checked only where a stage maps known
 * endpoints, as the tone curve and autoLevel do.
 */
package com.mibevik.Native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ColorEditTest {
    /**
     * Packs 8-bit channels into an opaque ARGB int; rgb(200, 120, 40) is 0xffc87828.
     */
    private static int rgb(int r, int g, int b) {
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /**
     * Reads one channel: shift 16 is red, 8 is green and 0 is blue, so ch(0xffc87828, 16) is 200.
     * Shift binds tighter than the mask, so no brackets are needed.
     */
    private static int ch(int c, int shift) {
        return c >> shift & 0xff;
    }

    /**
     * Runs apply on a 1 x 1 image with no progress counter, for tests that look at a single pixel.
     */
    private static int[] one(int c, UserColorParams p) {
        return ColorEdit.apply(new int[]{c}, 1, 1, p, null);
    }

    @Test
    public void neutralGivesBackSourceAndCountsRows() {
        int[] src = new int[40 * 30];
        Random rnd = new Random(1);
        for (int i = 0; i < src.length; i++) {
            src[i] = rnd.nextInt();
        }
        int[] copy = src.clone();
        AtomicLong progress = new AtomicLong();
        int[] out = ColorEdit.apply(src, 40, 30, new UserColorParams(), progress);
        // Default parameters must return the same pixels, and the next assert checks that apply
        // wrote nothing into src.
        assertArrayEquals(copy, out);
        assertArrayEquals(copy, src);
        // The counter ends at the height, 30, not at the pixel count of 1200.
        assertEquals(30, progress.get());
        // a stage that runs still counts one per row, with the kernel too
        UserColorParams p = new UserColorParams();
        p.brightness = 0.5f;
        p.sharpness = 2;
        progress.set(0);
        ColorEdit.apply(src, 40, 30, p, progress);
        assertEquals(30, progress.get());
        assertArrayEquals(copy, src);
    }

    @Test
    public void levelsBrightnessAndContrastMoveTones() {
        int dark = rgb(60, 60, 60), mid = rgb(128, 128, 128), light = rgb(200, 200, 200);
        UserColorParams p = new UserColorParams();
        p.brightness = 0.5f;
        // The green channel stands for the grey level: brightness 0.5 must lift mid-grey 128 past
        // 150, and -0.5 must drop it below 100.
        assertTrue(ch(one(mid, p)[0], 8) > 150);
        p.brightness = -0.5f;
        assertTrue(ch(one(mid, p)[0], 8) < 100);

        p = new UserColorParams();
        p.contrast = 0.5f;
        // Contrast spreads the tones apart: 60 must fall below 50 and 200 must rise above 215.
        assertTrue(ch(one(dark, p)[0], 8) < 50 && ch(one(light, p)[0], 8) > 215);

        p = new UserColorParams();
        p.levMedium = 0.8f;
        assertTrue(ch(one(mid, p)[0], 8) > 180);
        p.levMedium = 0.5f;
        p.levRange = 1f;
        // levRange 1 with levMedium 0.5 must stretch dark and light the same way contrast does
        // above.
        assertTrue(ch(one(dark, p)[0], 8) < 50 && ch(one(light, p)[0], 8) > 215);

        // autoLevel stretches the image's own 60..200 range to 0..255
        p = new UserColorParams();
        p.autoLevel = true;
        int[] out = ColorEdit.apply(new int[]{dark, mid, light}, 3, 1, p, null);
        // Dark's red must reach 0 and light's blue 255, the two ends of the stretch.
        assertEquals(0, ch(out[0], 16));
        assertEquals(255, ch(out[2], 0));
        // (128 - 60) * 255 / 140 is about 123.9, so mid lands near 124, and two steps of slack
        // allow for rounding.
        assertTrue(Math.abs(ch(out[1], 8) - 124) <= 2);
    }

    @Test
    public void vibranceAndColourBalanceMoveColours() {
        int c = rgb(200, 120, 40);
        UserColorParams p = new UserColorParams();
        p.vibrance = -1f;
        int grey = one(c, p)[0];
        // Vibrance -1 must make red, green and blue equal.
        assertEquals(ch(grey, 16), ch(grey, 0));
        assertEquals(ch(grey, 16), ch(grey, 8));
        p.vibrance = 0.5f;
        int vivid = one(c, p)[0];
        // The source gap between red and blue is 200 - 40 = 160, and vibrance 0.5 must widen it.
        assertTrue(ch(vivid, 16) - ch(vivid, 0) > 160);

        // balance acts after the desaturation: Sepia turns grey warm
        p.vibrance = -1f;
        p.colorBalanceR = 0.7f;
        p.colorBalanceB = -0.42f;
        int sepia = one(c, p)[0];
        // Measured against the grey from vibrance -1, raising R must warm red and lowering B must
        // cool blue, while green stays equal.
        assertTrue(ch(sepia, 16) > ch(grey, 16) && ch(sepia, 0) < ch(grey, 0));
        assertEquals(ch(grey, 8), ch(sepia, 8));

        // easy mode reads E only
        p = new UserColorParams();
        p.colorBalanceEasyMode = true;
        p.colorBalanceE = -0.5f;
        p.colorBalanceR = 1f;
        int cool = one(rgb(128, 128, 128), p)[0];
        // With easy mode on, colorBalanceR = 1 has no effect; the negative E alone must push blue
        // above 128 and red below it.
        assertTrue(ch(cool, 0) > 128 && ch(cool, 16) < 128);
    }

    @Test
    public void toneCurveFollowsItsTypeAndAlpha() {
        int[] src = {rgb(0, 0, 0), rgb(255, 255, 255)};
        UserColorParams p = new UserColorParams();
        p.toneCurvesType = 7; // XProLomo: blue lifted to 40..200
        int[] out = ColorEdit.apply(src, 2, 1, p, null);
        assertArrayEquals(new int[]{rgb(0, 0, 40), rgb(255, 255, 200)}, out);
        p.toneCurvesAlpha = 0.5f;
        out = ColorEdit.apply(src, 2, 1, p, null);
        // Alpha 0.5 lands half-way between the source and the full curve: blue 40 becomes 20, and
        // 200 becomes (255 + 200) / 2 = 227.5, rounded to 228.
        assertArrayEquals(new int[]{rgb(0, 0, 20), rgb(255, 255, 228)}, out);
        p.toneCurvesAlpha = 0f;
        assertArrayEquals(src, ColorEdit.apply(src, 2, 1, p, null));
    }

    @Test
    public void sharpnessSoftensOrSharpensAnEdge() {
        // columns 0-2 at 80, 3-5 at 160: x 2 is the dark side of the edge, x 0 is flat
        int w = 6, h = 3;
        int[] src = new int[w * h];
        for (int i = 0; i < src.length; i++) {
            src[i] = i % w < 3 ? rgb(80, 80, 80) : rgb(160, 160, 160);
        }
        int[] edge = new int[4];
        for (int s = 0; s < 4; s++) {
            UserColorParams p = new UserColorParams();
            p.sharpness = s;
            int[] out = ColorEdit.apply(src, w, h, p, null);
            // out[w] is row 1, column 0, far from the edge, and no sharpness level may change it;
            // out[w + 2] is row 1, column 2, right at the edge.
            assertEquals(80, ch(out[w], 8));
            edge[s] = ch(out[w + 2], 8);
        }
        // Sharpness 1 leaves the edge pixel at 80. Level 0 lifts it above 80, as a blur would, and
        // levels 2 and 3 push it darker, 3 more than 2.
        assertEquals(80, edge[1]);
        assertTrue(edge[0] > 80);
        assertTrue(edge[2] < 80 && edge[3] < edge[2]);
    }
}
