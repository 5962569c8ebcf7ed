/*
 * Moves everything under one app root directory into another on a BackgroundTask worker thread,
 * then tells a ResultCallback how it went. runMoveTask lists the source root's children, moves
 * each one's files through moveFilesRecursively, and prunes directories left without files through
 * deleteEmptyDirectories. movedCount and failedCount are shared across the whole recursion and are
 * read by notifyCallback to choose the result code. The static cancelled2 flag must be true before
 * the move starts, or no child is moved.
 */
package app.files;

import android.util.Log;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.io.IOException;

import app.scan.core.BackgroundTask;

public class FileMoveTask  extends BackgroundTask<Void, Integer, Void> {

    /**
     * Gets 0, 1 or 2 from notifyCallback; see there for how the code is chosen.
     */
    public ResultCallback callback;
    /**
     * Counts files moved across all recursion levels and all root children; nothing here resets
     * it, so a reused task keeps adding.
     */
    public int movedCount = 0;
    /**
     * A failing file counts once for itself and once more for each enclosing directory level, so a
     * failed file at f/a/b/x under root child f adds 3.
     */
    public int failedCount = 0;
    /**
     * When true, runMoveTask moves nothing and reports from the counters as they stand, which is 0
     * for a fresh task.
     */
    public boolean skipTransfer;

    public FileMoveTask(ResultCallback r, boolean skipTransfer) {
        super();

        this.callback = r;
        this.skipTransfer = skipTransfer;
    }

    // the move loop only keeps going while this is set
    public static volatile boolean cancelled2;

    public interface ResultCallback {
        void onComplete(int result);
    }

    @Override
    public void onStarted() {
        super.onStarted();
    }

    /**
     * Progress goes through reportProgress to the base class, so reportProgress is where progress
     * reaches BackgroundTask.
     */
    @Override
    public void onProgress(Integer... values) {
        reportProgress(values);
    }

    /**
     * Forwards the result to onPostResult, which does nothing here.
     */
    @Override
    public void onResult(Void result) {
        onPostResult(result);
    }

    public void reportProgress(Integer... values) {
        super.onProgress(values);
    }

    public void onPostResult(Void result) { }

    /**
     * Runs on the worker thread; all work happens in runMoveTask, which returns null.
     */
    @Override
    public Void doInBackground(Void ... params) {

        return runMoveTask(params);
    }

    /**
     * Creates dir with any missing parents when it is absent or not a directory.
     */
    public void ensureDirectory(String dir) {
        File d = new File(dir);
        if(!d.exists() || !d.isDirectory()) {
            d.mkdirs();
        }
    }

    /**
     * Moves each file under source to the same relative place under dest, creating subdirectories
     * as it descends; the source directories are left behind, emptied, for deleteEmptyDirectories.
     */
    public boolean moveFilesRecursively(String source, String dest) {
        File sourceDir = new File(source);
        File[] files = AppUtils.nonNullFiles(sourceDir.listFiles());
        if(files==null) {
            return true;
        }
        // A failure does not end the loop; stop only makes the method return false, so the
        // remaining files are still tried.
        boolean stop = false;
        for(File f : files) {
            if(f.isDirectory()) {
                // For source/b, nextDestPath is dest/b, and the recursion moves b's files there.
                String nextDestPath = dest + File.separator + f.getName();
                ensureDirectory(nextDestPath);
                if(!moveFilesRecursively(f.getAbsolutePath(), nextDestPath)) {
                    Log.d("FILES_MOVING", "FILE " + f.getAbsolutePath() + " was not moved!");
                    stop = true;
                    failedCount++;
                }

                continue;
            }

            String dn = dest + File.separator + f.getName();
            try {
                // An IOException here counts as a failure of this file only.
                AppUtils.moveFile(f.getAbsolutePath(), dn);
                movedCount++;
            }catch (IOException ex) {
                AppUtils.logError(ex);
                Log.d("FILES_MOVING_2", "FILE " + f.getAbsolutePath() + " was not moved!");
                stop = true;
                failedCount++;
            }
        }

        return !stop;
    }

