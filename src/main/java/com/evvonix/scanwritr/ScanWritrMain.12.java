package com.evvonix.scanwritr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import callback.ResultHelper;
import choice.ChoiceHelper;
import cloud.CloudSession;
import app.cloud.CloudStaticLogic;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdView;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.DocumentEnhanceState;
import detect.PointDetector;
import app.document.SwrdArchive;
import app.document.SwrdIndex;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.res.LayoutRes;
import app.res.StringResources;

public class ScanWritrMain extends AppCompatActivity
    implements ResultHelper.ResultListener, ChoiceHelper.ChoiceListener {

    public static ArrayList sharedItems = new ArrayList<>();

    public Context context;
    public AbxDraggableGridView gridView;

    public String currentPath = "";

    public String mImgPath = null;
    public DebugLog progressTracker = new DebugLog();

    public String searchQuery = "";
    public Bitmap backgroundBitmap;
    public int columnCount = 0;
    public int pageCount = 0;
    public boolean adsEnabled = false;

    /** True while a batch index is active */
    public boolean batchMode = false;

    /** Directory of the active batch archive (set when batchMode is true) */
    public File batchDir = null;

    /** Set when the batch index was changed and saved */
    public boolean batchPending = false;

    public Button button;
    public AbxDragView dragView;
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public int lastIndex = -1;
    public AlertDialog alertDialog = null;
    public AlertDialog confirmDialog = null;
    public AlertDialog choiceDialog = null;
    public AlertDialog infoDialog = null;
    public AlertDialog inputDialog = null;
    public Dialog customDialog = null;
    public PopupMenu popupMenu = null;
    public Dialog overlayDialog = null;
    public ProgressDialog progressDialog = null;
    public AlertDialog messageDialog = null;
    public boolean busy = false;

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
            CloudStaticLogic.uploadFileFromMain(file);
            return;
        }

        // The remote copy is deleted off the UI thread; the upload decision waits for onResult,
        // after the delete has finished.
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
        // Progress is shown before the task starts and hidden in onResult, so it stays up for the
        // whole delete.
        showProgress(true);
        task.execute2();
    }

    public enum ShareAction
    {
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
     * Copies a local file into a new folder and updates the index for it.
     *
     * <p>Remote (cloud) files are skipped.</p>
     *
     * @param file the file to copy
     */
    public final void saveFileCopy(File file)
    {
        // Only local files are copied.
        if (CloudStaticLogic.isRemoteFile(file))
            return;

        String folderPath = AppUtils.createFolder(file.getName(), false);
        File dest = new File(folderPath);
        copyIndexTree(file, dest);
        // The new folder is dropped from the index only after the copy is complete.
        AppUtils.removeFromIndex(dest);
    }

    /** Processes camera capture result. */
    public final void onCameraResult(ActivityResult result)
    {
        try
        {
            Intent data = result.getData();
            // Processing stops when the shared handler says this result is already dealt with.
            // Errors below are only logged, so a failure can leave some steps done.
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

                // A non-empty IMG_PATH is a single capture that goes to cropping; otherwise the
                // pages come from the semicolon-separated IMG_BATCH list.
                if (!mImgPath.equals(""))
                {
                    DocumentEnhanceState.setOutputName(null);
                    openCropActivity(mImgPath, IMG_ROTATE, IMG_W, IMG_H, false, true, "");
                }
                else
                {
                    String str = data.getStringExtra("IMG_BATCH");
                    Log.d("ScanWritrMain", "onActivityResult: " + str);
                    String docPath = null;
                    AppController.setCurrentName(null);
                    String[] imgPaths = null;
                    AppUtils.featureFlag = true;

                    // With an empty batch list no document is made and docPath stays null for
                    // applyDocumentDefaults.
                    if(!str.isEmpty())
                    {
                        imgPaths = str.split(";");
                        List<File> pages=new ArrayList<>();

                        SwrdArchive sa = getBatchSource();

                        // Outside batch mode the pages become one new archive. In batch mode the
                        // paths are not used directly: addMissingFiles picks up whatever is new in
                        // the batch directory.
                        if (sa == null)
                        {
                            for (int i = 0; i < imgPaths.length; i++)
                                pages.add(new File(imgPaths[i]));

                            File f = SwrdArchive.createArchive(pages.get(0), pages);
                            docPath = f.getAbsolutePath();
                            // Keeps the new archive in line with cloud storage before it is
                            // opened.
                            removeFile(f);
                            openTempFile(f);
                        }
                        else
                        {
                            SwrdIndex si = new SwrdIndex(sa);
                            si.addMissingFiles();
                            si.save();
                            // Marks that the batch index was changed and saved.
                            batchPending = true;
                        }
                    }

                    applyDocumentDefaults(searchQuery, docPath, true, pageCount, columnCount);
                    showInterstitial();
                }
            }
            else
            {
                // On cancel the action state is refreshed, and in batch mode the file that was
                // open is shown again.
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
            if(!handleActivityResult(13, result.getResultCode(), data)) return;
            if(result.getResultCode()==RESULT_OK)
            {
                mImgPath = data.getStringExtra("IMG_PATH");
                progressTracker.logDebug("GET_IMAGE_CROP; mImgPath: " + mImgPath);

                Log.d("ERROR_ABX", "setBitmap4: " + mImgPath);
                AppUtils.setCurrentPath(mImgPath);
                String outputName = DocumentEnhanceState.getOutputName();
                // With no output name the default save is used; otherwise the document is saved
                // under that name with a date.
                String docPath = outputName == null
                    ? AppUtils.saveDocument(mImgPath)
                    : AppUtils.saveDocumentWithDate(mImgPath, outputName, true);

                File docFile = new File(docPath);

                String currentName = AppController.getCurrentName();
                // When a current name is set, it is copied over the original JPEG of the new
                // document unless the two files are the same.
                if (currentName != null)
                {
                    String originalPath = AppUtils.getOriginalJpgFile(docFile, true).getAbsolutePath();
                    AppUtils.copyFileIfDifferent(currentName, originalPath);
                }

                int[] points = new int[8];
                // Point values held by AppController are used for this detection and then cleared,
                // so a later crop does not reuse them.
                PointDetector.detectPoints(docFile, points, AppController.copyPointValues(points));
                AppController.resetPointValues();

                SwrdArchive sa = getBatchSource();

                String index=null;
                if (sa == null)
                {
                    // The page is packed first and only then deleted, because the archive now
                    // holds its content.
                    File f = SwrdArchive.packSingleFile(docFile);
                    index = f.getAbsolutePath();
                    docFile.delete();
                    removeFile(f);

                    // In editor mode the archive opens with options; otherwise it opens as a
                    // temporary file.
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

                    // Remembered so that a cancelled capture or crop in batch mode can reopen this
                    // page.
                    currentFile = docFile;
                    openDocumentEditor(docFile.getAbsolutePath(), AppUtils.isEditorMode());
                }

                AppUtils.featureFlag = true;
                // index is null in batch mode, since no single archive was made.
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
            if(!handleActivityResult(3, result.getResultCode(), data)) return;
            // A cancelled edit leaves the screen as it is, unlike the other results.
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
        // A file not in the adapter gives a negative position and nothing changes.
        int position = AppUtils.gridAdapter.indexOf(file);
        if (position >= 0)
        {
            AppUtils.gridAdapter.setSelectedPath(file.getAbsolutePath());
            // Posted to the grid's message queue so the count is set after the selection change
            // has been handled, not during it.
            gridView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ScanWritrMain.setScanCount(ScanWritrMain.this, position);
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
        // Without columns the grid cannot place items, so the path is kept and applied by the next
        // call with a real size.
        if (cols < 1)
        {
            pendingScrollPath = scrollPath;
            return;
        }
        // An explicit scrollPath wins over the kept one. The kept path is cleared either way, so
        // it is used at most once.
        String pending = pendingScrollPath;
        if (pending != null && scrollPath == null)
            scrollPath = pending;
        pendingScrollPath = null;

        if (configureAdapter)
        {
            FileGridAdapter adapter = AppUtils.gridAdapter;
            if (adapter == null)
            {
                AppUtils.gridAdapter = new FileGridAdapter(getApplicationContext(), gridView, folderPath, cols, rows);
            }
            else
            {
                adapter.setGridSize(cols, rows);
                // The adapter is built once and reused; the folder is reloaded only when the
                // folder changes or a reload is forced.
                if (!folderPath.equals(AppUtils.gridAdapter.getFolderPath()) || forceReload)
                    AppUtils.gridAdapter.loadFolder(getApplicationContext(), gridView, folderPath);
            }
            // Both listeners are set on every configure call, so they also replace those of an
            // adapter that was just reused.
            AppUtils.gridAdapter.setOnSelectionChangedListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ScanWritrMain.this.refreshActionState();
                }
            });
            AppUtils.gridAdapter.setOnItemClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        // Taps are ignored while a progress indicator is showing.
                        if (ScanWritrMain.isShowingProgress(ScanWritrMain.this))
                            return;
                        CloudSession.markActivity();
                        String path = view.getTag().toString();
                        File file = new File(path);
                        String name = new File(path).getName();
                        // Lowercasing with Locale.US keeps the extension test independent of the
                        // device language, for example the Turkish dotless i.
                        Locale locale = Locale.US;
                        boolean isDocument = path.toLowerCase(locale).endsWith(".swrd")
                            || path.toLowerCase(locale).endsWith(".twf2");
                        ThumbnailItemView item = (ThumbnailItemView) view;
                        // In picker mode a tap on a .swrd or .twf2 document does nothing here;
                        // only other items go on to the marking and opening rules.
                        if (!AppController.isPickerMode() || !isDocument)
                        {
                            List selected = AppUtils.gridAdapter.getSelectedItems();
                            // While any item is marked, a tap toggles the mark instead of opening,
                            // except when the tapped item is the only marked one; the cloud
                            // entries ".gdrive" and ".dropbox" are never marked.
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
                                CloudStaticLogic.openRemoteFolder(file);
                            }
                            else if (path.toLowerCase(locale).endsWith(".swrd"))
                            {
                                CloudStaticLogic.downloadFile(file, true);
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
            gridView.setAdapter(AppUtils.gridAdapter);
            updateEmptyText();
            if (scrollPath != null)
            {
                FileGridAdapter adapter = AppUtils.gridAdapter;
                if (adapter != null)
                {
                    adapter.setSelectedPath(scrollPath);
                    scrollToPosition(AppUtils.gridAdapter.indexOf(new File(scrollPath)));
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
        // batchMode and batchDir always change together, and getBatchSource relies on batchDir
        // being set exactly when batchMode is true.
        SwrdIndex index = AppUtils.getActiveIndex();
        if (index != null)
        {
            batchMode = true;
            batchDir = index.getArchive().getRootDir();
        }
        else
        {
            batchMode = false;
            batchDir = null;
        }
        return batchMode;
    }

    /**
     * Argument mapping: flip is invalidate, check is configureAdapter, reloadGrid is
     * attachAdapter, forceFlip is forceReload; no path is ever selected.
     */
    public final void applyViewConfig(String path, boolean flip, int cols, int rows, boolean check,
        boolean reloadGrid, boolean forceFlip)
    {
        refreshGridFull(path, null, flip, cols, rows, check, reloadGrid, forceFlip);
    }

    /**
     * Always configures, attaches and forces a reload; explicitFolder only decides whether the
     * grid is invalidated.
     */
    public final void applyViewConfigDefault(String folderPath, boolean explicitFolder, int cols, int rows)
    {
        refreshGridFull(folderPath, null, explicitFolder, cols, rows, true, true, true);
    }

    /** Converts old user files when legacy data is present. */
    public final void convertOldFilesIfNeeded()
    {
        if (AppUtils.getLegacyFile().exists())
            convertOldFiles();
    }

    public void reloadAd()
    {
        try
        {
            InterstitialAd ad = interstitialAd;
            // No ad is loaded while none has been created.
            if(ad!=null)
                ad.loadAd();
        }
        catch (Throwable e)
        {
            AppUtils.logError(e);
        }
    }

    public final void importFile(File src)
    {
        // Remote files that have not been downloaded are not imported.
        if(CloudStaticLogic.isDownloadable(src)) return;

        String newPath = null;
        if(AppUtils.isTwfFile(src))
        {
            String baseName = AppUtils.getBaseName(src);
            boolean singlePage = AppUtils.isSinglePage(src);
            // Single-page TWF files become .swrp and others .twf2, under a unique name so an
            // existing document is never overwritten.
            newPath = AppUtils.getUniqueDocPath(baseName, singlePage ? "swrp" : "twf2", false);
            File dst = new File(newPath);
            AppUtils.copyTwf(src, dst);
            if (batchMode)
            {
                SwrdArchive sa = getBatchSource();
                SwrdIndex si = new SwrdIndex(sa);
                // The file is added without checks and the index is saved right after, so the
                // index on disk includes the import.
                si.addFileUnchecked(dst);
                batchPending = true;
                si.save();
            }
            else
            {
                AppUtils.removeFromIndex(dst);
            }
        }
        else
        {
            String baseName = AppUtils.getBaseName(src);
            String mainPath = AppUtils.getUniqueDocPath(baseName, "swrd", false);
            File dst = new File(mainPath);
            AppUtils.copyTwf(src, dst);
            AppUtils.removeFromIndex(dst);

            // Only non-TWF imports start an OCR index update, for the new .swrd path.
            OcrIndexService.startUpdateFile(context, mainPath);
        }
    }

    /**
     * Exports the large thumbnails of the given files to a temp path and returns that path.
     */
    public final String computeName(List<File> files, boolean substitute, String name)
    {
        // Thumbnail paths keep the order of files, so the PDF pages follow the list order.
        String[] imgPaths = new String[files.size()];
        for (int i = 0; i < files.size(); i++)
            imgPaths[i] = AppUtils.getLargeThumb(files.get(i), false, true).getAbsolutePath();

        String tmpPath = AppUtils.getTempPathNoFolder(name, true);

        PdfExporter.exportPdf(imgPaths, tmpPath, this, substitute, this);

        return tmpPath;
    }

    public boolean hasNetwork()
    {
        return isNetworkConnected(true);
    }

    /** Builds the sort options (without "Custom" when cloud is enabled) and shows the sort dialog. */
    public final void showSortOptions()
    {
        String[] optionKeys;
        String[] optionLabels;
        if(CloudStaticLogic.isCloudEnabled())
        {
            // "Custom" is offered only without cloud storage. Keys and labels must stay parallel,
            // because the chosen index is used to read keys.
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
        // A stored key that is not in the list, such as "Custom" once cloud is on, falls back to
        // the first option.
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
                    // which is an index into labels; keys must be at least as long.
                    AppUtils.putStringAppPref("pref_sort_by", keys[which]);
                    dialog.dismiss();
                    // The gallery is refreshed after the dialog is dismissed, so the new order
                    // appears at once.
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
            // The empty-list view doubles as the status text and is shown or hidden together with
            // the progress indicator.
            emptyView.setVisibility(View.VISIBLE);
            showProgress(true);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
            showProgress(false);
        }
    }

    /** Returns the batch archive of the batch directory, or null when there is none. */
    public SwrdArchive getBatchSource()
    {
        if (batchDir != null)
            return new SwrdArchive(batchDir);
        return null;
    }

    public final void updateAdapterMode()
    {
        try
        {
            FileGridAdapter adapter = AppUtils.gridAdapter;
            // Nothing is done until the grid adapter exists.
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
        try
        {
            PopupWindow window = popupWindow;
            // A second call while the menu is open closes it; busy blocks opening only, never
            // closing.
            if (window != null && window.isShowing())
            {
                popupWindow.dismiss();
                return;
            }
            if (busy)
                return;
            View menuView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(LayoutRes.scanwritrmenu_layout, null);
            // -1 is MATCH_PARENT for both width and height, so the menu covers the screen.
            popupWindow = new PopupWindow(menuView, -1, -1);
            resizeMenuScrollView(menuView);
            // A background drawable is set so that outside touches reach the window and dismiss
            // it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
            popupWindow.setOutsideTouchable(true);
            updateMenuVisibility(menuView);
            showHint(menuView);
            setBackClickListeners(menuView);
            // Popup enter and exit transitions exist only from API 23; older devices show the menu
            // without animation.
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

    public Object lock = new Object();
    public boolean loading=false;
    public LinearLayout bottomBar;

    public AdView adView = null;

    public boolean isNetworkConnected(boolean showError)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected, and so does a network that exists but is not
        // connected.
        if(activeNetworkInfo==null || !activeNetworkInfo.isConnected())
        {
            if(showError)
                showMessage(getString(StringResources.no_network));
            return false;
        }
        return true;
    }

    public InterstitialAd interstitialAd = null;
    public MenuItem shareMenuItem = null;
    public PopupWindow popupWindow = null;

    public TextView emptyView = null;

    public File currentFile;

}
