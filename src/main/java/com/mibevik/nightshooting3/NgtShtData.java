/*
 * Wraps one capture directory's native image set, shooting-info record and color parameters behind
 * Java accessors, and adds static helpers that manage the working directory used while shooting.
 * An instance loads all three in its constructor from a path that is made to end with "/", exposes
 * the native handles through typed get/set switches, and writes changes to disk only when a save
 * or record method runs; cleanup releases the native objects. On the static side, initCurrent
 * stores the context and resets the current cache directory, initShootingInfo writes a fresh
 * record there, saveCaptureImage and addBulbImage add frames, setLocation updates the record, and
 * fixShootingInfo renames the directory to a timestamp folder. saveRaw can later move such a
 * folder into persistent storage and repoint the instance at it.
 */
package com.mibevik.nightshooting3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.mibevik.Native.NdkCapture;
import com.mibevik.camera.CamPreview;
import com.mibevik.common.FileUtil;
import com.mibevik.common.RSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 画像データの読み込み／保存、ビットマップ修正の管理
 * 画像データは、ディレクトリを指定して読み込み、データの保存先を指定して保存する。
 */
public class NgtShtData {

    private static final String logName = "NghShtData";

    /** 保持する全画像データのディレクトリ（末尾には/が付く） */
    public String dataPath;
    /** 撮影情報のファイル */
    public String infoName;

    /**
     * Used by every static path helper and set only in initCurrent, so a path lookup made before
     * initCurrent runs with a null context after logging an error.
     */
    private static Context theContext = null;

    /**
     * Frame chosen by setFrameIdx and read only by buildEditSource; it is not range-checked here.
     */
    private int frameIndex = 0;             //  表示・補正処理の対象とするフレーム番号（編集用）

    /**
     * Native handle to the loaded image set, 0 when none; getImageRef, getRawSize and the edit
     * methods make no native call while it is 0.
     */
    private long capImgData;

    /**
     * Shared NdkCapture instance; every native call in this class goes through it.
     */
    NdkCapture ndkCap;
    /** ShootingInfo of this data */
    public long shootingInfo;
    /** ColorParam of this data */
    public long colorParams;

    /** 画像の回転・移動行列 */
    public Matrix imgMatrix;
    /** 表示画像のサイズ（トリミング後のサイズ） */
    public RSize imgOutputSize;

    /**
     * Loads the shooting info first because loadImages receives that handle and the matrix and
     * trim size are read from it; color parameters are loaded from the same directory.
     */
    NgtShtData( String pathName )
    {
        // Appends "/" when the path lacks it, e.g. ".../abc" becomes ".../abc/", so the file names
        // concatenated below land inside the directory.
        if ( !pathName.matches("^.*/$") ) {
            pathName += "/";
        }
        dataPath = pathName;
        capImgData = 0;
        // 撮影情報の読み込み
        ndkCap = NdkCapture.getInstance();
        infoName = pathName;
        infoName += String.format("shootingInfo.sif");
        shootingInfo = ndkCap.loadShootingInfo(infoName);
        // 色補正パラメータの読み込み
        String colorName = pathName;
        colorName += String.format("colorParam.cpf");
        colorParams = ndkCap.loadUserColorParamsNS(colorName);
        // 画像の読み込み
        capImgData = ndkCap.loadImages(pathName, shootingInfo);
        //  画像変形パラメータの取得
        imgMatrix = new Matrix();
        float[] ary = new float[9];
        // Starts the array from the identity values of a fresh Matrix, then lets the native getter
        // fill it with the stored 3x3 values before they are copied back.
        imgMatrix.getValues(ary);
        ndkCap.get_ShootingInfo_imgmtx( shootingInfo, ary );
        imgMatrix.setValues(ary);
        imgOutputSize = new RSize();
        // Trim size is held as long on the native side and cast to int here.
        imgOutputSize.width = (int)ndkCap.get_ShootingInfo_trimWidth( shootingInfo );
        imgOutputSize.height = (int)ndkCap.get_ShootingInfo_trimHeight(shootingInfo);
    }

    /**
     * Frees the native objects owned by this instance; shootingInfo and colorParams are reset to
     * 0, so a second call does not delete them again.
     */
    public void cleanup()
    {
        if ( capImgData != 0 ) {
            ndkCap.freeImages(capImgData);
        }
        if ( shootingInfo != 0 ) {
            ndkCap.deleteShootingInfo(shootingInfo);
            shootingInfo = 0;
        }
        if ( colorParams != 0 ) {
            ndkCap.deleteUserColorParamsNS(colorParams);
            colorParams = 0;
        }
    }

