// Stand-in for the full-screen ads helper (com.mibevik.common.AdsInterstitial) and the ad service
// behind it, which are not served by a registry. show() puts a plain "Ad" placeholder over the
// screen once ready() has loaded one; a tap closes it.
package com.mibevik.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdsInterstitial {

    private final Activity act;
    private boolean loaded = false;
    private Dialog shown = null;

    public AdsInterstitial(Activity act) {
        this.act = act;
    }

    public void ready() {
        loaded = true;
    }

    /** Shows the loaded placeholder; each load is shown once. */
    public void show() {
        if (!loaded || isBusy()) {
            return;
        }
        loaded = false;
        TextView ad = new TextView(act);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        final Dialog dialog = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(ad);
        dialog.show();
        shown = dialog;
    }

    /** True while the placeholder is up. */
    public boolean isBusy() {
        return shown != null && shown.isShowing();
    }
}
