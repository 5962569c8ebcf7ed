package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import app.scan.core.DebugLog;
import permissions.OnPermissionGranted;
import permissions.PermissionHelper;
import res.ResourceIds;
import app.res.StringResources;
import ui.ChoiceDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Main screen activity. It takes permission results and choice-dialog callbacks. The many static
 * methods below take the activity as their first argument and forward to one instance member, so
 * outside code can reach this state without direct access. An accessor's name does not always
 * match the member it touches, so trace by the body.
 */
public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.ResultListener, ChoiceDialog.ChoiceListener {

    /**
     * Passed to shareAs through performAction and to performListAction. The fax menu item uses
     * FAX_IT.
     */
    public enum ShareAction {
        SEND_AN_EMAIL_PDF,
        SAVE_TO_PHOTO_GALLERY,
        SHARE_JPEG,
        SHARE_PDF,
        SHARE_ASK,
        PRINT_IT,
        OPEN_PDF,
        FAX_IT
    }

    /**
     * Static fields belong to the class, not to one activity instance. They survive the activity
     * being recreated within the same process and are shared by every instance.
     */
    public static File clipboardSourceFile;
    public static boolean initialized;
    /**
     * OAuth scope for Drive. drive.file covers only files the app created or opened, not the whole
     * Drive.
     */
    public static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.file"};
    public static int pendingCount = 0;
    public static String cloudAccount = "";
    public static String gdriveFolderName = ".gdrive";
    public static boolean gdriveEnabled = false;
    public static String dropboxFolderName = ".dropbox";
    public static boolean dropboxEnabled = false;
    public static ArrayList pendingFiles = new ArrayList<>();
    public static List fileList = new ArrayList<>();
    public static ArrayList pendingFiles2 = new ArrayList<>();
    public static ArrayList clipboardFiles = new ArrayList<>();
    public static boolean clipboardCut = false;
    public static boolean cloudBusy = false;
    public static Object lock = new Object();
    public File currentFile;
    public Snackbar snackbar;
    public boolean gdriveLinked;
    public boolean dropboxLinked;
    public String pendingName;
    public String pendingFolder;
    public String currentFileName;
    public boolean isResumed;
    public boolean conversionPending;
    public ActivityResultLauncher imageZoomLauncher;
    public ActivityResultLauncher accountLauncher;
    public ActivityResultLauncher editLauncher;
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher documentLauncher;
    public Context context;
    public ActivityResultLauncher dropboxAuthLauncher;
    public ActivityResultLauncher scanLauncher;
    public ActivityResultLauncher secondScanLauncher;
    public AbxViewFlipper viewFlipper;
    public ActivityResultLauncher imageEditLauncher;
    public LinearLayout contentLayout;
    public GoogleAccountCredential driveCredential;
    public ActivityResultLauncher pdfLauncher;
    public LinearLayout bottomLayout;
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher settingsLauncher;
    public Button actionButton;
    public ActivityResultLauncher ocrLauncher;
    public AbxDraggableGridView fileGrid;
    public ActivityResultLauncher shareLauncher;
    public ActivityResultLauncher printLauncher;
    public ActivityResultLauncher importLauncher;
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher renameLauncher;
    public Bitmap bitmap;
    public ProgressBar progressBar;
    public ActivityResultLauncher folderLauncher;
    public int progressValue;
    public AbxDragView dragView;
    public androidx.appcompat.app.b_2 drawerToggle;
    public DrawerLayout drawerLayout;
    public androidx.appcompat.app.a_2 actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    public FloatingActionButton addButton;
    public String currentPath = "";
    public String currentImagePath = null;
    public DebugLog progressTracker = new DebugLog();
    public boolean loading = false;
    public String searchQuery = "";
    public Integer connectionStatus = 0;
    public int columnCount = 0;
    public int pageCount = 0;
    public boolean adsEnabled = false;
    public boolean editMode = false;
    public boolean dragging = false;
    public boolean pasting = false;
    public int selectedIndex = -1;
    public AlertDialog newFolderDialog = null;
    public AlertDialog renameDialog = null;
    public AlertDialog deleteDialog = null;
    public AlertDialog sortDialog = null;
    public AlertDialog shareDialog = null;
    public AlertDialog cloudDialog = null;
    public AlertDialog accountDialog = null;
    public Dialog busyDialog = null;
    public PopupMenu popupMenu = null;
    public Dialog optionsDialog = null;
    public Dialog confirmDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog activeDialog = null;
    /**
     * Created while the activity is being constructed, so it is bound to the looper of the thread
     * that instantiates it.
     */
    public Handler handler = new Handler();
    public boolean busyFlag = false;
    public Object syncLock = new Object();
    public boolean adsLoaded = false;
    public AdView adView = null;
    public AdLayout adLayout = null;
    public InterstitialAd interstitialAd = null;
    public RelativeLayout adContainer = null;
    public LinearLayout bannerLayout = null;
    public LinearLayout footerLayout = null;
    public LinearLayout headerLayout = null;
    public Button upgradeButton = null;
    public boolean dialogShowing = false;
    public final int initialOrientation = getRequestedOrientation();
    public ArrayList lockedOrientations = new ArrayList<>();
    public boolean firstRun = true;
    public BroadcastReceiver storageReceiver = null;
    public MenuItem deleteLocalMenuItem = null;
    public MenuItem uploadMenuItem = null;
    public MenuItem downloadMenuItem = null;
    public boolean isDriveSignedIn = false;
    public MenuItem shareMenuItem = null;
    public PopupWindow popupWindow = null;
    public MenuItem settingsMenuItem = null;
    public boolean accountRequested = false;
    public LinearLayout emptyLayout = null;
    public TextView emptyText = null;
    public Toolbar toolbar = null;
    public TextView titleText = null;
    public boolean batchMode = false;
    public File batchDir = null;
    public boolean batchPending = false;
    public int retryCount = 0;
    public NavigationView navigationView = null;
    public String currentFolderPath = null;
    public boolean driveChecked = false;
    public boolean accountChecked = false;
    public boolean permissionRequested = false;
    public boolean rationaleShown = false;
    public boolean historyVisible = false;
    public boolean restartPending = false;

    /**
     * Dispatches popup menu taps by view id. Ids that match no branch do nothing. Any Throwable
     * from an action is logged and swallowed, so a failing action never crashes the tap.
     */
    public View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                // The selection is read before the popup is dismissed. The cast requires the
                // grid's adapter to be a FileGridAdapter.
                List selected = ((com.evvonix.scanwritr.FileGridAdapter) getFileGrid(ScanWritrMain.this).getAdapter()).getSelectedFiles();
                // Every tap closes the popup first, including taps on ids that match no branch.
                getPopupWindow(ScanWritrMain.this).dismiss();

                if (id == ResourceIds.menu_add_new_folder) {
                    ScanWritrMain.this.addNewFolder();
                } else if (id == ResourceIds.menu_add_from_camera) {
                    ScanWritrMain.this.addFromCamera();
                } else if (id == ResourceIds.menu_add_from_gallery) {
                    ScanWritrMain.this.addFromGallery();
                } else if (id == ResourceIds.menu_copy) {
                    // Copy and cut both go to copySelectedPages; false marks a copy and true marks
                    // a cut.
                    setStorageFlag(ScanWritrMain.this, false);
                } else if (id == ResourceIds.menu_cut) {
                    setStorageFlag(ScanWritrMain.this, true);
                } else if (id == ResourceIds.menu_ocr) {
                    runOcr(ScanWritrMain.this, selected);
                } else if (id == ResourceIds.menu_paste) {
                    finishSession(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_duplicate) {
                    ScanWritrMain.this.doDuplicate(null);
                } else if (id == ResourceIds.menu_rename) {
                    // Renames only the first selected file. With an empty selection get(0) throws,
                    // and the catch below logs it.
                    ScanWritrMain.this.renameFile(null, (File) selected.get(0));
                } else if (id == ResourceIds.menu_sort_by) {
                    sortBy(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_clear_selection) {
                    clearSelection(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_select_all) {
                    selectAll(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_share) {
                    ScanWritrMain.this.doShare(null);
                } else if (id == ResourceIds.menu_download_from_cloud) {
                    syncFromCloud(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_upload_to_cloud) {
                    refreshList(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_delete_local_copy) {
                    ScanWritrMain.this.confirmDelete(null, true);
                } else if (id == ResourceIds.menu_delete) {
                    ScanWritrMain.this.doDelete(null);
                } else if (id == ResourceIds.menu_settings) {
                    ScanWritrMain.this.openSettings();
                } else if (id == ResourceIds.menu_email) {
                    shareByEmail(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_print) {
                    printFiles(ScanWritrMain.this);
                } else if (id == ResourceIds.menu_fax) {
                    // Fax goes through the generic share path with FAX_IT, while email and print
                    // have their own helpers.
                    performAction(ScanWritrMain.this, ShareAction.FAX_IT);
                }
            } catch (Throwable th) {
                // Catches Errors as well as Exceptions; nothing is rethrown.
                AppUtils.logError(th);
            }
        }
    };

    /**
     * Bridge that hands an ActivityResult to the matching instance handler. The other relay
     * methods follow the same pattern.
     */
    public static void relayImageZoomResult(ScanWritrMain main, ActivityResult result) {
        main.onImageZoomResult(result);
    }

    public static void setPendingName(ScanWritrMain main, String value) {
        main.pendingName = value;
    }

    public static void selectAll(ScanWritrMain main) {
        main.refreshAdapter();
    }

    public static void relayEditResult(ScanWritrMain main, ActivityResult result) {
        main.onEditResult(result);
    }

    public static void setPendingFolder(ScanWritrMain main, String value) {
        main.pendingFolder = value;
    }

    public static void sortBy(ScanWritrMain main) {
        main.showSortOptions();
    }

    public static void relayLauncherTwo(ScanWritrMain main, ActivityResult result) {
        main.onLauncherTwo(result);
    }

    public static void setBusy(ScanWritrMain main, boolean value) {
        main.busyFlag = value;
    }

    public static void reloadListing(ScanWritrMain main) {
        main.sortByName();
    }

    public static void relayCameraResult(ScanWritrMain main, ActivityResult result) {
        main.onCameraResult(result);
    }

    public static void setCurrentFile(ScanWritrMain main, File file) {
        main.currentFile = file;
    }

    public static void removeFiles(ScanWritrMain main, List list) {
        main.promptDocumentName(list);
    }

    public static void relayDocumentResult(ScanWritrMain main, ActivityResult result) {
        main.onDocumentResult(result);
    }

    /**
     * Callers of this change historyVisible.
     */
    public static void setOverwriteAll(ScanWritrMain main, boolean value) {
        main.historyVisible = value;
    }

    public static void moveFilesTo(ScanWritrMain main, List list, String folder) {
        main.moveList(list, folder);
    }

    public static void relayLauncherFive(ScanWritrMain main, ActivityResult result) {
        main.onLauncherFive(result);
    }

    /**
     * Callers of this change adsEnabled.
     */
    public static void setSelectionMode(ScanWritrMain main, boolean value) {
        main.adsEnabled = value;
    }

    public static void applyFilter(ScanWritrMain main, String query) {
        main.filterByName(query);
    }

    public static void relayLauncherSix(ScanWritrMain main, ActivityResult result) {
        main.onLauncherSix(result);
    }

    /**
     * Callers of this change batchPending.
     */
    public static void setRestoring(ScanWritrMain main, boolean value) {
        main.batchPending = value;
    }

    public static void openFolder(ScanWritrMain main, String path) {
        main.showTitle(path);
    }

    public static void relayLauncherSeven(ScanWritrMain main, ActivityResult result) {
        main.onLauncherSeven(result);
    }

    /**
     * Callers of this change batchDir.
     */
    public static void setTempFile(ScanWritrMain main, File file) {
        main.batchDir = file;
    }

    public static void showError(ScanWritrMain main, String title) {
        main.setTitleAndSyncDrawer(title);
    }

    public static void relayDropboxAuthResult(ScanWritrMain main, ActivityResult result) {
        main.handleDropboxAuthResult(result);
    }

    /**
     * Callers of this change batchMode.
     */
    public static void setOverwriteFlag(ScanWritrMain main, boolean value) {
        main.batchMode = value;
    }

    public static void refreshTitle(ScanWritrMain main) {
        main.showSearch();
    }

    public static void relayLauncherNine(ScanWritrMain main, ActivityResult result) {
        main.onLauncherNine(result);
    }

    /**
     * Callers of this change isDriveSignedIn.
     */
    public static void setDirty(ScanWritrMain main, boolean value) {
        main.isDriveSignedIn = value;
    }

    public static void performShareAction(ScanWritrMain main, List list, ShareAction action) {
        main.performListAction(list, action);
    }

    public static void relaySecondScanResult(ScanWritrMain main, ActivityResult result) {
        main.handleSecondScanResult(result);
    }

    public static void startActivityForResultSafe(ScanWritrMain main, Intent intent, int requestCode) {
        main.launchForResult(intent, requestCode);
    }

    public static void performAction(ScanWritrMain main, ShareAction action) {
        main.shareAs(action);
    }

    public static void relayGoogleAccountResult(ScanWritrMain main, ActivityResult result) {
        main.handleGoogleAccountResult(result);
    }

    public static void showConfirmDialog(ScanWritrMain main, DialogInterface.OnClickListener positiveClick) {
        main.showFormatChooser(positiveClick);
    }

    public static void shareByEmail(ScanWritrMain main) {
        main.shareViaEmail();
    }

    /**
     * Back press order matters. An open drawer is closed, but handling continues. An open popup is
     * dismissed and consumes the press. Otherwise the root folder asks to quit, the ".search"
     * folder leaves search, and any other folder closes the activity only while busyFlag is false;
     * when busy the press is ignored.
     */
    private void handleBackPress() {
        try {
            DrawerLayout drawer = drawerLayout;
            // This step does not return, so one press can close the drawer and also run the popup
            // and folder steps below.
            if (drawer != null && drawer.C(8388611)) {
                drawerLayout.d(8388611);
            }

            PopupWindow popup = popupWindow;
            if (popup != null && popup.isShowing()) {
                popupWindow.dismiss();
                // Returning here keeps a popup dismissal from also navigating or quitting.
                return;
            }
            if (AppUtils.isCurrentFolderRoot()) {
                confirmQuit();
            } else if (AppUtils.getCurrentFolder().equals(".search")) {
                clearSearch(true);
            } else if (!busyFlag) {
                closeActivity();
            }
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    public static void relayIgnoredResult(ActivityResult result) {
        ignoreActivityResult(result);
    }

    public static void checkStoragePermission(ScanWritrMain main) {
        main.checkExternalStoragePermission();
    }

    public static void setStatusText(ScanWritrMain main, String title) {
        main.setCurrentName(title);
    }

    public static void relayImageEditResult(ScanWritrMain main, ActivityResult result) {
        main.onImageEditResult(result);
    }

    public static boolean hasPendingPermission(ScanWritrMain main) {
        return main.checkBatchSource();
    }

    public static void printFiles(ScanWritrMain main) {
        main.printPdf();
    }

    public static void relayPdfResult(ScanWritrMain main, ActivityResult result) {
        main.handlePdfResult(result);
    }

    public static void updateSelection(ScanWritrMain main) {
        main.refreshSelection();
    }

    public static void hideSearch(ScanWritrMain main) {
        main.closeSearch();
    }

    public static void relayLauncherFifteen(ScanWritrMain main, ActivityResult result) {
        main.onLauncherFifteen(result);
    }

    public static void combineLists(ScanWritrMain main, List list, List other) {
        main.mergeLists(list, other);
    }

    public static void exportPages(ScanWritrMain main, List list, boolean flag, String name) {
        main.exportPdf(list, flag, name);
    }

    public static void relayLauncherSixteen(ScanWritrMain main, ActivityResult result) {
        main.onLauncherSixteen(result);
    }

    public static void clearSelection(ScanWritrMain main) {
        main.clearCache();
    }

    public static void loadPages(ScanWritrMain main, boolean flag, String name) {
        main.loadPagesForExport(flag, name);
    }

    public static void relayScanResult(ScanWritrMain main, ActivityResult result) {
        main.handleScanResult(result);
    }

    public static void navigateTo(ScanWritrMain main, String path) {
        main.confirmSaveThenNavigate(path);
    }

    public static void sendFilesVia(ScanWritrMain main, List list, Intent intent, String mimeType, boolean flag, String title, String text) {
        main.sendFiles(list, intent, mimeType, flag, title, text);
    }

    public static AlertDialog getActiveDialog(ScanWritrMain main) {
        return main.activeDialog;
    }

    public static void openPdfFile(ScanWritrMain main, File file, boolean flag) {
        main.openPdf(file, flag);
    }

    public static void openSelected(ScanWritrMain main) {
        main.openSelectedDocuments();
    }

    /**
     * Without a focused view there is no window token to pass, so nothing is hidden.
     */
    private void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    public static ProgressDialog getProgressDialog(ScanWritrMain main) {
        return main.progressDialog;
    }

    public static void setStorageFlag(ScanWritrMain main, boolean value) {
        main.copySelectedPages(value);
    }

    public static void setPanelVisibility(ScanWritrMain main, boolean visible, boolean trialEnded) {
        main.openAccountSettings(visible, trialEnded);
    }

    public static Dialog getMainDialog(ScanWritrMain main) {
        return main.confirmDialog;
    }

    public static void resetSelection(ScanWritrMain main) {
        main.clearDirtyState();
    }

    public static void refreshAds(ScanWritrMain main) {
        main.chooseFavoriteEmail();
    }

    public static AdLayout getAdLayout(ScanWritrMain main) {
        return main.adLayout;
    }

    public static void finishRestore(ScanWritrMain main) {
        main.reloadFromCache();
    }

    public static void configureView(ScanWritrMain main, String str, boolean hasSubfolders, int folderCount, int fileCount, boolean showFolders, boolean showFiles, boolean append) {
        main.applyViewConfig(str, hasSubfolders, folderCount, fileCount, showFolders, showFiles, append);
    }

    public static AdView getAdView(ScanWritrMain main) {
        return main.adView;
    }

    public static void deleteList(ScanWritrMain main, List list, boolean permanently) {
        main.deleteFiles(list, permanently);
    }

    public static void setToolbarVisible(ScanWritrMain main, boolean value) {
        main.setAdsEnabled(value);
    }

    private void dismissPopupMenu() {
        PopupMenu menu = popupMenu;
        if (menu != null) {
            menu.dismiss();
        }
    }

    /**
     * Returns columnCount.
     */
    public static int getSortMode(ScanWritrMain main) {
        return main.columnCount;
    }

    public static void showTempFile(ScanWritrMain main, File file) {
        main.openTempFile(file);
    }

    public static void onCardClick(ScanWritrMain main, View view) {
        main.onItemClick2(view);
    }

    /**
     * Returns pageCount.
     */
    public static int getViewMode(ScanWritrMain main) {
        return main.pageCount;
    }

    public static void onMoreClick(ScanWritrMain main, View v) {
        main.onNewDocumentClick(v);
    }

    public static void showCamera(ScanWritrMain main) {
        main.checkCloudAccount();
    }

    public static BroadcastReceiver getReceiver(ScanWritrMain main) {
        return main.storageReceiver;
    }

    public static void syncFromCloud(ScanWritrMain main) {
        main.downloadSelected();
    }

    public static void launchCamera(ScanWritrMain main) {
        main.startCamera();
    }

    public static boolean isConversionPending(ScanWritrMain main) {
        return main.conversionPending;
    }

    public static void importFileFrom(ScanWritrMain main, File file) {
        main.importFile(file);
    }

    public static void runOcr(ScanWritrMain main, List list) {
        main.loadFilesInBackground(list);
    }

    public static MenuItem getDownloadMenuItem(ScanWritrMain main) {
        return main.downloadMenuItem;
    }

    public static void saveCopy(ScanWritrMain main, File file) {
        main.saveFileCopy(file);
    }

    public static void importInto(ScanWritrMain main, List list, List other, String name) {
        main.importFiles(list, other, name);
    }

    public static DrawerLayout getDrawerLayout(ScanWritrMain main) {
        return main.drawerLayout;
    }

    public static String getComputedName(ScanWritrMain main, List list, boolean flag, String name) {
        return main.computeName(list, flag, name);
    }

    public static void goUp(ScanWritrMain main) {
        main.goToParentFolder();
    }

    /**
     * The annotation value and the request code passed to requestPermissions below are both 22.
     * Keep them equal.
     */
    @OnPermissionGranted(22)
    private void checkExternalStoragePermission() {
        // From API 33 on, WRITE_EXTERNAL_STORAGE is not granted to apps, so this branch skips the
        // check and runs the granted path directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = true;
            addDemoDocument();
            // Old files are converted only while the activity is resumed. Otherwise
            // conversionPending defers the work; isConversionPending exposes that flag.
            if (isResumed) {
                convertOldFiles();
            } else {
                conversionPending = true;
            }
            refreshGalleryOnly(false);
            return;
        }
        // Decision order: if granted, continue. If not yet requested, ask once. If permanently
        // denied and no rationale shown yet, show the settings rationale once. Otherwise show a
        // blocking dialog that can only quit. permissionRequested and rationaleShown make each
        // prompt appear at most once per activity instance.
        if (PermissionHelper.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissionRequested = true;

            addDemoDocument();

            if (isResumed) {
                convertOldFiles();
            } else {
                conversionPending = true;
            }

            refreshGalleryOnly(false);

        } else if (!permissionRequested) {

            // ask for WRITE_EXTERNAL_STORAGE permission
            permissionRequested = true;

            // Setting permissionRequested before this call means a later call with the permission
            // still missing falls through to the branches below instead of asking again.
            PermissionHelper.requestPermissions(
                    this,
                    getString(StringResources.request_external_storage_access),
                    22,
                    "android.permission.WRITE_EXTERNAL_STORAGE");

        } else if (PermissionHelper.isPermanentlyDenied(this, "android.permission.WRITE_EXTERNAL_STORAGE") & !rationaleShown) {

            // show dialog with rationale, then go to app settings
            rationaleShown = true;
            // rationaleShown is set first, so this settings dialog appears at most once per
            // activity instance.
            new AppSettingsDialog.Builder(this).setRationale(StringResources.permissions_storage_rationale).build().show();
        } else {

            // alert the user that we can't run without write storage permission,
            // and give them a button to quit the app
            new AlertDialog.Builder(this).setMessage(StringResources.error_no_write_permission).setCancelable(false).setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                // The dialog is not cancelable and has one button, so the only way out is closing
                // the activity.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ScanWritrMain.this.finish();
                }
            }).show();
        }
    }

    /**
     * The annotation value matches request code 17 passed below. The saved account name lives in
     * this activity's private preferences under "pref_google_account_name". With no saved name,
     * the account chooser opens only once per activity instance.
     */
    @OnPermissionGranted(17)
    private void chooseAccount() {
        Log.d("ScanWritrMain", "chooseAccount: Choosing account");
        // Check that we have the necessary permission
        if (PermissionHelper.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            Log.d("ScanWritrMain", "chooseAccount: we have permission");
            String account =
                    getPreferences(Context.MODE_PRIVATE)
                            .getString("pref_google_account_name", null);
            // A saved account is reused and Drive connects without asking the user again.
            if (account != null) {
                driveCredential.setSelectedAccountName(account);
                connectGDriveWithPlayServices(true);
            } else {
                // Start a dialog from which the user can choose an account
                if (!accountRequested) {
                    // accountRequested is set before launching and is not cleared here. Later
                    // calls without a saved account do nothing instead of opening a second
                    // chooser.
                    accountRequested = true;
                    accountLauncher.launch(driveCredential.newChooseAccountIntent());
                }
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            PermissionHelper.requestPermissions(
                    this,
                    getString(StringResources.request_accounts_for_gdrive),
                    17, // REQUEST_CODE_GET_ACCOUNTS
                    "android.permission.GET_ACCOUNTS");
        }
    }

    public static boolean isRestartPending(ScanWritrMain main) {
        return main.restartPending;
    }

    public static String sanitize(ScanWritrMain main, String name) {
        return main.sanitizeFileName(name);
    }

    public static void startSync(ScanWritrMain main) {
        main.syncCloud();
    }

    public static String getPendingName(ScanWritrMain main) {
        return main.pendingName;
    }

    public static String getBuiltPath(ScanWritrMain main, String name, File file) {
        return main.buildPath(name, file);
    }

    public static void saveDocument(ScanWritrMain main) {
        main.saveCurrent();
    }

    public static String getPendingFolder(ScanWritrMain main) {
        return main.pendingFolder;
    }

    public static String getPath(ScanWritrMain main) {
        return main.getCurrentPath();
    }

    public static void addDemoIfNeeded(ScanWritrMain main) {
        main.addDemoDocumentIfNeeded();
    }
}
