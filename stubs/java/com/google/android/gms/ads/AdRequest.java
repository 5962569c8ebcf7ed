/*
 * Stand-in for the AdMob client's com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK),
 * which cannot be had here. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The ad request succeeded, but no ad was returned due to lack of ad inventory. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
