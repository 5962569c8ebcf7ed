package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import account.SubscriptionChecker;
import app.document.SwrdArchive;
import choice.ChoiceDialog;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import app.scan.core.AdManager;
import core.MainState;
import app.document2.Document;
import app.document2.DocumentException;
import index.IndexUpdater;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import result.ResultDispatcher;

public class ScanWritrMain
        extends AppCompatActivity
        implements ResultDispatcher.ResultListener,
        ChoiceDialog.ChoiceListener {

    public static final int REQUEST_CLOUD_IMPORT = 8;
    public static final int REQUEST_SHOW_IMPORT = 6;
    public static final int REQUEST_REGISTER = 10;
    public static final int REQUEST_SELECT_SOURCE = 3;
    public static final int REQUEST_PICKER = 1;

    private static final int VIEW_MODE_FILE = 3;
    private static final int REQUEST_PDF = 14;

    public static String gdriveFolderName = ".gdrive";
    public static String dropboxFolderName = ".dropbox";

    // Files picked by the user; kept in step with renames and moves
    public static ArrayList<File> pendingFiles = new ArrayList<>();

    public Context context;
    public AbxViewFlipper viewFlipper;
    public MainState mainState = new MainState();
    public String currentPath = "";
    public boolean dirty = false;
    public String searchQuery = "";
    public boolean adsEnabled = false;
    public boolean dateHeaderMode = false;
    public int lastRequestCode = -1;
    public androidx.appcompat.app.c_2 alertDialog = null;
    public Dialog aboutDialog = null;
    public PopupMenu popupMenu = null;
    public androidx.appcompat.app.c_2 alertDialog2 = null;
    public boolean busyFlag = false;

    public Object lockObject = new Object();
    public boolean configChanged = false;
    public boolean isResumed;
    public boolean conversionPending;

    public AdView adView = null;
    public AdLayout adLayout = null;
    public InterstitialAd interstitialAd = null;
    public RelativeLayout adContainer = null;
    public LinearLayout adContainerWrapper = null;
    public LinearLayout removeAdsLayout = null;
    public LinearLayout upgradeCloudLayout = null;
    public Button cloudTrialButton = null;
    public DrawerLayout drawerLayout;
    public MenuItem upgradeMenuItem = null;
    public MenuItem loginMenuItem = null;
    public MenuItem deleteAccountMenuItem = null;
    public boolean upgradeVisible = false;
    public LinearLayout contentFrame = null;
    public TextView noDocumentsText = null;
    public LinearLayout selectFileToolbar;
    public LinearLayout searchModeToolbar;
    public Toolbar topToolbar = null;
    public Button selectFileOkButton;
    public ProgressBar progressBar;
    public TextView movingFilesText = null;
    public AbxDragView dragView;
    public AbxDraggableGridView gridView;
    public ActionBarDrawerToggle drawerToggle;
    public ActionBar actionBar;
    public ActivityResultLauncher activityResultLauncher;
    public ActivityResultLauncher fileLauncher;
    public ActivityResultLauncher importLauncher;
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher accountLauncher;
    public ActivityResultLauncher docPickerLauncher;
    public ActivityResultLauncher cloudLauncher;
    public ActivityResultLauncher cameraLauncher2;
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher cameraLauncher3;
    public ActivityResultLauncher backupLauncher;
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher dropboxLauncher;
    public ActivityResultLauncher emailLauncher;
    public FloatingActionButton fab;
    public boolean batchMode = false;

    public NavigationView navigationView = null;

    public boolean introShown = false;

    public boolean isCreated = false;

    public final void handleScanResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            // Nothing else runs unless the shared handler accepts result code 11.
            if (!handleActivityResult(11, result.getResultCode(), data)) {
                return;
            }
            // -1 is RESULT_OK and 0 is RESULT_CANCELED. Bit 1 of the result flags suppresses all
            // follow-up for this request. On success the dirty state is cleared before the
            // interstitial. Otherwise the interstitial shows only on cancel, and the dirty state
            // is cleared in both cases.
            if (result.getResultCode() == -1) {
                if ((AppUtils.settings.getResultFlags() & 1) != 0) {
                    return;
                }
                clearDirtyState();
                showInterstitial();
            } else {
                if ((AppUtils.settings.getResultFlags() & 1) != 0) {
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
     * Rewrites pendingFiles after a rename or move so entries point at the new paths. For a
     * folder, the folder itself and everything below it are remapped; for a single file, only an
     * exact File.equals match is replaced. Order and length of the list are kept.
     */
    public void updateSelectedFiles(File sourceFile, File dest, boolean isFolder) {
        ArrayList<File> out = new ArrayList<>();
        if (isFolder) {
            for (File f : pendingFiles) {
                String from = sourceFile.getAbsolutePath();
                String to = dest.getAbsolutePath();
                String path1 = f.getAbsolutePath();
                // The separator check keeps a sibling such as "/x/A2" from matching when "/x/A"
                // moves. Example: from "/x/A" to "/x/B" turns "/x/A/p.swrp" into "/x/B/p.swrp" and
                // leaves "/x/A2/q.swrp" as it is.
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
        // The list is swapped for a new one rather than changed in place, so the old list is never
        // modified while it is being read.
        pendingFiles = out;
    }

    // Returns false only when the saved state asks to ignore the intent and it is not a pick request
    public final boolean shouldHandleIntent(Bundle savedInstanceState) {
        try {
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
                    // ignore is always true here, so this returns false for any action other than
                    // GET_CONTENT or PICK.
                    return !ignore;
                }
            }
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e);
            return true;
        }
    }

    public final void launchForResult(Intent intent, int requestCode) {
        try {
            // Recorded before the switch, so an unknown code still updates lastRequestCode even
            // though nothing is launched.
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

    public final void handleSecondScanResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(12, result.getResultCode(), data)) {
                return;
            }
            // Same flow as handleScanResult, but keyed on request code 12 and flag bit 2.
            if (result.getResultCode() == -1) {
                if ((AppUtils.settings.getResultFlags() & 2) != 0) {
                    return;
                }
                clearDirtyState();
                showInterstitial();
            } else {
                if ((AppUtils.settings.getResultFlags() & 2) != 0) {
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

    public final boolean renameDocument(File file, String newName) {
        String folder = file.getParent();
        String sanitized = AppUtils.sanitizeFileName(newName);
        File dest;
        // The new name keeps the file's type through its extension: .swrp for a single page, .twf2
        // for TWF, otherwise .swrd.
        if (AppUtils.isSinglePage(file)) {
            dest = new File(folder, sanitized + ".swrp");
        } else if (AppUtils.isTwfFile(file)) {
            dest = new File(folder, sanitized + ".twf2");
        } else {
            dest = new File(folder, sanitized + ".swrd");
        }

        // Checked before anything is touched, so a name clash leaves the file, the index and the
        // cloud copy unchanged.
        if (AppUtils.findExisting(dest) != null) {
            showSnackbar(getString(R.string.file_exists));
            return false;
        }

        AppUtils.renameTwf(file, dest);

        // The page index, cloud copy and search index are all updated with the old File as the key
        // after the rename. They must run in this order with file still holding the old path.
        Document pages = AppUtils.getIndexOrNull();
        if (pages != null) {
            pages.renamePage(file, dest);
            pages.save();
        }
        CloudStaticLogic.copyFile(file, dest);
        IndexUpdater.renameEntry(context, file, dest);
        return true;
    }

    public final void showAbout() {
        AppUtils.sendTracking(getApplication(), getApplicationContext(), "P025");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;

            try {
                // In its own try so a failure here still leaves the plain versionName for the
                // dialog.
                versionName = versionName + " (" + packageInfo.versionCode + ")";
            } catch (Throwable e) {
                AppUtils.logError(e);
            }

            String text = getString(R.string.about_app_version) + " " + versionName
                    + "\n\n" + getString(R.string.about_text);

            text += "\n\n" + getString(R.string.about_privacy_policy);

            String reviewLinkText = getString(R.string.about_review_text_link);
            String reviewLinkUrl = getString(R.string.about_review_link);

            // Images and URLs are added in the same order, one entry per service.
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
        AppUtils.trackEvent("gallery", "add new from file system", null, null);
        startFileChooser(Intent.ACTION_GET_CONTENT, "file/*", getString(R.string.select_source), REQUEST_SELECT_SOURCE);
    }

    public void newFolder(View view) {
        addNewFolder();
    }

    public void newGallery(View view) {
        addFromGallery();
    }

    public final void checkGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        // Only user-resolvable errors reach the user; success and non-resolvable codes stay
        // silent.
        if (apiAvailability.isUserResolvableError(resultCode)) {
            showPlayServicesError(resultCode);
        }
    }

    public void onFileItemClicked(ThumbnailItemView itemView) {
        AppUtils.clearTempFolders();
        clearSearch(false);

        // The item's tag carries the absolute path of the clicked entry.
        String path = itemView.getTag().toString();
        File file = new File(path);
        // The Google Drive and Dropbox roots are checked before the file-type checks, so they open
        // as folders. busyFlag is reset after each folder open.
        if (AppUtils.matchesFolderPath(path, GDriveStorage.getInstance())) {
            openFolderPath(gdriveFolderName);
            busyFlag = false;
        } else if (AppUtils.matchesFolderPath(path, DropboxSync.getInstance())) {
            openFolderPath(dropboxFolderName);
            busyFlag = false;
        } else if (AppUtils.isTwf2(file)) {
            // TWF2 files are converted and opened only when cloud is disabled; with cloud enabled,
            // a click on one does nothing.
            if (!CloudStaticLogic.isCloudEnabled()) {
                String folderName = AppUtils.getRelativeFolder(file);

                String targetDir = "";
                // An empty folder name leaves targetDir empty. Otherwise, for folder "Work",
                // targetDir is base dir + "Documents/Work/" with a trailing separator.
                if (!folderName.equals("")) {
                    targetDir = AppUtils.getBaseDir() + "Documents" + File.separator + folderName + File.separator;
                }
                File dest = SwrdArchive.convertTwf(this, folderName, targetDir, file, null, false, false, true, false);
                if (dest != null) {
                    openPath(dest.getAbsolutePath(), true);
                }
            }
        } else if (AppUtils.isPage(file)) {
            // A remote cloud page is opened through openFile even in batch mode; batch mode
            // applies only to local pages.
            if (CloudStaticLogic.isCloudEnabled() && CloudStaticLogic.isRemoteFile(file)) {
                openFile(file);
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

    public final void handlePdfResult(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(REQUEST_PDF, result.getResultCode(), data)) {
                return;
            }
            if (result.getResultCode() == -1) {
                // Concatenating with "" turns a missing extra into the text "null" rather than a
                // null reference, so pdfPath is never null below.
                String pdfPath = "" + data.getStringExtra("PDF_PATH");
                // A missing SEND_EMAIL extra counts as true, so the email path is the default.
                boolean sendEmail = data.getBooleanExtra("SEND_EMAIL", true);
                String email = "";
                if (data.hasExtra("MAIL_DEFAULT_RECIPIENT")) {
                    email = "" + data.getStringExtra("MAIL_DEFAULT_RECIPIENT");
                }
                List pages = AppUtils.pageIndex.getPages();
                String noPath = "";
                // "USE_DEFAULT_DOCUMENT" is a marker value, not a path; it maps to an empty path
                // for both the email and the export branch.
                if (pdfPath.equals("USE_DEFAULT_DOCUMENT")) {
                    if (sendEmail) {
                        shareByEmail(pages, noPath, email);
                    } else {
                        exportPdf(pages, false, noPath);
                    }
                } else if (sendEmail) {
                    shareByEmail(pages, pdfPath, email);
                } else {
                    exportPdf(pages, false, pdfPath);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final boolean renameFolder(File file, String newName) throws DocumentException {
        File folder = file.getParentFile();
        String sanitized = AppUtils.sanitizeFileName(newName);
        File dest = new File(folder, sanitized);
        // Unlike renameDocument, this checks only the exact target path.
        if (dest.exists()) {
            showMessage(R.string.file_exists);
            return false;
        } else {
            // The title in the folder's .index.twd is saved under the old path, before the folder
            // is renamed, so it moves along with the folder.
            Document pageInfo = new Document(file.getAbsolutePath() + File.separator + ".index.twd");
            pageInfo.loadFromFile();
            pageInfo.setTitle(sanitized);
            pageInfo.save();
            String oldFileName = file.getName();
            file.renameTo(dest);
            // Thumbnails are stored by folder name alone, so the thumbnail folder is renamed to
            // the sanitized name to keep the two in step.
            File oldThumbs = new File(AppUtils.getThumbsFolder(), oldFileName);
            File newThumbs = new File(AppUtils.getThumbsFolder(), sanitized);
            oldThumbs.renameTo(newThumbs);
            Document index = AppUtils.getIndexOrNull();
            if (index != null) {
                index.renamePage(file, dest);
                index.save();
            }
            CloudStaticLogic.copyFile(file, dest);
            // The OCR index is updated by removing the old path and adding the new one, not by
            // renaming the entry.
            OcrIndexService.removeFromIndex(context, file.getAbsolutePath());
            OcrIndexService.addToIndex(context, dest.getAbsolutePath());
            return true;
        }
    }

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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AbxDraggableGridView gridLayout = this.gridView;
        if (gridLayout != null) {
            // The first visible position is saved before the adapter is detached, so the grid can
            // be put back where it was after the layout change.
            AppUtils.savedGridPosition = gridLayout.getFirstVisiblePosition();
            gridLayout.setAdapter(null);
        }
        this.configChanged = true;
        ActionBarDrawerToggle toggle = drawerToggle;
        // drawerToggle is created in onCreate; this relies on onCreate having got that far.
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d("ScanWritrMain", "UPDATE:onCreate: ");
            // The theme has to be set before super.onCreate and setContentView so the views
            // inflate with it.
            setTheme(R.style.scanWritrMainCompat);
            super.onCreate(savedInstanceState);
            // Set right after super.onCreate, so it is true even if later setup throws into the
            // outer catch.
            isCreated = true;

            if (AppUtils.hasPresetSettings()) {
                applyDefaultSettings();
            }

            context = this;
            AppUtils.sendTracking(getApplication(), getApplicationContext(), "P001");
            setContentView(R.layout.main);

            // Result launchers must be registered during creation, before the activity is started.
            // Doing this later makes registration throw.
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
            // The grid and drag views hold references to each other. Both links are needed before
            // drag listeners are set up.
            gridView.setDragView(dragView);
            dragView.setGridView(gridView);

            // Subscription and ad setup have their own catch, so a failure here still lets the
            // rest of onCreate build the screen.
            try {
                if (!AppUtils.settings.isPremium()) {
                    // The "real" username takes priority, and the plain one is the fallback. An
                    // empty result skips the subscription check.
                    String username = AppUtils.getStringPref("evvonix_username_real",
                            AppUtils.getStringPref("evvonix_username", ""));
                    if (!username.equals("")) {
                        SubscriptionChecker.Callback callback = new SubscriptionChecker.Callback() {
                            @Override
                            public void onResult(int status) {
                                // Status 2 leaves the stored subscription flag as it was; 0 stores
                                // true and any other status stores false.
                                if (status != 2) {
                                    AppUtils.putBoolAppPref("evvonix_subscription", status == 0);
                                }
                            }
                        };
                        SubscriptionChecker checker = new SubscriptionChecker(callback);
                        checker.check(new String[]{username});
                    }
                }
                AdManager.reset();
                adContainer = findViewById(R.id.adLayout);
                adContainerWrapper = findViewById(R.id.adLayoutWrapper);
                removeAdsLayout = findViewById(R.id.llRemoveAds);
                AppController.attachAdContainer(adContainer);

                // Amazon builds use a banner plus an interstitial and load an ad only when ads are
                // enabled. Other builds get only a banner here.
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

            Toolbar toolbar = findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.z(true);
            actionBar.u(true);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toolbar navigation icon takes the same path as the system back button, handled
            // by the callback at the end of onCreate.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            });
            drawerToggle.syncState();

            navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(createNavigationListener());

            upgradeMenuItem = navigationView.getMenu().findItem(R.id.drawer_upgrade);
            // The upgrade item starts with whatever upgradeVisible holds at this point.
            upgradeMenuItem.setVisible(upgradeVisible);
            loginMenuItem = navigationView.getMenu().findItem(R.id.nav_login);
            deleteAccountMenuItem = navigationView.getMenu().findItem(R.id.drawer_delete_account);

            contentFrame = findViewById(R.id.content_frame);
            noDocumentsText = findViewById(R.id.txtNoDocuments);
            topToolbar = findViewById(R.id.toolbar_top);

            Button removeAdsButton = findViewById(R.id.btnRemoveAds);
            if (removeAdsButton != null) {
                removeAdsButton.setText(AppUtils.toStyledText(getString(R.string.export_pay_get_rid_of_ads)));
            }

            introShown = showIntroIfNeeded();
            // With the free-promotion preference set, purchases switch to test mode and cloud sync
            // starts. This is independent of the adEnabled check below, which can start sync
            // again.
            if (AppUtils.getStringPref("isFreePromotion", "no").equals("yes")) {
                PurchaseManager.setTestMode(true);
                try {
                    AppController.updateOrientation();
                    syncCloud();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            registerCallbacks();
            if (AppController.adEnabled) {
                syncCloud();
            }

            setupDragListener();

            // An intent is processed only when shouldHandleIntent allows it. If it is handled, the
            // select-file state is cancelled and the normal start-up below is skipped.
            if (shouldHandleIntent(savedInstanceState) && handleIncomingIntent()) {
                doCancelSelectFile(null);
            } else {
                // An existing selection opens file view mode (3); otherwise the default mode 0 is
                // used.
                if (AppController.hasSelection()) {
                    setViewMode(VIEW_MODE_FILE);
                } else {
                    setViewMode(0);
                }
                System.gc();
                AppController.attachActivity(this);
                // The start event is sent only on the first run reported by AppController and is
                // tagged by whether a username is stored.
                if (AppController.consumeFirstRun()) {
                    if (AppUtils.getStringPref("evvonix_username", "").equals("")) {
                        AppUtils.trackEvent("app", "start", "unregistered", null);
                    } else {
                        AppUtils.trackEvent("app", "start", "registered", null);
                    }
                }
            }

            setToolbarTouchListener();
            isResumed = false;
            conversionPending = false;
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ScanWritrMain.handleBackNavigation(ScanWritrMain.this);
                }
            };
            // Tied to this activity's lifecycle, so the callback is removed when the activity is
            // destroyed.
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Throwable e) {
            Log.e("ScanWritrMain", "onCreate: ", e);
            AppUtils.logError(e);
        }
    }

    public void onCreateNewClick(View view) {
        onNewDocumentClick(view);
    }
}
