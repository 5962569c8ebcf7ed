package com.evvonix.scanwritr;

import android.content.Context;

import java.util.ArrayList;

/**
 * The share flow of ShareFilesTask for faxing: builds the PDF of the selected pages and opens the
 * fax screen with it.
 */
class FaxTransformTask extends ShareFilesTask {
    FaxTransformTask(ScanWritrMain main, Context context) {
        super(main, context, new ArrayList(), new ArrayList(), ScanWritrMain.ShareAction.FAX_IT);
    }
}
