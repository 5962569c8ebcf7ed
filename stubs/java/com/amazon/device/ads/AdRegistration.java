/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdRegistration, which cannot be had here.
 * It keeps the settings it is given; nothing is registered anywhere.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    private static boolean loggingEnabled;
    private static boolean testingEnabled;
    private static String appKey;

    private AdRegistration() {
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static void enableTesting(boolean enable) {
        testingEnabled = enable;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
