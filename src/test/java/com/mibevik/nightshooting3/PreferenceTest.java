package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mibevik.Native.NdkCapture;
import com.mibevik.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Preferences: from the app's start through the host, the shooting screen's settings
 * button opens the preference screen, each control is changed as a user does, and where the app
 * reads the setting it acts on it: the size preset on the preview size, the cache count on the
 * cache shots kept, the language on the next start's strings, the after-shot action and the SD
 * card with its tree grant on where a shot goes, geotag on the GPS mark and the shot's position.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceTest {
    private static final String TREE = "content://com.android.externalstorage.documents/tree/";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(null);
    }

    @Test
    public void eachSettingIsKeptAndRead() throws Exception {
        new File(host.storage.sdCard, "DCIM").mkdirs();
        host.launch(true);
        host.idle(1500);
        host.gps(35.6586, 139.7454, 40.0);
        host.frames(2);
        Activity sht = host.top();
        assertEquals("720 x 720", text(sht, R.id.txt_information)); // L is 1280x720, cropped 1:1
        assertEquals(View.VISIBLE, sht.findViewById(R.id.geotag_icon).getVisibility());
        File cache = new File(NgtShtData.getRawCachePath(null)).getParentFile();
        for (int i = 1; i <= 25; i++) {
            assertTrue(new File(cache, String.format("20240101_0000%02d", i)).mkdirs());
        }

        click(sht, sht.getString(R.string.action_settings));
        Activity pref = host.top();
        assertTrue(pref instanceof NgtShtPreference);
        choose(R.id.pref_backsize_l_spn, 3);     // L: 640x480
        choose(R.id.pref_camera_cachemax_spn, 1); // 20 cache shots
        choose(R.id.pref_language_spn, NgtShtSettings.kLanguage_Japanese);
        choose(R.id.pref_camera_editor_spn, NgtShtSettings.kEditorMode_SaveRaw);
        choose(R.id.pref_camera_sdcard_spn, 1);
        dialog(R.string.select_sdcard_dcim);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.sent().getAction());
        host.back(Activity.RESULT_OK, new Intent().setData(sdDcim()));
        assertEquals(sdDcim(), pref.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        click(pref, pref.findViewById(R.id.pref_geotag_switch));
        key(KeyEvent.KEYCODE_BACK);

        assertEquals(sht, host.top());
        host.idle(300);
        host.frames(2);
        assertEquals("480 x 480", text(sht, R.id.txt_information));
        String[] kept = cache.list((d, n) -> n.startsWith("20240101"));
        Arrays.sort(kept);
        assertEquals(20, kept.length);
        assertEquals("20240101_000006", kept[0]); // the 5 oldest went
        assertEquals(View.INVISIBLE, sht.findViewById(R.id.geotag_icon).getVisibility());

        // a normal shot goes, as RAW, to the SD card, without the after-shot menu, and unmarked
        click(sht, sht.findViewById(R.id.btn_mode));
        click(sht, sht.findViewById(R.id.btn_mdnormal));
        click(sht, sht.getString(R.string.shutter));
        File raw = new File(NgtShtData.getRawdataPath("", true, false));
        assertTrue(raw.getPath().startsWith(host.storage.sdCard.getPath()));
        File shot = null;
        for (long end = System.currentTimeMillis() + 60000; shot == null && System.currentTimeMillis() < end; ) {
            host.frames(1);
            File[] got = raw.listFiles((d, n) -> n.matches("^[0-9]+_[0-9]+$"));
            shot = (got != null && got.length == 1) ? got[0] : null;
        }
        assertNotNull("the shot on the SD card", shot);
        host.idle(300);
        assertEquals(View.INVISIBLE, sht.findViewById(R.id.menu_editor).getVisibility());
        NdkCapture ndk = NdkCapture.getInstance();
        long info = ndk.loadShootingInfo(new File(shot, NgtShtSettings.ShootingInfoFile).getPath());
        assertTrue(info != 0);
        assertEquals(0.0, ndk.get_ShootingInfo_latitude(info), 0.0);
        ndk.deleteShootingInfo(info);

        // leave the app; the next start, in a new process, is in Japanese and shows the settings kept
        key(KeyEvent.KEYCODE_BACK);
        dialog(R.string.query_exit_msg);
        assertNull(host.top());
        setStatic(NgtShtSettings.class, "theSettings", null);
        host.launch(true);
        host.idle(1500);
        sht = host.top();
        click(sht, "設定");
        pref = host.top();
        assertEquals(3, spinner(R.id.pref_backsize_l_spn).getSelectedItemPosition());
        assertEquals("20", spinner(R.id.pref_camera_cachemax_spn).getSelectedItem());
        assertEquals(NgtShtSettings.kLanguage_Japanese, spinner(R.id.pref_language_spn).getSelectedItemPosition());
        assertEquals(" " + pref.getString(R.string.pref_editor_saveraw) + " ", spinner(R.id.pref_camera_editor_spn).getSelectedItem());
        assertEquals(1, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        assertFalse(((ToggleButton) pref.findViewById(R.id.pref_geotag_switch)).isChecked());
        assertEquals(sdDcim(), NgtShtSettings.getSettings().sdGalleryUri);
    }

    /**
     * The SD card choice: with no card it goes back to internal storage with a toast; with one,
     * backing out of the picker goes back too, else the picked tree decides: the card's root (DCIM
     * is made there and the user asked again), the built-in storage (off, no dialog), another
     * folder (asked again), the card's DCIM (kept); a kept, writable DCIM grant is used again
     * without the picker.
     */
    @Test
    public void sdCardTreeChoices() throws Exception {
        StorageManager sm = (StorageManager) host.app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList(); // no card in the slot
        host.launch(true);
        host.idle(1500);
        host.frames(2);
        click(host.top(), host.top().getString(R.string.action_settings));
        Activity pref = host.top();
        choose(R.id.pref_camera_sdcard_spn, 1);
        assertEquals(pref.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
        assertEquals(0, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        assertNull(host.sent());
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(host.storage.sdCardId, host.storage.sdCard, "SD card",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        choose(R.id.pref_camera_sdcard_spn, 1);
        dialog(R.string.select_sdcard_root);
        host.back(Activity.RESULT_CANCELED, null); // backed out of the picker: no tree, no SD
        assertEquals(0, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        assertFalse(NgtShtSettings.getSettings().useSdCard);
        choose(R.id.pref_camera_sdcard_spn, 1);
        dialog(R.string.select_sdcard_root);
        host.back(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE + host.storage.sdCardId + "%3A")));
        assertTrue(new File(host.storage.sdCard, "DCIM").isDirectory());
        assertEquals(0, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        dialog(R.string.select_sdcard_dcim_retry);
        assertEquals(1, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        host.back(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE + "primary%3A")));
        assertEquals(0, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        assertEquals(retry, ShadowAlertDialog.getLatestAlertDialog()); // no new dialog

        choose(R.id.pref_camera_sdcard_spn, 1);
        dialog(R.string.select_sdcard_dcim);
        host.back(Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE + host.storage.sdCardId + "%3APictures")));
        dialog(R.string.select_sdcard_dcim_retry2);
        host.back(Activity.RESULT_OK, new Intent().setData(sdDcim()));
        assertEquals(1, spinner(R.id.pref_camera_sdcard_spn).getSelectedItemPosition());
        assertTrue(NgtShtSettings.getSettings().useSdCard);
        assertEquals(4, pref.getContentResolver().getPersistedUriPermissions().size());

        choose(R.id.pref_camera_sdcard_spn, 0);
        choose(R.id.pref_camera_sdcard_spn, 1);
        assertNull(host.sent());
        assertTrue(NgtShtSettings.getSettings().useSdCard);
    }

    /**
     * Stored values from another phone: a size preset past this camera's list starts the camera
     * at its largest size and leaves the spinner on its first entry; a cache count of 0 is
     * unlimited and prunes nothing.
     */
    @Test
    public void storedPresetOutOfRangeAndUnlimitedCache() throws Exception {
        SharedPreferences.Editor e = host.app.getSharedPreferences("NightShooting3Pref", 0).edit();
        e.putInt("pref_sizePreset_0_2", 9).putInt("pref_maxCacheCount", 0).commit();
        host.launch(true);
        host.idle(1500);
        host.frames(2);
        Activity sht = host.top();
        assertEquals("1080 x 1080", text(sht, R.id.txt_information)); // 1920x1080
        File cache = new File(NgtShtData.getRawCachePath(null)).getParentFile();
        for (int i = 1; i <= 15; i++) {
            assertTrue(new File(cache, String.format("20240101_0000%02d", i)).mkdirs());
        }
        click(sht, sht.getString(R.string.action_settings));
        assertEquals(0, spinner(R.id.pref_backsize_l_spn).getSelectedItemPosition());
        assertEquals(host.top().getString(R.string.cacheInf), spinner(R.id.pref_camera_cachemax_spn).getSelectedItem());
        key(KeyEvent.KEYCODE_BACK);
        host.idle(300);
        assertEquals(15, cache.list((d, n) -> n.startsWith("20240101")).length);
    }

    private Uri sdDcim() {
        return Uri.parse(TREE + host.storage.sdCardId + "%3ADCIM");
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return host.top().findViewById(id);
    }

    /** Taps the view showing text. */
    private void click(Activity a, String text) throws InterruptedException {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        click(a, v);
    }

    /** Taps v, after the click throttle's pause. */
    private void click(Activity a, View v) throws InterruptedException {
        host.idle(600);
        assertTrue(v.performClick());
        host.idle(100);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Scrolls to the spinner, opens its list and taps its item at pos. */
    private void choose(int id, int pos) throws InterruptedException {
        Spinner spn = spinner(id);
        spn.requestRectangleOnScreen(new Rect(0, 0, spn.getWidth(), spn.getHeight()), true); // scrolled to
        host.idle(100);
        assertTrue(spn.performClick());
        host.idle(100);
        ListView list = shadowOf(host.app).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        host.idle(100);
    }

    /** The dialog shown has the message; its positive button is pressed. */
    private void dialog(int msg) throws InterruptedException {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(host.top().getString(msg), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    private void key(int code) throws InterruptedException {
        Activity a = host.top();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        host.idle(100);
    }
}
