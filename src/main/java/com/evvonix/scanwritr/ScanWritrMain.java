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
import app.res.StringResources;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import pub.devrel.easypermissions.AppSettingsDialog;
import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.Toast;
import app.document2.DocumentException;
import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import app.scan.core.BackgroundTask;
import common.SelectionState;
import app.document.SwrdArchive;
import java.io.FileNotFoundException;
import language.LanguageCallback;
import language.LanguageDownloader;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.cloud.DropboxSync;
import app.res.ColorRes;
import app.tasks.TaskRunner;
import app.template.CurrentTemplate;
import app.template.DocumentTemplate;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import java.text.DateFormat;
import android.util.TypedValue;
import com.evvonix.scanwritr.dragndrop.DragDropHelper;
import access.AccessCheck;
import app.cloud.CloudTransferQueue;
import app.scan.core.ProgressDialogFragment;
import app.document.SwrdIndex;
import app.document2.Document;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import app.cloud.GDriveStorage;
import app.res.IdRes;
import app.scan.core.AdManager;
import app.scan.core.DocumentEnhanceState;
import app.scan.core.TempFileCleaner;
import java.util.Arrays;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.MotionEvent;
import crop.CropInfoFile;
import search.IndexUpdater;
import java.io.FileOutputStream;
import java.util.Set;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import app.scan.core.DocumentConvertState;
import app.document2.TwfFile;
import pub.devrel.easypermissions.EasyPermissions;
import tasks.ConnectionState;
import tasks.TaskEvent;
import android.text.TextUtils;
import android.widget.CheckBox;
import com.evvonix.scanwritr.R;
import app.res.LayoutRes;
import app.scan.core.FaxState;
import app.scan.core.MenuItem2;
import com.google.api.client.util.ExponentialBackOff;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import account.SubscriptionCheck;
import com.google.android.gms.common.GoogleApiAvailability;
import core.MainState;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ImageButton;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import com.google.android.gms.analytics.GoogleAnalytics;
import app.files.FileMoveTask;
import app.res.MenuRes;
import java.lang.reflect.Method;
import android.app.Application;
import android.provider.MediaStore;
import androidx.activity.result.contract.ActivityResultContracts;
import app.res.DrawableRes;
import app.scan.core.SelectableArrayAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evvonix.scanwritr.introanim.MainActivity;
import java.io.FilenameFilter;
import tasks.TaskManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import cloud.CloudSession;
import pub.devrel.easypermissions.AfterPermissionGranted;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.android.gms.common.ConnectionResult;
import app.res.XmlRes;
import com.evvonix.scanwritr.util.googleauth.GoogleOAuthActivity;

/**
 * The EasyPermissions callbacks arrive through onRequestPermissionsResult, which hands each result
 * to EasyPermissions, and TaskManager.Listener delivers onTaskFinished and onTaskResult, which
 * refresh the cloud state and resync a cloud folder.
 */
public class ScanWritrMain extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, TaskManager.Listener {

    /**
     * Passed to prepareShare through performAction and to performListAction. The fax menu item uses
     * FAX_IT.
     *
     * performListAction acts only on SAVE_TO_PHOTO_GALLERY and FAX_IT; any other value completes
     * there with "OK" and does nothing.
     */
    public enum ShareAction { SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT;
		/**
		 * Builds a new array on each call, listing every constant in declaration order, so a
		 * caller can change it without touching the enum.
		 */
		public static ShareAction[] all() {
			return new ShareAction[]{SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT};
		}
	}

    /**
     * Static fields belong to the class, not to one activity instance. They survive the activity
     * being recreated within the same process and are shared by every instance.
     *
     * The document the clipboard pages came from; clearClipboard deletes its work directory unless
     * it is the open document.
     */
    public static File clipboardSourceFile;
    public static boolean initialized;
    /**
     * The OAuth scope list that connectGDrive and signOutGoogleDrive give to
     * GoogleAccountCredential.usingOAuth2; getDriveScopes returns this same array object.
     */
    public static final String[] driveScopes = {"https://www.googleapis.com/auth/drive.file"};
    public static int pendingCount = 0;
    public static String cloudAccount = "";
    /**
     * Name of the virtual Google Drive folder: openFolderPath, updateCloudStatus, onTaskResult and
     * resetSyncFlags test whether the current folder starts with it.
     */
    public static String gdriveFolderName = ".gdrive";
    public static boolean gdriveEnabled = false;
    /**
     * Name of the virtual Dropbox folder; a current folder starting with it makes
     * updateCloudStatus connect Dropbox and set it as the provider.
     */
    public static String dropboxFolderName = ".dropbox";
    /**
     * Set by signOutGoogleDrive; resetSyncFlags then leaves a .gdrive folder for the root,
     * refreshes the root listing and clears the flag again.
     */
    public static boolean dropboxEnabled = false;
    // Files picked by the user; kept in step with renames and moves
    public static ArrayList<File> pendingFiles = new ArrayList<>();
    /**
     * Raw static list; nothing in this class reads or writes it beyond this initialiser.
     */
    public static List fileList = new ArrayList<>();
    /**
     * The clipboard: copySelectedPages fills it, pasteClipboard copies or moves its files, and
     * clearClipboard empties it. excludeFiles and clearClipboard are the places that change it,
     * and excludeFiles replaces the list object, so a reference taken earlier through
     * getRecentFileNames keeps the old list.
     */
    public static ArrayList<File> pendingFiles2 = new ArrayList<>();
    /**
     * Pages cut out of an open archive and already pasted elsewhere; copyOrMoveFiles adds them and
     * openPdf deletes and purges them when the archive is closed with success false.
     */
    public static ArrayList clipboardFiles = new ArrayList<>();
    /**
     * True when the clipboard holds a cut rather than a copy; pasteClipboard then moves instead of
     * copying, and clearClipboard deletes cut pages that came from a document.
     */
    public static boolean clipboardCut = false;
    /**
     * resetSyncFlags compares it with GDriveStorage.isConnected(); any difference counts as a
     * changed cloud setup and may refresh the root listing.
     */
    public static boolean cloudBusy = false;
    /**
     * Static monitor for setCloudStatusIndex, so two calls do not interleave their flipper
     * changes.
     */
    public static Object lock = new Object();
    /**
     * The page last opened in the editor in batch mode; closeActivity and a cancelled capture or
     * crop reopen it, and opening an archive resets it to null.
     */
    public File currentFile;
    public Snackbar snackbar;
    public boolean gdriveLinked;
    public boolean dropboxLinked;
    public String pendingName;
    /**
     * downloadSelected reads this value back through getPendingFolder and sends it to the token
     * endpoint as the refresh token.
     */
    public String pendingFolder;
    public String currentFileName;
    /**
     * True from onResume until onPause; convertOldFiles only shows its progress dialog while it is
     * set and otherwise marks conversionPending.
     */
    public boolean isResumed;
    /**
     * Set when the old-file conversion had to wait for the activity to be resumed.
     */
    public boolean conversionPending;
    public ActivityResultLauncher imageZoomLauncher;
    /**
     * Launcher for request code 10 (account settings); its result reaches onLauncherSix through
     * relayLauncherSix.
     */
    public ActivityResultLauncher<Intent> accountLauncher;
    public ActivityResultLauncher editLauncher;
    /**
     * Launches the introduction screen from showIntroIfNeeded; its result reaches onLauncherNine.
     */
    public ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Launches the Google sign-in screen from connectGDrive; its result goes through
     * relayDropboxAuthResult to onGDriveAuthResult, which stores the returned tokens.
     */
    public ActivityResultLauncher<Intent> documentLauncher;
    //application context
    public Context context;
    public ActivityResultLauncher dropboxAuthLauncher;
    public ActivityResultLauncher scanLauncher;
    public ActivityResultLauncher secondScanLauncher;
    /**
     * The cloud status flipper inside the cloud menu item's action view, found in
     * onCreateOptionsMenu; null until the options menu exists, and setCloudStatusIndex does
     * nothing while it is null.
     */
    public AbxViewFlipper viewFlipper;
    public ActivityResultLauncher imageEditLauncher;
    public LinearLayout contentLayout;
    /**
     * Play services credential for Drive; connectGDrive creates it on demand, onAccountPicked and
     * chooseAccount set its account, and signOutGoogleDrive replaces it with one that has no
     * account.
     */
    public GoogleAccountCredential driveCredential;
    public ActivityResultLauncher pdfLauncher;
    public LinearLayout bottomLayout;
    public ActivityResultLauncher<Intent> galleryLauncher;
    public ActivityResultLauncher settingsLauncher;
    public Button actionButton;
    public ActivityResultLauncher ocrLauncher;
    // --- overview grid ---
    public AbxDraggableGridView gridView;
    public ActivityResultLauncher shareLauncher;
    public ActivityResultLauncher printLauncher;
    public ActivityResultLauncher<Intent> importLauncher;
    public ActivityResultLauncher<Intent> exportLauncher;
    public ActivityResultLauncher renameLauncher;
    public Bitmap bitmap;
    /**
     * Indeterminate progress view that setProgressState shows or hides; it may still be null
     * before onCreate finds it, which setProgressState allows for.
     */
    public ProgressBar progressBar;
    public ActivityResultLauncher folderLauncher;
    public int progressValue;
    /**
     * Overlay that receives drag gestures; onCreate links it with the grid both ways and
     * setupDragListener forwards its events to DragDropHelper.
     */
    public AbxDragView dragView;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public ActionBar actionBar;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    /**
     * The floating new-document button; setViewMode hides it in item-pick mode and clearSearch
     * shows it again.
     */
    public FloatingActionButton fab;
    /**
     * The folder that was open when a search began; clearSearch(true) opens it again.
     */
    public String currentPath = "";
    /**
     * Path of the image or document that came in through an intent, set by openIntentDocument and
     * handleSendIntent.
     */
    public String currentImagePath = null;
    public DebugLog progressTracker = new DebugLog();
    /**
     * Set through setSelectionVisible; updateSelectionBars shows the ad container while it is true
     * and the footer while it is true outside the date header mode.
     */
    public boolean loading = false;
    /**
     * The active search text; filterByName clears it for any folder outside .search, and grid
     * reloads pass it to the adapter.
     */
    public String searchQuery = "";
    /**
     * Holds the grid width in pixels from the last column pass; 0 until the first one.
     */
    // --- cloud sync ---
    public Integer connectionStatus = 0;
    /**
     * Grid column count from updateGridColumns (3, 5 or 7). getSortMode returns it, and runSearch
     * and the result handlers pass it on as the rows argument of refreshGridFull.
     */
    public int columnCount = 0;
    /**
     * Grid column width in pixels from updateGridColumns, passed on as the cols argument of
     * refreshGridFull. It stays 0 until the first column pass, so earlier grid setups only park
     * their scroll path.
     */
    public int pageCount = 0;
    /**
     * Set by toggleAds and by the purchase error callback through setSelectionMode;
     * showInterstitial shows an ad only while it is true.
     */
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
    /**
     * The dialog most recently opened by confirmQuit or doDuplicate; getActiveDialog exposes it.
     */
    public AlertDialog activeDialog = null;
    /**
     * Created with the activity on the thread that builds it, so posted runnables run there;
     * showProgressDialog and updateProgress use it to reach the dialog from worker threads.
     */
    public Handler handler = new Handler();
    /**
     * Busy guard: addFromCamera refuses to start while it is set, a grid drag sets it,
     * handleBackPress does not close an archive or folder while it is set, and
     * handleActivityResult or a denied permission clear it.
     */
    public boolean busyFlag = false;
    public Object syncLock = new Object();
    public boolean adsLoaded = false;
    public AdView adView = null;
    public AdLayout adLayout = null;
    /**
     * The interstitial ad of the alternative ad build; only that build creates it, and
     * showInterstitial and reloadAd check for null.
     */
    public InterstitialAd interstitialAd = null;
    public RelativeLayout adContainer = null;
    public LinearLayout bannerLayout = null;
    public LinearLayout footerLayout = null;
    public LinearLayout headerLayout = null;
    public Button upgradeButton = null;
    public boolean dialogShowing = false;
    /**
     * Captured while the field initialisers run; unlockOrientation restores it once no orientation
     * lock remains.
     */
    public final int initialOrientation = getRequestedOrientation();
    /**
     * The ids of the orientation locks held; lockOrientation adds an id once and unlockOrientation
     * removes it, restoring the orientation when the list becomes empty.
     */
    public ArrayList lockedOrientations = new ArrayList<>();
    public boolean firstRun = true;
    /**
     * Unregistered in onPause when it is set.
     */
    public BroadcastReceiver storageReceiver = null;
    public MenuItem deleteLocalMenuItem = null;
    public MenuItem uploadMenuItem = null;
    public MenuItem downloadMenuItem = null;
    /**
     * Holds the last value updateUpgradeItem was given, written through setDirty.
     */
    public boolean isDriveSignedIn = false;
    public MenuItem shareMenuItem = null;
    public PopupWindow popupWindow = null;
    public MenuItem settingsMenuItem = null;
    /**
     * Keeps chooseAccount from opening the account chooser a second time; opening .gdrive, signing
     * out of Drive or setAccountRequested reset it.
     */
    public boolean accountRequested = false;
    public LinearLayout emptyLayout = null;
    /**
     * The empty-folder message; updateEmptyText fills it, and showStatus reuses it as a status
     * line while cloud connection progress shows.
     */
    public TextView emptyText = null;
    public Toolbar toolbar = null;
    public TextView titleText = null;
    // --- batch mode ---
    /** True while a batch index is active */
    public boolean batchMode = false;
    /** Directory of the active batch archive (set when batchMode is true) */
    public File batchDir = null;
    /** Set when the batch index was changed and saved */
    public boolean batchPending = false;
    public int retryCount = 0;
    public NavigationView navigationView = null;
    public String currentFolderPath = null;
    public boolean driveChecked = false;
    public boolean accountChecked = false;
    /**
     * Lets checkExternalStoragePermission ask the user once; a later denial goes on to the
     * settings dialog or the quit dialog.
     */
    public boolean permissionRequested = false;
    /**
     * Makes the settings rationale dialog appear only once per activity instance.
     */
    public boolean rationaleShown = false;
    /**
     * Written by setOverwriteAll.
     */
    public boolean historyVisible = false;
    /**
     * Read by isRestartPending; nothing here sets it.
     */
    public boolean restartPending = false;

    /**
     * Popup menu handler. It reads the grid selection first, then dismisses the popup, then
     * dispatches on the tapped view's id. Several entries reach their action through static
     * wrappers whose names differ from what they run, so follow each call; any throwable is only
     * logged, leaving the popup closed.
     */
    public View.OnClickListener menuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int id = view.getId();
                // Read before the dispatch; rename uses its first entry, and the menu keeps rename
                // disabled unless exactly one item is selected outside batch mode.
                List selected = ((com.evvonix.scanwritr.FileGridAdapter) getGridView(ScanWritrMain.this).getAdapter()).getSelectedFiles();
                getPopupWindow(ScanWritrMain.this).dismiss();

