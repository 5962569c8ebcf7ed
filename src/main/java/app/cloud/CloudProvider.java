package app.cloud;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Operations the static helpers in CloudStaticLogic delegate to. DropboxSync and GDriveStorage are
 * passed wherever a CloudProvider is expected.
 */
public interface CloudProvider {
    String getName();
    void cancelTransfers();
    void drainQueueAndSync();
    void syncAll();
    boolean downloadThumbForSwrd(String parentFolder, File file);
    String getCacheDir(String parentFolder);
    String getCloudPathFor(File file);
    void refreshFile(File file);
    File getCacheRoot();
    String getAccountName();
    boolean isEnabled();
    void setEnabled(boolean enabled);
    File getCacheRoot2();
    void prepareSignOut();
    boolean isLocalOnly(File file);
    boolean isUploadable(File file);
    boolean isDownloadable(File file);
    void deleteFile(File file);
    void deleteCloudFile(File file);
    boolean isRemoteFile(File file);
    boolean isSyncable(File file);
    boolean isSyncableDocument(File file);
    boolean canDeleteFile(File file);
    void copyFile(File sourceFile, File destPath);
    void moveFileInCloud(File srcFile, File destFile);
    void moveDirectory(File srcFile, File destFile, boolean noDelete);
    /**
     * The upload helpers in CloudStaticLogic pass the result of resolveUploadFile here.
     */
    void uploadFile(Context context, File file);
    void transferFile(File sourceFile, File destFile, boolean noDelete);
    void downloadFileWithPrompt(Context context, File srcFile, boolean temporary);
    void downloadFiles(Context context, List<File> files);
    void updateThumbTimestamp(String path, long size);
    void purgeFile(File file);
    void deleteFromCloudAsync(Context context, File srcFile);
    long getRemoteSize(File srcFile);
    long getCloudSize(File srcFile);
    void uploadFilePaths(Context context, String[] filePaths);
    /**
     * True while the provider has a live connection to its server (an authorized client).
     */
    boolean isConnected();
    /**
     * Queues the document at remotePath, relative to the documents folder, for upload; the
     * upload takes it off the queue once it is in the cloud.
     */
    void addUploaded(String remotePath);
}
