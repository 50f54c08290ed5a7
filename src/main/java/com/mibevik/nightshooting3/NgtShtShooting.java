/*
 * Runs the night-shooting camera screen. It starts a CamPreview on the preview surface and lets
 * the user set mode, size, aspect, self-timer, flash, grid and focus or exposure locks. A shutter
 * press goes through the optional self-timer to shutterAction, which asks the camera for frames.
 * captureCallback.onCapture passes each frame to NgtShtData, either on background save threads
 * limited by a shared counter or as a bulb image. onCaptureFinished then either asks for another
 * frame or writes the session summary, waits for the save threads and sends the data path to the
 * editor, the RAW saver or a query menu. onResume sets up the camera, sensor, GPS and ads, onPause
 * and onDestroy tear them down, and every change goes into the shared NgtShtSettings object and is
 * saved back.
 */
package com.mibevik.nightshooting3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevik.Native.NdkCapture;
import com.mibevik.camera.CamPreview;
import com.mibevik.common.AdsInterstitial;
import com.mibevik.common.AdsUtil;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.RSize;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.util.BusyIndicatorDialog;
import com.mibevik.nightshooting3.util.DrawMenuBalloon;
import com.mibevik.nightshooting3.util.FabricUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 撮影画面
 *
 */
public class NgtShtShooting extends Activity implements SensorEventListener {

    /**
     * Lets the anonymous listeners pass the activity to settings.save, where `this` would mean the
     * listener.
     */
    private NgtShtShooting myself = this;

    private static final String logName = "NgtShtShooting";
    private static final boolean kUseBusyDlg_Composite = false;

    /**
     * Stays false from the start of onResume until restartCamera has started the camera. While it
     * is false, onTouchEvent and onFlash ignore input.
     */
    private boolean validCamera = false;

    private BusyIndicatorDialog busyDlg;
    /**
     * Created by initCamera in onResume, then released and set to null in onPause and release.
     * Every user checks it for null because it can be gone between those points.
     */
    private CamPreview mCamera;
    /**
     * Set from NgtShtData.fixShootingInfo at the end of a session without errors, and cleared to
     * null at the start of each finish pass. The editor launch and the RAW save both read it.
     */
    private String dataPath;   // RAWファイル保存ディレクトリ

    private Activity mAct = this;
    /**
     * Created in onCreate, so it posts to the main thread's looper. It carries the delayed camera
     * restarts, self-timer ticks and post-capture steps.
     */
    private Handler mHandler;
    /**
     * Built when the field is initialised. Only MainTimerTask posts to it.
     */
    private Handler shoothandler = new Handler();

    /**
     * Upper bound on frame-saving threads running at once. onCapture sleeps in 100 ms steps while
     * the count is at this value.
     */
    private static final int shootThreadMax = 8;
    /**
     * Declared volatile so the wait loops in onCapture and captureFinishedSub see changes made by
     * save threads. Increments and decrements happen inside synchronized blocks on the activity,
     * and restartCamera resets it to 0.
     */
    private volatile int shootThreadNum;   // 保存中のスレッド数


    /**
     * Orientation codes that onSensorChanged stores in curOrientation. onCapture maps them to a
     * clockwise rotation for the saved frames.
     */
    public static final int OrientationPortrait = 0;
    public static final int OrientationLandscapeLeft = 1;
    public static final int OrientationPortraitUpsideDown = 2;
    public static final int OrientationLandscapeRight = 3;

    /**
     * Null means the session has no error. stopShootingOnThread sets it; onCapture stops on it,
     * captureFinishedSub skips saving data when it is set, and afterShooting shows it in a dialog.
     */
    private String shootingError;

    /**
     * Static reference set in onCreate so the static checkBillMan can give the billing object an
     * activity.
     */
    private static NgtShtShooting theNgtShtShooting; // 自分自身の参照

    /**
     * Created lazily by checkBillMan and shared across instances. billingResult forwards purchase
     * results to it.
     */
    public static NgtShtBilling billMan;

    private AdsUtil ads;

    private static boolean bAds = false;

    private static int autoplay_times = 0;
    private final int kAutoPlay_shutterTime = 50;
    /**
     * Reset to kAutoPlay_shutterTime on every onResume.
     */
    private int autoplay_shutterTime = kAutoPlay_shutterTime;

    public Bitmap lstIcon;

    /**
     * Only logs. All setup waits for onCreate, where the activity context and window exist.
     */
    public NgtShtShooting() {
        Log.i(logName, "NgtShtShooting();");
    }

    /**
     * 作成処理
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so checkBillMan, reached later through startAds, has an
        // activity to pass.
        theNgtShtShooting = this;

        // FileUtil's shared folder name and package are set before settings are loaded and before
        // any storage path is searched.
        FileUtil.applicationPath = "NightShooting/";
        FileUtil.packageName = this.getPackageName();

        Log.i(logName, "FileUtil:packageName = "+FileUtil.packageName);

        Log.i(logName, "onCreate()");
        super.onCreate(savedInstanceState);
        // 設定の読み込み (before the layout, which then shows the chosen language)
        NgtShtSettings.load(this);
        setContentView(R.layout.activity_ngt_sht_shooting);

        // Holds the analytics fields that onCaptureFinishedSub fills and sends after every
        // session.
        fabric = new FabricUtils();

        mHandler = new Handler();
        busyDlg = new BusyIndicatorDialog(mAct);

        // The same settings object that other code reaches through NgtShtSettings.getSettings().
        // This activity edits it in place and calls save after user changes.
        settings = NgtShtSettings.getSettings();

        // Each stored index is reset to 0 when it is outside its icon table, so the lookups below
        // cannot throw. For example, a stored modeId of 7 against the 4-entry modeidtbl becomes 0.
        // The repaired value is written to settings but not saved here.
        int idx = settings.modeId;
        if (idx < 0)
            idx = 0;
        if (idx >= modeidtbl.length)
            idx = 0;
        settings.modeId = idx;
        changeButtonIcon(R.id.btn_mode, modeidtbl[idx]);

        idx = settings.sizeId;
        if (idx < 0)
            idx = 0;
        if (idx >= sizeidtbl.length)
            idx = 0;
        settings.sizeId = idx;
        changeButtonIcon(R.id.btn_size, sizeidtbl[idx]);

        idx = settings.aspectId;
        if (idx < 0)
            idx = 0;
        if (idx >= aspectidtbl.length)
            idx = 0;
        settings.aspectId = idx;
        changeButtonIcon(R.id.btn_aspect, aspectidtbl[idx]);

        // With a null view onTouch does not toggle touchShutter, so this only sets the touch
        // button icon to match the current state, which is off at start.
        onTouch(null);

        // The three mode sub-menus load their sliders from the freshly loaded settings before
        // their change listeners are attached.
        initCompositeMenu();
        initBulbMenu();
        initContinuousMenu();

        // Only looks up the SensorManager. The listener is registered in onResume and removed in
        // onPause.
        initAccelSensor();

        // メインタイマーの設定
        mainTimer = new Timer();
        // MainTimerTask runs every 100 ms after a first 100 ms delay. release cancels the timer.
        mainTimerTask = new MainTimerTask();
        mainTimer.schedule(mainTimerTask, 100, 100);
    }

    protected void finalize() throws Throwable {
        try {
            // release runs in the finally block, so it happens even if the superclass finalizer
            // throws.
            super.finalize();
        } finally {
            release();
        }
    }

    /**
     * 解放処理
     */
    private void release() {
        // Can run more than once, for example from the back-key dialog and again from onDestroy.
        // The camera is set to null after release, so a second call skips it.
        if (ads != null)
            ads.destroyAds();

        // The main timer ends with the screen; its thread would keep the activity.
        if (mainTimer != null)
            mainTimer.cancel();

        // カメラの解放
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        // スクリーンロック解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ngt_sht_shooting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings action item is consumed without doing anything; every other item goes to
        // the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        Log.i(logName, "onStart()");
        super.onStart();
    }

