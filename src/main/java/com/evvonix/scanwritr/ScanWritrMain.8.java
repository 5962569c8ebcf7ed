package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import app.choice.ChoiceDialog;
import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.events.ResultDispatcher;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentConvertState;
import app.scan.core.FaxState;
import app.scan.core.MenuItem2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanWritrMain
        extends AppCompatActivity
        implements ResultDispatcher.ResultListener, ChoiceDialog.ChoiceListener
{

    public enum ShareAction
    {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT;
    }

    public static boolean sessionFlag;
    public static ArrayList<File> pendingFiles2 = new ArrayList<>();
    public static ArrayList queuedFiles = new ArrayList<>();

    public String currentImagePath = null;

    public DebugLog scanWritrLogger = new DebugLog();

    public String searchStringValue = "";
    public int widthValue = 0;
    public int localeStrLen = 0;

    public boolean preserveSearchFlag = false;
    public boolean loadingFlag = false;
    public boolean throttleFlag = false;
    public int maxFileLength = -1;

    public AlertDialog chooserDialogHandle = null;
    public AlertDialog dialogIdentity = null;
    public AlertDialog dialogIdentity2 = null;

    public Dialog errorDialog = null;

    public LinearLayout mainLayout;
    public Button mainButton;
    public AbxDraggableGridView gridView;
    public SearchView searchView;
    public static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.file"};
    public static boolean dropboxEnabled = false;

    public MenuItem deleteMenuItem = null;
    public MenuItem deleteAccountMenuItem = null;

    public File currentFile;
    public String driveAccessToken;
    public String currentFileName;
    public String driveRefreshToken;

    public boolean isDriveSignedIn = false;
    public GoogleAccountCredential driveCredential;
    public boolean accountRequested = false;
    public boolean batchMode = false;
    public boolean batchPending = false;

    public static boolean cloudSyncing = false;

    public BroadcastReceiver storageReceiver = null;

    public ActivityResultLauncher activityResultLauncher;
    public ActivityResultLauncher cameraLauncher3;
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher fileLauncher;
    public ActivityResultLauncher documentLauncher;

    /**
     * Handles the result of the document conversion screen, which startDocumentConvert launches
     * with request code 8. That code must match the one passed to handleActivityResult here.
     */
    public final void onDocumentResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            // A false return from handleActivityResult ends handling before the result code or
            // extras are read.
            if (!handleActivityResult(8, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                String documentPath = data.getStringExtra("RETURN_DOCUMENT");
                AppUtils.featureFlag = true;
                applyDocumentDefaults(
                        searchStringValue,
                        documentPath,
                        true,
                        localeStrLen,
                        widthValue
                );
                // The returned document file is removed only after the grid defaults have been
                // applied and the interstitial requested.
                showInterstitial();
                if (documentPath != null)
                    removeFile(new File(documentPath));
            } else {
                // On any result other than OK, temporary files are deleted only when a stop was
                // requested. Otherwise they are left in place.
                if (DocumentConvertState.isStopRequested()) {
                    DocumentConvertState.deleteTempFiles();
                }
            }

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Signs out of whichever provider raised the event. Providers that are neither Google Drive
     * nor Dropbox are ignored.
     */
    public void onCloudEvent(CloudProvider cloudProvider) {
        if (cloudProvider instanceof GDriveStorage)
            signOutGoogleDrive();
        else if (cloudProvider instanceof DropboxSync)
            signOutDropbox();
    }

    /**
     * When export is true, the PDF is opened in another app through ACTION_VIEW. When it is false,
     * it is sent through ACTION_SEND.
     */
    public final void exportPdf(final List<File> pathList, boolean export, final String pdfPath)
    {
        Intent i;
        if (export)
            i = new Intent(android.content.Intent.ACTION_VIEW);
        else
            i = new Intent(android.content.Intent.ACTION_SEND);

        i.setType("application/pdf");

        // This is true when the purchased-features mask lacks the bit with value 2. It is passed
        // on as shareDocument's canShrink argument.
        boolean checkName = (AppUtils.settings.getPurchasedFeatures() & 2) == 0;
        shareDocument(pathList, i, getResources().getString((export ? StringResources.export_open_in : StringResources.export_share)), checkName, pdfPath);

    }

    public void iapUpgradeAndHideAds(View v) {
        try {
            AppUtils.settings.startPurchase(2, this);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Clears DocumentConvertState before launching, so a stop request left over from an earlier
     * conversion does not affect this one.
     */
    public void startDocumentConvert(String documentPath, String fileType) {
        Intent i = new Intent(ScanWritrMain.this, DocumentConvertActivity.class);
        i.putExtra("URL", documentPath);
        i.putExtra("FILENAME", "");
        i.putExtra("FILETYPE", fileType);
        DocumentConvertState.reset();
        // Request code 8 is the one onDocumentResult checks.
        launchForResult(i, 8);
    }

    public final void onImageEditResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(5, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                Log.d("ScanWritrMain", "onActivityResult: IMAGE_EDIT");
                showInterstitial();
            }

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The stored Dropbox token and account are removed before logout. commit() writes
     * synchronously, so they are gone by the time logout runs.
     */
    public void signOutDropbox() {
        DropboxSync dbClient = DropboxSync.getInstance();
        SharedPreferences settings = getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove("accessToken");
        edit.remove("userAccount");
        edit.commit();

        dbClient.logout();
        cloudSyncing = true;
    }

    /**
     * Gathers pages off the UI thread. The quota check and the list update run in onResult, once
     * the page count is known.
     */
    public final void loadPagesForExport(final boolean done, final String pageName) {
        new BackgroundTask<Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... param) {
                List<File> pendingPages = new ArrayList<File>();
                List<File> selectedFiles = new ArrayList<File>();
                addFilesToSelection(ScanWritrMain.this, selectedFiles);
                // The pending list is handed to replaceSelection only when nothing is currently
                // selected.
                if (selectedFiles.size() == 0) {
                    replaceSelection(ScanWritrMain.this, pendingPages);
                }
                return pendingPages;
            }

            @Override
            protected void onResult(List<File> pendingPages) {
                if (canUseQuota(pendingPages.size())) {
                    updateList(ScanWritrMain.this, pendingPages, done, pageName);
                }
            }
        }.execute2();
    }

    /**
     * Disables the triggering view so the delete cannot be started twice. The dismiss listener and
     * the error path both enable it again. A null view is allowed.
     */
    public void confirmDelete(final View v, boolean exporting) {
        try {
            if (v != null)
                v.setEnabled(false);

            AppUtils.trackEvent("gallery", "remove", null, null);

            Resources res = getResources();
            FileGridAdapter adapter = (FileGridAdapter) gridView.getAdapter();
            final List<File> pathList = adapter.getSelectedFiles();
            if (pathList.size() < 1) {
                return;
            }

            //create confirm dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(res.getString(StringResources.delete));

            String name = "";
            boolean isList = false;
            String message = "";
            try {
                if (AppUtils.isDocument(pathList.get(0)))
                    name = AppUtils.getBaseName(pathList.get(0));
                else
                    name = pathList.get(0).getName();

                isList = containsSelectedFiles(pathList);

                if (batchMode) {
                    if (pathList.size() == 1) {
                        message = getString(StringResources.confirm_delete_page);
                    } else {
                        message = getString(StringResources.confirm_delete_pages);
                    }
                } else {
                    if (pathList.size() == 1) {
                        message = res.getString(StringResources.confirm_delete_1_file);
                    } else {
                        message = res.getString(StringResources.confirm_delete_more_files);
                    }
                    // One file shows its name, and several show the count. For example, 3 selected
                    // files fill the placeholder with 3, and a single document fills it with its
                    // base name.
                    message = String.format(message, pathList.size() != 1 ? pathList.size() : name);
                }
            } catch (Throwable e) {
                message = res.getString(StringResources.confirm_delete_one_or_more_files);
                AppUtils.logError(e);
            }

            // Encoded before any "<br><br>" is appended. A file name containing < or & is then
            // shown as text, while the added line breaks still render as HTML.
            message = TextUtils.htmlEncode(message);

            int level = 0;
            boolean alertLocalExists = false;
            if (CloudStaticLogic.isCloudEnabled()) {
                if (!exporting) {
                    // Locally changed cloud files count as local files, because their changes
                    // exist only on the device.
                    boolean localFile = adapter.containsSelectedOfType(AppUtils.FileLocation.LOCAL_FILE) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_LOCALLY_CHANGED_FILE);     //both of these are treated the same as local files
                    boolean localDir = adapter.containsSelectedOfType(AppUtils.FileLocation.LOCAL_DIRECTORY) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_FILE);
                    boolean cloudDir = adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_DIRECTORY) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_ONLY_FILE);


                    // The extra checkbox appears only when the selection holds something with a
                    // local copy.
                    if (localDir || localFile) {
                        View radGroup = View.inflate(this, LayoutRes.alert_dialog_checkbox, null);
                        CheckBox check = radGroup.findViewById(IdRes.alert_dialog_checkbox_component);
                        check.setText(getResources().getString(StringResources.confirm_delete_cloud_copy));
                        builder.setView(radGroup);
                    }

                    // level becomes 1 whenever a loss warning is appended. It stays 0 otherwise,
                    // and that is what lets the clipboard note below be shown.
                    if (cloudDir && localFile) {//local & cloud files
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_backup_warning);
                    } else if (cloudDir) {            //cloud files only
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_offline_copy_warning);
                        // This is only set for selections that hold cloud-only items and no local
                        // directory or cloud file.
                        alertLocalExists = !localDir;
                    } else if (localFile) {
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_cloud_copy_warning);
                    }
                } else {
                    if (adapter.containsSelectedOfType(AppUtils.FileLocation.LOCAL_FILE) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_LOCALLY_CHANGED_FILE)) {     //both of these are treated the same as local files
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_cloud_copy_warning);
                    }
                }
            }

            // The clipboard note is added only when no cloud warning was shown.
            if (level == 0 && isList) {
                message += "<br><br>" + getString(StringResources.remove_from_clipboard);
            }
            builder.setMessage(AppUtils.fromHtml(message));

            final boolean finalAlertLocalExists = alertLocalExists;
            builder.setPositiveButton(res.getString(StringResources.yes), new DeleteClickListener(this, finalAlertLocalExists, pathList, this));
            builder.setNegativeButton(res.getString(StringResources.no), null);
            // The dialog handle is kept so the dismiss listener can be attached after show().
            dialogIdentity = builder.show();
            dialogIdentity.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (v != null)
                        v.setEnabled(true);
                }
            });
        } catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            errorDialog = AppUtils.showDialogByRes(ScanWritrMain.this, StringResources.delete, StringResources.error_could_not_delete, true, null);
            if (v != null)
                v.setEnabled(true);
        }
    }

    /**
     * Handles the result of the image zoom screen (request code 6). On OK, the ACTION extra
     * decides what follows.
     */
    public final void onImageZoomResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(6, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                gridView.setVisibility(View.VISIBLE);
                AppUtils.featureFlag = true;
                String imgToDelete = data.getStringExtra("IMG_PATH");
                // The grid is reloaded before the returned image file is removed.
                reloadGrid(searchStringValue, true, localeStrLen, widthValue);
                if (imgToDelete != null) {
                    Log.d("ScanWritrMain", "onActivityResult: IMAGE_ZOOM " + imgToDelete);
                    removeFile(new File(imgToDelete));
                }
                currentImagePath = data.getStringExtra("IMG_PATH");
                currentFile = new File(currentImagePath);

                // SWRD_DIRTY falls back to false when the extra is absent.
                batchPending = data.getBooleanExtra("SWRD_DIRTY", false);
                String action = data.getStringExtra("ACTION");
                if (action.equals("CROP")) {
                    reprocessFile(currentFile);
                } else {
                    if (action.equals("SHARE")) {
                        // Every branch except CROP, SAVE and ORGANIZE first selects all pages, so
                        // the chosen action applies to the whole page set.
                        AppUtils.pageIndex.selectAllFiles();
                        showShareDialog();
                    } else if (action.equals("PRINT")) {
                        AppUtils.pageIndex.selectAllFiles();
                        exportFilesIfAllowed(AppUtils.pageIndex.getSelectedFiles());
                    } else if (action.equals("MAIL")) {
                        AppUtils.pageIndex.selectAllFiles();
                        exportFiles(AppUtils.pageIndex.getSelectedFiles());
                    } else if (action.equals("FAX")) {
                        AppUtils.pageIndex.selectAllFiles();
                        performListAction(AppUtils.pageIndex.getSelectedFiles(), ShareAction.FAX_IT);
                    } else if (action.equals("SAVE")) {
                        switchToParentFolder(false);

                        if (CloudStaticLogic.isCloudEnabled()) {
                            loadPendingFileIntoGallery();
                            scrollToPosition(0);
                        } else {
                            restoreScrollPosition();
                        }
                    } else if (action.equals("OCR")) {
                        AppUtils.pageIndex.selectAllFiles();
                        loadFilesInBackground(AppUtils.pageIndex.getSelectedFiles());
                    } else if (action.equals("ORGANIZE")) {
                        // organizing needs no further action here
                    }
                }
                showInterstitial();
            } else {

                // A cancelled result can come back with no Intent, so the dirty flag is read only
                // when data is present.
                if (data != null) {
                    batchPending = data.getBooleanExtra("SWRD_DIRTY", false);
                }

                switchToParentFolder(false);

                // With cloud enabled, the pending file is loaded and the grid scrolls to the top.
                // Otherwise, the earlier scroll position is restored.
                if (CloudStaticLogic.isCloudEnabled()) {
                    loadPendingFileIntoGallery();
                    scrollToPosition(0);
                } else {
                    restoreScrollPosition();
                }

                showInterstitial();
            }

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    //removing the files and files under the directories from the pendingFiles list
    public void excludeFiles(List<File> pathList) {
        ArrayList<File> pendingFiles2Copy = new ArrayList<>();
        for (int i = 0; i < pendingFiles2.size(); ++i) {
            File file = pendingFiles2.get(i);
            boolean sameFile = false;
            for (File pathFile : pathList) {
                // A directory drops every pending file whose absolute path starts with the
                // directory's path. A plain file drops only an equal entry.
                if (pathFile.isDirectory()) {
                    String path = pathFile.getAbsolutePath();
                    if (file.getAbsolutePath().startsWith(path)) {
                        sameFile = true;
                        break;
                    }
                } else {
                    if (pathFile.equals(file)) {
                        sameFile = true;
                        break;
                    }
                }
            }
            if (!sameFile) {
                pendingFiles2Copy.add(file);
            }
        }
        pendingFiles2 = pendingFiles2Copy;
    }

    /**
     * pathList must hold at least one file, because its first entry supplies the default document
     * name and path. An empty pdfPath means no prebuilt PDF is passed along.
     */
    public final void shareDocument(final List<File> pathList, final Intent i, final String title, final boolean canShrink, final String pdfPath) {
        try {
            boolean result = AppUtils.getDefaultBoolPref("pref_def_doc_name_ask", false);
            String defName = AppUtils.getDefaultStringPref("pref_def_doc_name", "");

            if (result) {
                dialogIdentity2 = AppUtils.showNameDialog(this, defName, new AppUtils.PathCallback() {
                    @Override
                    public void onNameEntered(String docName) {
                        try {
                            // If the entered name is empty, the first file's document name is
                            // used.
                            if (docName.length() < 1) {
                                docName = AppUtils.getDocumentName(pathList.get(0));
                            }
                            String defPath = ScanWritrMain.resolvePath(ScanWritrMain.this, docName, pathList.get(0));
                            // A prebuilt PDF is renamed to a temporary name derived from the
                            // chosen name. In that case the recipient sees defPath + ".pdf" rather
                            // than the temporary file name.
                            if (pdfPath.length() > 0) {
                                String newTempFileName = AppUtils.getTempPathNoFolder(defPath + ".pdf", false);
                                AppUtils.renameFile(pdfPath, newTempFileName, true);
                                ScanWritrMain.sendIntentWithFiles(ScanWritrMain.this, pathList, i, title, canShrink, newTempFileName, defPath + ".pdf");
                            } else {
                                ScanWritrMain.sendIntentWithFiles(ScanWritrMain.this, pathList, i, title, canShrink, "", defPath + ".pdf");
                            }
                        } catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }
                });
            } else {
                String defPath;
                // Without the ask preference, a non-empty default name from settings wins over the
                // first file's document name.
                if (defName.length() > 0) {
                    defPath = buildPath(defName, pathList.get(0));
                } else {
                    defPath = buildPath(AppUtils.getDocumentName(pathList.get(0)), pathList.get(0));
                }
                if (pdfPath.length() > 0) {
                    String newTempFileName = AppUtils.getTempPathNoFolder(defPath + ".pdf", false);
                    AppUtils.renameFile(pdfPath, newTempFileName, true);
                    sendFiles(pathList, i, title, canShrink, newTempFileName, defPath + ".pdf");
                } else {
                    sendFiles(pathList, i, title, canShrink, "", defPath + ".pdf");
                }
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Shows progress and disables the grid while the work runs. Both are undone in onResult.
     */
    public void duplicatePages(List<File> pathList, final Activity activity) {
        try {
            showProgress(true);
            gridView.setEnabled(false);

            // Pending moves are cleared before the background work starts.
            AppUtils.pendingMoves.clear();
            new BackgroundTask<String, String>() {
                @Override
                protected String doInBackground(String... param) {
                    try {
                        // Walks the list from the last entry to the first. Documents and plain
                        // pages are handled by different calls.
                        for (int i = pathList.size() - 1; i >= 0; --i) {
                            File pathFile = pathList.get(i);
                            if (AppUtils.isDocument(pathFile)) {
                                ScanWritrMain.deleteFile(ScanWritrMain.this, pathFile);
                            } else {
                                ScanWritrMain.shareFile(ScanWritrMain.this, pathFile);
                            }
                        }

                    } catch (Exception e) {
                        AppUtils.reportError(getApplication(), getApplicationContext(), e);
                        ScanWritrMain.setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes(activity, StringResources.rename, StringResources.error_could_not_duplicate, true, null));
                    }
                    return "";
                }

                @Override
                protected void onResult(String result) {
                    try {
                        // The page index is reloaded with the current grid and search query before
                        // the grid is enabled again.
                        AppUtils.pageIndex.reload(
                                getApplicationContext(),
                                ScanWritrMain.getFileGrid(ScanWritrMain.this),
                                ScanWritrMain.getSearchQuery(ScanWritrMain.this));
                        AppUtils.pageIndex.notifyDataSetChanged();
                        showProgress(false);

                        ScanWritrMain.getFileGrid(ScanWritrMain.this).setEnabled(true);

                        refreshActionState();
                        ScanWritrMain.refreshTitleBar(ScanWritrMain.this);
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                }
            }.execute2();

        } catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            errorDialog = AppUtils.showDialogByRes(activity, StringResources.delete, StringResources.error_could_not_duplicate, true, null);
        }
    }

    public final void onLauncherSix(ActivityResult result) {
        try {
            Intent data = result.getData();
            // Request code 10. A successful result starts a cloud sync.
            if (!handleActivityResult(10, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                syncCloud();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public void signOutGoogleDrive() {
        final GDriveStorage driveClient = GDriveStorage.getInstance();

        // When storage is ready, a fresh credential is built with the drive.file scope and
        // exponential backoff. Otherwise, the stored user and tokens are cleared along with their
        // in-memory copies.
        if (isStorageReady()) {
            driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes))
                    .setBackOff(new ExponentialBackOff());
        } else {
            AppUtils.putStringAppPref("GDriveUser", null);
            AppUtils.putStringAppPref("GDriveAccessToken", null);
            AppUtils.putStringAppPref("GDriveRefreshToken", null);
            driveRefreshToken = null;
            driveAccessToken = null;
            currentFileName = null;
        }

        // getPreferences returns this activity's own preference file, not the file written by
        // putStringAppPref.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("pref_google_account_name");
        editor.commit();

        driveClient.signOut();
        accountRequested = false;
        dropboxEnabled = true;
    }

    /**
     * Returns silently on a null or empty list. Handlers are listed by querying the package
     * manager with the base intent.
     */
    public final void sendFiles(List<File> pathList, Intent baseIntent, String title, boolean toResize, String pdfName, String origPdfName) {

        if (pathList == null) return;
        if (pathList.size() < 1) return;

        Resources res = getResources();
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> intentList = pm.queryIntentActivities(baseIntent, 0);


        final List<MenuItem2> shareItems = new ArrayList<>();

        for (ResolveInfo ri : intentList) {
            String appName = ri.loadLabel(pm).toString();
            Drawable appIcon = ri.loadIcon(pm);
            String packageName = ri.activityInfo.packageName;
            // This app's own activities and the system fallback activity are left out of the share
            // list.
            if (!packageName.startsWith("com.evvonix.scanwritr")) {

                //android intent fallback activity
                if (packageName.equals("com.android.fallback")) {
                    continue;
                }
                shareItems.add(new MenuItem2(appName, appIcon, packageName));
            }
        }

        //no app can handle the given action
        if (shareItems.size() < 1) {
            if (baseIntent.getAction().equals(android.content.Intent.ACTION_VIEW)) {
                errorDialog = AppUtils.showDialogFromStringRes(
                        ScanWritrMain.this
                        , title
                        , StringResources.export_no_app_open_pdf_text
                        , false
                        , null);
            } else
                errorDialog = AppUtils.showDialogFromStringRes(ScanWritrMain.this, title, StringResources.export_no_app_pdf_text, false, null);
            return;
        }

        chooserDialogHandle = AppUtils.showListDialog(
                this,
                title,
                shareItems.toArray(new MenuItem2[shareItems.size()]),
                res,
                new ShareTargetClickListener(this, pdfName, pathList, toResize, origPdfName, this, title, baseIntent, shareItems),
                null);
    }

    /**
     * Returns on a null or empty list. The page count goes into PAGENO.
     */
    public void startFax(List<File> pathList) {
        if (pathList == null) return;
        if (pathList.size() < 1) return;
        String pdfPath = computeName(pathList, false, AppUtils.pdfName);

        Intent i = new Intent(ScanWritrMain.this, DocumentFaxItActivity.class);
        i.putExtra("FILENAME", pdfPath);
        i.putExtra("PAGENO", pathList.size());
        // FaxState is reset before launch. Request code 9 identifies the fax result.
        FaxState.reset();
        launchForResult(i, 9);
    }

}
