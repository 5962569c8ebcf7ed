/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.Ad, which cannot be had here: the ad a
 * listener is told about.
 */
package com.amazon.device.ads;

public interface Ad {
}
