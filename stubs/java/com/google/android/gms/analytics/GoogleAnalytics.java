/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics for Android),
 * which cannot be had here. Nothing is sent anywhere: it keeps the hits its trackers were given
 * and the opt-out, and while opted out it keeps no hits, as the real client sends none.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();
    private volatile boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    /** A screen view for the activity that came to the front. */
    public void reportActivityStart(Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", activity.getClass().getName());
        keep(hit);
    }

    public void reportActivityStop(Activity activity) {
    }

    /** The hits kept so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    synchronized void keep(Map<String, String> hit) {
        if (!appOptOut) {
            hits.add(new HashMap<>(hit));
        }
    }
}
