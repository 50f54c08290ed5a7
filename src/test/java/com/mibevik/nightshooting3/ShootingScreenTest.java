package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevik.host.Host;
import com.mibevik.host.HostCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The shooting screen's jobs, run from the app's start in its host: launch, the preview
 * with its camera, size and aspect choices, composing and leaving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShootingScreenTest {
    private Host host;
    /** The back camera's parameters, live: the shadow camera shares one object per camera id. */
    private Camera.Parameters back;

    @Before
    public void setUp() throws InterruptedException {
        host = new Host(null);
        device();
    }

    /** With the camera permission the splash goes on to the shooting screen and is gone. */
    @Test
    public void launchGrantedOpensShootingScreen() throws InterruptedException {
        Activity splash = host.launch(true);
        assertTrue(splash instanceof NgtShtSplash);
        host.idle(1100);
        assertTrue(host.top() instanceof NgtShtShooting);
        assertTrue(splash.isFinishing());
    }

    /** Refused: the app stops at a dialog that cannot be dismissed. */
    @Test
    public void launchRefusedStopsAtDialog() throws InterruptedException {
        Activity splash = host.launch(false);
        host.idle(1100);
        assertTrue(host.top() instanceof NgtShtSplash);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(splash.getString(R.string.fatal_camera_permission), shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        // back is swallowed
        key(splash, KeyEvent.KEYCODE_BACK);
        assertSame(splash, host.top());
        assertFalse(splash.isFinishing());
    }

    /**
     * The preview runs at the size preset of the chosen size on the chosen camera, cropped
     * to the aspect; each choice applies at once and is kept in the settings.
     */
    @Test
    public void previewAppliesAndKeepsCameraSizeAndAspect() throws InterruptedException {
        Activity a = start();
        // the app's callback takes each frame, and queues none of them on the camera's callback
        // buffers, which its plain callback never reads
        ShadowCamera cam = camera();
        int taken = cam.getAddedCallbackBuffers().size();
        assertEquals(5, host.frames(5));
        assertEquals(taken, cam.getAddedCallbackBuffers().size());
        assertEquals(((SurfaceView) a.findViewById(R.id.preview)).getHolder(), cam.getPreviewDisplay());
        assertEquals(90, cam.getDisplayOrientation());
        // default size L is preset 1 of the sizes by area: 1280x720, square crop
        assertEquals("1280x720", back.get("preview-size"));
        TextView info = a.findViewById(R.id.txt_information);
        assertEquals("720 x 720", info.getText().toString());

        click(a.findViewById(R.id.btn_size));
        click(a.findViewById(R.id.menu_size).findViewWithTag("HD"));
        assertEquals("1920x1080", back.get("preview-size"));
        assertEquals("1080 x 1080", info.getText().toString());

        click(a.findViewById(R.id.btn_aspect));
        click(a.findViewById(R.id.menu_aspect).findViewWithTag("wide"));
        assertEquals("1920 x 1080", info.getText().toString());

        click(button(a, R.string.flip));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(5, host.frames(5));
        // the front camera has no torch and no exposure lock
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_flash).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_flashon).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_exposureLock).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_focusLock).getVisibility());

        SharedPreferences p = host.app.getSharedPreferences("NightShooting3Pref", Context.MODE_PRIVATE);
        assertEquals(1, p.getInt("pref_cameraId", -1));
        assertEquals(3, p.getInt("pref_sizeId", -1));
        assertEquals(3, p.getInt("pref_aspectId", -1));
    }

    /** Grid, pinch zoom, tap focus and exposure, AF/AE lock and torch reach the camera. */
    @Test
    public void composeGridZoomFocusExposureLocksTorch() throws InterruptedException {
        Activity a = start();
        ImageView grid = a.findViewById(R.id.grid);
        click(button(a, R.string.grid));
        assertEquals(View.VISIBLE, grid.getVisibility());
        Bitmap lines = ((BitmapDrawable) grid.getDrawable()).getBitmap();
        // a white line at a third of the crop, clear between the lines
        int line = lines.getPixel(lines.getWidth() / 3, lines.getHeight() / 2);
        assertTrue(Color.alpha(line) > 0xc0 && Color.red(line) > 0xc0 && Color.blue(line) > 0xc0);
        assertEquals(0, Color.alpha(lines.getPixel(lines.getWidth() / 6, lines.getHeight() / 2)));
        assertTrue(host.app.getSharedPreferences("NightShooting3Pref", 0).getBoolean("pref_grid", false));

        Rect r = new Rect();
        grid.getGlobalVisibleRect(r);
        // a tap above left of the centre (the camera's frame is turned 90 degrees), clear of the menus
        tap(a, r.exactCenterX() - 60, r.exactCenterY() - 40);
        Rect f = back.getFocusAreas().get(0).rect;
        assertEquals("auto", back.getFocusMode());
        assertTrue(f.centerX() < 0 && f.centerY() > 0);
        assertEquals(f, back.getMeteringAreas().get(0).rect);
        assertEquals(View.VISIBLE, a.findViewById(R.id.focusicon).getVisibility());
        focused();
        // a pinch zooms and leaves focus and metering where they were
        pinch(a, r.exactCenterX(), r.exactCenterY(), 60, 120);
        assertEquals(200, (int) back.getZoomRatios().get(back.getZoom()));
        assertEquals(f, back.getFocusAreas().get(0).rect);
        assertEquals(f, back.getMeteringAreas().get(0).rect);

        click(a.findViewById(R.id.btn_focusLock));
        click(a.findViewById(R.id.btn_exposureLock));
        assertTrue(back.getAutoExposureLock());
        tap(a, r.exactCenterX() + 60, r.exactCenterY() + 40);
        assertEquals(f, back.getFocusAreas().get(0).rect);
        assertEquals(f, back.getMeteringAreas().get(0).rect);

        click(a.findViewById(R.id.btn_flash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getFlashMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_flashon).getVisibility());
        click(a.findViewById(R.id.btn_flashon));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getFlashMode());
    }

    /**
     * Back from the list puts the newest shot's icon (none here) on the album button;
     * back on the shooting screen asks, and yes closes the app.
     */
    @Test
    public void leavingRefreshesAlbumIconThenExits() throws Exception {
        Set<Thread> timers = timers();
        // the album icon an earlier session left
        Bitmap red = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File icon = new File(host.app.getFilesDir(), "pref_lstIcon.jpg");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Activity a = start();
        Set<Thread> mine = timers();
        mine.removeAll(timers);
        assertEquals(1, mine.size());
        View album = a.findViewById(R.id.btn_album);
        assertTrue(album.getBackground() instanceof BitmapDrawable);

        click(album);
        Activity list = host.top();
        assertTrue(list instanceof NgtShtDatalist);
        assertEquals(0, host.frames(1));
        for (int i = 0; i < 100 && list.findViewById(R.id.loadbusy).getVisibility() == View.VISIBLE; i++) {
            host.idle(100);
        }
        key(list, KeyEvent.KEYCODE_BACK);
        assertSame(a, host.top());
        assertFalse(icon.exists());
        assertEquals(R.drawable.btn_album, shadowOf(album.getBackground()).getCreatedFromResId());
        assertTrue(previewing());

        key(a, KeyEvent.KEYCODE_BACK);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.query_exit_msg), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertSame(a, host.top());
        assertEquals(1, host.frames(1));
        key(a, KeyEvent.KEYCODE_BACK);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertNull(host.top());
        assertEquals(0, host.frames(1));
        // the screen's timer ends with it
        Thread timer = mine.iterator().next();
        timer.join(1000);
        assertFalse(timer.isAlive());
    }

    /** Storage refused: the screen asks once, and not again each time it comes back. */
    @Test
    public void refusedStorageIsNotAskedAgain() throws InterruptedException {
        host.app.getSharedPreferences("NightShooting3Pref", Context.MODE_PRIVATE).edit().putBoolean("pref_geoTag", false).commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        host.launch(false);
        host.idle(1100);
        Activity a = host.top();
        assertTrue(a instanceof NgtShtShooting);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(a.getString(R.string.no_sdcard_permission), ShadowToast.getTextOfLatestToast());
        click(button(a, R.string.action_settings));
        key(host.top(), KeyEvent.KEYCODE_BACK);
        assertSame(a, host.top());
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    /**
     * Rules of the start: saved ids outside their tables fall back to the first entry, a saved
     * size preset beyond the camera's sizes to the largest size; the working folder is emptied
     * and cached shots beyond the cache count are deleted, oldest first.
     */
    @Test
    public void startResetsBadSettingsAndPrunesCache() throws InterruptedException {
        host.app.getSharedPreferences("NightShooting3Pref", Context.MODE_PRIVATE).edit()
                .putInt("pref_sizeId", 9).putInt("pref_aspectId", -1).putInt("pref_sizePreset_0_0", 12)
                .putInt("pref_maxCacheCount", 2).commit();
        File raw = new File(host.app.getCacheDir(), "Raw");
        String[] shots = {"20200101_000000", "20210101_000000", "20220101_000000"};
        for (String s : shots) {
            assertTrue(new File(raw, s).mkdirs());
        }
        assertTrue(new File(raw, "Current/stale").mkdirs());
        Activity a = start();
        // S (0) takes preset 12, which this camera lacks: the largest size, cropped square
        assertEquals("1920x1080", back.get("preview-size"));
        assertEquals("1080 x 1080", ((TextView) a.findViewById(R.id.txt_information)).getText().toString());
        assertFalse(new File(raw, shots[0]).exists());
        assertTrue(new File(raw, shots[1]).exists() && new File(raw, shots[2]).exists());
        assertEquals(0, new File(raw, "Current").list().length);
    }

    /**
     * Rules of the locks: a lock the camera does not take (it is still focusing) leaves the button
     * as it was; unlocking returns to continuous focus over the whole frame, and a tap focuses again.
     */
    @Test
    public void locksFollowTheCamera() throws InterruptedException {
        Activity a = start();
        View lock = a.findViewById(R.id.btn_focusLock);
        Rect r = new Rect();
        a.findViewById(R.id.grid).getGlobalVisibleRect(r);
        tap(a, r.exactCenterX(), r.exactCenterY());
        click(lock);
        assertEquals(R.drawable.btn_focus, shadowOf(lock.getBackground()).getCreatedFromResId());
        focused();
        click(lock);
        assertEquals(R.drawable.btn_focuslock, shadowOf(lock.getBackground()).getCreatedFromResId());
        click(lock);
        assertEquals(R.drawable.btn_focus, shadowOf(lock.getBackground()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getFocusMode());
        assertNull(back.getFocusAreas());
        tap(a, r.exactCenterX() + 60, r.exactCenterY() + 40);
        assertEquals("auto", back.getFocusMode());
    }

    /** The live threads of java.util.Timer. */
    private static Set<Thread> timers() {
        Set<Thread> s = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                s.add(t);
            }
        }
        return s;
    }

    /** Launches with the permissions granted and waits until the shooting screen previews. */
    private Activity start() throws InterruptedException {
        host.launch(true);
        host.idle(1000);
        assertTrue(host.top() instanceof NgtShtShooting);
        assertTrue(previewing());
        return host.top();
    }

    /** Feeds frames until the camera takes one; false when it never does. */
    private boolean previewing() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (host.frames(1) == 1) {
                return true;
            }
        }
        return false;
    }

    /** A user's click, then the time until the next click is taken. */
    private void click(View v) throws InterruptedException {
        assertTrue(v.performClick());
        host.idle(600);
    }

    private void key(Activity a, int code) throws InterruptedException {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.idle(600);
    }

    /** The shown button with this text (the upper menu's text buttons have no id). */
    private static View button(Activity a, int text) throws InterruptedException {
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(v);
        return v;
    }

    private static View find(View v, String text) throws InterruptedException {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private void tap(Activity a, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        host.idle(100);
    }

    /** Two fingers at cx +- from horizontally, spread to cx +- to. */
    private void pinch(Activity a, float cx, float cy, float from, float to) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, cx, cy, to));
        a.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - to, cy, 0));
        host.idle(100);
        focused();
    }

    private static MotionEvent touch(long t, int action, float cx, float cy, float d) throws InterruptedException {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = (i == 0) ? cx - d : cx + d;
            pc[i].y = cy;
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The device: the host's back camera given zoom, continuous autofocus and an exposure lock,
     * and a front camera. (The host's camera has neither.)
     */
    private void device() throws InterruptedException {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Camera c = Camera.open(0);
        back = c.getParameters();
        back.set("focus-mode-values", "auto,continuous-picture");
        back.set("auto-exposure-lock-supported", "true");
        back.set("zoom-supported", "true");
        back.set("zoom-ratios", "100,150,200,250,300");
        back.set("max-zoom", "4");
        back.set("zoom", "0");
        c.setParameters(back);
        c.release();
    }

    /** The shadow of the camera the app has open (the host keeps it, but does not tell). */
    private static ShadowCamera camera() throws InterruptedException {
        Camera cam = ReflectionHelpers.getStaticField(HostCamera.class, "opened");
        return Shadow.extract(cam);
    }

    /**
     * The camera ends the autofocus run the app started, as a camera does once it has focused
     * (the host's camera never does).
     */
    private static void focused() throws InterruptedException {
        ShadowCamera s = camera();
        if (s.hasRequestedAutoFocus()) {
            s.invokeAutoFocusCallback(true, ReflectionHelpers.getStaticField(HostCamera.class, "opened"));
        }
    }
}
