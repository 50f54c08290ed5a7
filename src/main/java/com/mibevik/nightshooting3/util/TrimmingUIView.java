/*
 * Provides a full-screen crop editor laid over a parent ViewGroup. The source bitmap is shown in
 * an ImageView driven by a matrix. A dimmed cover with a clear, grid-ruled window marks the crop
 * area, whose width-to-height ratio is aspectWpH. start() builds the views and wires the buttons;
 * dragging, pinching and turning edit the display matrix, and on release reviceImageGeom corrects
 * it so the crop window stays on the image. Matrices live in two spaces, display space for the
 * ImageView and an image space centred on bitmap and view and divided by normalScale, converted by
 * convMtxImg2Dsp and convMtxDsp2Img; imgMtx carries the image-space matrix in and, on OK, back out
 * before the delegate's onFinishTrimming runs.
 */
package com.mibevik.nightshooting3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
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

import com.mibevik.common.RSize;
import com.mibevik.common.RVector;
import com.mibevik.common.ScreenUtil;
import com.mibevik.nightshooting3.NgtShtEditor;
import com.mibevik.nightshooting3.R;

public class TrimmingUIView extends RelativeLayout {
	private static final String logName = "TrimmingUIView";
	
	private NgtShtEditor delegate = null;
	private ViewGroup parentView;
	private Bitmap srcImage;
	
	private ImageView imgView;
	private ImageView coverView;
	private ImageView arrowView;
	private float imgSrcScale;
	private Button btnCancel;
	private Button btnOk;
	
	private RelativeLayout lowerMenu;
	private Button[] btnAspect;
	private Button btnRot90;
	private Button btnReset;
	
	/**
	 * Indexes into the four-element array returned by resolveAffineTransform; the angle stored
	 * there is in radians.
	 */
	private static final int kTfmAngle  = 0;
	private static final int kTfmScale  = 1;
	private static final int kTfmTransX = 2;
	private static final int kTfmTransY = 3;

	/**
	 * Aspect buttons get view ids 1000 to 1003 so each one can be placed RIGHT_OF the one before
	 * it.
	 */
	private static final int kAspectBtnId = 1000;
	/**
	 * The cover bitmap is drawn at twice the view size and the cover view is scaled by the same
	 * factor, so the dimmed area reaches past the view's edges.
	 */
	private static final float kCoverScale = 2.0f;
	/**
	 * Fractions of the view's width and height left free on each side of the crop window; on a
	 * 1080x1920 view the window is limited to 864x1152.
	 */
	private static final float kTrimMarginW = 0.1f;
	private static final float kTrimMarginH = 0.2f;
	/**
	 * Translucent black used for the dimmed area outside the crop window.
	 */
	private static final int kCoverColor = 0x90000000;
	
	/**
	 * Crop ratio as width per height: above 1 the window is landscape, below 1 portrait.
	 */
	public float aspectWpH;
	private int baseWidth;
	private int baseHeight;

	private float dragStartX;
	private float dragStartY;
	/**
	 * Crop window in this view's coordinates, centred and rebuilt by updateCoverView; the touch
	 * and correction methods all read it, so it has to exist before any touch arrives.
	 */
	private Rect trimRect;
	/**
	 * Display pixels per source pixel when the largest crop of the bitmap exactly fills the crop
	 * window; both matrix conversions multiply or divide by it.
	 */
	private float normalScale;
	private boolean cmpSameDir = true;
	
	// matrices operation
	private float fPinchStartDistance = 0;
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;
	private static final int TOUCH_ROTATE = 3;
	private int nTouchMode = TOUCH_NONE;
	private PointF prevCenter;
	/**
	 * Working copy of the display matrix for the current gesture; fetched on the first move and
	 * cleared whenever a finger is lifted.
	 */
	private Matrix trimMatrix = null;
	/**
	 * Rotation in degrees already applied during the current rotate gesture, so each move adds
	 * only the difference.
	 */
	private float curRotate;
	/**
	 * Zoom relative to normalScale, read from the matrix on the first move of a gesture; startZoom
	 * keeps its value from when a pinch began.
	 */
	private float curScale;
	private float startZoom;
	/**
	 * Set once a gesture has changed trimMatrix, so that lifting a finger only runs the correction
	 * after a real edit.
	 */
	private boolean bTrimEdit = false;
	/**
	 * Image-space matrix: read by updateImgView when no display matrix is given, and rewritten by
	 * onFinish on OK.
	 */
	public Matrix imgMtx;

	private static final float maxZoom =  10.0f;

	/**
	 * Only stores its arguments and sets the starting ratio; no view is built until start().
	 */
	public TrimmingUIView(NgtShtEditor act, ViewGroup vg, Bitmap bmp) {
		super(act);
		
		delegate = act;
		parentView = null;

		aspectWpH = 2.0f / 3.0f;

		parentView = vg;
		srcImage = bmp;
	}

