/*
 * Provides a full-screen crop editor laid over a parent view group. The source bitmap is drawn
 * through an ImageView matrix, and a dimmed cover with a clear rule-of-thirds window marks the
 * crop frame. Touches drag, pinch-zoom or turn the bitmap under that window. start() must run
 * after the parent has been laid out, because it reads the parent's size into baseWidth/baseHeight
 * and expects imgMtx to be set already. Two matrix spaces are kept: the ImageView's display
 * matrix, and imgMtx in image-centred image pixels; convMtxImg2Dsp and convMtxDsp2Img convert
 * between them through normalScale. After an edited gesture, an aspect change or a 90° turn,
 * reviceImageGeom scales and shifts the display matrix so the bitmap covers the whole frame; OK
 * and Cancel report to the editor through onFinishTrimming.
 */
package com.mibevik.nightshooting4.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibevik.common.Logging;
import com.mibevik.common.RVector;
import com.mibevik.nightshooting4.NgtShtEditor;
import com.mibevik.nightshooting4.R;

public class TrimmingUIView extends RelativeLayout
{
	private static final String logName = "TrimmingUIView";
	
	/**
	 * Upper bound on zoom, measured as the display matrix's scale divided by normalScale; the
	 * lower bound 0.1 is set inside onTouchEvent.
	 */
	private static final float maxZoom = 10.0f;

	private static final float kTrimMarginW = 0.10f;	//< トリミングの横方向マージン(画面幅に対する割合)
	private static final float kTrimMarginH = 0.20f;	//< トリミングの縦方向マージン(画面高に対する割合)

	private static final float kCoverScale = 2.0f;			//< 制御画像の拡大率
	private static final int kCoverColor = 0x90000000;		//< カバーの背景色

	/**
	 * Indices into the array returned by resolveAffineTransform: rotation in radians, mean scale,
	 * and the translation taken before scale and rotation.
	 */
	private static final int kTfmAngle 	= 0;
	private static final int kTfmScale 	= 1;
	private static final int kTfmTransX = 2;
	private static final int kTfmTransY = 3;

	/**
	 * Base view id for the aspect buttons; each gets kAspectBtnId + index so the next one can be
	 * laid out RIGHT_OF it.
	 */
	private static final int kAspectBtnId = 1000;
	
	//! タッチ動作モード
	private static final int TOUCH_NONE = 0;	//< 何もない
	private static final int TOUCH_DRAG = 1;	//< トリミング画像ドラッグによる移動
	private static final int TOUCH_ZOOM = 2;	//< ズーム
	private static final int TOUCH_ROTATE = 3;	//< 周回移動による回転

	/**
	 * Editor activity used as the Context for every child view and told the outcome through
	 * onFinishTrimming.
	 */
	private NgtShtEditor delegate;
	private Bitmap srcImage;
	/**
	 * Crop frame width divided by height; below 1 means a portrait frame. It is inverted by the
	 * 90° button or by pressing the current aspect's button again.
	 */
	public float aspectWpH;

	/**
	 * Crop window in this view's coordinates, centred in the base area; rebuilt by updateCoverView
	 * and used as the pivot for rotation and as the target of the clamp.
	 */
	private Rect trimRect;

	/**
	 * Parent size captured in start(); every layout, frame size and matrix conversion uses it, and
	 * a zero size makes updateCoverView return without drawing.
	 */
	private int baseWidth;
	private int baseHeight;
	private float imgSrcScale;
	/**
	 * Zoom levels in the touch code are this view's matrix scale divided by this value.
	 */
	private float normalScale;
	
	private boolean cmpSameDir = true;
		
   	private float curRotate;				//< 現在の回転角
   	private float curScale;					//< 現在のズーム率
   	private PointF prevCenter;				//< ２点タッチ時の中央位置
   	private float fPinchStartDistance = 0;	//< ２点タッチ距離 (兼 タッチ判定フラグ)
   	/**
   	 * Touch position used as a reference: the drag branch moves it with each event, while the
   	 * rotate branch keeps the down position for its angle.
   	 */
   	private float dragStartX, dragStartY;
   	/**
   	 * Zoom level (matrix scale / normalScale) when the second finger went down; pinch zoom
   	 * multiplies it by the distance ratio.
   	 */
   	private float startZoom;
	private int nTouchMode = TOUCH_NONE;	//< タッチモード
	
	/**
	 * Matrix edited during one gesture, taken from imgView on the first move and cleared on finger
	 * up; null means no gesture is in progress.
	 */
	private Matrix trimMatrix = null;
    private boolean bTrimEdit = false;	//< 編集の変更が発生した

	private ViewGroup parentView;
    private ImageView imgView;
    private ImageView coverView;
    private ImageView arrowView;
    /**
     * Image-space matrix: maps bitmap points, taken relative to the bitmap centre, to frame points
     * relative to the view centre, in image pixels. It must be set before start(), which converts
     * it for display, and is overwritten from the view when OK is pressed.
     */
    public Matrix imgMtx;
    private RelativeLayout lowerMenu;
    private Button btnOk;
    private Button btnCancel;
    private Button btnAspect[];
    private Button btnRot90;
    private Button btnReset;
    
   //===========================================================================================
   //! コンストラクタ
   //===========================================================================================
	public TrimmingUIView (NgtShtEditor ui, ViewGroup base, Bitmap bmp)
	{
		super(ui);
		delegate = ui;

		aspectWpH = 2.0f / 3.0f;
		
		parentView = base;
		srcImage = bmp;
	}
	
	public void start(Activity act)
	{
		// Without a parent there is nowhere to attach, so nothing is built.
		if( parentView == null )
			return;
		boolean isExceptionError = false;
		try
		{
			// The parent must already be laid out; with a zero size the cover is left empty and
			// trimRect stays unset.
			baseWidth = parentView.getWidth();
			baseHeight = parentView.getHeight();
			
			//=======================================================================
			//! 自身のセットアップ
			//=======================================================================
			RelativeLayout.LayoutParams baseLayParam = new RelativeLayout.LayoutParams(baseWidth, baseHeight);
			baseLayParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			baseLayParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			this.setLayoutParams(baseLayParam);
			this.setGravity(Gravity.CENTER);
			this.setBackgroundColor(0xff000000);
			
			parentView.addView(this);
			
			// 背面へのタッチを吸収する
			setOnClickListener(new OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		        }
		    });

			//=======================================================================
			//! 画像の設定
			//=======================================================================
			imgView = new ImageView(delegate);		
			imgSrcScale = 1.0f;
			imgView.setScaleType(ImageView.ScaleType.MATRIX);
			RelativeLayout.LayoutParams layLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layLayout.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			imgView.setLayoutParams(layLayout);
			
			imgView.setImageBitmap(srcImage);
			// Starts from identity; updateImgView(null) replaces it with imgMtx converted for
			// display.
			imgView.setImageMatrix(new Matrix());
			addView(imgView);
			
			// Runs before the cover exists, so normalScale is first computed here from the initial
			// aspect.
			updateImgView(null);
			
			//=======================================================================
			//! カバーの設定
			//=======================================================================
			coverView = new ImageView(delegate);
			// The cover is base-sized, but updateCoverView gives it a bitmap twice that size and a
			// view scale of kCoverScale, so the dimmed area reaches past the screen edges while
			// the 90° animation turns and shrinks it.
			RelativeLayout.LayoutParams cvrLayout = new RelativeLayout.LayoutParams(baseWidth, baseHeight);
			cvrLayout.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			cvrLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			coverView.setLayoutParams(cvrLayout);
			coverView.setBackgroundColor(0x00000000);
			addView(coverView);

			//=======================================================================
			//! Arrowの設定
			//=======================================================================
			arrowView = new ImageView(delegate);
			// The arrow starts at the view centre; updateCoverView moves it to just below the
			// frame.
			int aw = ScreenUtil.dp2pixel(delegate, 256.0f);
			int ah = ScreenUtil.dp2pixel(delegate, 50.0f);
			RelativeLayout.LayoutParams aroLayout = new RelativeLayout.LayoutParams(aw, ah);
			aroLayout.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			aroLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			arrowView.setLayoutParams(aroLayout);
			arrowView.setImageResource(R.mipmap.trim_rot_arrow);
			addView(arrowView);
			
			// Draws the frame window, sets trimRect and normalScale again, and places the arrow.
			updateCoverView(null);
			
