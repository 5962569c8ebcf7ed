package com.evvonix.scanwritr;

import android.content.Context;
import android.view.View;

import java.util.List;

import app.cloud.CloudStaticLogic;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Same flow as FileCheckTask: collects the selection off the UI thread, then either offers to
 * download the files that are only in the cloud or runs the share action on the pages.
 */
class ShareFilesTask extends BackgroundTask<Void, Void, Void> {
    protected final ScanWritrMain main;
    private final Context context;
    private final List missingFiles;
    protected final List files;
    private final ScanWritrMain.ShareAction action;

    ShareFilesTask(ScanWritrMain main, List missingFiles, List files, ScanWritrMain.ShareAction action) {
        this(main, main.context, missingFiles, files, action);
    }

    ShareFilesTask(ScanWritrMain main, Context context, List missingFiles, List files, ScanWritrMain.ShareAction action) {
        this.main = main;
        this.context = context;
        this.missingFiles = missingFiles;
        this.files = files;
        this.action = action;
    }

    @Override
    public Void doInBackground(Void... params) {
        // the selected files that still have to be downloaded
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
            // The click only starts the download; the share is not retried here.
            main.showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new DownloadClickListener(context, missingFiles), true);
        } else {
            deliver();
        }
    }

    /** What is done with the collected pages: the share action. */
    protected void deliver() {
        deliver(action);
    }

    /** The shares to another app go as one PDF or as JPEGs; SHARE_ASK asks which first. */
    private void deliver(ScanWritrMain.ShareAction action) {
        if (action == ScanWritrMain.ShareAction.SHARE_ASK)
            ScanWritrMain.showConfirmDialog(main, (dialog, which) -> deliver(which == 0 ? ScanWritrMain.ShareAction.SHARE_PDF : ScanWritrMain.ShareAction.SHARE_JPEG));
        else if (action == ScanWritrMain.ShareAction.SHARE_PDF)
            main.exportPdf(files, false, "");
        else if (action == ScanWritrMain.ShareAction.SHARE_JPEG)
            ScanWritrMain.shareImagesOf(main, files);
        else
            ScanWritrMain.performShareAction(main, files, action);
    }

    public static class DownloadClickListener implements View.OnClickListener {
        private final Context context;
        private final List missingFiles;

        public DownloadClickListener(Context context, List missingFiles) {
            this.context = context;
            this.missingFiles = missingFiles;
        }

        @Override
        public void onClick(View view) {
            CloudStaticLogic.downloadFiles(context, missingFiles);
        }
    }
}
