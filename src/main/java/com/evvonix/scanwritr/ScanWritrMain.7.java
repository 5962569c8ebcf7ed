package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentConvertState;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import app.document2.TwfFile;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import res.R;
import tasks.ConnectionState;
import tasks.TaskDispatcher;
import tasks.TaskEvent;

public class ScanWritrMain extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, TaskDispatcher.ChoiceListener {

    /**
     * Static fields are shared by every instance of this activity.
     */
    public static int pendingCount = 0;
    public static boolean cloudSyncing = false;

    public static ArrayList pendingFiles2 = new ArrayList();

    public static List exportFiles = new ArrayList();

    public Snackbar snackbar;

    public Context context;

    public LinearLayout contentLayout;

    public GoogleAccountCredential driveCredential;

    public LinearLayout bottomBar;

    public Button actionButton;

    // --- overview grid ---
    public AbxDraggableGridView gridView;

    public SearchView searchView;

    public String currentPath = "";

    public String currentImagePath = null;

    public DebugLog progressTracker = new DebugLog();

    public boolean loading = false;

    public String searchQuery = "";

    // --- cloud sync ---
    public Integer connectionStatus = 0;

    public int columnCount = 0;

    public int pageCount = 0;

    public boolean adsEnabled = false;

    public boolean dirty = false;

    public AlertDialog actionDialog = null;
    public AlertDialog shareDialog = null;
    public AlertDialog activeDialog = null;

    // --- alerts ---
    public Dialog errorDialog = null;

    public boolean busyFlag = false;

    public MenuItem deleteMenuItem = null;

    public PopupWindow popupWindow = null;

    // --- batch mode ---

    public boolean batchMode = false;

    public boolean dismissOnChange = false;

    public boolean historyVisible = false;

    /**
     * performListAction acts only on SAVE_TO_PHOTO_GALLERY and FAX_IT; any other value completes
     * there with "OK" and does nothing.
     */
    public static enum ShareAction {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT;
    }

    // --- actions ---

