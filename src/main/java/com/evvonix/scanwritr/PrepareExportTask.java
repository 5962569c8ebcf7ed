/*
 * Prepares an export to targetPath. collectFiles, reached from doInBackground, fills missingFiles
 * and gathers the selection into files only when nothing is missing. onFilesCollected, reached
 * from onResult, hides progress and then either shows a persistent download prompt or calls
 * main.exportFilesTo with files and targetPath. The two lists come from the caller and are shared
 * with DownloadFilesClickListener.
 */
package com.evvonix.scanwritr;

import android.view.View;

import java.util.List;

import app.cloud.CloudStaticLogic;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

class PrepareExportTask extends BackgroundTask {
    private final ScanWritrMain main;
    private final List missingFiles;
    private final List files;
    private final String targetPath;

    PrepareExportTask(ScanWritrMain main, List missingFiles, List files, String targetPath) {
        this.main = main;
        this.missingFiles = missingFiles;
        this.files = files;
        this.targetPath = targetPath;
    }

    @Override
    public Object doInBackground(Object[] objects) {
        return collectFiles((Void[]) objects);
    }

    @Override
    public void onResult(Object o) {
        onFilesCollected((Void) o);
    }

    public Void collectFiles(Void... params) {
        ScanWritrMain.invokeCollectPdfFiles(main, missingFiles);

        // Skipped when any file is missing, so no export list is built for a run that ends in the
        // download prompt.
        if (missingFiles.size() == 0)
            ScanWritrMain.invokeCollectSelectedFiles(main, files);

        return null;
    }

    public void onFilesCollected(Void result) {
        main.showProgress(false);
        if (missingFiles.size() > 0) {
            main.showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new DownloadFilesClickListener(this), true);
        } else {
            main.exportFilesTo(files, targetPath);
        }
    }

    public static class DownloadFilesClickListener implements View.OnClickListener {
        private final PrepareExportTask task;

        public DownloadFilesClickListener(PrepareExportTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            // Downloads the list that collectFiles reported as missing; the export is not
            // restarted from here.
            CloudStaticLogic.downloadFiles(task.main.context, task.missingFiles);
        }
    }
}
