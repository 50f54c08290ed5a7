/*
 * Paints a rounded speech balloon, semi-transparent black with a white outline, with a small arrow
 * pointing at the centre of a button. The balloon is sized to a menu layout or to a given width
 * and height. createBalloonBitmap does the drawing. The DrawBalloon variants pass zero sizes to
 * mean the menu's own size, then either put the bitmap into an ImageView or wrap it as a view's
 * background. The menu must already be laid out, since its width, height and screen position are
 * read.
 */
package com.mibevik.nightshooting3.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mibevik.common.ScreenUtil;

public class DrawMenuBalloon {
	private static final String logName = "DrawMenuBalloon";

    ///////////////////////////////////////////////////////////////////////
    // 吹き出し描画
    ///////////////////////////////////////////////////////////////////////
    public static void DrawBalloon(Activity act, ViewGroup menu, ImageView view, View btn) {
        /// 単純に作成する場合は、サイズ指定なしの関数でサイズ修正なし。
        DrawBalloonWithWH(act, menu, view, btn, 0, 0);
    }
    /**
     * Returns without change when menu or view is null. A null bitmap from a zero-sized menu is
     * still passed to setImageBitmap.
     */
    public static void DrawBalloonWithWH(Activity act, ViewGroup menu, ImageView view, View btn, int width, int height) {
        if(menu == null) return;
        if(view == null) return;

        Bitmap bm = createBalloonBitmap(act, menu, view, btn, width, height);

        view.setImageBitmap(bm);
    }

