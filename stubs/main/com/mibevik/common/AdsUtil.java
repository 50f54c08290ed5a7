// Stand-in for the banner ads helper (com.mibevik.common.AdsUtil) and the ad service behind it,
// which are not served by a registry. While ads run, a plain "Ad" placeholder fills the banner
// area it is given; stop and destroy remove it.
package com.mibevik.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdsUtil {

    private TextView banner = null;

    public AdsUtil() {
    }

    /** The unit id names an ad account; the placeholder needs none. */
    public void startAds(Activity act, RelativeLayout adBase, String adUnitId) {
        removeBanner();
        banner = new TextView(act);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        adBase.addView(banner, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /** A still placeholder has nothing to refresh, so resume and pause leave it as it is. */
    public void resumeAds() {
    }

    public void pauseAds() {
    }

    public void stopAds() {
        removeBanner();
    }

    /** May run more than once. */
    public void destroyAds() {
        removeBanner();
    }

    private void removeBanner() {
        if (banner != null) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }
            banner = null;
        }
    }
}
