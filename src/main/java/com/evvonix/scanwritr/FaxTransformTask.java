package com.evvonix.scanwritr;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.res.StringResources;
import app.scan.core.BackgroundTask;

/**
 * Same flow as FileCheckTask for faxing: collects the selected pages off the UI thread, then
 * either offers to download the files that are only in the cloud or turns the pages into a fax.
 */
class FaxTransformTask extends BackgroundTask<Void, Void, Void> {
    private final ScanWritrMain main;
    private final Context context;
    private final List missingFiles = new ArrayList();
    private final List files = new ArrayList();

    FaxTransformTask(ScanWritrMain main, Context context) {
        this.main = main;
        this.context = context;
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
            main.showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new ShareFilesTask.DownloadClickListener(context, missingFiles), true);
        } else {
            // builds the PDF and opens the fax screen with it
            ScanWritrMain.performShareAction(main, files, ScanWritrMain.ShareAction.FAX_IT);
        }
    }
}
