package com.evvonix.scanwritr;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import app.document2.DocumentException;
import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import common.AppChoice;
import app.scan.core.BackgroundTask;
import common.SelectionState;
import app.document.SwrdArchive;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import language.LanguageCallback;
import language.LanguageDownloader;
import app.res.StringResources;

public class ScanWritrMain extends AppCompatActivity
        implements g8.b_2.a_2, k5.d_2.c_2 {
    /**
     * The document the clipboard pages came from; clearClipboard deletes its work directory unless
     * it is the open document.
     */
    public static File clipboardSourceFile;
    public static boolean busy;
    public static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.file"};
    public static int viewMode = 0;
    public static String cloudAccount = "";
    public static String gdriveFolderName = ".gdrive";
    public static boolean dropboxEnabled = false;
    public static String dropboxFolderName = ".dropbox";
    public static boolean cloudSyncing = false;
    /**
     * The clipboard list that pasteClipboard and clearClipboard work on; it is static, so it
     * outlives a single activity instance.
     */
    public static ArrayList pendingFiles2 = new ArrayList<>();
    public static List exportFiles = new ArrayList<>();
    public static ArrayList pendingFiles = new ArrayList<>();
    public static ArrayList clipboardFiles = new ArrayList<>();
    public static boolean clipboardCut = false;
    public static boolean clipboardFromDocument = false;
    public androidx.activity.result.b_2 settingsLauncher;
    //application context
    public Context context;
    public androidx.activity.result.b_2 accountLauncher;
    public LinearLayout contentLayout;
    public GoogleAccountCredential driveCredential;
    public LinearLayout actionsLayout;
    public androidx.activity.result.b_2 cameraLauncher;
    public androidx.activity.result.b_2 importLauncher;
    public Button actionButton;
    public androidx.activity.result.b_2 folderLauncher;
    public AbxDraggableGridView gridView;
    public androidx.activity.result.b_2 cropLauncher;
    public androidx.activity.result.b_2 editLauncher;
    public androidx.activity.result.b_2 signInLauncher;
    public androidx.activity.result.b_2 permissionLauncher;
    public androidx.activity.result.b_2 exportLauncher;
    public ProgressBar progressBar;
    public androidx.activity.result.b_2 activityResultLauncher;
    public int selectedCount;
    public androidx.appcompat.app.b_2 drawerToggle;
    public DrawerLayout drawerLayout;
    public androidx.appcompat.app.a_2 actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public FloatingActionButton fab;
    public String currentPath = "";
    public String currentImagePath = null;
    public SelectionState selection = new SelectionState();
    public boolean editMode = false;
    public String searchQuery = "";
    public boolean refreshPending = false;
    public boolean reloadPending = false;
    public AlertDialog shareDialog = null;
    public AlertDialog confirmDialog = null;
    public AlertDialog nameDialog = null;
    public Dialog messageDialog = null;
    public Dialog listDialog = null;
    public Dialog infoDialog = null;
    public ProgressDialog progressDialog = null;
    public boolean progressBlocking = false;
    public boolean accountRequested = false;
    /**
     * The orientation that unlockOrientation restores once no lock is held.
     */
    public final int initialOrientation = getRequestedOrientation();
    /**
     * Lock ids currently held; the screen stays fixed while this list is non-empty.
     */
    public ArrayList lockedOrientations = new ArrayList<>();
    public BroadcastReceiver receiver = null;
    public MenuItem pasteMenuItem = null;
    public MenuItem cloudMenuItem = null;
    public MenuItem sortMenuItem = null;
    public boolean menuCreated = false;
    public MenuItem upgradeMenuItem = null;
    public PopupWindow cloudPopupWindow = null;
    public MenuItem deleteLocalMenuItem = null;
    public boolean adsEnabled = false;
    public LinearLayout bottomSheetLayout = null;
    public TextView statusText = null;
    public Toolbar toolbar = null;
    public boolean folderSelected = false;
    public File openedDocument = null;
    public boolean loading = false;
    public boolean refreshing = false;
    public boolean resumedOnce = false;
    public boolean syncRequested = false;

    public static String getSearchQuery(ScanWritrMain main) {
        return main.searchQuery;
    }

    public static String invokeBuildExportPath(ScanWritrMain main, File file, int index, int count, String name) {
        return main.buildExportPath(file, index, count, name);
    }

    public static void invokeShareFiles(ScanWritrMain main) {
        main.shareFiles();
    }

    /**
     * Takes an Integer so remove() removes by value; an int argument would remove by index
     * instead.
     */
    private void unlockOrientation(Integer lockId) {
        lockedOrientations.remove(lockId);
        // The orientation is restored only when the last lock is released, so overlapping holders
        // do not unlock each other.
        if (lockedOrientations.size() < 1) {
            setRequestedOrientation(initialOrientation);
        }
    }

    public static AbxDraggableGridView getGridView(ScanWritrMain main) {
        return main.gridView;
    }

    public static String invokeExportPageNoPrompt(ScanWritrMain main, File file, String name) {
        return main.exportPageNoPrompt(file, name);
    }

    public static String[] getDriveScopes() {
        return driveScopes;
    }

    public static boolean isProgressBlocking(ScanWritrMain main) {
        return main.progressBlocking;
    }

    public static File[] invokeCollectPendingFiles(ScanWritrMain main) {
        return main.collectPendingFiles();
    }

    public static String getDropboxFolderName() {
        return dropboxFolderName;
    }

    public static MenuItem getCloudMenuItem(ScanWritrMain main) {
        return main.cloudMenuItem;
    }

    public static void invokeRefreshList(ScanWritrMain main) {
        main.refreshList();
    }

    public static String getGdriveFolderName() {
        return gdriveFolderName;
    }

    public static boolean isResumedOnce(ScanWritrMain main) {
        return main.resumedOnce;
    }

    public static void invokeHideUpgradeItem(ScanWritrMain main) {
        main.hideUpgradeItem();
    }

    public static String getCloudAccount() {
        return cloudAccount;
    }

    public static PopupWindow getCloudPopupWindow(ScanWritrMain main) {
        return main.cloudPopupWindow;
    }

    public static void invokeSetSearchIconified(ScanWritrMain main, boolean show) {
        main.setSearchIconified(show);
    }

    public static ArrayList getPendingFiles() {
        return pendingFiles;
    }

    public static boolean isRefreshing(ScanWritrMain main) {
        return main.refreshing;
    }

    public static void invokeUpdateGridColumns(ScanWritrMain main) {
        main.updateGridColumns();
    }

    public static ArrayList getClipboardFiles() {
        return clipboardFiles;
    }

    public static SearchView getSearchView(ScanWritrMain main) {
        return main.searchView;
    }

    public static boolean invokeIsStorageReady(ScanWritrMain main) {
        return main.isStorageReady();
    }

    public static boolean isLoading(ScanWritrMain main) {
        return main.loading;
    }

    public static boolean invokeExportWithTemplate(ScanWritrMain main, Context context, boolean isCamera, String docname) {
        return main.exportWithTemplate(context, isCamera, docname);
    }

    public static File getOpenedDocument(ScanWritrMain main) {
        return main.openedDocument;
    }

    public static void invokeStartCloudSync(ScanWritrMain main) {
        main.startCloudSync();
    }

    public static boolean isFolderSelected(ScanWritrMain main) {
        return main.folderSelected;
    }

    public static void invokeCollectPdfFiles(ScanWritrMain main, List list) {
        main.collectPdfFiles(list);
    }

    /**
     * Accepts a result and does nothing with it.
     */
    public static void ignoreResult(ActivityResult result) {}

    public static Toolbar getToolbar(ScanWritrMain main) {
        return main.toolbar;
    }

    public static void invokeCollectSelectedFiles(ScanWritrMain main, List list) {
        main.collectSelectedFiles(list);
    }

    public static MenuItem getPasteMenuItem(ScanWritrMain main) {
        return main.pasteMenuItem;
    }

    public static void invokeReprocessFile(ScanWritrMain main, File file) {
        main.reprocessFile(file);
    }

    @g8.a_2(21)
    private void startCamera() {
        // The request code 21 matches the annotation value on this method.
        if (g8.b_2.a(this, Manifest.permission.CAMERA)) {
            Intent cameraIntent = new Intent(this, DocumentSnapActivity.class);
            // The scan session is reset before the camera opens.
            ScanSession.reset();

            cameraIntent.putExtra("ALLOW_MULTISCAN", true);
            cameraIntent.putExtra("ALLOW_ED", true);
            // Request code 1 identifies the camera result.
            launchForResult(cameraIntent, 1);
        } else {
            g8.b_2.f(this
                    , getString(StringResources.request_camera_permission)
                    , 21, Manifest.permission.CAMERA);
        }
    }

    public static void setMessageDialog(ScanWritrMain main, Dialog dialog) {
        main.messageDialog = dialog;
    }

    public static void invokeUpdateCloudStatus(ScanWritrMain main, boolean on) {
        main.updateCloudStatus(on);
    }

    public static void setProgressDialog(ScanWritrMain main, ProgressDialog dialog) {
        main.progressDialog = dialog;
    }

    public static boolean invokeCopyFileWithName(ScanWritrMain main, File file, String name) {
        return main.copyFileWithName(file, name);
    }

    private void setViewMode(int mode) {
        // viewMode is static, so the mode is shared by all instances of this activity.
        viewMode = mode;
        // Mode 3 shows the content layout and hides the FAB; every other mode does the opposite.
        if (mode != 3) {
            contentLayout.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
        }
    }

    public static void setInfoDialog(ScanWritrMain main, Dialog dialog) {
        main.infoDialog = dialog;
    }

    public static boolean invokeRenameFile(ScanWritrMain main, File file, String name) throws DocumentException {
        return main.renameFile(file, name);
    }

    public static void setReceiver(ScanWritrMain main, BroadcastReceiver receiver) {
        main.receiver = receiver;
    }

    public static void invokeStoreGDriveTokens(ScanWritrMain main, String first, String second, String third) {
        main.storeGDriveTokens(first, second, third);
    }

    private void reloadPageIndex() {
        // The index reloads before observers are notified, so they see the new contents.
        AppUtils.pageIndex.reload();
        AppUtils.pageIndex.notifyDataSetInvalidated();
    }

    public static void setDriveCredential(ScanWritrMain main, GoogleAccountCredential driveCredential) {
        main.driveCredential = driveCredential;
    }

    public static void invokeExportToGallery(ScanWritrMain main, List list) throws FileNotFoundException, DocumentException {
        main.exportToGallery(list);
    }

    //prevent orientation changes while this lock is held
    private void lockOrientation(Integer lockId) {
        // A lock id is stored once, so repeated locks with one id need only one unlock.
        if (!lockedOrientations.contains(lockId)) {
            lockedOrientations.add(lockId);
        }
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    public static void setAccountRequested(ScanWritrMain main, boolean accountRequested) {
        main.accountRequested = accountRequested;
    }

    public static void invokeScrollToPosition(ScanWritrMain main, int position) {
        main.scrollToPosition(position);
    }

    public static void handleCropResult(ScanWritrMain main, ActivityResult result) {
        main.onCropResult(result);
    }

    public static void setSyncRequested(ScanWritrMain main, boolean requested) {
        main.syncRequested = requested;
    }

    public static void invokeScrollToFile(ScanWritrMain main, File file) {
        main.scrollToFile(file);
    }

    public boolean isOnWifi() {
        return AppUtils.isWifiConnected(context);
    }

    public String getDropboxUserAccount() {
        // Returns null when no access token is stored; with a token but no saved account it
        // returns "".
        if (getSharedPreferences("dropbox", 0).getString("accessToken", null) == null) {
            return null;
        }
        return getSharedPreferences("dropbox", 0).getString("userAccount", "");
    }

    // Pastes the clipboard files into the current folder, or into the open document
    public final void pasteClipboard(boolean move) {
        // Nothing is pasted when the clipboard list is empty; every branch below reads
        // pendingFiles2 through collectPendingFiles.
        if (pendingFiles2.size() == 0) {
            return;
        }
        File targetFolder = new File(AppUtils.getDocumentsFolder(true));
        // Three exclusive paths: a folder is selected, the clipboard came from a document, or a
        // plain copy or move into the documents folder.
        if (folderSelected) {
            int hasFolders = 0;
            for (File pendingFile : (ArrayList<File>) pendingFiles2) {
                if (pendingFile.isDirectory()) {
                    hasFolders = 1;
                }
            }
            // Folders are only reported here, not removed from the list; collectPendingFiles
            // decides what is actually copied.
            if (hasFolders != 0) {
                Toast.makeText(this.context, StringResources.skip_folders, Toast.LENGTH_SHORT).show();
            }
            showProgress(true);
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return loadFiles((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    onFilesLoaded((File[]) result);
                }

                public File[] loadFiles(Void... params) {
                    return ScanWritrMain.invokeCollectPendingFiles(ScanWritrMain.this);
                }

                public void onFilesLoaded(File[] files) {
                    ScanWritrMain.this.showProgress(false);
                    try {
                        ScanWritrMain.this.copyOrMoveFiles(targetFolder, files, move, false);
                    } catch (Throwable throwable) {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showMessage(main.getString(StringResources.error_copy));
                        AppUtils.logError(throwable);
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        // Clipboard pages taken from a document are packed into a new archive named after the
        // source document, in the documents folder.
        if (clipboardFromDocument) {
            showProgress(true);
            String folderPath = AppUtils.getDocumentsFolder(true);
            String name = clipboardSourceFile.getName();
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    return createDocument((Void[]) params);
                }

                @Override
                public void onPostExecute(Object result) {
                    onDocumentCreated((File) result);
                }

                public File createDocument(Void... params) {
                    try {
                        File[] files = ScanWritrMain.invokeCollectPendingFiles(ScanWritrMain.this);
                        // Any failure yields null, which onDocumentCreated reports as an error
                        // instead of throwing on the UI thread.
                        return SwrdArchive.create(new File(folderPath, name), files, true);
                    } catch (Exception exception) {
                        return null;
                    }
                }

                public void onDocumentCreated(File file) {
                    ScanWritrMain.this.showProgress(false);
                    // The clipboard is cleared before the result is checked, so a failed create
                    // still empties it; for a cut, that deletes the pending files.
                    ScanWritrMain.this.clearClipboard();
                    if (file != null) {
                        EditorState.setModified(false);
                        ScanWritrMain.renameFile(ScanWritrMain.this, file);
                        ScanWritrMain.invokeScrollToFile(ScanWritrMain.this, file);
                        ScanWritrMain.this.removeFile(file);
                    } else {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showMessage(main.getString(StringResources.error_create_swrd));
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        File[] files = collectPendingFiles();
        if (AppUtils.hasConflicts(targetFolder, files, move)) {
            // Choice indexes matter: 0 cancels and 1 keeps both, matching the order of this array.
            String[] choices = {getString(StringResources.cancel), getString(StringResources.keep_both)};
            new AlertDialog.Builder(this).setTitle(StringResources.file_conflict)
                    .setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != 0) {
                        if (which == 1) {
                            ScanWritrMain.this.copyOrMoveFiles(targetFolder, files, move, false);
                        }
                    } else {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showMessage(main.getString(StringResources.canceled));
                    }
                }
            }).show();
        } else {
            copyOrMoveFiles(targetFolder, files, move, false);
        }
    }

    public final void sendEmail(List files, String subject, String recipient) {
        // The event is tracked before the null and empty checks, so it is recorded even when
        // nothing is sent.
        AppUtils.trackEvent(getApplication(), getApplicationContext(), "P027");
        if (files == null) {
            return;
        }
        if (files.size() < 1) {
            Log.d("ScanWritrMain", "sendEmail: empty selection");
            return;
        }
        // plain is true only when flag bits 1 and 2 are both clear.
        boolean plain = (AppUtils.billing.getFlags() & 2) == 0 && (AppUtils.billing.getFlags() & 1) == 0;
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        intent.putExtra("THIS_IS_AN_EMAIL_INTENT", true);
        // The recipient extra is added only for a non-empty address.
        if (recipient != null && recipient.length() > 0) {
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", recipient);
        }
        shareDocument(files, intent, getResources().getString(StringResources.export_send_to_email), plain, subject);
    }

    /**
     * Blocking follows visibility: showing blocks and hiding unblocks.
     */
    public void showProgress(boolean state) {
        setProgressState(state, state);
    }

    public final void mergeWithLanguage(List first, List second) {
        // Progress is shown from onStarted until onFinished; merging starts only once a language
        // is picked.
        LanguageDownloader.chooseLanguage(this, new LanguageCallback() {
            @Override
            public void onLanguageSelected(String language) {
                ScanWritrMain.mergeFiles(ScanWritrMain.this, first, second, language);
            }

            @Override
            public void onStarted() {
                ScanWritrMain.this.showProgress(true);
            }

            @Override
            public void onFinished() {
                ScanWritrMain.this.showProgress(false);
            }
        }, null);
    }

    // Replaces control characters and characters not allowed in file names with '_'
    public final String sanitizeFileName(String name) {
        try {
            String result = "";
            for (int i = 0; i < name.length(); i++) {
                char charAt = name.charAt(i);
                // Each character maps to exactly one output character, so length is kept; for
                // example "a:b?c" becomes "a_b_c" and a tab becomes "_".
                if (charAt >= '\0' && charAt <= '\u001f') {
                    result = result + "_";
                } else if (charAt != '"' && charAt != '*' && charAt != '/' && charAt != ':' && charAt != '<'
                        && charAt != '\\' && charAt != '|' && charAt != '>' && charAt != '?') {
                    result = result + charAt;
                } else {
                    result = result + "_";
                }
            }
            return result;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
            return "ScanWritrDocument";
        }
    }

    public void uploadPositionsToCloud(ArrayList positions) {
        List files = new ArrayList<>();
        // Positions are indexes into AppUtils.pageIndex and must be valid for its current
        // contents.
        for (Integer position : (ArrayList<Integer>) positions) {
            int intValue = position;
            files.add(AppUtils.pageIndex.getFile(intValue));
        }
        uploadToCloud(files);
    }

    public final void shareImages(List files) {
        try {
            boolean askName = AppUtils.getDefaultBoolPref("pref_def_doc_name_ask", Boolean.FALSE);
            String defaultName = AppUtils.getDefaultStringPref("pref_def_doc_name", "");
            if (askName) {
                nameDialog = AppUtils.showNameDialog(this, defaultName, new AppUtils.NameListener() {
                    @Override
                    public void onNameEntered(String name) {
                        try {
                            String path = ScanWritrMain.translatePath(ScanWritrMain.this, name);
                            ScanWritrMain.moveFilesTo(ScanWritrMain.this, files, path);
                        } catch (Throwable throwable) {
                            AppUtils.logError(throwable);
                        }
                    }
                });
            } else {
                // An empty default name falls back to the first file's base name; an empty list
                // throws here and is only logged by the catch below.
                shareImagesAs(files, defaultName.length() > 0 ? sanitizeFileName(defaultName) : AppUtils.getBaseName((File) files.get(0)));
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    /**
     * Uses lock id 1 for the progress indicator, so every show must be paired with a hide to
     * release the orientation.
     */
    public void setProgressState(boolean show, boolean blocking) {
        Log.d("ScanWritrMain", "showProgress: " + show);
        try {
            if (show) {
                progressBlocking = blocking;
                View progressView = progressBar;
                // progressBar may still be null, so only the orientation lock and flag change
                // then.
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                lockOrientation(1);
            } else {
                progressBlocking = blocking;
                View progressView = progressBar;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                unlockOrientation(1);
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    // Syncs now on wifi, or on mobile data when allowed; otherwise waits for wifi
    public void syncCloud() {
        // Nothing happens while offline.
        if (isNetworkConnected(false)) {
            if (AppUtils.isWifiConnected(context)) {
                CloudStaticLogic.startSync();
            } else if (AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE)) {
                CloudStaticLogic.startSync();
            } else {
                CloudStaticLogic.waitForWifi();
            }
        }
    }

    /**
     * Returns the sanitized name, or "ScanWritrDocument" if sanitizing throws.
     */
    public final String buildDocumentName(String name, File file) {
        try {
            return sanitizeFileName(name);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
            return "ScanWritrDocument";
        }
    }

    public void uploadToCloud(List files) {
        // The clipboard is cleared first; for a cut taken from a document this deletes its pending
        // files.
        clearClipboard();
        CloudProvider provider = CloudStaticLogic.getProvider();
        navigateToFolder(dropboxFolderName);
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        // Copies, not moves: the selected files stay in place while copies go to the cloud folder.
        AppUtils.copyFiles(new File(AppUtils.getCloudFolder()), fileArray, false);
        List uploads = new ArrayList<>();
        // The upload list is rebuilt after the copy so it includes the files just added.
        AppUtils.refreshUploadItems();
        for (AppUtils.UploadItem item : (List<AppUtils.UploadItem>) AppUtils.uploadItems) {
            uploads.add(item.getFile());
        }
        // One file goes through upload, any other count through uploadAll.
        if (uploads.size() == 1) {
            CloudStaticLogic.upload(context, (File) uploads.get(0));
        } else {
            CloudStaticLogic.uploadAll(context, uploads);
        }
        // Without a provider the files are still uploaded, but none are recorded as uploaded.
        if (provider != null) {
            for (AppUtils.UploadItem item : (List<AppUtils.UploadItem>) AppUtils.uploadItems) {
                provider.addUploaded(item.getRemotePath());
            }
        }
    }

    // Offers the other installed apps that accept JPEG images
    public final void shareImagesAs(List files, String name) {
        if (files == null) {
            return;
        }
        if (files.size() < 1) {
            return;
        }
        Resources resources = getResources();
        PackageManager packageManager = getPackageManager();
        List choices = new ArrayList<>();
        // SEND_MULTIPLE is used for two or more files, SEND for exactly one.
        String action = files.size() > 1 ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND";
        Intent intent = new Intent(action);
        intent.setType("image/jpeg");
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String label = info.loadLabel(packageManager).toString();
            Drawable drawable = info.loadIcon(packageManager);
            String packageName = info.activityInfo.packageName;
            // Apps under the package prefix "com.evvonix.scanwritr" are left out of the chooser.
            if (!packageName.startsWith("com.evvonix.scanwritr")) {
                choices.add(new AppChoice(label, drawable, packageName));
            }
        }
        // With no matching app a message is shown and no chooser opens.
        if (choices.size() < 1) {
            messageDialog = AppUtils.showDialogByRes(this, StringResources.export_share, StringResources.export_no_app_jpg_text, false, null);
            return;
        }
        shareDialog = AppUtils.showAppChooser(this, resources.getString(StringResources.export_share),
                (AppChoice[]) choices.toArray(new AppChoice[choices.size()]), resources,
                new ShareTargetListener(this, action, files, name, choices, this), null);
    }

    public void showItemListDialog(String title, String message, ArrayList items, ArrayList details, ArrayList extras, ArrayList keys) {
        try {
            // The keys are cloned so later changes to the caller's list do not shift the mapping;
            // items and keys must stay in parallel order, because the row id indexes the keys.
            ArrayList itemKeys = (ArrayList) keys.clone();
            ScanWritrMain activity = this;
            (listDialog = AppUtils.showListDialog(this, title, message, items, details, extras, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {
                        // An id outside the keys list throws and is only logged, so no purchase
                        // starts.
                        String key = (String) itemKeys.get((int) id);
                        AppUtils.billing.launchPurchase((Activity) activity, key);
                    } catch (Throwable throwable) {
                        AppUtils.logError(throwable);
                    }
                }
            })).show();
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    public void clearClipboard() {
        dismissSnackbar();
        // Pending files are deleted only for a cut from a document, and before the list is
        // cleared, which would lose them.
        if (clipboardFromDocument && clipboardCut) {
            for (File file : (ArrayList<File>) pendingFiles2) {
                file.delete();
            }
        }
        pendingFiles2.clear();
        clipboardCut = false;
        File file = clipboardSourceFile;
        if (file != null) {
            // The archive's work directory is kept while that document is still open, since
            // deleting it would remove the open document's working files.
            if (!file.equals(openedDocument)) {
                AppUtils.deleteRecursive(new SwrdArchive(clipboardSourceFile).getWorkDir());
            }
            clipboardSourceFile = null;
        }
        clipboardFromDocument = false;
    }
}
