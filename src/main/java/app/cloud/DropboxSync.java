/*
 * Keeps the app's local documents folder in step with a Dropbox account through the Dropbox v2
 * SDK, as one shared instance behind the CloudProvider interface. A client is built from a stored
 * or newly obtained OAuth token. Uploads, downloads, moves and deletes then run as BackgroundTasks
 * whose cloud work is serialized on the lock object, and their progress and completion callbacks
 * drive the snackbar, toasts and progress dialogs. A DropboxDatabaseHelper cache maps local paths
 * to Dropbox ids, revisions and sync timestamps, and comparing those timestamps decides which side
 * changed since the last sync. Cloud-only documents show up as empty placeholder files and folders
 * under the Temp dir returned by getAccountName, and syncFolder fills them in; local changes are
 * queued in the cache and replayed by drainQueueAndSync through processUpdateQueue.
 */
package app.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.snackbar.Snackbar;
import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanWritrMain;

import app.document.SwrdArchive;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.ProgressDialogFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DropboxSync implements CloudProvider {
    /**
     * Outcome of one upload. CONFLICT is returned only when Dropbox rejects the write because of a
     * path conflict, for example when the cached revision no longer matches the cloud copy.
     * Callers treat it apart from FAILED: a FAILED upload purges the file into the update queue, a
     * CONFLICT one does not.
     */
    public enum UploadResult { SUCCES, FAILED, CONFLICT }
    /**
     * Persistent map from local path to Dropbox id, revision and timestamps, plus the pending
     * update queue. It stays null until ensureCache runs, so several methods here check it for
     * null first.
     */
    public DropboxDatabaseHelper cache;

    /**
     * In-memory list of files that processUpdateQueue is handling at this moment. Each access
     * synchronizes on the list itself, and isLocalOnly reports membership in it.
     */
    public List updateQueue = new ArrayList<File>();
    /**
     * Null until initClientFromToken runs, and set back to null by logout. Most cloud calls check
     * it first and log "no client" instead of throwing.
     */
    public DbxClientV2 client;
    public boolean enabled = false;
    public Snackbar snackbar;
    public BackgroundTask syncTask;
    public BackgroundTask cleanupTask;
    /**
     * Each background task here runs its doInBackground inside synchronized(lock), so at most one
     * of them talks to Dropbox or changes the cache at a time; uploadFilePaths' batch loop and the
     * drain loop in drainQueueAndSync do not take it.
     */
    public final Object lock = new Object();
    /**
     * Set when an OAuth flow is launched so handleDbxError cannot start a second one; only logout
     * and resetAuth clear it.
     */
    public boolean authStarted = false;
    /**
     * The file whose single upload is running, or null. uploadFile refuses to start a second
     * upload while it is set, and the upload task's onPostExecute and onCancelled clear it.
     */
    public File pendingUpload = null;

    public static DropboxSync getInstance() {
        return instance;
    }


    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    public static DropboxSync instance = new DropboxSync();

    @Override
    public String getName() {
        return "Dropbox";
    }

    /**
     * Returns true only when the token came fresh from the OAuth result and was just saved. A
     * token already in the "dropbox" preferences also builds a client, but the method returns
     * false then, and with no token at all it also clears enabled. It never sets enabled to true
     * itself.
     */
    public boolean initClient(Context context) {
        ensureCache(context);

        SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("accessToken", null);
        if (accessToken == null) {
            Log.d("Dropbox", "initClient: from ouath");
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // commit() writes the preference synchronously, so the token is on disk before the
                // client is built from it.
                prefs.edit().putString("accessToken", accessToken).commit();
                initClientFromToken(accessToken);
                return true;
            }
            enabled = false;
            return false;
        }
        Log.d("Dropbox", "initClient: from settings");
        initClientFromToken(accessToken);
        return false;
    }

    /**
     * Forgets every cached sync record, asks Dropbox to revoke the current token if a client
     * exists, and then drops the client. Clearing authStarted lets the next invalid-token error
     * start a new OAuth flow.
     */
    public void logout() {
        cache.resetDatabase();
        DbxClientV2Base dbxClient = client;
        if (dbxClient != null) {
            try {
                // A failed revoke is only logged; the local state is reset either way.
                dbxClient.auth().tokenRevoke();
            } catch (DbxException e) {
                AppUtils.logError(e);
            }
        }
        client = null;
        enabled = false;
        authStarted = false;
    }

    @Override
    public void prepareSignOut() {
        if (cache != null) {
            cache.resetDatabase();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns 0 when both sides match the last sync; otherwise returns cloudTimestamp minus the
     * file's lastModified. The cloud side is checked first: a cloud time that differs from the
     * recorded cloud sync time counts as out of sync. Otherwise a local lastModified that differs
     * from the recorded local sync time does. Example: cloud 5000, cloud sync 4000, local 4500
     * gives 500; a negative result means the local file is newer. Without a cache it returns 0.
     */
    @Override
    public long getCloudSize(File file) {
        DropboxDatabaseHelper dropboxCache = cache;
        if (dropboxCache == null)
            return 0L;

        String cacheKey = file.getAbsolutePath();
        long localSyncTimestamp = dropboxCache.getLocalSyncTimestamp(cacheKey);
        long cloudSyncTimestamp = dropboxCache.getCloudSyncTimestamp(cacheKey);
        long cloudTimestamp = dropboxCache.getCloudTimestamp(cacheKey);

        Log.d("Dropbox", "checkSync: " + file.getAbsolutePath());
        Log.d("Dropbox", "checkSync: localSyncTime " + localSyncTimestamp);
        Log.d("Dropbox", "checkSync: localModified " + file.lastModified());
        Log.d("Dropbox", "checkSync: cloudSyncTime " + cloudSyncTimestamp);
        Log.d("Dropbox", "checkSync: cloudModified " + cloudTimestamp);

        if (cloudTimestamp != cloudSyncTimestamp) {
            Log.d("Dropbox", "checkSync: out of sync (1)");
            return cloudTimestamp - file.lastModified();
        } else if (file.lastModified() != localSyncTimestamp) {
            Log.d("Dropbox", "checkSync: out of sync (2)");
            return cloudTimestamp - file.lastModified();
        } else return 0L;
    }

    /**
     * Maps a document to the placeholder of the same name inside the Temp dir from getAccountName;
     * the folder part of the input path is dropped.
     */
    public File toTempFile(File file) {
        return new File(getAccountName(), file.getName());
    }

    /**
     * Files inside the Temp dir are cloud-only placeholders and have nothing to upload. Files the
     * cache already knows in the cloud overwrite their copy there, and new files are renamed when
     * the name is taken; isRemoteFile picks between the two.
     */
    @Override
    public void uploadFile(Context context, File file) {
        if (isDownloadable(file))
            return;

        File currentUpload = pendingUpload;
        // Only one single-file upload runs at a time. A repeated request for the same file and a
        // request for a different file get different toasts.
        if (currentUpload != null) {
            if (file.equals(currentUpload)) {
                Toast.makeText(context, StringResources.already_uploading, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, StringResources.wait_for_upload, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (client == null) {
            Log.d("Dropbox", "uploadFile: no client!");
            return;
        }
        // Set before the task starts; the task's completion and cancel callbacks clear it again.
        this.pendingUpload = file;

        // Files over 4194304 bytes (4 MiB, the session chunk size) go through the chunked session
        // upload; the rest are handed to uploadOneFile, which itself switches to a session only at
        // 8 MiB.
        if (file.exists() && file.length() > 4194304L) {
            uploadLargeFileAsync(context, file, isRemoteFile(file));
        } else {
            uploadFileAsync(context, file, isRemoteFile(file));
        }
    }

    public void uploadFileAsync(Context context, File file, boolean allowOverwrite) {
        DropboxSync dropbox = this;
        if (dropbox.client == null) {
            Log.d("Dropbox", "uploadFileAsync: no client!");
            return;
        }
        // publishProgress inside doInBackground makes onProgressUpdate show the snackbar on the UI
        // thread; its cancel button cancels this task, which then ends in onCancelled instead of
        // onPostExecute.
        new BackgroundTask<String, Void, UploadResult>() {
            @Override
            protected UploadResult doInBackground(String... params) {
                synchronized (lock) {
                    this.publishProgress();
                    // resolveUploadFile may hand back a different file than the one requested;
                    // null means there is nothing to upload and counts as FAILED.
                    File uploadFile = CloudStaticLogic.resolveUploadFile(context, file);
                    if (uploadFile == null) return UploadResult.FAILED;
                    return uploadOneFile(uploadFile, allowOverwrite);
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                AppController.setTorchMode(true);
                snackbar = AppController.showSnackbar(StringResources.uploading_dropbox, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }

            @Override
            protected void onPostExecute(UploadResult result) {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                // Cleared before the result is shown, so uploadFile accepts a new request as soon
                // as this one ends.
                pendingUpload = null;
                if (result == UploadResult.SUCCES) {
                    AppController.showToast(context.getString(StringResources.uploaded_file).replace("#file#", AppUtils.getBaseName(file)));
                    AppController.setAdVisible(false);
                } else if (result == UploadResult.FAILED) {
                    AppController.showMessage(StringResources.upload_failed);
                    // On FAILED the file is put in the cache's update queue with purge set, so a
                    // later queue drain handles it again; a CONFLICT result only shows the
                    // message.
                    purgeFile(file);
                    AppController.setAdVisible(false);
                } else {
                    AppController.showMessage(StringResources.upload_failed);
                    AppController.setAdVisible(false);
                }
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                pendingUpload = null;
                AppController.setAdVisible(false);
            }
        }.executeParallel();
    }

    /**
     * Same flow as uploadFileAsync, but always uses the chunked session upload and passes the task
     * along so it can check for cancellation between chunks. On CONFLICT it resyncs the current
     * folder instead of hiding the ad, and pendingUpload is cleared only after the result has been
     * handled.
     */
    public void uploadLargeFileAsync(Context context, File file, boolean allowOverwrite) {
        DropboxSync dropbox = this;
        BackgroundTask<String, Void, UploadResult> uploadTask = null;
        if (dropbox.client == null) {
            Log.d("Dropbox", "uploadFileAsync: no client!");
            return;
        }
        uploadTask = new BackgroundTask<String, Void, UploadResult>() {
            @Override
            protected UploadResult doInBackground(String... params) {
                synchronized (lock) {
                    this.publishProgress();
                    File uploadFile = CloudStaticLogic.resolveUploadFile(context, file);
                    if (uploadFile == null) return UploadResult.FAILED;
                    UploadResult result = uploadInSession(uploadFile, allowOverwrite, this);
                    return result;
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                AppController.setTorchMode(true);
                snackbar = AppController.showSnackbar(StringResources.uploading_dropbox, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }

            @Override
            protected void onPostExecute(UploadResult result) {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                if (result == UploadResult.SUCCES) {
                    AppController.showToast(context.getString(StringResources.uploaded_file).replace("#file#", AppUtils.getBaseName(file)));
                    AppController.setAdVisible(false);
                } else if (result == UploadResult.FAILED) {
                    AppController.showMessage(StringResources.upload_failed);
                    purgeFile(file);
                    AppController.setAdVisible(false);
                } else {
                    AppController.showMessage(StringResources.upload_failed);
                    syncFolder(false);
                }
                pendingUpload = null;
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                pendingUpload = null;
                AppController.setAdVisible(false);
            }
        };
        uploadTask.executeParallel();
    }

    /**
     * Picks the transfer by size: under 8388608 bytes (8 MiB) one upload request, otherwise a
     * session with no task, so that session cannot be cancelled. For example a 5,000,000-byte file
     * goes through uploadOneFileSmall.
     */
    public UploadResult uploadOneFile(File file, boolean allowOverwrite) {
        if (file.length() < 8388608L) {
            return uploadOneFileSmall(file, allowOverwrite);
        }
        return uploadInSession(file, allowOverwrite, null);
    }

    /**
     * Computes the cloud path from the file's folder relative to the documents root, for example
     * ".dropbox/Work" gives "/Work/". When overwriting is not allowed and the name is already
     * taken in the cloud, the local file is renamed to a unique name first, so the local and cloud
     * names stay the same.
     */
    public UploadResult uploadOneFileSmall(File file, boolean allowOverwrite) {
        Log.d("Dropbox", "uploadOneFileSmall: " + file.getAbsolutePath());
        String relativeFolder = AppUtils.getRelativeFolder(file);
        Log.d("Dropbox", "uploadOneFileSmall: " + relativeFolder);
        String cloudFolder = toCloudPathPrefix(relativeFolder);
        Log.d("Dropbox", "uploadOneFileSmall: " + cloudFolder);
        if (!allowOverwrite && existsInCloud(cloudFolder, file.getName())) {
            File uniqueFile = new File(file.getParent(), makeUniqueName(file, cloudFolder));
            AppUtils.renameTwf(file, uniqueFile);
            file = uniqueFile;
        }
        String cloudPath = cloudFolder + file.getName();
        Log.d("Dropbox", "uploadOneSmallFile: uploading to " + cloudPath);
        return uploadToDropbox(cloudPath, file);
    }

    /**
     * Uploads the whole file in one request and then records the result in the cache. With a
     * cached revision the write mode is update(rev), so Dropbox refuses the write if the cloud
     * copy changed since that revision; without one, it overwrites. Autorename is off, so a taken
     * name shows up as an error and is never silently renamed.
     */
    public final UploadResult uploadToDropbox(String cloudPath, File file) {
        if (client == null) {
            Log.d("Dropbox", "uploadToDropbox: no client!");
            return UploadResult.FAILED;
        }
        FileMetadata metadata = null;
        try (FileInputStream in = new FileInputStream(file)) {
            String rev = cache.getRevision(file.getAbsolutePath());
            metadata = client.files().uploadBuilder(cloudPath).withAutorename(false)
                    .withMode(rev == null ? WriteMode.OVERWRITE : WriteMode.update(rev)).uploadAndFinish(in);
            Log.d("Dropbox", "uploadFileAsync:doInBackground: wrote the file to cloud " + metadata.getName());
        } catch (FileNotFoundException e) {
            Log.e("Dropbox", "uploadFileAsync:doInBackground: file exception", e);
        } catch (UploadErrorException e) {
            // Only a path conflict returns CONFLICT. Any other upload error, like the other caught
            // exceptions, leaves metadata null and ends as FAILED below.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().getReason().isConflict()) {
                return UploadResult.CONFLICT;
            }
        } catch (DbxException e) {
            handleDbxError(e);
        } catch (IOException e) {
            Log.e("Dropbox", "uploadFileAsync:doInBackground: ioexception", e);
        }

        if (metadata != null) {
            // A cloud timestamp of 0 is taken to mean the cache has no entry for this file yet, so
            // a full entry is added; otherwise only the sync timestamps and revision are
            // refreshed. Both record the local lastModified and the server time as the new sync
            // point.
            if (cache.getCloudTimestamp(file.getAbsolutePath()) == 0L) {
                cache.addFile(file.getAbsolutePath(), metadata.getId(),
                        AppUtils.getRelativeFolder(file), file.getName(),
                        file.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            } else {
                cache.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(),
                        metadata.getServerModified().getTime(), metadata.getRev());
            }
            // A successful upload takes the file off the persistent update queue so the next queue
            // drain skips it.
            cache.removeFromQueue(file.getAbsolutePath());
            return UploadResult.SUCCES;
        }
        return UploadResult.FAILED;
    }

    /**
     * Chunked upload: a session start sends the first 4 MiB chunk, appends send full chunks, and
     * the finish call commits the rest. Example with 10,485,760 bytes: start sends 4,194,304
     * (offset 4,194,304); 6,291,456 remain, so one append (offset 8,388,608); 2,097,152 remain,
     * which is no more than a chunk, so finish commits them. A cancelled task returns FAILED
     * between steps.
     */
    public final UploadResult uploadInSession(File file, boolean allowOverwrite, BackgroundTask task) {
        long offset = 0;
        long chunkSize = 4194304L;
        FileMetadata metadata = null;
        String sessionId = null;
        String cloudFolder = toCloudPathPrefix(AppUtils.getRelativeFolder(file));
        File cloudFile = file;
        long fileSize = file.length();
        String cloudPath = null;
        // As in uploadOneFileSmall, a taken name without overwrite permission renames the local
        // file first; cloudFile then holds the new name and is used for the revision lookup and
        // the cache update.
        if (!allowOverwrite && existsInCloud(cloudFolder, file.getName())) {
            String newName = makeUniqueName(file, cloudFolder);
            cloudFile = new File(file.getParent(), newName);
            AppUtils.renameTwf(file, cloudFile);
        }
        cloudPath = cloudFolder + cloudFile.getName();
        Log.d("Dropbox", "uploadFileAsync:doInBackground: uploading to " + cloudPath);
        String rev = cache.getRevision(cloudFile.getAbsolutePath());

        // Up to three attempts. Each one reopens the file and skips to the current offset, so a
        // retry resends only what the server has not got. sessionId survives between attempts, so
        // the session is started only once.
        for (int i = 0; i < 3; i++) {
            InputStream in = null;
            try {
                in = new FileInputStream(cloudFile);
                in.skip(offset);

                if (task != null && task.isCancelled())
                    return UploadResult.FAILED;

                Log.d("Dropbox", "doInBackground: session started");
                // The start step runs only on the first attempt; later attempts go on with the
                // existing session from the saved offset.
                if (sessionId == null) {
                    UploadSessionStartResult startUploadResult = client.files().uploadSessionStart()
                            .uploadAndFinish(in, chunkSize);
                    sessionId = startUploadResult.getSessionId();
                    offset += chunkSize;
                }

                if (task != null && task.isCancelled())
                    return UploadResult.FAILED;

                // The cursor is rebuilt from offset on every attempt, so an offset corrected by
                // the server is used here.
                UploadSessionCursor cursor = new UploadSessionCursor(sessionId, offset);

                while (true) {
                    long remaining = fileSize - offset;

                    // The last part, at most one chunk, is committed together with the finish
                    // call; the revision check and disabled autorename work as in uploadToDropbox.
                    if (remaining <= chunkSize) {
                        if (task != null && task.isCancelled())
                            return UploadResult.FAILED;
                        Log.d("Dropbox", "doInBackground: finishing");
                        CommitInfo commitInfo = CommitInfo
                                .newBuilder(cloudPath)
                                .withAutorename(false)
                                .withMode((rev == null) ? WriteMode.OVERWRITE : WriteMode.update(rev))
                                .build();
                        metadata = client.files()
                                .uploadSessionFinish(cursor, commitInfo)
                                .uploadAndFinish(in, remaining);
                        Log.d("Dropbox", "doInBackground: finished");
                        break;
                    } else {
                        Log.d("Dropbox", "doInBackground: appending");
                        client.files()
                                .uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, chunkSize);
                        // Advances by the same 4 MiB as chunkSize; the new cursor tells the next
                        // append or the finish where this chunk ended.
                        offset += 4194304;
                        cursor = new UploadSessionCursor(sessionId, offset);
                        if (task != null && task.isCancelled())
                            return UploadResult.FAILED;
                    }
                }
                // the session is committed, no further attempt is needed
                break;
            } catch (RetryException e1) {
                // A RetryException pauses 100 ms before the next attempt; a NetworkIOException
                // retries at once. Both use up one of the three attempts.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                continue;
            } catch (NetworkIOException e) {
                continue;
            } catch (UploadSessionFinishErrorException e1) {
                // When the server reports a wrong offset, its correct offset is adopted and the
                // next attempt resumes from there. A path error ends the upload as CONFLICT or
                // FAILED, and anything else ends it as FAILED.
                if (e1.errorValue.isLookupFailed() && e1.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    offset = e1.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                } else if (e1.errorValue.isPath())
                    return (e1.errorValue.getPathValue().isConflict()) ? UploadResult.CONFLICT : UploadResult.FAILED;
                else {
                    Log.e("Dropbox", "uploadFileInSession: ", e1);
                    return UploadResult.FAILED;
                }
                continue;
            } catch (DbxException e1) {
                handleDbxError(e1);
                return UploadResult.FAILED;
            } catch (IOException e) {
                return UploadResult.FAILED;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                    }
                }
            }
        }

        // metadata stays null when every attempt failed; otherwise the cache is updated the same
        // way as after a single-request upload, under the possibly renamed path.
        if (metadata != null) {
            if (cache.getCloudTimestamp(cloudFile.getAbsolutePath()) == 0L) {
                cache.addFile(cloudFile.getAbsolutePath(), metadata.getId(),
                        AppUtils.getRelativeFolder(cloudFile), cloudFile.getName(),
                        cloudFile.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
            } else {
                cache.updateSyncTimestamps(cloudFile.getAbsolutePath(), cloudFile.lastModified(),
                        metadata.getServerModified().getTime(), metadata.getRev());
            }
            cache.removeFromQueue(cloudFile.getAbsolutePath());
            return UploadResult.SUCCES;
        }
        return UploadResult.FAILED;
    }

    /**
     * Lists the cloud folder recursively and copies each file's server time and revision into the
     * cache entry found by its Dropbox id. Entries that are not files fail the cast, and unknown
     * ids give a null key; both are skipped.
     */
    public final void refreshCloudTimestamps(String path) {
        try {
            ListFolderResult listFolderResult = client.files().listFolderBuilder(path)
                    .withRecursive(true)
                    .start();
            Iterator i = listFolderResult.getEntries().iterator();
            while (i.hasNext()) {
                try {
                    FileMetadata fileMetadata = (FileMetadata) (i.next());
                    String cacheKey = cache.getPathByDropboxId(fileMetadata.getId());
                    if (cacheKey != null) {
                        cache.updateCloudTimestamp(cacheKey, fileMetadata.getServerModified().getTime(), fileMetadata.getRev());
                    }
                } catch (Exception e) {
                }
            }
        } catch (DbxException e) {
            AppUtils.logError(e);
        }
    }

    @Override
    public String getCloudPathFor(File file) {
        // Placeholder thumbnail path in the Temp dir: base name plus "-small.jpg", with the
        // document's folder left out.
        return getAccountName() + File.separator + AppUtils.getBaseName(file) + "-small.jpg";
    }

    public DbxClientV2 getClientOrNull() {
        return this.client;
    }

    @Override
    public String getCacheDir(String subdir) {
        String baseDir = AppUtils.getBaseDir();
        String dirName = baseDir + "Dropbox" + File.separator + subdir + File.separator;
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirName;
    }

    @Override
    public File getCacheRoot() {
        return new File(AppUtils.getDocumentsFolder(false), ".dropbox");
    }

    /**
     * The cloud folder's entry in the documents grid; the same folder as getCacheRoot.
     */
    public File getFolder() {
        return getCacheRoot();
    }

    public String getDownloadsDir() {
        return getCacheDir("Downloads");
    }

    @Override
    public boolean isRemoteFile(File file) {
        // A file counts as remote when the cache knows it in the cloud and it is not a placeholder
        // under the Temp dir.
        if (cache == null) return false;

        return cache.isInCloud(file.getAbsolutePath()) && !isDownloadable(file);
    }

    /**
     * Walks the directory tree and queues, without purge, every file the cache knows in the cloud;
     * files never uploaded are left out.
     */
    public final void addDirToUpdateQueue(File subdir) {
        Log.d("Dropbox", "addDirToUpdateQueue: adding " + subdir + " to queue");
        for (File f : AppUtils.nonNullFiles(subdir.listFiles())) {
            if (f.isDirectory()) {
                addDirToUpdateQueue(f);
            } else {
                if (cache.isInCloud(f.getAbsolutePath())) {
                    Log.d("Dropbox", "addDirToUpdateQueue: adding " + f.getAbsolutePath() + " to queue");
                    addToUpdateQueue(f, false);
                }
            }
        }
    }

    /**
     * Records the rename in the cache's move queue, then queues the cloud-known files under the
     * new path so the next queue drain brings the cloud up to date.
     */
    public void onFileRenamed(File oldPath, File newPath) {
        if (cache != null) {
            cache.addToMoveQueue(oldPath, newPath);
            addDirToUpdateQueue(newPath);
        }

    }

    /**
     * Both queue helpers lock updateQueue for the contains check and the change together, so no
     * duplicates get in. Any error is logged and swallowed.
     */
    public final void removeFromQueue(File path) {
        try {
            synchronized (updateQueue) {
                if (updateQueue.contains(path))
                    updateQueue.remove(path);
            }
        } catch(Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void addToQueue(File path) {
        try {
            synchronized (updateQueue) {
                if (!updateQueue.contains(path))
                    updateQueue.add(path);
            }
        } catch(Throwable e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Only the cache mapping moves here. The cloud copy moves later, when processUpdateQueue finds
     * that the cached cloud path no longer matches the local one.
     */
    @Override
    public void moveFileInCloud(File oldPath, File newPath) {
        notifyMoved(oldPath, newPath);
        addToUpdateQueue(newPath, false);
    }

    public void notifyMoved(File oldPath, File newPath) {
        if (cache != null) {
            cache.moveFile(oldPath, newPath);
        }
    }

    /**
     * True when the cloud copy has not changed since the last sync. Unlike isSyncableDocument, this
     * needs a cache.
     */
    @Override
    public boolean isUploadable(File file) {
        DropboxDatabaseHelper dbCache = this.cache;
        return (dbCache.getCloudSyncTimestamp(file.getAbsolutePath()) ==
                dbCache.getCloudTimestamp(file.getAbsolutePath()));
    }

    /**
     * True while the file has an entry in the cache's persistent update queue.
     */
    @Override
    public boolean isSyncable(File file) {
        return cache.isInQueue(file.getAbsolutePath());
    }

    @Override
    public boolean isDownloadable(File file) {
        // A file is a cloud-only placeholder when its absolute path starts with the Temp dir path
        // from getAccountName, which ends with a separator. Null counts as not downloadable.
        if (file == null)
            return false;
        return file.getAbsolutePath().startsWith(getAccountName());
    }

    @Override
    public boolean isSyncableDocument(File file) {
        return (cache != null) && (cache.getCloudTimestamp(file.getAbsolutePath()) ==
                cache.getCloudSyncTimestamp(file.getAbsolutePath()));
    }

    @Override
    public boolean isLocalOnly(File file) {
        synchronized (updateQueue) {
            return (updateQueue.contains(file));
        }
    }

    @Override
    public long getRemoteSize(File file) {
        if (cache == null) return 0l;
        return cache.getThumbTimestampByFile(file.getAbsolutePath());
    }

    @Override
    public boolean isEnabled() {
        // Both the flag and a client are needed; setEnabled(true) before a client exists still
        // reads as disabled.
        return enabled && client != null;
    }

    /**
     * True while a client built from an access token is held; logout drops it.
     */
    @Override
    public boolean isConnected() {
        return client != null;
    }

    @Override
    public void deleteFile(File target) {
        DropboxDatabaseHelper dbCache = this.cache;
        if (dbCache != null) {
            dbCache.deleteFile(target.getAbsolutePath());
        }
    }

    /**
     * True when the local file has not been edited since the last sync (its lastModified equals
     * the recorded local sync timestamp), so replacing or deleting it loses no local changes.
     * Callers use it to decide whether a local copy may be removed, and it is false without a
     * cache.
     */
    @Override
    public boolean canDeleteFile(File file) {
        DropboxDatabaseHelper dbCache = this.cache;
        if (dbCache == null) return false;
        long timestamp = dbCache.getLocalSyncTimestamp(file.getAbsolutePath());
        return (file.lastModified() == timestamp);

    }

    @Override
    public void deleteCloudFile(File target) {
        deleteFromCloud(target);
    }

    /**
     * Drops the cache entry first, then deletes in the background. A placeholder is mapped to the
     * same name in the documents dir, because deleteFromCloud derives the cloud path from a file's
     * place under the documents root. On success the entry is removed again and the folder is
     * resynced.
     */
    @Override
    public void deleteFromCloudAsync(Context context, File file) {
        deleteFile(file);
        File target = isDownloadable(file) ? new File(AppUtils.getDocumentsDir(), file.getName()) : file;
        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    return DropboxSync.this.deleteFromCloud(target);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    AppController.showToast("Deleted #file# from cloud.".replace("#file#", AppUtils.getBaseName(target)));
                    cache.deleteFile(target.getAbsolutePath());
                    DropboxSync.this.syncFolder(true);
                } else {
                    AppController.showMessage(StringResources.delete_failed);
                }
            }
        }.executeParallel();
    }

    /**
     * Turns a path relative to the documents root into a Dropbox path. ".dropbox" alone becomes
     * the separator; ".dropbox/Work" loses its first 8 characters and becomes "/Work", or "/Work/"
     * when forceSlash is set. Paths that do not start with ".dropbox" come back unchanged.
     */
    public String normalizePath(String folder, boolean forceSlash) {
        if (folder.equals(".dropbox")) {
            return File.separator;
        } else if (folder.startsWith(".dropbox")) {
            folder = folder.substring(8);
            if (forceSlash)
                folder = folder + File.separator;
        }
        return folder;
    }

    /**
     * Starts the Dropbox PKCE OAuth flow at most once until authStarted is reset. The token it
     * yields is read later by initClient through Auth.getOAuth2Token.
     */
    public void startAuthentication(Context context) {
        if (!authStarted) {
            authStarted = true;
            Log.d("Dropbox", "tryAuthentication: Starting authentication...");
            DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/scanwritr").build();
            Auth.startOAuth2PKCE(context, context.getResources().getString(StringResources.dropbox_app_key), config, getHost());
            Log.d("Dropbox", "tryAuthentication: OK!");
        } else {
            Log.d("Dropbox", "tryAuthentication: Already tried to authenticate...");
        }
    }

    @Override
    public void syncAll() {
        syncFolder(false);
    }

    /**
     * Cancels any running sync and queue-drain tasks; only the cleanup task reference is cleared
     * here.
     */
    public void cancelTasks() {
        if (syncTask != null) syncTask.cancel(true);
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
    }

    /**
     * Replays queued local changes before syncing. If a drain is already running or the queue is
     * empty, it goes straight to syncFolder(true). Otherwise the task calls processUpdateQueue
     * until it returns false or the task is cancelled, refreshing the page grid after each entry,
     * and then syncs the folder once it finishes.
     */
    @Override
    public void drainQueueAndSync() {
        if (isEnabled() == false) {
            return;
        }

        DropboxDatabaseHelper dbCache = cache;

        Log.d("Dropbox", "cleanUpdateQueueAsync: cleaning update queue.");
        if (cleanupTask != null) {
            syncFolder(true);
            return;
        }
        if (dbCache.isQueueEmpty()) {
            syncFolder(true);
            return;
        }
        cleanupTask = new BackgroundTask<Void, Boolean, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The first progress update, with false, only calls setTorchMode(true); later
                // updates with true also refresh the page grid adapter.
                publishProgress(false);
                while (processUpdateQueue()) {
                    Log.d("Dropbox", "cleanUpdateQueueAsync:doInBackground: updating");
                    publishProgress(true);
                    if (this.isCancelled()) {
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                try {
                    boolean refreshAdapter = (values.length > 0) ? values[0] : false;
                    AppController.setTorchMode(true);
                    if (refreshAdapter) {
                        BaseAdapter adapter = AppUtils.pageIndex;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                AppController.setTorchMode(false);
                Log.d("Dropbox", "cleanUpdateQueueAsync:onPostExecute: cleaning update queue done.");
                cleanupTask = null;
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                // A finished drain goes on to sync the current folder; a cancelled one does not.
                DropboxSync.this.syncFolder(false);
            }

            @Override
            protected void onCancelled() {
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                AppController.setTorchMode(false);
                cleanupTask = null;
            }
        };
        // The snackbar is shown before the task starts so its cancel button has a task to cancel.
        snackbar = AppController.showSnackbar(StringResources.synchronizing_dropbox, StringResources.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanupTask.cancel(true);
            }
        });
        cleanupTask.executeParallel(new Void[0]);
    }

    /**
     * Returns false when the cached thumbnail for this Dropbox id is current and was copied to
     * localFile; returns true when a download was queued with CloudTransferQueue instead. The
     * cache file counts as current only if it exists and its recorded timestamp equals
     * remoteModified. A failed copy is logged and still returns false.
     */
    public final boolean retrieveThumb(String folderName, String dropboxID, File localFile, long remoteModified) {
        Log.d("Dropbox", "retrieveThumbForFile: cloud path: " + folderName);
        Log.d("Dropbox", "retrieveThumbForFile: " + localFile.getAbsolutePath());
        // - if the cached version is the latest one use that
        // - otherwise download the file
        DropboxDatabaseHelper dbCache = cache;
        long cachedModified = dbCache.getThumbTimestamp(dropboxID);
        // Cache files are named by the escaped Dropbox id plus ".tmp.jpg", inside the Dropbox
        // "Cache" dir.
        File remoteFile = getThumbCacheFile(escapeFileName(dropboxID));
        boolean thumbGenerated = true;

        if (remoteFile.exists() && cachedModified == remoteModified) {
            Log.d("Dropbox", "retrieveThumbForFile: from cache " + remoteFile.getAbsolutePath());
            try {
                AppUtils.copyFile(remoteFile, localFile);
            } catch (Exception e){
                Log.e("Dropbox", "retrieveThumbForFile: copying from cache", e);
            }
            thumbGenerated = false;
            return thumbGenerated;
        }

        Log.d("Dropbox", "retrieveThumbForFile: from cloud");
        String cloudFolder = AppUtils.getDocumentsFolder(true);
        CloudTransferQueue.enqueueTask(cloudFolder, cache.getPathByDropboxId(dropboxID), this,
                dropboxID, folderName, localFile, remoteFile, remoteModified);
        return thumbGenerated;
    }

    /**
     * Example: "aB" becomes "_aB" and "Ab" becomes "A_b", so ids that differ only in case still
     * give names that differ when case is ignored.
     */
    public final String escapeFileName(String name) {
        StringBuilder builder = new StringBuilder();
        for (char c : name.toCharArray()) {
            // prefix lowercase letters and underscores with an underscore
            if (c >= 'a' && c <= 'z' || c == '_') {
                builder.append('_');
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public final File getThumbCacheFile(String path) {
        String dir = getCacheDir("Cache");
        return new File(dir, path + ".tmp.jpg");
    }

    @Override
    public void updateThumbTimestamp(String key, long timestamp) {
        cache.setThumbTimestamp(key, timestamp);
    }

    /**
     * Two ranged downloads: the first fetches the archive header (bytes 0 to
     * SwrdArchive.HEADER_SIZE) and readImageSize parses it. The second fetches the thumbnail
     * bytes, using the parsed height as the start offset and width as the length, since range
     * takes a start and a length. The call succeeds only if the written file is exactly width
     * bytes long; Dropbox errors go through handleDbxError.
     */
    @Override
    public boolean downloadThumbForSwrd(String cloudPath, File file) {
        try {
            ByteArrayOutputStream header = new ByteArrayOutputStream(SwrdArchive.HEADER_SIZE);
            client.files().downloadBuilder(cloudPath).range(0L, SwrdArchive.HEADER_SIZE).download(header);
            CloudStaticLogic.Dimensions location =
                    CloudStaticLogic.readImageSize(new ByteArrayInputStream(header.toByteArray()));
            if (location == null) {
                return false;
            }
            Log.d("Dropbox", "downloadThumbForSWRD: downloading to " + file.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                client.files().downloadBuilder(cloudPath).range(location.height, location.width).download(out);
            }
            return file.exists() && file.length() == location.width;
        } catch (DbxException e) {
            handleDbxError(e);
            return false;
        } catch (Exception e) {
            Log.e("Dropbox", "downloadThumbForSWRD: ", e);
            return false;
        }
    }

    /**
     * Lazily creates the cache; calling it again keeps the existing helper.
     */
    public void ensureCache(Context context) {
        if (cache == null)
            this.cache = new DropboxDatabaseHelper(context);
    }

    public boolean shouldShowFolder() {
        return AppUtils.getDefaultBoolPref("pref_show_dropbox_folder", true);
    }

    /**
     * Refreshes the current folder from Dropbox in one background task. First cancelTransfers
     * stops the previous sync and clears old placeholders. Then the cloud folder is listed and
     * each entry is matched to the cache by Dropbox id; ids the cache held for this folder but the
     * listing no longer shows are handed to removeStaleFiles. When the app reports it is not
     * synced, the task is built but not run.
     */
    public void syncFolder(boolean refreshAds) {
        if (!isEnabled()) {
            return;
        }

        DropboxDatabaseHelper dbCache = cache;
        cancelTransfers();

        String currentFolder = AppUtils.getCurrentFolder();
        String documentsRoot = AppUtils.getDocumentsDir();
        ArrayList<File> newFolders = new ArrayList<File>();

        syncTask = new BackgroundTask<String, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                synchronized (lock) {
                    publishProgress(false);
                    // Starts as every Dropbox id the cache holds for this folder; each listed file
                    // removes its id, so what is left at the end are files gone from this cloud
                    // folder.
                    ArrayList<String> knownFiles = dbCache.listDropboxIdsInSubdir(currentFolder);
                    String cloudFolder = toCloudPathPrefix(currentFolder);
                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud folder: " + cloudFolder);
                    Log.d("Dropbox", "updateFolderAsync:doInBackground: checking files");
                    try {
                        // The root folder is listed as "" because the API takes an empty path for
                        // the root and not "/".
                        ListFolderResult listFolderResult = client.files()
                                .listFolderBuilder(cloudFolder.equals("/") ? "" : cloudFolder).withRecursive(false)
                                .start();
                        Log.d("Dropbox", "updateFolderAsync:doInBackground: have listFolderResult");
                        Iterator<Metadata> it = listFolderResult.getEntries().iterator();
                        // Goes on past the first page: when the iterator is empty but more results
                        // exist, the next page is fetched with the cursor and the loop continues.
                        while (it.hasNext() || listFolderResult.getHasMore()) {
                            if (!it.hasNext()) {
                                listFolderResult = client.files().listFolderContinue(listFolderResult.getCursor());
                                it = listFolderResult.getEntries().iterator();
                                continue;
                            }
                            Metadata metadata = it.next();
                            if (this.isCancelled())
                                return Boolean.FALSE;
                            Log.d("Dropbox", "updateFolderAsync:doInBackground: " + metadata.getName());
                            boolean isDir = false;
                            try {
                                // The cast fails for non-folder entries, which leaves isDir false.
                                FolderMetadata folderMetadata = (FolderMetadata) metadata;
                                isDir = true;
                                Log.d("Dropbox", "updateFolderAsync:doInBackground: a folder");
                            } catch (Throwable e) {
                                Log.d("Dropbox", "updateFolderAsync:doInBackground: not a folder");
                            }

                            String remoteName = metadata.getName();
                            // A cloud folder with no matching local folder in the documents root
                            // gets a placeholder folder in the Temp dir, and it is refreshed in
                            // the grid after the sync.
                            if (isDir) {
                                File localDir = new File(documentsRoot, remoteName);
                                if (!localDir.exists()) {
                                    File localDirTmp = toTempFile(localDir);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: creating folder " + localDirTmp.getAbsolutePath());
                                    if (this.isCancelled())
                                        return Boolean.FALSE;
                                    localDirTmp.mkdir();
                                    newFolders.add(localDirTmp);
                                }
                            } else {
                                // ignore non-swrp files
                                if (!AppUtils.isMultipage(new File(remoteName))) {
                                    // Only multipage documents are synced; other cloud files are
                                    // skipped and their ids stay in knownFiles.
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: not a SWRP file");
                                    continue;
                                }

                                FileMetadata fileMetadata = (FileMetadata)metadata;
                                String remoteId = fileMetadata.getId();
                                knownFiles.remove(remoteId);

                                File localFile = new File(documentsRoot, metadata.getName());
                                File cloudFile = toTempFile(localFile);
                                // A cached path whose file no longer exists is treated as if the
                                // file were cloud-only.
                                String localPath = dbCache.getPathByDropboxId(remoteId);
                                if (localPath != null && new File(localPath).exists() == false) {
                                    localPath = null;
                                }
                                if (localPath != null) {
                                    // cloud and local file
                                    File prevFile = new File(localPath);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud and local file");
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: " + remoteName);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: " + prevFile.getAbsolutePath());

                                    String remotePath = metadata.getPathDisplay();
                                    String localCloudPath;
                                    localCloudPath = getConflictName(prevFile);

                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud path " + remotePath);
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: local path " + localCloudPath);
                                    // Cloud and local locations are compared ignoring case,
                                    // because Dropbox paths are case-insensitive.
                                    if (remotePath.toLowerCase().equals(localCloudPath.toLowerCase())){
                                        Log.d("Dropbox", "updateFolderAsync:doInBackground: paths are the same");

                                        long cloudTimestamp = fileMetadata.getServerModified().getTime();
                                        long localModified = prevFile.lastModified();
                                        long localSyncTimestamp = dbCache.getCloudSyncTimestamp(localPath);
                                        long localTimestamp = dbCache.getLocalSyncTimestamp(localPath);
                                        Log.d("Dropbox", "updateFolderAsync:doInBackground: cloudTimestamp " + cloudTimestamp);
                                        // The file is at the same path on both sides. If the cloud
                                        // copy has not changed since the last sync, nothing
                                        // happens. If it changed and the local copy did not, the
                                        // local copy is deleted and replaced by a placeholder. If
                                        // both changed, the local document is renamed to a unique
                                        // name so the local edits survive next to the new
                                        // placeholder.
                                        if (localModified == localTimestamp) {
                                            if (localSyncTimestamp == cloudTimestamp) {
                                                continue;
                                            }
                                            dbCache.deleteFile(localPath);
                                            AppUtils.deleteDocument(prevFile);
                                            createLocalEntry(cloudFolder, remoteName, fileMetadata, remoteId, localFile, cloudFile);
                                        } else {
                                            if (localSyncTimestamp == cloudTimestamp) {
                                                continue;
                                            }
                                            dbCache.deleteFile(localPath);
                                            File newFile = CloudStaticLogic.makeUniqueCloudFile(localFile);
                                            AppUtils.renameTwf(localFile, newFile);
                                            createLocalEntry(cloudFolder, remoteName, fileMetadata, remoteId, localFile, cloudFile);
                                        }
                                        continue;
                                    } else {
                                        // The cloud file now lives at another path. The old cache
                                        // entry is dropped, the local copy is deleted only if it
                                        // has no unsynced edits, and a placeholder is made for the
                                        // cloud location.
                                        boolean allowOverwrite = canDeleteFile(prevFile);
                                        dbCache.deleteFile(prevFile.getAbsolutePath());
                                        if (allowOverwrite) {
                                            AppUtils.deleteDocument(prevFile);
                                        }
                                        if (this.isCancelled())
                                            return Boolean.FALSE;
                                        createLocalEntry(cloudFolder, remoteName, fileMetadata, remoteId, localFile, cloudFile);
                                    }

                                } else {
                                    Log.d("Dropbox", "updateFolderAsync:doInBackground: cloud only file " + metadata.getPathDisplay());
                                    if (this.isCancelled())
                                        return Boolean.FALSE;

                                    createLocalEntry(cloudFolder, remoteName, fileMetadata, remoteId, localFile, cloudFile);
                                }
                            }
                        }
                    } catch (ListFolderErrorException e) {
                        // A folder that does not exist in Dropbox is not an error: stale ids are
                        // still removed and the sync counts as successful.
                        Log.d("Dropbox", "updateFolderAsync:doInBackground: ListFolderErrorException - folder is not on Dropbox");
                    } catch (NetworkIOException e) {
                        // An interrupted I/O cause comes from cancelling the task, so only other
                        // network errors show a toast.
                        if (!(e.getCause() instanceof InterruptedIOException)) {
                            AppController.showToast("Network error");
                            Log.e("Dropbox", "updateFolderAsync:doInBackground: ", e);
                        }
                        return Boolean.FALSE;
                    } catch (DbxException e) {
                        DropboxSync.this.handleDbxError(e);
                        return Boolean.FALSE;
                    } catch (Exception e) {
                        return Boolean.FALSE;
                    }
                    removeStaleFiles(knownFiles, newFolders, documentsRoot);
                }
                return Boolean.TRUE;
            }
            // Records the placeholder in the cache with zero timestamps and the cloud revision,
            // then fetches its thumbnail. With a cached thumbnail the placeholder is kept in
            // newFolders for refreshing after the sync; with a queued download the grid is
            // refreshed at once through publishProgress(true).
            private void createLocalEntry(String cloudFolder, String remoteName, FileMetadata fileMetadata, String remoteId, File localFile, File cloudFile) {
                try {
                    Log.d("Dropbox", "updateFolderAsync:doInBackground: creating " + cloudFile.getAbsolutePath());
                    File thumbFile = AppUtils.getSmallThumb(localFile, false);
                    dbCache.addFile(cloudFile.getAbsolutePath(), remoteId, getAccountName(), "",
                            0l, 0l, fileMetadata.getRev());
                    File thumbTmp = toTempFile(thumbFile);
                    if (DropboxSync.this.retrieveThumb(cloudFolder + remoteName, remoteId, thumbTmp, fileMetadata.getServerModified().getTime())) {
                        cloudFile.createNewFile();
                        this.publishProgress(true);
                    } else {
                        cloudFile.createNewFile();
                        newFolders.add(cloudFile);
                    }
                } catch (IOException e){
                    AppUtils.logError(e);
                }
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                boolean refresh = (values.length > 0) ? values[0] : false;

                AppController.setTorchMode(true);
                if (refresh) {
                    AppController.setAdVisibility(false, refreshAds);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The grid is refreshed only when the user is still in the folder that was synced;
                // otherwise the results belong to a folder no longer on screen.
                if (result && AppUtils.getCurrentFolder().equals(currentFolder)) {
                    try {
                        // force reload of the cached thumbnails
                        for (File file : AppUtils.nonNullFiles(new File(DropboxSync.this.getAccountName()).listFiles())) {
                            Log.d("Dropbox", "updateFolderAsync:onPostExecute: forcing reload of " + file.getAbsolutePath());
                            AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                        }

                        for (File file : newFolders) {
                            Log.d("Dropbox", "updateFolderAsync:onPostExecute: forcing reload of " + file.getAbsolutePath());
                            AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                        }
                        Log.d("Dropbox", "updateFolderAsync:onPostExecute: refreshing the gallery");
                        AppController.setAdVisibility(false, true);
                    } catch (Exception e) {
                    }
                }
                AppController.setTorchMode(false);
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
            }
        };

        // While the app does not report being synced, only the ad visibility is updated and the
        // task never runs.
        if (!AppController.isSynced()) {
            AppController.setAdVisibility(false, refreshAds);
            return;
        }
        syncTask.executeParallel(new String[0]);
    }

    /**
     * Fetches the cloud metadata by the file's cached Dropbox id and stores the current server
     * time and revision. Folder metadata and any error leave the cache as it was, and errors are
     * logged.
     */
    @Override
    public void refreshFile(File file) {
        DropboxDatabaseHelper dbCache = cache;
        String dropboxID = dbCache.getDropboxId(file.getAbsolutePath());
        try {
            Metadata metadata = client.files().getMetadata(dropboxID);
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                long timestamp = fileMetadata.getServerModified().getTime();
                String revision = fileMetadata.getRev();
                dbCache.updateCloudTimestamp(file.getAbsolutePath(), timestamp, revision);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * For each id that disappeared from the listed folder, a getMetadata probe tells whether the
     * file still exists elsewhere in Dropbox. The cache entry is always dropped, but the local
     * document is deleted only when it has no unsynced edits and the probe found the file.
     * Afterwards, Temp placeholder folders that now have a real folder in the documents root are
     * removed.
     */
    public final void removeStaleFiles(ArrayList<String> knownFiles, ArrayList<File> newFolders, String documentsRoot) {
        DropboxDatabaseHelper dbCache = cache;
        for (String removedId : knownFiles) {
            boolean exists = false;
            try {
                client.files().getMetadata(removedId);
                exists = true;
            } catch (Exception e) {
                // ignore
            }
            try {
                String localPath = dbCache.getPathByDropboxId(removedId);
                File prevFile = new File(localPath);
                boolean allowDelete = canDeleteFile(prevFile);
                dbCache.deleteFile(prevFile.getAbsolutePath());
                if (allowDelete && exists)
                    AppUtils.deleteDocument(prevFile);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }

        try {
            // remove temporary folders that exist locally
            for (File childNode : AppUtils.nonNullFiles(new File(getAccountName()).listFiles())) {
                if (!childNode.isDirectory())
                    continue;
                File rootFolderLocal = new File(documentsRoot, childNode.getName());
                if (!rootFolderLocal.exists())
                    continue;
                AppUtils.deleteRecursive(childNode);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Runs moveFolderInCloud in the background under the lock, after refreshing the cached cloud
     * timestamps of the old path. With rootSync the cloud folder is copied and the cache entries
     * stay where they are; otherwise the entries are moved along and the cloud folder is moved.
     */
    @Override
    public void moveDirectory(File oldPath, File newPath, boolean rootSync) {
        BackgroundTask<Void, Void, Boolean> task = new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    refreshCloudTimestamps(oldPath.getAbsolutePath());

                    if (!rootSync) {
                        moveFolderContents(oldPath, newPath);
                    }

                    return DropboxSync.this.moveFolderInCloud(oldPath, newPath, rootSync);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                AppController.setTorchMode(false);
            }
        };
        AppController.setTorchMode(true);
        task.executeParallel();
    }

    /**
     * Walks the new folder, which must already hold the moved files, maps each child back to the
     * same relative name under the old folder, and moves the cache entries file by file. It does
     * nothing when the new folder is not a directory.
     */
    public void moveFolderContents(File oldFolder, File newFolder) {
        if (!newFolder.isDirectory())
            return;
        for (String childName : newFolder.list()) {
            File newPath = new File(newFolder.getAbsolutePath(), childName);
            File oldPath = new File((oldFolder.getAbsolutePath()), childName);
            if (newPath.isDirectory()) {
                moveFolderContents(oldPath, newPath);
            } else {
                notifyMoved(oldPath, newPath);
            }
        }
    }

    /**
     * Copies or moves a whole folder in Dropbox and then refreshes the sync timestamps of every
     * file under the target. If the target already exists in the cloud, a unique name is picked
     * and the local folder and its cache entries are renamed to it first. Any Dropbox error
     * returns FALSE.
     */
    public final Boolean moveFolderInCloud(File oldPath, File newPath, boolean copy) {
        String oldFolder = AppUtils.getRelativePath(oldPath, true);
        String newFolder = AppUtils.getRelativePath(newPath, true);
        Log.d("Dropbox", "doMove: oldFolder: " + oldFolder);
        Log.d("Dropbox", "doMove: newFolder: " + newFolder);

        String oldCloudPath = normalizePath(oldFolder, false);
        String newCloudPath = normalizePath(newFolder, false);

        if (existsInCloud(newCloudPath, "")) {
            // The folder part is cut after the last separator: "/Work/Scans" gives "/Work/" as the
            // place where the unique name must be free.
            String suffix = makeUniqueName(newPath, newCloudPath.substring(0, newCloudPath.lastIndexOf(File.separator) + 1));
            File uniqueFile = new File(newPath.getParent(), suffix);
            newCloudPath = normalizePath(AppUtils.getRelativePath(uniqueFile, true), false);
            AppUtils.renameDocument(newPath, uniqueFile);
            moveFolderContents(newPath, uniqueFile);
        }

        try {
            refreshCloudTimestamps(oldCloudPath);

            Metadata metadata = null;

            Log.d("Dropbox", "doInBackground: Moving directory " + oldCloudPath + " to " + newCloudPath);
            if (copy) {
                client.files().copyV2(oldCloudPath, newCloudPath);
            } else {
                client.files().moveV2(oldCloudPath, newCloudPath);
            }
            ListFolderResult result = client.files().listFolderBuilder(newCloudPath)
                    .withRecursive(true)
                    .start();
            Iterator<Metadata> i = result.getEntries().iterator();
            while (i.hasNext()) {
                metadata = i.next();
                try {
                    FileMetadata fileMetadata = (FileMetadata)metadata;
                    String localPath = cache.getPathByDropboxId(fileMetadata.getId());
                    File localFile = new File(localPath);
                    boolean skipUpdate = !canDeleteFile(localFile);
                    boolean fileLocal = !isSyncableDocument(localFile);
                    // The offsets keep unsynced states visible after the move. A local file with
                    // unsynced edits gets a local sync time one past its lastModified, so
                    // canDeleteFile stays false. A file whose cloud copy had changed gets a cloud
                    // sync time one below the server time, so isSyncableDocument stays false.
                    // Example: lastModified 1000 with edits is stored as 1001.
                    cache.updateSyncTimestamps(localPath,
                            localFile.lastModified() + (skipUpdate ? 1 : 0),
                            fileMetadata.getServerModified().getTime() - (fileLocal ? 1 : 0),
                            fileMetadata.getRev());
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            Log.e("Dropbox", "doInBackground: ", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Runs moveInCloud in the background under the lock and resyncs everything afterwards, whether
     * or not it worked.
     */
    @Override
    public void transferFile(File oldPath, File newPath, boolean isCopy) {
        BackgroundTask<Void, Void, Boolean> task = new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                synchronized (lock) {
                    return DropboxSync.this.moveInCloud(oldPath, newPath, isCopy);
                }
            }

            @Override
            protected void onPostExecute(Boolean status) {
                AppController.setTorchMode(false);
                DropboxSync.this.syncAll();
            }
        };

        AppController.setTorchMode(true);
        task.executeParallel();
    }

    /**
     * Moves or copies one file in Dropbox to the folder of newPath. A taken target name is first
     * replaced by a unique one, and the local file is renamed to match. Any error, or a cloud file
     * at the old path whose id differs from the cached one, returns FALSE without changing the
     * cloud.
     */
    public Boolean moveInCloud(File oldPath, File newPath, boolean isCopy) {
        String oldFolder = AppUtils.getRelativeFolder(oldPath);
        String newFolder = AppUtils.getRelativeFolder(newPath);
        Log.d("Dropbox", "doMove: oldFolder: " + oldFolder);
        Log.d("Dropbox", "doMove: newFolder: " + newFolder);
        // Despite its name, oldCloudPrefix is built from the destination folder; oldCloudPath is
        // the source path.
        String oldCloudPrefix = toCloudPathPrefix(newFolder);
        String oldCloudPath = toCloudPathPrefix(oldFolder) + oldPath.getName();

        if (existsInCloud(oldCloudPrefix, newPath.getName())) {
            String suffix = makeUniqueName(newPath, oldCloudPrefix);
            File uniqueFile = new File(newPath.getParent(), suffix);
            AppUtils.renameTwf(newPath, uniqueFile);
            newPath = uniqueFile;
        }
        String cloudPath = oldCloudPrefix + newPath.getName();
        Log.d("Dropbox", "doMove: moving " + oldCloudPath + " -> " + cloudPath);

        try {
            Metadata metadata = client.files().getMetadata(oldCloudPath);
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                String dropboxID = fileMetadata.getId();
                String localDropboxID = cache.getDropboxId(oldPath.getAbsolutePath());
                long timestamp = fileMetadata.getServerModified().getTime();
                String revision = fileMetadata.getRev();
                cache.updateCloudTimestamp(oldPath.getAbsolutePath(), timestamp, revision);
                // Another file now sits at the old cloud path, so moving it would move the wrong
                // document.
                if (!dropboxID.equals(localDropboxID)) {
                    return Boolean.FALSE;
                }
            }

            boolean allowOverwrite = canDeleteFile(oldPath);
            boolean fileLocal = isSyncableDocument(oldPath);
            // The flags are read before the cloud call, while the cache still describes the source
            // file.
            if (isCopy) {
                metadata = client.files().copy(oldCloudPath, cloudPath);
            } else {
                metadata = client.files().move(oldCloudPath, cloudPath);
            }

            // A copy gets a new cache entry under the new path; a move carries the old entry over.
            // Both use the same one-off adjustment as moveFolderInCloud, so unsynced local or
            // cloud changes still show after the transfer.
            if (isCopy) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                cache.addFile(newPath.getAbsolutePath(), fileMetadata.getId(),
                        AppUtils.getRelativeFolder(newPath), newPath.getName(),
                        newPath.lastModified() + (allowOverwrite ? 0 : 1),
                        fileMetadata.getServerModified().getTime() - (fileLocal ? 0 : 1),
                        fileMetadata.getRev());
            } else {
                cache.moveFile(oldPath, newPath);
                allowOverwrite = canDeleteFile(newPath);
                FileMetadata fileMetadata = (FileMetadata) metadata;
                cache.updateSyncTimestamps(newPath.getAbsolutePath(),
                        newPath.lastModified() + (allowOverwrite ? 0 : 1),
                        fileMetadata.getServerModified().getTime() - (fileLocal ? 0 : 1),
                        fileMetadata.getRev());
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void downloadFileWithPrompt(Context context, File target, boolean openDocument) {
        // A placeholder is downloaded to the same name in the documents dir; if a local file with
        // that name already exists, the download is refused with a conflict toast.
        if (isDownloadable(target)) {
            target = new File(AppUtils.getDocumentsDir(), target.getName());
            if (target.exists()) {
                AppController.showToast(context.getString(StringResources.local_conflict));
                return;
            }
        }
        String folder = AppUtils.getCurrentFolder();
        downloadFileAsync(folder, target, openDocument);
    }

    @Override
    public void copyFile(File localPath, File targetFile) {
        // Reuses the directory move without rootSync (so the cloud side is moved, not copied),
        // then queues the files under the new path.
        moveDirectory(localPath, targetFile, false);
        onFileRenamed(localPath, targetFile);
    }

    /**
     * Downloads under the lock with a cancellable snackbar. On success the grid item is refreshed
     * and the file is either opened, or announced followed by a full resync, and then indexed for
     * OCR.
     */
    public void downloadFileAsync(String cloudPath, File targetFile, boolean viewFile) {
        if (client == null) {
            Log.d("Dropbox", "downloadFileAsync: no client!");
            return;
        }
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                synchronized (lock) {
                    this.publishProgress();
                    return downloadFile(cloudPath, targetFile);
                }
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                AppController.setTorchMode(true);
                snackbar = AppController.showSnackbar(StringResources.downloading_dropbox, StringResources.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel(true);
                    }
                });
            }

            @Override
            protected void onPostExecute(Boolean result) {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                if (result) {
                    AppUtils.pageIndex.refreshItem(targetFile.getAbsolutePath());
                    if (viewFile) {
                        AppController.refreshFile(targetFile);
                    } else {
                        AppController.showToast("Downloaded #file#".replace("#file#", AppUtils.getBaseName(targetFile)));
                        DropboxSync.this.syncAll();
                    }
                    AppController.indexOcrFile(targetFile);
                } else {
                    AppController.showToast("Download failed");
                }
            }

            @Override
            protected void onCancelled() {
                AppController.setTorchMode(false);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        }.executeParallel();
    }

    /**
     * Downloads into a temp file in the Dropbox Downloads dir, so an interrupted transfer never
     * leaves a partial document in place, then renames it over the target. The cache is then
     * updated if the path was known, or given a new entry, with the file's new lastModified and
     * the server time as the sync point.
     */
    public Boolean downloadFile(String cloudPath, File file) {
        String cloudFilePath = toCloudPathPrefix(cloudPath) + file.getName();
        File tempFile = getTempFile(file);
        FileMetadata metadata = downloadFromCloud(cloudFilePath, tempFile);
        if (metadata == null) {
            Log.d("Dropbox", "downloadFileAsync:doInBackground: deleting " + file.getAbsolutePath());
            return Boolean.FALSE;
        }

        try {
            tempFile.renameTo(file);
            if (cache.isInCloud(file.getAbsolutePath())) {
                cache.updateSyncTimestamps(file.getAbsolutePath(), file.lastModified(),
                        metadata.getServerModified().getTime(), metadata.getRev());
            } else {
                cache.addFile(file.getAbsolutePath(), metadata.getId(),
                        AppUtils.getRelativeFolder(file), file.getName(),
                        file.lastModified(), metadata.getServerModified().getTime(),
                        metadata.getRev());
            }
        } catch (Exception e) {
            Log.e("Dropbox", "downloadFileAsync:doInBackground:", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Deletes any leftover temp file of the same name so each download starts empty.
     */
    public File getTempFile(File file) {
        File tempFile = new File(getDownloadsDir(), file.getName());
        if (tempFile.exists()) {
            tempFile.delete();
        }
        return tempFile;
    }

    /**
     * Downloads a batch under a progress dialog. Directories are only created locally; a failed
     * file download does not stop the loop, and every target is still refreshed afterwards. Both
     * completion and cancel end with syncFolder(true).
     */
    @Override
    public void downloadFiles(Context context, List<File> files) {

        String currentFolder = AppUtils.getCurrentFolder();
        String localDocumentsFolder = AppUtils.getDocumentsDir();
        ArrayList<File> updatedFiles = new ArrayList<File>();

        int size = files.size();
        ProgressDialogFragment dialog = ProgressDialogFragment.createInstance();
        dialog.setTitle(context.getString(StringResources.downloading_files));
        dialog.setMessage(CloudStaticLogic.getDownloadingMessage(1, size));

        BackgroundTask<Void, Integer, Boolean> task = new BackgroundTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                int i = 0;
                for (File targetFile : files) {
                    if (this.isCancelled())
                        return Boolean.FALSE;
                    Log.d("Dropbox", "downloadFilesFromDropbox:doInBackground: downloading " + targetFile.getAbsolutePath());
                    i++;
                    this.publishProgress(i);
                    File localFile = new File(localDocumentsFolder, targetFile.getName());
                    if (targetFile.isDirectory()) {
                        localFile.mkdir();
                    } else {
                        DropboxSync.this.downloadFile(currentFolder, localFile);
                    }
                    // Files are collected even when their download failed, so the grid refresh
                    // after the batch covers every target.
                    updatedFiles.add(localFile);
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                try {
                    ProgressDialogFragment.getInstance().setMessage(CloudStaticLogic.getDownloadingMessage(progress, size));
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            @Override
            protected void onPostExecute(Boolean status) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
                for (File file : updatedFiles) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                    AppController.indexOcrFile(file);
                }
                syncFolder(true);
            }

            @Override
            protected void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
                for (File file : updatedFiles) {
                    AppUtils.pageIndex.refreshItem(file.getAbsolutePath());
                }
                syncFolder(true);
            }
        };

        // The dialog needs the main activity's fragment manager; the cast assumes the current
        // activity is that type.
        FragmentActivity context2 = (ScanWritrMain) AppController.getActivity();

        dialog.setTask(task);
        dialog.show(context2.getSupportFragmentManager(), "AbxProgressDialog");

        task.executeParallel();
    }

    /**
     * Returns the downloaded file's metadata, or null without a client or on any error. Only a
     * Dropbox error deletes the partly written file; local I/O errors are just logged.
     */
    public final FileMetadata downloadFromCloud(String cloudPath, File file) {
        DropboxSync dropbox = this;
        if (dropbox.client == null) {
            Log.d("Dropbox", "downloadFromCloud: no client");
            return null;
        }
        FileMetadata metadata = null;
        try {
            Log.d("Dropbox", "downloadFromCloud: downloading " + file.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                metadata = dropbox.client.files().downloadBuilder(cloudPath).download(out);
            }
            Log.d("Dropbox", "downloadFromCloud: downloaded " + metadata.getName());
        } catch (FileNotFoundException fe) {
            Log.e("Dropbox", "downloadFromCloud: filenotfound", fe);
        } catch (IOException ie) {
            Log.e("Dropbox", "downloadFromCloud: ioexception", ie);
        } catch (DbxException e) {
            if (file.exists()) {
                file.delete();
            }
            DropboxSync.this.handleDbxError(e);
        }
        return metadata;
    }

    /**
     * One path goes through the single-file async upload with its snackbar. Several paths are
     * uploaded one after another through uploadOneFile under a progress dialog, their results are
     * not checked, and the folder is resynced at the end.
     */
    @Override
    public void uploadFilePaths(Context context, String[] paths) {
        if (paths.length == 0) {
            return;
        } else if (paths.length == 1) {
            File pdf = new File(paths[0]);
            uploadFileAsync(context, pdf, isRemoteFile(pdf));
            return;
        }
        ProgressDialogFragment dialog = ProgressDialogFragment.createInstance();

        dialog.setTitle(context.getString(StringResources.uploading_files));
        dialog.setMessage(CloudStaticLogic.getUploadingMessage(1, paths.length));

        BackgroundTask<Void, Integer, Boolean> task = new BackgroundTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                int i = 0;
                for (String path : paths) {
                    if (this.isCancelled())
                        return Boolean.FALSE;
                    i++;
                    this.publishProgress(i);
                    File file = new File(path);
                    File pdf = CloudStaticLogic.resolveUploadFile(context, file);
                    if (pdf != null) {
                        DropboxSync.this.uploadOneFile(pdf, isRemoteFile(pdf));
                    }
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                try {
                    ProgressDialogFragment.getInstance().setMessage(CloudStaticLogic.getUploadingMessage(progress, paths.length));
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
            }

            @Override
            protected void onPostExecute(Boolean status) {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
                syncFolder(true);
            }

            @Override
            protected void onCancelled() {
                try {
                    ProgressDialogFragment.getInstance().dismiss();
                } catch (Throwable e) {
                    AppUtils.logError(e);
                }
                syncFolder(true);
            }
        };

        FragmentActivity context2 = (ScanWritrMain) AppController.getActivity();

        dialog.setTask(task);
        dialog.show(context2.getSupportFragmentManager(), "AbxProgressDialog");

        task.executeParallel();
    }

    /**
     * Builds the cloud path from the parent folder: ".dropbox/Work" with "a.swrp" gives
     * "/Work/a.swrp", and a file in the root gives "/a.swrp". For a directory the normalized
     * folder from getRelativeFolder is deleted as it is. Dropbox errors go through handleDbxError
     * and return FALSE.
     */
    public Boolean deleteFromCloud(File file) {
        if (this.isDownloadable(file)) {
            file = new File(AppUtils.getDocumentsDir(), file.getName());
        }

        String parentFolder = normalizePath(AppUtils.getRelativeFolder(file), false);
        String cloudFolder = parentFolder;
        // The root may normalize to "" or to the separator; both cases must start the path with a
        // single separator, not two.
        if (!file.isDirectory()) {
            String token = File.separator + file.getName();
            if (cloudFolder.isEmpty() || cloudFolder.equals(File.separator)) {
                cloudFolder = token;
            } else {
                cloudFolder = cloudFolder + token;
            }
        }
        Log.d("Dropbox", "doDeleteFile: deleting " + cloudFolder + " (" + file.getAbsolutePath() + ")");
        try {
            client.files().deleteV2(cloudFolder);
        } catch (DbxException e) {
            this.handleDbxError(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Any failure of the metadata lookup counts as "does not exist", so a network error also reads
     * as absent.
     */
    public boolean existsInCloud(String folder, String name) {
        Log.d("Dropbox", "existsInCloud: searching for " + name + " in " + folder);

        try {
            Metadata metadata = client.files().getMetadata(folder + name);
            Log.d("Dropbox", "existsInCloud: the file exists on cloud " + metadata.getPathDisplay());
            return true;
        } catch (Exception ex) {
            // ignore
        }
        Log.d("Dropbox", "existsInCloud: the file does not exist on cloud.");
        return false;
    }

    /**
     * Forms "<base name> (<brand> <model>)" plus ".swrd" for page files. If that name exists
     * locally or in the cloud folder, " 1", " 2" and so on are appended until both sides are free.
     * Example: "Invoice (Brand Model)" is taken, so "Invoice (Brand Model) 1" is tried next. Each
     * check can cost a Dropbox request.
     */
    public final String makeUniqueName(File file, String cloudFolder) {
        String baseName = AppUtils.getBaseName(file);
        String targetFolder = file.getParent();
        String identifier = " (" + Build.BRAND + " " + Build.MODEL + ")";
        String extension = AppUtils.isPage(file) ? ".swrd" : "";
        File newFile = new File(targetFolder, baseName + identifier + extension);
        if (!newFile.exists() && !existsInCloud(cloudFolder, newFile.getName())) {
            return newFile.getName();
        }
        int i = 1;
        while (newFile.exists() || existsInCloud(cloudFolder, newFile.getName())) {
            newFile = new File(targetFolder, baseName + identifier + " " + i + extension);
            i++;
        }
        return newFile.getName();
    }

    @Override
    public void purgeFile(File file) {
        addToUpdateQueue(file, true);
    }

    /**
     * Purge is a flag stored with the queue entry; without a cache nothing is queued.
     */
    public void addToUpdateQueue(File value, boolean purge) {
        DropboxDatabaseHelper cache = this.cache;
        if (cache != null) {
            cache.addToUpdateQueue(value.getAbsolutePath(), purge);
        }
    }

    @Override
    public void addUploaded(String remotePath) {
        addToUpdateQueue(new File(AppUtils.getDocumentsFolder(false), remotePath), false);
    }

    @Override
    public String getAccountName() {
        return getCacheDir("Temp");
    }

    public void resetAuth() {
        authStarted = false;
    }

    /**
     * Cancels the running folder sync and empties the Temp dir. Placeholder files also lose their
     * cache entries, while placeholder folders are only deleted.
     */
    @Override
    public void cancelTransfers() {
        if (syncTask != null) syncTask.cancel(true);

        File sourceFolder = new File(getAccountName());
        if (sourceFolder.isDirectory()) {
            for (File file : AppUtils.nonNullFiles(sourceFolder.listFiles())) {
                if (file.isDirectory()) {
                    AppUtils.deleteRecursive(file);
                } else {
                    cache.deleteFile(file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    /**
     * Replaces any previous client; it does not change enabled.
     */
    public final void initClientFromToken(String accessToken) {
        Log.d("Dropbox", "initDBClientFromToken: initializing DBClient");
        DbxRequestConfig config = DbxRequestConfig.newBuilder("ScanWritr").build();
        client = new DbxClientV2(config, accessToken, getHost());
    }

    /**
     * The Dropbox servers, or the host named by the system property cloud.dropbox.host for all
     * of them.
     */
    public static DbxHost getHost() {
        String host = System.getProperty("cloud.dropbox.host");
        return host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
    }

    /**
     * An invalid token restarts OAuth, at most once until authStarted is reset. An interrupted I/O
     * cause, which cancelling a task produces, is only logged; every other error shows the generic
     * Dropbox error and is logged. Errors while handling are swallowed.
     */
    public final void handleDbxError(DbxException e) {
        try {
            Throwable ex = e.getCause();
            if (e instanceof InvalidAccessTokenException) {
                Log.d("Dropbox", "logDbxException: InvalidAccessTokenException.");
                AppController.setFilter(this);
                startAuthentication(AppController.getActivity());
            } else if (ex instanceof InterruptedIOException) {
                Log.d("Dropbox", "logDbxException: operation interrupted.");
            } else {
                AppController.showMessage(StringResources.dropbox_error);
                AppUtils.logError(e);
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    public String toCloudPathPrefix(String localFolder) {
        return normalizePath(localFolder, true);
    }

    /**
     * The second pass leaves the prefix unchanged, because it no longer starts with ".dropbox";
     * the result is the file's cloud path, for example "/Work/a.swrp".
     */
    public final String getConflictName(File targetFile) {
        return toCloudPathPrefix(toCloudPathPrefix(AppUtils.getRelativeFolder(targetFile))) + targetFile.getName();
    }

    /**
     * Handles one entry from the persistent update queue. It returns false only when syncing is
     * disabled or the queue is empty, so the drain loop in drainQueueAndSync stops; any handled
     * entry returns true, even when its upload or move failed. While it runs, the file sits in
     * updateQueue so isLocalOnly reports it.
     */
    public boolean processUpdateQueue() {
        if (!isEnabled()) {
            return false;
        }

        DropboxDatabaseHelper dbCache = cache;
        ContentValues entry = dbCache.popQueueEntry();
        if (entry == null) {
            return false;
        }
        String path = entry.getAsString("path");
        String remoteId = entry.getAsString("dropbox_id");
        File target = new File(path);
        try {
            addToQueue(target);
            // An entry without a Dropbox id is either a moved directory, replayed from its
            // src_path through moveFolderInCloud, or a file never uploaded, which is uploaded
            // without permission to overwrite.
            if (remoteId == null) {
                Log.d("Dropbox", "popAndUpdateQueue: uploading " + path);
                File source = new File(path);

                if (source.isDirectory()) {
                    File oldPath = new File(entry.getAsString("src_path"));
                    File newPath = new File(entry.getAsString("path"));
                    moveFolderInCloud(oldPath, newPath, false);
                } else {
                    UploadResult uploadResult = uploadOneFile(target, false);
                    if (uploadResult != UploadResult.SUCCES) {
                        Log.d("Dropbox", "popAndUpdateQueue: refusing to upload " + path);
                    }
                }
            } else {
                Log.d("Dropbox", "popAndUpdateQueue: updating " + path);
                // cloud_timestamp is the server time the cache last saw; local_modified tells
                // whether the local copy has edits to push.
                long cloudTimestamp = entry.getAsLong("cloud_timestamp");
                boolean fileLocal = entry.getAsBoolean("local_modified");
                String cloudFolder = toCloudPathPrefix(AppUtils.getRelativeFolder(target));
                String localPath = cloudFolder + target.getName();
                DbxClientV2 dbxClient = getClientOrNull();
                try {
                    FileMetadata metadata = (FileMetadata) dbxClient.files().getMetadata(remoteId);
                    long dropboxTimestamp = metadata.getServerModified().getTime();
                    String cloudPath = metadata.getPathDisplay();
                    // The cloud copy changed after the cache saw it, so the local edits must not
                    // overwrite it. The cache entry is dropped and, when the name is taken (as it
                    // is while the cloud copy still sits at that path), the local file is renamed
                    // to a unique name and uploaded as a separate file.
                    if (dropboxTimestamp != cloudTimestamp) {
                        dbCache.deleteFile(path);
                        if (existsInCloud(cloudFolder, target.getName())) {
                            String name = makeUniqueName(target, cloudFolder);
                            target = new File(target.getParent(), name);
                            AppUtils.renameTwf(new File(path), target);
                        }

                        uploadOneFile(target, true);
                        return true;
                    } else {
                        Log.d("Dropbox", "popAndUpdateQueue: localPath " + localPath);
                        Log.d("Dropbox", "popAndUpdateQueue: cloudPath " + cloudPath);
                        // The cloud copy is unchanged but sits at another path, so it is moved to
                        // the local location. If another file already has that name in the cloud,
                        // the local file and its cache entry are renamed to a unique name first.
                        if (!cloudPath.toLowerCase().equals(localPath.toLowerCase())) {
                            Log.d("Dropbox", "popAndUpdateQueue: moving the file to " + localPath);

                            if (existsInCloud(cloudFolder, target.getName())) {
                                String name = makeUniqueName(target, cloudFolder);
                                File newTarget = new File(target.getParent(), name);
                                AppUtils.renameTwf(new File(path), newTarget);
                                dbCache.moveFile(target, newTarget);
                                target = newTarget;
                                localPath = cloudFolder + target.getName();
                            }

                            metadata = (FileMetadata) client.files().move(cloudPath, localPath);
                            dbCache.updateSyncTimestamps(target.getAbsolutePath(), target.lastModified(), metadata.getServerModified().getTime(), metadata.getRev());
                        }

                        // Content is pushed only when the local copy had edits; the upload
                        // overwrites the cloud file it matches.
                        if (fileLocal) {
                            Log.d("Dropbox", "popAndUpdateQueue: uploading new content to " + localPath);
                            uploadOneFile(target, true);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Dropbox", "popAndUpdateQueue: ", ex);
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        } finally {
            // Runs on every path out, including the early return, so the file never stays marked
            // in updateQueue.
            removeFromQueue(target);
        }
        return true;
    }

    @Override
    public File getCacheRoot2() {
        return pendingUpload;
    }
}
