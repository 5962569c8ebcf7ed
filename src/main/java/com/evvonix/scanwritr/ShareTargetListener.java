/*
 * Exports the pages as JPEGs and sends them to the one app picked in a chooser. onClick reads the
 * package from the picked item and starts a background task. Its doInBackground makes one export
 * file and FileProvider URI per page. Its onPostExecute closes the progress dialog, then either
 * shows an error or starts an intent of the given action aimed at that package.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.MenuItem2;

/**
 * The app chosen in the JPEG share chooser. The pages are exported as JPEG files off the UI thread
 * and then sent to that app alone, with SEND for one file and SEND_MULTIPLE for more.
 */
class ShareTargetListener implements DialogInterface.OnClickListener {
    private final ScanWritrMain main;
    private final String action;
    private final List files;
    private final String name;
    private final List choices;
    private final Context context;

    ShareTargetListener(ScanWritrMain main, String action, List files, String name, List choices, Context context) {
        this.main = main;
        this.action = action;
        this.files = files;
        this.name = name;
        this.choices = choices;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // which indexes choices in the order shown; each item's tag holds the package name.
            final String packageName = (String) ((MenuItem2) choices.get(which)).tag;
            new BackgroundTask<Void, Void, ArrayList<Uri>>() {
                @Override
                public ArrayList<Uri> doInBackground(Void... params) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    try {
                        for (int i = 0; i < files.size(); i++) {
                            // Each call gets the page's index and the page count along with name,
                            // e.g. i 1 and 3 for the second of three pages.
                            String path = ScanWritrMain.invokeBuildExportPath(main, (File) files.get(i), i, files.size(), name);
                            uris.add(FileProvider.getUriForFile(context, main.getCurrentPath(), new File(path)));
                        }
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                        // One failing page drops the URIs already made, so either all pages are
                        // shared or none.
                        return null;
                    }
                    return uris;
                }

                @Override
                public void onPostExecute(ArrayList<Uri> uris) {
                    main.dismissProgressDialog();
                    // An empty selection also ends here.
                    if (uris == null || uris.size() == 0) {
                        AppUtils.showDialogByRes(main, StringResources.export_share, StringResources.error_could_not_share, true, null);
                        return;
                    }
                    Intent intent = new Intent(action);
                    intent.setType("image/jpeg");
                    intent.setPackage(packageName);
                    // Without the grant the chosen app cannot open the content URIs.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Only SEND_MULTIPLE gets the whole list; any other action sends the first URI
                    // alone.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    main.startActivity(intent);
                }
            }.execute2();
        } catch (Throwable e) {
            // Reached when which is outside choices or the tag is not a String; the click then
            // does nothing visible.
            AppUtils.logError(e);
        }
    }
}
