/*
 * Sends a PDF of the selected pages to the app picked in a share chooser. onClick starts a
 * background task that yields the PDF path, either prebuilt or made by main.computeName.
 * onPostExecute then shows an error or starts a copy of the base intent aimed at that app.
 * Progress is shown before the task starts and hidden when it ends, whatever the result.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.MenuItem2;

/**
 * The app chosen in the PDF share chooser. Without a prebuilt PDF (pdfName empty) the pages are
 * turned into a PDF named origPdfName off the UI thread, watermarked when toResize is set. The PDF
 * then goes to the chosen app with the base intent: as the viewed data for ACTION_VIEW, as an
 * attachment otherwise.
 */
class ShareTargetClickListener implements DialogInterface.OnClickListener {
    private final ScanWritrMain main;
    private final String pdfName;
    private final List pathList;
    private final boolean toResize;
    private final String origPdfName;
    private final Context context;
    private final String title;
    private final Intent baseIntent;
    private final List shareItems;

    ShareTargetClickListener(ScanWritrMain main, String pdfName, List pathList, boolean toResize, String origPdfName,
            Context context, String title, Intent baseIntent, List shareItems) {
        this.main = main;
        this.pdfName = pdfName;
        this.pathList = pathList;
        this.toResize = toResize;
        this.origPdfName = origPdfName;
        this.context = context;
        this.title = title;
        this.baseIntent = baseIntent;
        this.shareItems = shareItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // which is the row index in the chooser, so shareItems must be in the order the rows
            // are shown; each item's tag holds the package name.
            final String packageName = (String) ((MenuItem2) shareItems.get(which)).tag;
            main.showProgress(true);
            new BackgroundTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... params) {
                    try {
                        // A non-empty pdfName is reused as is; the pages are rendered only when it
                        // is empty.
                        if (pdfName.length() > 0)
                            return pdfName;
                        return main.computeName(pathList, toResize, origPdfName);
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                        // null makes onPostExecute show the error dialog instead of starting an
                        // app.
                        return null;
                    }
                }

                @Override
                public void onPostExecute(String pdfPath) {
                    main.showProgress(false);
                    try {
                        // A failed build and a path with no file behind it end the same way.
                        if (pdfPath == null || !new File(pdfPath).exists()) {
                            AppUtils.showDialogFromStringRes(main, title, StringResources.error_could_not_share, false, null);
                            return;
                        }
                        // main.getCurrentPath() serves as the FileProvider authority; a file
                        // outside that provider's configured paths makes this throw, and the catch
                        // below only logs it.
                        Uri uri = FileProvider.getUriForFile(context, main.getCurrentPath(), new File(pdfPath));
                        Intent intent = new Intent(baseIntent);
                        intent.setPackage(packageName);
                        // Without the grant the chosen app cannot open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // A VIEW intent carries the PDF as its data; any other action gets it as
                        // the EXTRA_STREAM attachment, with a subject.
                        if (Intent.ACTION_VIEW.equals(baseIntent.getAction())) {
                            intent.setDataAndType(uri, "application/pdf");
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getBaseName(new File(origPdfName)));
                            // The default recipient becomes the one-element address array that
                            // EXTRA_EMAIL holds.
                            if (baseIntent.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {baseIntent.getStringExtra("MAIL_DEFAULT_RECIPIENT")});
                            }
                        }
                        main.startActivity(intent);
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            }.execute2();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
}
