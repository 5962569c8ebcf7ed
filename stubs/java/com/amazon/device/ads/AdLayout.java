/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdLayout (the banner view), which cannot
 * be had here. It never loads an ad: every loadAd reports "no fill" through the listener that was
 * set, on the main thread, so the app's fallbacks run.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private AdListener listener;
    private boolean loading;
    private boolean destroyed;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    /** No ad is ever shown. */
    public boolean isShowing() {
        return false;
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (destroyed || loading) {
            return false;
        }
        loading = true;
        mainHandler.post(() -> {
            loading = false;
            AdListener l = listener;
            if (!destroyed && l != null) {
                l.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No ad available."));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
