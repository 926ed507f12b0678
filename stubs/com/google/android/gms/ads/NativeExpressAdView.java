// Stand-in for the Google Mobile Ads NativeExpressAdView (not served here). Ads are not rebuilt:
// like the stand-in AdView, a plain empty view that layouts can inflate; it never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
