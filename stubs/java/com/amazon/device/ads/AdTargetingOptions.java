/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdTargetingOptions, which cannot be had
 * here. The app passes the default options only.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
