/*
 * A pop-up rotary dial: open() attaches this layout to a parent ViewGroup, parked at an edge or
 * corner with negative margins so only part of the circle shows. It draws a dark disc with either
 * tick dots and Min/Max labels or a ring of icons into one bitmap, and can borrow a caller's view
 * and add a title to sit on it. Drags rotate only that bitmap through an image matrix, clamped
 * between 0 and dialRange degrees, and rotations after the initial one are turned back into a
 * value for listener.onChangedValue. In step mode (EnumIcon or EnumValue), lifting the finger
 * inside the dial snaps to the nearest step. close() returns the borrowed view to its old parent,
 * removes the dial and its full-screen cover, then runs the onClose callback and
 * listener.onClosed.
 */
package com.mibevik.nightshooting4.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevik.common.Logging;
import com.mibevik.common.RVector;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Touch handling is self-registered: the view is its own OnTouchListener and feeds a
 * GestureDetector whose callbacks onDown, onScroll and onSingleTapUp below do the dragging and
 * snapping.
 */
public class DialView extends RelativeLayout implements View.OnTouchListener, GestureDetector.OnGestureListener {
    private static String logName= "DialView";

    /**
     * In icon mode the value passed to onChangedValue is the selected icon's drawable resource ID,
     * in EnumValue mode the list entry, otherwise a number derived from the Min and Max values.
     */
    public interface DialViewDelegate {
        public void onChangedValue(DialView dial, double value);
        public void onOpened(DialView dial);
        public void onClosed(DialView dial);
    }

    public Activity mAct;
    /**
     * Guards open and close against repeats; it is set true only at the end of open, so an open
     * that returned early on bad parameters leaves it false.
     */
    public boolean opened;
    /**
     * Optional and assigned directly by callers; every use below is null-checked.
     */
    public DialViewDelegate listener;
    private GestureDetector gesture;
    private Handler mHandler;
    private Timer mainTimer;
    /**
     * Set on the timer thread and cleared on the main thread by the posted runnable, so a new post
     * is skipped while the previous one has not yet run.
     */
    private boolean bTimerBusy;

    private ViewGroup parentView;
    private Map<String, Object> params;
    /**
     * Transparent full-screen view added to the parent before the dial, so the dial lies above it;
     * any touch on it closes the dial. It exists only when open receives an onClose callback.
     */
    private View cover;
    View valueView;
    /**
     * Layout params and parent the borrowed ValueView had before open, kept so close can put it
     * back as it was.
     */
    ViewGroup.LayoutParams valueViewLayout;
    ViewGroup valueViewParent;
    private TextView titleView;
    private TextView minView;
    private TextView maxView;
    private ImageView dialImage;
    private Runnable onClose;
    /**
     * Value bounds for continuous mode; in step mode open sets them to 0 and stepCount-1, so
     * values become step indices.
     */
    private double maxValue;
    private double minValue;
    /**
     * Current rotation of the dial bitmap in degrees, kept between 0 and dialRange, which may be
     * negative; 0 stands for minValue or the first step.
     */
    private double dialAngle;
    /**
     * One of the DialPosition_ constants. It keeps its previous value when Position is absent, so
     * a reused dial reopens in the same place; open turns unknown values into LeftBottom.
     */
    private int dialPosition;
    private int MatchParent= ViewGroup.LayoutParams.MATCH_PARENT;
    private int WrapContent= ViewGroup.LayoutParams.WRAP_CONTENT;

    //イメージ中心からの相対的な座標(0〜radius px)
    private float downX;
    private float downY;
    //ダウン時の角度(degree)
    private double downAngle;
    /**
     * Side of the square view and diameter of the dial in pixels, set in open; all touch and
     * layout math measures from its centre (dialSize/2, dialSize/2).
     */
    private int dialSize;
    /**
     * Its sign follows the drawing direction of the position: LeftBottom runs with direction -1,
     * so the default range gives -120.
     */
    private float dialRange; //全域の角度範囲(degree)
    private int stepCount; //ステップ回転タイプのダイヤルの場合はステップ数(>0)、連続角度値の場合は0を設定する
    private List<Integer> iconList; //ステップ回転タイプ時のアイコンIDリスト
    private List<Double> valueList; //ステップ回転タイプ時のアイコンに対応する値リスト

