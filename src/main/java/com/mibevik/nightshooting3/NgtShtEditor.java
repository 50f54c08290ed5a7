/*
 * Runs the photo editing screen for one shot. It loads the shot's data from the path given in the
 * intent, shows a zoomable and scrollable preview with a vignette overlay, and lets the user
 * change color, tone-curve, sharpness, vignette, preset, trimming and composite settings through
 * two levels of fading submenus. Heavy work is not done in the click handlers: they set request
 * flags, and a 100 ms timer task, posted to the main thread, handles them in a fixed order. That
 * order is: wait for the source build, refresh the canvas, rerun color edits, start a composite
 * build, then save raw data on a worker thread. Mail, share and album export all go through
 * exportImage, which burns in the vignette, may shrink the image for unpaid users, and leaves the
 * result in sendBmp before running the chosen action.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mibevik.Native.NdkCapture;
import com.mibevik.common.AdsInterstitial;
import com.mibevik.common.AdsUtil;
import com.mibevik.common.AnimationListenerUtil;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.FontFitTextView;
import com.mibevik.common.ModalView;
import com.mibevik.common.RSize;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.util.BusyIndicatorDialog;
import com.mibevik.nightshooting3.util.DrawMenuBalloon;
import com.mibevik.nightshooting3.util.FabricUtils;
import com.mibevik.nightshooting3.util.TrimmingUIView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One NgtShtData instance, editSrc, backs the whole activity; onDestroy cleans it up and sets it
 * to null, and the timer task checks for null before each tick so work posted late does nothing.
 */
public class NgtShtEditor extends Activity {
    private static final String logName = "NgtShtEditor";
    /**
     * Intent extra keys read in onCreate: DataPath is the shot data path, ShootingMode may be
     * "normal" or "composite" (case-insensitive) to override the stored mode, and FrameIndex is a
     * decimal string naming the frame to edit.
     */
    public static final String exDataPath = "DataPath";
    public static final String exShootingMode = "ShootingMode";
    public static final String exFrameIdx = "FrameIndex";

    /**
     * Two-decimal format for every slider value label; it is always applied with Locale.US, so the
     * decimal separator is a dot whatever the device locale.
     */
    private static final String kPrmFmt = "%.2f";

    /**
     * Created in onCreate from the intent path and set to null in onDestroy after cleanup.
     */
    private NgtShtData editSrc; //	エディタ用フレーム情報
    /**
     * Starts as the mode stored in the shot data and may be overridden by the intent; it picks the
     * title, the visibility of the composite button, and takes part in the interstitial check.
     */
    private int shootingMode;
    /**
     * Zero-based frame index passed to editSrc before each source build; the title shows it
     * one-based in continuous mode.
     */
    private int frameIdx;
    /**
     * Progress dialog for the source build; null whenever no build is in progress, so the timer
     * creates a fresh one when checkEditSource reports work again.
     */
    private BusyIndicatorDialog busyDlg;
    /**
     * Separate dialog for raw saving, so the worker's posted callback can dismiss it without
     * touching the build dialog.
     */
    private BusyIndicatorDialog busySaveRaw;

    /**
     * Shared settings object; this class reads paid, geoTag and useSdCard from it.
     */
    private NgtShtSettings settings = NgtShtSettings.getSettings();

    /**
     * Always true here, so every submenu fades in when shown.
     */
    private static final boolean bAnimMenu = true;
    /**
     * Two submenu levels: depth 0 holds the color, preset and export menus, depth 1 holds the
     * panels opened from them (brightness, contrast, vibrance, balance, curves, vignetting,
     * composite, sharpness).
     */
    private static final int kMenuDepth = 2;
    /**
     * Set true the first time the timer handles a composite request.
     */
    private boolean adsIntDone = false;

    /**
     * Non-null while the trimming UI is open; onTrim refuses to open a second one, and the back
     * key does not ask to exit while it is set.
     */
    private TrimmingUIView trimView;

    /**
     * Reference to this activity, kept for use inside anonymous classes and timer callbacks.
     */
    private Activity mAct = this;

    private AdsInterstitial adsInt = null;

    /**
     * Last build percentage shown; -1 can never equal a computed rate, so the first progress
     * update always reaches the dialog.
     */
    private int prvEditSrcRate = -1;

    /**
     * Handler created on the thread that builds the activity; timer ticks, animation ends,
     * activity results and the raw-save worker all post to it so their UI work runs there.
     */
    private Handler mainHandler = new Handler();

    // ハンドラに登録する必要の無いフラグ
    private boolean requestUpdateCanvas = false;
    /**
     * Set by sliders, spinners, presets and the auto-level toggle; the timer clears it, calls
     * editColors, and sets requestUpdateCanvas so the preview refresh follows on a later idle
     * tick.
     */
    private boolean requestEditColors = false;
    /**
     * True from onCreate so the first idle tick starts the initial source build; the composite
     * slider and switch set it again to rebuild.
     */
    private boolean requestComposite = false;
    private int autoplay_returnTime = 50;
    /**
     * Either this or requestSaveRaw makes the timer start a raw save; this one also sets
     * exitAfterSaveRaw so the editor closes after a successful save.
     */
    private boolean requestSaveAndExit = false;
    /**
     * Set by the "save raw" button of the save dialog; the raw save itself runs from the timer.
     */
    private boolean requestSaveRaw = false;
    /**
     * Read into a final copy when a raw save starts, so the worker's callback finishes the editor
     * only if an exit was requested by then.
     */
    private boolean exitAfterSaveRaw = false;

    /**
     * Time in milliseconds when an interstitial was shown; 0 means none is pending, and it is
     * reset to 0 once the build starts.
     */
    private long startInterstitialTick = 0;

    /**
     * Banner ad helper; null until startAds runs and set back to null by stopAds.
     */
    private AdsUtil ads;
    /**
     * Output bitmap of exportImage, read by the Runnable that exportImage posts.
     */
    private Bitmap sendBmp = null;

    /**
     * Scheduled in onCreate and cancelled both in finishEditor and onDestroy.
     */
    private Timer mainTimer;

    /**
     * Task run by mainTimer; it posts every tick to the main handler.
     */
    private MainTimerTask mainTimerTask;

    // ギャラリー内のサブディレクトリ名
    private final String dcimSub = "NightShooting";

    /**
     * Reads the intent extras, opens the shot data, sets up the busy dialog, the interstitial and
     * the 100 ms timer, and fills in the title; the first timer tick then starts the source build
     * because requestComposite is set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngt_sht_editor);

        // インテントから設定データを取得
        Intent it = getIntent();
        // No null check here; a missing extra reaches the NgtShtData constructor as null and is
        // only logged.
        String dataPath = it.getStringExtra(exDataPath);
        Log.i(logName, "extra[DataPath] = '" + dataPath + "'");
        editSrc = new NgtShtData(dataPath);

        // The stored mode is read as a number and truncated to int.
        shootingMode = (int) editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kShootingMode);
        String mode = it.getStringExtra(exShootingMode);
        // Only "normal" and "composite" are recognised; any other string keeps the stored mode.
        if (mode != null) {
            // ※呼び出し元で撮影モードを上書き
            if (mode.equalsIgnoreCase(("normal")))
                shootingMode = NgtShtSettings.kModeNormal;
            else if (mode.equalsIgnoreCase(("composite")))
                shootingMode = NgtShtSettings.kModeComposite;
        }

        frameIdx = 0;
        String frame = it.getStringExtra(exFrameIdx);
        // frameIdx stays 0 when the extra is missing; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException out of onCreate.
        if (frame != null)
            frameIdx = Integer.parseInt(frame);

        // エディタ起動
        busyDlg = new BusyIndicatorDialog(this);
        // Shown right away; the timer dismisses it on the first tick where checkEditSource reports
        // no build running.
        busyDlg.start(getString(R.string.startEditor));

        // エディタ起動
        prvEditSrcRate = -1;
        // With requestComposite true, the first idle timer tick calls startBuildSource; resetting
        // the rate makes the first percentage visible.
        requestComposite = true;

        adsInt = new AdsInterstitial(mAct);
        // The interstitial is prepared now so it is ready if the timer decides to show it.
        adsInt.ready();

        // メインタイマーの開始
        mainTimer = new Timer();
        mainTimerTask = new MainTimerTask();
        // First run after 100 ms, then every 100 ms on the Timer's own thread; the task only posts
        // to mainHandler, so all view access stays on the main thread.
        mainTimer.schedule(mainTimerTask, 100, 100);

        // Needs editSrc, so it must follow its construction above.
        setSharpnessButton();

        String strTitle = "Edit";
        // Any mode not listed keeps the title "Edit"; in continuous mode the frame number is shown
        // one-based, for example frameIdx 2 gives the continuous title followed by ":3".
        switch (shootingMode) {
            case NgtShtSettings.kModeNormal:
                strTitle = getString(R.string.mode_normal);
                break;
            case NgtShtSettings.kModeComposite:
                strTitle = getString(R.string.mode_composit);
                break;
            case NgtShtSettings.kModeBulb:
                strTitle = getString(R.string.mode_bulb);
                break;
            case NgtShtSettings.kModeContinuous:
                strTitle = String.format("%s:%d",getString(R.string.mode_continuous), frameIdx+1);
        }
        TextView vtitle = findViewById(R.id.edTitle);
        vtitle.setText(strTitle);
        {
            View btn;
            btn = findViewById(R.id.edBaseComposite);
            // The composite base button is shown only in composite mode; INVISIBLE keeps its
            // layout space so the other buttons do not move.
            btn.setVisibility( (shootingMode == NgtShtSettings.kModeComposite) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Paid users get ads stopped and the ad area collapsed; others get ads started if not yet
     * running and then resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (settings.paid) {
            stopAds();
        } else {
            if (ads == null)
                startAds();
            if (ads != null)
                ads.resumeAds();
        }
    }

    //-----------------------------------------------------------------------------------------
    // 初期化
    //-----------------------------------------------------------------------------------------

    private void startBuildSource() {
        // Set before the build starts so the preview is refreshed once the asynchronous build
        // reports done; the frame index must be set before buildEditSource uses it.
        requestUpdateCanvas = true;
        Log.i(logName, "++++++++++ editSrc.buildEditSrc() ++++++++++");
        editSrc.setFrameIdx(frameIdx);
        editSrc.buildEditSource(); // 非同期処理
    }

    /**
     * Callers in this class pass -1, the same index exportImage uses for the image to export.
     */
    private Bitmap getSrcImage(int idx){
        return editSrc.getBitmap(idx);
    }

