/*
 * Keeps the app's user settings in one lazily created shared object that is backed by a private
 * SharedPreferences file. getSettings builds the object, init fills in defaults, and load then
 * replaces each field with its stored value. When the first-run marker file is absent, load skips
 * the stored values, and for unpaid users it always caps several counts. save writes the fields
 * back; the icon bitmap is kept as a separate JPEG file through saveLstIcon. Static helpers
 * convert dates, URIs and bitmaps to and from storage, and environmentInfo builds a text block
 * describing the device and its storage.
 */
package com.mibevik.nightshooting4;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.mibevik.common.FileUtil;
import com.mibevik.common.Logging;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class NgtShtSettings implements Serializable {

    public static final boolean debugAutoPlay = false;

    /**
     * Stays null until the first getSettings call; after that, every call returns this same
     * object.
     */
    private static NgtShtSettings theSettings = null;

    /**
     * Only the longer side is checked against limitSizeForFree. For example, 1920x1080 gives max
     * 1920 and returns true, while 2560x1440 gives 2560 and returns false.
     */
    public static boolean validPhotoSize(int w, int h) {
        return Math.max(w, h) <= limitSizeForFree;
    }


    private static final String tagSettings = "NgtShtSettings";
    /**
     * Name of the preferences file read and written by getSettingsMap, load, save and allClear;
     * renaming it would leave existing stored settings unread.
     */
    private static final String SettingFname = "NightShooting3Pref";

    /**
     * Relative folder names end in a slash so they can be prefixed to file names;
     * CurrentRawdataPath resolves to Raw/Current/.
     */
    public static final String ZipPath = "Zip/";
    public static final String GalleryPath = "Gallery/";
    public static final String RawdataPath = "Raw/";
    public static final String CurrentRawdataPath = RawdataPath + "Current/";
    public static final String AttachPath = "Attach/";
    public static final String ApplicationPath = "NightShooting/";
    public static final String ShootingInfoFile = "shootingInfo.sif";
    public static final String ColorParamFile = "colorParam.cpf";
    public static final String RawIconFile = "icon.jpg";
    public static final int RawIconSize = 240;

    public static final int limitSizeForFree = 1920;
    public static final int LimitFreeImageSize = 388800;

    /**
     * Besides serialization, save stores this number under pref_Version, so each saved preferences
     * file carries it.
     */
    private static final long serialVersionUID = 301;
    /**
     * These key strings name values already stored on devices, so their text must stay exactly as
     * written, including the capital P of pref_sdcardRawPath and the spelling inside
     * pref_autosavejpeg's value; any change makes load fall back to defaults.
     */
    private static final String pref_Version = "pref_version";
    public static final String pref_paid = "pref_paid";
    private static final String pref_installDate = "pref_installDate";
    private static final String pref_logIndex = "pref_logIndex";
    private static final String pref_maxCacheCount = "pref_maxCacheCount";
    private static final String pref_cameraId = "pref_cameraId";
    private static final String pref_sizeId = "pref_sizeId";
    private static final String pref_initCaptureSize = "pref_initCaptureSize2";
    private static final String pref_aspectId = "pref_aspectId";
    private static final String pref_modeId = "pref_modeId";
    private static final String pref_compositeNumber = "pref_compositeNumber";
    private static final String pref_continuousNumber = "pref_continuousNumber";
    private static final String pref_continuousInterval = "pref_continuousInterval";
    private static final String pref_bulbTime = "pref_bulbTime";
    private static final String pref_bulbType = "pref_bulbType";
    private static final String pref_bulbSensitivity = "pref_bulbSensitivity";
    private static final String pref_grid = "pref_grid";
    private static final String pref_useSdCard = "pref_useSdCard";
    private static final String pref_shutterOnVolume = "pref_shutterOnVolume";
    private static final String pref_sdcardPath = "pref_sdcardPath";
    private static final String pref_sdcardRawPath = "Pref_sdcardRawPath";
    private static final String pref_editorMode = "pref_editorMode";
    private static final String pref_geoTag     ="pref_geoTag";
    private static final String pref_autosavejpeg = "pref_autosavejepg";
    private static final String pref_notifyflash = "pref_notifyflash";
    private static final String pref_language = "pref_language";
    private static final String pref_showStartup = "pref_showStartup";
    private static final String pref_allowTermsOfService = "pref_allowTermsOfService";
    private static final String pref_showWizzardInfo = "pref_showWizzardInfo";
    private static final String pref_showAeAfInfo = "pref_showAeAfInfo";
    private static final String pref_lstIcon = "pref_lstIcon";
    private static final String pref_doneManualSelectYuv = "pref_doneManualSelectYuv";
    private static final String pref_yuvFormat_useNV12 = "pref_yuvFormat_useNV12";
    private static final String pref_yuv_format = "pref_yuv_format";
    private static final String pref_maxShutterSpeedLimit = "pref_maxShutterSpeedLimit";
    /**
     * Holds the last key built by pref_sizePreset and is overwritten on every call.
     */
    private static String pref_sizePresetKey = null;
    /**
     * Builds one key per camera row and size column; camId 1 with sizId 2 gives
     * pref_sizePreset_1_2.
     */
    private static String pref_sizePreset(int camId, int sizId) {
        pref_sizePresetKey = "pref_sizePreset_" + camId + "_" + sizId;
        return pref_sizePresetKey;
    }

    public static final int kLanguage_System = 0;
    public static final int kLanguage_Japanese = 1;
    public static final int kLanguage_English = 2;

    /**
     * kMinCompositeNum also serves as the unpaid cap that load applies to compositeNumber,
     * continuousNumber and maxCacheCount.
     */
    public static final int kMaxCompositeNum = 100;
    public static final int kMinCompositeNum = 10;

    public static final int kEditorMode_EditImmediate = 0;
    public static final int kEditorMode_SaveRaw = 1;
    public static final int kEditorMode_Query = 2;

    public static final int kModeNormal = 0;
    public static final int kModeComposite = 1;
    public static final int kModeBulb = 2;
    public static final int kModeContinuous = 3;
    public static final int kModeNum = 4;

    public static final int kAspectSQRT = 0;
    public static final int kAspectNTSC = 1;
    public static final int kAspectFILM = 2;
    public static final int kAspectWIDE = 3;
    public static final int kAspectNum = 4;

    public static final int kBulbType_Average = 0;
    public static final int kBulbType_Lighten = 1;

    /**
     * kSizeNum sets the length of each sizePreset row, and the kSize values index into it.
     */
    public static final int kSizeS = 0;
    public static final int kSizeM = 1;
    public static final int kSizeL = 2;
    public static final int kSizeHD = 3;
    public static final int kSizeNum = 4;


    public Date installDate;
    public int logIndex;
    public boolean paid;
    public int maxCacheCount;
    public int cameraId;
    public int aspectId;
    public int sizeId;
    public boolean initCaptureSize;
    /**
     * Two rows, indexed 0 and 1 as the camera index in load and save, each with kSizeNum entries;
     * init allocates it, so it is never null after construction.
     */
    public int sizePreset[][];
    public int modeId;
    public int compositeNumber;
    public int continuousNumber;
    public float continuousInterval;
    public int bulbTime;
    public int bulbType;
    public float bulbSensitivity;
    public float maxShutterSpeedLimit;
    public boolean grid;
    /**
     * flashLight and self_timer are never written by save, so init's defaults hold on each new
     * launch.
     */
    public boolean flashLight;
    public int self_timer;
    public boolean useSdCard;
    public boolean shutterOnVolume;
    /**
     * Both URIs are stored as strings through putUri, and an empty stored string is read back as
     * null.
     */
    public Uri sdGalleryUri;
    public Uri sdRawUri;

    public int languageId;
    public int editorMode;
    public boolean geoTag;     //位置タグを記録する。
    public boolean autoSaveJpeg;
    public boolean notifyFlash;
    public boolean showStartup;

    public boolean allowTermsOfService;
    public boolean showWizzardInfo;
    public boolean showAeAfInfo;
    /**
     * Kept outside the preferences in the file pref_lstIcon.jpg; save does not write it, so
     * saveLstIcon must be called after changing it.
     */
    public Bitmap lstIcon;

    public boolean yuvFormat_useNV12;
    public String yuv_format;
    public boolean doneManualSelectYuv;     // manual select formatをやったかどうか

    /**
     * Set only by load when the unpaid cache cap triggers; it is not saved, and init does not
     * reset it.
     */
    public boolean dispTmpRawWarning = false;

    // ------------------------------------------------------
    // singleton
    // ------------------------------------------------------
    public static NgtShtSettings getSettings(Context context) {
        // The object is assigned before load runs because load writes through theSettings rather
        // than this; reversing the two lines would make load dereference null.
        if(theSettings == null) {
            theSettings = new NgtShtSettings();
            theSettings.load(context);
        }
        return theSettings;
    }

    /**
     * Private, so getSettings is the only place an instance is created; fields start at init's
     * defaults before load overrides them.
     */
    private NgtShtSettings() {
        init();
    }

    /**
     * Sets every persisted field to its default. allClear also calls it to reset the object before
     * reloading.
     */
    private void init() {
        this.installDate = new Date();
        this.logIndex = 0;
        this.paid = false;
        this.maxCacheCount = 10;
        this.cameraId = 0;
        this.aspectId = NgtShtSettings.kAspectFILM;
        this.sizeId = NgtShtSettings.kSizeL;
        this.initCaptureSize = true;
        this.modeId = NgtShtSettings.kModeComposite;
        this.compositeNumber = 10;
        this.continuousNumber = 10;
        this.continuousInterval = 0.25f;
        this.bulbTime = 10;
        this.bulbType = NgtShtSettings.kBulbType_Lighten;
        this.bulbSensitivity = 2.0f;
        this.grid = false;
        this.useSdCard = false;
        this.shutterOnVolume = true;
        this.sdGalleryUri = null;
        this.sdRawUri = null;
        this.editorMode = kEditorMode_Query;
        this.languageId = kLanguage_System;
        this.lstIcon = null;
        this.geoTag = true;
        this.autoSaveJpeg = true;
        this.notifyFlash = false;
        this.showStartup = true;
        this.allowTermsOfService = false;
        this.showWizzardInfo = true;
        this.showAeAfInfo = true;
        this.doneManualSelectYuv = false;
        this.yuvFormat_useNV12 = false;
        this.yuv_format = "";
        this.maxShutterSpeedLimit = 1.0f;

        // Default presets per row are kSizeNum - size - 1, so sizes 0..3 map to 3, 2, 1, 0.
        // Both rows get the same values.
        this.sizePreset = new int[2][];
        for(int cam=0; cam<2; cam++) {
            this.sizePreset[cam] = new int[kSizeNum];
            for(int size=0; size<kSizeNum; size++)
                this.sizePreset[cam][size] = (kSizeNum-size)-1;
        }

        this.flashLight = false;
        this.self_timer = 0;
    }

    /**
     * Returns the raw stored key-value pairs without creating or touching the shared object.
     */
    public static Map<String, ?> getSettingsMap(Context context) {
        SharedPreferences pref = context.getSharedPreferences( NgtShtSettings.SettingFname, Context.MODE_PRIVATE);
        return pref.getAll();
    }

    /**
     * Fills theSettings from preferences and returns true once the preferences object is obtained,
     * including on a first run.
     */
    private boolean load(Context context) {
        boolean result = false;
        SharedPreferences pref = context.getSharedPreferences( NgtShtSettings.SettingFname, Context.MODE_PRIVATE);
        if(pref != null) {
            pref.getLong(NgtShtSettings.pref_Version, 0);
            // 初回起動時は保存済みの設定を読み込まない。
            boolean firstTime = false;
            {
                // The marker file path is the application-data working name with first-time.dat
                // appended.
                String fstTimeFl = String.format("%sfirst-time.dat", FileUtil.getWorkingFilename("", FileUtil.FileSystemType.kFsApplicationData, context));
                if (FileUtil.isExist(fstTimeFl) == false) {
                    firstTime = true;
                    // Writing the marker here means the next load reads the stored values
                    // normally, so only the run that finds no marker ignores them.
                    FileUtil.saveFile(context, fstTimeFl, "first time flagg");
                }
            }
            if(firstTime) {
                Logging.InfoLog(tagSettings, "omit loading settings bcause of first-time.", 0);
            }
            else {
                // Each read passes the current value as its default, so a missing key keeps the
                // init default.
                theSettings.paid = pref.getBoolean(NgtShtSettings.pref_paid, theSettings.paid);

                theSettings.installDate = getDate(pref, NgtShtSettings.pref_installDate, theSettings.installDate);

                theSettings.logIndex = pref.getInt(NgtShtSettings.pref_logIndex, theSettings.logIndex);

                theSettings.maxCacheCount = pref.getInt(NgtShtSettings.pref_maxCacheCount, theSettings.maxCacheCount);

                theSettings.cameraId = pref.getInt(NgtShtSettings.pref_cameraId, theSettings.cameraId);

                theSettings.sizeId = pref.getInt(NgtShtSettings.pref_sizeId, theSettings.sizeId);

                theSettings.initCaptureSize = pref.getBoolean(pref_initCaptureSize, theSettings.initCaptureSize);

                theSettings.aspectId = pref.getInt(NgtShtSettings.pref_aspectId, theSettings.aspectId);

                theSettings.modeId = pref.getInt(NgtShtSettings.pref_modeId, theSettings.modeId);

                theSettings.compositeNumber = pref.getInt(NgtShtSettings.pref_compositeNumber, theSettings.compositeNumber);

                theSettings.continuousNumber = pref.getInt(NgtShtSettings.pref_continuousNumber, theSettings.continuousNumber);

                theSettings.continuousInterval = pref.getFloat(NgtShtSettings.pref_continuousInterval, theSettings.continuousInterval);

                theSettings.bulbTime = pref.getInt(NgtShtSettings.pref_bulbTime, theSettings.bulbTime);

                theSettings.bulbType = pref.getInt(NgtShtSettings.pref_bulbType, theSettings.bulbType);

                theSettings.bulbSensitivity = pref.getFloat(NgtShtSettings.pref_bulbSensitivity, theSettings.bulbSensitivity);

                theSettings.grid = pref.getBoolean(NgtShtSettings.pref_grid, theSettings.grid);

                theSettings.useSdCard = pref.getBoolean(NgtShtSettings.pref_useSdCard, theSettings.useSdCard);
                theSettings.shutterOnVolume = pref.getBoolean(NgtShtSettings.pref_shutterOnVolume, theSettings.shutterOnVolume);

                theSettings.sdGalleryUri = getUri(pref, NgtShtSettings.pref_sdcardPath, theSettings.sdGalleryUri);

                theSettings.sdRawUri = getUri(pref, NgtShtSettings.pref_sdcardRawPath, theSettings.sdRawUri);

                theSettings.editorMode = pref.getInt(NgtShtSettings.pref_editorMode, theSettings.editorMode);
                theSettings.languageId = pref.getInt(NgtShtSettings.pref_language, theSettings.languageId);

                theSettings.geoTag = pref.getBoolean(NgtShtSettings.pref_geoTag, theSettings.geoTag);

                theSettings.autoSaveJpeg = pref.getBoolean(NgtShtSettings.pref_autosavejpeg, theSettings.autoSaveJpeg);

                theSettings.notifyFlash = pref.getBoolean(NgtShtSettings.pref_notifyflash, theSettings.notifyFlash);
                theSettings.showStartup = pref.getBoolean(NgtShtSettings.pref_showStartup, theSettings.showStartup);

                theSettings.allowTermsOfService = pref.getBoolean(NgtShtSettings.pref_allowTermsOfService, theSettings.allowTermsOfService);

                theSettings.showWizzardInfo = pref.getBoolean(NgtShtSettings.pref_showWizzardInfo, theSettings.showWizzardInfo);
                theSettings.showAeAfInfo = pref.getBoolean(NgtShtSettings.pref_showAeAfInfo, theSettings.showAeAfInfo);

                // Decoded from a file rather than read from preferences, so it is null when no
                // icon file can be decoded.
                theSettings.lstIcon = getBitmap(context, NgtShtSettings.pref_lstIcon, theSettings.lstIcon);

                theSettings.doneManualSelectYuv = pref.getBoolean(NgtShtSettings.pref_doneManualSelectYuv, theSettings.doneManualSelectYuv);
                theSettings.yuvFormat_useNV12 = pref.getBoolean(NgtShtSettings.pref_yuvFormat_useNV12, theSettings.yuvFormat_useNV12);
                theSettings.yuv_format = pref.getString(NgtShtSettings.pref_yuv_format, theSettings.yuv_format);

                theSettings.maxShutterSpeedLimit = pref.getFloat(NgtShtSettings.pref_maxShutterSpeedLimit, theSettings.maxShutterSpeedLimit);

                // Each preset has its own key, built as pref_sizePreset_<camera>_<size>, for
                // example pref_sizePreset_1_2. Stored values override the init() defaults cell by
                // cell.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < kSizeNum; j++) {
                        theSettings.sizePreset[i][j] = pref.getInt(NgtShtSettings.pref_sizePreset(i, j), theSettings.sizePreset[i][j]);
                    }
                }
            }

            // These caps run on first runs as well as normal loads, and are applied again whenever
            // load runs.
            if(!theSettings.paid) {
                /* 無料版では上限いっぱいに規制をかけておく*/
                if(theSettings.compositeNumber > NgtShtSettings.kMinCompositeNum)
                    theSettings.compositeNumber = NgtShtSettings.kMinCompositeNum;
                if(theSettings.continuousNumber > NgtShtSettings.kMinCompositeNum)
                    theSettings.continuousNumber = NgtShtSettings.kMinCompositeNum;
                // bulbTime is an int compared with a float, so a stored 30 becomes 15, while 15
                // itself is left unchanged.
                if(theSettings.bulbTime > 15.0f)
                    theSettings.bulbTime = (int)15;
                int tmpRawCount = NgtShtData.tmpRawCount(context);
                // The cache count is forced to 10 and a warning is raised when it is 0, is above
                // 10, or when NgtShtData.tmpRawCount reports more than 10. For example, a cache
                // count of 10 with a raw count of 12 still sets dispTmpRawWarning.
                if(theSettings.maxCacheCount == 0
                || theSettings.maxCacheCount > NgtShtSettings.kMinCompositeNum
                || tmpRawCount > NgtShtSettings.kMinCompositeNum
                        ) {
                    theSettings.maxCacheCount = NgtShtSettings.kMinCompositeNum;
                    theSettings.dispTmpRawWarning = true;
                }
            }


            result = true;
        }

        return result;
    }

    /**
     * Writes every persisted field except lstIcon and returns true whenever an editor was
     * obtained.
     */
    public boolean save(Context context) {
        boolean result = false;

        SharedPreferences pref = context.getSharedPreferences( NgtShtSettings.SettingFname, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if(edit != null) {
                // Records serialVersionUID under pref_Version; load reads this key but does not
                // use the value.
                edit.putLong(NgtShtSettings.pref_Version, NgtShtSettings.serialVersionUID);
                edit.putBoolean(NgtShtSettings.pref_paid, this.paid);
                putDate(edit, NgtShtSettings.pref_installDate, this.installDate);
                edit.putInt(NgtShtSettings.pref_logIndex, this.logIndex);
                edit.putInt(NgtShtSettings.pref_maxCacheCount, this.maxCacheCount);
                edit.putInt(NgtShtSettings.pref_cameraId, this.cameraId);
                edit.putInt(NgtShtSettings.pref_sizeId, this.sizeId);
                edit.putBoolean(pref_initCaptureSize, this.initCaptureSize);
                edit.putInt(NgtShtSettings.pref_aspectId, this.aspectId);
                edit.putInt(NgtShtSettings.pref_modeId, this.modeId);
                edit.putInt(NgtShtSettings.pref_compositeNumber, this.compositeNumber);
                edit.putInt(NgtShtSettings.pref_continuousNumber, this.continuousNumber);
                edit.putFloat(NgtShtSettings.pref_continuousInterval, this.continuousInterval);
                edit.putInt(NgtShtSettings.pref_bulbTime, this.bulbTime);
                edit.putInt(NgtShtSettings.pref_bulbType, this.bulbType);
                edit.putFloat(NgtShtSettings.pref_bulbSensitivity, this.bulbSensitivity);
                edit.putBoolean(NgtShtSettings.pref_grid, this.grid);

                edit.putBoolean(NgtShtSettings.pref_useSdCard, this.useSdCard);
                edit.putBoolean(NgtShtSettings.pref_shutterOnVolume, this.shutterOnVolume);
                // putUri stores the full URI string, or an empty string for null, which getUri
                // turns back into null.
                putUri(edit, NgtShtSettings.pref_sdcardPath, this.sdGalleryUri);

                putUri(edit, NgtShtSettings.pref_sdcardRawPath, this.sdRawUri);

                edit.putInt(NgtShtSettings.pref_editorMode, this.editorMode);
                edit.putInt(NgtShtSettings.pref_language, this.languageId);

                edit.putBoolean(NgtShtSettings.pref_geoTag, this.geoTag);

                edit.putBoolean(NgtShtSettings.pref_autosavejpeg, this.autoSaveJpeg);

                edit.putBoolean(NgtShtSettings.pref_notifyflash, this.notifyFlash);
                edit.putBoolean(NgtShtSettings.pref_showStartup, this.showStartup);

                edit.putBoolean(NgtShtSettings.pref_allowTermsOfService, this.allowTermsOfService);

                edit.putBoolean(NgtShtSettings.pref_showWizzardInfo, this.showWizzardInfo);
                edit.putBoolean(NgtShtSettings.pref_showAeAfInfo, this.showAeAfInfo);

                edit.putBoolean(NgtShtSettings.pref_doneManualSelectYuv, this.doneManualSelectYuv);
                edit.putBoolean(NgtShtSettings.pref_yuvFormat_useNV12, this.yuvFormat_useNV12);
                edit.putString(NgtShtSettings.pref_yuv_format, this.yuv_format);

                edit.putFloat(NgtShtSettings.pref_maxShutterSpeedLimit, this.maxShutterSpeedLimit);

                // The loop order differs from load's, which is harmless because each cell has its
                // own key.
                for (int j = 0; j < kSizeNum; j++) {
                    for(int i=0; i<2; i++) {
                        edit.putInt(NgtShtSettings.pref_sizePreset(i, j), this.sizePreset[i][j]);
                    }
                }

                // commit writes synchronously before returning; its boolean result is not used
                // here.
                edit.commit();
                result = true;
            }
        }

        return result;
    }

    /**
     * Writes the icon to pref_lstIcon.jpg, or deletes that file when lstIcon is null.
     */
    public boolean saveLstIcon(Context context) {
        return putBitmap(context, NgtShtSettings.pref_lstIcon, this.lstIcon);
    }

    /**
     * When the key is absent, falls back to ifAbsent's path. A null or empty string yields null,
     * and any other string is parsed as a URI.
     */
    public static Uri getUri(SharedPreferences pref, String key, Uri ifAbsent) {
        String uriStr = pref.getString(key, ifAbsent!=null?ifAbsent.getPath():"");
        return (uriStr==null||uriStr.isEmpty())?null:Uri.parse(uriStr);
    }

    /**
     * Always returns true, since putString has no failure result to report.
     */
    public static boolean putUri(SharedPreferences.Editor edit, String key, Uri uri ) {
        String uriStr = uri!=null?uri.toString():"";
        edit.putString(key, uriStr);
        return true;
    }

    /**
     * The ifAbsent argument is not consulted; the result is whatever BitmapFactory.decodeFile
     * gives for <key>.jpg, which is null when the file is missing or cannot be decoded.
     */
    public static Bitmap getBitmap(Context context, String key, Bitmap ifAbsent) {
        String filePath = FileUtil.getWorkingFilename(key + ".jpg", FileUtil.FileSystemType.kFsApplicationData, context);
        return(BitmapFactory.decodeFile(filePath));
    }


    /**
     * Returns true only after a full write or a successful delete. Any exception while compressing
     * or writing is swallowed and leaves the result false.
     */
    public static boolean putBitmap(Context context, String key, Bitmap val) {
        boolean result = false;
        String filePath = FileUtil.getWorkingFilename(key + ".jpg", FileUtil.FileSystemType.kFsApplicationData, context);
        // A null bitmap removes the file instead, so a later getBitmap returns null.
        if(val != null) {
            try {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                // The image is encoded at JPEG quality 100 into memory first, so the file is
                // opened only after compression has succeeded.
                val.compress(Bitmap.CompressFormat.JPEG, 100, bas);
                bas.flush();
                byte[] rawJpegData = bas.toByteArray();
                bas.close();
                FileOutputStream fos = new FileOutputStream(filePath);
                try {
                    fos.write(rawJpegData, 0, rawJpegData.length);
                    fos.flush();
                } finally {
                    fos.close();
                }
                result = true;
            } catch (Exception e) {
            }
        } else {
            // 新たにnullを保存する際は削除。
            result = FileUtil.delete(filePath);
        }
        return result;
    }




    /**
     * Wipes all stored settings except paid, installDate and logIndex, then reloads so the object
     * matches the cleared store.
     */
    public void allClear(Context context) {
        SharedPreferences pref = context.getSharedPreferences( NgtShtSettings.SettingFname, Context.MODE_PRIVATE);
        if(pref != null) {
            // These three values are copied before edit.clear() so they survive the wipe and are
            // written back in the same commit.
            boolean paid = this.paid;
            Date installDate = this.installDate;
            int logIndex = this.logIndex;
            SharedPreferences.Editor edit = pref.edit();
            if(edit != null) {
                edit.clear();
                edit.putBoolean(NgtShtSettings.pref_paid, paid);
                putDate( edit, NgtShtSettings.pref_installDate, installDate);
                edit.putInt(NgtShtSettings.pref_logIndex, logIndex);
                edit.commit();
            }
            // init resets the fields, and load then reads back the three kept keys and leaves the
            // rest at their defaults. The first-run marker already exists, so the stored values
            // are read, and the unpaid caps apply again. The icon file is not deleted, so lstIcon
            // reloads from it.
            init();
            load(context);
        }
    }

    /**
     * Parses a string in the dateFormat pattern and returns ifAbsent when the key is missing,
     * empty or unparsable.
     */
    private static Date getDate(SharedPreferences pref, String key, Date ifAbsent) {
        String value = pref.getString(key, "");
        if(value != null && !value.equals("")) {
            // The pattern must match the one putDate writes. It has no time zone, so the round
            // trip assumes the same default zone on both sides.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            try {
                Date newDate = format.parse(value);
                ifAbsent = newDate;
            } catch (ParseException e) {
                // On a parse failure the stack trace is printed and ifAbsent is returned
                // unchanged.
                e.printStackTrace();
            }
        }
        return ifAbsent;
    }

    final private static String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * A null date is stored as an empty string, which getDate treats as absent.
     */
    void putDate(SharedPreferences.Editor edit, String key, Date value) {
        String buf = "";
        if(value != null ) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ROOT);
            buf = format.format(value);
        }
        edit.putString(key, buf);
    }

    /**
     * Builds a framed multi-line text block with the date, app version, device build fields,
     * storage sizes, OS release, YUV format and logIndex.
     */
    public String environmentInfo() {
        String info = new String("--------------------------------------------------------------------------------\n");
        info += "Date : " + new Date().toString() + "\n";
        // The version string ends in G when paid is true and F when it is false.
        info += "App Version : " + ("4.14.1" + (this.paid?"G":"F")) + "\n";
        info += "Brand : " + Build.BRAND + "\n";
        info += "Manufacture : " + Build.MANUFACTURER + "\n";
        info += "Model : " + Build.MODEL + "\n";
        info += "Product : " + Build.PRODUCT + "\n";

        {
            // Sizes are divided by 1024*1024 with integer division before formatting, so
            // 5,368,709,120 bytes shows as "5,120MB"; a -1 result shows as "0MB".
            DecimalFormat deciFormat = new DecimalFormat("#,###MB");

            final String intPath = Environment.getDataDirectory().getPath();
            long intUsage = 0,intAll = 0;
            intUsage = NgtShtSettings.getAvailableSize(intPath);
            intAll = NgtShtSettings.getTotalSize(intPath);

            info += "Internal Storage : " + deciFormat.format(intUsage/(1024*1024)) + " / " + deciFormat.format(intAll/(1024*1024)) +"\n";

            // When FileUtil.oldApi_searchSdCardPath returns null, the block reports "none" and
            // skips the StatFs calls.
            String extPath = FileUtil.oldApi_searchSdCardPath();
            if(extPath != null) {
                info += "External Path : " + extPath + "\n";
                long extUsage = 0,extAll = 0;
                extUsage = NgtShtSettings.getAvailableSize(extPath);
                extAll = NgtShtSettings.getTotalSize(extPath);
                info += "External Storage : " + deciFormat.format(extUsage/(1024*1024)) + " / " + deciFormat.format(extAll/(1024*1024)) +"\n";
            }
            else {
                info += "External Storage : none\n";
            }

        }

        info += "OS : " + Build.VERSION.RELEASE + "\n";
        info += "YUV : " + yuv_format + "\n";
        info += "Log : " + this.logIndex + "\n";
        info += "--------------------------------------------------------------------------------\n\n\n";
        return info;
    }

    /**
     * Returns the block size times the available block count, or -1 for a null path. The product
     * is taken in long, so 4096 times 1,000,000 blocks gives 4,096,000,000 without overflowing.
     */
    public static long getAvailableSize(String path) {
        long size = -1;
        if(path != null) {
            StatFs statFs = new StatFs(path);
            long sizeBlock = statFs.getBlockSize();
            long blockAvail = statFs.getAvailableBlocks();
            size = sizeBlock * blockAvail;
        }
        return(size);
    }

    /**
     * Same calculation as getAvailableSize but uses the total block count, so it returns the
     * volume's full capacity in bytes, or -1 for a null path.
     */
    public static long getTotalSize(String path) {
        long size = -1;
        if(path != null) {
            StatFs statFs = new StatFs(path);
            long sizeBlock = statFs.getBlockSize();
            long blockCount = statFs.getBlockCount();
            size = sizeBlock * blockCount;
        }
        return(size);
    }

}