	/**
	 * Must run after the parent has been laid out, because the overlay and cover take the parent's
	 * current width and height; with a zero size updateCoverView draws nothing.
	 */
	public void start(Activity act) {
			
		if(parentView == null) {
			return;
		}
		
		// if any error will be happened, the following flag will set.
		// and after finishing adding sub-views, error message will be shown.
		boolean error = false;

		try {
			// Every later layout and matrix calculation uses these two values.
			baseWidth = parentView.getWidth();
			baseHeight = parentView.getHeight();
	
			RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(baseWidth, baseHeight);
			prm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			setLayoutParams(prm);
			setGravity(Gravity.CENTER);
			
			setBackgroundColor(Color.BLACK);
			
			// Adding to the parent places this overlay last among its children, so it draws over
			// the editor beneath.
			parentView.addView(this);
			
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// consumes clicks so they do not reach the views below
				}
			});
			
			// The image view is added first, so the cover, arrow and buttons draw on top of it.
			imgView = new ImageView(delegate);
			imgSrcScale = 1.0f;
			imgView.setScaleType(ImageView.ScaleType.MATRIX);
			 
			prm = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);
			prm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			imgView.setLayoutParams(prm);
		
			imgView.setImageBitmap(srcImage);
			imgView.setImageMatrix(new Matrix());
			this.addView(imgView);
			// Sets normalScale and shows imgMtx through convMtxImg2Dsp; trimRect is not needed for
			// this and is not built yet.
			updateImgView(null);

			coverView = new ImageView(delegate);
			prm = new RelativeLayout.LayoutParams(
					baseWidth, 
					baseHeight);
			prm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			coverView.setLayoutParams(prm);
			
			coverView.setBackgroundColor(Color.TRANSPARENT);	

			this.addView(coverView);
			
			arrowView = new ImageView(delegate);
			int wd = ScreenUtil.dpToPix(delegate, 256);
			int ht = ScreenUtil.dpToPix(delegate, 50);
			prm = new RelativeLayout.LayoutParams(wd, ht);
			prm.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			arrowView.setLayoutParams(prm);
			arrowView.setImageResource(R.drawable.trim_rot_arrow);
			this.addView(arrowView);
			// Runs only after arrowView exists, so this first cover pass also places the arrow
			// under the crop window and refits the image for the current ratio.
			updateCoverView(null);
	
			// Half-transparent background shared by the Cancel, OK and Reset buttons.
			int btnBackColor = 0x8000e0ff;
			btnCancel = new Button(delegate);
			// Cancel and OK each take two fifths of the width, pinned to the top-left and
			// top-right corners.
			int bwd = baseWidth * 2 / 5;
			int bht = ScreenUtil.dpToPix(delegate, 40);
			prm = new RelativeLayout.LayoutParams(bwd, RelativeLayout.LayoutParams.WRAP_CONTENT);
			prm.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			btnCancel.setLayoutParams(prm);
			btnCancel.setText("Cancel");
			btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			btnCancel.setTextColor(Color.WHITE);
			btnCancel.setBackgroundColor(btnBackColor);
			this.addView(btnCancel);
				
			// Cancel ends trimming without touching imgMtx.
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFinish(false);
				}
			});
			
			btnOk = new Button(delegate);
			bwd = baseWidth * 2 / 5;
			bht = ScreenUtil.dpToPix(delegate, 40);
			prm = new RelativeLayout.LayoutParams(bwd, RelativeLayout.LayoutParams.WRAP_CONTENT);
			prm.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btnOk.setLayoutParams(prm);
			btnOk.setText("OK");
			btnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			btnOk.setTextColor(Color.WHITE);
			btnOk.setBackgroundColor(btnBackColor);
			this.addView(btnOk);

			// OK converts the edited display matrix into imgMtx before the delegate is told.
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onFinish(true);
				}
			});
			
			lowerMenu = new RelativeLayout(delegate);
			int mh = ScreenUtil.dpToPix(delegate, 50);
			prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,mh);
			prm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lowerMenu.setLayoutParams(prm);
			lowerMenu.setBackgroundColor(0x40000000);
			this.addView(lowerMenu);

			// Four aspect buttons chained left to right in the bottom bar, one per ratio in the
			// click handler: 1, 4/3, 3/2 and 16/9.
			btnAspect = new Button[4];
			int prvId = -1;
			for(int i=0; i<4; i++){
				btnAspect[i] = new Button(delegate);
		    	int vmgn = ScreenUtil.dpToPix(delegate, 9);
		    	int hmgn = ScreenUtil.dpToPix(delegate, 9);
		    	bwd = ScreenUtil.dpToPix(delegate, 32);
		    	bht = ScreenUtil.dpToPix(delegate, 32);
		        prm = new RelativeLayout.LayoutParams(bwd, bht);
		        // The first button has no RIGHT_OF rule and sits at the left edge; each later one
		        // follows the id kept in prvId.
		        if (prvId >= 0) {
		        	prm.addRule(RelativeLayout.RIGHT_OF, prvId);
		        }
		        prm.setMargins(hmgn, vmgn, 0, vmgn);
		        btnAspect[i].setLayoutParams(prm);
		        btnAspect[i].setId(kAspectBtnId+i);
				prvId = kAspectBtnId + i;

				int resId = 0;
		        switch(i) {
		        case 0:
		        	resId = R.drawable.btn_aspsqrt;
		        	break;
		        case 1:
		        	resId = R.drawable.btn_asp4to3;
		        	break;
		        case 2:
		        	resId = R.drawable.btn_asp3to2;
		        	break;
		        case 3:
		        	resId = R.drawable.btn_asp16to9;
		        	break;
		        }
		        if (resId > 0) {
			        btnAspect[i].setBackgroundResource(resId);
		        }
		        
		        lowerMenu.addView(btnAspect[i]);
				// The index travels in the tag and selects the ratio in the click handler.
				btnAspect[i].setTag(i);
				btnAspect[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int aspId = (int)v.getTag();
						float asp = 0;
						switch(aspId) {
						case 0:
							asp = 1.0f;
							break;
						case 1:
							asp = 4.0f / 3.0f;
							break;
						case 2:
							asp = 3.0f / 2.0f;
							break;
						case 3:
							asp = 16.0f / 9.0f;
							break;
						}
						
						// The chosen ratio keeps the current orientation, and picking the ratio
						// already in use flips it: from 2/3 the 4:3 button gives 0.75, and tapping
						// it again turns 0.75 into 4/3.
						if (asp > 0) {
				    		if (aspectWpH < 1.0f) {
				    			asp = 1.0f / asp;
				    		}
							
				    		if (asp == aspectWpH) {
				    			asp = 1.0f / asp;
				    		}

				    		aspectWpH = asp;
				    		// Passing the current display matrix lets updateImgView carry the
				    		// image-space transform across the change of normalScale.
				    		Matrix mtx = imgView.getImageMatrix();
				    		updateCoverView(mtx);
						}
					}
				});
			}

	
			btnRot90 = new Button(delegate);
	    	int vmgn = ScreenUtil.dpToPix(delegate, 9);
	    	int hmgn = ScreenUtil.dpToPix(delegate, 30);
	    	bwd = ScreenUtil.dpToPix(delegate, 32);
	    	bht = ScreenUtil.dpToPix(delegate, 32);
	        prm = new RelativeLayout.LayoutParams(bwd, bht);
	        // Placed after the last aspect button, with a wider left margin than the aspect
	        // buttons.
	        if (prvId >= 0) {
	        	prm.addRule(RelativeLayout.RIGHT_OF, prvId);
	        }
	        prm.setMargins(hmgn, vmgn, 0, vmgn);
	        btnRot90.setLayoutParams(prm);
	        btnRot90.setBackgroundResource(R.drawable.btn_asprotate);
	        lowerMenu.addView(btnRot90);
			btnRot90.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rotateAndUpdateCoverView();
				}
			});

			
			btnReset = new Button(delegate);
			bht = ScreenUtil.dpToPix(delegate, 30);
			prm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			prm.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			prm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btnReset.setLayoutParams(prm);
			btnReset.setText("Reset");
			btnReset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			btnReset.setTextColor(Color.WHITE);
			btnReset.setBackgroundColor(btnBackColor);
			lowerMenu.addView(btnReset);
			
			btnReset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// Goes back to the identity image-space transform, turned 90 degrees when the
		    		// crop window is landscape, and shows it with the current normalScale; imgMtx
		    		// itself is left unchanged.
		    		Matrix mtx = new Matrix();
		    		if (trimRect.width() > trimRect.height()) {
		    			mtx.postRotate(90);
		    		}
		    		mtx = convMtxImg2Dsp(mtx);
			    	
		    		imgView.setImageMatrix(mtx);
			    	imgView.invalidate();
				}
			});
			
		}
		catch(OutOfMemoryError | Exception err) {
        	error = true;
        }
		
		// The dialog can only be closed through its OK button, which ends trimming as cancelled.
		if(error) {
	        AlertDialog.Builder ad = new AlertDialog.Builder(act);
	        ad.setMessage("Out of Memory!");
	        ad.setCancelable(false);
	        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onFinish(false);
				}
	        });
	        ad.create();
	        ad.show();
		}
	}

	/**
	 * Hands control back to the delegate; when edited is true imgMtx is set from the on-screen
	 * matrix first, so the delegate already sees the new value inside onFinishTrimming.
	 */
	private void onFinish(boolean edited) {
		if(edited) {
			imgMtx = convMtxDsp2Img(imgView.getImageMatrix());
		}
		
		delegate.onFinishTrimming(edited);
	}

	/**
	 * Drops the child views and their references, then detaches the overlay; start() must have
	 * attached it to parentView.
	 */
	public void end() {
		this.removeAllViews();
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
	 * Turns the crop window by 90 degrees with a one-second animation of both the cover and the
	 * image. The image matrix gets its 90-degree turn about the crop centre at once, while
	 * aspectWpH and the cover bitmap are only updated after the cover animation ends.
	 */
	private void rotateAndUpdateCoverView() {
		int duration = 1000;
		
		int iwd = srcImage.getWidth();
		int iht = srcImage.getHeight();
		float scaleX = imgView.getScaleX();
		float scaleY = imgView.getScaleY();
		
		int vwd = imgView.getWidth();
		int vht = imgView.getHeight();
		Log.i(logName, "imgView : " + vwd + "x" + vht + ", " + scaleX + ", " + scaleY);
		
		AnimationSet aset = new AnimationSet(false);
		aset.setDuration(duration);
		RotateAnimation rotate = new RotateAnimation(0f, 90f, coverView.getWidth() / 2, coverView.getHeight() / 2);
    	
		aset.addAnimation(rotate);
		// The scale step maps the longer side of the current crop onto the longer side of the
		// turned one: on 1080x1920 with ratio 2/3 the window is 1152 high and becomes 864 wide, so
		// scl is 0.75.
		RSize curS = getTrimmingSize(baseWidth, baseHeight, aspectWpH, true);
		RSize nxtS = getTrimmingSize(baseWidth, baseHeight, 1.0f / aspectWpH, true);
		float scl = (float)Math.max(nxtS.width, nxtS.height) / Math.max(curS.width, curS.height);
		ScaleAnimation scale = new ScaleAnimation(1.0f, scl, 1.0f, scl, coverView.getWidth()/2,coverView.getHeight()/2);
		aset.addAnimation(scale);
		coverView.startAnimation(aset);
    	
		AnimationSet imgAnm = new AnimationSet(false);
		imgAnm.setDuration(duration);
    	PointF pt = new PointF();
		pt.x = (trimRect.left + trimRect.right) / 2;
		pt.y = (trimRect.top + trimRect.bottom) / 2;
		Matrix mtx = imgView.getImageMatrix();
		// bAnim true only changes mtx; the image animation runs from -90 to 0 degrees against that
		// turn, so on screen the picture moves from its old pose to the new one.
		setImageRotate(mtx, 90, true);
		RotateAnimation imgRot = new RotateAnimation(-90f, 0f, pt.x, pt.y);
		imgAnm.addAnimation(imgRot);
		ScaleAnimation imgScl = new ScaleAnimation(1.0f, scl, 1.0f, scl, pt.x, pt.y);
		imgAnm.addAnimation(imgScl);
		imgView.startAnimation(imgAnm);
		
		// Copied into locals so the anonymous listener can reach them.
		Matrix updMtx = mtx;
		AnimationSet updAnm = imgAnm;
		aset.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the image animation is stopped and the cover becomes a plain dim
				// rectangle without its bitmap until the rebuild below.
				updAnm.cancel();
				coverView.setImageBitmap(null);
				coverView.setBackgroundColor(kCoverColor);
				coverView.setRotation(0);
				coverView.setScaleX(kCoverScale);
				coverView.setScaleY(kCoverScale);

				// Posting defers the ratio flip and cover rebuild until this animation callback
				// has returned; the Handler uses the looper of the current thread.
				Handler hr = new Handler();
				hr.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Flipping the ratio here and passing the turned matrix makes
						// updateCoverView rebuild the window and rescale the image for the new
						// orientation.
						aspectWpH = 1.0f / aspectWpH;
			    		updateCoverView(updMtx);
					}
				}, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
    	
	}
    
    /**
     * Fits a box of the given width-per-height ratio into wd x ht, less the margins when bMargin
     * is set: the height is filled first, and the width shrinks the box if it overflows. With
     * 1080x1920 and margins the limits are 864x1152; ratio 2/3 gives 768x1152, while 3/2 first
     * gives width 1728, too wide, so the result is 864x576. Sizes are rounded to whole pixels.
     */
    private static RSize getTrimmingSize(int wd, int ht, float aspect, boolean bMargin) {
		float mgnW = 0, mgnH = 0;
		if (bMargin) {
	    	mgnW = kTrimMarginW;
	    	mgnH = kTrimMarginH;
		}
    	int limWd = (int)(wd * (1.0f - mgnW * 2.0f) + 0.5f); 
    	int limHt = (int)(ht * (1.0f - mgnH * 2.0f) + 0.5f); 
    	
    	// fit to height
    	int trimHt = limHt;
    	int trimWd = (int)(trimHt * aspect + 0.5f); 
    	if (trimWd > limWd) {
    		trimWd = limWd;
        	trimHt = (int)(trimWd / aspect + 0.5f); 
    	}
    	
    	return new RSize(trimWd, trimHt);
    }

    /**
     * Redraws the cover for the current aspectWpH, rebuilds trimRect, moves the arrow and refits
     * the image. updMtx is the display matrix to carry over, or null to start again from imgMtx.
     * Returns early before start() has created the cover or while the base size is zero.
     */
    private void updateCoverView(Matrix updMtx) {
    	
    	if (coverView == null) {
    		return;
    	}

    	int wd = baseWidth;
    	int ht = baseHeight;
    	
    	if (wd <= 0 || ht <= 0) {
    		return;
    	}
    	
    	int cwd = (int)(wd * kCoverScale + 0.5f);
    	int cht = (int)(ht * kCoverScale + 0.5f);

    	if (cwd <= 0 || cht <= 0) {
    		return;
    	}
    	
    	// A new bitmap of twice the base size is created on every call.
    	Bitmap bmp = Bitmap.createBitmap(cwd, cht, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Rect fullRt = new Rect();
        fullRt.left = 0;
        fullRt.top = 0;
        fullRt.right = cwd;
        fullRt.bottom = cht;

		// semi-alpha
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(kCoverColor);
        paint.setStyle(Paint.Style.FILL);
		// Fills the whole bitmap with the dim colour; CLEAR then makes the crop window fully
		// transparent again.
		canvas.drawRect(0, 0, cwd, cht, paint);
        
        // cut out for valid area
    	RSize trimS = getTrimmingSize(wd, ht, aspectWpH, true);

    	Rect trimRt = new Rect();
    	// The window sits centred in the doubled bitmap at its real pixel size; the ImageView fits
    	// the bitmap to half size and the view scale of 2 restores it, so on screen it lines up
    	// with trimRect.
    	trimRt.left = (cwd - trimS.width) / 2;
    	trimRt.top = (cht - trimS.height) / 2;
    	trimRt.right = trimRt.left + trimS.width;
    	trimRt.bottom = trimRt.top + trimS.height;
    	
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(trimRt, paint);
        // Switches back to normal drawing for the strokes that follow.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        
        // grid-boundary (shadow)
    	paint.setStyle(Paint.Style.STROKE);
    	int thick0 = 1;
    	int thick1 = 3;
    	paint.setStrokeWidth(thick1);
        paint.setColor(0x80000000);
        int i;
        // Each pass draws four lines per direction, i from 0 to 3, so the window edges are drawn
        // along with the two inner thirds; a wide dark pass goes first and a thin white one over
        // it.
        for(i=0; i<=3; i++) {
        	int yp = trimRt.top + trimS.height * i / 3;
        	canvas.drawLine(trimRt.left, yp, trimRt.right, yp, paint);
        	int xp = trimRt.left + trimS.width * i / 3;
        	canvas.drawLine(xp, trimRt.top, xp, trimRt.bottom, paint);
        }
        paint.setStrokeWidth(5);
        canvas.drawRect(trimRt, paint);

        // grid-boundary
    	paint.setStrokeWidth(thick0);
        paint.setColor(Color.WHITE);
        for(i=0; i<=3; i++) {
        	int yp = trimRt.top + trimS.height * i / 3;
        	canvas.drawLine(trimRt.left, yp, trimRt.right, yp, paint);
        	int xp = trimRt.left + trimS.width * i / 3;
        	canvas.drawLine(xp, trimRt.top, xp, trimRt.bottom, paint);
        }
        paint.setStrokeWidth(thick1);
        canvas.drawRect(trimRt, paint);

        
        // Undoes any rotation or scale left on the view by the rotate animation.
        coverView.setScaleX(kCoverScale);	
        coverView.setScaleY(kCoverScale);	
        coverView.setRotation(0);

        coverView.setImageBitmap(bmp);
        coverView.setBackgroundColor(Color.TRANSPARENT);

        // The same window in this view's own coordinates, centred in the base size.
        trimRect = new Rect();
        trimRect.left = (baseWidth - trimS.width) / 2;
        trimRect.top = (baseHeight - trimS.height) / 2;
        trimRect.right = trimRect.left + trimS.width;
        trimRect.bottom = trimRect.top + trimS.height;

		if (arrowView != null) {
			Log.i(logName, String.format("arrow-y = %.3f", arrowView.getTranslationY()));
			// Places the arrow half the window height plus a fixed offset below the centre, which
			// is just under the window's bottom edge.
			float posy = trimRect.height() / 2;
			posy += ScreenUtil.dpToPix(delegate, 25);
	        arrowView.setTranslationY(posy);
		}
        
        // The image is refitted before the correction works on updMtx; with null, reviceImageGeom
        // does nothing.
        updateImgView(updMtx);
        
        reviceImageGeom(updMtx);
    }
    
    /**
     * Largest crop of a swd x sht bitmap for the ratio, with no margins; the bitmap's sides are
     * first ordered to match the ratio's orientation. A 4000x3000 bitmap with ratio 2/3 is treated
     * as 3000x4000 and gives 2667x4000.
     */
    public static RSize getMaxTrimmingSize(int swd, int sht, float aspectWpH) {
    	int twd, tht;
    	if (aspectWpH >= 1.0f) {
    		twd = Math.max(swd, sht);
    		tht = Math.min(swd, sht);
    	}
    	else {
    		twd = Math.min(swd, sht);
    		tht = Math.max(swd, sht);
    	}
    	
    	return getTrimmingSize(twd, tht, aspectWpH, false);
    }
    
    /**
     * Sets normalScale so the largest crop of the bitmap fills the crop window, then reapplies the
     * image matrix. Both sizes are made portrait first so the scale does not depend on
     * orientation: a 2667x4000 crop shown in a 768x1152 window gives 0.288 on both axes, and the
     * larger of the two ratios is used. Returns unchanged for an empty bitmap.
     */
    private void updateImgView(Matrix mtx) {
    	int swd = srcImage.getWidth();
    	int sht = srcImage.getHeight();
    	
    	if (swd <= 0 || sht <= 0) {
    		return;
    	}
    	
    	float prvScale = normalScale;
		RSize imgSize = getMaxTrimmingSize(swd, sht, aspectWpH);
    	if (imgSize.width > imgSize.height) {
    		int t = imgSize.width;
    		imgSize.width = imgSize.height;
    		imgSize.height = t;
    	}

    	RSize dspSize = getTrimmingSize(baseWidth, baseHeight, aspectWpH, true);
    	if (dspSize.width > dspSize.height) {
    		int width = dspSize.width;
    		dspSize.width = dspSize.height;
    		dspSize.height = width;
    	}
    	
    	float scx = (float)dspSize.width / imgSize.width;
    	float scy = (float)dspSize.height / imgSize.height;
    	float nxtScale = Math.max(scx, scy);

		// With no display matrix the image-space imgMtx is shown as it is.
		if (mtx == null) {
			normalScale = nxtScale;
	    	Matrix matrix = convMtxImg2Dsp(imgMtx);
	    	imgView.setImageMatrix(matrix);
		}
		else {
        	// Otherwise the display matrix goes back to image space with the old normalScale and
        	// out again with the new one, so the user's pan, zoom and turn survive a change of
        	// window size.
        	normalScale = prvScale;
	    	Matrix matrix = convMtxDsp2Img(mtx);
	    	normalScale = nxtScale;
	    	matrix = convMtxImg2Dsp(matrix);
	    	imgView.setImageMatrix(matrix);
		}
    }
    
    /**
     * Scales trimMtx about the crop centre; it acts only while a gesture matrix exists, and with
     * bAnim set it leaves the view untouched.
     */
    private void setImageScale(Matrix trimMtx, float scale, boolean bAnim) {
    	PointF pt = new PointF();
		pt.x = (trimRect.left + trimRect.right) / 2;
		pt.y = (trimRect.top + trimRect.bottom) / 2;
		
		if (trimMatrix != null) {
			trimMtx.postTranslate(-pt.x, -pt.y);
			trimMtx.postScale(scale, scale);
			trimMtx.postTranslate(pt.x, pt.y);
			

	        if (!bAnim) {
	        	imgView.setImageMatrix(trimMtx);
	        	imgView.invalidate();
	        }
		}
    }
    
    /**
     * Rotates trimMtx by angle degrees about the crop centre. A NaN angle is logged and ignored;
     * with bAnim set only the matrix changes and the view is not redrawn.
     */
    private void setImageRotate(Matrix trimMtx, float angle, boolean bAnim) {
    	if (Double.isNaN(angle)) {
    		Log.e(logName, "angle is NaN!");
    		return;
    	}

    	PointF pt = new PointF();
		pt.x = (trimRect.left + trimRect.right) / 2;
		pt.y = (trimRect.top + trimRect.bottom) / 2;
		
		if (trimMtx != null) {
			trimMtx.postTranslate(-pt.x, -pt.y);
			trimMtx.postRotate(angle);
			trimMtx.postTranslate(pt.x, pt.y);

	        if (!bAnim) {
	        	imgView.setImageMatrix(trimMtx);
	        	imgView.invalidate();
	        }
		}
    }
	
    /**
     * Adds a pan in display pixels and redraws.
     */
    private void setImageTranslate(Matrix trimMtx, float dx, float dy) {
		if (trimMtx != null) {
			trimMtx.postTranslate(dx, dy);
        	imgView.setImageMatrix(trimMtx);
        	imgView.invalidate();
		}
    }

    /**
     * Applies one pinch step: scale and rotation about pt, then the shift of the pinch centre, all
     * appended after trimMtx.
     */
    private void setImageAffine(Matrix trimMtx, float scale, float angle, float dx, float dy, PointF pt) {
		if (trimMtx != null) {
			trimMtx.postTranslate(-pt.x, -pt.y);
			trimMtx.postScale(scale, scale);
			trimMtx.postRotate(angle);
			trimMtx.postTranslate(pt.x, pt.y);
			trimMtx.postTranslate(dx, dy);
        	imgView.setImageMatrix(trimMtx);
        	imgView.invalidate();
		}
    }

    // touch
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Always returns true, so this view receives every event of a gesture. The first finger
		// sets the mode: inside the crop window or above its centre line it drags, and outside and
		// below that line it rotates; a second finger more than 50 pixels away switches to zoom.
		int ev = event.getAction() & MotionEvent.ACTION_MASK;
		
	    switch (ev){
	        case MotionEvent.ACTION_DOWN:
	        	nTouchMode = TOUCH_DRAG;
	        	dragStartX = event.getX(0);
	        	dragStartY = event.getY(0);

	        	if (trimRect != null) {
	        		float px = dragStartX, py = dragStartY;
		    		// Rotation starts only from a touch that is both outside the window and in its
		    		// lower half, where the arrow is placed.
		    		if ((px < trimRect.left || px > trimRect.right
		    			|| py < trimRect.top || py > trimRect.bottom)
		    			&& py > (trimRect.top + trimRect.bottom) / 2) {
			    		nTouchMode = TOUCH_ROTATE;
		    		}
	        	}
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	            if (event.getPointerCount() >= 2) {
		            fPinchStartDistance = getDistance(event);
		            prevCenter = new PointF();
		            getCenterPoint(event, prevCenter);
		           
		            // Fingers closer than this leave the mode unchanged, so a tight pinch keeps
		            // dragging with the first finger.
		            if (fPinchStartDistance > 50f) {
		            	nTouchMode = TOUCH_ZOOM;
		            	startZoom = curScale;
		            }
	            }
	          break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        	// Lifting any finger, even one of two, ends the whole gesture: an edit is
	        	// corrected so the window stays on the image and all gesture state is cleared, so
	        	// a remaining finger does nothing until it is lifted and pressed again.
	        	if (bTrimEdit && trimMatrix != null) {
	            	reviceImageGeom(trimMatrix);	        		
	        	}
	        	nTouchMode = TOUCH_NONE;
	            prevCenter = null;
	            trimMatrix = null;
	            bTrimEdit = false;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	// The first move of a gesture captures the display matrix and measures its zoom
	        	// against normalScale; a matrix scale of 0.36 with normalScale 0.288 gives
	        	// curScale 1.25.
	        	if (trimMatrix == null) {
	                trimMatrix = imgView.getImageMatrix();
	            	float[] retv = resolveAffineTransform(trimMatrix);
	            	curRotate = 0;
	            	curScale = retv[kTfmScale] / normalScale;
	            	bTrimEdit = false;
	            }

	            if(nTouchMode == TOUCH_ZOOM){
            		if (fPinchStartDistance <= 0) {
            			Log.i(logName, "bad parameter : fPinchStartDistance=" + fPinchStartDistance);
            		}
            		if (prevCenter == null) {
            			Log.i(logName, "bad parameter : prevCenter=null");
            		}
            		if (curScale <= 0) {
            			Log.i(logName, "bad parameter : curScale=" + curScale);
            		}
            		
            	    if (fPinchStartDistance > 0 && prevCenter != null && curScale > 0) {
            	        
		            	float curDistance = getDistance(event);
		            	float scale = curDistance / fPinchStartDistance;
		            	
		    	        // Zoom is the pinch ratio times the zoom at pinch start, kept between 0.1
		    	        // and 10: starting at 1 and spreading from 200 to 300 pixels gives 1.5,
		    	        // and if curScale is 1.2 the step applied is 1.5 / 1.2 = 1.25.
		    	        float zm = startZoom * scale;
		    	        if(zm > maxZoom) {
		    	        	zm = maxZoom;
		                	Log.i(logName, "over maxZoom(" + maxZoom + ") : zoom=" + zm);
		    	        }
		    	        
		    	        float minZoom = 0.1f;
		    	        if(zm < minZoom) {
		    	        	zm = minZoom;
		                	Log.i(logName, "under minZoom(" + minZoom + ") : zoom=" + zm);
		    	        }
		            		            	
		    	    	PointF ct = new PointF();
		    	    	getCenterPoint(event, ct);
	        	    	// The pinch centre's movement since the last event pans the image as well.
	        	    	float dx = ct.x - prevCenter.x;
	        	    	float dy = ct.y - prevCenter.y;
	        	    	
	        	    	prevCenter.x = ct.x;
	        	    	prevCenter.y = ct.y;
	        	    	
	        	    	setImageAffine(trimMatrix, zm / curScale, 0, dx, dy, ct);
	        	    	curScale = zm;
	        	    	bTrimEdit = true;

	        	    }
            	}
	            else {
	            	if (nTouchMode == TOUCH_ROTATE) {
		            	PointF pt = new PointF();
		        		pt.x = (trimRect.left + trimRect.right) / 2;
		        		pt.y = (trimRect.top + trimRect.bottom) / 2;
		        	
		        		float px = event.getX(0);
		        		float py = event.getY(0);
		        		// The angle between the start and current touch, measured around the crop
		        		// centre, is converted from radians to degrees; only its change since the
		        		// last move is applied.
		        		RVector ov = new RVector(dragStartX - pt.x, dragStartY - pt.y);
		        		RVector pv = new RVector(px - pt.x, py - pt.y);
		        		float angle = pv.get_angle_dir(ov);
		        		angle = (float)(180.0f * angle / Math.PI);
		            	
		            	setImageRotate(trimMatrix, (angle - curRotate), false);
		            	bTrimEdit = true;

		            	curRotate = angle;
	            	}
	            	else if (nTouchMode == TOUCH_DRAG) {
		        		float px = event.getX(0);
		        		float py = event.getY(0);
		        		float dx = px - dragStartX;
		        		float dy = py - dragStartY;

		            	// Drag deltas run from event to event, so the start point advances each
		            	// time.
		            	dragStartX = px;
		            	dragStartY = py;
		            	
		            	setImageTranslate(trimMatrix, dx, dy);
		            	bTrimEdit = true;
	            	}
	            }

	        	break;
	    }
	   
	    return true;
	}
	
	/**
	 * Distance between the first two pointers; the caller must make sure two are down.
	 */
	private float getDistance(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into pt.
	 */
	private void getCenterPoint(MotionEvent event, PointF pt) {
		pt.x = (event.getX(0) + event.getX(1)) * 0.5f;
		pt.y = (event.getY(0) + event.getY(1)) * 0.5f;
	}
	
	// return (rotation, scale, tx, ty) which is normalized
	// by translating center to zero.
	private static float[] resolveAffineTransform(Matrix tfm) {
		PointF move = new PointF(0, 0);
		
		float[] ary = new float[9];
		// Android stores the 3x3 matrix row by row, so indexes 0 and 3 hold the first column (a,
		// b) and 1 and 4 the second (c, d).
		tfm.getValues(ary);
		float tfm_a = ary[0];
		float tfm_b = ary[3];
		float tfm_c = ary[1];
		float tfm_d = ary[4];
		float tfm_tx = ary[2];
		float tfm_ty = ary[5];
		
		// Scale is the mean length of the two columns; for a uniform scale s with any rotation
		// both lengths equal s.
		float zx = (float)Math.sqrt(tfm_a * tfm_a + tfm_b * tfm_b);
		float zy = (float)Math.sqrt(tfm_c * tfm_c + tfm_d * tfm_d);
		float scale = (zx + zy) / 2;
		
		// The translation is solved back through the linear part, a*x + c*y = tx and b*x + d*y =
		// ty, giving the shift applied before scale and rotation; a singular linear part gives 0.
		float txD = (tfm_a * tfm_d - tfm_b * tfm_c);
		move.x = (txD != 0) ? (tfm_d * tfm_tx - tfm_c * tfm_ty) / txD : 0;
		move.y = (tfm_d != 0) ? (tfm_ty - move.x * tfm_b) / tfm_d : 0;
		
		// Angle in radians between -pi and pi, taken from the first column.
		float angle = (float) Math.atan2(tfm_b, tfm_a);
		float[] retv = new float[4];
		retv[kTfmAngle] = angle;
		retv[kTfmScale] = scale;
		retv[kTfmTransX] = move.x;
		retv[kTfmTransY] = move.y;

		return retv;
	}

	/**
	 * While set, both conversions log the decomposed matrix.
	 */
	boolean dumpMatrix = true;
	/**
	 * Inverse of convMtxImg2Dsp: puts the bitmap centre at the origin on the input side and the
	 * view centre at the origin on the output side, then divides out normalScale. It must run with
	 * the normalScale that built the display matrix.
	 */
	private Matrix convMtxDsp2Img(Matrix dm) {
		Matrix im = new Matrix(dm);
		im.preTranslate(srcImage.getWidth() / 2, srcImage.getHeight() / 2);
		im.postTranslate(-baseWidth / 2, -baseHeight / 2);
		im.postScale(1.0f/normalScale, 1.0f/normalScale);

		if (dumpMatrix) {
			float[] prm = resolveAffineTransform(im);
	    	Log.i(logName, String.format("[image-matrix] ******** Dsp2Img : normalScale=%.3f ********", normalScale));
	    	Log.i(logName, String.format("[image-matrix] transfrom = %.3f, %.3f", prm[2], prm[3]));
	    	Log.i(logName, String.format("[image-matrix] rotation = %.3f", prm[0]));
	    	Log.i(logName, String.format("[image-matrix] scale = %.3f", prm[1]));
		}

		return im;
    }
    
    /**
     * The display matrix moves the bitmap centre to the origin, applies im, scales by normalScale
     * and moves to the view centre. The identity thus shows a 4000x3000 bitmap at 0.288 on a
     * 1080x1920 view as 1152x864 around (540, 960).
     */
    private Matrix convMtxImg2Dsp(Matrix im) {
		if (dumpMatrix) {
	    	float[] prm = resolveAffineTransform(im);
	    	Log.i(logName, String.format("[image-matrix] ******** Img2Dsp : normalScale=%.3f ********", normalScale));
	    	Log.i(logName, String.format("[image-matrix] transfrom = %.3f, %.3f", prm[2], prm[3]));
	    	Log.i(logName, String.format("[image-matrix] rotation = %.3f", prm[0]));
	    	Log.i(logName, String.format("[image-matrix] scale = %.3f", prm[1]));
		}

		Matrix dm = new Matrix(im);
		dm.preTranslate(-srcImage.getWidth() / 2, -srcImage.getHeight() / 2);
		dm.postScale(normalScale, normalScale);
		dm.postTranslate(baseWidth / 2, baseHeight / 2);
		
    	return dm;
    }
    
    /**
     * Corrects a display matrix so the crop window lies on the image: the matrix is moved into a
     * space centred on view and bitmap, scaled up if needed, then shifted, and the shift pass runs
     * once more when the first one moved the image. Any correction is shown and copied back into
     * trimMtx; null does nothing.
     */
    private void reviceImageGeom(Matrix trimMtx) {

    	if (trimMtx != null) {
    		Matrix tfm = new Matrix(trimMtx);
			tfm.preTranslate(srcImage.getWidth() / 2, srcImage.getHeight() / 2);
			tfm.postTranslate(-baseWidth / 2, -baseHeight / 2);

    		boolean reviced = reviceImageTransform(tfm, false);
    		if (reviceImageTransform(tfm, true)) {
        		reviceImageTransform(tfm, true);
        		reviced = true;
    		}
    		
    		if (reviced) {
    			tfm.preTranslate(-srcImage.getWidth() / 2, -srcImage.getHeight() / 2);
    			tfm.postTranslate(baseWidth / 2, baseHeight / 2);

        		imgView.setImageMatrix(tfm);
            	imgView.invalidate();
            	
            	trimMtx.set(tfm);
    		}
    	}
    }
    
    /**
     * One correction pass on tfm, whose origin is both the view centre and the bitmap centre;
     * returns whether tfm changed. The bitmap's corners are mapped to a quad and compared with the
     * crop corners; byTranslate false scales tfm about the origin, true shifts it by the worst
     * overhang.
     */
    private boolean reviceImageTransform(Matrix tfm, boolean byTranslate) {

		boolean reviced = false;
    	float[] retv = resolveAffineTransform(tfm);
    	
    	PointF ctr = new PointF(retv[kTfmTransX], retv[kTfmTransY]);
    	
    	float scaleFactor = retv[kTfmScale];
    	float Angle = retv[kTfmAngle];
    	if (Angle < 0) {
    		Angle += Math.PI * 2.0f;
    	}
    	
    	PointF center = new PointF((trimRect.left + trimRect.right) / 2, (trimRect.top + trimRect.bottom) / 2);
    	float trimWidth = (trimRect.right - trimRect.left); 
    	float trimHeight = (trimRect.bottom - trimRect.top);

    	// translate center to origin
    	PointF fct = new PointF();
    	// Offset of the crop centre from the view centre; trimRect is centred, so this is zero or
    	// at most a pixel of rounding, and scaling about the origin is scaling about the crop
    	// centre.
    	fct.x = center.x - baseWidth / 2; 
    	fct.y = center.y - baseHeight / 2;
    	
    	// vertex-points
		float[] pv = new float[8];
    	int imgWidth = srcImage.getWidth();
    	int imgHeight = srcImage.getHeight(); 

    	// translate center to origin and apply the transform
    	PointF ct = new PointF(imgWidth / 2, imgHeight / 2);
		pv[0] = 0 - ct.x;
		pv[1] = 0 - ct.y;
		pv[2] = imgWidth - ct.x;
		pv[3] = 0 - ct.y;
		pv[4] = imgWidth - ct.x;
		pv[5] = imgHeight - ct.y;
		pv[6] = 0 - ct.x;
		pv[7] = imgHeight - ct.y;
		tfm.mapPoints(pv);
		
		PointF pt[] = new PointF[4];
		for(int i=0; i<4; i++){
			pt[i] = new PointF(pv[i*2+0], pv[i*2+1]);
		}
	
		// For the scale test only, the quad's centroid is moved onto the crop centre, so the
		// result does not depend on the current pan.
		if (!byTranslate) {
			// get geometric-center
			float dx = 0, dy = 0;
			for(int i=0; i<4; i++){
				dx += pt[i].x;
				dy += pt[i].y;
			}
			dx /= 4; 
			dy /= 4;
			
			// translate geometric-center to trim-center
			for(int i=0; i<4; i++){
				pt[i].x += fct.x - dx;
				pt[i].y += fct.y - dy;
			}
		}
		
		// get trim-area
		PointF[] tr = new PointF[4];
		// Crop corners clockwise on screen from the top-left, in the same centred space.
		float w = trimWidth, h =trimHeight;
		tr[0] = new PointF(fct.x - w/2, fct.y - h/2);
		tr[1] = new PointF(fct.x + w/2, fct.y - h/2);
		tr[2] = new PointF(fct.x + w/2, fct.y + h/2);
		tr[3] = new PointF(fct.x - w/2, fct.y + h/2);
		
		// check trim-area is inside image
		Matrix rev = new Matrix();
    	if (byTranslate) {
    		// correct by translation
			float maxDist = 0;
			for(int i=0; i<4; i++){
				PointF cross = new PointF();
				int[] vertId = new int[1];
				float dist = distancePoint(tr[i], pt, 4, true, vertId, cross);
				
				if (dist < 0 &&  dist < maxDist) {
					maxDist = dist;
					float dx = tr[i].x - cross.x; 
					float dy = tr[i].y - cross.y;
					rev.setTranslate(dx, dy);
					reviced = true;
				}
			}
    	}
    	else {
    		// correct by scaling
			float maxScale = 1.0f;
			
			// check center->corner vec
			for(int i=0; i<2; i++){
				PointF cross = new PointF();
				int[] vertId = new int[1];
				float dist = distancePoint(tr[i], pt, 4, true, vertId , cross);
				
				if (dist < 0) {
					PointF[] lnA = {fct, tr[i]};
					float minLen = 0;
					for(int j=0; j<4; j++){
						// Edges are tried from the one ending where the nearest edge starts,
						// wrapping with & 3, so vertId 0 tries edges 3-0, 0-1, 1-2, 2-3; the first
						// edge crossed by the centre-to-corner segment gives the exit point.
						int iv0 = (vertId[0] + j - 1) & 3;
						int iv1 = (vertId[0] + j) & 3;

						PointF[] lnB= {pt[iv0], pt[iv1]};
						
						PointF ptCrs = new PointF();
						if (get_cross(lnA, true, true, lnB, true, true, ptCrs)) {
							cross = ptCrs; 
							minLen = 1;
							break;
						}
						else if (get_cross(lnA, true, true, lnB, true, true, ptCrs)){
							// check shortest point or not
							float dx = ptCrs.x - fct.x;
							float dy = ptCrs.y - fct.y;
							float len = dx * dx + dy * dy;
							if (len < minLen || minLen <= 0) {
								cross = ptCrs; 
								minLen = len;
							}
						}
					}
					
					// With no crossing found this corner adds no correction.
					if (minLen <= 0) {
						continue;
					}
					
					// distance: center->cross
					float dx = cross.x - fct.x;
					float dy = cross.y - fct.y;
					float slen = (float) Math.sqrt(dx * dx + dy * dy);
	
					// distance: center->corner
					dx = tr[i].x - fct.x;
					dy = tr[i].y - fct.y;
					float dlen = (float) Math.sqrt(dx * dx + dy * dy);
					
					// Scale that pushes the quad's outline out to the corner: a corner 500 pixels
					// from the centre whose ray leaves the image at 400 needs 1.25; the largest
					// value over both corners is kept.
					float scale = dlen / slen;
					if (scale > maxScale) {
						
						maxScale = scale;
						rev.setScale(scale, scale);
						reviced = true;
					}
				}
			}
    	}

		if (reviced) {
			// rev is applied after tfm, in the centred display space.
			tfm.postConcat(rev);
		}
		
		return reviced;
	}
    
    /**
     * Builds a transform that applies transform first, then shifts by center plus move, scales and
     * rotates by angle degrees about the origin, and shifts back by center. center is made
     * relative to the crop centre in place, so the caller's PointF changes.
     */
    private Matrix calcTransform(Matrix transform, PointF center, PointF move, float scale, float angle) {
    	
		center.x -= (trimRect.left + trimRect.right) / 2;
    	center.y -= (trimRect.top + trimRect.bottom) / 2;

		Matrix tfm = new Matrix();
		tfm.postTranslate(center.x, center.y);
		tfm.postTranslate(move.x, move.y);
		tfm.postScale(scale, scale);
		tfm.postRotate(angle);
		tfm.postTranslate(-center.x, -center.y);
		tfm.preConcat(transform);
		
    	return tfm;
    }

	/**
	 * Distance from pos to a point, a segment or a polygon outline, chosen by cnt (0, 1, 2 or
	 * more). For a polygon, pVertId gets the start index of the nearest edge and pCross the
	 * nearest point on it; with bDeterminInOut the sign comes from determinPointConvex.
	 */
	private float distancePoint(PointF pos, PointF[] poly, int cnt, boolean bDeterminInOut, int[] pVertId, PointF pCross) {

		int vertId = -1;
		PointF cross = new PointF(0, 0); 
		float dist = 0;
		
		switch (cnt) {
		case 0:
			break;
		case 1:
			{
				float dx = poly[0].x - pos.x;
				float dy = poly[0].y - pos.y;
				dist = (float) Math.sqrt(dx * dx + dy * dy);
				if (bDeterminInOut) {
					dist *= -1;
				}
				cross = poly[0];
				vertId = 0;
			}
			break;
		case 2:
			{
				// P = P0 + t(P1 - P0)
				// d^2 = ||P - Q||
				// d^2 = (P0 + t(P1 - P0) - Q) . (P0 + t(P1 - P0) - Q)
				// t = -(P0 - Q) . (P1 - P0) / ||(P1 - P0)||
				// t is the some value of nearest point between 0 and 1. 
				float dx = poly[1].x - poly[0].x;
				float dy = poly[1].y - poly[0].y;
				float a = dx * dx + dy * dy;
				float b = (poly[0].x - pos.x) * dx + (poly[0].y - pos.y) * dy;

				// A zero-length segment returns the distance to its point at once, without filling
				// pVertId or pCross.
				if (a == 0) {
					dx = poly[0].x - pos.x;
					dy = poly[0].y - pos.y;
					dist = (float) Math.sqrt(dx * dx + dy * dy);
		        	return dist;
				}
				
				// Projection clamped to the segment: for (0,0)-(10,0) and pos (4,3), a = 100, b =
				// -40, t = 0.4, the nearest point is (4,0) and the distance 3.
				float t = -b / a;
				// truncate
				t = Math.max(0, Math.min(1, t));
				
				// nearest point in t
				float tx = poly[0].x + dx * t; 
				float ty = poly[0].y + dy * t;
				dx = tx - pos.x;
				dy = ty - pos.y;
				dist = (float) Math.sqrt(dx * dx + dy * dy);
				cross = new PointF(tx, ty);
				vertId = 0;
			}
			break;
		default:
			{
				PointF[] ln = new PointF[2];	// dummy-line-segment
				// Ties keep the earlier edge, since only a strictly smaller distance replaces it.
				for(int i=0; i<cnt; i++){
					
					// check edges(last-first is also a edge)
					int nxt = (i + 1) % cnt;
					
					// check line-segment
					ln[0] = poly[i];
					ln[1] = poly[nxt];
					
					PointF c = new PointF();
					float d = distancePoint(pos, ln, 2, false, null, c);
					if (i == 0 || d < dist) {
						dist = d;
						vertId = i;
						cross = c;
					}
				}
			}
			break;
		}

		// A point exactly on the outline keeps 0 and skips the inside test.
		if(dist != 0 && bDeterminInOut) {
	        float det = determinPointConvex(pos, poly, cnt);
	        if (0 > det) {
	        	dist = -1 * dist;
	        }
		}
		
		if (pVertId != null) {
			pVertId[0] = vertId;
		}

		if (pCross != null) {
			pCross.x = cross.x;
			pCross.y = cross.y;
 		}
 
		return dist; // <0 :out, == 0 :edge, > 0 : in
	}

	/**
	 * Tests pos against a convex polygon by the sign of the cross product of the vectors from pos
	 * to each pair of neighbouring vertices. Mixed signs mean outside and give -1; a single sign
	 * means inside and gives a positive value, whichever way the polygon winds. A zero product
	 * counts as non-negative.
	 */
	private float determinPointConvex(PointF pos, PointF[] pv, int cnt) {

		float ret = -1;

		if (cnt == 1) {
			// radius.
			float dx = pv[0].x - pos.x;
			float dy = pv[0].y - pos.y;
			// A lone point never contains pos; the result is minus the sum of the absolute
			// offsets, or 0 when they coincide.
			ret = -1 * (Math.abs(dx) + Math.abs(dy));
		}
		else {
			float p_dist = -1;
			float m_dist = 1;
			for(int i=0; i<cnt; i++){
				
				// check edges(last-first is also a edge)
				int nxt = (i + 1) % cnt;
				
				// get the triangle defined corner t by pos and two points(P, P+1) on polygon.
				Matrix mtx = new Matrix();
				float[] ary = new float[9];
				mtx.getValues(ary);
				ary[0] = pv[i].x - pos.x; ary[3] = pv[i].y - pos.y;
				ary[1] = pv[nxt].x - pos.x; ary[4] = pv[nxt].y - pos.y;
				mtx.setValues(ary);
				
				// determine area of triangle. when the most-min-value in positive is greater than 0,
				// the point is in polygon.
				float det = determinant(mtx);
				// p_dist tracks the smallest non-negative product and m_dist the negative one
				// nearest zero; ret follows whichever was updated last.
				if (det >= 0 && (p_dist < 0 || det < p_dist)) {
					p_dist = det; 
					ret = det;
				}
				if (det < 0 && (m_dist > 0 || det > m_dist)) {
					m_dist = det; 
					ret = det;
				}
				
				// Two points make a single edge to test.
				if (cnt < 3) break; // dummy line.
			}
			
			if (m_dist <= 0 && p_dist >= 0) {
				ret =  -1; // out.
			}
			else if (cnt >= 3) {
				ret = Math.abs(ret);
			}
		}
		
		return ret;
	}

	/**
	 * 3x3 determinant by expansion along the row built from the translation values, with the array
	 * holding the matrix transposed. Terms with a zero entry are skipped, so for a matrix without
	 * translation only the 2x2 part a*d - b*c remains.
	 */
	private float determinant(Matrix tfm) {
		float mtx[] = new float[9];
		
		float[] ary = new float[9];
		tfm.getValues(ary);
		mtx[0] = ary[0];
		mtx[1] = ary[3];
		mtx[2] = 0;
		mtx[3] = ary[1];
		mtx[4] = ary[4];
		mtx[5] = 0;
		mtx[6] = ary[2];
		mtx[7] = ary[5];
		mtx[8] = 1;

		float val = 0;
		int idx = 2;
		int col = 3;
		for (int i=0; i<col; i++) {
			if (mtx[i+6] == 0) {
				continue;
			}
			float det = cofactor(mtx, idx, i);
			val += mtx[i+6] * det;
		}

		return val;
	}
	
	/**
	 * Signed 2x2 minor for row m and column n, negated when m + n is odd.
	 */
	private float cofactor(float[] mtx, int m, int n) { 
		float[] minor = new float[9];

		get_minor2(minor, mtx, m, n);
		float val = minor[0] * minor[4] - minor[1] * minor[3];
		if ( ((m+n) & 0x01) != 0) {
			val = -val; 
		}

		return val;
	}

	/**
	 * Copies the four entries outside row m and column n into minor[0], [1], [3] and [4], keeping
	 * the row stride of 3 that cofactor reads.
	 */
	private void get_minor2(float[] minor, float[] mtx, int m, int n) {
		int col, row, i, j; 

		row=0;
		for (i = 0; i < 3; i++) { 
			if (i != m) { 
				col = 0; 

				for (j = 0; j < 3; j++) { 
					if (j != n) { 
						minor[row * 3 + col] = mtx[i * 3 + j]; 
						col++;
						if (col >= 2) {
							break;
						}
					} 
				}

				row++;
				if (row >= 2) {
					break;
				}
			} 
		} 
	}
	
	/**
	 * Dot product of two vectors.
	 */
	float inner_product(PointF a, PointF b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * Returns the cross product of the segment direction with pos, positive on one side and
	 * negative on the other. rate[0] gets the projection parameter, 0 at ln[0] and 1 at ln[1].
	 */
	float determinPointWithLine(PointF pos, PointF[] ln, float[] rate)  {
		
		float a1 = ln[1].x - ln[0].x;
		float b1 = ln[1].y - ln[0].y;
		float a2 = pos.x - ln[0].x;
		float b2 = pos.y - ln[0].y;
		
		// a1*b2 - a2*b1
		// > 0 means posetive axis, < 0 means negative axis
		float det = (a1 * b2 - a2 * b1);
		if (rate != null) {
			PointF vAB = new PointF();
			vAB.x = ln[1].x - ln[0].x;
			vAB.y = ln[1].y - ln[0].y;
			
			PointF vAP = new PointF();
			vAP.x = pos.x - ln[0].x;
			vAP.y = pos.y - ln[0].y;
		    
		    float ip = inner_product(vAB, vAP); 
		    float d = (vAB.x * vAB.x + vAB.y * vAB.y);
		    
		    rate[0] = ip / d;
		}
		
		return det;
	}

	// returns the cross point of line-segment
	boolean get_cross(PointF[] lnA, boolean bAPartialA, boolean bAPartialB, 
						PointF[] lnB, boolean bBPartialA, boolean bBPartialB, 
						PointF cross) {
		// Each PartialA or PartialB flag bounds that line at its first or second point, so both
		// true means a segment and both false a full line. For non-parallel lines cross is written
		// even when false is returned.
		boolean bCross = false;

		float x1 = lnA[0].x;
		float y1 = lnA[0].y;
		float f1 = lnA[1].x - lnA[0].x;
		float g1 = lnA[1].y - lnA[0].y;

		// A single-point lnA counts only when it lies exactly on lnB's line and within lnB's
		// allowed range; otherwise the general cases below decide.
		if (lnA[0].x == lnA[1].x && lnA[0].y == lnA[1].y) {
			float[] t = new float[1];
			if (0 == determinPointWithLine(lnA[0], lnB,t)) {
				cross.x = lnA[0].x;
				cross.y = lnA[0].y;
				bCross = (bBPartialA && t[0] < 0) ? false : ((bBPartialB && t[0] > 1) ? false : true) ;
				return bCross;
			}
		}

		float x2 = lnB[0].x;
		float y2 = lnB[0].y;
		float f2 = lnB[1].x - lnB[0].x;
		float g2 = lnB[1].y - lnB[0].y;

		if (lnB[0].x == lnB[1].x && lnB[0].y == lnB[1].y) {
			float[] t = new float[1];
			if (0 == determinPointWithLine(lnB[0], lnA, t)) {
				cross.x = lnB[0].x;
				cross.y = lnB[0].y;

				bCross = (bAPartialA && t[0] < 0) ? false : ((bAPartialB && t[0] > 1) ? false : true) ;
				return bCross;
			}
		}

		// A zero determinant means the lines are parallel. They then meet only when lnB's first
		// point lies exactly on lnA's line; otherwise false is returned and cross is left as it
		// was.
		float det = f2 * g1 - f1 * g2;
		if (det == 0) {
			// parallel or lines are on same vector
			float[] t1 = new float[1];
			float[] t2 = new float[1];
			
			if (0 == determinPointWithLine(lnB[0], lnA, t1)) {
				determinPointWithLine(lnB[1], lnA, t2);
				// t1 and t2 place lnB's ends along lnA, 0 at lnA[0] and 1 at lnA[1]; an end inside
				// lnA is reported first, and ends on opposite sides mean lnB spans lnA, reported
				// at lnA[0].
				if (0 <= t1[0] && t1[0] <= 1) {
					cross.x = lnB[0].x;
					cross.y = lnB[0].y;
					bCross = true;
				}
				else if (0 <= t2[0] && t2[0] <= 1) {
					cross.x = lnB[1].x;
					cross.y = lnB[1].y;
					bCross = true;
				}
				else if (t1[0] * t2[0] < 0) { 
					// line-segment is on same vector and surround line
					cross.x = lnA[0].x;
					cross.y = lnA[0].y;
					bCross = true;
				}
				else if (!bAPartialA && (t1[0] < 0 || t2[0] < 0)) { 
					if (t1[0] < 0) {
						cross.x = lnB[0].x;
						cross.y = lnB[0].y;
					}
					else {
						cross.x = lnB[1].x;
						cross.y = lnB[1].y;
					}
					bCross = true;
				}
				else if (!bAPartialB && (t1[0] > 1 || t2[0] > 1)) {
					if (t1[0] > 1) {
						cross.x = lnB[0].x;
						cross.y = lnB[0].y;
					}
					else {
						cross.x = lnB[1].x;
						cross.y = lnB[1].y;
					}
					bCross = true;
				}
				else {
					cross.x = lnA[0].x;
					cross.y = lnA[0].y;
					bCross = false;
				}
			}
		}
		else {
		    // u1.x + t1*v1.x = u2.x + t2*v2.x
		    // u1.y + t1*v1.y = u2.y + t2*v2.y
		    // det(u2.x-u1.x, v2.x)
		    // det(u2.y-u1.y, v2.y)
			float dx = x2 - x1;
			float dy = y2 - y1;
			// Cramer's rule on the two parametric lines: for (0,0)-(2,2) against (0,2)-(2,0), det
			// = 8, t1 = t2 = 0.5 and the crossing is (1,1).
			float t1 = (f2 * dy - g2 * dx) / det;
			float t2 = (f1 * dy - g1 * dx) / det;
			
			bCross = true;
			if (bAPartialA && t1 < 0) {
				bCross = false;
			}
			if (bAPartialB && t1 > 1) {
				bCross = false;
			}
			if (bBPartialA && t2 < 0) {
				bCross = false;
			}
			if (bBPartialB && t2 > 1) {
				bCross = false;
			}
			
			cross.x = f1 * t1 + x1;
			cross.y = g1 * t1 + y1;
		}
		
		return bCross;
	}

    
	
}
