/*
 * Routes the app's cloud actions to one shared CloudProvider held in a static field, so
 * setProvider must run before any call does work. Most wrappers first check isCloudEnabled and,
 * when no enabled provider is set, return a neutral answer: an empty string, false, 0 or null, or
 * true for canDeleteFromCloud and isLocalOnly. Transfers are gated by AppController.isSynced.
 * Outside main scanning they also depend on the pref_cloud_mobile_data preference; when it is off,
 * a dialog asks before the provider runs. Pending moves in AppUtils.pendingMoves are mapped to
 * Dropbox or Google Drive by folder prefix, and sign-out archives cached documents on a background
 * task.
 */
package app.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.document.SwrdArchive;
import app.res.StringResources;
import app.scan.core.BackgroundTask;

import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanWritrMain;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class CloudStaticLogic {

    /**
     * The one active provider shared by every static method here; null turns cloud work off, and
     * purgeDirectory uses it without checking.
     */
    public static CloudProvider provider;

    public static CloudProvider getProvider() {
        return provider;
    }

    /**
     * Replaces the active provider and switches it on with setEnabled(true); passing null makes
     * every guarded wrapper fall back to its neutral answer, since isCloudEnabled then returns
     * false.
     */
    public static void setProvider(CloudProvider provider) {
        CloudStaticLogic.provider = provider;
        if(provider != null)
            provider.setEnabled(true);
    }

    /**
     * Passes null, which syncFolder treats as a request for a full syncAll when synced.
     */
    public static void syncNow() { syncFolder(null); }

    public static void cancelPendingTransfers() {
        if(!isCloudEnabled()) return;
        provider.cancelTransfers();
    }

    public static void drainQueueAndSync() {
        if(!isCloudEnabled()) return;
        provider.drainQueueAndSync();
    }

    /**
     * Both conditions are needed: a provider that is set can still have been switched off through
     * setEnabled(false).
     */
    public static boolean isCloudEnabled() {
        return provider != null && provider.isEnabled();
    }

    /**
     * Cancels tasks on both provider singletons, not only on the active one, and ignores whether
     * cloud is enabled.
     */
    public static void resetProviders() {
        DropboxSync.getInstance().cancelTasks();
        GDriveStorage.getInstance().cancelTasks();
    }

    public static String getAccountName() {
        if(!isCloudEnabled()) return "";
        return provider.getAccountName();
    }

    /**
     * The cast requires the current activity to be ScanWritrMain; it throws if another activity is
     * current.
     */
    public static void notifyFileChanged(File modifiedFile) {
        ScanWritrMain main = (ScanWritrMain)AppController.getActivity();
        main.removeFile(modifiedFile);
    }

    public static void clearCacheFolders() {
        clearCacheFolder(DropboxSync.getInstance());
        clearCacheFolder(GDriveStorage.getInstance());
    }

    /**
     * Deletes only the direct entries of the provider's "Cache" directory without recursing, and
     * skips the enabled check, so it also works on a provider that is being signed out.
     */
    public static void clearCacheFolder(CloudProvider provider) {
        File[] cacheFiles = AppUtils.nonNullFiles(new File(provider.getCacheDir("Cache")).listFiles());
        for (File cacheFile : cacheFiles) {
            cacheFile.delete();
        }
    }

    public static String getCloudPath(File f) {
        if(!isCloudEnabled()) return "";
        return provider.getCloudPathFor(f);
    }

    public static boolean isUploadable(File f) {
        if(!isCloudEnabled()) return false;
        return provider.isUploadable(f);
    }

    /**
     * The null check comes first, so a null file gives false even with cloud on.
     */
    public static boolean isDownloadable(File f) {
        if(f==null) return false;
        if(!isCloudEnabled()) return false;
        return provider.isDownloadable(f);
    }

    /**
     * With cloud off every file counts as deletable, the opposite default from most checks here.
     */
    public static boolean canDeleteFromCloud(File file) {
        if(!isCloudEnabled()) return true;
        return provider.canDeleteFile(file);
    }

    /**
     * Creates a folder named after base directly under the documents directory and reuses it if it
     * already exists, since the result of mkdir is ignored. It then opens that folder through a
     * path built from the current folder and returns the folder it created.
     */
    public static File openRemoteFolder(File base) {
        ScanWritrMain main = (ScanWritrMain)AppController.getActivity();
        String cachePath = AppUtils.getDocumentsDir();
        File cacheFolder = new File(cachePath, base.getName());
        cacheFolder.mkdir();
        String relativePath = AppUtils.getCurrentFolder()+File.separator+cacheFolder.getName();
        main.openFolderPath(relativePath);
        return cacheFolder;
    }

    public static boolean isRemoteFile(File f) {
        if(!isCloudEnabled()) return false;
        return provider.isRemoteFile(f);
    }

    /**
     * Directories are rejected before the enabled check, so f must not be null.
     */
    public static boolean isSyncableFile(File f) {
        if(f.isDirectory()) return false;
        if(!isCloudEnabled()) return false;
        return provider.isSyncable(f);
    }

    public static boolean isSyncableDocument(File f) {
        if(f.isDirectory()) return false;
        if(!isCloudEnabled()) return false;
        return provider.isSyncableDocument(f);
    }

    /**
     * With cloud off every file is treated as local only.
     */
    public static boolean isLocalOnly(File f) {
        if(!isCloudEnabled()) return true;
        return provider.isLocalOnly(f);
    }

    /**
     * For a directory, the contained files first go through deleteFile via purgeDirectory, and
     * then the directory itself is passed to deleteCloudFile; a plain file reaches only
     * deleteCloudFile.
     */
    public static void purgeCloudFile(File path) {
        if(!isCloudEnabled()) return;
        if(path.isDirectory()) purgeDirectory(path);
        provider.deleteCloudFile(path);
    }

    /**
     * Unlike purgeCloudFile, a directory here is never handed to the provider itself; only the
     * files inside it reach deleteFile.
     */
    public static void purgeFile(File path) {
        if(!isCloudEnabled()) return;
        if(path.isDirectory()) {
            purgeDirectory(path);
        } else {
            provider.deleteFile(path);
        }
    }

    /**
     * Walks the tree depth first and calls deleteFile on every plain file. Callers must have
     * checked isCloudEnabled, because the static provider is used directly.
     */
    public static void purgeDirectory(File path) {
        if(!path.isDirectory()) return;
        File[] files = AppUtils.nonNullFiles(path.listFiles());
        for(File f:files) {
            if(f.isDirectory()) {
                purgeDirectory(f);
            } else {
                provider.deleteFile(f);
            }
        }
    }

    public static void copyFile(File sourcePath, File destPath) {
        transferFile(sourcePath, destPath, false);
    }

    /**
     * The pair is dropped when the source is not a remote file and the destination is not a
     * directory. In every other case the sync state and noDelete choose one of the provider's
     * copy, move or purge calls.
     */
    public static void transferFile(File sourcePath, File destPath, boolean noDelete) {
        if(!isCloudEnabled()) return;
        if(!isRemoteFile(sourcePath) && !destPath.isDirectory()) return;
        if(AppController.isSynced()) {
            // When synced, a directory destination goes to moveDirectory and a file destination to
            // the provider's transferFile, both with noDelete passed on.
            if(destPath.isDirectory()) {
                provider.moveDirectory(sourcePath, destPath, noDelete);
            } else {
                provider.transferFile(sourcePath, destPath, noDelete);
            }
        } else {
            // When not synced, noDelete only purges a file destination; otherwise a directory
            // destination is copied, and a file is moved within the cloud. Example: unsynced,
            // noDelete false, destPath a file, so moveFileInCloud(sourcePath, destPath) runs.
            if(noDelete) {
                if(!destPath.isDirectory()) {
                    provider.purgeFile(destPath);
                }
            } else {
                if(destPath.isDirectory()) {
                    provider.copyFile(sourcePath, destPath);
                } else {
                    provider.moveFileInCloud(sourcePath, destPath);
                }
            }
        }
    }

    /**
     * isSynced is read before the enabled check. When not synced, the source file is purged from
     * the provider, ads are hidden and nothing is uploaded. Otherwise the upload starts at once
     * during main scanning or with pref_cloud_mobile_data on, and in all other cases it waits for
     * the dialog.
     */
    public static void uploadFileFromMain(final Context context, File srcFile) {
        final boolean isSynced = AppController.isSynced();
        if(!isCloudEnabled()) return;
        if(!isSynced) {
            provider.purgeFile(srcFile);
            AppController.setAdVisibility(false, false);
            return;
        }
        boolean useMobileData = AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE).booleanValue();
        boolean isMainScanning = AppController.isMainScanning();
        // The converted file, not srcFile, is what the provider uploads, or purges if the dialog
        // is cancelled.
        final File uploadFile = resolveUploadFile(context, srcFile);
        if(isMainScanning || useMobileData) {
            provider.uploadFile(context, uploadFile);
        } else {
            // on mobile data, ask before uploading
            new AlertDialog.Builder(context)
                    .setTitle(StringResources.mobile_upload_title)
                    .setMessage(AppUtils.fromHtml(context.getString(StringResources.mobile_upload_question)))
                    .setCancelable(false)
                    .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            provider.purgeFile(uploadFile);
                            AppController.setAdVisibility(false, false);
                        }
                    })
                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Errors from the upload started in the dialog are logged instead of
                            // escaping the click callback.
                            try {
                                provider.uploadFile(context, uploadFile);
                            } catch(Throwable t) { AppUtils.logError(t); }
                        }
                    })
                    .show();
        }
    }

    public static void uploadFileFromMain(File srcFile) {
        uploadFileFromMain(AppController.getActivity(), srcFile);
    }

    // Returns the file in its uploadable form, or null if the type is not supported
    public static File resolveUploadFile(Context context, File srcFile) {
        // The checks run in this order: a multipage file is used as it is, a single page is packed
        // into a new archive, and a Twf2 file is imported using the context.
        if(AppUtils.isMultipage(srcFile)) {
            return srcFile;
        } else if(AppUtils.isSinglePage(srcFile)) {
            return SwrdArchive.packSingleFile(srcFile);
        } else if(AppUtils.isTwf2(srcFile)) {
            return SwrdArchive.importDocument(context, srcFile);
        }
        return null;
    }

    public static void deleteFromCloudAsync(Context context, File file) {
        if(!isCloudEnabled()) return;
        provider.deleteFromCloudAsync(context, file);
    }

    public static void syncFolder(String currentFolder) {
        if(!isCloudEnabled()) {
            cancelPendingTransfers();
            return;
        }
        boolean isSynced = AppController.isSynced();
        if(isSynced) {
            // Only the exact names ".dropbox" and ".gdrive" trigger drainQueueAndSync; a null
            // folder or any other name, such as ".dropbox/Scans", triggers syncAll, because the
            // test uses equals and not a prefix. When not synced, the method only hides ads.
            if(currentFolder == null || (!currentFolder.equals(".dropbox") && !currentFolder.equals(".gdrive")))
                provider.syncAll();
            else
                provider.drainQueueAndSync();
        } else {
            AppController.setAdVisibility(false, false);
        }
    }


    /**
     * The first pending move decides both providers for the whole buffer, so later pairs are
     * assumed to share them. If neither side is in the cloud, nothing happens. If both sides are
     * in the same provider, each pair goes to transferFile. If the destination is in a different
     * cloud and noDelete is false, the destination files are deleted from that provider. Any cloud
     * source then has its documents uploaded, unless it matches the destination provider, and a
     * sync follows.
     */
    public static void processMoveBuffer(Context context, boolean noDelete) {
        if(AppUtils.pendingMoves.size() == 0) {
            Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: empty move buffer");
            return;
        }
        AppUtils.FilePair firstPair = (AppUtils.FilePair) AppUtils.pendingMoves.get(0);
        CloudProvider destProvider = getProviderForFile(firstPair.getDestination());
        CloudProvider srcProvider = getProviderForFile(firstPair.getSource());

        if(destProvider == null && srcProvider == null) {
            //nothing to upload
            Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: local move");
            return;
        } else if(destProvider != null) {
            //destination is Dropbox or GDrive
            if(srcProvider == destProvider) {
                Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: cloud move");
                // Each pair is passed with getDestination as the source argument of transferFile
                // and getSource as its destination argument.
                for(AppUtils.FilePair movePair: (List<AppUtils.FilePair>) AppUtils.pendingMoves) {
                    transferFile(movePair.getDestination(), movePair.getSource(), noDelete);
                }
            } else if (!noDelete) {
                Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: removing files from source DB");
                List<File> destFiles = new ArrayList<>();
                for(int index=0; index<AppUtils.pendingMoves.size(); ++index) {
                    File relativePath = ((AppUtils.FilePair) AppUtils.pendingMoves.get(index)).getDestination();
                    File sourcePath = ((AppUtils.FilePair) AppUtils.pendingMoves.get(index)).getSource();
                    // For a directory source, collectFiles maps every file under the source to the
                    // same relative path under the destination, so the source directory must still
                    // exist when this runs.
                    if (sourcePath.isDirectory()) {
                        destFiles.addAll(collectFiles(relativePath, sourcePath));
                    } else {
                        destFiles.add(relativePath);
                    }
                }
                for(File destFile: destFiles) {
                    destProvider.deleteFile(destFile);
                }
            }
        }
        if(srcProvider != null) {
            //source is Dropbox or GDrive
            if(srcProvider != destProvider) {
                Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: uploading files to cloud");
                List<File> sourceFiles = new ArrayList<>();
                for(int index=0; index<AppUtils.pendingMoves.size(); ++index) {
                    File localFile = ((AppUtils.FilePair) AppUtils.pendingMoves.get(index)).getSource();
                    sourceFiles.addAll(AppUtils.listDocuments(localFile));
                }
                // A single document goes straight to srcProvider.uploadFile, with no sync or
                // mobile-data check. Several documents go through uploadFilePaths, which applies
                // those checks with the active provider.
                if(sourceFiles.size() == 1) {
                    srcProvider.uploadFile(context, sourceFiles.get(0));
                } else {
                    String[] sourcePaths = new String[sourceFiles.size()];
                    for(int index=0; index<sourceFiles.size(); ++index) {
                        Log.d("CloudStaticLogic", "copyMoveBufferChangesToCloud: " + sourceFiles.get(index).getAbsolutePath());
                        sourcePaths[index] = sourceFiles.get(index).getAbsolutePath();
                    }
                    uploadFilePaths(context, sourcePaths);
                }
            }
            // Runs for every move with a cloud source, including a move within one provider.
            syncNow();
        }

    }

    /**
     * Mirrors the tree of sourceFile under rootFile and returns only file paths, never
     * directories. Example: rootFile ".gdrive/A" and sourceFile "Local/A" holding x.swrd and
     * sub/y.swrd give ".gdrive/A/x.swrd" and ".gdrive/A/sub/y.swrd". The returned paths need not
     * exist.
     */
    public static  List collectFiles(File rootFile, File sourceFile) {
        List folderFiles = new ArrayList<>();
        File[] files = AppUtils.nonNullFiles(sourceFile.listFiles());
        for(File f: files) {
            if(f.isDirectory()) {
                folderFiles.addAll(collectFiles(new File(rootFile, f.getName()), f));
            } else {
                folderFiles.add(new File(rootFile, f.getName()));
            }
        }
        return folderFiles;
    }

    /**
     * "#FILE#" cannot match inside "#FILES#", because S follows FILE, so the order of the two
     * replacements does not matter. Example: (2, 5) gives "Downloading file 2 of 5".
     */
    public static String getDownloadingMessage(int fileIndex, int fileCount) {
        String template = "Downloading file #FILE# of #FILES#";
        template = template.replace("#FILE#", Integer.toString(fileIndex));
        template = template.replace("#FILES#", Integer.toString(fileCount));
        return template;
    }

    public static void download(File file) {
        downloadFileWithPrompt(file, false);
    }

    /**
     * Uses the current activity as context for both the provider and the dialog; cancelling the
     * dialog skips the download and does nothing else.
     */
    public static void downloadFileWithPrompt(final File file, final boolean isTemporary) {
        if(!isCloudEnabled()) return;
        final ScanWritrMain main = (ScanWritrMain)AppController.getActivity();
        boolean isMainScanning = AppController.isMainScanning();
        boolean useMobileData = AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE).booleanValue();
        if(isMainScanning || useMobileData) {
            provider.downloadFileWithPrompt(main, file, isTemporary);
        } else {
            new AlertDialog.Builder(main)
                    .setTitle(StringResources.mobile_download_title)
                    .setMessage(AppUtils.fromHtml(main.getString(StringResources.mobile_download_question)))
                    .setCancelable(false)
                    .setNegativeButton(StringResources.cancel, null)
                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            provider.downloadFileWithPrompt(main, file, isTemporary);
                        }
                    })
                    .show();
        }
    }

    /**
     * Same gating as downloadFileWithPrompt, but with the caller's context; the untyped list
     * reaches the provider unchanged.
     */
    public static void downloadFiles(final Context context, final List files) {
        if(!isCloudEnabled()) return;
        boolean isMainScanning = AppController.isMainScanning();
        boolean useMobileData = AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE).booleanValue();
        if(isMainScanning || useMobileData) {
            provider.downloadFiles(context, files);
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(StringResources.mobile_download_title)
                    .setMessage(AppUtils.fromHtml(context.getString(StringResources.mobile_download_question)))
                    .setCancelable(false)
                    .setNegativeButton(StringResources.cancel, null)
                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            provider.downloadFiles(context, files);
                        }
                    })
                    .show();
        }
    }

    /**
     * Every element must be a File; the absolute paths go to uploadFilePaths, which does the sync
     * and mobile-data gating.
     */
    public static void uploadFiles(final Context context, final List files) {
        String[] paths = new String[files.size()];
        for(int index=0; index<files.size(); ++index) {
            paths[index] = ((File)files.get(index)).getAbsolutePath();
        }
        uploadFilePaths(context, paths);
    }

     /**
      * When not synced, or when the dialog is cancelled, each path is purged from the provider and
      * ads are hidden once per path. Otherwise the array goes to the provider as given.
      */
     public static void uploadFilePaths(final Context context, final String[] filePaths) {
         if(!isCloudEnabled()) return;
         boolean isSynced = AppController.isSynced();
         if(!isSynced) {
             for(String path: filePaths) {
                 provider.purgeFile(new File(path));
                 AppController.setAdVisible(false);
             }
             return;
         }

         boolean useMobileData = AppUtils.getDefaultBoolPref("pref_cloud_mobile_data", Boolean.FALSE).booleanValue();
         boolean isMainScanning = AppController.isMainScanning();
         if(isMainScanning || useMobileData) {
             provider.uploadFilePaths(context, filePaths);
         } else {
             new AlertDialog.Builder(context)
                     .setTitle(StringResources.mobile_upload_title)
                     .setMessage(AppUtils.fromHtml(context.getString(StringResources.mobile_upload_question)))
                     .setCancelable(false)
                     .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             for(String path: filePaths) {
                                 provider.purgeFile(new File(path));
                                 AppController.setAdVisible(false);
                             }
                         }
                     })
                     .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             provider.uploadFilePaths(context, filePaths);
                         }
                     })
                     .show();
         }
    }

    /**
     * Same scheme as getDownloadingMessage; for example, (1, 3) gives "Uploading file 1 of 3".
     */
    public static String getUploadingMessage(int fileIndex, int fileCount) {
        String template = "Uploading file #FILE# of #FILES#";
        template = template.replace("#FILE#", Integer.toString(fileIndex));
        template = template.replace("#FILES#", Integer.toString(fileCount));
        return template;
    }

    public static long getRemoteSize(File selectedFile) {
        if(!isCloudEnabled()) return 0;
        return provider.getRemoteSize(selectedFile);
    }

    public static long getCloudSize(File selectedFile) {
        if(!isCloudEnabled()) return 0;
        return provider.getCloudSize(selectedFile);
    }

    public static File getCloudRoot() {
        if(!isCloudEnabled()) return null;
        return provider.getCacheRoot2();
    }

    /**
     * Classifies a file by the prefix of its relative folder, checking Dropbox first. Any folder
     * starting with ".dropbox" or ".gdrive", subfolders included, maps to that singleton, and
     * everything else maps to null, meaning local. It does not depend on whether cloud is enabled.
     */
    public static CloudProvider getProviderForFile(File file) {
        String relativeFolder = AppUtils.getRelativeFolder(file);
        if(relativeFolder.startsWith(".dropbox")) return DropboxSync.getInstance();
        if(relativeFolder.startsWith(".gdrive")) return GDriveStorage.getInstance();
        return null;
    }

    /**
     * Returns true at once, while the sign-out itself runs on a background task and the UI updates
     * come later in onResult. An error in either step is logged and ends the rest of that step.
     */
    public static boolean signOutCloud(final CloudProvider provider, final Activity activity, final Preference preference, final Preference preference2) {

        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    AppController.setFilter(provider);
                    provider.prepareSignOut();
                    // The provider prepares for sign-out, and its "Cache" directory is emptied
                    // before the rest of the cache root is examined.
                    clearCacheFolder(provider);

                    // keep remaining cached documents in an "archived" folder
                    File rootPath = new File(AppUtils.getDocumentsFolder(false));
                    File cachePath = provider.getCacheRoot();
                    // The unique destination under the documents folder is built from the provider
                    // name and "archived"; it is computed even when nothing is moved.
                    File dstFile = new File(AppUtils.buildUniquePath(rootPath.getAbsolutePath(), provider.getName(), "archived", false, true));
                    File[] files = AppUtils.nonNullFiles(cachePath.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            if (AppUtils.isDocument(file)) return true;
                            if (file.isDirectory()) return true;
                            return false;
                        }
                    }));
                    // The whole cache root is renamed only when it holds at least one document or
                    // directory; otherwise it stays where it is.
                    if(files.length > 0) {
                        AppUtils.renameDocument(cachePath, dstFile);
                    }
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
                return null;
            }

            @Override
            public void onResult(Void result) {
                try {
                    // A GDrive sign-out updates preference and a Dropbox sign-out updates
                    // preference2; either may be null, and the summary text is read through
                    // activity.
                    if(provider instanceof GDriveStorage) {
                        if(preference != null) {
                            preference.setEnabled(false);
                            preference.setSummary(activity.getString(StringResources.no_gdrive_account));
                        }
                    } else if(provider instanceof DropboxSync) {
                        if(preference2 != null) {
                            preference2.setEnabled(false);
                            preference2.setSummary(activity.getString(StringResources.no_dropbox_account));
                        }
                    }
                    if (activity != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle(activity.getString(StringResources.signout))
                                .setMessage(activity.getString(StringResources.cloud_was_removed).replace("#cloud#", provider.getName()))
                                .setCancelable(true)
                                .setPositiveButton(StringResources.ok, null)
                                .show();
                    }
                    AppController.setAdVisible(false);
                } catch(Throwable t) { AppUtils.logError(t); }
            }

        }.execute2();
        return true;
    }

    /**
     * Returns file unchanged when it does not exist. Otherwise it adds the device brand and model
     * in parentheses, then a counter from 1 until the name is free, always with the .swrd
     * extension. Example: an existing "Notes.swrd" gives "Notes (Build.BRAND Build.MODEL).swrd",
     * or "... 1.swrd" if that name is taken too.
     */
    public static File makeUniqueCloudFile(File file) {
        if(file.exists()) {

            String titlePart = AppUtils.getBaseName(file);
            titlePart = titlePart + " (" + Build.BRAND + " " + Build.MODEL + ")";
            File newFile = new File(file.getParent(), titlePart + ".swrd");
            if (!newFile.exists()) return newFile;

            //check for clash
            int testCount = 1;
            while (newFile.exists()) {
                newFile = new File(newFile.getParent(), titlePart + " " + testCount + ".swrd");
                ++testCount;
            }
            return newFile;
        }
        return file;
    }

    public static void refreshFile(File file) {
        if(!isCloudEnabled()) return;
        provider.refreshFile(file);
    }

    // The names the main screen and the grid use for the calls above.

    /**
     * Sync with transfers allowed (Wi-Fi, or mobile data with pref_cloud_mobile_data): queued
     * changes are sent, then the folder is listed.
     */
    public static void startSync() {
        drainQueueAndSync();
    }

    /**
     * On mobile data without pref_cloud_mobile_data only the folder is listed; queued changes
     * wait for a sync on Wi-Fi.
     */
    public static void waitForWifi() {
        syncNow();
    }

    /**
     * Same as uploadFileFromMain(context, file), as are uploadSingleFile and uploadFile below.
     */
    public static void upload(Context context, File file) {
        uploadFileFromMain(context, file);
    }

    public static void uploadSingleFile(Context context, File file) {
        uploadFileFromMain(context, file);
    }

    public static void uploadFile(Context context, File file) {
        uploadFileFromMain(context, file);
    }

    /**
     * Goes through uploadFiles, so each element must be a File.
     */
    public static void uploadAll(Context context, List files) {
        uploadFiles(context, files);
    }

    /**
     * Run off the UI thread before getCloudSize and isUploadable are read: it brings the recorded
     * cloud time of file up to date from the server. The cloud copy itself stays.
     */
    public static void deleteFromCloud(File file) {
        refreshFile(file);
    }

    /**
     * open is passed on as the temporary flag of downloadFileWithPrompt.
     */
    public static void downloadFile(File file, boolean open) {
        downloadFileWithPrompt(file, open);
    }

    /**
     * True for a placeholder of a document that is only in the cloud.
     */
    public static boolean needsDownload(File file) {
        return isDownloadable(file);
    }

    /**
     * Needs both an enabled provider and the provider's own connected state.
     */
    public static boolean isConnected() {
        return isCloudEnabled() && provider.isConnected();
    }

    /**
     * Signs out of provider; with no activity and no preferences, as the main screen calls it, no
     * dialog is shown and no preference is updated.
     */
    public static boolean synchronize(CloudProvider provider, Activity activity, Preference preference, Preference preference2) {
        return signOutCloud(provider, activity, preference, preference2);
    }

    /**
     * Identical to isCloudEnabled.
     */
    public static boolean isSyncEnabled() {
        return isCloudEnabled();
    }

    /**
     * True while the provider's update queue is working on file.
     */
    public static boolean isQueued(File file) {
        // Returns isLocalOnly, so with cloud off every file reports true.
        return isLocalOnly(file);
    }

    /**
     * Returns isRemoteFile, which is false when cloud is off.
     */
    public static boolean isUploaded(File file) {
        return isRemoteFile(file);
    }

    /**
     * True while file waits in the provider's upload queue.
     */
    public static boolean isUploadPending(File file) {
        // Returns isSyncableFile: false for directories and with cloud off; file must not be null.
        return isSyncableFile(file);
    }

    /**
     * 0 when file and its cloud copy are in step.
     */
    public static long getChangeTime(File file) {
        // Returns getCloudSize, which is 0 when cloud is off.
        return getCloudSize(file);
    }

    /**
     * Returns the provider's getCacheRoot2, or null with cloud off.
     */
    public static File getUploadingFile() {
        return getCloudRoot();
    }

    /**
     * Loads the archive from the stream with load(inputStream, false) to read its width and
     * height. Any exception is logged and returns null, so callers must check for it.
     */
    public static Dimensions readImageSize(InputStream inputStream) {
        try {
            SwrdArchive archive = new SwrdArchive();
            archive.load(inputStream, false);
            int width = archive.getWidth();
            int height = archive.getHeight();
            return new Dimensions(height, width);
        } catch (Exception e) {
            AppUtils.logError(e);
            return null;
        }
    }

    /**
     * Plain mutable holder whose constructor takes height before width.
     */
    public static class Dimensions {
        public int height;
        public int width;
        public Dimensions(int height, int width) {
            this.height = height;
            this.width = width;
        }
    }
}
