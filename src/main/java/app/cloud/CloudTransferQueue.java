/*
 * Runs queued cloud transfer tasks through one worker at a time on a low-priority background
 * thread. enqueueTask stores a CloudTransferTask in the shared pendingTasks map under pendingLock,
 * keyed by provider name and remote id so a repeated request is dropped. It starts a worker under
 * runningLock when queueRunning is false. The worker snapshots the keys, runs each task through
 * executeTask, publishes its uploadPath so the page index can refresh that item, and removes the
 * key. When it ends, it starts another worker if tasks remain and otherwise clears queueRunning.
 */
package app.cloud;

import java.io.File;
import java.util.HashMap;

import app.scan.core.BackgroundTask;

import com.evvonix.scanwritr.AppUtils;

public abstract class CloudTransferQueue {

    /**
     * Raw map from "providerName_remoteId" to CloudTransferTask; within this class every read and
     * write holds pendingLock.
     */
    public static HashMap pendingTasks = new HashMap();
    public static Object pendingLock = new Object();
    /**
     * Set once a worker has been handed to executeParallel, and cleared only when a finishing
     * worker finds the map empty.
     */
    public static boolean queueRunning = false;
    public static Object runningLock = new Object();

    public static Object getRunningLock() {
        return runningLock;
    }

    public static Object getPendingLock() {
        return pendingLock;
    }

    public static HashMap getPendingTasks() {
        return pendingTasks;
    }

    public static void setQueueRunning(boolean queueRunning) {
        CloudTransferQueue.queueRunning = queueRunning;
    }

    /**
     * Runs one task's steps synchronously on the calling thread; the worker calls it for each
     * task.
     */
    public static void runTransfer(CloudProvider cloudStorage, String remoteId, String parentFolder, File localFile, File cachePath, long fileSize) {
        executeTask(cloudStorage, remoteId, parentFolder, localFile, cachePath, fileSize);
    }

    // Returns 0 if already queued, 2 if queued, 1 on error
    public static int enqueueTask(String cacheDir, String uploadPath, CloudProvider cloudStorage, String remoteId, String parentFolder, File localFile, File cachePath, long fileSize) {
        try {
            // Example: a provider named X and remote id "abc" give the key "X_abc". An existing
            // task with that key is kept and the new arguments are discarded.
            String uniqueTaskId = cloudStorage.getName() + "_" + remoteId;
            synchronized (pendingLock) {
                if (pendingTasks.containsKey(uniqueTaskId)) return 0;
                pendingTasks.put(uniqueTaskId, new CloudTransferTask(cacheDir, uploadPath, cloudStorage, remoteId, parentFolder, localFile, cachePath, fileSize));
            }
            // Holding runningLock stops two callers that both see queueRunning false from each
            // starting a worker.
            synchronized (runningLock) {
                if (!queueRunning) {
                    startQueueWorker();
                }
            }
            return 2;
        } catch(Throwable t) { AppUtils.logError(t); }
        return 1;
    }

    /**
     * Drops waiting tasks; a task the worker has already fetched still runs, and its later remove
     * finds no key.
     */
    public static void clearPendingTasks() {
        try {
            synchronized (pendingLock) {
                pendingTasks.clear();
            }
        } catch(Throwable t) { AppUtils.logError(t); }
    }

    /**
     * Three steps in order. If downloadThumbForSwrd reports failure, the local file is deleted.
     * The timestamp for remoteId is then recorded with fileSize either way. Finally the local
     * file, if it still exists, is copied to cachePath, so a failed check ends with nothing
     * copied. Errors are logged and never thrown.
     */
    public static void executeTask(CloudProvider cloudStorage, String remoteId, String parentFolder, File localFile, File cachePath, long fileSize) {
        try {
            //-------------------------------------------------------------------------
            //  Verify cache file
            //-------------------------------------------------------------------------
            if(!cloudStorage.downloadThumbForSwrd(parentFolder, localFile)) {
                if(localFile.exists()) {
                    localFile.delete();
                }
            }
            //-------------------------------------------------------------------------
            //  Record upload
            //-------------------------------------------------------------------------
            cloudStorage.updateThumbTimestamp(remoteId, fileSize);

            //-------------------------------------------------------------------------
            //  Copy file to destination
            //-------------------------------------------------------------------------
            try {
                if (localFile.exists()) {
                    AppUtils.copyFile(localFile, cachePath);
                }
            } catch(Throwable t) { AppUtils.logError(t); }
        } catch(Throwable t) { AppUtils.logError(t); }
    }

