/*
 * Shows a live preview from the legacy android.hardware.Camera API in a SurfaceView, sized to its
 * parent and masked to a chosen aspect ratio by four opaque cover views. The constructor probes
 * the back and front slots once, briefly opening each camera to record its preview sizes (sorted
 * by area) and its focus, exposure and metering support. startCamera opens one camera, and
 * startCapture then sets orientation, focus mode, preview size and layout, retrying through a
 * Handler until the parent has a size. Frames reach a CaptureCallback only after setCaptureCount
 * arms a count; release tears down the camera, the surface listener and the covers.
 */
package com.mibevik.camera;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mibevik.common.ModalView;
import com.mibevik.common.RSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  カメラプレビュー処理
 *
 */
public class CamPreview {

	//	==============================
	//	 constants ( public )
	//	==============================

	/** 内蔵カメラ数 */
	public static final int CameraIdNum = 2;

	/** リアカメラ */
	public static final int BackCamera = 0;

	/** インカメラ */
	public static final int FrontCamera = 1;

	/** カメラを持っていない */
	public static final int UnknownCamera = 3;

	/** ISO値デフォルト（認識不能）*/
	public static final float kIsoUnknown   = 0.0f;

	/** ISOオート */
	public static final float kIsoAuto      = 1.0f;


	/** 回転角度：無し */
	public static final int kRotateNone = 0;

	/** 回転角度：右側上 */
	public static final int kRotateRightsideUp = 1;

	/** 回転角度：上下逆 */
	public static final int kRotateUpsideDown = 2;

	/** 回転角度：左側上 */
	public static final int kRotateLeftsideUp = 3;


	//	==============================
	//	 constants ( local )
	//	==============================

	/** ログ表示用のタグ */
	private final static String camPreviewLog = "CamPreview";

	/** フォーカスモード：オートフォーカス */
	private static final String kFocus_AutofocusMode = "auto";

	/** フォーカスモード：連続オートフォーカス */
	private static final String kFocus_ContinuousMode = "continuous-picture";

	/** アスペクト比の最大値 */
	private static final float kMaxAspect = 16.0f / 9.0f;		// 1.7778f

	/** アスペクト比の最小値 */
	private static final float kMinAspect = 1.0f;

	/** カバー部分の色指定 */
	private final static int kPreviewCoverColor = 0xf0000000;

	/** デバッグ用（カバー部分を表示しない） */
	private final static boolean kDebug_NoCover = false;

	/** ズーム可能な最大値 */
	private static final float maxZoomValue = 100.0f;

	//	==============================
	//	 local fields
	//	==============================

	/** 自身への参照（コールバック用） */
	private final CamPreview camThis = this;

	/** 親ビューの幅 */
	private int parentWidth = 0;

	/** 親ビューの高さ */
	private int parentHeight = 0;

	/** 水平マージン */
	private int h_margin = 0;

	/** 垂直マージン */
	private int v_margin = 0;

	/** runStartCaptureに設定するサイズ・インデックス */
	private int runStartCapture_sizeIdx;

	/** runStartCaptureに設定するアスペクト比 */
	private float runStartCapture_aspect;

	/** 親ビューのサイズ確定待ちのリトライ時にコール */
	private final Runnable runStartCapture = new Runnable(){
		// Reads the size index and aspect stored by retryStartCapture when it runs, not when it
		// was posted, so it uses the most recent request; startCapture may post it again if the
		// parent is still unsized.
		@Override
		public void run(){ try{ startCapture( runStartCapture_sizeIdx, runStartCapture_aspect );} catch( Exception e ){ e.printStackTrace(); }
	}};

	/** キャプチャ・コールバック */
	private CaptureCallback captureCallback = null;

	/** プレビュー用バッファ */
	private byte[] previewBuffer = null;

	/** 画像取り込み枚数 */
	private int captureCount = 0;

	/** 取り込み中断 */
	private boolean stopCapture = false;

	/** 画像取り込み中 */
	private boolean captureBusy = false;

