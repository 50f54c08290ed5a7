package com.mibevik.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Stands in for the device's camera (android.hardware.Camera, Camera1): Robolectric's shadow
 * camera set up as one back camera, mounted at 90 degrees as on a phone, with the preview sizes a
 * phone lists. It remembers the camera the app opened, so the host can hand the app's own preview
 * callback frames in NV21, the Camera1 default format, made from an image file, from each image
 * of a folder in turn, or from a test pattern when no image is given, and paint the last one on
 * the surface the app previews on, for the host's screens.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    /** The back camera's preview sizes, in the order a driver lists them (not sorted). */
    static final String PREVIEW_SIZES = "1280x720,1920x1080,640x480,960x720,320x240";

    private static Camera opened;
    /** The last frame handed to the app, as the camera shows it on its preview surface. */
    private static Bitmap shown;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        Camera.Parameters p = opened.getParameters();
        p.set("preview-size-values", PREVIEW_SIZES);
        opened.setParameters(p);
        return opened;
    }

    /** Installs the back camera. Called by the host before the app starts. */
    static void install() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        opened = null;
        shown = null;
    }

    /** The camera the app has open and previewing, or null. */
    static Camera previewing() {
        if (opened == null) {
            return null;
        }
        HostCamera c = Shadow.extract(opened);
        return (c.isReleased() || !c.isPreviewing()) ? null : opened;
    }

    /**
     * Hands the next frame to the preview callback of the camera the app has open, at its
     * preview size. Returns false when no camera is previewing.
     */
    static boolean feed(Frames frames) {
        Camera cam = previewing();
        if (cam == null) {
            return false;
        }
        Camera.Size s = cam.getParameters().getPreviewSize();
        HostCamera c = Shadow.extract(cam);
        byte[] frame = frames.next(s.width, s.height);
        shown = Bitmap.createBitmap(frames.lastPx, s.width, s.height, Bitmap.Config.ARGB_8888);
        c.invokePreviewCallback(frame);
        return true;
    }

    /** The holder of the surface the camera previews on, or null when none previews. */
    static SurfaceHolder previewDisplay() {
        Camera cam = previewing();
        return cam == null || shown == null ? null : ((HostCamera) Shadow.extract(cam)).getPreviewDisplay();
    }

    /**
     * Draws the last frame handed out into the area dst of the screen, as the camera paints it on
     * the surface it previews on: turned by the display orientation the app set, stretched to the
     * surface's size.
     */
    static void paint(Canvas screen, RectF dst) {
        HostCamera c = Shadow.extract(previewing());
        Matrix m = new Matrix();
        m.postRotate(c.getDisplayOrientation(), shown.getWidth() / 2f, shown.getHeight() / 2f);
        RectF turned = new RectF(0, 0, shown.getWidth(), shown.getHeight());
        m.mapRect(turned);
        Matrix fill = new Matrix();
        fill.setRectToRect(turned, dst, Matrix.ScaleToFit.FILL);
        m.postConcat(fill);
        screen.drawBitmap(shown, m, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** What the camera sees: an image file, each image of a folder in turn, or a test pattern. */
    static class Frames {
        private final File[] files;
        private int count;
        private String key;
        private byte[] last;
        /** The last frame's pixels, ARGB. */
        int[] lastPx;

        /** path: an image file or a folder of them; null or empty gives the test pattern. */
        Frames(String path) {
            File f = (path == null || path.isEmpty()) ? null : new File(path);
            if (f != null && f.isDirectory()) {
                files = f.listFiles(File::isFile);
                Arrays.sort(files);
            } else {
                files = (f == null) ? new File[0] : new File[]{f};
            }
            if (f != null && files.length == 0) {
                throw new IllegalArgumentException("no image at " + path);
            }
        }

        /** The next frame as a fresh NV21 array of w x h, as setPreviewCallback delivers. */
        byte[] next(int w, int h) {
            File f = files.length > 0 ? files[count % files.length] : null;
            count++;
            String k = f + " " + w + "x" + h;
            if (!k.equals(key)) {
                key = k;
                lastPx = scaled(f != null ? read(f) : pattern(), w, h);
                last = nv21(lastPx, w, h);
            }
            return last.clone();
        }

        private static BufferedImage read(File f) {
            try {
                BufferedImage img = ImageIO.read(f);
                if (img == null) {
                    throw new IllegalArgumentException("not an image: " + f);
                }
                return img;
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + f, e);
            }
        }

        /** Colour bars over a grey ramp, 16:9. */
        private static BufferedImage pattern() {
            Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};
            BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (int i = 0; i < bars.length; i++) {
                g.setColor(bars[i]);
                g.fillRect(i * 1280 / bars.length, 0, 1280 / bars.length + 1, 540);
            }
            for (int x = 0; x < 1280; x++) {
                int v = x * 255 / 1279;
                g.setColor(new Color(v, v, v));
                g.fillRect(x, 540, 1, 180);
            }
            g.dispose();
            return img;
        }

        /** Scales img to cover w x h (centred, cropped); returns its pixels, ARGB. */
        static int[] scaled(BufferedImage img, int w, int h) {
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double scale = Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
            int dw = (int) Math.ceil(img.getWidth() * scale);
            int dh = (int) Math.ceil(img.getHeight() * scale);
            g.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
            g.dispose();
            return rgb.getRGB(0, 0, w, h, null, 0, w);
        }

        /** Converts w x h ARGB pixels to NV21 with full-range BT.601 (JFIF), as a camera gives it. */
        static byte[] nv21(int[] px, int w, int h) {
            byte[] out = new byte[w * h * 3 / 2];
            for (int i = 0; i < w * h; i++) {
                int r = (px[i] >> 16) & 0xff, gr = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
                out[i] = clamp(0.299 * r + 0.587 * gr + 0.114 * b);
            }
            // One V,U pair per 2x2 block, from the block's mean colour.
            for (int y = 0; y < h; y += 2) {
                for (int x = 0; x < w; x += 2) {
                    double r = 0, gr = 0, b = 0;
                    for (int k = 0; k < 4; k++) {
                        int p = px[(y + k / 2) * w + x + k % 2];
                        r += (p >> 16) & 0xff;
                        gr += (p >> 8) & 0xff;
                        b += p & 0xff;
                    }
                    r /= 4;
                    gr /= 4;
                    b /= 4;
                    int o = w * h + y / 2 * w + x;
                    out[o] = clamp(128 + 0.5 * r - 0.4187 * gr - 0.0813 * b);
                    out[o + 1] = clamp(128 - 0.1687 * r - 0.3313 * gr + 0.5 * b);
                }
            }
            return out;
        }

        private static byte clamp(double v) {
            return (byte) Math.max(0, Math.min(255, Math.round(v)));
        }
    }
}