    /**
     * Rereads the record from infoName and rebuilds imgMatrix and imgOutputSize as new objects, so
     * trim edits not yet written by saveTrimmingParams are discarded.
     */
    public void reloadShootingInfo()
    {
        if ( shootingInfo != 0 ) {
            ndkCap.deleteShootingInfo(shootingInfo);
            shootingInfo = 0;
        }
        shootingInfo = ndkCap.loadShootingInfo(infoName);
        //  画像変形パラメータの取得
        imgMatrix = new Matrix();
        float[] ary = new float[9];
        imgMatrix.getValues(ary);
        ndkCap.get_ShootingInfo_imgmtx( shootingInfo, ary );
        imgMatrix.setValues(ary);
        imgOutputSize = new RSize();
        imgOutputSize.width = (int)ndkCap.get_ShootingInfo_trimWidth( shootingInfo );
        imgOutputSize.height = (int)ndkCap.get_ShootingInfo_trimHeight(shootingInfo);
    }

    /**
     * Reads from dataPath rather than a stored name, so after saveRaw moves the data the
     * parameters come from the new location.
     */
    public void reloadColorParams()
    {
        if ( colorParams != 0 ) {
            ndkCap.deleteUserColorParamsNS(colorParams);
            colorParams = 0;
        }
        String colorName = dataPath;
        colorName += "colorParam.cpf";
        colorParams = ndkCap.loadUserColorParamsNS(colorName);
    }

    /** 色補正パラメータIDを列挙する */
    public static enum ColorParamId {
        kBrightness,
        kAutoLevel,
        kRange,
        kMedium,
        kVibrance,
        kContrast,
        kColorBalanceEasyMode,
        kColorBalanceE,
        kColorBalanceR,
        kColorBalanceG,
        kColorBalanceB,
        kToneCurvesType,
        kToneCurvesAlpha,
        kVignetting,
        kVignettingType,
        kVignettingLevel,
        kSharpness,
        /**
         * Count marker only: it has no case in getColorParam or setColorParam, so reading it
         * returns 0 and writing it does nothing.
         */
        kColorParamIdNum
    }
    /**
     * Returns every parameter as a float; boolean parameters (auto level, easy mode, vignetting)
     * come back as 1 or 0.
     */
    public float getColorParam( ColorParamId prmId )
    {
        float val = 0;
        switch ( prmId ) {
            case kBrightness:
                val = ndkCap.get_UserColorParamsNS_brightness(colorParams);
                break;
            case kAutoLevel:
                val = ndkCap.get_UserColorParamsNS_autoLevel(colorParams) ? 1 : 0;
                break;
            case kRange:
                val = ndkCap.get_UserColorParamsNS_levRange(colorParams);
                break;
            case kMedium:
                val = ndkCap.get_UserColorParamsNS_levMedium(colorParams);
                break;
            case kVibrance:
                val = ndkCap.get_UserColorParamsNS_vibrance(colorParams);
                break;
            case kContrast:
                val = ndkCap.get_UserColorParamsNS_contrast(colorParams);
                break;
            case kColorBalanceEasyMode:
                val = ndkCap.get_UserColorParamsNS_colorBalanceEasyMode(colorParams) ? 1 : 0;
                break;
            case kColorBalanceE:
                val = ndkCap.get_UserColorParamsNS_colorBalanceE(colorParams);
                break;
            case kColorBalanceR:
                val = ndkCap.get_UserColorParamsNS_colorBalanceR(colorParams);
                break;
            case kColorBalanceG:
                val = ndkCap.get_UserColorParamsNS_colorBalanceG(colorParams);
                break;
            case kColorBalanceB:
                val = ndkCap.get_UserColorParamsNS_colorBalanceB(colorParams);
                break;
            case kToneCurvesType:
                val = ndkCap.get_UserColorParamsNS_toneCurvesType(colorParams);
                break;
            case kToneCurvesAlpha:
                val = ndkCap.get_UserColorParamsNS_toneCurvesAlpha(colorParams);
                break;
            case kVignetting:
                val = ndkCap.get_UserColorParamsNS_vignetting(colorParams) ? 1 : 0;
                break;
            case kVignettingType:
                val = ndkCap.get_UserColorParamsNS_vignettingType(colorParams);
                break;
            case kVignettingLevel:
                val = ndkCap.get_UserColorParamsNS_vignettingLevel(colorParams);
                break;
            case kSharpness:
                val = ndkCap.get_UserColorParamsNS_sharpness(colorParams);
                break;
        }
        return val;
    }