    public static final int DialPosition_LeftBottom= 0;
    public static final int DialPosition_Bottom= 1;
    public static final int DialPosition_RightBottom= 2;
    public static final int DialPosition_Right= 3;
    public static final int DialPosition_RightTop= 4;
    public static final int DialPosition_Top= 5;
    public static final int DialPosition_LeftTop= 6;
    public static final int DialPosition_Left= 7;

    /**
     * Map values are cast in open and drawDial, so their types are fixed: Title, Min and Max are
     * String, ValueView a View, ValueSize, IconSize and Position Integer, AngleRange (in radians)
     * and CurValue Double, EnumIcon a list of Integer resource IDs and EnumValue a list of Double;
     * any other type throws ClassCastException.
     */
    public static final String Param_Title= "Title";                //ダイヤルビューにのせる1行のタイトル文字列（省略可）
    public static final String Param_ValueView= "ValueView";        //ダイヤルビューにのせるUIエレメントView、ValueSizeが大きくなる場合、ValueViewのサイズを直接大きくしておく事
    public static final String Param_ValueSize= "ValueSize";        //ValueViewのサイズ（リングの内幅より小さい値、設定しなければValueViewのデフォルトサイズとなる）
    public static final String Param_Min= "Min";                    //ダイヤルの開始角度位置に表示される文字列（省略可）
    public static final String Param_Max= "Max";                    //ダイヤルの終了角度位置に表示される文字列（省略可）
    public static final String Param_IconSize= "IconSize";          //ステップ時のアイコンサイズ
    public static final String Param_Position= "Position";          //ダイヤルを表示する方位（DialPosition_Left, DialPosition_RightTop, etc）
    public static final String Param_EnumIcon= "EnumIcon";          //回転に伴いステップ回転するダイヤルの選択肢アイコンIDリスト（省略可）
    public static final String Param_EnumValue= "EnumValue";        //EnumIconと対応した選択肢値のリスト（省略可）
    public static final String Param_AngleRange= "AngleRange";      //ダイヤル開始角度から終了角度範囲(省略時 2/3pi)
    public static final String Param_CurValue= "CurValue";          //ダイヤル現在値数値または、EnumValueの値に一致する数値

    /**
     * Every constructor casts the context to Activity, so the view must be created from an
     * Activity context; any other Context throws ClassCastException.
     */
    public DialView(Context context) {
        super(context);
        init((Activity) context);
    }

