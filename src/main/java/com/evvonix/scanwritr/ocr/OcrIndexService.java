/*
 * Queues search-index work on an IntentService. The static start helpers put an action string and
 * path extras into an Intent and start the service. onHandleIntent runs on the IntentService
 * worker thread, one intent at a time, matches the action and calls the matching instance method.
 * Update, remove and rename are passed to IndexUpdater with the application context. Directory
 * indexing walks the folder tree itself, sending pages to updateFileInIndex and registering
 * non-hidden subfolders with SearchIndex. Because intents are handled in arrival order, calls a
 * caller starts run in the order it started them.
 */
package com.evvonix.scanwritr.ocr;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.evvonix.scanwritr.AppUtils;

import search.IndexUpdater;
import search.SearchIndex;

import java.io.File;

public class OcrIndexService extends IntentService {
    /**
     * onHandleIntent compares these strings with equals, and each start helper sets exactly one of
     * them.
     */
    private static final String ACTION_UPDATE_FILE = "com.evvonix.scanwritr.ocr.action.UPDATE_FILE";
    private static final String ACTION_REMOVE_FILE = "com.evvonix.scanwritr.ocr.action.REMOVE_FILE";
    private static final String ACTION_RENAME_FILE = "com.evvonix.scanwritr.ocr.action.RENAME_FILE";
    private static final String ACTION_INDEX_DIR = "com.evvonix.scanwritr.ocr.action.INDEX_DIR";
    private static final String ACTION_CLEANUP = "com.evvonix.scanwritr.ocr.action.CLEANUP";

    /**
     * This extra carries the only path for update, remove, index-dir and cleanup, and the old name
     * for rename; the new-name extra is read only by rename.
     */
    private static final String EXTRA_PARAM_FILENAME = "com.evvonix.scanwritr.ocr.extra.PARAM_FILENAME";
    private static final String EXTRA_PARAM_NEW_FILENAME = "com.evvonix.scanwritr.ocr.extra.PARAM_NEW_FILENAME";

    /**
     * The string given to super names the IntentService's worker thread.
     */
    public OcrIndexService() {
        super("OcrIndexService");
    }

    public static void startUpdateFile(Context context, String filename) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_UPDATE_FILE);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        context.startService(intent);
    }

    public static void startRemoveFile(Context context, String filename) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_REMOVE_FILE);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        context.startService(intent);
    }

    public static void startRenameFile(Context context, String oldFilename, String newFilename) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_RENAME_FILE);
        intent.putExtra(EXTRA_PARAM_FILENAME, oldFilename);
        intent.putExtra(EXTRA_PARAM_NEW_FILENAME, newFilename);
        context.startService(intent);
    }

    /**
     * Removes the file or folder, and everything below it, from the index.
     */
    public static void removeFromIndex(Context context, String filename) {
        startRemoveFile(context, filename);
    }

    /**
     * Adds the file or folder to the index; a folder's pages and subfolders are added with it.
     * Both go through the service's one worker thread, after what was queued before.
     */
    public static void addToIndex(Context context, String filename) {
        startUpdateFile(context, filename);
        // isDirectory is checked on the caller's thread when this is called, so for a plain file
        // or a missing path only the update is queued.
        if (new File(filename).isDirectory()) {
            startIndexDir(context, filename);
        }
    }

    public static void startIndexDir(Context context, String path) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_INDEX_DIR);
        intent.putExtra(EXTRA_PARAM_FILENAME, path);
        context.startService(intent);
    }

    public static void startCleanup(Context context, String folder) {
        Intent intent = new Intent(context, OcrIndexService.class);
        intent.setAction(ACTION_CLEANUP);
        intent.putExtra(EXTRA_PARAM_FILENAME, folder);
        context.startService(intent);
    }

    public final void cleanupIndex(String folder) {
        try {
            SearchIndex searchIndex = SearchIndex.getInstance(getApplicationContext());
            // A null folder and an empty folder both become cleanup(null). Exceptions are logged
            // and do not leave this method.
            if (folder != null && !folder.isEmpty()) searchIndex.cleanup(folder);
            else searchIndex.cleanup(null);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    public final void indexDirectory(File file) {
        try {
            // A missing path or a plain file returns without doing anything, so ACTION_INDEX_DIR
            // on a file has no effect.
            if (file.exists() == false || file.isDirectory() == false) return;
            // File.listFiles can return null on an I/O error, and its result goes through
            // AppUtils.nonNullFiles before the loop.
            for (File f : AppUtils.nonNullFiles(file.listFiles())) {
                // Entries with this prefix are skipped before the page test, whether they are
                // files or folders.
                if (f.getName().startsWith(".swrd-dir.")) continue;
                if (AppUtils.isPage(f)) {
                    // Pages found here are indexed directly on this worker thread, not queued as
                    // new intents.
                    updateFileInIndex(f.getAbsolutePath());
                } else if (f.isDirectory()) {
                    // Hidden folders are not registered, but the recursion below still enters
                    // them. For a/.cache/p, .cache is not registered with indexFolder, but page p
                    // is still updated.
                    if (!f.getName().startsWith(".")) {
                        SearchIndex.getInstance(getApplicationContext()).indexFolder(f.getAbsolutePath(), "");
                    }
                    // Each level has its own try. An exception in a nested folder is logged there,
                    // and the parent goes on with its next entry. An exception at this level, for
                    // example from indexFolder, ends the rest of this folder's loop.
                    indexDirectory(f);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    public final void removeFileFromIndex(String filename) {
        IndexUpdater.removeFile(getApplicationContext(), filename);
    }

    public final void renameFileInIndex(String oldfilename, String newfilename) {
        IndexUpdater.renameFile(getApplicationContext(), oldfilename, newfilename);
    }

    public final void updateFileInIndex(String filename) {
        IndexUpdater.updateFile(getApplicationContext(), filename);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An intent whose action is not one of the five constants falls through every branch
            // and does nothing, and a null intent is ignored.
            if (ACTION_UPDATE_FILE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                updateFileInIndex(filename);
            } else if (ACTION_REMOVE_FILE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                removeFileFromIndex(filename);
            } else if (ACTION_RENAME_FILE.equals(action)) {
                final String oldFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final String newFilename = intent.getStringExtra(EXTRA_PARAM_NEW_FILENAME);
                renameFileInIndex(oldFilename, newFilename);
            } else if (ACTION_INDEX_DIR.equals(action)) {
                final String path = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Only the File is built here; indexDirectory checks that it exists and is a
                // directory.
                indexDirectory(new File(path));
            } else if (ACTION_CLEANUP.equals(action)) {
                final String folder = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                cleanupIndex(folder);
            }
        }
    }
}