    public final void performListAction(final List selectedFiles, final ShareAction action) {
        // The grid stays disabled until onPostExecute re-enables it, on both success and failure.
        showProgress(true);
        gridView.setEnabled(false);

        (new BackgroundTask<String, Void, String>() {

            // Written on the background thread and read in onPostExecute; set only when a gallery
            // save lacks both the pro flag and enough level-2 credits, so nothing is exported.
            private boolean confirmCPE = false;

            @Override
            public String doInBackground(String... params) {
                try {
                    // This runs off the UI thread, so exportFileList and startFax are not called
                    // on it.
                    if (action == ShareAction.SAVE_TO_PHOTO_GALLERY) {
                        // without the pro flag, enough credits are needed for every selected file
                        if ((AppUtils.license.getFlags() & 2) != 0 || (AppUtils.license.getCreditCount() > 0 && AppUtils.license.getAvailableCredits(2) >= selectedFiles.size()))
                            ScanWritrMain.exportFileList(ScanWritrMain.this, selectedFiles);
                        else
                            confirmCPE = true;
                    }
                    else if (action == ShareAction.FAX_IT)
                        startFax(selectedFiles);

                } catch (Throwable t) {
                    AppUtils.reportError(getApplication(), getApplicationContext(), t);
                    // An empty string is the failure marker; onPostExecute checks it before
                    // anything else and shows the share error dialog instead of the upgrade
                    // prompt.
                    return "";
                }

                return "OK";
            }

            @Override
            public void onPostExecute(String result) {
                dismissProgress();
                showProgress(false);
                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                // Checks run in a fixed order: a failure result wins over the credit prompt, and
                // the gallery hint appears only after a successful save without the pro flag.
                if (result.equals(""))
                    ScanWritrMain.setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes(ScanWritrMain.this, R.string.share, R.string.error_could_not_share, true, null));
                else if (confirmCPE)
                    AppUtils.license.showUpgrade(1, ScanWritrMain.this);
                else if (action == ShareAction.SAVE_TO_PHOTO_GALLERY &&
                        (AppUtils.license.getFlags() & 2) == 0)
                    ScanWritrMain.showGalleryUpgradeHint(ScanWritrMain.this);
            }

        }).executeParallel(new String[0]);
    }

    // ------------------------- PERMISSION LISTENERS

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Cleared on any denial so a later action is not blocked.
        busyFlag = false;
        // A storage permission denial re-runs the storage check rather than opening settings. Only
        // other permissions that were permanently denied open the app settings screen.
        if (perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            checkExternalStoragePermission();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    public void showSnackbar(String message)
    {
        // A duration of 0 is Snackbar.LENGTH_LONG. Every snackbar helper overwrites the shared
        // snackbar field and dismissOnChange, so only the latest one is tracked.
        Snackbar snackbar = this.snackbar = Snackbar.make(findViewById(R.id.content_frame), message, 0);
        dismissOnChange = false;
        AppUtils.showStyledSnackbar(this, snackbar);
    }

    public boolean checkCredits(int count) {
        return checkCredits(count, false);
    }

    // with acceptBasicCredits, the lower credit level is enough; otherwise the upgrade prompt is shown when credits are missing
    public boolean checkCredits(int count, boolean acceptBasicCredits) {
        // With acceptBasicCredits, flag bit 2 or level-1 credits pass. Example: count 3 and
        // getAvailableCredits(1) = 3 returns true at once. If this fails, the stricter level-2
        // check below still decides.
        if (acceptBasicCredits && ((AppUtils.license.getFlags() & 2) != 0
                || AppUtils.license.getCreditCount() > 0 && AppUtils.license.getAvailableCredits(1) >= count)) {
            return true;
        }
        // Without flag bit 2, a zero credit count shows the upgrade prompt even when count is 0.
        if ((AppUtils.license.getFlags() & 2) == 0
                && (AppUtils.license.getCreditCount() <= 0 || AppUtils.license.getAvailableCredits(2) < count)) {
            AppUtils.license.showUpgrade(1, this);
            return false;
        }
        return true;
    }

    // ------------------------- PAYMENTS

    public void onExportPaymentFailed(boolean showDialog) {
        try {
            if (showDialog) {
                errorDialog = AppUtils.showDialogByRes(this, R.string.export_pay_offline_title, R.string.export_pay_offline_body,
                        false, null);
            }
            // The export is finished as failed whether or not the dialog is shown.
            finishExport(false);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void onExportPaymentSucceeded() {
        try {
            finishExport(true);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void prepareShare(ShareAction action) {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new ShareFilesTask(this, allSelFiles, downloadNeededFiles, action)).execute2(new Void[0]);
    }

    @Override
    public void onTaskFinished(TaskEvent event, Object param) {
        try {
            refreshCloudState();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    @Override
    public void onTaskResult(TaskEvent event, Object param) {
        // A null result is ignored. Any other value must be a String folder; a wrong type throws
        // ClassCastException, which is caught and logged.
        if (param == null) {
            return;
        }
        try {
            String folder = (String) param;
            // A folder prefix selects the provider to synchronize; any other folder triggers no
            // sync.
            if (folder.startsWith(".gdrive")) {
                CloudStaticLogic.synchronize(GDriveStorage.getInstance(), null, null, null);
            }
            if (folder.startsWith(".dropbox")) {
                CloudStaticLogic.synchronize(DropboxSync.getInstance(), null, null, null);
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void sendByEmail(List files) {
        sendByEmail(files, "");
    }

    public void sendByEmail(List files, String subject) {
        // Credits are checked first, and level-1 credits are enough. The email is sent only when
        // promptEmailSetup returns false.
        if (checkCredits(files.size(), true) && !promptEmailSetup(this, true, subject)) {
            sendEmail(files, "", subject);
        }
    }

    public final boolean hasGoogleAccount() {
        // True only after onAccountPicked has stored an account name in the activity preferences.
        return getPreferences(0).getString("pref_google_account_name", null) != null;
    }

    public final int insertPendingFile() {
        File file = GalleryState.getPendingFile();
        if (file != null && AppUtils.pageIndex != null) {
            // The pending file is cleared before insertion, so it is consumed once even when
            // insertFile fails.
            GalleryState.setPendingFile(null);
            int index = AppUtils.pageIndex.insertFile(file);
            // A negative index is reported as 0, the same value returned when nothing is pending,
            // so callers cannot tell these cases from an insert at position 0.
            if (index < 0) {
                return 0;
            }
            // Every visible child's tag is cleared before the data set is notified.
            for (int i = 0; i < gridView.getChildCount(); i++) {
                gridView.getChildAt(i).setTag(null);
            }
            gridView.setVisibility(View.VISIBLE);
            // Fades the grid from fully transparent to opaque over 1000 ms.
            AppUtils.fadeView(gridView, 0.0F, 1.0F, 1000, Boolean.FALSE);
            AppUtils.pageIndex.notifyDataSetChanged();
            gridView.invalidateViews();
            return index;
        }
        return 0;
    }

    public void clearFocus(View view) {
        ((RelativeLayout) findViewById(R.id.mainLinearLayout)).requestFocus();
        try {
            ((InputMethodManager) getApplicationContext().getSystemService("input_method"))
                    .hideSoftInputFromWindow(((EditText) findViewById(R.id.txtSearch)).getWindowToken(), 0);
        } catch (Exception e) {}
    }

    public final boolean isStorageReady() {
        return AppUtils.hasPlayServices(getApplicationContext());
    }

    public void refreshGalleryOnly(boolean scrollToTop) {
        refreshGallery(scrollToTop, true);
    }

    public final void exportSelection() {
        exportSelection("");
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    public void doCancelSelectFile(View view) {
        try {
            // The cancel result and the cleared selection are set before finish, so the caller
            // sees no selection.
            setResult(RESULT_CANCELED);
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter != null)
                adapter.clearSelection();
            finish();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void doConfirmSelectFile(View view) {
        try {
            exportPdf();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void doDelete(View view) {
        confirmDelete(view, false);
    }

    public void doDuplicate(final View view) {
        try {
            List checkedFiles = ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles(true);

            List downloadNeededFiles = new ArrayList();
            for (Object obj : checkedFiles) {
                File f = (File) obj;

                // Cloud files that still need downloading block duplication; the snackbar offers
                // to download them, and the method returns without a dialog.
                if (CloudStaticLogic.isDownloadable(f))
                    downloadNeededFiles.add(f);
            }

            if (downloadNeededFiles.size() > 0) {
                showSnackbarWithActionPersistent(R.string.download_files_first, R.string.download, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloudStaticLogic.downloadFiles(context, downloadNeededFiles);
                    }
                }, true);

                return;
            }

            // Disabled here and re-enabled by the dialog's dismiss listener or the catch block.
            if (view != null)
                view.setEnabled(false);

            AppUtils.trackEvent("gallery", "copy", null, null);

            final Resources resources = getResources();

            if (checkedFiles.size() < 1)
                return;

            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle(resources.getString(R.string.duplicate));
            String msg;
            try {
                File firstFile = (File) checkedFiles.get(0);
                // Documents are labelled by base name, other files by their full name.
                Object firstLabel = AppUtils.isDocument(firstFile) ? AppUtils.getBaseName(firstFile) : firstFile.getName();

                if (batchMode)
                    msg = getString(checkedFiles.size() == 1 ? R.string.duplicate_page : R.string.duplicate_pages);
                else
                    msg = String.format(resources.getString(checkedFiles.size() == 1 ? R.string.confirm_duplicate_1_file : R.string.confirm_duplicate_more_files), checkedFiles.size() != 1 ? (Integer) checkedFiles.size() : firstLabel);
            } catch (Throwable t) {
                // A formatting failure falls back to a generic message instead of aborting the
                // duplicate.
                msg = resources.getString(R.string.confirm_duplicate_one_or_more_files);
                AppUtils.logError(t);
            }
            confirmDialog.setMessage(msg);
            final List selectedFiles2 = checkedFiles;
            final ScanWritrMain main = ScanWritrMain.this;
            confirmDialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    duplicatePages(selectedFiles2, (Activity) main);
                }
            });

            confirmDialog.setNegativeButton(resources.getString(R.string.no), null);

            // activeDialog always holds the most recently shown dialog.
            activeDialog = confirmDialog.show();
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (view != null)
                        view.setEnabled(true);
                }
            });

        } catch (Exception e) {
            AppUtils.reportError(this.getApplication(), this.getApplicationContext(), e);
            errorDialog = AppUtils.showDialogByRes(this, R.string.duplicate, R.string.error_could_not_duplicate, true, null);
            if (view != null)
                view.setEnabled(true);
        }
    }

    public void doProcessAgain(View view) {
        try {
            List checkedFiles = ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles(false);

            if (checkedFiles.size() < 1)
                return;

            final File file = (File) checkedFiles.get(0);

            TwfFile tFile = new TwfFile(file.getAbsolutePath());
            tFile.readHeaderAndThumbnail();
            // A file with at most one element is reprocessed directly. Files with more elements
            // ask for confirmation first.
            if (tFile.getElementCount() <= 1)
                reprocessFile(file);
            else {
                activeDialog = AppUtils.showDialogRes(this, R.string.crop_and_enhance, R.string.prompt_crop_enhance_again, false,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ScanWritrMain.setCurrentFile2(ScanWritrMain.this, file);
                                } catch (Throwable t) {
                                    AppUtils.logError(t);
                                }
                            }

                        }, null);
            }

        }
        catch (Throwable t) {
            AppUtils.logError(t);
            errorDialog = AppUtils.showDialogByRes(this, R.string.crop_and_enhance, R.string.error_could_not_reprocess, true, null);
        }
    }

    public void doSearchCopy(View view) {
        copySelectedPages(false);
        // The search is cleared only after the copy has been started.
        clearSearch(true);
    }

    public void doSearchExport(View view) {
        // The static exportFiles holds the selection for the share dialog.
        exportFiles = AppUtils.pageIndex.getSelectedFiles();
        showShareDialog();
        bottomBar.setVisibility(View.GONE);
    }

    public void doShare(View view) {
        try {
            if (view != null)
                view.setEnabled(false);

            if (((FileGridAdapter) gridView.getAdapter()).getSelectedFiles().isEmpty())
            {
                shareInstructions(view);
                return;
            }

            final ArrayList allSelFiles2 = new ArrayList();
            // Any file collected here blocks the share dialog and is offered for download instead.
            collectPdfFiles(allSelFiles2);

            if (allSelFiles2.size() > 0)
                showSnackbarWithActionPersistent(R.string.download_files_first, R.string.download, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CloudStaticLogic.downloadFiles(context, allSelFiles2);
                    }
            }, true);
            else
                showShareDialog();
        } catch (Throwable t) {
            AppUtils.reportError(getApplication(), getApplicationContext(), t);
            errorDialog = AppUtils.showDialogByRes(this, R.string.share, R.string.error_could_not_share, true, null);
            if (view != null)
                view.setEnabled(true);
        }
    }

    public Snackbar showSnackbarWithAction(int messageRes, int actionRes, View.OnClickListener l)
    {
        return showSnackbarAction(getString(messageRes), getString(actionRes), l, false);
    }

    public Snackbar showSnackbarWithActionPersistent(int messageRes, int actionRes, View.OnClickListener l, boolean dismissOnChange)
    {
        return showSnackbarAction(getString(messageRes), getString(actionRes), l, dismissOnChange);
    }

    public Snackbar showSnackbarWithActionDefault(String message, String actionLabel, View.OnClickListener l)
    {
        return showSnackbarAction(message, actionLabel, l, false);
    }

    public Snackbar showSnackbarAction(String message, String actionLabel, View.OnClickListener l, boolean dismissOnChange)
    {
        // LENGTH_INDEFINITE keeps the bar until its action is used or it is dismissed.
        snackbar = Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, l);
        this.dismissOnChange = dismissOnChange;
        AppUtils.showStyledSnackbar(this, snackbar);
        return snackbar;
    }

    // ------------------------- COPY SELECTED

    public boolean containsSelectedFiles(List files) {
        // A directory matches when any pending path starts with its absolute path. A plain file
        // must be equal to a pending file. An empty list returns false.
        for (Object pageObj : files) {
            File f = (File) pageObj;
            boolean found = false;

            if (f.isDirectory()) {
                for (Object selObj : pendingFiles2) {
                    File selF = (File) selObj;
                    if (selF.getAbsolutePath().startsWith(f.getAbsolutePath())) {
                        found = true;
                        break;
                    }
                }
            }
            else
            {
                for (Object selObj : pendingFiles2) {
                    File selF = (File) selObj;
                    if (selF.equals(f)) {
                        found = true;
                        break;
                    }
                }
            }

            if (found)
                return true;
        }

        return false;
    }

    public void refreshGallery(boolean scrollToTop, boolean reload) {
        try {
            Log.d("ScanWritrMain", "refreshGallery: " + scrollToTop + " " + reload);
            FileGridAdapter adapter = AppUtils.pageIndex;
            // With no adapter, nothing is refreshed and the scroll request is dropped.
            if (adapter == null) {
                return;
            }
            // The adapter is filled before notifyDataSetChanged, so refreshActionState and
            // updateTitle read the new content.
            adapter.fill(getApplicationContext(), gridView, searchQuery, reload);
            AppUtils.pageIndex.notifyDataSetChanged();
            refreshActionState();
            updateTitle();
            if (scrollToTop) {
                // After 100 ms, a zero-distance scroll cuts off the smooth scroll, and position 0
                // is selected directly so the grid ends at the first item.
                gridView.smoothScrollToPosition(0);
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScanWritrMain.getGridView(ScanWritrMain.this).smoothScrollBy(0, 0);
                        ScanWritrMain.getGridView(ScanWritrMain.this).setSelection(0);
                    }
                }, 100L);
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void exportSelection(String subject) {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new ExportFilesTask(this, allSelFiles, downloadNeededFiles, subject)).execute2(new Void[0]);
    }

    public final void showCreatedFileSnackbar(final File file) {
        (snackbar = Snackbar.make(findViewById(R.id.content_frame),
                getString(R.string.created_file).replace("#file#", AppUtils.getBaseName(file)), 0))
                .setAction(R.string.open, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile(file.getAbsolutePath());
            }
        });
        dismissOnChange = false;
        AppUtils.showStyledSnackbar(this, snackbar);
    }

    public boolean isMultiPageMode() { return batchMode; }

    //----------------------------------------------------------------------------------------- SYNC GUI STATUS

    public final void updateCloudStatus(boolean rerun) {
        String currentFolder = AppUtils.getCurrentFolder();
        boolean batchSource = checkBatchSource();

        // A batch source takes precedence over the folder prefix: no cloud provider and no search.
        // For a cloud folder, search is enabled only while the connection status is 1.
        if (batchSource)
        {
            CloudStaticLogic.setProvider(null);
            setSearchActive(false);
        }
        else if (currentFolder.startsWith(".dropbox")) {
            connectToDropbox();
            DropboxSync.getInstance().setEnabled(true);
            CloudStaticLogic.setProvider(DropboxSync.getInstance());
            setSearchActive(ConnectionState.instance.getStatus() == 1);
        }
        else if (currentFolder.startsWith(".gdrive")) {
            connectGDrive(rerun);
            GDriveStorage.getInstance().setEnabled(true);
            CloudStaticLogic.setProvider(GDriveStorage.getInstance());
            setSearchActive(ConnectionState.instance.getStatus() == 1);
        }
        else {
            CloudStaticLogic.setProvider(null);
            setSearchActive(false);
        }

        // The menu is rebuilt in every branch, because the provider and search state may have
        // changed.
        invalidateMenu();
    }

    public void printFiles(List files) {
        // Printing uses the strict check, so level-1 credits alone are not enough, unlike email.
        if (checkCredits(files.size())) {
            startPrint(files);
        }
    }

    public void showShortSnackbar(int messageRes) {
        showShortSnackbar(getString(messageRes));
    }

    public final void onGDriveAuthResult(ActivityResult result) {
        try {
            Intent intent = result.getData();
            // Results rejected by handleActivityResult for code 24 are dropped, and tokens are
            // read only on RESULT_OK.
            if (!handleActivityResult(24, result.getResultCode(), intent)) {
                return;
            }
            if (result.getResultCode() == RESULT_OK) {
                String accessToken = intent.getStringExtra("AccessToken");
                String refreshToken = intent.getStringExtra("RefreshToken");
                String userEmail = intent.getStringExtra("UserEmail");
                // Tokens and the email are stored before connecting.
                storeGDriveTokens(accessToken, refreshToken, userEmail);
                connectGDriveRest(accessToken, refreshToken, userEmail);
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void printPdf() {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new FileCheckTask(this, allSelFiles, downloadNeededFiles)).execute2(new Void[0]);
    }

    public void showShortSnackbar(String message) {
        Snackbar snackbar = this.snackbar = Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_SHORT);
        dismissOnChange = false;
        AppUtils.showStyledSnackbar(this, snackbar);
    }

    public final void onAccountPicked(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent)) {
                return;
            }
            // A missing intent, missing extras or missing account name leaves the stored account
            // unchanged.
            if (result.getResultCode() == RESULT_OK && intent != null && intent.getExtras() != null) {
                String accountName = intent.getStringExtra("authAccount");
                if (accountName != null) {
                    SharedPreferences.Editor editor = getPreferences(0).edit();
                    editor.putString("pref_google_account_name", accountName);
                    // apply writes asynchronously; the credential is updated right away from the
                    // local value.
                    editor.apply();
                    driveCredential.setSelectedAccountName(accountName);
                    connectGDriveAccount(true);
                }
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void saveGalleryState() {
        try {
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter == null) {
                return;
            }
            // Saves the adapter's position and folder state; with no adapter nothing is saved.
            GalleryState.save(adapter.getPositionState(), AppUtils.pageIndex.getFolderState());
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public final void faxOnlineApp()
    {
        showProgress(true);
        (new FaxTransformTask(this, this)).execute2(new Void[0]);
    }

    public void convertDocument(String fileName, String fileType) {
        Intent intent = new Intent(this, DocumentConvertActivity.class);
        intent.putExtra("URL", "");
        intent.putExtra("FILENAME", fileName);
        intent.putExtra("FILETYPE", fileType);
        // The shared conversion state is reset before launch, so the new activity does not see a
        // previous conversion.
        DocumentConvertState.reset();
        // Request code 8 identifies this launch when its result returns.
        launchActivity(intent, 8);
    }
}