                if (id == IdRes.menu_add_new_folder) {
                    ScanWritrMain.this.addNewFolder();
                } else if (id == IdRes.menu_add_from_camera) {
                    ScanWritrMain.this.addFromCamera();
                } else if (id == IdRes.menu_add_from_gallery) {
                    ScanWritrMain.this.addFromGallery();
                } else if (id == IdRes.menu_copy) {
                    // setStorageFlag runs copySelectedPages, false meaning copy.
                    setStorageFlag(ScanWritrMain.this, false);
                } else if (id == IdRes.menu_cut) {
                    // true makes the clipboard a cut, so pasting moves the files.
                    setStorageFlag(ScanWritrMain.this, true);
                } else if (id == IdRes.menu_ocr) {
                    // runOcr runs loadFilesInBackground, which collects the pages and then asks
                    // for the OCR language.
                    runOcr(ScanWritrMain.this, selected);
                } else if (id == IdRes.menu_paste) {
                    // invokeStartCloudSync runs startCloudSync, which pastes the clipboard after
                    // the cloud login check.
                    invokeStartCloudSync(ScanWritrMain.this);
                } else if (id == IdRes.menu_duplicate) {
                    ScanWritrMain.this.doDuplicate(null);
                } else if (id == IdRes.menu_rename) {
                    ScanWritrMain.this.renameFile((View) null, (File) selected.get(0));
                } else if (id == IdRes.menu_sort_by) {
                    // sortBy opens the sort dialog through showSortOptions.
                    sortBy(ScanWritrMain.this);
                } else if (id == IdRes.menu_clear_selection) {
                    // clearSelection runs clearCache, which unselects every grid item.
                    clearSelection(ScanWritrMain.this);
                } else if (id == IdRes.menu_select_all) {
                    // selectAll runs refreshAdapter, which selects every item and refreshes the
                    // action buttons.
                    selectAll(ScanWritrMain.this);
                } else if (id == IdRes.menu_share) {
                    ScanWritrMain.this.doShare(null);
                } else if (id == IdRes.menu_download_from_cloud) {
                    // syncFromCloud runs downloadSelected, which refreshes the Drive access token
                    // and reloads the listing.
                    syncFromCloud(ScanWritrMain.this);
                } else if (id == IdRes.menu_upload_to_cloud) {
                    // invokeRefreshList runs refreshList, which uploads the selected files to the
                    // current cloud provider.
                    invokeRefreshList(ScanWritrMain.this);
                } else if (id == IdRes.menu_delete_local_copy) {
                    // The true flag switches confirmDelete to its delete-local-copy wording.
                    ScanWritrMain.this.confirmDelete(null, true);
                } else if (id == IdRes.menu_delete) {
                    ScanWritrMain.this.doDelete(null);
                } else if (id == IdRes.menu_settings) {
                    ScanWritrMain.this.openSettings();
                } else if (id == IdRes.menu_email) {
                    // shareByEmail runs exportSelection with an empty subject.
                    shareByEmail(ScanWritrMain.this);
                } else if (id == IdRes.menu_print) {
                    printFiles(ScanWritrMain.this);
                } else if (id == IdRes.menu_fax) {
                    // performAction runs prepareShare with FAX_IT.
                    performAction(ScanWritrMain.this, ShareAction.FAX_IT);
                }
            } catch (Throwable th) {
                // Any failure, such as a missing adapter, is only logged.
                AppUtils.logError(th);
            }
        }
    };

    /**
     * The static relays and accessors below let launcher lambdas, anonymous classes and other
     * classes reach instance members; each forwards its arguments unchanged, and several target
     * members with different names, so check the body before relying on the name.
     */
    public static void relayImageZoomResult(ScanWritrMain main, ActivityResult result) {
        main.onImageZoomResult(result);
    }

    public static void setPendingName(ScanWritrMain main, String value) {
        main.pendingName = value;
    }

    /**
     * Selects every grid item, through refreshAdapter.
     */
    public static void selectAll(ScanWritrMain main) {
        main.refreshAdapter();
    }

    public static void relayEditResult(ScanWritrMain main, ActivityResult result) {
        main.onEditResult(result);
    }

    public static void relayCropResult(ScanWritrMain main, ActivityResult result) {
        main.onCropResult(result);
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

    /**
     * Reloads the adapter listing through sortByName; the grid is not notified here.
     */
    public static void reloadListing(ScanWritrMain main) {
        main.sortByName();
    }

    public static void relayCameraResult(ScanWritrMain main, ActivityResult result) {
        main.onCameraResult(result);
    }

    public static void setCurrentFile(ScanWritrMain main, File file) {
        main.currentFile = file;
    }

    public static void shareImagesOf(ScanWritrMain main, List list) {
        main.shareImages(list);
    }

    public static void relayDocumentResult(ScanWritrMain main, ActivityResult result) {
        main.onDocumentResult(result);
    }

    /**
     * Writes historyVisible.
     */
    public static void setOverwriteAll(ScanWritrMain main, boolean value) {
        main.historyVisible = value;
    }

    /**
     * Shows the JPEG share target list for these files, with folder passed through as the document
     * name.
     */
    public static void moveFilesTo(ScanWritrMain main, List list, String folder) {
        main.shareImagesAs(list, folder);
    }

    public static void relayLauncherFive(ScanWritrMain main, ActivityResult result) {
        main.onLauncherFive(result);
    }

    /**
     * Writes adsEnabled; the purchase error callback uses it to turn ads off.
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
     * Writes batchPending, the flag that the open archive has unsaved changes.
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
     * Writes batchDir, which getLastSavedFile and getBatchSource read back.
     */
    public static void setTempFile(ScanWritrMain main, File file) {
        main.batchDir = file;
    }

    /**
     * Puts the text into the action bar title and turns the drawer icon into the up arrow.
     */
    public static void showError(ScanWritrMain main, String title) {
        main.setTitleAndSyncDrawer(title);
    }

    /**
     * The Google sign-in result goes to onGDriveAuthResult.
     */
    public static void relayDropboxAuthResult(ScanWritrMain main, ActivityResult result) {
        main.onGDriveAuthResult(result);
    }

    /**
     * Writes batchMode.
     */
    public static void setOverwriteFlag(ScanWritrMain main, boolean value) {
        main.batchMode = value;
    }

    /**
     * Opens account settings with the toolbar shown, through showSearch.
     */
    public static void refreshTitle(ScanWritrMain main) {
        main.showSearch();
    }

    public static void relayLauncherNine(ScanWritrMain main, ActivityResult result) {
        main.onLauncherNine(result);
    }

    /**
     * Writes isDriveSignedIn.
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

    /**
     * Builds the selection list in ShareFilesTask with the given action.
     */
    public static void performAction(ScanWritrMain main, ShareAction action) {
        main.prepareShare(action);
    }

    /**
     * Runs shareToApp, which picks PDF, JPEG or ask from the share format setting.
     */
    public static void hideDialogs(ScanWritrMain main) {
        main.shareToApp();
    }

    public static void relayGoogleAccountResult(ScanWritrMain main, ActivityResult result) {
        main.onAccountPicked(result);
    }

    /**
     * Shows the PDF or JPEG format chooser with the given click listener.
     */
    public static void showConfirmDialog(ScanWritrMain main, DialogInterface.OnClickListener positiveClick) {
        main.showFormatChooser(positiveClick);
    }

    /**
     * Runs exportSelection with an empty subject, starting the email export.
     */
    public static void shareByEmail(ScanWritrMain main) {
        main.exportSelection();
    }

    /**
     * Back handling order: an open drawer is closed without stopping, an open popup menu is closed
     * and stops the press, the root folder asks to quit, the search folder clears the search, and
     * any other folder is left unless busyFlag is set.
     */
    private void handleBackPress() {
        try {
            DrawerLayout drawer = drawerLayout;
            if (drawer != null && drawer.isDrawerOpen(8388611)) {
                drawerLayout.closeDrawer(8388611);
            }

            PopupWindow popup = popupWindow;
            if (popup != null && popup.isShowing()) {
                popupWindow.dismiss();
                return;
            }
            // At the root, confirmQuit also ends item-pick mode when the app was started to pick a
            // file.
            if (AppUtils.isCurrentFolderRoot()) {
                confirmQuit();
            } else if (AppUtils.getCurrentFolder().equals(".search")) {
                // true also reopens the folder the search began in.
                clearSearch(true);
            } else if (!busyFlag) {
                // In an open archive this reopens a page or asks about the empty document;
                // elsewhere it goes to the parent folder.
                closeActivity();
            }
        } catch (Throwable th) {
            AppUtils.logError(th);
        }
    }

    /**
     * Result of the fax screen (request code 9); it is discarded.
     */
    public static void relayIgnoredResult(ActivityResult result) {
        ignoreResult(result);
    }

    public static void checkStoragePermission(ScanWritrMain main) {
        main.checkExternalStoragePermission();
    }

    /**
     * Passes the text on as the subject of exportSelection; chooseFavoriteEmail uses it for a
     * favourite address.
     */
    public static void setStatusText(ScanWritrMain main, String title) {
        main.exportSelection(title);
    }

    public static void relayImageEditResult(ScanWritrMain main, ActivityResult result) {
        main.onImageEditResult(result);
    }

    /**
     * Recomputes batchMode from the current index and returns it.
     */
    public static boolean hasPendingPermission(ScanWritrMain main) {
        return main.updateBatchMode();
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
        main.mergeWithLanguage(list, other);
    }

    public static void exportPages(ScanWritrMain main, List list, boolean flag, String name) {
        main.exportPdf(list, flag, name);
    }

    public static void relayLauncherSixteen(ScanWritrMain main, ActivityResult result) {
        main.onLauncherSixteen(result);
    }

    /**
     * Clears the grid selection through clearCache.
     */
    public static void clearSelection(ScanWritrMain main) {
        main.clearCache();
    }

    public static void loadPages(ScanWritrMain main, boolean flag, String name) {
        main.loadPagesForExport(flag, name);
    }

    public static void relayScanResult(ScanWritrMain main, ActivityResult result) {
        main.handleScanResult(result);
    }

    /**
     * Goes to a folder, first asking to save or drop an open archive's changes.
     */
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
     * Hides the soft keyboard using the focused view's window token; with nothing focused there is
     * nothing to hide.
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

    /**
     * Puts the selection on the clipboard: true cuts, false copies.
     */
    public static void setStorageFlag(ScanWritrMain main, boolean value) {
        main.copySelectedPages(value);
    }

    /**
     * Opens account settings with the toolbar and skip flags.
     */
    public static void setPanelVisibility(ScanWritrMain main, boolean visible, boolean trialEnded) {
        main.openAccountSettings(visible, trialEnded);
    }

    public static Dialog getMainDialog(ScanWritrMain main) {
        return main.confirmDialog;
    }

    /**
     * Runs clearDirtyState, which does nothing.
     */
    public static void resetSelection(ScanWritrMain main) {
        main.clearDirtyState();
    }

    /**
     * Opens the favourite email chooser through chooseFavoriteEmail.
     */
    public static void refreshAds(ScanWritrMain main) {
        main.chooseFavoriteEmail();
    }

    public static AdLayout getAdLayout(ScanWritrMain main) {
        return main.adLayout;
    }

    /**
     * Starts the background clean-up of old source files through reloadFromCache.
     */
    public static void finishRestore(ScanWritrMain main) {
        main.reloadFromCache();
    }

    /**
     * Grid setup through applyViewConfig, which maps its arguments onto refreshGridFull in the
     * same order.
     */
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
        main.setSelectionVisible(value);
    }

    private void dismissPopupMenu() {
        PopupMenu menu = popupMenu;
        if (menu != null) {
            menu.dismiss();
        }
    }

    /**
     * Returns the grid column count, not a sort setting.
     */
    public static int getSortMode(ScanWritrMain main) {
        return main.columnCount;
    }

    public static void showTempFile(ScanWritrMain main, File file) {
        main.openTempFile(file);
    }

    public static void onCardClick(ScanWritrMain main, View view) {
        main.showMainMenu(view);
    }

    /**
     * Returns the grid column width in pixels.
     */
    public static int getViewMode(ScanWritrMain main) {
        return main.pageCount;
    }

    /**
     * Opens the new-document sheet through onNewDocumentClick.
     */
    public static void onMoreClick(ScanWritrMain main, View v) {
        main.onNewDocumentClick(v);
    }

    /**
     * Shows the favourite email menu item when it is enabled, through checkCloudAccount.
     */
    public static void showCamera(ScanWritrMain main) {
        main.checkCloudAccount();
    }

    public static BroadcastReceiver getReceiver(ScanWritrMain main) {
        return main.storageReceiver;
    }

    /**
     * Refreshes the Drive access token, through downloadSelected.
     */
    public static void syncFromCloud(ScanWritrMain main) {
        main.downloadSelected();
    }

    /**
     * Starts the camera screen, asking for the camera permission first if needed.
     */
    public static void launchCamera(ScanWritrMain main) {
        main.startCamera();
    }

    public static boolean isConversionPending(ScanWritrMain main) {
        return main.conversionPending;
    }

    public static void importFileFrom(ScanWritrMain main, File file) {
        main.importFile(file);
    }

    /**
     * Collects the pages of the given files and then asks for the OCR language.
     */
    public static void runOcr(ScanWritrMain main, List list) {
        main.loadFilesInBackground(list);
    }

    public static MenuItem getDownloadMenuItem(ScanWritrMain main) {
        return main.downloadMenuItem;
    }

    /**
     * Copies a folder tree with its indexes into a new folder, through saveFileCopy.
     */
    public static void saveCopy(ScanWritrMain main, File file) {
        main.saveFileCopy(file);
    }

    public static void importInto(ScanWritrMain main, List list, List other, String name) {
        main.importFiles(list, other, name);
    }

    public static DrawerLayout getDrawerLayout(ScanWritrMain main) {
        return main.drawerLayout;
    }

    /**
     * Builds the PDF of the files' large thumbnails at a temp path and returns that path.
     */
    public static String getComputedName(ScanWritrMain main, List list, boolean flag, String name) {
        return main.computeName(list, flag, name);
    }

    /**
     * Goes up one folder and refreshes the listing.
     */
    public static void goUp(ScanWritrMain main) {
        main.goToParentFolder();
    }

    /**
     * EasyPermissions calls this method again once every permission of request 22 is granted. The
     * order on success is: demo document, old-file conversion (now or later), the move to the app
     * folder, then the clean-up of old source files, then a listing refresh.
     */
    @AfterPermissionGranted(22)
    private void checkExternalStoragePermission() {
        // From API 33 the storage permission is not requested and startup goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = true;
            addDemoDocument();
            if (isResumed) {
                convertOldFiles();
            } else {
                conversionPending = true;
            }
            // queued after the conversion, which runs on the files where they are
            moveFilesIfNeeded();
            // and the clean-up of old source files after the move, in the folders they moved to
            reloadFromCache();
            refreshGalleryOnly(false);
            return;
        }
        // With storage access: same startup order as the API 33 branch.
        if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissionRequested = true;

            addDemoDocument();

            if (isResumed) {
                convertOldFiles();
            } else {
                conversionPending = true;
            }
            moveFilesIfNeeded();
            reloadFromCache();

            refreshGalleryOnly(false);

        } else if (!permissionRequested) {

            // ask for WRITE_EXTERNAL_STORAGE permission
            permissionRequested = true;

            // The answer arrives in onRequestPermissionsResult; a grant reruns this method, a
            // denial reaches onPermissionsDenied, which calls it again.
            EasyPermissions.requestPermissions(
                    this,
                    getString(StringResources.request_external_storage_access),
                    22,
                    "android.permission.WRITE_EXTERNAL_STORAGE");

        } else if (EasyPermissions.permissionPermanentlyDenied(this, "android.permission.WRITE_EXTERNAL_STORAGE") & !rationaleShown) {

            // show dialog with rationale, then go to app settings
            rationaleShown = true;
            // Permanently denied: the system settings screen is the only way left to grant it,
            // offered once.
            new AppSettingsDialog.Builder(this).setRationale(StringResources.permissions_storage_rationale).build().show();
        } else {

            // alert the user that we can't run without write storage permission,
            // and give them a button to quit the app
            new AlertDialog.Builder(this).setMessage(StringResources.error_no_write_permission).setCancelable(false).setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ScanWritrMain.this.finish();
                }
            }).show();
        }
    }

    /**
     * EasyPermissions reruns this method once GET_ACCOUNTS (request 17) is granted. A stored
     * account name is used at once; otherwise the account chooser opens once, and its result
     * reaches onAccountPicked.
     */
    @AfterPermissionGranted(17)
    private void chooseAccount() {
        Log.d("ScanWritrMain", "chooseAccount: Choosing account");
        // Check that we have the necessary permission
        if (EasyPermissions.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            Log.d("ScanWritrMain", "chooseAccount: we have permission");
            String account =
                    getPreferences(Context.MODE_PRIVATE)
                            .getString("pref_google_account_name", null);
            if (account != null) {
                // The stored account is selected on the credential before the Play services
                // connection uses it.
                driveCredential.setSelectedAccountName(account);
                connectGDriveWithPlayServices(true);
            } else {
                // Start a dialog from which the user can choose an account
                if (!accountRequested) {
                    accountRequested = true;
                    // accountLauncher2 routes the picked account to onAccountPicked, which stores
                    // it and connects.
                    accountLauncher2.launch(driveCredential.newChooseAccountIntent());
                }
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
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

    /**
     * Returns the sanitised name; buildDocumentName reads nothing from the file.
     */
    public static String getBuiltPath(ScanWritrMain main, String name, File file) {
        return main.buildDocumentName(name, file);
    }

    public static void saveDocument(ScanWritrMain main) {
        main.saveGalleryState();
    }

    public static String getPendingFolder(ScanWritrMain main) {
        return main.pendingFolder;
    }

    /**
     * Returns the FileProvider authority of this package, not a folder path.
     */
    public static String getPath(ScanWritrMain main) {
        return main.getCurrentPath();
    }

    public static void addDemoIfNeeded(ScanWritrMain main) {
        main.addDemoDocument();
    }

    public static boolean busy;
    public static int viewMode = 0;
    public static boolean cloudSyncing = false;
    public static List exportFiles = new ArrayList<>();
    public static boolean clipboardFromDocument = false;
    public LinearLayout actionsLayout;
    public ActivityResultLauncher<Intent> cropLauncher;
    public ActivityResultLauncher<Intent> signInLauncher;
    public ActivityResultLauncher<Intent> permissionLauncher;
    public ActivityResultLauncher<Intent> activityResultLauncher;
    public int selectedCount;
    public SelectionState selection = new SelectionState();
    public boolean refreshPending = false;
    public boolean reloadPending = false;
    public AlertDialog nameDialog = null;
    public Dialog messageDialog = null;
    public Dialog listDialog = null;
    public Dialog infoDialog = null;
    public boolean progressBlocking = false;
    public BroadcastReceiver receiver = null;
    public MenuItem pasteMenuItem = null;
    public MenuItem sortMenuItem = null;
    public boolean menuCreated = false;
    public MenuItem upgradeMenuItem = null;
    public PopupWindow cloudPopupWindow = null;
    public LinearLayout bottomSheetLayout = null;
    public TextView statusText = null;
    public boolean folderSelected = false;
    public File openedDocument = null;
    public boolean refreshing = false;
    public boolean resumedOnce = false;
    public boolean syncRequested = false;

    public static String getSearchQuery(ScanWritrMain main) {
        return main.searchQuery;
    }

    /**
     * Exports page index of count as a JPEG named after name and returns its path, showing
     * progress.
     */
    public static String invokeBuildExportPath(ScanWritrMain main, File file, int index, int count, String name) {
        return main.buildExportPath(file, index, count, name);
    }

    public static void invokeShareFiles(ScanWritrMain main) {
        main.shareFiles();
    }

    /**
     * lockId is an Integer, so remove(Object) drops that value rather than the element at that
     * index.
     */
    private void unlockOrientation(Integer lockId) {
        lockedOrientations.remove(lockId);
        // Locks do not count: after two lockOrientation(1) calls a single unlockOrientation(1)
        // already frees the orientation.
        if (lockedOrientations.size() < 1) {
            setRequestedOrientation(initialOrientation);
        }
    }

    /**
     * Many anonymous classes reach the grid through this accessor.
     */
    public static AbxDraggableGridView getGridView(ScanWritrMain main) {
        return main.gridView;
    }

    /**
     * Exports the page as the first of zero pages with no progress dialog and returns the JPEG
     * path.
     */
    public static String invokeExportPageNoPrompt(ScanWritrMain main, File file, String name) {
        return main.exportPageNoPrompt(file, name);
    }

    public static String[] getDriveScopes() {
        return driveScopes;
    }

    public static boolean isProgressBlocking(ScanWritrMain main) {
        return main.progressBlocking;
    }

    /**
     * Runs collectPendingFiles, which leaves folders out while folderSelected is set.
     */
    public static File[] invokeCollectPendingFiles(ScanWritrMain main) {
        return main.collectPendingFiles();
    }

    public static String getDropboxFolderName() {
        return dropboxFolderName;
    }

    /**
     * The cloud menu item from onCreateOptionsMenu; null before the menu exists.
     */
    public static MenuItem getCloudMenuItem(ScanWritrMain main) {
        return main.cloudItem;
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
     * Intentionally does nothing: the fax screen's result needs no handling.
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

    /**
     * EasyPermissions reruns this method once the camera permission (request 21) is granted.
     */
    @AfterPermissionGranted(21)
    private void startCamera() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            Intent cameraIntent = new Intent(this, DocumentSnapActivity.class);
            // Starts a fresh capture session before the camera screen opens.
            ScanSession.reset();

            cameraIntent.putExtra("ALLOW_MULTISCAN", true);
            cameraIntent.putExtra("ALLOW_ED", true);
            // Request code 1 goes to docPickerLauncher, whose result is handled by onCameraResult.
            launchForResult(cameraIntent, 1);
        } else {
            EasyPermissions.requestPermissions(this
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

    /**
     * Mode 3 (VIEW_MODE_FILE) is item-pick mode: the select toolbar replaces the floating button.
     * Any other mode shows the button.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        if (mode != 3) {
            selectFileToolbar.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {
            selectFileToolbar.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
        }
    }

    public static void setInfoDialog(ScanWritrMain main, Dialog dialog) {
        main.infoDialog = dialog;
    }

    public static boolean invokeRenameFile(ScanWritrMain main, File file, String name) throws DocumentException {
        return main.renameFolder(file, name);
    }

    public static void setReceiver(ScanWritrMain main, BroadcastReceiver receiver) {
        main.receiver = receiver;
    }

    public static void invokeStoreGDriveTokens(ScanWritrMain main, String first, String second, String third) {
        main.storeGDriveTokens(first, second, third);
    }

    /**
     * Reloads the listing for the current search text and invalidates the grid so it rebuilds its
     * item views.
     */
    private void reloadPageIndex() {
        AppUtils.pageIndex.reload(getApplicationContext(), gridView, searchQuery);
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
        if (!lockedOrientations.contains(lockId)) {
            lockedOrientations.add(lockId);
        }
        // Applied on every call, even when the id was already held.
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
        main.selectFile(file);
    }

    /**
     * Only wifi counts as a cloud connection here.
     */
    public boolean isConnectedToCloud() {
        return AppUtils.isOnWifi(context);
    }

    /**
     * Null without a stored Dropbox access token; with a token but no cached account it returns
     * the empty string.
     */
    public String getDropboxUserAccount() {
        if (getSharedPreferences("dropbox", 0).getString("accessToken", null) == null) {
            return null;
        }
        return getSharedPreferences("dropbox", 0).getString("userAccount", "");
    }

    // Pastes the clipboard files into the current folder, or into the open document
    public final void pasteClipboard(boolean move) {
        // Three paths: into a selected folder, as a new document built from pages cut or copied
        // out of an archive, or as a plain copy or move into the documents folder. An empty
        // clipboard does nothing.
        if (pendingFiles2.size() == 0) {
            return;
        }
        // All three paths paste into AppUtils.getDocumentsFolder(true).
        File targetFolder = new File(AppUtils.getDocumentsFolder(true));
        if (folderSelected) {
            // Only a flag for the toast; collectPendingFiles leaves the folders out in this mode.
            int hasFolders = 0;
            for (File pendingFile : (ArrayList<File>) pendingFiles2) {
                if (pendingFile.isDirectory()) {
                    hasFolders = 1;
                }
            }
            if (hasFolders != 0) {
                Toast.makeText(this.context, StringResources.skip_folders, Toast.LENGTH_SHORT).show();
            }
            // Shown while the files are collected; copyOrMoveFiles raises its own progress
            // afterwards.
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

                // Runs on the worker thread.
                public File[] loadFiles(Void... params) {
                    return ScanWritrMain.invokeCollectPendingFiles(ScanWritrMain.this);
                }

                // On the UI thread; any failure of the copy or move is shown as a copy error.
                public void onFilesLoaded(File[] files) {
                    ScanWritrMain.this.showProgress(false);
                    try {
                        // The last flag is passed as isDst; false here as in every other call in
                        // this class.
                        ScanWritrMain.this.copyOrMoveFiles(targetFolder, files, move, false);
                    } catch (Throwable throwable) {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showSnackbar(main.getString(StringResources.error_copy));
                        AppUtils.logError(throwable);
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        if (clipboardFromDocument) {
            showProgress(true);
            String folderPath = AppUtils.getDocumentsFolder(true);
            // The new archive takes the file name of the document the pages came from.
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

                // Worker thread: packs the clipboard pages into the new archive; any exception
                // yields null.
                public File createDocument(Void... params) {
                    try {
                        File[] files = ScanWritrMain.invokeCollectPendingFiles(ScanWritrMain.this);
                        // Passes true as the archive mode flag, with the clipboard pages as its
                        // files.
                        return SwrdArchive.archiveFilesMode(new File(folderPath, name), files, true);
                    } catch (Exception exception) {
                        return null;
                    }
                }

                public void onDocumentCreated(File file) {
                    ScanWritrMain.this.showProgress(false);
                    // The clipboard is cleared only once the archive exists, so a failed create
                    // keeps the pending files.
                    if (file != null) {
                        ScanWritrMain.this.clearClipboard();
                        EditorState.setModified(false);
                        // The user is asked at once for a name for the new document.
                        ScanWritrMain.renameFile(ScanWritrMain.this, file);
                        ScanWritrMain.invokeScrollToFile(ScanWritrMain.this, file);
                        // Brings the new archive in line with the cloud when cloud is enabled.
                        ScanWritrMain.this.removeFile(file);
                    } else {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showSnackbar(main.getString(StringResources.error_create_swrd));
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        File[] files = collectPendingFiles();
        // Conflicts are name clashes in the target folder as AppUtils.hasConflicts judges them.
        if (AppUtils.hasConflicts(targetFolder, files, move)) {
            String[] choices = {getString(StringResources.cancel), getString(StringResources.keep_both)};
            new AlertDialog.Builder(this).setTitle(StringResources.file_conflict)
                    .setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is Cancel and 1 is Keep both; only Keep both copies or moves.
                    if (which != 0) {
                        if (which == 1) {
                            ScanWritrMain.this.copyOrMoveFiles(targetFolder, files, move, false);
                        }
                    } else {
                        ScanWritrMain main = ScanWritrMain.this;
                        main.showSnackbar(main.getString(StringResources.canceled));
                    }
                }
            }).show();
        } else {
            copyOrMoveFiles(targetFolder, files, move, false);
        }
    }

    /**
     * Emails the files as a PDF through an app chooser limited to mail apps. The tracking event is
     * sent before the empty checks, so it is counted even when nothing is sent. The second
     * argument reaches shareDocument as its pdfPath: handlePdfResult gives the template PDF there,
     * or an empty string to have one built.
     */
    public final void sendEmail(List files, String subject, String recipient) {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P027");
        if (files == null) {
            return;
        }
        if (files.size() < 1) {
            Log.d("ScanWritrMain", "sendEmail: empty selection");
            return;
        }
        // True only when neither licence bit 1 nor bit 2 is set: flags 0 give true, flags 2 give
        // false. The value reaches sendFiles as the shrink flag.
        boolean plain = (AppUtils.settings.getAllowedFlags() & 2) == 0 && (AppUtils.settings.getAllowedFlags() & 1) == 0;
        // A SENDTO intent with a bare mailto: URI, so queryIntentActivities in sendFiles lists
        // only mail apps.
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        intent.putExtra("THIS_IS_AN_EMAIL_INTENT", true);
        if (recipient != null && recipient.length() > 0) {
            // Passed on as an extra read by the app's own share handling.
            intent.putExtra("MAIL_DEFAULT_RECIPIENT", recipient);
        }
        shareDocument(files, intent, getResources().getString(StringResources.export_send_to_email), plain, subject);
    }

    /**
     * Showing progress also sets progressBlocking, so grid taps are ignored until the progress is
     * hidden.
     */
    public void showProgress(boolean state) {
        setProgressState(state, state);
    }

    /**
     * OCR step two: the language picker shows progress while it works; the chosen language goes to
     * mergeFiles with the pages and their source documents.
     */
    public final void mergeWithLanguage(List first, List second) {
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
        // Each character is checked on its own: "a:b/c?" becomes "a_b_c_", and tabs or line breaks
        // (codes 0 to 31) also become "_".
        try {
            String result = "";
            for (int i = 0; i < name.length(); i++) {
                char charAt = name.charAt(i);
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
            // Any failure, such as a null name, falls back to this default document name.
            return "ScanWritrDocument";
        }
    }

    /**
     * Turns grid positions into files through the adapter, then uploads them.
     */
    public void uploadPositionsToCloud(ArrayList positions) {
        List files = new ArrayList<>();
        for (Integer position : (ArrayList<Integer>) positions) {
            int intValue = position;
            files.add(AppUtils.pageIndex.getFile(intValue));
        }
        uploadToCloud(files);
    }

    /**
     * With the ask-name setting, the typed name is sanitised before the share list shows. Without
     * it the default name is used, or when that is empty the base name of the first file, so a
     * first file "Scan.swrd" gives "Scan".
     */
    public final void shareImages(List files) {
        try {
            boolean askName = AppUtils.getDefaultBoolPref("pref_def_doc_name_ask", Boolean.FALSE);
            String defaultName = AppUtils.getDefaultStringPref("pref_def_doc_name", "");
            if (askName) {
                nameDialog = AppUtils.showDocumentNameDialog(this, defaultName, new AppUtils.PathCallback() {
                    @Override
                    public void onPath(String name) {
                        try {
                            String path = ScanWritrMain.sanitize(ScanWritrMain.this, name);
                            ScanWritrMain.moveFilesTo(ScanWritrMain.this, files, path);
                        } catch (Throwable throwable) {
                            AppUtils.logError(throwable);
                        }
                    }
                });
            } else {
                // files.get(0) is safe only because callers pass a non-empty list; shareImagesAs
                // itself returns on an empty one.
                shareImagesAs(files, defaultName.length() > 0 ? sanitizeFileName(defaultName) : AppUtils.getBaseName((File) files.get(0)));
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    /**
     * Both states use orientation lock id 1, so the screen cannot rotate while progress shows.
     */
    public void setProgressState(boolean show, boolean blocking) {
        Log.d("ScanWritrMain", "showProgress: " + show);
        try {
            if (show) {
                progressBlocking = blocking;
                View progressView = progressBar;
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
                // A rotation now would recreate the activity under the running task.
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
        // With no network nothing is done; false keeps isNetworkConnected from showing a snackbar.
        if (isNetworkConnected(false)) {
            if (AppUtils.isOnWifi(context)) {
                CloudStaticLogic.startSync();
            } else if (AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE)) {
                CloudStaticLogic.startSync();
            } else {
                // On mobile data without the mobile-data setting the sync waits for wifi.
                CloudStaticLogic.waitForWifi();
            }
        }
    }

    /**
     * Errors during sanitising fall back to the default document name.
     */
    public final String buildDocumentName(String name, File file) {
        try {
            return sanitizeFileName(name);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
            return "ScanWritrDocument";
        }
    }

    /**
     * Uploads files to Dropbox. The provider is read before switching folders, so it is the
     * provider of the folder the files came from; that provider records each uploaded remote path
     * afterwards.
     */
    public void uploadToCloud(List files) {
        clearClipboard();
        CloudProvider provider = CloudStaticLogic.getProvider();
        // Switching to the Dropbox folder makes updateCloudStatus set Dropbox as the provider.
        openFolderPath(dropboxFolderName);
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        // Copies the files into the cloud folder; AppUtils.refreshUploadItems then lists what to
        // upload.
        AppUtils.copyFiles(new File(AppUtils.getCloudFolder()), fileArray, false);
        List uploads = new ArrayList<>();
        AppUtils.refreshUploadItems();
        for (AppUtils.UploadItem item : (List<AppUtils.UploadItem>) AppUtils.uploadItems) {
            uploads.add(item.getFile());
        }
        // A single file uses the single upload call, more files the batch call.
        if (uploads.size() == 1) {
            CloudStaticLogic.upload(context, (File) uploads.get(0));
        } else {
            CloudStaticLogic.uploadAll(context, uploads);
        }
        if (provider != null) {
            for (AppUtils.UploadItem item : (List<AppUtils.UploadItem>) AppUtils.uploadItems) {
                provider.addUploaded(item.getRemotePath());
            }
        }
    }

    // Offers the other installed apps that accept JPEG images
    public final void shareImagesAs(List files, String name) {
        // Nothing is offered for a null or empty list.
        if (files == null) {
            return;
        }
        if (files.size() < 1) {
            return;
        }
        Resources resources = getResources();
        PackageManager packageManager = getPackageManager();
        List choices = new ArrayList<>();
        // One image uses SEND, several use SEND_MULTIPLE, and the app list is queried for that
        // action.
        String action = files.size() > 1 ? "android.intent.action.SEND_MULTIPLE" : "android.intent.action.SEND";
        Intent intent = new Intent(action);
        intent.setType("image/jpeg");
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String label = info.loadLabel(packageManager).toString();
            Drawable drawable = info.loadIcon(packageManager);
            String packageName = info.activityInfo.packageName;
            // Apps under the package prefix "com.evvonix.scanwritr" are left out of the chooser.
            if (!packageName.startsWith("com.evvonix.scanwritr")) {
                choices.add(new MenuItem2(label, drawable, packageName));
            }
        }
        // No other app accepts JPEG images: an explanation dialog shows instead.
        if (choices.size() < 1) {
            messageDialog = AppUtils.showDialogByRes(this, StringResources.export_share, StringResources.export_no_app_jpg_text, false, null);
            return;
        }
        // The tapped entry is handled by ShareTargetListener with the action, files and document
        // name.
        shareDialog = AppUtils.showListDialog(this, resources.getString(StringResources.export_share),
                (MenuItem2[]) choices.toArray(new MenuItem2[choices.size()]), resources,
                new ShareTargetListener(this, action, files, name, choices, this), null);
    }

    /**
     * Shows a list of purchase offers; tapping row id n launches the purchase with keys[n].
     */
    public void showItemListDialog(String title, String message, ArrayList items, ArrayList details, ArrayList extras, ArrayList keys) {
        try {
            // Cloned, so later changes to the caller's list do not shift the key for a row.
            ArrayList itemKeys = (ArrayList) keys.clone();
            ScanWritrMain activity = this;
            (listDialog = AppUtils.showContactDialog(this, title, message, items, details, extras, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    try {
                        String key = (String) itemKeys.get((int) id);
                        AppUtils.settings.launchPurchase((Activity) activity, key);
                    } catch (Throwable throwable) {
                        AppUtils.logError(throwable);
                    }
                }
            })).show();
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    /**
     * Empties the clipboard. Cut pages taken from an archive are deleted from disk, because their
     * pages were removed from its index when they were cut. The source archive's expanded folder
     * goes too unless that archive is the open document.
     */
    public void clearClipboard() {
        // The paste snackbar no longer applies.
        dismissSnackbar();
        if (clipboardFromDocument && clipboardCut) {
            for (File file : (ArrayList<File>) pendingFiles2) {
                file.delete();
            }
        }
        pendingFiles2.clear();
        clipboardCut = false;
        File file = clipboardSourceFile;
        if (file != null) {
            if (!file.equals(openedDocument)) {
                // Deletes the expanded copy of a source archive that is no longer open.
                AppUtils.deleteRecursive(new SwrdArchive(clipboardSourceFile).getExpandedDir());
            }
            clipboardSourceFile = null;
        }
        clipboardFromDocument = false;
    }

	public LinearLayout bottomBar;
	public ActivityResultLauncher<Intent> resultLauncher;
	public MenuItem saveMenuItem;
	public TaskRunner taskRunner = new TaskRunner();
	/**
	 * When true, updateSelectionBars shows the date header with the current template's text
	 * instead of the footer.
	 */
	public boolean dateHeaderMode = false;
	/**
	 * Guards the check-and-set of busyFlag in addFromCamera, so two quick taps start one camera.
	 */
	public Object busyLock = new Object();
	public LinearLayout dateHeader = null;
	/**
	 * Shows the current template's text with its #DATE# placeholder filled in.
	 */
	public Button cloudTrialButton = null;
	public MenuItem optionsMenuItem = null;
	public boolean closing = false;
	public File batchFile = null;

	/**
	 * Two passes: the first counts the non-empty favourite addresses, the second fills an array of
	 * exactly that size in settings order. Example: "", "a@x" and "b@y" give ["a@x", "b@y"].
	 */
	public final String[] getFavoriteEmails() {
		try {
			int count = 0;
			String email1 = AppUtils.getDefaultStringPref("pref_fav_email_1", "").trim();
			String email2 = AppUtils.getDefaultStringPref("pref_fav_email_2", "").trim();
			String email3 = AppUtils.getDefaultStringPref("pref_fav_email_3", "").trim();

			if (email1.length() > 0) count++;
			if (email2.length() > 0) count++;
			if (email3.length() > 0) count++;

			String[] result = new String[count];
			count = 0;

			if (email1.length() > 0) result[count++] = email1;
			if (email2.length() > 0) result[count++] = email2;
			if (email3.length() > 0) result[count++] = email3;

			return result;
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
		// Also the result after any failure.
		return new String[0];
	}

	/**
	 * Maps grid positions to files and moves them to Google Drive.
	 */
	public void moveIndexesToCloud(ArrayList indexes) {
		List files = new ArrayList();
		int i;
		for (Integer index : (ArrayList<Integer>) indexes) {
			i = index;
			files.add(AppUtils.pageIndex.getFile(i));
		}

		moveSelectionToGDrive(files);
	}

	/**
	 * The ad container follows the loading flag, and the footer shows only while loading outside
	 * the date header mode.
	 */
	public final void updateSelectionBars() {
		if (adContainer != null)
			adContainer.setVisibility(loading ? View.VISIBLE : View.GONE);

		if (footerLayout != null)
			footerLayout.setVisibility(this.loading && !this.dateHeaderMode ? View.VISIBLE : View.GONE);

		if (dateHeaderMode) {
			if (cloudTrialButton != null) {
				DocumentTemplate curr = CurrentTemplate.current;
				if (curr != null) {
					// The current template date in the short date style of the default locale
					// replaces #DATE#.
					String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(CurrentTemplate.current.getDate());
					String text = AppUtils.resolveTemplateText(curr.getTemplate().replace("#DATE#", dateString));
					cloudTrialButton.setText(text);
				}
			}
			if (dateHeader != null) dateHeader.setVisibility(View.VISIBLE);
		} else {
			if (dateHeader != null) dateHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the favourite email menu item when the setting allows it; this method never hides it,
	 * hideUpgradeItem does.
	 */
	public final void checkCloudAccount() {
		if (AppUtils.isSaveMenuEnabled()) {
			if (saveMenuItem != null)
				saveMenuItem.setVisible(true);
		}
	}

	/**
	 * Clears the search text, shows the button and reloads the listing. With hideBottomBar it also
	 * reopens the folder the search began in and hides the search toolbar.
	 */
	public void clearSearch(boolean hideBottomBar) {
		searchQuery = "";
		fab.show();
		refreshFileList();
		searchView.setQuery("", false);
		if (hideBottomBar) {
			// currentPath was saved by runSearch or startSearch before switching to .search.
			openFolderPath(currentPath);
			searchModeToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * The FileProvider authority, "<package name>.provider", used when a picked PDF is returned as
	 * a content URI.
	 */
	public final String getCurrentPath() {
		return context.getApplicationContext().getPackageName() + ".provider";
	}

	/**
	 * Moves files to Google Drive. The provider is read before switching to the Drive folder;
	 * without a login only a snackbar shows. Otherwise the copy helper fills
	 * AppUtils.pendingMoves, every source is uploaded and every destination is deleted from the
	 * old provider.
	 */
	public void moveSelectionToGDrive(List<File> files) {
		clearClipboard();
		CloudProvider cp = CloudStaticLogic.getProvider();

		openFolderPath(gdriveFolderName);

		if (!hasCloudLogin()) {
			showSnackbar("Cloud account is not configured!");
		} else {
			File[] array = new File[files.size()];
			files.toArray(array);
			// This helper fills AppUtils.pendingMoves with one source and destination pair per
			// file.
			AppUtils.copyFiles(new File(AppUtils.getDocumentsDir()), array, false);

			List<File> pendingFiles = new ArrayList<>();
			for (AppUtils.FilePair pair : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
				Log.d("ScanWritrMain", "moveSelectionToGDrive: " + pair.getSource().getAbsolutePath());
				pendingFiles.add(pair.getSource());
			}

			// One file uses the single upload call, several use the batch call.
			if (pendingFiles.size() == 1) {
				CloudStaticLogic.uploadSingleFile(context, pendingFiles.get(0));
			} else {
				CloudStaticLogic.uploadFiles(context, pendingFiles);
			}
			if (cp != null) {
				for (AppUtils.FilePair pair : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
					cp.deleteFile(pair.getDestination());
				}
			}
		}
	}

	public final void setSelectionVisible(boolean visible) {
		try {
			loading = visible;
			updateSelectionBars();
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	/**
	 * Opens the crop screen (request code 4, result in onLauncherFive, which opens enhancement).
	 * An empty TWF_FILE means the crop makes a new page rather than reprocessing one.
	 */
	public final void openCropActivity(String fileName, int rotation, int width, int height, boolean doLoad, boolean fileProvided, String twfFile) {
		CropState.beginCrop();
		final Intent intent = new Intent(this, DocumentCropActivity.class);
		intent.putExtra("IMG_PATH", fileName);
		intent.putExtra("IMG_ROTATE", rotation);
		intent.putExtra("IMG_W", width);
		intent.putExtra("IMG_H", height);
		intent.putExtra("IMG_DO_LOAD", doLoad);
		if (twfFile != null)
			intent.putExtra("TWF_FILE", twfFile);
		else
			intent.putExtra("TWF_FILE", "");
		launchForResult(intent, 4);
		// With fileProvided the source image path is remembered, so onCropResult copies it in as
		// the page's original image.
		if (fileProvided) {
			AppController.setCurrentName(fileName);
		} else AppController.setCurrentName(null);
	}

	/**
	 * Clears the grid's selection; notifying afterwards makes bound views drop their check marks.
	 */
	public final void clearCache() {
		AppUtils.pageIndex.clearSelection();
		AppUtils.pageIndex.notifyDataSetInvalidated();
	}

	/**
	 * The account chosen for Drive, or null before one is stored.
	 */
	public String getGoogleAccountName() {
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		String accountName = sp.getString("pref_google_account_name", null);
		return accountName;
	}

	/**
	 * Needs the cloud login when a cloud folder is open. busyFlag blocks a second start until an
	 * activity result or a denied permission clears it, and the camera opens after a 500 ms pause
	 * on a new thread.
	 */
	public void addFromCamera() {
		try {
			if (!hasCloudLogin()) {
				showSnackbar(getString(StringResources.cloud_not_configured));
			} else {
				// The check and the set happen under one lock, so only one of two quick taps gets
				// through.
				synchronized (busyLock) {
					if (busyFlag) return;
					busyFlag = true;
				}
				AppUtils.sendAnalyticsEvent("gallery", "add new from camera", null, null);
				showSnackbar(getString(StringResources.loading_camera));
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						launchCamera(ScanWritrMain.this);
					}
				}).start();
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	public final void applyViewBackground(View view, BitmapDrawable d) {
		setViewBackground(view, d);
	}

	/**
	 * Opens the system picker wrapped in a chooser. The extra names this package, so when this app
	 * is picked as the source checkIntentSource can refuse files that are already here.
	 */
	public final void startFileChooser(String action, String type, String title, int requestCode) {
		Intent intent = new Intent(action);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra("com.evvonix.scanwritr.package.name", App.getAppContext()
				.getPackageName());
		// Request code 2 routes the picked file to onLauncherFifteen, and request code 3 to
		// onEditResult.
		launchForResult(Intent.createChooser(intent, title), requestCode);
	}

	/**
	 * Outside batch mode the folder opens at once. With unsaved archive changes the user chooses:
	 * Save writes the index and closes the archive with success false; No closes it with success
	 * true without saving; Cancel stays.
	 */
	public final void confirmSaveThenNavigate(final String newPath) {
		if (!batchMode) {
			openFolderPath(newPath);
		} else {
			if (batchPending) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				// An archive with no pages left gets the delete wording; its buttons are still
				// Save and No.
				if (AppUtils.getCurrentIndex().getFiles().size() > 0) {
					b.setTitle(StringResources.save_document_title);
					b.setMessage(StringResources.save_document_message);
				} else {
					b.setTitle(StringResources.delete_document);
					b.setMessage(StringResources.delete_document_message);
				}
				b.setCancelable(false);

				b.setPositiveButton(StringResources.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						AppUtils.getCurrentIndex().save();
						openPdfFile(ScanWritrMain.this, getLastSavedFile(ScanWritrMain.this), false);
						openFolderPath(newPath);
					}
				});

				b.setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						openPdfFile(ScanWritrMain.this, getLastSavedFile(ScanWritrMain.this), true);
						openFolderPath(newPath);
					}
				});

				b.setNeutralButton(StringResources.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel keeps the archive open and clears any search text for the current
						// folder.
						applyFilter(ScanWritrMain.this, AppUtils.getCurrentFolder());
					}
				});
				b.show();
			} else {
				try {
					// No pending changes: the expanded archive is closed before the new folder
					// opens.
					openPdf(batchDir, false);
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				openFolderPath(newPath);
			}
		}
	}

	/**
	 * Exports page i of number as a JPEG with progress and returns its path.
	 */
	public final String buildExportPath(File sourceFile, int i, int number, String title) {
		return exportPageToFile(sourceFile, i, number, true, title);
	}

	/**
	 * Needs the cloud login when a cloud folder is open. The proposed name is the next free
	 * "untitled" folder name; the typed name is checked for an existing folder, then sanitised and
	 * created, and the new folder opens.
	 */
	public void addNewFolder() {
		try {
			if (!hasCloudLogin()) {
				showSnackbar(getString(StringResources.cloud_not_configured));
			} else {
				String newFolderName = getString(StringResources.untitled_new_folder);
				String folderName = AppUtils.getNewFolderPath(newFolderName, false);
				File f = new File(folderName);
				String folder = f.getName();
				AppUtils.showPromptDialogImpl(this, getString(StringResources.new_folder_name), folder, 50, new AppUtils.InputCallback() {
					@Override
					public void onInput(String newName) {
						try {
							File newFile = new File(AppUtils.getDocumentsDir(), newName);
							// The existence check uses the typed name; the folder is created under
							// the sanitised name.
							if (newFile.exists()) {
								Toast.makeText(context, StringResources.folder_exists, Toast.LENGTH_SHORT).show();
							} else {
								String name = AppUtils.sanitizeFileName(newName);
								// A name that sanitises to nothing creates no folder.
								if (name.isEmpty()) return;
								File f = AppUtils.createFolders(name);
								// Adds the new folder to the OCR search index.
								OcrIndexService.startUpdateFile(context, f.getAbsolutePath());
								String path = AppUtils.getCurrentFolder() + File.separator + name;
								openFolderPath(path);
							}
						} catch (Exception e) {
							AppUtils.reportError(getApplication(), getApplicationContext(), e);
						}
					}
				}, null, null);
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
	}

	public final void setViewBackground(View view, BitmapDrawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Opens enhancement for the image; request code 13 routes the result to onCropResult, which
	 * saves the page.
	 */
	public final void openEnhanceActivity(String fileName) {
		CropState.beginCrop();
		final Intent intent = new Intent(this, DocumentEnhanceActivity.class);
		intent.putExtra("IMG_PATH", fileName);
		launchForResult(intent, 13);
	}

	/**
	 * Closes an expanded archive. success true refreshes thumbnails and OCR files of its pages,
	 * false deletes the pages cut from it into other places. Then the expanded folder is removed,
	 * unless the archive is the clipboard source, in which case only the files not on the
	 * clipboard go.
	 */
	public final void openPdf(File newFile, boolean success) {
		File directory = new SwrdArchive(newFile).getExpandedDir();
		// iterate over individual pages
		if (success) {
			for (File f : AppUtils.nonNullFiles(directory.listFiles())) {
				if (AppUtils.isSinglePage(f)) {
					AppUtils.getSmallThumb(f, true);
					AppUtils.getOcrFile(f, true);
				}
			}
			// The clipboard's cut pages stay in the archive, so the clipboard becomes a copy.
			if (newFile.equals(clipboardSourceFile)) {
				clipboardCut = false;
			}
		} else {
			// The cut pages that were already pasted elsewhere are deleted now and purged from the
			// cloud.
			for (File f : (ArrayList<File>) clipboardFiles) {
				AppUtils.deleteDocument(f);
				CloudStaticLogic.purgeFile(f);
			}
		}
		if (!newFile.equals(clipboardSourceFile)) {
			Log.d("ScanWritrMain", "switchToParentFolder: deleting " + directory.getAbsolutePath());
			// Renamed first so the expanded path is free at once, then deleted under the "-delete"
			// name.
			File dir = new File(directory.getParent(), directory.getName() + "-delete");
			directory.renameTo(dir);
			AppUtils.deleteRecursive(dir);
		} else {
			for (File f : AppUtils.nonNullFiles(directory.listFiles())) {
				// Pages still on the clipboard are kept so a later paste finds them.
				if (!pendingFiles2.contains(f)) {
					Log.d("ScanWritrMain", "switchToParentFolder: deleting " + f.getAbsolutePath());
					f.delete();
				}
			}
		}
		// Afterwards the archive file itself is brought in line with the cloud and its grid item
		// refreshed.
		removeFile(newFile);
		AppUtils.pageIndex.refreshItem(newFile.getAbsolutePath());
	}

	/**
	 * Writes page i as a JPEG into the temp folder and returns its path, or "" after an error. The
	 * name is the title, or the document title when the title has at most one character, plus the
	 * page number: title "Scan" and i = 0 give "Scan_1.jpg".
	 */
	public final String exportPageToFile(File sourceFile, int i, int number, boolean showProgress, String title) {
		try {
			// bit 2 of the feature flags exports the page without a watermark
			int mode = 1;
			if ((AppUtils.settings.getAllowedFlags() & 2) != 0)
				mode = 0;
			String fileName = "";
			// A one-character title counts as no title.
			if (title.length() > 1) fileName = buildDocumentName(title, sourceFile);
			else fileName = buildDocumentName(AppUtils.getDocumentTitle(sourceFile), sourceFile);

			fileName += "_" + String.valueOf(i + 1) + ".jpg";
			String path = AppUtils.getTempPathNoFolder(fileName, true);
			if (mode != 0) {
				File exportFile = new File(path);
				String message = this.getResources().getString(StringResources.export_preparing_jpeg);
				// The first page opens the progress dialog, later pages only update it; the #PAGE#
				// and #PAGES# placeholders are filled with i + 1 and number.
				if (i == 0 && showProgress)
					showProgressDialog(this.getResources().getString(StringResources.export_preparing_jpegs), message.replace("#PAGE#", "" + (i + 1)).replace("#PAGES#", "" + number), 0, number);
				else if (showProgress)
					updateProgress(message.replace("#PAGE#", "" + (i + 1)).replace("#PAGES#", "" + number), i);
				String imagePath = AppUtils.getLargeThumb(sourceFile, false, true).getAbsolutePath();
				// The native call writes the watermarked image to path at the export quality.
				AbxNativeCPPWrapper.addWatermark(imagePath, AppUtils.getWatermark(this), path, AppUtils.getExportQuality());

				// When the watermark step left no file, the plain large thumbnail is copied there
				// instead.
				if (!exportFile.exists()) {
					AppUtils.copyFileIfDifferent(imagePath, path);
				}
			} else {
				// With licence bit 2 the large thumbnail is copied unchanged.
				AppUtils.copyFileIfDifferent(AppUtils.getLargeThumb(sourceFile, false, true).getAbsolutePath(), path);
			}
			return path;
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}
		return "";
	}

	/**
	 * Needs the cloud login when a cloud folder is open; the picked file returns through request
	 * code 2 to onLauncherFifteen.
	 */
	public void addFromGallery() {
		if (!hasCloudLogin()) {
			showSnackbar(getString(StringResources.cloud_not_configured));
		} else {
			AppUtils.sendTracking(getApplication(), getApplicationContext(), "P005");
			AppUtils.sendAnalyticsEvent("gallery", "add new from gallery", null, null);
			String addBackSide = getString(StringResources.select_source);
			startFileChooser(Intent.ACTION_GET_CONTENT, "*/*", addBackSide, 2);
		}
	}

	/**
	 * Enables or disables a menu button and tints its left compound drawable to match: black when
	 * enabled, the disabled colour otherwise. A button without a left drawable fails and the
	 * failure is only logged.
	 */
	public final void setButtonEnabledState(View view, boolean selectionEnabled) {
		try {
			Button b = (Button) view;
			b.setEnabled(selectionEnabled);
			int color = ContextCompat.getColor(this, ColorRes.disabledButtonForegroundColor);
			Drawable myDrawable = b.getCompoundDrawables()[0];
			// Wrapped and mutated so the tint does not spread to other users of the same drawable.
			myDrawable = DrawableCompat.wrap(myDrawable);
			if (selectionEnabled) {
				DrawableCompat.setTint(myDrawable.mutate(), 0xff000000);
				b.setTextColor(0xff000000);
			} else {
				b.setTextColor(color);
				DrawableCompat.setTint(myDrawable.mutate(), color);
			}
			b.setCompoundDrawables(myDrawable, null, null, null);
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}

	}

	/**
	 * OCR step one: lists the pages of the given files on a worker thread, skipping files that
	 * still have to be downloaded, then hands them with the original files to mergeWithLanguage.
	 */
	public final void loadFilesInBackground(final List<File> sourceFiles) {
		new BackgroundTask() {

			@Override
			public Object doInBackground(Object[] params) {
				List<File> files = new ArrayList<>();
				try {
					for (final File sourceFile : sourceFiles) {
						if (!CloudStaticLogic.isDownloadable(sourceFile))
							files.addAll(AppUtils.listPages(sourceFile));
					}
				} catch (Exception e) {
					AppUtils.logError(e);
				}
				return files;
			}

			@Override
			public void onResult(Object result) {
				final List<File> files = (List<File>) result;
				showProgress(false);
				// The original files go along so the PDF can be named after the first of them.
				combineLists(ScanWritrMain.this, files, sourceFiles);
			}

			@Override
			public void onStarted() {
				showProgress(true);
			}

		}.execute2(new Void[0]);
	}

	/**
	 * Connects Dropbox once. Without a client after init, authentication starts. With one, the
	 * account email is read from the "dropbox" preferences or fetched once and cached there, then
	 * the upload queue is drained and a sync starts.
	 */
	public void connectToDropbox() {
		DropboxSync ds = DropboxSync.getInstance();
		if (ds.getClientOrNull() != null) {
			Log.d("ScanWritrMain", "connectToDropbox: already connected");
		} else {
			ds.initClient(context);
			DbxClientV2 client = ds.getClientOrNull();
			if (client == null) {
				ds.startAuthentication(context);
			} else {
				new BackgroundTask() {

					@Override
					public Object doInBackground(Object[] params) {
						String account = "";
						try {
							DbxClientV2 client = (DbxClientV2) params[0];
							String cached = getSharedPreferences("dropbox", MODE_PRIVATE).getString("userAccount", "");
							if (!cached.isEmpty()) {
								account = cached;
							} else {
								// A network call, so it runs in this background task.
								account = client.users().getCurrentAccount().getEmail();
								getSharedPreferences("dropbox", MODE_PRIVATE).edit().putString("userAccount", account).apply();
							}
						} catch (DbxException e) {
							// On DbxException the result is "", so no snackbar is shown. drainQueueAndSync
							// still runs.
							Log.e("ScanWritrMain", "doInBackground: ", e);
						}
						return account;
					}

					@Override
					public void onResult(Object result) {
						String account = (String)result;
						// Only a known account name is announced.
						if (!account.isEmpty()) {
							showSnackbar(getString(StringResources.connected_to_dropbox_as).replace("#user#", account));
						}
						DropboxSync.getInstance().drainQueueAndSync();
					}
				}.executeParallel(new DbxClientV2[]{DropboxSync.getInstance().getClientOrNull()});
			}
		}
	}

	/**
	 * A single page export with no progress dialog, used by printing.
	 */
	public final String exportPageNoPrompt(File newFile, String defaultTitle) {
		return exportPageToFile(newFile, 0, 0, false, defaultTitle);
	}

	/**
	 * In item-pick mode (a caller app is waiting for a file) back ends the pick with
	 * RESULT_CANCELED. Otherwise an open popup is closed, or the quit dialog asks; Yes marks the
	 * process to end in onDestroy, clears the temp folder and finishes.
	 */
	public final void confirmQuit() {
		try {
			if (AppController.hasSelection()) {
				doCancelSelectFile(null);
			} else {
				if (this.popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					return;
				}
				activeDialog = AppUtils.showDialogResSafe(this, StringResources.quit_title, StringResources.quit_prompt, false, new DialogInterface.OnClickListener() {
							                                  @Override
							                                  public void onClick(DialogInterface arg0, int arg1) {
								                                  try {
									                                  // With exitOnDestroy set, onDestroy ends the process
									                                  // once this instance is the one detached.
									                                  setPendingExport(ScanWritrMain.this, true);
									                                  try {
										                                  // A failing clean-up must not stop the quit.
										                                  AppUtils.clearFolder(true, 0);
									                                  } catch (Throwable th) {
									                                  }
									                                  finish();
								                                  } catch (Throwable ex) {
									                                  AppUtils.logError(ex);
								                                  }
							                                  }
						                                  }, null, StringResources.yes, StringResources.no

				);
			}
		} catch (Throwable ex) {
			AppUtils.logError(ex);
		}

	}

	/**
	 * Walks the view tree and sizes the text of every Button it finds with fitButtonText; other
	 * groups are searched recursively.
	 */
	public final void disableChildButtons(View parentView) {
		if (parentView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); i++) {
				View v = ((ViewGroup) parentView).getChildAt(i);
				if (v instanceof Button) {
					fitButtonText((Button) v);
				} else {
					disableChildButtons(v);
				}
			}
		}
	}

    public int scrollPosition;
    public boolean editing = false;
    public int sortMode = 0;
    public boolean paused = false;
    // --- alerts ---
    public Dialog errorDialog =null;
    /**
     * When true, the next folder change dismisses the snackbar; showSnackbarAction sets it and the
     * plain snackbars clear it.
     */
    public boolean dismissOnChange =false;

    /**
     * Opens a folder. Queued cloud tasks are dropped first, cloud folders need AccessCheck, and
     * then folder, search text, provider, title, menu and listing are updated in that order before
     * a cloud folder sync starts.
     */
    public void openFolderPath(String folderPath2) {
        try {
            CloudTransferQueue.clearPendingTasks();
            // Without the cloud feature a cloud folder does not open and nothing else changes.
            if((folderPath2.startsWith(".gdrive") || folderPath2.startsWith(".dropbox")) && !AccessCheck.isGranted(this, AccessCheck.CLOUD_FEATURE, folderPath2)){
                return;
            }
            if(folderPath2.equals(".gdrive")){
                // Opening Drive may show the account chooser again.
                accountRequested=false;
            } else if(folderPath2.equals(".dropbox")){
                DropboxSync.getInstance().resetAuth();
            }
            // The folder is set before updateCloudStatus, which reads it to pick the provider.
            AppUtils.setFolder(folderPath2);
            if(dismissOnChange) {
                dismissSnackbar();
            }
            filterByName(folderPath2);
            // true lets connectGDrive open the sign-in screen when no tokens are stored.
            updateCloudStatus(true);
            showTitle(folderPath2);
            invalidateMenu();
            CloudStaticLogic.cancelPendingTransfers();
            // true scrolls the grid to the top.
            refreshGalleryOnly(true);
            if(CloudStaticLogic.isCloudEnabled()) {
                CloudStaticLogic.syncFolder(folderPath2);
            }
            if(AppUtils.pageIndex !=null){
                // No item stays highlighted in the new folder.
                AppUtils.pageIndex.setSelectedPath(null);
            }
            AppController.notifyChanged();
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    // Converts documents listed in the old index.twd files into the current format.
    public void convertOldFiles() {
        // Without read access there is nothing to convert.
        if(!EasyPermissions.hasPermissions(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE")){
            return;
        }
        // The progress dialog is a fragment and is only shown while the activity is resumed;
        // otherwise the work is marked pending.
        if(!isResumed) {
            conversionPending = true;
            return;
        }
        ProgressDialogFragment mProgressDialog=ProgressDialogFragment.createInstance();
        mProgressDialog.setTitle(getResources().getString(StringResources.files_upgrading_title));
        mProgressDialog.setMessage(getResources().getString(StringResources.files_upgrading_msg));
        Log.d("ScanWritrMain","convertOldTwfFiles: starting conversion");
        // Worker task: reads the old index.twd, converts every listed .twf page and every
        // .twfolder directory, and writes the new names as zero-terminated entries into
        // .index.twd.
        BackgroundTask<String,Integer,Boolean> task = new BackgroundTask<String,Integer,Boolean>() {
            @Override
            public Boolean doInBackground(String... params) {
                int docCount, key;
                File docFolder;
                Document oldFolder;
                Document nFolderIndex;
                DataOutputStream dos;
                DataOutputStream folderDos;

                docFolder = new File(params[0]);
                // Total for the progress message; counts .twf files in the folder and one level
                // down.
                docCount = ScanWritrMain.this.countTwfFiles(docFolder);
                dos = null;
                try {
                    // The old index is deleted once the conversion is done.
                    String sIndexFileName = docFolder.getAbsolutePath() + File.separator + "index.twd";
                    Document oldIndex = new Document(sIndexFileName);
                    Document newIndex = new Document(docFolder.getAbsolutePath() + File.separator + ".index.twd");
                    oldIndex.loadFromFile();
                    dos = new DataOutputStream(newIndex.openOutputStream());
                    Iterator iter=oldIndex.getPages().iterator();
                    // key counts down from the total as pages are converted; onProgress turns it
                    // into a running number.
                    key = docCount;
                    while(iter.hasNext()) {
                        String sPageFileName = (String) iter.next();
                        File fPageFilePath = new File(docFolder, sPageFileName);
                        // Entries whose files are gone are skipped.
                        if (!fPageFilePath.exists()) {
                            continue;
                        }
                        if (fPageFilePath.isDirectory()) {
                            // An old folder: its pages are converted inside it, it gets its own
                            // new index, and it is renamed to a unique folder named after its
                            // title.
                            if (fPageFilePath.getName().toLowerCase(Locale.US).endsWith(".twfolder")) {
                                folderDos = null;
                                try {
                                    String sFolderIndexFileName = fPageFilePath.getAbsolutePath() + File.separator + "index.twd";
                                    String sFolderName = fPageFilePath.getName();
                                    oldFolder = new Document(sFolderIndexFileName);
                                    oldFolder.loadFromFile();
                                    // The new folder name comes from the old folder's title,
                                    // sanitised and made unique.
                                    String sConvertedFolder = AppUtils.getNewFolderPath(AppUtils.sanitizeFileName(oldFolder.getTitle()), false);
                                    File fConvertedFolder = new File(sConvertedFolder);
                                    nFolderIndex = new Document(fPageFilePath.getAbsolutePath() + File.separator + ".index.twd");
                                    folderDos = new DataOutputStream(nFolderIndex.openOutputStream());
                                    Iterator iter2 = oldFolder.getPages().iterator();
                                    while (iter2.hasNext()) {
                                        File f = new File(fPageFilePath, (String) iter2.next());
                                        if (f.exists()) {
                                            // Pages inside folders count toward the same running
                                            // total.
                                            key = key - 1;
                                            publishProgress(new Integer[]{Integer.valueOf(key), Integer.valueOf(docCount)});
                                            // Each converted page's file name is written followed
                                            // by a 0 byte as terminator.
                                            folderDos.write(SwrdArchive.convertTwf(ScanWritrMain.this, sFolderName, fPageFilePath.getAbsolutePath(), f, null, true, true, false, false).getName().getBytes());
                                            folderDos.write(0);
                                            folderDos.flush();
                                        }
                                    }
                                    new File(sFolderIndexFileName).delete();
                                    // The folder is renamed only after its index has been written.
                                    AppUtils.renameDocument(fPageFilePath, fConvertedFolder);
                                    // An extra 0 byte closes the folder's list of names.
                                    folderDos.write(0);
                                    folderDos.close();
                                    folderDos = null;
                                    // The parent index lists the folder under its new name.
                                    dos.write(fConvertedFolder.getName().getBytes());
                                    dos.write(0);
                                    dos.flush();
                                } catch (Exception e) {
                                    Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                } finally {
                                    AppUtils.closeQuietly(folderDos);
                                }
                            }
                        } else {
                            try {
                                // Only .twf files are converted; other plain files are left out of
                                // the new index.
                                if(fPageFilePath.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                                    key=key-1;
                                    publishProgress(new Integer[]{Integer.valueOf(key), Integer.valueOf(docCount)});
                                    dos.write(SwrdArchive.convertTwf(ScanWritrMain.this,"","", fPageFilePath,null, true,true,false,false).getName().getBytes());
                                    dos.write(0);
                                    dos.flush();
                                }
                            } catch (Exception e) {
                                Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                            }
                        }
                    }
                    // The old index is deleted after all entries were handled, even those whose
                    // conversion failed.
                    new File(sIndexFileName).delete();
                    // A final 0 byte closes the top-level list.
                    dos.write(0);
                    dos.close();
                    dos = null;
                } catch(DocumentException ex){
                    ex.printStackTrace();
                } catch(IOException ex){
                    AppUtils.logError(ex);
                } finally {
                    AppUtils.closeQuietly(dos);
                }
                // Reports true even when the index could not be read; failures are only logged.
                return true;
            }

            @Override
            public void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable ex) {
                    AppUtils.logError(ex);
                }
            }

            @Override
            public void onResult(Boolean result) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch(Throwable ex) {
                    AppUtils.logError(ex);
                }
                // The grid reloads to show the converted documents.
                ScanWritrMain.this.refreshGalleryOnly(false);
            }

            @Override
            public void onProgress(Integer... values) {
                int iKey;

                // key counts down, so the shown number is total minus key: with 5 files and key 4
                // the message reads "Converting file 1 of 5.".
                iKey = (values[1]) - (values[0]);
                try {
                    ProgressDialogFragment.getInstance().setMessage("Converting file " + iKey + " of " + values[1] + ".");
                } catch(Throwable ex){
                    AppUtils.logError(ex);
                }
            }
        };
        ProgressDialogFragment.disableCancel(false);
        mProgressDialog.show(getSupportFragmentManager(), "AbxProgressDialog");
        // The documents folder is passed as params[0].
        task.execute2(new String[]{AppUtils.getDocumentsFolder(false)});
    }

    /**
     * Sends the drag overlay's touch events to the grid and its drag callbacks to DragDropHelper.
     */
    public final void setupDragListener() {
        try {
            dragView.setEventDeletage(gridView);
            dragView.setOnDragListener(new AbxDragView.DragListener() {
                @Override
                public void onDragStart(float x, float y, AbxDragView.DragSizeResult result) {
                    // busyFlag is set only when DragDropHelper accepts the drag, and cleared when
                    // it ends.
                    if(DragDropHelper.beginDrag(getGridView(ScanWritrMain.this), x, y, result)){setBusy(ScanWritrMain.this, true);}
                }
                @Override
                public void onDragEnd(float x, float y) {DragDropHelper.endDrag(getGridView(ScanWritrMain.this));setBusy(ScanWritrMain.this,false);}
                @Override
                public void onDragMove(float x, float y) {DragDropHelper.doDrag(getGridView(ScanWritrMain.this), x, y);}
            });
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * The up and back action. In an open archive it reopens the current page if the archive still
     * holds it, otherwise the first page, otherwise asks whether to delete the empty document.
     * Outside an archive it goes to the parent folder.
     */
    public void closeActivity() {
        if(batchMode) {
            SwrdIndex index = AppUtils.getCurrentIndex();
            if(currentFile !=null&&currentFile.exists()&&index.contains(currentFile)){
                openDocument(currentFile.getAbsolutePath());
            } else {
                ArrayList files = index.getFiles();
                if(files.size()>0){
                    openDocument(((File)files.get(0)).getAbsolutePath());
                } else {
                    new AlertDialog.Builder(this).setTitle(StringResources.delete_document).setMessage(StringResources.delete_document_message).setCancelable(false).setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshCloudState(ScanWritrMain.this);
                        }
                    }).setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getLastSavedFile returns batchDir, which is deleted here.
                            getLastSavedFile(ScanWritrMain.this).delete();
                            refreshCloudState(ScanWritrMain.this);
                        }
                    }).setNeutralButton(StringResources.cancel, null).show();
                }
            }
        } else {
            goToParentFolder();
        }
    }

    /**
     * On a grid narrower than 500 dp, a button whose text has a word of more than 10 characters
     * gets 10 dip text; any other button gets 12 dip.
     */
    public final void fitButtonText(Button button){
        boolean nextLineWordTooBig = false;
        if(gridView.getWidth()<AppUtils.dpToPx(this, 500)){
            String[] words=button.getText().toString().split(" ");
            nextLineWordTooBig=false;
            for(String word:words){
                if(word.length()>10){nextLineWordTooBig=true;break;}
            }
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (nextLineWordTooBig)?10:12);
    }

    public final void goToParentFolder() {
        switchToParentFolder(true);
    }

    /**
     * Copies or moves selection into destFolder on a worker thread. The grid is disabled and
     * progress shows until the result callback reloads the listing. The AppUtils helpers fill
     * AppUtils.pendingMoves with source and destination pairs, which drive the index, clipboard
     * and OCR updates after the transfer.
     */
    public void copyOrMoveFiles(final File destFolder, final File[] selection, final boolean deleteOriginals, final boolean isDst){
        try {
            showProgress(true);
            gridView.setEnabled(false);
            new BackgroundTask<Void,Void,Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    // In multi-doc export mode files are always copied, even when deleteOriginals
                    // is set. The originals are then tracked through the recent-name lists below.
                    // AppUtils.copyFiles moves the files (moveFilesInto renames them), while
                    // AppUtils.moveFiles copies them (moveOrCopyFile).
                    if (deleteOriginals&&!isMultiPageMode()) {
                        AppUtils.copyFiles(destFolder, selection, isDst);
                    } else {
                        AppUtils.moveFiles(destFolder, selection, isDst);
                    }
                    // Pasting into an open archive: the copies join its index, and cut clipboard
                    // pages other than the archive itself are kept in clipboardFiles for later
                    // deletion.
                    if (isMultiPageMode()) {
                        SwrdIndex index = AppUtils.getCurrentIndex();
                        ArrayList<File> files=new ArrayList<File>();
                        for(AppUtils.FilePair fp:(List<AppUtils.FilePair>) AppUtils.pendingMoves){
                            files.add(fp.getDestination());
                        }
                        index.addFiles(files);
                        // getClipboardFiles returns clipboardFiles, the pages to delete later.
                        getClipboardFiles().clear();
                        if(deleteOriginals){
                            // getRecentFileNames returns the clipboard list pendingFiles2.
                            for(File file:(ArrayList<File>) getRecentFileNames()) {
                                if(!file.equals(getLastSavedFile(ScanWritrMain.this))){
                                    getClipboardFiles().add(file);
                                }
                            }
                        }
                        // Emptying the clipboard here means the clearClipboard call below deletes
                        // none of these pages; openPdf deletes them from clipboardFiles when the
                        // archive closes with success false.
                        getRecentFileNames().clear();
                        index.save();
                        // The archive now has unsaved changes, so leaving it asks to save.
                        setRestoring(ScanWritrMain.this, true);
                        AppUtils.deleteTempFilesExcept(destFolder);
                    }
                    // Each destination is added to the OCR search index; after a move the source
                    // is removed from it.
                    for (AppUtils.FilePair fp : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
                        File origin= fp.getSource();
                        File target = fp.getDestination();
                        if (target.isDirectory()) {
                            OcrIndexService.startIndexDir(context, target.getAbsolutePath());
                        } else {
                            OcrIndexService.startUpdateFile(context, target.getAbsolutePath());
                        }
                        if (deleteOriginals) {
                            if (target.isDirectory()) {
                                OcrIndexService.startCleanup(context, origin.getAbsolutePath());
                            } else {
                                OcrIndexService.startRemoveFile(context, origin.getAbsolutePath());
                            }
                        }
                    }
                    // Empties the clipboard after a paste; this runs on the worker thread.
                    clearClipboard();
                    return null;
                }
                @Override
                public void onResult(Void result) {
                    try {
                        AppUtils.pageIndex.reload(getApplicationContext(), getGridView(ScanWritrMain.this),getSearchQuery(ScanWritrMain.this));
                        AppUtils.pageIndex.notifyDataSetChanged();
                        showProgress(false);
                        getGridView(ScanWritrMain.this).setEnabled(true);
                        refreshActionState();
                        // A move hands the cloud move buffer to CloudStaticLogic with false, a
                        // copy with true.
                        if(deleteOriginals){showSnackbar(getString(StringResources.files_moved));CloudStaticLogic.processMoveBuffer(context,false);} else{
                            showSnackbar(getString(StringResources.files_copied));CloudStaticLogic.processMoveBuffer(context,true);}
                    } catch(Throwable ex){
                        AppUtils.logError(ex);
                    }
                }
            }.execute2(new Void[0]);
        } catch(Exception ex) {
            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
            showSnackbar(getString(StringResources.error_copy_move));
        }
    }

    /**
     * Takes the file path from a picker result and opens it by type; an empty path shows an error
     * toast.
     */
    public void openIntentDocument(Intent intent) {
        try {
            currentImagePath = AppUtils.getPathFromIntent(this, intent);
            if (!currentImagePath.equals("")) {
                openFile2(currentImagePath);
                return;
            }
            Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            progressTracker.logDebug("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(StringResources.error_file_open), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an archive without the dirty flag and without asking to open the editor.
     */
    public void openFile(String path) {
        openDocumentAsync(path, false,false);
    }

    /**
     * For "ko", "jp" and "zh" layouts the button text is left at its size.
     */
    public final void showHint(View pButton){
        try {
            String sLang = getResources().getString(StringResources.sw_lang);
            if(sLang.equals("ko")||sLang.equals("jp")||sLang.equals("zh")){
                return;
            }
            disableChildButtons(pButton);
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    /**
     * Goes up one folder. The path is relative: "A/B" becomes "A", "A" has no parent and becomes
     * the root "". The root itself, or a documents folder of "/", does nothing.
     */
    public final void switchToParentFolder(Boolean refresh){
        try {
            Log.d("ScanWritrMain", "switchToParentFolder: ");
            // An empty current folder is the root.
            if(!AppUtils.getCurrentFolder().isEmpty()&&!AppUtils.getDocumentsDir().equals("/")) {
                String sDocDir = AppUtils.getDocumentsDir();
                String sOldFolder = AppUtils.getCurrentFolder();
                String sParentFolder = new File(sOldFolder).getParent();
                if (sDocDir.endsWith(File.separator)) {
                    sDocDir = sDocDir.substring(0, sDocDir.length() - 1);
                }

                // The documents folder's grid item is refreshed with any trailing separator
                // removed.
                AppUtils.pageIndex.refreshItem(sDocDir);
                if (sParentFolder == null) {
                    sParentFolder = "";
                } else if (sParentFolder.startsWith(File.separator)) {
                    sParentFolder = sParentFolder.substring(1);
                }
                // Read before the folder changes, because updateBatchMode below recomputes
                // batchDir from the new folder's index.
                File bDir=batchDir;
                boolean bPending=batchPending;
                AppUtils.setFolder(sParentFolder);
                if(dismissOnChange) {
                    dismissSnackbar();
                }
                filterByName(sParentFolder);
                updateCloudStatus(true);
                if(bDir!=null){
                    // Leaving an archive closes it; bPending true keeps and refreshes its pages,
                    // false deletes the pages cut from it.
                    openPdf(bDir,bPending);
                } else {
                    Log.d("ScanWritrMain", "switchToParentFolder: have selection "+pendingFiles2.size());
                }
                // Batch mode now follows the parent folder.
                updateBatchMode();
                showTitle(sParentFolder);

                invalidateMenu();

                CloudStaticLogic.cancelPendingTransfers();
                refreshGalleryOnly(refresh);
                if(CloudStaticLogic.isCloudEnabled()) {
                    // The parent folder is synced at once.
                    CloudStaticLogic.syncNow();
                }
                AppController.notifyChanged();
            }
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    /**
     * Puts the grid selection on the clipboard. Any file still only in the cloud cancels it and
     * offers the download instead. In an open archive the clipboard remembers the archive, and a
     * cut removes the pages from its index right away.
     */
    public final void copySelectedPages(boolean cut){
        // Read before clearClipboard, which does not touch the grid selection.
        final List<File> selection = AppUtils.pageIndex.getSelectedFiles();
        clearClipboard();
        List<File> files=new ArrayList<File>();
        for(File file:selection){
            if(CloudStaticLogic.isDownloadable(file)){
                files.add(file);
            }
        }
        // If any selected file still has to be downloaded, nothing goes to the clipboard and the
        // user is offered the download. clearClipboard has already run by this point.
        if(files.size()>0){
            showSnackbarWithActionPersistent(StringResources.download_files_first, StringResources.download, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CloudStaticLogic.downloadFiles(context, files);
                }
            }, true);
            return;
        }

        clipboardCut=cut;
        if(batchMode){
            clipboardFromDocument=true;
            // The archive is remembered so pasting can build a new document named after it and
            // clearClipboard can remove its expanded folder.
            clipboardSourceFile=batchDir;
        } else {
            clipboardFromDocument = false;
        }
        for (File file:selection) {
            pendingFiles2.add(file);
        }
        if (pendingFiles2.size()==0) {
            showSnackbar(getString(StringResources.no_selection));
            return;
        }
        String sMessage;
        if(batchMode){
            sMessage = getString(StringResources.pages_to_clipboard);
            if(cut){
                SwrdIndex index = AppUtils.getCurrentIndex();
                if(index!=null){
                    // The pages leave the archive's index now and stay on disk until the paste or
                    // clearClipboard.
                    index.removeFiles(selection);
                    index.save();
                    // Marks the archive as changed; the argument plays no part.
                    markRefreshPending(true);
                    refreshGalleryOnly(false);
                }
            }
        } else {
            if (pendingFiles2.size() == 1) {
                String sFilename = AppUtils.getBaseName((File)pendingFiles2.get(0));
                sMessage = getString(StringResources.file_to_clipboard).replace("#file#", sFilename);
            } else {
                sMessage = getString(StringResources.files_to_clipboard).replace("#count#", "" + pendingFiles2.size());
            }
        }
        // The Paste action pastes through startCloudSync.
        showSnackbarWithActionDefault(sMessage, getString(StringResources.paste), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeStartCloudSync(ScanWritrMain.this);
            }
        });
        // Clears the grid selection so the clipboard holds what was selected.
        clearCache();
    }

	public Bitmap backgroundBitmap;
	public String driveAccessToken;
	public LinearLayout mainLayout;
	public int selectedPosition = -1;
	public MenuItem deleteMenuItem = null;
	public int cloudStatusIndex = 0;
	/**
	 * Answers view intents carrying only a URL: document types such as pdf, docx or odt go to the
	 * converter, anything else shows an error. It returns true for VIEW, EDIT and SEND whether or
	 * not the type was usable.
	 */
	public final boolean handleViewIntent(Intent intent) {
		String action = intent.getAction();
		// The URI text itself is used as the path and passed on as the converter's URL.
		String path = intent.getData().toString();
		String ext = AppUtils.getExtension(path);
		List<String> nonImageList = Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_SEND.equals(action)) {
			if (!path.equals("") && nonImageList.contains(ext)) {
				startDocumentConvert(path, ext);
			} else {
				Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens an archive: the grid hides and the archive is expanded on a worker thread. Then the
	 * expanded folder becomes the current folder, batch mode starts and the first page opens in
	 * the page editor. dirty marks an archive built from new pages.
	 */
	public void openDocumentAsync(final String path, final boolean dirty, final boolean openEditor) {
		showProgress(true);
		gridView.setVisibility(View.INVISIBLE);
		// Records the archive as the output file before the expansion starts.
		AppController.setOutputFile(new File(path));
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] args) {
				return loadArchive((String[])args);
			}

			@Override
			public void onResult(Object result) {
				SwrdArchive archive = (SwrdArchive)result;
				onArchiveLoaded(archive);
			}

			public SwrdArchive loadArchive(String... params) {
				try {
					String path = params[0];
					// batchDir is the archive path from here on; getLastSavedFile reads it back.
					ScanWritrMain.setTempFile(ScanWritrMain.this, new File(path));
					File tempFile = ScanWritrMain.getLastSavedFile(ScanWritrMain.this);
					if(tempFile.exists()) {
						// A dirty archive (new pages) is a pending batch: the editor gets it as
						// SWRD_DIRTY, and leaving it packs the document.
						ScanWritrMain.setRestoring(ScanWritrMain.this, dirty);

						// Opened from getLastSavedFile, which is the same path set just above.
						SwrdArchive archive = new SwrdArchive(ScanWritrMain.getLastSavedFile(ScanWritrMain.this));
						archive.setDirty(dirty);
						// A null expanded folder means the expansion failed and the result is
						// null.
						File expandedDir = archive.expandArchive();
						return expandedDir == null ? null : archive;
					}
				} catch(Exception e) {
					AppUtils.logError(e);
				}
				return null;
			}

			public void onArchiveLoaded(SwrdArchive archive) {
				showProgress(false);
				if (archive != null) {
					File expandedDir = archive.getExpandedDir();
					try {
						// batchMode true and currentFile null: the archive is open and no page has
						// been edited yet.
						ScanWritrMain.setOverwriteFlag(ScanWritrMain.this, true);
						ScanWritrMain.setCurrentFile(ScanWritrMain.this, null);
						String relFolder = AppUtils.getRelativePath(expandedDir, true);
						ScanWritrMain.showError(ScanWritrMain.this, AppUtils.getBaseName(new File(path)));
						AppUtils.setFolder(relFolder);
						// No cloud provider applies inside an archive.
						CloudStaticLogic.setProvider(null);
						invalidateMenu();
						AppUtils.pageIndex.reload(getApplicationContext(), getGridView(ScanWritrMain.this), getSearchQuery(ScanWritrMain.this));
						List<File> files = archive.getEntries();
						Log.d("ScanWritrMain", "onPostExecute: files " + files.size());
						dismissSnackbar();
						// With pages, busyFlag is set and the editor opens on the first page; an
						// empty archive only shows its empty grid.
						if(files.size() > 0) {
							setBusy(ScanWritrMain.this, true);
							// The editor gets the page inside the expanded folder, found by its
							// name.
							File first = new File(AppUtils.getDocumentsDir(), files.get(0).getName());
							Log.d("ScanWritrMain", "onPostExecute: opening " + first.getAbsolutePath());
							openDocumentEditor(first.getAbsolutePath(), openEditor);
						} else {
							AppUtils.pageIndex.notifyDataSetChanged();
							refreshGalleryOnly(false);
						}
						// A dirty archive's packed file is deleted once expanded; it exists again
						// only when the archive is packed on leaving.
						if(archive.getDirty()) {
							File file = archive.getFile();
							if (file.exists()) {
								file.delete();
							}
						}
					} catch(Exception e) {
						AppUtils.logError(e);
					}
				} else {
					// Extraction failed: batch mode and the archive path are reset and the grid
					// shows again.
					showSnackbar(getString(StringResources.error_extract_swrd));
					ScanWritrMain.setBusy(ScanWritrMain.this, false);
					ScanWritrMain.setOverwriteFlag(ScanWritrMain.this, false);
					ScanWritrMain.setTempFile(ScanWritrMain.this, null);
					getGridView(ScanWritrMain.this).setVisibility(View.VISIBLE);
					refreshGalleryOnly(false);
				}
			}
		}.execute2(new String[]{path});
	}

	/**
	 * Enables and shows the popup menu entries for the current selection, clipboard and cloud
	 * state, and counts the selection into selectedCount.
	 */
	public final void updateMenuVisibility(View view) {
		boolean cloudFound = false;
		boolean cloudNotFound = false;
		boolean folderFound = false;
		selectedCount = 0;
		boolean hasClipboard = pendingFiles2.size() > 0;
		boolean cloudEnabled = CloudStaticLogic.isCloudEnabled();
		if (AppUtils.pageIndex != null) {
			selectedCount = AppUtils.pageIndex.getSelectedFiles().size();
			if(selectedCount > 0) {
				cloudFound = true;
				// Both start true when something is selected; each selected file may then clear
				// them.
				cloudNotFound = true;
			}
			// cloudFound: download allowed, cloudNotFound: upload allowed
			for(int i = 0; i < selectedCount; i++) {
				// Per file: a remote file clears both flags, a local file that needs no download
				// clears only cloudFound, and a downloadable file clears only cloudNotFound. So
				// one local-only page shows Upload and one downloadable page shows Download.
				File file = (File) AppUtils.pageIndex.getSelectedFiles().get(i);
				if(file.isDirectory()) {
					folderFound = true;
				} else {
					// The returned size is not used here.
					CloudStaticLogic.getCloudSize(file);
					if(CloudStaticLogic.isRemoteFile(file)) {
						cloudFound = false;
					} else if(!CloudStaticLogic.isDownloadable(file)) {
						cloudFound = false;
						continue;
					}
					cloudNotFound = false;
				}
			}
		}

		boolean selectionEnabled = selectedCount > 0;
		setButtonEnabledState(view.findViewById(IdRes.menu_add_new_folder), !batchMode);
		setButtonEnabledState(view.findViewById(IdRes.menu_copy), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_cut), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_sort_by), !batchMode);
		setButtonEnabledState(view.findViewById(IdRes.menu_share), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_email), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_fax), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_print), selectionEnabled);
		setButtonEnabledState(view.findViewById(IdRes.menu_paste), hasClipboard);

		setButtonEnabledState(view.findViewById(IdRes.menu_duplicate), selectionEnabled);
		// Rename needs exactly one item and no open archive.
		setButtonEnabledState(view.findViewById(IdRes.menu_rename), selectionEnabled && !batchMode && selectedCount == 1);
		setButtonEnabledState(view.findViewById(IdRes.menu_ocr), selectionEnabled);
		view.findViewById(IdRes.menu_select_all).setVisibility(selectionEnabled ? View.GONE : View.VISIBLE );
		view.findViewById(IdRes.menu_clear_selection).setVisibility(selectionEnabled ? View.VISIBLE : View.GONE );

		setButtonEnabledState(view.findViewById(IdRes.menu_download_from_cloud), cloudEnabled && !folderFound && cloudFound);
		setButtonEnabledState(view.findViewById(IdRes.menu_upload_to_cloud), cloudEnabled && !folderFound && cloudNotFound);

		// This second setting of the OCR button replaces the one above: folders in the selection
		// disable it.
		setButtonEnabledState(view.findViewById(IdRes.menu_ocr), !folderFound && selectionEnabled);
		// Only one of Download and Upload is visible at a time.
		if(cloudNotFound && !folderFound) {
			view.findViewById(IdRes.menu_download_from_cloud).setVisibility(View.GONE);
			view.findViewById(IdRes.menu_upload_to_cloud).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(IdRes.menu_download_from_cloud).setVisibility(View.VISIBLE);
			view.findViewById(IdRes.menu_upload_to_cloud).setVisibility(View.GONE);
		}

		setButtonEnabledState(view.findViewById(IdRes.menu_delete), selectionEnabled);
		// Deleting the local copy needs cloud, a selection and no file that only the cloud holds.
		setButtonEnabledState(view.findViewById(IdRes.menu_delete_local_copy), selectionEnabled && cloudEnabled && !cloudFound);
	}
	/**
	 * Licence bit 4 removes ads; then the upgrade item shows only without bit 2. Without bit 4 ads
	 * show and the upgrade item is visible.
	 */
	public final void toggleAds() {
		try {
			Log.d("ScanWritrMain", "toggleAds: called");
			if((AppUtils.settings.getAllowedFlags() & 4) != 0) {
				adsEnabled = false;
				AppController.adEnabled = false;
				updateUpgradeItem((AppUtils.settings.getAllowedFlags() & 2) == 0);
			} else {
				adsEnabled = true;
				AppController.adEnabled = true;
				updateUpgradeItem(true);
			}
			if(adsEnabled) {
				this.adContainerWrapper.setVisibility(View.VISIBLE);
				// The ad views made in onCreate are started in the wrapper that was just shown.
				AdManager.showAds(this.adView, this.adLayout, this);
			} else {
				this.adContainerWrapper.setVisibility(View.GONE);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Copies a folder tree: each folder's .index.twd first, then documents with copyTwf and
	 * subfolders recursively. Folders whose names start with "." are skipped, as are files that
	 * are neither documents nor folders.
	 */
	public final void copyIndexTree(File sourceDir, File destDir) {
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		File sourceIndex = new File(sourceDir, ".index.twd");
		File destIndex = new File(destDir, ".index.twd");
		if(sourceIndex.exists()) {
			try {
				AppUtils.copyFile(sourceIndex, destIndex);
			} catch(Exception ex) {
				AppUtils.logError(ex);
			}
		}
		File[] files = AppUtils.nonNullFiles(sourceDir.listFiles());
		for(File file : files) {
			File destFile = new File(destDir, file.getName());
			if(file.isDirectory() && !file.getName().startsWith(".")) {
				copyIndexTree(file, destFile);
			} else if(AppUtils.isDocument(file)) {
				AppUtils.copyTwf(file, destFile);
			}
		}
	}
	/**
	 * Handles a shared, viewed or edited file with a MIME type: images open in the crop screen
	 * with their EXIF rotation, the same document types as handleViewIntent go to the converter,
	 * and anything else shows an error toast.
	 */
	public final boolean handleSendIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		List<String> nonImageList = Arrays.asList(new String[]{"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_SEND.equals(action)) && type != null) {
			if (type.startsWith("image/")) {
				currentImagePath = AppUtils.getPathFromIntent(this, intent);
				if (!currentImagePath.equals("")) {
					DocumentEnhanceState.setOutputName(null);
					int exifRotation = AppUtils.getExifRotation(currentImagePath);
					// Width and height 0, loading and fileProvided set, and no page to reprocess.
					openCropActivity(currentImagePath, exifRotation, 0, 0, true, true, "");
				} else {
					Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_image, Toast.LENGTH_LONG).show();
				}
				return true;
			} else {
				String path = AppUtils.getPathFromIntent(this, intent);
				String ext = AppUtils.getExtension(path);
				if (!path.equals("") && nonImageList.contains(ext)) {
					convertDocument(path, ext);
				} else {
					Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Opens the file in an archive with the given dirty flag, without asking for the editor.
	 */
	public final void openPath(String path, boolean saveFlag) {
		openPathWithOptions(path, saveFlag, false);
	}

	/**
	 * Buttons and the back layout get menuItemClickListener and their children are not visited. All other
	 * ViewGroups are searched recursively.
	 */
	public final void setBackClickListeners(View view) {
		if(view.getId() == IdRes.menuBackLinearLayout) {
			view.setOnClickListener(menuItemClickListener);
		}
		if (view instanceof ViewGroup) {
			for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
				View child = ((ViewGroup) view).getChildAt(idx);
				if (child instanceof Button || child.getId() == IdRes.menuBackLinearLayout) {
					child.setOnClickListener(menuItemClickListener);
				} else {
					setBackClickListeners(child);
				}
			}
		}
	}

	/**
	 * Switches the cloud status flipper to child idx and stores the index for updateEmptyText.
	 * While the menu has not been made, viewFlipper is null and nothing changes.
	 */
	public void setCloudStatusIndex(int idx) {
		synchronized(lock) {
			if(viewFlipper != null) {
				int displayedChild = viewFlipper.getDisplayedChild();
				Log.d("ScanWritrMain", "toggleCloudStausFlipper: " + idx + " (" + displayedChild + ")");
				if (displayedChild != idx) {
					viewFlipper.setDisplayedChild(idx);
					// Progress is shown only for index 1 while the cloud menu item is visible.
					// cloudItem is set together with viewFlipper, so it is non-null here.
					setProgressState(idx == 1 && cloudItem.isVisible(), false);
				}
				// Stored even when the flipper already showed idx.
				cloudStatusIndex = idx;
				updateEmptyText();
			}
		}
	}

	/**
	 * Has no body; the scan result handlers and resetSelection call it.
	 */
	public final void clearDirtyState() {
		// Intentionally empty.
	}
	/**
	 * Every activity result passes here first. It clears busyFlag and selectedPosition, and
	 * returns false when the purchase helper consumed the result, so the caller stops. A picked
	 * file (request code 2) also refreshes the listing and the action buttons.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		busyFlag = false;
		selectedPosition = -1;
		try {
			if(AppUtils.settings.handleResult(requestCode, resultCode, data)) {
				return false;
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
		if(requestCode == 2) {
			refreshGalleryOnly(true);
			refreshActionState();
		}
		return true;
	}
	/**
	 * In the search folder the file's own folder opens first. A single page is packed into a new
	 * archive before opening; when packing fails nothing opens and a snackbar reports it.
	 */
	public final void openPathWithOptions(String path, boolean saveFlag, boolean saveAsFlag) {
		File file = new File(path);
		if(AppUtils.getCurrentFolder().equals(".search")) {
			openFolderPath(AppUtils.getRelativeFolder(file));
		}
		// The path is replaced with the packed archive's path.
		if(AppUtils.isSinglePage(file)) {
			file = SwrdArchive.packSingleFile(file);
			if(file != null) {
				path = file.getAbsolutePath();
			}
		}
		if(file != null) {
			openDocumentAsync(path, saveFlag, saveAsFlag);
		} else {
			showSnackbar(getString(StringResources.swrd_conversion_failed));
		}
	}
	/**
	 * Caps the popup menu's scroll area at 500 dp when the window is wider than that.
	 */
	public final void resizeMenuScrollView(View view) {
		int maxWidth = AppUtils.dpToPx(this, 500);
		View scrollView = view.findViewById(IdRes.menuScrollView);
		int width = getWindow().getDecorView().getWidth();
		if(width > maxWidth && scrollView != null) {
			scrollView.getLayoutParams().width = maxWidth;
			scrollView.requestLayout();
		}
	}

	/**
	 * Shows the empty folder or empty document message only outside the search folder, with an
	 * empty listing, no search text and cloud status index 0; otherwise the text is cleared and
	 * hidden.
	 */
	public final void updateEmptyText() {
		try {
			if (emptyText == null) {
				return;
			}
			if (AppUtils.pageIndex == null) {
				return;
			}
			boolean empty = AppUtils.pageIndex.getCount() == 0;
			boolean query = AppUtils.pageIndex.getSearchQuery().isEmpty();
			if (!AppUtils.getCurrentFolder().equals(".search") && empty && query && cloudStatusIndex == 0) {
				emptyText.setVisibility(View.VISIBLE);
				if (batchMode) {
					// The action bar title fills the message's format placeholder.
					emptyText.setText(String.format(getResources().getString(StringResources.empty_document), actionBar.getTitle()));
				} else {
					emptyText.setText(String.format(getResources().getString(StringResources.empty_folder), actionBar.getTitle()));
				}
			} else {
				emptyText.setText("");
				emptyText.setVisibility(View.GONE);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}

	}

	/**
	 * Counts .twf files in the folder and one level of subfolders: a .twf at the top plus two in a
	 * subfolder give 3, while deeper files are not counted.
	 */
	public int countTwfFiles(File folder) {
		try {
			if(!folder.isDirectory()) {
				return 0;
			}

			int count = 0;
			File[] files = AppUtils.nonNullFiles(folder.listFiles());
			for (File file : files) {
				if (file.isDirectory()) {
					File[] subFiles = AppUtils.nonNullFiles(file.listFiles());
					for (File subFile : subFiles) {
						if (subFile.getName().toLowerCase(Locale.US).endsWith(".twf")) {
							count++;
						}
					}
				} else if (file.getName().toLowerCase(Locale.US).endsWith(".twf")) {
					count++;
				}
			}

			return count;
		} catch(Throwable e) {
			AppUtils.logError(e);
			return 0;
		}
	}

	/**
	 * Despite the name, this is the paste action: it needs a non-empty clipboard and the cloud
	 * login when a cloud folder is open.
	 */
	public final void startCloudSync() {
		if(pendingFiles2.size() == 0) {
			return;
		}
		if(!hasCloudLogin()) {
			showSnackbar(getString(StringResources.cloud_not_configured));
			return;
		}
		pasteClipboard(clipboardCut);
	}

	/**
	 * Sets batchPending whatever the argument.
	 */
	public void markRefreshPending(boolean visible) {
		batchPending = true;
	}

	public final void safeSetInDocumentMode(boolean visible) {
		try {
			showProgress(visible);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Deletes old source files in the background when the auto-delete setting is above 0 days; the
	 * default "0" turns it off.
	 */
	public final void reloadFromCache() {
		try {
			// A value that does not parse is only logged.
			int maxDays = Integer.parseInt(AppUtils.getDefaultStringPref("pref_def_auto_del_old_source_files", "0"));
			if(maxDays > 0) {
				TempFileCleaner.cleanInBackground(maxDays);
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Adds the selected files that must be downloaded before they can be used; callers offer the
	 * download when this list is not empty.
	 */
	public final void collectPdfFiles(List files) {
		for(File file : (List<File>) ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles()) {
			if(CloudStaticLogic.isDownloadable(file)) {
				files.add(file);
			}
		}
	}

	/**
	 * Sets the action bar title for a folder: the app name at the root, which alone keeps the
	 * drawer icon; nothing in the search folder; the provider name for the cloud roots; and
	 * otherwise the archive's base name in an archive, or the folder's last name.
	 */
	public final void showTitle(String title) {
		if(title.isEmpty()) {
			actionBar.setTitle(StringResources.app_name);
			if(drawerToggle != null) {
				drawerToggle.setDrawerIndicatorEnabled(true);
			}
		} else {
			if(title.equals(".search")) {
				actionBar.setTitle("");
				if(drawerToggle != null) {
					drawerToggle.setDrawerIndicatorEnabled(false);
				}
			} else if(title.equals(".dropbox")) {
				actionBar.setTitle(DropboxSync.getInstance().getName());
				if(drawerToggle != null) {
					drawerToggle.setDrawerIndicatorEnabled(false);
				}
			} else if(title.equals(".gdrive")) {
				actionBar.setTitle(GDriveStorage.getInstance().getName());
				if(drawerToggle != null) {
					drawerToggle.setDrawerIndicatorEnabled(false);
				}
			} else {
				String baseName;
				// Inside an archive the title is the archive name, not the expanded folder's name.
				SwrdIndex index = AppUtils.getCurrentIndex();
				if (index != null) {
					baseName = AppUtils.getBaseName(index.getSource().getFile());
				} else {
					baseName = new File(title).getName();
				}
				actionBar.setTitle(baseName);
				if(drawerToggle != null) {
					drawerToggle.setDrawerIndicatorEnabled(false);
					drawerToggle.syncState();
				}
			}
		}
	}

	/**
	 * Refreshes the Drive access token with the stored refresh token on a worker thread. A missing
	 * access token shows an error snackbar, but the refresh is still tried.
	 */
	public final void downloadSelected() {
		if(driveAccessToken == null) {
			showShortSnackbar(StringResources.gdrive_error);
		}
		new BackgroundTask() {
			@Override
			public Object doInBackground(Object[] args) {
				return refreshAccessToken((Void[])args);
			}

			@Override
			public void onResult(Object result) {
				String accessToken = (String)result;
				onTokenRefreshed(accessToken);
			}

			public String refreshAccessToken(Void... voids) {
				try {
					// getPendingFolder returns pendingFolder, used here as the refresh token.
					String backgroundAccessToken = getPendingFolder(ScanWritrMain.this);
					String accessToken = new RefreshTokenRequest(new NetHttpTransport(), new JacksonFactory(),
							new GenericUrl("https://www.googleapis.com/oauth2/v4/token"), backgroundAccessToken)
							.setClientAuthentication(new ClientParametersAuthentication(SignInState.getGoogleClientId(), SignInState.getGoogleClientSecret())).execute().getAccessToken();
					return accessToken;
				} catch(IOException ex) {
					AppUtils.logError(ex);
				}
				return null;
			}

			public void onTokenRefreshed(String accessToken) {
				if (accessToken != null) {
					// Only the access token changes; null refresh token and user keep the stored
					// ones.
					ScanWritrMain.invokeStoreGDriveTokens(ScanWritrMain.this, accessToken, null, null);
					refreshGalleryOnly(false);
				}
			}
		}.execute2(new Void[0]);
	}

    public static List savedSelection = new ArrayList();
    public boolean upgradeVisible;
    public ActivityResultLauncher<Intent> secondResultLauncher;

    public String imagePath = null;

    public boolean dirty = false;
    public AlertDialog activeDialog2 = null;
    public Dialog dialogEight = null;
    public AlertDialog alertDialog2 = null;
    public boolean configChanged = false;


    /**
     * Deletes the selected files. Files only in the cloud are removed there when removeFromCloud
     * is set; local files are purged from the cloud or forgotten by it, deleted and dropped from
     * the search index. In an archive the pages also leave its index, which is saved.
     */
    public final void deleteFiles(List<File> selectedFiles, boolean removeFromCloud) {
        String deletedNames = new String();
        final Iterator itr = selectedFiles.iterator();
        while (itr.hasNext()) {
            File file = (File) itr.next();
            if (CloudStaticLogic.isDownloadable(file)) {
                if (removeFromCloud)
                    CloudStaticLogic.purgeCloudFile(file);
            } else {
                // Names are joined with spaces for the tracking event.
                deletedNames = deletedNames + file.getName() + " ";
                if (removeFromCloud) {
                    CloudStaticLogic.purgeCloudFile(file);
                } else {
                    CloudStaticLogic.purgeFile(file);
                }
                // Read before the delete, since a deleted path no longer reports being a
                // directory.
                boolean isDirectory = file.isDirectory();
                AppUtils.deleteDocument(file);
                if (isDirectory) {
                    OcrIndexService.startCleanup(
                            this.context, file.getAbsolutePath());
                } else {
                    IndexUpdater.updateFile(
                            this.context, file.getAbsolutePath());
                }
            }
        }
        if (this.batchMode) {
            SwrdIndex index =
                    AppUtils.getCurrentIndex();
            index.removeFiles(selectedFiles);
            index.save();
            this.batchPending = true;
        }
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P020",
                deletedNames);
    }

    /**
     * Hides the favourite email item in the pro version.
     */
    public final void hideUpgradeItem() {
        if (AppUtils.isProVersion() && this.saveMenuItem != null) {
            this.saveMenuItem.setVisible(false);
        }
    }

    /**
     * Adds the pages of the selected files to pages, skipping files that must be downloaded first.
     */
    public final void collectSelectedFiles(List pages) {
        FileGridAdapter adapter =
                (FileGridAdapter) this.gridView.getAdapter();

        List<File> selectedFiles = new ArrayList();
        try {
            selectedFiles = adapter.getExpandedSelectedFiles();
            if (selectedFiles.size() == 0) {
                // fall back to the saved selection, consuming it
                if (savedSelection != null && savedSelection.size() > 0) {
                    // A saved selection from an earlier screen is used once and then dropped.
                    selectedFiles = savedSelection;
                    savedSelection = new ArrayList();
                }
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }

        File file;
        final Iterator itr = selectedFiles.iterator();
        while (itr.hasNext()) {
            file = (File) itr.next();
            if (!CloudStaticLogic.isDownloadable(file))
                pages.addAll(AppUtils.listPages(file));
        }
    }

    /**
     * The action bar shows the title with the up arrow instead of the drawer icon.
     */
    public final void setTitleAndSyncDrawer(String title) {
        this.actionBar.setTitle(title);
        if (this.drawerToggle != null) {
            this.drawerToggle.setDrawerIndicatorEnabled(false);
            this.drawerToggle.syncState();
        }
    }

    /**
     * Moves the progress dialog on from any thread. Only a dialog that is showing at call time is
     * updated, on the handler's thread.
     */
    public void updateProgress(final String status, final int progress) {
        try {
            if (this.progressDialog != null &&
                    this.progressDialog.isShowing())
                this.handler.post(new Runnable() {
                    public void run() {
                        try {
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setMessage(status);
                            ScanWritrMain.getProgressDialog(ScanWritrMain.this).setProgress(progress);
                        } catch (Throwable error) {
                            AppUtils.logError(error);
                        }
                    }
                });
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * Finishes the activity started with request code selectedPosition; -1, set after every
     * result, means none.
     */
    public void cancelPendingActivity() {
        try {
            if (this.selectedPosition > -1) {
                finishActivity(this.selectedPosition);
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * An expanded search view hides the favourite email item, a collapsed one shows it again.
     */
    public final void setSearchIconified(boolean iconified) {
        if (this.searchView == null)
            return;
        this.searchView.setIconified(iconified);
        if (iconified) {
            checkCloudAccount();
        } else {
            hideUpgradeItem();
        }
    }

    /**
     * Prints the files; a failure shows the print error dialog.
     */
    public final void startPrint(List<File> selectedFiles) {
        try {
            printDocuments(selectedFiles);
        } catch (Throwable error) {
            AppUtils.logError(error);
            this.errorDialog = AppUtils.showDialogByRes(
                    this.context, StringResources.export_print_it, StringResources.error_could_not_share, true, null);
        }
    }

    /**
     * Lets a tap on the toolbar body start a search and a tap at its right end open the menu. Both
     * zones are measured with the toolbar height: a toolbar 1080 px wide and 150 px high searches
     * for x between 150 and 930, and opens the menu from 930 on.
     */
    public final void setToolbarTouchListener() {
        try {
            this.toolbar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View param1View, MotionEvent param1MotionEvent) {
                    try {
                        int x = ScanWritrMain.getToolbar(ScanWritrMain.this).getHeight();
                        int y = ScanWritrMain.getToolbar(ScanWritrMain.this).getWidth();
                        // Action 1 is the finger being lifted.
                        if (param1MotionEvent.getAction() == 1) {
                            if (param1MotionEvent.getX() > x && param1MotionEvent
                                    .getX() < (y - x)) {
                                if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                                    ScanWritrMain.setBusy(ScanWritrMain.this, false);
                                    ScanWritrMain.this.startSearch();
                                }
                            } else if (param1MotionEvent.getX() >= (y - x)) {
                                View view = ScanWritrMain.this.findViewById(IdRes.menu_overflow);
                                if (view != null)
                                    ScanWritrMain.onCardClick(ScanWritrMain.this, view);
                            }
                        }
                    } catch (Throwable error) {
                        AppUtils.logError(error);
                    }
                    // false lets the toolbar handle the touch as well.
                    return false;
                }
            });
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * Opens a page of a cloud folder after bringing it in line with the cloud; the cloud root
     * itself, or cloud off, opens directly.
     */
    public final void openFileWithSync(File page) {
        if (handleUnknownState() && !page.equals(CloudStaticLogic.getCloudRoot())) {
            BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {
                public Void doInBackground(Void... input) {
                    CloudStaticLogic.deleteFromCloud(page);
                    return null;
                }

                public void onResult(Void result) {
                    ScanWritrMain.this.showProgress(false);
                    // A file with cloud content is opened, downloaded with a prompt, or kept under
                    // a new unique name, depending on its sync state; an empty one opens as is.
                    if (CloudStaticLogic.getCloudSize(page) != 0L) {
                        if (CloudStaticLogic.isSyncableFile(page)) {
                            ScanWritrMain.this.openFile(page.getAbsolutePath());
                        } else if (CloudStaticLogic.canDeleteFromCloud(page)) {
                            CloudStaticLogic.downloadFileWithPrompt(page, true);
                        } else if (CloudStaticLogic.isLocalOnly(page)) {
                            ScanWritrMain.this.openFile(page.getAbsolutePath());
                        } else {
                            CloudStaticLogic.purgeFile(page);
                            // The page is renamed to a unique cloud name and opened under it.
                            File newFile = CloudStaticLogic.makeUniqueCloudFile(page);
                            AppUtils.renameTwf(page, newFile);
                            ScanWritrMain.this.openFile(newFile.getAbsolutePath());
                        }
                    } else {
                        ScanWritrMain.this.openFile(page.getAbsolutePath());
                    }
                }
            };
            showProgress(true);
            task.execute(new Void[0]);
            return;
        }
        openFile(page.getAbsolutePath());
    }

    /**
     * Sets the grid columns from its width and rebuilds the listing with them. The width is
     * remembered in connectionStatus so the work is skipped while nothing changed.
     */
    public final void updateGridColumns() {
        try {
            int gridWidth = this.gridView.getWidth();
            // recompute only on first layout, after a configuration change or when the width changed
            if ((this.dirty || gridWidth <= 0) && !this.configChanged &&
                    this.connectionStatus.intValue() == gridWidth)
                return;
            // Cleared so the next pass with an unchanged width is skipped again.
            this.configChanged = false;
            this.connectionStatus = Integer.valueOf(gridWidth);
            // Width in dp decides the count: under 500 gives 3 columns, 500 to 899 gives 5, 900
            // and more gives 7. A 1080 px grid that converts to 411 dp gets 3 columns of 360 px.
            int screenWidthDp = AppUtils.pxToDp(this.context, gridWidth);
            int colCount = 0;
            int colWidthPx = 0;
            if (screenWidthDp < 500) {
                colCount = 3;
                colWidthPx = (int) ((float) gridWidth / 3);
                this.gridView.setNumColumns(3);
            } else if (screenWidthDp >= 500 && screenWidthDp < 900) {
                colCount = 5;
                colWidthPx = (int) ((float) gridWidth / 5);
                this.gridView.setNumColumns(5);
            } else if (screenWidthDp >= 900) {
                colCount = 7;
                colWidthPx = (int) ((float) gridWidth / 7);
                this.gridView.setNumColumns(7);
            }
            // pageCount holds the column width in pixels and columnCount the column count. Both
            // are passed on to the grid reload below.
            this.pageCount = colWidthPx;
            this.columnCount = colCount;
            this.gridView.setColumnWidth(colWidthPx);
            this.dirty = true;
            // Before any adapter exists a new one is made for the root listing.
            if (AppUtils.pageIndex == null) {
                applyViewConfigDefault("", false, this.pageCount, this.columnCount);
            } else {
                this.searchQuery = AppUtils.pageIndex.getSearchQuery();
                AppUtils.pageIndex.attach(getApplicationContext(), this.gridView);
                // A feature flag set by a result handler forces a reload once and is then reset.
                applyViewConfig(this.searchQuery, false, this.pageCount, this.columnCount, true, true,
                        AppUtils.featureFlag);
                AppUtils.featureFlag = false;
                // The scroll position saved by onConfigurationChanged or onDestroy is restored.
                if (AppUtils.pageCounter > 0) {
                    scrollToPosition(AppUtils.pageCounter);
                }
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * Prints the files through the platform print service; each page is exported to a JPEG and
     * added to a PDF. Progress shows and the grid is disabled until the print job's onFinish.
     */
    public final void printDocuments(final List<File> selectedFiles) {
        if (selectedFiles == null)
            return;
        if (selectedFiles.size() < 1)
            return;
        showProgress(true);
        this.gridView.setEnabled(false);
        PrintManager printManager = (PrintManager) (getSystemService("print"));
        String jobName = getString(StringResources.app_name) + " Document";
        printManager.print(jobName, new PrintDocumentAdapter() {
            // The PDF writer, made in onLayout and rebuilt in onWrite when missing.
            private PdfExporter out = null;
            private FileOutputStream PdfDocSave = null;
            private boolean PdfProg = true;
            private int PdfOldpageWidth = 0;
            private int PdfOldpageHeight = 0;
            private int PdfNewpageWidth = 0;
            private int PdfNewpageHeight = 0;
            private int PdfOldcolor = 0;
            private int PdfNewcolor = 0;
            private int PdfOldtopMarginSize = 0;
            private int PdfNewtopMarginSize = 0;
            private int PdfOldbottomMarginSize = 0;
            private int PdfNewbottomMarginSize = 0;
            private int PdfOldleftMarginSize = 0;
            private int PdfNewleftMarginSize = 0;
            private int PdfOldrightMarginSize = 0;
            private int PdfNewrightMarginSize = 0;
            private PrintAttributes oldAttributes = null;

            // Page ranges are inclusive at both ends.
            private boolean isInRange(PageRange[] ranges, int i) {
                for (PageRange range : ranges) {
                    if (range.getStart() <= i && range.getEnd() >= i)
                        return true;
                }
                return false;
            }
            // Called when the print settings change; it reports whether the layout changed so the
            // preview is rewritten only then.
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
                try {
                    // Mils are thousandths of an inch and are turned into points by integer
                    // division before multiplying: a 8270 mil wide page gives 8 * 72 = 576 points.
                    this.PdfNewpageHeight = newAttributes
                            .getMediaSize().getHeightMils() / 1000 * 72;
                    this.PdfNewpageWidth = newAttributes
                            .getMediaSize().getWidthMils() / 1000 * 72;
                    this.PdfNewcolor = newAttributes.getColorMode();
                    this.PdfNewtopMarginSize = newAttributes
                            .getMinMargins().getTopMils() / 1000 * 72;
                    this.PdfNewbottomMarginSize = newAttributes
                            .getMinMargins().getBottomMils() / 1000 * 72;
                    this.PdfNewleftMarginSize = newAttributes
                            .getMinMargins().getLeftMils() / 1000 * 72;
                    this.PdfNewrightMarginSize = newAttributes
                            .getMinMargins().getRightMils() / 1000 * 72;
                    this.oldAttributes = newAttributes;
                    this.out = new PdfExporter(
                            App.getAppContext(), newAttributes);

                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    // One printed page for each selected file.
                    PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder("scanwritrdoc.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(selectedFiles.size())
                            .build();
                    // Changed when size, colour mode or any minimum margin differs from the last
                    // layout.
                    boolean changed = (this.PdfOldpageHeight != this.PdfNewpageHeight || this.PdfOldpageWidth != this.PdfNewpageWidth || this.PdfOldcolor != this.PdfNewcolor || this.PdfOldtopMarginSize != this.PdfNewtopMarginSize || this.PdfOldbottomMarginSize != this.PdfNewbottomMarginSize || this.PdfOldleftMarginSize != this.PdfNewleftMarginSize || this.PdfOldrightMarginSize != this.PdfNewrightMarginSize);
                    this.PdfProg = changed;
                    this.PdfOldpageHeight = this.PdfNewpageHeight;
                    this.PdfOldpageWidth = this.PdfNewpageWidth;
                    this.PdfOldcolor = this.PdfNewcolor;
                    this.PdfOldtopMarginSize = this.PdfNewtopMarginSize;
                    this.PdfOldbottomMarginSize = this.PdfNewbottomMarginSize;
                    this.PdfOldleftMarginSize = this.PdfNewleftMarginSize;
                    this.PdfOldrightMarginSize = this.PdfNewrightMarginSize;
                    callback.onLayoutFinished(printDocumentInfo, changed);
                } catch (Throwable error) {
                    AppUtils.logError(error);
                }
            }

            // Writes the pages the print service asks for, checking for cancellation before each
            // page.
            public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                PrintDocumentAdapter.WriteResultCallback callback) {
                try {
                    // The stream to the print service's descriptor is reused while it is open.
                    if (this.PdfDocSave == null || !this.PdfDocSave.getChannel().isOpen())
                        this.PdfDocSave = new FileOutputStream(destination.getFileDescriptor());
                    if (this.out == null)
                        this.out = new PdfExporter(App.getAppContext(), this.oldAttributes);
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        if (isInRange(ranges, i)) {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                this.out.finish();
                                this.out = null;
                                return;
                            }
                            // Each page is exported as a JPEG named after the document base name,
                            // then added.
                            String name = ScanWritrMain.invokeExportPageNoPrompt(ScanWritrMain.this, selectedFiles.get(i), AppUtils.documentBase);
                            this.out.addPage(name, this.PdfDocSave);
                        }
                    }
                    this.out.finish();
                    this.out = null;
                    callback.onWriteFinished(ranges);
                } catch (Throwable error) {
                    try {
                        callback.onWriteFailed(getString(StringResources.error_save_file));
                        AppUtils.logError(error);
                    } finally {
                        // A failed write still finishes the writer.
                        if (this.out != null) {
                            this.out.finish();
                            this.out = null;
                        }
                    }
                }
            }
            public void onFinish() {
                try {
                    dismissProgress();
                    showProgress(false);
                    getGridView(ScanWritrMain.this).setEnabled(true);
                } catch (Throwable error) {
                    AppUtils.logError(error);
                }
            }
        }, null);
    }

    /**
     * Runs on the UI thread because the purchase callbacks can call it from other threads.
     */
    public void updateUpgradeItem(final boolean visible) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.d("ScanWritrMain", "run: requesting upgrade menu item");
                        ScanWritrMain.setDirty(ScanWritrMain.this, visible);
                        if (ScanWritrMain.getExportMenuItem(ScanWritrMain.this) != null)
                            ScanWritrMain.getExportMenuItem(ScanWritrMain.this).setVisible(visible);
                    } catch (Throwable error) {
                        AppUtils.logError(error);
                    }
                }
            });
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * Refreshes the empty text, then enables the pick toolbar's OK button when something is
     * selected and, with cloud on, at least one selected file is a local file.
     */
    public void refreshActionState() {
        updateEmptyText();
        if (AppUtils.pageIndex == null)
            return;
        int selectedCount = AppUtils.pageIndex.getSelectedFiles().size();
        boolean cloudEnabled = CloudStaticLogic.isCloudEnabled();
        setActionButtonEnabled((selectedCount > 0 &&
                (!cloudEnabled || AppUtils.pageIndex.containsSelectedOfType(AppUtils.FileLocation.LOCAL_FILE))));
    }

    public void dismissProgress() {
        try {
            if (this.progressDialog != null &&
                    this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    public final void invalidateMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Handles the intent that started the activity. Pick requests go to checkIntentSource, whose
     * true ends the pick at once. Intents without the browsable category go to handleSendIntent,
     * browsable ones to handleViewIntent.
     */
    public final boolean handleIncomingIntent() {
        try {
            Intent intent = getIntent();
            // A pick request sets the selected index again below.
            AppController.resetSelectedIndex();
            if (intent != null) {
                if (intent.getAction().equals("android.intent.action.GET_CONTENT") || intent
                        .getAction().equals("android.intent.action.PICK"))
                    return checkIntentSource(intent);
                Set<String> cats = intent.getCategories();
                if (cats == null ? true
                        : cats.contains("android.intent.category.BROWSABLE") == false) {
                    handleSendIntent(intent);
                } else {
                    handleViewIntent(intent);
                }
            }
        } catch (Throwable error) {
            Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_image, 1).show();
            AppUtils.logError(error);
        }
        return false;
    }

    /**
     * Opens account settings with the toolbar shown and no skip button.
     */
    public final void showSearch() {
        openAccountSettings(true, false);
    }

    /**
     * Uploads the source files of the last copy or move when cloud is enabled.
     */
    public final void refreshSelection() {
        if (!CloudStaticLogic.isCloudEnabled()) {
            return;
        }
        List files = new ArrayList();
        final Iterator itr = AppUtils.pendingMoves.iterator();
        while (itr.hasNext()) {
            AppUtils.FilePair pair = (AppUtils.FilePair) itr.next();
            files.add(pair.getSource());
        }
        if (files.size() == 0) {
            return;
        }
        if (files.size() == 1) {
            CloudStaticLogic.uploadFile(this.context, (File) files.get(0));
        } else {
            CloudStaticLogic.uploadFiles(this.context, files);
        }
    }

    public void dismissSnackbar() {
        if (this.snackbar == null) {
            return;
        }
        this.snackbar.dismiss();
        this.snackbar = null;
    }

    /**
     * Only the current provider's login counts: Drive needs a stored account name, Dropbox a
     * stored token. With no provider the answer is true.
     */
    public final boolean hasCloudLogin() {
        CloudProvider provider = CloudStaticLogic.getProvider();
        if (provider == null) {
            return true;
        }
        if (provider instanceof GDriveStorage) {
            return hasGoogleAccount();
        }
        if (provider instanceof DropboxSync) {
            return hasDropboxToken();
        }
        return true;
    }

    /**
     * Returns true when the file to pick would come from this app itself, detected by the extra
     * startFileChooser adds. Otherwise it records whether images or other files are wanted.
     */
    public final boolean checkIntentSource(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String packageName = extras.getString("com.evvonix.scanwritr.package.name");
                if (packageName != null &&
                        packageName.equals(
                                App.getAppContext().getPackageName())) {
                    Toast.makeText(this,
                            getString(StringResources.files_already_in_scanwritr),
                            0).show();
                    return true;
                }
            }
            if (intent.getType().toLowerCase(Locale.ENGLISH).trim().startsWith("image/")) {
                // Index 1 is picked for image requests, 0 for any other type.
                AppController.setSelectedIndex(1);
            } else {
                AppController.setSelectedIndex(0);
            }
            return false;
        } catch (Throwable error) {
            AppUtils.logError(error);
            return false;
        }
    }


    /**
     * Registers the purchase callbacks and starts billing. A finished purchase refreshes ads and
     * menu and the current template; a billing error turns ads off and does the same.
     */
    public final void registerCallbacks() {
        try {
            AppUtils.settings.setPurchaseListener(new PurchaseManager.PurchaseCallback() {
                @Override
                public void onResult(boolean enabled) {
                    ScanWritrMain.this.runOnUiThread(() -> showSettingsOnMain());
                    CurrentTemplate.current.refresh();
                }

                private void showSettingsOnMain() {
                    ScanWritrMain.showSettings(ScanWritrMain.this);
                }
            });

            AppUtils.settings.setErrorListener(new PurchaseManager.ErrorCallback() {
                @Override
                public void onError(int code) {
                    try {
                        ScanWritrMain.setSelectionMode(ScanWritrMain.this, false);
                        AppController.adEnabled = false;
                        ScanWritrMain.this.runOnUiThread(() -> showSettingsOnMain());
                    } catch (Throwable error) {
                        AppUtils.logError(error);
                    }
                }
                private void showSettingsOnMain() {
                    ScanWritrMain.showSettings(ScanWritrMain.this);
                }
            });
            AppUtils.settings.initBilling(this);
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    /**
     * Uploads the selected files: one with the single upload call, several with the batch call.
     */
    public final void shareFiles() {
        List selectedFiles = AppUtils.pageIndex.getSelectedFiles();
        if (selectedFiles.size() == 1) {
            CloudStaticLogic.uploadFileFromMain((File) selectedFiles.get(0));
        } else if (selectedFiles.size() > 0) {
            CloudStaticLogic.uploadFiles(this.context, selectedFiles);
        }
    }

    public void showMessage(int textId) {
        showSnackbar(getString(textId));
    }

    /**
     * A Dropbox login is a stored access token in the "dropbox" preferences.
     */
    public final boolean hasDropboxToken() {
        SharedPreferences pref = getSharedPreferences("dropbox", 0);
        String token = pref.getString("accessToken", null);
        return token != null;
    }

    /**
     * Crops a page again from its original image, or from its large thumbnail when the original is
     * gone. A valid crop info file overrides the EXIF rotation with its stored value, and the
     * output name makes the crop result overwrite this page.
     */
    public final void reprocessFile(File page) {
        try {
            File imageFile = AppUtils.getOriginalJpgFile(page, false);
            if (!imageFile.exists())
                imageFile = AppUtils.getLargeThumb(page, false, true);
            if (!imageFile.exists()) {
                return;
            }
            DocumentEnhanceState.setOutputName(page.getAbsolutePath());
            String imagePath = imageFile.getAbsolutePath();
            int orientation = AppUtils.getExifRotation(imagePath);
            int[] bounds = new int[9];
            CropInfoFile.read(page, bounds);
            // Index 8 of the crop info holds the rotation.
            if (CropInfoFile.isValid(bounds))
                orientation = bounds[8];
            openCropActivity(imagePath, orientation, 0, 0, true, false, page.getAbsolutePath());
        } catch (Throwable error) {
            AppUtils.logError(error);
            this.errorDialog = AppUtils.showDialogByRes(this,
                    StringResources.crop_and_enhance, StringResources.error_could_not_reprocess, true, null);
        }
    }

    public AlertDialog actionDialog = null;

    // --- actions ---

    public final void performListAction(final List selectedFiles, final ShareAction action) {
        // Runs gallery export or fax in a parallel task. The other actions return "OK" and do
        // nothing. Errors show the share error dialog, too few credits show the purchase prompt,
        // and a gallery export without the pro flag offers the upgrade.
        showProgress(true);
        gridView.setEnabled(false);

        (new BackgroundTask<String, Void, String>() {

            private boolean confirmCPE = false;

            @Override
            public String doInBackground(String... params) {
                try {
                    // This runs off the UI thread, so invokeExportToGallery and startFax are not called
                    // on it.
                    if (action == ShareAction.SAVE_TO_PHOTO_GALLERY) {
                        // without the pro flag, enough credits are needed for every selected file
                        if ((AppUtils.settings.getAllowedFlags() & 2) != 0 || (AppUtils.settings.getCreditCount() > 0 && AppUtils.settings.getAvailableCredits(2) >= selectedFiles.size()))
                            ScanWritrMain.invokeExportToGallery(ScanWritrMain.this, selectedFiles);
                        else
                            confirmCPE = true;
                    }
                    else if (action == ShareAction.FAX_IT)
                        startFax(selectedFiles);

                } catch (Throwable t) {
                    AppUtils.reportError(getApplication(), getApplicationContext(), t);
                    return "";
                }

                return "OK";
            }

            @Override
            public void onPostExecute(String result) {
                dismissProgress();
                showProgress(false);
                ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);
                // An empty result is the failure signal from doInBackground.
                if (result.equals(""))
                    ScanWritrMain.setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes(ScanWritrMain.this, R.string.share, R.string.error_could_not_share, true, null));
                else if (confirmCPE)
                    AppUtils.settings.checkAndExport(1, ScanWritrMain.this);
                else if (action == ShareAction.SAVE_TO_PHOTO_GALLERY &&
                        (AppUtils.settings.getAllowedFlags() & 2) == 0)
                    ScanWritrMain.showGalleryUpgradeHint(ScanWritrMain.this);
            }

        }).executeParallel(new String[0]);
    }

    // ------------------------- PERMISSION LISTENERS

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Storage: the check runs again and goes on to the settings rationale or the quit dialog.
        // For other permanently denied permissions the settings dialog opens.
        busyFlag = false;
        if (perms.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
            checkExternalStoragePermission();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    /**
     * Shows a plain snackbar and clears dismissOnChange, so a folder change leaves it.
     */
    public void showSnackbar(String message)
    {
        Snackbar snackbar = this.snackbar = Snackbar.make(findViewById(R.id.content_frame), message, 0);
        dismissOnChange = false;
        AppUtils.showSnackbar(this, snackbar);
    }

    /**
     * Checks full credits for count pages, showing the purchase prompt when they are missing.
     */
    public boolean checkCredits(int count) {
        return checkCredits(count, false);
    }

    // with acceptBasicCredits, the lower credit level is enough; otherwise the upgrade prompt is shown when credits are missing
    public boolean checkCredits(int count, boolean acceptBasicCredits) {
        // Example without the pro flag: credits available 3 at level 2 and count 5 fail, so the
        // prompt shows and false is returned.
        if (acceptBasicCredits && ((AppUtils.settings.getAllowedFlags() & 2) != 0
                || AppUtils.settings.getCreditCount() > 0 && AppUtils.settings.getAvailableCredits(1) >= count)) {
            return true;
        }
        if ((AppUtils.settings.getAllowedFlags() & 2) == 0
                && (AppUtils.settings.getCreditCount() <= 0 || AppUtils.settings.getAvailableCredits(2) < count)) {
            AppUtils.settings.checkAndExport(1, this);
            return false;
        }
        return true;
    }

    // ------------------------- PAYMENTS

    public void onExportPaymentFailed(boolean showDialog) {
        // Shows the payment-offline dialog when asked, then ends the export without refreshing.
        try {
            if (showDialog) {
                errorDialog = AppUtils.showDialogByRes(this, R.string.export_pay_offline_title, R.string.export_pay_offline_body,
                        false, null);
            }
            finishExport(false);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Ends the export and refreshes the listing.
     */
    public void onExportPaymentSucceeded() {
        try {
            finishExport(true);
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Shares the selected pages to another app in the format of the setting
     * pref_export_share_format: "0" PDF, "1" JPEG, "2" asks each time.
     */
    public final void shareToApp() {
        // An unknown setting value counts as PDF.
        String format = AppUtils.getDefaultStringPref("pref_export_share_format", "0");
        prepareShare(format.equals("2") ? ShareAction.SHARE_ASK : format.equals("1") ? ShareAction.SHARE_JPEG : ShareAction.SHARE_PDF);
    }

    /**
     * The two lists start empty and are filled by ShareFilesTask, which then runs the action.
     */
    public final void prepareShare(ShareAction action) {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new ShareFilesTask(this, allSelFiles, downloadNeededFiles, action)).execute2(new Void[0]);
    }

    /**
     * Any finished task brings the provider, batch mode and listing up to date.
     */
    @Override
    public void onTaskFinished(TaskEvent event, Object param) {
        try {
            refreshCloudState();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * param is the folder the task worked in; a Drive or Dropbox folder is synced with its
     * provider.
     */
    @Override
    public void onTaskResult(TaskEvent event, Object param) {
        if (param == null) {
            return;
        }
        try {
            String folder = (String) param;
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

    /**
     * Emails the files with no subject text.
     */
    public void sendByEmail(List files) {
        sendByEmail(files, "");
    }

    /**
     * Needs basic credits. When the template screen opens, its result sends the email later;
     * otherwise the email is sent at once with subject as the default recipient.
     */
    public void sendByEmail(List files, String subject) {
        if (checkCredits(files.size(), true) && !promptEmailSetup(this, true, subject)) {
            sendEmail(files, "", subject);
        }
    }

    /**
     * Drive counts as logged in once an account name is stored.
     */
    public final boolean hasGoogleAccount() {
        return getPreferences(0).getString("pref_google_account_name", null) != null;
    }

    /**
     * Inserts the file GalleryState kept for insertion into the listing, fades the grid in and
     * returns its position. It returns 0 when there is no file, no adapter or the adapter rejects
     * it.
     */
    public final int insertPendingFile() {
        File file = GalleryState.getPendingFile();
        if (file != null && AppUtils.pageIndex != null) {
            GalleryState.setPendingFile(null);
            int index = AppUtils.pageIndex.insertFile(file);
            if (index < 0) {
                return 0;
            }
            for (int i = 0; i < gridView.getChildCount(); i++) {
                // Item views lose their tags so they are bound again.
                gridView.getChildAt(i).setTag(null);
            }
            gridView.setVisibility(View.VISIBLE);
            AppUtils.fadeView(gridView, 0.0F, 1.0F, 1000);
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

    /**
     * Storage readiness is judged here by Play services availability; connectGDrive uses it to
     * choose the Play services or token path.
     */
    public final boolean isStorageReady() {
        return AppUtils.hasPlayServices(getApplicationContext());
    }

    /**
     * Reloads the listing; scrollToTop also moves the grid to the first item.
     */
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

    /**
     * Ends item-pick mode with RESULT_CANCELED, clearing the grid selection first.
     */
    public void doCancelSelectFile(View view) {
        try {
            setResult(RESULT_CANCELED);
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter != null)
                adapter.clearSelection();
            finish();
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Returns the picked files as a PDF to the calling app.
     */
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

    /**
     * Duplicates the selection after a confirmation. Files that still need a download are offered
     * for download instead, and the calling view stays disabled until the dialog is dismissed.
     */
    public void doDuplicate(final View view) {
        try {
            List checkedFiles = ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles(true);

            List downloadNeededFiles = new ArrayList();
            for (Object obj : checkedFiles) {
                File f = (File) obj;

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

            if (view != null)
                view.setEnabled(false);

            AppUtils.sendAnalyticsEvent("gallery", "copy", null, null);

            final Resources resources = getResources();

            if (checkedFiles.size() < 1)
                return;

            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle(resources.getString(R.string.duplicate));
            String msg;
            try {
                File firstFile = (File) checkedFiles.get(0);
                Object firstLabel = AppUtils.isDocument(firstFile) ? AppUtils.getBaseName(firstFile) : firstFile.getName();

                // The message names the file for one item and the count for several; pages in an
                // archive get their own wording.
                if (batchMode)
                    msg = getString(checkedFiles.size() == 1 ? R.string.duplicate_page : R.string.duplicate_pages);
                else
                    msg = String.format(resources.getString(checkedFiles.size() == 1 ? R.string.confirm_duplicate_1_file : R.string.confirm_duplicate_more_files), checkedFiles.size() != 1 ? (Integer) checkedFiles.size() : firstLabel);
            } catch (Throwable t) {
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

    /**
     * Crops the first selected page again; a page holding more than one element asks first.
     */
    public void doProcessAgain(View view) {
        try {
            List checkedFiles = ((FileGridAdapter) gridView.getAdapter()).getSelectedFiles(false);

            if (checkedFiles.size() < 1)
                return;

            final File file = (File) checkedFiles.get(0);

            TwfFile tFile = new TwfFile(file.getAbsolutePath());
            tFile.readHeaderAndThumbnail();
            if (tFile.getElementCount() <= 1)
                reprocessFile(file);
            else {
                activeDialog = AppUtils.showDialogRes(this, R.string.crop_and_enhance, R.string.prompt_crop_enhance_again, false,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    ScanWritrMain.invokeReprocessFile(ScanWritrMain.this, file);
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

    /**
     * Copies the search hits to the clipboard and leaves the search.
     */
    public void doSearchCopy(View view) {
        copySelectedPages(false);
        clearSearch(true);
    }

    /**
     * Keeps the selected search hits for the share sheet and hides the search toolbar.
     */
    public void doSearchExport(View view) {
        exportFiles = AppUtils.pageIndex.getSelectedFiles();
        showShareDialog();
        searchModeToolbar.setVisibility(View.GONE);
    }

    /**
     * With no selection, instructions show. Files that must be downloaded first get a download
     * offer; otherwise the share sheet opens.
     */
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

    /**
     * An indefinite snackbar stays until dismissed; dismissOnChange decides whether a folder
     * change dismisses it.
     */
    public Snackbar showSnackbarAction(String message, String actionLabel, View.OnClickListener l, boolean dismissOnChange)
    {
        snackbar = Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, l);
        this.dismissOnChange = dismissOnChange;
        AppUtils.showSnackbar(this, snackbar);
        return snackbar;
    }

    // ------------------------- COPY SELECTED

    public boolean containsSelectedFiles(List files) {
        // True when any of files is on the clipboard: a folder matches itself and any clipboard
        // entry below it, so "/d/A" matches "/d/A/p.swrp" but not "/d/AB/p.swrp" because of the
        // separator.
        for (Object pageObj : files) {
            File f = (File) pageObj;
            boolean found = false;

            if (f.isDirectory()) {
                for (Object selObj : pendingFiles2) {
                    File selF = (File) selObj;
                    if (selF.getAbsolutePath().equals(f.getAbsolutePath()) || selF.getAbsolutePath().startsWith(f.getAbsolutePath() + File.separator)) {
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

    /**
     * Refills the adapter for the current search text and refreshes the buttons and search
     * toolbar. With scrollToTop the grid scrolls to the top and 100 ms later stops and jumps
     * there.
     */
    public void refreshGallery(boolean scrollToTop, boolean reload) {
        try {
            Log.d("ScanWritrMain", "refreshGallery: " + scrollToTop + " " + reload);
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter == null) {
                return;
            }
            // The adapter is filled before notifyDataSetChanged, so refreshActionState and
            // updateSearchVisibility read the new content.
            adapter.fill(getApplicationContext(), gridView, searchQuery, reload);
            AppUtils.pageIndex.notifyDataSetChanged();
            refreshActionState();
            updateSearchVisibility();
            if (scrollToTop) {
                gridView.smoothScrollToPosition(0);
                // The delayed jump ensures the grid ends at item 0 even if the smooth scroll
                // stopped short.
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

    /**
     * The two lists start empty; ExportFilesTask fills them and sends the email with the given
     * subject.
     */
    public final void exportSelection(String subject) {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new ExportFilesTask(this, allSelFiles, downloadNeededFiles, subject)).execute2(new Void[0]);
    }

    /**
     * Reports a created file; its Open action opens it as an archive.
     */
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
        AppUtils.showSnackbar(this, snackbar);
    }

    /**
     * Multi-page mode is batch mode.
     */
    public boolean isMultiPageMode() { return batchMode; }

    //----------------------------------------------------------------------------------------- SYNC GUI STATUS

    public final void updateCloudStatus(boolean rerun) {
        // Batch mode is checked first, so inside an archive no provider applies even under a cloud
        // folder.
        String currentFolder = AppUtils.getCurrentFolder();
        boolean batchSource = updateBatchMode();

        if (batchSource)
        {
            CloudStaticLogic.setProvider(null);
            showStatus(false);
        }
        else if (currentFolder.startsWith(".dropbox")) {
            connectToDropbox();
            DropboxSync.getInstance().setEnabled(true);
            CloudStaticLogic.setProvider(DropboxSync.getInstance());
            // Status 1 of the shared connection state shows the status text and progress.
            showStatus(ConnectionState.instance.getStatus() == 1);
        }
        else if (currentFolder.startsWith(".gdrive")) {
            connectGDrive(rerun);
            GDriveStorage.getInstance().setEnabled(true);
            CloudStaticLogic.setProvider(GDriveStorage.getInstance());
            showStatus(ConnectionState.instance.getStatus() == 1);
        }
        else {
            CloudStaticLogic.setProvider(null);
            showStatus(false);
        }

        // The menu is rebuilt for the new provider and mode.
        invalidateMenu();
    }

    /**
     * Prints only when credits cover every file.
     */
    public void printFiles(List files) {
        if (checkCredits(files.size())) {
            startPrint(files);
        }
    }

    public void showShortSnackbar(int messageRes) {
        showShortSnackbar(getString(messageRes));
    }

    /**
     * Handles the sign-in screen's result under request code 24: stores the tokens and connects
     * Drive with them.
     */
    public final void onGDriveAuthResult(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent)) {
                return;
            }
            if (result.getResultCode() == RESULT_OK) {
                String accessToken = intent.getStringExtra("AccessToken");
                String refreshToken = intent.getStringExtra("RefreshToken");
                String userEmail = intent.getStringExtra("UserEmail");
                storeGDriveTokens(accessToken, refreshToken, userEmail);
                connectGDriveRest(accessToken, refreshToken, userEmail);
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * The two lists start empty; FileCheckTask fills them and goes on to printing.
     */
    public final void printPdf() {
        ArrayList downloadNeededFiles = new ArrayList();
        ArrayList allSelFiles = new ArrayList();
        showProgress(true);
        (new FileCheckTask(this, allSelFiles, downloadNeededFiles)).execute2(new Void[0]);
    }

    /**
     * A short plain snackbar; dismissOnChange is cleared.
     */
    public void showShortSnackbar(String message) {
        Snackbar snackbar = this.snackbar = Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_SHORT);
        dismissOnChange = false;
        AppUtils.showSnackbar(this, snackbar);
    }

    /**
     * Stores the picked account name, selects it on the credential and connects Drive.
     */
    public final void onAccountPicked(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent)) {
                return;
            }
            if (result.getResultCode() == RESULT_OK && intent != null && intent.getExtras() != null) {
                // The account chooser returns the chosen name in the "authAccount" extra.
                String accountName = intent.getStringExtra("authAccount");
                if (accountName != null) {
                    SharedPreferences.Editor editor = getPreferences(0).edit();
                    editor.putString("pref_google_account_name", accountName);
                    editor.apply();
                    driveCredential.setSelectedAccountName(accountName);
                    connectGDriveAccount(true);
                }
            }
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Saves the grid's position and folder state in GalleryState so it can be restored.
     */
    public final void saveGalleryState() {
        try {
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter == null) {
                return;
            }
            GalleryState.save(adapter.getPositionState(), AppUtils.pageIndex.getFolderState());
        } catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * The fax transform runs in a background task that reports back to this activity.
     */
    public final void faxOnlineApp()
    {
        showProgress(true);
        (new FaxTransformTask(this, this)).execute2(new Void[0]);
    }

    /**
     * Opens the converter on a local file; request code 8 brings the new document to
     * onDocumentResult.
     */
    public void convertDocument(String fileName, String fileType) {
        Intent intent = new Intent(this, DocumentConvertActivity.class);
        intent.putExtra("URL", "");
        intent.putExtra("FILENAME", fileName);
        intent.putExtra("FILETYPE", fileType);
        DocumentConvertState.reset();
        launchForResult(intent, 8);
    }

    public static boolean sessionFlag;
    public static ArrayList queuedFiles = new ArrayList<>();

    public boolean preserveSearchFlag = false;
    public boolean loadingFlag = false;
    public boolean throttleFlag = false;
    public int maxFileLength = -1;

    public AlertDialog chooserDialogHandle = null;
    public AlertDialog dialogIdentity = null;
    public AlertDialog dialogIdentity2 = null;
    public Button mainButton;
    public MenuItem deleteAccountMenuItem = null;
    public String driveRefreshToken;
    public ActivityResultLauncher<Intent> cameraLauncher3;
    public ActivityResultLauncher<Intent> fileLauncher;

    /**
     * The converted document becomes the grid's scroll target, then is brought in line with the
     * cloud. A cancelled conversion deletes its temp files when a stop was requested.
     */
    public final void onDocumentResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(8, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                String documentPath = data.getStringExtra("RETURN_DOCUMENT");
                // Forces a full reload with the next grid setup.
                AppUtils.featureFlag = true;
                applyDocumentDefaults(
                        searchQuery,
                        documentPath,
                        true,
                        pageCount,
                        columnCount
                );
                showInterstitial();
                if (documentPath != null)
                    removeFile(new File(documentPath));
            } else {
                if (DocumentConvertState.isStopRequested()) {
                    DocumentConvertState.deleteTempFiles();
                }
            }

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * A provider reporting an event is signed out.
     */
    public void onCloudEvent(CloudProvider cloudProvider) {
        if (cloudProvider instanceof GDriveStorage)
            signOutGoogleDrive();
        else if (cloudProvider instanceof DropboxSync)
            signOutDropbox();
    }

    /**
     * Opens (VIEW) or shares (SEND) the pages as a PDF through the app list. Without the pro flag
     * the shrink flag is set; pdfPath is a PDF already built, or empty to have one made.
     */
    public final void exportPdf(final List<File> pathList, boolean export, final String pdfPath)
    {
        Intent i;
        if (export)
            i = new Intent(android.content.Intent.ACTION_VIEW);
        else
            i = new Intent(android.content.Intent.ACTION_SEND);

        i.setType("application/pdf");

        boolean checkName = (AppUtils.settings.getAllowedFlags() & 2) == 0;
        shareDocument(pathList, i, getResources().getString((export ? StringResources.export_open_in : StringResources.export_share)), checkName, pdfPath);

    }

    /**
     * Starts the upgrade purchase with option 2.
     */
    public void iapUpgradeAndHideAds(View v) {
        try {
            AppUtils.settings.checkAndExport(2, this);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Opens the converter on a URL rather than a local file; the result arrives in
     * onDocumentResult.
     */
    public void startDocumentConvert(String documentPath, String fileType) {
        Intent i = new Intent(ScanWritrMain.this, DocumentConvertActivity.class);
        i.putExtra("URL", documentPath);
        i.putExtra("FILENAME", "");
        i.putExtra("FILETYPE", fileType);
        DocumentConvertState.reset();
        launchForResult(i, 8);
    }

    /**
     * The edit screen's result only may show an interstitial ad.
     */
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
     * Removes the Dropbox token and account name and logs out. cloudSyncing then makes
     * resetSyncFlags leave a .dropbox folder.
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
     * Exports the pages of the selection as a PDF to open or share, after the credit check for
     * every page.
     */
    public final void loadPagesForExport(final boolean done, final String pageName) {
        new BackgroundTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... param) {
                List<File> pendingPages = new ArrayList<File>();
                List<File> selectedFiles = new ArrayList<File>();
                invokeCollectPdfFiles(ScanWritrMain.this, selectedFiles);
                // The pending list is handed to invokeCollectSelectedFiles only when nothing is currently
                // selected.
                if (selectedFiles.size() == 0) {
                    invokeCollectSelectedFiles(ScanWritrMain.this, pendingPages);
                }
                return pendingPages;
            }

            @Override
            protected void onResult(List<File> pendingPages) {
                if (checkCredits(pendingPages.size())) {
                    // done true opens the PDF, false shares it.
                    exportPages(ScanWritrMain.this, pendingPages, done, pageName);
                }
            }
        }.execute2();
    }

    /**
     * Asks before deleting the selection. The message names the file or counts the items, and with
     * cloud on it adds a warning about copies that would be lost. The calling view is disabled
     * until the dialog closes.
     */
    public void confirmDelete(final View v, boolean exporting) {
        try {
            if (v != null)
                v.setEnabled(false);

            AppUtils.sendAnalyticsEvent("gallery", "remove", null, null);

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

                // Whether the selection touches the clipboard; only mentioned when no cloud
                // warning was added.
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
                    message = String.format(message, pathList.size() != 1 ? pathList.size() : name);
                }
            } catch (Throwable e) {
                message = res.getString(StringResources.confirm_delete_one_or_more_files);
                AppUtils.logError(e);
            }

            // Encoded before the <br> warnings are added, so characters in a file name show as
            // text while the added breaks stay markup.
            message = TextUtils.htmlEncode(message);

            int level = 0;
            boolean alertLocalExists = false;
            if (CloudStaticLogic.isCloudEnabled()) {
                if (!exporting) {
                    // Locally changed cloud files count as local files.
                    boolean localFile = adapter.containsSelectedOfType(AppUtils.FileLocation.LOCAL_FILE) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_LOCALLY_CHANGED_FILE);     //both of these are treated the same as local files
                    boolean localDir = adapter.containsSelectedOfType(AppUtils.FileLocation.LOCAL_DIRECTORY) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_FILE);
                    boolean cloudDir = adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_DIRECTORY) || adapter.containsSelectedOfType(AppUtils.FileLocation.CLOUD_ONLY_FILE);


                    // The checkbox for also deleting the cloud copy shows when local files or
                    // folders are selected.
                    if (localDir || localFile) {
                        View radGroup = View.inflate(this, LayoutRes.alert_dialog_checkbox, null);
                        CheckBox check = radGroup.findViewById(IdRes.alert_dialog_checkbox_component);
                        check.setText(getResources().getString(StringResources.confirm_delete_cloud_copy));
                        builder.setView(radGroup);
                    }

                    // Level 1 means a warning was added, which suppresses the clipboard note
                    // below.
                    if (cloudDir && localFile) {//local & cloud files
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_backup_warning);
                    } else if (cloudDir) {            //cloud files only
                        level = 1;
                        message += "<br><br>" + getString(StringResources.confirm_delete_no_offline_copy_warning);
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

            if (level == 0 && isList) {
                message += "<br><br>" + getString(StringResources.remove_from_clipboard);
            }
            builder.setMessage(AppUtils.fromHtml(message));

            final boolean finalAlertLocalExists = alertLocalExists;
            // DeleteClickListener carries out the deletion with the chosen files.
            builder.setPositiveButton(res.getString(StringResources.yes), new DeleteClickListener(this, finalAlertLocalExists, pathList, this));
            builder.setNegativeButton(res.getString(StringResources.no), null);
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
     * Handles the page editor's result (request code 6). With OK the listing reloads, the returned
     * page becomes currentFile, and the action the editor asked for runs on the whole archive.
     * Otherwise the archive is left for its parent folder.
     */
    public final void onImageZoomResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(6, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                gridView.setVisibility(View.VISIBLE);
                AppUtils.featureFlag = true;
                String imgToDelete = data.getStringExtra("IMG_PATH");
                // Reloads the grid with the current search text before the action runs.
                applyViewConfigDefault(searchQuery, true, pageCount, columnCount);
                if (imgToDelete != null) {
                    Log.d("ScanWritrMain", "onActivityResult: IMAGE_ZOOM " + imgToDelete);
                    removeFile(new File(imgToDelete));
                }
                currentImagePath = data.getStringExtra("IMG_PATH");
                currentFile = new File(currentImagePath);

                // The editor reports whether the archive now has unsaved changes.
                batchPending = data.getBooleanExtra("SWRD_DIRTY", false);
                String action = data.getStringExtra("ACTION");
                if (action.equals("CROP")) {
                    reprocessFile(currentFile);
                } else {
                    if (action.equals("SHARE")) {
                        // Sharing, printing, mailing, faxing and OCR act on every page, so all are
                        // selected first.
                        AppUtils.pageIndex.selectAllFiles();
                        showShareDialog();
                    } else if (action.equals("PRINT")) {
                        AppUtils.pageIndex.selectAllFiles();
                        printFiles(AppUtils.pageIndex.getSelectedFiles());
                    } else if (action.equals("MAIL")) {
                        AppUtils.pageIndex.selectAllFiles();
                        sendByEmail(AppUtils.pageIndex.getSelectedFiles());
                    } else if (action.equals("FAX")) {
                        AppUtils.pageIndex.selectAllFiles();
                        performListAction(AppUtils.pageIndex.getSelectedFiles(), ShareAction.FAX_IT);
                    } else if (action.equals("SAVE")) {
                        // Save leaves the archive; the parent folder then shows the inserted file.
                        switchToParentFolder(false);

                        // With cloud on the new file is inserted and the grid jumps to the top,
                        // otherwise the saved scroll position is restored.
                        if (CloudStaticLogic.isCloudEnabled()) {
                            insertPendingFile();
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

                if (data != null) {
                    batchPending = data.getBooleanExtra("SWRD_DIRTY", false);
                }

                // Leaving with false avoids scrolling the parent folder to the top.
                switchToParentFolder(false);

                if (CloudStaticLogic.isCloudEnabled()) {
                    insertPendingFile();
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
        // Example: removing folder "/d/A" drops "/d/A" and "/d/A/p.swrp" but keeps "/d/AB".
        ArrayList<File> pendingFiles2Copy = new ArrayList<>();
        for (int i = 0; i < pendingFiles2.size(); ++i) {
            File file = pendingFiles2.get(i);
            boolean sameFile = false;
            for (File pathFile : pathList) {
                // A directory drops itself and every pending file below it. A plain file drops
                // only an equal entry.
                if (pathFile.isDirectory()) {
                    String path = pathFile.getAbsolutePath();
                    if (file.getAbsolutePath().equals(path) || file.getAbsolutePath().startsWith(path + File.separator)) {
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
     * Names the PDF and sends it. With the ask-name setting a dialog asks for the name; otherwise
     * the default name is used, or the first file's document name when that is empty. A PDF
     * already built is renamed in the temp folder to that name.
     */
    public final void shareDocument(final List<File> pathList, final Intent i, final String title, final boolean canShrink, final String pdfPath) {
        try {
            boolean result = AppUtils.getDefaultBoolPref("pref_def_doc_name_ask", false);
            String defName = AppUtils.getDefaultStringPref("pref_def_doc_name", "");

            if (result) {
                dialogIdentity2 = AppUtils.showDocumentNameDialog(this, defName, new AppUtils.PathCallback() {
                    @Override
                    public void onPath(String docName) {
                        try {
                            if (docName.length() < 1) {
                                // An empty typed name falls back to the first file's document
                                // name.
                                docName = AppUtils.getDocumentName(pathList.get(0));
                            }
                            String defPath = ScanWritrMain.getBuiltPath(ScanWritrMain.this, docName, pathList.get(0));
                            if (pdfPath.length() > 0) {
                                // Example: a name "Invoice" renames the existing PDF to the temp
                                // path for "Invoice.pdf".
                                String newTempFileName = AppUtils.getTempPathNoFolder(defPath + ".pdf", false);
                                AppUtils.renameFile(pdfPath, newTempFileName, true);
                                ScanWritrMain.sendFilesVia(ScanWritrMain.this, pathList, i, title, canShrink, newTempFileName, defPath + ".pdf");
                            } else {
                                ScanWritrMain.sendFilesVia(ScanWritrMain.this, pathList, i, title, canShrink, "", defPath + ".pdf");
                            }
                        } catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }
                });
            } else {
                String defPath;
                if (defName.length() > 0) {
                    defPath = buildDocumentName(defName, pathList.get(0));
                } else {
                    defPath = buildDocumentName(AppUtils.getDocumentName(pathList.get(0)), pathList.get(0));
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
     * Duplicates the files in reverse list order on a worker thread: documents are imported as new
     * documents, other items are copied as folder trees. The grid reloads afterwards.
     */
    public void duplicatePages(List<File> pathList, final Activity activity) {
        try {
            showProgress(true);
            gridView.setEnabled(false);

            // Cleared so only this run's copies are recorded.
            AppUtils.pendingMoves.clear();
            new BackgroundTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... param) {
                    try {
                        for (int i = pathList.size() - 1; i >= 0; --i) {
                            File pathFile = pathList.get(i);
                            if (AppUtils.isDocument(pathFile)) {
                                ScanWritrMain.importFileFrom(ScanWritrMain.this, pathFile);
                            } else {
                                ScanWritrMain.saveCopy(ScanWritrMain.this, pathFile);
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
                        AppUtils.pageIndex.reload(
                                getApplicationContext(),
                                ScanWritrMain.getGridView(ScanWritrMain.this),
                                ScanWritrMain.getSearchQuery(ScanWritrMain.this));
                        AppUtils.pageIndex.notifyDataSetChanged();
                        showProgress(false);

                        ScanWritrMain.getGridView(ScanWritrMain.this).setEnabled(true);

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

    /**
     * The account settings result (request code 10) starts a cloud sync on OK.
     */
    public final void onLauncherSix(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(10, result.getResultCode(), data)) return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                syncCloud();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Signs out of Drive. With Play services the credential is replaced by one without an account;
     * without them the stored tokens and user are cleared. dropboxEnabled then makes
     * resetSyncFlags leave a .gdrive folder.
     */
    public void signOutGoogleDrive() {
        final GDriveStorage driveClient = GDriveStorage.getInstance();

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

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("pref_google_account_name");
        editor.commit();

        driveClient.signOut();
        accountRequested = false;
        dropboxEnabled = true;
    }

    /**
     * Lists the apps that accept baseIntent, leaving out this app's packages and the system
     * fallback, and shows them as a list; ShareTargetClickListener sends the files to the one
     * tapped. With no app an explanation dialog shows, worded for opening or for sharing.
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
     * Builds one PDF of the pages and opens the fax screen with it; request code 9 discards that
     * screen's result.
     */
    public void startFax(List<File> pathList) {
        if (pathList == null) return;
        if (pathList.size() < 1) return;
        String pdfPath = computeName(pathList, false, AppUtils.pdfName);

        Intent i = new Intent(ScanWritrMain.this, DocumentFaxItActivity.class);
        i.putExtra("FILENAME", pdfPath);
        i.putExtra("PAGENO", pathList.size());
        FaxState.reset();
        launchForResult(i, 9);
    }

    public static final int REQUEST_CLOUD_IMPORT = 8;
    public static final int REQUEST_SHOW_IMPORT = 6;
    public static final int REQUEST_REGISTER = 10;
    public static final int REQUEST_SELECT_SOURCE = 3;
    public static final int REQUEST_PICKER = 1;

    private static final int VIEW_MODE_FILE = 3;
    private static final int REQUEST_PDF = 14;
    public MainState mainState = new MainState();
    public int lastRequestCode = -1;
    public AlertDialog alertDialog = null;
    public Dialog aboutDialog = null;

    public Object lockObject = new Object();
    public LinearLayout adContainerWrapper = null;
    public LinearLayout removeAdsLayout = null;
    public LinearLayout upgradeCloudLayout = null;
    public MenuItem loginMenuItem = null;
    public LinearLayout contentFrame = null;
    public LinearLayout selectFileToolbar;
    public LinearLayout searchModeToolbar;
    public Toolbar topToolbar = null;
    public Button selectFileOkButton;
    public TextView movingFilesText = null;
    public ActivityResultLauncher<Intent> docPickerLauncher;
    public ActivityResultLauncher<Intent> cloudLauncher;
    public ActivityResultLauncher<Intent> cameraLauncher2;
    public ActivityResultLauncher<Intent> backupLauncher;
    public ActivityResultLauncher<Intent> dropboxLauncher;
    public ActivityResultLauncher<Intent> emailLauncher;

    public boolean introShown = false;

    public boolean isCreated = false;

    /**
     * The result for request code 11. With licence bit 1 nothing more happens; otherwise an
     * interstitial may show on OK or cancel.
     */
    public final void handleScanResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(11, result.getResultCode(), data)) {
                return;
            }
            if (result.getResultCode() == -1) {
                if ((AppUtils.settings.getAllowedFlags() & 1) != 0) {
                    return;
                }
                clearDirtyState();
                showInterstitial();
            } else {
                if ((AppUtils.settings.getAllowedFlags() & 1) != 0) {
                    return;
                }
                if (result.getResultCode() == 0) {
                    showInterstitial();
                }
                clearDirtyState();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Keeps pendingFiles in step with a rename. For a folder every path below it gets the new
     * prefix: "/d/A/p" becomes "/d/B/p" when "/d/A" becomes "/d/B". For a file only the equal
     * entry changes.
     */
    public void updateSelectedFiles(File sourceFile, File dest, boolean isFolder) {
        ArrayList<File> out = new ArrayList<>();
        if (isFolder) {
            for (File f : pendingFiles) {
                String from = sourceFile.getAbsolutePath();
                String to = dest.getAbsolutePath();
                String path1 = f.getAbsolutePath();
                if (path1.equals(from) || path1.startsWith(from + File.separator)) {
                    out.add(new File(to + path1.substring(from.length())));
                } else {
                    out.add(f);
                }
            }
        } else {
            for (File f : pendingFiles) {
                if (f.equals(sourceFile)) {
                    out.add(dest);
                } else {
                    out.add(f);
                }
            }
        }
        pendingFiles = out;
    }

    // Returns false only when the saved state asks to ignore the intent and it is not a pick request
    public final boolean shouldHandleIntent(Bundle savedInstanceState) {
        try {
            // onSaveInstanceState sets this flag, so a recreated activity does not handle the same
            // view or send intent again; pick requests are still handled.
            boolean ignore = false;
            if (savedInstanceState != null) {
                ignore = savedInstanceState.getBoolean("ignore_intent", false);
            }
            if (ignore) {
                Intent intent = getIntent();
                if (intent == null) {
                    return false;
                }
                String action = intent.getAction();
                if (!(action.equals("android.intent.action.GET_CONTENT") || action.equals("android.intent.action.PICK"))) {
                    return !ignore;
                }
            }
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return true;
        }
    }

    /**
     * Maps request codes to launchers: 1 camera result, 2 picked file, 3 file from the file
     * system, 4 crop, 6 page editor, 8 converter, 9 fax, 10 account settings, 11 and 12 the two
     * scan results, 13 enhancement, 14 template PDF, 16 Play services. Any other code launches
     * nothing. Each launcher's handler is wired in registerLaunchers.
     */
    public final void launchForResult(Intent intent, int requestCode) {
        try {
            // Recorded for every call, even for codes that launch nothing.
            lastRequestCode = requestCode;
            switch (requestCode) {
                case REQUEST_PICKER:
                    docPickerLauncher.launch(intent);
                    break;
                case 2:
                    cameraLauncher2.launch(intent);
                    break;
                case REQUEST_SELECT_SOURCE:
                    fileLauncher.launch(intent);
                    break;
                case 4:
                    galleryLauncher.launch(intent);
                    break;
                case REQUEST_SHOW_IMPORT:
                    importLauncher.launch(intent);
                    break;
                case REQUEST_CLOUD_IMPORT:
                    cloudLauncher.launch(intent);
                    break;
                case 9:
                    backupLauncher.launch(intent);
                    break;
                case REQUEST_REGISTER:
                    accountLauncher.launch(intent);
                    break;
                case 11:
                    dropboxLauncher.launch(intent);
                    break;
                case 12:
                    activityResultLauncher.launch(intent);
                    break;
                case 13:
                    exportLauncher.launch(intent);
                    break;
                case REQUEST_PDF:
                    emailLauncher.launch(intent);
                    break;
                case 16:
                    cameraLauncher3.launch(intent);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void onNewDocumentClick(View view) {
        try {
            showImportDialog();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The result for request code 12. Licence bit 2 ends the handling; otherwise an interstitial
     * may show on OK or cancel.
     */
    public final void handleSecondScanResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(12, result.getResultCode(), data)) {
                return;
            }
            if (result.getResultCode() == -1) {
                if ((AppUtils.settings.getAllowedFlags() & 2) != 0) {
                    return;
                }
                clearDirtyState();
                showInterstitial();
            } else {
                if ((AppUtils.settings.getAllowedFlags() & 2) != 0) {
                    return;
                }
                if (result.getResultCode() == 0) {
                    showInterstitial();
                }
                clearDirtyState();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Renames a document file in place, keeping its type's extension (.swrp for a single page,
     * .twf2, or .swrd). An existing name shows a snackbar and returns false. Then the folder
     * index, the cloud state and the search index follow the new name.
     */
    public final boolean renameDocument(File file, String newName) {
        String folder = file.getParent();
        String sanitized = AppUtils.sanitizeFileName(newName);
        File dest;
        if (AppUtils.isSinglePage(file)) {
            dest = new File(folder, sanitized + ".swrp");
        } else if (AppUtils.isTwfFile(file)) {
            dest = new File(folder, sanitized + ".twf2");
        } else {
            dest = new File(folder, sanitized + ".swrd");
        }

        // findExisting also matches the name in the documents store beyond a plain exists check.
        if (AppUtils.findExisting(dest) != null) {
            showSnackbar(getString(R.string.file_exists));
            return false;
        }

        AppUtils.renameTwf(file, dest);

        Document pages = AppUtils.getIndexOrNull();
        if (pages != null) {
            pages.renamePage(file, dest);
            pages.save();
        }
        CloudStaticLogic.copyFile(file, dest);
        IndexUpdater.renameFile(context, file.getAbsolutePath(), dest.getAbsolutePath());
        return true;
    }

    /**
     * Builds the about dialog: version name and code, about text, privacy note, a review link and
     * four follow buttons with their links.
     */
    public final void showAbout() {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P025");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;

            try {
                versionName = versionName + " (" + packageInfo.versionCode + ")";
            } catch (Throwable e) {
                AppUtils.logError(e);
            }

            String text = getString(R.string.about_app_version) + " " + versionName
                    + "\n\n" + getString(R.string.about_text);

            text += "\n\n" + getString(R.string.about_privacy_policy);

            String reviewLinkText = getString(R.string.about_review_text_link);
            String reviewLinkUrl = getString(R.string.about_review_link);

            ArrayList<Drawable> socialImages = new ArrayList<>();
            socialImages.add(ContextCompat.getDrawable(context, R.drawable.follow_facebook));
            socialImages.add(ContextCompat.getDrawable(context, R.drawable.follow_twitter));
            socialImages.add(ContextCompat.getDrawable(context, R.drawable.follow_google_plus));
            socialImages.add(ContextCompat.getDrawable(context, R.drawable.follow_newsletter));

            ArrayList<String> socialUrls = new ArrayList<>();
            socialUrls.add(getResources().getString(R.string.about_share_link_facebook));
            socialUrls.add(getResources().getString(R.string.about_share_link_twitter));
            socialUrls.add(getResources().getString(R.string.about_share_link_gplus));
            socialUrls.add(getResources().getString(R.string.about_share_link_newsletter));

            aboutDialog = AppUtils.showAboutDialog(
                    this,
                    this,
                    getString(R.string.about_title),
                    text,
                    reviewLinkText,
                    reviewLinkUrl,
                    socialImages,
                    socialUrls
            );
            aboutDialog.show();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public void newCamera(View view) {
        addFromCamera();
    }

    public void newFile(View view) {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P057");
        AppUtils.sendAnalyticsEvent("gallery", "add new from file system", null, null);
        startFileChooser(Intent.ACTION_GET_CONTENT, "file/*", getString(R.string.select_source), REQUEST_SELECT_SOURCE);
    }

    public void newFolder(View view) {
        addNewFolder();
    }

    public void newGallery(View view) {
        addFromGallery();
    }

    /**
     * Shows the Play services error dialog when the problem can be fixed by the user.
     */
    public final void checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (apiAvailability.isUserResolvableError(resultCode)) {
            showPlayServicesError(resultCode);
        }
    }

    /**
     * Opens a tapped grid item. The cloud roots open their folders, old .twf2 documents are
     * converted first (only with cloud off), pages open as archives or in the page editor inside
     * an archive, and anything else is a folder.
     */
    public void onFileItemClicked(ThumbnailItemView itemView) {
        AppUtils.clearTempFolders();
        clearSearch(false);

        String path = itemView.getTag().toString();
        File file = new File(path);
        // Clears busyFlag, which the item click set before calling here; folders do the same.
        if (AppUtils.matchesFolderPath(path, GDriveStorage.getInstance())) {
            openFolderPath(gdriveFolderName);
            busyFlag = false;
        } else if (AppUtils.matchesFolderPath(path, DropboxSync.getInstance())) {
            openFolderPath(dropboxFolderName);
            busyFlag = false;
        } else if (AppUtils.isTwf2(file)) {
            if (!CloudStaticLogic.isCloudEnabled()) {
                String folderName = AppUtils.getRelativeFolder(file);

                String targetDir = "";
                if (!folderName.equals("")) {
                    targetDir = AppUtils.getBaseDir() + "Documents" + File.separator + folderName + File.separator;
                }
                // The converted archive goes into the same folder under Documents.
                File dest = SwrdArchive.convertTwf(this, folderName, targetDir, file, null, false, false, true, false);
                if (dest != null) {
                    openPath(dest.getAbsolutePath(), true);
                }
            }
        } else if (AppUtils.isPage(file)) {
            // A remote page in a cloud folder is brought in line with the cloud before it opens.
            if (CloudStaticLogic.isCloudEnabled() && CloudStaticLogic.isRemoteFile(file)) {
                openFileWithSync(file);
            } else if (batchMode) {
                openDocument(path);
            } else {
                openPath(path, false);
            }
        } else {
            openFolderPath(AppUtils.getRelativeFolder(new File(path)));
            busyFlag = false;
        }
    }

    /**
     * The template screen's result (request code 14). USE_DEFAULT_DOCUMENT means no PDF was made,
     * so an empty path makes sendEmail or exportPdf build one; otherwise the returned PDF is sent
     * or shared.
     */
    public final void handlePdfResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(REQUEST_PDF, result.getResultCode(), data)) {
                return;
            }
            if (result.getResultCode() == -1) {
                String pdfPath = "" + data.getStringExtra("PDF_PATH");
                boolean sendEmail = data.getBooleanExtra("SEND_EMAIL", true);
                String email = "";
                if (data.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                    email = "" + data.getStringExtra("MAIL_DEFAULT_RECIPIENT");
                }
                List pages = AppUtils.pageIndex.getExpandedSelectedFiles();
                String noPath = "";
                if (pdfPath.equals("USE_DEFAULT_DOCUMENT")) {
                    if (sendEmail) {
                        sendEmail(pages, noPath, email);
                    } else {
                        exportPdf(pages, false, noPath);
                    }
                } else if (sendEmail) {
                    sendEmail(pages, pdfPath, email);
                } else {
                    exportPdf(pages, false, pdfPath);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Renames a folder: sets the new title in its .index.twd, renames the folder and its
     * thumbnails folder, then updates the parent index, the cloud state and the search index. An
     * existing name shows a message and returns false.
     */
    public final boolean renameFolder(File file, String newName) throws DocumentException {
        File folder = file.getParentFile();
        String sanitized = AppUtils.sanitizeFileName(newName);
        File dest = new File(folder, sanitized);
        if (dest.exists()) {
            showMessage(R.string.file_exists);
            return false;
        } else {
            Document pageInfo = new Document(file.getAbsolutePath() + File.separator + ".index.twd");
            pageInfo.loadFromFile();
            pageInfo.setTitle(sanitized);
            pageInfo.save();
            String oldFileName = file.getName();
            file.renameTo(dest);
            File oldThumbs = new File(AppUtils.getThumbsFolder(), oldFileName);
            File newThumbs = new File(AppUtils.getThumbsFolder(), sanitized);
            oldThumbs.renameTo(newThumbs);
            Document index = AppUtils.getIndexOrNull();
            if (index != null) {
                index.renamePage(file, dest);
                index.save();
            }
            CloudStaticLogic.copyFile(file, dest);
            OcrIndexService.removeFromIndex(context, file.getAbsolutePath());
            OcrIndexService.addToIndex(context, dest.getAbsolutePath());
            return true;
        }
    }

    /**
     * Opens account settings under request code 10, with toolbar and skip flags as extras.
     */
    public final void openAccountSettings(boolean showToolbar, boolean showSkip) {
        try {
            Intent intent;
            Context activity = this;
            Class accountCls = AccountSettingsActivity.class;
            intent = new Intent(activity, accountCls);
            intent.putExtra("SHOW_TOOLBAR", showToolbar);
            intent.putExtra("SHOW_SKIP", showSkip);
            launchForResult(intent, REQUEST_REGISTER);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The grid adapter is detached and the first visible position saved, and configChanged makes
     * the next updateGridColumns recompute even when the width is unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AbxDraggableGridView gridLayout = this.gridView;
        if (gridLayout != null) {
            AppUtils.pageCounter = gridLayout.getFirstVisiblePosition();
            gridLayout.setAdapter(null);
        }
        this.configChanged = true;
        ActionBarDrawerToggle toggle = drawerToggle;
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the screen: theme, result launchers, views, ads, drawer, menu items, the intro and
     * purchase callbacks. It then handles the starting intent, or enters pick mode or normal mode,
     * and finally the toolbar touch and back handling.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d("ScanWritrMain", "UPDATE:onCreate: ");
            // The theme is applied before super.onCreate so the window is built with it.
            setTheme(R.style.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            isCreated = true;

            if (AppUtils.hasPresetSettings()) {
                applyDefaultSettings();
            }

            context = this;
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P001");
            setContentView(R.layout.main);

            // Result launchers are registered here, before any launch; showIntroIfNeeded below
            // already uses one.
            registerLaunchers();

            progressBar = findViewById(R.id.pb_progress);
            selectFileToolbar = findViewById(R.id.toolbar_select_file);
            searchModeToolbar = findViewById(R.id.toolbar_search_mode);
            selectFileOkButton = findViewById(R.id.btnSelectFileOK);
            upgradeCloudLayout = findViewById(R.id.llUpgradeCloud);
            cloudTrialButton = findViewById(R.id.btnCloudTrialInProgress);
            movingFilesText = findViewById(R.id.txtMovingFiles);
            movingFilesText.setText(R.string.moving_files);

            gridView = (AbxDraggableGridView) findViewById(R.id.gvLibrary);

            dragView = findViewById(R.id.dvLibrary);
            // Grid and drag overlay are linked both ways before setupDragListener uses them.
            gridView.setDragView(dragView);
            dragView.setGridView(gridView);

            try {
                if (!AppUtils.settings.isPro()) {
                    String username = AppUtils.getStringPref("evvonix_username_real",
                            AppUtils.getStringPref("evvonix_username", ""));
                    if (!username.equals("")) {
                        SubscriptionCheck.Callback callback = new SubscriptionCheck.Callback() {
                            @Override
                            public void onResult(int status) {
                                // Any status but 2 is stored, and only status 0 marks the
                                // subscription as active.
                                if (status != 2) {
                                    AppUtils.putBoolAppPref("evvonix_subscription", status == 0);
                                }
                            }
                        };
                        SubscriptionCheck checker = new SubscriptionCheck(callback);
                        checker.execute(new String[]{username});
                    }
                }
                AdManager.reset();
                adContainer = findViewById(R.id.adLayout);
                adContainerWrapper = findViewById(R.id.adLayoutWrapper);
                removeAdsLayout = findViewById(R.id.llRemoveAds);
                AppController.attachAdContainer(adContainer);

                // One ad build makes the banner and interstitial of its network, the other the
                // banner ad view.
                if (AppUtils.isAmazonBuild()) {
                    adLayout = AppController.getAmazonBanner(this);
                    interstitialAd = AppController.getInterstitialAd(this);
                    if (AppUtils.hasAdsEnabled(this)) {
                        reloadAd();
                    }
                } else {
                    adView = AppController.getBannerAd(this);
                }
            } catch (Throwable e) {
                AppUtils.logError(e);
            }

            fab = findViewById(R.id.floatingActionButton);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.onMoreClick(ScanWritrMain.this, view);
                }
            });

            toolbar = findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.this.handleBackPress();
                }
            });
            drawerToggle.syncState();

            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(createNavigationListener());

            upgradeMenuItem = navigationView.getMenu().findItem(R.id.drawer_upgrade);
            upgradeMenuItem.setVisible(upgradeVisible);
            loginMenuItem = navigationView.getMenu().findItem(R.id.nav_login);
            deleteAccountMenuItem = navigationView.getMenu().findItem(R.id.drawer_delete_account);

            contentFrame = findViewById(R.id.content_frame);
            emptyText = findViewById(R.id.txtNoDocuments);
            topToolbar = findViewById(R.id.toolbar_top);

            Button removeAdsButton = findViewById(R.id.btnRemoveAds);
            if (removeAdsButton != null) {
                removeAdsButton.setText(AppUtils.fromHtml(getString(R.string.export_pay_get_rid_of_ads)));
            }

            // Runs after registerLaunchers, because it launches the intro screen through
            // cameraLauncher.
            introShown = showIntroIfNeeded();
            // With the free-promotion preference set, purchases switch to test mode and the ads
            // state is refreshed. This is independent of the adEnabled check below, which can
            // refresh it again.
            if (AppUtils.getStringPref("isFreePromotion", "no").equals("yes")) {
                PurchaseManager.setTestMode(true);
                try {
                    AppController.updateOrientation();
                    toggleAds();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            registerCallbacks();
            if (AppController.adEnabled) {
                toggleAds();
            }

            setupDragListener();

            // A pick request for files from this app itself ends the pick at once.
            if (shouldHandleIntent(savedInstanceState) && handleIncomingIntent()) {
                doCancelSelectFile(null);
            } else {
                if (AppController.hasSelection()) {
                    // A caller waiting for a file puts the screen into item-pick mode.
                    setViewMode(VIEW_MODE_FILE);
                } else {
                    setViewMode(0);
                }
                System.gc();
                AppController.attachActivity(this);
                if (AppController.consumeFirstRun()) {
                    if (AppUtils.getStringPref("evvonix_username", "").equals("")) {
                        AppUtils.sendAnalyticsEvent("app", "start", "unregistered", null);
                    } else {
                        AppUtils.sendAnalyticsEvent("app", "start", "registered", null);
                    }
                }
            }

            setToolbarTouchListener();
            // The activity is not yet resumed, so old-file conversion waits until onResume.
            isResumed = false;
            conversionPending = false;
            // Back presses, and taps on the toolbar navigation icon, go to handleBackPress.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ScanWritrMain.this.handleBackPress();
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Throwable e) {
            Log.e("ScanWritrMain", "onCreate: ", e);
            AppUtils.logError(e);
        }
    }

    public void onCreateNewClick(View view) {
        onNewDocumentClick(view);
    }

	public boolean stopped = false;

	public AlertDialog chooserDialog = null;

	public AlertDialog shareDialog1 = null;

	public AlertDialog shareDialog2 = null;

	public AlertDialog shareDialog3 = null;

	public Dialog dialogSix = null;

	public Dialog dialogSeven = null;

	public boolean exitOnDestroy = false;

	public MenuItem cloudItem = null;

	public MenuItem overflowItem = null;

	/**
	 * Inflates the menu and wires the favourite email item, the search view, the cloud status
	 * flipper and the overflow button. Any failure is logged and the base menu is still returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuRes.scanwritrmenu, menu);
			saveMenuItem = menu.findItem(IdRes.menu_send_fav_email);
			if (AppUtils.isFavoriteEmailEnabled()) {
				saveMenuItem.setVisible(true);
				saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					// This method is called when the menu item is clicked
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							// Without a selection the favourite email action explains; with one it
							// opens the address chooser.
							if (AppUtils.pageIndex.getSelection().size() < 1) {
								setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes(context, StringResources.email,
										StringResources.export_select_documents, false, null));
							}
							else {
								refreshAds(ScanWritrMain.this);
							}
							return true;
						}
						catch (Throwable e) {
							AppUtils.logError(e);
							return false;
						}
					}
				});
			}
			else {
				saveMenuItem.setVisible(false);
			}
			searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(IdRes.menu_search));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					runSearch(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Every change of the text runs the search, not only submitting it.
					runSearch(query);
					return false;
				}
			});

			// Configure the search info and add any event listeners...
			searchView.setQueryHint(getResources().getString(StringResources.search));
			searchView.setOnCloseListener(new SearchView.OnCloseListener()
			{
				public boolean onClose()
				{
					try {
						clearSearch(true);

						showCamera(ScanWritrMain.this);
					}
					catch (Throwable e) {
						AppUtils.logError(e);
					}

					return false;
				}
			});

			// FOCUS ON SEARCH WHEN OPENING IT
			searchView.setOnSearchClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					try {
						clearSelection(ScanWritrMain.this);
						if (getSearchView(ScanWritrMain.this) != null) getSearchView(ScanWritrMain.this).requestFocus();
					}
					catch (Throwable e) {
						AppUtils.logError(e);
					}
				}
			});
			// A search in progress is shown again when the menu is rebuilt.
			if (searchQuery != null && !searchQuery.equals("")) {
				searchView.setQuery(searchQuery, false);
				setSearchIconified(false);
			}

			cloudItem = menu.findItem(IdRes.menu_cloud);

			if (cloudItem != null) {
				viewFlipper = (AbxViewFlipper)MenuItemCompat.getActionView(cloudItem).findViewById(IdRes.cloud_status_flipper);
				// The cloud status item is hidden while cloud is off, but its flipper is still
				// wired.
				if (!CloudStaticLogic.isCloudEnabled()) cloudItem.setVisible(false);

				ImageButton cloudStatusButton = (ImageButton)viewFlipper.findViewById(IdRes.cloud_status_button);
				if (cloudStatusButton != null) {
					cloudStatusButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							CloudStaticLogic.syncNow();
						}
					});
				}

				Log.d("ScanWritrMain", "onCreateOptionsMenu: menuFlipper "+viewFlipper);
			}

			overflowItem = menu.findItem(IdRes.menu_overflow);
			if (overflowItem != null) {
				ImageButton btn = (ImageButton)MenuItemCompat.getActionView(overflowItem).findViewById(IdRes.menu_overflow_button);
				if (btn != null) {
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							onCardClick(ScanWritrMain.this, v);
						}
					});
				}
			}
		}
		catch (Throwable e) {
			try {
				AppUtils.logError(e);
			}
			catch (Throwable e1) { }
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When this instance is the one AppController detaches, it keeps the scroll position, closes
	 * the adapter's cursor, frees ads, drops the purchase callbacks and shuts billing down when
	 * finishing. Otherwise it only releases the cursor.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			CloudTransferQueue.clearPendingTasks();

			if (AppController.detachActivity(ScanWritrMain.this))
			{
				// CLEAN UP MEMORY
				if (AppUtils.pageIndex != null)
				{
					if (gridView != null)
						AppUtils.pageCounter = gridView.getFirstVisiblePosition();

					AppUtils.pageIndex.closeCursor();
				}

				if (adView != null || adLayout != null) AppController.destroyAds();

				// resets settings component
				AppUtils.settings.setPurchaseListener(null);
				AppUtils.settings.setErrorListener(null);

				if (isFinishing()) {
					AppUtils.settings.shutdown();
				}

				// Set by the quit confirmation; the process ends here.
				if (exitOnDestroy) System.exit(0);
			}
			else
			{
				if (AppUtils.pageIndex != null) AppUtils.pageIndex.releaseCursor();
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Every item reports as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Handle item selection
			int itemId = item.getItemId();
			if (itemId == IdRes.menu_search_item) {
				startSearch();
			}
			else if (itemId == android.R.id.home) {
				closeActivity();
			}
			else if (itemId == IdRes.menu_cloud) {
				CloudStaticLogic.drainQueueAndSync();
			}
		}
		catch (Throwable e) {
			try {
				AppUtils.logError(e);
			}
			catch (Throwable e2) { }
		}

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * Marks the activity as paused, dismisses every open dialog and popup, cancels queued
	 * transfers and background tasks, and pauses the banner ad.
	 */
	@Override
	public void onPause() {
		try {
			isResumed = false;

			// onResume sets it back to true; moveFilesIfNeeded marks the file move done only while
			// it is true.
			FileMoveTask.cancelled2 = false;

			super.onPause();

			if (actionDialog != null && actionDialog.isShowing()) actionDialog.dismiss();
			if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
			if (chooserDialog != null && chooserDialog.isShowing()) chooserDialog.dismiss();
			if (shareDialog != null && shareDialog.isShowing()) shareDialog.dismiss();
			if (shareDialog1 != null && shareDialog1.isShowing()) shareDialog1.dismiss();
			if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
			if (shareDialog2 != null && shareDialog2.isShowing()) shareDialog2.dismiss();
			if (shareDialog3 != null && shareDialog3.isShowing()) shareDialog3.dismiss();
			if (dialogSix != null && dialogSix.isShowing()) dialogSix.dismiss();
			if (dialogSeven != null && dialogSeven.isShowing()) dialogSeven.dismiss();
			if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			if (alertDialog2 != null && alertDialog2.isShowing()) alertDialog2.dismiss();
			// Running background tasks are cancelled along with the cloud queue.
			cancelPendingWork();

			if (adView != null) adView.pause();

			// unregister storage receiver
			if (storageReceiver != null) unregisterReceiver(storageReceiver);

			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Sets the menu for the current mode: search items inside and outside the search folder, the
	 * overflow outside it, and the cloud item enabled only with cloud on, no selection and no
	 * archive.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		try {
			selectedCount = 0;
			if (AppUtils.pageIndex != null) selectedCount = AppUtils.pageIndex.getSelection().size();

			boolean isSearchFolder = AppUtils.getCurrentFolder().equals(".search");

			if (isSearchFolder) searchView.setIconified(false);

			boolean hasSelection = selectedCount > 0;

			final boolean cloudSyncAllowed = CloudStaticLogic.isCloudEnabled();

			// toggle options based on mode
			menu.findItem(IdRes.menu_search_item).setVisible(!batchMode && !isSearchFolder);
			menu.findItem(IdRes.menu_search).setVisible(isSearchFolder);

			menu.findItem(IdRes.menu_overflow).setVisible(!isSearchFolder);
			menu.findItem(IdRes.menu_cloud).setEnabled(cloudSyncAllowed && !hasSelection && !batchMode);
			setCloudStatusIndex(cloudStatusIndex);

			// DISPLAY ANY ICONS
			if (menu.getClass().getSimpleName().equals("MenuBuilder"))
			{
				try
				{
					// setOptionalIconsVisible is not public, so reflection is used to show icons
					// in the overflow menu; a failure only loses the icons.
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch (Throwable e)
				{
					AppUtils.logError(e);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				AppUtils.logError(e);
			}
			catch (Throwable e2) {

			}
		}

		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int n, String[] permArray, int[] res) {
		super.onRequestPermissionsResult(n, permArray, res);

		EasyPermissions.onRequestPermissionsResult(n, permArray, res, this);
	}

	@Override
	public void onRestart() {
		try {
			super.onRestart();

			stopped = false;
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks the activity as resumed and posts the startup task, after 1000 ms while the loading
	 * state shows.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();

			isResumed = true;

			FileMoveTask.cancelled2 = true;

			// While accountChecked is false and files exist, every resume shows the loading state and
			// delays the startup task by 1000 ms. Once no files are found, accountChecked is set
			// and the delay stays 0.
			int delay = 0;
			if (!accountChecked)
			{
				if (AppUtils.hasAnyFiles())
				{
					setSelectionVisible(true);

					delay = 1000;
				}
				else
				{
					// dont repeat
					accountChecked = true;
				}
			}

			// StartupTaskRunner runs the startup steps for this activity after the delay.
			new Handler().postDelayed(new StartupTaskRunner(ScanWritrMain.this, this), delay);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);

			// Read back by shouldHandleIntent after recreation.
			savedInstanceState.putBoolean("ignore_intent", true);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	@Override
	public void onStart() {
		try {
			super.onStart();

			// ANALYTICS
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Drops the background bitmap and reports the stop to analytics.
	 */
	@Override
	public void onStop() {
		try {
			super.onStop();

			stopped = true;

			// The background is cleared before the bitmap is recycled, so the view never draws a
			// recycled bitmap.
			applyViewBackground(findViewById(IdRes.mainLinearLayout), null);
			if (backgroundBitmap != null) backgroundBitmap.recycle();

			System.gc();

			// ANALYTICS
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Hides the loading state; choice 1 starts a cloud sync, choice 0 does nothing more.
	 */
	public void onConfirmedItem(int n) {
		try {
			setSelectionVisible(false);

			switch (n) {
				case 0: {
					break;
				}
				case 1: {
					syncCloud();
				}
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Opens a file by extension: images go to the crop screen, office and PDF types to the
	 * converter, and .swrp or .swrd archives are copied into the documents folder under a unique
	 * name. Other types show a snackbar.
	 */
	public final void openFile2(final String path) {
		final List<String> imageTypes = Arrays.asList(new String[]{
		"jpg", "jpeg", "png", "bmp", "gif"});

		final List<String> comp5   = Arrays.asList(new String[]{
		"pdf", "odf", "odt", "ods", "xls", "xlsx", "doc", "docx", "rtf", "ppt", "pptx", "csv", "svg", "odp", "hwp", "pages", "numbers", "key"});
		final List<String> secureTypes2 = Arrays.asList(new String[]{"swrp", "swrd"});

		String ext = AppUtils.getExtension(path);

		if (imageTypes.contains(ext)) {
			AppUtils.sendTracking(getApplication(), getApplicationContext(), "P006", path);
			// show advanced cropper
			DocumentEnhanceState.setOutputName(null);
			openCropActivity(path,
					AppUtils.getExifRotation(path),
					0, 0, true, true, "");
		}
		else if (comp5.contains(ext)) {
			AppUtils.sendTracking(getApplication(), getApplicationContext(), "P007", path);
			convertDocument(path, ext);
		}
		else if (secureTypes2.contains(ext)) {
			File srcFile = new File(path);

			String docName = AppUtils.getBaseName(srcFile);

			// The copy gets a unique name based on the source's base name.
			File saveFile = new File(
					AppUtils.getUniqueDocPath(docName, ext, false));

			try {
				// copy the opened document into the documents folder
				AppUtils.copyFile(srcFile, saveFile);

				refreshGalleryOnly(false);
			}
			catch (Exception e) {
				AppUtils.logError(e);
			}
		}
		else {
			showShortSnackbar(StringResources.unsupported_file_format);
		}
	}

	/**
	 * The Play services dialog's result (request code 16): OK retries the Drive connection,
	 * anything else reports that Play services are missing.
	 */
	public final void onLauncherSeven(ActivityResult result) {
		try {
			Intent data = result.getData();

			if (!handleActivityResult(16, result.getResultCode(), data)) return;

			if (result.getResultCode() == Activity.RESULT_OK) {
				connectGDriveWithPlayServices(true);
			}
			else {
				// bad result, display error
				showSnackbar(getString(StringResources.play_services_not_available));
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Item-pick mode: builds a PDF of the selected pages, hands it to the calling app as a content
	 * URI with read permission, and finishes.
	 */
	public final void exportPdf() {
		try {
			final List files = AppUtils.pageIndex.getSelectedFiles();

			// bMerge is set only when neither licence bit 1 nor bit 2 is set.
			final boolean bMerge = ((AppUtils.settings.getAllowedFlags() & 0x02) == 0)
					&& ((AppUtils.settings.getAllowedFlags() & 0x01) == 0);

			// run on separate thread to prevent lockups
			new BackgroundTask() {
				@Override
				public Object doInBackground(Object[] params) {
					return buildDocument((Void[]) params);
				}

				@Override
				public void onPostExecute(Object result) {
					returnDocument((String) result);
				}

				public String buildDocument(Void... params) {
					try {
						String docFilename = ScanWritrMain.sanitize(ScanWritrMain.this,
								AppUtils.getDocumentName((File) files.get(0)));

						return ScanWritrMain.getComputedName(ScanWritrMain.this, AppUtils.pageIndex.getExpandedSelectedFiles(), bMerge, docFilename + ".pdf");
					}
					catch (Throwable e) {
						AppUtils.logError(e);
						return null;
					}
				}

				public void returnDocument(String docFilename) {
					try {
						ScanWritrMain main = ScanWritrMain.this;

						// RETURN RESULT OF FILE OPERATION TO CALLER ACTIVITY
						Uri fileUri = FileProvider.getUriForFile(main.context, ScanWritrMain.getPath(main),
								new File(docFilename));

						Intent data = new Intent();
						data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						data.setData(fileUri);
						data.setDataAndType(fileUri, main.getContentResolver().getType(fileUri));

						main.setResult(Activity.RESULT_OK, data);

						if (AppUtils.pageIndex != null) AppUtils.pageIndex.releaseCursor();

						main.finish();
					}
					catch (Throwable e) {
						AppUtils.logError(e);
					}
				}
			}.execute(new Void[0]);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	public final void showInterstitial() {
		try {
			// The interstitial shows only when AppController reports finished, an ad exists and
			// ads are enabled.
			if (AppController.isFinished() && interstitialAd != null && adsEnabled)
			{
				interstitialAd.showAd();
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	/**
	 * Index 0 keeps the ad view, 1 the alternative banner; the other hides. With ads on the
	 * loading state shows.
	 */
	public void updateAdVisibility(int layoutIndex) {
		try {
			if (adView != null) adView.setVisibility((layoutIndex == 0) ? View.VISIBLE : View.GONE);
			if (adLayout != null) adLayout.setVisibility((layoutIndex == 1) ? View.VISIBLE : View.GONE);

			if (AppController.adEnabled) setSelectionVisible(true);
		}
		catch (Throwable e) {
			AppUtils.logError(e);
		}
	}

	public ActivityResultLauncher<Intent> launcherOne;
	public ActivityResultLauncher<Intent> launcherFour;
	public ActivityResultLauncher<Intent> exportLauncher2;
	public ActivityResultLauncher<Intent> accountLauncher2;
	public LinearLayout contentLayout2 = null;
	public LinearLayout contentLayout3 = null;
	public boolean awaitingResult = false;

	/**
	 * Gives the same destination as renameDocument, so the caller can update pendingFiles to the
	 * new name.
	 */
	private File renamedDocumentFile(File file, String newName) {
		String sanitized = AppUtils.sanitizeFileName(newName);
		if (AppUtils.isSinglePage(file)) return new File(file.getParent(), sanitized + ".swrp");
		if (AppUtils.isTwfFile(file)) return new File(file.getParent(), sanitized + ".twf2");
		return new File(file.getParent(), sanitized + ".swrd");
	}

	/**
	 * Renames a document or folder after a prompt. A cloud file that still needs a download is
	 * offered for download instead. After a successful rename pendingFiles follows the new path
	 * and the grid item is refreshed.
	 */
	public void renameFile(View view, File file) {
        try {
            if(view != null) view.setEnabled(false);

            if (CloudStaticLogic.isConnected() && CloudStaticLogic.needsDownload(file)) {
                showSnackbarWithAction(StringResources.download_first,
                        StringResources.download, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CloudStaticLogic.download(file);
                            }
                        });
                return;
            }

            AppUtils.sendAnalyticsEvent("gallery", "renameAsync", null, null);

            // Documents are shown by their base name, other files by their full name.
            final String name = AppUtils.isDocument(file)
                    ? AppUtils.getBaseName(file)
                    : file.getName();

            activeDialog2 = AppUtils.showPromptDialog(this, StringResources.rename_to,
                name, 50, new AppUtils.InputCallback() {
                    @Override
                    public void onInput(String result) {
                        try {
                            if (AppUtils.isPage(file)) {
                                // A failed rename (the name is taken) stops here; the snackbar was
                                // already shown.
                                if(!ScanWritrMain.this.renameDocument(file, result)) return;
                                File newFile = ScanWritrMain.this.renamedDocumentFile(file, result);
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, false);
                            }
                            else if (AppUtils.isTwf2(file)) {
                                if(!ScanWritrMain.this.renameDocument(file, result)) return;
                                File newFile = ScanWritrMain.this.renamedDocumentFile(file, result);
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, false);
                            }
                            else if (file.isDirectory()) {
                                if(!ScanWritrMain.this.renameFolder(file, result)) return;
                                File newFile = new File(file.getParent(), AppUtils.sanitizeFileName(result));
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, true);
                            }

                            ((FileGridAdapter)getGridView(ScanWritrMain.this).getAdapter()).refreshItem(file.getAbsolutePath());
                            getGridView(ScanWritrMain.this).invalidateViews();
                            ScanWritrMain.this.refreshGalleryOnly(false);

                        } catch (Exception e) {
                            AppUtils.reportError(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), e);
                            setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes((Activity)ScanWritrMain.this, StringResources.rename,
                                StringResources.error_could_not_rename, true, null));
                        }
                    }
                },
                null,
                new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (view != null) view.setEnabled(true);
                }
            });
        } catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            errorDialog = AppUtils.showDialogByRes(this, StringResources.rename, StringResources.error_could_not_rename, true, null);
            if (view != null) view.setEnabled(true);
        }
    }

    /**
     * Leaves a cloud folder that was signed out and refreshes the root listing when a cloud
     * setting changed.
     */
    public final void resetSyncFlags() {
        if(dropboxEnabled && AppUtils.getCurrentFolder().startsWith(".gdrive")) openFolderPath("");
        if(cloudSyncing && AppUtils.getCurrentFolder().startsWith(".dropbox")) openFolderPath("");

        boolean dropboxConfigChanged = false;
        // dialogShowing is compared with the Dropbox connection and cloudBusy with the Drive
        // connection; any difference counts as a change.
        if (dialogShowing != DropboxSync.getInstance().isConnected())
            dropboxConfigChanged = true;
        if (cloudBusy != GDriveStorage.getInstance().isConnected())
            dropboxConfigChanged = true;

        if (cloudSyncing || dropboxEnabled || dropboxConfigChanged) {
            cloudSyncing = false;
            dropboxEnabled = false;
            if (AppUtils.getCurrentFolder().equals(""))
                refreshGallery(false, true);
        }
    }

    /**
     * Without favourite addresses the email export starts at once. Otherwise a list shows the
     * addresses plus a custom entry; an address goes to exportSelection as its subject, the custom
     * entry exports with none.
     */
    public final void chooseFavoriteEmail() {
        try {
            final String[] emails = getFavoriteEmails();
            if (emails.length == 0) exportSelection();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final SelectableArrayAdapter adapter = new SelectableArrayAdapter(this, LayoutRes.alert_dialog_fav_email);
                // Position emails.length is the custom entry, the one marked in advance.
                adapter.setSelectedPosition(emails.length);

                for (String email : emails) adapter.add(email);
                adapter.add(getResources().getString(StringResources.fav_email_custom));

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        try {
                            if (position < emails.length) setStatusText(ScanWritrMain.this, emails[position]);
                            else shareByEmail(ScanWritrMain.this);
                        } catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }
                });

                activeDialog2 = builder.show();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Copies the demo document once, the first time, into the documents folder when it holds no
     * documents; restricted editions skip it.
     */
    public final void addDemoDocument() {
        try {
            if (AppUtils.isRestrictedEdition()) return;

            if (!AppUtils.getStringPref("add_demo_document", "yes").equals("yes"))
                return;

            // Set before the check, so the demo is offered only once even when documents exist.
            AppUtils.putStringAppPref("add_demo_document", "no");

            File directory = new File(AppUtils.getDocumentsDir());
            File[] files = AppUtils.nonNullFiles(directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return name.toLowerCase(Locale.US).endsWith(".twf") || name.toLowerCase(Locale.US).endsWith(".twf2") || name.toLowerCase(Locale.US).endsWith(".swrd");
                }
            }));

            if (files.length == 0)
                AppUtils.copyAsset(this, "documents/Lorem Ipsum.swrd", directory, "Lorem Ipsum.swrd");
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

	/**
	 * Runs a search. A non-empty query switches to the .search folder, the adapter is prepared on
	 * a worker thread and attached to the grid on the UI thread.
	 */
	public void runSearch(String query) {

		saveGalleryState();
		searchModeToolbar.setVisibility(View.GONE);
		String[] taskParams = new String[1];
		String[] eventParams = new String[1];
		String trimmed = query.trim();
		searchQuery = trimmed;
		// The grid lists search hits in the ".search" folder; the folder the search started from
		// is kept in currentPath, which clearSearch opens again.
		if (!trimmed.isEmpty() && !AppUtils.getCurrentFolder().equals(".search")) {
			currentPath = AppUtils.getCurrentFolder();
			AppUtils.setFolder(".search");
		}
		eventParams[0] = trimmed;
		Application application = getApplication();
		Context applicationContext = getApplicationContext();
		taskParams[0] = trimmed;
		AppUtils.sendTracking(application, applicationContext, "P023", eventParams);
		
		new BackgroundTask() {

			@Override
			public Object doInBackground(Object[] params) {
				
				return doSearch((String[]) params);
			}

			@Override
			public void onPostExecute(Object result) {
				
				showResults((String) result);
			}
			
			public String doSearch(String... params) {
				
				// Prepares the adapter for the query without attaching it, then reloads its
				// listing.
				ScanWritrMain.configureView(ScanWritrMain.this, getSearchQuery(ScanWritrMain.this), false, getViewMode(ScanWritrMain.this), getSortMode(ScanWritrMain.this), true, false, false);
		        ScanWritrMain.reloadListing(ScanWritrMain.this);
		        return getSearchQuery(ScanWritrMain.this);
			}
			
			public void showResults(String result) {
				
				// Attaches the prepared adapter and invalidates the grid on the UI thread.
				ScanWritrMain.configureView(ScanWritrMain.this, getSearchQuery(ScanWritrMain.this), true, getViewMode(ScanWritrMain.this), getSortMode(ScanWritrMain.this), false, true, false);
			}
			
		}.execute2(taskParams);
	}

    /**
     * The intro screen's result; awaitingResult is cleared.
     */
    public final void onLauncherNine(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            awaitingResult = false;
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
	
	/**
	 * The access token is always written, even null; a null refresh token or user keeps the stored
	 * one.
	 */
	public final void storeGDriveTokens(String gdriveToken, String gdriveRefreshToken, String gdriveUser) {
		
		AppUtils.putStringAppPref("GDriveAccessToken", gdriveToken);
		if(gdriveRefreshToken != null) AppUtils.putStringAppPref("GDriveRefreshToken", gdriveRefreshToken);
		if(gdriveUser != null) {
			SharedPreferences.Editor editor = getPreferences(0).edit();
			editor.putString("pref_google_account_name", gdriveUser);
			editor.apply();
			AppUtils.putStringAppPref("GDriveUser", gdriveUser);
		}
	}
	
	public void showPlayServicesError(int errorCode) {
	
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		// 16 is the request code the dialog's fix is started with.
		Dialog errorDialog = api.getErrorDialog(this, errorCode, 16);
		errorDialog.show();
	}
	
	/**
	 * Registers every result launcher; each lambda sends its result through a static relay.
	 * launchForResult uses most of them, while launcherFour, documentLauncher, accountLauncher2
	 * and cameraLauncher are launched directly.
	 */
	public void registerLaunchers() {
		
		try {
			launcherOne = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherTwo(this, (ActivityResult) result); });
			accountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherSix(this, (ActivityResult) result); });
			cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherNine(this, (ActivityResult) result); });
			launcherFour = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherSixteen(this, (ActivityResult) result); });
			documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayDropboxAuthResult(this, (ActivityResult) result); });
			fileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayEditResult(this, (ActivityResult) result); });
			cameraLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherFifteen(this, (ActivityResult) result); });
			docPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayCameraResult(this, (ActivityResult) result); });
			galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherFive(this, (ActivityResult) result); });
			exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayCropResult(this, (ActivityResult) result); });
			cloudLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayDocumentResult(this, (ActivityResult) result); });
			exportLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayImageEditResult(this, (ActivityResult) result); });
			importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayImageZoomResult(this, (ActivityResult) result); });
			accountLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayGoogleAccountResult(this, (ActivityResult) result); });
			dropboxLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayScanResult(this, (ActivityResult) result); });
			activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relaySecondScanResult(this, (ActivityResult) result); });
			emailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayPdfResult(this, (ActivityResult) result); });
			cameraLauncher3 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayLauncherSeven(this, (ActivityResult) result); });
			backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { relayIgnoredResult((ActivityResult) result); });

		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}
	
	/**
	 * Shows the share sheet with email, gallery, app sharing, print, fax and open-as-PDF; each
	 * button hides the sheet first.
	 */
	public void showShareDialog() {
		
		final BottomSheetDialog dialog = new BottomSheetDialog(this);
		View dialogView = getLayoutInflater().inflate(LayoutRes.share_dialog_view, null);
		dialog.setContentView(dialogView);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			BottomSheetBehavior<?> bottomSheet = BottomSheetBehavior.from((View) dialogView.getParent());
			// In landscape the sheet opens 400 px high.
			bottomSheet.setPeekHeight(400);
		}

		dialogView.findViewById(IdRes.shareEmail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide(); 
				shareByEmail(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.shareGallery).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				performAction(ScanWritrMain.this, ShareAction.SAVE_TO_PHOTO_GALLERY);
			}
		});

		dialogView.findViewById(IdRes.shareUpload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				// hideDialogs runs shareToApp, which shares in the format from the settings.
				hideDialogs(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.sharePrint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide(); 
				printFiles(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.shareFax).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				performAction(ScanWritrMain.this, ShareAction.FAX_IT);
			}
		});

		dialogView.findViewById(IdRes.shareOpen).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				// Opens the selection as a PDF with an empty name.
				loadPages(ScanWritrMain.this, true, "");
			}
		});
		
		dialog.show();
	}

    /**
     * The result of launcherOne resets the sync flags.
     */
    public final void onLauncherTwo(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            resetSyncFlags();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Exports each page as a watermarked or plain JPEG and inserts it into the photo gallery under
     * the page title.
     */
    public final void exportToGallery(List files) throws FileNotFoundException, DocumentException {
        for (int i = 0; i < files.size(); i++) {
            String path = buildExportPath((File) files.get(i), i, files.size(), AppUtils.documentBase);
            String[] params = new String[1];
            TwfFile twf = new TwfFile(((File) files.get(i)).getAbsolutePath());
            twf.readFile();
            String title = twf.getTitle();
            params[0] = title;
            MediaStore.Images.Media.insertImage(getContentResolver(), path, title, title);
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P028", params);
        }
    }

    /**
     * In the search folder the search toolbar shows only while there are hits.
     */
    public void updateSearchVisibility() {
		
		if(!AppUtils.getCurrentFolder().startsWith(".search")) return;
		
		int count = AppUtils.pageIndex.getItems().size();
		searchModeToolbar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Shows the dialog explaining that documents must be selected; it is built once and reused.
	 */
	public void shareInstructions(View view) {
		
		if(alertDialog2 == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(StringResources.export_share);
			builder.setIcon(DrawableRes.share);
			builder.setMessage(StringResources.export_select_documents);
			builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// getOptionsDialog returns this same dialog.
					getOptionsDialog(ScanWritrMain.this).dismiss();
				}
			});
			
			alertDialog2 = builder.show();
		}
		else alertDialog2.show();
	}

    /**
     * The PDF entry comes first, then JPEG; the listener gets the index.
     */
    public final void showFormatChooser(DialogInterface.OnClickListener listener) {
        try {
            String[] formats = {getString(StringResources.export_format_pdf),
                getString(StringResources.export_format_jpeg)};
            AppUtils.showItemsDialog(this, getString(StringResources.export_choose_format), formats, listener);
        } catch (Throwable e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
        }
    }

	public void openStartPage() {
		try {
			AppUtils.settings.checkAndExport(0, this);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

    /**
     * The result of the Drive consent screen; OK retries the Play services connection.
     */
    public final void onLauncherSixteen(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            if (result.getResultCode() == Activity.RESULT_OK) connectGDriveWithPlayServices(true);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * A negative position, such as indexOf for a file not listed, scrolls to the top.
     */
    public final void scrollToPosition(int position) {
        try {
            if (gridView == null) return;
            if (position < 0) position = 0;
            gridView.smoothScrollBy(0, 0);//stop scrolling
            gridView.setSelection(position);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Opens the intro screen while either intro setting is still "yes"; restricted editions never
     * show it.
     */
    public final boolean showIntroIfNeeded() {
        boolean shown = false;
        try {
            if (AppUtils.isRestrictedEdition()) return false;

            if (AppUtils.getStringPref("show_introduction", "yes").equals("yes")
                    || AppUtils.getStringPref("show_whatsnew", "yes").equals("yes")) {
                Intent intent = new Intent(this, MainActivity.class);
                // 0 shows the introduction, 1 only what's new
                intent.putExtra("ANIMTYPE", AppUtils.getStringPref("show_introduction", "yes").equals("yes") ? 0 : 1);
                cameraLauncher.launch(intent);
                shown = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
        return shown;
    }

    /**
     * Downloads the selected files: one with the single download call, several with the batch
     * call.
     */
    public final void openSelectedDocuments() {
        List files = AppUtils.pageIndex.getSelectedFiles();
        if (files.size() == 1) CloudStaticLogic.download((File) files.get(0));
        else if (files.size() > 0) CloudStaticLogic.downloadFiles(context, files);
    }

    /**
     * The picked file (request code 2) opens by its type.
     */
    public final void onLauncherFifteen(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(2, result.getResultCode(), data))
                return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                openIntentDocument(data);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Inserts the pending file and scrolls to its position after a 1 ms post, once the grid has
     * taken the change.
     */
    public final void restoreScrollPosition() {

		try {
			final int position = insertPendingFile();
			gridView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						invokeScrollToPosition(ScanWritrMain.this, position);
					} catch (Throwable e) {
						AppUtils.logError(e);
					}
				}
			}, 1L);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

    /**
     * path is the folder or search text for the grid, query the file to scroll to; the adapter is
     * set up, attached and fully reloaded.
     */
    public final void applyDocumentDefaults(String path, String query, boolean clearFilter, int view, int sort) {
        refreshGridFull(path, query, clearFilter,
                view, sort,
                true, true, true);
    }

    public static ArrayList sharedItems = new ArrayList<>();

    public String mImgPath = null;

    public Button button;
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public int lastIndex = -1;
    public AlertDialog choiceDialog = null;
    public AlertDialog inputDialog = null;
    public Dialog customDialog = null;
    public Dialog overlayDialog = null;

    /** Path to select once the grid has a valid size */
    public String pendingScrollPath = null;

    /**
     * Keeps a file in line with cloud storage when cloud is enabled.
     *
     * <p>A missing remote file is purged. An existing local file is uploaded.
     * An existing remote file is deleted from the cloud in the background and
     * uploaded again when it still has content and is uploadable.</p>
     *
     * @param file the file to handle
     */
    public void removeFile(File file)
    {
        // With cloud off nothing is synced.
        if (!CloudStaticLogic.isCloudEnabled())
            return;

        if (!file.exists())
        {
            if (CloudStaticLogic.isRemoteFile(file))
                CloudStaticLogic.purgeFile(file);
            return;
        }

        if (!CloudStaticLogic.isRemoteFile(file))
        {
            // A local file is uploaded at once.
            CloudStaticLogic.uploadFileFromMain(file);
            return;
        }

        BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>()
        {
            @Override
            public Void doInBackground(Void... params)
            {
                CloudStaticLogic.deleteFromCloud(file);
                return null;
            }

            @Override
            public void onResult(Void result)
            {
                showProgress(false);
                if (CloudStaticLogic.getCloudSize(file) != 0 && CloudStaticLogic.isUploadable(file))
                    CloudStaticLogic.uploadFile(context, file);
            }
        };
        // Progress shows until the cloud delete finishes.
        showProgress(true);
        task.execute2();
    }

    /**
     * Copies a local file into a new folder and updates the index for it.
     *
     * <p>Remote (cloud) files are skipped.</p>
     *
     * @param file the file to copy
     */
    public final void saveFileCopy(File file)
    {
        // Only local folders are copied.
        if (CloudStaticLogic.isRemoteFile(file))
            return;

        String folderPath = AppUtils.getNewFolderPath(file.getName(), false);
        File dest = new File(folderPath);
        copyIndexTree(file, dest);
        AppUtils.addToIndex(dest);
    }

    /** Processes camera capture result. */
    public final void onCameraResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Request code 1. A single image opens in the crop screen. A batch of images becomes a
            // new archive that opens as dirty, or joins the open archive's index. A cancel reopens
            // the current page inside an archive.
            if(!handleActivityResult(1, result.getResultCode(), data)) return;
            if(result.getResultCode()==RESULT_OK)
            {
                Log.i("onActivityResult", "Loading crop...");

                Bundle bundle = data.getExtras();
                mImgPath = bundle.getString("IMG_PATH");
                int IMG_ROTATE = bundle.getInt("IMG_ROTATE");
                int IMG_W = bundle.getInt("IMG_W");
                int IMG_H = bundle.getInt("IMG_H");

                progressTracker.logDebug("GET_IMAGE_CAMERA; mImgPath: " + mImgPath + " rotate: " + IMG_ROTATE);

                if (!mImgPath.equals(""))
                {
                    DocumentEnhanceState.setOutputName(null);
                    openCropActivity(mImgPath, IMG_ROTATE, IMG_W, IMG_H, false, true, "");
                }
                else
                {
                    // The batch paths are separated by ";".
                    String str = data.getStringExtra("IMG_BATCH");
                    Log.d("ScanWritrMain", "onActivityResult: " + str);
                    String docPath = null;
                    AppController.setCurrentName(null);
                    String[] imgPaths = null;
                    AppUtils.featureFlag = true;

                    if(!str.isEmpty())
                    {
                        imgPaths = str.split(";");
                        List<File> pages=new ArrayList<>();

                        // No open archive: the captured pages become a new archive, named after
                        // the first page.
                        SwrdArchive sa = getBatchSource();

                        if (sa == null)
                        {
                            for (int i = 0; i < imgPaths.length; i++)
                                pages.add(new File(imgPaths[i]));

                            File f = SwrdArchive.createArchive(pages.get(0), pages);
                            docPath = f.getAbsolutePath();
                            removeFile(f);
                            openTempFile(f);
                        }
                        else
                        {
                            // An open archive adds any page files not yet in its index.
                            SwrdIndex si = new SwrdIndex(sa);
                            si.addMissingFiles();
                            si.save();
                            batchPending = true;
                        }
                    }

                    // The new archive, if any, becomes the grid's scroll target.
                    applyDocumentDefaults(searchQuery, docPath, true, pageCount, columnCount);
                    showInterstitial();
                }
            }
            else
            {
                refreshActionState();

                /* If in batch mode and a file was currently open, reopen it */
                if (batchMode && currentFile != null)
                    openDocument(currentFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
            return;
        }
    }

    /** Processes crop activity result. */
    public final void onCropResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Request code 13. A new page is saved from the enhanced image, or the reprocessed
            // page is overwritten when an output name was set. Its crop points are stored, then it
            // is packed as its own archive or added to the open one.
            if(!handleActivityResult(13, result.getResultCode(), data)) return;
            if(result.getResultCode()==RESULT_OK)
            {
                mImgPath = data.getStringExtra("IMG_PATH");
                progressTracker.logDebug("GET_IMAGE_CROP; mImgPath: " + mImgPath);

                Log.d("ERROR_ABX", "setBitmap4: " + mImgPath);
                AppUtils.setCurrentPath(mImgPath);
                String outputName = DocumentEnhanceState.getOutputName();
                String docPath = outputName == null
                    ? AppUtils.saveDocument(mImgPath)
                    : AppUtils.saveDocumentWithDate(mImgPath, outputName, true);

                File docFile = new File(docPath);

                String currentName = AppController.getCurrentName();
                if (currentName != null)
                {
                    String originalPath = AppUtils.getOriginalJpgFile(docFile, true).getAbsolutePath();
                    // The image the crop started from is kept as the page's original.
                    AppUtils.copyFileIfDifferent(currentName, originalPath);
                }

                int[] points = new int[8];
                // The arguments are evaluated before the call, so copyPointValues fills points
                // before write stores it.
                CropInfoFile.write(docFile, points, AppController.copyPointValues(points));
                AppController.resetPointValues();

                SwrdArchive sa = getBatchSource();

                String index=null;
                if (sa == null)
                {
                    // Outside an archive the page is packed into its own archive and the loose
                    // page deleted.
                    File f = SwrdArchive.packSingleFile(docFile);
                    index = f.getAbsolutePath();
                    docFile.delete();
                    removeFile(f);

                    // In editor mode the new archive opens in the page editor, otherwise as a
                    // dirty archive.
                    if(AppUtils.isEditorMode())
                        openPathWithOptions(f.getAbsolutePath(), false, true);
                    else
                        openTempFile(f);
                }
                else
                {
                    SwrdIndex si = new SwrdIndex(sa);
                    si.addMissingFiles();
                    si.save();
                    batchPending = true;

                    // Inside an archive the new page opens in the page editor.
                    currentFile = docFile;
                    openDocumentEditor(docFile.getAbsolutePath(), AppUtils.isEditorMode());
                }

                AppUtils.featureFlag = true;
                applyDocumentDefaults(searchQuery, index, true, pageCount, columnCount);
                showInterstitial();
            }
            else
            {
                refreshActionState();

                /* If in batch mode and a file was currently open, reopen it */
                if (batchMode && currentFile != null)
                    openDocument(currentFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
            return;
        }
    }

    /** Processes enhancement activity result. */
    public final void onEditResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Request code 3: a file picked from the file system opens by its type.
            if(!handleActivityResult(3, result.getResultCode(), data)) return;
            if(result.getResultCode() == RESULT_OK)
                openIntentDocument(data);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
            return;
        }
    }

    /**
     * Handles the result of request 4: opens the returned image in the enhance activity.
     */
    public final void onLauncherFive(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            if(!handleActivityResult(4, result.getResultCode(), data)) return;
            if(result.getResultCode()==RESULT_OK)
            {
                mImgPath = data.getStringExtra("IMG_PATH");
                openEnhanceActivity(mImgPath);
            }
            else
            {
                refreshActionState();

                /* If in batch mode and a file was currently open, reopen it */
                if (batchMode && currentFile != null)
                    openDocument(currentFile.getAbsolutePath());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
            return;
        }
    }

    /** Selects the given file in the grid and reports its position shortly after. */
    public final void selectFile(File file)
    {
        // A file not in the listing gets -1 and nothing is selected.
        int position = AppUtils.pageIndex.indexOf(file);
        if (position >= 0)
        {
            AppUtils.pageIndex.setSelectedPath(file.getAbsolutePath());
            // Posted so the scroll happens after the grid has taken the new selection.
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ScanWritrMain.invokeScrollToPosition(ScanWritrMain.this, position);
                    }
                    catch (Exception e)
                    {
                        AppUtils.logError(e);
                    }
                }
            }, 1L);
        }
    }

    /**
     * Sets up the grid adapter for a folder and attaches it to the grid.
     * While the grid has no columns yet, the path to select is kept for the next call.
     */
    public final void refreshGridFull(String folderPath, String scrollPath, boolean invalidate, int cols, int rows,
        boolean configureAdapter, boolean attachAdapter, boolean forceReload)
    {
        // cols is the column width in pixels, 0 before the first updateGridColumns; the scroll
        // path is kept and nothing else happens.
        if (cols < 1)
        {
            pendingScrollPath = scrollPath;
            return;
        }
        String pending = pendingScrollPath;
        // A parked scroll path is used when this call brings none of its own.
        if (pending != null && scrollPath == null)
            scrollPath = pending;
        pendingScrollPath = null;

        if (configureAdapter)
        {
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter == null)
            {
                AppUtils.pageIndex = new FileGridAdapter(getApplicationContext(), gridView, folderPath, cols, rows);
            }
            else
            {
                adapter.setGridSize(cols, rows);
                // The listing reloads only when the folder or search text differs, or when forced.
                if (!folderPath.equals(AppUtils.pageIndex.getSearchQuery()) || forceReload)
                    AppUtils.pageIndex.reload(getApplicationContext(), gridView, folderPath);
            }
            AppUtils.pageIndex.setOnSelectionChangedListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ScanWritrMain.this.refreshActionState();
                }
            });
            AppUtils.pageIndex.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Taps are ignored while blocking progress shows.
                        if (ScanWritrMain.isProgressBlocking(ScanWritrMain.this))
                            return;
                        CloudSession.markActivity();
                        String path = view.getTag().toString();
                        File file = new File(path);
                        String name = new File(path).getName();
                        Locale locale = Locale.US;
                        boolean isDocument = path.toLowerCase(locale).endsWith(".swrd")
                            || path.toLowerCase(locale).endsWith(".twf2");
                        ThumbnailItemView item = (ThumbnailItemView) view;
                        // Tap rules: with a selection, a tap toggles the item's mark, except when
                        // the only marked item is tapped again or a cloud root is tapped.
                        // Otherwise local items open and cloud folders or archives are fetched. In
                        // item-pick mode documents do nothing.
                        if (!AppController.hasSelection() || !isDocument)
                        {
                            List selected = AppUtils.pageIndex.getSelection();
                            if (selected.size() != 0 && (selected.size() != 1 || !item.isMarked())
                                && !name.equals(".gdrive") && !name.equals(".dropbox"))
                            {
                                ((ThumbnailItemView) view).toggleMarked();
                            }
                            else if (!CloudStaticLogic.isDownloadable(file))
                            {
                                ScanWritrMain.setBusy(ScanWritrMain.this, true);
                                ScanWritrMain.this.onFileItemClicked((ThumbnailItemView) view);
                            }
                            else if (file.isDirectory())
                            {
                                // A folder that exists only in the cloud is opened remotely.
                                CloudStaticLogic.openRemoteFolder(file);
                            }
                            else if (path.toLowerCase(locale).endsWith(".swrd"))
                            {
                                // An archive that exists only in the cloud is downloaded after a
                                // prompt.
                                CloudStaticLogic.downloadFileWithPrompt(file, true);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        AppUtils.logError(e);
                    }
                }
            });
        }

        if (attachAdapter)
        {
            gridView.setAdapter(AppUtils.pageIndex);
            updateEmptyText();
            if (scrollPath != null)
            {
                FileGridAdapter adapter = AppUtils.pageIndex;
                if (adapter != null)
                {
                    // The scroll target is selected and scrolled into view.
                    adapter.setSelectedPath(scrollPath);
                    scrollToPosition(AppUtils.pageIndex.indexOf(new File(scrollPath)));
                }
            }
            if (invalidate)
                gridView.invalidate();
            refreshActionState();
        }
    }

    /**
     * Updates batch mode from the active index.
     *
     * @return true if batch mode is now active
     */
    public final boolean updateBatchMode()
    {
        // An open archive has a current index; its expanded folder becomes batchDir.
        SwrdIndex index = AppUtils.getCurrentIndex();
        if (index != null)
        {
            batchMode = true;
            batchDir = index.getSource().getExpandedDir();
        }
        else
        {
            batchMode = false;
            batchDir = null;
        }
        return batchMode;
    }

    /**
     * Passes the arguments straight on to refreshGridFull, with no scroll path.
     */
    public final void applyViewConfig(String path, boolean flip, int cols, int rows, boolean check,
        boolean reloadGrid, boolean forceFlip)
    {
        refreshGridFull(path, null, flip, cols, rows, check, reloadGrid, forceFlip);
    }

    /**
     * A full setup: adapter configured, attached and reloaded.
     */
    public final void applyViewConfigDefault(String folderPath, boolean explicitFolder, int cols, int rows)
    {
        refreshGridFull(folderPath, null, explicitFolder, cols, rows, true, true, true);
    }

    /**
     * Moves the files under the shared storage root into the app's own folder (FileMoveTask);
     * after a move without failures files_moving_2021 makes getRootDir use that folder. A move
     * that failed or was stopped by a pause runs again on the next start.
     */
    public final void moveFilesIfNeeded()
    {
        // The preference marks a finished move, and a visible moving-files text marks one in
        // progress.
        if (AppUtils.getDefaultBoolPref("files_moving_2021", false) || movingFilesText.getVisibility() == View.VISIBLE)
            return;
        movingFilesText.setVisibility(View.VISIBLE);
        // The result code 0 means the move had no failures.
        new FileMoveTask(new FileMoveTask.ResultCallback()
        {
            @Override
            public void onComplete(int result)
            {
                movingFilesText.setVisibility(View.GONE);
                // cancelled2 is false once the activity paused, which stops the move early
                if (result == 0 && FileMoveTask.cancelled2)
                {
                    AppUtils.putBoolPref("files_moving_2021", true);
                    // the folder's index is opened again from the new root
                    AppUtils.setFolder(AppUtils.getCurrentFolder());
                    refreshGalleryOnly(false);
                }
            }
        }, false).execute();
    }

    /** Converts old user files when legacy data is present. */
    public final void convertOldFilesIfNeeded()
    {
        // The old index file means old-format documents are still present.
        if (AppUtils.getIndexFile().exists())
            convertOldFiles();
    }

    /**
     * Loads the next interstitial when that ad exists.
     */
    public void reloadAd()
    {
        try
        {
            InterstitialAd ad = interstitialAd;
            if(ad!=null)
                ad.loadAd();
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * Imports a copy of a local file. Old-format documents are copied as .swrp or .twf2 under a
     * unique name, into the open archive's index in batch mode, otherwise into the folder index.
     * Anything else is copied as .swrd and indexed for search.
     */
    public final void importFile(File src)
    {
        // Files still in the cloud are skipped.
        if(CloudStaticLogic.isDownloadable(src)) return;

        String newPath = null;
        if(AppUtils.isTwfFile(src))
        {
            String baseName = AppUtils.getBaseName(src);
            boolean singlePage = AppUtils.isSinglePage(src);
            newPath = AppUtils.getUniqueDocPath(baseName, singlePage ? "swrp" : "twf2", false);
            File dst = new File(newPath);
            AppUtils.copyTwf(src, dst);
            if (batchMode)
            {
                SwrdArchive sa = getBatchSource();
                SwrdIndex si = new SwrdIndex(sa);
                // Added without checks, and the archive is marked as changed.
                si.addFileUnchecked(dst);
                batchPending = true;
                si.save();
            }
            else
            {
                AppUtils.addToIndex(dst);
            }
        }
        else
        {
            String baseName = AppUtils.getBaseName(src);
            String mainPath = AppUtils.getUniqueDocPath(baseName, "swrd", false);
            File dst = new File(mainPath);
            AppUtils.copyTwf(src, dst);
            AppUtils.addToIndex(dst);

            OcrIndexService.startUpdateFile(context, mainPath);
        }
    }

    /**
     * Exports the large thumbnails of the given files to a temp path and returns that path.
     */
    public final String computeName(List<File> files, boolean substitute, String name)
    {
        // One large thumbnail per page, in list order, becomes one PDF page.
        String[] imgPaths = new String[files.size()];
        for (int i = 0; i < files.size(); i++)
            imgPaths[i] = AppUtils.getLargeThumb(files.get(i), false, true).getAbsolutePath();

        // The PDF goes into the temp folder under the given name.
        String tmpPath = AppUtils.getTempPathNoFolder(name, true);

        PdfExporter.exportPdf(imgPaths, tmpPath, this, substitute, this);

        return tmpPath;
    }

    /**
     * Checks the network and reports a missing one with a snackbar.
     */
    public boolean hasNetwork()
    {
        return isNetworkConnected(true);
    }

    /** Builds the sort options (without "Custom" when cloud is enabled) and shows the sort dialog. */
    public final void showSortOptions()
    {
        // A stored key that is not offered, such as "Custom" with cloud on, leaves the first
        // entry, "Name", checked.
        String[] optionKeys;
        String[] optionLabels;
        if(CloudStaticLogic.isCloudEnabled())
        {
            optionKeys = new String[]{"Name", "NameDesc", "Date", "DateDesc"};
            optionLabels = new String[]{
                getString(StringResources.sort_name_az),
                getString(StringResources.sort_name_za),
                getString(StringResources.sort_new_old),
                getString(StringResources.sort_old_new)
            };
        }
        else
        {
            optionKeys = new String[]{"Name", "NameDesc", "Date", "DateDesc", "Custom"};
            optionLabels = new String[]{
                getString(StringResources.sort_name_az),
                getString(StringResources.sort_name_za),
                getString(StringResources.sort_new_old),
                getString(StringResources.sort_old_new),
                getString(StringResources.sort_custom)
            };
        }
        String current = AppUtils.getStringPref("pref_sort_by", "Name");
        int checked = 0;
        for(int i=0; i<optionKeys.length; i++)
        {
            if(current.equals(optionKeys[i]))
            {
                checked = i;
                break;
            }
        }
        showSortChoice(optionLabels, optionKeys, checked);
    }

    /** Show the sort dialog with the given options and checked state. Tapping applies immediately and dismisses. */
    public final void showSortChoice(String[] labels, String[] keys, int checked)
    {
        new AlertDialog.Builder(this)
            .setTitle(StringResources.sort_by)
            .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The chosen key is stored before the listing reloads with it.
                    AppUtils.putStringAppPref("pref_sort_by", keys[which]);
                    dialog.dismiss();
                    refreshGalleryOnly(false);
                }
            })
            .show();
    }

    /** Shows or hides the status text together with the progress indicator. */
    public final void showStatus(boolean show)
    {
        if (show)
        {
            // Shows the status text and the progress bar together.
            emptyText.setVisibility(View.VISIBLE);
            showProgress(true);
        }
        else
        {
            emptyText.setVisibility(View.GONE);
            showProgress(false);
        }
    }

    /** Returns the batch archive of the batch directory, or null when there is none. */
    public SwrdArchive getBatchSource()
    {
        // A new archive object over batchDir, made on each call.
        if (batchDir != null)
            return new SwrdArchive(batchDir);
        return null;
    }

    public final void updateAdapterMode()
    {
        try
        {
            // The adapter takes AppController's display mode; without an adapter nothing changes.
            FileGridAdapter adapter = AppUtils.pageIndex;
            if (adapter == null)
                return;
            adapter.setDisplayMode(AppController.getDisplayMode());
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    /** Toggles the full-screen main menu popup. */
    public final void showMainMenu(View anchor)
    {
        // A second tap on the menu button closes the popup.
        try
        {
            PopupWindow window = popupWindow;
            if (window != null && window.isShowing())
            {
                popupWindow.dismiss();
                return;
            }
            // While busy is set the menu does not open.
            if (busy)
                return;
            View menuView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(LayoutRes.scanwritrmenu_layout, null);
            // The popup covers the whole window, so a tap anywhere reaches it.
            popupWindow = new PopupWindow(menuView, -1, -1);
            resizeMenuScrollView(menuView);
            popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
            popupWindow.setOutsideTouchable(true);
            // Buttons are sized, enabled and wired before the popup shows.
            updateMenuVisibility(menuView);
            showHint(menuView);
            setBackClickListeners(menuView);
            if (Build.VERSION.SDK_INT >= 23)
            {
                Transition enter = TransitionInflater.from(this).inflateTransition(android.R.transition.slide_top);
                Transition exit = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
                popupWindow.setEnterTransition(enter);
                popupWindow.setExitTransition(exit);
            }
            // 53 = Gravity.TOP | Gravity.RIGHT
            popupWindow.showAtLocation(anchor, 53, 0, 0);
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    /**
     * Checks the active network; a missing one returns false, with a snackbar when showError is
     * set.
     */
    public boolean isNetworkConnected(boolean showError)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo==null || !activeNetworkInfo.isConnected())
        {
            if(showError)
                showSnackbar(getString(StringResources.no_network));
            return false;
        }
        return true;
    }

    // ------------------------- MEMBERS THE CALLERS ABOVE NEED

    /**
     * Field accessors in the style of the static relays above.
     */
    public static PopupWindow getPopupWindow(ScanWritrMain main) {
        return main.popupWindow;
    }

    /**
     * The share instructions dialog, whose OK button closes it.
     */
    public static AlertDialog getOptionsDialog(ScanWritrMain main) {
        return main.alertDialog2;
    }

    /**
     * The drawer's upgrade item, shown or hidden by updateUpgradeItem.
     */
    public static MenuItem getExportMenuItem(ScanWritrMain main) {
        return main.upgradeMenuItem;
    }

    /**
     * The archive opened in batch mode (setTempFile stores it).
     */
    public static File getLastSavedFile(ScanWritrMain main) {
        return main.batchDir;
    }

    /**
     * The clipboard pages; see getClipboardFiles for the pages kept after a move.
     */
    public static ArrayList getRecentFileNames() {
        return pendingFiles2;
    }

    /**
     * Keeps the dialog so onPause can dismiss it.
     */
    public static void setErrorDialog(ScanWritrMain main, Dialog dialog) {
        main.errorDialog = dialog;
    }

    /**
     * Set when the user confirms quitting, so that onDestroy also ends the process.
     */
    public static void setPendingExport(ScanWritrMain main, boolean value) {
        main.exitOnDestroy = value;
    }

    /**
     * Brings the provider, batch mode and listing up to date.
     */
    public static void refreshCloudState(ScanWritrMain main) {
        main.refreshCloudState();
    }

    /**
     * The title follows the current folder.
     */
    public static void refreshTitleBar(ScanWritrMain main) {
        main.showTitle(AppUtils.getCurrentFolder());
    }

    /**
     * Asks for a new name for a document that was just created.
     */
    public static void renameFile(ScanWritrMain main, File file) {
        main.renameFile((View) null, file);
    }

    /**
     * Runs once the purchase state is known: the ads, the upgrade item and the menu follow the
     * licence flags.
     */
    public static void showSettings(ScanWritrMain main) {
        main.toggleAds();
        main.invalidateMenu();
    }

    /**
     * Pages saved to the photo gallery without the pro flag carry the watermark; the hint offers
     * the upgrade.
     */
    public static void showGalleryUpgradeHint(final ScanWritrMain main) {
        main.showSnackbarWithAction(StringResources.upgrade_to_full_version, StringResources.export_pay_upgrade_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.settings.checkAndExport(1, main);
            }
        });
    }

    /**
     * Returns true when the template screen was opened: it answers with request code 14
     * (handlePdfResult), which then sends the email. False leaves the sending to the caller.
     */
    public static boolean promptEmailSetup(ScanWritrMain main, boolean sendEmail, String recipient) {
        return main.exportWithTemplate(main, sendEmail, recipient);
    }

    /**
     * The OCR action: the pages become one PDF off the UI thread, and that PDF goes to the
     * conversion screen, which returns it as a document with OCR text. The language picker
     * keeps the chosen language as the last OCR language, which the conversion reads.
     */
    public static void mergeFiles(final ScanWritrMain main, final List pages, final List sources, final String language) {
        if (pages.size() < 1) {
            return;
        }
        main.showProgress(true);
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The PDF is named after the first selected document.
                String name = AppUtils.getBaseName((File) (sources.size() > 0 ? sources.get(0) : pages.get(0)));
                return main.computeName(pages, false, name + ".pdf");
            }

            @Override
            protected void onPostExecute(String pdfPath) {
                main.showProgress(false);
                Log.d("ScanWritrMain", "mergeFiles: " + pages.size() + " pages, OCR language " + language);
                main.convertDocument(pdfPath, "pdf");
            }
        }.execute();
    }

    /**
     * Settings open without a result.
     */
    public final void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Preset editions start from the defaults of the settings screen.
     */
    public final void applyDefaultSettings() {
        androidx.preference.PreferenceManager.setDefaultValues(this, XmlRes.preferences, true);
    }

    /**
     * The drawer: sign in, delete the account, upgrade, settings and about. The drawer closes on
     * every tap.
     */
    public final NavigationView.OnNavigationItemSelectedListener createNavigationListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                try {
                    int id = item.getItemId();
                    drawerLayout.closeDrawer(8388611);
                    if (id == IdRes.nav_login) {
                        openAccountSettings(true, false);
                    } else if (id == IdRes.drawer_delete_account) {
                        new AccountDeleter(ScanWritrMain.this, new AccountDeleter.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                invalidateMenu();
                            }
                        }).checkStoredCredentials();
                    } else if (id == IdRes.drawer_upgrade) {
                        AppUtils.settings.checkAndExport(1, ScanWritrMain.this);
                    } else if (id == IdRes.drawer_settings) {
                        openSettings();
                    } else if (id == IdRes.drawer_about) {
                        showAbout();
                    }
                } catch (Throwable th) {
                    AppUtils.logError(th);
                }
                return true;
            }
        };
    }

    /**
     * The new-document sheet: camera, photo gallery or a new folder.
     */
    public final void showImportDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = getLayoutInflater().inflate(LayoutRes.import_dialog_view, null);
        dialog.setContentView(dialogView);
        dialogView.findViewById(IdRes.btnNewFromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                newCamera(v);
            }
        });
        dialogView.findViewById(IdRes.btnNewFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                newGallery(v);
            }
        });
        dialogView.findViewById(IdRes.btnNewFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
                newFolder(v);
            }
        });
        dialog.show();
    }

    /**
     * Opens the template screen for an emailed or shared PDF. Editions without template export
     * return false, and the caller goes on with the plain document.
     */
    public final boolean exportWithTemplate(Context context, boolean sendEmail, String recipient) {
        if (AppUtils.isTemplateExportDisabled()) {
            return false;
        }
        Intent intent = new Intent(context, TemplateExportActivity.class);
        intent.putExtra("SEND_EMAIL", sendEmail);
        intent.putExtra("MAIL_DEFAULT_RECIPIENT", recipient);
        launchForResult(intent, REQUEST_PDF);
        return true;
    }

    /**
     * Ends an export that waited for a payment: the progress goes and the grid is usable again.
     */
    public final void finishExport(boolean success) {
        dismissProgress();
        showProgress(false);
        gridView.setEnabled(true);
        if (success) {
            refreshGalleryOnly(false);
        }
    }

    /**
     * A page of the open document goes to the editor; it is remembered so that a cancelled
     * capture can reopen it.
     */
    public final void openDocument(String path) {
        currentFile = new File(path);
        openDocumentEditor(path, AppUtils.isEditorMode());
    }

    /**
     * Starts the page editor (request code 6, onImageZoomResult) on one page of the open
     * document.
     */
    public final void openDocumentEditor(String path, boolean showCategory) {
        Intent intent = new Intent(this, DocumentEditActivity.class);
        intent.putExtra("TWF_PATH", path);
        intent.putExtra("SWRD_NAME", batchDir != null ? AppUtils.getBaseName(batchDir) : "");
        intent.putExtra("SWRD_DIRTY", batchPending);
        intent.putExtra("SHOW_DOC_CATEGORY", showCategory);
        launchForResult(intent, 6);
    }

    /**
     * A document made from new pages opens as a dirty archive, so that leaving it saves it.
     */
    public final void openTempFile(File file) {
        openPathWithOptions(file.getAbsolutePath(), true, false);
    }

    /**
     * A name filter belongs to the search folder; any other folder is listed unfiltered.
     */
    public final void filterByName(String folderPath) {
        if (!folderPath.startsWith(".search")) {
            searchQuery = "";
        }
    }

    /**
     * Search moves to the .search folder, remembering the folder it starts from, and expands the
     * search field with focus.
     */
    public final void startSearch() {
        // Search shows its field in the ".search" folder's menu; back opens currentPath again.
        if (!AppUtils.getCurrentFolder().equals(".search")) {
            currentPath = AppUtils.getCurrentFolder();
            openFolderPath(".search");
        }
        setSearchIconified(false);
        if (searchView != null) {
            searchView.requestFocus();
        }
    }

    /**
     * The search folder stays open; only the text is cleared and the field collapsed.
     */
    public final void closeSearch() {
        clearSearch(false);
        setSearchIconified(true);
    }

    /**
     * Select all.
     */
    public final void refreshAdapter() {
        if (AppUtils.pageIndex == null) {
            return;
        }
        AppUtils.pageIndex.selectAllFiles();
        AppUtils.pageIndex.notifyDataSetChanged();
        refreshActionState();
    }

    /**
     * Reloads the listing in the current sort order; the caller notifies the grid.
     */
    public final void sortByName() {
        AppUtils.pageIndex.reload(getApplicationContext(), gridView, searchQuery);
    }

    /**
     * A reload without scrolling.
     */
    public final void refreshFileList() {
        refreshGallery(false, true);
    }

    /**
     * Uploads the selected files to the cloud provider of the current folder.
     */
    public final void refreshList() {
        if (!CloudStaticLogic.isCloudEnabled() || AppUtils.pageIndex == null) {
            return;
        }
        CloudStaticLogic.uploadFiles(context, AppUtils.pageIndex.getSelectedFiles());
    }

    /**
     * After a cloud task or a batch decision: the provider, batch mode and menu follow the
     * current folder, and the listing is reloaded.
     */
    public final void refreshCloudState() {
        updateCloudStatus(false);
        refreshGalleryOnly(false);
    }

    /**
     * The clipboard pages to paste. Folders are left out when pasting into a selected folder,
     * as the skip_folders message there says.
     */
    public final File[] collectPendingFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (File file : pendingFiles2) {
            if (folderSelected && file.isDirectory()) {
                continue;
            }
            files.add(file);
        }
        return files.toArray(new File[0]);
    }

    /**
     * Copies a file beside itself under a new name; an existing file of that name is kept and
     * false is returned.
     */
    public final boolean copyFileWithName(File file, String name) {
        File dest = new File(file.getParentFile(), name);
        if (dest.exists()) {
            return false;
        }
        try {
            AppUtils.copyFile(file, dest);
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
        removeFile(dest);
        return true;
    }

    /**
     * Imports each file with importFile, except those also listed in skipped, and opens the
     * folder they are meant for.
     */
    public final void importFiles(List files, List skipped, String folderPath) {
        for (Object file : files) {
            if (!skipped.contains(file)) {
                importFile((File) file);
            }
        }
        openFolderPath(folderPath);
    }

    /**
     * Copies the files into the folder at targetPath.
     */
    public final void exportFilesTo(List files, String targetPath) {
        copyOrMoveFiles(new File(targetPath), (File[]) files.toArray(new File[0]), false, false);
    }

    /**
     * A horizontal progress dialog; updateProgress moves it on. It may be called off the UI
     * thread, so the dialog is made on the handler.
     */
    public final void showProgressDialog(final String title, final String message, final int progress, final int max) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissProgress();
                    progressDialog = new ProgressDialog(ScanWritrMain.this);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(max);
                    progressDialog.setProgress(progress);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Throwable error) {
                    AppUtils.logError(error);
                }
            }
        });
    }

    /**
     * The OK button of the item picker toolbar needs at least one usable selection.
     */
    public final void setActionButtonEnabled(boolean enabled) {
        if (selectFileOkButton != null) {
            selectFileOkButton.setEnabled(enabled);
        }
    }

    /**
     * Pages of a cloud folder are brought in line with the cloud before they open.
     */
    public final boolean handleUnknownState() {
        return CloudStaticLogic.isCloudEnabled();
    }

    /**
     * Queued transfers and background tasks are dropped with the activity.
     */
    public final void cancelPendingWork() {
        CloudTransferQueue.clearPendingTasks();
        for (Object task : new ArrayList(BackgroundTask.taskQueue)) {
            ((BackgroundTask) task).cancel(true);
        }
    }

    /**
     * Connects Google Drive for the .gdrive folder. With Play services the account on this
     * device is used (chooseAccount); without them the stored tokens are, or the sign-in screen
     * opens when there are none and rerun is set.
     */
    public final void connectGDrive(boolean rerun) {
        if (GDriveStorage.getInstance().isConnected()) {
            return;
        }
        if (isStorageReady()) {
            if (driveCredential == null) {
                driveCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(driveScopes))
                        .setBackOff(new ExponentialBackOff());
            }
            if (driveCredential.getSelectedAccountName() != null) {
                connectGDriveWithPlayServices(true);
            } else {
                chooseAccount();
            }
        } else {
            String accessToken = AppUtils.getStringPref("GDriveAccessToken", null);
            if (accessToken != null) {
                connectGDriveRest(accessToken, AppUtils.getStringPref("GDriveRefreshToken", null), AppUtils.getStringPref("GDriveUser", null));
            } else if (rerun) {
                // The sign-in screen answers with the tokens (onGDriveAuthResult).
                documentLauncher.launch(new Intent(this, GoogleOAuthActivity.class));
            }
        }
    }

    /**
     * Needs Play services; a fixable problem opens their dialog (request code 16), whose result
     * comes back here.
     */
    public final void connectGDriveWithPlayServices(boolean appFolderOnly) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int code = api.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                showPlayServicesError(code);
            } else {
                showSnackbar(getString(StringResources.play_services_not_available));
            }
            return;
        }
        if (driveCredential.getSelectedAccountName() != null && isNetworkConnected(true)) {
            connectGDriveAccount(appFolderOnly);
        }
    }

    /**
     * Drive uses the selected account of the credential; appFolderOnly is passed through.
     */
    public final void connectGDriveAccount(boolean appFolderOnly) {
        GDriveStorage.getInstance().initWithAccount(this, driveCredential, appFolderOnly);
    }

    /**
     * Connects Drive with the tokens of the sign-in screen; the Drive client refreshes the access
     * token with the refresh token when it runs out.
     */
    public final void connectGDriveRest(String accessToken, String refreshToken, String userEmail) {
        driveAccessToken = accessToken;
        driveRefreshToken = refreshToken;
        currentFileName = userEmail;
        GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(new NetHttpTransport())
                .setJsonFactory(JacksonFactory.getDefaultInstance())
                .setClientSecrets(SignInState.getGoogleClientId(), SignInState.getGoogleClientSecret())
                .build();
        credential.setAccessToken(accessToken);
        credential.setRefreshToken(refreshToken);
        GDriveStorage.getInstance().initWithCredential(this, credential, true);
    }

    /**
     * AppController.setStatusIndex, from AdManager when no ad fills the banner of network index
     * (0 AdMob, 1 Amazon): that banner goes, and the remove-ads offer takes the banner area.
     */
    public void onTabSelected(int index) {
        if (adView != null && index == 0) adView.setVisibility(View.GONE);
        if (adLayout != null && index == 1) adLayout.setVisibility(View.GONE);
        if (removeAdsLayout != null) removeAdsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Held while a purchase runs (AppController.pauseMain); finishExport lifts it when the
     * purchase ends.
     */
    public void applyExportLock() {
        showProgress(true);
        if (gridView != null) {
            gridView.setEnabled(false);
        }
    }

    /**
     * A Drive call failed. A recoverable auth error carries the consent screen, whose result
     * (request code 24, onLauncherSixteen) retries the connection.
     */
    public void handleGDriveError(Exception error) {
        if (error instanceof UserRecoverableAuthIOException) {
            launcherFour.launch(((UserRecoverableAuthIOException) error).getIntent());
        } else if (error instanceof GooglePlayServicesAvailabilityIOException) {
            showPlayServicesError(((GooglePlayServicesAvailabilityIOException) error).getConnectionStatusCode());
        } else {
            showShortSnackbar(StringResources.gdrive_error);
        }
    }
}
