package com.mibevik.nightshooting3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibevik.Native.NdkCapture;
import com.mibevik.host.Host;
import com.mibevik.nightshooting3.util.TrimmingUIView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/**
 * The editor's jobs from the app's start: the host launches the app, the camera sees a made night
 * scene, the user shoots and taps Edit in the after-shot menu, then works the editor's views with
 * touches. "The picture" is what the edit area shows (the preview with its vignette overlay). Each
 * host is a fresh install: square aspect, size L (the camera's 1280x720).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private Host host;
    private NgtShtEditor editor;

    /** Each slider and switch changes the picture; the values are in colorParam.cpf on exit. */
    @Test
    public void coloursChangeThePictureAndAreSavedOnExit() throws Exception {
        shootAndEdit("normal", scene("night", 0));
        tap(R.id.edtBtnColor);
        assertTrue("brightness", changes(() -> drag(R.id.edBrightSlider, 1f)));
        assertTrue("level range", changes(() -> drag(R.id.edRangeSlider, 1f)));
        assertTrue("level medium", changes(() -> drag(R.id.edMediumSlider, 0f)));
        assertTrue("auto level", changes(() -> tap(R.id.edAutoLevel)));
        tap(R.id.edtBtnContrast);
        assertTrue("contrast", changes(() -> drag(R.id.edContrastSlider, 0f)));
        tap(R.id.edtBtnVibrance);
        assertTrue("vibrance", changes(() -> drag(R.id.edVibranceSlider, 1f)));
        tap(R.id.edtBtnBalance);
        assertTrue("balance R", changes(() -> drag(R.id.edBalanceRSlider, 1f)));
        assertTrue("balance G", changes(() -> drag(R.id.edBalanceGSlider, 0f)));
        assertTrue("balance B", changes(() -> drag(R.id.edBalanceBSlider, 1f)));
        tap(R.id.edtBtnCurves);
        assertTrue("curve", changes(() -> select(R.id.edCurvesSel, 4)));
        assertTrue("curve opacity", changes(() -> drag(R.id.edCurvesOpaqueSlider, 0.5f)));
        tap(R.id.edtBtnVignetting);
        assertTrue("vignette", changes(() -> tap(R.id.edVignettingSwitch)));
        assertTrue("vignette colour", changes(() -> tap(R.id.edVignettingColor)));
        assertTrue("vignette level", changes(() -> drag(R.id.edVignettingSlider, 1f)));
        float opacity = Float.parseFloat(((TextView) editor.findViewById(R.id.edCurvesOpaqueValue)).getText().toString());

        String folder = editor.getIntent().getStringExtra(NgtShtEditor.exDataPath);
        exit();
        NdkCapture ndk = NdkCapture.getInstance();
        long cp = ndk.loadUserColorParamsNS(new File(folder, "colorParam.cpf").getPath());
        assertTrue(cp != 0);
        assertEquals(1f, ndk.get_UserColorParamsNS_brightness(cp), 0);
        assertEquals(1f, ndk.get_UserColorParamsNS_levRange(cp), 0);
        assertEquals(0f, ndk.get_UserColorParamsNS_levMedium(cp), 0);
        assertTrue(ndk.get_UserColorParamsNS_autoLevel(cp));
        assertEquals(-1f, ndk.get_UserColorParamsNS_contrast(cp), 0);
        assertEquals(1f, ndk.get_UserColorParamsNS_vibrance(cp), 0);
        assertEquals(1f, ndk.get_UserColorParamsNS_colorBalanceR(cp), 0);
        assertEquals(-1f, ndk.get_UserColorParamsNS_colorBalanceG(cp), 0);
        assertEquals(1f, ndk.get_UserColorParamsNS_colorBalanceB(cp), 0);
        assertEquals(4, ndk.get_UserColorParamsNS_toneCurvesType(cp));
        assertEquals(opacity, ndk.get_UserColorParamsNS_toneCurvesAlpha(cp), 0.005f);
        assertTrue(ndk.get_UserColorParamsNS_vignetting(cp));
        assertEquals(NgtShtEditor.kVigType_White, ndk.get_UserColorParamsNS_vignettingType(cp));
        assertEquals(1f, ndk.get_UserColorParamsNS_vignettingLevel(cp), 0);
    }

    /** The preset menu shows a preview of each preset; choosing one applies it. */
    @Test
    public void presetMenuShowsPreviewsAndChoosingOneAppliesIt() throws Exception {
        shootAndEdit("normal", scene("night", 0));
        tap(R.id.edtBtnPreset);
        LinearLayout base = editor.findViewById(R.id.presetBase);
        NgtShtPreset presets = new NgtShtPreset();
        assertEquals(presets.getPresetCount(), base.getChildCount());
        int mono = -1;
        for (int i = 0; i < base.getChildCount(); i++) {
            ViewGroup tile = (ViewGroup) base.getChildAt(i);
            assertEquals(presets.getName(i), ((TextView) tile.getChildAt(1)).getText().toString());
            if (presets.getName(i).equals("Monochrome"))
                mono = i;
        }
        assertFalse("Original's preview has colour", grey(tilePreview(base, 0)));
        assertTrue("Monochrome's preview is grey", grey(tilePreview(base, mono)));
        assertFalse(grey(preview()));

        View tile = base.getChildAt(mono);
        ((View) base.getParent()).scrollTo(tile.getLeft(), 0);
        host.idle(100);
        assertTrue(changes(() -> tap(tile)));
        assertTrue(grey(preview()));
        // Monochrome comes with its vignette, an overlay over the preview.
        assertTrue(editor.findViewById(R.id.vignetting).isShown());
    }

    /** Sharpness; the composite switch and its frame count change the stacked picture. */
    @Test
    public void sharpnessAndCompositeOnOffWithItsCount() throws Exception {
        shootAndEdit("composite", scene("stack", 0), scene("stack", 90));
        tap(R.id.edBtnSharp);
        assertTrue("sharpness", changes(() -> select(R.id.edSharpnessSel, 3)));
        assertEquals("Hard", ((TextView) editor.findViewById(R.id.edSharp)).getText().toString());

        tap(R.id.edBtnComposite);
        assertEquals("10", ((TextView) editor.findViewById(R.id.edCompositeValue)).getText().toString());
        Bitmap stack = picture();
        assertTrue("composite off", changes(() -> tap(R.id.edCompositeSwitch)));
        Bitmap single = picture();
        assertTrue("composite on", changes(() -> tap(R.id.edCompositeSwitch)));
        assertTrue(stack.sameAs(picture()));
        assertTrue("count", changes(() -> drag(R.id.edCompositeSlider, 0f)));
        assertEquals("1", ((TextView) editor.findViewById(R.id.edCompositeValue)).getText().toString());
        // A stack of one frame is that frame, as with compositing off.
        assertTrue(single.sameAs(picture()));
    }

    /** A 16:9 frame turned by a drag below it; OK shows the result and records it. */
    @Test
    public void trimAndRotateShowTheResultAndRecordIt() throws Exception {
        shootAndEdit("normal", scene("night", 0));
        tap(text("Trim"));
        ViewGroup trim = trimmingView();
        tap(trim.findViewWithTag(3));
        // A press below the frame, then a turn of 30 degrees clockwise about the frame's centre.
        float d = 0.35f;
        float dx = d * trim.getHeight() * (float) Math.tan(Math.toRadians(30)) / trim.getWidth();
        touch(trim, 0.5f, 0.5f + d, MotionEvent.ACTION_DOWN);
        for (int i = 1; i <= 5; i++)
            touch(trim, 0.5f - dx * i / 5, 0.5f + d, MotionEvent.ACTION_MOVE);
        touch(trim, 0.5f - dx, 0.5f + d, MotionEvent.ACTION_UP);
        tap(text("OK"));

        Bitmap shown = preview();
        assertEquals(1280, shown.getWidth());
        assertEquals(720, shown.getHeight());
        // Turned clockwise, the horizon falls to the right: at mid height the left shows the lit
        // ground and the right the dark sky.
        assertTrue(luma(shown.getPixel(320, 360)) > luma(shown.getPixel(960, 360)) + 30);

        String folder = editor.getIntent().getStringExtra(NgtShtEditor.exDataPath);
        NdkCapture ndk = NdkCapture.getInstance();
        long si = ndk.loadShootingInfo(new File(folder, "shootingInfo.sif").getPath());
        assertEquals(1280, ndk.get_ShootingInfo_trimWidth(si));
        assertEquals(720, ndk.get_ShootingInfo_trimHeight(si));
        float[] m = new float[9];
        ndk.get_ShootingInfo_imgmtx(si, m);
        assertEquals(30, Math.toDegrees(Math.atan2(m[3], m[0])), 1);
    }

    /**
     * The trimming view's buttons and pinch: tapping the ratio in use turns the frame upright, a
     * pinch zooms the crop, the rotate button turns frame and picture a quarter turn.
     */
    @Test
    public void trimmingRatioRotateButtonAndPinch() throws Exception {
        shootAndEdit("normal", scene("night", 0));
        tap(text("Trim"));
        tap(trimmingView().findViewWithTag(1));
        tap(trimmingView().findViewWithTag(1));
        tap(text("OK"));
        assertEquals(720, preview().getWidth());
        assertEquals(960, preview().getHeight());
        float[] portrait = recordedMatrix();

        tap(text("Trim"));
        pinch(trimmingView(), 100, 200);
        tap(text("OK"));
        assertEquals(720, preview().getWidth());
        assertEquals(2 * scale(portrait), scale(recordedMatrix()), 0.02 * scale(portrait));

        tap(text("Trim"));
        View rotate = (View) trimmingView().findViewWithTag(3).getParent();
        tap(((ViewGroup) rotate).getChildAt(4));
        host.idle(1500);
        tap(text("OK"));
        assertEquals(960, preview().getWidth());
        assertEquals(720, preview().getHeight());
        assertEquals(angle(portrait) + 90, angle(recordedMatrix()), 1);
    }

    /** Without OK or Yes nothing is kept: Back is ignored while trimming, Cancel, and No. */
    @Test
    public void cancelBackAndNoKeepEverything() throws Exception {
        shootAndEdit("normal", scene("night", 0));
        File folder = new File(editor.getIntent().getStringExtra(NgtShtEditor.exDataPath));
        byte[] sif = Files.readAllBytes(new File(folder, "shootingInfo.sif").toPath());
        Bitmap was = picture();

        tap(text("Trim"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        back();
        assertNotNull(trimmingView());
        assertSame("no exit question", shown, ShadowAlertDialog.getLatestAlertDialog());
        ViewGroup trim = trimmingView();
        touch(trim, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(trim, 0.6f, 0.5f, MotionEvent.ACTION_MOVE);
        touch(trim, 0.6f, 0.5f, MotionEvent.ACTION_UP);
        tap(text("Cancel"));
        assertNull(trimmingView());
        assertTrue(was.sameAs(picture()));
        assertArrayEquals(sif, Files.readAllBytes(new File(folder, "shootingInfo.sif").toPath()));

        tap(R.id.edtBtnColor);
        drag(R.id.edBrightSlider, 1f);
        back();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertFalse(editor.isFinishing());
        assertFalse(new File(folder, "colorParam.cpf").exists());
    }

    //-----------------------------------------------------------------------------------------
    // The user's side

    /**
     * Launches the app with the camera seeing the images, picks the mode ("normal" or
     * "composite", with its fewest frames), shoots, feeds the frames and taps Edit in the
     * after-shot menu; waits until the editor shows its first picture.
     */
    private void shootAndEdit(String mode, File... images) throws Exception {
        File dir = images[0].getParentFile();
        host = new Host(images.length > 1 ? dir.getPath() : images[0].getPath());
        host.launch(true);
        host.idle(1500);
        host.frames(2);
        tap(R.id.btn_mode);
        tap(mode.equals("normal") ? R.id.btn_mdnormal : R.id.btn_mdcomposite);
        if (mode.equals("composite")) {
            drag(R.id.composite_number_slider, 0f);
            tap(text("Close"));
        }
        tap(text("Shoot"));
        host.frames(mode.equals("normal") ? 2 : 11);
        await(() -> host.top().findViewById(R.id.menu_editor).isShown(), "the after-shot menu");
        tap(text("Edit"));
        editor = (NgtShtEditor) host.top();
        await(() -> preview() != null && !editor.findViewById(R.id.adsIntCover).isShown(), "the editor's picture");
        host.idle(600);
    }

    /** Back, then Yes to the question: the editor closes. */
    private void exit() throws InterruptedException {
        tap(text("Back"));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.query_exit_editor_msg), shadowOf(dlg).getMessage().toString());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(editor.isDestroyed());
    }

    /** Taps the view (a press and a release at its centre) and lets the click throttle pass. */
    private void tap(int id) throws InterruptedException {
        tap(host.top().findViewById(id));
    }

    private void tap(View v) throws InterruptedException {
        assertTrue(v + " shown", v.isShown());
        touch(v, 0.5f, 0.5f, MotionEvent.ACTION_DOWN);
        touch(v, 0.5f, 0.5f, MotionEvent.ACTION_UP);
        host.idle(600);
    }

    /** Drags the slider's thumb to the fraction of its track. */
    private void drag(int id, float fraction) throws InterruptedException {
        SeekBar bar = host.top().findViewById(id);
        assertTrue(bar + " shown", bar.isShown());
        float fx = (bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())) / bar.getWidth();
        touch(bar, fx, 0.5f, MotionEvent.ACTION_DOWN);
        touch(bar, fx, 0.5f, MotionEvent.ACTION_MOVE);
        touch(bar, fx, 0.5f, MotionEvent.ACTION_UP);
        host.idle(100);
    }

    /** Taps the spinner, then the item in its drop-down list. */
    private void select(int id, int position) throws InterruptedException {
        tap(id);
        ListPopupWindow list = shadowOf(host.app).getLatestListPopupWindow();
        assertTrue(list.isShowing());
        ListView items = list.getListView();
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
        host.idle(100);
    }

    /** One touch event at the fractions (fx, fy) of the view, sent to its window. */
    private void touch(View v, float fx, float fy, int action) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + fx * v.getWidth(), at[1] + fy * v.getHeight(), 0);
        host.top().dispatchTouchEvent(e);
        e.recycle();
        host.idle(10);
    }

    private View text(String label) {
        View v = find(host.top().getWindow().getDecorView(), label);
        assertNotNull(label, v);
        return v;
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isShown())
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------------------------
    // What the user sees

    /** The bitmap the editor last drew into its preview, or null. */
    private Bitmap preview() {
        ImageView v = editor.findViewById(R.id.preview);
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The edit area as shown: the preview with the vignette overlay. */
    private Bitmap picture() {
        View area = editor.findViewById(R.id.appEditArea);
        Bitmap bmp = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(bmp));
        return bmp;
    }

    /** A user's action. */
    private interface Action {
        void run() throws Exception;
    }

    /** Does the action, waits until the editor has drawn again and tells whether the picture changed. */
    private boolean changes(Action action) throws Exception {
        Bitmap was = picture();
        Bitmap drawn = preview();
        action.run();
        await(() -> preview() != drawn, "a redraw");
        return !was.sameAs(picture());
    }

    /** Runs the main thread (and lets the app's own threads and timer run) until ok, for up to 60 s. */
    private void await(BooleanSupplier ok, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what);
            host.idle(50);
        }
    }

    /** The back key, pressed and released. */
    private void back() throws InterruptedException {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle(600);
    }

    /** Two fingers at the view's centre, spreading from one distance apart to the other. */
    private void pinch(View v, float from, float to) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        fingers(t, MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        fingers(t, MotionEvent.ACTION_MOVE, cx - from / 2, cy);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, cx - from / 2, cy, cx + from / 2, cy);
        for (int i = 1; i <= 5; i++) {
            float d = from + (to - from) * i / 5;
            fingers(t, MotionEvent.ACTION_MOVE, cx - d / 2, cy, cx + d / 2, cy);
        }
        fingers(t, MotionEvent.ACTION_POINTER_UP | second, cx - to / 2, cy, cx + to / 2, cy);
        fingers(t, MotionEvent.ACTION_UP, cx - to / 2, cy);
    }

    /** One touch event of one or two fingers at window positions (x0, y0, x1, y1). */
    private void fingers(long down, int action, float... xy) throws InterruptedException {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        host.top().dispatchTouchEvent(e);
        e.recycle();
        host.idle(10);
    }

    /** The image matrix recorded in the shot's shootingInfo.sif. */
    private float[] recordedMatrix() {
        String folder = editor.getIntent().getStringExtra(NgtShtEditor.exDataPath);
        NdkCapture ndk = NdkCapture.getInstance();
        long si = ndk.loadShootingInfo(new File(folder, "shootingInfo.sif").getPath());
        float[] m = new float[9];
        ndk.get_ShootingInfo_imgmtx(si, m);
        ndk.deleteShootingInfo(si);
        return m;
    }

    private static double scale(float[] m) {
        return Math.hypot(m[0], m[3]);
    }

    private static double angle(float[] m) {
        return Math.toDegrees(Math.atan2(m[3], m[0]));
    }

    private ViewGroup trimmingView() {
        ViewGroup area = editor.findViewById(R.id.appEditArea);
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof TrimmingUIView)
                return (ViewGroup) area.getChildAt(i);
        }
        return null;
    }

    private static Bitmap tilePreview(LinearLayout base, int i) {
        ImageView img = (ImageView) ((ViewGroup) base.getChildAt(i)).getChildAt(0);
        return ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    private static boolean grey(Bitmap bmp) {
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c))
                    return false;
            }
        }
        return true;
    }

    private static int luma(int c) {
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    //-----------------------------------------------------------------------------------------

    /**
     * A made night scene of 1280x720, the camera's preview size: a dark sky over a lit ground, the
     * horizon at mid height, coloured lights in the corners. shift brightens it by that much. The
     * scenes of one name share a folder, for a camera that sees them in turn.
     */
    private static File scene(String name, int shift) throws Exception {
        BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < 720; y++) {
            int k = y < 360 ? y * 40 / 360 : 140 + (y - 360) * 60 / 360;
            g.setColor(new java.awt.Color(15 + k / 2 + shift, 20 + k / 2 + shift, 60 + shift));
            g.fillRect(0, y, 1280, 1);
        }
        int[][] lights = {{60, 40, 230, 190, 90}, {1100, 60, 90, 160, 230}, {80, 600, 210, 60, 60}, {1120, 620, 120, 220, 120}};
        for (int[] l : lights) {
            g.setColor(new java.awt.Color(Math.min(255, l[2] + shift), Math.min(255, l[3] + shift), Math.min(255, l[4] + shift)));
            g.fillOval(l[0], l[1], 80, 60);
        }
        g.dispose();
        File dir = new File("target/scenes", name).getAbsoluteFile();
        dir.mkdirs();
        File f = new File(dir, shift + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }
}
