// Stand-in for the Google Mobile Ads AdListener (not served here). The stand-in ads never load or
// close, so these callbacks are never called; subclasses override what they need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