    public static void startQueueWorker() {

        try {
            new BackgroundTask<String, String, Boolean>() {

                @Override
                public Boolean doInBackground(String... params) {
                    try {
                        // Lowest priority makes transfers yield to other threads; if setting it
                        // fails, the error is logged and the work goes on.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    } catch(Throwable t) { AppUtils.logError(t); }
                    try {
                        //-------------------------------------------------------------------------
                        //  Confirm upload queue
                        //-------------------------------------------------------------------------
                        int fileCount = 0;
                        String[] keys;
                        // Only keys present at this moment are processed; tasks added later wait
                        // for the restart in onResult.
                        synchronized (CloudTransferQueue.getPendingLock()) {
                            keys = new String[CloudTransferQueue.getPendingTasks().keySet().size()];
                            fileCount = keys.length;
                            CloudTransferQueue.getPendingTasks().keySet().toArray(keys);
                        }
                        for(int index=0; index<fileCount; ++index) {
                            String key = keys[index];
                            // The 200 ms pause comes before every task, so n tasks take at least n
                            // × 200 ms.
                            Thread.sleep(200);
                            CloudTransferTask task = null;
                            boolean fileExists = false;
                            //-------------------------------------------------------------------------
                            //  check for cancelled uploads
                            //-------------------------------------------------------------------------
                            synchronized (CloudTransferQueue.getPendingLock()) {
                                task = (CloudTransferTask) CloudTransferQueue.getPendingTasks().get(key);
                                // A task runs only if its cacheDir still equals the current
                                // documents folder. Otherwise, or if it was cleared meanwhile, its
                                // key is removed without a transfer.
                                if (task != null && task.cacheDir.equals(AppUtils.getDocumentsFolder(true)) && CloudTransferQueue.getPendingTasks().containsKey(key)) {
                                    fileExists = true;
                                }
                                if(!fileExists && CloudTransferQueue.getPendingTasks().containsKey(key)) {
                                    CloudTransferQueue.getPendingTasks().remove(key);
                                }
                            }
                            if(fileExists) {
                                //-------------------------------------------------------------------------
                                //  Validate and upload file
                                //-------------------------------------------------------------------------
                                CloudTransferQueue.runTransfer(task.cloudStorage, task.remoteId, task.parentFolder, task.localFile, task.cachePath, task.fileSize);
                                publishProgress(task.uploadPath);
                                synchronized (CloudTransferQueue.getPendingLock()) {
                                    if(CloudTransferQueue.getPendingTasks().containsKey(key)) {
                                        CloudTransferQueue.getPendingTasks().remove(key);
                                    }
                                }
                            }
                        }
                        return true;
                    } catch(Throwable t) { AppUtils.logError(t); }
                    return false;
                }

                @Override
                public void onResult(Boolean aBoolean) {
                    try {
                        // The restart check holds pendingLock, so tasks enqueued while this worker
                        // ran are taken up by a new worker.
                        synchronized (CloudTransferQueue.getPendingLock()) {
                            if (CloudTransferQueue.getPendingTasks().size() > 0) {
                                CloudTransferQueue.startQueueWorker();
                            } else {
                                synchronized (CloudTransferQueue.getRunningLock()) {
                                    CloudTransferQueue.setQueueRunning(false);
                                }
                            }
                        }
                    } catch(Throwable t) { AppUtils.logError(t); }
                }

                @Override
                public void onProgress(String... progress) {
                    try {
                        // The uploadPath published by the worker names the item to refresh;
                        // nothing happens while pageIndex is null.
                        if (AppUtils.pageIndex != null && progress != null && progress.length > 0) {
                            AppUtils.pageIndex.refreshItem(progress[0]);
                        }
                    } catch(Throwable t) { AppUtils.logError(t); }
                }
            }.executeParallel();
            queueRunning = true;

        } catch(Throwable t) { AppUtils.logError(t); }
    }
}