    /**
     * Changes only the native object; nothing is written until saveColorParams runs. Boolean
     * parameters become true for any nonzero value.
     */
    public void setColorParam( ColorParamId prmId, float val )
    {
        switch ( prmId ) {
            case kBrightness:
                ndkCap.set_UserColorParamsNS_brightness( colorParams, val );
                break;
            case kAutoLevel:
                ndkCap.set_UserColorParamsNS_autoLevel( colorParams, val == 0 ? false : true );
                break;
            case kRange:
                ndkCap.set_UserColorParamsNS_levRange( colorParams, val );
                break;
            case kMedium:
                ndkCap.set_UserColorParamsNS_levMedium( colorParams, val );
                break;
            case kVibrance:
                ndkCap.set_UserColorParamsNS_vibrance( colorParams, val );
                break;
            case kContrast:
                ndkCap.set_UserColorParamsNS_contrast( colorParams, val );
                break;
            case kColorBalanceEasyMode:
                ndkCap.set_UserColorParamsNS_colorBalanceEasyMode( colorParams, val == 0 ? false : true );
                break;
            case kColorBalanceE:
                ndkCap.set_UserColorParamsNS_colorBalanceE( colorParams, val );
                break;
            case kColorBalanceR:
                ndkCap.set_UserColorParamsNS_colorBalanceR( colorParams, val );
                break;
            case kColorBalanceG:
                ndkCap.set_UserColorParamsNS_colorBalanceG( colorParams, val );
                break;
            case kColorBalanceB:
                ndkCap.set_UserColorParamsNS_colorBalanceB( colorParams, val );
                break;
            case kToneCurvesType:
                // Integer parameters are rounded by adding 0.5 and truncating, e.g. 2.4 gives 2
                // and 2.5 gives 3; the same applies to vignetting type and sharpness.
                ndkCap.set_UserColorParamsNS_toneCurvesType( colorParams, (long)(val+0.5f) );
                break;
            case kToneCurvesAlpha:
                ndkCap.set_UserColorParamsNS_toneCurvesAlpha( colorParams, val );
                break;
            case kVignetting:
                ndkCap.set_UserColorParamsNS_vignetting( colorParams, val == 0 ? false : true );
                break;
            case kVignettingType:
                ndkCap.set_UserColorParamsNS_vignettingType( colorParams, (long)(val+0.5f) );
                break;
            case kVignettingLevel:
                ndkCap.set_UserColorParamsNS_vignettingLevel( colorParams, val );
                break;
            case kSharpness:
                ndkCap.set_UserColorParamsNS_sharpness( colorParams, (long)(val+0.5f) );
                break;
        }
    }

    /** 撮影情報IDを列挙する */
    public static enum ShootingInfoId {
        kShootingMode,
        kFrames,
        kEnableStitch,
        kNumberOfStitch
    }

    /**
     * Reads one field of the native record; the stitch flag is returned as 1 or 0.
     */
    public long getShootingInfo( ShootingInfoId prmId )
    {
        long val = 0;
        switch ( prmId ) {
            case kShootingMode:
                val = ndkCap.get_ShootingInfo_mode(shootingInfo);
                break;
            case kFrames:
                val = ndkCap.get_ShootingInfo_frames(shootingInfo);
                break;
            case kEnableStitch:
                val = ndkCap.get_ShootingInfo_enableStitch(shootingInfo) ? 1 : 0;
                break;
            case kNumberOfStitch:
                val = ndkCap.get_ShootingInfo_stitchCount( shootingInfo );
                break;
        }
        return val;
    }

    /**
     * Changes only the native record; it reaches the file when saveTrimmingParams, setSaved or
     * setShared records the whole record to infoName.
     */
    public void setShootingInfo( ShootingInfoId prmId , long val )
    {
        switch ( prmId ) {
            case kShootingMode:
                ndkCap.set_ShootingInfo_mode( shootingInfo, val );
                break;
            case kFrames:
                ndkCap.set_ShootingInfo_frames( shootingInfo, val );
                break;
            case kEnableStitch:
                ndkCap.set_ShootingInfo_enableStitch( shootingInfo, val != 0 );
                break;
            case kNumberOfStitch:
                ndkCap.set_ShootingInfo_stitchCount( shootingInfo, val );
                break;
        }
    }

    /** 色補正パラメータを保存する */
    public void saveColorParams() {

        // Writes to colorParam.cpf under the current dataPath, the same name the constructor and
        // reloadColorParams read.
        String colorName = dataPath;
        colorName += String.format("colorParam.cpf");
        ndkCap.recordUserColorParamsNS(colorParams, colorName);
    }

    /** データを削除する */
    public void deleteData() {
        // The empty check keeps FileUtil.delete from being called with an empty path; native
        // handles held by this object are not released here.
        if ( !dataPath.isEmpty() ) {
            FileUtil.delete(dataPath);
        }
    }

    /**
     *  トリミングパラメータ(img_mtx,img_width, img_height)を保存する
     */
    public void saveTrimmingParams()
    {
        // Copies imgOutputSize and imgMatrix into the native record, then records the whole
        // record, so any pending setShootingInfo changes are written too.
        ndkCap.set_ShootingInfo_trimWidth( shootingInfo, imgOutputSize.width );
        ndkCap.set_ShootingInfo_trimHeight( shootingInfo, imgOutputSize.height );
        float[] ary = new float[9];
        imgMatrix.getValues(ary);
        ndkCap.set_ShootingInfo_imgmtx( shootingInfo, ary );
        ndkCap.recordShootingInfo(shootingInfo, infoName);
    }

    /** 指定した番号の画像データを取得する: 負の番号は編集済み画像（無ければ先頭フレーム） */
    public long getImageRef( int imageIndex ) {
        // Negative index asks for the edited image; if there is none, frame 0 is used. For
        // example, -1 with no edited image returns frame 0. Returns 0 while no images are loaded.
        long img = 0;
        if ( capImgData != 0 ) {
            if ( imageIndex < 0 ) {
                img = ndkCap.getEditedImageRef(capImgData);
                if ( img == 0 ) {
                    imageIndex = 0;
                }
            }
            if ( img == 0 ) {
                img = ndkCap.getFrameImageRef(capImgData, imageIndex);
            }
        }
        return img;
    }

