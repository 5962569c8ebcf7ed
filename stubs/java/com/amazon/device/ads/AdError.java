/*
 * Stand-in for Amazon Mobile Ads' com.amazon.device.ads.AdError (with its ErrorCode), which cannot
 * be had here. Only the members the app calls.
 */
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NO_FILL
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
