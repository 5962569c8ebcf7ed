package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.List;

import app.res.IdRes;

/**
 * The "yes" button of the delete confirmation. When the dialog shows the "also delete the cloud
 * copy" box, its state decides whether cloud copies go too. Without the box, cloud copies go only
 * when the selection holds nothing but cloud items (cloudOnly).
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
    private final ScanWritrMain main;
    private final boolean cloudOnly;
    private final List pathList;
    private final Context context;

    DeleteClickListener(ScanWritrMain main, boolean cloudOnly, List pathList, Context context) {
        this.main = main;
        this.cloudOnly = cloudOnly;
        this.pathList = pathList;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            boolean removeFromCloud = cloudOnly;
            CheckBox check = ((Dialog) dialog).findViewById(IdRes.alert_dialog_checkbox_component);
            if (check != null) {
                removeFromCloud = check.isChecked();
            }
            ScanWritrMain.deleteList(main, pathList, removeFromCloud);
            // the listing is read again, which also clears the selection
            main.refreshGalleryOnly(false);
        } catch (Throwable e) {
            AppUtils.reportThrowable(context, e);
        }
    }
}