    /** 撮影画像(元画像)のサイズ（解像度）を取得する: 回転処理後のサイズ*/
    public RSize getRawSize() {
        // Swaps the stored raw dimensions for quarter turns: raw 4000x3000 with rotation 90 gives
        // 3000x4000, rotation 180 keeps 4000x3000. Returns 0x0 while no images are loaded.
        RSize s = new RSize(0,0);
        if ( capImgData != 0 ) {
            s.width = (int)ndkCap.get_ShootingInfo_rawWidth(shootingInfo);
            s.height = (int)ndkCap.get_ShootingInfo_rawHeight(shootingInfo);
            int rot = (int)ndkCap.get_ShootingInfo_rotation(shootingInfo);
            if (rot == 90 || rot == 270) {
                int t = s.width;
                s.width = s.height;
                s.height = t;
            }
        }
        return s;
    }

    /** 回転処理・トリミング処理のためのアフィン変換マトリックスを取得する */
    public Matrix getImageMatrix() {
        // Returns a copy built from the nine values, so callers may change it without touching
        // imgMatrix.
        Matrix m = new Matrix();
        float[] ary = new float[9];
        imgMatrix.getValues(ary);
        m.setValues(ary);
        return m;
    }

    /** 回転処理・トリミング処理のためのアフィン変換マトリックスを設定する */
    public void setImageMatrix( Matrix m )
    {
        // Copies values rather than keeping the caller's Matrix, so later changes to m do not
        // affect this object; the value is written to disk only by saveTrimmingParams.
        float[] ary = new float[9];
        m.getValues(ary);
        if ( imgMatrix == null ) {
            imgMatrix = new Matrix();
        }
        imgMatrix.setValues(ary);
    }

    /** 補正～回転～トリミング処理後の画像サイズを取得する */
    public RSize getTrimSize() {
        // Returns a copy; changing it does not alter imgOutputSize.
        RSize s = new RSize();
        s.width = imgOutputSize.width;
        s.height = imgOutputSize.height;
        return s;
    }

    /** 補正～回転～トリミング処理後の画像サイズを設定する */
    public void setTrimSize( RSize s ) {
        // Copies the fields; like the matrix, the size is written to disk only by
        // saveTrimmingParams.
        if ( imgOutputSize == null ) {
            imgOutputSize = new RSize();
        }
        imgOutputSize.width = s.width;
        imgOutputSize.height = s.height;
    }

    /** 画像処理用画像を作成する */
    public long createGenImage( int wd, int ht ) {
        // Makes no check of capImgData; the returned image must be freed with releaseGenImage.
        return ndkCap.createGenImage( capImgData, wd, ht );
    }
    /** 画像処理を実行する */
    public boolean editColorsGenImage( long destImage, long colorParams, Bitmap result ) {
        // The colorParams argument shadows the field, so a caller can process with a temporary set
        // from createColorParams instead of this object's parameters.
        return ndkCap.editColorsGenImage( capImgData, destImage, colorParams, result );
    }
    /** 画像処理用画像をクリアする */
    public void releaseGenImage( long img )
    {
        // A 0 handle is ignored, so it is harmless to pass an image that was never created.
        if ( img != 0 ) {
            ndkCap.releaseGenImage(img);
        }
    }

    /** 色パラメータ保持用インスタンスを作成する */
    public long createColorParams()
    {
        // The caller owns the returned handle and must free it with deleteColorParams.
        return ndkCap.createUserColorParamsNS();
    }

    /** 色パラメータ保持用インスタンスを削除する */
    public void deleteColorParams( long prm )
    {
        ndkCap.deleteUserColorParamsNS( prm );
    }

    // 以下、Bitmap処理

    /** 表示サイズのBitmapを作成する */
    public Bitmap getBitmap( int idx )
    {
        // Display bitmap at the trim size with the affine draw; that draw receives the native
        // shootingInfo handle, not imgMatrix, and setImageMatrix changes reach that handle only
        // through saveTrimmingParams.
        long img = getImageRef(idx);
        RSize s = getTrimSize();
        return drawBitmap( img, s, true );
    }

    public Bitmap getFullBitmap( int idx )
    {
        // Full-resolution bitmap at the rotation-adjusted raw size, drawn without the affine step.
        long img = getImageRef(idx);
        RSize s = getRawSize();
        return drawBitmap( img, s, false );
    }

