/*
 * Keeps a local documents tree and a folder tree in Google Drive in step, using GDriveDatabase
 * records (syncDb) that map each local path to a Drive id plus a local sync timestamp, a cloud
 * timestamp and a cloud sync timestamp. Local moves, copies and edits are written to the
 * database's update queue and replayed later by drainQueueAndSync through processUpdateQueue.
 * updateFolderAsync lists the Drive folder matching the current local folder and stands in for
 * cloud-only documents with empty placeholder files in the Temp cache directory until they are
 * downloaded. Uploads, downloads, moves and deletes run on BackgroundTask workers, most of which
 * hold the shared lock so Drive calls and database updates from different tasks do not interleave.
 * Drive calls need driveService, built by initWithCredential or initWithAccount, and the folder id
 * that AppFolderTask stores in appFolderId.
 */
package app.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanWritrMain;

import app.document.SwrdArchive;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.ProgressDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drive-backed CloudProvider used through the single shared instance; its public fields carry
 * connection, progress and queue state between the background tasks that this class creates.
 */
public class GDriveStorage implements CloudProvider {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    public static GDriveStorage instance = new GDriveStorage();

    /**
     * MIME type given to every file body sent by the create and update calls below, so uploaded
     * documents carry the same content type on Drive.
     */
    private static final String GDRIVE_FILE_MIME = "application/vnd.scanwritr.file";

    /**
     * Files that processUpdateQueue is currently working on; addToQueue and removeFromQueue keep
     * at most one entry per path and isLocalOnly reports membership.
     */
    public List pendingFiles = new ArrayList();

    /**
     * Set by the init methods and AppFolderTask, cleared by signOut; isEnabled returns it and many
     * sync entry points return early while it is false.
     */
    public boolean enabled = false;
    /**
     * Only read in AppFolderTask.onAuthIntent, where it decides whether an authorisation intent is
     * launched or merely turns torch mode off.
     */
    public boolean appFolderOnly = false;

    /**
     * Null until initWithCredential or initWithAccount builds it, and set back to null by signOut;
     * getDriveService hands it to every Drive call.
     */
    public Drive driveService = null;
    /**
     * Created once by initSyncDb; some methods guard against null here while others assume
     * initialisation already ran.
     */
    public GDriveDatabase syncDb;
    /**
     * Non-null while a queue drain is running; drainQueueAndSync checks it so that two drains
     * never run at once, and the task clears it when it ends.
     */
    public BackgroundTask cleanupTask;
    /**
     * Most recent folder listing task; cancelTransfers and cancelTasks cancel it before anything
     * replaces it.
     */
    public BackgroundTask folderTask;
    public long chunkSize = 4 * 1024 * 1024;
    /**
     * Set by uploadFile and cleared when an upload task finishes or is cancelled, so a second
     * uploadFile call can warn the user; getCacheRoot2 also returns it.
     */
    public File uploadingFile = null;
    /**
     * Shared by the upload, download and queue tasks; whichever task ends dismisses the snackbar
     * currently stored here.
     */
    public Snackbar progressSnackbar;
    /**
     * Drive id of the synced root folder, set by AppFolderTask.ensureAppFolder; getDriveFolderId
     * resolves root-like paths to it and getCloudPath stops climbing when it reaches it.
     */
    public String appFolderId = null;
    /**
     * Monitor that background tasks hold while they talk to Drive and the database, which
     * serialises queue drains, listings, transfers and deletes.
     */
    public final Object lock = new Object();

    public static GDriveStorage getInstance() {
        return instance;
    }

    /**
     * Builds a name not yet used locally beside fileToSave nor in the given cloud folder: the base
     * name gets the device brand and model in parentheses, then a counter if needed. With base
     * name Scan on a page file the first try is "Scan (BRAND MODEL).swrd", then "Scan (BRAND
     * MODEL) 1.swrd", "Scan (BRAND MODEL) 2.swrd" and so on.
     */
    private String uniqueFileName(File fileToSave, String rootFolder) {
        String filename = AppUtils.getBaseName(fileToSave);
        String parentFolder = fileToSave.getParent();
        filename += " (" + Build.BRAND + " " + Build.MODEL + ")";
        // Only page documents get the .swrd extension; anything else, such as a folder, keeps a
        // bare name.
        String extension = AppUtils.isPage(fileToSave) ? ".swrd" : "";
        File newFile = new File(parentFolder, filename + extension);
        // Each candidate is tested both on disk and in Drive, so every loop step can make a
        // network call through existsInFolder.
        if (newFile.exists() || existsInFolder(rootFolder, newFile.getName())) {
            int c = 1;
            while (newFile.exists() || existsInFolder(rootFolder, newFile.getName())) {
                // The counter is placed between the device suffix and the extension and starts at
                // 1.
                newFile = new File(parentFolder, filename + " " + c + extension);
                c++;
            }
        }
        return newFile.getName();
    }

    /**
     * Cached thumbnails live in the Cache directory as <id>.tmp.jpg; callers pass an id already
     * passed through escapeFileId.
     */
    private File thumbCacheFile(String id) {
        String thumbCache = getCacheDir("Cache");
        return new File(thumbCache, id + ".tmp.jpg");
    }

