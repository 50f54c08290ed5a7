package com.mibevik.common;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Click throttle for the buttons' handlers: a click that comes too soon after the last accepted
 * one is ignored.
 */
public class ButtonUtil {
    /** Minimum time between two accepted clicks. */
    private static final long kClickInterval = 500;

    private static long lastClickTime = 0;
    private static boolean inClick = false;

    /**
     * True when a click may be handled. Once a click is accepted, further calls before the UI
     * thread finishes the current event also answer true, so a handler can call another handler
     * that checks again (onColor opens onColorBright in the same click).
     */
    public static boolean isClickable(Activity act) {
        if (inClick) {
            return true;
        }
        long now = SystemClock.uptimeMillis();
        if (lastClickTime != 0 && now - lastClickTime < kClickInterval) {
            return false;
        }
        lastClickTime = now;
        inClick = true;
        // runs after the current event has been dispatched
        new Handler(act.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                inClick = false;
            }
        });
        return true;
    }
}
