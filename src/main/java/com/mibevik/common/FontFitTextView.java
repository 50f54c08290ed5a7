package com.mibevik.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line label that shrinks its text until it fits the width (and a fixed height) it is given.
 * The size set through setTextSize is the largest size used.
 */
public class FontFitTextView extends TextView {
    /** Smallest text size in pixels. */
    private static final float kMinTextSize = 2.0f;

    private float maxTextSize;
    private final Paint testPaint = new Paint();

    public FontFitTextView(Context context) {
        super(context);
        setSingleLine();
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = (widthMode == MeasureSpec.UNSPECIFIED) ? 0
                : MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = (heightMode == MeasureSpec.UNSPECIFIED) ? 0
                : MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        float size = fitTextSize(getText().toString(), width, height);
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The largest size up to maxTextSize whose text fits; a bound of 0 or less is not checked. */
    private float fitTextSize(String text, int width, int height) {
        float size = maxTextSize;
        testPaint.set(getPaint());
        while (size > kMinTextSize) {
            testPaint.setTextSize(size);
            Paint.FontMetrics fm = testPaint.getFontMetrics();
            boolean fitsWidth = width <= 0 || testPaint.measureText(text) <= width;
            boolean fitsHeight = height <= 0 || fm.descent - fm.ascent <= height;
            if (fitsWidth && fitsHeight) {
                break;
            }
            size -= 1.0f;
        }
        return Math.max(size, kMinTextSize);
    }
}
