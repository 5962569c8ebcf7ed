package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.evvonix.scanwritr.dragndrop.AbxDragView;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.dragndrop.DragDropHelper;
import com.evvonix.scanwritr.ocr.OcrIndexService;
import access.AccessCheck;
import access.AccessManager;
import app.cloud.CloudStaticLogic;
import app.cloud.CloudTransferQueue;
import app.cloud.DropboxSync;
import app.scan.core.BackgroundTask;
import app.scan.core.DebugLog;
import app.scan.core.ProgressDialogFragment;
import app.document.SwrdIndex;
import document.TwfConverter;
import app.document2.Document;
import app.document2.DocumentException;
import permissions.PermissionHelper;
import app.res.StringResources;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ScanWritrMain extends AppCompatActivity implements PermissionHelper.Callbacks, AccessManager.Listener {

    public static File clipboardSourceFile;
    public static ArrayList pendingFiles2 = new ArrayList<>();
    public static boolean clipboardCut=false;
    public static boolean clipboardFromDocument=false;
    public File currentFile;
    public boolean isResumed;
    public boolean conversionPending;
    public Context context;
    public AbxViewFlipper viewFlipper;
    public LinearLayout contentLayout;
    public LinearLayout bottomBar;
    public Button actionButton;
    public AbxDraggableGridView gridView;
    public androidx.activity.result.b_2 resultLauncher;
    public ProgressBar progressBar;
    public int scrollPosition;
    public AbxDragView dragView;
    public androidx.appcompat.app.b_2 drawerToggle;
    public String currentPath = "";
    public String currentImagePath = null;
    public DebugLog debugLog = new DebugLog();
    public boolean editing = false;
    public int sortMode = 0;
    public int viewMode = 0;
    public boolean initialized = false;
    public boolean menuCreated = false;
    public boolean paused = false;
    public int selectedIndex = -1;
    public AlertDialog shareDialog =null;
    public AlertDialog sortDialog =null;
    public Dialog errorDialog =null;
    public PopupMenu popupMenu =null;
    public boolean busyFlag =false;
    public BroadcastReceiver receiver = null;
    public MenuItem searchMenuItem = null;
    public PopupWindow popupWindow = null;
    public boolean accountRequested=false;
    public boolean batchMode =false;
    public File batchDir =null;
    public boolean batchPending =false;
    public boolean dismissOnChange =false;

    public void openFolderPath(String folderPath2) {
        try {
            // Queued cloud tasks are cleared before the access check, so they are dropped even
            // when access is refused and the folder stays the same.
            CloudTransferQueue.clearPendingTasks();
            // Paths under .gdrive or .dropbox need the cloud feature to be granted. When it is
            // refused, nothing else in the switch happens.
            if((folderPath2.startsWith(".gdrive") || folderPath2.startsWith(".dropbox")) && !AccessCheck.isGranted(this, AccessCheck.CLOUD_FEATURE, folderPath2)){
                return;
            }
            // Only the exact root paths reset the account request or Dropbox auth. Their
            // subfolders do not.
            if(folderPath2.equals(".gdrive")){
                accountRequested=false;
            } else if(folderPath2.equals(".dropbox")){
                DropboxSync.getInstance().resetAuth();
            }
            AppUtils.setFolder(folderPath2);
            if(dismissOnChange) {
                dismissSnackbar();
            }
            filterByName(folderPath2);
            updateCloudStatus(true);
            showTitle(folderPath2);
            refreshMenu();
            CloudStaticLogic.cancelPendingTransfers();
            refreshGalleryOnly(true);
            if(CloudStaticLogic.isCloudEnabled()) {
                CloudStaticLogic.syncFolder(folderPath2);
            }
            // Any file selection from the previous folder is cleared after the switch.
            if(AppUtils.pageIndex !=null){
                AppUtils.pageIndex.selectFile(null);
            }
            ActivityHolder.notifyChanged();
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    // Converts documents listed in the old index.twd files into the current format.
    public void convertOldFiles() {
        // Without read permission this returns quietly, and conversionPending is not set.
        if(!PermissionHelper.hasPermissions(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE")){
            return;
        }
        // The dialog fragment is only shown while the activity is resumed. Otherwise
        // conversionPending records that the conversion still has to run.
        if(!isResumed) {
            conversionPending = true;
            return;
        }
        ProgressDialogFragment mProgressDialog=ProgressDialogFragment.createInstance();
        mProgressDialog.setTitle(getResources().getString(StringResources.files_upgrading_title));
        mProgressDialog.setMessage(getResources().getString(StringResources.files_upgrading_msg));
        Log.d("ScanWritrMain","convertOldTwfFiles: starting conversion");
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
                docCount = ScanWritrMain.this.countTwfFiles(docFolder);
                try {
                    // The old list is read from index.twd and the new one is written to
                    // .index.twd. Each entry is a file name followed by a 0 byte, and an extra 0
                    // byte after the last entry ends the list.
                    String sIndexFileName = docFolder.getAbsolutePath() + File.separator + "index.twd";
                    Document oldIndex = new Document(sIndexFileName);
                    Document newIndex = new Document(docFolder.getAbsolutePath() + File.separator + ".index.twd");
                    oldIndex.loadFromFile();
                    dos = new DataOutputStream(newIndex.openOutputStream());
                    Iterator iter=oldIndex.getPages().iterator();
                    // key starts at docCount and drops by one before each converted page is
                    // reported, so onProgress shows docCount minus key. With docCount 5, the first
                    // page sends key 4 and the message reads "Converting file 1 of 5."
                    key = docCount;
                    while(iter.hasNext()) {
                        String sPageFileName = (String) iter.next();
                        File fPageFilePath = new File(docFolder, sPageFileName);
                        // Entries whose file no longer exists are left out of the new index and do
                        // not advance the progress count.
                        if (!fPageFilePath.exists()) {
                            continue;
                        }
                        if (fPageFilePath.isDirectory()) {
                            // Only directories ending in .twfolder (checked case-insensitively)
                            // are converted. Other directories are dropped from the new index.
                            if (fPageFilePath.getName().toLowerCase(Locale.US).endsWith(".twfolder")) {
                                try {
                                    String sFolderIndexFileName = fPageFilePath.getAbsolutePath() + File.separator + "index.twd";
                                    String sFolderName = fPageFilePath.getName();
                                    oldFolder = new Document(sFolderIndexFileName);
                                    oldFolder.loadFromFile();
                                    String sConvertedFolder = AppUtils.createFolder(AppUtils.sanitizeFileName(oldFolder.getTitle()), false);
                                    File fConvertedFolder = new File(sConvertedFolder);
                                    nFolderIndex = new Document(fPageFilePath.getAbsolutePath() + File.separator + ".index.twd");
                                    folderDos = new DataOutputStream(nFolderIndex.openOutputStream());
                                    Iterator iter2 = oldFolder.getPages().iterator();
                                    while (iter2.hasNext()) {
                                        File f = new File(fPageFilePath, (String) iter2.next());
                                        if (f.exists()) {
                                            key = key - 1;
                                            publishProgress(new Integer[]{Integer.valueOf(key), Integer.valueOf(docCount)});
                                            folderDos.writeBytes(TwfConverter.convert(ScanWritrMain.this, sFolderName, fPageFilePath.getAbsolutePath(), f, null, true, true, false, false).getName());
                                            folderDos.write(0);
                                            folderDos.flush();
                                        }
                                    }
                                    new File(sFolderIndexFileName).delete();
                                    AppUtils.renameDocument(fPageFilePath, fConvertedFolder);
                                    folderDos.write(0);
                                    folderDos.close();
                                    // The top-level index lists the converted folder's new name,
                                    // not the old .twfolder name.
                                    dos.writeBytes(fConvertedFolder.getName());
                                    dos.write(0);
                                    dos.flush();
                                } catch (Exception e) {
                                    Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                                }
                            }
                        } else {
                            try {
                                // Only .twf pages are converted. Any other file listed in the old
                                // index is not carried into the new one.
                                if(fPageFilePath.getName().toLowerCase(Locale.US).endsWith(".twf")) {
                                    key=key-1;
                                    publishProgress(new Integer[]{Integer.valueOf(key), Integer.valueOf(docCount)});
                                    dos.writeBytes(TwfConverter.convert(ScanWritrMain.this,"","", fPageFilePath,null, true,true,false,false).getName());
                                    dos.write(0);
                                    dos.flush();
                                }
                            } catch (Exception e) {
                                Log.e("ScanWritrMain", "convertOldFiles:doInBackground: ", e);
                            }
                        }
                    }
                    // The old index is deleted even when some entries failed to convert, and
                    // before the closing 0 byte is written.
                    new File(sIndexFileName).delete();
                    dos.write(0);
                    dos.close();
                } catch(DocumentException ex){
                    ex.printStackTrace();
                } catch(IOException ex){
                    AppUtils.logError(ex);
                }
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
                ScanWritrMain.this.refreshGalleryOnly(false);
            }

            @Override
            public void onProgress(Integer... values) {
                int iKey;

                // This is the 1-based number of the page being converted, because key is
                // decremented before publishProgress. The total is the count from countTwfFiles,
                // not the number of index entries.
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
        task.execute2(new String[]{AppUtils.getDocumentsFolder(false)});
    }

    public final void setupDragListener() {
        try {
            dragView.setEventDeletage(gridView);
            dragView.setOnDragListener(new AbxDragView.DragListener() {
                @Override
                public void onDragStart(float x, float y, AbxDragView.DragSizeResult result) {
                    // Busy is set only when beginDrag accepts the drag, but onDragEnd always
                    // clears it.
                    if(DragDropHelper.beginDrag(getFileGrid(ScanWritrMain.this), x, y, result)){setBusy(ScanWritrMain.this, true);}
                }
                @Override
                public void onDragEnd(float x, float y) {DragDropHelper.endDrag(getFileGrid(ScanWritrMain.this));setBusy(ScanWritrMain.this,false);}
                @Override
                public void onDragMove(float x, float y) {DragDropHelper.doDrag(getFileGrid(ScanWritrMain.this), x, y);}
            });
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void closeActivity() {
        // In batch mode this reopens currentFile if it is still in the index, otherwise the first
        // file, and asks about deleting the document only when the index is empty.
        if(batchMode) {
            SwrdIndex index = AppUtils.getCurrentIndex();
            if(currentFile !=null&&currentFile.exists()&&index.contains(currentFile)){
                openDocument(currentFile.getAbsolutePath());
            } else {
                ArrayList files = index.getFiles();
                if(files.size()>0){
                    openDocument(((File)files.get(0)).getAbsolutePath());
                } else {
                    // The dialog cannot be dismissed by tapping outside it. Cancel closes it
                    // without refreshing, No refreshes only, and Yes deletes the last saved file
                    // first.
                    new AlertDialog.Builder(this).setTitle(StringResources.delete_document).setMessage(StringResources.delete_document_message).setCancelable(false).setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshCloudState(ScanWritrMain.this);
                        }
                    }).setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

    public final void fitButtonText(Button button){
        boolean nextLineWordTooBig = false;
        // Text is shrunk only when the grid is narrower than 500dp. For example, a 15-letter word
        // on a 400dp grid gives 10dip text, otherwise the text is 12dip.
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

    public void copyOrMoveFiles(final File destFolder, final File[] selection, final boolean deleteOriginals, final boolean isDst){
        try {
            showProgress(true);
            gridView.setEnabled(false);
            new BackgroundTask<Void,Void,Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    // In multi-doc export mode files are always copied, even when deleteOriginals
                    // is set. The originals are then tracked through the recent-name lists below.
                    if (deleteOriginals&&!isMultiDocExportMode(ScanWritrMain.this)) {
                        AppUtils.moveFiles(destFolder, selection, isDst);
                    } else {
                        AppUtils.copyFiles(destFolder, selection, isDst);
                    }
                    if (isMultiDocExportMode(ScanWritrMain.this)) {
                        SwrdIndex index = AppUtils.getCurrentIndex();
                        ArrayList<File> files=new ArrayList<File>();
                        // The index receives the targets listed in AppUtils.pendingMoves after the
                        // copy or move.
                        for(AppUtils.FilePair fp:(List<AppUtils.FilePair>) AppUtils.pendingMoves){
                            files.add(fp.getTarget());
                        }
                        index.addFiles(files);
                        getRecentFolderNames().clear();
                        // When moving, every recent file except the last saved one is carried over
                        // into the recent-folder list.
                        if(deleteOriginals){
                            for(File file:(ArrayList<File>) getRecentFileNames()) {
                                if(!file.equals(getLastSavedFile(ScanWritrMain.this))){
                                    getRecentFolderNames().add(file);
                                }
                            }
                        }
                        getRecentFileNames().clear();
                        index.save();
                        setRestoring(ScanWritrMain.this, true);
                        AppUtils.deleteTempFilesExcept(destFolder);
                    }
                    // Targets are re-indexed for OCR, directories as a whole and files one at a
                    // time. For moves, the origin entries are also removed from the OCR index.
                    for (AppUtils.FilePair fp : (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
                        File origin= fp.getOrigin();
                        File target = fp.getTarget();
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
                    clearPendingFiles();
                    return null;
                }
                @Override
                public void onResult(Void result) {
                    try {
                        AppUtils.pageIndex.reload(getApplicationContext(), getFileGrid(ScanWritrMain.this),getSearchQuery(ScanWritrMain.this));
                        AppUtils.pageIndex.notifyDataSetChanged();
                        showProgress(false);
                        getFileGrid(ScanWritrMain.this).setEnabled(true);
                        refreshActionState();
                        if(deleteOriginals){showMessage(getString(StringResources.files_moved));CloudStaticLogic.processMoveBuffer(context,false);} else{
                            showMessage(getString(StringResources.files_copied));CloudStaticLogic.processMoveBuffer(context,true);}
                    } catch(Throwable ex){
                        AppUtils.logError(ex);
                    }
                }
            }.execute2(new Void[0]);
        } catch(Exception ex) {
            AppUtils.reportError(getApplication(), getApplicationContext(), ex);
            showMessage(getString(StringResources.error_copy_move));
        }
    }

    public void openIntentDocument(Intent intent) {
        try {
            currentImagePath = AppUtils.getIntentFilePath(this, intent);
            // An empty path means the intent could not be resolved. A null path throws here and
            // ends up in the file-open error toast.
            if (!currentImagePath.equals("")) {
                openFile2(currentImagePath);
                return;
            }
            Toast.makeText(getApplicationContext(), StringResources.error_unable_to_open_document, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            debugLog.log("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(StringResources.error_file_open), Toast.LENGTH_SHORT).show();
        }
    }

    public void openFile(String path) {
        openDocumentAsync(path, false,false);
    }

    public final void showHint(View pButton){
        try {
            String sLang = getResources().getString(StringResources.sw_lang);
            // Hints are skipped for the ko, jp and zh language codes.
            if(sLang.equals("ko")||sLang.equals("jp")||sLang.equals("zh")){
                return;
            }
            disableChildButtons(pButton);
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    public final void switchToParentFolder(Boolean refresh){
        try {
            Log.d("ScanWritrMain", "switchToParentFolder: ");
            // This does nothing when already at the documents root (empty current folder) or when
            // the documents dir is "/".
            if(!AppUtils.getCurrentFolder().isEmpty()&&!AppUtils.getDocumentsDir().equals("/")) {
                String sDocDir = AppUtils.getDocumentsDir();
                String sOldFolder = AppUtils.getCurrentFolder();
                String sParentFolder = new File(sOldFolder).getParent();
                // A trailing separator is removed so that refreshItem gets the dir without it.
                if (sDocDir.endsWith(File.separator)) {
                    sDocDir = sDocDir.substring(0, sDocDir.length() - 1);
                }

                AppUtils.pageIndex.refreshItem(sDocDir);
                // getParent is null for a single-segment folder, which maps to "" (the documents
                // root). A leading separator is removed to keep the folder relative.
                if (sParentFolder == null) {
                    sParentFolder = "";
                } else if (sParentFolder.startsWith(File.separator)) {
                    sParentFolder = sParentFolder.substring(1);
                }
                // batchDir and batchPending are read before the folder changes, so openPdf gets
                // the values from the start of the switch.
                File bDir=batchDir;
                boolean bPending=batchPending;
                AppUtils.setFolder(sParentFolder);
                if(dismissOnChange) {
                    dismissSnackbar();
                }
                filterByName(sParentFolder);
                updateCloudStatus(true);
                if(bDir!=null){
                    openPdf(bDir,bPending);
                } else {
                    Log.d("ScanWritrMain", "switchToParentFolder: have selection "+pendingFiles2.size());
                }
                checkBatchSource();
                showTitle(sParentFolder);

                refreshMenu();

                CloudStaticLogic.cancelPendingTransfers();
                refreshGalleryOnly(refresh);
                if(CloudStaticLogic.isCloudEnabled()) {
                    CloudStaticLogic.syncNow();
                }
                ActivityHolder.notifyChanged();
            }
        } catch(Throwable ex){
            AppUtils.logError(ex);
        }
    }

    public final void copySelectedPages(boolean cut){
        final List<File> selection = AppUtils.pageIndex.getSelectedFiles();
        clearPendingFiles();
        List<File> files=new ArrayList<File>();
        for(File file:selection){
            if(CloudStaticLogic.isDownloadable(file)){
                files.add(file);
            }
        }
        // If any selected file still has to be downloaded, nothing goes to the clipboard and the
        // user is offered the download. clearPendingFiles has already run by this point.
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
            clipboardSourceFile=batchDir;
        } else {
            clipboardFromDocument = false;
        }
        for (File file:selection) {
            pendingFiles2.add(file);
        }
        // An empty selection shows a message and stops before the paste snackbar.
        if (pendingFiles2.size()==0) {
            showSnackbar(getString(StringResources.no_selection));
            return;
        }
        String sMessage;
        if(batchMode){
            sMessage = getString(StringResources.pages_to_clipboard);
            // A cut in batch mode removes the pages from the document index right away. Outside
            // batch mode a cut only sets clipboardCut.
            if(cut){
                SwrdIndex index = AppUtils.getCurrentIndex();
                if(index!=null){
                    index.removeFiles(selection);
                    index.save();
                    markRefreshPending(true);
                    refreshGalleryOnly(false);
                }
            }
        } else {
            if (pendingFiles2.size() == 1) {
                String sFilename = AppUtils.getBaseName((File)pendingFiles2.get(0));
                // #file# and #count# are placeholders inside the localized strings.
                sMessage = getString(StringResources.file_to_clipboard).replace("#file#", sFilename);
            } else {
                sMessage = getString(StringResources.files_to_clipboard).replace("#count#", "" + pendingFiles2.size());
            }
        }
        showSnackbarWithActionDefault(sMessage, getString(StringResources.paste), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishSession(ScanWritrMain.this);
            }
        });
        clearCache();
    }
}
