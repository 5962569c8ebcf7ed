/*
 * Stand-in for the AdMob client's com.google.android.gms.ads.AdSize (Google Mobile Ads SDK), which
 * cannot be had here. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
