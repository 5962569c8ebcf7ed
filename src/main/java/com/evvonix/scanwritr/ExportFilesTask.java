package com.evvonix.scanwritr;

import java.util.List;

import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Same flow as FileCheckTask: collects the selection off the UI thread, then either offers to
 * download the files that are only in the cloud or sends the pages by email with the subject.
 */
class ExportFilesTask extends BackgroundTask<Void, Void, Void> {
    private final ScanWritrMain main;
    private final List missingFiles;
    private final List files;
    private final String subject;

    ExportFilesTask(ScanWritrMain main, List missingFiles, List files, String subject) {
        this.main = main;
        this.missingFiles = missingFiles;
        this.files = files;
        this.subject = subject;
    }

    @Override
    public Void doInBackground(Void... params) {
        ScanWritrMain.invokeCollectPdfFiles(main, missingFiles);

        // the pages are collected only when nothing is missing
        if (missingFiles.size() == 0)
            ScanWritrMain.invokeCollectSelectedFiles(main, files);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        main.showProgress(false);
        if (missingFiles.size() > 0) {
            // The click only starts the download; the email is not retried here.
            main.showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new ShareFilesTask.DownloadClickListener(main.context, missingFiles), true);
        } else {
            main.sendByEmail(files, subject);
        }
    }
}
