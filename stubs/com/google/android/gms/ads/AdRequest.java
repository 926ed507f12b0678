// Stand-in for the Google Mobile Ads AdRequest (not served here). Ads are not rebuilt: a request
// carries nothing and no ad is ever loaded with it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
