package com.mibevik.common;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtil {
    /** Converts dp to whole pixels for the context's display density. */
    public static int dpToPix(Context ctx, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }
}
