package com.evvonix.scanwritr;

/**
 * The state a scan carries from the camera to the crop screen.
 */
public abstract class ScanSession {

    /**
     * Clears the paper corners that the last scan detected, so a new scan starts without them.
     */
    public static void reset() {
        AppController.resetPointValues();
    }
}