    /** 回転・トリミング・拡大縮小処理して、Bitmapを作成する */
    public Bitmap drawBitmap( long img, RSize s, boolean bAffine )
    {
        // Returns null when img is 0, e.g. getImageRef on an object with no images.
        Bitmap bmp = null;
        if ( img != 0 ) {
            // Bitmap.createBitmap throws IllegalArgumentException when either dimension is 0 or
            // less, so a 0x0 trim or raw size fails here.
            bmp = Bitmap.createBitmap( s.width, s.height, Bitmap.Config.ARGB_8888 );
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            Log.i(logName, String.format("[image-matrix] drawBitmap(%dx%d) => bmp(%dx%d)", s.width, s.height, bmpWidth, bmpHeight) );
            if ( bAffine ) {
                ndkCap.affineDrawToBitmap(bmp, img, shootingInfo);
            }
            else {
                ndkCap.drawToBitmap(bmp, img);
            }
        }
        return bmp;
    }

    /**
     * Takes effect at the next buildEditSource; nothing is rebuilt here.
     */
    public void setFrameIdx( int idx ) {
        frameIndex = idx;
    }

    /** Mat画像処理をする編集用イメージを用意する */
    public void buildEditSource() {
        // Prepares the edit source from the current colorParams and frameIndex, so setFrameIdx
        // must come first and editColors after.
        if ( capImgData != 0 ) {
            ndkCap.buildEditSource(capImgData, colorParams, frameIndex);
        }
    }

    /** Mat画像処理をする */
    public void editColors() {
        // The balance values are read only for the log line; the native edit reads colorParams
        // itself.
        if ( capImgData != 0 ) {
            float brR = ndkCap.get_UserColorParamsNS_colorBalanceR(colorParams);
            float brG = ndkCap.get_UserColorParamsNS_colorBalanceG(colorParams);
            float brB = ndkCap.get_UserColorParamsNS_colorBalanceB(colorParams);
            Log.i(logName, String.format("balance = (%.1f, %.1f, %.1f)",brR,brG,brB) );
            ndkCap.editColors(capImgData, colorParams);
        }
    }

    /** 編集用イメージの状態を調べる */
    public boolean checkEditSource( long[] stat ) {
        // stat is filled by the native side; returns false without touching stat when no images
        // are loaded.
        boolean rc = false;
        if ( capImgData != 0 ) {
            rc = ndkCap.checkEditSource(capImgData, stat);
        }
        return rc;
    }

    // 以下、ファイル制御

    /** キャッシュ領域の生データのパスを取得する（nullなら作業中のディレクトリ） */
    public static String getRawCachePath( String name )
    {
        // A null name gives Raw/Current/ in the application cache; any other name gives
        // Raw/<name>/ in the cache.
        return getRawdataPathSub( name, true, false, false );
    }

    /**
     * 生データの保存先のパスを取得する
     * @return nullの場合はエラー
     */
    public static String getRawdataPath( String name, boolean bSdCard, boolean useInternalOnError )
    {
        // Persistent location: SD card app data when bSdCard, else internal app data, optionally
        // falling back to internal when the first lookup fails.
        return getRawdataPathSub( name, false, bSdCard, useInternalOnError );
    }

    /** 作業用ファイルのパス名を取得する
     * @return nullの場合はエラー
     */
    public static String getRawdataPathSub( String name, boolean bCache, boolean bSdCard, boolean useInternalOnError )
    {
        // Only logs; the lookup still proceeds with the null context.
        if ( theContext == null ) {
            Log.e(logName, "theContext is NULL");
        }
        String subName;
        FileUtil.FileSystemType fs;
        // Named data goes to the cache only when bCache; otherwise bSdCard picks between SD card
        // and internal app data.
        if ( name != null ) {
            subName = "Raw/" + name;
            if ( bCache ) {
                fs = FileUtil.FileSystemType.kFsApplicationCache;
            } else {
                fs = bSdCard ? FileUtil.FileSystemType.kFsSdCardAppData : FileUtil.FileSystemType.kFsApplicationData;
            }
        }
        else {
            // The working directory always lives in the application cache, whatever the flags say.
            subName = "Raw/Current/";
            fs = FileUtil.FileSystemType.kFsApplicationCache;
        }

        //  先頭の/を除き、末尾を/ひとつにそろえる
        subName = subName.replaceAll("[/]*(.*[^/])[/]*", "$1/");
        String path = FileUtil.getWorkingFilename(subName, fs, theContext);
        // Retries in internal app data only when the first location gave no path and the caller
        // allowed the fallback.
        if ( path == null && useInternalOnError ) {
            fs = FileUtil.FileSystemType.kFsApplicationData;
            path = FileUtil.getWorkingFilename(subName, fs, theContext);
        }
        if ( path == null ) Log.i(logName, "path == null");
        return path;
    }

