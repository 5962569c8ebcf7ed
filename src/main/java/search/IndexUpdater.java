package search;

import android.content.Context;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;

import app.document.SwrdArchive;

/**
 * Keeps SearchIndex in step with the files: each call reads the file as it is now. The OCR text
 * of a .swrd document is its text record (the pages' texts separated by NUL); other pages keep
 * theirs in the OCR text file beside them.
 */
public abstract class IndexUpdater {

    /**
     * Indexes the file or folder again. A path that no longer exists is removed from the index,
     * and folders whose names start with "." are not indexed.
     */
    public static void updateFile(Context context, String filename) {
        try {
            SearchIndex index = SearchIndex.getInstance(context);
            File file = new File(filename);
            if (!file.exists()) {
                index.remove(file.getAbsolutePath());
                return;
            }
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    index.indexFolder(file.getAbsolutePath(), "");
                }
                return;
            }
            String text;
            if (AppUtils.isMultipage(file)) {
                text = new SwrdArchive(file).readAttributes().replace('\u0000', '\n');
            } else {
                text = AppUtils.readOcrText(file);
            }
            index.indexFile(file.getAbsolutePath(), AppUtils.getBaseName(file), text);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    public static void removeFile(Context context, String filename) {
        try {
            SearchIndex.getInstance(context).remove(new File(filename).getAbsolutePath());
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Moves the entries of a renamed or moved file or folder to the new path, then reads the file
     * again under its new name.
     */
    public static void renameFile(Context context, String oldFilename, String newFilename) {
        try {
            SearchIndex.getInstance(context).rename(new File(oldFilename).getAbsolutePath(),
                    new File(newFilename).getAbsolutePath());
            updateFile(context, newFilename);
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }
}
