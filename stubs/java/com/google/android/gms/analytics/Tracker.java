/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics for Android), which
 * cannot be had here. Each hit is handed to the GoogleAnalytics instance that keeps them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        analytics.keep(hit);
    }
}
