/*
 * Keeps the app's user settings in one shared NgtShtSettings object and moves them to and from
 * Android SharedPreferences. getSettings and load both create that object on first use. load then
 * overwrites each field from its stored key, passing the field's current value as the default so
 * absent keys leave it unchanged, and it applies the stored language to the calling activity's
 * resources. save writes the fields back under the same keys in one commit. The list icon bitmap
 * is kept apart as a JPEG file, written by saveLstIcon and read back in load. Constants name the
 * size, mode, aspect, editor and language choices, plus folder and file names.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mibevik.common.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Locale;

public class NgtShtSettings implements Serializable {
    /**
     * Also serves as the stored format version: save writes 301 under pref_version, and load reads
     * that key without using the value.
     */
    private static final long serialVersionUID = 301L;
    public static final boolean debugAutoPlay = false;

    /**
     * Values of languageId. load maps Japanese and English to their locales and any other value,
     * System included, to the device locale.
     */
    public static final int kLanguage_System = 0;
    public static final int kLanguage_Japanese = 1;
    public static final int kLanguage_English = 2;

    /**
     * Size choices numbered 0 to 3. kSizeNum is their count and sets the length of each sizePreset
     * row.
     */
    public static final int kSizeS = 0;
    public static final int kSizeM = 1;
    public static final int kSizeL = 2;
    public static final int kSizeHD = 3;
    public static final int kSizeNum = 4;

    public static final int kModeNormal = 0;
    public static final int kModeComposite = 1;
    public static final int kModeBulb = 2;
    public static final int kModeContinuous = 3;
    public static final int kModeNum = 4;

    /**
     * Bounds for compositeNumber, whose default of 30 lies between them.
     */
    public static final int kMaxCompositeNum = 100;
    public static final int kMinCompositeNum = 10;

    public static final int kEditorMode_EditImmediate = 0;
    public static final int kEditorMode_SaveRaw = 1;
    public static final int kEditorMode_Query = 2;

    public static final int kAspectSQRT = 0;
    public static final int kAspectNTSC = 1;
    public static final int kAspectFILM = 2;
    public static final int kAspectWIDE = 3;
    public static final int kAspectNum = 4;

    // shared preference
    private static final String SettingFname = "NightShooting3Pref";
    private static final String pref_Version = "pref_version";
    public static final String pref_paid = "pref_paid";
    private static final String pref_MaxCacheCount = "pref_maxCacheCount";
    private static final String pref_CameraId = "pref_cameraId";
    private static final String pref_aspectId = "pref_aspectId";
    private static final String pref_sizeId = "pref_sizeId";
    private static final String pref_modeId = "pref_modeId";
    private static final String pref_compositeNumber = "pref_compositeNumber";
    private static final String pref_continuousNumber = "pref_continuousNumber";
    private static final String pref_continuousInterval = "pref_continuousInterval";
    private static final String pref_bulbTime = "pref_bulbTime";
    private static final String pref_grid = "pref_grid";
    private static final String pref_useSdCard = "pref_useSdCard";
    private static final String pref_sdcardPath = "pref_sdcardPath";
    private static final String pref_editorMode = "pref_editorMode";
    /**
     * Builds the key for one size-preset slot from camera and slot index; camera 1, slot 2 gives
     * "pref_sizePreset_1_2". It also leaves that key in pref_sizePresetKey. load and save call it
     * for all eight camera and slot pairs.
     */
    private static String pref_sizePreset(int camId, int sizId) {
        pref_sizePresetKey = "pref_sizePreset_" + camId + "_" + sizId;
        return pref_sizePresetKey;
    }
    private static String pref_sizePresetKey;
    private static final String pref_language = "pref_language";
    private static final String pref_lstIcon = "pref_lstIcon";
    private static final String pref_geoTag = "pref_geoTag";

    public static final String ApplicationPath = "NightShooting/";
    public static final String GalleryPath = "Gallery/";
    public static final String RawdataPath = "Raw/";
    public static final String ZipPath = "Zip/";
    public static final String AttachPath = "Attach/";
    public static final String CurrentRawdataPath = "Raw/Current/";
    public static final String RawIconFile = "icon.jpg";
    public static final int RawIconSize = 240;
    public static final String ColorParamFile = "colorParam.cpf";
    public static final String ShootingInfoFile = "shootingInfo.sif";
    public static final int LimitFreeImageSize = 172800;

    /**
     * The single shared instance. The constructor is private, so only getSettings or load creates
     * it.
     */
    private static NgtShtSettings theSettings = null;

    public boolean paid = false;
    public int maxCacheCount = 10;
    public int cameraId = 0;
    public int aspectId = 0;
    /**
     * These defaults also act as the values for keys never saved, because load passes each field
     * as its fallback.
     */
    public int sizeId = kSizeL;
    public int modeId = kModeComposite;
    public int compositeNumber = 30;
    public int continuousNumber = 10;
    public float continuousInterval = 0.25f;
    public int bulbTime = 10;
    public boolean grid = false;
    public boolean useSdCard = false;
    public Uri sdGalleryUri = null;
    public int editorMode = kEditorMode_Query;
    public int languageId = 0;
    /**
     * save does not write this field. saveLstIcon stores it as a file, and load replaces it with
     * whatever that file decodes to.
     */
    public Bitmap lstIcon = null;
    public boolean geoTag = true;
    // size presets per camera (2 cameras)
    public int[][] sizePreset = new int[2][];

    // setting param
    public boolean flashLight;
    /**
     * flashLight and self_timer are set only by the constructor and have no preference key, so
     * they are never saved or loaded.
     */
    public int self_timer;

    /**
     * Returns the shared instance, creating it with defaults on the first call. Unlike load, it
     * reads nothing from storage.
     */
    public static NgtShtSettings getSettings() {
        if (theSettings == null) {
            theSettings = new NgtShtSettings();
        }
        return theSettings;
    }

    /**
     * Fills each camera's row in reverse size order: slot j gets kSizeNum - j - 1. Both rows
     * therefore start as {3, 2, 1, 0}, that is HD, L, M, S.
     */
    private NgtShtSettings() {
        int i, j;
        for (i = 0; i < 2; i++) {
            sizePreset[i] = new int[kSizeNum];
            for (j = 0; j < kSizeNum; j++) {
                sizePreset[i][j] = kSizeNum - j - 1;
            }
        }
        flashLight = false;
        self_timer = 0;
    }

    /**
     * Refreshes the shared instance from the preferences file NightShooting3Pref, opened in
     * private mode (0). Returns true once all keys are read. If getSharedPreferences yields null,
     * it returns false, the fields keep their values and the locale is left alone.
     */
    public static boolean load(Activity act) {
        boolean rc = false;
        if (theSettings == null) {
            theSettings = new NgtShtSettings();
        }
        SharedPreferences pref = act.getSharedPreferences(SettingFname, 0);
        if (pref != null) {
            pref.getLong(pref_Version, 0);
            theSettings.paid = pref.getBoolean(pref_paid, theSettings.paid);
            theSettings.maxCacheCount = pref.getInt(pref_MaxCacheCount, theSettings.maxCacheCount);
            theSettings.cameraId = pref.getInt(pref_CameraId, theSettings.cameraId);
            theSettings.sizeId = pref.getInt(pref_sizeId, theSettings.sizeId);
            theSettings.aspectId = pref.getInt(pref_aspectId, theSettings.aspectId);
            theSettings.modeId = pref.getInt(pref_modeId, theSettings.modeId);
            theSettings.compositeNumber = pref.getInt(pref_compositeNumber, theSettings.compositeNumber);
            theSettings.continuousNumber = pref.getInt(pref_continuousNumber, theSettings.continuousNumber);
            theSettings.continuousInterval = pref.getFloat(pref_continuousInterval, theSettings.continuousInterval);
            theSettings.bulbTime = pref.getInt(pref_bulbTime, theSettings.bulbTime);
            theSettings.grid = pref.getBoolean(pref_grid, theSettings.grid);
            theSettings.useSdCard = pref.getBoolean(pref_useSdCard, theSettings.useSdCard);
            theSettings.sdGalleryUri = getUri(pref, pref_sdcardPath, theSettings.sdGalleryUri);
            theSettings.editorMode = pref.getInt(pref_editorMode, theSettings.editorMode);
            theSettings.languageId = pref.getInt(pref_language, theSettings.languageId);
            // The chosen language applies to the resources of every screen shown after this.
            Configuration conf = new Configuration(act.getResources().getConfiguration());
            // languageId 1 gives Japanese and 2 gives English. 0 or any other number gives the
            // locale of the system resources, not the activity's current one, which undoes an
            // earlier override.
            conf.locale = (theSettings.languageId == kLanguage_Japanese) ? Locale.JAPANESE
                    : (theSettings.languageId == kLanguage_English) ? Locale.ENGLISH : Resources.getSystem().getConfiguration().locale;
            act.getResources().updateConfiguration(conf, act.getResources().getDisplayMetrics());
            theSettings.geoTag = pref.getBoolean(pref_geoTag, theSettings.geoTag);
            // Reads pref_lstIcon.jpg from the app data folder. BitmapFactory.decodeFile yields
            // null when that file is missing or cannot be decoded, and lstIcon then ends up null.
            theSettings.lstIcon = getBitmap(act, pref_lstIcon, theSettings.lstIcon );
            // Runs after the constructor's defaults, so a slot with no stored key keeps its
            // reverse-order value.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < kSizeNum; j++) {
                    theSettings.sizePreset[i][j] = pref.getInt(pref_sizePreset(i, j), theSettings.sizePreset[i][j]);
                }
            }
            rc = true;
        }
        return rc;
    }

    /**
     * Writes every field except lstIcon, flashLight and self_timer in a single synchronous commit.
     * It returns false only when the preferences or editor object is null, whatever commit
     * reports.
     */
    public boolean save(Activity act) {
        boolean rc = false;
        SharedPreferences pref = act.getSharedPreferences(SettingFname, 0);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putLong(pref_Version, serialVersionUID);
                edit.putBoolean(pref_paid, paid);
                edit.putInt(pref_MaxCacheCount, maxCacheCount);
                edit.putInt(pref_CameraId, cameraId);
                edit.putInt(pref_sizeId, sizeId);
                edit.putInt(pref_aspectId, aspectId);
                edit.putInt(pref_modeId, modeId);
                edit.putInt(pref_compositeNumber, compositeNumber);
                edit.putInt(pref_continuousNumber, continuousNumber);
                edit.putFloat(pref_continuousInterval, continuousInterval);
                edit.putInt(pref_bulbTime, bulbTime);
                edit.putBoolean(pref_grid, grid);
                edit.putBoolean(pref_useSdCard, useSdCard);
                // A null URI is stored as an empty string, which getUri turns back into null on
                // load.
                putUri(edit, pref_sdcardPath, sdGalleryUri);
                edit.putInt(pref_editorMode, editorMode);
                edit.putInt(pref_language, languageId);
                edit.putBoolean(pref_geoTag, geoTag);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < kSizeNum; j++) {
                        edit.putInt(pref_sizePreset(i, j), sizePreset[i][j]);
                    }
                }
                edit.commit();
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Stores lstIcon as its own JPEG file, not in preferences. With lstIcon null, putBitmap
     * deletes that file instead.
     */
    public boolean saveLstIcon(Activity act) {
        return putBitmap(act, pref_lstIcon, lstIcon);
    }

    /**
     * Returns the stored string parsed as a Uri, or null when that string is null or empty. When
     * the key is absent, defUri's path is the fallback string, and an empty string is used if
     * defUri is null.
     */
    public static Uri getUri(SharedPreferences pref, String key, Uri defUri) {
        Uri uri = null;
        String path = pref.getString(key, defUri != null ? defUri.getPath() : "");
        if (path != null && !path.isEmpty()) {
            uri = Uri.parse(path);
        }
        return uri;
    }

    public static boolean putUri(SharedPreferences.Editor edit, String key, Uri uri) {
        edit.putString(key, uri != null ? uri.toString() : "");
        return true;
    }

    /**
     * Decodes the file named after the key, e.g. pref_lstIcon.jpg, in the app data folder, and
     * returns whatever decodeFile produces.
     */
    public static Bitmap getBitmap(Activity act, String key, Bitmap defbm) {
        String fname = key + ".jpg";
        String path = FileUtil.getWorkingFilename(fname, FileUtil.FileSystemType.kFsApplicationData, act);
        Bitmap bm = BitmapFactory.decodeFile(path);
        return bm;
    }

    /**
     * Compresses bm to JPEG at quality 100 into memory first, then writes all the bytes to key +
     * ".jpg" in the app data folder. An exception while compressing therefore happens before the
     * file is opened. Any exception leaves the result false. With bm null, the file is deleted and
     * FileUtil.delete's result is returned.
     */
    public static boolean putBitmap(Activity act, String key, Bitmap bm) {
        boolean rc = false;
        String fname = key + ".jpg";
        String path = FileUtil.getWorkingFilename(fname, FileUtil.FileSystemType.kFsApplicationData, act);
        if (bm != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();

                byte[] jpg = os.toByteArray();
                os.close();

                // The finally closes the stream even when write or flush throws. The catch below
                // then turns that exception into false.
                FileOutputStream out = new FileOutputStream(path);
                try {
                    out.write(jpg, 0, jpg.length);
                    out.flush();
                } finally {
                    out.close();
                }
                rc = true;
            } catch (Exception ex) {
                ;
            }
        } else {
            // the image has been deleted. so, delete preference image too.
            rc = FileUtil.delete(path);
        }
        return rc;
    }
}
