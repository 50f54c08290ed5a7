package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibevik.common.FileUtil;
import com.mibevik.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The shooting jobs, each from the app's start: a normal, a composite, a bulb and a continuous
 * shot, geotagging, the shutter triggers and what follows a shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host host;
    private long lastShotDone;

    /**
     * A normal shot is a folder named by its date with the frame, the record and the icon;
     * the album button shows the icon.
     */
    @Test
    public void normalShotStoresFolderAndAlbumIcon() throws Exception {
        start("normal", halves(Color.WHITE, Color.BLACK));
        shoot(1);
        File shot = lastShot();
        Properties info = sif(shot);
        assertEquals(String.format("%04d%02d%02d_%02d%02d%02d", num(info, "year"), num(info, "month"), num(info, "day"),
                num(info, "hour"), num(info, "minute"), num(info, "second")), shot.getName());
        assertEquals("[frame0000.img, icon.jpg, shootingInfo.sif]", sorted(shot.list()));
        Bitmap album = ((BitmapDrawable) host.top().findViewById(R.id.btn_album).getBackground()).getBitmap();
        Bitmap icon = BitmapFactory.decodeFile(new File(shot, "icon.jpg").getPath());
        assertEquals(240, album.getWidth());
        assertNear(icon.getPixel(60, 60), album.getPixel(60, 60), 8);
        // the icon is the picture, its white and black in full
        assertNear(0xffffffff, icon.getPixel(60, 120), 2);
        assertNear(0xff000000, icon.getPixel(180, 120), 2);
        assertTrue(new File(host.app.getFilesDir(), "pref_lstIcon.jpg").exists());
    }

    /**
     * A composite shot stores its N frames; the editor shows their stack, and one frame when
     * the stitch count is 1.
     */
    @Test
    public void compositeShotStackedInEditorByStitchCount() throws Exception {
        start("composite", solid(Color.BLACK), solid(Color.WHITE));
        drag(R.id.composite_number_slider, 0);
        assertEquals("10", text(R.id.composite_number));
        clickText(R.string.close);
        shoot(10);
        assertEquals(10, lastShot().list((d, n) -> n.startsWith("frame")).length);
        clickText(R.string.edit);
        await("editor", () -> host.top() instanceof NgtShtEditor && preview() != null);
        Bitmap stack = preview();
        // black and white frames in turn average to grey
        assertNear(0xff808080, centre(stack), 3);
        click(R.id.edBtnComposite);
        drag(R.id.edCompositeSlider, 0);
        assertEquals("1", text(R.id.edCompositeValue));
        // one frame: black or white
        await("rebuilt", () -> Math.abs((centre(preview()) & 0xff) - 0x80) > 0x60);
    }

    /**
     * A bulb shot stores the frames lightened into one image; the list shows it with its
     * exposure time.
     */
    @Test
    public void bulbShotStoresAccumulatedImageWithItsTime() throws Exception {
        start("bulb", halves(Color.WHITE, Color.BLACK), halves(Color.BLACK, Color.WHITE));
        drag(R.id.bulb_time_slider, 2);
        assertEquals("00:00:01", text(R.id.bulb_time));
        clickText(R.string.close);
        shutter();
        // the exposure runs on the clock
        for (int i = 0; i < 600 && current().exists(); i++) {
            host.frames(1);
        }
        awaitAfterShot();
        File shot = lastShot();
        assertEquals("[bulb.img, icon.jpg, shootingInfo.sif]", sorted(shot.list()));
        float speed = Float.parseFloat(sif(shot).getProperty("shutterSpeed"));
        assertTrue("" + speed, speed >= 1);
        clickText(R.string.retake);
        click(R.id.btn_album);
        await("list", () -> host.top() instanceof NgtShtDatalist && rows().size() > 0);
        View row = rows().get(0);
        String desc = ((TextView) row.findViewById(R.id.desc)).getText().toString();
        assertTrue(desc, desc.endsWith(String.format("(00:00:%02d)", (int) (speed + 0.5f))));
        // each half was lit in some frame
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertNear(0xffffffff, icon.getPixel(60, 120), 3);
        assertNear(0xffffffff, icon.getPixel(180, 120), 3);
    }

    /**
     * A continuous shot takes N frames at the interval; the viewer steps to the next and
     * opens it in the editor.
     */
    @Test
    public void continuousShotAtIntervalSteppedInViewer() throws Exception {
        // more pictures than frames in an interval: each shot sees another one
        BufferedImage[] greys = new BufferedImage[11];
        for (int i = 0; i < greys.length; i++) {
            greys[i] = solid(new Color(i * 20, i * 20, i * 20));
        }
        start("continuous", greys);
        drag(R.id.continuous_number_slider, 0);
        drag(R.id.continuous_interval_slider, 50);
        assertEquals("10", text(R.id.continuous_number));
        assertEquals("1.00", text(R.id.continuous_interval));
        clickText(R.string.close);
        shutter();
        feed(5);
        assertEquals("1/10", text(R.id.shootingInfo1));
        feed(6);
        assertEquals("2/10", text(R.id.shootingInfo1));
        for (int i = 0; i < 300 && current().exists(); i++) {
            feed(1);
        }
        awaitAfterShot();
        assertEquals(10, lastShot().list((d, n) -> n.startsWith("frame")).length);
        clickText(R.string.edit);
        String name = host.top().getString(R.string.continuous_name);
        await("viewer", () -> host.top() instanceof NgtShtContinuousActivity
                && text(R.id.edTitle).equals(name + " 1/10"));
        Bitmap first = preview();
        clickText(R.string.next);
        await("next", () -> text(R.id.edTitle).equals(name + " 2/10"));
        int second = centre(preview());
        assertNotEquals(centre(first) & 0xff, second & 0xff);
        assertTrue(new File(host.app.getCacheDir(), "continuous_cache/cacheImage1.jpg").exists());
        clickText(R.string.edit);
        await("editor", () -> host.top() instanceof NgtShtEditor && preview() != null);
        assertEquals(host.top().getString(R.string.mode_continuous) + ":2", text(R.id.edTitle));
        assertNear(second, centre(preview()), 8);
    }

    /**
     * The viewer: a frame stepped past while it is being built keeps its own picture, and
     * going back shows it.
     */
    @Test
    public void frameSteppedPastWhileBuildingKeepsItsPicture() throws Exception {
        String name = continuousInViewer();
        View next = shown(R.string.next);
        assertTrue(next.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(250);
        // one tick of the viewer's timer starts the build of 2/10; the user taps Next again
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(next.performClick());
        await("3/10", () -> text(R.id.edTitle).equals(name + " 3/10"));
        host.idle(1000);
        clickText(R.string.prev);
        host.idle(1000);
        assertEquals(name + " 2/10", text(R.id.edTitle));
    }

    /** The viewer: re-created on a configuration change, the old one's timer ends. */
    @Test
    public void viewerRecreatedKeepsOneTimer() throws Exception {
        continuousInViewer();
        Activity old = host.top();
        old.recreate();
        host.idle(1000);
        assertTrue(host.top() instanceof NgtShtContinuousActivity);
        assertNotSame(old, host.top());
        Timer timer = ReflectionHelpers.getField(old, "mainTimer");
        try {
            timer.schedule(new TimerTask() { public void run() { } }, 60000);
            fail("the old viewer's timer still runs");
        } catch (IllegalStateException cancelled) {
            // cancelled at destroy
        }
    }

    /**
     * With the setting on, a shot records the fix it has (none before one comes) and the
     * list shows the badge.
     */
    @Test
    public void geotagRecordedWithFixAndShownInList() throws Exception {
        start("normal", solid(Color.GRAY));
        shoot(1);
        String without = lastShot().getName();
        clickText(R.string.retake);
        host.gps(35.5, 139.25, 40.0);
        shoot(1);
        Properties info = sif(lastShot());
        assertEquals("35.5 139.25 40.0", info.getProperty("latitude") + " " + info.getProperty("longitude") + " "
                + info.getProperty("altitude"));
        clickText(R.string.retake);
        click(R.id.btn_album);
        await("list", () -> host.top() instanceof NgtShtDatalist && rows().size() == 2);
        for (View row : rows()) {
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            boolean tagged = !name.replaceAll("[/: ]", "").equals(without.replace("_", ""));
            assertEquals(name, tagged ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.geotag).getVisibility());
        }
    }

    /**
     * The self-timer counts down and shoots; a held press shoots with touch shutter on; stop
     * ends a composite shot.
     */
    @Test
    public void selfTimerTouchShutterAndStop() throws Exception {
        start("normal", solid(Color.GRAY));
        pick(R.id.btn_timer, R.id.menu_timer, "5");
        shutter();
        assertEquals("5", text(R.id.self_timer_text));
        host.idle(3500);
        assertEquals("1", text(R.id.self_timer_text));
        host.frames(1);
        assertEquals(0, current().list().length);
        host.idle(1000);
        host.frames(1);
        awaitAfterShot();
        String timed = lastShot().getName();
        clickText(R.string.retake);

        // touch shutter: press and hold the preview
        nextSecond();
        click(R.id.btn_touch);
        click(R.id.menu_cover);
        View pv = host.top().findViewById(R.id.preview);
        int[] at = new int[2];
        pv.getLocationInWindow(at);
        float x = at[0] + pv.getWidth() / 2f, y = at[1] + pv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        host.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.idle(750);
        host.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 750, MotionEvent.ACTION_UP, x, y, 0));
        host.frames(1);
        awaitAfterShot();
        String touched = lastShot().getName();
        assertNotEquals(timed, touched);
        clickText(R.string.retake);

        // stop a composite shot of 10 after 3 frames
        mode("composite");
        clickText(R.string.close);
        shutter();
        host.frames(3);
        click(R.id.shootingStopBtn);
        host.frames(1);
        awaitAfterShot();
        assertNotEquals(touched, lastShot().getName());
        assertEquals(3, lastShot().list((d, n) -> n.startsWith("frame")).length);
        assertEquals(3, num(sif(lastShot()), "stitchCount"));
    }

    /** A bulb shot ended with stop records the frames it stored and the time it was open. */
    @Test
    public void bulbShotStoppedRecordsItsFramesAndTime() throws Exception {
        start("bulb", solid(Color.WHITE));
        clickText(R.string.close);
        shutter();
        host.frames(5);
        click(R.id.shootingStopBtn);
        host.frames(1);
        awaitAfterShot();
        Properties info = sif(lastShot());
        assertEquals(5, num(info, "frames"));
        assertTrue(Float.parseFloat(info.getProperty("shutterSpeed")) > 0);
    }

    /**
     * After a shot the app asks (its menu saves RAW), saves RAW or opens the editor, as set
     * in the preferences.
     */
    @Test
    public void afterShotActionFollowsSetting() throws Exception {
        start("normal", solid(Color.GRAY));
        // ask (the first setting): the menu's save RAW
        shoot(1);
        String asked = lastShot().getName();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.menu_editor).getVisibility());
        clickText(R.string.save_raw);
        await("asked saved", () -> saved(asked));
        assertFalse(new File(host.app.getCacheDir(), "Raw/" + asked).exists());
        // save RAW
        editorMode(1);
        shoot(1);
        assertEquals(2, new File(host.app.getFilesDir(), "Raw").list().length);
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.menu_editor).getVisibility());
        // edit now
        editorMode(0);
        shoot(1);
        assertTrue(host.top() instanceof NgtShtEditor);
        assertEquals(lastShot().getPath() + "/", host.top().getIntent().getStringExtra("DataPath"));
    }

    /**
     * A frame that can't be saved ends the shot with the error, keeps no folder and resumes
     * shooting.
     */
    @Test
    public void frameSaveFailureShowsErrorAndKeepsNoShot() throws Exception {
        start("normal", solid(Color.GRAY));
        // the working folder can't be written
        assertTrue(FileUtil.delete(current().getPath()));
        assertTrue(current().createNewFile());
        shoot(1);
        // shooting resumes with a new working folder
        await("restart", () -> current().isDirectory());
        assertEquals(host.top().getString(R.string.failedSaveFrame),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new File(host.app.getCacheDir(), "Raw").list((d, n) -> n.matches("[0-9]+_[0-9]+")).length);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.shtLowerMenu).getVisibility());
    }

    /** A tap on the countdown cancels the self-timer: the menus come back and nothing is shot. */
    @Test
    public void cancelledSelfTimerDoesNotShoot() throws Exception {
        start("normal", solid(Color.GRAY));
        pick(R.id.btn_timer, R.id.menu_timer, "5");
        shutter();
        click(R.id.self_timer);
        host.idle(1000);
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.self_timer).getVisibility());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.shtLowerMenu).getVisibility());
        host.idle(5000);
        host.frames(2);
        assertEquals(0, current().list().length);
    }

    /**
     * The cache keeps the newest shots up to its limit: the restart after a shot deletes the oldest
     * beyond it.
     */
    @Test
    public void cacheKeepsNewestShotsUpToLimit() throws Exception {
        // ten shots of earlier days fill the cache (10 by default)
        File raw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Raw");
        for (int i = 1; i <= 10; i++) {
            File old = new File(raw, String.format("201701%02d_000000", i));
            assertTrue(old.mkdirs());
            assertTrue(new File(old, "shootingInfo.sif").createNewFile());
        }
        start("normal", solid(Color.GRAY));
        assertEquals(10, raw.list((d, n) -> n.startsWith("2017")).length);
        shoot(1);
        String shot = lastShot().getName();
        clickText(R.string.retake);
        // the restart drops the oldest
        assertFalse(new File(raw, "20170101_000000").exists());
        assertTrue(new File(raw, "20170102_000000").exists());
        assertTrue(new File(raw, shot).exists());
        assertEquals(0, current().list().length);
    }

    // ---- the user and the phone ----

    /** A continuous shot of 10 frames opened in the viewer; returns the viewer's title name. */
    private String continuousInViewer() throws Exception {
        start("continuous", solid(Color.DARK_GRAY), solid(Color.LIGHT_GRAY));
        clickText(R.string.close);
        shutter();
        for (int i = 0; i < 300 && current().exists(); i++) {
            feed(1);
        }
        awaitAfterShot();
        clickText(R.string.edit);
        String name = host.top().getString(R.string.continuous_name);
        await("viewer", () -> host.top() instanceof NgtShtContinuousActivity
                && text(R.id.edTitle).equals(name + " 1/10"));
        return name;
    }

    /**
     * The app starts in a fresh process, with a camera that sees the images in turn, and the user
     * picks the shooting mode.
     */
    private void start(String mode, BufferedImage... images) throws Exception {
        File dir = tmp.newFolder();
        for (int i = 0; i < images.length; i++) {
            ImageIO.write(images[i], "png", new File(dir, "img" + i + ".png"));
        }
        host = new Host(dir.getPath());
        host.launch(true);
        host.idle(1500);
        assertTrue(host.top() instanceof NgtShtShooting);
        // the smallest preview size keeps the frames small
        pick(R.id.btn_size, R.id.menu_size, "S");
        mode(mode);
    }

    private static BufferedImage solid(Color c) {
        return halves(c, c);
    }

    private static BufferedImage halves(Color left, Color right) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, (x < 32 ? left : right).getRGB());
            }
        }
        return img;
    }

    private void mode(String tag) throws InterruptedException {
        pick(R.id.btn_mode, R.id.menu_mode, tag);
    }

    /** Opens a popup menu with its button and clicks the item with the tag. */
    private void pick(int button, int menu, String tag) throws InterruptedException {
        click(button);
        click(host.top().findViewById(menu).findViewWithTag(tag));
    }

    /** Sets the after-shot action in the preferences: 0 edit, 1 save RAW, 2 ask. */
    private void editorMode(int item) throws InterruptedException {
        clickText(R.string.action_settings);
        assertTrue(host.top() instanceof NgtShtPreference);
        Spinner spn = host.top().findViewById(R.id.pref_camera_editor_spn);
        spn.requestRectangleOnScreen(new Rect(0, 0, spn.getWidth(), spn.getHeight()), true);
        click(spn);
        ListView list = shadowOf(host.app).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
        host.idle(100);
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle(600);
        assertTrue(host.top() instanceof NgtShtShooting);
    }

    /** Presses the shutter, lets the camera deliver n frames and waits for the shot's end. */
    private void shoot(int frames) throws InterruptedException {
        shutter();
        host.frames(frames);
        awaitAfterShot();
    }

    private void shutter() throws InterruptedException {
        nextSecond();
        clickText(R.string.shutter);
    }

    /** A shot is named by the second it was taken in: the next one waits for the next second. */
    private void nextSecond() throws InterruptedException {
        long wait = lastShotDone + 1000 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    /** The camera delivers a frame every 100 ms, n times. */
    private void feed(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            host.frames(1);
            host.idle(67);
        }
    }

    /** Waits until the shot is stored and its after-shot action taken. */
    private void awaitAfterShot() throws InterruptedException {
        await("after shot", () -> !(host.top() instanceof NgtShtShooting)
                || host.top().findViewById(R.id.menu_editor).getVisibility() == View.VISIBLE
                || host.top().findViewById(R.id.shtLowerMenu).getVisibility() == View.VISIBLE);
        lastShotDone = System.currentTimeMillis();
    }

    private File current() {
        return new File(host.app.getCacheDir(), "Raw/Current");
    }

    private File lastShot() {
        File[] shots = new File(host.app.getCacheDir(), "Raw").listFiles((d, n) -> n.matches("[0-9]+_[0-9]+"));
        Arrays.sort(shots);
        return shots[shots.length - 1];
    }

    private static Properties sif(File shot) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(shot, "shootingInfo.sif"))) {
            p.load(in);
        }
        return p;
    }

    private Bitmap preview() {
        ImageView v = host.top().findViewById(R.id.preview);
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The rows of the data list shown. */
    private List<View> rows() {
        ListView list = host.top().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.desc) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private void click(View v) throws InterruptedException {
        assertNotNull(v);
        assertTrue(v.performClick());
        host.idle(600);
    }

    private void click(int id) throws InterruptedException {
        click(host.top().findViewById(id));
    }

    /** Clicks the shown view whose text is the string. */
    private void clickText(int text) throws InterruptedException {
        click(shown(text));
    }

    /** The shown view whose text is the string. */
    private View shown(int text) {
        ArrayList<View> found = new ArrayList<>();
        String s = host.top().getString(text);
        host.top().getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown() || !((TextView) v).getText().toString().equals(s));
        assertEquals(s, 1, found.size());
        return found.get(0);
    }

    /** Drags the slider's thumb to progress p, as a finger does. */
    private void drag(int id, int p) throws InterruptedException {
        SeekBar bar = host.top().findViewById(id);
        assertTrue(bar.isShown());
        float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + w * p / bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(p, bar.getProgress());
        host.idle(100);
    }

    /** Lets time pass until done, while the app's threads work. */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            host.idle(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static long num(Properties p, String key) {
        return Long.parseLong(p.getProperty(key));
    }

    private boolean saved(String name) {
        return new File(host.app.getFilesDir(), "Raw/" + name + "/shootingInfo.sif").exists();
    }

    /** Each colour channel of actual within tolerance of expected's. */
    private static void assertNear(int expected, int actual, int tolerance) {
        for (int sh = 0; sh <= 16; sh += 8) {
            int d = Math.abs((expected >> sh & 0xff) - (actual >> sh & 0xff));
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), d <= tolerance);
        }
    }

    private static String sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
