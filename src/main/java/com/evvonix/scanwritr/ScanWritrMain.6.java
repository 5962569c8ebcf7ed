package com.evvonix.scanwritr;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import callbacks.Callbacks;
import app.cloud.CloudProvider;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentEnhanceState;
import crop.CropBounds;
import app.document.SwrdIndex;
import index.IndexUpdater;
import app.res.IdRes;
import app.res.StringResources;
import templates.ChoiceDialogs;
import templates.CurrentTemplate;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ScanWritrMain extends AppCompatActivity implements Callbacks.ResultListener,
        ChoiceDialogs.ChoiceListener {

    /**
     * Static, so it is shared by every instance and outlives activity recreation.
     * collectSelectedFiles replaces it after one use.
     */
    public static List savedSelection = new ArrayList();
    public Snackbar snackbar;
    public boolean upgradeVisible;
    public Context context;
    public AbxViewFlipper viewFlipper;
    public LinearLayout contentLayout;
    public LinearLayout bottomBar;
    public androidx.activity.result.b_2 resultLauncher;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public androidx.activity.result.b_2 secondResultLauncher;
    public Bitmap bitmap;
    public AbxDragView dragView;
    public androidx.appcompat.app.b_2 drawerToggle;
    public DrawerLayout drawerLayout;
    public androidx.appcompat.app.a_2 actionBar;
    public SearchView searchView;
    public MenuItem saveMenuItem;

    public String currentPath = "";

    public String imagePath = null;

    public DebugLog progressTracker = new DebugLog();

    public boolean dirty = false;

    public String searchQuery = "";

    /**
     * Holds the grid width in pixels from the last column pass; 0 until the first one.
     */
    public Integer connectionStatus = 0;
    public int columnCount2 = 0;
    public int pageCount2 = 0;
    public boolean adsEnabled = false;
    public boolean loading = false;
    public int selectedPosition = -1;
    public androidx.appcompat.app.c_2 sortDialog = null;
    public androidx.appcompat.app.c_2 activeDialog2 = null;
    public Dialog errorDialog = null;
    public Dialog dialogEight = null;
    public Dialog confirmDialog = null;


    public ProgressDialog progressDialog = null;
    public androidx.appcompat.app.c_2 alertDialog2 = null;
    public Handler handler = new Handler();
    public boolean configChanged = false;
    public AdView adView = null;

    public MenuItem deleteMenuItem = null;

    public MenuItem deleteLocalMenuItem = null;
    public Toolbar toolbar = null;

    public boolean batchMode = false;
    public boolean batchPending = false;
    public NavigationView navigationView = null;


    public final void deleteFiles(List<File> selectedFiles, boolean removeFromCloud) {
        String deletedNames = new String();
        final Iterator itr = selectedFiles.iterator();
        while (itr.hasNext()) {
            File file = (File) itr.next();
            // Files for which isDownloadable holds are only removed from the cloud when asked.
            // They are not deleted locally, named in tracking or reindexed.
            if (CloudStaticLogic.isDownloadable(file)) {
                if (removeFromCloud)
                    CloudStaticLogic.purgeCloudFile(file);
            } else {
                // Names are joined with a trailing space, e.g. "a.pdf b.pdf ". The tracking call
                // below runs even when this stays empty.
                deletedNames = deletedNames + file.getName() + " ";
                if (removeFromCloud) {
                    CloudStaticLogic.purgeCloudFile(file);
                } else {
                    CloudStaticLogic.purgeFile(file);
                }
                // Read before deletion, since File.isDirectory returns false once the path no
                // longer exists.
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
        // In batch mode every selected file, downloadable or not, is dropped from the current
        // index and saved. batchPending marks that a batch change is waiting.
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

    public final void hideUpgradeItem() {
        // Hidden only in the pro version, and only once the menu item exists.
        if (AppUtils.isProVersion() && this.saveMenuItem != null) {
            this.saveMenuItem.setVisible(false);
        }
    }

    public final void collectSelectedFiles(List pages) {
        FileGridAdapter adapter =
                (FileGridAdapter) this.gridView.getAdapter();

        List<File> selectedFiles = new ArrayList();
        // If getExpandedSelectedFiles throws, selectedFiles stays empty and savedSelection is left
        // untouched.
        try {
            selectedFiles = adapter.getExpandedSelectedFiles();
            if (selectedFiles.size() == 0) {
                // fall back to the saved selection, consuming it
                if (savedSelection != null && savedSelection.size() > 0) {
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
            // Downloadable files contribute no pages. Pages are appended to the caller's list,
            // which is not cleared first.
            if (!CloudStaticLogic.isDownloadable(file))
                pages.addAll(AppUtils.listPages(file));
        }
    }

    public final void setTitleAndSyncDrawer(String title) {
        this.actionBar.D(title);
        if (this.drawerToggle != null) {
            this.drawerToggle.e(false);
            this.drawerToggle.h();
        }
    }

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

    public void cancelPendingActivity() {
        try {
            // selectedPosition serves as the request code of a started activity; -1 means there is
            // none.
            if (this.selectedPosition > -1) {
                finishActivity(this.selectedPosition);
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    public final void setSearchIconified(boolean iconified) {
        // No-op while the search view does not exist yet.
        if (this.searchView == null)
            return;
        this.searchView.setIconified(iconified);
        if (iconified) {
            checkCloudAccount();
        } else {
            hideUpgradeItem();
        }
    }

    public final void printFiles(List<File> selectedFiles) {
        try {
            printDocuments(selectedFiles);
        } catch (Throwable error) {
            AppUtils.logError(error);
            this.errorDialog = AppUtils.showDialogByRes(
                    this.context, StringResources.export_print_it, StringResources.error_could_not_share, true, null);
        }
    }

    public final void setToolbarTouchListener() {
        try {
            this.toolbar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View param1View, MotionEvent param1MotionEvent) {
                    try {
                        // x holds the toolbar height and y its width. On touch-up (action 1), a
                        // tap between one height from the left and one height from the right
                        // starts search, a tap in the rightmost square opens the overflow menu,
                        // and the leftmost square is ignored. For a 1080 by 168 toolbar, 168 < x <
                        // 912 searches and x >= 912 opens overflow.
                        int x = ScanWritrMain.getToolbar(ScanWritrMain.this).getHeight();
                        int y = ScanWritrMain.getToolbar(ScanWritrMain.this).getWidth();
                        if (param1MotionEvent.getAction() == 1) {
                            if (param1MotionEvent.getX() > x && param1MotionEvent
                                    .getX() < (y - x)) {
                                if (ScanWritrMain.getSearchView(ScanWritrMain.this) != null) {
                                    ScanWritrMain.setBusyState(ScanWritrMain.this, false);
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
                    // Returns false so the toolbar still gets the event for its own handling.
                    return false;
                }
            });
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    public final void openFileWithSync(File page) {
        // The cloud root is always opened directly, as is any page when handleUnknownState is
        // false.
        if (handleUnknownState() && !page.equals(CloudStaticLogic.getCloudRoot())) {
            BackgroundTask<Void, Void> task = new BackgroundTask<Void, Void>() {
                public Void doInBackground(Void... input) {
                    CloudStaticLogic.deleteFromCloud(page);
                    return null;
                }

                public void onResult(Void result) {
                    ScanWritrMain.this.showProgress(false);
                    // A zero cloud size opens the page at once. Otherwise syncable, then
                    // download-with-prompt, then local-only are tried in that order, before the
                    // page is purged and reopened under a new unique cloud name.
                    if (CloudStaticLogic.getCloudSize(page) != 0L) {
                        if (CloudStaticLogic.isSyncableFile(page)) {
                            ScanWritrMain.this.openFile(page.getAbsolutePath());
                        } else if (CloudStaticLogic.canDeleteFromCloud(page)) {
                            CloudStaticLogic.downloadFileWithPrompt(page, true);
                        } else if (CloudStaticLogic.isLocalOnly(page)) {
                            ScanWritrMain.this.openFile(page.getAbsolutePath());
                        } else {
                            CloudStaticLogic.purgeFile(page);
                            File newFile = CloudStaticLogic.makeUniqueCloudFile(page);
                            AppUtils.renameTwf(page, newFile);
                            ScanWritrMain.this.openFile(newFile.getAbsolutePath());
                        }
                    } else {
                        ScanWritrMain.this.openFile(page.getAbsolutePath());
                    }
                }
            };
            // The progress display shown here is cleared in onResult.
            showProgress(true);
            task.execute(new Void[0]);
            return;
        }
        openFile(page.getAbsolutePath());
    }

    public final void updateGridColumns() {
        try {
            int gridWidth = this.gridView.getWidth();
            // recompute only on first layout, after a configuration change or when the width changed
            if ((this.dirty || gridWidth <= 0) && !this.configChanged &&
                    this.connectionStatus.intValue() == gridWidth)
                return;
            this.configChanged = false;
            this.connectionStatus = Integer.valueOf(gridWidth);
            int screenWidthDp = AppUtils.pxToDp(this.context, gridWidth);
            int colCount = 0;
            int colWidthPx = 0;
            // Under 500 dp gives 3 columns, 500 to 899 gives 5, and 900 and up gives 7. Column
            // width is truncated, so 1000 px across 7 columns gives 142 px each with 6 px left
            // over.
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
            // pageCount2 holds the column width in pixels and columnCount2 the column count. Both
            // are passed on to the grid reload below.
            this.pageCount2 = colWidthPx;
            this.columnCount2 = colCount;
            this.gridView.setColumnWidth(colWidthPx);
            this.dirty = true;
            // With no page index yet the grid loads from scratch with an empty query. Otherwise
            // the existing index is reattached with its saved query.
            if (AppUtils.pageIndex == null) {
                reloadGrid("", false, this.pageCount2, this.columnCount2);
            } else {
                this.searchQuery = AppUtils.pageIndex.getSearchQuery();
                AppUtils.pageIndex.attach(getApplicationContext(), this.gridView);
                applyViewConfig(this.searchQuery, false, this.pageCount2, this.columnCount2, true, true,
                        AppUtils.featureFlag);
                // The flag is applied once and then cleared, so later passes don't repeat it.
                AppUtils.featureFlag = false;
                if (AppUtils.pageCounter > 0) {
                    scrollToPosition(AppUtils.pageCounter);
                }
            }
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    public final void printDocuments(final List<File> selectedFiles) {
        // Null or empty input returns before the progress display or grid lock, so nothing needs
        // undoing.
        if (selectedFiles == null)
            return;
        if (selectedFiles.size() < 1)
            return;
        showProgress(true);
        // Stays disabled until the adapter's onFinish re-enables it.
        this.gridView.setEnabled(false);
        PrintManager printManager = (PrintManager) (getSystemService("print"));
        String jobName = getString(StringResources.app_name) + " Document";
        printManager.print(jobName, new PrintDocumentAdapter() {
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

            // Ranges are inclusive at both ends: a range of 2 to 4 covers pages 2, 3 and 4. An
            // empty array matches nothing.
            private boolean isInRange(PageRange[] ranges, int i) {
                for (PageRange range : ranges) {
                    if (range.getStart() <= i && range.getEnd() >= i)
                        return true;
                }
                return false;
            }
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
                try {
                    // Integer division by 1000 runs before the multiply, so sizes and margins
                    // count whole inches only. A height of 11690 mils gives 11 * 72 = 792 points,
                    // and any margin under 1000 mils gives 0.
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
                    // Despite the name, this keeps the latest attributes so onWrite can rebuild
                    // the exporter after an earlier write closed it.
                    this.oldAttributes = newAttributes;
                    this.out = new PdfExporter(
                            App.getAppContext(), newAttributes);

                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    // One printed page per selected file. The page count must match the indexes
                    // walked in onWrite.
                    PrintDocumentInfo printDocumentInfo = new PrintDocumentInfo.Builder("scanwritrdoc.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(selectedFiles.size())
                            .build();
                    // The first layout compares against all zeros, so it reports a change unless
                    // every new value is 0. The framework uses this flag to decide whether to ask
                    // for a fresh write.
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

            public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                PrintDocumentAdapter.WriteResultCallback callback) {
                try {
                    // A new stream is opened only when none exists or the earlier one's channel
                    // has closed.
                    if (this.PdfDocSave == null || !this.PdfDocSave.getChannel().isOpen())
                        this.PdfDocSave = new FileOutputStream(destination.getFileDescriptor());
                    if (this.out == null)
                        this.out = new PdfExporter(App.getAppContext(), this.oldAttributes);
                    // Page indexes are zero-based file positions. Only those inside a requested
                    // range are written, and cancellation is checked before each of them.
                    for (int i = 0; i < selectedFiles.size(); i++) {
                        if (isInRange(ranges, i)) {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                // The exporter is closed and dropped on every exit path, so the
                                // next write starts from a fresh one.
                                this.out.close();
                                this.out = null;
                                return;
                            }
                            String name = ScanWritrMain.resolveDocName(ScanWritrMain.this, selectedFiles.get(i), AppUtils.documentBase);
                            this.out.writePage(name, this.PdfDocSave);
                        }
                    }
                    this.out.close();
                    this.out = null;
                    callback.onWriteFinished(ranges);
                } catch (Throwable error) {
                    try {
                        callback.onWriteFailed(getString(StringResources.error_save_file));
                        AppUtils.logError(error);
                    } finally {
                        if (this.out != null) {
                            this.out.close();
                            this.out = null;
                        }
                    }
                }
            }
            // Undoes the progress display and grid lock set up before the print job started.
            public void onFinish() {
                try {
                    dismissProgress();
                    showProgress(false);
                    getFileGrid(ScanWritrMain.this).setEnabled(true);
                } catch (Throwable error) {
                    AppUtils.logError(error);
                }
            }
        }, null);
    }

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

    public void refreshActionState() {
        updateEmptyText();
        if (AppUtils.pageIndex == null)
            return;
        int selectedCount = AppUtils.pageIndex.getSelectedFiles().size();
        boolean cloudEnabled = CloudStaticLogic.isCloudEnabled();
        // The action needs at least one selection. With cloud enabled, at least one selected file
        // must also be local.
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

    public final boolean handleIncomingIntent() {
        try {
            Intent intent = getIntent();
            // Reset before every intent so a value from an earlier intent never carries over.
            AppController.resetSelectedIndex();
            if (intent != null) {
                // An intent with no action throws here and ends in the catch below, which shows
                // the error toast.
                if (intent.getAction().equals("android.intent.action.GET_CONTENT") || intent
                        .getAction().equals("android.intent.action.PICK"))
                    return checkIntentSource(intent);
                Set<String> cats = intent.getCategories();
                // No categories, or none marked BROWSABLE, is treated as a send. Only BROWSABLE
                // intents take the view path.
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

    public final void showSearch() {
        openAccountSettings(true, false);
    }

    public final void refreshSelection() {
        // Sources of pending moves are uploaded only when cloud is enabled. A single file uses the
        // single-file upload.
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
        // Cleared so a second call does nothing.
        this.snackbar = null;
    }

    public final boolean hasCloudLogin() {
        CloudProvider provider = CloudStaticLogic.getProvider();
        // No provider, or a provider of another type, counts as logged in.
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

    public final boolean checkIntentSource(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String packageName = extras.getString("com.evvonix.scanwritr.package.name");
                // A request coming from this same app is refused with a toast. Returning true
                // tells the caller it was handled.
                if (packageName != null &&
                        packageName.equals(
                                App.getAppContext().getPackageName())) {
                    Toast.makeText(this,
                            getString(StringResources.files_already_in_scanwritr),
                            0).show();
                    return true;
                }
            }
            // Matching is case-insensitive and ignores surrounding spaces, so "IMAGE/PNG " selects
            // index 1. A missing type throws and falls to the catch, returning false.
            if (intent.getType().toLowerCase(Locale.ENGLISH).trim().startsWith("image/")) {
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


    public final void registerCallbacks() {
        try {
            AppUtils.settings.setPurchaseListener(new PurchaseManager.PurchaseCallback() {
                @Override
                public void onResult(boolean enabled) {
                    // Only the settings refresh is moved to the UI thread. The template refresh
                    // runs on whichever thread reports the purchase.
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
                        // On a billing error, selection mode and ads are switched off before the
                        // settings view is refreshed.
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
            // Listeners are registered before billing starts, so its first results reach them.
            AppUtils.settings.initBilling(this);
        } catch (Throwable error) {
            AppUtils.logError(error);
        }
    }

    public final void shareFiles() {
        List selectedFiles = AppUtils.pageIndex.getSelectedFiles();
        // One file goes through uploadFileFromMain and several through uploadFiles. An empty
        // selection does nothing.
        if (selectedFiles.size() == 1) {
            CloudStaticLogic.uploadFileFromMain((File) selectedFiles.get(0));
        } else if (selectedFiles.size() > 0) {
            CloudStaticLogic.uploadFiles(this.context, selectedFiles);
        }
    }

    public void showMessage(int textId) {
        showSnackbar(getString(textId));
    }

    public final boolean hasDropboxToken() {
        SharedPreferences pref = getSharedPreferences("dropbox", 0);
        // Only the presence of the stored token is checked. Preference mode 0 keeps the file
        // private to the app.
        String token = pref.getString("accessToken", null);
        return token != null;
    }

    public final void reprocessFile(File page) {
        try {
            File imageFile = AppUtils.getOriginalJpgFile(page, false);
            // Falls back to the large thumbnail. If neither image exists the call returns
            // silently.
            if (!imageFile.exists())
                imageFile = AppUtils.getLargeThumb(page, false, true);
            if (!imageFile.exists()) {
                return;
            }
            // The output target is set to this page before the crop screen opens.
            DocumentEnhanceState.setOutputName(page.getAbsolutePath());
            String imagePath = imageFile.getAbsolutePath();
            int orientation = AppUtils.getExifRotation(imagePath);
            int[] bounds = new int[9];
            CropBounds.readBounds(page, bounds);
            // When crop bounds are stored, element 8 of the nine values replaces the EXIF
            // rotation.
            if (CropBounds.hasBounds(bounds))
                orientation = bounds[8];
            openCropActivity(imagePath, orientation, 0, 0, true, false, page.getAbsolutePath());
        } catch (Throwable error) {
            AppUtils.logError(error);
            this.errorDialog = AppUtils.showDialogByRes(this,
                    StringResources.crop_and_enhance, StringResources.error_could_not_reprocess, true, null);
        }
    }
}