    /**
     * The code is chosen inside the posted lambda, so the counters are read when it runs: with
     * error, 2 if any file moved and 1 if none; without, 2 if any failed and 0 otherwise. Example:
     * 5 moved and 1 failed with no exception gives 2.
     */
    public void notifyCallback(boolean error) {
        // posted, as the callback updates the screen
        mainHandler.post(() -> {
            if(error) {
                if(movedCount>0) {
                    callback.onComplete(2);
                }else{
                    callback.onComplete(1);
                }
            }else{
                if(failedCount>0) {
                    callback.onComplete(2);
                }else{
                    callback.onComplete(0);
                }
            }
        });
    }

    // deletes dir if it holds only directories (checked recursively);
    // returns false if a file was found, true for anything that is not a directory
    public boolean deleteEmptyDirectories(File dir) {
        if(!dir.isDirectory()) {
            return true;
        }

        File[] files = AppUtils.nonNullFiles(dir.listFiles());
        boolean onlyDirs = true;
        for(File f : files) {
            if(!f.isDirectory()) {
                onlyDirs = false;
                break;
            }
        }

        if(!onlyDirs) {
            return false;
        }

        // The first pass saw only directories; resetting means a dir with no children stays true
        // and is deleted.
        onlyDirs = true;

        for(File f : files) {
            if (f.isDirectory()) {

                // Children are emptied and deleted first, since File.delete removes a directory
                // only when it is empty; for a/b with b empty, b goes before a.
                onlyDirs = deleteEmptyDirectories(f);
                if (!onlyDirs) {
                    break;
                }
            }
        }

        // A file anywhere below keeps this directory and each ancestor up the call chain.
        if(onlyDirs) {
            dir.delete();
        }

        return onlyDirs;
    }

    /**
     * Runs the whole move on the task's background thread; the callback is posted to the main
     * thread when it ends.
     */
    public Void runMoveTask(Void... params) {
        try {
            // The Runnable is called directly, not posted, so its body runs on the current worker
            // thread.
            new Runnable() {
                @Override
                public void run() {
                    boolean error = false;
                    boolean stopped = false;
                    try {
                        if (!skipTransfer) {

                            final String sourceRootDir = AppUtils.getRootDir(
                                    false,
                                    false,
                                    true,
                                    false
                            );

                            File sourceDir = new File(sourceRootDir);
                            File[] files = AppUtils.nonNullFiles(sourceDir.listFiles());

                            // An empty source root ends the run with no moves, reporting from the
                            // counters as they stand.
                            if (files.length > 0) {
                                // only if there are files in the source root dir
                                final String destRootDir = AppUtils.getRootDir(
                                        false,
                                        false,
                                        false,
                                        true
                                );

                                // A null or empty destination skips the move without raising the
                                // error flag.
                                if (destRootDir != null && !destRootDir.equals("")) {
                                    ensureDirectory(destRootDir);

                                    // move each child of the source root dir
                                    for (File f : files) {
                                        // Checked once per child, so clearing the flag midway
                                        // stops before the next child, not inside one.
                                        if (!cancelled2) {
                                            stopped = true;
                                            break;
                                        }

                                        String dd = destRootDir + f.getName();
                                        ensureDirectory(dd);
                                        moveFilesRecursively(f.getAbsolutePath(), dd);
                                        // A file that failed to move keeps its directories in
                                        // place.
                                        deleteEmptyDirectories(f);
                                    }
                                }
                            }
                        }
                    }catch (Exception exe) {
                        AppUtils.logError(exe);
                        error = true;
                    }

                    // Files already moved stay moved; the code becomes 2 or 1 depending on
                    // movedCount.
                    if(error) {
                        notifyCallback(true);
                        return;
                    }

                    // a failing post of the callback is only logged
                    try {
                        if (stopped) {
                            notifyCallback(false);
                        } else {
                            notifyCallback(false);
                        }
                    }catch (Exception exe) {
                        AppUtils.logError(exe);
                    }
                }
            }.run();

        }catch (Exception ex) {
            // Reached when something escapes the inner catches, such as a throw from the error
            // notification.
            AppUtils.logError(ex);
            notifyCallback(true);
        }

        return null;
    }
}