    /** 現在の作業用ディレクトリを用意する */
    public static void initCurrent( Context ctx )
    {
        // The context must be stored before getRawCachePath, which passes it to FileUtil.
        theContext = ctx;
        String rawPath = NgtShtData.getRawCachePath(null);
        // Deleting and recreating the directory makes each session start with an empty working
        // directory.
        FileUtil.delete(rawPath);
        FileUtil.mkPath(rawPath);
        File cur = new File( rawPath );
        if ( cur != null  ) {
            String path = cur.getParent();
            File cache = new File(path);
            if ( cache != null ) {
                //  Check all sub-directories under "cache"
                File[] children = cache.listFiles();
                if ( children != null) {
                    int len = children.length;
                    ArrayList<String> lst = new ArrayList<>();
                    for ( int i=0; i < len; i++ ) {
                        // Only folders named digits, underscore, digits (the shape fixShootingInfo
                        // gives) are counted, so the Current directory and other folders are never
                        // pruned.
                        if ( children[i].getName().matches("^[0-9]+_[0-9]+$") ) {
                            lst.add(children[i].getAbsolutePath());
                        }
                    }
                    len = lst.size();
                    //  Delete old directories over "maxCacheCount"
                    int maxCacheCount = NgtShtSettings.getSettings().maxCacheCount;
                    // A limit of 0 or less disables pruning. With a limit of 3 and 5 folders, the
                    // list is sorted newest first and entries 3 and 4, the two oldest, are
                    // deleted.
                    if ( maxCacheCount > 0 && len > maxCacheCount ) {
                        lst = SortCacheData(lst);
                        for ( int i=maxCacheCount; i < len; i++ ) {
                            String name = lst.get(i);
                            Log.i( logName, String.format("delete [%03d] %s" ,i , name) );
                            FileUtil.delete( name );
                        }
                    }
                }
            }
        }
    }