	/** プレビュー・コールバック */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame( byte[] data, Camera camera ) {
			// Frames are only handed on while a capture request from setCaptureCount is pending;
			// other frames are dropped. The plain callback gives each frame a new array and reads
			// no callback buffer queue, so no frame is queued back to the camera.
			if( captureBusy ){
				// captureCount drops by one for each frame handed on; once stopCapture is set,
				// frames are dropped without counting.
				if( captureCount > 0 ){
					if( ! stopCapture ){
						captureCount --;
						if( captureCallback != null ){
							captureCallback.onCapture( data, cRawviewWidth, cRawviewHeight, camThis );
						}
					}
				}
				// Ends the batch on the same frame that takes the count to zero: a count of 3
				// gives three onCapture calls, with onCaptureFinished right after the third.
				// Resetting all three flags lets setCaptureCount arm the next batch.
				if( captureCount <= 0 || stopCapture ){
					captureBusy = false;
					stopCapture = false;
					captureCount = 0;
					if( captureCallback != null ){
						captureCallback.onCaptureFinished();
					}
				}
			}
		}
	};

	/** サーフェイスイベント・リスナ */
	private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback() {
		// Only logs; the camera is bound to this surface's holder later, in startCapture.
		@Override public void surfaceCreated( SurfaceHolder holder ){
			Log.i( camPreviewLog, "(callback)surfaceCreated" );
		}
		@Override public void surfaceDestroyed( SurfaceHolder holder ){
			Log.i( camPreviewLog, "(callback)surfaceDestroyed" );
			// Losing the surface runs a full release, which also clears mSurface and this
			// listener, so this instance no longer has a surface to preview on.
			release();
		}
		@Override public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ){
			Log.i( camPreviewLog, "(callback)surfaceChanged" );
			// isValid becomes true only if a camera is open at the moment the surface size
			// changes.
			if( mCam != null ){
				isValid = true;
			}
		}
	};

	/** オートフォーカス完了時のコールバック */
	private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus( boolean success, Camera camera ){
			// Clearing focusBusy ends the run started by autoFocus in setFocus, so setFocus and
			// afLock can act again; success or failure is only logged.
			focusBusy = false;
			if( success ){
				Log.i( camPreviewLog, "auto focus succeeded" );
			}else{
				Log.w( camPreviewLog, "auto focus failed" );
			}
		}
	};

	/** フォーカスロックフラグ */
	private boolean bAfLocked = false;

	/** フォーカスモード（演算用） */
	private String curFocusMode = "";

	/** 露出ロックフラグ */
	private boolean bAeLocked = false;

	/** ズーム値 (設定値) */
	private float zoomValue = 1.0f;

	/** ズーム設定値リスト */
	private List<Integer> zoomList;

	/** ハンドラ */
	private Handler mHandler = new Handler();

	/** サーフェイス有効フラグ */
	private boolean isValid = false;

	/** 画像取り込み中 */
	private boolean isBusy = false;

	/** 内蔵カメラ数 */
	private int numOfCamera = 0;

	/** 現在選択中のカメラ */
	private int curCamera = UnknownCamera;

	/** 現在選択中のサイズ */
	private int curSizeIdx = -1;

	/** アクティビティ */
	private Activity mAct = null;

	/** カメラ */
	private Camera mCam = null;

	/** サーフェイス・ビュー */
	private SurfaceView mSurface = null;

	/** カメラ種別ごとのデバイスID */
	private int[] cameraIds;

	/** カメラ種別ごとのプレビューサイズ一覧 */
	private List<RSize>[] cameraSize;

	/** フラッシュ搭載フラグ */
	private boolean[] hasFlash;

	/** オートフォーカス対応フラグ */
	private boolean[] hasAutofocus;

	/** 連続オートフォーカス対応フラグ */
	private boolean[] hasContinuousFocus;

	/** 自動露出対応フラグ */
	private boolean[] hasAutoexposure;

	/** 測定ポイント対応フラグ */
	private boolean[] hasMeteringPoint;

	//	====================
	//	 getter
	//	====================

	/** 搭載カメラ台数 */
	public int getNumberOfCamera(){ return numOfCamera; }

	/** 現在選択中のカメラID */
	public int getCurrentCamera(){ return curCamera; }


	/** 画像サイズ(可能な画像サイズの中から選択した幅) */
	public int getRawviewWidth(){ return cRawviewWidth; }

	/** 画像サイズ(可能な画像サイズの中から選択した高さ) */
	public int getRawviewHeight(){ return cRawviewHeight; }

	/** 表示サイズ幅 (画面回転を加味済み) */
	public int getViewWidth(){ return cViewWidth; }

	/** 表示サイズ高さ (画面回転を加味済み) */
	public int getViewHeight(){ return cViewHeight; }


	/** 切り取り後の画像サイズ(幅) */
	public int getRawviewCropWidth(){ return cRawviewCropWidth; }

	/** 切り取り後の画像サイズ(高さ) */
	public int getRawviewCropHeight(){ return cRawviewCropHeight; }

	/** 切り取り後の表示サイズ幅 (画面回転を加味済み) */
	public int getViewCropWidth(){ return cViewCropWidth; }

	/** 切り取り後の表示サイズ高さ (画面回転を加味済み) */
	public int getViewCropHeight(){ return cViewCropHeight; }


	/** アスペクト比 */
	private float cAspect;

	/** 画面の振り向き(右:1 上下逆:2 左:3) */
	private int cRotAngle;


	/** 画像サイズ(可能な画像サイズの中から選択した幅) */
	private int cRawviewWidth;

	/** 画像サイズ(可能な画像サイズの中から選択した高さ) */
	private int cRawviewHeight;

	/** 表示サイズ幅 (画面回転を加味済み) */
	private int cViewWidth;

	/** 表示サイズ高さ (画面回転を加味済み) */
	private int cViewHeight;


	/** 切り取り後の画像サイズ(幅) */
	private int cRawviewCropWidth;

	/** 切り取り後の画像サイズ(高さ) */
	private int cRawviewCropHeight;

	/** 切り取り後の表示サイズ幅 (画面回転を加味済み) */
	private int cViewCropWidth;

	/** 切り取り後の表示サイズ高さ (画面回転を加味済み) */
	private int cViewCropHeight;

	/**
	  *  開始処理
	  *
	  *  @param act アクティビティ
	  *  @param view サーフェイス・ビュー
	  *  @param rotAngle 画面の振り向き(右:1 上下逆:2 左:3)
	  */
	public CamPreview( Activity act, SurfaceView view, int rotAngle ) {
		// Zero sizes mean no preview has been set up yet, and the size getters return 0 until
		// startCapture succeeds.
		cRawviewWidth = 0;
		cRawviewHeight = 0;
		cViewWidth = 0;
		cViewHeight = 0;

		// The arrays are indexed by BackCamera/FrontCamera, not by device id; -1 in cameraIds
		// means no camera with that facing, which hasCamera checks.
		cameraIds = new int[CameraIdNum];
		cameraSize = new List[CameraIdNum];

		for( int cid = 0; cid < CameraIdNum; cid ++ ){
			cameraIds[cid] = -1;
			cameraSize[cid] = new ArrayList<RSize>();
		}

		// The default ratio equals kMaxAspect (16:9); startCamera falls back to it when given an
		// aspect of 0 or less.
		cAspect = 16.0f / 9.0f;
		hasFlash = new boolean[CameraIdNum];
		hasAutofocus = new boolean[CameraIdNum];
		hasContinuousFocus = new boolean[CameraIdNum];
		hasAutoexposure = new boolean[CameraIdNum];
		hasMeteringPoint = new boolean[CameraIdNum];

		mAct = act;
		mSurface = view;
		cRotAngle = rotAngle;

		// Must come after mSurface and the arrays are set, because it registers the surface
		// listener on mSurface's holder and fills the per-camera arrays.
		initialize();
	}

	/**
	 * アスペクト比変更
	 * @param	aspect	アスペクト比
	 */
	public void setAspect( float aspect ){
		// A non-positive value keeps the current ratio but still rebuilds the covers; other values
		// are clamped to 1.0..16/9, so 2.0 becomes 1.7778 and 0.75 becomes 1.0.
		if( aspect > 0 ){
			if( aspect > kMaxAspect ){ aspect = kMaxAspect; }
			if( aspect < kMinAspect ){ aspect = kMinAspect; }
			cAspect = aspect;
		}
		// setupAspectCover returns at once when no camera is open, so before startCapture only
		// cAspect changes.
		setupAspectCover();
	}
	/** アスペクト比 */
	public float getAspect(){ return cAspect; }

	/** 対象カメラが使用可能かどうかを返す */
	public boolean hasCamera( int camid ){ return (camid >= 0 && camid < CameraIdNum) && cameraIds[camid] >= 0; }

	/** 対象カメラのプレビューサイズ数を返す */
	public int getPresetPreviewCount( int camid ){ return ! hasCamera( camid ) ? 0 : cameraSize[camid].size(); }

	/** 対象カメラのプレビューサイズを返す (範囲外の場合は null) */
	public RSize getPresetPreviewSize( int camid, int idx ){
		// Indexes follow the descending-area order from SortSize, so index 0 is the largest
		// preview size.
		return ( hasCamera( camid ) && idx >= 0 && idx < cameraSize[camid].size() ) ? cameraSize[camid].get( idx ) : null;
	}

	/** 使用中フラグ */
	public boolean isBusy(){ return isBusy; }

	/** フラッシュを搭載しているかどうかを返す */
	public boolean hasFlash( int cid ){ return (cid >= 0 && cid < CameraIdNum) ? hasFlash[cid] : hasFlash[curCamera]; }

	/** オートフォーカスをサポートしているかどうかを返す */
	public boolean hasAutofocus( int cid ){ return (cid >= 0 && cid < CameraIdNum) ? hasAutofocus[cid] : hasAutofocus[curCamera]; }

	/** 連続AUTOフォーカスをサポートしているかどうかを返す */
	public boolean hasContinuousFocus( int cid ){ return (cid >= 0 && cid < CameraIdNum) ? hasContinuousFocus[cid] : hasContinuousFocus[curCamera]; }

	/** フォーカス動作中フラグ */
	private boolean focusBusy = false;

	/** フォーカス動作中かどうかを返す */
	public boolean isFocusing(){
		// True from the autoFocus request in setFocus until mAutoFocusListener or cancelAutoFocus
		// clears it.
		return focusBusy;
	}

	/** 露出の自動調整をサポートしているかどうかを返す */
	public boolean hasAutoexposure( int cid ){ return (cid >= 0 && cid < CameraIdNum) ? hasAutoexposure[cid] : hasAutoexposure[curCamera]; }

	/** 露出を決める測定ポイントを設定可能かどうかを返す */
	public boolean hasMeteringPoint( int cid ){ return (cid >= 0 && cid < CameraIdNum) ? hasMeteringPoint[cid] : hasMeteringPoint[curCamera]; }

	/** 測定ポイント設定中フラグ */
	private boolean meteringBusy = false;

	/** 測定ポイント設定中かどうかを返す */
	public boolean isMetering(){
		return meteringBusy;
	}

	//==============================
	//	 local methods
	//==============================

	/**
	 *  プロパティやインターフェースを初期化
	 */
	private boolean initialize(){
		boolean rc = false;

		try{
			// Both slots are reset first so a facing the device lacks stays -1; if several devices
			// share a facing, the highest device index wins because later ones overwrite.
			cameraIds[BackCamera] = -1;
			cameraIds[FrontCamera] = -1;
			curCamera = UnknownCamera;
			curSizeIdx = -1;

			numOfCamera = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for( int i = 0; i < numOfCamera; i++ ){
				Camera.getCameraInfo( i, cameraInfo );
				switch( cameraInfo.facing ){
					case Camera.CameraInfo.CAMERA_FACING_BACK :
						cameraIds[BackCamera] = i;
						break;
					case Camera.CameraInfo.CAMERA_FACING_FRONT :
						cameraIds[FrontCamera] = i;
						break;
				}
			}
			// rc reports only whether enumeration finished without an exception; the constructor
			// does not look at it.
			rc = true;
		}
		catch( Exception e ){
			Log.e( camPreviewLog, "caught exception" );
		}
		// Runs even when enumeration threw; each slot still at -1 returns early inside
		// getCameraInfo and keeps empty sizes and false flags.
		for( int camId = 0; camId < CameraIdNum; camId ++ ){
			getCameraInfo( camId );
		}

		// Registering the listener is what ties surface destruction to release.
		SurfaceHolder holder = mSurface.getHolder();
		holder.addCallback( mSurfaceListener );
		// API 11 未満ではプッシュバッファ型を指定
		if( Build.VERSION.SDK_INT < 11 ){ holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS ); }

		return rc;
	}

	/**
	 * List<RSize>を面積の大きい順にソートする
	 */
    private static List<RSize> SortSize( List<RSize> lst ){
        // Sorts in place by descending pixel area, so 1920x1080 (2073600) comes before 1280x720
        // (921600); a null entry compares as equal to anything.
        Collections.sort( lst, new Comparator<RSize>(){

			@Override
			public int compare( RSize lhs, RSize rhs ){
                return( lhs != null && rhs != null ) ? ( rhs.width * rhs.height ) - ( lhs.width * lhs.height ) : 0;
			}
		});
        // Returns the same list object it was given.
        return lst;
    }

	/**
	 * カメラ情報更新
	 * @param	cameraId	カメラID (BackCamera/FrontCamera)
	 */
	private void getCameraInfo( int cameraId ){
		// Ids of CameraIdNum or more are rejected before anything is opened or released.
		if( cameraId >= 0 ){
			if( cameraId >= CameraIdNum ){
				Log.e( camPreviewLog, "bad camera Id: " + cameraId );
				return;
			}
			// 現在カメラの停止
			if( mCam != null ){
				// Only one Camera is kept in mCam, so any open camera is stopped and released
				// before the next one is probed.
				mCam.stopPreview();
				Camera cam = mCam;
				mCam = null;
				cam.release();
			}
			// 次に使用するカメラを取得
			int devId = cameraIds[cameraId];
			// A facing with no device keeps the empty size list and false flags set up by the
			// constructor.
			if( devId < 0 ){
				Log.i( camPreviewLog, "no camera : id=" + cameraId );
				return;
			}
			// カメラの起動
			try{ mCam = Camera.open( devId ); }
			catch( Exception e ){
			}
		}

		// mCam is null here if Camera.open threw, which leaves that slot's sizes empty and its
		// flags false.
		if( mCam != null ){

			// Preview Size
			final Camera.Parameters parameters = mCam.getParameters();
			// Sizes are copied into RSize objects because the probe camera is released at the end
			// of this method.
			List<Camera.Size> asizeSupport = parameters.getSupportedPreviewSizes();
			int cnt = asizeSupport.size();
			cameraSize[cameraId].clear();
			for( int i = 0; i < cnt; i ++ ){
				Camera.Size cs = asizeSupport.get( i );
				RSize size = new RSize( 0, 0 );
				size.width = cs.width;
				size.height = cs.height;
				cameraSize[cameraId].add( size );
				Log.i( camPreviewLog, "camera size[" + i + "] = " + size.width + " x " + size.height );
			}
			// Sorting here is what makes index 0 the largest size for startCapture and
			// getPresetPreviewSize.
			cameraSize[cameraId] = SortSize( cameraSize[cameraId] );

			// Flash
			if( cameraId == BackCamera ){ hasFlash[cameraId] = true; }else{ hasFlash[cameraId] = false; }		// リアカメラのみフラッシュ搭載とみなす

			// Auto Focus
			hasAutofocus[cameraId] = checkAutofocus();

			// Continuous Auto Focus
			hasContinuousFocus[cameraId] = checkContinuousFocus();

			// Auto Exposure
			hasAutoexposure[cameraId] = checkAutoexposure();

			// Metering Point
			hasMeteringPoint[cameraId] = checkMeteringPoint();

			// The camera opened only for probing is closed again, so the constructor leaves no
			// camera open and startCamera can open it later.
			if( cameraId >= 0 && mCam != null ){
				mCam.stopPreview();
				Camera cam = mCam;
				mCam = null;
				cam.release();
			}
		}
	}

	/** finalize */
	@Override protected void finalize() throws Throwable {
		try {
			// release runs in finally so it still happens if super.finalize throws; it null-checks
			// mSurface, mCam and each cover, so calling it again is harmless.
			super.finalize();
		} finally {
			release();		// リソースの開放
		}
	}

	/**
	 * リソースの開放
	 */
	public void release() {
		// stop(true) resets the parent's margins through mSurface, so it must run before mSurface
		// is cleared below.
		stop( true );
		captureCallback = null;

		if( mSurface != null ){
			SurfaceHolder holder = mSurface.getHolder();
			// Removing the listener stops a later surfaceDestroyed from calling release again.
			holder.removeCallback( mSurfaceListener );
		}
		if( mSurface != null ){
			mSurface = null;
			mSurfaceListener = null;
		}
		if( mCam != null ){
			Camera cam = mCam;
			// mCam is cleared before the Camera is released, so other methods see no camera even
			// if release throws.
			mCam = null;
			cam.release();
		}
		// カバービュー開放
		View[] coverViews = { coverViewU, coverViewD, coverViewL, coverViewR };
		int cnt = coverViews.length;
		for( int i = 0; i < cnt; i ++ ){
			View v = coverViews[i];
			coverViews[i] = null;
			if( v != null ){
				ViewGroup pv = (ViewGroup)v.getParent();
				if( pv != null ){
					pv.removeView( v );
				}
			}
		}
		coverViewU = null;
		coverViewD = null;
		coverViewL = null;
		coverViewR = null;
	}

	/**
	 *  カメラ起動開始
	 *
	 *  @param  useCamera	カメラのID ( FrontCamera / BackCamera )
	 *  @param	sizeIdx		優先する画像サイズのインデックス
	 *  @param	aspect		アスペクト比
	 *  @param	bStart		開始ステータス
	 *  @return 結果
	 */
	public boolean startCamera( int useCamera, int sizeIdx, float aspect, boolean bStart ){
		boolean rc = false;

		// Negative or zero arguments keep the current settings: startCamera(-1, -1, 0, true)
		// reopens curCamera at curSizeIdx with cAspect. Before any camera has been chosen,
		// curCamera is UnknownCamera (3), which fails the range check below.
		if( useCamera < 0 ){ useCamera = curCamera; }
		if( sizeIdx < 0 ){ sizeIdx = curSizeIdx; }
		if( aspect <= 0 ){ aspect = cAspect; }

		if( useCamera >= 0 && useCamera < CameraIdNum ){
			if( cameraIds[useCamera] < 0 ){
				Log.e( camPreviewLog, "no camera as id = " + useCamera );
			}else{
				try{
					// stop(true) removes the margins and the preview callback before the old
					// camera is released and the new one is opened.
					stop( true );		// 現在カメラの停止
					if( mCam != null ){
						Camera cam = mCam;
						mCam = null;
						cam.release();
					}

					curCamera = useCamera;
					// Camera.open throws when the device cannot be connected; the catch turns that
					// into a false result.
					mCam = Camera.open( cameraIds[curCamera] );
					if( mCam != null ){
						rc = true;
						// With bStart false the camera is opened but no preview starts; rc from
						// startCapture is also true when it has only scheduled a retry.
						if( bStart && !isBusy ){
							rc = startCapture( sizeIdx, aspect );
						}
					}else{
						rc = false;
						Log.e( camPreviewLog, "failed to open camera : id=" + curCamera + ", devid=" + cameraIds[curCamera] );
					}
				}
				catch( Exception e ){
					Log.e( camPreviewLog, "caught exception" );
					rc = false;
				}
			}
		}else{
			Log.e( camPreviewLog, "bad camera id : " + useCamera );
		}
		return rc;
	}

	/**
	 *  カメラ起動
	 *
	 *  @param	sizeIdx		優先する画像サイズのインデックス
	 *  @param	aspect		アスペクト比
	 *  @return 結果
	 */
	private boolean startCapture( int sizeIdx, float aspect ){
		boolean validView = false;
		// A camera opened by startCamera is required; probe cameras are never left open.
		if( mCam == null ){ return false; }		// カメラが起動されていない

		// The parent needs a non-zero laid-out size because the surface size and covers are
		// computed from it; until it has one, a retry is posted every 100 ms and true is returned.
		ViewGroup pv = (ViewGroup)mSurface.getParent();
		if( pv != null ){
			int pwd = pv.getWidth();
			int pht = pv.getHeight();
			if( pwd > 0 && pht > 0 ){
				validView = true;
			}
		}
		if( ! validView ){
			Log.i( camPreviewLog, "retry startCapture()" );
			retryStartCapture( sizeIdx, aspect );
			return true;
		}
		Log.i( camPreviewLog, "begin startCapture()" );

		try{
			SurfaceHolder holder = mSurface.getHolder();
			// Binds the preview output to this surface before the preview starts.
			mCam.setPreviewDisplay( holder );

			// モニタの向きを設定
			int rotation = 0;
			// Codes map to degrees as 1→90, 2→180, 3→270; 0 and any unknown value take the default
			// branch and mean 0.
			switch( cRotAngle ){
				default:
				case kRotateNone:           rotation =   0; break;
				case kRotateRightsideUp:    rotation =  90; break;
				case kRotateUpsideDown:     rotation = 180; break;
				case kRotateLeftsideUp:     rotation = 270; break;
			}
			mCam.setDisplayOrientation( rotation );

			// フォーカスモードを設定
			Camera.Parameters parameters = mCam.getParameters();
			// Continuous-picture focus is preferred over plain auto; with neither, the camera's
			// own mode is left alone and curFocusMode keeps its previous value.
			focusBusy = false;
			if( hasContinuousFocus( -1 ) ){			// 連続オートフォーカスモード
				parameters.setFocusMode( kFocus_ContinuousMode );
				curFocusMode = kFocus_ContinuousMode;
			}else if( hasAutofocus( -1 ) ){			// オートフォーカスモード
				parameters.setFocusMode( kFocus_AutofocusMode );
				curFocusMode = kFocus_AutofocusMode;
			}

			// 自動露出をオンにする
			if( hasAutoexposure( -1 ) ){ parameters.setAutoExposureLock( false ); }
			meteringBusy = false;

			// 画像取り込みサイズ(指定が無ければ画像サイズの先頭)
			if( sizeIdx < 0 ){ sizeIdx = 0; }
			// The index is clamped into the sorted size list, so 7 with five sizes becomes 4;
			// curSizeIdx keeps the clamped value for later restarts.
			if( sizeIdx >= cameraSize[curCamera].size() ){
				sizeIdx = cameraSize[curCamera].size() - 1;
			}
			RSize sz = cameraSize[curCamera].get( sizeIdx );
			curSizeIdx = sizeIdx;
			parameters.setPreviewSize( sz.width, sz.height );

			mCam.setParameters( parameters );

			// 設定されたプレビューサイズを取得
			parameters = mCam.getParameters();
			Camera.Size csz = parameters.getPreviewSize();
			cRawviewWidth = csz.width;
			cRawviewHeight = csz.height;
			cRawviewCropWidth = cRawviewWidth;
			cRawviewCropHeight = cRawviewHeight;
			Log.i( camPreviewLog, "set Preview Size : " + cRawviewWidth + " x " + cRawviewHeight );

			if( parameters.isZoomSupported() ){
				// getZoomRatios lists ratios in hundredths with 100 first, and setZoom picks from
				// this list; each start resets zoom to level 0, which is 1.0x.
				zoomList = parameters.getZoomRatios();
				parameters.setZoom( 0 );
				zoomValue = 1.0f;
			}else{
				zoomList = null;
				zoomValue = 1.0f;
			}

			mCam.setParameters( parameters );

			mCam.startPreview();
			// isBusy is set only after startPreview returns without an exception.
			isBusy = true;
		}
		catch( Exception e ){
			// Any failure above shows a dialog and returns false before the layout steps below.
			ModalView.msgDialog( mAct, "can't start preview", "Camera Error" );
			return false;
		}
		boolean isPortrait = ( cRotAngle == kRotateRightsideUp || cRotAngle == kRotateLeftsideUp );			// 90度回転の場合 幅/高さが入れ替わる
		// At 90 or 270 degrees the view's width is the preview's height, so a 1280x720 preview
		// becomes a 720x1280 view.
		if( isPortrait ){
			cViewWidth = cRawviewHeight;
			cViewHeight = cRawviewWidth;
		}else{
			cViewWidth = cRawviewWidth;
			cViewHeight = cRawviewHeight;
		}

		// サイズ調整
		final boolean fullWide = true;						// true=fullWidth, false=fullHeight
		ViewGroup surfaceParent = (ViewGroup)mSurface.getParent();
		// The parent size is captured once and reused on later starts, so margins applied below to
		// the parent do not feed back into the next calculation.
		if( parentWidth <= 0 || parentHeight <= 0 ){
			parentWidth = surfaceParent.getWidth();
			parentHeight = surfaceParent.getHeight();
		}
		if( surfaceParent != null ){
			// マージン初期化
			h_margin = 0;
			v_margin = 0;

			// The surface takes the full parent width and keeps the view ratio: a 1080x1700 parent
			// with a 720x1280 view gives h = 1080*1280/720 = 1920, which exceeds 1700, so v_margin
			// = (1700-1920)/2 = -110 on top and bottom, and the surface keeps its 1920 height.
			int pwd = parentWidth;
			int pht = parentHeight;
			int w = pwd;
			int h = pwd * cViewHeight / cViewWidth;
			if( h > pht ){
				if( fullWide ){
					v_margin = ( pht - h ) / 2;
				}else{
					h = pht; w = pht * cViewWidth / cViewHeight;
				}
			}

			// ビュー・マージン設定 + 表示サイズ変更
			ViewGroup.LayoutParams prms = surfaceParent.getLayoutParams();
			// The cast needs the parent's layout params to be MarginLayoutParams; stop(true) later
			// sets these margins back to zero.
			ViewGroup.MarginLayoutParams mprms = (ViewGroup.MarginLayoutParams)prms;
			mprms.setMargins( h_margin, v_margin, h_margin, v_margin );
			surfaceParent.setLayoutParams( prms );

			cViewWidth = w;
			cViewHeight = h;
		}else{
			Log.e( camPreviewLog, "not found parent view" );
		}

		// The crop starts as the whole view; setAspect at the end narrows it.
		cViewCropWidth = cViewWidth;
		cViewCropHeight = cViewHeight;
		ViewGroup.LayoutParams paramLayout = mSurface.getLayoutParams();
		paramLayout.width = cViewWidth;
		paramLayout.height = cViewHeight;
		mSurface.setLayoutParams( paramLayout );
		Log.i( camPreviewLog, "set Surface Size : " + cViewWidth + " x " + cViewHeight );

		// for callback buffer
		PixelFormat pixel_info = new PixelFormat();
		PixelFormat.getPixelFormatInfo( mCam.getParameters().getPreviewFormat(), pixel_info );
		// The buffer holds one frame: width*height*bitsPerPixel/8, so a 1280x720 NV21 frame at 12
		// bits per pixel needs 1382400 bytes.
		previewBuffer = new byte[ mCam.getParameters().getPreviewSize().width * mCam.getParameters().getPreviewSize().height * pixel_info.bitsPerPixel / 8 ];
		mCam.addCallbackBuffer( previewBuffer );

		// callback method
		mCam.setPreviewCallback( previewCallback );

		// setAspect comes last because the covers depend on the raw size, the view size and the
		// margins set above.
		setAspect( aspect );

		return true;
	}

	/**
	 *  ハンドラでカメラ起動
	 *
	 *  @param	sizeIdx		優先する画像サイズのインデックス
	 *  @param	aspect		アスペクト比
	 */
	private void retryStartCapture( int sizeIdx, float aspect ){
		// Only one pair of pending arguments is kept, so a later retry overwrites an earlier one;
		// the Handler posts to the looper of the thread that built this object.
		runStartCapture_sizeIdx = sizeIdx;
		runStartCapture_aspect = aspect;
		mHandler.postDelayed( runStartCapture, 100 );
	}

	/**
	 *  カメラ起動停止
	 *
	 *  @param bClear サブリソースの解放
	 */
	public void stop( boolean bClear ){
		// Margins are reset only when bClear is set and startCapture left a non-zero margin, such
		// as the -110 vertical margin above.
		if( bClear && mSurface != null ){
			if( h_margin != 0 || v_margin != 0 ){
				h_margin = 0;
				v_margin = 0;

				// マージン解除
				ViewGroup pv = (ViewGroup)mSurface.getParent();
				ViewGroup.LayoutParams prms = pv.getLayoutParams();
				ViewGroup.MarginLayoutParams mprms = (ViewGroup.MarginLayoutParams)prms;
				mprms.setMargins( h_margin, v_margin, h_margin, v_margin );
				pv.setLayoutParams( prms );
			}
		}

		if( mCam != null ){
			try{
				// Removing the preview callback stops frames reaching onPreviewFrame; the capture
				// count and flags are left as they are.
				mCam.stopPreview();
				mCam.setPreviewCallback( null );
			}
			catch( Exception e ){
				e.printStackTrace();
			}
			previewBuffer = null;
		}
		// isBusy is cleared even when no camera is open.
		isBusy = false;
	}

	/** キャプチャ結果コールバック・クラス */
	public static class CaptureCallback {
		/** キャプチャ１枚コールバック */
		public void onCapture( byte[] data, int width, int height, CamPreview camera ){}
		/** キャプチャ終了コール */
		public void onCaptureFinished(){}
	}

	/** コールバック・インタフェース指定 */
	public void setCallback( CaptureCallback cb ){
		// Only one listener is held; release sets it back to null.
		captureCallback = cb;
	}

	/** 画像取り込み枚数を設定 */
	public boolean setCaptureCount( int cnt ){
		// A new count cannot be armed while a batch is still counting down: setCaptureCount(5)
		// during a batch of 3 returns false.
		if( cnt <= 0 ){
			Log.e( camPreviewLog, "illegal argument : cnt=" + cnt );
			return false;
		}else if( captureCount > 0 ){
			Log.e( camPreviewLog, "capturing busy now!" );
			return false;
		}
		Log.e( camPreviewLog, "set capture count = " + cnt );
		captureCount = cnt;
		// captureBusy lets frames through in onPreviewFrame, and stopCapture is cleared so an old
		// stop request cannot end the new batch at once.
		captureBusy = true;
		stopCapture = false;
		return true;
	}

	/** 画像取り込み中断 */
	public void stopCapture(){
		// Only sets a flag; onPreviewFrame ends the batch and calls onCaptureFinished on the next
		// frame, so nothing finishes unless frames keep arriving.
		if( captureBusy ){
			if( ! stopCapture ){
				stopCapture = true;
			}
		}
	}

	/** 設定済みのaspectカバー */
	private View coverViewU = null;		// 上部
	private View coverViewD = null;		// 下部
	private View coverViewL = null;		// 左側
	private View coverViewR = null;		// 右側

	/** アスペクト比調整 */
	private void setupAspectCover(){
		// With no open camera, neither the crop sizes nor the covers change.
		if( mCam != null ){
			boolean isPortrait = ( cRotAngle == kRotateRightsideUp || cRotAngle == kRotateLeftsideUp );			// 90度回転の場合 幅/高さが入れ替わる
			// In portrait the ratio is inverted because the crop is taller than it is wide.
			float aspectRatio = isPortrait ? 1.0f / cAspect : cAspect;

			// 幅を合わせるか、高さを合わせるか
			cViewCropWidth = cViewWidth;
			// The crop keeps the full view width first and switches to full height only if it
			// would be too tall: a 720x1280 view in portrait with aspect 4/3 gives a ratio of 0.75
			// and a height of 720/0.75 = 960, so the crop is 720x960.
			cViewCropHeight = (int)( cViewCropWidth / aspectRatio + 0.5f );
			if( cViewCropHeight > cViewHeight ){
				cViewCropHeight = cViewHeight;
				cViewCropWidth = (int)( cViewCropHeight * aspectRatio + 0.5f );
			}
			Log.i( camPreviewLog, "crop size : " + cViewCropWidth + " x " + cViewCropHeight );

			// The raw crop uses cAspect unrotated because frames are not rotated: 1280x720 with
			// 4/3 gives h = 960 > 720, so h = 720 and w = 960.
			int w = cRawviewWidth;
			int h = (int)( cRawviewWidth / cAspect + 0.5f );
			if( h > cRawviewHeight ){
				h = cRawviewHeight;
				w = (int)( cRawviewHeight * cAspect + 0.5f );
			}
			cRawviewCropWidth = w;
			cRawviewCropHeight = h;

			// カバー領域計算
			int pwd = parentWidth - h_margin * 2;
			int pht = parentHeight - v_margin * 2;
			int coverWd = ( pwd - cViewCropWidth ) / 2;
			int coverWdRight = pwd - cViewCropWidth - coverWd;			// 幅の端数を考慮
			int coverHt = ( pht - cViewCropHeight ) / 2;
			int coverHtDown = pht - cViewCropHeight - coverHt;			// 高さの端数を考慮
			int color = kDebug_NoCover ? 0x00000000 : kPreviewCoverColor;

			// 親ビュー
			ViewGroup pv = (ViewGroup)mSurface.getParent();

			// 上部カバー
			if( coverViewU != null ){ pv.removeView( coverViewU ); coverViewU = null; }
			// Each cover is rebuilt on every call and made clickable so touches on the masked area
			// are consumed; the ALIGN_PARENT rules place it only when the parent is a
			// RelativeLayout.
			coverViewU = new RelativeLayout( mAct );
			RelativeLayout.LayoutParams prmUp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, coverHt );
			prmUp.addRule( RelativeLayout.ALIGN_PARENT_TOP, 1 );
			coverViewU.setLayoutParams( prmUp );
			coverViewU.setBackgroundColor( color );
			coverViewU.setClickable( true );
			pv.addView( coverViewU );

			// 下部カバー
			if( coverViewD != null ){ pv.removeView( coverViewD ); coverViewD = null; }
			coverViewD = new RelativeLayout( mAct );
			RelativeLayout.LayoutParams prmDown = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, coverHtDown );
			prmDown.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, 1 );
			coverViewD.setLayoutParams( prmDown );
			coverViewD.setBackgroundColor( color );
			coverViewD.setClickable( true );
			pv.addView( coverViewD );

			// 左側カバー
			if( coverViewL != null ){ pv.removeView( coverViewL ); coverViewL = null; }
			coverViewL = new RelativeLayout( mAct );
			RelativeLayout.LayoutParams prmLeft = new RelativeLayout.LayoutParams( coverWd, RelativeLayout.LayoutParams.FILL_PARENT );
			prmLeft.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 1 );
			coverViewL.setLayoutParams( prmLeft );
			coverViewL.setBackgroundColor( color );
			coverViewL.setClickable( true );
			pv.addView( coverViewL );

			// 右側カバー
			if( coverViewR != null ){ pv.removeView( coverViewR ); coverViewR = null; }
			coverViewR = new RelativeLayout( mAct );
			RelativeLayout.LayoutParams prmRight = new RelativeLayout.LayoutParams( coverWdRight, RelativeLayout.LayoutParams.FILL_PARENT );
			prmRight.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, 1 );
			coverViewR.setLayoutParams( prmRight );
			coverViewR.setBackgroundColor( color );
			coverViewR.setClickable( true );
			pv.addView( coverViewR );
		}
	}

	/**
	 * フラッシュ指定
	 */
	public void setFlash( boolean on ){
		// Torch mode keeps the flash lit continuously; hasFlash(-1) is true only for the back
		// camera, because getCameraInfo marks only that slot as having a flash.
		if( mCam != null && hasFlash( -1 ) ){
			Camera.Parameters prm = mCam.getParameters();
			if( on ){
				prm.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
			}else{
				prm.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
			}
			mCam.setParameters( prm );
		}
	}

	/** オートフォーカスをサポートしているかどうかをチェックする */
	private boolean checkAutofocus(){
		if( mCam == null ){ return false; }
		final Camera.Parameters p = mCam.getParameters();
		final List<String> focusModes = p.getSupportedFocusModes();
		// getSupportedFocusModes may return null, which counts as no autofocus.
		return focusModes != null && focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO );
	}

	/** 連続AUTOフォーカスをサポートしているかどうかをチェックする */
	private boolean checkContinuousFocus(){
		if( mCam == null ){ return false; }
		final Camera.Parameters p = mCam.getParameters();
		final List<String> focusModes = p.getSupportedFocusModes();
		return focusModes != null && focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
	}

	/** フォーカスポイントの設定をサポートしているかどうかを返す */
	public boolean hasFocuspoint(){
		if( mCam == null ){ return false; }
		boolean result = false;
		// Focus areas need API level 14; the current areas are only logged, and support depends
		// only on getMaxNumFocusAreas being above zero.
		if( Build.VERSION.SDK_INT >= 14 /*IS-ICE-CREAM*/ ){
			final Camera.Parameters prm = mCam.getParameters();
			List<Camera.Area> lst = prm.getFocusAreas();
			if( lst != null && lst.size() > 0 ){
				for( int i = 0; i < lst.size(); i ++ ){
					Camera.Area area = lst.get( i );
					Log.i( camPreviewLog, "area[" + i + "] " + area.rect.left + ", " + area.rect.top + ", " + area.rect.right + ", " + area.rect.bottom + "(" + area.weight + ")" );
				}
			}else{
				Log.i( camPreviewLog, "area count = 0" );
			}
			if( prm.getMaxNumFocusAreas() > 0 ){
				result = true;
			}
		}
		return result;
	}

	// 表示座標からプレビューバッファ座標への位置変換
	private Point transformCoordinateView2Preview( int xpos, int ypos ){
		// Undoes the display rotation, then scales view pixels to preview pixels. For
		// kRotateRightsideUp a view point (x, y) becomes (y, viewWidth-1-x) and the view
		// dimensions swap: with a 720x1280 view and a 1280x720 preview, (0, 0) maps to (0, 719)
		// and scales to (0, 719). kRotateNone and unknown codes only scale.
		int prvWd = cRawviewWidth;
		int prvHt = cRawviewHeight;
		int vieWd = cViewWidth;
		int vieHt = cViewHeight;
		int px, py;
		switch( cRotAngle ){
			case kRotateNone:          break;               // 回転なし
			case kRotateRightsideUp:   px = ypos; py = cViewWidth - xpos - 1; xpos = px; ypos = py; vieWd = cViewHeight; vieHt = cViewWidth; break;
			case kRotateUpsideDown:    px = cViewWidth - xpos - 1; py = cViewHeight - ypos - 1; xpos = px; ypos = py; break;
			case kRotateLeftsideUp:    px = cViewHeight - ypos - 1; py = xpos; xpos = px; ypos = py; vieWd = cViewHeight; vieHt = cViewWidth; break;
		}
		xpos = xpos * prvWd / vieWd;
		ypos = ypos * prvHt / vieHt;

		Point pt = new Point();
		pt.x = xpos; pt.y = ypos;
		return pt;
	}

	/**
	 * フォーカス位置設定
	 * @param	xpos	X座標 (切り抜き後の表示領域基準)
	 * @param	ypos	Y座標 (切り抜き後の表示領域基準)
	 */
	public boolean setFocus( int xpos, int ypos ){

		// Returns false without touching the camera while the focus is locked, while no camera is
		// open, while a focus run is in progress, or when there is no autofocus.
		if( bAfLocked ){ return false; }
		if( mCam == null || focusBusy || ! hasAutofocus( -1 ) ){ return false; }

		boolean rc = false;

		try{
			// Any earlier autofocus run is cancelled before the parameters change.
			mCam.cancelAutoFocus();

			final Camera.Parameters prm = mCam.getParameters();

			// Switches to single-shot auto mode even if continuous mode was active; afLock(false)
			// restores continuous mode.
			prm.setFocusMode( kFocus_AutofocusMode );
			curFocusMode = kFocus_AutofocusMode;

			if( hasFocuspoint() ){
				final int fsz = 200;						// 領域の半径
				final int weight = 1000;					// 1 〜 1000
				// The touch point is shifted from crop coordinates to full-view coordinates by
				// half the trimmed width and height, then mapped into preview pixels.
				int prvWd = prm.getPreviewSize().width;
				int prvHt = prm.getPreviewSize().height;

				// 画面座標系 ===>>> プレビューバッファ座標系
				Point pt = transformCoordinateView2Preview(		// 画像座標系が回転座標系なので回転を考慮
					xpos + ( cViewWidth - cViewCropWidth ) / 2, ypos + ( cViewHeight - cViewCropHeight ) / 2 );
				int x = pt.x;
				int y = pt.y;

				// センタ相対座標に変更（左上原点からセンタ原点へ）
				x -= prvWd / 2;
				y -= prvHt / 2;

				// -1000 〜 1000 へ正規化
				x = x * 2000 / prvWd;
				y = y * 2000 / prvHt;

				// After centring, coordinates are scaled to the camera's -1000..1000 area space
				// and the 400-wide square is kept inside it: with a 1280x720 preview, (1200, 100)
				// becomes (875, -722), then x is pulled in to 800, giving the area (600, -922,
				// 1000, -522).
				if( x - fsz < -1000 ){ x = -1000 + fsz; }
				if( x + fsz > 1000 ){ x = 1000 - fsz; }
				if( y - fsz < -1000 ){ y = -1000 + fsz; }
				if( y + fsz > 1000 ){ y = 1000 - fsz; }

				Log.i( camPreviewLog, "set-focus (" + x + ", " + y + ")" );

				if( Build.VERSION.SDK_INT >= 14 /*Ice-Cream*/  ){
					List<Camera.Area> fa = new ArrayList<Camera.Area>();
					fa.add( new Camera.Area( new Rect( x - fsz, y - fsz, x + fsz, y + fsz ), weight ) );
					prm.setFocusAreas( fa );
				}else{
					Log.e( camPreviewLog, "not supported focus-point feature" );
				}
			}

			// focusBusy is set before autoFocus so another setFocus is refused until
			// mAutoFocusListener runs.
			focusBusy = true;
			mCam.setParameters( prm );
			mCam.autoFocus( mAutoFocusListener );
			rc = true;
		}
		catch( Exception e ){
			Log.e( camPreviewLog, "Caught exception on AutoFocus" );
			focusBusy = false;		// no focus run started, so no callback will clear it
		}
		return rc;
	}

	/** フォーカスを中断する */
	public void cancelAutoFocus(){
		// Does nothing unless a focus run started by setFocus is still in progress on an open
		// camera.
		if( focusBusy && mCam != null ){
			// focusBusy is cleared here so setFocus can run again without waiting for
			// mAutoFocusListener.
			mCam.cancelAutoFocus();
			focusBusy = false;
		}
	}

	/** AF_Lockフラグ */
	public boolean isAfLocked(){ return bAfLocked; }

	/** AF_Lock状態を設定する (フォーカス動作中は無視) */
	public void afLock( boolean bLock ){
		// Requests are ignored during a focus run, and bAfLocked is left unchanged then.
		if( mCam == null || ! hasAutofocus( -1 ) ){ return; }
		if( focusBusy ){ return; }

		try{
			if( bLock ){
				// 連続オートフォーカス中なら中央で合焦させる
				if( curFocusMode.contentEquals( kFocus_ContinuousMode ) ){
					// Locking from continuous mode first focuses once at the crop's centre;
					// setFocus runs before bAfLocked is set because it refuses to act while
					// locked. In auto mode the current focus is simply kept.
					mCam.cancelAutoFocus();
					setFocus( cViewCropWidth / 2, cViewCropHeight / 2 );
				}
			}else{
				// フォーカスのロック解除
				mCam.cancelAutoFocus();
				// Unlocking clears the focus areas and returns to continuous mode when it is
				// supported, otherwise to plain auto.
				final Camera.Parameters prm = mCam.getParameters();
				prm.setFocusAreas( null );
				if( hasContinuousFocus( -1 ) ){
					prm.setFocusMode( kFocus_ContinuousMode );
					curFocusMode = kFocus_ContinuousMode;
				}else if( hasAutofocus( -1 ) ){
					prm.setFocusMode( kFocus_AutofocusMode );
					curFocusMode = kFocus_AutofocusMode;
				}
				mCam.setParameters( prm );
			}
		}
		catch( Exception e ){
			Log.e( camPreviewLog, "Caught exception on afLock()" );
		}
		// The flag follows bLock even if the camera calls above threw.
		bAfLocked = bLock;
	}


	/** 露出の自動調整をサポートしているか確認 */
	private boolean checkAutoexposure(){
		if( mCam == null ){ return false; }
		final Camera.Parameters p = mCam.getParameters();
		// Feeds hasAutoexposure, which startCapture uses to clear any exposure lock.
		return p.isAutoExposureLockSupported();
	}

	/** 露出を決める測定ポイントが指定可能かどうかを返す */
	public boolean checkMeteringPoint(){
		if( mCam == null ){ return false; }
		boolean result = false;
		// Same probe as hasFocuspoint, but for metering areas; an exception is logged and counts
		// as unsupported.
		if( Build.VERSION.SDK_INT >= 14 /*IS-ICE-CREAM*/ ){
			try{
				final Camera.Parameters prm = mCam.getParameters();
				List<Camera.Area> lst = prm.getMeteringAreas();
				if( lst != null && lst.size() > 0 ){
					for( int i = 0; i < lst.size(); i ++ ){
						Camera.Area area = lst.get( i );
						Log.i( camPreviewLog, "area[" + i + "] " + area.rect.left + ", " + area.rect.top + ", " + area.rect.right + ", " + area.rect.bottom + "(" + area.weight + ")" );
					}
				}else{
					Log.i( camPreviewLog, "area count = 0" );
				}
				if( prm.getMaxNumMeteringAreas() > 0 ){
					result = true;
				}
			}
			catch( Exception e ){
				e.printStackTrace();
				String msg = e.getMessage();
				Log.e( camPreviewLog, "Exception: " + msg );
			}
		}
		return result;
	}

	/**
	 * 測定ポイント位置設定
	 * @param	xpos	X座標 (切り抜き後の表示領域基準)
	 * @param	ypos	Y座標 (切り抜き後の表示領域基準)
	 */
	public boolean setMeteringPoint( int xpos, int ypos ){

		// Refused while exposure is locked, with no camera, or without metering-area support; the
		// area math matches setFocus, so the same tap gives the same square.
		if( bAeLocked ){ return false; }
		if( mCam == null || ! hasMeteringPoint( -1 ) ){ return false; }

		boolean rc = false;

		try{
			final Camera.Parameters prm = mCam.getParameters();

			if( Build.VERSION.SDK_INT >= 14 /*Ice-Cream*/  ){
				final int fsz = 200;						// 領域の半径
				final int weight = 1000;					// 1 〜 1000
				int prvWd = prm.getPreviewSize().width;
				int prvHt = prm.getPreviewSize().height;

				// 画面座標系 ===>>> プレビューバッファ座標系
				Point pt = transformCoordinateView2Preview(		// 画像座標系が回転座標系なので回転を考慮
					xpos + ( cViewWidth - cViewCropWidth ) / 2, ypos + ( cViewHeight - cViewCropHeight ) / 2 );
				int x = pt.x;
				int y = pt.y;

				// センタ相対座標に変更（左上原点からセンタ原点へ）
				x -= prvWd / 2;
				y -= prvHt / 2;

				// -1000 〜 1000 へ正規化
				x = x * 2000 / prvWd;
				y = y * 2000 / prvHt;

				if( x - fsz < -1000 ){ x = -1000 + fsz; }
				if( x + fsz > 1000 ){ x = 1000 - fsz; }
				if( y - fsz < -1000 ){ y = -1000 + fsz; }
				if( y + fsz > 1000 ){ y = 1000 - fsz; }

				Log.i( camPreviewLog, "set-focus (" + x + ", " + y + ")" );

				{
					List<Camera.Area> fa = new ArrayList<Camera.Area>();
					fa.add( new Camera.Area( new Rect( x - fsz, y - fsz, x + fsz, y + fsz ), weight ) );
					prm.setMeteringAreas( fa );
				}
			}

			// An exception from setParameters is only printed, and false is returned.
			mCam.setParameters( prm );
			rc = true;
		}
		catch( Exception e ){
			e.printStackTrace();
		}
		return rc;
	}

	/** AE_Lockフラグ */
	public boolean isAeLocked(){ return bAeLocked; }

	/** AE_Lock状態を設定する */
	public void aeLock( boolean bLock ){
		if( mCam == null ){ return; }
		if( meteringBusy ){ return; }

		try{
			final Camera.Parameters prm = mCam.getParameters();
			if( bLock ){
				prm.setAutoExposureLock( true );
			}else{
				// Unlocking also clears metering areas, so a point set by setMeteringPoint is
				// dropped along with the lock.
				prm.setMeteringAreas( null );
				prm.setAutoExposureLock( false );
			}
			mCam.setParameters( prm );

		}
		catch( Exception e ){
			Log.e( camPreviewLog, "Caught exception on afLock()" );
		}
		// The flag follows bLock even if setParameters threw, and while it is true
		// setMeteringPoint refuses to act.
		bAeLocked = bLock;
	}


	/** 焦点距離を求める */
	public float focalLength(){
		// Reads the raw parameter string; no camera, a missing key or a parse error all give 0.0.
		float ev = 0.0f;
		try{
			if( mCam != null ){
				String str = mCam.getParameters().get( "focal-length" );
				if( str != null ){ ev = Float.parseFloat( str ); }
			}
		}
		catch( Exception e ){}
		return ev;
	}

	/** 露出補正(EV)を求める */
	public float exposureCompensation(){
		// The value is an index in steps; multiply by exposureCompensationStep for EV, so index 2
		// with step 0.5 is 1.0 EV. Failures give 0.0.
		float ev = 0.0f;
		try{
			if( mCam != null ){
				String str = mCam.getParameters().get( "exposure-compensation" );
				if( str != null ){ ev = Float.parseFloat( str ); }
			}
		}
		catch( Exception e ){}
		return ev;
	}

	/** 露出補正(EV)-ステップを求める */
	public float exposureCompensationStep(){
		float ev = 0.0f;
		try{
			if( mCam != null ){
				String str = mCam.getParameters().get( "exposure-compensation-step" );
				if( str != null ){ ev = Float.parseFloat( str ); }
			}
		}
		catch( Exception e ){}
		return ev;
	}

	/** 露出補正(EV)-最小値を求める */
	public float exposureCompensationMin(){
		// Given in step units like exposureCompensation; 0.0 when it cannot be read.
		float ev = 0.0f;
		try{
			if( mCam != null ){
				String str = mCam.getParameters().get( "min-exposure-compensation" );
				if( str != null ){ ev = Float.parseFloat( str ); }
			}
		}
		catch( Exception e ){}
		return ev;
	}

	/** 露出補正(EV)-最大値を求める */
	public float exposureCompensationMax(){
		// Given in step units like exposureCompensation; 0.0 when it cannot be read.
		float ev = 0.0f;
		try{
			if( mCam != null ){
				String str = mCam.getParameters().get( "max-exposure-compensation" );
				if( str != null ){ ev = Float.parseFloat( str ); }
			}
		}
		catch( Exception e ){}
		return ev;
	}

	/** ISO値を取り出す */
	public float iso(){
		// "auto" maps to kIsoAuto (1.0) and a numeric string to its value; no camera, no "iso" key
		// or a non-numeric value leaves kIsoUnknown (0.0).
		float iso = kIsoUnknown;			// 取得できなかった場合0
		try{
			if( mCam != null ){
				Camera.Parameters prm = mCam.getParameters();
				prm.get( "iso-values" );
				String curIso = prm.get( "iso" );
				if( curIso != null ){
					if( curIso.contentEquals( "auto" ) ){ iso = kIsoAuto; }
					else{ iso = Float.parseFloat( curIso ); }
				}
			}
		}
		catch( Exception e ){}
		return iso;
	}

	/** ISO値を設定する(対応していなければ無視) */
	public void setIso( float val ){
		// The value is truncated to an int, so 1.0 selects auto and 400.7 is sent as 400; values
		// of 0 or less are ignored, as is any camera that reports no "iso-values".
		int iso = (int)val;
		try{
			if( iso > 0 ){
				Camera.Parameters prm = mCam.getParameters();
				String supportedIsoValues = prm.get( "iso-values" );
				if( supportedIsoValues != null ){
					if( iso == kIsoUnknown ){ ; }
					else if( iso == kIsoAuto ){ prm.set( "iso", "auto" ); }
					else{ prm.set( "iso", String.valueOf( iso ) ); }
					mCam.setParameters( prm );
				}
			}
		}
		catch( Exception e ){}
	}

	/** アイリス値を取り出す (未実装) */
	public float iris(){
		return 0.0f;
	}

	/** アイリス値を設定する (未実装) */
	public void setIris( float val ){
	}

	/** ホワイトバランスの値を取り出す */
	public String whiteBalance(){
		String wb = null;			// 取得できなかった場合null
		try{
			// Any exception, including one raised with no open camera, gives null.
			Camera.Parameters prm = mCam.getParameters();
			wb = prm.getWhiteBalance();		// 未対応の場合には null　が返る
		}
		catch( Exception e ){}
		return wb;
	}

	/** ホワイトバランスの値を設定する(対応していなければ無視) */
	public void setWhiteBalance( String wb ){
		// Null is ignored, and exceptions are swallowed, so a value the camera rejects leaves the
		// setting as it was.
		if( wb != null ){
			try{
				Camera.Parameters prm = mCam.getParameters();
				prm.setWhiteBalance( wb );
				mCam.setParameters( prm );
			}
			catch( Exception e ){}
		}
	}

	/** ズーム値を取得 */
	public float getZoom(){
		return zoomValue;
	}

	/** ズームを指定した倍率へ変更 */
	public float setZoom( float zm ){
		// Picks the supported ratio nearest the request, with the first one winning ties: zm 2.3
		// gives 230, and with ratios 100, 200 and 250 the differences are 130, 30 and 20, so level
		// 2 is applied and 2.5 is returned.
		if( zoomList == null ){ return 1.0f; }
		int ratio = (int)( zm * 100.0f + 0.5f );

		int cnt = zoomList.size();
		int diff, minDiff = -1, id = -1, rt, setRatio = 100;
		for( int i = 0; i < cnt; i ++ ){
			rt = zoomList.get( i );
			diff = rt - ratio;
			if( diff < 0 ){ diff = -diff; }
			if( minDiff < 0 || diff < minDiff ){
				id = i;
				minDiff = diff;
				setRatio = rt;
			}
		}
		// Reached only when the ratio list is empty.
		if( id < 0 ){ return 1.0f; }
		zm = (float)setRatio / 100.0f;

		if( mCam != null ){
			try{
				Camera.Parameters parameters = mCam.getParameters();
				parameters.setZoom( id );
				mCam.setParameters( parameters );
			}
			catch( Exception e ){
				e.printStackTrace();
				// On failure zoomValue goes back to 1.0 whatever level the camera is actually at.
				zoomValue = 1.0f;
				return zoomValue;			// エラーの場合 1.0倍
			}
		}else{
			// Without an open camera a dialog is shown, but zoomValue still takes the chosen
			// ratio.
			ModalView.msgDialog( mAct, "can't found camera", "Camera Error" );
		}
		zoomValue = zm;
		return zoomValue;
	}

	//==============================
	//	 debug methods
	//==============================

	/** パラメータダンプ(Log) */
	public void dumpParams(){
		Camera.Parameters prm = mCam.getParameters();
		Log.i( camPreviewLog, "[camera-params] -------- get parameters --------" );

		// flatten joins key=value pairs with ';', so each logged line is one parameter.
		String[] tokens = prm.flatten().split( ";" );
		for( String p : tokens ){
			Log.i( camPreviewLog, String.format( "[camera-params]    %s", p ) );
        }
	}
}
