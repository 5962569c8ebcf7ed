/*
 * Deletes stale cache files on a background task. A static running flag, guarded by lock, lets
 * only one cleanup run at a time. cleanInBackground sets the flag; the task then removes aged
 * original-JPG files under the thumbnail folder and ".swrd-dir." folders anywhere under the
 * documents folder, and calls the AppUtils and CloudStaticLogic clearing routines. finishClean
 * clears the flag when the task reports back.
 */
package app.scan.core;

import app.cloud.CloudStaticLogic;
import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public abstract class TempFileCleaner {

    public static boolean running = false;
    public static Object lock = new Object();
    public static Object getLock() { return lock; }

    public static void setRunning(boolean b) {
        running = b;
    }

    public static void removeTempDirs(File dir) {
        //delete every folder whose name starts with .swrd-dir.
        removeTempDirsIn(dir);
    }

    public static void removeOldFiles(File dirAbsPath, long futurePurgeDays) {
        deleteOldFiles(dirAbsPath, futurePurgeDays);
    }

    /**
     * A matching folder is deleted whole and not searched; every other folder is searched
     * recursively. Plain files are left alone.
     */
    public static void removeTempDirsIn(File dir) {
        for (File file: AppUtils.nonNullFiles(dir.listFiles())) {
            if (file.isDirectory()) {
                if (file.getName().startsWith(".swrd-dir."))
                    AppUtils.deleteRecursive(file);
                else
                    removeTempDirsIn(file);
            }
        }
    }


    public static void deleteOldFiles(File dir, long futurePurgeDays) {
        for (File file: AppUtils.nonNullFiles(dir.listFiles())) {
            // Lowercasing with Locale.US keeps the device language from changing which names
            // match.
            if (file.getName().toLowerCase(Locale.US).endsWith(AppUtils.getOriginalJpgSuffix())) {
                //check if should be deleted
                if (file.exists() && daysSince(file.lastModified()) >= futurePurgeDays) {
                    file.delete();
                }
            }
            else if (file.isDirectory()) {
                deleteOldFiles(file, futurePurgeDays);
            }
        }
    }

    /**
     * A call made while a cleanup is running returns without queuing another.
     */
    public static void cleanInBackground(final int futurePurgeDays) {
        try {

            //only one cleanup runs at a time
            synchronized (lock) {
                if (running)
                    return;
                else
                    running = true;
            }
            new BackgroundTask() {

                public Void cleanTempFolders(Void ... voids) {
                    try {
                        File thumbFolder = new File(AppUtils.getThumbsDir(false));
                        File documentsFolder = new File(AppUtils.getDocumentsFolder(false));
                        removeOldFiles(thumbFolder, futurePurgeDays);
                        removeTempDirs(documentsFolder);
                        AppUtils.clearFolder(true, 2);
                        CloudStaticLogic.clearCacheFolders();

                    } catch (Throwable e) {
                        AppUtils.logError(e);
                    }
                    return null;
                }

                public void finishClean(Void v) {
                    try {
                        synchronized (getLock()) {
                            setRunning(false);
                        }
                    } catch (Throwable e) {
                        AppUtils.logError(e);
                        setRunning(false);
                    }
                }

                @Override
                public Object doInBackground(Object[] p) {
                    return cleanTempFolders((Void[]) p);
                }

                @Override
                public void onResult(Object v) {
                    finishClean((Void) v);
                }
            }.execute2(new Void[0]);

        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    //negative ages count as 0
    public static long daysSince(long lastModifiedTimestamp) {
        try {
            Date today = new Date();
            long milliSinceModified = today.getTime() - lastModifiedTimestamp;
            // Integer division truncates, so 47 hours counts as 1 day.
            long validDays = milliSinceModified / 1000 / 60 / 60 / 24;
            return validDays >= 0 ? validDays : 0;
        }catch (Throwable e) {
            AppUtils.logError(e);
            return 0;
        }
    }

}