    /** 新しい順（名前の降順）に並べ替える */
    private static ArrayList<String> SortCacheData( ArrayList<String> lst )
    {
        // Sorts descending by full path; the folders share a parent and use fixed-width
        // zero-padded timestamps, so string order equals time order. A null entry compares equal
        // to everything.
        Collections.sort(lst, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return (o1 != null && o2 != null) ? o2.compareTo(o1) : 0;
            }
        });
        return lst;
    }

    /** 撮影情報を設定する
     *
     * @param mode 写真撮影モード
     * @param size 撮影画像のサイズ
     * @param outSize トリミング後のサイズ
     * @param rotation 画像の回転角度(0,90,180,270)
     * @param count ステッチ枚数
     * @param camera 指定すると、カメラの情報を取得して保存する
     * @return 保存に成功したらtrue
     */
    public static boolean initShootingInfo( int mode, RSize size, RSize outSize, int rotation, int count, CamPreview camera )
    {
        // The record goes into the current working directory, created here if missing.
        String fileName = getRawCachePath(null);
        FileUtil.mkPath(fileName);
        fileName += "shootingInfo.sif";
        NdkCapture ndkCap = NdkCapture.getInstance();
        long info = ndkCap.createShootingInfo();
        ndkCap.set_ShootingInfo_mode(info, mode);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The stored date and time are what fixShootingInfo later uses to name the folder.
        Log.i(logName, String.format("[shooting-info] set %04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second) );
        ndkCap.set_ShootingInfo_year(info, year);
        ndkCap.set_ShootingInfo_month(info, month);
        ndkCap.set_ShootingInfo_day(info, day);
        ndkCap.set_ShootingInfo_hour(info, hour);
        ndkCap.set_ShootingInfo_minute(info, minute);
        ndkCap.set_ShootingInfo_second(info, second);
        ndkCap.set_ShootingInfo_rawWidth(info, size.width);
        ndkCap.set_ShootingInfo_rawHeight(info, size.height);
        ndkCap.set_ShootingInfo_trimWidth( info, outSize.width );
        ndkCap.set_ShootingInfo_trimHeight(info, outSize.height);
        ndkCap.set_ShootingInfo_rotation( info, rotation );
        ndkCap.set_ShootingInfo_stitchCount( info, count );
        Log.i(logName, "stitchCount = " + count );
        //  Set imgMatrix;
        Matrix mtx = new Matrix();
        float[] ary = new float[9];
        mtx.getValues(ary);
        ndkCap.set_ShootingInfo_imgmtx( info, ary );
        //  カメラ状態の記録
        if ( camera != null ) {
            camera.dumpParams();
            float fval = camera.focalLength();
            ndkCap.set_ShootingInfo_focalLength( info, fval );
            fval = camera.exposureCompensation();
            ndkCap.set_ShootingInfo_exposureCompensation( info, fval );
            fval = camera.iso();
            ndkCap.set_ShootingInfo_iso( info, fval );
            fval = camera.iris();
            ndkCap.set_ShootingInfo_iris( info, fval );
            String sval = camera.whiteBalance();
            ndkCap.set_ShootingInfo_whiteBalance( info, sval );
        }
        // The native record is freed right after it is written, so the return value reports only
        // the write.
        boolean ret = ndkCap.recordShootingInfo(info, fileName);
        ndkCap.deleteShootingInfo(info);
        return ret;
    }

    /**
     * Changes the flag and rewrites the whole record at once; returns false when no record is
     * loaded.
     */
    public boolean setSaved(boolean saved)
    {
        boolean rc = false;
        if ( shootingInfo != 0 ) {
            ndkCap.set_ShootingInfo_saved( shootingInfo, saved );
            rc = ndkCap.recordShootingInfo(shootingInfo, infoName);
        }
        return rc;
    }

    /**
     * Same as setSaved, for the shared flag.
     */
    public boolean setShared(boolean shared)
    {
        boolean rc = false;
        if ( shootingInfo != 0 ) {
            ndkCap.set_ShootingInfo_shared( shootingInfo, shared );
            rc = ndkCap.recordShootingInfo(shootingInfo, infoName);
        }
        return rc;
    }

    /**
     * 通常撮影時の撮影画像を保存する
     */
    static public boolean saveCaptureImage( byte[] data, int width, int height, int frame )
    {
        // Passes the current working directory so the native side writes the frame there; failure
        // is logged with the frame number.
        NdkCapture ndkCap = NdkCapture.getInstance();
        String path = getRawCachePath(null);
        boolean ret;
        if ( ndkCap.captureImage( data, width, height, frame, path ) ) {
            ret = true;
        }
        else {
            Log.e( logName, String.format( "failed to save file : %s[%d]", path, frame ) );
            ret = false;
        }
        return ret;
    }

    /**
     * バルブ撮影時の撮影画像を追加する
     */
    static public boolean addBulbImage( byte[] data, int width, int height, int frame )
    {
        // No path is given: bulb frames are held on the native side until fixShootingInfo with
        // bBulb saves them.
        NdkCapture ndkCap = NdkCapture.getInstance();
        boolean ret;
        if ( ndkCap.addBulbImage(data, width, height, frame) ) {
            ret = true;
        }
        else {
            Log.e(logName, String.format("failed to add bulb image : frame %d", frame));
            ret = false;
        }
        return ret;
    }


    /** 撮影位置を記録する */
    static public void setLocation(double longitude, double latitude, double altitude)
    {
        // Must run after initShootingInfo has written the record; otherwise the load fails and
        // only an error is logged.
        String curPath = NgtShtData.getRawCachePath(null);
        String infoName = curPath;
        infoName += String.format("shootingInfo.sif");
        NdkCapture ndkCap = NdkCapture.getInstance();
        long info = ndkCap.loadShootingInfo(infoName);
        if ( info == 0 ) {
            Log.e(logName, String.format("[shooting-info] can't load shooting-info : %s", infoName) );
        }
        else {
            ndkCap.set_ShootingInfo_longitude(info, longitude);
            ndkCap.set_ShootingInfo_latitude(info, latitude);
            ndkCap.set_ShootingInfo_altitude(info, altitude);
            ndkCap.recordShootingInfo(info, infoName);
        }
    }

    /**
     * 現在のフォルダを日付のつくフォルダ名にリネームする（バルブ撮影ならバルブ画像を先に保存する）
     */
    static public String fixShootingInfo( boolean bBulb )
    {
        // Loads the record only to read its timestamp; a load failure is logged and the code goes
        // on.
        String curPath = NgtShtData.getRawCachePath(null);
        String infoName = curPath;
        infoName += String.format("shootingInfo.sif");
        NdkCapture ndkCap = NdkCapture.getInstance();
        long info = ndkCap.loadShootingInfo(infoName);
        if ( info == 0 ) {
            Log.e(logName, String.format("[shooting-info] can't load shooting-info : %s", infoName) );
        }
        // The bulb image is saved into the working directory before the move, so it travels with
        // the folder.
        if ( bBulb ) ndkCap.saveBulbImage(curPath, true);
        long year = ndkCap.get_ShootingInfo_year(info);
        long month = ndkCap.get_ShootingInfo_month(info);
        long day = ndkCap.get_ShootingInfo_day(info);
        long hour = ndkCap.get_ShootingInfo_hour(info);
        long minute = ndkCap.get_ShootingInfo_minute(info);
        long second = ndkCap.get_ShootingInfo_second(info);
        Log.i(logName, String.format("[shooting-info] folder-rename %04d/%02d/%02d %02d:%02d:%02d : %s", year,month,day,hour,minute,second, infoName ) );
        // A year of 0 means no usable timestamp; it is logged, and the folder name is still built
        // from the zeros.
        if ( year == 0 ) {
            Log.e(logName, String.format("[shooting-info] bad shooting info : %s", infoName) );
        }
        ndkCap.deleteShootingInfo(info);
        // Locale.US keeps ASCII digits; the result is 8 digits, underscore, 6 digits, the pattern
        // initCurrent matches when pruning.
        String newPath = String.format( Locale.US, "%04d%02d%02d_%02d%02d%02d", year,month,day,hour,minute,second);
        // The timestamp folder is placed in the cache next to Current, and this path is returned
        // whatever FileUtil.move reports.
        newPath = NgtShtData.getRawCachePath(newPath);
        FileUtil.move(curPath, newPath);
        return newPath;
    }

    /** 生データをSDカードまたは内部メモリに保存済みかを調べる */
    public boolean isSavedRaw()
    {
        // Checks this object's current dataPath, which saveRaw updates after a move.
        return isSavedRaw( dataPath );
    }
    public static boolean isSavedRaw( String src )
    {
        // java.io.File drops a trailing separator, so getName gives the last folder name even when
        // src ends with "/".
        File f = new File( src );
        String name = f.getName();
        String dstSD = NgtShtData.getRawdataPath( name, true, false );
        String dstIN = NgtShtData.getRawdataPath( name, false, false );
        // Plain string comparison, so src must match a destination exactly, trailing "/" included;
        // either storage location counts as saved.
        return ( (dstSD != null && src.contentEquals(dstSD))
                || (dstIN != null && src.contentEquals(dstIN)) );
    }
    /**
     * 生データを保存する
     * @return 保存できたらtrue
     */
    public boolean saveRaw( boolean bSdCard )
    {
        // On success, dataPath and infoName follow the data to its new place, so later saves and
        // reloads use it.
        boolean rc = false;
        String dst = saveRaw( dataPath, bSdCard, true );
        if ( dst != null ) {
            dataPath = dst;
            infoName = dst + "shootingInfo.sif";
            rc = true;
        }
        return rc;
    }
    public static String saveRaw( String src, boolean bSdCard, boolean bUseInternalOnError )
    {
        File f = new File( src );
        String name = f.getName();
        // Returns null when no destination path is available, the same path when src is already
        // there, and the existing dst without moving anything when a directory is already present.
        String dst = NgtShtData.getRawdataPath( name, bSdCard, bUseInternalOnError ); //  保存指定ディレクトリ　nullならエラー
        if ( dst == null ) {
        }
        else if ( src.contentEquals(dst) ) {
            //  すでに保存済み
        }
        else if ( FileUtil.isExist(dst) ) {
        }
        else {
            Log.i( logName, "save Raw Data : " + src + " => " + dst );
            //  一時ディレクトリを経由して移動する
            String tmp = NgtShtData.getRawdataPath( name + ".tmp", bSdCard, bUseInternalOnError );
            boolean bRet = tmp == null ? false : FileUtil.move( src, tmp );
            if ( bRet ) {
                FileUtil.move( tmp, dst );
            } else {
                // On failure the temporary directory is removed and null is returned, so the
                // caller leaves its paths unchanged.
                FileUtil.delete(tmp);
                dst = null;
            }
        }
        return dst;
    }

    /**
     * Bitmapデータから正方形(短辺)に切り出したアイコン画像を生成する
     */
    static public Bitmap createIcon( Bitmap bm, int iconWd, int iconHt )
    {
        // Returns null for a null source bitmap.
        Bitmap icon = null;
        if ( bm == null ) {
            Log.e( logName, "bm==null" );
        }
        else {
            int wd = bm.getWidth();
            int ht = bm.getHeight();
            // Crops the centered square of the shorter side: 4000x3000 gives sz 3000, wmgn 500,
            // hmgn 0, source rect (500,0)-(3500,3000), which is then scaled to the icon size.
            final int sz = Math.min( wd, ht );
            final int wmgn = (wd - sz) / 2;
            final int hmgn = (ht - sz) / 2;
            // A width or height of 0 or less selects the default RawIconSize for both.
            if ( iconWd <= 0 || iconHt <= 0 ) {
                iconWd = NgtShtSettings.RawIconSize;
                iconHt = NgtShtSettings.RawIconSize;
            }
            icon = Bitmap.createBitmap( iconWd, iconHt, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( icon );
            Paint paint = new Paint();
            Rect srct = new Rect();
            srct.left = wmgn;
            srct.top = hmgn;
            srct.right = srct.left + sz;
            srct.bottom = srct.top + sz;
            // A source with a zero side gives sz 0, and the icon is left blank instead of drawing
            // from an empty rect.
            if ( iconWd > 0 && iconHt > 0 && sz > 0 ) {
                Rect drct = new Rect();
                drct.left = 0;
                drct.right = iconWd;
                drct.top = 0;
                drct.bottom = iconHt;
                canvas.drawBitmap(bm, srct, drct, paint);
            }
        }
        return icon;
    }

    /** アイコン画像を作成して保存する */
    public Bitmap updateIcon()
    {
        // Uses the edited image, or frame 0 if there is none, at the trim size; a null bitmap
        // makes createIcon return null, and then no file is written.
        Bitmap bmp = getBitmap(-1);
        Bitmap icon = createIcon( bmp, 0, 0 );  //  サイズ指定なし → デフォルトのサイズになる
        if ( icon != null ) {
            // Any exception while encoding or writing is swallowed, so the icon is returned even
            // when icon.jpg was not written.
            try {
                // ByteArrayOutputStream作成
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // 画像をJPEGに
                icon.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                // JPEGを出力
                byte[] jpg = os.toByteArray();
                os.close();
                // The icon is written into the data directory as icon.jpg, replacing any earlier
                // one.
                String iconpath = dataPath + "icon.jpg";
                FileOutputStream out = new FileOutputStream(iconpath);
                try {
                    out.write(jpg, 0, jpg.length);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            catch ( Exception e ) {

            }
        }
        return icon;
    }

}
