/*
 * Checks that the files to print are available before printing them. collectFiles, reached from
 * doInBackground, fills missingFiles and gathers the selection into files only when nothing is
 * missing. onFilesCollected, reached from onResult, hides progress and then either offers a
 * download or prints. Both lists come from the caller and are shared with
 * DownloadFilesPromptListener.
 */
package com.evvonix.scanwritr;

import android.view.View;

import java.util.List;

import app.cloud.CloudStaticLogic;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Same flow as PrepareExportTask, except that with nothing missing it ends in printFiles, which
 * checks the credits, and takes no target path.
 */
class FileCheckTask extends BackgroundTask {
    private final ScanWritrMain main;
    private final List missingFiles;
    private final List files;

    FileCheckTask(ScanWritrMain main, List missingFiles, List files) {
        this.main = main;
        this.missingFiles = missingFiles;
        this.files = files;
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

        // Skipped whenever a file is missing, so on the download branch this task leaves files
        // untouched.
        if (missingFiles.size() == 0)
            ScanWritrMain.invokeCollectSelectedFiles(main, files);

        return null;
    }

    public void onFilesCollected(Void result) {
        main.showProgress(false);
        if (missingFiles.size() > 0) {
            main.showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new DownloadFilesPromptListener(this), true);
        } else {
            main.printFiles(files);
        }
    }

    public static class DownloadFilesPromptListener implements View.OnClickListener {
        private final FileCheckTask task;

        public DownloadFilesPromptListener(FileCheckTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            // Reads the missingFiles list that collectFiles filled, so the download covers the
            // files that blocked printing.
            CloudStaticLogic.downloadFiles(task.main.context, task.missingFiles);
        }
    }
}
