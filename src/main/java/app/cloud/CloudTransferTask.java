/*
 * Holds the arguments of one queued transfer. CloudTransferQueue stores it under provider name and
 * remoteId, checks cacheDir against the documents folder, passes the other arguments to
 * executeTask and publishes uploadPath.
 */
package app.cloud;

import java.io.File;

public class CloudTransferTask {

    public CloudProvider cloudStorage;
    public String remoteId;
    public String uploadPath;
    public String cacheDir;
    public File localFile;
    public File cachePath;
    public String parentFolder;
    public long fileSize;

    public CloudTransferTask(String cacheDir, String uploadPath, CloudProvider cloudStorage, String remoteId, String parentFolder, File localFile, File cachePath, long fileSize) {
        this.cacheDir = cacheDir;
        this.uploadPath = uploadPath;
        this.cloudStorage = cloudStorage;
        this.remoteId = remoteId;
        this.parentFolder = parentFolder;
        this.localFile = localFile;
        this.cachePath = cachePath;
        this.fileSize = fileSize;
    }
}
