// Stand-in for the Google Mobile Ads InterstitialAd (not served here). Ads are not rebuilt: no ad
// is ever loaded, so isLoaded() is always false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Always false; no ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
