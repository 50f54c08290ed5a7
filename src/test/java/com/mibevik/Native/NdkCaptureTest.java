/*
 * Drives the NdkCapture singleton under Robolectric, where native records and image sets are long
 * handles that the tests create, fill, pass between calls and free. Frames go in as NV21 bytes
 * built by nv21 or as ARGB buffers and are written to a temporary folder. They are then loaded
 * back with loadImages and drawn into Bitmaps for pixel comparison. A typical path is capture or
 * bulb save, then loadImages, then getFrameImageRef or buildEditSource, then drawing, and finally
 * freeImages. Handle 0 means no object: loaders return it for a missing file or an empty folder,
 * and the calls tested with it return false or do nothing.
 */
package com.mibevik.Native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NdkCaptureTest {
    /**
     * Each test gets its own empty folder, so one test's captured and saved files never reach
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One instance is shared by every test, and each test frees the image sets it loads.
     */
    private final NdkCapture ndk = NdkCapture.getInstance();

    private static int rgb(int r, int g, int b) {
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /** NV21 of w x h ARGB pixels whose 2x2 blocks have one colour each (full-range BT.601) */
    private static byte[] nv21(int[] px, int w, int h) {
        // NV21 is a full-size Y plane followed by a half-height plane of interleaved V and U
        // pairs, one pair per 2 x 2 block, hence w * h * 3 / 2 bytes; 8 x 4 gives 48.
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = px[i] >> 16 & 0xff, g = px[i] >> 8 & 0xff, b = px[i] & 0xff;
            out[i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            // The chroma index is the row pair times w plus the even column. For w 8, pixel 9 (row
            // 1, column 1) and pixel 0 both use byte 32. The four pixels of a block overwrite the
            // same pair, which is why each block must have a single colour.
            int c = w * h + (i / w / 2) * w + (i % w & ~1);
            // V comes before U in NV21. Pure red gives V = 0.5 * 255 + 128 = 255.5, which rounds
            // to 256, so the clamp keeps the byte cast from wrapping to 0.
            out[c] = (byte) Math.min(255, Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128));
            out[c + 1] = (byte) Math.min(255, Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128));
        }
        return out;
    }

    private static int[] pixels(Bitmap bmp) {
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    /**
     * Compares blue, green and red within the tolerance. Alpha is never compared, so an expected
     * array of zeros matches opaque black.
     */
    private static void assertNear(int[] expected, int[] actual, int tolerance) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            for (int sh = 0; sh <= 16; sh += 8) {
                int d = Math.abs((expected[i] >> sh & 0xff) - (actual[i] >> sh & 0xff));
                assertTrue("pixel " + i + ": " + Integer.toHexString(actual[i]), d <= tolerance);
            }
        }
    }

    /**
     * Draws a native image handle into a new ARGB bitmap; the size passed is the size the test
     * expects the image to have.
     */
    private Bitmap draw(long img, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ndk.drawToBitmap(bmp, img);
        return bmp;
    }

    /**
     * Builds a shooting record handle with the fields the tests share; callers set further fields
     * on the returned handle.
     */
    private long record(long mode, long rotation, long rawW, long rawH, long trimW, long trimH) {
        long info = ndk.createShootingInfo();
        ndk.set_ShootingInfo_mode(info, mode);
        ndk.set_ShootingInfo_rotation(info, rotation);
        ndk.set_ShootingInfo_rawWidth(info, rawW);
        ndk.set_ShootingInfo_rawHeight(info, rawH);
        ndk.set_ShootingInfo_trimWidth(info, trimW);
        ndk.set_ShootingInfo_trimHeight(info, trimH);
        return info;
    }

    /**
     * Polls while checkEditSource reports a build in progress, up to 600 times 50 ms (about 30 s),
     * then fails if the build is still running. stat receives its counters.
     */
    private void waitIdle(long set, long[] stat) throws InterruptedException {
        for (int i = 0; i < 600 && ndk.checkEditSource(set, stat); i++) {
            Thread.sleep(50);
        }
        assertFalse(ndk.checkEditSource(set, stat));
    }

    @Test
    public void recordsRoundTripThroughTheirFiles() throws Exception {
        String sif = tmp.getRoot() + "/shootingInfo.sif";
        assertEquals(0, ndk.loadShootingInfo(sif));
        // handle 0: no throw, no file (a normal shot's record does not exist yet)
        ndk.set_ShootingInfo_frames(0, 5);
        // Recording handle 0 returns false and creates no file.
        assertFalse(ndk.recordShootingInfo(0, sif));
        assertFalse(new File(sif).exists());

        long info = record(3, 270, 640, 480, 480, 360);
        ndk.set_ShootingInfo_enableStitch(info, false);
        ndk.set_ShootingInfo_shutterSpeed(info, 30.4f);
        ndk.set_ShootingInfo_latitude(info, 35.6812362);
        ndk.set_ShootingInfo_whiteBalance(info, "daylight");
        float[] mtx = {0.5f, -0.25f, 12.75f, 0.25f, 0.5f, -3f, 0, 0, 1};
        ndk.set_ShootingInfo_imgmtx(info, mtx);
        assertTrue(ndk.recordShootingInfo(info, sif));
        // The record is freed before loading, so every value checked below comes from the file.
        ndk.deleteShootingInfo(info);

        long back = ndk.loadShootingInfo(sif);
        assertEquals(3, ndk.get_ShootingInfo_mode(back));
        assertEquals(270, ndk.get_ShootingInfo_rotation(back));
        assertEquals(360, ndk.get_ShootingInfo_trimHeight(back));
        // frames was set only on handle 0, so 1 is the value a fresh record carries.
        assertEquals(1, ndk.get_ShootingInfo_frames(back));
        assertFalse(ndk.get_ShootingInfo_enableStitch(back));
        // With delta 0, floats, doubles and the nine-float matrix must come back exactly.
        assertEquals(30.4f, ndk.get_ShootingInfo_shutterSpeed(back), 0);
        assertEquals(35.6812362, ndk.get_ShootingInfo_latitude(back), 0);
        assertEquals("daylight", ndk.get_ShootingInfo_whiteBalance(back));
        float[] got = new float[9];
        ndk.get_ShootingInfo_imgmtx(back, got);
        assertArrayEquals(mtx, got, 0);

        String cpf = tmp.getRoot() + "/colorParam.cpf";
        // A missing parameter file still gives a usable handle holding defaults, such as levMedium
        // 0.5.
        long prm = ndk.loadUserColorParamsNS(cpf);
        assertEquals(0.5f, ndk.get_UserColorParamsNS_levMedium(prm), 0);
        ndk.set_UserColorParamsNS_brightness(prm, -0.58f);
        ndk.set_UserColorParamsNS_autoLevel(prm, true);
        ndk.set_UserColorParamsNS_toneCurvesType(prm, 7);
        assertTrue(ndk.recordUserColorParamsNS(prm, cpf));
        long prm2 = ndk.loadUserColorParamsNS(cpf);
        assertEquals(-0.58f, ndk.get_UserColorParamsNS_brightness(prm2), 0);
        assertTrue(ndk.get_UserColorParamsNS_autoLevel(prm2));
        assertEquals(7, ndk.get_UserColorParamsNS_toneCurvesType(prm2));
        // A field that was never set keeps its default across the round trip.
        assertEquals(0.5f, ndk.get_UserColorParamsNS_levMedium(prm2), 0);
    }

    @Test
    public void capturedFramesLoadAndDrawWithTheirColours() {
        String dir = tmp.getRoot().getPath();
        assertEquals(0, ndk.loadImages(dir, 0));
        int[] c = {rgb(255, 0, 0), rgb(0, 255, 0), rgb(0, 0, 255), rgb(255, 255, 255),
                rgb(255, 255, 0), rgb(0, 255, 255), rgb(255, 0, 255), rgb(90, 90, 90)};
        int[] px = new int[8 * 4];
        // Each 2 x 2 block takes one of eight colours laid out 4 x 2; pixel 10 (row 1, column 2)
        // takes c[1], green.
        for (int i = 0; i < px.length; i++) px[i] = c[(i / 8 / 2) * 4 + (i % 8) / 2];
        assertTrue(ndk.captureImage(nv21(px, 8, 4), 8, 4, 0, dir));
        assertTrue(ndk.captureImage(nv21(new int[8 * 4], 8, 4), 8, 4, 1, dir));
        // A 10-byte buffer is shorter than the 48 bytes an 8 x 4 NV21 frame needs, so capture
        // fails and there is no frame 2.
        assertFalse(ndk.captureImage(new byte[10], 8, 4, 2, dir));

        long set = ndk.loadImages(dir, 0);
        assertNear(px, pixels(draw(ndk.getFrameImageRef(set, 0), 8, 4)), 3);
        assertNear(new int[8 * 4], pixels(draw(ndk.getFrameImageRef(set, 1), 8, 4)), 3);
        assertEquals(0, ndk.getFrameImageRef(set, 2));
        // No edited image exists before buildEditSource.
        assertEquals(0, ndk.getEditedImageRef(set));
        ndk.freeImages(set);
    }

    @Test
    public void bulbImageIsTheLightenedAccumulationAndRestartsAtFrameZero() {
        String dir = tmp.getRoot().getPath();
        int[] red = new int[4], green = new int[4], dark = new int[4];
        Arrays.fill(red, rgb(200, 60, 60));
        Arrays.fill(green, rgb(60, 200, 60));
        Arrays.fill(dark, rgb(30, 30, 30));
        int[][] frames = {red, green, dark};
        for (int i = 0; i < frames.length; i++) {
            assertTrue(ndk.addBulbImage(nv21(frames[i], 2, 2), 2, 2, i));
        }
        // A 4 x 4 frame after 2 x 2 frames is refused.
        assertFalse(ndk.addBulbImage(nv21(new int[16], 4, 4), 4, 4, 3));
        assertTrue(ndk.saveBulbImage(dir, false));
        long set = ndk.loadImages(dir, 0);
        // the brightest of each channel over all frames
        int y = rgb(200, 200, 60);
        assertNear(new int[]{y, y, y, y}, pixels(draw(ndk.getFrameImageRef(set, 0), 2, 2)), 3);
        ndk.freeImages(set);

        // Index 0 starts a new accumulation, so the earlier frames play no part.
        assertTrue(ndk.addBulbImage(nv21(dark, 2, 2), 2, 2, 0));
        assertTrue(ndk.saveBulbImage(dir, true));
        // Saving again at once with true returns false.
        assertFalse(ndk.saveBulbImage(dir, true));
        set = ndk.loadImages(dir, 0);
        assertNear(dark, pixels(draw(ndk.getFrameImageRef(set, 0), 2, 2)), 3);
        ndk.freeImages(set);
    }

    @Test
    public void affineDrawRotatesTrimsAndFollowsTheMatrix() {
        String dir = tmp.getRoot().getPath();
        int[] v = new int[8];
        // Grey levels 0, 30 and so on up to 210 make each of the eight pixels distinct.
        for (int i = 0; i < 8; i++) v[i] = rgb(i * 30, i * 30, i * 30);
        // captured 4 x 2:  0 1 2 3 / 4 5 6 7, to be turned 90 degrees clockwise
        assertTrue(ndk.saveBulbBuffer(dir, v, 4, 2));
        long info = record(2, 90, 4, 2, 2, 2);
        long set = ndk.loadImages(dir, info);
        long img = ndk.getFrameImageRef(set, 0);
        // After a clockwise quarter turn the image is 2 x 4. Its first row is v4 v0, the old left
        // column read from bottom to top.
        assertArrayEquals(new int[]{v[4], v[0], v[5], v[1], v[6], v[2], v[7], v[3]}, pixels(draw(img, 2, 4)));

        Bitmap trim = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ndk.affineDrawToBitmap(trim, img, info);
        // The 2 x 2 trim is cut from the middle of the 2 x 4 image, rows 1 and 2.
        assertArrayEquals(new int[]{v[5], v[1], v[6], v[2]}, pixels(trim));

        // a quarter turn of the image inside a 4 x 2 frame
        ndk.set_ShootingInfo_imgmtx(info, new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1});
        ndk.set_ShootingInfo_trimWidth(info, 4);
        ndk.set_ShootingInfo_trimHeight(info, 2);
        Bitmap turned = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        ndk.affineDrawToBitmap(turned, img, info);
        // The matrix and the 4 x 2 frame bring the image back to landscape shape, ending as the
        // capture turned by a half turn: v7 down to v0.
        assertArrayEquals(new int[]{v[7], v[6], v[5], v[4], v[3], v[2], v[1], v[0]}, pixels(turned));

        // moved a whole image width to the right: all black
        ndk.set_ShootingInfo_imgmtx(info, new float[]{1, 0, 4, 0, 1, 0, 0, 0, 1});
        ndk.affineDrawToBitmap(turned, img, info);
        // Pixels outside the image come out opaque black, not transparent.
        assertArrayEquals(new int[]{0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000}, pixels(turned));
        ndk.freeImages(set);
    }

    /** Four noisy grey frames of 640 x 480 around a gradient; returns the gradient */
    private int[] noisyFrames(String dir) {
        int w = 640, h = 480;
        int[] base = new int[w * h];
        int[] noise = {20, -20, 10, -10};
        for (int f = 0; f < noise.length; f++) {
            byte[] yuv = new byte[w * h * 3 / 2];
            Arrays.fill(yuv, (byte) 128);
            for (int i = 0; i < w * h; i++) {
                // The Y plane carries a gradient from 40 to 199 across the width, and the 128 fill
                // leaves the chroma neutral.
                int grey = 40 + (i % w) * 160 / w;
                base[i] = rgb(grey, grey, grey);
                // Even pixels get +noise and odd pixels get -noise. The four offsets sum to zero,
                // so the mean of the four frames is exactly the gradient. At x 0, frame 0 holds
                // 60.
                yuv[i] = (byte) (grey + (i % 2 == 0 ? noise[f] : -noise[f]));
            }
            assertTrue(ndk.captureImage(yuv, w, h, f, dir));
        }
        return base;
    }

    @Test
    public void compositeStacksFramesFollowingStitchCount() throws Exception {
        String dir = tmp.getRoot().getPath();
        int[] base = noisyFrames(dir);
        long info = record(1, 0, 640, 480, 640, 480);
        ndk.set_ShootingInfo_stitchCount(info, 4);
        long prm = ndk.createUserColorParamsNS();
        long set = ndk.loadImages(dir, info);
        long[] stat = new long[4];
        // Nothing runs before buildEditSource.
        assertFalse(ndk.checkEditSource(set, stat));

        ndk.buildEditSource(set, prm, 0);
        // The build runs in the background and is still in progress right after the call.
        assertTrue(ndk.checkEditSource(set, stat));
        waitIdle(set, stat);
        assertTrue(stat[2] > 0);
        // Once the build is idle, stat[2] must be positive and equal to stat[3].
        assertEquals(stat[2], stat[3]);
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ndk.drawToBitmap(bmp, ndk.getEditedImageRef(set));
        assertArrayEquals(base, pixels(bmp));

        // the live record decides: one frame is frame 0 with its noise
        ndk.set_ShootingInfo_stitchCount(info, 1);
        ndk.buildEditSource(set, prm, 0);
        waitIdle(set, stat);
        ndk.drawToBitmap(bmp, ndk.getEditedImageRef(set));
        int[] one = pixels(bmp);
        // 0x141414 is 20 in each channel: even pixel 0 keeps frame 0's +20 and odd pixel 1 its
        // -20.
        assertEquals(base[0] + 0x141414, one[0]);
        assertEquals(base[1] - 0x141414, one[1]);
        ndk.freeImages(set);
        // Freeing the set also clears its edited image.
        assertEquals(0, ndk.getEditedImageRef(set));
    }

    @Test
    public void presetPreviewLeavesTheGenImageUnchanged() {
        String dir = tmp.getRoot().getPath();
        int[] v = {rgb(10, 20, 30), rgb(40, 50, 60), rgb(70, 80, 90), rgb(100, 110, 120)};
        assertTrue(ndk.saveBulbBuffer(dir, v, 2, 2));
        long set = ndk.loadImages(dir, 0);
        long gen = ndk.createGenImage(set, 2, 2);
        long neutral = ndk.createUserColorParamsNS();
        long bright = ndk.createUserColorParamsNS();
        ndk.set_UserColorParamsNS_brightness(bright, 0.5f);

        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        assertTrue(ndk.editColorsGenImage(set, gen, bright, bmp));
        assertNotEquals(v[0], pixels(bmp)[0]);
        assertTrue(ndk.editColorsGenImage(set, gen, neutral, bmp));
        // A neutral edit after the bright one returns the exact source pixels, so the bright edit
        // left the generated image as it was.
        assertArrayEquals(v, pixels(bmp));

        ndk.releaseGenImage(gen);
        // After release, and also with handle 0, the edit returns false.
        assertFalse(ndk.editColorsGenImage(set, gen, neutral, bmp));
        assertFalse(ndk.editColorsGenImage(set, 0, neutral, bmp));
        ndk.freeImages(set);
    }
}
