/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdProperties, which cannot be had here.
 * The app only receives it in AdListener.onAdLoaded, which this stand-in never calls.
 */
package com.amazon.device.ads;

public class AdProperties {
}
