/*
 * Shows the frames of a multi-frame shot one at a time: each frame's colour-adjusted image is
 * built once, saved as a JPEG in the app cache and displayed from there. Swipes or the prev/next
 * buttons change the frame index and raise request flags. A 100 ms Timer posts canvasTimer to the
 * UI thread, and each tick handles at most one pending request, waiting while a build is still
 * running. The doneEditColors array records which frames already have a cache image, and onEdit
 * clears it so every frame is rebuilt after the editor returns.
 */
package com.mibevik.nightshooting3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevik.common.AdsUtil;
import com.mibevik.common.ButtonUtil;
import com.mibevik.common.FileUtil;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.util.BusyIndicatorDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class NgtShtContinuousActivity extends Activity {

    /**
     * Intent extra key for the path of the shooting data; onEdit passes the same path on to the
     * editor under the literal "DataPath".
     */
    public static final String kExDataPath = "DataPath";                    // 引き継ぎデータ

    final private String logName = "ContinuousAct";

    // 広告
    private AdsUtil ads;

    // その他設定
    private Activity mAct = this;
    private NgtShtSettings settings = NgtShtSettings.getSettings();

    // タイマー
    private Timer mainTimer;
    private MainTimerTask mainTimerTask;
    private Handler mainHandler = new Handler();

    // 編集用
    private NgtShtData editSrc;
    private String dataPath = "";

    // プレビュー用
    private BusyIndicatorDialog busyDlg;
    /**
     * Starts at -1 so the first progress value, even 0%, differs and is shown in the busy dialog.
     */
    private int prvEditSrcRate = -1;

    // viewオブジェクト
    private View previewBase;

    // プレビューのサイズ
    private int previewWidth = 0;
    /**
     * Stay zero until the first layout pass measures previewBase, and updateCanvas draws nothing
     * while either is zero.
     */
    private int previewHeight = 0;

    /**
     * One entry per frame, set true once a build or colour edit has been started for that frame
     * and its cache save queued.
     */
    private boolean[] doneEditColors = null;

    private boolean dataError = false;

    private int editFrames;
    /**
     * Zero-based frame shown, kept within 0..editFrames-1 by onPrev and onNext.
     */
    private int curFrameIdx;

    // スワイプ用
    private GestureDetector mGestureDetector;

    // オーバーライド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngt_sht_continuous);

        Intent receiveIntent = getIntent();
        dataPath = receiveIntent.getStringExtra(kExDataPath);
        // With no path, only a non-cancelable dialog is shown whose OK closes the activity; no
        // data, timer or gesture detector is created in this branch.
        if (dataPath == null){
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            String msg = getString(R.string.data_is_null_msg);
            ad.setMessage(msg);
            ad.setCancelable(false);
            ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finishEditor();
                }
            });
            ad.create();
            ad.show();
            dataError = true;
        } else {
            Log.i(logName, "extra[" + kExDataPath + "] = '" + dataPath + "'");

            editSrc = new NgtShtData(dataPath);
            // Frame count comes from the shooting info and is cast to int; it sizes doneEditColors
            // and bounds onNext.
            editFrames = (int)editSrc.getShootingInfo(NgtShtData.ShootingInfoId.kFrames);

            curFrameIdx = 0;
            prvEditSrcRate = -1;
            reqReloadSrc = false;
            reqBuildSrc = false;
            reqEditColors = false;
            reqUpdate = false;

            slideAnimeDir = 0;

            // プレビューのサイズ取得用ビュー
            previewBase = findViewById(R.id.previewBase);
            ViewTreeObserver viewTreeObserver = previewBase.getViewTreeObserver();
            // Runs on every layout pass but only stores a new size when both sides are positive
            // and one of them changed.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    int wd = previewBase.getWidth();
                    int ht = previewBase.getHeight();
                    if (wd > 0 && ht > 0 && (wd != previewWidth || ht != previewHeight)) {
                        previewWidth = wd;
                        previewHeight = ht;
                        setupScrollView();
                    }
                }
            });

            // メインタイマーを起動
            mainTimer = new Timer();
            mainTimerTask = new MainTimerTask();
            // First tick after 100 ms, then every 100 ms until the timer is cancelled in
            // finishEditor or onDestroy.
            mainTimer.schedule(mainTimerTask, 100, 100);

            // Must run after editFrames is read, since the array is sized from it.
            clearFlags();

            initSwipe();
        }
    }

    void clearFlags() {
        doneEditColors = new boolean[editFrames];
        for (int i = 0; i < editFrames; i++) {
            doneEditColors[i] = false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // 広告を表示 or 非表示で回避
        if (settings.paid) {
            stopAds();
        } else {
            if (ads == null) {
                startAds();
            }
            if (ads != null) {
                ads.resumeAds();
            }
        }

        // Every resume, including the first start and the return from the editor, queues a reload;
        // the timer then reloads shooting info and colour parameters and rebuilds the current
        // frame.
        reqReloadSrc = true;
    }

    private void setupScrollView() {
    }

    @Override
    public void onDestroy() {
        Log.i(logName, "onDestroy()");
        stopAds();
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean isDisp = true;
        // Back is never passed to the superclass, so the default finish does not happen: the press
        // is consumed and the release opens the exit confirmation.
        if(e.getKeyCode() == KeyEvent.KEYCODE_BACK){
            int action = e.getAction();
            if(action == KeyEvent.ACTION_DOWN){
            }
            else if (action == KeyEvent.ACTION_UP){
                onReturnToShoot(null);
                isDisp = false;
            }
        }
        else {
            isDisp = super.dispatchKeyEvent(e);
        }
        return isDisp;
    }

    // 色調編集とプレビューに戻る
    public void onEdit(View view) {
        // Both preview views drop their bitmaps before the editor starts.
        ImageView preview = findViewById(R.id.preview);
        if (preview != null) {
            preview.setImageBitmap(null);
        }
        ImageView preview0 = findViewById(R.id.preview0);
        if (preview0 != null) {
            preview0.setImageBitmap(null);
        }
        Intent editor = new Intent(getApplicationContext(), NgtShtEditor.class);

        // The frame index travels as a decimal string, e.g. "2" for the third frame.
        String frameIdxStr = String.format("%d", curFrameIdx);
        editor.putExtra("FrameIndex", frameIdxStr);
        editor.putExtra("DataPath", dataPath);

        stopAds();
        // エディタを表示
        startActivity(editor);
        // Marks every frame as not built, so after returning each frame visited is rebuilt with
        // the edited colours instead of read from the old cache.
        clearFlags();
    }

    public void onSave(View view) {
    }

    public void onReturnToShoot(View view) {
        // A null view means the call came from the back key, which skips the
        // ButtonUtil.isClickable check.
        if (view == null || ButtonUtil.isClickable(this)) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            String msg = getString(R.string.query_exit_editor_msg);
            ad.setMessage(msg);
            ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finishEditor();
                }
            });
            ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //キャンセルの場合
                }
            });
            ad.create();
            ad.show();
        }
    }

    /**
     * Cancelling the timer stops canvasTimer from being posted again after finish.
     */
    private void finishEditor() {
        stopAds();
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        finish();
    }

    private void startAds() {
        if (ads == null) {
            ads = new AdsUtil();
        }
        RelativeLayout adBase = findViewById(R.id.adBase);
        // 広告ユニット
        ads.startAds(this, adBase, "YOUR_AD_UNIT_ID");
        View av = findViewById(R.id.adBase);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
        // The ad area is given a height of 50 dp.
        lp.height = ScreenUtil.dpToPix(this, 50f);
        av.setLayoutParams(lp);
    }

    private void stopAds() {
        if (ads != null) {
            ads.stopAds();
            ads = null;
        }
        // The ad area collapses to zero height only for paid users; for others the space stays
        // reserved.
        if (settings.paid) {
            View av = findViewById(R.id.adBase);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) av.getLayoutParams();
            lp.height = ScreenUtil.dpToPix(this, 0f);
            av.setLayoutParams(lp);
        }
    }

    // フレーム画像のキャッシュフォルダ
    private final static String kCacheImageFolder = "continuous_cache/";

    private Bitmap loadCacheImage() {
        String dir = FileUtil.getWorkingFilename(kCacheImageFolder, FileUtil.FileSystemType.kFsApplicationCache, this);
        // One file per frame in the app cache folder, e.g. frame index 3 reads cacheImage3.jpg;
        // decodeFile returns null when the file is missing or unreadable.
        String fname = dir + String.format("cacheImage%d.jpg", curFrameIdx);
        Log.i(logName, "load-cache: " + fname);
        return BitmapFactory.decodeFile(fname);
    }

    private boolean saveCacheImage(Bitmap bmp) {
        boolean rc = false;

        String dir = FileUtil.getWorkingFilename(kCacheImageFolder, FileUtil.FileSystemType.kFsApplicationCache, this);
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Named by cacheFrameIdx rather than curFrameIdx, so the image lands under the frame that
        // was built even if the user has moved on since.
        String fname = dir + String.format("cacheImage%d.jpg", cacheFrameIdx);
        FileOutputStream out = null;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Compressed in memory at JPEG quality 100 first, then written to the file in a single
            // call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            byte[] jpg = os.toByteArray();
            os.close();
            out = new FileOutputStream(fname);
            out.write(jpg, 0, jpg.length);
            // 上書き保存
            out.flush();
            rc = true;
        } catch (FileNotFoundException fnfe) {
            Log.e("Editor", "FileNotFound Exception");
        } catch (IOException ioe) {                    // 例外
            Log.e("Editor", "IOException");
        } finally {
            // Closed in finally so the file handle is released whichever branch ran.
            if (out != null) {
                // ファイルクローズ
                try {
                    out.close();
                } catch (IOException ioe) {
                    Log.e("Editor", "IOException 2");
                }
            }
        }
        return rc;
    }

    // スワイプ検出の初期化
    private void initSwipe() {
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            try {
                float distance_x = Math.abs(event1.getX() - event2.getX());
                velocityX = Math.abs(velocityX);
                Log.i(logName, "横の移動距離:" + distance_x + " 横の移動スピード:" + velocityX);
                // A fling with more than 250 px of vertical travel is ignored. Otherwise it needs
                // over 50 px horizontal travel and over 200 px/s speed: from x=400 to x=300 at 800
                // px/s goes to the next frame, the reverse to the previous. Exceptions are
                // swallowed and false is always returned.
                if (Math.abs(event1.getY() - event2.getY()) > 250) {// 縦の移動距離が大きすぎるとき
                    Log.i(logName, "縦の移動距離が大きすぎ");
                } else{
                    if ((event1.getX() - event2.getX()) > 50 && Math.abs(velocityX) > 200) {
                        // 右から左に流した
                        onNext(null);
                    } else if ((event2.getX() - event1.getX()) > 50 && Math.abs(velocityX) > 200) {
                        // 左から右に流した
                        onPrev(null);
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    };

    private Bitmap curBitmap = null;

    private boolean reqUpdate = false;
    private static final int kPreviewMgn = 10;                  // プレビュー画面の余白

    private int slideAnimeDir = 0;

    /**
     * The current bitmap moves to preview0 while updateCanvas loads the new frame into preview;
     * then both views animate for 250 ms, using the right-hand animations when dir is positive
     * (onNext) and the left-hand ones otherwise.
     */
    private void slideCanvas(int dir) {
        ImageView oldView = findViewById(R.id.preview0);
        ImageView newView = findViewById(R.id.preview);

        oldView.setImageBitmap(curBitmap);
        // Cleared so that if the new frame fails to load, curBitmap does not keep pointing at the
        // image now shown in the old view.
        curBitmap = null;
        oldView.setVisibility(View.VISIBLE);
        oldView.setTranslationX(0.0f);

        updateCanvas();

        int dur = 250;

        int inId;
        int outId;

        if (dir > 0) {
            inId = R.anim.slide_right_in;
            outId = R.anim.slide_right_out;
        } else {
            inId = R.anim.slide_left_in;
            outId = R.anim.slide_left_out;
        }

        // 旧画像を送り出す
        Animation animeOut = AnimationUtils.loadAnimation(this, outId);
        animeOut.setDuration(dur);
        oldView.startAnimation(animeOut);

        // 新画像を送り込む
        Animation animeIn = AnimationUtils.loadAnimation(this, inId);
        animeIn.setDuration(dur);
        newView.startAnimation(animeIn);
    }

    void updateCanvas() {
        if (previewWidth > 0 && previewHeight > 0) {
            Bitmap dspBmp = loadCacheImage();
            if (dspBmp != null) {
                int bmpWidth = dspBmp.getWidth();
                int bmpHeight = dspBmp.getHeight();
                Log.i(logName, String.format("bmp[%d x %d]", bmpWidth, bmpHeight));

                TextView tv = findViewById(R.id.edTitle);
                String title = getString(R.string.continuous_name);
                // Title shows a one-based position, e.g. index 2 of 10 frames reads "<name> 3/10".
                tv.setText(String.format("%s %d/%d", title, curFrameIdx + 1, editFrames)
                );

                // キャッシュ画像を表示する
                ImageView v = findViewById(R.id.preview);
                // The view is cleared before the new bitmap is set.
                v.setImageBitmap(null);
                v.setImageBitmap(dspBmp);
                // スライド表示用に現在の画像を退避
                curBitmap = dspBmp;
            }
        }
    }

    /**
     * Request flags and the target frame of the pending cache save; canvasTimer reads the flags in
     * a fixed priority order.
     */
    private boolean reqSaveCache = false;
    private int cacheFrameIdx = 0;
    private boolean reqEditColors = false;
    private boolean reqBuildSrc = false;
    private boolean reqReloadSrc = false;

    private void canvasTimer() {
        // checkEditSource fills this array; stat[2] is used as the total and stat[3] as the amount
        // done, e.g. 50 of 200 gives 25%.
        long[] stat = new long[4];
        // プレビュー作成の進捗状況をチェック
        if (editSrc.checkEditSource(stat)) {
            if (busyDlg == null) {
                busyDlg = new BusyIndicatorDialog(mAct);
                busyDlg.start(getString(R.string.editingColors));
            }
            int rate = 0;
            // Guards against a zero total, which would otherwise divide by zero.
            if (stat[2] > 0) {
                rate = (int) (stat[3] * 100 / stat[2]);
            }
            // 進捗表示
            if (rate != prvEditSrcRate) {
                prvEditSrcRate = rate;
                String tx = getString(R.string.editingColors) + " [" + rate + "%]";
                busyDlg.start(tx);
                Log.i(logName, "build source " + rate + "% ...");
            }
        } else if (reqUpdate) {
            reqUpdate = false;

            // イメージを更新
            if (slideAnimeDir != 0) {
                slideCanvas(slideAnimeDir);
                slideAnimeDir = 0;
            } else {
                updateCanvas();
            }
        } else if (reqSaveCache) {
            reqSaveCache = false;
            reqUpdate = true;
            // Reached only after the build has finished, so the bitmap saved to the cache is the
            // adjusted image for cacheFrameIdx, the frame built, even if the user has moved on.
            Bitmap bmp = editSrc.getBitmap(-1);     // 調整済みの画像をキャッシュに保存
            saveCacheImage(bmp);
        } else if (reqEditColors) {
            reqEditColors = false;

            if (! doneEditColors[curFrameIdx]) {
                // 色調補正のみ(編集ソースはそのまま使う)
                reqSaveCache = true;
                cacheFrameIdx = curFrameIdx;
                doneEditColors[curFrameIdx] = true;
                editSrc.editColors();
            } else {
                reqUpdate = true;
            }
        } else if (reqBuildSrc) {
            reqBuildSrc = false;

            // フレームを切り替え
            editSrc.setFrameIdx(curFrameIdx);

            // A frame already built is just redrawn from its cache file; otherwise the build
            // starts and the cache save is queued for after it finishes.
            if (! doneEditColors[curFrameIdx]) {
                // 編集ソースを構築
                reqSaveCache = true;
                cacheFrameIdx = curFrameIdx;
                doneEditColors[curFrameIdx] = true;
                editSrc.buildEditSource();
            } else {
                reqUpdate = true;
            }
        } else if (reqReloadSrc) {
            reqReloadSrc = false;
            reqBuildSrc = true;
            // Reload happens on this tick and the build of the current frame on a later one.
            editSrc.reloadShootingInfo();
            editSrc.reloadColorParams();
        } else {
            // With nothing pending the busy dialog is closed; this branch is reached only once
            // every request is done.
            if (busyDlg != null) {
                busyDlg.dismiss();
                busyDlg = null;
            }
        }
    }

    public void onPrev(View view) {
        // Does nothing on the first frame, so no rebuild or slide is queued.
        if (curFrameIdx > 0) {
            curFrameIdx--;
            reqBuildSrc = true;
            // Negative direction selects the left slide animations in slideCanvas.
            slideAnimeDir = - 1;
        }
    }

    public void onNext(View view) {
        if (curFrameIdx < editFrames - 1) {
            curFrameIdx++;
            reqBuildSrc = true;
            slideAnimeDir = 1;
        }
    }

    private class MainTimerTask extends TimerTask {
        public void run() {
            // ハンドラ経由でUIスレッドに処理を投げる
            mainHandler.post(new Runnable() {
                public void run() {
                    canvasTimer();
                }
            });
        }
    }
}