    @Override
    public void onRestart() {
        Log.i(logName, "onRestart()");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i(logName, "onResume()");
        super.onResume();
        // Closes any busy dialog left over from launching another screen.
        if (busyDlg != null)
            busyDlg.dismiss();

        // Paid users get the ad bar collapsed. Free users start ads once per instance, while ads
        // is null, and then resume them on each return.
        if (settings.paid) {
            stopAds();
        } else {
            if (ads == null)
                startAds();
            if (ads != null)
                ads.resumeAds();
        }

        // Order on resume: storage permission, normal menu, GPS, camera object, then a camera
        // start 100 ms later that retries until the preview has a size, and finally the
        // accelerometer.
        setupStorage();
        showMenu(1);
        startGps();

        // Blocks touch and flash input until restartCamera runs from the posted runnable.
        validCamera = false;
        if (mCamera == null)
            initCamera();

        // The preview surface may not be laid out yet, so the start is posted instead of called
        // directly; runRestartCamera posts itself again until it is.
        mHandler.postDelayed(runRestartCamera, 100);

        registAccelSensor();

        // 直前に撮影したデータのアイコンを変える
        Bitmap icon = settings.lstIcon;
        Button btn = findViewById(R.id.btn_album);
        if (icon != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API level 16 以上の場合
                btn.setBackground(new BitmapDrawable(this.getResources(), icon));
            } else {
                btn.setBackgroundDrawable(new BitmapDrawable(this.getResources(), icon));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API level 16 以上の場合
                btn.setBackground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.btn_album, null));
            } else {
                btn.setBackgroundResource(R.drawable.btn_album);
            }
        }

        autoplay_shutterTime = kAutoPlay_shutterTime;
    }

    /**
     * Reads the preview view's laid-out size. If either dimension is 0 or less, it posts
     * runRestartCamera again after 100 ms and returns. There is no retry limit, so it waits as
     * long as the layout takes.
     */
    private void restartCameraWithRetry() {
        View v = findViewById(R.id.preview);

        int w, h;
        w = v.getWidth();
        h = v.getHeight();
        if (w <= 0 || h <= 0) {
            mHandler.postDelayed(runRestartCamera, 100);
            return;
        }

        restartCamera();
    }

    /**
     * Makes previewBase visible after every attempt, including retries, because onPause hides it.
     * Exceptions are printed so a failed start does not end up in the handler loop.
     */
    private final Runnable runRestartCamera = new Runnable() {
        public void run()
        {
            try {
                restartCameraWithRetry();
                RelativeLayout pv = findViewById(R.id.previewBase);
                pv.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Teardown order: pause ads, stop GPS updates, close the busy dialog, hide the preview, stop
     * and release the camera, remove the sensor listener and allow the screen to sleep. The camera
     * is set to null so onResume builds a new one.
     */
    public void onPause() {
        Log.i(logName, "onPause()");

        if (ads != null)
            ads.pauseAds();

        stopGps();

        // ビジーダイアログの停止
        if (busyDlg != null && busyDlg.isBusy())
            busyDlg.dismiss();

        // カメラのプレビューを停止する
        RelativeLayout pv = findViewById(R.id.previewBase);
        pv.setVisibility(View.INVISIBLE);
        if (mCamera != null) {
            // stop(true) ends the preview before release frees the camera.
            mCamera.stop(true);
            mCamera.release();
            mCamera = null;
        }

        unregistAccelSensor();

        // スクリーンロック解除
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    public void onStop() {
        Log.i(logName, "onStop()");
        super.onStop();
    }

    public void onDestroy() {
        Log.i(logName, "onDestroy()");
        // stopAds runs first and sets ads to null, so release does not destroy the ads a second
        // time.
        stopAds();
        release();
        super.onDestroy();
    }

    /**
     * Back and Menu are consumed on both key down and key up, and act only on key up. Back asks
     * for confirmation; Yes releases the camera and timer and then finishes. Menu opens
     * preferences through onPref(null), and the null view skips the click-rate check. All other
     * keys go to the superclass.
     */
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean bRet = true;

        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {

            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                // 通常の終了処理
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(getString(R.string.query_exit_msg));
                ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        release();
                        NgtShtShooting.this.finish();
                    }
                });
                ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ad.create();
                ad.show();
            }
        } else if (e.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {

            } else if (e.getAction() == KeyEvent.ACTION_UP) {
                onPref(null); // 設定画面へ
            }
        } else {
            bRet = super.dispatchKeyEvent(e);
        }

        return bRet;
    }

    /**
     * Converts a screen point into grid-view coordinates, clamped to the grid. Only in touch mode
     * does it send the point to the camera, rounded to the nearest pixel: with gx 300.6 and the
     * grid origin at x 100, the camera gets 201. The cursor is updated in every mode.
     */
    private void moveFocus(float gx, float gy, int mode) {
        View gv = findViewById(R.id.grid);
        PointF pt = global2view(gv, gx, gy, true);
        if (mCamera != null) {
            if (mode == kFocusAuto) {    // TOUCH
                Log.i(logName, "touch focus ("+gx+", "+gy+") => ("+pt.x+", "+pt.y+")");
                mCamera.setFocus((int) (pt.x+0.5f), (int) (pt.y+0.5f));
            }
        }

        setupFocusCursor(gx, gy, mode);
    }

    /**
     * Looked up on first use and cached.
     */
    private View focusIcon;
    /**
     * Remembers the last focus mode so the icon background is only replaced when the mode actually
     * changes.
     */
    private int focusMode = kFocusContinuous;
    private static final int kFocusContinuous = 0;
    private static final int kFocusAuto = 1;
    private static final int kFocusLocked = 2;

    /**
     * Places the focus icon relative to previewBase without clamping. The icon shows only in touch
     * mode and only if the camera reports autofocus. Locked mode loads the locked drawable but
     * stays hidden. The position is moved only for touch calls, so the (0,0) calls made when
     * switching to continuous or locked mode leave the icon where it was.
     */
    private void setupFocusCursor(float cx, float cy, int mode) {
        if (focusIcon == null) {
            focusIcon = findViewById(R.id.focusicon);
        }

        View root = findViewById(R.id.previewBase);
        PointF pt = global2view(root, cx, cy, false);
        float x = pt.x;
        float y = pt.y;

        boolean bModeChg = false;
        int visibility = View.INVISIBLE;
        int drawid = 0;

        if (mode != focusMode) {
            focusMode = mode;
            bModeChg = true;
        }

        if (mCamera != null && mCamera.hasAutofocus(-1)) {
            switch (focusMode) {
                case kFocusContinuous:
                    visibility = View.INVISIBLE;
                    break;
                case kFocusAuto:
                    visibility = View.VISIBLE;
                    drawid = R.drawable.focus;
                    break;
                case kFocusLocked:
                    visibility = View.INVISIBLE;
                    drawid = R.drawable.lockedfocus;
                    break;
            }
        }

        focusIcon.setVisibility(visibility);
        // Continuous mode picks no drawable (drawid 0), so the previous background stays in place.
        if (bModeChg && drawid > 0) {
            focusIcon.setBackgroundResource(drawid);
        }
        if (mode == kFocusAuto) { // TOUCH
            focusIcon.setTranslationX(x);
            focusIcon.setTranslationY(y);
        }
    }

    /**
     * Same flow as moveFocus, but sets the camera's metering point instead of the focus point.
     */
    private void moveExposure(float gx, float gy, int mode) {
        View gv = findViewById(R.id.grid);
        PointF pt = global2view(gv, gx, gy, true);
        if (mCamera != null) {
            if (mode == kExposureAuto) {    // TOUCH
                Log.i(logName, "touch exposure ("+gx+", "+gy+") => ("+pt.x+", "+pt.y+")");
                mCamera.setMeteringPoint((int) (pt.x+0.5f), (int) (pt.y+0.5f));
            }
        }

        setupExposureCursor(gx, gy, mode);
    }

    /**
     * Looked up on first use and cached.
     */
    private View exposureIcon;
    /**
     * Remembers the last exposure mode so the icon background is only replaced on a mode change.
     */
    private int exposureMode = kExposureContinuous;
    private static final int kExposureContinuous = 0;
    private static final int kExposureAuto = 1;
    private static final int kExposureLocked = 2;

    /**
     * Mirrors setupFocusCursor: the icon shows only in touch mode on cameras with auto exposure,
     * and moves only for touch calls.
     */
    private void setupExposureCursor(float cx, float cy, int mode) {
        if (exposureIcon == null) {
            exposureIcon = findViewById(R.id.exposureicon);
        }

        View root = findViewById(R.id.previewBase);
        PointF pt = global2view(root, cx, cy, false);
        float x = pt.x;
        float y = pt.y;

        boolean bModeChg = false;
        int visibility = View.INVISIBLE;
        int drawid = 0;

        if (mode != exposureMode) {
            exposureMode = mode;
            bModeChg = true;
        }

        if (mCamera != null && mCamera.hasAutoexposure(-1)) {
            switch (exposureMode) {
                case kExposureContinuous:
                    visibility = View.INVISIBLE;
                    break;
                case kExposureAuto:
                    visibility = View.VISIBLE;
                    drawid = R.drawable.exposure;
                    break;
                case kExposureLocked:
                    visibility = View.INVISIBLE;
                    drawid = R.drawable.lockedexposure;
                    break;
            }
        }

        exposureIcon.setVisibility(visibility);
        if (bModeChg && drawid > 0) {
            exposureIcon.setBackgroundResource(drawid);
        }
        if (mode == kExposureAuto) { // TOUCH
            exposureIcon.setTranslationX(x);
            exposureIcon.setTranslationY(y);
        }
    }

    /**
     * Pinch state. touchStart times a long press, bTouchZoom marks an active pinch, and startZoom
     * with fPinchStartDistance give the base for scaling.
     */
    private long touchStart;
    private PointF ptPinchStart = new PointF();
    private float fPinchStartDistance = 0.0f;
    private boolean bTouchZoom = false;
    private float startZoom;

    /**
     * All touches are swallowed while the camera is not valid, is null, or reports 3 from
     * getCurrentCamera. The method always returns true, so nothing reaches other handlers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!validCamera || mCamera == null || mCamera.getCurrentCamera() == 3) {
            Log.i(logName, "canceled touch event until initialize camera.");
            return true;
        }

        float tx = event.getX();
        float ty = event.getY();

        // Masking the action makes a second finger's down or up fall into the same cases as the
        // first finger's.
        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchStart = System.currentTimeMillis();
                bTouchZoom = false;

                // A second finger cancels any pending tap-to-focus or tap-to-expose. A pinch
                // starts only if the two fingers are more than 50 px apart, and then the current
                // zoom is saved as the base.
                if (event.getPointerCount() >= 2) {
                    // ピンチ開始なのでフォーカス/露出は変更しない
                    touchFocus = false;
                    touchExposure = false;
                    fPinchStartDistance = getDistance(event);
                    if (fPinchStartDistance > 50.0f) {
                        getCenterPoint(event, ptPinchStart);
                        bTouchZoom = true;
                        startZoom = mCamera.getZoom();
                    }
                } else {
                    // A single finger arms tap-to-focus and tap-to-expose, each only if that lock
                    // is off.
                    if (mCamera != null && ! mCamera.isAfLocked())
                        touchFocus = true;
                    if (mCamera != null && ! mCamera.isAeLocked())
                        touchExposure = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // Lifting a finger ends a pinch. Otherwise, with touch shutter on, a press held
                // longer than 700 ms fires the shutter and drops the pending focus and exposure
                // taps.
                if (bTouchZoom) {
                    bTouchZoom = false;
                    ptPinchStart.x = 0.0f;
                    ptPinchStart.y = 0.0f;
                } else if (touchShutter && System.currentTimeMillis() - touchStart > 700) {
                    onShutter(null);
                    touchFocus = false;
                    touchExposure = false;
                }

                // A tap is applied to the camera at the point where the finger lifts. moveFocus
                // and moveExposure clamp that point to the grid.
                if (touchFocus) {
                    moveFocus(tx, ty, kFocusAuto); // TOUCH
                    touchFocus = false;
                }
                if (touchExposure) {
                    moveExposure(tx, ty, kExposureAuto); // TOUCH
                    touchExposure = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // New zoom is the start zoom times the ratio of the current finger distance to the
                // starting distance. For example, a start zoom of 2.0 with fingers moving from 100
                // px to 150 px apart gives scale 1.5 and setZoom(3.0).
                if (bTouchZoom) {
                    // pinch zoom
                    PointF pt = new PointF();
                    getCenterPoint(event, pt);
                    float l = getDistance(event);
                    float scale = l / fPinchStartDistance;
                    float zm = startZoom * scale;
                    setZoom(zm);
                } else if (touchFocus || touchExposure) {
                    PointF pt = limitPreviewArea(tx, ty);
                    tx = pt.x;
                    ty = pt.y;
                    if (touchFocus)
                        setupFocusCursor(tx, ty, kFocusAuto); // TOUCH
                    if (touchExposure)
                        setupExposureCursor(tx, ty, kExposureAuto); // TOUCH
                }
                break;
        }

        return true;
    }

    /**
     * Distance between pointers 0 and 1 only, or 0 with fewer than two pointers. Fingers at (0,0)
     * and (30,40) give 50.
     */
    private float getDistance(MotionEvent event) {
        float f = 0.0f;
        if (event != null && event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            f = (float) Math.sqrt(x * x + y * y);
        }
        return f;
    }

    /**
     * Writes the mean position of all pointers into pt. pt stays at (0,0) for a null event or no
     * pointers.
     */
    private void getCenterPoint(MotionEvent event, PointF pt) {
        pt.x = 0.0f;
        pt.y = 0.0f;
        if (event != null) {
            int n = event.getPointerCount();
            for (int i = 0; i < n; ++i) {
                pt.x += event.getX(i);
                pt.y += event.getY(i);
            }
            if (n > 0) {
                pt.x /= n;
                pt.y /= n;
            }
        }
    }

    /**
     * The camera returns the zoom it actually applied, which is logged. Its only caller has
     * already checked mCamera for null.
     */
    private void setZoom(float zm) {
        float s = mCamera.setZoom(zm);
        Log.i(logName, "zoom : " + s);
    }

    /**
     * プレビューエリアの限定判定
     */
    private PointF limitPreviewArea(float gx, float gy) {
        View gv = findViewById(R.id.grid);
        Rect rt = new Rect();
        gv.getGlobalVisibleRect(rt);

        if (gx < rt.left)
            gx = rt.left;
        if (gx > rt.right)
            gx = rt.right;
        if (gy < rt.top)
            gy = rt.top;
        if (gy > rt.bottom)
            gy = rt.bottom;
        return new PointF(gx, gy);
    }

    /**
     * 座標変換
     */
    private PointF global2view(View view, float gx, float gy, boolean limit) {
        if (view != null) {
            Rect rt = new Rect();
            view.getGlobalVisibleRect(rt);
            RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) view.getLayoutParams();
            rt.left += prm.leftMargin;
            rt.top += prm.topMargin;
            if (limit) {
                if (gx < rt.left)
                    gx = rt.left;
                if (gx > rt.right)
                    gx = rt.right;
                if (gy < rt.top)
                    gy = rt.top;
                if (gy > rt.bottom)
                    gy = rt.bottom;
            }
            gx -= rt.left;
            gy -= rt.top;
        }
        return new PointF(gx, gy);
    }

    /**
     * A null view comes from the Menu key and skips the click-rate check. Inside the posted
     * runnable, each camera's preset preview sizes are flattened into one list [w0, h0, w1, h1,
     * …]. Camera 0's list goes under CameraSizeB and camera 1's under CameraSizeF; any further
     * cameras are skipped.
     */
    public void onPref(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            busyDlg.start(getString(R.string.finishShooting));

            mHandler.post(new Runnable() {
                public void run() {
                    Intent pref = new Intent(getApplicationContext(), NgtShtPreference.class);
                    if (mCamera != null) {
                        // プレビューサイズリスト
                        int noc = mCamera.getNumberOfCamera();
                        for (int i = 0; i < noc; ++i) {
                            ArrayList<Integer> slst = new ArrayList<Integer>();
                            int nop = mCamera.getPresetPreviewCount(i);
                            for (int j = 0; j < nop; ++j) {
                                RSize s = mCamera.getPresetPreviewSize(i, j);
                                slst.add(s.width);
                                slst.add(s.height);
                                Log.i(logName, "put size[" + i + ":" + j + "] " + s.width + "x" + s.height);
                            }
                            String exId;
                            switch (i) {
                                case 0:
                                    exId = "CameraSizeB";   // 背面
                                    break;
                                case 1:
                                    exId = "CameraSizeF";   // 前面
                                    break;
                                default:
                                    continue;
                            }
                            pref.putIntegerArrayListExtra(exId, slst);
                        }
                    }

                    startActivity(pref); // 他Activityの起動
                    busyDlg.dismiss();
                }
            });
        }
    }

    // 全般
    private static final int kBulbTimeUnitHour = 0;
    /**
     * Unit codes shared by bulbTimeUnit and updateBulbMenu: hour 0, minute 1, second 2.
     */
    private static final int kBulbTimeUnitMinute = 1;
    private static final int kBulbTimeUnitSecond = 2;

    /**
     * Frames accepted in the current session. shutterAction resets it, and onCapture uses count
     * minus one as the zero-based frame id.
     */
    private int capturedCount; // キャプチャした枚数
    /**
     * Time of the latest frame. Continuous mode measures the next interval from it.
     */
    private long captureLastTick; // 最後にキャプチャした時刻
    /**
     * Session start time. Bulb mode measures elapsed exposure and the countdown shown from it.
     */
    private long captureStartTick; // 撮影開始の時刻
    private MainTimerTask mainTimerTask;
    private Timer mainTimer; // メインタイマー;
    /**
     * Set by the timer-cancel and stop buttons. runSelfTimer checks it once per second.
     */
    private boolean cancelTimer; // 自撮りタイマーをキャンセルするかどうか
    /**
     * Set by the stop button or by a save failure. onCapture, the save threads and
     * onCaptureFinishedSub read it to end the session.
     */
    private boolean stopShooting; // 連写を停止
    /**
     * Seconds left on the self-timer countdown.
     */
    private int remainTimer;
    private NgtShtSettings settings;
    private FabricUtils fabric;

    /**
     * Builds the camera on the preview surface, registers the capture callback and keeps the
     * screen on. It does not start the camera; restartCamera does that.
     */
    private void initCamera() {
        SurfaceView vw = findViewById(R.id.preview);
        mCamera = new CamPreview(this, vw, 1);
        mCamera.setCallback(captureCallback);

        // スクリーンロック
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * カメラ開始
     */
    private void restartCamera() {
        // No save thread from an earlier session is counted any more.
        shootThreadNum = 0;

        if (mCamera != null) {
            findViewById(R.id.shutterFlash).setVisibility(View.INVISIBLE);
            showMenu(1);

            // The start uses the preset index for the chosen camera and size, and the aspect ratio
            // for the chosen aspect id.
            int sid = getSizeIdx(settings.cameraId, settings.sizeId);
            float aspect = getAspect(settings.aspectId);
            mCamera.startCamera(settings.cameraId, sid, aspect, true);
            // Has to be set before onFlash(null) below, which returns early while the camera is
            // not valid.
            validCamera = true;
            refreshSizeInfo(); // コンディション情報の更新

            // フラッシュライトの設定
            settings.flashLight = false;
            onFlash(null);

            // グリッド表示
            onGrid(null);

            // AFロック解除
            mCamera.afLock(false);
            onFocusLock(null);
            moveFocus(0, 0, kFocusContinuous);

            // AEロック解除
            mCamera.aeLock(false);
            onExposureLock(null);
            moveExposure(0, 0, kExposureContinuous);

            //自撮りタイマリセット
            settings.self_timer = 0;
            setDrawableToView(findViewById(R.id.btn_timer), R.drawable.btn_selftimeroff);

            NgtShtData.initCurrent(getApplicationContext());
            // Hides the self-timer overlay that enableTouches(false) showed during capture.
            enableTouches(true);
        }
    }

    /**
     * メニュー表示切り替え
     *
     * @param en -1:none, 0:shooting中, 1:shooting前通常
     */
    private void showMenu(int en) {
        switch (en) {
            case -1: {
                findViewById(R.id.shtUpperMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.shtLowerMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.busyUpperIndicator).setVisibility(View.INVISIBLE);
                findViewById(R.id.busyLowerIndicator).setVisibility(View.INVISIBLE);
                break;
            }
            // During shooting, normal mode shows no stop button and no info. Composite and bulb
            // show the stop button and both info lines; continuous shows the stop button and only
            // the first line.
            case 0: {
                findViewById(R.id.shtUpperMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.shtLowerMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.busyUpperIndicator).setVisibility(View.VISIBLE);
                findViewById(R.id.busyLowerIndicator).setVisibility(View.VISIBLE);
                View stop = findViewById(R.id.shootingStopBtn);
                View info1 = findViewById(R.id.shootingInfo1);
                View info2 = findViewById(R.id.shootingInfo2);
                switch (settings.modeId) {
                    case NgtShtSettings.kModeNormal: {
                        stop.setVisibility(View.INVISIBLE);
                        info1.setVisibility(View.INVISIBLE);
                        info2.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case NgtShtSettings.kModeComposite: {
                        stop.setVisibility(View.VISIBLE);
                        info1.setVisibility(View.VISIBLE);
                        info2.setVisibility(View.VISIBLE);
                        break;
                    }
                    case NgtShtSettings.kModeBulb: {
                        stop.setVisibility(View.VISIBLE);
                        info1.setVisibility(View.VISIBLE);
                        info2.setVisibility(View.VISIBLE);
                        break;
                    }
                    case NgtShtSettings.kModeContinuous: {
                        stop.setVisibility(View.VISIBLE);
                        info1.setVisibility(View.VISIBLE);
                        info2.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
                break;
            }
            case 1: {
                findViewById(R.id.shtUpperMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.shtLowerMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.busyUpperIndicator).setVisibility(View.INVISIBLE);
                findViewById(R.id.busyLowerIndicator).setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    /**
     * True hides the self_timer view. False shows it with both countdown texts hidden;
     * showSelfTimer fills them during a countdown.
     */
    private void enableTouches(boolean en) {
        if (en) {
            findViewById(R.id.self_timer).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.self_timer).setVisibility(View.VISIBLE);
            findViewById(R.id.self_timer_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.self_timer_text2).setVisibility(View.INVISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////
    // 合成撮影

    private static final int minContinuousNum = 10;
    /**
     * The continuous count runs from 10 to 50 and the continuous interval from 0 to 10 seconds.
     * The composite menu reuses the same lower bound of 10.
     */
    private static final int maxContinuousNum = 50;
    private static final float minContinuousPeriod = 0.0f;
    private static final float maxContinuousPeriod = 10.0f;

    /**
     * A value below 10 means read it from the slider as progress*90/100+10, so progress 0..100
     * gives 10..100; progress 50 reads as 55. A value of 10 or more is written to the slider as
     * (val-10)*100/90, so 55 becomes 50. In both cases the label and settings.compositeNumber are
     * updated.
     */
    private void updateCompositeMenu(int val) {
        SeekBar bar = findViewById(R.id.composite_number_slider);
        if (val < minContinuousNum) {
            int v = bar.getProgress();
            val = (v * 90 / 100) + minContinuousNum;
        } else {
            int sv = (val - minContinuousNum) * 100 / 90;
            bar.setProgress(sv);
        }
        TextView tv = findViewById(R.id.composite_number);
        tv.setText(""+val);

        settings.compositeNumber = val;
    }

    /**
     * The maximum is set to 100 before the slider is loaded from settings, so the progress scale
     * matches the formula. Every drag updates settings in memory, and the settings are saved only
     * when the finger is released.
     */
    private void initCompositeMenu() {
        SeekBar sld = findViewById(R.id.composite_number_slider);
        sld.setMax(100);

        updateCompositeMenu(settings.compositeNumber);

        sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
            }
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateCompositeMenu(-1);
            }
            public void onStopTrackingTouch(SeekBar bar) {
                Log.i(logName, "slider end [composite number]");
                updateCompositeMenu(-1);
                settings.save(myself);
            }
        });
    }

    ////////////////////////////////////////////////////////////
    // バルブ撮影

    private int bulbTimeUnit(int unit) {
        RadioGroup rg = findViewById(R.id.bulb_unit_radio);
        if (unit < 0) { // get from view
            int uid = rg.getCheckedRadioButtonId();
            switch (uid) {
                case R.id.bulb_unit_hour: {
                    unit = kBulbTimeUnitHour;
                    break;
                }
                case R.id.bulb_unit_min: {
                    unit = kBulbTimeUnitMinute;
                    break;
                }
                case R.id.bulb_unit_sec: {
                    unit = kBulbTimeUnitSecond;
                    break;
                }
                default: {
                    unit = kBulbTimeUnitSecond;
                    //noinspection ResourceType
                    rg.check(R.id.bulb_unit_sec);
                    break;
                }
            }
        } else { // set to view
            int uid;
            switch (unit) {
                case kBulbTimeUnitHour: {
                    uid = R.id.bulb_unit_hour;
                    break;
                }
                case kBulbTimeUnitMinute: {
                    uid = R.id.bulb_unit_min;
                    break;
                }
                case kBulbTimeUnitSecond:
                default: {
                    uid = R.id.bulb_unit_sec;
                    unit = kBulbTimeUnitSecond;
                    break;
                }
            }
            //noinspection ResourceType
            rg.check(uid);
        }
        return unit;
    }

    /**
     * A negative time reads the slider in the current unit: progress*max/100*weight. For example,
     * minutes at progress 50 gives 30 min, which is 1800 s. A time of 0 or more keeps only its
     * largest non-zero unit and drops the rest: 5430 s (1:30:30) becomes 3600 s in hours at
     * progress 4. The chosen time is stored in settings.bulbTime.
     */
    private void updateBulbMenu(int time) {
        SeekBar bar = findViewById(R.id.bulb_time_slider);
        if (time < 0) {
            int s, sv, maxV, weight;
            switch (bulbTimeUnit(-1)) {
                case kBulbTimeUnitHour:
                    maxV = 24;
                    weight = 3600;
                    break;
                case kBulbTimeUnitMinute:
                    maxV = 60;
                    weight = 60;
                    break;
                case kBulbTimeUnitSecond:
                default:
                    maxV = 60;
                    weight = 1;
                    break;
            }
            sv = bar.getProgress();
            s = (sv * maxV / 100) * weight;
            time = s;
        } else {
            int s, m, h, sv, unit;

            s = (time % 60);
            m = (time / 60) % 60;
            h = (time / 3600);
            if (h > 0) {
                s = h * 60 * 60;
                unit = kBulbTimeUnitHour;
                sv = (h * 100 / 24);
            } else if (m > 0) {
                s = m * 60;
                unit = kBulbTimeUnitMinute;
                sv = (m * 100 / 60);
            } else {
                unit = kBulbTimeUnitSecond;
                sv = (s * 100 / 60);
            }
            bulbTimeUnit(unit);
            bar.setProgress(sv);
            time = s;
        }
        settings.bulbTime = time;

        // Shown as hh:mm:ss. A time of 0 shows ∞, meaning the bulb exposure runs until stopped.
        int s, m, h;
        String str;
        if (time > 0) {
            s = (time % 60);
            m = (time / 60) % 60;
            h = (time / 3600);
            str = String.format("%02d:%02d:%02d", h, m, s);
        } else {
            str = "∞";
        }
        TextView tv = findViewById(R.id.bulb_time);
        tv.setText(str);
    }

    /**
     * A radio-unit change and the end of a slider drag both read the time back and save. Slider
     * moves in between only update memory.
     */
    private void initBulbMenu() {
        SeekBar sld = findViewById(R.id.bulb_time_slider);
        sld.setMax(100);
        RadioGroup rg = findViewById(R.id.bulb_unit_radio);

        updateBulbMenu(settings.bulbTime);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateBulbMenu(-1);
                settings.save(myself);
            }
        });

        sld.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
            }
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateBulbMenu(-1);
            }
            public void onStopTrackingTouch(SeekBar bar) {
                Log.i(logName, "slider end [composite number]");
                updateBulbMenu(-1);
                settings.save(myself);
            }
        });
    }

    ////////////////////////////////////////////////////////////
    // 連写撮影

    private void updateContinuousMenuNum(int num) {
        SeekBar barNum = findViewById(R.id.continuous_number_slider);
        if (num < minContinuousNum) { // get from view
            int v = barNum.getProgress();
            num = (v * (maxContinuousNum-minContinuousNum) / 100) + minContinuousNum;
        } else { // set to view
            int sv = (num - minContinuousNum) * 100 / (maxContinuousNum - minContinuousNum);
            barNum.setProgress(sv);
        }
        TextView tv = findViewById(R.id.continuous_number);
        tv.setText("" + num);

        settings.continuousNumber = num;
    }

    /**
     * The slider has two linear halves: progress 0..50 covers 0 to 1 s and 50..100 covers 1 to 10
     * s. Progress 25 reads as 0.5 s and 75 as 5.5 s; writing 5.5 s gives 50 + round(25) = 75. A
     * negative period means read from the slider.
     */
    private void updateContinuousMenuPeriod(float period) {
        SeekBar barPer = findViewById(R.id.continuous_interval_slider);
        int sv;
        if (period < minContinuousPeriod) { // get from view
            float val = barPer.getProgress();
            if (val < 50) {
                period = minContinuousPeriod + val * 1.0f / 50;
            } else {
                period = 1.0f + (val - 50) * 9.0f / 50;
            }
        } else { // set to view
            if (period < 1) {
                sv = (int) ((period - minContinuousPeriod) * 50.0f / 1.0f + 0.5f);
            } else {
                sv = 50 + (int) ((period - 1.0f) * 50.0f / 9.0f + 0.5f);
            }
            barPer.setProgress(sv);
        }
        TextView tv = findViewById(R.id.continuous_interval);
        tv.setText(String.format("%.2f", period));

        settings.continuousInterval = period;
    }

    /**
     * Both sliders are set to a maximum of 100 and loaded before their listeners are attached.
     * Changes reach settings on each move and are saved on release.
     */
    private void initContinuousMenu() {
        SeekBar barNum = findViewById(R.id.continuous_number_slider);
        SeekBar barPer = findViewById(R.id.continuous_interval_slider);
        barNum.setMax(100);
        barPer.setMax(100);

        updateContinuousMenuNum(settings.continuousNumber);
        updateContinuousMenuPeriod(settings.continuousInterval);

        barNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
            }
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateContinuousMenuNum(-1);
            }
            public void onStopTrackingTouch(SeekBar bar) {
                updateContinuousMenuNum(-1);
                settings.save(myself);
            }
        });
        barPer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
            }
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                updateContinuousMenuPeriod(-1.0f);
            }
            public void onStopTrackingTouch(SeekBar bar) {
                updateContinuousMenuPeriod(-1.0f);
                settings.save(myself);
            }
        });
    }

    /**
     * Shows the raw crop size the camera will deliver, for example "1600 x 1200".
     */
    private void refreshSizeInfo() {
        TextView tv = findViewById(R.id.txt_information);
        if (tv != null && mCamera != null) {
            int cw = mCamera.getRawviewCropWidth();
            int ch = mCamera.getRawviewCropHeight();
            tv.setText(String.format("%d x %d", cw, ch));
        }
    }

    /**
     *
     * @param camid カメラID(0:BACK, 1:FRONT)
     * @param sizid 解像度ID(0:S, 1:M, 2:L, 3:HD)
     */
    private int getSizeIdx(int camid, int sizid) {
        int idx = -1;
        if (mCamera != null && mCamera.hasCamera(camid)) {
            if (sizid >= 0 && sizid < 4) {
                idx = settings.sizePreset[camid][sizid];
                int cnt = mCamera.getPresetPreviewCount(camid);
                if (idx < 0 || idx >= cnt)
                    idx = 0;
            }
        }
        return idx;
    }

    ////////////////////////////////////////////////////////////

    public void onAspect(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.menu_aspect);
            popupMenu(menu, view);
        }
    }

    /**
     * Icons indexed by aspectId. onAspectChange maps the tags sqrt, ntsc, film and wide to indexes
     * 0 to 3.
     */
    private static final int[] aspectidtbl = {
            R.drawable.btn_aspsqrt, R.drawable.btn_asp4to3, R.drawable.btn_asp3to2, R.drawable.btn_asp16to9,
    };

    /**
     * An unknown tag or a null view leaves aspectId alone, but the current aspect is still
     * re-applied to the camera. The grid is redrawn afterwards because the crop size changes with
     * the aspect.
     */
    public void onAspectChange(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            int aidx = -1;
            closeMenu();
            if (view != null) {
                String tag = view.getTag().toString();
                if (tag.contentEquals("sqrt"))
                    aidx = 0;
                else if (tag.contentEquals("ntsc"))
                    aidx = 1;
                else if (tag.contentEquals("film"))
                    aidx = 2;
                else if (tag.contentEquals("wide"))
                    aidx = 3;
            }
            if (aidx >= 0) {
                settings.aspectId = aidx;
                changeButtonIcon(R.id.btn_aspect, aspectidtbl[aidx]);
                settings.save(this);
            }
            if (mCamera != null) {
                float aspect = getAspect(settings.aspectId);
                mCamera.setAspect(aspect);
                refreshSizeInfo();
                onGrid(null);
            }
        }
    }

    /**
     * Returns width divided by height, for example 16/9 ≈ 1.778. Unknown ids fall through to
     * square, 1.0.
     */
    private float getAspect(int aidx) {
        float aspect = 1.0f;
        switch (aidx) {
            default:
            case NgtShtSettings.kAspectSQRT:
                aspect = 1.0f;
                break;
            case NgtShtSettings.kAspectNTSC:
                aspect = 4.0f/3.0f;
                break;
            case NgtShtSettings.kAspectFILM:
                aspect = 3.0f/2.0f;
                break;
            case NgtShtSettings.kAspectWIDE:
                aspect = 16.0f/9.0f;
                break;
        }
        return aspect;
    }

    public void onMode(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.menu_mode);
            popupMenu(menu, view);
        }
    }

    /**
     * Icons indexed by modeId, following the tag order normal, composite, bulb, continuous used in
     * onModeChange.
     */
    private static final int[] modeidtbl = {
            R.drawable.btn_mdnormal, R.drawable.btn_mdcomposite, R.drawable.btn_mdbulb, R.drawable.btn_mdcontinuous,
    };

    /**
     * Stores the chosen mode, then opens that mode's settings popup by matching the clicked view
     * against the mode buttons. closeMenu has to run first because popupMenu refuses to open while
     * another popup is marked busy.
     */
    public void onModeChange(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            int midx = -1;
            closeMenu();
            if (view != null) {
                String tag = view.getTag().toString();
                if (tag.contentEquals("normal"))
                    midx = 0;
                else if (tag.contentEquals("composite"))
                    midx = 1;
                else if (tag.contentEquals("bulb"))
                    midx = 2;
                else if (tag.contentEquals("continuous"))
                    midx = 3;
            }
            if (midx >= 0) {
                settings.modeId = midx;
                changeButtonIcon(R.id.btn_mode, modeidtbl[midx]);
                settings.save(this);
            }
            if (view == findViewById(R.id.btn_mdnormal)) {
                // 通常撮影を選択
                ;
            } else if (view == findViewById(R.id.btn_mdcomposite)) {
                // 合成撮影を選択
                View menu = findViewById(R.id.menu_composite);
                popupMenu(menu, null);
            } else if (view == findViewById(R.id.btn_mdbulb)) {
                // バルブ撮影モードの選択
                View menu = findViewById(R.id.menu_bulb);
                popupMenu(menu, null);
            } else if (view == findViewById(R.id.btn_mdcontinuous)) {
                // 連続撮影モードを選択
                View menu = findViewById(R.id.menu_continuous);
                popupMenu(menu, null);
            }
        }
    }

    /**
     * Slider values are otherwise saved only when a drag ends, so closing the mode menu saves them
     * as well.
     */
    public void onCloseModeMenu(View view) {
        settings.save(this);
        closeMenu();
    }

    public void onSize(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.menu_size);
            popupMenu(menu, view);
        }
    }

    /**
     * Icons indexed by sizeId: S, M, L and HD.
     */
    private static final int[] sizeidtbl = {
            R.drawable.btn_szs, R.drawable.btn_szm, R.drawable.btn_szl, R.drawable.btn_szhd,
    };

    /**
     * A new size needs a full camera restart. The restart is posted 100 ms after the busy dialog
     * starts so the dialog can appear first. Unknown tags change nothing.
     */
    public void onResoChange(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            int sidx = -1;
            closeMenu();
            if (view != null) {
                String stag = view.getTag().toString();
                if (stag.contentEquals("S"))
                    sidx = 0;
                else if (stag.contentEquals("M"))
                    sidx = 1;
                else if (stag.contentEquals("L"))
                    sidx = 2;
                else if (stag.contentEquals("HD"))
                    sidx = 3;
            }
            if (sidx >= 0) {
                settings.sizeId = sidx;
                changeButtonIcon(R.id.btn_size, sizeidtbl[sidx]);
                settings.save(this);
                busyDlg.start("restart camera...");
                mHandler.postDelayed(new Runnable() { public void run() {
                    restartCamera();
                    busyDlg.dismiss();
                }}, 100);
            }
        }
    }

    /**
     * Opens the self-timer popup under the timer button.
     */
    public void onSelfTimer(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            View menu = findViewById(R.id.menu_timer);
            popupMenu(menu, view);
        }
    }

    /**
     * The tag is parsed as seconds: -1 for shake, 0 for off, or 5, 10, 20 or 30. Any other number
     * keeps the current icon, and a tag that is not an integer makes parseInt throw. The value is
     * not saved and restartCamera resets it to 0.
     */
    public void onTimerChange(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            closeMenu();
            if (view != null) {
                settings.self_timer = Integer.parseInt((String) view.getTag());

                // タイマー表示ボタンの変更
                int did = -1;
                switch (settings.self_timer) {
                    case -1:
                        did = R.drawable.btn_selftimershake;
                        break;
                    case 0:
                        did = R.drawable.btn_selftimeroff;
                        break;
                    case 5:
                        did = R.drawable.btn_selftimer05;
                        break;
                    case 10:
                        did = R.drawable.btn_selftimer10;
                        break;
                    case 20:
                        did = R.drawable.btn_selftimer20;
                        break;
                    case 30:
                        did = R.drawable.btn_selftimer30;
                        break;
                }
                if (did >= 0)
                    changeButtonIcon(R.id.btn_timer, did);

                Log.i(logName, "set SelfTimer: " + settings.self_timer);
            }
        }
    }

    /**
     * Switches between camera 0 and camera 1 only when the device has at least two. The choice is
     * saved and the camera restarted after 100 ms behind the busy dialog.
     */
    public void onFlip(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            if (mCamera != null && mCamera.getNumberOfCamera() >= 2) {
                if (settings.cameraId == 0)
                    settings.cameraId = 1;
                else
                    settings.cameraId = 0;
                settings.save(this);
                busyDlg.start("restart camera...");
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        restartCamera();
                        busyDlg.dismiss();
                    }
                }, 100);
            }
        }
    }

    public void onShutter(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            // The shake setting (-1) has no detection, so it starts nothing and leaves the menus.
            if (settings.self_timer >= 0)
                showMenu(0);
            // With a 5 s timer the overlay shows 5, then each tick counts down 4 to 1, and the
            // tick at 5 s reaches 0 and calls shutterAction.
            if (settings.self_timer > 0) {
                cancelTimer = false;
                remainTimer = settings.self_timer;
                findViewById(R.id.self_timer).setVisibility(View.VISIBLE);
                showSelfTimer(remainTimer);
                mHandler.postDelayed(runSelfTimer, 1000);
            } else if (settings.self_timer >= 0) {
                shutterAction();
            }
        }
    }

    /**
     * Posting this fires the shutter as code does, skipping the click-rate check.
     */
    private final Runnable runShutter = new Runnable() {
        public void run() {
            onShutter(null);
        }
    };

    /**
     * A cancel takes effect at the next one-second tick, which restores the normal menu. Otherwise
     * each tick decrements the count and shows it, and shoots when it reaches 0.
     */
    private final Runnable runSelfTimer = new Runnable() {
        public void run() {
            if (cancelTimer) {
                // 自撮りタイマーのキャンセル
                findViewById(R.id.self_timer).setVisibility(View.INVISIBLE);
                showMenu(1);
            } else {
                remainTimer--;
                if (remainTimer > 0) {
                    Log.i(logName, "....timer " + remainTimer);
                    showSelfTimer(remainTimer);
                    mHandler.postDelayed(runSelfTimer, 1000);
                } else {
                    shutterAction();
                }
            }
        }
    };

    /**
     * Both text views show the same number. A value of 0 or less hides both.
     */
    private void showSelfTimer(int tim) {
        TextView tv = findViewById(R.id.self_timer_text);
        TextView tv2 = findViewById(R.id.self_timer_text2);

        if (tim > 0) {
            tv.setText(String.valueOf(tim));
            tv.setVisibility(View.VISIBLE);
            tv2.setText(String.valueOf(tim));
            tv2.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
            tv2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only raises the flag; runSelfTimer acts on it at its next tick.
     */
    public void onTimerCancel(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            Log.i(logName, "cancel self-timer");
            cancelTimer = true;
        }
    }

    /**
     * Resets the session counters, the stop flag and the error, then asks the camera for frames.
     * Composite requests all compositeNumber frames at once. Normal, bulb and continuous request
     * one frame, and onCaptureFinishedSub requests each further bulb or continuous frame.
     */
    private void shutterAction() {
        Log.i(logName, "Shutter!");
        enableTouches(false);

        if (mCamera != null) {
            capturedCount = 0;
            stopShooting = false;
            shootingError = null;
            captureStartTick = System.currentTimeMillis();

            switch (settings.modeId) {
                // 通常撮影
                case NgtShtSettings.kModeNormal:
                    mCamera.setCaptureCount(1);
                    break;
                // 合成撮影
                case NgtShtSettings.kModeComposite:
                    mCamera.setCaptureCount(settings.compositeNumber);
                    break;
                // バルブ撮影
                case NgtShtSettings.kModeBulb:
                    mCamera.setCaptureCount(1);
                    break;
                // 連続撮影
                case NgtShtSettings.kModeContinuous:
                    mCamera.setCaptureCount(1);
                    break;
            }
        }
    }

    /**
     * Raising both flags stops a running countdown at its next tick and a running capture at its
     * next frame in onCapture.
     */
    public void onStopShooting(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            // 連写停止
            cancelTimer = true;
            stopShooting = true;
            findViewById(R.id.shootingStopBtn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only a click toggles and saves the grid setting. A null view just re-applies it, for example
     * after a camera restart or an aspect change.
     */
    public void onGrid(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            if (view != null) {
                settings.grid = !settings.grid;
                settings.save(this);
            }
            grid(settings.grid);
        }
    }

    /**
     * View size and bitmap size are tracked separately. The layout is resized when the crop size
     * changes, and the bitmap is redrawn only when the grid is shown and its size differs from the
     * last drawing.
     */
    private int gridview_width = 0;
    private int gridview_height = 0;
    private int gridimg_width = 0;
    private int gridimg_height = 0;

    /**
     * Sizes the grid view to the camera's view crop and draws a rule-of-thirds overlay. A 1200 px
     * wide crop gets vertical lines at 400 and 800. Each set of lines and the border is drawn
     * twice, first as a wider half-transparent black shadow and then as a thin white line on top.
     */
    private void grid(boolean bGrid) {
        if (mCamera != null) {
            ImageView gv = findViewById(R.id.grid);

            if (!bGrid) {
                gv.setVisibility(View.INVISIBLE);
            } else {
                gv.setVisibility(View.VISIBLE);
            }

            int wd = mCamera.getViewCropWidth();
            int ht = mCamera.getViewCropHeight();

            // サイズが変更になった場合のみ実行

            if (wd != gridview_width || ht != gridview_height) {
                ViewGroup.LayoutParams paramLayout = gv.getLayoutParams();
                paramLayout.width = wd;
                paramLayout.height = ht;
                gv.setLayoutParams(paramLayout);
            }

            gridview_width = wd;
            gridview_height = ht;

            if (bGrid && (wd != gridimg_width || ht != gridimg_height)) {
                gridimg_width = wd;
                gridimg_height = ht;
                try {
                    // ARGB_4444 uses 2 bytes per pixel, half of ARGB_8888, which keeps the
                    // full-preview overlay smaller.
                    Bitmap bm = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(bm);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);

                    paint.setColor(Color.TRANSPARENT); // カラーの設定
                    paint.setStyle(Paint.Style.FILL); // スタイルの設定
                    canvas.drawRect(0, 0, wd, ht, paint); // 矩形の描画

                    // 第一回目で外枠の影を書き、二回目で本物を描く
                    for (int loop = 0; loop < 2; ++loop) {
                        if (loop == 0) {
                            paint.setStrokeWidth(3);
                            paint.setColor(0x80000000);
                        } else {
                            paint.setStrokeWidth(1);
                            paint.setColor(Color.WHITE);
                        }
                        paint.setStyle(Paint.Style.STROKE);

                        for (int i = 1; i < 3; ++i) {
                            float x = wd * i / 3.0f;
                            canvas.drawLine(x, 0, x, ht, paint);
                        }
                        for (int i = 1; i < 3; ++i) {
                            float y = ht * i / 3.0f;
                            canvas.drawLine(0, y, wd, y, paint);
                        }

                        if (loop == 0) {
                            paint.setStrokeWidth(6);
                        } else {
                            paint.setStrokeWidth(4);
                        }
                        canvas.drawRect(0, 0, wd, ht, paint);
                    }
                    gv.setImageBitmap(bm); // 表示
                } catch (OutOfMemoryError e) {
                    Log.e(logName, "OutOfMemory at grid");
                }
            }
        }
    }

    /**
     * Ignored until the camera is valid. A click toggles the flash; a null view re-applies the
     * current setting. The off and on buttons swap visibility, and on cameras without a flash both
     * are hidden and setFlash is not called.
     */
    public void onFlash(View view) {
        if (!validCamera || mCamera == null || mCamera.getCurrentCamera() == 3) {
            Log.i(logName, "canceled touch event until initialize camera.");
            return;
        }

        if (view == null || ButtonUtil.isClickable(this)) {
            if (view != null) {
                settings.flashLight = !settings.flashLight;
            }

            View btn = findViewById(R.id.btn_flash);
            View btn2 = findViewById(R.id.btn_flashon);

            if (mCamera.hasFlash(-1)) {
                if (settings.flashLight) {
                    btn.setVisibility(View.INVISIBLE);
                    btn2.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    btn2.setVisibility(View.INVISIBLE);
                }
                if (mCamera != null) {
                    mCamera.setFlash(settings.flashLight);
                }
            } else {
                btn.setVisibility(View.INVISIBLE);
                btn2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * touchShutter enables the long-press shutter. touchDesc makes the first time it is switched
     * on in this instance show the description popup; later times only show a toast.
     */
    private boolean touchShutter = false;
    private boolean touchDesc = true;
    private boolean touchFocus;
    private boolean touchExposure;

    /**
     * A null view, as from onCreate, does not toggle and only syncs the button icon.
     */
    public void onTouch(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            if (view != null) {
                touchShutter = !touchShutter;
            }
            int did;
            if (touchShutter) {
                if (touchDesc) {
                    touchDesc = false;
                    View menu = findViewById(R.id.touch_desc);
                    popupMenu(menu, view);
                } else {
                    Toast.makeText(this, getString(R.string.touch_desc), Toast.LENGTH_SHORT).show();
                }
                did = R.drawable.btn_touchon;
            } else {
                did = R.drawable.btn_touchoff;
            }
            View btn = findViewById(R.id.btn_touch);
            btn.setBackgroundResource(did);
        }
    }

    /**
     * Last AF lock state applied by onFocusLock. It is reported in the shutter analytics.
     */
    private boolean focusLocked = false;

    /**
     * A click toggles the camera's AF lock and reads it back. If the camera did not take the new
     * state, it returns before updating the icon or cursor. A null view only refreshes the icon
     * from camera state. The button is hidden when the camera has no autofocus.
     */
    public void onFocusLock(View view) {
        focusLocked = false;

        if (view == null || ButtonUtil.isClickable(this)) {
            if (mCamera != null) {
                View btn = findViewById(R.id.btn_focusLock);
                if (!mCamera.hasAutofocus(-1)) {
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    boolean bLocked = mCamera.isAfLocked();
                    if (view != null) {
                        if (!bLocked) {
                            bLocked = true;
                        } else {
                            bLocked = false;
                        }
                        mCamera.afLock(bLocked);
                        if (bLocked != mCamera.isAfLocked()) // 設定出来なかったので反映するのやめる
                            return;
                        moveFocus(0, 0, (bLocked ? kFocusLocked : kFocusContinuous));
                    }
                    btn.setBackgroundResource(bLocked ? R.drawable.btn_focuslock : R.drawable.btn_focus);

                    focusLocked = bLocked;
                }
            }
        }
    }

    /**
     * Last AE lock state applied by onExposureLock. It is reported in the shutter analytics.
     */
    private boolean exposureLocked = false;

    /**
     * Same flow as onFocusLock, using the camera's auto-exposure lock and the exposure cursor.
     */
    public void onExposureLock(View view) {
        exposureLocked = false;

        if (view == null || ButtonUtil.isClickable(this)) {
            if (mCamera != null) {
                View btn = findViewById(R.id.btn_exposureLock);
                if (!mCamera.hasAutoexposure(-1)) {
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setVisibility(View.VISIBLE);
                    boolean bLocked = mCamera.isAeLocked();
                    if (view != null) {
                        if (!bLocked) {
                            bLocked = true;
                        } else {
                            bLocked = false;
                        }
                        mCamera.aeLock(bLocked);
                        if (bLocked != mCamera.isAeLocked()) // 設定出来なかったので反映するのやめる
                            return;
                        moveExposure(0, 0, (bLocked ? kExposureLocked : kExposureContinuous));
                    }
                    btn.setBackgroundResource(bLocked ? R.drawable.btn_exposurelock : R.drawable.btn_exposure);

                    exposureLocked = bLocked;
                }
            }
        }
    }

    /**
     * Ads are stopped before the data list opens. onResume starts them again on return for free
     * users.
     */
    public void onAlbum(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            busyDlg.start(getString(R.string.finishShooting));

            mHandler.post(new Runnable() {
                public void run() {
                    Intent datalist = new Intent(getApplicationContext(), NgtShtDatalist.class);
                    stopAds();
                    startActivity(datalist);
                    busyDlg.dismiss();
                }
            });
        }
    }

    public void onAlbum_test(View view) {
        interstitialTest();
    }

    /**
     * Prepares an interstitial ad and shows it at once.
     */
    public void interstitialTest() {
        AdsInterstitial adsInt = new AdsInterstitial(this);
        adsInt.ready();
        adsInt.show();
    }

    public void onColor(View view) {

        if (view == null || ButtonUtil.isClickable(this)) {

        }
    }

    /**
     * The cover view that popupMenu shows under a popup; tapping it closes the popup.
     */
    public void onClickCover(View view) {
        if (view == null || ButtonUtil.isClickable(this)) {
            closeMenu();
        }
    }

    /**
     * Posted by as_startShooting to bring the camera back after a session.
     */
    private final Runnable mRestartShooting = new Runnable() {
        public void run() {
            restartCamera();
        }
    };

    /**
     * Receives each frame the camera captures. It counts the frame, updates the on-screen
     * progress, stores the frame and stops the camera when a stop or an error has been flagged.
     */
    private final CamPreview.CaptureCallback captureCallback = new CamPreview.CaptureCallback() {
        public void onCapture(byte[] data, int width, int height, CamPreview cam) {
            final int th_width = width;
            final int th_height = height;

            // Only the first frame fixes rotation and trim size. Rotation is 90 in portrait for
            // the back camera and 270 for the front, the reverse when upside down, 180 in
            // landscape left and 0 in landscape right. An orientation still at -1 gives 0. For 90
            // or 270 the crop's width and height swap, so a 1600x1200 crop becomes a 1200x1600
            // trim.
            if (capturedCount == 0) {
                final RSize th_size = new RSize(th_width, th_height);
                int rotation = 0;
                boolean bBack = (settings.cameraId == 0);
                switch (curOrientation) {
                    case OrientationPortrait:
                        rotation = (bBack ? 90 : 270);
                        break;
                    case OrientationLandscapeLeft:
                        rotation = (bBack ? 180 : 180);
                        break;
                    case OrientationPortraitUpsideDown:
                        rotation = (bBack ? 270 : 90);
                        break;
                    case OrientationLandscapeRight:
                        rotation = (bBack ? 0 : 0);
                        break;
                }
                int tw = mCamera.getRawviewCropWidth(); // ターゲットサイズ
                int th = mCamera.getRawviewCropHeight();
                final RSize th_trim;
                if (rotation == 90 || rotation == 270) {
                    th_trim = new RSize(th, tw);
                } else {
                    th_trim = new RSize(tw, th);
                }
                final int th_rotation = rotation; // CW回転

                Log.i(logName, "[shutter thread]... save ShootingInfo (thread "+shootThreadNum+")");

                mHandler.post(new Runnable() { public void run() {
                    final int jpegQuality = 100;
                    NgtShtData.initShootingInfo(settings.modeId, th_size, th_trim, th_rotation, jpegQuality, mCamera);
                }});
            }

            // The frame is counted before the stop check; the stop path takes the count back.
            captureLastTick = System.currentTimeMillis();
            ++capturedCount;
            Log.i(logName, "Capture " + capturedCount);

            // The white flash overlay blinks for every frame, except in bulb mode, where only the
            // first frame blinks.
            if (capturedCount == 1 || settings.modeId != NgtShtSettings.kModeBulb) // バルブ撮影は最初の1枚のみ
                mHandler.postDelayed(mShutterFlashOn, 1);

            // The frame that sees the stop is neither displayed nor stored, so it is uncounted.
            if (stopShooting || shootingError != null) {
                // 撮影停止
                Log.i(logName, "**** stop captrue!");
                --capturedCount;
                mCamera.stopCapture();
                return;
            }

            TextView info1 = findViewById(R.id.shootingInfo1);
            TextView info2 = findViewById(R.id.shootingInfo2);

            switch (settings.modeId) {
                case NgtShtSettings.kModeComposite: {   // 合成撮影
                    String strCnt = String.format("%d / %d", capturedCount, settings.compositeNumber);
                    String s = getString(R.string.shootingComposite) + "[" + strCnt + "]";
                    info1.setText(getString(R.string.shootingComposite));
                    info2.setText(strCnt);
                    break;
                }
                // Shows time remaining when bulbTime is set and elapsed time when it is 0, rounded
                // to the nearest second by the +500. With bulbTime 60 and 12.6 s elapsed, span is
                // 13 and the display reads 0:00:47.
                case NgtShtSettings.kModeBulb: {   // バルブ撮影
                    int s, m, h;
                    int span;
                    if (settings.bulbTime > 0) {
                        span = (int) ((System.currentTimeMillis() - captureStartTick + 500) / 1000);
                        span = settings.bulbTime - span;
                        if (span < 0)
                            span = 0;
                    } else {
                        span = (int) ((System.currentTimeMillis() - captureStartTick + 500) / 1000);
                    }
                    s = (span % 60);
                    m = (span / 60) % 60;
                    h = (span / 3600);
                    info1.setText(String.format("%d:%02d:%02d", h, m, s));
                    info2.setText(String.format("%d frames", capturedCount));
                    break;
                }
                case NgtShtSettings.kModeContinuous: {   // 連続撮影
                    String s = String.format("%d/%d", capturedCount, settings.continuousNumber);
                    info1.setText(s);
                    break;
                }
            }

            // for save thread...
            final int thCaptureId = capturedCount - 1;
            switch (settings.modeId) {
                case NgtShtSettings.kModeBulb:     // バルブ撮影
                    // Bulb frames go straight into the bulb image on this call. A failure ends the
                    // session with an error.
                    if ( ! NgtShtData.addBulbImage(data, th_width, th_height, thCaptureId)) {
                        // 保存に失敗したら撮影停止
                        stopShootingOnThread(thCaptureId);
                    }
                    break;
                default: {
                    // 保存スレッド数が上限の間は待機
                    while (shootThreadNum >= shootThreadMax) {
                        try {
                            Log.i(logName, "[shutter thread]... waiting anothre thread (thread "+shootThreadNum+")");
                            Thread.sleep(100);  // 100ms wait
                        } catch (InterruptedException e) {
                            ;
                        }
                    }

                    final byte[] th_data = data;

                    synchronized (NgtShtShooting.this) { ++shootThreadNum; }
                    Log.i(logName, "[shutter thread]... save capture image (thread "+shootThreadNum+")");
                    new Thread(new Runnable() {
                        public void run() {
                            if ( ! stopShooting) {
                                Log.i(logName, String.format("**** save frame %d", thCaptureId));
                                boolean ret = NgtShtData.saveCaptureImage(th_data, th_width, th_height, thCaptureId);
                                if ( ! ret && ! stopShooting) {
                                    // 保存でエラーが起きたら撮影停止
                                    stopShootingOnThread(thCaptureId);
                                }
                            }

                            synchronized (NgtShtShooting.this) { --shootThreadNum; }
                        }
                    }).start();
                }
            }
        }

        // Marks the session stopped with a save error. The posted onStopShooting hides the stop
        // button on the main thread. The error makes captureFinishedSub skip storing data and
        // makes afterShooting show a dialog.
        private void stopShootingOnThread(int frameId) {
            stopShooting = true;
            Log.e(logName, String.format("***** Failed capture [frames=%d]", frameId));
            shootingError = getString(R.string.failedSaveFrame);
            mHandler.post(new Runnable() {
                public void run() {
                    onStopShooting(null);
                }
            });
        }

        // Times the finish step and logs a warning when it takes more than 500 ms.
        public void onCaptureFinished()
        {
            long st = System.currentTimeMillis();
            onCaptureFinishedSub();
            long span = System.currentTimeMillis() - st;
            if (span > 500)
                Log.w(logName, "[skipped frames] onCaptureFinished "+span+"ms");
        }

        // Takes the frame count at entry. It then either requests the next frame and returns, or
        // writes the session summary and schedules the finish.
        private void onCaptureFinishedSub() {
            int frames = capturedCount;
            float speed = 0.0f;
            long tick = System.currentTimeMillis();

            switch (settings.modeId) {
                case NgtShtSettings.kModeContinuous: {
                    // 連写 ...再度キャプチャさせる
                    if (stopShooting || capturedCount >= settings.continuousNumber)
                        break;
                    // Waits for what is left of the interval since the last frame. With a 2.0 s
                    // interval and the last frame 0.7 s ago it waits 1300 ms; at 2.5 s ago it
                    // requests a frame at once. The return keeps the summary from being written
                    // before the run ends.
                    long waitMSec = (long) (settings.continuousInterval * 1000.0f - (System.currentTimeMillis() - captureLastTick));
                    if (waitMSec <= 0) {
                        mCamera.setCaptureCount(1); // 直接撮影
                    } else {
                        // 次のキャプチャの時刻に達するまで待機
                        mHandler.postDelayed(mContinueShooting, waitMSec);
                    }
                    return;
                }
                // Bulb asks for one more frame while the whole elapsed seconds stay below
                // bulbTime, or forever when bulbTime is 0. At 30.4 s with bulbTime 30, span is 30,
                // so the session ends with shutter speed 30.4; a stop ends it with the time so
                // far. Other modes record a speed of 0.
                case NgtShtSettings.kModeBulb: {
                    // バルブ撮影 ...再度キャプチャさせる
                    long span = tick - captureStartTick;
                    speed = span / 1000.0f;
                    if (stopShooting)
                        break;
                    span /= 1000;
                    if (settings.bulbTime == 0 || span < settings.bulbTime) {
                        mCamera.setCaptureCount(1); // 直接撮影
                        return;
                    } else {
                        // break ... captureFinishedSub へ
                    }
                    break;
                }
                default:
                    break;
            }

            // The summary goes into shootingInfo.sif in the raw cache directory. The native handle
            // is loaded, updated, written and then deleted, so the frame count, stitch count and
            // shutter speed are all in the file before the finish pass reads the data.
            String fileName = NgtShtData.getRawCachePath(null);
            fileName += "shootingInfo.sif";

            // 総フレーム枚数とか露出時間とかの情報をまとめ
            NdkCapture ndkCap = NdkCapture.getInstance();
            long info = ndkCap.loadShootingInfo(fileName);
            ndkCap.set_ShootingInfo_frames(info, frames);
            ndkCap.set_ShootingInfo_stitchCount(info, frames);
            ndkCap.set_ShootingInfo_shutterSpeed(info, speed);
            ndkCap.recordShootingInfo(info, fileName);
            ndkCap.deleteShootingInfo(info);

            // The analytics record the camera facing, mode, size and aspect as readable names,
            // with "unknown" for ids outside the known constants.
            fabric.cameraInfo.cameraId = (settings.cameraId == 0 ? "Back" : "Front");

            String mode;
            switch (settings.modeId) {
                case NgtShtSettings.kModeNormal:
                    mode = "Normal";
                    break;
                case NgtShtSettings.kModeComposite:
                    mode = "Composite";
                    break;
                case NgtShtSettings.kModeBulb:
                    mode = "Bulb";
                    break;
                case NgtShtSettings.kModeContinuous:
                    mode = "Continuous";
                    break;
                default:
                    mode = "unknown";
                    break;
            }
            fabric.cameraInfo.mode = mode;

            String size;
            switch (settings.sizeId) {
                case NgtShtSettings.kSizeS:
                    size = "S";
                    break;
                case NgtShtSettings.kSizeM:
                    size = "M";
                    break;
                case NgtShtSettings.kSizeL:
                    size = "L";
                    break;
                case NgtShtSettings.kSizeHD:
                    size = "HD";
                    break;
                default:
                    size = "unknown";
                    break;
            }
            fabric.cameraInfo.size = size;

            String aspect;
            switch (settings.aspectId) {
                case NgtShtSettings.kAspectSQRT:
                    aspect = "SQRT";
                    break;
                case NgtShtSettings.kAspectNTSC:
                    aspect = "NTSC";
                    break;
                case NgtShtSettings.kAspectFILM:
                    aspect = "FILM";
                    break;
                case NgtShtSettings.kAspectWIDE:
                    aspect = "WIDE";
                    break;
                default:
                    aspect = "unknown";
                    break;
            }
            fabric.cameraInfo.aspect = aspect;

            fabric.putCameraInfo();

            // Shutter analytics come from settings plus the touch and lock flags that this
            // activity keeps.
            fabric.shutterInfo.grid = settings.grid;
            fabric.shutterInfo.flash = settings.flashLight;
            fabric.shutterInfo.touchShutter = touchShutter;
            fabric.shutterInfo.selfTimer = settings.self_timer;
            fabric.shutterInfo.focusLocked = focusLocked;
            fabric.shutterInfo.exposureLocked = exposureLocked;

            fabric.putShutterInfo();

            fabric.userInfo.version = "3.3.1";
            // An editor mode outside the three known constants is reported as an empty string.
            fabric.userInfo.paid = (settings.paid ? "Paid" : "Free");
            String edMode = "";
            switch (settings.editorMode) {
                case NgtShtSettings.kEditorMode_EditImmediate:
                    edMode = "EditImm";
                    break;
                case NgtShtSettings.kEditorMode_SaveRaw:
                    edMode = "SaveRaw";
                    break;
                case NgtShtSettings.kEditorMode_Query:
                    edMode = "EdQuery";
                    break;
            }
            fabric.userInfo.editMode = edMode;
            fabric.userInfo.geoTag = (settings.geoTag ? "GeotagOn" : "GeotagOff");
            fabric.userInfo.saveTarget = (settings.useSdCard ? "Sdcard" : "Internal");

            fabric.putUserInfo();

            // ビジーインジケータを表示
            busyDlg.start(getString(R.string.finishShooting));

            // 撮影終了処理を遅延実行
            mHandler.post(new Runnable() {public void run() {
                long st = System.currentTimeMillis();
                captureFinishedSub();
                long span = System.currentTimeMillis() - st;
                if (span > 500)
                    Log.w(logName, "[skipped frames] captureFinished "+span+"ms");
            }});
        }

        ///// 撮影終了処理...captureFinished
        private void captureFinishedSub() {

            // スレッドの待ち合わせ
            long st = System.currentTimeMillis();
            int prv = shootThreadNum;
            while (shootThreadNum > 0) {
                if (prv != shootThreadNum){
                    Log.i(logName, String.format("[shutter thread] catch thread count : %d => %d", prv, shootThreadNum));
                    st = System.currentTimeMillis();
                    prv = shootThreadNum;
                }
                try {
                    Log.i(logName, "[shutter thread]... waiting saving thread (thread "+shootThreadNum+")");
                    Thread.sleep(100);  // 100ms wait
                    if (System.currentTimeMillis()-st > 5000) {
                        Log.e(logName, "[shutter thread] Timeout for waiting capture thread");
                        break;
                    }
                } catch (InterruptedException e) {
                    ;
                }
            }

            // 撮影終了メニュー表示
            showMenu(-1);
            Log.i(logName, "Capture Finished");

            if (mCamera != null)
                mCamera.stop(false);
            findViewById(R.id.shootingStopBtn).setVisibility(View.INVISIBLE);
            dataPath = null;

            // When there is an error, no data path is fixed and no icon is built, and
            // afterShooting shows the error.
            if (shootingError != null) {
                // 何もしない
            } else {
                // The geotag is stored only when geotagging is on and a location has been
                // received.
                if (settings.geoTag && shootingLocation.valid)
                    NgtShtData.setLocation(shootingLocation.longitude, shootingLocation.latitude, shootingLocation.altitude);
                dataPath = NgtShtData.fixShootingInfo(settings.modeId == NgtShtSettings.kModeBulb);

                // Set before the thread starts so mAfterShooting waits for it. The thread clears
                // it when done, whether or not an icon was made.
                busyCreateIcon = true;
                busyDlg.start("just moment...");
                new Thread(new Runnable() { public void run() {
                    Bitmap icon = null;
                    NgtShtData dt = new NgtShtData(dataPath);
                    if (dt != null) {
                        icon = dt.updateIcon();
                        dt.cleanup();
                    }
                    if (icon != null) {
                        final Bitmap lsticon= icon;

                        mHandler.post(new Runnable() { public void run() {
                            Button btn = findViewById(R.id.btn_album);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API level 16 以上の場合
                                btn.setBackground(new BitmapDrawable(NgtShtShooting.this.getResources(), lsticon));
                            } else {
                                btn.setBackgroundDrawable(new BitmapDrawable(NgtShtShooting.this.getResources(), lsticon));
                            }
                            // Keeping the icon in settings and saving it lets onResume show it on
                            // the album button again.
                            settings.lstIcon = lsticon;
                            settings.saveLstIcon(mAct);
                        }});
                    }

                    busyCreateIcon = false;
                }}).start();
            }

            mHandler.post(mAfterShooting);
        }
    };

    /**
     * Shows the white flash view and hides it 5 ms later, giving a brief blink per frame.
     */
    private final Runnable mShutterFlashOn = new Runnable() {
        public void run() {
            findViewById(R.id.shutterFlash).setVisibility(View.VISIBLE);
            mHandler.postDelayed(mShutterFlashOff, 5);
        }
    };
    private final Runnable mShutterFlashOff = new Runnable() {
        public void run() {
            findViewById(R.id.shutterFlash).setVisibility(View.INVISIBLE);
        }
    };

    // 連続撮影: 次のキャプチャを開始
    private final Runnable mContinueShooting = new Runnable() {
        public void run() {
            if (mCamera != null)
                mCamera.setCaptureCount(1); // 直接撮影
        }
    };

    /**
     * Set in captureFinishedSub and cleared by the icon thread. mAfterShooting polls it every 100
     * ms.
     */
    private boolean busyCreateIcon = false;

    /**
     * Re-posts itself every 100 ms until the icon thread finishes, then closes the busy dialog and
     * picks the next step.
     */
    private final Runnable mAfterShooting = new Runnable() {
        public void run() {
            if (busyCreateIcon) {
                // アイコンの生成中...再び遅延
                mHandler.postDelayed(mAfterShooting, 100);
            } else {
                // 完了...ダイアログを閉じる
                busyDlg.dismiss();

                afterShooting();
            }
        }
    };

    /**
     * Makes startAds prepare billing only on its first call in each instance.
     */
    private boolean tryRecoverItem = true; // 購入アイテムの回復を試みるか

    /**
     * Billing reports back here, and a true result removes the ads.
     */
    NgtShtBilling.ResultCallback mPrepareCallback = new NgtShtBilling.ResultCallback() {
        public void onFinished(boolean result) {
            if (result)
                stopAds();
        }
    };

    // 傾きセンサの処理
    private int curOrientation = -1;
    private float curAccel = 1.0f;
    private final List<Float> lstAcc = new ArrayList<Float>();
    private final int accCntMax = 30;
    private final int accCntMin = 3;

    /**
     * The sensitivity bar runs from 0 to 200 and covers powers of ten from -1 to +1, so the bar
     * maps to values 0.1 through 10.
     */
    private final int shakeBarMax = 100;
    private final int senseBarMax = 200;
    private final float senseMinE = -1;
    private final float senseMaxE = +1;

    /**
     * Counts readings since registration. On int overflow it starts again at 1 so it never reads
     * as zero or negative.
     */
    private int acccnt;
    /**
     * Last normalised acceleration vector.
     */
    private float post_accx;
    private float post_accy;
    private float post_accz;

    /**
     * The best location received so far. valid is false until the first one arrives.
     */
    class ShootingLocation {
        boolean valid;
        float accuracy;
        long time;
        String provider;
        double longitude;
        double latitude;
        double altitude;
    };

    /**
     * Static so a location survives recreation of the activity in the same process. startGps
     * creates it once.
     */
    private static ShootingLocation shootingLocation;

    private LocationManager mLocationManager;

    /**
     * Starts at -1 so the first showGeotagMark call always updates the icon.
     */
    private int geotagMarkStat = -1;

    /**
     * Keeps a new location if none is stored yet, if its accuracy radius is equal or smaller, or
     * if the stored one is more than 60 s old. A stored 20 m reading replaced by a 35 m one 30 s
     * later is rejected; the same reading 70 s later is accepted.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (shootingLocation == null) {
                Log.i(logName, "[gps] shootingLocation == null");
                return;
            }

            String provider = location.getProvider();
            float accuracy = location.getAccuracy();
            long time = location.getTime();
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            double altitude = location.getAltitude();
            // An altitude of exactly 0 counts as no altitude.
            boolean hasAlt = (location.hasAltitude() && altitude != 0.0);
            float spansec = (shootingLocation.valid ? (time-shootingLocation.time)/1000.0f : 0.0f);

            boolean update = false;
            if ( ! shootingLocation.valid) {
                update = true;
            } else if (accuracy <= shootingLocation.accuracy) {
                update = true;
            } else if (spansec > 60.0f) {
                // 1[min.]以上経っていたら更新
                update = true;
            }

            if (hasAlt) {
                Log.i(logName, "[gps] "+(update?"o":"-")+"("+provider+":"+accuracy+")"+longitude+", "+latitude+", "+altitude+"(time:"+(spansec)+")");
            } else {
                Log.i(logName, "[gps] "+(update?"o":"-")+"("+provider+":"+accuracy+")"+longitude+", "+latitude+", no-alt(time:"+(spansec)+")");
            }

            if (update) {
                shootingLocation.provider = provider;
                shootingLocation.accuracy = accuracy;
                shootingLocation.time = time;
                shootingLocation.longitude = longitude;
                shootingLocation.latitude = latitude;
                if (hasAlt)
                    shootingLocation.altitude = altitude;
                shootingLocation.valid = true;
            }

            // Even a rejected location can fill in an altitude that the stored location lacks.
            if (hasAlt && shootingLocation.altitude == 0.0)
                shootingLocation.altitude = altitude;

            // Posted to mHandler because startGps also calls this method directly when seeding the
            // location.
            mHandler.post(new Runnable() { public void run() {
                showGeotagMark(2); // on
            }});
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * With an error, it shows the message and restarts the camera. Otherwise editorMode chooses: 0
     * opens the editor, 1 saves RAW and restarts, 2 shows the choice menu, whose buttons call the
     * three handlers below.
     */
    private void afterShooting() {
        if (shootingError != null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage(shootingError);
            ad.setTitle(getString(R.string.shootingError));
            ad.create();
            ad.show();

            as_startShooting();
        } else {
            boolean bQuery = false;

            switch (NgtShtSettings.getSettings().editorMode) {
                case 0:     // すぐに編集
                    as_startEditor();
                    break;
                case 1:     // RAW保存
                    as_saveRaw();
                    break;
                case 2:     // 毎回確認
                    bQuery = true;
                    break;
                default:
                    break;
            }
            if (bQuery) {
                if (busyDlg != null)
                    busyDlg.dismiss();
                findViewById(R.id.menu_editor).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each editor-menu handler hides the menu first, then takes its branch.
     */
    public void onEdEdit(View view) {
        findViewById(R.id.menu_editor).setVisibility(View.INVISIBLE);
        as_startEditor();
    }

    public void onEdSave(View view) {
        findViewById(R.id.menu_editor).setVisibility(View.INVISIBLE);
        as_saveRaw();
    }

    public void onEdRetake(View view) {
        findViewById(R.id.menu_editor).setVisibility(View.INVISIBLE);
        as_startShooting();
    }

    /**
     * Continuous sessions open NgtShtContinuousActivity and other modes open NgtShtEditor. Both
     * get dataPath as the DataPath extra, and ads stop first.
     */
    private void as_startEditor() {
        // 編集アクティビティの起動
        busyDlg.start(getString(R.string.finishShooting));

        mHandler.post(new Runnable() { public void run() {
            if (settings.modeId == NgtShtSettings.kModeContinuous) { // 連続撮影
                Intent editor = new Intent(getApplicationContext(), NgtShtContinuousActivity.class);
                editor.putExtra("DataPath", dataPath);
                stopAds();
                startActivity(editor);
                busyDlg.dismiss();
            } else {  // 連続撮影以外
                Intent editor = new Intent(getApplicationContext(), NgtShtEditor.class);
                editor.putExtra("DataPath", dataPath);
                stopAds();
                startActivity(editor); // 他Activityの起動
                busyDlg.dismiss();
            }
        }});
    }

    /**
     * Closes any busy dialog and posts the camera restart.
     */
    private void as_startShooting() {
        // 撮影再開処理
        if (busyDlg != null)
            busyDlg.dismiss();
        mHandler.post(mRestartShooting);
    }

    /**
     * Saves to the SD card or internal storage according to useSdCard, 100 ms after the busy
     * dialog is shown, then restarts the camera.
     */
    private void as_saveRaw() {
        if (busyDlg != null)
            busyDlg.dismiss();
        busyDlg.start(getString(R.string.save_raw));
        mHandler.postDelayed(new Runnable() {public void run() {
            NgtShtData.saveRaw(dataPath, NgtShtSettings.getSettings().useSdCard, true);
            busyDlg.dismiss();

            as_startShooting();
        }}, 100);
    }

    /**
     * Yes marks the item for consumption before billing is prepared; No prepares billing without
     * it.
     */
    private void queryConsume() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage("正規版を取り消しますか？(消費)");

        final Activity shooting = this;

        //ダイアログのボタンにクリックイベントを追加
        ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                billMan.consumeItem = true;
                billMan.prepareBilling(shooting, mPrepareCallback);
            }
        });
        ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                billMan.prepareBilling(shooting, mPrepareCallback);
            }
        });
        ad.create();
        ad.show();
    }

    /**
     * Creates the billing object lazily with the activity stored in onCreate; before onCreate that
     * reference is null.
     */
    public static void checkBillMan() {
        if (billMan == null) {
            billMan = new NgtShtBilling(theNgtShtShooting);
        }
    }

    /**
     * Only for free users. The first call in each instance also prepares billing. The ad container
     * is set to 50 dp high.
     */
    private void startAds() {
        if ( ! settings.paid) {
            if (tryRecoverItem) {
                tryRecoverItem = false;
                checkBillMan();
                billMan.prepareBilling(this, mPrepareCallback);
            }

            // 広告開始
            if (ads == null)
                ads = new AdsUtil();
            RelativeLayout adBase = findViewById(R.id.adBase);
            ads.startAds(this, adBase, "YOUR_AD_UNIT_ID");
            View av = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
            lp.height = ScreenUtil.dpToPix(this, 50.0f);
            av.setLayoutParams(lp);
        }
    }

    /**
     * Stops and drops the ads. The container collapses to 0 only for paid users; free users keep
     * the 50 dp space while another screen is open.
     */
    private void stopAds() {
        if (ads != null) {
            ads.stopAds();
            ads = null;
        }
        if (NgtShtSettings.getSettings().paid) {
            View av = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
            lp.height = ScreenUtil.dpToPix(this, 0.0f);
            av.setLayoutParams(lp);
        }
    }

    /**
     * Forwards a purchase result only when the billing object exists.
     */
    public static void billingResult(int requestCode, int resultCode, Intent data) {
        if (billMan != null)
            billMan.billingResult(requestCode, resultCode, data);
    }

    /**
     * Only one popup at a time: menuBusy refuses new ones until closeMenu runs, and curMenu is the
     * one to hide.
     */
    private boolean menuBusy = false;
    private View curMenu = null;
    /**
     * Returns false and changes nothing while another popup is open. Otherwise it draws the
     * balloon next to the button (null for the mode sub-menus), shows it and raises the cover. A
     * null menu still sets the busy flag and the cover.
     */
    private boolean popupMenu(View menu, View btn) {
        if (menuBusy) {
            Log.e(logName, "menu is busy now!");
            return false;
        }
        curMenu = menu;
        if (curMenu != null) {
            DrawMenuBalloon.DrawBalloon2(this, (ViewGroup) menu, menu, btn);
            curMenu.setVisibility(View.VISIBLE);
        }
        menuBusy = true;
        setMenuCover(true);
        return true;
    }

    /**
     * Clears menuBusy, hides the cover and any open popup.
     */
    private void closeMenu() {
        setMenuCover(false);
        if (curMenu != null)
            curMenu.setVisibility(View.INVISIBLE);
        curMenu = null;
        menuBusy = false;
    }

    private void setMenuCover(boolean on) {
        View cover = findViewById(R.id.menu_cover);
        if (cover != null)
            cover.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Skips a null view. changeButtonIcon below does no such check.
     */
    private void setDrawableToView(View view, int drawableid) {
        if (view != null) {
            view.setBackgroundResource(drawableid);
        }
    }

    private void changeButtonIcon(int btnid, int drawid) {
        View btn = findViewById(btnid);
        btn.setBackgroundResource(drawid);
    }

    /**
     * Points the camera's frame callback back at captureCallback.
     */
    private void setupCapture() {
        if (mCamera != null) {
            mCamera.setCallback(captureCallback);
        }
    }

    ////////////////////////////////////////////////////////////
    // センサ系

    private SensorManager mSensorManager;

    /**
     * Runs on the Timer's own thread every 100 ms; each run posts an empty runnable to
     * shoothandler.
     */
    private class MainTimerTask extends TimerTask {
        public void run() {
            shoothandler.post(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /**
     * Maps a value to the 0..200 bar on a base-10 log scale: 1 maps to 100, 10 to 200 and 0.1 to
     * 0. Values beyond the range are clamped, and 0 or a negative value also gives 0 because the
     * log becomes -Infinity or NaN.
     */
    private int senseToBar(float s) {
        int bar = (int) (((float) (Math.log(s) / Math.log(10)) - senseMinE) * senseBarMax / (senseMaxE - senseMinE) + 0.5f);
        if (bar < 0)
            bar = 0;
        if (bar > senseBarMax)
            bar = senseBarMax;
        return bar;
    }

    /**
     * Inverse of senseToBar: 10 raised to bar*2/200-1, so bar 0, 100 and 200 give 0.1, 1 and 10.
     */
    private float barToSense(int bar) {
        return (float) Math.pow(10, bar * (senseMaxE - senseMinE) / senseBarMax + senseMinE);
    }

    private void initAccelSensor() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * Registers the first accelerometer at UI rate and restarts the reading count. Without an
     * accelerometer nothing is registered and curOrientation stays where it was.
     */
    private void registAccelSensor() {
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            Sensor s = sensors.get(0);
            mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        }
        acccnt = 0;
    }

    /**
     * Removes this listener from every sensor it was registered on.
     */
    private void unregistAccelSensor() {
        mSensorManager.unregisterListener(this);
    }

    /**
     * Sets curAccel back to 1 and drops the oldest entries until lstAcc holds at most 3.
     */
    private void resetAccel() {
        curAccel = 1.0f;
        while (lstAcc.size() > 3)
            lstAcc.remove(0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Normalises the gravity vector, then picks an orientation when one axis component reaches
     * 0.75 in size, which is within about 41° of that axis. Portrait is checked first. Between the
     * thresholds, for example lying flat at (0,0,1), the previous orientation is kept. A
     * zero-length vector is left unscaled and also keeps it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float accx = event.values[0];
            float accy = event.values[1];
            float accz = event.values[2];
            float len = (float) Math.sqrt((double) accx * accx + accy * accy + accz * accz);
            if (len > 0.0f) {
                accx /= len;
                accy /= len;
                accz /= len;
            }

            int prv = curOrientation;
            if (accy >= 0.75f)
                curOrientation = OrientationPortrait; // Portrate
            else if (accy < -0.75f)
                curOrientation = OrientationPortraitUpsideDown; // PortrateReverse
            else if (accx < -0.75f)
                curOrientation = OrientationLandscapeLeft; // LandScapeLeft
            else if (accx >= 0.75f)
                curOrientation = OrientationLandscapeRight; // LandScapeRight

            if (prv != curOrientation) {
                Log.i(logName, "orientation " + curOrientation + "(<= " + prv + ")");
            }

            post_accx = accx;
            post_accy = accy;
            post_accz = accz;

            acccnt++;
            if (acccnt <= 0)
                acccnt = 1;
        }
    }

    /**
     * 0 hides the icon, 1 shows geotag off and 2 shows geotag on. Repeated calls with the same
     * value skip the view work; an unknown value is recorded but leaves the view alone.
     */
    private void showGeotagMark(int stat) {
        // 0=none, 1=gpsOff, 2=gpsOn
        if (stat != geotagMarkStat) {
            geotagMarkStat = stat;

            View mark = findViewById(R.id.geotag_icon);
            if (mark != null) {
                switch (stat) {
                    case 0:
                        mark.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        mark.setBackgroundResource(R.drawable.geotag_off);
                        mark.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mark.setBackgroundResource(R.drawable.geotag_on);
                        mark.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request codes that tell the permission results apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_GPS_PERMISSION = 1001;
    private static final int REQUEST_SDCARD_PERMISSION = 1002;
    /**
     * Lives only as long as this instance, so a new activity instance asks again.
     */
    private boolean sdPermissionDenied = false;

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An SD card grant repeats the search done in setupStorage; a denial shows a toast and is
        // kept, so setupStorage does not ask again on the next resume.
        if (requestCode == REQUEST_SDCARD_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileUtil.searchSdCardPath();
            } else {
                // Permission request was denied.
                sdPermissionDenied = true;
                Toast.makeText(this, getString(R.string.no_sdcard_permission), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_GPS_PERMISSION) {
            // A grant restarts GPS on the main thread. A denial, or an empty result from a
            // cancelled request, turns geotagging off, saves that and hides the mark.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHandler.post(new Runnable() { public void run() {
                    startGps();
                }});
            } else {
                settings.geoTag = false;
                settings.save(this);

                mHandler.post(new Runnable() { public void run() {
                    showGeotagMark(0);
                }});
            }
        }
    }

    /**
     * Searches for the SD card path on every resume. It asks for write permission only while it is
     * not granted and has not been denied in this instance.
     */
    private void setupStorage() {
        // Externalストレージ書き込み権限の確認
        FileUtil.searchSdCardPath();
        int perm = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED && !sdPermissionDenied) {
            Log.e(logName, "[camera] Missing Camera permissions");
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_SDCARD_PERMISSION
            );
        }
    }

    /**
     * Sets the mark first: 0 when geotagging is off, 1 when it is on with no location yet, 2 when
     * a location is held. Without either location permission it requests fine location and
     * returns; the result handler calls this again after a grant.
     */
    @SuppressWarnings("ResourceType")
    private void startGps() {
        if (shootingLocation == null) {
            shootingLocation = new ShootingLocation();
            shootingLocation.valid = false;
        }

        int code = 0;
        if (settings.geoTag) {
            if (shootingLocation.valid)
                code = 2;
            else
                code = 1;
        }
        showGeotagMark(code);

        if (settings.geoTag) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            int permFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permCoas = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permFine != PackageManager.PERMISSION_GRANTED && permCoas != PackageManager.PERMISSION_GRANTED) {
                Log.e(logName, "[gps] Missing GPS permissions");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                        REQUEST_GPS_PERMISSION
                );
            } else {
                try {
                    Location loc;
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // Needs at least one enabled provider. If there is none, geotagging is turned
                    // off in memory only, without saving.
                    String provider = mLocationManager.getBestProvider(criteria, true);

                    if (provider != null) {
                        // 前回分を取得
                        if (!shootingLocation.valid) {
                            loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (loc != null) mLocationListener.onLocationChanged(loc);

                            loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (loc != null) mLocationListener.onLocationChanged(loc);

                            loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            if (loc != null) mLocationListener.onLocationChanged(loc);
                        }
                        if (shootingLocation.valid) {
                            Log.i(logName, "[gps] start location system : "+
                                    " : " + shootingLocation.longitude +
                                    ", " + shootingLocation.latitude +
                                    ", " + shootingLocation.altitude);

                        } else {
                            Log.i(logName, "[gps] start location system : ");
                        }

                        // Registers for passive, network and GPS updates every 1 s or 10 m. A
                        // provider that throws IllegalArgumentException is logged and skipped, and
                        // the rest still register.
                        try {
                            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 10, mLocationListener);
                        } catch (IllegalArgumentException e) {
                            Log.e(logName, "illegalArgument: provider="+LocationManager.PASSIVE_PROVIDER);
                        }
                        try {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, mLocationListener);
                        } catch (IllegalArgumentException e) {
                            Log.e(logName, "illegalArgument: provider="+LocationManager.NETWORK_PROVIDER);
                        }
                        try {
                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, mLocationListener);
                        } catch (IllegalArgumentException e) {
                            Log.e(logName, "illegalArgument: provider="+LocationManager.GPS_PROVIDER);
                        }
                    } else {
                        // どのプロバイダも使えない
                        Log.e(logName, "[gps] no provider");
                        settings.geoTag  = false;
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(logName, "[gps] illegal argument exception");
                    settings.geoTag  = false;
                } catch (Exception e) {
                    Log.e(logName, "[gps] other exception");
                    settings.geoTag  = false;
                }
            }
        }
    }

    /**
     * Removes updates only while a location permission is held, then sets the manager to null so a
     * second call does nothing.
     */
    private void stopGps() {
        if (mLocationManager != null) {
            int permFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permCoas = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permFine == PackageManager.PERMISSION_GRANTED || permCoas == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(mLocationListener);
                mLocationManager = null;
                Log.i(logName, "[gps] stop location system");
            }
        }
    }

}
