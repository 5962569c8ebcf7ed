package com.evvonix.scanwritr;

import android.app.Activity;

/**
 * Posted by onResume. Runs the storage permission check, adds the demo document, runs an old-file
 * conversion that waited for the activity to resume, and fills the grid for its current width
 * (the first fill creates the grid adapter).
 */
class StartupTaskRunner implements Runnable {
    private final ScanWritrMain main;
    private final Activity activity;

    StartupTaskRunner(ScanWritrMain main, Activity activity) {
        this.main = main;
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // the activity may have been closed during the delay
            if (activity.isFinishing()) {
                return;
            }
            // The check runs until it has asked once or found the permission granted; when granted
            // it also adds the demo document and converts old files, so it is not repeated on
            // every resume.
            if (!main.permissionRequested) {
                ScanWritrMain.checkStoragePermission(main);
            }
            ScanWritrMain.addDemoIfNeeded(main);
            // the flag stays set after a conversion, so the legacy file decides whether one runs
            if (ScanWritrMain.isConversionPending(main)) {
                main.convertOldFilesIfNeeded();
            }
            // The columns follow the grid's width, so the fill waits until the grid has been laid
            // out; on the first resume this runs before the first layout.
            ScanWritrMain.getGridView(main).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScanWritrMain.invokeUpdateGridColumns(main);
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            });
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
}