			//=======================================================================
			//! 共通ボタンの設定
			//=======================================================================
			btnCancel = new Button(delegate);
			int btnw = baseWidth * 2/5;
			int btnh = ScreenUtil.dp2pixel(delegate, 40.0f);
			btnh = RelativeLayout.LayoutParams.WRAP_CONTENT;
			RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(btnw, btnh);
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			btnCancel.setLayoutParams(btnLayout);
			btnCancel.setText("Cancel");
			btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			btnCancel.setTextColor(0xffffffff);
			btnCancel.setBackgroundColor(0x8000e0ff);
			addView(btnCancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					//エディタに通知(キャンセル通知)
					onFinish(false);
				}
			});

			btnOk = new Button(delegate);
			btnw = baseWidth * 2/5;
			btnh = ScreenUtil.dp2pixel(delegate, 40.0f);
			btnh = RelativeLayout.LayoutParams.WRAP_CONTENT;
			btnLayout = new RelativeLayout.LayoutParams(btnw, btnh);
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			btnOk.setLayoutParams(btnLayout);
			btnOk.setText("OK");
			btnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			btnOk.setTextColor(0xffffffff);
			btnOk.setBackgroundColor(0x8000e0ff);
			addView(btnOk);
			btnOk.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					//! エディタに通知(OK通知)
					onFinish(true);
				}
			});
			
			//=======================================================================
			//! 下部メニューの設定
			//=======================================================================
			lowerMenu = new RelativeLayout(delegate);
			RelativeLayout.LayoutParams lmLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtil.dp2pixel(delegate, 50.0f));
			lmLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			lmLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
			lowerMenu.setLayoutParams(lmLayout);
			lowerMenu.setBackgroundColor(0x40000000);
			addView(lowerMenu);

			//=======================================================================
			//! アスペクトボタンの設定
			//=======================================================================
			int resIds[] = { R.mipmap.btn_aspsqrt,  R.mipmap.btn_asp4to3, R.mipmap.btn_asp3to2, R.mipmap.btn_asp16to9 };
			btnAspect = new Button[resIds.length];
			// lastId holds the id of the previously added button so each new one is placed
			// RIGHT_OF it; the first has no anchor and sits at the left.
			int aidx, lastId = -1;
			for( aidx = 0; aidx < btnAspect.length; aidx++ )
			{
				btnAspect[aidx] = new Button(delegate);
				int amgn = ScreenUtil.dp2pixel(delegate, 9.0f);
				int amgnl = ScreenUtil.dp2pixel(delegate, 9.0f);
				int abtn = ScreenUtil.dp2pixel(delegate, 32.0f);
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(abtn, abtn);
				if( lastId >= 0 )
					layout.addRule(RelativeLayout.RIGHT_OF, lastId);
				layout.setMargins(amgnl, amgn, 0, amgn);
				btnAspect[aidx].setLayoutParams(layout);
				btnAspect[aidx].setId(kAspectBtnId +aidx);
				lastId = kAspectBtnId +aidx;
				if( resIds[aidx] > 0 )
					btnAspect[aidx].setBackgroundResource(resIds[aidx]);
				lowerMenu.addView(btnAspect[aidx]);
				
				// The index is kept as the tag so one listener body can tell the buttons apart.
				btnAspect[aidx].setTag(aidx);
				btnAspect[aidx].setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//ボタン番号からアスペクト比を決定
						int btnidx = (Integer)v.getTag();
						float aspect = 0.0f;
						switch( btnidx )
						{
						case 0:
							aspect = 1.0f;
							break;
						case 1:
							aspect = 4.0f /3.0f;
							break;
						case 2:
							aspect = 3.0f /2.0f;
							break;
						case 3:
							aspect = 16.0f /9.0f;
							break;
						default:
							break;
						}
						
						if( aspect > 0.0f )
						{
							// Keeps the frame's orientation unless the same aspect is pressed
							// again. Example: at 2/3, pressing 4:3 gives 1.333, inverted to 0.75,
							// so the frame stays portrait; pressing 3:2 gives 1.5, inverted to
							// 0.667, which equals the current value, so it flips back to 1.5 and
							// the frame turns landscape.
							if( aspectWpH < 1.0f )
								aspect = 1.0f / aspect;
							//アスペクトが現在値と一致したら枠反転
							if( aspect == aspectWpH )
								aspect = 1.0f / aspect;
							aspectWpH = aspect;
							// The current display matrix is passed so updateCoverView keeps the
							// image's placement while refitting it to the new frame.
							Matrix tmpMtx = imgView.getImageMatrix();
							updateCoverView(tmpMtx);
						}
					}
				});
			}

			//=======================================================================
			//! [90°回転]ボタンの設定
			//=======================================================================
			btnRot90 = new Button(delegate);
			int amgn = ScreenUtil.dp2pixel(delegate, 9.0f);
			int amgnl = ScreenUtil.dp2pixel(delegate, 30.0f);
			int abtn = ScreenUtil.dp2pixel(delegate, 32.0f);
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(abtn, abtn);
			// Placed right of the last aspect button, with a wider left gap than the aspect
			// buttons.
			if( lastId >= 0 )
				layout.addRule(RelativeLayout.RIGHT_OF, lastId);
			layout.setMargins(amgnl, amgn, 0, amgn);
			btnRot90.setLayoutParams(layout);
			btnRot90.setBackgroundResource(R.mipmap.btn_asprotate);
			lowerMenu.addView(btnRot90);
			
			btnRot90.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rotateAndUpdateCoverView();
				}
			});
			
			//=======================================================================
			//! [リセット]ボタンの設定
			//=======================================================================
			btnReset = new Button(delegate);
			int abtnh = ScreenUtil.dp2pixel(delegate, 30.0f);
			layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			btnReset.setLayoutParams(layout);
			btnReset.setText("Reset");
			btnReset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			btnReset.setTextColor(0xffffffff);
			btnReset.setBackgroundColor(0x8000e0ff);

			lowerMenu.addView(btnReset);

			btnReset.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Identity in image space shows the whole bitmap centred and upright at
					// normalScale; a landscape frame gets a 90° turn first.
					Matrix mtx = new Matrix();
					if( trimRect.width() > trimRect.height() )
						mtx.postRotate(90);
					mtx = convMtxImg2Dsp(mtx);
					imgView.setImageMatrix(mtx);
					imgView.invalidate();
				}
			});
			
			isExceptionError = false;
		}
		catch(OutOfMemoryError e)
		{
			isExceptionError = true;
		}
		catch(Exception e)
		{
			isExceptionError = true;
		}
		// A failed allocation and any other exception both end here and show the same
		// non-cancelable dialog; views added before the failure stay attached, and the dialog's OK
		// reports cancellation to the editor.
		if( isExceptionError )
		{
			// Activityが親
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setMessage("Out of Memory!");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onFinish(false);
				}
			});
			builder.create();
			builder.show();
		}
	}
	
	/**
	 * トリミング終了処理
	 * @param finish エディタ終了か？
	 */
	private void onFinish(boolean finish)
	{
		// Only OK writes imgMtx, converting the current display matrix back to image space; Cancel
		// leaves the caller's matrix as it was.
		if( finish )
		{
			imgMtx = convMtxDsp2Img(imgView.getImageMatrix());
		}
		delegate.onFinishTrimming(finish);
	}
	
	/**
	 * トリミング画面の破棄
	 */
	public void end()
	{
		// Removes the children and drops their references, then detaches this view from the parent
		// given to the constructor.
		removeAllViews();
		imgView = null;
		coverView = null;
		btnOk = null;
		btnCancel = null;
		lowerMenu = null;
		btnAspect = null;
		btnRot90 = null;
		parentView.removeView(this);
	}
	
	/**
	 * Turns the frame by 90°. Over one second the cover spins and resizes while the image
	 * animates, and the image matrix gains a 90° turn about the frame centre. When the cover
	 * animation ends, the aspect is inverted and cover, scale and clamp are redone from that
	 * matrix.
	 */
	private void rotateAndUpdateCoverView()
	{
		int iw = srcImage.getWidth();
		int ih = srcImage.getHeight();
		float vsx = imgView.getScaleX();
		float vsy = imgView.getScaleY();
		Log.i(logName, "imgView : " + imgView.getWidth() +"x" +imgView.getHeight() +", " +vsx +", " +vsy);
		int anmTime = 1000;
		AnimationSet cvs = new AnimationSet(false);
		cvs.setDuration(anmTime);
		RotateAnimation cvrAnm = new RotateAnimation(0.0f, 90.0f, coverView.getWidth()/2, coverView.getHeight()/2);
		cvs.addAnimation(cvrAnm);

		// aniScale is the ratio of the frame's long side after and before inversion. Example on a
		// 1080×1920 base at 2/3: sz1 is 768×1152 and sz2 (aspect 1.5) is 864×576, so aniScale =
		// 864/1152 = 0.75 and the frame shrinks as it turns landscape.
		Size sz1 = getTrimmingSize(baseWidth, baseHeight, aspectWpH, true);
		Size sz2 = getTrimmingSize(baseWidth, baseHeight, 1.0f / aspectWpH, true);
		float aniScale = (float)Math.max(sz2.getWidth(), sz2.getHeight()) / Math.max(sz1.getWidth(), sz1.getHeight());
		ScaleAnimation cvzAnm = new ScaleAnimation(1.0f, aniScale, 1.0f, aniScale, coverView.getWidth()/2, coverView.getHeight()/2);
		cvs.addAnimation(cvzAnm);
		coverView.startAnimation(cvs);
		
		AnimationSet uvs = new AnimationSet(false);
		uvs.setDuration(anmTime);
		
		PointF ips = new PointF();
		ips.x = (trimRect.left + trimRect.right)/2;
		ips.y = (trimRect.top + trimRect.bottom)/2;
		Matrix updMtx = imgView.getImageMatrix();
		// The 90° turn is added to updMtx with dontUpdate, so setImageMatrix is not called here;
		// updateCoverView applies it after the animation. The image's rotate animation runs from
		// -90° to 0 about the same frame centre to offset that turn.
		setImageRotate(updMtx, 90, true);
		
		RotateAnimation ra2 = new RotateAnimation(-90, 0, ips.x, ips.y);
		uvs.addAnimation(ra2);
		ScaleAnimation za2 = new ScaleAnimation(1.0f, aniScale, 1.0f, aniScale, ips.x, ips.y);
		uvs.addAnimation(za2);
		imgView.startAnimation(uvs);
		
		cvs.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Both animation sets use anmTime; when the cover's ends, the image's is stopped
				// and the cover bitmap is replaced by a plain kCoverColor fill until the redraw.
				uvs.cancel();
				coverView.setImageBitmap(null);
				coverView.setBackgroundColor(kCoverColor);
				coverView.setRotation(0.0f);
				coverView.setScaleX(kCoverScale);
				coverView.setScaleY(kCoverScale);
				// The aspect flip and redraw are posted to the main looper with no delay, so they
				// run after this callback returns.
				Handler han = new Handler(Looper.getMainLooper());
				han.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						aspectWpH = 1.0f / aspectWpH;
						updateCoverView(updMtx);
					}
				}, 0);
			}
		});
	}
	
	/**
	 * トリミング範囲を計算します。
	 * @param width マージンまでの幅
	 * @param height マージンまでの高さ
	 * @param aspect トリミングアスペクト比(w,h)
	 * @param trimming マージンを適用するか
	 */
	private static Size getTrimmingSize(int width, int height, float aspect, boolean trimming)
	{
		float mgnw, mgnh;
		if( trimming )
		{
			mgnw = kTrimMarginW;
			mgnh = kTrimMarginH;
		}
		else
			mgnw = mgnh = 0.0f;
		
		// Margins are taken from both sides. Example on 1080×1920 at aspect 2/3: available
		// 864×1152, tw = 768 fits, giving 768×1152; at 16/9, tw = 2048 exceeds 864, so h becomes
		// 486, giving 864×486.
		int w = (int)(width * (1.0f -mgnw*2) + 0.5f);
		int h = (int)(height * (1.0f -mgnh*2) + 0.5f);
		// Width needed for the full available height; if that is too wide, the width is kept and
		// the height is cut to the aspect instead.
		int tw = (int)(h * aspect + 0.5f);
		if( tw > w )
			h = (int)(w / aspect + 0.5f);
		else
			w = tw;
		return new Size(w, h);
	}
	
	/**
	 * コントロール画像の更新
	 */
	private void updateCoverView(Matrix updMtx)
	{
		// Returns before start() has built the cover, or while the base size is still zero.
		if( coverView == null )
			return;
		int bw = baseWidth;
		int bh = baseHeight;
		if( bw <= 0 || bh <= 0 )
			return;
		int coverw = (int)(bw * kCoverScale + 0.5f);
		int coverh = (int)(bh * kCoverScale + 0.5f);
		if( coverw <= 0 || coverh <= 0 )
			return;
		// A new ARGB bitmap twice the base size in each dimension is allocated on every call.
		Bitmap coverBmp = Bitmap.createBitmap(coverw, coverh, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(coverBmp);
		
		//全面カバー
		Rect rc = new Rect();
		rc.left = 0;
		rc.top = 0;
		rc.right = coverw;
		rc.bottom = coverh;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(kCoverColor);
		paint.setStyle(Paint.Style.FILL);
		cv.drawRect(0, 0, coverw, coverh, paint);
		
		Size tsize = getTrimmingSize(bw, bh, aspectWpH, true);
		// The window is centred in the double-sized bitmap at tsize bitmap pixels; fitting the
		// bitmap into the base-sized view halves it and kCoverScale doubles it again, so on screen
		// the window is tsize pixels.
		rc.left = (coverw -tsize.getWidth())/2;
		rc.top = (coverh -tsize.getHeight())/2;
		rc.right = rc.left + tsize.getWidth();
		rc.bottom = rc.top + tsize.getHeight();
		
		//トリミング画像切り抜き
		paint.setColor(0x00000000);
		// CLEAR punches a fully transparent hole so the image shows through; the mode goes back to
		// SRC_OVER for the grid.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setStyle(Paint.Style.FILL);
		cv.drawRect(rc, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		//! グリッドを描画
		{
			// Each line is drawn twice, a wide translucent dark stroke and then a thin white one
			// on top, so every white line has a dark edge. ii runs 0 to 3, so the frame edges are
			// drawn as well as the two inner thirds.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(0x80000000);
			
			for( int ii = 0; ii <= 3; ii++ )
			{
				cv.drawLine(rc.left, rc.top + tsize.getHeight()*ii/3, rc.right, rc.top + tsize.getHeight()*ii/3, paint);
				cv.drawLine(rc.left + tsize.getWidth()*ii/3, rc.top, rc.left + tsize.getWidth()*ii/3, rc.bottom, paint);
			}
			
			paint.setStrokeWidth(5);
			cv.drawRect(rc, paint);

			paint.setStrokeWidth(1);
			paint.setColor(0xffffffff);
			
			for( int ii = 0; ii <= 3; ii++ )
			{
				cv.drawLine(rc.left, rc.top + tsize.getHeight()*ii/3, rc.right, rc.top + tsize.getHeight()*ii/3, paint);
				cv.drawLine(rc.left + tsize.getWidth()*ii/3, rc.top, rc.left + tsize.getWidth()*ii/3, rc.bottom, paint);
			}
			paint.setStrokeWidth(3);
			cv.drawRect(rc, paint);
		}
		
		coverView.setScaleX(kCoverScale);
		coverView.setScaleY(kCoverScale);
		coverView.setRotation(0);
		coverView.setImageBitmap(coverBmp);
		coverView.setBackgroundColor(0);
		
		//! トリミング場所を保持
		trimRect = new Rect();
		trimRect.left = (baseWidth -tsize.getWidth())/2;
        trimRect.top = (baseHeight -tsize.getHeight())/2;
        trimRect.right = trimRect.left + tsize.getWidth();
        trimRect.bottom = trimRect.top + tsize.getHeight();
		
		//! 矢印位置を変更
        if( arrowView != null )
        {
        	Log.i(logName, String.format("arrow-y = %.3f", arrowView.getTranslationY()));
        	// Half the frame height plus 25 dp: with the 50 dp arrow centred vertically, this puts
        	// its top edge on the frame's bottom edge.
        	float y = (float)(trimRect.height()/2) + ScreenUtil.dp2pixel(delegate, 25.0f);
        	arrowView.setTranslationY(y);
        }
		
        // The image is refitted first, then clamped; reviceImageGeom ignores a null matrix, so
        // with no matrix only the refit happens.
        updateImgView(updMtx);
        reviceImageGeom(updMtx);
	}
	
	/**
	 * 画像に対する最大トリミングサイズを求める。
	 * @param width 画像幅
	 * @param height 画像高さ
	 * @param aspect アスペクト比
	 * @return トリミングサイズ
	 */
	public static Size getMaxTrimmingSize(int width, int height, float aspect)
	{
		int w, h;
		// Orients the image so its long side lies along the crop's long side, then fits the aspect
		// with no margin. Example: a 4000×3000 image at 16/9 stays 4000×3000, tw = 5333 is too
		// wide, so the result is 4000×2250.
		if( aspect >= 1.0f )
		{
			w = Math.max(width, height);
			h = Math.min(width, height);
		}
		else
		{
			w = Math.min(width, height);
			h = Math.max(width, height);
		}
		return getTrimmingSize(w, h, aspect, false);
	}
	
	/**
	 * normalScale is the display size of one image pixel at which the largest crop of this aspect
	 * fills the on-screen frame.
	 */
	private void updateImgView(Matrix updMtx)
	{
		int iw = srcImage.getWidth();
		int ih = srcImage.getHeight();
		if( iw <= 0 || ih <= 0 )
			return;
		
		float lastScale = normalScale;
		
		Size maxTSz = getMaxTrimmingSize(iw, ih, aspectWpH);
		// Both sizes are turned portrait before the ratio, so normalScale is the same for an
		// aspect and its inverse. Example: a 4000×3000 image at 2/3 gives 2667×4000, a 1080×1920
		// base gives 768×1152, and both ratios are about 0.288.
		if( maxTSz.getWidth() > maxTSz.getHeight() )
			maxTSz = new Size(maxTSz.getHeight(), maxTSz.getWidth());
		Size trmmingSz = getTrimmingSize(baseWidth, baseHeight, aspectWpH, true);
		if( trmmingSz.getWidth() > trmmingSz.getHeight() )
			trmmingSz = new Size(trmmingSz.getHeight(), trmmingSz.getWidth());
			
		float maxScaleW, maxScaleH;
		maxScaleW = (float)(trmmingSz.getWidth()) / (float)(maxTSz.getWidth()); 
		maxScaleH = (float)(trmmingSz.getHeight()) / (float)(maxTSz.getHeight());

		// The larger ratio makes the crop fill the frame in both directions when rounding makes
		// the two ratios differ.
		float maxScale = Math.max(maxScaleW, maxScaleH);
		// With no matrix given, imgMtx is taken as the image-space placement.
		if( updMtx == null )
		{
			normalScale = maxScale;
			Matrix mtx = convMtxImg2Dsp(this.imgMtx);
			this.imgView.setImageMatrix(mtx);
		}
		else
		{
			// The display matrix is taken back to image space with the previous normalScale and
			// forward again with the new one, so the image keeps its place relative to the frame
			// when the frame size changes.
			normalScale = lastScale;
			Matrix drcMtx = convMtxDsp2Img(updMtx);
			normalScale = maxScale;
			updMtx = convMtxImg2Dsp(drcMtx);
			this.imgView.setImageMatrix(updMtx);
		}
	}
	
	//===========================================================================================
	//! 変換マトリクスのセット
	//===========================================================================================
	private void setImageScale(Matrix mtx, float imgScale, boolean dontUpdate)
	{
		PointF pt = new PointF();
		pt.x = (trimRect.left + trimRect.right)/2;
		pt.y = (trimRect.top + trimRect.bottom)/2;
		if( trimMatrix == null )
			return;
		mtx.postTranslate(-pt.x, -pt.y);
		mtx.postScale(imgScale, imgScale);
		mtx.postTranslate(pt.x, pt.y);
		if( !dontUpdate )
		{
			this.imgView.setImageMatrix(mtx);
			this.imgView.invalidate();
		}
	}
	
	/**
	 * Adds a rotation of angle degrees about the frame centre, after the existing transform; with
	 * dontUpdate only the matrix changes, otherwise it is also set on imgView and redrawn. A NaN
	 * angle is logged and ignored.
	 */
	private void setImageRotate(Matrix mtx, float angle, boolean dontUpdate)
	{
		if( Double.isNaN(angle) )
		{
			Logging.ErrorLog(logName, "angle is NaN!");
			return;
		}
		PointF pt = new PointF();
		pt.x = (trimRect.left + trimRect.right)/2;
		pt.y = (trimRect.top + trimRect.bottom)/2;
		if( mtx == null )
			return;
		mtx.postTranslate(-pt.x, -pt.y);
		mtx.postRotate(angle);
		mtx.postTranslate(pt.x, pt.y);
		if( !dontUpdate )
		{
			this.imgView.setImageMatrix(mtx);
			this.imgView.invalidate();
		}
	}

	/**
	 * Adds a screen-space shift to the matrix and shows the result.
	 */
	private void setImageTranslate(Matrix mtx, float dx, float dy)
	{
		if( mtx == null )
			return;
		mtx.postTranslate(dx, dy);
		imgView.setImageMatrix(mtx);
		imgView.invalidate();
	}

	/**
	 * Scales and rotates about pos in screen space, then shifts by (dx, dy), and shows the result;
	 * the pinch zoom uses the finger midpoint as pos.
	 */
	private void setImageAffine(Matrix mtx, float scale, float rotate, float dx, float dy, PointF pos)
	{
		if( mtx == null )
			return;
		//(pos, scale, rotate, trans) なマトリクスをセット
		mtx.postTranslate(-pos.x, -pos.y);
		mtx.postScale(scale, scale);
		mtx.postRotate(rotate);
		mtx.postTranslate(pos.x, pos.y);
		mtx.postTranslate(dx, dy);
		imgView.setImageMatrix(mtx);
		imgView.invalidate();
	}
   
	/**
	 * Maps touches to three gestures: one finger inside the frame, or outside it above its centre
	 * line, drags; one finger outside the frame below its centre line turns the image; two fingers
	 * more than 50 px apart zoom. Each gesture edits trimMatrix and is clamped on finger up. Every
	 * event is consumed.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event)
    { 
		// ACTION_MASK drops the pointer index bits so POINTER_DOWN and POINTER_UP match for any
		// finger.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if( action == MotionEvent.ACTION_MOVE )
		{
			// First move of a gesture: snapshot the view's matrix. curScale becomes the zoom level
			// relative to normalScale, and curRotate counts the degrees turned in this gesture.
			if( trimMatrix == null )
			{
				//! 編集開始(現在の状況を取得)
				trimMatrix = imgView.getImageMatrix();
				float[] params = resolveAffineTransform(trimMatrix);
				curRotate = 0.0f;
				curScale = params[kTfmScale] /normalScale;
				bTrimEdit = false;
			}
			if( nTouchMode == TOUCH_ZOOM && fPinchStartDistance > 0
					&& prevCenter != null && curScale > 0 )
			{
				//! ズーム変更
				float trfZoom = getDistance(event)/fPinchStartDistance;
				float zoom = startZoom *trfZoom;
				if( zoom > maxZoom )
				{
					Log.i(logName, "over maxZoom(10.0) : zoom="+maxZoom);
					zoom = maxZoom;
				}
				float minZoom = 0.1f;
				if( zoom < minZoom )
				{
					Log.i(logName, "under minZoom(0.1) : zoom="+minZoom);
					zoom = minZoom;
				}
				{
					// The matrix is scaled about the current finger midpoint and also shifted by
					// how far that midpoint moved, so the image follows the fingers while zooming.
					PointF pt = new PointF();	//指の中間点
					getCenterPoint(event, pt);
					//! 中間点移動によるズレを修正
					float dx = pt.x - prevCenter.x, dy = pt.y - prevCenter.y;
					prevCenter.x = pt.x;
					prevCenter.y = pt.y;
					setImageAffine(trimMatrix, zoom/curScale, 0, dx, dy, pt);
				}
				curScale = zoom;
				bTrimEdit = true;
				return true;
			}
			else if( nTouchMode == TOUCH_ZOOM )
			{
				// Zoom mode without valid pinch data only logs and consumes the event.
				if( fPinchStartDistance <= 0 )
					Log.i(logName, "bad parameter : fPinchStartDistance=" + fPinchStartDistance);
				if( prevCenter == null )
					Log.i(logName, "bad parameter : prevCenter=null");
				if( curScale <= 0 )
					Log.i(logName, "bad parameter : curScale=" + curScale);
				return true;
			}
			else if( nTouchMode == TOUCH_ROTATE )
			{
				// The angle is between the down position and the current finger, both measured
				// from the frame centre, converted from radians to degrees; only the change since
				// the last move is applied, because curRotate holds what has already been added.
				PointF ipc = new PointF();
				ipc.x = (trimRect.left + trimRect.right)/2;
				ipc.y = (trimRect.top + trimRect.bottom)/2;
				
				//! 回転(ベース座標との角度)
				float px = event.getX(0), py = event.getY(0);
				RVector v1 = new RVector(dragStartX - ipc.x, dragStartY - ipc.y);
				RVector v2 = new RVector(px - ipc.x, py - ipc.y);
				float angle = (float)(v2.get_angle_dir(v1)*180.0f / Math.PI);
				
				setImageRotate(this.trimMatrix, angle - curRotate, false);
				bTrimEdit = true;
				curRotate = angle;
				
				return true;
			}
			else if( nTouchMode == TOUCH_DRAG )
			{
				//! ドラッグによる移動
				float x = event.getX(0), y = event.getY(0);
				// Deltas are taken from the previous event, not from the down point, because the
				// matrix already holds the earlier moves.
				float dx = x - dragStartX, dy = y - dragStartY;
				dragStartX = x;
				dragStartY = y;
				setImageTranslate(this.trimMatrix, dx, dy);
				bTrimEdit = true;
				return true;
			}
			// A move with no gesture mode, such as after one finger of a pinch lifts, only takes
			// the snapshot.
			return true;
		}
		else if( action == MotionEvent.ACTION_DOWN )
		{
			// Any first finger starts a drag; rotate replaces it only for a touch outside the
			// frame and below the frame's centre line.
			nTouchMode = TOUCH_DRAG;
			dragStartX = event.getX(0);
			dragStartY = event.getY(0);
			//ベースのトリミング枠外
			if( this.trimRect != null )
			{
				if( (dragStartX < this.trimRect.left || dragStartX > this.trimRect.right)
						|| (dragStartY < this.trimRect.top || dragStartY > this.trimRect.bottom) )
				{
					float y = (this.trimRect.top + this.trimRect.bottom)/2;
					if( dragStartY > y )
					{
						//! 外部
						nTouchMode = TOUCH_ROTATE;
					}
				}
			}
		}
		else if( action == MotionEvent.ACTION_POINTER_DOWN )
		{
			// With 50 px or less between the fingers the mode is left as it was, so the gesture
			// keeps dragging or turning.
			if( event.getPointerCount() >= 2 )
			{
				//! マルチタッチ開始
				fPinchStartDistance = getDistance(event);
				PointF pt = new PointF();
				getCenterPoint(event, pt);
				prevCenter = pt;
				if( fPinchStartDistance > 50 )
				{
					nTouchMode = TOUCH_ZOOM;
					// Read from the view, since no move of this gesture may have set curScale yet.
					startZoom = resolveAffineTransform(imgView.getImageMatrix())[kTfmScale] /normalScale;
				}
			}
		}
		else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP )
		{
	        // Any finger lifting ends the whole gesture, and the clamp runs only if the matrix was
	        // edited; a finger still down does nothing until a new finger goes down.
	        if( bTrimEdit && trimMatrix != null )
			{
				reviceImageGeom(trimMatrix);
			}
			nTouchMode = TOUCH_NONE;
			prevCenter = null;
			trimMatrix = null;
			bTrimEdit = false;
		}
       return true;
    }
	
   /**
    * 2点タッチの距離計算
    * @param event タッチイベント
    * @return 2点の距離
    */
	private float getDistance(MotionEvent event)
	{
		// ２点タッチの２つのX座標の距離を計算
		float x = event.getX(0) - event.getX(1);
		// ２点タッチの２つのY座標の距離を計算
		float y = event.getY(0) - event.getY(1);
		// 2点の距離を計算して戻す
		return (float)Math.sqrt(x * x + y * y);
	}

    /**
     * 2点タッチの中間位置計算
     * @param event タッチイベント
     * @param out 中点
     */
	private void getCenterPoint(MotionEvent event, PointF out)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		out.x = (x /2);
		out.y = (y /2);
	}
	
	//===========================================================================================
	//! 回転値・拡大率・座標の取得
	//===========================================================================================
	/**
	 * アフィン変換の分解
	 * @param mtx 変換マトリクス
	 * @return 回転値, 拡大率, X座標, Y座標
	 */
	private static float[] resolveAffineTransform(Matrix mtx)
	{
		PointF result = new PointF(0, 0);
		float vals[] = new float[9];
		mtx.getValues(vals);
        // Values follow Matrix.getValues order: [0] scale-x, [1] skew-x, [2] translate-x, [3]
        // skew-y, [4] scale-y, [5] translate-y. Scale is the mean length of the two columns of the
        // 2×2 part, which for a pure rotate-and-scale equals the scale factor.
        float scale = ((float)Math.sqrt(vals[0]*vals[0] + vals[3]*vals[3])
        		+ (float)Math.sqrt(vals[1]*vals[1] + vals[4]*vals[4]))/2.0f;
        // The translation is solved through the linear part, giving the offset applied before
        // scale and rotation. Example: scale 2, no turn, translate-x 10 gives x = 5. A zero
        // determinant or zero scale-y gives 0 for that coordinate.
        float det = (vals[0] *vals[4] -vals[3] *vals[1]);
        if( det != 0 )
        	result.x = (vals[2]*vals[4] - vals[1]*vals[5]) / det;
        else
        	result.x = 0;
        if( vals[4] != 0 )
        	result.y = (vals[5] -vals[3]*result.x)/vals[4];
        else
        	result.y = 0;
        // Rotation is atan2(skew-y, scale-x) in radians.
        return new float[] { (float)Math.atan2(vals[3], vals[0]), scale, result.x, result.y };
	}

	//===========================================================================================
	//! 表示としての変換マトリクスを、画像のマトリクスに変換
	//===========================================================================================
	private Matrix convMtxDsp2Img(Matrix A)
	{
		// Inverse of convMtxImg2Dsp: bitmap-centred input is moved back to the bitmap origin, the
		// view-centre offset is removed and normalScale is divided out. It uses the current
		// normalScale, so a display matrix must be converted before normalScale changes.
		Matrix T = new Matrix(A);
        T.preTranslate(srcImage.getWidth()/2, srcImage.getHeight()/2);
        T.postTranslate(-baseWidth/2, -baseHeight/2);
        //画像上の値へ変換
        T.postScale(1.0f / normalScale, 1.0f / normalScale);

        if( dumpMatrix )
        {
	        float vals[] = resolveAffineTransform(T);
	        Log.i(logName, String.format("[image-matrix] ******** Dsp2Img : normalScale=%.3f ********", normalScale));
	        Log.i(logName, String.format("[image-matrix] transfrom = %.3f, %.3f", vals[2], vals[3]));
	        Log.i(logName, String.format("[image-matrix] rotation = %.3f", vals[0]));
	        Log.i(logName, String.format("[image-matrix] scale = %.3f", vals[1]));
        }
        
		return T;
	}
	
	//===========================================================================================
	//! 画像変換マトリクスを、表示マトリクスに変換
	//===========================================================================================
	boolean dumpMatrix = true;
	/**
	 * A bitmap point is made relative to the bitmap centre, mapped by A, multiplied by normalScale
	 * and moved to the view centre; an identity A shows the bitmap centred at normalScale. A must
	 * not be null while dumpMatrix is on, since it is decomposed for the log.
	 */
	private Matrix convMtxImg2Dsp(Matrix A)
	{
		if( dumpMatrix )
		{
	        float[] vals = resolveAffineTransform(A);
	        Log.i(logName, String.format("[image-matrix] ******** Img2Dsp : normalScale=%.3f ********", normalScale));
	        Log.i(logName, String.format("[image-matrix] transfrom = %.3f, %.3f", vals[2], vals[3]));
	        Log.i(logName, String.format("[image-matrix] rotation = %.3f", vals[0]));
	        Log.i(logName, String.format("[image-matrix] scale = %.3f", vals[1]));
		}
		Matrix B = new Matrix(A);
        B.preTranslate(-srcImage.getWidth()/2, -srcImage.getHeight()/2);
        B.postScale(normalScale, normalScale);
        B.postTranslate(baseWidth/2 , baseHeight/2);
		return B;
	}
	
	
	//===========================================================================================
	//! 画像の移動・回転・サイズ変更時に制限外か否かを判定する
	//===========================================================================================
	private void reviceImageGeom(Matrix mtx)
	{
		// Clamps a display matrix so the image covers the whole crop frame: first it scales up if
		// the image is too small to cover the frame at any position, then it shifts so no frame
		// corner lies outside. On change the result is set on imgView and written back into mtx,
		// so the caller's matrix is updated too.
		if( mtx == null )
			return;
		// Working coordinates take bitmap-centred points and give view-centred screen points, so
		// the frame centre is at or within a pixel of the origin.
		Matrix B = new Matrix(mtx);
		boolean doTrim = false;
		
		//! 画像中心・画面中心を原点とする座標系へ変換
        B.preTranslate(srcImage.getWidth()/2, srcImage.getHeight()/2);
        B.postTranslate(-baseWidth/2, -baseHeight/2);
        
        if( reviceImageTransform(B, false) )
        	doTrim = true;
        // Each trim pass moves the image by one corner's offset only, and that move can leave
        // another corner outside, so another pass runs when the first one moved the image.
        if( reviceImageTransform(B, true) )
        {
        	reviceImageTransform(B, true);
        	doTrim = true;
        }
        
        if( doTrim )
        {
        	// Undo the centring so B is again an ImageView matrix.
        	B.preTranslate(-srcImage.getWidth()/2, -srcImage.getHeight()/2);
	        B.postTranslate(baseWidth/2 , baseHeight/2);
	        
	        imgView.setImageMatrix(B);
			imgView.invalidate();
			mtx.set(B);
        }
	}
	
	/**
     * @param mtx 中心基準の座標系へ変換済みのマトリクス
     * @param trimMode [true] トリミング範囲に広げる [false] 収まるようにズーム調整
	 * @return マトリクスの変更が行われた場合、true
     */
	private boolean reviceImageTransform(Matrix mtx, boolean trimMode)
	{
		boolean doTrim = false;	//! トリミング制限によるマトリクス変換が発生したらtrue

		float vals[] = resolveAffineTransform(mtx);
		PointF baseTrans = new PointF(vals[kTfmTransX], vals[kTfmTransY]);
		float baseScale = vals[kTfmScale];
		
		PointF trimCPt = new PointF();	//! トリミング範囲の中央位置
		trimCPt.x = (trimRect.left + trimRect.right)/2;
		trimCPt.y = (trimRect.top + trimRect.bottom)/2;
        float trimWidth = trimRect.right - trimRect.left, trimHeight = trimRect.bottom - trimRect.top;
        PointF TC = new PointF();	//! ベース画像の中央位置
        // TC is the frame centre relative to the view centre; trimRect is centred, so it is (0,0)
        // up to integer rounding.
        TC.x = trimCPt.x -baseWidth/2;	//画像をbase to dsp座標変換
        TC.y = trimCPt.y -baseHeight/2;
		
		//画像領域の形状を求める(IC=(0,0)の時)
        float ibp[] = new float[8];
		int iw = srcImage.getWidth(), ih = srcImage.getHeight();
		
		//! 画像の４隅座標をセット
		PointF IC = new PointF(iw /2, ih /2);	//IC=画像の中央位置
		// Corners in the order top-left, top-right, bottom-right, bottom-left, relative to the
		// bitmap centre; mapPoints turns them into the on-screen quadrilateral cp in the same
		// order.
		ibp[0] = 0 - IC.x;		ibp[1] = 0 - IC.y;
		ibp[2] = iw - IC.x;		ibp[3] = 0 - IC.y;
		ibp[4] = iw - IC.x;		ibp[5] = ih - IC.y;
		ibp[6] = 0 - IC.x;		ibp[7] = ih - IC.y;
		
		//! アフィン変換
		mtx.mapPoints(ibp);
		
		//単独座標の生成
		PointF cp[] = new PointF[4];
		for( int ci = 0; ci < cp.length; ci++ )
			cp[ci] = new PointF(ibp[ci*2 +0], ibp[ci*2 +1]);
		// Scale pass: the quad is moved so its centroid sits on TC, so only its size and turn are
		// tested, not its position; this shift is not applied to mtx.
		if( !trimMode )
		{
			//! キュービック観測
			//キュービックの中央位置を算出
			PointF CC = new PointF();
			for( int ci = 0; ci < cp.length; ci++ )
			{
				CC.x += cp[ci].x;
				CC.y += cp[ci].y;
			}
			CC.x /= cp.length;
			CC.y /= cp.length;
			float dx = TC.x - CC.x, dy =  TC.y - CC.y;
			for( int ci = 0; ci < cp.length; ci++ )
			{
				cp[ci].x += dx;
				cp[ci].y += dy;
			}
		}

		PointF bp[] = new PointF[4];	//! base座標
        // Frame corners in the same order as cp.
        bp[0] = new PointF(TC.x - trimWidth/2, TC.y - trimHeight/2);
        bp[1] = new PointF(TC.x + trimWidth/2, TC.y - trimHeight/2);
        bp[2] = new PointF(TC.x + trimWidth/2, TC.y + trimHeight/2);
        bp[3] = new PointF(TC.x - trimWidth/2, TC.y + trimHeight/2);
		float maxRate = 0.0f;	//scale保証値から見たbaseScaleの比率

		Matrix mtk = new Matrix();	//! 補正用のマトリクス

		//矩形の処理
		if( trimMode )
		{
			//! トリミングで内外判定
			for( int ii = 0; ii < 4; ii++ )
			{
				//取得画像が外部の場合、最短距離の点を取得
				PointF pt2 = new PointF();
				int[] mpindex = new int[1];
				float ret = distancePoint(bp[ii], cp, cp.length, true, mpindex, pt2);
				//外部座標を取得
				if( ret < 0.0f )
				{
					//! 外部の場合
					if( ret < maxRate )
					{
						maxRate = ret;
						// Example: nearest border point (-350, -576) and frame corner (-384, -576)
						// give a shift of -34 in x.
						PointF moveVal = new PointF(bp[ii].x - pt2.x, bp[ii].y - pt2.y);
						mtk.setTranslate(moveVal.x, moveVal.y); 
						doTrim = true;
					}
				}
			}
		}
		else
		{
			//! 画像の内外判定
			maxRate = 1.0f;
			PointF ITC = new PointF();	//トリミング範囲中央座標
			ITC.x = TC.x;
			ITC.y = TC.y;
			for( int ii = 0; ii < 2; ii++ )
			{
				//! トリミング範囲の角が キュービック内に存在するか観測
				PointF pt = new PointF();	//! 座標内外を観測する座標
				pt.x = bp[ii].x;
				pt.y = bp[ii].y;
				PointF pt2 = new PointF();
				int mpindex[] = new int[1];
				float ret = distancePoint(pt, cp, cp.length, true, mpindex, pt2);
				
				if( ret < 0.0f )
				{
					//! 外部の場合、中心とptに直線を作成
					PointF lp[] = new PointF[2];
					lp[0] = new PointF(ITC.x, ITC.y);
					lp[1] = new PointF(pt.x, pt.y);
					float minDst = 0.0f;
					PointF crp = pt2;
					for( int ci = 0; ci < 4; ci++ )
					{
						// Edges are visited starting from the one before the nearest edge found by
						// distancePoint; & 3 wraps indices into 0..3, including -1 to 3, so all
						// four edges are tried.
						int tmi = mpindex[0] +ci;
						int spi = (tmi -1) &3, epi = tmi &3;
			   			PointF op[] = new PointF[2];
			   			op[0] = cp[spi];
			   			op[1] = cp[epi];
						PointF cros = new PointF();
						if( get_cross(lp, true, true, op, true, true, cros) )
						{
							//! 交点が見つかった
							crp = cros;
							// minDst doubles as a found flag; the first crossing ends the search.
							minDst = 1.0f;
							break;
						}
						else if( get_cross(lp , true, true, op , true, true, cros) )
						{
							float dx = cros.x - ITC.x;
							float dy = cros.y - ITC.y;
							float dst = dx*dx + dy*dy;
							if( minDst <= 0 || dst < minDst )
							{
								minDst = dst;
								crp = cros;
							}
						}
					}
					if( minDst > 0 )
					{
						//中点から交点までの距離
						float a = crp.x - ITC.x, b = crp.y - ITC.y;
						float R = (float)Math.sqrt(a*a + b*b);
						/* 中点から表示最大範囲までの長さ */
						float at = bp[ii].x - ITC.x, bt = bp[ii].y - ITC.y;
						float Rt = (float)Math.sqrt(at*at + bt*bt);
						float cRate = Rt/R;
						if( cRate > maxRate )
						{
							maxRate = cRate;
							// mtk scales about the origin, which is the view centre, by the
							// largest rate found.
							mtk.setScale(cRate, cRate);
							doTrim = true;
						}
					}
				}
			}
		}

		//! 変更があればセット
		if( doTrim )
		{
			// postConcat applies the correction in the centred screen coordinates, after the
			// existing transform.
			mtx.postConcat(mtk);
			return true;
		}
		return false;
	}
	
	private Matrix calcTransform(Matrix mtx, PointF IC, PointF delta, float scale, float rotate)
	{
		IC.x -= (trimRect.left + trimRect.right)/2;
		IC.y -= (trimRect.top + trimRect.bottom)/2;
		
		Matrix mtk = new Matrix();
		mtk.postTranslate(IC.x, IC.y);
		mtk.postTranslate(delta.x, delta.y);
		mtk.postScale(scale, scale);
		mtk.postRotate(rotate);
		mtk.postTranslate(-IC.x, -IC.y);
		mtk.preConcat(mtx);
		return mtk;
	}
	
	/**
	 * Distance from pt to the first width points of cp: one point, a segment, or for three or more
	 * a closed polygon. For a polygon, pt2 gets the nearest border point and mpIndex the index i
	 * of its edge from cp[i] to cp[i+1]. With sign, the result is negated when determinPointConvex
	 * returns a negative value, which for a polygon means pt is outside.
	 */
	private float distancePoint(PointF pt, PointF cp[], int width, boolean sign, int[] mpIndex, PointF pt2)
	{	
		float result = 0.0f;
		PointF minpt = new PointF(0.0f, 0.0f);
		int sidx = -1;
		
		switch( width )
		{
		case 0:
			break;

		case 1:
			//単独座標
			result = (float)Math.sqrt(
					(cp[0].x - pt.x)*(cp[0].x - pt.x)
					+ (cp[0].y - pt.y)*(cp[0].y - pt.y) 
					);
			if( sign )
				result = -result;
			minpt = cp[0];
			sidx = 0;
			break;

		case 2:
			PointF ds = new PointF(cp[1].x - cp[0].x, cp[1].y - cp[0].y);
			float s2 = ds.x*ds.x + ds.y*ds.y;
			// d becomes the projection parameter of pt along the segment, clamped to 0..1.
			// Example: segment (0,0)-(10,0) and pt (4,3): d = 0.4, nearest point (4,0), distance
			// 3.
			float d = (cp[0].x - pt.x)*ds.x + (cp[0].y - pt.y)*ds.y;
			//! ベクトルのサイズが0 → 単独ポイントとみなす
			if( s2 == 0 )
			{
				// A zero-length segment returns the plain distance at once, so mpIndex and pt2 are
				// not written.
				return (float)Math.sqrt((cp[0].x - pt.x)*(cp[0].x - pt.x)
					+ (cp[0].y - pt.y)*(cp[0].y - pt.y));
			}
			else
			{
				d = -d/s2;
				d = Math.min(d, 1);
				d = Math.max(d, 0);
				float x = (cp[0].x + d*ds.x);
				float y = (cp[0].y + d*ds.y);
				result = (float)Math.sqrt((x - pt.x)*(x - pt.x) + (y - pt.y)*(y - pt.y));
				minpt = new PointF(x, y);
				sidx = 0;
			}
			break;

		default:
			//! 複数の辺
			float distance = 0.0f;
			PointF sp, ep;
			int i;
			for( i = 0; i < width; i++ )
			{
				int nxi = (i +1) %width;
				sp = cp[i]; ep = cp[nxi];
				
				PointF pto = new PointF();
				// Each edge is measured unsigned; the sign is applied once for the whole polygon
				// below.
				float dst = distancePoint(pt, new PointF[] { sp, ep }, 2, false, null, pto);
				// The first edge seeds the minimum; on a tie the earlier edge is kept.
				if( i == 0 )
				{
					distance = dst;
					minpt = pto;
					sidx = i;
				}
				else if( dst < distance )
				{
					distance = dst;
					minpt = pto;
					sidx = i;
				}
			}
			result = distance;
			break;
		}
		
		// A point exactly on the border gives 0 and is not marked as outside.
		if( result != 0 && sign )
		{
			float dt = determinPointConvex(pt, cp, width);
			if( dt < 0 )
				result = -result;
		}
		
		if( mpIndex != null )
			mpIndex[0] = sidx;
		if( pt2 != null )
		{
			pt2.x = minpt.x;
			pt2.y = minpt.y;
		}
		return result;
	}

     float inner_product(PointF p1, PointF p2)
     {
    	 return (p1.x*p2.x + p1.y*p2.y);
     }

     /**
      * ポイントと線の位置関係(外積)
      * @param p CPointF
      * @param cp CPointF[2]
      * @param rate 線上の射影位置(比率)の出力先(null可)
      * @return 0=線上、<0=左外部, >0=右外部
      */
     float determinPointWithLine(PointF p, PointF cp[], float[] rate)
     {
    	 // Cross product of the line direction and pt - cp[0]. Example: line (0,0)-(10,0) and
    	 // point (5,2) give det = 20 and rate = 0.5.
    	 float det = (cp[1].x - cp[0].x)*(p.y - cp[0].y) - (p.x - cp[0].x)*(cp[1].y - cp[0].y);
    	 if( rate != null )
    	 {
    		//ポイントと線の内積の位置(比率)を求める
			PointF b1 = new PointF(cp[1].x - cp[0].x, cp[1].y - cp[0].y);
			PointF b2 = new PointF(p.x - cp[0].x, p.y - cp[0].y);
			float ip = inner_product(b1, b2);
			rate[0] = ip / (b1.x*b1.x + b1.y*b1.y);
    	 }
		return det;
     }
     
    /**
     *  2つの線分の交点の取得
     * @param lp1 直線１
     * @param evalMin1 直線１上の比率が0未満の場合を交点なしとする
     * @param evalMax1 直線１上の比率が1を超える場合を交点なしとする
     * @param lp2 直線２
     * @param evalMin2 直線２上の比率が0未満の場合を交点なしとする
     * @param evalMax2 直線２上の比率が1を超える場合を交点なしとする
     * @param fcross 交点座標
     * @return true:交点がある false:交点がない
     */
     boolean get_cross(PointF[] lp1,boolean evalMin1,boolean evalMax1, PointF[] lp2,boolean evalMin2,boolean evalMax2, PointF fcross)
     {
    	boolean result = false;
		float xa = lp1[0].x, ya = lp1[0].y, ab0 = 0, ab1 = 0;	// lp1線の比率用
		ab0 = lp1[1].x - lp1[0].x;
		ab1 = lp1[1].y - lp1[0].y;
		// A zero-length first line counts as a crossing if that point lies on lp2 within the range
		// its flags allow.
		if( lp1[0].x == lp1[1].x && lp1[0].y == lp1[1].y )
		{
			//lp1が点の場合、lp2上にあるか判定
			float[] vt = new float[1];
			if( 0.0f == determinPointWithLine(lp1[0], lp2, vt) )
			{
				fcross.x = lp1[0].x;
				fcross.y = lp1[0].y;
	       	 	//!片側の線分の正否を判定
				if( evalMin2 && vt[0] < 0 )
					return false;
				if( evalMax2 && vt[0] > 1 )
					return false;
				return true;
			}
		}

		float xb = lp2[0].x, yb = lp2[0].y, bb0 = lp2[1].x - lp2[0].x, bb1 = lp2[1].y - lp2[0].y;
		if( lp2[0].x == lp2[1].x && lp2[0].y == lp2[1].y )
		{
			//lp2が点の場合、lp1上にあるか判定
			float[] vt = new float[1];
			if( 0.0f == determinPointWithLine(lp2[0], lp1, vt) )
			{
				fcross.x = lp2[0].x;
				fcross.y = lp2[0].y;
				//!片側の線分の正否を判定
				if( evalMin1 && vt[0] < 0 )
					return false;
				if( evalMax1 && vt[0] > 1 )
					return false;
				return true;
			}
		}

	    // D is the cross product of the two directions; zero means parallel.
	    float D  = ab0*bb1 - ab1*bb0;
		if( D == 0 )
		{
			float[] vt = new float[1];	//線lp1とlp2端との相対位置
			float[] vt2 = new float[1];
			// Parallel case: a crossing is found only when the lines are collinear. The point
			// returned is an end of lp2 lying within lp1 if there is one, else lp1's start when
			// lp2's ends lie on opposite sides of it; the flags decide whether ends beyond lp1
			// still count.
			if( 0.0f == determinPointWithLine(lp2[0], lp1, vt) )
			{
				///lp2[1]の端点
				determinPointWithLine(lp2[1], lp1, vt2);
				if( 0 <= vt[0] && vt[0] <= 1 )
				{
					fcross.x = lp2[0].x;
					fcross.y = lp2[0].y;
				}
				//外部の場合、lp1に含まれているかチェック
				else if( 0 <= vt2[0] && vt2[0] <= 1 )
				{
					fcross.x = lp2[1].x;
					fcross.y = lp2[1].y;
				}
				else if( vt[0]*vt2[0] < 0 )
				{	//符号が異なる場合、lp1の開始座標を返す
					fcross.x = lp1[0].x;
					fcross.y = lp1[0].y;
				}
				else if( !evalMin1 && (vt[0] < 0 || vt2[0] < 0) )
				{
					//線１の開始側の外部
					if( vt[0] < 0 )
					{
		 				fcross.x = lp2[0].x;
		 				fcross.y = lp2[0].y;
		 			}
		 			else
		 			{
		 			    fcross.x = lp2[1].x;
					    fcross.y = lp2[1].y;
		 			}
				}
				else
				{
					if( evalMax1 || (!(vt[0] > 1) && !(vt2[0] > 1)) )
					{
						fcross.x = lp1[0].x;
						fcross.y = lp1[0].y;
						return false;
					}
					/* 線１の終了側の外部 */
	  				if( vt[0] > 1 )
					{
	  					fcross.x = lp2[0].x;
						fcross.y = lp2[0].y;
	  				}
	  				else
	  				{
	  					fcross.x = lp2[1].x;
						fcross.y = lp2[1].y;
	  				}
				}
				result = true;
	        }
			//同一線上にない平行の場合、導出不可
			return result;
		}

		// s and t are positions along lp1 and lp2 (0 at the first point, 1 at the second) from
		// Cramer's rule. Example: lp1 (0,0)-(2,0) and lp2 (1,-1)-(1,1) give D = 4, s = t = 0.5 and
		// crossing (1,0).
		float s = ((xb-xa)*bb1 - (yb-ya)*bb0)/D;
		float t = ((xb-xa)*ab1 - (yb-ya)*ab0)/D;

		result = true;
		if( evalMin1 && s < 0 )
			result = false;
		if( evalMax1 && s > 1 )
			result = false;
		if( evalMin2 && t < 0 )
			result = false;
		if( evalMax2 && t > 1 )
			result = false;

		// fcross is written even when a flag rules the crossing out, as the crossing of the
		// infinite lines.
		fcross.x = xa + ab0*s;
    	fcross.y = ya + ab1*s;
    	return result;
     }
     
     /**
      * For three or more points, tests whether pt lies inside a convex polygon from the signs of
      * the cross products of the pt-to-vertex vectors along each edge. All of one sign, with zero
      * counted as non-negative, means inside and gives a non-negative result; mixed signs give -1.
      * The winding order does not matter. For a single point it returns minus the Manhattan
      * distance.
      */
     private float determinPointConvex(PointF pt, PointF[] cp, int width)
     {
    	float distance = -1.0f;
    	if( width == 1 )
    	{
    		float db0 = cp[0].x - pt.x;	//ポイント間の距離
    		float db1 = cp[0].y - pt.y;
    		distance = -(Math.abs(db0) + Math.abs(db1));
    	}
    	else
    	{
	 		// fMax starts positive and fMin negative as "none seen yet" markers; fMax keeps the
	 		// largest negative product and fMin the smallest non-negative one.
	 		float fMax = 1.0f, fMin = -1.0f;
    		for( int ii = 0; ii < width; ii++ )
    		{
    			//i番目とi+1番目の座標から、マトリクスを形成
    			int k = (ii + 1)%width;
    			// The edge's two vectors go into the scale/skew slots of an identity Matrix so
    			// determinant() can expand it, giving a.x·b.y − a.y·b.x. Example: pt (0,0) with
    			// vertices (1,0) and (0,1) gives 1.
    			Matrix matrix = new Matrix();
    			float vals[] = new float[9];
    			matrix.getValues(vals);
    			vals[0] = cp[ii].x - pt.x;
    			vals[3] = cp[ii].y - pt.y;
    			vals[1] = cp[k].x - pt.x;
    			vals[4] = cp[k].y - pt.y;
    			matrix.setValues(vals);
    			
    			float dt = determinant(matrix);
    			if( dt >= 0 )
    			{
    				//! 0以上の値のうち最小の値を保持
    				if( fMin < 0 || dt < fMin )
    				{
    					fMin = dt;
    					distance = fMin;
    				}
    			}
    			if( dt < 0 )
    			{
    				//! 負の値のうち最大の値を保持
    				if( fMax > 0 || dt > fMax )
    				{
    					fMax = dt;
    					distance = fMax;
    				}
    			}
    			if( width < 3 )
    				break;
    		}
    		
       	 	if( fMax <= 0 && fMin >= 0 )
				distance = -1.0f;
			else
			{
				if( width >= 3 )
					distance = Math.abs(distance);
			}
    	}
     	return distance;
     }
     
     /**
      * Determinant of a row-major 3×3 after transposing, expanded along the last row and skipping
      * zero entries; for matrices built by determinPointConvex that row is (0, 0, 1), so only the
      * top-left 2×2 minor counts.
      */
     private float determinant(Matrix matrix)
     {
    	 float vals[] = new float[9];
    	 float tvals[] = new float[9];
    	 matrix.getValues(tvals);
    	 // 転置して格納
    	 vals[0] = tvals[0]; vals[1] = tvals[3]; vals[2] = 0;
    	 vals[3] = tvals[1]; vals[4] = tvals[4]; vals[5] = 0;
    	 vals[6] = tvals[2]; vals[7] = tvals[5]; vals[8] = 1;
    	 
    	 float value = 0.0f;
    	 for( int ci = 0; ci < 3; ci++ )
    	 {
    		 if( vals[6 +ci] == 0 )
    			 continue;
    		 value += (cofactor(vals, 2, ci)*vals[6 +ci]);
    	 }
    	 return value;
     }
     
     /**
      * Determinant of the 2×2 left after removing row and col, negated when row + col is odd.
      */
     private float cofactor(float[] matrix, int row, int col)
     {
    	 float minor[] = new float[9];
    	 get_minor2(minor, matrix, row, col);
    	 float value = minor[0]*minor[4] - minor[1]*minor[3];
    	 if( (row + col) % 2 == 1 )
    		 value = -value;
    	 return value;
     }	
     
     /**
      * Copies the entries outside row and col into the top-left 2×2 of outMatrix, keeping the
      * stride of 3, so cofactor reads slots 0, 1, 3 and 4.
      */
     private void get_minor2(float[] outMatrix, float[] matrix, int row, int col)
     {
    	 int sr = 0, ss = 0;
    	 for( int ri = 0; ri < 3; ri++ )
    	 {
    		 if( ri == row )
    			 continue;
    		 ss = 0;
    		 for( int ci = 0; ci < 3; ci++ )
    		 {
    			 if( ci == col )
    				 continue;
    			 outMatrix[sr*3 +ss] = matrix[ri*3 +ci];
    			 ss++;
    			 if( ss >= 2 )
    				 break;
    		 }
    		 sr++;
    		 if( sr >= 2 )
    			 return;
    	 }
     }
     
}
