/*
 * Drives the app from its launch through the `Host` test harness and checks what leaves it:
 * gallery JPEGs with their size and EXIF, share intents with their image, and the paid state.
 * `start()` creates the `host` field that every helper uses, so each test calls it first. After
 * that, actions go through `click`, `export` and `pressBack`, each of which idles the host so
 * posted work can run. `waitFor` polls on the host for slower steps. Dialogs are read back through
 * Robolectric's shadows. The spinner property and the store's owned product are set per test and
 * reset in the `@After` method, so no state carries into the next test.
 */
package com.mibevik.nightshooting3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibevik.billingutil.IabHelper;
import com.mibevik.common.FileUtil;
import com.mibevik.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Saving, sharing and buying from the app's start: shoot one normal frame, open it in the editor
 * and export it by the export menu, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    /**
     * The shot is 1280x720 cropped square: 720x720. Unpaid exports are scaled down to 172800
     * pixels, the side rounded to the nearest pixel: 416x416.
     */
    private static final int FULL = 720;
    /**
     * Worked through: 720 × 720 = 518400, and 172800 / 518400 = 1/3. Its square root is about
     * 0.5774, so 720 × 0.5774 ≈ 415.7, which rounds to 416. `Math.round` returns a long, hence the
     * cast to int.
     */
    private static final int FREE = (int) Math.round(FULL * Math.sqrt(172800.0 / (FULL * FULL)));

    /**
     * Robolectric reads this system property. It is set before each test and cleared after, so it
     * does not stay on for other test classes in the same JVM.
     */
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    /**
     * Assigned only in `start()`; every helper dereferences it, so `start()` must run before any
     * of them.
     */
    private Host host;

    /**
     * A spinner tells its listener of a new selection once, after layout, as on Android;
     * Robolectric's shadow would also tell it at once from setSelection, so the Preferences' SD
     * spinner would ask for the card twice.
     */
    @Before
    public void realSpinners() {
        System.setProperty(REAL_SPINNER, "true");
    }

    /**
     * Runs after each test. It drops any product a test marked as owned, so the next test's start
     * is unpaid again.
     */
    @After
    public void storeOwnsNothing() {
        IabHelper.setOwnedSkuForTest(null);
        System.clearProperty(REAL_SPINNER);
    }

    // ---- the user's steps

    private Activity start() throws InterruptedException {
        // The idle gives the launch time to settle, so `top()` returns the screen the tests work
        // on.
        host = new Host(null);
        host.launch(true);
        host.idle(1500);
        return host.top();
    }

    /** Shoots one normal frame and opens it in the editor; returns the editor once it shows it. */
    private Activity shootAndEdit() throws InterruptedException {
        Activity sht = host.top();
        // The mode button opens the mode menu and normal mode is picked from it. The shutter is
        // found by its label, and it must be shown.
        click(sht.findViewById(R.id.btn_mode));
        click(sht.findViewById(R.id.btn_mdnormal));
        click(find(sht.getWindow().getDecorView(), sht.getString(R.string.shutter)));
        // Feeds camera frames so the shutter can take the shot. `waitFor` then polls until the
        // after-shot editor menu appears.
        host.frames(2);
        waitFor(() -> sht.findViewById(R.id.menu_editor).isShown());
        click(find(sht.findViewById(R.id.menu_editor), sht.getString(R.string.edit)));
        Activity ed = host.top();
        assertTrue(ed instanceof NgtShtEditor);
        // The editor loads its preview asynchronously, so exporting waits until the `ImageView`
        // holds a drawable.
        waitFor(() -> ((ImageView) ed.findViewById(R.id.preview)).getDrawable() != null);
        return ed;
    }

    /** Opens the export menu and picks an item; label is a string id. */
    private void export(Activity ed, int label) throws InterruptedException {
        click(ed.findViewById(R.id.edtBtnExport));
        click(find(ed.findViewById(R.id.edExportMenu), ed.getString(label)));
    }

    /** Answers the free version's size dialog; false when none came up. */
    private boolean passLimit(Activity act) throws InterruptedException {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be an older, dismissed one, so it counts only if it is still
        // showing and carries the size dialog's title. In the paid test no such dialog appears,
        // and this returns false.
        if (d == null || !d.isShowing() || !act.getString(R.string.limit_title).contentEquals(shadowOf(d).getTitle())) {
            return false;
        }
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return true;
    }

    /** Export, Save, "Save to Gallery" (the shot is not saved RAW) and the size dialog. */
    private void saveToGallery(Activity ed) throws InterruptedException {
        export(ed, R.string.saveTitle);
        // The Save choice dialog: positive saves to the gallery, negative saves RAW, as the RAW
        // test uses it.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ed.getString(R.string.saveTitle), shadowOf(choice).getTitle());
        click(choice.getButton(AlertDialog.BUTTON_POSITIVE));
        // An unpaid gallery save must bring up the size dialog before it writes anything.
        assertTrue(passLimit(ed));
    }

    /** Leaves the editor by the back key and opens the data list; returns the shot's row. */
    private View listRow(Activity ed) throws InterruptedException {
        pressBack(ed);
        // Back in the editor brings up a dialog; its positive button leaves for the shooting
        // screen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Activity sht = host.top();
        assertTrue(sht instanceof NgtShtShooting);
        click(sht.findViewById(R.id.btn_album));
        Activity lst = host.top();
        assertTrue(lst instanceof NgtShtDatalist);
        // A one-element array lets the lambda keep the view it found, since a lambda cannot assign
        // a local variable.
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(lst.findViewById(R.id.list), v -> v.getId() == R.id.saved)) != null);
        // The parent of the saved mark is the row view, which also holds the shared mark.
        return (View) row[0].getParent();
    }

    private Activity openSettings(Activity sht) throws InterruptedException {
        click(find(sht.getWindow().getDecorView(), sht.getString(R.string.action_settings)));
        assertTrue(host.top() instanceof NgtShtPreference);
        return host.top();
    }

    private void pressBack(Activity act) throws InterruptedException {
        // Both the down and the up event are sent, as a real key press gives both.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle(600);
    }

    // ---- helpers

    private void click(View v) throws InterruptedException {
        // `performClick` returns true only when a click listener ran, so tapping a view with no
        // handler fails the test.
        assertNotNull(v);
        assertTrue(v.performClick());
        host.idle(600);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 60-second wall-clock deadline. Each round idles the host 100 ms, then checks again,
        // and fails with "timed out" once past the deadline.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle(100);
        }
    }

    /** The first view under v that passes the test, or null. */
    private static View find(View v, Predicate<View> test) {
        // Depth-first search: the view itself is tested first, then each child subtree in order,
        // and the first match wins.
        if (test.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), test);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The shown text view (a button) under v that reads text. */
    private static View find(View v, String text) {
        // `isShown` skips hidden menus whose buttons share a label with the visible one.
        return find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText()) && t.isShown());
    }

    private static File galleryFile(File dir) {
        // `listFiles` returns null when the folder does not exist, hence `assertNotNull` with the
        // folder in the message. Exactly one `NS<digits>.jpg` must be there.
        File[] jpgs = dir.listFiles((d, n) -> n.matches("NS\\d+\\.jpg"));
        assertNotNull(dir + " missing", jpgs);
        assertEquals(1, jpgs.length);
        return jpgs[0];
    }

    /** An app outside that takes a shared image. */
    private void installSendApp(String pkg, String label) {
        // Registers a fake activity that resolves for `ACTION_SEND` with type `image/jpg`, so the
        // app's lookup of share targets finds it under this package and label.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Share";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpg"), ri);
    }

    /** The image a share intent carries. */
    private static File stream(Intent send) {
        // Only `file:` URIs pass; their path is the exported image on disk.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", uri.getScheme());
        return new File(uri.getPath());
    }

    private static int[] size(File jpg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With `inJustDecodeBounds` set, only the header is read: `outWidth` and `outHeight` are
        // filled and no bitmap is allocated.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    // ---- Save to the gallery

    @Test
    public void saveToGalleryWritesJpegWithExifAndTheListShowsSaved() throws Exception {
        start();
        // The position is set before shooting, so it is the one the shot records.
        host.gps(35.6812, 139.7671, 40);
        Activity ed = shootAndEdit();

        saveToGallery(ed);

        File jpg = galleryFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NightShooting"));
        assertEquals(FREE, size(jpg)[0]);
        assertEquals(FREE, size(jpg)[1]);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        // The EXIF date form is `yyyy:MM:dd HH:mm:ss`, and the original-date tag must hold the
        // same value.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(exif.getAttribute(ExifInterface.TAG_DATETIME), exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // A tolerance of 1e-4 degrees allows for EXIF storing the position as rationals.
        assertEquals(35.6812, latLong[0], 1e-4);
        assertEquals(139.7671, latLong[1], 1e-4);

        View row = listRow(ed);
        // A gallery save marks the row saved but not shared.
        assertEquals(View.VISIBLE, row.findViewById(R.id.saved).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.shared).getVisibility());
    }

    @Test
    public void saveToGalleryWritesASouthWestPositionInExif() throws Exception {
        start();
        // Negative latitude and longitude check that the south and west references are written,
        // not just the magnitudes.
        host.gps(-33.4489, -70.6693, 570);
        saveToGallery(shootAndEdit());

        File jpg = galleryFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NightShooting"));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(jpg.getPath()).getLatLong(latLong));
        assertEquals(-33.4489, latLong[0], 1e-4);
        assertEquals(-70.6693, latLong[1], 1e-4);
    }

    @Test
    public void saveRawFromTheEditorMovesTheShotAndTheNextSaveGoesToTheGallery() throws Exception {
        start();
        Activity ed = shootAndEdit();
        // Before it is saved, a shot sits in the cache's `Raw` folder; after Save RAW it is in the
        // files' `Raw` folder.
        File cache = new File(host.app.getCacheDir(), "Raw");
        File files = new File(host.app.getFilesDir(), "Raw");
        // Shot folders are named by eight digits, an underscore and six digits; the first match is
        // the new shot.
        String shot = cache.list((d, n) -> n.matches("\\d{8}_\\d{6}"))[0];

        export(ed, R.string.saveTitle);
        // The negative button saves RAW. The test waits until the shot's info file exists under
        // the files folder, and the cache copy must then be gone.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        waitFor(() -> new File(files, shot + "/shootingInfo.sif").exists());
        assertFalse(new File(cache, shot).exists());

        // saved RAW: no choice any more, straight to the gallery
        export(ed, R.string.saveTitle);
        // With the shot already saved RAW, Save skips the choice dialog and goes straight to the
        // size dialog.
        assertTrue(passLimit(ed));
        galleryFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NightShooting"));
        assertFalse(new File(cache, shot).exists());
        assertEquals(View.VISIBLE, listRow(ed).findViewById(R.id.saved).getVisibility());
    }

    @Test
    public void saveToTheSdCardGoesThroughItsTreeElseByPathAndKeepsTheFileWhenBothFail() throws Exception {
        Activity sht = start();
        // `host.storage.sdCard` is the card's root. DCIM is made there so the picker can grant it.
        File cardDcim = new File(host.storage.sdCard, "DCIM");
        assertTrue(cardDcim.mkdirs());

        // Preferences: save on the SD card, its DCIM folder granted through the picker
        Activity pref = openSettings(sht);
        Spinner sd = pref.findViewById(R.id.pref_camera_sdcard_spn);
        // Scrolls the spinner onto the screen before tapping it, as a user on the long preferences
        // screen would.
        sd.requestRectangleOnScreen(new Rect(0, 0, sd.getWidth(), sd.getHeight()), true);
        click(sd);
        ListView items = shadowOf(host.app).getLatestListPopupWindow().getListView();
        // Item 1 of the SD spinner chooses the card. Its dialog's positive button then asks for a
        // folder through the document-tree picker.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        host.idle(600);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.sent().getAction());
        // The card's DCIM tree URI, handed back as the picker's result.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", host.storage.sdCardId + ":DCIM");
        host.back(Activity.RESULT_OK, new Intent().setData(tree));
        pressBack(pref);

        Activity ed = shootAndEdit();
        File internal = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NightShooting");
        saveToGallery(ed);
        File onCard = galleryFile(new File(cardDcim, "NightShooting"));
        assertEquals(FREE, size(onCard)[0]);
        // While the card works, the internal gallery folder stays empty and the saved toast shows.
        assertEquals(0, internal.list().length);
        assertEquals(ed.getString(R.string.saved_gallery), ShadowToast.getTextOfLatestToast());

        // the granted folder is gone: the file is moved to the card's DCIM by its path
        FileUtil.delete(cardDcim.getPath());
        saveToGallery(ed);
        galleryFile(new File(cardDcim, "NightShooting"));
        assertEquals(0, internal.list().length);

        // the card's DCIM is no folder: both ways fail, the gallery keeps its file
        FileUtil.delete(cardDcim.getPath());
        // A plain file named DCIM blocks both the tree and the path, so the error dialog shows and
        // the image stays in the internal gallery.
        assertTrue(cardDcim.createNewFile());
        saveToGallery(ed);
        assertEquals(ed.getString(R.string.save_sd_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        galleryFile(internal);
    }

    // ---- Share

    @Test
    public void shareByMailSnsAndAppsCarriesTheImageAndSnsMarksShared() throws Exception {
        start();
        // Three send targets: two with social package names and one other, to see which share item
        // picks which.
        installSendApp("com.twitter.android", "Twitter");
        installSendApp("com.facebook.katana", "Facebook");
        installSendApp("com.example.notes", "Notes");
        Activity ed = shootAndEdit();

        export(ed, R.string.ex_mail);
        assertTrue(passLimit(ed));
        // Mail sends an `ACTION_SEND` directly, not through a chooser.
        Intent mail = host.sent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/jpg", mail.getType());
        assertEquals(FREE, size(stream(mail))[0]);
        // Answers the started intent, so the editor gets its activity result.
        host.back(Activity.RESULT_OK, null);

        // SNS: only the listed social apps, by name; the last is the chooser's target
        export(ed, R.string.ex_sns);
        assertTrue(passLimit(ed));
        Intent chooser = host.sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's `EXTRA_INTENT` is aimed at one app, and `EXTRA_INITIAL_INTENTS` lists the
        // rest of the social apps.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", target.getComponent().getPackageName());
        assertEquals(FREE, size(stream(target))[1]);
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, more.length);
        assertEquals("com.facebook.katana", ((Intent) more[0]).getComponent().getPackageName());
        host.back(Activity.RESULT_CANCELED, null);

        // other apps: every app but the social ones
        export(ed, R.string.ex_app);
        assertTrue(passLimit(ed));
        chooser = host.sent();
        target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.notes", target.getComponent().getPackageName());
        // Only the non-social app is offered, so no initial intents are left.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        host.back(Activity.RESULT_OK, null);

        View row = listRow(ed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.shared).getVisibility());
        // Sharing marks the row shared. Nothing was saved, so the saved mark stays hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.saved).getVisibility());
    }

    @Test
    public void shareWithNoAppsGivesAPlainChooserAndWithNoneOfTheKindAnError() throws Exception {
        start();
        Activity ed = shootAndEdit();

        export(ed, R.string.ex_app);
        assertTrue(passLimit(ed));
        Intent chooser = host.sent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With no apps registered, the target has no component, so the chooser resolves it by type
        // alone.
        assertNull(target.getComponent());
        assertEquals(FREE, size(stream(target))[0]);
        host.back(Activity.RESULT_CANCELED, null);

        // only a social app: none for "other apps"
        installSendApp("jp.naver.line.android", "LINE");
        export(ed, R.string.ex_app);
        assertTrue(passLimit(ed));
        // With only a social app present, the other-apps item sends no intent and shows an error
        // dialog instead.
        assertNull(host.sent());
        AlertDialog err = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share Image", shadowOf(err).getTitle());
        assertEquals("Error!", shadowOf(err).getMessage());
    }

    // ---- Purchase

    @Test
    public void unpaidShowsAdsAndAPurchaseAttemptLeavesItUnpaid() throws Exception {
        Activity sht = start();
        View ad = sht.findViewById(R.id.adBase);
        // Unpaid: the ad area has height and holds one child view.
        assertTrue(ad.getLayoutParams().height > 0);
        assertEquals(1, ((ViewGroup) ad).getChildCount());

        Activity pref = openSettings(sht);
        assertTrue(pref.findViewById(R.id.pref_app_billing).isShown());
        // the hidden 7 taps on the version prepare billing again; the next Buy still reaches the store
        for (int i = 0; i < 7; i++) {
            // Seven taps on the version text, then Buy; in this test the purchase fails and an
            // error dialog shows.
            click(pref.findViewById(R.id.pref_app_version_text));
        }
        click(find(pref.getWindow().getDecorView(), pref.getString(R.string.pref_purchase)));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pref.getString(R.string.err_failed_purchase), shadowOf(failed).getMessage());
        click(failed.getButton(AlertDialog.BUTTON_POSITIVE));

        // The failed purchase leaves paid false both in memory and in stored preferences, and the
        // billing row stays shown.
        assertFalse(NgtShtSettings.getSettings().paid);
        assertFalse(host.app.getSharedPreferences("NightShooting3Pref", 0).getBoolean(NgtShtSettings.pref_paid, false));
        assertTrue(pref.findViewById(R.id.pref_app_billing).isShown());
        pressBack(pref);
        assertTrue(host.top() instanceof NgtShtShooting);
        assertEquals(1, ((ViewGroup) ad).getChildCount());
    }

    @Test
    public void anOwnedProductIsRestoredAsPaidWithoutAdsAndExportsKeepFullSize() throws Exception {
        // Marked owned before `start()`, so the store query at launch finds the product.
        IabHelper.setOwnedSkuForTest(NgtShtBilling.PRODUCT_ID);
        Activity sht = start();
        assertTrue(NgtShtSettings.getSettings().paid);
        assertTrue(host.app.getSharedPreferences("NightShooting3Pref", 0).getBoolean(NgtShtSettings.pref_paid, false));
        View ad = sht.findViewById(R.id.adBase);
        // Paid: the ad area is collapsed to height 0 and emptied.
        assertEquals(0, ad.getLayoutParams().height);
        assertEquals(0, ((ViewGroup) ad).getChildCount());

        Activity ed = shootAndEdit();
        assertEquals(0, ed.findViewById(R.id.adBase).getLayoutParams().height);
        export(ed, R.string.ex_mail);
        // No size dialog when paid, and the mailed image keeps the full 720 × 720.
        assertFalse(passLimit(ed));
        File jpg = stream(host.sent());
        assertEquals(FULL, size(jpg)[0]);
        assertEquals(FULL, size(jpg)[1]);
    }
}
