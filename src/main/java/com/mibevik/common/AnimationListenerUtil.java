package com.mibevik.common;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener whose methods do nothing, so a caller overrides only the ones it
 * needs.
 */
public class AnimationListenerUtil implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
