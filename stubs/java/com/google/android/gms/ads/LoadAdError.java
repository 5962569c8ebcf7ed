/*
 * Stand-in for the AdMob client's com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK),
 * which cannot be had here. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
