/*
 * Stand-in for the AdMob client's com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK),
 * which cannot be had here. It keeps the request configuration it is given; nothing is sent.
 */
package com.google.android.gms.ads;

public final class MobileAds {
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
