/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.InterstitialAd, which cannot be had here.
 * It never loads an ad: every loadAd reports "no fill" through the listener that was set, on the
 * main thread, and showAd has nothing to show.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private AdListener listener;
    private boolean loading;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        if (loading) {
            return false;
        }
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            AdListener l = listener;
            if (l != null) {
                l.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No ad available."));
            }
        });
        return true;
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean showAd() {
        return false;
    }
}
