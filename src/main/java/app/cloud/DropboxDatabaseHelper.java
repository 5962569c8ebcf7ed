/*
 * Keeps a local SQLite record of which on-device files are linked to Dropbox entries, together
 * with a queue of pending cloud work and thumbnail timestamps. The files table maps an absolute
 * local path to a Dropbox ID, folder, name, revision and three timestamps. The queue table holds
 * update and move jobs keyed by path, and the thumbs table holds one timestamp per key.
 * addToUpdateQueue and addToMoveQueue fill the queue and popQueueEntry drains it one row at a
 * time, while moveFile and deleteFile change the files and queue rows for the same path together.
 * Each method opens the database on demand through SQLiteOpenHelper, which runs onCreate the first
 * time, so callers need no setup call.
 */
package app.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evvonix.scanwritr.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * DatabaseHelper for storing
 * Local file path                      -> Dropbox file ID / path
 * and localSyncTimestamp/cloudSyncTimestamp,
 * together with the pending cloud queue and thumbnail timestamps.
 */
public class DropboxDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Most methods catch and log their own exceptions, so failures show up as false, null, 0 or an
     * empty list rather than being thrown. addFile and updateSyncTimestamps return false when the
     * write fails; the other boolean writers return true whether or not the write succeeded.
     */
    private static final String TAG = "DropboxDBHelper";

    /**
     * The database file is dropbox.db inside the directory given by AppUtils.getDbDir(), at schema
     * version 1; any version change routes through onUpgrade, which discards all stored rows.
     */
    public DropboxDatabaseHelper(Context context) {
        super(context, AppUtils.getDbDir() + File.separator + "dropbox.db", null, 1);
    }

    // already added to the db
    public boolean isInCloud(String path) {
        // Only the files table is checked, so a path that sits in the queue but was never recorded
        // by addFile reports false; errors also yield false.
        Log.d(TAG, "Dropbox:isInCloud: " + path);
        boolean result = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id FROM files WHERE path = ?", new String[]{path});
            if (cursor.getCount() > 0) result = true;
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    /**
     * Matches any queue row for the path, whether it came from addToUpdateQueue or is the
     * destination path of a move job from addToMoveQueue.
     */
    public boolean isInQueue(String path) {
        Log.d(TAG, "isInQueue: " + path);
        boolean result = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id FROM queue WHERE path = ?", new String[]{path});
            if (cursor.getCount() > 0) {
                Log.d(TAG, "isInQueue: YES");
                result = true;
            } else {
                Log.d(TAG, "isInQueue: NO");
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isQueueEmpty() {
        // Starts at true, so a failed query reports an empty queue rather than a pending one.
        boolean result = true;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT id FROM queue LIMIT 1", new String[]{});
            if (cursor.getCount() > 0) result = false;
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    // add completed to db
    public boolean addFile(String path, String dropboxId, String subdir, String name, long localSyncTimestamp, long cloudSyncTimestamp, String revision) {
        // The path column has no UNIQUE constraint, so adding an already-recorded path creates a
        // second row, and the single-row getters then read whichever matching row SQLite returns
        // first.
        Log.d(TAG, "addFile: adding " + path);
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("dropbox_id", dropboxId);
            values.put("subdir", subdir);
            values.put("name", name);
            values.put("sync_local_timestamp", localSyncTimestamp);
            values.put("sync_cloud_timestamp", cloudSyncTimestamp);
            // cloud_timestamp starts equal to sync_cloud_timestamp; only updateCloudTimestamp
            // later moves it on its own, which lets the two values differ.
            values.put("cloud_timestamp", cloudSyncTimestamp);
            values.put("revision", revision);
            return db.insert("files", null, values) != -1;
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return false;
    }

    public boolean deleteFile(String path) {
        Log.d(TAG, "deleteFileAsync: deleting " + path);
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Both tables are cleared for the path so a deleted file leaves no pending queue job
            // behind; thumbs rows are not touched.
            db.delete("files", "path = ?", new String[]{path});
            db.delete("queue", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return true;
    }

    /**
     * Rewrites the path in place, so dropbox_id, revision and timestamps stay attached to the
     * moved file. For example, moving a file to a new name makes path the new absolute path and
     * name the new file name, with subdir recomputed by AppUtils.getRelativeFolder(dst).
     */
    public void moveFile(File src, File dst) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String s = src.getAbsolutePath();
            String d = dst.getAbsolutePath();
            Log.d(TAG, "move: " + s + " -> " + d);
            ContentValues values;

            // update files table
            values = new ContentValues();
            values.put("path", d);
            values.put("subdir", AppUtils.getRelativeFolder(dst));
            values.put("name", dst.getName());
            db.update("files", values, "path = ?", new String[]{s});

            // update queue table
            values = new ContentValues();
            values.put("path", d);
            // Only path changes in the queue, so a pending job keeps its dropbox_id and timestamps
            // and is later processed under the new location.
            db.update("queue", values, "path = ?", new String[]{s});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    // sets the sync timestamps and the revision
    public boolean updateSyncTimestamps(String path, long localSyncTimestamp, long cloudSyncTimestamp, String revision) {
        Log.d(TAG, "updateSyncTimestamps: updating timestamps for " + path);
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sync_local_timestamp", localSyncTimestamp);
            values.put("sync_cloud_timestamp", cloudSyncTimestamp);
            values.put("cloud_timestamp", cloudSyncTimestamp);
            values.put("revision", revision);
            // Returns true only when at least one files row matched the path; a path never added
            // through addFile gives false.
            return db.update("files", values, "path = ?", new String[]{path}) > 0;
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return false;
    }

    // sets the cloud timestamp and the revision
    public boolean updateCloudTimestamp(String path, long cloudSyncTimestamp, String revision) {
        Log.d(TAG, "updateCloudTimestamp: updating cloudtimestamp for " + path);
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("cloud_timestamp", cloudSyncTimestamp);
            values.put("revision", revision);
            // sync_cloud_timestamp is left untouched here, so after this call cloud_timestamp can
            // be newer than the last synced cloud time.
            db.update("files", values, "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return true;
    }

    /// CLOUD QUEUE ///////////////////////////////////////////////////////////////////////////////

    public void addToUpdateQueue(String path, boolean changed) {
        // Whether the path already has a Dropbox ID decides the job type: without one the queue
        // row carries only the path, with one it also carries the ID and both timestamps.
        String dbxId = getDropboxId(path);
        if (dbxId == null) {
            // -- ADDING NEW FILE -- simple update only
            Log.d(TAG, "addToUpdateQueue: adding new file to cloud update queue");
            try {
                ContentValues values = new ContentValues();
                values.put("path", path); // just for reference
                updateQueueEntry(path, values);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        } else {
            // -- ADDING OLD FILE ---
            Log.d(TAG, "addToUpdateQueue: adding old file to update queue");
            File f = new File(path);
            // File.lastModified() returns 0 when the file does not exist, so a missing file is
            // queued with a local timestamp of 0.
            long localTimestamp = f.lastModified();
            long cloudTimestamp = getCloudTimestamp(path);

            try {
                ContentValues values = new ContentValues();
                values.put("path", path);
                values.put("dropbox_id", dbxId);
                values.put("local_timestamp", localTimestamp);
                values.put("cloud_timestamp", cloudTimestamp);
                // When changed is false the column is left out of the values, so an existing queue
                // row keeps any earlier local_modified of 1 instead of being reset.
                if (changed) values.put("local_modified", 1);
                updateQueueEntry(path, values);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        }
    }

    public void addToMoveQueue(File src, File dst) {
        // Opening the database happens outside the try, so a failure there reaches the caller,
        // unlike the insert below.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Unlike addToUpdateQueue this always inserts a new row, so several moves to the same
        // destination produce several queue rows; src_path is what marks the row as a move job.
        values.put("path", dst.getAbsolutePath());
        values.put("src_path", src.getAbsolutePath());
        try {
            db.insertOrThrow("queue", null, values);
        } catch (Exception e) {
            Log.e(TAG, "addToUpdateQueue: ", e);
        }
    }

    // pops an entry from the queue
    public ContentValues popQueueEntry() {
        // Returns null when the queue is empty or on any error; otherwise the returned values
        // carry the row's fields and the row is already gone from the table.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues result = null;
        String id = null;
        try {
            // LIMIT 1 without ORDER BY means the row taken is whichever SQLite returns first, not
            // one guaranteed by insertion order.
            Cursor cursor = db.rawQuery("SELECT * FROM queue LIMIT 1", null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = new ContentValues();
                // The column indexes rely on the column order declared for queue in onCreate: id,
                // dropbox_id, path, src_path, local_modified, local_timestamp, cloud_timestamp map
                // to 0 through 6.
                id = cursor.getString(0);
                result.put("dropbox_id", cursor.getString(1));
                result.put("path", cursor.getString(2));
                result.put("src_path", cursor.getString(3));
                result.put("local_modified", cursor.getInt(4));
                result.put("local_timestamp", cursor.getLong(5));
                result.put("cloud_timestamp", cursor.getLong(6));
            }
            
            cursor.close();
            // The row is deleted only after its values are copied and the cursor is closed, and by
            // id so that other rows with the same path stay queued.
            if (id != null) {
                db.execSQL("DELETE FROM queue WHERE id = ?", new String[]{id});
            }
        } catch (Exception e) {
            AppUtils.logError(e);
            return null;
        }
        return result;
    }

    public void removeFromQueue(String path) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every queue row for the path, including duplicates left by addToMoveQueue.
            db.delete("queue", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /// GETTERS ///////////////////////////////////////////////////////////////////////////////////

    public String getDropboxId(String path) {
        // Returns null both when the path is unknown and on error; addToUpdateQueue treats null as
        // meaning the file is new to the cloud.
        String result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT dropbox_id FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public String getPathByDropboxId(String id) {
        String result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT path FROM files WHERE dropbox_id = ?", new String[]{id});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public String getRevision(String path) {
        String result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select revision from files where path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public long getCloudTimestamp(String path) {
        Log.d(TAG, "getCloudTimestamp: fetching cloud timestamp for " + path);
        // The long getters return 0 for a missing row or an error, which cannot be told apart from
        // a stored timestamp of 0.
        long result = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT cloud_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public long getCloudSyncTimestamp(String path) {
        Log.d(TAG, "getCloudSyncTimestamp: fetching cloudSyncTime for " + path);
        long result = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT sync_cloud_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public long getLocalSyncTimestamp(String path) {
        Log.d(TAG, "getLocalSyncTimestamp: fetching localSyncTime for " + path);
        long result = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT sync_local_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public long getThumbTimestamp(String path) {
        // get local thumbnail timestamp
        long result = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Looks the key up directly in thumbs, so the caller must pass the same key that
            // setThumbTimestamp stored.
            Cursor cursor = db.rawQuery("select timestamp from thumbs where path = ?", new String[]{path});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public long getThumbTimestampByFile(String src) {
        // get local thumbnail timestamp
        long result = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // thumbs.path is matched against the file's dropbox_id, so this finds a thumbnail
            // timestamp stored under the Dropbox ID by starting from a local file path.
            Cursor cursor = db.rawQuery("SELECT thumbs.timestamp FROM files INNER JOIN thumbs ON files.dropbox_id = thumbs.path WHERE files.path = ?", new String[]{src});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return result;
    }

    public void setThumbTimestamp(String path, long timestamp) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("timestamp", timestamp);
            // Deleting before inserting keeps at most one thumbs row per key, since the table has
            // no unique constraint to replace the old row.
            db.delete("thumbs", "path = ?", new String[]{path});
            db.insert("thumbs", null, values);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * The list holds the dropbox_id strings of every files row whose subdir equals the argument;
     * it is empty when none match.
     */
    public ArrayList listDropboxIdsInSubdir(String subdir) {
        ArrayList dropboxIds = new ArrayList();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            c = db.rawQuery("SELECT dropbox_id FROM files WHERE subdir = ?", new String[]{subdir});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                dropboxIds.add(c.getString(0));
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException e) {
            AppUtils.logError(e);
            // An SQLite error here drops and recreates all three tables, wiping every mapping,
            // queued job and thumbnail timestamp, and the method then returns whatever IDs were
            // read before the failure.
            resetDatabase();
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            // Closes the cursor when the loop exited through an exception before the close above
            // ran.
            if (c != null && !c.isClosed()) c.close();
        }
        return dropboxIds;
    }

    /**
     * Works as an upsert keyed by path: inserts the values when no queue row has the path,
     * otherwise updates every queue row with that path using only the columns present in the
     * values.
     */
    public final void updateQueueEntry(String path, ContentValues values) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id FROM queue WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                cursor.close();
                // doesn't exist; insert
                try {
                    // Insert and update failures are caught separately so they are logged under
                    // this method's tag instead of through AppUtils.logError.
                    db.insertOrThrow("queue", null, values);
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            } else {
                cursor.close();
                // exists; update
                try {
                    db.update("queue", values, "path = ?", new String[]{path});
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    public void resetDatabase() {
        // DROP EVERYTHING!
        onUpgrade(this.getWritableDatabase(), 1, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: Creating the database...");
        // No column is UNIQUE or indexed, so path and dropbox_id lookups scan the table and
        // duplicate paths are allowed.
        String q = "CREATE TABLE files (";
        q += "id INTEGER PRIMARY KEY,";
        q += "dropbox_id TEXT,";
        q += "path TEXT,";
        q += "subdir TEXT,";
        q += "name TEXT,";
        q += "sync_local_timestamp INTEGER,";
        q += "sync_cloud_timestamp INTEGER,";
        q += "cloud_timestamp INTEGER,";
        q += "revision STRING";
        q += ")";
        db.execSQL(q);

        // popQueueEntry reads this table by column position, so adding or reordering columns here
        // requires changing its indexes too.
        q = "CREATE TABLE queue (";
        q += "id INTEGER PRIMARY KEY,";
        q += "dropbox_id TEXT,";
        q += "path TEXT,";
        q += "src_path TEXT,";
        q += "local_modified INTEGER,";
        q += "local_timestamp INTEGER,";
        q += "cloud_timestamp INTEGER";
        q += ")";
        db.execSQL(q);

        // path in this table holds whatever key setThumbTimestamp received;
        // getThumbTimestampByFile expects it to be a Dropbox ID.
        q = "CREATE TABLE thumbs (";
        q += "id INTEGER PRIMARY KEY,";
        q += "path TEXT,";
        q += "timestamp INTEGER";
        q += ")";
        db.execSQL(q);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: Updating the database...");

        // Every upgrade discards all rows regardless of the old and new versions, then onCreate
        // rebuilds the empty schema.
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS queue");
        db.execSQL("DROP TABLE IF EXISTS thumbs");
        this.onCreate(db);
    }

}