    /**
     * Prepares the bitmap to export and runs operation with it in sendBmp. The vignette is drawn
     * onto the bitmap from getBitmap(-1). For unpaid users an image over 172800 pixels is shrunk
     * only after the user confirms the limit dialog, so operation may run much later. In every
     * branch operation is posted to mainHandler rather than called directly.
     */
    private void exportImage(final Runnable operation) {
        // Vignette をかける
        final Bitmap srcbmp = editSrc.getBitmap(-1);
        // Overlay sized to the full export image, so it lines up the same way as the preview
        // overlay.
        Bitmap dspVig = getVignetting(srcbmp.getWidth(), srcbmp.getHeight());
        if (dspVig != null) {
            float alpha = editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel);
            Canvas canvas = new Canvas(srcbmp);
            dspVig.setHasAlpha(true);
            Paint paint = new Paint();
            // Vignette level 0 to 1 maps to paint alpha 0 to 255 with rounding; for example level
            // 0.5 gives 127.5 + 0.5 = 128.
            paint.setAlpha((int) (255.0f*alpha + 0.5f));
            canvas.drawBitmap(dspVig, 0, 0, paint);
        }
        final Bitmap bmp = srcbmp;
        if (! settings.paid) {
            // 非課金版では画像サイズを制限
            final int wd = bmp.getWidth();
            final int ht = bmp.getHeight();
            // Example: 600x400 is 240000 pixels, over the limit, so the dialog appears; 500x300 is
            // 150000 and is sent unchanged.
            if (wd*ht > 172800) {
                String m = getString(R.string.limit_stretch_image);
                String t = getString(R.string.limit_title);
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(t);
                ad.setMessage(m);
                ad.setCancelable(false);
                // The dialog cannot be cancelled, so the only way on is OK, which shrinks the
                // image and then runs the export.
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 制限画素数に収まるよう縮小
                        float scale = (float)Math.sqrt(172800.0 / ((double)(wd * ht)));
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        // Filtered scaling; the new bitmap goes to sendBmp while bmp itself is
                        // left as it is.
                        sendBmp = Bitmap.createBitmap(bmp, 0, 0, wd, ht, matrix, true);
                        mainHandler.post(operation);
                    }
                });
                ad.create();
                ad.show();
            } else {
                sendBmp = bmp;
                mainHandler.post(operation);
            }
        } else {
            sendBmp = bmp;
            mainHandler.post(operation);
        }
    }

    /**
     * Builds the vignette overlay for a dw by dh image, or returns null when vignetting is off or
     * memory runs out. The resource is scaled so it covers both dimensions and then its centre is
     * cropped. Example: a 1000x1000 resource for 1600x900 gives ratios 1.6 and 0.9, so ratio 1.6;
     * the crop is 1000 by 563 starting at y 218, and scaling by 1.6 gives about 1600x901.
     */
    private Bitmap getVignetting(int dw, int dh) {
        Bitmap vigBmp = null;
        try {
            if (editSrc.getColorParam(NgtShtData.ColorParamId.kVignetting) != 0) {
                // Rounds the stored type to the nearest integer, so 0.6 counts as white; any value
                // other than black or white falls back to the black overlay.
                int vtype = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingType) + 0.5);
                int vigId;
                switch (vtype) {
                    case kVigType_Black:
                        vigId = R.drawable.vignettingb;
                        break;
                    case kVigType_White:
                        vigId = R.drawable.vignettingw;
                        break;
                    default:
                        vigId = R.drawable.vignettingb;
                }

                Resources r = getResources();
                vigBmp = BitmapFactory.decodeResource(r, vigId);
                Matrix matrix = new Matrix();

                int sw = vigBmp.getWidth();
                int sh = vigBmp.getHeight();
                // Guards the divisions below; with any zero size the unscaled resource is returned
                // and an error is logged.
                if (dw > 0 && dh > 0 && sw > 0 && sh > 0) {
                    float rsz_ratio_w = ((float) dw) / ((float) sw);
                    float rsz_ratio_h = ((float) dh) / ((float) sh);
                    float ratio = Math.max(rsz_ratio_w, rsz_ratio_h);
                    matrix.postScale(ratio, ratio);
                    int sw2 = (int) (((float) dw) / ratio + 0.5f);
                    int sh2 = (int) (((float) dh) / ratio + 0.5f);
                    // Offsets are clamped at 0, so when the crop is as wide or tall as the
                    // resource it starts at the edge.
                    int sx = Math.max(0, (sw - sw2) / 2);
                    int sy = Math.max(0, (sh - sh2) / 2);
                    vigBmp = Bitmap.createBitmap(vigBmp, sx, sy, sw2, sh2, matrix, true);
                    Log.i(logName, "vignetting.dst " + vigBmp.getWidth() + "x" + vigBmp.getHeight());
                } else {
                    Log.e(logName, "bad vignetting resource");
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(logName, "out of memory : getVignetting");
            vigBmp = null;
            String msg = getString(R.string.outofmemory_vignetting);
            Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            t.show();
        }
        return vigBmp;
    }

    /**
     * Shows the current edited image and its vignette overlay, and records the image size that
     * calcScales and limitScroll use for zoom and scroll limits.
     */
    void updateCanvas(){
        Bitmap dspBmp =  getSrcImage(-1);
        ImageView v = findViewById(R.id.preview);
        // Clears the previous image first so the view drops its old drawable before taking the new
        // bitmap.
        v.setImageBitmap(null);
        v.setImageBitmap(dspBmp);

        ImageView vig = findViewById(R.id.vignetting);
        Bitmap dspVig = getVignetting(dspBmp.getWidth(),dspBmp.getHeight());
        vig.setImageBitmap(dspVig);
        // The overlay is shown only when getVignetting returned a bitmap, and its view alpha
        // follows the vignetting level.
        int visibility = View.INVISIBLE;
        if (dspVig != null) {
            visibility = View.VISIBLE;
            float alpha = editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel);
            vig.setAlpha(alpha);
        }
        vig.setVisibility(visibility);

        // Keeps zoom math in step with the bitmap actually on screen.
        dBmp_Width = dspBmp.getWidth();
        dBmp_Height = dspBmp.getHeight();
    }

    /**
     * A negative scale makes setZoom only recompute fitScale and pixScale, with no animation
     * started.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setZoom(-1, 0);
    }


    /**
     * The timer is cancelled before editSrc is set to null; ticks already posted to mainHandler
     * still run, but they check editSrc for null and do nothing.
     */
    @Override
    public void onDestroy() {
        Log.i(logName, "onDestroy()");
        mainTimer.cancel();
        editSrc.cleanup();
        editSrc = null;

        stopAds();

        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------------
    private void startAds() {
        if (ads == null)
            ads = new AdsUtil();
        RelativeLayout adBase = findViewById(R.id.adBase);
        ads.startAds(this, adBase, "YOUR_AD_UNIT_ID");
        View av = findViewById(R.id.adBase);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
        lp.height = ScreenUtil.dpToPix(this, 50);
        av.setLayoutParams(lp);
    }

    /**
     * Stops and drops the banner helper; the ad area is collapsed to 0 dp only for paid users, so
     * unpaid users keep the 50 dp space.
     */
    private void stopAds() {
        if (ads != null) {
            ads.stopAds();
            ads = null;
        }
        if (settings.paid){
            View av = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
            lp.height = ScreenUtil.dpToPix(this, 0);
            av.setLayoutParams(lp);
        }
    }

    //-----------------------------------------------------------------------------------------

    // 各種スケール
    private float pixScale = 0;
    /**
     * calcScales always resets this to 1, so "fit to screen" zoom becomes 1 / pixScale.
     */
    private float fitScale = 0;		// Image Fit to Screen

    // Source画像サイズ
    private int dBmp_Width = 10;
    private int dBmp_Height = 10;


    /**
     * Sets pixScale to the larger of image-to-view ratios on each axis. Example: a 4000x3000 image
     * in a 1000x500 view gives 4 and 6, so pixScale is 6. Before layout the view size is 0 and
     * both scales stay 1.
     */
    private void calcScales() {
        fitScale = 1;
        pixScale = 1;
        ImageView iv = findViewById(R.id.preview);
        if (iv != null) {
            // プレビュー表示域のサイズと比較
            int dw = dBmp_Width;
            int dh = dBmp_Height;
            int vw = iv.getWidth();
            int vh = iv.getHeight();
            if (vw > 0 && vh > 0) {
                // Image 1 PixelをScreen 1 Pixelとした時のScale
                float xscale = (float) dw / (float) vw;
                float yscale = (float) dh / (float) vh;
                pixScale = Math.max(xscale, yscale);
            }
        }
    }

    //-----------------------------------------------------------------------------------------

    // Zoom/Scroll
    private final int Zoom_FitToScreen = 0;
    /**
     * Zoom types cycle 0, 1, 2 and back to 0 in changePreviewScale.
     */
    private final int Zoom_FitToPixel = 1;
    private final int Zoom_2Times = 2;
    private final int ZoomType_Num = 3;
    private int zoomType = Zoom_FitToScreen;

    /**
     * Scale last applied by setZoomAndScroll; it is also the start value of the next
     * ScaleAnimation, so each animation continues from the zoom already on screen.
     */
    private float curScale = 1;
    /**
     * Current translation of the preview in view pixels, kept within the limits of limitScroll.
     */
    private float curScrollX = 0;
    private float curScrollY = 0;

    /**
     * Steps to the next zoom type whose scale differs from the current one, resets the scroll to
     * the centre and animates there. The loop always ends because 1.0 and 2.0 differ, so at most
     * two types are skipped.
     */
    private void changePreviewScale() {
        calcScales();

        float zoom = curScale;
        while (zoom == curScale) {
            if (++zoomType >= ZoomType_Num)
                zoomType = 0;
            switch (zoomType) {
                case Zoom_FitToScreen:
                    zoom = fitScale / pixScale;
                    break;
                case Zoom_FitToPixel:
                    zoom = 1.0f;
                    break;
                case Zoom_2Times:
                    zoom = 2.0f;
                    break;
                default:
                    zoom = 1.0f;
            }
        }
        curScrollX = 0;
        curScrollY = 0;
        setZoom(zoom, kAnimMenuDuration);
    }

    /**
     * Applies zoom and scroll to both the preview and the vignette overlay by one shared animation
     * set, so the overlay stays aligned. The scale is pivoted on the view centre and animates from
     * curScale; the translation has equal start and end values, so it is a constant offset.
     * fillAfter keeps the final transform after the animation ends.
     */
    private void setZoomAndScroll(long duration, float scale, float dx, float dy) {
        ImageView iv = findViewById(R.id.preview);
        ImageView vig = findViewById(R.id.vignetting);

        TranslateAnimation tanim = new TranslateAnimation(dx, dx, dy, dy);
        tanim.setDuration(duration);
        tanim.setFillAfter(true);

        float vwd = iv.getWidth();
        float vht = iv.getHeight();

        float cx = vwd / 2;
        float cy = vht / 2;

        ScaleAnimation sanim = new ScaleAnimation(curScale, scale, curScale, scale, cx, cy);
        sanim.setDuration(duration);
        sanim.setFillAfter(true);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(sanim);
        set.addAnimation(tanim);
        set.setFillAfter(true);
        iv.startAnimation(set);
        vig.startAnimation(set);

        // Stored after the animation starts, because the ScaleAnimation above needs the old scale
        // as its start value.
        curScale = scale;
        curScrollX = dx;
        curScrollY = dy;
    }

    /**
     * Zooms to scale over duration ms; a negative scale only recomputes the scale fields, and 0
     * means the fit scale. With no duration, curScale is set to the target first, so the animation
     * starts and ends at the same scale and the view jumps there.
     */
    private void setZoom(float scale, long duration) {

        calcScales();
        if (scale >= 0) {
            if (scale <= 0)
                scale = fitScale;
            if (duration <= 0) {
                duration = 0;
                curScale = scale;
            }

            // The old scroll is clamped for the new scale, so zooming out never leaves the image
            // pushed past its edges.
            PointF pt = limitScroll(curScrollX, curScrollY, scale);
            float dx = pt.x;
            float dy = pt.y;

            setZoomAndScroll(duration, scale, dx, dy);
        }
    }

    /**
     * Clamps a scroll offset so the image edge never moves inside the view. Displayed size is
     * image size times scale divided by pixScale. Example: 4000x3000, pixScale 6, scale 2 in a
     * 1000x500 view gives 1333x1000, so dx is held to about ±167 and dy to ±250. An axis that fits
     * inside the view is forced to 0, which centres it.
     */
    private PointF limitScroll(float dx, float dy, float scale) {
        ImageView iv = findViewById(R.id.preview);

        float swd = iv.getWidth();
        float sht = iv.getHeight();
        float vwd = dBmp_Width * scale / pixScale;
        float vht = dBmp_Height * scale / pixScale;

        float xovr = (vwd - swd) / 2;
        if (xovr < 0) xovr = 0;
        float yovr = (vht - sht) / 2;
        if (yovr < 0) yovr = 0;

        final float xmgn = 0;
        final float ymgn = 0;
        float xlim = xovr + xmgn;
        float ylim = yovr + ymgn;

        if (vwd <= swd)
            dx = 0;
        else {
            if (dx < -xlim) dx = -xlim;
            if (dx > xlim) dx = xlim;
        }
        if (vht <= sht)
            dy = 0;
        else {
            if (dy < -ylim) dy = -ylim;
            if (dy > ylim) dy = ylim;
        }
        return new PointF(dx, dy);
    }

    /**
     * Scrolls at once, with no animation, at the current zoom after clamping.
     */
    private void setScroll(float dx, float dy) {
        calcScales();

        PointF pt = limitScroll(dx, dy, curScale);
        float x = pt.x;
        float y = pt.y;

        setZoomAndScroll(0, curScale, x, y);
    }

    //-----------------------------------------------------------------------------------------
    // Drag/Pinch scale

    private float dragStartX; // ドラッグ位置 (直前のイベント)
    /**
     * Finger position from the previous move event; each drag step uses the difference from it.
     */
    private float dragStartY;
    /**
     * Finger position when the drag started.
     */
    private float dragStartX0; // ドラッグ開始位置 (最初の一回)
    private float dragStartY0;

    // タッチイベント
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_ZOOM = 2;

    /**
     * Finger distance when the second pointer went down; a pinch starts only when it is over 50
     * px.
     */
    private float fPinchStartDistance = 0;
    private PointF startCenter;
    /**
     * Pinch centre from the previous move event, so the image can follow the fingers when they
     * move together.
     */
    private PointF prevCenter;
    /**
     * Zoom when the pinch started; the new zoom is this times the change in finger distance.
     */
    private float startZoom;

    private int nTouchMode = TOUCH_NONE;

    /**
     * Handles one-finger drag to scroll and two-finger pinch to zoom, and always consumes the
     * event. Any pointer going up ends both modes until the next first-finger down, so lifting one
     * finger of a pinch does not turn into a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ev = event.getAction();
        switch (ev & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Touching the preview closes every open submenu.
                dismissSubmenu(0);

                nTouchMode = TOUCH_DRAG;
                dragStartX = event.getX(0); // ドラッグ開始位置
                dragStartY = event.getY(0);
                dragStartX0 = dragStartX;
                dragStartY0 = dragStartY;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    fPinchStartDistance = getDistance(event);
                    startCenter = new PointF();
                    getCenterPoint(event, startCenter);
                    prevCenter = new PointF();
                    prevCenter.x = startCenter.x;
                    prevCenter.y = startCenter.y;
                    // Fingers closer than 50 px do not start a pinch, so a small starting distance
                    // cannot make the zoom ratio jump.
                    if (fPinchStartDistance > 50) {
                        nTouchMode = TOUCH_ZOOM;
                        startZoom = curScale;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                nTouchMode = TOUCH_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (nTouchMode == TOUCH_ZOOM && fPinchStartDistance > 0) {
                    final float maxZoom = 10.0f;
                    // Example: fingers 100 px apart at the start and now 250 px, with startZoom 1,
                    // give zoom 2.5.
                    float scale = getDistance(event) / fPinchStartDistance;
                    float zm = startZoom * scale;
                    if (zm > maxZoom) {
                        zm = maxZoom;
                        Log.i(logName, "over maxZoom(" +
                                maxZoom + ") : zoom=" + zm);
                    }
                    // The lower limit is the smaller of fitScale and pixScale; the upper limit is
                    // fixed at 10.
                    float minZoom = Math.min(fitScale, pixScale);
                    if (zm < minZoom) {
                        zm = minZoom;
                        Log.i(logName, "under minZoom(" +
                                minZoom + ") : zoom=" + zm);
                    }

                    float curScrollX = this.curScrollX;
                    float curScrollY = this.curScrollY;
                    PointF ct = new PointF();
                    getCenterPoint(event, ct);

                    //	中心を原点に
                    float ocx = ct.x;
                    float ocy = ct.y;

                    ImageView iv = findViewById(R.id.preview);
                    float vcx = iv.getWidth() / 2;
                    float vcy = iv.getHeight() / 2;
                    ocx -= vcx;
                    ocy -= vcy;

                    //	元のズーム・スクロール状態で、ピンチの中心点に対応する画像の座標を求める
                    float cx = (this.curScrollX + ocx) * pixScale / curScale;
                    float cy = (this.curScrollY + ocy) * pixScale / curScale;

                    //	新しいズームの場で、ピンチの中心点を原点とするためのズーム・スクロールの相対値を求める
                    float sx = (cx * zm) / pixScale - ocx;
                    float sy = (cy * zm) / pixScale - ocy;

                    //	スケーリングの中心点を2本指の中間点に移動する
                    float dx = ct.x - prevCenter.x;
                    float dy = ct.y - prevCenter.y;
                    sx += dx;
                    sy += dy;
                    prevCenter.x = ct.x;
                    prevCenter.y = ct.y;

                    PointF spt = limitScroll(sx, sy, zm);

                    // A 5 ms animation, short enough that the view follows the fingers.
                    setZoomAndScroll(5, zm, spt.x, spt.y);
                }
                if (nTouchMode == TOUCH_DRAG) {
                    //	スクロール処理
                    float px = event.getX(0);
                    float py = event.getY(0);
                    // The new scroll is the current scroll plus the finger movement since the last
                    // move event, so it builds up step by step over the drag.
                    float dx = px - dragStartX + curScrollX;
                    float dy = py - dragStartY + curScrollY;
                    setScroll(dx, dy);

                    dragStartX = px;
                    dragStartY = py;
                    dx = px - dragStartX0;
                    dy = py - dragStartY0;
                }
                break;

            case MotionEvent.ACTION_UP:
                nTouchMode = TOUCH_NONE;
                break;
        }
        return true;
    }

    /**
     * Distance between the first two pointers; the caller must make sure two pointers are present.
     */
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 2点の中心点を求める
    private void getCenterPoint(MotionEvent event, PointF pt) {
        // Midpoint of the first two pointers, written into pt, which the caller supplies.
        pt.x = (event.getX(0) + event.getX(1)) * 0.5f;
        pt.y = (event.getY(0) + event.getY(1)) * 0.5f;
    }

    // 前のアクティビティに戻る
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (trimView == null)
                    onReturnToShoot(null);
                return (false);
            }
            return (true);
        } else
            return super.dispatchKeyEvent(e);
    }

    //-----------------------------------------------------------------------------------------
    // onclick routine

    public void onReturnToShoot(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            String msg = getString(R.string.query_exit_editor_msg);
            ad.setMessage(msg);
            ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {
                    editSrc.updateIcon();
                    editSrc.saveColorParams();

                    finishEditor();
                }
            });
            ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            ad.create();
            ad.show();
        }
    }

    /**
     * Ads and the timer are stopped before finish so no more ticks are scheduled; editSrc is
     * released later in onDestroy.
     */
    private void finishEditor() {
        stopAds();
        mainTimer.cancel();
        finish();
    }

    //-----------------------------------------------------------------------------------------

    public void onTrim(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            // Only one trimming view may exist; a second request is logged and ignored.
            if (trimView != null) {
                Log.e(logName, "Trimming view is working already.");
            } else {
                dismissSubmenu(0);
                trimView = new TrimmingUIView(this, (ViewGroup) findViewById(R.id.appEditArea), editSrc.getFullBitmap(0));
                RSize s = editSrc.getTrimSize();
                trimView.aspectWpH = ((float) s.width) / ((float) s.height);
                trimView.imgMtx = editSrc.getImageMatrix();
                trimView.start(this);
            }
        }
    }

    /**
     * When trimming was edited, stores the new image matrix, computes the largest trim size with
     * the chosen aspect that fits the raw size, saves it and redraws; in every case the view is
     * ended and the field cleared so trimming can be opened again.
     */
    public void onFinishTrimming(boolean edited) {
        if (trimView != null) {
            if (edited) {
                editSrc.setImageMatrix(trimView.imgMtx);
                float asp = trimView.aspectWpH;
                RSize rs = editSrc.getRawSize();
                RSize ts = TrimmingUIView.getMaxTrimmingSize(rs.width, rs.height, asp);
                editSrc.setTrimSize(ts);
                editSrc.saveTrimmingParams();
                updateCanvas();
            }
            trimView.end();
            trimView = null;
        }
    }

    //-----------------------------------------------------------------------------------------
    private View[] curSubmenu = new View[kMenuDepth];
    /**
     * Menus that are fading out, kept per depth until every pending fade has ended.
     */
    private View[] closedSubmenu = new View[kMenuDepth];
    /**
     * Number of fade-outs still running; when it reaches zero, all menus in closedSubmenu are
     * hidden together.
     */
    private int closingCount = 0;
    private static final int kAnimMenuDuration = 200;

    /**
     * Shows menu at depth after closing that depth and every deeper one, so opening a depth-0 menu
     * also closes its depth-1 panel. Returns true only when menu is already open at some depth,
     * and callers then skip their setup; otherwise it returns false, also for a depth out of
     * range, where nothing is shown.
     */
    private boolean showSubmenu(int depth, View menu) {
        if (depth < 0 || depth >= kMenuDepth)
            return false;

        if (menu != null) {
            // 選択済みなら何もしない
            boolean bSame = false;
            for (int i = 0; i < kMenuDepth; i++) {
                if (menu == curSubmenu[i]) {
                    bSame = true;
                    break;
                }
            }
            if (bSame)
                return true;
        }

        dismissSubmenu(depth);
        if (menu != null) {
            curSubmenu[depth] = menu;
            // Clears any fade-out still attached before the fade-in, so an unfinished close cannot
            // hide the menu again.
            curSubmenu[depth].setAnimation(null);
            curSubmenu[depth].setVisibility(View.VISIBLE);
            if (bAnimMenu) {
                AnimationSet set = new AnimationSet(false);
                AlphaAnimation sanim = new AlphaAnimation(0, 1);
                sanim.setDuration(kAnimMenuDuration);
                sanim.setFillAfter(true);
                set.addAnimation(sanim);
                set.setFillAfter(true);
                curSubmenu[depth].startAnimation(set);
            }
        }
        return false;
    }

    /**
     * Closes menus from depth to the deepest level; dismissSubmenu(0) closes all. Each menu fades
     * out over 200 ms, and all of them are made invisible in one step when the last fade ends. If
     * a fade is already pending at a depth, the new menu there is hidden at once instead and is
     * dropped from the pending list, with the counter reduced.
     */
    private void dismissSubmenu(int depth) {
        for (int d = depth; d < kMenuDepth; d++) {
            if (curSubmenu[d] != null) {
                // アニメーション終了後、まとめて不可視に設定する
                if (closedSubmenu[d] == null) {
                    AnimationSet set = new AnimationSet(false);
                    AlphaAnimation sanim = new AlphaAnimation(1, 0);
                    sanim.setDuration(kAnimMenuDuration);
                    sanim.setFillAfter(true);
                    set.addAnimation(sanim);
                    set.setFillAfter(true);
                    closedSubmenu[d] = curSubmenu[d];
                    closingCount++;
                    set.setAnimationListener(new AnimationListenerUtil() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The end callback is posted to mainHandler, so the counter and the
                            // hiding run as a separate main-thread task after the animation
                            // reports its end.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closingCount--;
                                    // A counter that went below zero is reset, so later fades
                                    // start counting from zero.
                                    if (closingCount <= 0) {
                                        closingCount = 0;
                                        for (int i = 0; i < kMenuDepth; i++) {
                                            if (closedSubmenu[i] != null) {
                                                closedSubmenu[i].setAnimation(null);
                                                closedSubmenu[i].setVisibility(View.INVISIBLE);
                                                closedSubmenu[i] = null;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    curSubmenu[d].startAnimation(set);
                } else {
                    // 要検討: 以前のサブメニューがclose途中で次のメニュー表示が割り込んだ場合
                    curSubmenu[d].setAnimation(null);
                    curSubmenu[d].setVisibility(View.INVISIBLE);
                    for (int i = 0; i < kMenuDepth; i++) {
                        if (curSubmenu[d] == closedSubmenu[i]) {
                            closedSubmenu[i] = null;
                            closingCount--;
                        }
                    }
                }
                // Cleared in both branches, so showSubmenu can place a new menu at this depth.
                curSubmenu[d] = null;
            }
        }
    }
    //-----------------------------------------------------------------------------------------

    public void onColor(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorMenu);
            if (! showSubmenu(0, menu)) {
                ImageView balloon = findViewById(R.id.edColorMenuBase);
                View btn = findViewById(R.id.edtBtnColor);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);
                onColorBright(view);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    boolean edBrightSlider_setup = true;
    static final float edBrightSlider_min = -1.0f;
    static final float edBrightSlider_max = 1.0f;
    /**
     * Slider steps per unit of value: progress = (value - min) * weight, rounded. For the range -1
     * to 1 the maximum is 20000, and brightness 0.25 becomes progress 12500, which reads back as
     * 12500 / 10000 - 1 = 0.25.
     */
    static final float edBrightSlider_weight = 10000.0f;

    boolean edRangeSlider_setup = true;
    static final float edRangeSlider_min = 0.0f;
    static final float edRangeSlider_max = 1.0f;
    static final float edRangeSlider_weight = 10000.0f;

    boolean edMediumSlider_setup = true;
    static final float edMediumSlider_min = 0.0f;
    static final float edMediumSlider_max = 1.0f;
    static final float edMediumSlider_weight = 10000.0f;

    /**
     * Menu sizes measured the first time onAutoLevel sees the brightness menu laid out; a height
     * of 0 means not measured yet, so a later call tries again.
     */
    private int brightDefaultHeight = 0;
    /**
     * Menu height without the parameter block, used when auto level hides the parameters.
     */
    private int brightMinHeight = 0;
    private int brightDefaultWidth = 0;

    /**
     * Opens the brightness panel at depth 1 with three sliders for brightness, range and medium.
     * Each label follows the slider while dragging, but the value is stored and a color edit
     * requested only on release, so one drag triggers one edit. It ends by syncing the auto-level
     * toggle and layout.
     */
    public void onColorBright(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorBright);
            if (! showSubmenu(1, menu)) {
                SeekBar sbar;

                sbar = findViewById(R.id.edBrightSlider);
                final TextView tval = findViewById(R.id.edBrightValue);
                if (edBrightSlider_setup) {
                    edBrightSlider_setup = false;
                    if (sbar != null) {
                        // Range -1 to 1 with 10000 steps per unit gives a maximum of 20000.
                        int vmax = (int) ((edBrightSlider_max - edBrightSlider_min) * edBrightSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edBrightSlider_weight + edBrightSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edBrightSlider_weight + edBrightSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                // Stored only when the finger lifts; the timer then runs
                                // editColors once.
                                editSrc.setColorParam(NgtShtData.ColorParamId.kBrightness, val);
                                requestEditColors = true;
                            }
                        });
                    }
                }
                float v = editSrc.getColorParam(NgtShtData.ColorParamId.kBrightness);
                sbar.setProgress((int) ((v - edBrightSlider_min) * edBrightSlider_weight + 0.5f));
                String s = String.format(Locale.US, kPrmFmt, v);
                tval.setText(s);

                sbar = findViewById(R.id.edRangeSlider);
                final TextView rangeVal = findViewById(R.id.edRangeValue);
                if (edRangeSlider_setup) {
                    edRangeSlider_setup = false;
                    if (sbar != null) {
                        // Range 0 to 1 gives a maximum of 10000.
                        int vmax = (int) ((edRangeSlider_max - edRangeSlider_min) * edRangeSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edRangeSlider_weight + edRangeSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                rangeVal.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edRangeSlider_weight + edRangeSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                rangeVal.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kRange, val);
                                requestEditColors = true;
                            }
                        });
                    }
                }
                v = editSrc.getColorParam(NgtShtData.ColorParamId.kRange);
                sbar.setProgress((int) ((v - edRangeSlider_min) * edRangeSlider_weight + 0.5f));
                s = String.format(Locale.US, kPrmFmt, v);
                rangeVal.setText(s);

                sbar = findViewById(R.id.edMediumSlider);
                final TextView mediumVal = findViewById(R.id.edMediumValue);
                if (edMediumSlider_setup) {
                    edMediumSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((edMediumSlider_max - edMediumSlider_min) * edMediumSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edMediumSlider_weight + edMediumSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                mediumVal.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edMediumSlider_weight + edMediumSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                mediumVal.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kMedium, val);
                                requestEditColors = true;
                            }
                        });
                    }
                }
                v = editSrc.getColorParam(NgtShtData.ColorParamId.kMedium);
                sbar.setProgress((int) ((v - edMediumSlider_min) * edMediumSlider_weight + 0.5f));
                s = String.format(Locale.US, kPrmFmt, v);
                mediumVal.setText(s);

                // Called with null, so it only reads the stored auto-level value and lays out the
                // panel without writing anything.
                onAutoLevel(null);
            }
        }
    }

    /**
     * Syncs the auto-level toggle and the brightness panel layout. With null it reads the stored
     * value into the toggle; with a view it takes the toggle state, stores it as 1 or 0 and
     * requests a color edit. When auto level is on, the parameter block gets height 0 and the menu
     * shrinks to its minimum height; when off, the block wraps its content and the menu returns to
     * its full height.
     */
    public void onAutoLevel(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            ToggleButton btn = findViewById(R.id.edAutoLevel);
            View params = findViewById(R.id.edAutoLevelParams);
            ViewGroup.LayoutParams layprm = params.getLayoutParams();
            float val;
            if (view == null) {
                val = editSrc.getColorParam(NgtShtData.ColorParamId.kAutoLevel);
                btn.setChecked(val != 0);
            } else {
                val = btn.isChecked() ? 1 : 0;
            }
            View menu = findViewById(R.id.edColorBright);
            ViewGroup.LayoutParams menprm = menu.getLayoutParams();
            if (brightDefaultHeight <= 0) {
                brightDefaultHeight = menu.getHeight();
                brightDefaultWidth = menu.getWidth();
                // The minimum height is the full menu height minus the current height of the
                // parameter block.
                brightMinHeight = menu.getHeight() - params.getHeight();
            }
            if (val != 0) {
                // Auto Level ON ... Hide Parameters
                layprm.height = 0;
                menprm.height = brightMinHeight;
                menprm.width = brightDefaultWidth;
            } else {
                // Auto Level OFF ... Show Parameters
                layprm.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                menprm.height = brightDefaultHeight;
                menprm.width = brightDefaultWidth;
            }
            params.setLayoutParams(layprm);
            menu.setLayoutParams(menprm);

            ImageView balloon = findViewById(R.id.edColorBrightBase);
            View srcbtn = findViewById(R.id.edtBtnBright);
            // The balloon is drawn with the target width and height passed in, not the view's
            // current size.
            DrawMenuBalloon.DrawBalloonWithWH(this, (ViewGroup) menu, balloon, srcbtn, menprm.width, menprm.height);

            if (view != null) {
                editSrc.setColorParam(NgtShtData.ColorParamId.kAutoLevel, val);
                requestEditColors = true;
            }
        }
    }

    /**
     * Opens the contrast panel at depth 1 with one slider from -1 to 1, using the same once-only
     * listener setup and store-on-release rule as the brightness sliders.
     */
    public void onColorContrast(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorContrast);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edColorContrastBase);
                View btn = findViewById(R.id.edtBtnContrast);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                SeekBar sbar = findViewById(R.id.edContrastSlider);
                final TextView tval = findViewById(R.id.edContrastValue);
                if (edContrastSlider_setup) {
                    edContrastSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((edContrastSlider_max - edContrastSlider_min) * edContrastSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edContrastSlider_weight + edContrastSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edContrastSlider_weight + edContrastSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kContrast, val);
                                requestEditColors = true;
                            }
                        });
                    }
                }
                float v = editSrc.getColorParam(NgtShtData.ColorParamId.kContrast);
                sbar.setProgress((int) ((v - edContrastSlider_min) * edContrastSlider_weight + 0.5f));
                String s = String.format(Locale.US, kPrmFmt, v);
                tval.setText(s);
            }
        }
    }

    /**
     * Setup flag and range for the contrast slider: -1 to 1 with 10000 steps per unit.
     */
    boolean edContrastSlider_setup = true;
    static final float edContrastSlider_min = -1.0f;
    static final float edContrastSlider_max = 1.0f;
    static final float edContrastSlider_weight = 10000.0f;

    //------------------------------------------------------------------------------------------

    public void onColorVibrance(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorVibrance);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edColorVibranceBase);
                View btn = findViewById(R.id.edtBtnVibrance);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                SeekBar sbar = findViewById(R.id.edVibranceSlider);
                final TextView tval = findViewById(R.id.edVibranceValue);
                if (edVibranceSlider_setup) {
                    edVibranceSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((edVibranceSlider_max - edVibranceSlider_min) * edVibranceSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edVibranceSlider_weight + edVibranceSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edVibranceSlider_weight + edVibranceSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kVibrance, val);
                                requestEditColors = true;
                            }
                        });
                    }
                }
                float v = editSrc.getColorParam(NgtShtData.ColorParamId.kVibrance);
                sbar.setProgress((int) ((v - edVibranceSlider_min) * edVibranceSlider_weight + 0.5f));
                String s = String.format(Locale.US, kPrmFmt, v);
                tval.setText(s);
            }
        }
    }

    /**
     * Setup flag and range for the vibrance slider.
     */
    boolean edVibranceSlider_setup = true;
    static final float edVibranceSlider_min = -1.0f;
    static final float edVibranceSlider_max = 1.0f;
    static final float edVibranceSlider_weight = 10000.0f;

    //------------------------------------------------------------------------------------------

    public void onColorBalance(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorBalance);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edColorBalanceBase);
                View btn = findViewById(R.id.edtBtnBalance);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                int idtbl[][] = {
                        {R.id.edBalanceRSlider, R.id.edBalanceRValue},
                        {R.id.edBalanceGSlider, R.id.edBalanceGValue},
                        {R.id.edBalanceBSlider, R.id.edBalanceBValue}
                };
                NgtShtData.ColorParamId prmTbl[] = {
                        NgtShtData.ColorParamId.kColorBalanceR,
                        NgtShtData.ColorParamId.kColorBalanceG,
                        NgtShtData.ColorParamId.kColorBalanceB
                };
                for (int idx = 0; idx < 3; idx++) {
                    SeekBar sbar = findViewById(idtbl[idx][0]);
                    final TextView tval = findViewById(idtbl[idx][1]);
                    final NgtShtData.ColorParamId prmIdx = prmTbl[idx];
                    // All three sliders share one setup flag, which is cleared only after the
                    // loop, so each of them gets its listener on the first opening.
                    if (edColorBalanceSlider_setup && sbar != null) {
                        int vmax = (int) ((edColorBalanceSlider_max - edColorBalanceSlider_min) * edColorBalanceSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edColorBalanceSlider_weight + edColorBalanceSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edColorBalanceSlider_weight + edColorBalanceSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                editSrc.setColorParam(prmIdx, val);
                                requestEditColors = true;
                            }
                        });
                    }
                    float v = editSrc.getColorParam(prmIdx);
                    sbar.setProgress((int) ((v - edColorBalanceSlider_min) * edColorBalanceSlider_weight + 0.5f));
                    String s = String.format(Locale.US, kPrmFmt, v);
                    tval.setText(s);
                }
                edColorBalanceSlider_setup = false;
            }
        }
    }

    /**
     * Setup flag and range shared by the three balance sliders.
     */
    boolean edColorBalanceSlider_setup = true;
    static final float edColorBalanceSlider_min = -1.0f;
    static final float edColorBalanceSlider_max = 1.0f;
    static final float edColorBalanceSlider_weight = 10000.0f;

    //------------------------------------------------------------------------------------------

    public void onColorCurves(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorCurves);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edColorCurvesBase);
                View btn = findViewById(R.id.edtBtnCurves);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                SeekBar sbar = findViewById(R.id.edCurvesOpaqueSlider);
                final TextView tval = findViewById(R.id.edCurvesOpaqueValue);
                final Spinner spn = findViewById(R.id.edCurvesSel);
                if (edCurvesOpaqueSlider_setup) {
                    edCurvesOpaqueSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((edCurvesOpaqueSlider_max - edCurvesOpaqueSlider_min) * edCurvesOpaqueSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edCurvesOpaqueSlider_weight + edCurvesOpaqueSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edCurvesOpaqueSlider_weight + edCurvesOpaqueSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kToneCurvesAlpha, val);
                                requestEditColors = true;
                            }
                        });
                    }
                    if (spn != null) {
                        // アダプター設定
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                        // 選択肢のレイアウトを設定
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        List<String> lst = Arrays.asList(new String[]{"Flat", "Vintage1", "Vintage2", "Vintage3", "Vivid", "Color Neg", "Toy Color", "XPro LOMO", "Twilight", "Green", "Poraloid"});
                        final int cnt = lst.size();
                        for (int k = 0; k < cnt; k++) {
                            adapter.add(lst.get(k));
                        }

                        // スピナー(Spinner)にAdapterを設定
                        spn.setAdapter(adapter);

                        // The selection is set before the listener is attached, and the listener
                        // also compares with the stored value, so a selection event that does not
                        // change the curve requests no edit.
                        int v = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) + 0.5);
                        spn.setSelection(v);

                        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                Spinner spinner = (Spinner) parent;
                                // ArrayAdapter uses the position as the item id, so idx is the
                                // list position.
                                long idx = spinner.getSelectedItemId();
                                String item = (String) spinner.getSelectedItem();
                                Log.i(logName, "Selected ToneCurves[" + idx + "] = " + item);
                                int prv = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) +0.5);
                                if (prv != idx) {
                                    editSrc.setColorParam(NgtShtData.ColorParamId.kToneCurvesType, idx);
                                    requestEditColors = true;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                }
                // Runs each time the panel opens, so values changed elsewhere, for example by a
                // preset, are shown.
                float v = editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesAlpha);
                sbar.setProgress((int) ((v - edCurvesOpaqueSlider_min) * edCurvesOpaqueSlider_weight + 0.5f));
                String s = String.format(Locale.US, kPrmFmt, v);
                tval.setText(s);

                if (spn != null) {
                    int v1 = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) +0.5);
                    spn.setSelection(v1);
                }
            }
        }
    }

    boolean edCurvesOpaqueSlider_setup = true;
    static final float edCurvesOpaqueSlider_min = 0.0f;
    static final float edCurvesOpaqueSlider_max = 1.0f;
    static final float edCurvesOpaqueSlider_weight = 10000.0f;

    //-----------------------------------------------------------------------------------------

    public static final int kVigType_Black = 0;
    public static final int kVigType_White = 1;
    public static final int kVigType_Num = 2;

    /**
     * Opens the vignetting panel with a level slider from 0 to 1, then syncs the on/off and color
     * toggles. Releasing the slider calls updateCanvas directly instead of requesting a color
     * edit, because the level only sets the overlay alpha.
     */
    public void onColorVignetting(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edColorVignetting);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edColorVignettingBase);
                View btn = findViewById(R.id.edtBtnVignetting);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                SeekBar sbar = findViewById(R.id.edVignettingSlider);
                final TextView tval = findViewById(R.id.edVignettingValue);
                if (edVignettingSlider_setup) {
                    edVignettingSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((edVignettingSlider_max - edVignettingSlider_min) * edVignettingSlider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                float val = (float) fsbar.getProgress() / edVignettingSlider_weight + edVignettingSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                float val = (float) fsbar.getProgress() / edVignettingSlider_weight + edVignettingSlider_min;
                                String s = String.format(Locale.US, kPrmFmt, val);
                                tval.setText(s);
                                editSrc.setColorParam(NgtShtData.ColorParamId.kVignettingLevel, val);
                                updateCanvas();
                            }
                        });
                    }
                }
                float v = editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel);
                sbar.setProgress((int) ((v - edVignettingSlider_min) * edVignettingSlider_weight + 0.5f));
                String s = String.format(Locale.US, kPrmFmt, v);
                tval.setText(s);

                onVignettingSwitch(null);
                onVignettingColor(null);
            }
        }
    }

    /**
     * With null it copies the stored on/off state to the toggle; with a view it stores 1 or 0 and
     * redraws the preview at once.
     */
    public void onVignettingSwitch(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            ToggleButton btn = findViewById(R.id.edVignettingSwitch);
            if (view == null) {
                btn.setChecked(editSrc.getColorParam(NgtShtData.ColorParamId.kVignetting) != 0);
            } else {
                float val = btn.isChecked() ? 1 : 0;
                editSrc.setColorParam(NgtShtData.ColorParamId.kVignetting, val);
                updateCanvas();
            }
        }
    }
    /**
     * Same pattern for the overlay color: checked means type 1, the white overlay.
     */
    public void onVignettingColor(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            ToggleButton btn = findViewById(R.id.edVignettingColor);
            if (view == null) {
                btn.setChecked(editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingType) != 0);
            } else {
                float val = btn.isChecked() ? 1 : 0;
                editSrc.setColorParam(NgtShtData.ColorParamId.kVignettingType, val);
                updateCanvas();
            }
        }
    }

    /**
     * Setup flag and range for the vignetting level slider: 0 to 1, maximum 10000.
     */
    boolean edVignettingSlider_setup = true;

    static final float edVignettingSlider_min = 0.0f;
    static final float edVignettingSlider_max = 1.0f;
    static final float edVignettingSlider_weight = 10000.0f;

    //-----------------------------------------------------------------------------------------

    NgtShtPreset thePreset = new NgtShtPreset();
    /**
     * Thumbnail size in dp; converted to pixels for the generated image and the views.
     */
    private final int kPresetImageWidth = 100;
    private final int kPresetImageHeight = 100;
    /**
     * Thumbnails are built only the first time the preset menu opens.
     */
    private boolean preset_setup = true;

    /**
     * Opens the preset menu and, the first time, renders one thumbnail per preset from a small
     * image generated from the shot. A failure or OutOfMemoryError in any preset is counted, and
     * only one toast is shown after the loop. The generated image handle is released only when it
     * is non-zero.
     */
    public void onPreset(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edPresetMenu);
            if (! showSubmenu(0, menu)) {
                ImageView balloon = findViewById(R.id.edPresetMenuBase);
                View btn = findViewById(R.id.edtBtnPreset);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);
                if (preset_setup) {
                    preset_setup = false;
                    int wd = ScreenUtil.dpToPix(this, kPresetImageWidth);
                    int ht = ScreenUtil.dpToPix(this, kPresetImageHeight);
                    long srcimg = editSrc.createGenImage(wd, ht);
                    boolean err = false;
                    int presetCnt = thePreset.getPresetCount();
                    for (int i = 0; i < presetCnt; i++) {
                        try {
                            if (! addPreset(i, srcimg, wd, ht))
                                err = true;
                        } catch (OutOfMemoryError e){
                            Log.e(logName, "out of memory : addPreset [" + i + "]");
                            err = true;
                        }
                    }
                    if (err) {
                        String msg = getString(R.string.outofmemory_preset);
                        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (srcimg != 0) {
                        editSrc.releaseGenImage(srcimg);
                    }
                }
            }
        }
    }

    /**
     * Adds one preset tile to the preset strip: a clickable container tagged with the preset
     * index, 100 dp wide and 120 dp tall with a 10 dp gap after the first, holding a 100 dp image
     * at the top and a 20 dp label at the bottom. Returns false when the strip is missing or any
     * part runs out of memory; if the container itself fails it returns at once, with no children
     * added.
     */
    private boolean addPreset(int idx, long srcimg, int wd, int ht){
        boolean rc = true;
        LinearLayout base = findViewById(R.id.presetBase);
        if (base == null) {
            rc = false;
        } else {
            RelativeLayout preset;
            int cnt = base.getChildCount();
            Log.i(logName, "preset count = " + cnt);
            try {
                preset = new RelativeLayout(this);
                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(
                        ScreenUtil.dpToPix(this, kPresetImageWidth), ScreenUtil.dpToPix(this, kPresetImageHeight + 20));
                if (idx > 0)
                    prms.leftMargin = ScreenUtil.dpToPix(this, 10);
                preset.setClickable(true);
                // The tag holds the index as text, and onSelectPreset parses it back.
                preset.setTag(String.valueOf(idx));
                preset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelectPreset(view);
                    }
                });
                preset.setLayoutParams(prms);
                base.addView(preset);
            } catch (OutOfMemoryError e){
                return   false;
            }
            try {
                ImageView img = new ImageView(this);
                RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
                        ScreenUtil.dpToPix(this, kPresetImageWidth), ScreenUtil.dpToPix(this, kPresetImageHeight));
                prms.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                prms.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                img.setLayoutParams(prms);
                preset.addView(img);
                Bitmap bmp = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
                // A temporary color parameter block is filled with the preset, used to render the
                // thumbnail and deleted, so the shot's own parameters stay untouched.
                long color = editSrc.createColorParams();
                thePreset.setColorParams(color, idx);
                editSrc.editColorsGenImage(srcimg, color, bmp);
                editSrc.deleteColorParams(color);
                img.setImageBitmap(bmp);
            } catch (OutOfMemoryError e){
                rc = false;
            }
            try {
                FontFitTextView tv = new FontFitTextView(this);
                RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, ScreenUtil.dpToPix(this, 20));
                prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                prms.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
                tv.setTextColor(0xff0080f0);
                tv.setLayoutParams(prms);
                preset.addView(tv);
                String name = thePreset.getName(idx);
                tv.setText(name);
            } catch (OutOfMemoryError e){
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Writes the tapped preset's values into the shot's color parameters and requests a color
     * edit; the panel sliders show the new values the next time they open, because each panel
     * reloads from editSrc.
     */
    public void onSelectPreset(View view) {
        if (view != null) {
            int tag = Integer.parseInt(view.getTag().toString());
            thePreset.setColorParams(editSrc.colorParams, tag);
            requestEditColors = true;

            String name = thePreset.getName(tag);
            FabricUtils.putPresetInfo(name);
        }
    }

    //-----------------------------------------------------------------------------------------

    public void onExport(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edExportMenu);
            if (! showSubmenu(0, menu)) {
                ImageView balloon = findViewById(R.id.edExportMenuBase);
                View btn = findViewById(R.id.edtBtnExport);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);
            }
        }
    }

    //------------------------------------------------------------------------------------------

    private static String saveAttachFile(Activity act, Bitmap bmp) throws IOException {
        // Writes bmp as a JPEG at quality 100 under one fixed name in the app cache, so every
        // export replaces the previous attachment. Write errors are logged and thrown to the
        // caller.
        String dir = FileUtil.getWorkingFilename("Attach/", FileUtil.FileSystemType.kFsApplicationCache, act);
        // The folder is created when missing before the file is written into it.
        File file = new File(dir);
        if (!file.exists() )
        {
            file.mkdirs();
        }
        String fname = dir + "ns_attach.jpg";
        FileOutputStream out = null;
        try
        {
            // The JPEG is encoded into memory first and then written to the file in one call.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            final byte[] jpg = os.toByteArray();
            os.close();
            out = new FileOutputStream(fname);
            out.write(jpg, 0, jpg.length);
            out.flush();
        }
        catch (FileNotFoundException e)
        {
            Log.e("Editor", "FileNotFound Exception");
            throw e;
        }
        catch(IOException e)
        {
            Log.e("Editor", "IOException");
            throw e;
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                Log.e("Editor", "IOException 2");
            }
        }
        return fname;
    }

    /**
     * Closes the menus and, once exportImage has prepared sendBmp, sends it as a mail attachment
     * with a fixed subject and footer text and empty address lists. Any exception, including a
     * failed attachment write, shows an error dialog.
     */
    public void onExMail(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            dismissSubmenu(0);

            final Activity editor = this;
            exportImage(new Runnable(){
                @Override public void run() {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        intent.putExtra(Intent.EXTRA_CC, new String[]{""});
                        intent.putExtra(Intent.EXTRA_BCC, new String[]{""});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "夜撮カメラ");
                        intent.putExtra(Intent.EXTRA_TEXT, "\n\n----\n(c)2016 夜撮カメラ - NightShooting\n");

                        String fname = saveAttachFile(editor, sendBmp);

                        // The attachment is passed as a file URI to the cache copy written just
                        // above.
                        Uri uri = Uri.fromFile(new File(fname));
                        intent.setType("image/jpg");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        ModalView.msgDialog(editor, "Error!", "Send mail");
                    }
                }
            });
        }
    }

    /**
     * Shares to the apps on the fixed SNS package list.
     */
    public void onExShare(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            dismissSubmenu(0);
            String chooserTitle = getString(R.string.shareTitle);
            shareMenu(true,chooserTitle);
        }
    }

    /**
     * Shares to every matching app that is not on the SNS list.
     */
    public void onExApp(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            dismissSubmenu(0);
            String chooserTitle = getString(R.string.exAppTitle);
            shareMenu(false,chooserTitle);
        }
    }

    /**
     * Exports the image, writes it as the cache attachment and opens a chooser limited to SNS or
     * non-SNS apps. Apps are sorted by display name and filtered by a fixed package list. If no
     * app matches, removing from the empty list throws, and the catch shows the error dialog. The
     * last tile becomes the chooser's main intent and the others are added as initial intents.
     */
    private void shareMenu(final boolean bSns, final String chooserTitle){
        final Activity editor = this;
        exportImage(new Runnable(){
            @Override public void run() {
                try {
                    String subject = "夜撮カメラ";

                    String fname = saveAttachFile(editor, sendBmp);
                    Uri uri = Uri.fromFile(new File(fname));

                    String textDefault = " #夜撮カメラ";

                    Intent baseIntent = new Intent(Intent.ACTION_SEND);
                    baseIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    baseIntent.putExtra(Intent.EXTRA_TEXT, textDefault);
                    baseIntent.setType("image/jpg");
                    baseIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    //アプリケーション一覧を取得
                    PackageManager pm = editor.getPackageManager();
                        final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveInfoList.isEmpty()) {
                            // With no handler found, a plain chooser for the base intent is
                            // opened.
                            editor.startActivity(Intent.createChooser(baseIntent, chooserTitle));
                        } else {
                            List<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();
                            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(editor.getPackageManager()));
                            for (ResolveInfo resolveInfo : resolveInfoList) {
                                Intent shareIntent = new Intent(baseIntent);
                                String packageName = resolveInfo.activityInfo.packageName;
                                Log.i(logName, "----> export package : " + packageName);

                                // SNSアプリの判定
                                boolean isSns = false;
                                switch (packageName){
                                    case "com.facebook.katana":
                                    case "com.facebook.orca":
                                    case "com.google.android.talk":
                                    case "jp.naver.line.android":
                                    case "com.instagram.android":
                                    case "com.twitter.android":
                                        isSns = true;
                                        break;
                                }
                                if (bSns == isSns) {
                                    shareIntent.setClassName(packageName, resolveInfo.activityInfo.name);
                                    shareIntentList.add(new LabeledIntent(shareIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
                                }
                            }
                            Intent chooserIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), chooserTitle);
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new LabeledIntent[shareIntentList.size()]));
                            // The request code records which kind of share was chosen for
                            // onActivityResult.
                            editor.startActivityForResult(chooserIntent, bSns ? ACTRESULT_SNS : ACTRESULT_APP);
                        }
                } catch (Exception e) {
                    ModalView.msgDialog(editor, "Error!", "Share Image");
                }
            }
        });
    }

    /**
     * Request codes for the share chooser; only the SNS result is acted on.
     */
    private static final int ACTRESULT_SNS = 1;
    private static final int ACTRESULT_APP = 2;

    /**
     * Logs the returned component if there is one; for an SNS share it marks the shot as shared on
     * the main handler, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String log = null;
        if (data != null) {
            ComponentName cname = data.getComponent();
            if (cname != null) {
                String appName = cname.flattenToShortString();
                log = String.format("ActivityResult: %s, req=%d, result=%d", appName, requestCode, resultCode);
            }
        }
        if (log == null)
            log = String.format("ActivityResult: NULL, req=%d, result=%d", requestCode, resultCode);
        Log.i(logName, log);
        switch (requestCode) {
            case ACTRESULT_SNS:
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        editSrc.setShared(true);
                    }
                });
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------------------------------------------------------
    public void onExSave(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            dismissSubmenu(0);
            if (! editSrc.isSavedRaw()) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(getString(R.string.saveTitle));
                ad.setMessage(null);
                ad.setNegativeButton(getString(R.string.save_raw), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        requestSaveRaw = true;
                    }
                });
                ad.setPositiveButton(getString(R.string.save_gallery), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        saveToAlbum();
                    }
                });
                ad.create();
                ad.show();
            } else {
                saveToAlbum();
            }
        }
    }

    /**
     * Creates NS followed by the given milliseconds and .jpg inside the gallery sub-folder of the
     * SD-card tree URI from settings; returns null when SD use is off, no tree URI is set, or the
     * folder or file cannot be made.
     */
    private Uri getSdGalleryFileUri(long taken) {
        Uri galleryUri = null;
        if (NgtShtSettings.getSettings().useSdCard){
            galleryUri = NgtShtSettings.getSettings().sdGalleryUri;
        }
        DocumentFile gallery = null;
        if (galleryUri != null) {
            gallery = FileUtil.getSdGalleryDocument(mAct, galleryUri, dcimSub);
            if (gallery != null) {
                String fname = "NS" + taken + ".jpg";
                gallery = gallery.createFile("image/jpeg", fname);
            }
        }
        Uri uri = (gallery != null) ? gallery.getUri() : null;
        return uri;
    }

    /**
     * Makes sure the DCIM sub-folder exists and inserts a MediaStore image row for NS followed by
     * the given milliseconds and .jpg there, with MIME type, capture time, a title formatted from
     * the date parts and a fixed description. Returns the new row's URI, or null if the insert
     * gives none.
     */
    private Uri getInGalleryUri(int year, int month, int day, int hour, int minute, int second, long taken) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        path += "/" + dcimSub;
        FileUtil.mkPath(path);

        String title = String.format("NghSht-%04d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, minute, second);

        String desc = "NightShooting (c)2016 Example Studio.";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, desc);
        File file = new File(path);
        if (!file.exists() ) {
            file.mkdirs();
        }
        String fname = path + "/NS" + taken + ".jpg";
        values.put(MediaStore.Images.Media.DATA, fname);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    /**
     * Resolves a URI to a file path for ExifInterface and file moves. Document URIs are handled by
     * authority: external storage turns, for example, "primary:DCIM/a.jpg" into the external
     * storage root plus "/DCIM/a.jpg", and other volumes map to /storage/ followed by the volume
     * name. Download and media documents are looked up by id; other content URIs use their data
     * column; file URIs use their path; anything else gives null.
     */
    private String getUriPath(Uri uri) {
        String s = null;
        boolean isAfterKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isAfterKitKat && DocumentsContract.isDocumentUri(this, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    s = Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    s = "/storage/" + type + "/" + split[1];
                }


            }
            // DownloadsProvider
            else if ("com.android.providers.downloads.documents"
                    .equals(uri.getAuthority())) {

                final String id = DocumentsContract.getDocumentId(uri);
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(id));

                s = this.getDataColumn(this, contentUri, null, null);
            }
            // MediaProvider
            else if ("com.android.providers.media.documents"
                    .equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = MediaStore.Files.getContentUri("external");

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {
                        split[1]
                };

                s = getDataColumn(this, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // common solution
            s = this.getDataColumn(this, uri, null, null);
        }  else if ("file".equalsIgnoreCase(uri.getScheme())) {
            s = uri.getPath();
        }
        return s;
    }

    /**
     * Reads the _data column of the first row the query returns; it returns null when there is no
     * cursor or no row, and the cursor is closed in every case.
     */
    private String getDataColumn(Context context, Uri uri,
                                 String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int cindex = cursor.getColumnIndexOrThrow(projection[0]);
                String s = cursor.getString(cindex);
                return s;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }



        return null;
    }

    // 簡易版
    private String getUriPath_simple(Uri uri) {
        String path = null;
        ContentResolver contentResolver = this.getContentResolver();
        String[] columns = { MediaStore.MediaColumns.DATA };
        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    /**
     * Saves sendBmp to the gallery as a JPEG, adds EXIF tags and, when SD use is on, copies or
     * moves it to the SD card. errId tells where it failed: 0 means no gallery URI, 2 the output
     * could not be opened, 3 flush or close failed, and 4 EXIF writing failed; it appears in the
     * error message as "(n)".
     */
    public void saveToAlbum() {
        final Activity editor = this;
        exportImage(new Runnable(){
            @Override public void run() {
                boolean result = false;

                int errId = 0;

                boolean failedSd = false;
                Uri sduri = null;

                // One moment is used for the file name, the MediaStore title and every EXIF time,
                // so they all agree.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                // Calendar months start at 0, hence the +1.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                long taken = System.currentTimeMillis();

                Uri uri = null;
                try {
                    uri = getInGalleryUri(year, month, day, hour, minute, second, taken);
                } catch (Exception e){
                    Log.e(logName, "caught exception with getInGalleryUri()");
                }

                if (uri != null) {
                    OutputStream fres = null;
                    try {
                        ContentResolver resolver = editor.getContentResolver();
                        fres = resolver.openOutputStream(uri);
                    } catch (Exception e){
                        errId = 2;
                        Log.e(logName, "openOutputStream() で例外");
                    }
                    if (fres != null) {
                        BufferedOutputStream out = new BufferedOutputStream(fres);
                        // Success depends on the compress result; a failed flush or close then
                        // sets it false.
                        result = sendBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        try {
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            errId = 3;
                            Log.e(logName, "flush(), close() で例外");
                            result = false;
                        }
                    }
                }

                if (result) {
                    ExifInterface ex = null;
                    try {
                        // ExifInterface はファイルのフルパスが必要なので Uri から実パスを求める
                        String fname = getUriPath(uri);
                        if (! FileUtil.isExist(fname)){
                            Log.e(logName,"can't get full-path : " + fname);
                        }
                        ex = new ExifInterface(fname);
                        NdkCapture ndk = NdkCapture.getInstance();

                        String str;

                        // EXIF date and time text in the form year:month:day hour:minute:second,
                        // zero-padded.
                        str = String.format("%04d:%02d:%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
                        ex.setAttribute(ExifInterface.TAG_DATETIME, str);
                        ex.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, str);
                        ex.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, str);

                        float focal = ndk.get_ShootingInfo_focalLength(editSrc.shootingInfo);
                        if (focal > 0) {
                            str = String.valueOf(focal);
                            ex.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, str);
                        }

                        str = String.valueOf(ndk.get_ShootingInfo_exposureCompensation(editSrc.shootingInfo));
                        ex.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, str);

                        float iso = ndk.get_ShootingInfo_iso(editSrc.shootingInfo);
                        if (iso > 0) {
                            // ISO 1 is written as "auto"; other positive values are rounded, for
                            // example 799.6 becomes "800".
                            if (iso == 1)
                                str = "auto";
                            else
                                str = String.valueOf((int) (iso + 0.5f));
                            ex.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, str);
                        }

                        String wb = ndk.get_ShootingInfo_whiteBalance(editSrc.shootingInfo);
                        if (wb != null && !wb.isEmpty())
                            ex.setAttribute(ExifInterface.TAG_WHITE_BALANCE, wb);

                        float shutter = ndk.get_ShootingInfo_shutterSpeed(editSrc.shootingInfo);
                        if (shutter > 0) {
                            str = String.valueOf(shutter);
                            ex.setAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE, str);
                        }

                        // EXIFに位置情報を入れる
                        if (settings.geoTag) {
                            double latitude = ndk.get_ShootingInfo_latitude(editSrc.shootingInfo);
                            double longitude = ndk.get_ShootingInfo_longitude(editSrc.shootingInfo);
                            double altitude = ndk.get_ShootingInfo_altitude(editSrc.shootingInfo);

                            // A location of exactly 0, 0 is treated as having no GPS data, and no
                            // GPS tags are written.
                            if (latitude == 0.0 && longitude == 0.0) {
                                Log.i(logName, "[gps] bad location informations");
                            } else {
                                // latitude
                                int num1Lat = (int) Math.floor(Math.abs(latitude));
                                // Written as whole degrees, whole minutes, then seconds times 1000
                                // over 1000. Example: 35.6812 gives 35 degrees and floor(0.6812 *
                                // 60) = 40 minutes. (35.6812 - 35.6667) * 3600000 is about 52320,
                                // so the text is 35/1,40/1,52320…/1000, which is 52.32 seconds.
                                // The numbers are unsigned; the reference below gives the sign.
                                int num2Lat = (int) Math.floor((Math.abs(latitude) - num1Lat) * 60);
                                double num3Lat = (Math.abs(latitude) - ((double) num1Lat + ((double) num2Lat / 60))) * 3600000;

                                ex.setAttribute(ExifInterface.TAG_GPS_LATITUDE, String.valueOf(num1Lat) + "/1," + String.valueOf(num2Lat) + "/1," + String.valueOf(num3Lat) + "/1000");
                                ex.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");

                                // longitude
                                int num1Lon = (int) Math.floor(Math.abs(longitude));
                                // Same degrees, minutes and thousandths-of-seconds split as the
                                // latitude, with E or W as the reference.
                                int num2Lon = (int) Math.floor((Math.abs(longitude) - num1Lon) * 60);
                                double num3Lon = (Math.abs(longitude) - ((double) num1Lon + ((double) num2Lon / 60))) * 3600000;

                                ex.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, String.valueOf(num1Lon) + "/1," + String.valueOf(num2Lon) + "/1," + String.valueOf(num3Lon) + "/1000");
                                ex.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");

                                // Altitude is written as an absolute value with reference "0"
                                // above and "1" below sea level; an altitude of 0 is left out.
                                if (altitude != 0) {
                                    ex.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf(Math.abs(altitude)));
                                    ex.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
                                }

                                //date
                                String strDate = String.format("%d:%d:%d", year, month, day);
                                // GPS date and time use the same local time as the other tags,
                                // written without zero padding.
                                String strTime = String.format("%d/1,%d/1,%d/1", hour, minute, second);

                                ex.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, strDate);
                                ex.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, strTime);
                            }
                        }
                        ex.saveAttributes();
                    } catch (Exception e) {
                        errId = 4;
                        Log.e(logName, "Exif で例外");
                        result = false;
                    }
                }

                if (result) {
                    // The shot counts as saved only after both the JPEG and its EXIF tags were
                    // written.
                    editSrc.setSaved(true);
                    if (NgtShtSettings.getSettings().useSdCard) {
                        // SDカード使用指定の場合は外部ストレージへコピー
                        try {
                            // With SD use on, a new SD document is created and the gallery file is
                            // copied into it; the internal file is deleted only if every open,
                            // copy and close step succeeded.
                            sduri = getSdGalleryFileUri(taken);
                            if (sduri == null)
                                failedSd = true;
                        } catch (Exception e) {
                            failedSd = true;
                        }
                        if (sduri != null) {
                            InputStream istr;
                            OutputStream ostr;
                            try {
                                ContentResolver resolver = editor.getContentResolver();
                                istr = resolver.openInputStream(uri);
                            } catch (Exception e) {
                                istr = null;
                                failedSd = true;
                                Log.e(logName, "openInputStream() で例外");
                            }
                            try {
                                ContentResolver resolver = editor.getContentResolver();
                                ostr = resolver.openOutputStream(sduri);
                            } catch (Exception e) {
                                ostr = null;
                                failedSd = true;
                                Log.e(logName, "openOutputStream() で例外");
                            }
                            try {
                                if (istr != null && ostr != null) {
                                    if (!FileUtil.copy(istr, ostr)) {
                                        Log.e(logName, "sdcard へ copy失敗");
                                        failedSd = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(logName, "copy() で例外");
                                failedSd = true;
                            }
                            try {
                                if (ostr != null) {
                                    ostr.flush();
                                    ostr.close();
                                }
                                if (istr != null) {
                                    istr.close();
                                }
                            } catch (Exception e) {
                                failedSd = true;
                                Log.e(logName, "flush(), close() で例外");
                            }
                            if (!failedSd) {
                                FileUtil.delete(getUriPath(uri));
                            }
                        } else {
                            // SDカードのギャラリーUriが得られない場合はファイルを移動
                            String src = getUriPath(uri);
                            String fname = "NS" + taken + ".jpg";
                            String dst = FileUtil.getSdcardDCIMPathForOldApi(fname, dcimSub);
                            if (FileUtil.move(src, dst))
                                failedSd = false;
                            else
                                failedSd = true;
                        }

                        // An SD failure gets its own dialog, even though the gallery copy was
                        // written; success shows a short toast, and without SD use no message is
                        // shown.
                        if (failedSd) {
                            String t = getString(R.string.save_gallery);
                            String m = getString(R.string.save_sd_error);
                            AlertDialog.Builder ad = new AlertDialog.Builder(editor);
                            ad.setTitle(t);
                            ad.setMessage(m);
                            ad.setCancelable(true);
                            ad.create();
                            ad.show();
                        } else {
                            String msg = getString(R.string.saved_gallery);
                            Toast.makeText(editor, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Any failure before the saved flag shows the save error with its errId.
                    String t = getString(R.string.save_gallery);
                    String m = String.format("%s(%d)",getString(R.string.save_error),errId);
                    AlertDialog.Builder ad = new AlertDialog.Builder(editor);
                    ad.setTitle(t);
                    ad.setMessage(m);
                    ad.setCancelable(true);
                    ad.create();
                    ad.show();
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------

    private boolean edCompositeSlider_setup = true;

    /**
     * Opens the composite panel with a frame-count slider from 1 to the number of frames and the
     * stitch on/off switch. The weight is 1, so progress is the count minus 1; for example 8
     * frames give a maximum of 7, and a count of 5 sits at progress 4. Releasing the slider stores
     * the count and requests a new composite build.
     */
    public void onComposite(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edComposite);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edCompositeBase);
                View btn = findViewById(R.id.edBtnComposite);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                final int frames = (int) editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kFrames);
                int numOfStitch = (int) editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kNumberOfStitch);

                SeekBar sbar = findViewById(R.id.edCompositeSlider);
                final TextView tval = findViewById(R.id.edCompositeValue);
                final float slider_min = 1;
                // Read when the panel opens, but the slider range is set only on the first
                // opening.
                final float slider_max = frames;
                final float slider_weight = 1;
                if (edCompositeSlider_setup) {
                    edCompositeSlider_setup = false;
                    if (sbar != null) {
                        int vmax = (int) ((slider_max - slider_min) * slider_weight + 0.5f);
                        sbar.setMax(vmax);
                        final SeekBar fsbar = sbar;
                        sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                int val = (int) ((float) fsbar.getProgress() / slider_weight + slider_min);
                                String s = String.format(Locale.US, "%d", val);
                                tval.setText(s);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                int val = (int) ((float) fsbar.getProgress() / slider_weight + slider_min);
                                String s = String.format(Locale.US, "%d", val);
                                tval.setText(s);
                                editSrc.setShootingInfo(NgtShtData.ShootingInfoId.kNumberOfStitch,val);
                                requestComposite = true;
                            }
                        });
                    }
                }
                sbar.setProgress((int) ((numOfStitch - slider_min) * slider_weight + 0.5f));
                String s = String.format(Locale.US, "%d", numOfStitch);
                tval.setText(s);

                ToggleButton sw = findViewById(R.id.edCompositeSwitch);
                sw.setChecked( (int) editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kEnableStitch) != 0 );
            }
        }
    }

    /**
     * Stores the switch as 1 or 0 and requests a rebuild; unlike the other handlers it does no
     * click check.
     */
    public void onCompositeSwitch(View view) {
        ToggleButton sw = findViewById(R.id.edCompositeSwitch);
        boolean en = sw.isChecked();
        editSrc.setShootingInfo(NgtShtData.ShootingInfoId.kEnableStitch, en ? 1 : 0);
        requestComposite = true;
    }

    //-----------------------------------------------------------------------------------------
    public void onSharpness(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.edSharpness);
            if (! showSubmenu(1, menu)) {
                ImageView balloon = findViewById(R.id.edSharpnessBase);
                View btn = findViewById(R.id.edBtnSharp);
                DrawMenuBalloon.DrawBalloon(this, (ViewGroup) menu, balloon, btn);

                final Spinner spn = findViewById(R.id.edSharpnessSel);
                if (spn != null) {
                    // アダプター設定
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                    // 選択肢のレイアウトを設定
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    List<String> lst = Arrays.asList(new String[]{ "Soft", "Normal", "Sharp", "Hard" });
                    final int cnt = lst.size();
                    for (int k = 0; k < cnt; k++) {
                        adapter.add(lst.get(k));
                    }
                    // スピナー(Spinner)にAdapterを設定
                    spn.setAdapter(adapter);
                    int v = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5);
                    spn.setSelection(v);

                    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            Spinner spinner = (Spinner) parent;
                            long idx = spinner.getSelectedItemId();
                            String item = (String) spinner.getSelectedItem();
                            Log.i(logName, "Selected ToneCurves[" + idx + "] = " + item);
                            int prv = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5);
                            // Picking the level already stored requests no edit, although the
                            // button label is still refreshed.
                            if (prv != idx) {
                                editSrc.setColorParam(NgtShtData.ColorParamId.kSharpness, idx);
                                requestEditColors = true;
                            }
                            setSharpnessButton();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                if (spn != null) {
                    int v = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5);
                    spn.setSelection(v);
                }
            }
        }
    }

    // ベースボタンに現在の選択状態を反映
    private void setSharpnessButton(){
        // Shows the stored sharpness level as text on the base button; the value is truncated, and
        // anything outside 0 to 3 leaves the label empty.
        TextView btn = findViewById(R.id.edSharp);
        int val = (int) editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness);
        String str = "";
        switch (val) {
            case 0: str = "Soft"; break;
            case 1: str = "Normal"; break;
            case 2: str = "Sharp"; break;
            case 3: str = "Hard"; break;
        }
        btn.setText(str);
    }

    //-----------------------------------------------------------------------------------------

    private class MainTimerTask extends TimerTask {

        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    long st = System.currentTimeMillis();

                    run_sub();

                    long span = System.currentTimeMillis() - st;
                    if (span > 500) {
                        Log.w(logName,"[skipped frames] too long timer operation. : " + span + "ms");
                        Log.w(logName,"where does it spent time?");
                    }
                }

                private void run_sub() {
                    // Skips everything once onDestroy has set editSrc to null.
                    if (editSrc != null) {
                        // checkEditSource fills this array; entries 2 and 3 are used as total and
                        // done counts. Example: 37 of 120 gives 3700 / 120, truncated to 30
                        // percent, and a total of 0 or less shows 0.
                        long stat[] = new long[4];
                        if (editSrc.checkEditSource(stat)) {
                            // エディタ用画像データ生成中(ブロッキング)
                            if (busyDlg == null) {
                                busyDlg = new BusyIndicatorDialog(mAct);
                                busyDlg.start(getString(R.string.editingColors));
                            }
                            int rate = 0;
                            if (stat[2] > 0)
                                rate = (int) (stat[3] * 100 / stat[2]);
                            // The dialog text and the progress label change only when the
                            // percentage changes, not on every tick.
                            if (rate != prvEditSrcRate) {
                                prvEditSrcRate = rate;
                                CharSequence tx = getString(R.string.editingColors) + " [" + rate + "%]";
                                busyDlg.start(tx.toString());
                                tx = "build source " + rate + "% ...";
                                Log.i(logName, tx.toString());
                                TextView tv = findViewById(R.id.debugStr);
                                if (!tv.isShown()) {
                                    tv.setVisibility(View.VISIBLE);
                                }
                                tv.setText(tx);
                            }
                        } else {
                            // Runs only when no build is reported, so everything below waits until
                            // the build has finished.
                            if (busyDlg != null) {
                                Log.i(logName, "dismiss busyDlg");
                                busyDlg.dismiss();
                                busyDlg = null;
                            }
                            {
                                TextView tv = findViewById(R.id.debugStr);
                                if (tv.isShown()) {
                                    CharSequence tx = "";
                                    tv.setText(tx);
                                    tv.setVisibility(View.INVISIBLE);
                                }
                            }
                            // The canvas refresh runs before the color edit on the same tick; an
                            // edit request sets the refresh flag, so the preview updates on a
                            // later idle tick.
                            if (requestUpdateCanvas) {
                                requestUpdateCanvas = false;
                                Log.i(logName, "++++++++++ updateCanvas() ++++++++++");
                                updateCanvas();
                            }
                            if (requestEditColors) {
                                requestEditColors = false;
                                requestUpdateCanvas = true;
                                Log.i(logName, "++++++++++ editSrc.editColors() ++++++++++");
                                editSrc.editColors();
                            }
                            if (requestComposite) {
                                // 表示判定のみ行い、インタースティシャル広告は表示しない
                                if (!settings.paid && !adsIntDone && shootingMode != 1 && new Random().nextInt(100) < 30) {
                                }
                                boolean showInterstitial = false;
                                adsIntDone = true;
                                if (showInterstitial) {
                                    adsInt.show();
                                    startInterstitialTick = System.currentTimeMillis();
                                } else {
                                    // The build starts right away unless an interstitial start
                                    // time is recorded; then it waits while the ad reports not
                                    // busy and less than 30 seconds have passed.
                                    boolean startBuild = true;
                                    if (adsInt != null && startInterstitialTick != 0) {
                                        long span = System.currentTimeMillis() - startInterstitialTick;
                                        if (!adsInt.isBusy() && span <= 30000) {
                                            startBuild = false;
                                        } else {
                                            startBuild = true;
                                            Log.i(logName, "InterStitial開始まで" + span + "ms");
                                        }
                                    }
                                    if (startBuild) {
                                        requestComposite = false;
                                        startBuildSource();
                                        // Once the build starts, the ad cover is hidden and the
                                        // start time is cleared.
                                        findViewById(R.id.adsIntCover).setVisibility(View.INVISIBLE);
                                        startInterstitialTick = 0;
                                    }
                                }
                            }
                            // Both flags are cleared before the worker starts, so each request
                            // starts one save; the busy dialog stays up until the worker's result
                            // is posted back.
                            if (requestSaveAndExit || requestSaveRaw) {
                                if (requestSaveAndExit)
                                    exitAfterSaveRaw = true;
                                requestSaveAndExit = false;
                                requestSaveRaw = false;
                                if (busySaveRaw == null)
                                    busySaveRaw = new BusyIndicatorDialog(mAct);
                                busySaveRaw.start(getString(R.string.savingRaw));
                                String dataPath = editSrc.dataPath;
                                // Copied to a final local here, so the later callback uses the
                                // exit choice in effect when the save started.
                                final boolean andExit = exitAfterSaveRaw;

                                // Raw 保存は別スレッドで処理
                                class Worker implements Runnable {
                                    /**
                                     * The editor finishes only when the raw data was saved and an
                                     * exit was requested. A failure shows a long toast and the
                                     * editor stays open.
                                     */
                                    public void run() {
                                        // saveRaw runs on the worker thread with the SD-card
                                        // setting; its result is handled on the main thread
                                        // through mainHandler.
                                        final boolean moved = editSrc.saveRaw(settings.useSdCard);
                                        mainHandler.post(new Runnable() {
                                            public void run() {
                                                if (busySaveRaw != null) {
                                                    busySaveRaw.dismiss();
                                                    busySaveRaw = null;
                                                }
                                                if (moved) {
                                                    if (andExit) {
                                                        finishEditor();
                                                    }
                                                } else {
                                                    Toast t = Toast.makeText(mAct, getString(R.string.failedSaveRaw), Toast.LENGTH_LONG);
                                                    t.show();
                                                }
                                            }
                                        });
                                    }
                                }
                                // A new thread is started for each save request.
                                new Thread(new Worker()).start();
                            }
                        }
                    }
                }
            });
        }
    }

}
