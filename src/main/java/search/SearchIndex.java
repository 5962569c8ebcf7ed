package search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ocr.OcrIndexService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The text index of the documents: one row per page or document with its title and OCR text,
 * and one row per folder with its name. It is a database in the app's private storage, filled by
 * OcrIndexService through IndexUpdater and read by the grid's search.
 */
public class SearchIndex extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "search_index.db";
    public static final int DATABASE_VERSION = 1;

    public static SearchIndex instance = null;

    public final Context context;

    public SearchIndex(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized SearchIndex getInstance(Context context) {
        if (instance == null) {
            instance = new SearchIndex(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // kind 0 is a page or document, kind 1 a folder
        db.execSQL("CREATE TABLE entries (path TEXT PRIMARY KEY, kind INTEGER NOT NULL, title TEXT, content TEXT)");
        // A new index starts empty, so the documents that are already there are read into it in
        // the background.
        OcrIndexService.startIndexDir(context, AppUtils.getDocumentsFolder(false));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS entries");
        onCreate(db);
    }

    /**
     * Files whose title or text contains the query, ignoring case for ASCII letters. Entries whose
     * file no longer exists are left out.
     */
    public synchronized List<File> search(String query) {
        List<File> results = new ArrayList<File>();
        if (query == null || query.trim().isEmpty()) {
            return results;
        }
        String pattern = "%" + escapeLike(query.trim()) + "%";
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT path FROM entries WHERE title LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\'",
                new String[] {pattern, pattern});
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                if (file.exists()) {
                    results.add(file);
                }
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * Registers a folder under its name, so a search for the name finds it. text is indexed with
     * it.
     */
    public synchronized void indexFolder(String path, String text) {
        put(path, 1, new File(path).getName(), text);
    }

    /**
     * Stores the title and text of a page or document, replacing what was stored for the path.
     */
    public synchronized void indexFile(String path, String title, String text) {
        put(path, 0, title, text);
    }

    public final void put(String path, int kind, String title, String text) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("kind", kind);
        values.put("title", title == null ? "" : title);
        values.put("content", text == null ? "" : text);
        getWritableDatabase().insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the entry of the path and of everything below it.
     */
    public synchronized void remove(String path) {
        getWritableDatabase().delete("entries", "path = ? OR path LIKE ? ESCAPE '\\'",
                new String[] {path, escapeLike(path + File.separator) + "%"});
    }

    /**
     * Moves the entry of oldPath, and the entries below it, to newPath.
     */
    public synchronized void rename(String oldPath, String newPath) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // an entry already stored under the new path gives way to the moved one
            db.delete("entries", "path = ? OR path LIKE ? ESCAPE '\\'",
                    new String[] {newPath, escapeLike(newPath + File.separator) + "%"});
            db.execSQL("UPDATE entries SET path = ? || substr(path, ?) WHERE path = ? OR path LIKE ? ESCAPE '\\'",
                    new Object[] {newPath, oldPath.length() + 1, oldPath, escapeLike(oldPath + File.separator) + "%"});
            ContentValues values = new ContentValues();
            values.put("title", new File(newPath).getName());
            db.update("entries", values, "path = ? AND kind = 1", new String[] {newPath});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the entries whose file no longer exists: those below folder, or all of them when
     * folder is null.
     */
    public synchronized void cleanup(String folder) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor;
        if (folder == null) {
            cursor = db.rawQuery("SELECT path FROM entries", null);
        } else {
            cursor = db.rawQuery("SELECT path FROM entries WHERE path = ? OR path LIKE ? ESCAPE '\\'",
                    new String[] {folder, escapeLike(folder + File.separator) + "%"});
        }
        List<String> missing = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!new File(path).exists()) {
                    missing.add(path);
                }
            }
        } finally {
            cursor.close();
        }
        for (String path : missing) {
            db.delete("entries", "path = ?", new String[] {path});
        }
    }

    /**
     * Escapes the LIKE wildcards, so they match themselves.
     */
    public static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
