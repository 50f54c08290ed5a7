/*
 * Runs the photo editing screen. It loads an NgtShtData edit source from the path in the launching
 * intent and shows the processed bitmap under a vignette overlay. The user can zoom, pan, trim,
 * adjust colour parameters, pick presets, change compositing, and export or save the result.
 * Colour, composite and raw-save requests are not carried out in the button handlers: they set
 * request flags that a 100 ms timer task drains on the main thread, and only while the edit source
 * reports no build in progress. Popup menus are tracked in two levels by showSubmenu and
 * dismissSubmenu. Each slider panel installs its listeners once, then refreshes its position from
 * the stored parameters on every open.
 */
package com.mibevik.nightshooting4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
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

import com.mibevik.common.AdsUtil;
import com.mibevik.common.AnimationListenerUtil;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FontFitTextView;
import com.mibevik.common.Logging;
import com.mibevik.common.ModalDialog;
import com.mibevik.nightshooting4.util.BusyIndicatorDialog;
import com.mibevik.nightshooting4.util.DrawMenuBalloon;
import com.mibevik.nightshooting4.util.ExportUtils;
import com.mibevik.nightshooting4.util.ScreenUtil;
import com.mibevik.nightshooting4.util.TrimmingUIView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NgtShtEditor extends Activity {
    private static final String logName = "NgtShtEditor";
    /**
     * Intent extra keys read in onCreate. DataPath is the location passed to the NgtShtData
     * constructor. ShootingMode may override the stored mode with "normal" or "composite".
     * FrameIndex is sent as a string and parsed as a decimal int.
     */
    public static final String exDataPath = "DataPath";
    public static final String exShootingMode = "ShootingMode";
    public static final String exFrameIdx = "FrameIndex";

    /**
     * The paid flag decides whether ads run and whether raw saving is allowed directly; useSdCard
     * is passed to the raw save.
     */
    private NgtShtSettings settings = NgtShtSettings.getSettings(this);
    private boolean adsIntDone = false;    // 一度ＡＤｓの表示が完了したら立ち上げない
    private AdsUtil ads;            // ＡＤｓ管理
    private ExportUtils exporter = new ExportUtils(this);
    private Activity mAct = this;
    /**
     * Created in onCreate, and again by the timer tick whenever a build is running with no dialog
     * open. It is dismissed and nulled on the first tick that finds no build in progress.
     */
    private BusyIndicatorDialog busyDlg;    // 編集ソース生成中ダイアローグ(別スレッド)
    /**
     * -1 can never equal a computed percentage (0 to 100), so the first progress tick of a build
     * always refreshes the dialog text.
     */
    private int prvEditSrcRate = -1;
    private BusyIndicatorDialog busySaveRaw; // RAW画像の保存中(別スレッド)
    /**
     * Only touched on the main thread: it goes up when a save thread starts and down in that
     * save's posted result. onDestroy reads it to decide who cleans up the edit source.
     */
    private int rawSavesRunning = 0;    // RAW saves whose result has not been posted yet
    /**
     * Handler on the main looper. Timer ticks, raw-save results and menu-close callbacks are
     * posted here so they touch views on the UI thread.
     */
    private Handler mainHandler = new Handler( Looper.getMainLooper() );	// メインスレッド
    private Timer mainTimer;
    private MainTimerTask mainTimerTask;
    /**
     * Request flags set by UI handlers and consumed by the timer tick. Each flag is cleared before
     * its work runs, so a request raised during that work is kept for a later tick rather than
     * lost.
     */
    private boolean requestUpdateCanvas = false;
    private boolean requestEditColors = false;
    private boolean requestComposite = false;
    private int autoplay_returnTime = 50;
    private boolean requestSaveAndExit = false;
    private boolean requestSaveRaw = false;
    private boolean exitAfterSaveRaw = false;
    private long startInterstitialTick = 0;
    private boolean omitAdmobForCheckPolicy = false;      // trueの時はAdMob表示をおこなわない
    /**
     * Created in onCreate from the intent path and nulled in onDestroy. Handlers dereference it
     * directly; only the timer tick checks it for null.
     */
    private NgtShtData editSrc;
    /**
     * Both are recomputed by calcScales before any zoom or scroll math. fitScale is reset to 1
     * there, and pixScale is the larger bitmap-to-preview size ratio.
     */
    private float fitScale = 0.0f;      // 画像をプレビューの大きさにフィットさせるスケール
    private float pixScale = 0.0f;      // ＝１として最大ズーム率とするためのスケール
    /**
     * Set by updateCanvas to the size of the bitmap on screen. calcScales and limitScroll read
     * them, so before the first draw they hold 10.
     */
    private int dBmp_Width = 10;        // 表示中ビットマップのサイズ
    private int dBmp_Height = 10;
    /**
     * Zoom modes cycled by changePreviewScale; ZoomType_Num is the count used to wrap zoomType
     * back to 0.
     */
    private final int Zoom_FitToScreen = 0;
    private final int Zoom_FitToPixel = 1;
    private final int Zoom_2Times = 2;
    private final int ZoomType_Num = 3;
    /**
     * The last scale given to setZoomAndScroll. Every new animation starts from it, so it has to
     * match the transform left on the views by fill-after.
     */
    private float curScale = 1.0f;      // 現在のズーム率
    /**
     * Scroll offsets in view pixels, applied as a translate animation and always clamped by
     * limitScroll for the scale in use.
     */
    private float curScrollX = 0.0f;    // 現在のスクロールオフセット
    private float curScrollY = 0.0f;
    /**
     * Index into the Zoom_ constants; it starts at 0 and only changePreviewScale advances it.
     */
    private int zoomType;               // ズームタイプ（タップした時に切り替える）
    private int shootingMode;
    private int frameIdx;
    /**
     * Non-null while the trimming overlay is open. It blocks a second trim and keeps the back key
     * from opening the exit dialog.
     */
    private TrimmingUIView trimView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngt_sht_editor);

        Logging.InfoLog(logName, "[EditorAct] onCreate");
        Intent intent = getIntent();

        String dataPath = intent.getStringExtra(exDataPath);
        Logging.InfoLog(logName, "extra[" + exDataPath + "] = '" + dataPath + "'");

        // インスタンスをつくる
        editSrc = new NgtShtData(dataPath);

        // 撮影モードを取得
        shootingMode = (int)editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kShootingMode);
        // Only "normal" or "composite", in any letter case, override the mode stored in the data.
        // Any other value, or a missing extra, keeps the stored mode.
        String str = intent.getStringExtra(exShootingMode);
        if( str != null ){
            if( str.equalsIgnoreCase("normal") ){
                shootingMode = NgtShtSettings.kModeNormal;
            }else if( str.equalsIgnoreCase("composite") ){
                shootingMode = NgtShtSettings.kModeComposite;
            }
        }
        frameIdx = 0;
        str =  intent.getStringExtra(exFrameIdx);
        if( str != null ){
            // The frame index comes as a string extra. A value that is not a decimal integer makes
            // parseInt throw NumberFormatException; with no extra, frame 0 is used.
            frameIdx = Integer.parseInt(str);
        }

        // This dialog stays up until the first timer tick that finds no source build in progress.
        busyDlg = new BusyIndicatorDialog(this);
        busyDlg.start(getString(R.string.startEditor));
        prvEditSrcRate = -1;
        // The first build is not started here. requestComposite makes the first timer tick call
        // startBuildSource, which also hides the ad cover.
        requestComposite = true;

        // メインループのタイマを起動
        mainTimer = new Timer();
        mainTimerTask = new MainTimerTask();
        // The first tick comes after 100 ms, then one every 100 ms. The timer is cancelled in
        // finishEditor and onDestroy.
        mainTimer.schedule(mainTimerTask, 100, 100);

        // シャープネス・ボタン
        setSharpnessButton();

        // ページのタイトル
        String title = "Edit";
        // In continuous mode the title gets the 1-based frame number, e.g. frameIdx 0 shows
        // "<mode>:1". An unknown mode keeps "Edit".
        switch( shootingMode ){
            case NgtShtSettings.kModeNormal:
                title = getString(R.string.mode_normal);
                break;
            case NgtShtSettings.kModeComposite:
                title = getString(R.string.mode_composit);
                break;
            case NgtShtSettings.kModeBulb: // 長時間
                title = getString(R.string.mode_bulb);
                break;
            case NgtShtSettings.kModeContinuous: // 連続
                title = String.format("%s:%d", getString(R.string.mode_continuous), frameIdx + 1);
                break;
        }
        ((TextView)findViewById(R.id.edTitle)).setText(title);

        // 合成スライダの背景
        findViewById(R.id.edBaseComposite).setVisibility(((shootingMode == NgtShtSettings.kModeComposite) ? View.VISIBLE : View.INVISIBLE));
    }

    @Override
    public void onResume(){
        super.onResume();

        Logging.InfoLog(logName, "[EditorAct] onResume");

        // Runs on every resume, so a change of settings.paid takes effect the next time the screen
        // resumes.
        if( settings.paid ) {
            // もし購入済みなら広告を止めたいがどうする？
            stopAds();
        }else {
            // 広告を動かす
            if (ads == null) {
                startAds();
            }
            // startAds leaves ads null when omitAdmobForCheckPolicy is true, hence the second null
            // check.
            if (ads != null) {
                ads.resumeAds();
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts the real work to mainHandler. All flag
     * handling, dialogs and view access happen on the main thread, in the order ticks are posted.
     */
    private class  MainTimerTask extends TimerTask {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    run_sub();
                    long end = System.currentTimeMillis();
                    long lap = end - start;
                    // A slow tick is only logged; nothing is skipped or retried.
                    if( lap > 500 ) {
                        Logging.WarnLog(logName, "[skipped frames] too long timer operation. : " + lap + "ms");
                        Logging.WarnLog(logName, "where does it spent time?");
                    }
                }
                private void run_sub() {
                    // onDestroy nulls editSrc and cancels the timer. Ticks already posted to the
                    // handler can still arrive after that and must do nothing.
                    if( editSrc == null ){
                        return;
                    }
                    // 編集ソースの生成中か？
                    long[] params = new long[4];
                    if( editSrc.checkEditSource(params) ){
                        //-- 色編集中 --//
                        // 進捗ダイアローグがない場合は準備する
                        if( busyDlg == null ){
                            busyDlg = new BusyIndicatorDialog(mAct);
                            busyDlg.start(getString(R.string.editingColors));
                        }
                        // ダイアローグの再描画(ピクセル数は膨大なので、１％当たりの処理ピクセル数ごとにに更新する）
                        final long totalPixels = params[2];
                        // Percent done: e.g. 3,000,000 of 12,000,000 pixels gives 25. A zero total
                        // leaves 0 instead of dividing by zero. The 100L keeps the multiply in
                        // long range for large images.
                        int rate = 0;
                        if( totalPixels > 0 ) {
                            rate = (int) (params[3] * 100L / totalPixels);
                        }
                        // The dialog, log and debug text are rewritten only when the whole
                        // percentage changes, not on every 100 ms tick.
                        if( rate != prvEditSrcRate ) {
                            prvEditSrcRate = rate;
                            StringBuilder str = new StringBuilder();
                            str.append(getString(R.string.editingColors)).append(" [").append(rate).append("%]");
                            busyDlg.start(str.toString());
                            str = new StringBuilder();
                            str.append("build source ").append(rate).append("% ...");
                            Logging.InfoLog(logName, str.toString());
                            // The debug line is shown while a build runs and is cleared and hidden
                            // by the else branch once the build ends.
                            TextView tv = findViewById(R.id.debugStr);
                            if( ! tv.isShown() ){
                                tv.setVisibility(View.VISIBLE);
                            }
                            tv.setText(str.toString());
                        }
                    }else{
                        // ダイアローグ廃棄
                        if( busyDlg != null ){
                            Logging.InfoLog(logName, "dismiss busyDlg");
                            busyDlg.dismiss();
                            busyDlg = null;
                        }
                        TextView tv = findViewById(R.id.debugStr);
                        if( tv.isShown() ){
                            tv.setText("");
                            tv.setVisibility(View.INVISIBLE);
                        }

                        // 何らかの要求があれば
                        if( requestUpdateCanvas ){
                            requestUpdateCanvas = false;
                            Logging.InfoLog(logName, "++++++++++ updateCanvas() ++++++++++");
                            updateCanvas();
                        }
                        if( requestEditColors ){
                            requestEditColors = false;
                            requestUpdateCanvas = true;
                            Logging.InfoLog(logName, "++++++++++ editSrc.editColors() ++++++++++");
                            editSrc.editColors();
                        }
                        // Served once per request. startBuildSource queues its own redraw through
                        // requestUpdateCanvas, and the ad cover is hidden every time a composite
                        // request runs.
                        if( requestComposite ){
                            if( ! settings.paid && !adsIntDone && shootingMode != 1 ) {
                                new Random().nextInt(100);
                            }
                            adsIntDone = true;

                            requestComposite = false;
                            startBuildSource();
                            findViewById(R.id.adsIntCover).setVisibility(View.INVISIBLE);
                            startInterstitialTick = 0;
                        }
                        // セーブなど
                        if( requestSaveAndExit || requestSaveRaw ){
                            if( requestSaveAndExit ){
                                exitAfterSaveRaw = true;
                            }
                            requestSaveAndExit = false;
                            requestSaveRaw = false;
                            if( busySaveRaw == null ){
                                busySaveRaw = new BusyIndicatorDialog(mAct);
                            }
                            busySaveRaw.start(getString(R.string.savingRaw));
                            // Values are captured in finals so the worker thread and its posted
                            // result do not depend on fields that onDestroy nulls. src keeps the
                            // edit source reachable for the cleanup in the result handler.
                            final String dataPath = editSrc.dataPath;
                            final boolean andExit = exitAfterSaveRaw;
                            final NgtShtData src = editSrc;
                            rawSavesRunning++;
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // saveRaw_internal runs on this worker thread. Its result is
                                    // handed back through mainHandler because the dialog, the
                                    // toast and finishing the activity must happen on the main
                                    // thread.
                                    final boolean moved = src.saveRaw_internal(mAct, settings.useSdCard);
                                    // 結果通知
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: two saves are running when the screen is
                                            // destroyed, so onDestroy skips cleanup. The first
                                            // result brings the count to 1 and does nothing; the
                                            // second brings it to 0 and cleans up src.
                                            rawSavesRunning--;
                                            // onDestroy left the cleanup to the last running save.
                                            if( editSrc == null && rawSavesRunning == 0 ){
                                                src.cleanup(shootingMode != NgtShtSettings.kModeContinuous);
                                            }
                                            if (busySaveRaw != null) {
                                                busySaveRaw.dismiss();
                                                busySaveRaw = null;
                                            }
                                            // On success the editor closes only if this save was
                                            // started as save-and-exit. A failure always shows a
                                            // toast and leaves the editor open.
                                            if (moved) {
                                                if( andExit ) {
                                                    finishEditor();
                                                }
                                            }else{
                                                Toast.makeText(mAct, getString(R.string.failedSaveRaw), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                            th.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for a redraw once the build ends, selects the frame from the intent, and starts
     * building the colour-editing source at full size (rate 1.0). editSrc must be non-null.
     */
    private void startBuildSource(){
        requestUpdateCanvas = true;
        Logging.InfoLog(logName, "[EditorAct] buildEditSrc()");
        editSrc.setFrameIdx(frameIdx);
        float comprate = 1.0f;
        // 色編集ソースを作る
        editSrc.buildEditSource(comprate);
    }

    /**
     * Returns null when vignetting is off (kVignetting is 0) or when decoding or scaling runs out
     * of memory, after showing a toast. Otherwise it returns a bitmap of the requested size from
     * the drawable picked by kVignettingType, rounded: 1 picks the white one, 0 and any other
     * value the black one.
     */
    private Bitmap getVignetting(int bmp_width, int bmp_height){
        Bitmap vg = null;
        try {
            float level = editSrc.getColorParam(NgtShtData.ColorParamId.kVignetting);
            if( level != 0.0f ){
                int  rsrcId;
                int  vType = (int)(editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingType) + 0.5f);
                if( vType == NgtShtEditor.kVigType_Black ){
                    rsrcId = R.drawable.vignettingb;
                }else if( vType == NgtShtEditor.kVigType_White ){
                    rsrcId = R.drawable.vignettingw;
                }else{
                    rsrcId = R.drawable.vignettingb;
                }
                Bitmap src = BitmapFactory.decodeResource(getResources(), rsrcId);

                // 画像サイズに合わせてスケーリング
                Matrix m = new Matrix();
                int vgw = src.getWidth();
                int vgh = src.getHeight();

                // ow and oh come back to the drawable's own size, so the crop starts at 0,0 and
                // the whole drawable is stretched. Example: a 512x512 drawable and a 4000x3000
                // bitmap give scales 7.8125 and 5.859375, ow = oh = 512, and a 4000x3000 result.
                if( bmp_width > 0 && bmp_height > 0 && vgw > 0 && vgh > 0 ) {
                    float scx = (float) (bmp_width) / (float) (vgw);
                    float scy = (float) (bmp_height) / (float) (vgh);
                    m.postScale(scx, scy);
                    int ow = (int) ((float) (bmp_width) / scx + 0.5f);
                    int oh = (int) ((float) (bmp_height) / scy + 0.5f);
                    int sx = Math.max(0, (vgw - ow) / 2);
                    int sy = Math.max(0, (vgh - oh) / 2);

                    Bitmap cnv = Bitmap.createBitmap(src, sx, sy, ow, oh, m, true);
                    Logging.InfoLog(logName, "vignetting.dst " + cnv.getWidth() + "x" + cnv.getHeight());
                    vg = cnv;
                } else {
                    Logging.ErrorLog(logName, "bad vignetting resource");
                    vg = src;
                }
            }
        }catch(OutOfMemoryError e ){
            Logging.ErrorLog(logName, "out of memory : getVignetting");
            Toast.makeText(this, getString(R.string.outofmemory_vignetting), Toast.LENGTH_LONG).show();
        }
        return vg;
    }

    /**
     * Must run on the main thread with editSrc non-null. It replaces the preview bitmap and
     * rebuilds the vignette overlay at the same size, with alpha from kVignettingLevel. It also
     * records the shown size, which calcScales and limitScroll use for zoom and scroll limits.
     */
    void updateCanvas(){
        // キャンバスに描画
        final Bitmap srcBmp = getSrcImage(-1);
        ImageView prv = findViewById(R.id.preview);
        // 一旦クリアしてから設定する
        prv.setImageBitmap(null);
        prv.setImageBitmap(srcBmp);

        // vignetting
        ImageView iv_vg = findViewById(R.id.vignetting);
        Bitmap vg = getVignetting(srcBmp.getWidth(), srcBmp.getHeight());
        iv_vg.setImageBitmap(vg);
        if( vg != null ){
            iv_vg.setAlpha(editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel));
            iv_vg.setVisibility(View.VISIBLE);
        }else{
            iv_vg.setVisibility(View.INVISIBLE);
        }

        dBmp_Width = srcBmp.getWidth();
        dBmp_Height = srcBmp.getHeight();
    }

    private Bitmap getSrcImage(int rotDegree){
        final Bitmap srcBmp = editSrc.getBitmap(rotDegree, 1.0f);
        return srcBmp;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setZoom( -1.0f, 0 );
    }

    @Override
    public void onDestroy(){

        Logging.InfoLog(logName, "onDestroy()");

        // Continuous-mode sources are cleaned up with false; every other mode passes true.
        boolean cleanSrc = (shootingMode != NgtShtSettings.kModeContinuous) ? true : false;
        // A raw save still running uses the edit source, so the last one cleans it up instead.
        if( rawSavesRunning == 0 ){
            editSrc.cleanup(cleanSrc);
        }
        editSrc = null;
        // Cancelling stops new ticks. Runnables already posted still run, and they return at once
        // because editSrc is now null.
        mainTimer.cancel();

        stopAds();

        super.onDestroy();
    }

    /**
     * 広告をスタートする
     */
    private void startAds(){
        // With omitAdmobForCheckPolicy set, no ad view is created and ads stays null, but the ad
        // area below still gets its 50 dp height.
        if( ! omitAdmobForCheckPolicy ){
            if( ads == null ){
                ads = new AdsUtil();
            }
            // AdMobの表示
            RelativeLayout adBase = findViewById(R.id.adBase);
            ads.startAds(this, adBase, AdsUtil.GetAdsId());
        }

        // layoutパラメータの変更
        View aa = findViewById(R.id.adBase);
        // adBase is expected to sit in a RelativeLayout. Its height is given in dp and converted
        // to pixels.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)aa.getLayoutParams();
        final int height = ScreenUtil.dp2pixel(this, 50);
        lp.height = height;
        aa.setLayoutParams(lp);
    }

    /**
     * 広告をスタートさせたら、かならず呼ぶ
     */
    private void stopAds(){
        // Can be called more than once: ads is nulled after stopping, so a repeated call skips
        // this part. The ad area collapses to 0 only when paid; for unpaid users it keeps its
        // height until onResume starts ads again.
        if (ads != null) {
            ads.stopAds();
            ads = null;
        }

        if( settings.paid ) {
            // 広告部分の高さを０にする
            View aa = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aa.getLayoutParams();
            final int height = ScreenUtil.dp2pixel(this, 0);
            lp.height = height;
            aa.setLayoutParams(lp);
        }
    }

    /**
     * fitScale is always reset to 1. pixScale is the larger bitmap-to-preview ratio: e.g. a
     * 4000x3000 bitmap in a 1000x800 preview gives max(4.0, 3.75) = 4.0. Before the preview is
     * laid out (width or height 0) both stay 1.
     */
    private void calcScales() {
        fitScale = 1.0f;
        pixScale = 1.0f;

        // 組み込みサイズを取る
        ImageView prv = findViewById(R.id.preview);
        if( prv != null ) {
            int bmp_width  = dBmp_Width;
            int bmp_height = dBmp_Height;
            int dst_width  = prv.getWidth();
            int dst_height = prv.getHeight();
            if( dst_width > 0 && dst_height > 0 ) {
                pixScale = Math.max( (float)bmp_width/dst_width, (float)bmp_height/dst_height);
            }
        }
    }

    /**
     * Advances zoomType until it gives a scale different from curScale, so each call visibly
     * changes the zoom. The loop ends within three steps: modes 1 and 2 give 1.0 and 2.0, and at
     * most one of them can equal curScale. Example: curScale 1 with zoomType 0 passes mode 1 and
     * settles on mode 2 (2.0).
     */
    private void changePreviewScale(){
        calcScales();

        float newScale = curScale;
        while( newScale == curScale ) {
            ++zoomType;
            if (zoomType >= ZoomType_Num) {
                zoomType = 0;
            }
            switch( zoomType ){
                case Zoom_FitToScreen:
                    // With fitScale fixed at 1 by calcScales, this is 1/pixScale, e.g. 0.25 when
                    // pixScale is 4.
                    newScale = fitScale / pixScale;
                    break;
                case Zoom_FitToPixel:
                    newScale = 1.0f;
                    break;
                case Zoom_2Times:
                    newScale = 2.0f;
                    break;
                default:
                    newScale = 1.0f;
                    break;
            }
        }

        // The scroll is reset before zooming, and the change animates over 200 ms.
        curScrollX = 0.0f;
        curScrollY = 0.0f;
        setZoom(newScale, 200);
    }

    /**
     * Applies zoom and scroll as one animation on both the preview and the vignette overlay, so
     * the two stay aligned. The translate has equal start and end points, so the scroll jumps
     * while only the scale animates around the preview centre. The fields are updated at once,
     * before the animation ends, so the next call starts from the target values.
     */
    private void setZoomAndScroll(long durationTime, final float newScale, final float newScrollX, final float newScrollY){
        ImageView prv = findViewById(R.id.preview);
        ImageView vg  = findViewById(R.id.vignetting);

        // スクロール位置は移動先に固定
        TranslateAnimation translateAnim = new TranslateAnimation(newScrollX, newScrollX, newScrollY, newScrollY);
        translateAnim.setDuration(durationTime);
        translateAnim.setFillAfter(true);

        float centerX = prv.getWidth()  / 2.0f;
        float centerY = prv.getHeight() / 2.0f;
        ScaleAnimation scaleAnim = new ScaleAnimation(curScale, newScale, curScale, newScale, centerX, centerY);
        scaleAnim.setDuration(durationTime);
        scaleAnim.setFillAfter(true);

        AnimationSet anim = new AnimationSet(false);
        anim.addAnimation(scaleAnim);
        anim.addAnimation(translateAnim);
        anim.setFillAfter(true);

        prv.startAnimation(anim);
        vg.startAnimation(anim);
        curScale = newScale;
        curScrollX = newScrollX;
        curScrollY = newScrollY;
    }

    /**
     * A negative newScale does nothing, and 0 means fitScale. A duration of 0 or less first sets
     * curScale to the target, so the animation starts and ends at the same scale and the change is
     * instant. The current scroll is clamped for the new scale before it is applied.
     */
    private void setZoom(float newScale, long durationTime){
        calcScales();

        // スケールが設定されている場合は
        if( newScale >= 0 ) {
            // 指定がなければＦｉｔであるようにする
            if( newScale <= 0.0f ){
                newScale = fitScale;
            }

            // アニメーションしない場合は現在のスケール値を合わせる
            if( durationTime <= 0 ) {
                curScale = newScale;
                durationTime = 0;
            }

            final float newScrollX, newScrollY;
            PointF pt = limitScroll(curScrollX, curScrollY, newScale);
            newScrollX = pt.x;
            newScrollY = pt.y;

            setZoomAndScroll(durationTime, newScale, newScrollX, newScrollY);
        }
    }

    // スクロールの制限
    private PointF limitScroll(float scrollX, float scrollY, float scale){
        ImageView prv = findViewById(R.id.preview);
        float dstWidth = prv.getWidth();
        float dstHeight = prv.getHeight();
        float newWidth  = dBmp_Width  * scale / pixScale;
        float newHeight = dBmp_Height * scale / pixScale;
        float dx = (newWidth  - dstWidth)  / 2.0f;
        float dy = (newHeight - dstHeight) / 2.0f;
        if( dx < 0.0f ) dx = 0.0f;
        if( dy < 0.0f ) dy = 0.0f;

        float newScrollX = 0.0f;
        float newScrollY = 0.0f;
        // 横スクロール制限
        dx += newScrollX;
        if( newWidth <= dstWidth ){
            dx = newScrollX = 0.0f;
        }else{
            if( scrollX < -dx ){
                scrollX = -dx;
            }
            if( scrollX > dx ){
                scrollX = dx;
            }
            newScrollX = scrollX;
        }

        // 縦スクロール制限
        dy += newScrollY;
        if( newHeight <= dstHeight ){
            dy = newScrollY = 0.0f;
        }else{
            if( scrollY < -dy ){
                scrollY = -dy;
            }
            if( scrollY > dy ){
                scrollY = dy;
            }
            newScrollY = scrollY;
        }

        return new PointF(newScrollX, newScrollY);
    }

    /**
     * Pans at the current scale with no animation. calcScales runs first so limitScroll works with
     * the current preview size.
     */
    private void setScroll(float newScrollX, float newScrollY) {
        calcScales();
        PointF pt = limitScroll(newScrollX, newScrollY, curScale);
        newScrollX = pt.x;
        newScrollY = pt.y;
        setZoomAndScroll(0, curScale, newScrollX, newScrollY);
    }

    //--------------------------------------------------
    //  ピンチイン、ピンチアウト
    //--------------------------------------------------
    private final static float maxZoom = 10.0f; // 最大ズーム率
    private float startZoom;        // 開始時の拡大率を保存
    private PointF prevCenter;      // 前の中央座標
    private PointF startCenter;     // 開始時の中央座標
    // タッチの状態
    private static final int TOUCH_NONE = 0;    // タッチ無し
    private static final int TOUCH_DRAG = 1;    // ドラッグ処理
    private static final int TOUCH_ZOOM = 2;    // ズーム処理
    /**
     * ACTION_DOWN always starts TOUCH_DRAG. A second finger switches to TOUCH_ZOOM only when far
     * enough away. Any finger lifting returns to TOUCH_NONE until the next ACTION_DOWN.
     */
    private int nTouchMode = TOUCH_NONE;
    private float dragStartX;
    private float dragStartY;
    private float dragStartX0;
    private float dragStartY0;
    /**
     * Finger distance when the pinch started. It is 0 until the first two-finger touch, and the
     * zoom branch does nothing while it is 0.
     */
    private float fPinchStartDistance = 0.0f;
    private static final float kPinchZoomMinDistance = 50.0f;     // 50ピクセル以上はなさないとピンチズームしない

    // ２点の距離を返す
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // ２点の中心座標
    private void getCenterPoint(MotionEvent event, PointF pt){
        pt.x = (event.getX(0) + event.getX(1)) * 0.5f;
        pt.y = (event.getY(0) + event.getY(1)) * 0.5f;
    }

    /**
     * Always returns true, so every touch reaching the activity is consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // アクション種別のみを取り出す
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch(action) {
            // ドラッグ
            case MotionEvent.ACTION_MOVE:
                if(nTouchMode == TOUCH_ZOOM) {  // ピンチイン、ピンチアウト
                    if( fPinchStartDistance > 0 ) {
                        // Zoom follows the ratio of finger spread: e.g. fingers going from 200 to
                        // 300 px apart at startZoom 1.5 give 2.25. The result is then clamped to
                        // maxZoom and to min(fitScale, pixScale).
                        float scale = getDistance(event) / fPinchStartDistance;
                        float newScale = startZoom * scale;
                        if( newScale > maxZoom ){
                            Logging.InfoLog(logName, "over maxZoom(" + maxZoom + ") : zoom=" + maxZoom);
                            newScale = maxZoom;
                        }
                        float minScale = Math.min(fitScale, pixScale);
                        if( newScale < minScale ){
                            Logging.InfoLog(logName, "under minZoom(" + minScale + ") : zoom=" + minScale);
                            newScale = minScale;
                        }

                        PointF ptCenter = new PointF();
                        getCenterPoint(event, ptCenter);
                        float newCenterX = ptCenter.x;
                        float newCenterY = ptCenter.y;

                        ImageView prv = findViewById(R.id.preview);
                        float centerX = prv.getWidth() / 2;
                        float centerY = prv.getHeight() / 2;

                        float dCenterX = newCenterX - centerX;
                        float dCenterY = newCenterY - centerY;
                        // Keeps the image point under the fingers' centre fixed. Combined with the
                        // lines below, this works out to (curScrollX + dCenterX) * newScale /
                        // curScale - dCenterX + moveX. E.g. scroll 0, centre 100 px right of the
                        // view middle, zoom from 1 to 2 and no finger movement give 200 - 100 =
                        // 100.
                        float newScrollX = (curScrollX + dCenterX) * pixScale / curScale;
                        float newScrollY = (curScrollY + dCenterY) * pixScale / curScale;

                        // 前回からの中心座標の移動量
                        float moveX = newCenterX - prevCenter.x;
                        float moveY = newCenterY - prevCenter.y;
                        prevCenter.x = newCenterX;
                        prevCenter.y = newCenterY;

                        // ピンチの中心を保ったままスケーリングし、中心の移動分スクロール
                        newScrollX = newScrollX * newScale / pixScale - dCenterX + moveX;
                        newScrollY = newScrollY * newScale / pixScale - dCenterY + moveY;

                        PointF pt = limitScroll(newScrollX, newScrollY, newScale);
                        newScrollX = pt.x;
                        newScrollY = pt.y;

                        // A 5 ms animation, so each move event is applied almost at once.
                        setZoomAndScroll(5, newScale, newScrollX, newScrollY);
                    }
                }
                // Moves by the finger travel since the previous event, then resets the start
                // point, so each delta is incremental. setScroll clamps the result.
                if(nTouchMode == TOUCH_DRAG){   // ドラッグ
                    float x = event.getX(0);
                    float y = event.getY(0);
                    float dx = x - dragStartX;
                    float dy = y - dragStartY;
                    float newScrollX = dx + curScrollX;
                    float newScrollY = dy + curScrollY;
                    setScroll(newScrollX, newScrollY);
                    dragStartX = x;
                    dragStartY = y;
                }
                break;

            // タッチアップ
            case MotionEvent.ACTION_UP:
            // Lifting any finger, even one of two, ends the gesture. The remaining finger does not
            // resume dragging until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                nTouchMode = TOUCH_NONE;
                break;

            // 複数本目の指を追加
            case MotionEvent.ACTION_POINTER_DOWN:   // 複数の指をタッチ。ピンチイン・ピンチアウトとみなす
                // If the fingers start 50 px apart or less, the mode stays TOUCH_DRAG from
                // ACTION_DOWN and the gesture keeps panning.
                if (event.getPointerCount() >= 2 ) {
                    fPinchStartDistance = getDistance(event);

                    // 中心座標
                    startCenter = new PointF();
                    getCenterPoint(event, startCenter);
                    prevCenter = new PointF();
                    prevCenter.x = startCenter.x;
                    prevCenter.y = startCenter.y;

                    if( fPinchStartDistance > kPinchZoomMinDistance ) { // 距離がそれなりに離れていればピンチズーム
                        nTouchMode = TOUCH_ZOOM;
                        startZoom = curScale; // 現在のズーム率
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN: // 最初の指をタッチ
                // A new touch closes every open popup level before dragging starts.
                dismissSubmenu(0);
                nTouchMode = TOUCH_DRAG;
                dragStartX = event.getX(0);
                dragStartY = event.getY(0);
                dragStartX0 = dragStartX;
                dragStartY0 = dragStartY;
                break;
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Back is consumed on key-down and repeats. On key-up it opens the exit confirmation
        // unless trimming is active. The event never reaches super.dispatchKeyEvent, so back does
        // not close the activity by itself and is ignored while trimView is open.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if( action != KeyEvent.ACTION_UP ){
                return true;
            }
            if( trimView == null ) {
                onReturnToShoot(null);
            }
            return false;
        } else {
            // 他のキー操作
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The isClickable guard used by the handlers applies only to button taps; calls with a null
     * view, such as the one from dispatchKeyEvent, skip it. Yes refreshes the icon, stores the
     * colour parameters and finishes; No does nothing.
     */
    public void onReturnToShoot(View view){ if( view != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onReturnToShoot()");
        ModalDialog.show(this,
                getString(R.string.query_exit_editor_title),
                getString(R.string.query_exit_editor_msg),
                new ArrayList<Map<String, Object>>(){{
                    add(new HashMap<String, Object>() {{
                        put("name", getString(R.string.yes));
                        put("action", new Runnable() {
                            @Override
                            public void run() {
                                // アイコンを更新
                                editSrc.updateIcon(null);
                                editSrc.saveColorParams();
                                finishEditor();
                            }
                        });
                    }});
                    add(new HashMap<String, Object>() {{
                        put("name", getString(R.string.no));
                        put("action", new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }});
                }}, null);
    }
    /**
     * Stops ads and the timer before finish, so no new tick is scheduled while the activity
     * closes. onDestroy cancels the timer again, which Timer allows.
     */
    private void finishEditor(){
        Logging.InfoLog(logName, "[EditorAct] finishEditor()");
        stopAds();
        mainTimer.cancel();
        finish();
    }

    //---------------------------------
    // trimming
    public void onTrim(View view){ if( view != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onTrim()");

        // Only one trimming overlay at a time; a second request is logged and ignored.
        if( trimView != null ){
            Logging.ErrorLog(logName, "Trimming view is working already.");
            return;
        }
        dismissSubmenu(0);

        // トリミング用のビューをつくる
        final ViewGroup viewGroup = findViewById(R.id.appEditArea);
        // The overlay gets the full-size bitmap, the aspect of the current trim size (e.g.
        // 3000x2000 gives 1.5) and the current image matrix. trimView stays set until
        // onFinishTrimming.
        trimView = new TrimmingUIView(this, viewGroup, editSrc.getFullBitmap(-1));
        Size size = editSrc.getTrimSize();
        trimView.aspectWpH = (float)size.getWidth() / (float)size.getHeight();
        trimView.imgMtx = editSrc.getImageMatrix();
        trimView.start(this);
    }
    /**
     * When finished is true, it applies the edited matrix and recomputes the trim size as the
     * largest area of the raw image with the chosen aspect. It then saves the trimming parameters
     * and redraws. When false, the edit is discarded. Either way the overlay is removed and
     * trimView cleared, so trimming and the back key work again.
     */
    public void onFinishTrimming(boolean finished){
        Logging.InfoLog(logName, "[EditorAct] onFinishTrimming()");
        if( trimView != null ){
            // 有効な場合
            if( finished ){
                // 変換完了
                editSrc.setImageMatrix(trimView.imgMtx);
                float aspectWpH = trimView.aspectWpH;
                Size rawSize = editSrc.getRawSize();
                Size trimSize =TrimmingUIView.getMaxTrimmingSize(rawSize.getWidth(), rawSize.getHeight(), aspectWpH);
                editSrc.setTrimSize(trimSize);
                editSrc.saveTrimmingParams();
                updateCanvas();
            }

            // view削除
            trimView.end();
            trimView = null;
        }
    }

    //----------------------------------------------
    // Sub Menu Controller

    private static final int kMenuDepth = 2;
    private static final boolean bAnimMenu = true;
    private static final int kAnimMenuDuration = 200;
    /**
     * Index 0 holds the top-level popup and index 1 its sub-panel. curSubmenu holds what is shown,
     * closedSubmenu what is still fading out, and closingCount how many fade-outs are pending.
     */
    private View[] curSubmenu  = new View[kMenuDepth];
    private View[] closedSubmenu  = new View[kMenuDepth];
    private int closingCount = 0;

    // メニューを表示する（階層を指定する）
    //  ０：最上位
    private boolean showSubmenu(int level, View view){
        if( level < 0 || level >= kMenuDepth ) {
            return false;
        }

        // さらに同じものがアクティブになっていればなにもしない
        // 異なるレベルには同じ要素がありうる（なぜなら異なる階層の要素だから）
        if( view != null ){
            boolean done = false;
            for(int i=0; i<kMenuDepth; ++i){
                View v = curSubmenu[i];
                if( view == v ){
                    // 既に表示最中だったらなにもしない
                    done = true;
                    break;
                }
            }
            if( done ){
                return true;
            }
        }

        dismissSubmenu(level);

        if( view != null ) {
            curSubmenu[level] = view;
            final int dur = kAnimMenuDuration;
            view.setAnimation(null);
            curSubmenu[level].setVisibility(View.VISIBLE);
            AnimationSet animSet = new AnimationSet(false);
            // Alpha
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(dur);
            anim.setFillAfter(true);
            animSet.addAnimation(anim);
            animSet.setFillAfter(true);
            curSubmenu[level].startAnimation(animSet);
        }
        return false;
    }
    // メニューを閉じる（選択レベルより下位が閉じられる）
    private void dismissSubmenu(int level){
        for(int i=level; i<kMenuDepth; ++i) {
            View v = curSubmenu[i];
            if (v != null) {
                // 隠す
                if (closedSubmenu[i] == null) {
                    final int dur = kAnimMenuDuration;
                    AnimationSet animSet = new AnimationSet(false);
                    // Alpha
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(dur);
                    anim.setFillAfter(true);
                    animSet.addAnimation(anim);
                    animSet.setFillAfter(true);

                    // 隠す予定ビューに設定
                    closedSubmenu[i] = curSubmenu[i];
                    ++closingCount;
                    // アニメーションの終了後にメニューを隠すコールバック
                    animSet.setAnimationListener(new AnimationListenerUtil() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    --closingCount;
                                    if( closingCount <= 0 ){
                                        closingCount = 0;
                                        for(int j = 0; j<kMenuDepth; ++j) {
                                            if (closedSubmenu[j] != null) {
                                                closedSubmenu[j].setAnimation(null);
                                                closedSubmenu[j].setVisibility(View.INVISIBLE);
                                                closedSubmenu[j] = null;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
                    curSubmenu[i].startAnimation(animSet);
                } else {
                    // アニメーション中断
                    v.setAnimation(null);
                    curSubmenu[i].setVisibility(View.INVISIBLE);
                    for(int j = 0; j<kMenuDepth; ++j) {
                        if (curSubmenu[i] == closedSubmenu[j]) {
                            closedSubmenu[j] = null;
                            --closingCount;
                        }
                    }
                }
                curSubmenu[i] = null;
            }
        }
    }

    //----------------------------------------------
    // Color menu
    // 色調整パラメータの系列は、パラメータクラス(NgtShtData)の定義に影響される（依存する）
    // しかしグラフィカル上のチェックは行わない。
    private static final String kPrmFmt = "%.2f";
    /**
     * Each slider maps progress p to p / weight + min, with maximum progress (max - min) * weight.
     * For -1..1 that is 0..20000, so progress 10000 is 0.0 and each step is 0.0001.
     */
    static final float edColorBalanceSlider_min = -1.0f;
    static final float edColorBalanceSlider_max = 1.0f;
    static final float edColorBalanceSlider_weight = 10000.0f;
    static final float edCurvesOpaqueSlider_min = 0.0f;
    static final float edCurvesOpaqueSlider_max = 1.0f;
    static final float edCurvesOpaqueSlider_weight = 10000.0f;
    static final float edVignettingSlider_min = 0.0f;
    static final float edVignettingSlider_max = 1.0f;
    static final float edVignettingSlider_weight = 10000.0f;
    static final float edBrightSlider_min = -1.0f;
    static final float edBrightSlider_max = 1.0f;
    static final float edBrightSlider_weight = 10000.0f;
    static final float edRangeSlider_min = 0.0f;
    static final float edRangeSlider_max = 1.0f;
    static final float edRangeSlider_weight = 10000.0f;
    static final float edMediumSlider_min = 0.0f;
    static final float edMediumSlider_max = 1.0f;
    static final float edMediumSlider_weight = 10000.0f;
    static final float edContrastSlider_min = -1.0f;
    static final float edContrastSlider_max = 1.0f;
    static final float edContrastSlider_weight = 10000.0f;
    static final float edVibranceSlider_min = -1.0f;
    static final float edVibranceSlider_max = 1.0f;
    static final float edVibranceSlider_weight = 10000.0f;
    /**
     * Opens the colour popup at level 0, draws its balloon toward the colour button, and opens the
     * brightness panel by default. The chain runs only when the popup was not already open.
     */
    public void onColor(View v) { if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onColor()");
        final View menu =  findViewById(R.id.edColorMenu);
        if( showSubmenu(0, menu) ){
            return;
        }

        // 吹き出しを描く
        final ImageView menuBase = findViewById(R.id.edColorMenuBase);
        final View baseBtn = findViewById(R.id.edtBtnColor);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, menuBase, baseBtn);

        onColorBright(v);
    }
    public void onColorBright(View v) { if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        View menu =  findViewById(R.id.edColorBright);
        if( showSubmenu(1, menu) ){
            return;
        }

        Logging.InfoLog(logName, "[EditorAct] onColorBright()");

        final SeekBar sbar = findViewById(R.id.edBrightSlider);
        final TextView tval = findViewById(R.id.edBrightValue);
        if( edBrightSlider_setup ) {
            edBrightSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                // Fixed once per activity: for -1..1 the maximum is 20000.
                sbar.setMax((int) ((edBrightSlider_max - edBrightSlider_min) * edBrightSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (sbar.getProgress()) / edBrightSlider_weight + edBrightSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    // Only releasing the slider writes kBrightness and sets requestEditColors.
                    // Moving it just updates the label, so one drag causes one rebuild.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (sbar.getProgress()) / edBrightSlider_weight + edBrightSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kBrightness, fval);
                        requestEditColors = true;
                    }
                });
            }
        }
        // 既存の値の反映
        float fval = editSrc.getColorParam(NgtShtData.ColorParamId.kBrightness);
        // Stored value to progress, rounded: 0.25 gives 1.25 * 10000 + 0.5, i.e. 12500.
        // setProgress also fires onProgressChanged, which writes the same label text.
        int prog = (int) ((fval - edBrightSlider_min) * edBrightSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, kPrmFmt, fval));

        final SeekBar rangeSlider = findViewById(R.id.edRangeSlider);
        final TextView rangeValue = findViewById(R.id.edRangeValue);
        if( edRangeSlider_setup ) {
            edRangeSlider_setup = false; // スライダーの設定は一度だけ行う
            if( rangeSlider != null ) {
                // Range and medium run 0..1, so their progress runs 0..10000; e.g. progress 3000
                // shows 0.30.
                rangeSlider.setMax((int) ((edRangeSlider_max - edRangeSlider_min) * edRangeSlider_weight + 0.5f));
                rangeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (rangeSlider.getProgress()) / edRangeSlider_weight + edRangeSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        rangeValue.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (rangeSlider.getProgress()) / edRangeSlider_weight + edRangeSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        rangeValue.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kRange, fval);
                        requestEditColors = true;
                    }
                });
            }
        }
        // 既存の値の反映
        fval = editSrc.getColorParam(NgtShtData.ColorParamId.kRange);
        prog = (int) ((fval - edRangeSlider_min) * edRangeSlider_weight + 0.5f);
        rangeSlider.setProgress(prog);
        rangeValue.setText(String.format(Locale.US, kPrmFmt, fval));

        final SeekBar msbar = findViewById(R.id.edMediumSlider);
        final TextView mtval = findViewById(R.id.edMediumValue);
        if( edMediumSlider_setup ) {
            edMediumSlider_setup = false; // スライダーの設定は一度だけ行う
            if( msbar != null ) {
                msbar.setMax((int) ((edMediumSlider_max - edMediumSlider_min) * edMediumSlider_weight + 0.5f));
                msbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (msbar.getProgress()) / edMediumSlider_weight + edMediumSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        mtval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (msbar.getProgress()) / edMediumSlider_weight + edMediumSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        mtval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kMedium, fval);
                        requestEditColors = true;
                    }
                });
            }
        }
        // 既存の値の反映
        fval = editSrc.getColorParam(NgtShtData.ColorParamId.kMedium);
        prog = (int) ((fval - edMediumSlider_min) * edMediumSlider_weight + 0.5f);
        msbar.setProgress(prog);
        mtval.setText(String.format(Locale.US, kPrmFmt, fval));

        // A null view makes onAutoLevel set the toggle from the stored parameter without writing
        // it back.
        onAutoLevel(null);
    }
    /**
     * Brightness panel sizes are taken on the first onAutoLevel call that sees a laid-out panel.
     * While its height still reads 0, the capture is tried again on the next call.
     */
    private int brightDefaultHeight = 0;
    private int brightMinHeight = 0;
    private int brightDefaultWidth = 0;
    /**
     * When auto level is on, the manual parameter block collapses to 0 height and the panel
     * shrinks to brightMinHeight. Off restores WRAP_CONTENT and the first measured size. The
     * balloon is redrawn at the new size. Only a real toggle tap writes kAutoLevel and requests a
     * colour rebuild.
     */
    public void onAutoLevel(View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onAutoLevel()");

        // 自動レベル調整
        final ToggleButton autoLevel = findViewById(R.id.edAutoLevel);
        View autoLevelParams = findViewById(R.id.edAutoLevelParams);
        ViewGroup.LayoutParams ll = autoLevelParams.getLayoutParams();

        float lv;
        if( v == null ) {  // onColorBright()からのコール
            lv = editSrc.getColorParam(NgtShtData.ColorParamId.kAutoLevel);
            autoLevel.setChecked((lv != 0.0f) ? true : false);
        } else {
            lv = autoLevel.isChecked() ? 1.0f : 0.0f;
        }

        //明るさ項目のサイズを調整
        View brightView = findViewById(R.id.edColorBright);
        ViewGroup.LayoutParams brightLl = brightView.getLayoutParams();
        if( brightDefaultHeight <= 0 ) { // 初回処理
            brightDefaultHeight = brightView.getHeight();
            brightDefaultWidth  = brightView.getWidth();
            brightMinHeight = brightView.getHeight() - autoLevelParams.getHeight();
        }
        if( lv != 0.0f ){
            ll.height = 0;
            brightLl.height = brightMinHeight;
            brightLl.width = brightDefaultWidth;
        }else{
            ll.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            brightLl.height = brightDefaultHeight;
            brightLl.width = brightDefaultWidth;
        }
        autoLevelParams.setLayoutParams(ll);
        brightView.setLayoutParams(brightLl);

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorBrightBase);
        final View baseBtn = findViewById(R.id.edtBtnBright);
        DrawMenuBalloon.DrawBalloonWithWH(this, (ViewGroup)brightView, base, baseBtn, brightLl.width, brightLl.height);

        if( v != null ) {  // 本呼び出し時のみ設定
            // 明るさ調整を要求
            editSrc.setColorParam(NgtShtData.ColorParamId.kAutoLevel, lv);
            requestEditColors = true;
        }
    }
    /**
     * Same pattern as brightness for kContrast (-1..1): listeners are installed on the first open,
     * and releasing the slider requests a colour rebuild.
     */
    public void onColorContrast(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edColorContrast);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onCOlorContrast()");

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorContrastBase);
        final View baseBtn = findViewById(R.id.edtBtnContrast);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, base, baseBtn);

        final SeekBar sbar = findViewById(R.id.edContrastSlider);
        final TextView tval = findViewById(R.id.edContrastValue);
        if( edContrastSlider_setup ) {
            edContrastSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                sbar.setMax((int) ((edContrastSlider_max - edContrastSlider_min) * edContrastSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (sbar.getProgress()) / edContrastSlider_weight + edContrastSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (sbar.getProgress()) / edContrastSlider_weight + edContrastSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kContrast, fval);
                        requestEditColors = true;
                    }
                });
            }
        }
        // 既存の値の反映
        float fval = editSrc.getColorParam(NgtShtData.ColorParamId.kContrast);
        int prog = (int) ((fval - edContrastSlider_min) * edContrastSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, kPrmFmt, fval));
    }
    /**
     * Same pattern for kVibrance (-1..1); the slider position is refreshed from the stored value
     * on each open.
     */
    public void onColorVibrance(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edColorVibrance);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onColorVibrance()");

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorVibranceBase);
        final View baseBtn = findViewById(R.id.edtBtnVibrance);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, base, baseBtn);

        final SeekBar sbar = findViewById(R.id.edVibranceSlider);
        final TextView tval = findViewById(R.id.edVibranceValue);
        if( edVibranceSlider_setup ) {
            edVibranceSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                sbar.setMax((int) ((edVibranceSlider_max - edVibranceSlider_min) * edVibranceSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (sbar.getProgress()) / edVibranceSlider_weight + edVibranceSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (sbar.getProgress()) / edVibranceSlider_weight + edVibranceSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kVibrance, fval);
                        requestEditColors = true;
                    }
                });
            }
        }
        // 既存の値の反映
        float fval = editSrc.getColorParam(NgtShtData.ColorParamId.kVibrance);
        int prog = (int) ((fval - edVibranceSlider_min) * edVibranceSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, kPrmFmt, fval));
    }
    /**
     * Three sliders, for R, G and B, share one setup flag that is cleared only after the loop, so
     * all three get listeners on the first open. Each listener captures its own prmIdx.
     */
    public void onColorBalance(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edColorBalance);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onColorBalance()");

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorBalanceBase);
        final View baseBtn = findViewById(R.id.edtBtnBalance);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, base, baseBtn);

        final int[][] btn_ids = {
                { R.id.edBalanceRSlider, R.id.edBalanceRValue },
                { R.id.edBalanceGSlider, R.id.edBalanceGValue },
                { R.id.edBalanceBSlider, R.id.edBalanceBValue }
        };
        final NgtShtData.ColorParamId[] prmIds = {
                NgtShtData.ColorParamId.kColorBalanceR,
                NgtShtData.ColorParamId.kColorBalanceG,
                NgtShtData.ColorParamId.kColorBalanceB
        };
        for( int i=0; i<btn_ids.length; ++i ) {
            final SeekBar sbar = findViewById(btn_ids[i][0]);
            final TextView tval = findViewById(btn_ids[i][1]);
            final NgtShtData.ColorParamId prmIdx = prmIds[i];
            if( edColorBalanceSlider_setup ) { // スライダーの設定は一度だけ行う
                if( sbar != null ) {
                    sbar.setMax((int) ((edColorBalanceSlider_max - edColorBalanceSlider_min) * edColorBalanceSlider_weight + 0.5f));
                    sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                            float fval = (float) (sbar.getProgress()) / edColorBalanceSlider_weight + edColorBalanceSlider_min;
                            String prmVal = String.format(Locale.US, kPrmFmt, fval);
                            tval.setText(prmVal);
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            float fval = (float) (sbar.getProgress()) / edColorBalanceSlider_weight + edColorBalanceSlider_min;
                            String prmVal = String.format(Locale.US, kPrmFmt, fval);
                            tval.setText(prmVal);

                            // 編集ソースの生成を要求
                            editSrc.setColorParam(prmIdx, fval);
                            requestEditColors = true;
                        }
                    });
                }
            }
            // 既存の値の反映
            float fval = editSrc.getColorParam(prmIdx);
            int prog = (int) ((fval - edColorBalanceSlider_min) * edColorBalanceSlider_weight + 0.5f);
            sbar.setProgress(prog);
            tval.setText(String.format(Locale.US, kPrmFmt, fval));
        }
        edColorBalanceSlider_setup = false;
    }
    /**
     * Per-activity flags: each slider or spinner gets its range and listener only on its first
     * open. Later opens only refresh positions from editSrc.
     */
    boolean edBrightSlider_setup = true;
    boolean edRangeSlider_setup = true;
    boolean edMediumSlider_setup = true;
    boolean edContrastSlider_setup = true;
    boolean edVibranceSlider_setup = true;
    boolean edColorBalanceSlider_setup = true;
    boolean edCurvesOpaqueSlider_setup = true;
    /**
     * Opens the curves panel: an opacity slider (0..1) and a spinner whose position is stored as
     * kToneCurvesType.
     */
    public void onColorCurves(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edColorCurves);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onColorCurves()");

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorCurvesBase);
        final View baseBtn = findViewById(R.id.edtBtnCurves);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, base, baseBtn);

        final SeekBar sbar  = findViewById(R.id.edCurvesOpaqueSlider);
        final TextView tval = findViewById(R.id.edCurvesOpaqueValue);
        final Spinner spnCurves = findViewById(R.id.edCurvesSel);
        if( edCurvesOpaqueSlider_setup ) {
            edCurvesOpaqueSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                sbar.setMax((int) ((edCurvesOpaqueSlider_max - edCurvesOpaqueSlider_min) * edCurvesOpaqueSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (sbar.getProgress()) / edCurvesOpaqueSlider_weight + edCurvesOpaqueSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (sbar.getProgress()) / edCurvesOpaqueSlider_weight + edCurvesOpaqueSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setColorParam(NgtShtData.ColorParamId.kToneCurvesAlpha, fval);
                        requestEditColors = true;
                    }
                });
            }

            if( spnCurves != null ) {
                // 仮置き場
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_item);
                // ドロップダウンリスト選択時
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // リストの作成
                final List<String> array = Arrays.asList("Flat", "Vintage1", "Vintage2", "Vintage3", "Vivid", "Color Neg", "Toy Color", "XPro LOMO", "Twilight", "Green", "Poraloid");
                // 選択項目の追加
                for (String s : array) {
                    adapter.add(s);
                }
                spnCurves.setAdapter(adapter);

                // 既存の値の反映
                int prog = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) + 0.5f);
                spnCurves.setSelection(prog);

                // 選択時のアクション
                spnCurves.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            // アイテムが選択された時
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                Spinner spinner = (Spinner) parent;
                                // 選択されたアイテムを取得
                                long toneCurvesType = spinner.getSelectedItemId();
                                String curvesStr = (String) spinner.getSelectedItem();

                                Logging.InfoLog(logName, "Selected ToneCurves[" + toneCurvesType + "] = " + curvesStr);

                                // Comparing with the stored type stops the selection made by
                                // setSelection, or reselecting the same entry, from triggering a
                                // rebuild.
                                if( (int)(editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) + 0.5f) != toneCurvesType  ) {
                                    // 編集ソースの生成を要求
                                    editSrc.setColorParam(NgtShtData.ColorParamId.kToneCurvesType, (float) toneCurvesType);
                                    requestEditColors = true;
                                }
                            }

                            //　アイテムが選択されなかった
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
            }
        }
        // 既存の値の反映
        float fval = editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesAlpha);
        int prog = (int) ((fval - edCurvesOpaqueSlider_min) * edCurvesOpaqueSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, kPrmFmt, fval));
        // Reapplied on every open, because the spinner setup above runs only once.
        if( spnCurves != null ) {
            int idx = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kToneCurvesType) + 0.5f);
            spnCurves.setSelection(idx);
        }
    }

    // 色調整：ビネットの親子関係
    boolean edVignettingSlider_setup = true;
    /**
     * Values of kVignettingType; getVignetting treats any value other than White as Black.
     */
    public static final int kVigType_Black = 0;
    public static final int kVigType_White = 1;
    public static final int   kVigType_Num = 2;
    /**
     * The vignette is an overlay image. So its level slider, on/off switch and colour toggle
     * redraw through updateCanvas directly instead of requesting a colour rebuild.
     */
    public void onColorVignetting(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edColorVignetting);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onColorVIgnetting()");

        // 吹き出しを描く
        final ImageView base = findViewById(R.id.edColorVignettingBase);
        final View baseBtn = findViewById(R.id.edtBtnVignetting);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, base, baseBtn);

        final SeekBar sbar = findViewById(R.id.edVignettingSlider);
        final TextView tval = findViewById(R.id.edVignettingValue);
        if( edVignettingSlider_setup ) {
            edVignettingSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                sbar.setMax((int) ((edVignettingSlider_max - edVignettingSlider_min) * edVignettingSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        float fval = (float) (sbar.getProgress()) / edVignettingSlider_weight + edVignettingSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float fval = (float) (sbar.getProgress()) / edVignettingSlider_weight + edVignettingSlider_min;
                        String prmVal = String.format(Locale.US, kPrmFmt, fval);
                        tval.setText(prmVal);

                        // ビネットのレベルを設定して再描画
                        editSrc.setColorParam(NgtShtData.ColorParamId.kVignettingLevel, fval);
                        updateCanvas();
                    }
                });
            }
        }
        // 既存の値の反映
        float fval = editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel);
        int prog = (int) ((fval - edVignettingSlider_min) * edVignettingSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, kPrmFmt, fval));

        // Null views only set the toggles from the stored parameters.
        onVignettingSwitch(null);
        onVignettingColor(null);
    }
    public void onVignettingSwitch(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onVignettingSwitch()");

        final ToggleButton sw = findViewById(R.id.edVignettingSwitch);
        if( v == null ){
            //最初のＣｈｅｃｋｅｄを設定する場合のみ
            sw.setChecked(editSrc.getColorParam(NgtShtData.ColorParamId.kVignetting) != 0.0f ? true : false);
        }else {
            // 色調整パラメータに値をセット
            float fval = sw.isChecked() ? 1.0f : 0.0f;
            editSrc.setColorParam(NgtShtData.ColorParamId.kVignetting, fval);

            // イメージの更新
            updateCanvas();
        }
    }
    public void onVignettingColor(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onVignettingColor()");

        final ToggleButton sw = findViewById(R.id.edVignettingColor);
        if( v == null ){
            //最初のＣｈｅｃｋｅｄを設定する場合のみ
            sw.setChecked(editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingType) != 0.0f);
        }else {
            // 色調整パラメータに値をセット
            float fval = sw.isChecked() ? 1.0f : 0.0f;
            editSrc.setColorParam(NgtShtData.ColorParamId.kVignettingType, fval);

            // イメージの更新
            updateCanvas();
        }
    }

    //----------------------------------------------
    // PRESET
    NgtShtPreset thePreset = new NgtShtPreset();
    /**
     * Thumbnail size in dp, converted to pixels both for the generated images and for the item
     * layouts.
     */
    private final int kPresetImageWidth = 100;
    private final int kPresetImageHeight = 100;
    /**
     * Builds the thumbnail strip only on the first open per activity. It makes one small source
     * image, renders every preset from it, then releases it. Any failed thumbnail, by false or out
     * of memory, sets stopped; one toast follows the loop, and the other presets are still tried.
     */
    public void onPreset(final View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edPresetMenu);
        if( showSubmenu(0, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onPreset()");

        // 吹き出しを描く
        final ImageView menuBase = findViewById(R.id.edPresetMenuBase);
        final View editBtn = findViewById(R.id.edtBtnPreset);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, menuBase, editBtn);

        // プリセット画像を作っていなければ作る
        if( preset_setup ){
            preset_setup = false;

            // プリセットの全サムネイル画像を生成
            final int presetWidth = ScreenUtil.dp2pixel(this, kPresetImageWidth);
            final int presetHeight = ScreenUtil.dp2pixel(this, kPresetImageHeight);
            long srcGenImage = editSrc.createGenImage(presetWidth, presetHeight);

            boolean stopped = false;
            int numOfPresets = thePreset.getPresetCount();
            for(int i=0; i<numOfPresets; ++i) {
                try {
                    if( ! addPreset(i, srcGenImage, presetWidth, presetHeight) ){
                        stopped = true;
                    }
                }catch(OutOfMemoryError e){
                    Logging.ErrorLog(logName, "out of memory : addPreset [" + i + "]");
                    stopped = true;
                }
            }
            if( stopped ){
                Toast.makeText(this, getString(R.string.outofmemory_preset), Toast.LENGTH_LONG).show();
            }
            // 0 is treated as "no image was created" and is not released.
            if( srcGenImage != 0L ) {
                editSrc.releaseGenImage(srcGenImage);
            }
        }
    }
    /**
     * Adds one tappable item: a RelativeLayout 100 dp wide and 120 dp tall (image plus a 20 dp
     * label), with a 10 dp left margin after the first. It is tagged with the preset index as a
     * string for onSelectPreset. Returns true only if the thumbnail rendered; if only the
     * thumbnail runs out of memory, the item keeps its label without an image.
     */
    private boolean addPreset(int presetIdx, long srcGenImage, int width, int height){
        boolean succeeded = false;
        final LinearLayout presetBase = findViewById(R.id.presetBase);
        if( presetBase == null ){
            return false;
        }
        Logging.InfoLog(logName, "preset count = " + presetBase.getChildCount());

        try {
            LinearLayout.LayoutParams ll;
            RelativeLayout.LayoutParams rl;
            RelativeLayout pbase = new RelativeLayout(this);
            ll = new LinearLayout.LayoutParams(
                    ScreenUtil.dp2pixel(this, kPresetImageWidth),
                    ScreenUtil.dp2pixel(this, kPresetImageWidth + 20)
            );
            if (presetIdx > 0) {
                ll.leftMargin = ScreenUtil.dp2pixel(this, 10);
            }

            pbase.setClickable(true);
            pbase.setTag(String.valueOf(presetIdx));

            pbase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectPreset(v);
                }
            });

            pbase.setLayoutParams(ll);
            presetBase.addView(pbase);

            boolean imageDone = false;
            try {
                ImageView simg = new ImageView(this);
                rl = new RelativeLayout.LayoutParams(
                        ScreenUtil.dp2pixel(this, kPresetImageWidth),
                        ScreenUtil.dp2pixel(this, kPresetImageWidth)
                );
                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                simg.setLayoutParams(rl);
                pbase.addView(simg);

                // Temporary color parameters, deleted right after the thumbnail is rendered. The
                // bitmap comes first, so running out of memory leaves none to delete.
                Bitmap result = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888);
                long tmpColorParams = editSrc.createColorParams();
                thePreset.setColorParams(tmpColorParams, presetIdx);
                // 一時CPで編集処理
                editSrc.editColorsGenImage(srcGenImage, tmpColorParams, result);
                editSrc.deleteColorParams(tmpColorParams);
                simg.setImageBitmap(result);
                imageDone = true;
            } catch (OutOfMemoryError e) {
                // サムネイル無しで続行
            }

            FontFitTextView txt = new FontFitTextView(this);
            rl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ScreenUtil.dp2pixel(this, 20)
            );
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            txt.setTextColor(0xff0080f0);
            txt.setLayoutParams(rl);
            pbase.addView(txt);
            txt.setText(thePreset.getName(presetIdx));
            succeeded = imageDone;
        }catch(OutOfMemoryError e){
            // メモリ不足時は失敗として返す
        }

        return succeeded;
    }
    /**
     * Reads the index back from the tag string written by addPreset and writes that preset into
     * the live colour parameters. The rebuild is left to the next timer tick.
     */
    public void onSelectPreset(View v) {
        if( v == null ){
            return;
        }
        int tag = Integer.parseInt(v.getTag().toString());
        Logging.InfoLog(logName, "[EditorAct] onSelectPreset()");
        thePreset.setColorParams(editSrc.colorParams, tag);
        requestEditColors = true;

        thePreset.getName(tag);
    }
    private boolean preset_setup = true;

    //----------------------------------------------
    // EXPORT
    //
    public void onExport(View v) { if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edExportMenu);
        if( showSubmenu(0, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onExport()");

        // 吹き出しを描く
        final ImageView menuBase = findViewById(R.id.edExportMenuBase);
        final View editBtn = findViewById(R.id.edtBtnExport);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, menuBase, editBtn);
    }

    // send mail
    public void onExMail(View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onExMail()");
        // Ads are stopped before handing off to another app; onResume starts them again for unpaid
        // users. The runnable reads exporter.sendBmp when formalBitmap calls it back.
        stopAds();
        dismissSubmenu(0);

        // 出力
        exportImage(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.mailTitle);
                exporter.shareMenu(exporter.sendBmp, ExportUtils.SendType.Mail, title);
            }
        });
    }
    // share SNS
    public void onExShare(View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onExShare()");
        stopAds();
        dismissSubmenu(0);

        // 出力
        exportImage(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.shareTitle);
                exporter.shareMenu(exporter.sendBmp, ExportUtils.SendType.Sns, title);
            }
        });
    }
    // open Other app
    public void onExApp(View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onExApp()");
        stopAds();
        dismissSubmenu(0);

        // 出力
        exportImage(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.exAppTitle);
                exporter.shareMenu(exporter.sendBmp, ExportUtils.SendType.Application, title);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 to 3 are passed to the exporter together with the edit source; every
        // code also goes to the base class.
        if( requestCode == 1 || requestCode == 2 || requestCode == 3 ) {
            exporter.onActivityResult(editSrc, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // 画像のファイル出力
    public void onExSave(View v){ if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        Logging.InfoLog(logName, "[EditorAct] onExSave()");
        dismissSubmenu(0);

        // Until raw data is saved, the user chooses between a gallery image and a raw save. Raw
        // saving needs the paid state and is only requested here through requestSaveRaw; the next
        // timer tick runs it on a worker thread. Once raw is saved, the gallery save runs
        // directly.
        if( ! editSrc.isSavedRaw(mAct) ){
            ModalDialog.show(this,
                    getString(R.string.saveTitle),
                    getString(R.string.saveMsg),
                    new ArrayList<Map<String, Object>>(){{
                        add(new HashMap<String, Object>() {{
                            put("name", getString(R.string.save_gallery));
                            put("action", new Runnable() {
                                @Override
                                public void run() {
                                    // 出力
                                    exportImage(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The source is marked saved only when saveToAlbum
                                            // reports success.
                                            if (exporter.saveToAlbum(exporter.sendBmp, editSrc.shootingInfo)) {
                                                editSrc.setSaved(true);
                                            }
                                        }
                                    });
                                }
                            });
                        }});
                        add(new HashMap<String, Object>() {{
                            put("name", getString(R.string.save_raw));
                            put("action", new Runnable() {
                                @Override
                                public void run() {
                                    // RAW画像を保存
                                    if( settings.paid ){
                                        requestSaveRaw = true;
                                    }else {
                                        // ステルス課金対応
                                        String t = getString(R.string.constraint_disableRaw_title);
                                        String m = getString(R.string.constraint_disableRaw_msg_shooting);
                                        ArrayList<Map<String, Object>> menu = new ArrayList<Map<String, Object>>() {{
                                            add(new HashMap<String, Object>() {{
                                                put("name", mAct.getString(R.string.constraint_disableRaw_buy));
                                                put("action", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        purchaseAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if( settings.paid ){
                                                                    Logging.InfoLog(logName, "[purchase] succeeded to purchase");
                                                                    requestSaveRaw = true;
                                                                }else{
                                                                    Logging.InfoLog(logName, "[purchase] failed to purchase");
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }});
                                            add(new HashMap<String, Object>() {{
                                                put("name", mAct.getString(R.string.constraint_disableRaw_cancel));
                                                put("action", new Runnable() {
                                                    @Override
                                                    public void run() {}
                                                });
                                            }});
                                        }};
                                        ModalDialog.show(mAct, t, m, menu, null);
                                    }
                                }
                            });
                        }});
                    }}, null);
        }else {
            exportImage(new Runnable() {
                @Override
                public void run() {
                    if (exporter.saveToAlbum(exporter.sendBmp, editSrc.shootingInfo)) {
                        editSrc.setSaved(true);
                    }
                }
            });
        }
    }
    /**
     * Gets a full-size bitmap and blends the vignette into it with alpha level * 255, rounded:
     * e.g. 0.5 gives 128. It then hands the bitmap, shooting mode and callback to formalBitmap.
     * Canvas needs a mutable bitmap, so getBitmap must return one whenever vignetting is on.
     */
    private void exportImage(Runnable onready){
        // ビットマップを得る
        Bitmap bmp = editSrc.getBitmap(-1, 1.0f);

        // ビネットを融合
        Bitmap vg = getVignetting(bmp.getWidth(), bmp.getHeight());
        if( vg != null ){
            float vgLevel = editSrc.getColorParam(NgtShtData.ColorParamId.kVignettingLevel);
            Canvas canvas= new Canvas(bmp);
            vg.setHasAlpha(true);
            Paint p = new Paint();
            p.setAlpha((int)(vgLevel * 255.0f + 0.5f));
            canvas.drawBitmap(vg, 0, 0, p);
        }

        exporter.formalBitmap(bmp, shootingMode, true, onready);
    }

    //----------------------------------------------
    // Composite
    static final int   edCompositeSlider_min = 1;
    static final float edCompositeSlider_weight = 1.0f;
    private boolean edCompositeSlider_setup = true;
    /**
     * The slider maps progress p to p + 1 stitched frames, with maximum frames - 1: e.g. 8 frames
     * give progress 0..7, and progress 3 means 4 frames. The maximum comes from kFrames only on
     * the first open. Releasing stores kNumberOfStitch and sets requestComposite, so the next tick
     * rebuilds the source.
     */
    public void onComposite(View v) { if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edComposite);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onCOmposite()");

        // 吹き出しを描く
        final ImageView menuBase = findViewById(R.id.edCompositeBase);
        final View editBtn = findViewById(R.id.edBtnComposite);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, menuBase, editBtn);

        // スライダーの初期化
        // 既存の値の反映
        NgtShtData.ShootingInfoId prmIdx;
        prmIdx = NgtShtData.ShootingInfoId.kFrames;
        int frames = (int)editSrc.getShootingInfo(prmIdx);
        prmIdx = NgtShtData.ShootingInfoId.kNumberOfStitch;
        int numOfStitch = (int)editSrc.getShootingInfo(prmIdx);

        final SeekBar sbar = findViewById(R.id.edCompositeSlider);
        final TextView tval = findViewById(R.id.edCompositeValue);

        if( edCompositeSlider_setup ) {
            edCompositeSlider_setup = false; // スライダーの設定は一度だけ行う
            if( sbar != null ) {
                sbar.setMax((int)(((float)frames - (float)edCompositeSlider_min) * edCompositeSlider_weight + 0.5f));
                sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        int ival = (int)((float)(sbar.getProgress()) / edCompositeSlider_weight + (float)edCompositeSlider_min);
                        String prmVal = String.format(Locale.US, "%d", ival);
                        tval.setText(prmVal);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int ival = (int)((float)(sbar.getProgress()) / edCompositeSlider_weight + (float)edCompositeSlider_min);
                        String prmVal = String.format(Locale.US, "%d", ival);
                        tval.setText(prmVal);

                        // 編集ソースの生成を要求
                        editSrc.setShootingInfo(NgtShtData.ShootingInfoId.kNumberOfStitch, ival);
                        requestComposite = true;
                    }
                });
            }
        }
        int prog = (int)(((float)numOfStitch - (float)edCompositeSlider_min) * edCompositeSlider_weight + 0.5f);
        sbar.setProgress(prog);
        tval.setText(String.format(Locale.US, "%d", numOfStitch));

        final ToggleButton sw = findViewById(R.id.edCompositeSwitch);
        int swl = (int)editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kEnableStitch);
        sw.setChecked(swl == 0 ? false : true);
    }
    /**
     * Stores 1 or 0 in kEnableStitch from the toggle and leaves the rebuild to the timer tick
     * through requestComposite.
     */
    public void onCompositeSwitch(View v) {
        Logging.InfoLog(logName, "[EditorAct] onCompositeSwitch()");
        final ToggleButton sw = findViewById(R.id.edCompositeSwitch);
        // 合成の有効・無効を設定して再合成を要求
        long val = sw.isChecked() ? 1L : 0L;
        editSrc.setShootingInfo(NgtShtData.ShootingInfoId.kEnableStitch, val);
        requestComposite = true;
    }
    //----------------------------------------------
    // Sharpness
    public void onSharpness(View v){    if( v != null && ! ButtonUtil.isClickable(this) ){ return; }
        final View menu =  findViewById(R.id.edSharpness);
        if( showSubmenu(1, menu) ){
            return;
        }
        Logging.InfoLog(logName, "[EditorAct] onSharpness()");

        // 吹き出しを描く
        final ImageView menuBase = findViewById(R.id.edSharpnessBase);
        final View editBtn = findViewById(R.id.edBtnSharp);
        DrawMenuBalloon.DrawBalloon(this, (ViewGroup)menu, menuBase, editBtn);

        // Unlike the curves spinner, the adapter and listener are rebuilt on every open. The
        // position is the kSharpness level 0 to 3, and a change requests a colour rebuild and
        // relabels the sharpness button.
        final Spinner spnSharpness = findViewById(R.id.edSharpnessSel);
        if( spnSharpness != null ) {
            // 仮置き場
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item);
            // ドロップダウンリスト選択時
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // リストの作成
            final List<String> array = Arrays.asList("Soft", "Normal", "Sharp", "Hard");
            // 選択項目の追加
            for (String s : array) {
                adapter.add(s);
            }
            spnSharpness.setAdapter(adapter);

            // 既存の値の反映
            int prog = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5f);
            spnSharpness.setSelection(prog);

            // 選択時のアクション
            spnSharpness.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        // アイテムが選択された時
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Spinner spinner = (Spinner) parent;
                            // 選択されたアイテムを取得
                            long toneCurvesType = spinner.getSelectedItemId();
                            String curvesStr = (String) spinner.getSelectedItem();

                            Logging.InfoLog(logName, "Selected ToneCurves[" + toneCurvesType + "] = " + curvesStr);

                            if ((int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5f) != toneCurvesType) {
                                // 編集ソースの生成を要求
                                editSrc.setColorParam(NgtShtData.ColorParamId.kSharpness, (float) toneCurvesType);
                                requestEditColors = true;
                            }
                            setSharpnessButton();
                        }

                        //　アイテムが選択されなかった
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }
        // 既存の値の反映
        if( spnSharpness != null ) {
            int idx = (int) (editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness) + 0.5f);
            spnSharpness.setSelection(idx);
        }
    }
    /**
     * Labels the button from kSharpness truncated to int: 0 Soft, 1 Normal, 2 Sharp, 3 Hard,
     * anything else empty. onCreate calls it after loading editSrc, and it needs editSrc to be
     * set.
     */
    private void setSharpnessButton(){
        TextView txt = findViewById(R.id.edSharp);
        int lv = (int)editSrc.getColorParam(NgtShtData.ColorParamId.kSharpness);
        switch(lv){
            case 0:
                txt.setText("Soft");
                break;
            case 1:
                txt.setText("Normal");
                break;
            case 2:
                txt.setText("Sharp");
                break;
            case 3:
                txt.setText("Hard");
                break;
            default:
                txt.setText("");
                break;
        }
    }

    //----------------------------------------------
    // STEALTH Billing
    //
    private void purchaseAction(final Runnable onpurchasefunc){
        // Starts billing through the shared manager held by NgtShtShooting, which checkBillMan
        // prepares. Only on success does it run the callback, which rechecks settings.paid, and
        // then show the purchase confirmation.
        NgtShtShooting.checkBillMan();
        NgtShtShooting.billMan.startBilling(this, new NgtShtBilling.ResultCallback() {
            @Override
            public void onFinished(boolean succeeded) {
                if( succeeded ) {
                    if( onpurchasefunc != null ){
                        onpurchasefunc.run();
                    }

                    // 金額を求めておく
                    float price = NgtShtBilling.mPriceAmount;
                    String cur = NgtShtBilling.mPriceCurrency;
                    if( price <= 0.0f || cur == null || cur.isEmpty() ){
                    }else{
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder((Activity)mAct);
                    String title = getString(R.string.purchase_ok_title);
                    String msg = getString(R.string.purchase_ok_msg);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.create();
                    builder.show();
                }
            }
        });
    }

};