    public static void DrawBalloon2(Activity act, ViewGroup menu, View view, View btn) {
        /// 単純に作成する場合は、サイズ指定なしの関数でサイズ修正なし。
        DrawBalloonWithWH2(act, menu, view, btn, 0, 0);
    }
    public static void DrawBalloonWithWH2(Activity act, ViewGroup menu, View view, View btn, int width, int height) {
        if(menu == null) return;
        if(view == null) return;

        ///////////////////////////////////////////////
        // 直接レイアウトの背景に吹き出しを描画
        ///////////////////////////////////////////////
        Bitmap bm = createBalloonBitmap(act, menu, view, btn, width, height);

        // Uses setBackground from API 16 on and the older setBackgroundDrawable below it; both
        // install the same BitmapDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // ビットマップをドロアブルに変更
            BitmapDrawable ld = new BitmapDrawable(act.getResources(), bm);
            // 背景に設定（推奨されるメソッドを使用）
            view.setBackground(ld);
        }
        else {
            // ビットマップをドロアブルに変更
            BitmapDrawable ld = new BitmapDrawable(act.getResources(), bm);
            // 背景に設定
            view.setBackgroundDrawable(ld);
        }
    }

    private static RectF setOval(float x0, float y0, float x1, float y1) {
        RectF oval = new RectF();
        oval.left = x0;
        oval.top = y0;
        oval.right  = x1;
        oval.bottom = y1;
        return oval;
    }

    public static Bitmap createBalloonBitmap(Activity act, ViewGroup menu, View view, View btn, int width, int height) {
        int wd = width;
        // A width or height of zero or less falls back to the menu's size. If that size is still
        // zero, as before the menu is laid out, no bitmap is made.
        if( width <= 0 ) wd = menu.getWidth();
        int ht = height;
        if( height <= 0 ) ht = menu.getHeight();

        if((wd <= 0) || (ht <= 0)) {
            Log.e(logName, "bad baloon size : " + wd + "x" + ht);
            return null;
        }

        int arrowX=-1, arrowY=-1;

        // The arrow tip is the button's centre in the menu's coordinates. With the button at
        // global left 100 to 200 and the menu at left 40, arrowX is 150 - 40 = 110. Without a
        // button both values stay -1, so the arrow is skipped and the 20 dp gap goes to the top.
        if(btn != null) {
            Rect brt = new Rect();
            btn.getGlobalVisibleRect(brt);
            Rect mrt = new Rect();
            menu.getGlobalVisibleRect(mrt);
            arrowX = brt.left + (brt.right - brt.left)/2 - mrt.left;
            arrowY = brt.top + (brt.bottom - brt.top)/2 - mrt.top;
        }

        // create empty bitmap
        Bitmap balloon = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(balloon);
        Paint paint = new Paint( );
        paint.setAntiAlias(true);

        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect( 0, 0, wd,ht, paint);

        int mgnX, mgnT, mgnB, arrowWd, arcR;
        mgnX = ScreenUtil.dpToPix(act, 2.5f);
        mgnT = ScreenUtil.dpToPix(act, 2.5f);
        mgnB = ScreenUtil.dpToPix(act, 20.f);
        arrowWd = ScreenUtil.dpToPix(act, 15.f);
        arcR = ScreenUtil.dpToPix(act, 10.f);

        // Compares against the balloon's height. The margins swap so that the 20 dp gap faces the
        // arrow.
        boolean topArrow = (arrowY < ht/2);
        if( topArrow ) {
            mgnT = ScreenUtil.dpToPix(act, 20.f);
            mgnB = ScreenUtil.dpToPix(act, 2.5f);
        }
        // Traces the outline counter-clockwise from the top-left corner: down the left edge, along
        // the bottom, up the right edge and back along the top. Each corner is a quarter arc of
        // radius arcR with a negative sweep.
        Path pt = new Path( );
        pt.moveTo(mgnX + arcR, mgnT);
        pt.arcTo(
                setOval(mgnX, mgnT,
                        arcR*2 + mgnX, arcR*2 + mgnT),
                270.f, -90.f, false);
        pt.moveTo(mgnX, mgnT + arcR);
        pt.lineTo(mgnX, ht-mgnB - arcR);
        pt.arcTo(
                setOval(mgnX, ht - mgnB - arcR*2,
                        arcR*2 + mgnX, ht - mgnB),
                180.f, -90.f, false);
        pt.lineTo(mgnX + arcR, ht - mgnB);
        if( topArrow == false ) {
            // The arrow is drawn only when its x lies strictly inside the side margins. Its base
            // is arrowWd wide on the bottom edge, and its tip reaches to mgnX above the bitmap's
            // bottom.
            if( mgnX < arrowX && arrowX < (wd - mgnX) ) {
                pt.lineTo(arrowX - arrowWd / 2, ht - mgnB);
                pt.lineTo(arrowX, ht - mgnX);
                pt.lineTo(arrowWd / 2 + arrowX, ht - mgnB);
            }
        }
        pt.lineTo(wd - mgnX - arcR, ht - mgnB);
        pt.arcTo(
                setOval(wd - mgnX - arcR*2, ht - mgnB - arcR*2,
                        wd - mgnX, ht - mgnB),
                90, -90.f, false);
        pt.lineTo(wd - mgnX, ht - mgnB - arcR);
        pt.lineTo(wd - mgnX, mgnT + arcR);
        pt.arcTo(
                setOval(wd - mgnX - arcR * 2, mgnT,
                        wd-mgnX, arcR * 2 + mgnT),
                0.f, -90.f, false);
        pt.lineTo(wd - mgnX - arcR, mgnT);
        if (topArrow == true) {
            if( mgnX < arrowX && arrowX < (wd - mgnX) ) {
                pt.lineTo(arrowWd / 2 + arrowX, mgnT);
                pt.lineTo(arrowX, mgnX);
                pt.lineTo(arrowX - arrowWd / 2, mgnT);
            }
        }
        pt.lineTo(mgnX + arcR, mgnT);
        // The same path is filled with alpha 0xa0 black and then stroked in white, so the outline
        // sits on top of the fill.
        paint.setColor(0xa0000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(pt, paint);

        // 枠線の色
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(pt, paint);

        return balloon;
    }
}
