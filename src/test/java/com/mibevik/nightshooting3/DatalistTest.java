package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mibevik.common.FileUtil;
import com.mibevik.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The data list's jobs, each from the app's start: shots are made on the shooting screen from the
 * host camera's frames, and the album button opens the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatalistTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(null);
    }

    /** Closes the screens left open, so that no editor timer runs on into the next test. */
    @After
    public void tearDown() throws Exception {
        while (host.top() != null) {
            host.top().finish();
            host.idle(100);
        }
    }

    // The list has a cache section and a section per date; each row shows the icon, the
    // date and the kind of shot; a row's edit button opens the editor, or for a continuous shot the
    // viewer, on that shot's folder.
    @Test
    public void listShowsSectionsAndOpensEditorOrViewer() throws Exception {
        start();
        shoot(R.id.btn_mdnormal, R.string.save_raw);
        shoot(R.id.btn_mdcontinuous, R.string.retake);
        String saved = only(internalRaw());
        String cached = only(cacheRaw());
        ListView lv = openList();

        assertEquals(str(R.string.cacheData), text(lv, 0, -1));
        assertRow(lv, 1, cached, "[10 frames] " + str(R.string.mode_continuous));
        assertEquals(date(saved).substring(0, 10), text(lv, 2, -1));
        assertRow(lv, 3, saved, str(R.string.mode_normal));
        assertEquals(4, lv.getAdapter().getCount());

        Activity viewer = edit(lv, 1);
        assertTrue(viewer instanceof NgtShtContinuousActivity);
        assertEquals(cached + "/", viewer.getIntent().getStringExtra("DataPath"));
        back();
        assertTrue(host.top() instanceof NgtShtDatalist);

        Activity editor = edit(lv(), 3);
        assertTrue(editor instanceof NgtShtEditor);
        assertEquals(saved + "/", editor.getIntent().getStringExtra("DataPath"));
    }

    // A cached shot is saved to internal storage (MoveRAW), moved on to the SD card
    // (Move2SD, with the SD badge) and back (Move2IN); the folder follows each move.
    @Test
    public void moveRawFromCacheToInternalToSdCardAndBack() throws Exception {
        File card = host.storage.sdCard;
        start();
        shoot(R.id.btn_mdnormal, R.string.retake);
        String name = new File(only(cacheRaw())).getName();
        ListView lv = openList();
        assertEquals(str(R.string.cacheData), text(lv, 0, -1));

        move(lv, R.id.btn_move2in, R.string.MoveRAW);
        assertEquals(0, cacheRaw().length);
        assertEquals(name, new File(only(internalRaw())).getName());
        lv = lv();
        assertFalse(str(R.string.cacheData).equals(text(lv, 0, -1)));
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.sdcard).getVisibility());

        move(lv, R.id.btn_move2sd, R.string.Move2SD);
        File onCard = new File(card, "Android/data/" + host.app.getPackageName() + "/files/Raw/" + name);
        assertTrue(new File(onCard, "shootingInfo.sif").isFile());
        assertEquals(0, internalRaw().length);
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.sdcard).getVisibility());

        move(lv, R.id.btn_move2in, R.string.Move2IN);
        assertFalse(onCard.exists());
        assertTrue(new File(only(internalRaw()), "shootingInfo.sif").isFile());
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.sdcard).getVisibility());
    }

    // A long press on a row shows its delete button; the row shrinks away and its folder
    // is deleted.
    @Test
    public void deleteShotFromList() throws Exception {
        start();
        shoot(R.id.btn_mdnormal, R.string.retake);
        String path = only(cacheRaw());
        ListView lv = openList();
        assertEquals(2, lv.getAdapter().getCount());

        longPress(lv, 1);
        Button delete = (Button) row(lv, 1).findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(delete);
        host.idle(1000);
        assertFalse(new File(path).exists());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(0, NgtShtDatalist.lstEntries.size());
    }

    // The old version's shots (two frames, and a bulb buffer) are found and offered;
    // after "yes" they are data folders in the list that open in the editor with their frames, the
    // old files are gone and the imported mark is there; a second refresh does not offer them.
    @Test
    public void importOldShots() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "NightShooting");
        File[] composite = writeOld(old, "NS0001", "2015/08/01 21:30:05", 1, 2, 0);
        File[] bulb = writeOld(old, "NS0002", "2015/08/02 22:00:00", 2, 1, 95);
        start();
        click(host.top().findViewById(R.id.btn_album));
        waitFor(() -> host.top() instanceof NgtShtDatalist);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.query_migrate_rawdata), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> host.top().findViewById(R.id.loadbusy).getVisibility() != View.VISIBLE);
        ListView lv = lv();

        File raw = new File(host.app.getFilesDir(), "Raw");
        for (File f : new File[]{composite[0], composite[1], bulb[0], bulb[1]}) {
            assertFalse(f.getName(), f.exists());
        }
        assertTrue(new File(raw, "20150801_213005/imported.mak").isFile());
        assertTrue(new File(raw, "20150802_220000/imported.mak").isFile());
        assertEquals("2015/08/02", text(lv, 0, -1));
        assertEquals("2015/08/02 22:00:00", text(lv, 1, R.id.name));
        assertEquals("64 x 48 " + str(R.string.mode_bulb) + "(00:01:35)", text(lv, 1, R.id.desc));
        assertEquals("2015/08/01", text(lv, 2, -1));
        assertEquals("64 x 48 [2 frames] " + str(R.string.mode_composit), text(lv, 3, R.id.desc));

        Activity editor = edit(lv, 3);
        assertEquals(str(R.string.mode_composit), ((TextView) editor.findViewById(R.id.edTitle)).getText().toString());
        preview(editor);
        click(editor.findViewById(R.id.edBtnComposite));
        assertEquals(1, ((SeekBar) editor.findViewById(R.id.edCompositeSlider)).getMax());   // frames 1..2
        back();
        editor = edit(lv(), 1);
        assertEquals(str(R.string.mode_bulb), ((TextView) editor.findViewById(R.id.edTitle)).getText().toString());
        Bitmap bmp = preview(editor);
        assertTrue(Color.red(bmp.getPixel(60, 20)) > Color.red(bmp.getPixel(4, 20)));   // the bulb buffer's ramp
        back();
        back();

        // the same old shot again, as if its files had not been deleted: the mark keeps it out
        File[] again = writeOld(old, "NS0001", "2015/08/01 21:30:05", 1, 2, 0);
        openList();   // filled without an answer: nothing was offered
        assertTrue(again[0].exists());
        assertEquals(4, lv().getAdapter().getCount());
    }

    // Rules of the import: "no" leaves the old shots where they are, unimported, and the
    // next refresh offers them again.
    @Test
    public void importDeclinedIsOfferedAgain() throws Exception {
        File[] composite = writeOld(new File(Environment.getExternalStorageDirectory(), "NightShooting"),
                "NS0001", "2015/08/01 21:30:05", 1, 2, 0);
        start();
        for (int i = 0; i < 2; i++) {
            click(host.top().findViewById(R.id.btn_album));
            waitFor(() -> host.top() instanceof NgtShtDatalist);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            assertEquals(str(R.string.query_migrate_rawdata), shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> host.top().findViewById(R.id.loadbusy).getVisibility() != View.VISIBLE);
            assertEquals(0, lv().getAdapter().getCount());
            assertTrue(composite[0].exists() && composite[1].exists());
            assertEquals(0, internalRaw().length);
            back();
        }
    }

    // Error paths of the row buttons: with the SD card gone a move to it shows
    // no_sdcard and the shot stays; a shot whose folder is gone opens nothing but "not found".
    @Test
    public void rowButtonsWithoutCardOrFolder() throws Exception {
        StorageManager sm = (StorageManager) host.app.getSystemService(Context.STORAGE_SERVICE);
        start();
        shoot(R.id.btn_mdnormal, R.string.save_raw);
        String path = only(internalRaw());
        ListView lv = openList();
        shadowOf(sm).resetStorageVolumeList();   // the card is taken out

        move(lv, R.id.btn_move2sd, R.string.Move2SD);
        assertEquals(str(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(path, only(internalRaw()));
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.sdcard).getVisibility());

        FileUtil.delete(path);
        Activity list = host.top();
        tap(lv, 1);
        click(row(lv, 1).findViewById(R.id.btn_edit));
        assertTrue(host.top() == list);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("not found : " + path + "/", shadowOf(d).getMessage().toString());
    }

    // Rules of deleting in the list's edit mode: the Edit button turns into Done, a row's
    // tap opens no buttons, the row's delete mark shows and hides its delete button, and Delete
    // removes the shot.
    @Test
    public void deleteInListEditMode() throws Exception {
        start();
        shoot(R.id.btn_mdnormal, R.string.retake);
        String path = only(cacheRaw());
        ListView lv = openList();
        Button mode = (Button) host.top().findViewById(R.id.btn_lstedit);
        click(mode);
        assertEquals(str(R.string.listedit_done), mode.getText().toString());

        tap(lv, 1);
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.btn_edit).getVisibility());
        click(row(lv, 1).findViewById(R.id.btn_delete_req2));
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.btn_delete).getVisibility());
        click(row(lv, 1).findViewById(R.id.btn_delete_req2));
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.btn_delete).getVisibility());
        assertTrue(new File(path).exists());

        click(row(lv, 1).findViewById(R.id.btn_delete_req2));
        click(row(lv, 1).findViewById(R.id.btn_delete));
        host.idle(1000);
        assertFalse(new File(path).exists());
        assertEquals(1, lv.getAdapter().getCount());
        click(mode);
        assertEquals(str(R.string.listedit), mode.getText().toString());
    }

    // ---- the user's steps

    private void start() throws Exception {
        host.launch(true);
        host.idle(1500);
        waitFor(() -> host.top() instanceof NgtShtShooting && host.frames(1) == 1);
    }

    /** Chooses a mode in the mode menu, shoots, and answers the after-shot menu with a button. */
    private void shoot(int modeButton, int answer) throws Exception {
        Activity a = host.top();
        click(a.findViewById(R.id.btn_mode));
        click(a.findViewById(modeButton));
        if (modeButton != R.id.btn_mdnormal) {
            click(button(a, R.string.close));
        }
        click(button(a, R.string.shutter));
        View menu = a.findViewById(R.id.menu_editor);
        waitFor(() -> {
            host.frames(1);
            return menu.getVisibility() == View.VISIBLE;
        });
        click(button(a, answer));
        host.idle(500);
    }

    /** The album button opens the list; returns the list once it is filled. */
    private ListView openList() throws Exception {
        click(host.top().findViewById(R.id.btn_album));
        waitFor(() -> host.top() instanceof NgtShtDatalist
                && host.top().findViewById(R.id.loadbusy).getVisibility() != View.VISIBLE);
        return lv();
    }

    private ListView lv() throws Exception {
        host.idle(100);
        return (ListView) host.top().findViewById(R.id.list);
    }

    /** Taps a row, then its edit button; returns the screen that opens. */
    private Activity edit(ListView lv, int pos) throws Exception {
        Activity list = host.top();
        tap(lv, pos);
        click(row(lv, pos).findViewById(R.id.btn_edit));
        waitFor(() -> host.top() != list);
        return host.top();
    }

    /** Taps the first row, then its shown move button, which has the given label. */
    private void move(ListView lv, int id, int label) throws Exception {
        tap(lv, 1);
        Button b = (Button) row(lv, 1).findViewById(id);
        assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals(str(label), b.getText().toString());
        click(b);
        waitFor(() -> host.top().findViewById(R.id.loadbusy).getVisibility() != View.VISIBLE
                && !busy());
    }

    /** Waits for the editor to show its picture, and returns it. */
    private Bitmap preview(Activity editor) throws Exception {
        ImageView v = (ImageView) editor.findViewById(R.id.preview);
        waitFor(() -> v.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) v.getDrawable()).getBitmap();
        assertEquals(64, bmp.getWidth());
        assertEquals(48, bmp.getHeight());
        return bmp;
    }

    private void longPress(ListView lv, int pos) throws Exception {
        View r = row(lv, pos);
        float x = r.getLeft() + r.getWidth() / 2f;
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.idle(1000);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.idle(600);
    }

    private void tap(ListView lv, int pos) throws Exception {
        lv.performItemClick(row(lv, pos), pos, pos);
        host.idle(600);
    }

    /** The back key, and "yes" if the screen asks. */
    private void back() throws Exception {
        Activity a = host.top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> host.top() != a);
    }

    private void click(View v) throws Exception {
        assertNotNull(v);
        assertTrue(v.performClick());
        host.idle(600);
    }

    // ---- what the screens show

    private void assertRow(ListView lv, int pos, String path, String desc) {
        View row = row(lv, pos);
        assertEquals(date(path), text(lv, pos, R.id.name));
        assertTrue(text(lv, pos, R.id.desc), text(lv, pos, R.id.desc).endsWith(desc.trim()));
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(240, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    /** "yyyy/MM/dd HH:mm:ss" of a data folder named yyyyMMdd_HHmmss. */
    private static String date(String path) {
        String n = new File(path).getName();
        return String.format("%s/%s/%s %s:%s:%s", n.substring(0, 4), n.substring(4, 6), n.substring(6, 8),
                n.substring(9, 11), n.substring(11, 13), n.substring(13, 15));
    }

    private View row(ListView lv, int pos) {
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertNotNull("row " + pos, v);
        return v;
    }

    private String text(ListView lv, int pos, int id) {
        View v = row(lv, pos);
        return ((TextView) (id < 0 ? v : v.findViewById(id))).getText().toString().trim();
    }

    private static Button button(Activity a, int text) {
        Button b = find(a.getWindow().getDecorView(), a.getString(text));
        assertNotNull(a.getString(text), b);
        return b;
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private String str(int id) {
        return host.app.getString(id);
    }

    // ---- the files

    /**
     * Writes an old version's shot in its layout (RawData): name.raw with frames of 64x48 NV21,
     * or for bulb (mode 2) the shutter time and the accumulated ARGB image; and its icon name.jpg.
     */
    private static File[] writeOld(File dir, String name, String date, int mode, int frames, int shutter)
            throws IOException {
        dir.mkdirs();
        int w = 64, h = 48;
        File raw = new File(dir, name + ".raw");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(raw)))) {
            out.writeUTF(date);
            out.writeInt(mode);
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(frames);
            if (mode == 2) {
                out.writeInt(shutter);
                for (int i = 0; i < w * h; i++) {
                    out.writeInt(0xFF000000 | (i % w) * 4 << 16 | 0x40 << 8 | 0x20);
                }
            } else {
                for (int f = 0; f < frames; f++) {
                    byte[] nv21 = new byte[w * h * 3 / 2];
                    Arrays.fill(nv21, 0, w * h, (byte) (60 + 80 * f));
                    Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
                    out.write(nv21);
                }
            }
        }
        File icon = new File(dir, name + ".jpg");
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new File[]{raw, icon};
    }

    private String[] internalRaw() {
        return shots(new File(host.app.getFilesDir(), "Raw"));
    }

    private String[] cacheRaw() {
        return shots(new File(host.app.getCacheDir(), "Raw"));
    }

    /** A busy indicator shows. */
    private static boolean busy() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    private static String[] shots(File dir) {
        File[] f = dir.listFiles((d, n) -> n.matches("^[0-9]+_[0-9]+$"));
        String[] s = new String[f == null ? 0 : f.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = f[i].getAbsolutePath();
        }
        Arrays.sort(s);
        return s;
    }

    private static String only(String[] paths) {
        assertEquals(Arrays.toString(paths), 1, paths.length);
        return paths[0];
    }

    /** Runs the app until cond holds; the app's own threads are real, so this waits in real time. */
    private void waitFor(Cond cond) throws Exception {
        long end = System.nanoTime() + 120_000_000_000L;
        while (!cond.holds()) {
            assertTrue("timed out at " + host.top(), System.nanoTime() < end);
            host.idle(50);
        }
    }

    private interface Cond {
        boolean holds() throws Exception;
    }
}