    /**
     * The contains check lets a file that was never added be removed without effect; any error is
     * logged instead of being thrown to the queue processor.
     */
    private void removeFromQueue(File entry) {
        try {
            if (pendingFiles.contains(entry)) {
                pendingFiles.remove(entry);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Adding the same path twice leaves one entry, because File equality compares paths.
     */
    private void addToQueue(File entry) {
        try {
            if (!pendingFiles.contains(entry)) {
                pendingFiles.add(entry);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Puts an underscore before every lowercase letter and every underscore, so ids that differ
     * only in letter case still give different cache names where the file system ignores case. For
     * example "aB_" becomes "_aB__": 'a' gives "_a", 'B' stays "B" and '_' gives "__".
     */
    private String escapeFileId(String fileId) {
        StringBuilder sb = new StringBuilder();
        for (char val : fileId.toCharArray()) {
            if ((val >= 'a' && val <= 'z') || val == '_') {
                sb.append('_');
            }
            sb.append(val);
        }
        return sb.toString();
    }

    // Escapes a value for use inside a quoted Drive query string
    private String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would itself be doubled. For example O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void moveFileInCloud(File fromFile, File toFile) {
        // Only the database record moves here; queueing the new path lets processUpdateQueue later
        // reconcile the new location with Drive.
        moveInSyncDb(fromFile, toFile);
        queueFileForUpload(toFile, false);
    }

    @Override
    public void deleteCloudFile(File file) {
        // A folder has no record of its own, so its id is looked up by cloud path without creating
        // anything, while a file uses its recorded id.
        String srcFileId = null;
        if (file.isDirectory()) {
            String folderPath = getRelativeCloudPath(file);
            srcFileId = getDriveFolderId(folderPath, false);
        } else {
            srcFileId = getFileGDriveId(file);
        }
        // Nothing is recorded or found in the cloud, so there is nothing to delete.
        if (srcFileId == null) return;

        // Runs on the calling thread and removes the local record before the Drive request.
        deleteFileAsync(srcFileId, file);
    }

    /**
     * Looks the id up by absolute path; callers treat null as a file that was never uploaded.
     */
    public String getFileGDriveId(File file) {
        Log.d("GDriveRest", "getGDriveId: " + file.getAbsolutePath());
        return syncDb.getGdriveIdByPath(file.getAbsolutePath());
    }

    @Override
    public String getName() {
        return "Google Drive";
    }

    @Override
    public void syncAll() {
        updateFolderAsync(false);
    }

    /**
     * True when the recorded cloud timestamp still equals the cloud sync timestamp, that is, the
     * Drive copy has not changed since the last sync.
     */
    @Override
    public boolean isUploadable(File file) {
        return syncDb.getCloudSyncTimestamp(file.getAbsolutePath())
                == syncDb.getCloudTimestamp(file.getAbsolutePath());
    }

    @Override
    public boolean canDeleteFile(File file) {
        // True only when the file's lastModified equals the recorded local sync timestamp, meaning
        // there are no local edits since the last sync; without a database nothing may be deleted.
        if (syncDb == null) return false;
        long cached = syncDb.getLocalSyncTimestamp(file.getAbsolutePath());
        return file.lastModified() == cached;
    }

    @Override
    public String getAccountName() {
        // Returns the path of the Temp cache directory, which holds placeholders for cloud-only
        // documents and folders; isDownloadable and cancelTransfers rely on this prefix.
        return getCacheDir("Temp");
    }

    /**
     * Reads just the name field of the Drive entry; any failure, including a missing id, gives
     * null.
     */
    public String getDriveFileName(String fileId, Drive driveService) {
        try {
            com.google.api.services.drive.model.File file1 = driveService
                    .files()
                    .get(fileId)
                    .setFields("name")
                    .execute();
            return file1.getName();
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void cancelTransfers() {
        // Cancels the running folder listing and clears the Temp placeholder area so a fresh
        // listing can rebuild it.
        if (folderTask != null) {
            folderTask.cancel(true);
        }
        String path = getAccountName();
        File account = new File(path);
        if (account.isDirectory()) {
            for (File file : AppUtils.nonNullFiles(account.listFiles())) {
                if (file.isDirectory()) {
                    AppUtils.deleteRecursive(file);
                } else {
                    // Each placeholder's record is dropped together with the file; placeholder
                    // folders are deleted recursively without touching records.
                    syncDb.deleteFileRecord(file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    /**
     * Placeholder path for a name inside the Temp directory.
     */
    public File tempFileFor(String name) {
        return new File(getAccountName(), name);
    }

    @Override
    public String getCloudPathFor(File fileName) {
        // Returns the Temp path of the small thumbnail, named after the document's base name with
        // "-small.jpg" appended.
        String thumbNailName = AppUtils.getBaseName(fileName) + "-small.jpg";
        return tempFileFor(thumbNailName).getAbsolutePath();
    }

    /**
     * Creating the database only once keeps repeated init calls from replacing an open instance.
     */
    public void initSyncDb(Context context) {
        if (syncDb == null) {
            syncDb = new GDriveDatabase(context);
        }
    }

    /**
     * Connected means both the service and the app folder id are known; enabled alone can be true
     * before AppFolderTask has found the folder.
     */
    public boolean isConnected() {
        return appFolderId != null && driveService != null;
    }

    /**
     * Besides writing status, cause and message to the log, it shows the generic Drive error
     * message to the user.
     */
    public void logJsonError(String logTag, GoogleJsonResponseException e) {
        Log.d("GDriveRest", logTag + ": " + "json exception");
        Log.d("GDriveRest", logTag + "    " + "status code : " + e.getStatusCode());
        Log.d("GDriveRest", logTag + "    " + "cause       : " + e.getCause());
        Log.d("GDriveRest", logTag + "    " + "message     : " + e.getMessage());
        AppController.showMessage(StringResources.gdrive_error);
    }

    /**
     * Clears all sync records and drops the service and folder id, so isEnabled and isConnected
     * both become false.
     */
    public void signOut() {
        syncDb.resetDatabase();
        driveService = null;
        enabled = false;
        appFolderId = null;
    }

    /**
     * Moves and renames a Drive entry without sending new content.
     */
    public final com.google.api.services.drive.model.File updateDriveFile(
            String fileId, String toId, String newName) throws IOException {
        return updateDriveFileWithContent(fileId, toId, newName, null);
    }

    /**
     * Moves fileId into folder toId under newName, sending updateFile as new content when it
     * exists, and returns the entry with modifiedTime and id for timestamp bookkeeping.
     */
    public final com.google.api.services.drive.model.File updateDriveFileWithContent(
            String fileId,
            String toId,
            String newName,
            File updateFile) throws IOException {

        Drive driveService = getDriveService();

        // Retrieve the existing parents to remove
        com.google.api.services.drive.model.File file = driveService.files().get(fileId)
                .setFields("parents")
                .execute();

        // Current parents are joined with commas for setRemoveParents, so the entry leaves every
        // old folder and ends up only in toId.
        StringBuilder previousParents = new StringBuilder();

        for (String parent : file.getParents()) {
            previousParents.append(parent).append(',');
        }

        com.google.api.services.drive.model.File newFileInfo = new com.google.api.services.drive.model.File();
        newFileInfo.setName(newName);

        // Move the file to the new folder
        com.google.api.services.drive.model.File movedFile;
        // A missing or null updateFile falls back to a metadata-only update, which still moves and
        // renames.
        if (updateFile != null && updateFile.exists()) {
            FileContent fileContent = new FileContent(GDRIVE_FILE_MIME, updateFile);
            movedFile = driveService.files().update(fileId, newFileInfo, fileContent)
                    .setRemoveParents(previousParents.toString())
                    .setAddParents(toId)
                    .setFields("modifiedTime, id").execute();
        } else {
            movedFile = driveService.files().update(fileId, newFileInfo)
                    .setRemoveParents(previousParents.toString())
                    .setAddParents(toId)
                    .setFields("modifiedTime, id").execute();
        }
        return movedFile;
    }

    /**
     * Does nothing before initSyncDb has run.
     */
    public void moveInSyncDb(File fromFile, File toFile) {
        if (syncDb != null) {
            syncDb.moveFile(fromFile, toFile);
        }
    }

    /**
     * Replays one entry of the update queue against Drive. Returns false when sync is disabled or
     * the queue is empty, and true otherwise, even after an error, so the drain loop in
     * drainQueueAndSync keeps going until the queue is empty or the task is cancelled.
     */
    public boolean processUpdateQueue() {
        if (!isEnabled()) return false;

        // Entry columns used below: path, gdrive_id, src_path, cloud_timestamp and the
        // local-modified flag.
        ContentValues entry = syncDb.pollQueueEntry();
        if (entry == null) return false;

        String path = entry.getAsString("path");
        String gdriveId = entry.getAsString("gdrive_id");
        File file = new File(path);

        try {
            // While the entry is in progress the file is in pendingFiles, so isLocalOnly reports
            // it; the finally block removes it again.
            addToQueue(file);

            // No Drive id means the path was never uploaded; a directory is first moved in Drive
            // from its src_path, then the path is uploaded as a new entry.
            if (gdriveId == null) {
                // A moved folder is moved in the cloud as well
                if (new File(path).isDirectory()) {
                    String srcStr = entry.getAsString("src_path");
                    moveDirAsync(new File(srcStr), new File(entry.getAsString("path")));
                }

                if (!uploadWithoutId(file)) {
                    Log.d("GDriveRest", "popAndUpdateQueue: refusing to upload " + path);
                }
                return true;
            }

            // The cloud timestamp stored with the entry is compared with Drive's current
            // modifiedTime to detect a change made elsewhere.
            long cloudTimestamp = entry.getAsLong("cloud_timestamp");
            boolean localModified = entry.getAsBoolean(GDriveDatabase.LOCAL_MODIFIED_COLUMN);

            // Target location in Drive, built from the local folder with the .gdrive prefix
            // removed, then the separator and the file name.
            String cloudFolder = getCloudName(file);
            String cloudPath = cloudFolder + File.separator + file.getName();

            Drive driveService = getDriveService();
            com.google.api.services.drive.model.File d = driveService.files().get(gdriveId)
                    .setFields("modifiedTime")
                    .execute();

            // Current Drive state: modification time and the entry's path, rebuilt by walking its
            // parents up to the app folder.
            long mCloudTimestamp = d.getModifiedTime().getValue();
            String mCloudPath = getCloudPath(driveService, gdriveId);

            // Drive changed since the entry was queued: the record is dropped and the local file
            // is uploaded as a separate new entry, renamed first if its name is already taken in
            // the target folder, so the changed cloud copy stays as it is.
            if (mCloudTimestamp != cloudTimestamp) {
                syncDb.deleteFileRecord(path);
                if (existsInCloud(cloudPath)) {
                    String newName = uniqueFileName(file, cloudFolder);
                    File newFile = new File(file.getParent(), newName);
                    AppUtils.renameTwf(file, newFile);
                    file = newFile;
                }
                uploadWithoutId(file);
            } else if (mCloudPath.equals(cloudPath)) {
                // Same name in the same cloud directory
                // Perform update if local file has been updated
                if (localModified) {
                    // Same folder and name in Drive, so only local edits need sending; without
                    // them the entry needs no Drive call.
                    uploadWithId(new File(path), gdriveId);
                }
            } else if (existsInCloud(cloudPath)) {
                // Location changed and the target name is taken: the local file and its record get
                // a unique name first, then the Drive entry is moved there.
                String newName = uniqueFileName(file, cloudFolder);
                File newFile = new File(file.getParent(), newName);
                AppUtils.renameTwf(file, newFile);
                syncDb.moveFile(file, newFile);
                file = newFile;
                cloudPath = cloudFolder + File.separator + file.getName();

                // Destination folder id, creating missing folders along the path.
                String newFileId = getDriveFolderId(new File(cloudPath).getParent(), true);

                // Also check if any updates are needed
                if (localModified) {
                    File updateFile = new File(path);
                    // Local edits exist, so the move also sends the file's content.
                    d = updateDriveFileWithContent(gdriveId, newFileId, updateFile.getName(), updateFile);

                    // Recording lastModified and Drive's new modifiedTime marks the file as in
                    // sync on both sides.
                    syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), d.getModifiedTime().getValue());
                } else {
                    // No local changes, only moving
                    d = updateDriveFile(gdriveId, newFileId, new File(cloudPath).getName());

                    syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), d.getModifiedTime().getValue());
                }
            } else {
                // Location changed and the target name is free: the Drive entry is moved into the
                // new folder, with content when edited locally.
                String newFileId = getDriveFolderId(new File(cloudPath).getParent(), true);

                // Also check if any updates are needed
                if (localModified) {
                    File updateFile = new File(path);
                    d = updateDriveFileWithContent(gdriveId, newFileId, updateFile.getName(), updateFile);

                    syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), d.getModifiedTime().getValue());
                } else {
                    // No local changes, only moving
                    d = updateDriveFile(gdriveId, newFileId, new File(cloudPath).getName());

                    syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), d.getModifiedTime().getValue());
                }
            }

        } catch (GoogleJsonResponseException e) {
            // Drive errors are logged and shown; the entry is still counted as processed.
            logJsonError("popAndUpdateQueue", e);
        } catch (Exception e) {
            Log.e("GDriveRest", "popAndUpdateQueue: ", e);
        } catch (Throwable t) {
            AppUtils.logError(t);
        } finally {
            // Runs on every exit path so a failed entry never stays marked in pendingFiles.
            removeFromQueue(file);
        }
        // Returning true lets the caller poll the next entry.
        return true;
    }

    /**
     * Delivers the thumbnail for a Drive document into targetFile. Returns false when it was
     * copied from the local cache, and true when a download was queued on CloudTransferQueue and
     * will arrive later; addCloudEntry uses this to decide how to refresh.
     */
    public final boolean retrieveThumbForFile(String fileId, File targetFile, long cloudTimestamp) {
        Log.d("GDriveRest", "retrieveThumbForFile: fileId " + fileId);
        Log.d("GDriveRest", "retrieveThumbForFile: " + targetFile.getAbsolutePath());

        // The stored thumb timestamp says which cloud version the cached image belongs to.
        long localTimestamp = syncDb.getThumbTimestamp(fileId);

        // Cache name from the escaped id, so ids differing only in case get separate files.
        File tmpFile = thumbCacheFile(escapeFileId(fileId));

        // The cache is used only when it exists and was taken from the same cloud version;
        // otherwise the thumbnail is fetched again.
        if (tmpFile.exists() && localTimestamp == cloudTimestamp) {
            Log.d("GDriveRest", "retrieveThumbForFile: from cache " + tmpFile.getAbsolutePath());
            try {
                AppUtils.copyFile(tmpFile, targetFile);
            } catch (Exception e) {
                Log.e("GDriveRest", "retrieveThumbForFile: copying from cache", e);
            }
            // A failed copy is only logged; the caller still sees the cache path as taken.
            return false;
        } else {
            Log.d("GDriveRest", "retrieveThumbForFile: from cloud");
            String smallFileId = fileId;
            String fileName = syncDb.getPathByGdriveId(fileId);
            // The queued task gets the documents folder, the recorded path, this provider, the id
            // used for the thumbnail and the document, both target files and the cloud timestamp.
            CloudTransferQueue.enqueueTask(AppUtils.getDocumentsFolder(true), fileName, this,
                    smallFileId, fileId, targetFile, tmpFile, cloudTimestamp);
            return true;
        }
    }

    /**
     * Records fileId for a path that has no record yet; for a file not yet on disk lastModified is
     * 0, so both stored timestamps are 0 until downloadFile overwrites them.
     */
    public void setGDriveId(File downloadFile, String subDir, String fileId) {
        Log.d("GDriveRest", "setGDriveId: " + downloadFile.getAbsolutePath());
        if (!syncDb.isInCloud(downloadFile.getAbsolutePath())) {
            Log.d("GDriveRest", "setGDriveId: for       : " + downloadFile.getAbsoluteFile());
            Log.d("GDriveRest", "setGDriveId: id        : " + fileId);
            Log.d("GDriveRest", "setGDriveId: subfolder : " + subDir);
            syncDb.addFile(fileId, downloadFile.getAbsolutePath(),
                    AppUtils.getRelativeFolder(downloadFile), downloadFile.getName(),
                    downloadFile.lastModified(), downloadFile.lastModified());
        }
    }

    /**
     * Embeds the document's small thumbnail, if present, as a JPEG content hint on the Drive
     * metadata; any read error is logged and the upload goes on without it.
     */
    public final void attachThumbnail(com.google.api.services.drive.model.File file1, File originalFile) {
        File smallThumb = AppUtils.getSmallThumb(originalFile, false);
        if (smallThumb.exists()) {
            // The buffer is sized from the file length, read in one call and encoded through
            // encodeImage.
            byte[] buffer = new byte[(int) smallThumb.length()];
            FileInputStream is = null;
            try {
                is = new FileInputStream(smallThumb);
                is.read(buffer);

                com.google.api.services.drive.model.File.ContentHints.Thumbnail thumbnail = new com.google.api.services.drive.model.File.ContentHints.Thumbnail();
                thumbnail.setMimeType("image/jpeg");
                file1.setContentHints(new com.google.api.services.drive.model.File.ContentHints()
                        .setThumbnail(thumbnail.encodeImage(buffer))
                );
                Log.d("GDriveRest", "Settings thumbnail");
            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Preference pref_show_gdrive_folder, true when unset.
     */
    public boolean showGDriveFolder() {
        return AppUtils.getDefaultBoolPref("pref_show_gdrive_folder", Boolean.TRUE);
    }

    /**
     * Rebuilds the local view of the Drive folder matching the current local folder. Cloud-only
     * documents and folders become placeholders in Temp, documents changed in the cloud are
     * replaced, conflicts are renamed, and records of ids no longer listed are removed. Does
     * nothing when disabled or before the app folder is known.
     */
    public void updateFolderAsync(final boolean showProgress) {
        if (!isEnabled()) {
            Log.d("GDriveRest", "updateFolderAsync: not enabled!");
            return;
        } else if (appFolderId == null) {
            Log.d("GDriveRest", "updateFolderAsync: reconnect");
            return;
        }
        // Folder names are captured on the calling thread so the task works on a fixed folder even
        // if the user navigates away.
        final String currentFolder = AppUtils.getCurrentFolder();
        final String driveFolder = getCloudFolderName();
        final String documentsDir = AppUtils.getDocumentsDir();
        // Collects placeholder folders and placeholders served from the thumbnail cache so
        // finishUpdate can refresh them.
        final ArrayList newFolders = new ArrayList();

        // Clears the previous listing's placeholders and cancels its task before a new listing is
        // started.
        cancelTransfers();

        folderTask = new BackgroundTask<Void, Boolean, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                // Holds the shared lock for the whole listing so queue replays and transfers
                // cannot change records meanwhile.
                synchronized (lock) {
                    publishProgress(false);

                    Drive driveService = getDriveService();
                    // Ids recorded under the current folder; each document seen in the listing is
                    // removed, and the remaining ids are stale.
                    ArrayList<String> existingEntries = syncDb.listGdriveIdsInSubdir(currentFolder);
                    // Only looks the folder up, never creates it; a null id skips the listing but
                    // stale entries are still processed.
                    String rootId = getDriveFolderId(driveFolder, false);
                    if (rootId != null) {
                        Log.d("GDriveRest", "updateFolderAsync:doInBackground: Folder ID " + rootId);
                        try {
                            // Lists non-trashed direct children of the folder with just the fields
                            // the comparison needs.
                            FileList folderListResult = driveService.files().list()
                                    .setFields("files(id,name,mimeType,modifiedTime,version)")
                                    .setQ("trashed = false and '" + rootId + "' in parents")
                                    .execute();

                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "# of entries " + folderListResult.size());

                            for (com.google.api.services.drive.model.File result : folderListResult.getFiles()) {
                                String filename = result.getName();
                                String fileId = result.getId();
                                Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "working on " + result.getName());

                                // A Drive folder with no local folder of the same name in the
                                // documents directory gets an empty placeholder directory in Temp.
                                if (result.getMimeType().equals("application/vnd.google-apps.folder")) {
                                    File localSubFolder = new File(documentsDir, filename);
                                    if (!localSubFolder.exists()) {
                                        File tmpFile = tempFileFor(localSubFolder.getName());
                                        Log.d("GDriveRest", "updateFolderAsync:doInBackground: created " + tmpFile.getAbsolutePath());
                                        if (isCancelled()) {
                                            return false;
                                        }
                                        tmpFile.mkdir();
                                        newFolders.add(tmpFile);
                                    }
                                } else {
                                    // Only multipage documents are synced; other Drive entries are
                                    // logged and skipped.
                                    if (AppUtils.isMultipage(new File(filename))) {
                                        // Seen in the cloud, so this id is not stale.
                                        existingEntries.remove(fileId);
                                        File realFile = new File(documentsDir, filename);
                                        File tmpFile = tempFileFor(realFile.getName());
                                        // A record whose local file no longer exists is treated as
                                        // no record, so the document counts as cloud-only.
                                        String localPathForId = syncDb.getPathByGdriveId(fileId);

                                        Log.d("GDriveRest", "updateFolderAsync:doInBackground: localPathForId " + localPathForId);

                                        if (localPathForId != null) {
                                            File checkFile = new File(localPathForId);
                                            if (!checkFile.exists()) {
                                                localPathForId = null;
                                            }
                                        }

                                        // Cloud-only document: a placeholder is created and its
                                        // thumbnail fetched.
                                        if (localPathForId == null) {
                                            // It exists only in the cloud
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "cloud only file ");
                                            if (isCancelled()) {
                                                return false;
                                            }
                                            addCloudEntry(result, fileId, realFile, tmpFile);
                                        } else {
                                            // It exists locally, compare the local and cloud paths
                                            File localFile = new File(localPathForId);
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "cloud and local file");
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + filename);
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + localFile.getAbsolutePath());
                                            // Both paths start with the separator and include the
                                            // folder without the .gdrive prefix. A local file in
                                            // .gdrive/Work named Scan.swrd gives
                                            // "/Work/Scan.swrd", and listing folder Work gives the
                                            // same cloud path for Scan.swrd.
                                            String localPath = File.separator + localFile.getName();
                                            if (!getCloudName(localFile).isEmpty()) {
                                                localPath = File.separator + getCloudName(localFile) + localPath;
                                            }
                                            // Built with "/", while the local path uses
                                            // File.separator; on Android both are "/".
                                            String cloudPath = "/" + filename;
                                            if (!driveFolder.isEmpty()) {
                                                cloudPath = "/" + driveFolder + cloudPath;
                                            }
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "local path " + localPath);
                                            Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "cloud path " + cloudPath);

                                            // Case-insensitive, so "Scan.swrd" and "scan.swrd"
                                            // count as the same place.
                                            if (cloudPath.toLowerCase().equals(localPath.toLowerCase())) {
                                                Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "paths are the same");
                                                // Four values decide the case: cloud modifiedTime
                                                // now and at last sync, local lastModified now and
                                                // at last sync.
                                                long timestamp_pending = result.getModifiedTime().getValue();
                                                long timestamp_synced = syncDb.getCloudSyncTimestamp(localPathForId);
                                                long localTimestamp_actual = localFile.lastModified();
                                                long localTimestamp_synced = syncDb.getLocalSyncTimestamp(localPathForId);

                                                // Edited locally: if Drive changed too, the record
                                                // is dropped, the local document is moved to a
                                                // unique conflict name and the cloud version becomes
                                                // a placeholder; if only the local side changed,
                                                // nothing is fetched.
                                                if (localTimestamp_actual != localTimestamp_synced) {
                                                    // Modified locally; if the cloud copy changed as well,
                                                    // move the local one to a conflict name and fetch the cloud one
                                                    if (timestamp_synced != timestamp_pending) {
                                                        syncDb.deleteFileRecord(localPathForId);
                                                        File conflictFile = CloudStaticLogic.makeUniqueCloudFile(localFile);
                                                        AppUtils.renameTwf(realFile, conflictFile);
                                                        addCloudEntry(result, fileId, realFile, tmpFile);
                                                    }
                                                } else if (timestamp_synced != timestamp_pending) {
                                                    // Delete local, as it has not been modified
                                                    syncDb.deleteFileRecord(localPathForId);
                                                    // Not edited locally but changed in Drive: the local
                                                    // document is deleted and replaced by a placeholder
                                                    // for the new cloud version.
                                                    AppUtils.deleteDocument(localFile);
                                                    addCloudEntry(result, fileId, realFile, tmpFile);
                                                }

                                                //Check if both files are modified
                                                if (localTimestamp_actual != localTimestamp_synced && timestamp_pending != timestamp_synced) {
                                                    // Both local and cloud file needs syncing. Rename local document.
                                                    syncDb.deleteFileRecord(localPathForId);
                                                    // When both sides changed, the record is dropped and
                                                    // the document at realFile gets a unique name; in
                                                    // every other case the stored cloud timestamp is set
                                                    // to the listed modifiedTime.
                                                    File originalDoc = CloudStaticLogic.makeUniqueCloudFile(realFile);
                                                    AppUtils.renameTwf(realFile, originalDoc);
                                                } else {
                                                    // Update database with latest cloud metadata
                                                    syncDb.updateCloudTimestamp(localPathForId, timestamp_pending);
                                                }
                                            } else {
                                                // The id now lives at a different cloud path: the
                                                // record is dropped, the local copy is deleted only
                                                // if it has no unsynced edits, and a placeholder is
                                                // made for the cloud location.
                                                boolean canDelete = canDeleteFile(localFile);
                                                syncDb.deleteFileRecord(localFile.getAbsolutePath());
                                                if (canDelete) {
                                                    AppUtils.deleteDocument(localFile);
                                                }
                                                if (isCancelled()) {
                                                    return false;
                                                }
                                                addCloudEntry(result, fileId, realFile, tmpFile);
                                            }
                                        }
                                    } else {
                                        Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "not a SWR file");
                                    }
                                }
                            }
                        } catch (UserRecoverableAuthIOException e) {
                            // The token needs the user's consent again, so the account is signed
                            // out and the listing ends without stale cleanup.
                            Log.d("GDriveRest", "doInBackground: error with authorization!");
                            signOut();
                            return false;
                        } catch (GoogleJsonResponseException e) {
                            // A Drive JSON error is shown to the user but still falls through to
                            // stale cleanup and a true result.
                            logJsonError("updateFolderAsync:doInBackground", e);
                        } catch (IOException e) {
                            // Other I/O errors end the listing as failed before stale cleanup.
                            AppUtils.logError(e);
                            return false;
                        }
                    } else {
                        Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "Folder ID not found (" + driveFolder + ")");
                    }
                    // Ids left in existingEntries were not listed in this folder and are handled
                    // as stale.
                    deleteStaleEntries(driveService, existingEntries, documentsDir, newFolders);
                    return true;
                }

            }

            // Creates a placeholder for a cloud document and fetches its thumbnail. When the
            // placeholder name is already used, a unique .swrd name is built and realFile follows
            // it so the thumbnail name matches.
            public final void addCloudEntry(com.google.api.services.drive.model.File result, String fileId, File realFile, File tmpFile) {
                try {
                    if (tmpFile.exists()) {
                        // A file with the same name exists, use a unique name for the document
                        String name = AppUtils.getBaseName(tmpFile);
                        tmpFile = new File(AppUtils.buildUniquePath(tmpFile.getParent(), name, "swrd", false, false));
                        realFile = new File(realFile.getParent(), tmpFile.getName());
                    }
                    Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "creating " + tmpFile.getAbsolutePath());

                    File thumb = AppUtils.getSmallThumb(realFile, false);

                    // The placeholder is recorded with the Temp directory as its folder, an empty
                    // name and zero timestamps.
                    syncDb.addFile(fileId, tmpFile.getAbsolutePath(), getAccountName(),
                            "", 0, 0);

                    // The thumbnail goes into Temp under the name of the document's small
                    // thumbnail.
                    File thumbFile = tempFileFor(thumb.getName());
                    Log.d("GDriveRest", "updateFolderAsync:doInBackground: " + "downloading thumb");

                    long updatedTimestamp = result.getModifiedTime().getValue();

                    // The listed modifiedTime lets the thumbnail cache tell whether its copy is
                    // current.
                    boolean downloading = retrieveThumbForFile(fileId, thumbFile, updatedTimestamp);
                    if (downloading) {
                        // A queued download refreshes the list through publishProgress now, while
                        // a cached one is refreshed by finishUpdate through newFolders.
                        tmpFile.createNewFile();
                        publishProgress(true);
                    } else {
                        tmpFile.createNewFile();
                        newFolders.add(tmpFile);
                    }
                } catch (IOException e) {
                    AppUtils.logError(e);
                }

            }

            @Override
            protected void onResult(Boolean result) {
                // Runs after doWork, whether it returned true or false.
                finishUpdate(result);
            }

            @Override
            protected void onProgress(Boolean... refresh) {
                // Forwards each publishProgress value; true asks for the file list to be redrawn.
                showProgress(refresh);
            }

            @Override
            protected void onCancelled() {
                // Only torch mode is reset on cancel; placeholders already made are left in Temp.
                AppController.setTorchMode(false);
            }

            // Ends the progress state and refreshes every Temp entry and every new placeholder in
            // the page index.
            protected void finishUpdate(Boolean result) {
                AppController.setTorchMode(false);

                File index = new File(getAccountName());
                for (File file : AppUtils.nonNullFiles(index.listFiles())) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                }
                for (File file : (ArrayList<File>) newFolders) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                }

                // showProgress is the flag passed to updateFolderAsync.
                AppController.setAdVisibility(false, showProgress);
            }

            protected void showProgress(Boolean... refresh) {
                // An empty progress call counts as no refresh.
                boolean refreshFiles = refresh.length > 0 ? refresh[0] : false;
                AppController.setTorchMode(true);
                if (refreshFiles) {
                    AppController.setAdVisibility(false, true);
                }
            }
        };

        // The task object is already built, but it only starts when AppController reports the app
        // as synced; otherwise the ad area is hidden and nothing runs.
        if (!AppController.isSynced()) {
            AppController.setAdVisibility(false, false);
            return;
        }
        AppController.setTorchMode(true);
        // executeParallel lets this listing run next to other background tasks; the shared lock
        // still orders the Drive work.
        folderTask.executeParallel(new Void[0]);
    }

    /**
     * Replaces the content of an existing Drive entry in the background, with a cancellable
     * snackbar; success triggers a folder sync and failure re-queues the file with the purge flag.
     */
    public void uploadFileWithId(final Context context, File file, final String gdriveId) {
        // fileId is set, doing an update
        new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                synchronized (lock) {
                    // Progress is published inside the lock, so the snackbar appears once this
                    // task may start its Drive work.
                    publishProgress();
                    File fileToUpload = CloudStaticLogic.resolveUploadFile(context, file);
                    // resolveUploadFile returning null counts as a failed upload.
                    if (fileToUpload == null) return false;
                    return uploadWithId(fileToUpload, gdriveId);
                }
            }

            @Override
            protected void onResult(Boolean result) {
                finishUpload(result);
            }

            @Override
            protected void onProgress(Void... params) {
                showStart(params);
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }
                uploadingFile = null;
                AppController.setAdVisible(false);
            }

            // Clears uploadingFile in both outcomes so the next uploadFile call is not warned
            // about this one.
            void finishUpload(Boolean result) {
                AppController.setTorchMode(false);
                uploadingFile = null;
                if (result) {
                    AppController.showToast("Uploaded #file#".replace("#file#", AppUtils.getBaseName(file)));
                    syncAll();
                } else {
                    // Error ocurred
                    AppController.showMessage(StringResources.upload_failed);
                    // purgeFile re-queues the file with the purge flag set.
                    purgeFile(file);
                    AppController.setAdVisible(false);
                }
            }

            void showStart(Void... params) {
                AppController.setTorchMode(true);
                // The snackbar's cancel button cancels this task.
                progressSnackbar = AppController.showSnackbar(StringResources.uploading_gdrive, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }
        }.executeParallel();
    }

    /**
     * Creates a new Drive entry for a file without an id, in the background, with the same
     * progress, success and failure handling as uploadFileWithId.
     */
    public void uploadFileWithoutId(final Context context, final File file) {
        // fileId is null, file is uploaded for the first time
        new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                // Progress is published before taking the lock, so the snackbar shows even while
                // another task holds it.
                publishProgress();
                synchronized (lock) {
                    File fileToUpload = CloudStaticLogic.resolveUploadFile(context, file);
                    if (fileToUpload == null) return false;
                    return uploadWithoutId(fileToUpload);
                }
            }

            @Override
            protected void onResult(Boolean result) {
                finishUpload(result);
            }

            @Override
            protected void onProgress(Void... params) {
                showStart(params);
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }
                uploadingFile = null;
                AppController.setAdVisible(false);
            }

            void finishUpload(Boolean result) {
                AppController.setTorchMode(false);
                uploadingFile = null;
                if (result) {
                    AppController.showToast(context.getString(StringResources.uploaded_file).replace("#file#", AppUtils.getBaseName(file)));
                    syncAll();
                } else {
                    // Error ocurred
                    AppController.showMessage(StringResources.upload_failed);
                    purgeFile(file);
                    AppController.setAdVisible(false);
                }
            }

            void showStart(Void... params) {
                AppController.setTorchMode(true);
                progressSnackbar = AppController.showSnackbar(StringResources.uploading_gdrive, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }
        }.executeParallel();
    }

    /**
     * Queues the move for processUpdateQueue and then queues every recorded file under the new
     * path.
     */
    public void recordMove(File fromFile, File toFile) {
        if (syncDb != null) {
            syncDb.addToUpdateQueue(fromFile, toFile);
            addDirToUpdateQueue(toFile);
        }
    }

    /**
     * Recursive walk of toFile; only files already recorded in the database are queued, so
     * unsynced files under a moved folder stay local.
     */
    private void addDirToUpdateQueue(File toFile) {
        Log.d("GDriveRest", "addDirToUpdateQueue: adding " + toFile + " to queue");
        File[] files = AppUtils.nonNullFiles(toFile.listFiles());
        for (File ll : files) {
            if (ll.isDirectory()) {
                addDirToUpdateQueue(ll);
            } else {
                if (syncDb.isInCloud(ll.getAbsolutePath())) {
                    Log.d("GDriveRest", "addDirToUpdateQueue: adding " + ll.getAbsolutePath() + " to queue");
                    queueFileForUpload(ll, false);
                }
            }
        }
    }

    @Override
    public void deleteFile(File file) {
        if (syncDb != null) {
            syncDb.deleteFileRecord(file.getAbsolutePath());
        }
    }

    /**
     * The purge flag is passed to the database along with the path.
     */
    public void queueFileForUpload(File file, boolean purge) {
        if (syncDb != null) {
            syncDb.queueFileForUpload(file.getAbsolutePath(), purge);
        }
    }

    @Override
    public void addUploaded(String remotePath) {
        // remotePath is resolved against the documents folder before queueing.
        queueFileForUpload(new File(AppUtils.getDocumentsFolder(false), remotePath), false);
    }

    @Override
    public void refreshFile(File file) {
        if (!isEnabled()) {
            return;
        }
        try {
            String fileId = syncDb.getGdriveIdByPath(file.getAbsolutePath());
            com.google.api.services.drive.model.File file1 = driveService
                    .files()
                    .get(fileId)
                    .setFields("modifiedTime")
                    .execute();
            syncDb.updateCloudTimestamp(file.getAbsolutePath(), file1.getModifiedTime().getValue());
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Unlike cancelTransfers, this also cancels the queue drain and leaves the Temp placeholders
     * alone.
     */
    public void cancelTasks() {
        if (folderTask != null) {
            folderTask.cancel(true);
        }
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
    }

    @Override
    public File getCacheRoot() {
        // The .gdrive folder inside the documents folder is the local root of the synced tree.
        return new File(AppUtils.getDocumentsFolder(false), ".gdrive");
    }

    /**
     * The cloud folder's entry in the documents grid; the same folder as getCacheRoot.
     */
    public File getFolder() {
        return getCacheRoot();
    }

    // Drops records of cloud entries no longer listed in the synced folder
    public final void deleteStaleEntries(Drive drive, ArrayList staleIds, String documentsDir, ArrayList newFolders) {
        // Each stale id is checked in Drive; failure to read it means it is treated as not
        // available in the cloud.
        for (Object entry : staleIds) {
            String fileId = (String) entry;
            boolean inCloud = false;
            try {
                com.google.api.services.drive.model.File cloudFile = driveService.files().get(fileId).setFields("trashed").execute();
                // Present in the cloud means readable and not in the trash.
                inCloud = !Boolean.TRUE.equals(cloudFile.getTrashed());
            } catch (Exception e) {
                // Not available in the cloud
            }
            try {
                String localPath = syncDb.getPathByGdriveId(fileId);
                File localFile = new File(localPath);
                // The deletability check runs before the record is dropped, because canDeleteFile
                // compares against that record.
                boolean canDelete = canDeleteFile(localFile);
                syncDb.deleteFileRecord(localPath);
                // The local copy is removed only if it has no unsynced edits and the id still
                // exists in Drive; otherwise it stays as a plain local file without a record.
                if (canDelete && inCloud) {
                    AppUtils.deleteDocument(localFile);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
        try {
            // Placeholder folders whose name now exists as a real folder in the documents
            // directory are removed.
            for (File file : AppUtils.nonNullFiles(new File(getAccountName()).listFiles())) {
                if (file.isDirectory() && new File(documentsDir, file.getName()).exists()) {
                    AppUtils.deleteRecursive(file);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Moves one recorded file in Drive to match a local move and moves its record. Returns true on
     * success and false after logging any error.
     */
    public final Boolean doMove(File fromFile, File toFile) {
        try {
            Log.d("GDriveRest", "doMove: moving: " + fromFile.getAbsolutePath());
            String fileId = syncDb.getGdriveIdByPath(fromFile.getAbsolutePath());
            Log.d("GDriveRest", "doMove: with id " + fileId);
            // When the name is taken in the target Drive folder, the local file is renamed to a
            // unique name first so both sides use the same name.
            String newFolder = getRelativeCloudPath(toFile.getParentFile());
            if (existsInFolder(newFolder, toFile.getName())) {
                String filename = uniqueFileName(toFile, newFolder);
                File newFile = new File(toFile.getParent(), filename);
                AppUtils.renameTwf(toFile, newFile);
                toFile = newFile;
            }
            // Target folder id, created in Drive if missing.
            String toFolder = getDriveFolderId(AppUtils.getRelativeFolder(toFile), true);

            Drive driveService = getDriveService();

            com.google.api.services.drive.model.File d = driveService.files().get(fileId)
                    .setFields("modifiedTime")
                    .execute();

            String localPath = fromFile.getAbsolutePath();

            // Update the timestamp before move
            syncDb.updateCloudTimestamp(localPath, d.getModifiedTime().getValue());

            // Taken before the Drive move, after the cloud timestamp was refreshed to its pre-move
            // value.
            boolean isSynced = isSyncableDocument(fromFile);
            d = updateDriveFile(fileId, toFolder, toFile.getName());

            syncDb.moveFile(fromFile, toFile);
            boolean canDelete = canDeleteFile(toFile);
            // The offsets keep an earlier out-of-sync state after the move, since the move itself
            // changes modifiedTime. For example with lastModified 1000 and local edits, 1001 is
            // stored, so canDeleteFile later compares 1000 with 1001 and still sees an edit; a
            // cloud change is kept the same way by storing modifiedTime minus 1.
            syncDb.updateSyncTimestamps(toFile.getAbsolutePath(), toFile.lastModified() + (canDelete ? 0 : 1), d.getModifiedTime().getValue() - (isSynced ? 0 : 1));
            return true;
        } catch (GoogleJsonResponseException e) {
            logJsonError("moveAsync:DoInBackground", e);
        } catch (Exception e) {
            Log.e("GDriveRest", "moveAsync:doInBackground: ", e);
        }
        return false;
    }

    /**
     * Copies a recorded file in Drive to match a local copy and records the copy's new id,
     * renaming the target locally first if its name is taken in the target folder.
     */
    public final Boolean doCopy(File fromFile, File toFile) {
        try {
            if (!fromFile.isDirectory()) {
                Log.d("GDriveRest", "doCopy: " + fromFile.getAbsolutePath());
                String fileId = syncDb.getGdriveIdByPath(fromFile.getAbsolutePath());
                String toFolder = getRelativeCloudPath(toFile.getParentFile());

                if (existsInFolder(toFolder, toFile.getName())) {
                    String filename = uniqueFileName(toFile, toFolder);
                    File newFile = new File(toFile.getParent(), filename);
                    AppUtils.renameTwf(toFile, newFile);
                    toFile = newFile;
                }

                String toId = getDriveFolderId(AppUtils.getRelativeFolder(toFile), true);

                Drive driveService = getDriveService();

                com.google.api.services.drive.model.File d = driveService.files().get(fileId)
                        .setFields("modifiedTime")
                        .execute();

                // Update the timestamp before copy
                syncDb.updateCloudTimestamp(fromFile.getAbsolutePath(), d.getModifiedTime().getValue());

                // Both flags are read from the source, so the copy inherits the source's sync
                // state through the offsets used when it is recorded.
                boolean canDelete = canDeleteFile(fromFile);
                boolean isSynced = isSyncableDocument(fromFile);

                com.google.api.services.drive.model.File newFileInfo = new com.google.api.services.drive.model.File();
                newFileInfo.setName(toFile.getName());
                List<String> parents = new ArrayList<>();
                parents.add(toId);
                newFileInfo.setParents(parents);

                // Copy the file to the new folder
                com.google.api.services.drive.model.File copiedFile;
                // Drive creates the copy server-side; no content is uploaded.
                copiedFile = driveService.files().copy(fileId, newFileInfo)
                        .setFields("modifiedTime, id").execute();

                // Same offset scheme as doMove: plus 1 on the local timestamp when the source had
                // local edits, minus 1 on the cloud timestamp when the source's cloud copy had
                // changed.
                syncDb.addFile(copiedFile.getId(), toFile.getAbsolutePath(),
                        AppUtils.getRelativeFolder(toFile),
                        toFile.getName(),
                        toFile.lastModified() + (canDelete ? 0 : 1),
                        copiedFile.getModifiedTime().getValue() - (isSynced ? 0 : 1));
                return true;
            } else {
                // A directory has no id of its own here; each child is copied into the matching
                // path under toFile by recursion.
                for (File file : AppUtils.nonNullFiles(fromFile.listFiles())) {
                    File newTo = new File(toFile, file.getName());
                    doCopy(file, newTo);
                }
            }
        } catch (GoogleJsonResponseException e) {
            logJsonError("moveAsync:DoInBackground", e);
        } catch (Exception e) {
            Log.e("GDriveRest", "moveAsync:doInBackground: ", e);
        }
        return false;
    }

    /**
     * Moves a folder in Drive to match a local folder move. The source folder must already exist
     * in Drive; the destination's parent is created when missing. Returns false when either id
     * cannot be found or a Drive call fails.
     */
    public final Boolean moveDirAsync(File fromFile, File toFile) {
        try {
            // Get the source folder, it should already exist in the cloud, it is not created here
            String fileId = getDriveFolderId(getRelativeCloudPath(fromFile), false);
            if (fileId == null) {
                Log.d("GDriveRest", "moveDirAsync:doInBackground: source folder not found on mCloud");
                return false;
            }
            String toFolder = getRelativeCloudPath(toFile.getParentFile());

            String toId = getDriveFolderId(toFolder, true);
            if (toId == null) {
                Log.d("GDriveRest", "moveDirAsync:doInBackground: destination folder not found on mCloud");
                return false;
            }
            // When the name is taken in the destination, the local folder gets a unique name and
            // the records of its files are moved under it before the Drive move.
            if (existsInCloud(toFolder + File.separator + toFile.getName())) {
                Log.d("GDriveRest", "moveDirAsync:doInBackground: refusing to move the folder");
                String filename = uniqueFileName(toFile, toFolder);
                File newFile = new File(toFile.getParent(), filename);
                AppUtils.renameDocument(toFile, newFile);
                moveDirContents(toFile, newFile);
                toFile = newFile;
            }

            // One Drive update moves and renames the folder; its contents follow on the Drive
            // side.
            updateDriveFile(fileId, toId, toFile.getName());
            return true;
        } catch (GoogleJsonResponseException e) {
            logJsonError("moveDirAsync:DoInBackground", e);
        } catch (Exception e) {
            Log.e("GDriveRest", "moveDirAsync:doInBackground: ", e);
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isLocalOnly(File file) {
        // True while processUpdateQueue is working on the file.
        return pendingFiles.contains(file);
    }

    @Override
    public void uploadFile(Context context, File file) {
        String fileId = getFileGDriveId(file);

        if (uploadingFile != null) {
            if (file.equals(uploadingFile)) {
                Toast.makeText(context, StringResources.already_uploading, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, StringResources.wait_for_upload, Toast.LENGTH_LONG).show();
            }
        }
        uploadingFile = file;
        if (fileId != null) {
            Log.d("GDriveRest", "uploadFileToGDrive: uploading to fileId " + fileId);
            uploadFileWithId(context, file, fileId);
        } else {
            Log.d("GDriveRest", "uploadFileToGDrive: uploading a new file...");
            uploadFileWithoutId(context, file);
        }
    }

    /**
     * Sends new content and the thumbnail for an existing Drive entry, records both timestamps and
     * removes the path from the update queue. Runs on the calling thread.
     */
    public Boolean uploadWithId(File file, String fileId) {
        // fileId is set, doing an update
        Drive driveService = getDriveService();
        com.google.api.services.drive.model.File fileInfo = new com.google.api.services.drive.model.File();
        fileInfo.setName(file.getName());

        // The name and thumbnail hint are sent with the new content.
        attachThumbnail(fileInfo, file);

        FileContent mediaContent = new FileContent(GDRIVE_FILE_MIME, file);
        try {
            com.google.api.services.drive.model.File result = driveService.files().update(fileId, fileInfo, mediaContent)
                    .setFields("modifiedTime")
                    .execute();

            DateTime mtime = result.getModifiedTime();
            Log.d("GDriveRest", "doUploadWithId: timestamp " + mtime.getValue());
            // Storing lastModified and Drive's modifiedTime marks the file as in sync on both
            // sides.
            syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), mtime.getValue());
            syncDb.removeFromQueue(file.getAbsolutePath());
        } catch (GoogleJsonResponseException e) {
            // A Drive JSON error is logged and shown but the method still returns true; only other
            // I/O errors return false.
            logJsonError("doUploadWithId", e);
        } catch (IOException e) {
            Log.e("GDriveRest", "doUploadWithId", e);
            return false;
        }
        return true;
    }

    /**
     * Creates a Drive entry for a file that has none, under the folder matching its local
     * location, and records the new id with both timestamps. Runs on the calling thread.
     */
    public Boolean uploadWithoutId(File file) {

        Drive driveService = getDriveService();

        String name = getCloudName(file);

        // The target folder chain is created if missing; a null id means it could not be created
        // and nothing is uploaded.
        String rootId = getDriveFolderId(name, true);
        if (rootId == null) {
            return false;
        }

        // A taken name in the Drive folder leads to a unique local rename before the upload, so
        // both sides share the name.
        if (existsInFolder(name, file.getName())) {
            String filename = uniqueFileName(file, name);
            File newFile = new File(file.getParent(), filename);
            AppUtils.renameTwf(file, newFile);
            file = newFile;
        }

        // fileId is null, file is uploaded for the first time
        com.google.api.services.drive.model.File fileInfo = new com.google.api.services.drive.model.File();
        fileInfo.setName(file.getName());
        List<String> parents = new ArrayList();
        parents.add(rootId);
        fileInfo.setParents(parents);

        attachThumbnail(fileInfo, file);

        FileContent mediaContent = new FileContent(GDRIVE_FILE_MIME, file);

        try {
            com.google.api.services.drive.model.File result = driveService.files().create(fileInfo, mediaContent)
                    .setFields("modifiedTime, id")
                    .execute();

            Log.d("GDriveRest", "uploadWithoutIdAsync: done!");

            String newId = result.getId();
            DateTime mtime = result.getModifiedTime();

            Log.d("GDriveRest", "uploadWithoutIdAsync: mod: " + mtime.getValue());
            Log.d("GDriveRest", "uploadWithoutIdAsync: id : " + newId);

            // The record stores the id, path, relative folder, name, lastModified and Drive's
            // modifiedTime, then the path leaves the update queue.
            syncDb.addFile(newId, file.getAbsolutePath(), AppUtils.getRelativeFolder(file), file.getName(), file.lastModified(), mtime.getValue());
            syncDb.removeFromQueue(file.getAbsolutePath());
        } catch (GoogleJsonResponseException e) {
            logJsonError("uploadWithoudId", e);
        } catch (IOException e) {
            Log.e("GDriveRest", "uploadWithoutIdAsync: ", e);
            return false;
        }
        return true;
    }

    /**
     * Background task that finds or creates the app folder in Drive, or returns the authorisation
     * intent that Google asks the user to complete.
     */
    public class AppFolderTask extends BackgroundTask<Void, Void, Intent> {
        public ScanWritrMain activity;
        public Drive drive = null;
        public Exception lastException = null;

        public AppFolderTask(ScanWritrMain context) {
            activity = context;
            // Takes the service current at construction time.
            drive = getDriveService();
        }

        @Override
        protected Intent doWork(Void... params) {
            try {
                synchronized (lock) {
                    // Runs under the shared lock and only when no folder id is known yet.
                    if (appFolderId == null) {
                        ensureAppFolder();
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                // User needs to authorize first
                return e.getIntent();
            } catch (Exception e) {
                // Any other error is kept for onCancelled, and cancelling routes it to the
                // activity's error handler.
                lastException = e;
                cancel(true);
            }
            return null;
        }

        /**
         * Searches Drive for a non-trashed folder with the app folder's name, takes the first
         * exact match and sets appFolderId and enabled; when none is found, creates the folder and
         * stores its id.
         */
        public final void ensureAppFolder() throws IOException {
            String appFolderName = getAppFolderName();
            Log.d("GDriveRest", "getAppFolderId: getting " + appFolderName + " folder");
            // The folder name is placed in the query unescaped.
            FileList rootListResult = drive.files().list()
                    .setSpaces("drive")
                    .setQ("trashed = false and name = '" + appFolderName + "' and mimeType = 'application/vnd.google-apps.folder'")
                    .setFields("files(id, name, parents)")
                    .execute();

            List<com.google.api.services.drive.model.File> driveFiles = rootListResult.getFiles();
            // Reset first so a failed lookup cannot leave a previous id behind.
            appFolderId = null; // reset it
            if (driveFiles != null) {
                for (com.google.api.services.drive.model.File driveFile : driveFiles) {
                    Log.d("GDriveRest", "getAppFolderId: " + driveFile.getName());
                    Log.d("GDriveRest", "getAppFolderId: parents: " + TextUtils.join(" ", driveFile.getParents()));
                    // First exact name match wins, even if several folders carry the name.
                    if (driveFile.getName().equals(appFolderName)) {
                        Log.d("GDriveRest", "getAppFolderId: found " + appFolderName + " folder");
                        appFolderId = driveFile.getId();
                        enabled = true;
                        Log.d("GDriveRest", "getAppFolderId: with ID " + driveFile.getId());
                        break;
                    }
                }
            }
            if (appFolderId != null) {
                Log.d("GDriveRest", "getAppFolderId: found app folder: " + appFolderId);
            } else {
                // Create folder
                com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
                // Created with no parents set, so Drive places it at the top level of the account.
                folder.setMimeType("application/vnd.google-apps.folder");
                folder.setName(appFolderName);
                folder.setDescription(appFolderName + " application folder");

                Log.d("GDriveRest", "getAppFolderId: creating appFolder");
                folder = drive.files().create(folder).setFields("id").execute();
                appFolderId = folder.getId();
                enabled = true;
                Log.d("GDriveRest", "getAppFolderId: appFolderId " + appFolderId);
            }
        }

        /**
         * Folder name depends on the edition; any error reading it falls back to the default name.
         */
        public final String getAppFolderName() {
            try {
                if (AppUtils.isPartnerEdition()) {
                    return "PartnerLedger";
                } else {
                    return "ScanWritr";
                }
            } catch (Throwable t) {
                AppUtils.logError(t);
                return "ScanWritr";
            }
        }

        @Override
        protected void onResult(Intent result) {
            // Runs after doWork, with null when no authorisation is needed.
            onAuthIntent(result);
        }

        @Override
        protected void onCancelled() {
            AppController.setTorchMode(false);
            try {
                // Passes the exception stored by doWork; an Error thrown by the handler is logged.
                activity.handleGDriveError(lastException);
            } catch (Error e) {
                Log.e("GDriveRest", "onCancelled: ", e);
            }
        }

        /**
         * Starts a queue drain and sync in either case. An authorisation intent is launched with
         * request code 25 only when appFolderOnly is set; otherwise torch mode is turned off.
         */
        public void onAuthIntent(Intent result) {
            drainQueueAndSync();
            if (result != null) {
                if (appFolderOnly) {
                    activity.startActivityForResult(result, 25);
                } else {
                    AppController.setTorchMode(false);
                }
            }
        }
    }

    /**
     * Walks the already moved directory toDir and moves the record of each file from the same
     * relative path under fromDir, so it must run after the local move has taken place.
     */
    public void moveDirContents(File fromDir, File toDir) {
        if (toDir.isDirectory()) {
            for (String child : toDir.list()) {
                File movedFile = new File(toDir.getAbsolutePath(), child);
                File oldFile = new File(fromDir.getAbsolutePath(), child);
                if (movedFile.isDirectory()) {
                    moveDirContents(oldFile, movedFile);
                } else {
                    moveInSyncDb(oldFile, movedFile);
                }
            }
        }
    }

    /**
     * Returns the current service, possibly null before init or after signOut.
     */
    public Drive getDriveService() {
        return driveService;
    }

    @Override
    public void copyFile(File fromFile, File toFile) {
        // Copies in Drive in the background, then queues the move in the database for later
        // replay.
        moveDirectory(fromFile, toFile, false);
        recordMove(fromFile, toFile);
    }

    @Override
    public File getCacheRoot2() {
        // Returns the file currently being uploaded, or null.
        return uploadingFile;
    }

    /**
     * Downloads by recorded id; a file without one only shows a toast.
     */
    public void downloadFileFromGDrive(Context context, final File file, final boolean isOpening) {
        String fileId = getFileGDriveId(file);
        Log.d("GDriveRest", "downloadFileFromGDrive: fileId " + fileId);
        if (fileId == null) {
            Toast.makeText(context, "GDrive ID not found", Toast.LENGTH_SHORT).show();
            return;
        }

        downloadFileWithProgress(context, file, fileId, isOpening);
    }

    /**
     * Resolves a cloud folder path to a Drive folder id, walking up through its parents until a
     * path has no parent, which resolves to the app folder. With createIfNotFound each missing
     * folder is created top-down; otherwise a missing one gives null. For "Work/2024" the id of
     * "Work" under the app folder is found first, then "2024" inside it.
     */
    public String getDriveFolderId(String driveFolder, boolean createIfNotFound) {
        // Null, empty, "/" and ".gdrive" all mean the app folder itself.
        if (driveFolder != null && !driveFolder.isEmpty() && !driveFolder.equals("/") && !driveFolder.equals(".gdrive")) {
            // Not the root folder, resolve it through its parent
            Log.d("GDriveRest", "getDriveFolder: -----");
            Log.d("GDriveRest", "getDriveFolder: " + driveFolder);
            String parent = new File(driveFolder).getParent();
            String name = (new File(driveFolder)).getName();
            Log.d("GDriveRest", "getDriveFolder: " + name);
            Log.d("GDriveRest", "getDriveFolder: " + parent);
            String parentId;
            // A path with no parent sits directly under the app folder.
            if (parent == null) {
                parentId = appFolderId;
            } else {
                parentId = getDriveFolderId(parent, createIfNotFound);
            }
            // A missing parent ends the lookup; nothing below it is created.
            if (parentId == null) return null;

            Drive driveService = getDriveService();
            try {
                // The query only narrows by "name contains", so entries such as "Workshop" can
                // come back for "Work"; the loop below picks the exact match.
                FileList rootListResult = driveService.files().list()
                        .setQ("trashed = false and name contains '" + escapeQuery(name) + "'"
                                + " and mimeType = 'application/vnd.google-apps.folder'"
                                + " and '" + parentId + "' in parents")
                        .execute();

                List<com.google.api.services.drive.model.File> driveFiles = rootListResult.getFiles();

                String rootId = null;

                for (com.google.api.services.drive.model.File driveFile : driveFiles) {
                    // Case-insensitive match, so "work" and "Work" resolve to the same folder.
                    if (driveFile.getName().toLowerCase().equals(name.toLowerCase())) {
                        rootId = driveFile.getId();
                        break;
                    }
                }

                if (rootId != null) {
                    return rootId;
                } else if (!createIfNotFound) {
                    return null;
                } else {
                    // Folder was not found, create a folder
                    com.google.api.services.drive.model.File fileInfo = new com.google.api.services.drive.model.File();
                    // Creates the missing folder inside the resolved parent.
                    fileInfo.setName(name);
                    List<String> parents = new ArrayList();
                    parents.add(parentId);
                    fileInfo.setParents(parents);
                    fileInfo.setMimeType("application/vnd.google-apps.folder");
                    fileInfo = driveService.files().create(fileInfo).setFields("id").execute();
                    return fileInfo.getId();
                }
            } catch (IOException e) {
                Log.e("GDriveRest", "getFolderId: ", e);
                // A failed lookup or create gives null, which callers treat as not found.
                return null;
            }
        } else {
            // Root-like paths resolve to the stored app folder id, which may itself be null.
            return appFolderId;
        }
    }

    /**
     * Fetches only the thumbnail part of a .swrd document with two ranged downloads. The first
     * range, from byte 0 to SwrdArchive.defaultMask, is parsed by readImageSize; the result's
     * height is used as the start offset and its width as the byte length of the second range.
     * Returns true when the file on disk has exactly that length.
     */
    @Override
    public boolean downloadThumbForSwrd(String driveId, File localFile) {
        try {
            Log.d("GDriveRest", "downloadThumbForSWRD: " + driveId);
            Drive driveService = getDriveService();
            Drive.Files.Get request = driveService.files().get(driveId);
            HttpHeaders headers = request.getRequestHeaders();
            // The Range header makes Drive send only the leading bytes instead of the whole
            // document.
            headers.setRange("bytes=0-" + SwrdArchive.defaultMask);
            request.setRequestHeaders(headers);
            CloudStaticLogic.Dimensions mask;
            try (InputStream maskStream = request.executeMediaAsInputStream()) {
                mask = CloudStaticLogic.readImageSize(maskStream);
            }
            // A header that cannot be parsed ends the fetch as failed.
            if (mask == null) return false;

            Log.d("GDriveRest", "downloadThumbForSWRD: thumbnail length " + mask.width);

            Drive.Files.Get request2 = driveService.files().get(driveId);
            HttpHeaders headers2 = request2.getRequestHeaders();
            // The end is inclusive, hence the minus 1. With height 512 and width 2048 the header
            // asks for bytes=512-2559, which is 2048 bytes.
            headers2.setRange("bytes=" + mask.height + "-" + (mask.height + mask.width - 1));
            request2.setRequestHeaders(headers2);
            try (InputStream inputStream = request2.executeMediaAsInputStream();
                 FileOutputStream outputStream = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[10240];
                int length = 0;
                // Copies in 10 KiB chunks until the stream reports no more data.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }
            Log.d("GDriveRest", "downloadThumbForSWRD: " + localFile.length() + " / " + mask.width);
            // A shorter file means the transfer stopped early and counts as failed.
            return localFile.exists() && localFile.length() == mask.width;
        } catch (GoogleJsonResponseException e) {
            logJsonError("downloadThumbForSWRD", e);
            // A Drive JSON error is logged and reported as true, while an I/O error gives false.
            return true;
        } catch (IOException e) {
            Log.e("GDriveRest", "downloadThumbForSWRD: ", e);
            return false;
        }
    }

    /**
     * Downloads one file under the shared lock with a cancellable snackbar, then refreshes it in
     * the list and either opens it or shows a toast and syncs.
     */
    public void downloadFileWithProgress(final Context context, final File file, final String fileId, final boolean isOpening) {
        // The service is read once on the calling thread, before the task runs.
        final Drive driveService = getDriveService();

        new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                synchronized (lock) {
                    publishProgress();

                    return downloadFile(file, driveService, fileId);
                }
            }

            @Override
            protected void onResult(Boolean result) {
                finishDownload(result);
            }

            @Override
            protected void onProgress(Void... params) {
                showStart(params);
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }
            }

            // The snackbar is dismissed whether or not the download worked.
            protected void finishDownload(Boolean result) {
                AppController.setTorchMode(false);

                if (progressSnackbar != null) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }

                if (result) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                    AppController.refreshFile(file);

                    // When opening, the document is shown without a follow-up sync.
                    if (isOpening) {
                        AppController.openDocument(file);
                    } else {
                        AppController.showToast("Downloaded #file#".replace("#file#", AppUtils.getBaseName(file)));
                        syncAll();
                    }
                } else {
                    AppController.showToast("Download failed");
                }
            }

            protected void showStart(Void... params) {
                progressSnackbar = AppController.showSnackbar(StringResources.downloading_gdrive, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
                AppController.setTorchMode(true);
            }
        }.executeParallel();
    }

    /**
     * Downloads a list of entries with a cancellable progress dialog. Folders become real folders
     * in the documents root, placeholders are turned into real files there, and the folder view is
     * rebuilt when the task ends or is cancelled.
     */
    @Override
    public void downloadFiles(Context context, final List files) {
        final String currentFolder = AppUtils.getCurrentFolder();

        final String rootFolder = AppUtils.getDocumentsFolder(true);

        final ArrayList<File> downloadedFiles = new ArrayList();
        // Total used for the "i of n" progress message.
        final int totalWork = files.size();

        final ProgressDialogFragment progressDialog = ProgressDialogFragment.createInstance();
        progressDialog.setTitle(context.getString(StringResources.downloading_files));
        progressDialog.setMessage(CloudStaticLogic.getDownloadingMessage(1, totalWork));

        BackgroundTask task = new BackgroundTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doWork(Void... params) {
                int i = 0;

                for (File file : (List<File>) files) {
                    if (isCancelled()) return false;
                    Log.d("GDriveRest", "downloadFilesFromGDrive:doInBackground: downloading " + file.getAbsolutePath());
                    i++;
                    publishProgress(i);
                    // A folder entry is recreated by name in the documents root; nothing inside it
                    // is downloaded here.
                    if (file.isDirectory()) {
                        File targetFolder = new File(rootFolder, file.getName());
                        targetFolder.mkdirs();
                        file = targetFolder;
                    } else {
                        String fileId = "";
                        // A placeholder in Temp supplies its id and is replaced by a file of the
                        // same name in the documents root. If that file already exists, the entry
                        // is skipped and not counted as downloaded.
                        if (isDownloadable(file)) {
                            Log.d("GDriveRest", "downloadFilesFromGDrive: in tmp folder");
                            fileId = getFileGDriveId(file);
                            Log.d("GDriveRest", "downloadFilesFromGDrive: tmp id " + fileId);
                            file = new File(rootFolder, file.getName());
                            if (file.exists()) continue;
                            setGDriveId(file, currentFolder, fileId);
                        }
                        // An empty or null id is looked up again by the target path.
                        if (fileId == null || fileId.isEmpty()) fileId = getFileGDriveId(file);

                        Log.d("GDriveRest", "downloadFilesFromGDrive: fileId " + fileId);

                        // A file without an id stops the whole batch with false; files already
                        // downloaded keep their records.
                        if (fileId == null || fileId.isEmpty()) return false;

                        Log.d("GDriveRest", "downloadFilesFromDropbox:doInBackground: " + file.getAbsolutePath());

                        // The download result is not checked, so the file is listed for refresh
                        // either way.
                        downloadFile(file, getDriveService(), fileId);
                    }
                    downloadedFiles.add(file);
                }
                return true;
            }

            @Override
            protected void onResult(Boolean result) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
                for (File file : downloadedFiles) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                    AppController.refreshFile(file);
                }
                // Rebuilds the folder view so placeholders for the downloaded documents disappear.
                updateFolderAsync(true);
            }

            @Override
            protected void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }

                for (File file : downloadedFiles) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                }
                updateFolderAsync(true);
            }

            @Override
            protected void onProgress(Integer... progress) {
                int i = progress[0];
                try {
                    ProgressDialogFragment.getInstance().setMessage(CloudStaticLogic.getDownloadingMessage(i, totalWork));
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
            }
        };

        // The dialog needs the main activity's fragment manager and holds the task so it can
        // cancel it.
        ScanWritrMain activity = (ScanWritrMain) AppController.getActivity();
        progressDialog.setTask(task);
        progressDialog.show(activity.getSupportFragmentManager(), "AbxProgressDialog");

        task.executeParallel(new Void[0]);
    }

    /**
     * True while the path is in the update queue.
     */
    @Override
    public boolean isSyncable(File file) {
        return syncDb.isInQueue(file.getAbsolutePath());
    }

    /**
     * Mirrors a local folder move or copy in Drive on a background task under the shared lock.
     */
    @Override
    public void moveDirectory(final File fromFile, final File toFile, final boolean copyOnly) {
        BackgroundTask task = new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                synchronized (lock) {
                    if (!copyOnly) {
                        return moveDirAsync(fromFile, toFile);
                    } else {
                        return doCopy(fromFile, toFile);
                    }
                }
            }

            @Override
            protected void onResult(Boolean result) {
                finishMove(result);
            }

            private void finishMove(Boolean result) {
                AppController.setTorchMode(false);
            }
        };

        // For a move, the database records are moved right away on the calling thread, before the
        // Drive move runs.
        if (!copyOnly) {
            moveDirContents(fromFile, toFile);
        }
        AppController.setTorchMode(true);
        task.executeParallel(new Void[0]);
    }

    /**
     * For a placeholder, reads the document's real name from Drive in the background, refuses when
     * a local file with that name exists, records the id for the target path and starts the
     * download.
     */
    public void downloadFileByName(final Context context, final File file, final boolean isOpening) {
        final String fileId = getFileGDriveId(file);

        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doWork(Void... params) {
                return getDriveFileName(fileId, getDriveService());
            }

            @Override
            protected void onResult(String result) {
                finishDownload(result);
            }

            private void finishDownload(String filename) {
                // A null name means the Drive lookup failed.
                if (filename == null) {
                    AppController.showToast("Download failed");
                    return;
                }
                String rootFolder = AppUtils.getDocumentsDir();
                File targetFile = new File(rootFolder, filename);
                if (targetFile.exists()) {
                    AppController.showToast(context.getString(StringResources.local_conflict));
                    return;
                }
                String currentFolder = AppUtils.getCurrentFolder();
                // The record must exist before the download, so downloadFile updates it instead of
                // adding a second one.
                setGDriveId(targetFile, currentFolder, fileId);
                downloadFileWithProgress(context, targetFile, fileId, isOpening);
            }
        }.executeParallel();
    }

    /**
     * Downloads a Drive document's content to a temporary file in the Downloads cache, moves it
     * onto the target and stores the new timestamps, updating or adding the record. Returns true
     * on success and false after logging any error.
     */
    public Boolean downloadFile(File file, Drive service, String fileId) {
        try {
            // getDownloadFile already removes an old temp file; this check repeats that.
            File tmpFile = getDownloadFile(file);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            // Writing to a temp file first leaves the target untouched until the whole content has
            // arrived.
            try (FileOutputStream tmpOut = new FileOutputStream(tmpFile)) {
                service.files().get(fileId).setFields("id, modifiedTime")
                        .executeMediaAndDownloadTo(tmpOut);
            }

            // The modification time is read in a separate request after the content.
            com.google.api.services.drive.model.File md = service.files().get(fileId)
                    .setFields("modifiedTime").execute();

            long cloudModified = md.getModifiedTime().getValue();
            Log.d("GDriveRest", "downloadFileAsync:doInBackground: mCloud modified " + cloudModified);

            // Timestamps are taken after the rename, so the stored local sync time is the new
            // file's lastModified.
            tmpFile.renameTo(file);
            if (syncDb.isInCloud(file.getAbsolutePath())) {
                syncDb.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(), cloudModified);
            } else {
                syncDb.addFile(fileId, file.getAbsolutePath(),
                        AppUtils.getRelativeFolder(file),
                        file.getName(),
                        file.lastModified(),
                        cloudModified);
            }
            return true;
        } catch (GoogleJsonResponseException e) {
            logJsonError("downloadFileAsync:doInBackground", e);
        } catch (IOException e) {
            Log.e("GDriveRest", "downloadFileAsync:doInBackground: ", e);
        } catch (Exception e) {
            Log.e("GDriveRest", "downloadFileAsync:doInBackground: ", e);
        }
        return false;
    }

    /**
     * Returns the base directory followed by "GDrive", the given name and a trailing separator,
     * creating it if needed. For "Temp" that is <base>GDrive/Temp/.
     */
    @Override
    public String getCacheDir(String directory) {
        String root = AppUtils.getBaseDir();
        String cacheRoot = root + "GDrive" + File.separator + directory + File.separator;
        File dir = new File(cacheRoot);
        if (!dir.exists()) dir.mkdirs();

        return cacheRoot;
    }

    /**
     * Uploads several paths with a cancellable progress dialog, updating entries that have a Drive
     * id and creating the rest, then rebuilds the folder view.
     */
    @Override
    public void uploadFilePaths(Context context, String[] fileList) {
        // An empty list shows no dialog at all.
        if (fileList.length == 0) {
            return;
        }

        final ProgressDialogFragment progressDialog = ProgressDialogFragment.createInstance();
        progressDialog.setTitle(context.getString(StringResources.uploading_files));
        progressDialog.setMessage(CloudStaticLogic.getUploadingMessage(1, fileList.length));
        BackgroundTask task = new BackgroundTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                int i = 0;
                for (String filePath : fileList) {
                    if (isCancelled()) return false;
                    File file = new File(filePath);

                    // Progress counts every path, including those for which resolveUploadFile
                    // returns null and that are skipped.
                    File fileToUpload = CloudStaticLogic.resolveUploadFile(context, file);
                    i++;
                    publishProgress(i);
                    if (fileToUpload != null) {
                        String fileId = getFileGDriveId(fileToUpload);

                        // Upload results are not checked; errors were already logged by the upload
                        // methods.
                        if (fileId != null) {
                            uploadWithId(fileToUpload, fileId);
                        } else {
                            uploadWithoutId(fileToUpload);
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onResult(Boolean result) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }

                // Rebuilds the folder view whether the batch ended normally or was cancelled.
                updateFolderAsync(true);
            }

            @Override
            protected void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
                updateFolderAsync(true);
            }

            @Override
            protected void onProgress(Integer... progress) {
                int i = progress[0];
                try {
                    ProgressDialogFragment.getInstance().setMessage(CloudStaticLogic.getUploadingMessage(i, fileList.length));
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
            }
        };

        ScanWritrMain activity = (ScanWritrMain) AppController.getActivity();
        progressDialog.setTask(task);
        progressDialog.show(activity.getSupportFragmentManager(), "AbxProgressDialog");

        task.executeParallel(new Void[0]);
    }

    /**
     * Mirrors a single-file move or copy in Drive under the shared lock, then syncs the folder
     * whatever the result.
     */
    @Override
    public void transferFile(final File fromFile, final File toFile, final boolean copyOnly) {
        BackgroundTask task = new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                synchronized (lock) {
                    if (!copyOnly) {
                        return doMove(fromFile, toFile);
                    } else {
                        return doCopy(fromFile, toFile);
                    }
                }
            }

            @Override
            protected void onResult(Boolean result) {
                AppController.setTorchMode(false);
                syncAll();
            }
        };

        AppController.setTorchMode(true);
        task.executeParallel(new Void[0]);
    }

    /**
     * Placeholders are downloaded by their Drive name, real files by their recorded id.
     */
    @Override
    public void downloadFileWithPrompt(Context context, File file, boolean isOpening) {
        if (isDownloadable(file)) {
            downloadFileByName(context, file, isOpening);
        } else {
            downloadFileFromGDrive(context, file, isOpening);
        }
    }

    /**
     * True for paths inside the Temp directory, that is, placeholders for cloud-only entries.
     */
    @Override
    public boolean isDownloadable(File file) {
        if (file == null) return false;
        String filePath = file.getAbsolutePath();
        String rootPath = getAccountName();
        return filePath.startsWith(rootPath);
    }

    /**
     * A recorded file outside the Temp area counts as remote.
     */
    @Override
    public boolean isRemoteFile(File file) {
        if (syncDb == null) return false;
        return syncDb.isInCloud(file.getAbsolutePath()) && !isDownloadable(file);
    }

    /**
     * Temp target in the Downloads cache named after the target file; an existing one is deleted
     * first.
     */
    public File getDownloadFile(File targetFile) {
        File newFile = new File(getDownloadsDir(), targetFile.getName());
        if (newFile.exists()) {
            newFile.delete();
        }

        return newFile;
    }

    /**
     * Queues the path with the purge flag set.
     */
    @Override
    public void purgeFile(File file) {
        queueFileForUpload(file, true);
    }

    public String getDownloadsDir() {
        return getCacheDir("Downloads");
    }

    /**
     * Returns the stored thumb timestamp for the path, or 0 without a database.
     */
    @Override
    public long getRemoteSize(File fileName) {
        if (syncDb == null) return 0;
        return syncDb.getThumbTimestampByPath(fileName.getAbsolutePath());
    }

    /**
     * Returns 0 when the file is in sync, otherwise the recorded cloud timestamp minus the file's
     * lastModified. Out of sync means Drive changed since the last sync, or the file exists and
     * was edited locally; with cloud 5000, cloud sync 4000 and lastModified 3000 the result is
     * 2000.
     */
    @Override
    public long getCloudSize(File file) {
        if (syncDb == null) return 0;
        long localTimestamp = syncDb.getLocalSyncTimestamp(file.getAbsolutePath());
        long cloudSyncTimestamp = syncDb.getCloudSyncTimestamp(file.getAbsolutePath());
        long cloudTimestamp = syncDb.getCloudTimestamp(file.getAbsolutePath());
        Log.d("GDriveRest", "checkSync: " + file.getAbsolutePath());
        Log.d("GDriveRest", "checkSync: localSyncTime " + localTimestamp);
        Log.d("GDriveRest", "checkSync: localModified " + file.lastModified());
        Log.d("GDriveRest", "checkSync: cloudSyncTime " + cloudSyncTimestamp);
        Log.d("GDriveRest", "checkSync: cloudModified " + cloudTimestamp);
        // A cloud change is checked first and takes precedence over a local edit.
        if (cloudTimestamp != cloudSyncTimestamp) {
            Log.d("GDriveRest", "checkSync: out of sync (1)");
            return cloudTimestamp - file.lastModified();
        } else if (file.exists() && file.lastModified() != localTimestamp) {
            Log.d("GDriveRest", "checkSync: out of sync (2)");
            return cloudTimestamp - file.lastModified();
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds an entry's path by climbing parent by parent until the app folder, for example
     * "/Work/Scan.swrd" for Scan.swrd in folder Work. Returns null for trashed entries, entries
     * with zero or several parents, and any error.
     */
    public String getCloudPath(Drive driveService, String fileId) {
        try {
            Log.d("GDriveRest", "getCloudPath: id " + fileId + " / " + appFolderId);

            com.google.api.services.drive.model.File d = driveService.files().get(fileId)
                    .setFields("name, parents, id, trashed")
                    .execute();

            // A trashed entry or ancestor makes the whole path null.
            if (d.getTrashed()) {
                return null;
            }

            List<String> parents = d.getParents();
            // Exactly one parent is required to follow the chain upward.
            if (parents != null && parents.size() == 1) {
                String pid = parents.get(0);
                if (pid.equals(appFolderId)) {
                    return "/" + d.getName();
                } else {
                    Log.d("GDriveRest", "getCloudPath: parent id " + pid);
                    String parentPath = getCloudPath(driveService, pid);
                    if (parentPath == null) {
                        return null;
                    } else {
                        return parentPath + "/" + d.getName();
                    }
                }
            } else {
                Log.d("GDriveRest", "getCloudPath: could not find parents");
                return null;
            }
        } catch (GoogleJsonResponseException e) {
            logJsonError("getCloudPath", e);
            return null;
        } catch (IOException e) {
            Log.e("GDriveRest", "getCloudPath: ", e);
            return null;
        }
    }

    /**
     * Only clears the database; unlike signOut, the service and folder id stay set.
     */
    @Override
    public void prepareSignOut() {
        if (syncDb != null) {
            syncDb.resetDatabase();
        }
    }

    /**
     * Deletes a recorded file from Drive in the background under the shared lock, reports the
     * result and rebuilds the folder view; a file without an id is ignored.
     */
    @Override
    public void deleteFromCloudAsync(final Context context, final File file) {
        final String fileId = getFileGDriveId(file);
        if (fileId == null) return;
        final BackgroundTask task = new BackgroundTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doWork(Void... params) {
                synchronized (lock) {
                    return deleteFileAsync(fileId, file);
                }
            }

            @Override
            protected void onResult(Boolean result) {
                finishDelete(result);
            }

            protected void finishDelete(Boolean result) {
                AppController.setTorchMode(false);
                if (result) {
                    AppController.showToast("Deleted #file# from cloud.".replace("#file#",
                            AppUtils.getBaseName(file)));
                } else {
                    AppController.showMessage(StringResources.delete_failed);
                }
                // Runs after both success and failure.
                updateFolderAsync(true);

            }

        };
        AppController.setTorchMode(true);
        task.executeParallel(new Void[0]);
    }

    /**
     * Drops the record and then deletes the Drive entry, on the calling thread. A Drive JSON error
     * is logged and still returns true; other I/O errors return false, with the record already
     * gone.
     */
    public Boolean deleteFileAsync(String fileId, File file) {
        Log.d("GDriveRest", "deleteFileAsync:doInBackground: deleting " + fileId);
        Drive driveService = getDriveService();
        // The record is removed before the request, so it is gone even when the delete fails.
        syncDb.deleteFileRecord(file.getAbsolutePath());
        try {
            // Delete on gdrive
            driveService.files().delete(fileId).execute();
        } catch (GoogleJsonResponseException e) {
            logJsonError("deleteFileAsync:doInBackground", e);
        } catch (IOException e) {
            Log.e("GDriveRest", "deleteFileAsync:doInBackground: ", e);
            return false;
        }
        return true;
    }

    /**
     * Replays the database's update queue in one background task, then rebuilds the folder view.
     * When not connected, already draining, or the queue is empty, it just starts the folder
     * update.
     */
    @Override
    public void drainQueueAndSync() {
        if (!isEnabled()) {
            return;
        }
        // Without a connection only the folder update is tried, and it returns early until the app
        // folder is known.
        if (!isConnected()) {
            updateFolderAsync(true);
            return;
        }
        Log.d("GDriveRest", "cleanUpdateQueueAsync: cleaning update queue.");
        // A drain already running will rebuild the folder view when it ends; this call only starts
        // an extra update.
        if (cleanupTask != null) {
            updateFolderAsync(true);
            return;
        }
        if (syncDb.isQueueEmpty()) {
            updateFolderAsync(true);
            return;
        }
        cleanupTask = new BackgroundTask<Void, Boolean, Void>() {

            @Override
            protected Void doWork(Void... params) {
                synchronized (lock) {
                    publishProgress(false);
                    // Processes one entry per pass and publishes true to redraw the list, until
                    // the queue is empty, sync is disabled or the task is cancelled.
                    do {
                        if (!processUpdateQueue()) {
                            return null;
                        }
                        Log.d("GDriveRest", "cleanUpdateQueueAsync:doInBackground: updating");
                        publishProgress(true);
                    } while (!isCancelled());
                }
                return null;
            }

            @Override
            protected void onResult(Void result) {
                AppController.setTorchMode(false);
                Log.d("GDriveRest", "cleanUpdateQueueAsync:onPostExecute: cleaning update queue done.");
                cleanupTask = null;
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }
                // A folder update without its progress flag runs once the queue is empty.
                updateFolderAsync(false);
            }

            @Override
            protected void onProgress(Boolean... refresh) {
                try {
                    boolean refreshFiles = refresh.length > 0 ? refresh[0] : false;
                    AppController.setTorchMode(true);
                    if (refreshFiles) {
                        // Redraws the page list after each processed entry, when the list exists.
                        BaseAdapter adapter = AppUtils.pageIndex;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Throwable t) {
                    AppUtils.logError(t);
                }
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                    progressSnackbar = null;
                }
                cleanupTask = null;
            }
        };
        // The snackbar's cancel button cancels the drain; cleanupTask is already assigned when the
        // button can be pressed.
        progressSnackbar = AppController.showSnackbar(StringResources.synchronizing_gdrive, StringResources.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupTask.cancel(true);
            }
        });
        cleanupTask.executeParallel(new Void[0]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Same test as isUploadable, but false without a database: the recorded cloud timestamp equals
     * the cloud sync timestamp.
     */
    @Override
    public boolean isSyncableDocument(File file) {
        if (syncDb == null) return false;
        return syncDb.getCloudTimestamp(file.getAbsolutePath()) == syncDb.getCloudSyncTimestamp(file.getAbsolutePath());
    }

    /**
     * Joins folder and name with the platform separator and checks that cloud path.
     */
    public boolean existsInFolder(String folder, String filename) {
        return existsInCloud(folder + File.separator + filename);
    }

    /**
     * True when the parent folder exists in Drive and holds a non-trashed entry with exactly this
     * name; a missing folder or any error gives false.
     */
    public boolean existsInCloud(String path) {
        File file = new File(path);
        // The folder is only looked up, never created.
        String rootId = getDriveFolderId(file.getParent(), false);
        if (rootId == null) {
            return false;
        }

        Drive driveService = getDriveService();
        // Look for an entry with the same name in the folder
        try {
            // Drive's name equality, unlike the contains query in getDriveFolderId, needs the
            // exact name; quotes and backslashes are escaped first.
            FileList folderListResult = (FileList) driveService.files().list()
                    .setQ("trashed = false and name = '" + escapeQuery(file.getName()) + "' and '" + rootId + "' in parents")
                    .execute();
            return folderListResult.getFiles().size() != 0;
        } catch (IOException e) {
            Log.e("GDriveRest", "existsInCloud: ", e);
            return false;
        }
    }

    /**
     * Turns the current local folder into its cloud folder path: ".gdrive" becomes the root "",
     * and ".gdrive/Work" becomes "Work".
     */
    public String getCloudFolderName() {
        String currentFolder = AppUtils.getCurrentFolder();

        if (currentFolder.equals(".gdrive")) {
            currentFolder = "";
        } else if (currentFolder.startsWith(".gdrive")) {
            // Eight characters cover ".gdrive" and the separator after it.
            currentFolder = currentFolder.substring(8);
        }
        return currentFolder;
    }

    /**
     * Same prefix stripping as getCloudFolderName, applied to the file's relative folder.
     */
    public String getCloudName(File file) {
        String parent = AppUtils.getRelativeFolder(file);
        if (parent.equals(".gdrive")) {
            parent = "";
        } else if (parent.startsWith(".gdrive")) {
            parent = parent.substring(8);
        }
        return parent;
    }

    /**
     * Turns an absolute local path under the .gdrive folder into a path starting with "/",
     * relative to that folder; paths outside it are returned unchanged.
     */
    public final String getRelativeCloudPath(File file) {
        String cloudPath = AppUtils.getDocumentsFolder(false) + ".gdrive";
        String toFolder = file.getAbsolutePath();
        if (toFolder.startsWith(cloudPath)) {
            toFolder = "/" + toFolder.substring(cloudPath.length());
        } else if ((toFolder + "/").equals(cloudPath)) {
            toFolder = "/";
        }
        return toFolder;
    }

    /**
     * Records which cloud version the cached thumbnail for this id belongs to;
     * retrieveThumbForFile compares against it.
     */
    @Override
    public void updateThumbTimestamp(String currentId, long cloudTimestamp) {
        syncDb.setThumbTimestamp(currentId, cloudTimestamp);
    }

    /**
     * Connects with an existing credential: builds the Drive service from the credential's own
     * transport and JSON factory, then looks up the app folder in the background.
     */
    public void initWithCredential(ScanWritrMain mainActivity, GoogleCredential credential, boolean appFolderOnly) {
        this.appFolderOnly = appFolderOnly;
        initSyncDb(mainActivity);
        // The root URL can be overridden with the system property cloud.drive.rootUrl and falls
        // back to Drive's default.
        driveService = new Drive.Builder(
                credential.getTransport(), credential.getJsonFactory(), credential)
                .setRootUrl(System.getProperty("cloud.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

        // Enabled before the app folder is known; isConnected stays false until AppFolderTask
        // stores its id.
        enabled = true;
        AppController.setTorchMode(true);
        new AppFolderTask(mainActivity).execute();
    }

    /**
     * Connects with an account credential: builds the Drive service over a new HTTP transport with
     * the default Jackson factory and the app's name, then looks up the app folder in the
     * background.
     */
    public void initWithAccount(ScanWritrMain mainActivity, GoogleAccountCredential credential, boolean appFolderOnly) {
        this.appFolderOnly = appFolderOnly;
        initSyncDb(mainActivity);

        // Initializing the drive api service
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The application name comes from the activity held by AppController, not from
        // mainActivity.
        ScanWritrMain activity = (ScanWritrMain) AppController.getActivity();

        driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName(activity.getString(StringResources.app_name))
                .setRootUrl(System.getProperty("cloud.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();

        enabled = true;
        AppController.setTorchMode(true);
        new AppFolderTask(mainActivity).execute();
    }
}
