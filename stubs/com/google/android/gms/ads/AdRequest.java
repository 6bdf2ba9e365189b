// Stand-in for AdRequest of Google Mobile Ads (AdMob), which is not served here. A request
// carries nothing: no ad is fetched.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
