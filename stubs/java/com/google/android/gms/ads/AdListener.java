/*
 * Stand-in for the AdMob client's com.google.android.gms.ads.AdListener (Google Mobile Ads SDK),
 * which cannot be had here. Only the members the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