    public DialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context);
    }

    public DialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init((Activity) context);
    }

    public DialView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init((Activity) context);
    }

    /**
     * Shared setup: registers this view as its own touch listener and starts a repeating 100 ms
     * Timer whose task only toggles bTimerBusy through a main-thread handler.
     */
    private void init(Activity act) {
        mAct= act;
        opened= false;

        gesture= new GestureDetector(getContext(), this);
        setOnTouchListener(this);

        bTimerBusy= false;
        mHandler= new Handler(Looper.getMainLooper());
        mainTimer= new Timer();
        TimerTask myTask= new TimerTask() {
            @Override
            public void run() {
                if (bTimerBusy) return;
                bTimerBusy= true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bTimerBusy= false;
                    }
                });
            }
        };
        mainTimer.schedule(myTask, 100, 100);
    }

    /**
     * Builds and shows the dial inside view from the settings in map. The map must be non-null,
     * since its keys are iterated first. A call while already opened returns at once. A non-null
     * onClose also turns on the tap-outside cover and is run by close.
     */
    public void open(ViewGroup view, Map<String, Object> map, Runnable onClose) {
        if (opened) {
            return;
        }
        parentView= view;
        this.onClose= onClose;
        params= map;

        //パラメータ確認
        boolean badParam= false;
        // Each entry is read once for logging; any exception marks the parameters bad, and open
        // returns before anything is attached.
        for (String key: params.keySet()) {
            try {
                Object val = params.get(key);
                Logging.InfoLog(logName, "[dial] "+key+" := "+val);
            } catch (Exception e) {
                Logging.ErrorLog(logName, "[dial] "+key+" := bad value!");
                badParam= true;
            }
        }
        if (badParam) return;

        //カバーを全画面にセット
        if (onClose != null) {
            cover= new View(mAct);
            cover.setLayoutParams(new ViewGroup.LayoutParams(MatchParent, MatchParent));
            view.addView(cover);
            cover.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    close();
                    return true;
                }
            });
        }

        //自身の基本サイズ
        int dial_base_size= ScreenUtil.dp2pixel(mAct, 400);
        dialSize= Math.min(parentView.getWidth(), dial_base_size);

        //レイアウト
        RelativeLayout.LayoutParams alp= new RelativeLayout.LayoutParams(dialSize, dialSize);
        if (params != null) {
            Integer position= (Integer) params.get(Param_Position);
            if (position != null) {
                dialPosition= position;
            }
        }
        // Negative margins push the square past the parent edge. Corners hide half in each
        // direction, leaving a quarter disc; edges hide three quarters, leaving a quarter-height
        // strip. angle is the direction in degrees, with y pointing up, from the dial centre
        // toward the visible part. For example, LeftBottom uses 45, pointing up and right.
        int wrapRule= ALIGN_PARENT_BOTTOM;
        int attachRule= ALIGN_PARENT_LEFT;
        int topMargin= 0, rightMargin= 0, bottomMargin= 0, leftMargin= 0;
        float angle= 45;
        switch (dialPosition) {
            case DialPosition_RightBottom:
                bottomMargin= rightMargin= -dialSize/2;
                attachRule= ALIGN_PARENT_RIGHT;
                angle= 135;
                break;
            case DialPosition_Bottom:
                bottomMargin= -dialSize*3/4;
                wrapRule= ALIGN_PARENT_BOTTOM;
                attachRule= CENTER_HORIZONTAL;
                angle= 90;
                break;
            case DialPosition_Right:
                rightMargin= -dialSize*3/4;
                wrapRule= CENTER_VERTICAL;
                attachRule= ALIGN_PARENT_RIGHT;
                angle= 180;
                break;
            case DialPosition_RightTop:
                rightMargin= topMargin= -dialSize/2;
                wrapRule= ALIGN_PARENT_TOP;
                attachRule= ALIGN_PARENT_RIGHT;
                angle= -135;
                break;
            case DialPosition_Top:
                topMargin= -dialSize*3/4;
                wrapRule= ALIGN_PARENT_TOP;
                attachRule= CENTER_HORIZONTAL;
                angle= -90;
                break;
            case DialPosition_LeftTop:
                leftMargin= topMargin= -dialSize/2;
                wrapRule= ALIGN_PARENT_TOP;
                attachRule= ALIGN_PARENT_LEFT;
                angle= -45;
                break;
            case DialPosition_Left:
                leftMargin= -dialSize*3/4;
                wrapRule= CENTER_VERTICAL;
                attachRule= ALIGN_PARENT_LEFT;
                angle= 0;
                break;
            case DialPosition_LeftBottom:
            default:
                dialPosition= DialPosition_LeftBottom;
                leftMargin= bottomMargin= -dialSize/2;
                wrapRule= ALIGN_PARENT_BOTTOM;
                attachRule= ALIGN_PARENT_LEFT;
                angle= 45;
                break;
        }
        alp.addRule(wrapRule);
        alp.addRule(attachRule);
        alp.topMargin= topMargin;
        alp.bottomMargin= bottomMargin;
        alp.leftMargin= leftMargin;
        alp.rightMargin= rightMargin;
        setLayoutParams(alp);
        parentView.addView(this);

        dialAngle= 0;

        //ダイヤル背景アイコン
        dialImage= new ImageView(mAct);
        dialImage.setLayoutParams(new ViewGroup.LayoutParams(MatchParent, MatchParent));
        dialImage.setScaleType(ImageView.ScaleType.MATRIX);
        addView(dialImage);
        // drawDial also sets stepCount, iconList, valueList and dialRange, so it must run before
        // getCurrentValue and the min/max setup below.
        drawDial(dialImage, dialSize);

        //（オプション）ダイヤル上に置く設定値表示アイテム
        valueView= (View)params.get(DialView.Param_ValueView);
        if (valueView != null) {
            valueViewLayout= valueView.getLayoutParams();
            valueViewParent= (ViewGroup) valueView.getParent();
            if (valueViewParent != null) {
                valueViewParent.removeView(valueView);
            }

            int w= valueView.getWidth();
            int h= valueView.getHeight();

            // ValueSize is a target width in pixels, reached by scaling rather than resizing: with
            // w = 200 and ValueSize = 100 the scale is 0.5 and the slot becomes 100 by h/2.
            Integer valueSize= (Integer)params.get(DialView.Param_ValueSize);
            if (valueSize != null) {
                float scale = ((float)valueSize)/w;
                w= (int)(w*scale);
                h= (int)(h*scale);
                valueView.setScaleX(scale);
                valueView.setScaleY(scale);
            }

            //ダイヤル方位の角度上、リング半径位置に配置
            float rate= 0.8f;
            double r= rate*dialSize/2f;
            double rad= angle*Math.PI/180;
            float cx= (float)(dialSize/2 + Math.cos(rad)*r);
            float cy= (float)(dialSize/2 - r*Math.sin(rad));
            RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(w, h);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.leftMargin= (int)(cx - w/2+0.5f);
            lp.topMargin= (int)(cy - h/2+0.5f);
            valueView.setLayoutParams(lp);
            addView(valueView);

            valueView.setClickable(false);
        }

        //（オプション）タイトルラベル
        String title= (String)params.get(DialView.Param_Title);
        if (title != null) {
            titleView= new TextView(mAct);
            titleView.setTextColor(Color.WHITE);
            int fontSize= ScreenUtil.dp2sp(mAct, 20);
            titleView.setTextSize(fontSize);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setAutoSizeTextTypeUniformWithConfiguration(3, fontSize, 1, 2);
            titleView.setRotation(90-angle);

            float rate= 0.4f;
            double r= rate*dialSize/2f;
            double rad= angle*Math.PI/180;
            float cx= (float)(dialSize/2 + Math.cos(rad)*r);
            float cy= (float)(dialSize/2 - r*Math.sin(rad));
            int w= (int)(0.3f*dialSize);
            int h= ScreenUtil.dp2pixel(mAct, 30);
            RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(w, h);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.leftMargin= (int)(cx - w/2+0.5f);
            lp.topMargin= (int)(cy - h/2+0.5f);
            titleView.setLayoutParams(lp);
            addView(titleView);

            titleView.setClickable(false);
        }

        // This must follow drawDial, because getCurrentValue reads iconList and valueList, and in
        // step mode the value it returns is a step index.
        double currentValue= getCurrentValue();
        double minValue= 0;
        double maxValue= 1;
        // Step mode works in indices 0..stepCount-1. Otherwise Min and Max are parsed from the
        // text before the first comma, so "0,dark" gives 0 while drawDial still prints the whole
        // string. Text without a leading number makes parseDouble throw NumberFormatException, and
        // absent keys leave 0 and 1.
        if (stepCount > 0) {
            minValue= 0;
            maxValue= stepCount-1;
        } else {
            String min_value= (String)params.get(DialView.Param_Min);
            if (min_value != null) {
                String[] val = min_value.split(",");
                minValue = Double.parseDouble(val[0]);
            }
            String max_value= (String)params.get(DialView.Param_Max);
            if (max_value != null) {
                String[] val = max_value.split(",");
                maxValue = Double.parseDouble(val[0]);
            }
        }
        this.minValue= minValue;
        this.maxValue= maxValue;
        // Places the current value at its angle: 5 icons, index 2 and dialRange -120 give 2*120/4
        // = 60, negated to -60. bInit = true keeps the listener from hearing this initial
        // placement.
        dialAngle= getAngle(currentValue, minValue, maxValue, dialRange);
        setRotate(dialAngle, false, true);

        opened= true;
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    /**
     * Turns CurValue into what the dial rotates by. Without enum lists it is returned as is, or 0
     * when absent. With EnumIcon it is rounded and compared with the icon resource IDs, giving the
     * matching index or 0. With EnumValue it gives the first index whose entry is at least the
     * value, else the last: for [1, 2, 4], 3 gives 2, 0.5 gives 0 and 5 gives 2.
     */
    private double getCurrentValue() {
        Double value= (Double)params.get(DialView.Param_CurValue);
        double val= 0;
        if (value != null) {
            val= value;
        }
        if (iconList != null) {
            int dval= (int)(val+0.5);
            val= 0;
            for (int i = 0; i < iconList.size(); i++) {
                if (iconList.get(i) == dval) {
                    val= i;
                    break;
                }
            }
        } else if (valueList != null) {
            int n= valueList.size()-1;
            for (int i = 0; i < valueList.size(); i++) {
                if (val <= valueList.get(i)) {
                    n= i;
                    break;
                }
            }
            val= n;
        }
        return val;
    }

    /**
     * Renders the whole dial face into one bitmap shown by image; later rotation only changes the
     * image matrix, so open draws the face once. It also sets dialRange, stepCount, iconList and
     * valueList from params, which open relies on afterwards.
     */
    public void drawDial(ImageView image, int size) {
        float cx= (float)size/2;
        float cy= cx;
        Bitmap b= Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_4444);
        Canvas canvas= new Canvas(b);

        Paint p= new Paint();
        p.setColor(Color.TRANSPARENT);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, size, size, p);

        Paint op= new Paint();
        op.setColor(0xc0000000);
        op.setStrokeWidth(1);
        op.setStyle(Paint.Style.FILL);
        Path op_circle= new Path();
        op_circle.addCircle(cx, cy, size/2, Path.Direction.CW);
        canvas.drawPath(op_circle, op);

        Double angleRange= (Double)params.get(Param_AngleRange);
        float rad= angleRange == null? 2.0943952f: angleRange.floatValue(); //120 degree
        float startRad;
        float direction= 1;
        // startRad equals the angle open uses for the same position (LeftBottom: π/4, or 45
        // degrees), so the first mark lands under the value view. direction sets which way the
        // marks run from there, with +1 running counter-clockwise on screen because y is
        // subtracted when drawing.
        switch (dialPosition) {
            case DialPosition_RightBottom:
                startRad= (float) (0.75*Math.PI);
                direction= 1;
                break;
            case DialPosition_Bottom:
                startRad= (float) (0.5f*Math.PI);
                direction= -1;
                break;
            case DialPosition_Right:
                startRad= (float)Math.PI;
                direction= 1;
                break;
            case DialPosition_RightTop:
                startRad= (float) (1.25*Math.PI);
                direction= 1;
                break;
            case DialPosition_Top:
                startRad= (float) (1.5*Math.PI);
                direction= 1;
                break;
            case DialPosition_LeftTop:
                startRad= (float) (1.75*Math.PI);
                direction= -1;
                break;
            case DialPosition_Left:
                startRad= 0;
                direction= -1;
                break;
            case DialPosition_LeftBottom:
            default:
                startRad= (float) (Math.PI/4);
                direction= -1;
                break;
        }
        // Signed range in degrees: direction -1 with the default range gives -2.0944*180/π = -120.
        // Rotating the bitmap by dialRange brings the last mark to the start position, so every
        // dialAngle shares this sign.
        dialRange= (float)(direction*rad*180f/Math.PI);

        // Reset first so a dial without enum lists is continuous even if an earlier open used
        // steps.
        stepCount= 0;
        float startFD= 0.8f;
        float endFD= 0.95f;
        // Radii as fractions of the half size: marks and icons sit at 0.8, and label lines run
        // from 0.65 to 0.95.
        float stepFD= 0.65f;
        float startR= startFD*size/2f;
        float endR= endFD*size/2f;
        float stepR= size*stepFD/2f;
        List vals;
        vals= (List)params.get(Param_EnumIcon);
        iconList= vals;
        vals= (List)params.get(Param_EnumValue);
        valueList= vals;
        Integer icon_size= (Integer)params.get(Param_IconSize);
        // When EnumIcon is set it takes precedence over EnumValue, since getCurrentValue and
        // setRotate also check iconList first. Icons are spaced evenly from startRad over the
        // range: with 3 icons, the default range and direction -1, they sit at 45, -15 and -75
        // degrees.
        if (iconList != null) {
            stepCount= iconList.size();
            Paint np= new Paint();
            int end= iconList.size()-1;
            for (int i = 0; i < iconList.size(); i++) {
                float nrad = i * rad * direction / end + startRad;
                float dx = (float)(cx + Math.cos(nrad) * startR);
                float dy = (float)(cy - startR * Math.sin(nrad));
                int id= iconList.get(i);

                Bitmap icon= BitmapFactory.decodeResource(mAct.getResources(), id);
                float w= icon.getWidth();
                float h= icon.getHeight();
                float xs= 1;
                float ys= 1;
                if (icon_size != null) {
                    xs= icon_size/w;
                    ys= xs;
                }
                // Each icon is centred on the origin, rotated by 90 minus its angle so its top
                // faces outward, scaled so its width equals IconSize, and then moved onto the
                // ring.
                Matrix mx= new Matrix();
                mx.postTranslate(-w/2f, -h/2f);
                mx.postRotate((float)(90-nrad*180f/Math.PI));
                mx.postScale(xs, ys);
                mx.postTranslate(dx, dy);
                canvas.drawBitmap(icon, mx, np);
            }
        } else {
            // EnumValue without icons still draws the continuous dot scale; only stepCount
            // changes, so snapping and reported values follow the list.
            if (valueList != null) {
                stepCount= valueList.size();
            }
            Paint np= new Paint();
            np.setColor(Color.WHITE);
            np.setStrokeWidth(1);
            np.setStyle(Paint.Style.FILL);
            float d= 0.06981317f; //4 degree
            float sx1, sy1, ex1, ey1;
            float sx2, sy2, ex2, ey2;
            sx1=sy1=ex1=ey1=sx2=sy2=ex2=ey2=0f;

            // Walks the range in 4-degree steps, skipping dots at the first step and near the end
            // to leave room for the labels. The first step's radial segment is kept in sx2..ey2
            // for the Min label, and the last step's segment stays in sx1..ey1 for the Max label.
            for (float i=0; i<rad; i=i+d) {
                float nrad = i * direction + startRad;
                float dx = (float)(cx + Math.cos(nrad) * startR);
                float dy = (float)(cy - startR * Math.sin(nrad));
                ex1 = (float)(cx + endR * Math.cos(nrad));
                ey1 = (float)(cx - endR * Math.sin(nrad));
                sx1 = (float)(cx + stepR * Math.cos(nrad));
                sy1 = (float)(cx - stepR * Math.sin(nrad));
                if (i == 0) {
                    sx2 = sx1;
                    sy2 = sy1;
                    ex2 = ex1;
                    ey2 = ey1;
                }
                if (i < d || i+2*d >= rad) continue;

                Path pt= new Path();
                pt.addCircle(dx, dy, ScreenUtil.dp2pixel(mAct, 1), Path.Direction.CW);
                canvas.drawPath(pt, np);
            }

            // Labels are drawn centred along those radial segments, running from the inner to the
            // outer radius; an absent Min or Max prints the literal word.
            String s= (String)params.get(Param_Min);
            if (s == null) s= "Min";
            Path path= new Path();
            path.moveTo(sx2, sy2);
            path.lineTo(ex2, ey2);
            Paint paint= new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(ScreenUtil.dp2pixel(mAct, 12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawTextOnPath(s, path, 0,0, paint);

            s= (String)params.get(Param_Max);
            if (s == null) s= "Max";
            path= new Path();
            path.moveTo(sx1, sy1);
            path.lineTo(ex1, ey1);
            paint= new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(ScreenUtil.dp2pixel(mAct, 12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawTextOnPath(s, path, 0,0, paint);
        }

        image.setImageBitmap(b);
    }

    /**
     * Reverses open. The borrowed view gets back its clickability, scale 1, saved layout params
     * and old parent, where it is appended as the last child. Then the dial's children, the dial
     * itself and the cover are removed. onClose and onClosed run after that, so they see the dial
     * already detached; when not opened, nothing happens.
     */
    public void close() {
        if (!opened) return;

        if (parentView != null) {
            if (valueView != null) {
                removeView(valueView);
                valueView.setClickable(true);
                valueView.setScaleX(1);
                valueView.setScaleY(1);
                valueView.setLayoutParams(valueViewLayout);
                if (valueViewParent != null){
                    valueViewParent.addView(valueView);
                }
            }
            valueView= null;
            valueViewLayout= null;
            valueViewParent= null;
            if (titleView != null) {
                removeView(titleView);
                titleView= null;
            }
            if (minView != null) {
                ((ViewGroup) (Object) dialImage).removeView(minView);
                minView= null;
            }
            if (maxView != null) {
                ((ViewGroup) (Object) dialImage).removeView(maxView);
                maxView= null;
            }
            if (dialImage != null) {
                removeView(dialImage);
                dialImage= null;
            }
            parentView.removeView(this);
            if (cover != null) {
                parentView.removeView(cover);
                cover= null;
            }
        }
        parentView= null;
        if (onClose != null) {
            onClose.run();
        }

        opened= false;
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    /**
     * The dial leaves the window when it closes or its screen goes, and its timer ends there.
     */
    @Override
    protected void onDetachedFromWindow() {
        mainTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * True between an ACTION_DOWN inside the dial and the next ACTION_UP inside it.
     */
    private boolean bDrag;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches outside the inscribed circle return false and are not consumed, so the square's
        // corners don't react; an up outside the circle therefore skips the snap.
        double dx= event.getX()- (double)dialSize/2;
        double dy= event.getY()- (double)dialSize/2;
        double l= Math.sqrt(dx*dx + dy*dy);
        if (l > (double)dialSize/2) return false;

        switch (event.getAction()) {
            // ACTION_UP is not passed to the GestureDetector; onSingleTapUp is called directly so
            // the snap runs at the end of every drag, not only after taps.
            case MotionEvent.ACTION_UP:
                if (bDrag) {
                    bDrag= false;
                    onSingleTapUp(event);
                    return true;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                bDrag= true;
                break;
        }
        gesture.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        Log.i(logName, "[Pan] start");
        downX= event.getX()-dialSize/2f;
        downY= event.getY()-dialSize/2f;
        downAngle= dialAngle;
        return true;
    }
    @Override
    public void onShowPress(MotionEvent event) {}
    @Override
    public void onLongPress(MotionEvent event) {}
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        Log.i(logName, "[Pan] moving");
        float cx= dialSize/2f;
        float cy= dialSize/2f;
        float x1= event1.getX();
        float y1= event1.getY();
        float x2= event2.getX() - cx;
        float y2= event2.getY() - cy;
        boolean over= false;

        RVector start= new RVector(downX, downY);
        RVector end= new RVector(x2, y2);
        double a= end.get_angle_dir(start);
        double da= 180 * a / Math.PI; //degree
        da= da*0.5; //gain

        dialAngle= downAngle + da;
        // The angle is first wrapped into a window that allows 30 degrees past 0, then clamped to
        // 0..dialRange, or dialRange..0 for a negative range. For example, dialRange 120,
        // downAngle 100 and a 40-degree change give 140, clamped to 120.
        if (dialRange > 0) {
            while (dialAngle > 360) dialAngle= dialAngle-360;
            while (dialAngle < -30) dialAngle= dialAngle+360;
            if (dialAngle < 0) {
                dialAngle= 0;
                over= true;
            }
            if (dialAngle > dialRange) {
                dialAngle = dialRange;
                over= true;
            }
        } else {
            while (dialAngle < -360) dialAngle= dialAngle+360;
            while (dialAngle > 30) dialAngle= dialAngle-360;
            if (dialAngle < dialRange) {
                dialAngle= dialRange;
                over= true;
            }
            if (dialAngle > 0) {
                dialAngle = 0;
                over= true;
            }
        }
        // On hitting a limit the reference point moves to the current finger position, so
        // reversing direction turns the dial at once instead of first unwinding the overshoot.
        if (over) {
            downX= x2;
            downY= y2;
            downAngle= dialAngle;
        }

        setRotate(dialAngle, false);

        return true;
    }
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return true;
    }

    private void setRotate(double a, boolean bAnime) {
        setRotate(a, bAnime, false);
    }
    /**
     * Rotates only the bitmap, about the view centre, by a degrees clockwise on screen; the view
     * itself never turns, so touch coordinates stay fixed. bInit suppresses the listener, and open
     * uses it for the initial placement.
     */
    private void setRotate(double a, boolean bAnime, boolean bInit) {
        float cx= dialSize/2;
        float cy= dialSize/2;

        Matrix m = new Matrix();
        m.setRotate((float)a, cx, cy); //degree
        dialImage.setScaleType(ImageView.ScaleType.MATRIX);
        if (bAnime) {
            // The animated path runs MatrixAnimation from the current image matrix to m over 200
            // ms and keeps the end state.
            MatrixAnimation anime = new MatrixAnimation(dialImage.getImageMatrix(), m, dialImage);
            anime.setDuration(200);
            anime.setFillAfter(true);
            dialImage.startAnimation(anime);
        } else {
            dialImage.setImageMatrix(m);
            dialImage.invalidate();
        }

        if (!bInit && listener != null) {
            //角度から選択位置算出
            if (stepCount > 0) {
                // In step mode the reported value is the one for the nearest step to a, even
                // mid-drag; positions outside 0..stepCount-1 report nothing.
                int pos= snapValue(a, dialRange);
                if (pos < 0 || pos >= stepCount) return;
                if (iconList != null) {
                    int val = iconList.get(pos);
                    listener.onChangedValue(this, val);
                } else if (valueList != null) {
                    double val = valueList.get(pos);
                    listener.onChangedValue(this, val);
                }
            } else {
                double val= getValue(a, dialRange);
                listener.onChangedValue(this, val);
            }
        }
    }
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Log.i(logName, "[Pan] finish");

        //停止
        if (stepCount > 1) {
            int n= snapValue(dialAngle, dialRange);
            dialAngle= dialRange * n / (stepCount - 1);
            setRotate(dialAngle, false);
        }

        return true;
    }

    /**
     * Nearest step index for angle a: the sign is dropped so negative ranges work, then a/range is
     * scaled to 0..stepCount-1 and rounded half up.
     */
    private int snapValue(double a, double range) {
        if (range < 0) { a= -a; range= -range; }
        return (int)(a * ((double)stepCount - 1) / range + 0.5);
    }

    /**
     * Linear map from angle to value after dropping the sign: with Min 0, Max 10 and dialRange
     * -120, a = -30 gives 30*10/120 = 2.5.
     */
    private double getValue(double a, double range) {
        if (range < 0) { a= -a; range= -range; }
        return minValue + a * (maxValue-minValue )/ range;
    }

    /**
     * Inverse of getValue, returning an angle with the sign of range: 2.5 in 0..10 over -120 gives
     * -30.
     */
    private double getAngle(double v, double minV, double maxV, double range) {
        boolean minus= false;
        if (range < 0) { range= -range; minus= true; }
        double a= (v-minV)*range/(maxV-minV);
        if (minus) a= -a;
        return a;
    }
}
