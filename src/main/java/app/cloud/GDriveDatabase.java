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

public class GDriveDatabase extends SQLiteOpenHelper {
    /**
     * Must match the queue column name "local_modified", which queueFileForUpload writes as a
     * literal.
     */
    public static String LOCAL_MODIFIED_COLUMN = "local_modified";

    private static final String TAG = "GDriveDB";

    /**
     * Raising this value runs onUpgrade, which erases all stored records.
     */
    private static final int DATABASE_VERSION = 1;

    public GDriveDatabase(Context context) {
        // The database file lives in AppUtils.getDbDir() rather than the app's default database
        // folder.
        super (context, AppUtils.getDbDir() + File.separator + "gdrive.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: Creating the database...");
        // One try covers all three statements, so a failure on one table skips the tables after
        // it.
        try {
            String table1 = "CREATE TABLE files (id INTEGER PRIMARY KEY," +
                    "gdrive_id TEXT," +
                    "path TEXT," +
                    "subdir TEXT," +
                    "name TEXT," +
                    "sync_local_timestamp INTEGER," +
                    "sync_cloud_timestamp INTEGER," +
                    "cloud_timestamp INTEGER)";

            String table2 = "CREATE TABLE queue (id INTEGER PRIMARY KEY," +
                    "gdrive_id TEXT," +
                    "path TEXT," +
                    "src_path TEXT," +
                    "local_modified INTEGER," +
                    "local_timestamp INTEGER," +
                    "cloud_timestamp INTEGER)";

            String table3 = "CREATE TABLE thumbs (id INTEGER PRIMARY KEY," +
                    "gdrive_id TEXT," +
                    "timestamp INTEGER)";
            db.execSQL(table1);
            db.execSQL(table2);
            db.execSQL(table3);

        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Upgrade Database tables
     *
     * @param db         SQLite database.
     * @param oldVersion the old version number of the database.
     * @param newVersion the new version number of the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: Updating the database...");
        try {
            // All tables are dropped and rebuilt, so every version change loses all sync state.
            // The version numbers are not consulted.
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS queue");
            db.execSQL("DROP TABLE IF EXISTS thumbs");
            onCreate(db);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Deletes all records and recreates the tables.
     */
    public void resetDatabase() {
        // The version numbers passed are ignored by onUpgrade. This is only a way to drop and
        // recreate the tables.
        onUpgrade(this.getWritableDatabase(), 1, 1);
    }

    /**
     * Check if an item is in the cloud update queue.
     *
     * @param path the absolute path of the item.
     * @return true if the item is in the update queue, false otherwise.
     */
    public boolean isInQueue(String path) {
        Log.d(TAG, "isInQueue: " + path);
        boolean ret = false;
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT id FROM queue WHERE path = ?", new String[]{path});
            // Any matching row counts. Errors also give false.
            if (cursor.getCount() > 0) ret = true;
            cursor.close();
            Log.d(TAG, "isInQueue: " + (ret ? "YES" : "NO"));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Check if an item is in the cloud.
     *
     * @param path the absolute path of the item.
     * @return true if the item is in the cloud.
     */
    public boolean isInCloud(String path) {

        Log.d(TAG, "isInCloud: " + path);
        boolean ret = false;
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT id FROM files WHERE path = ?", new String[]{path});
            // Any matching row counts. Errors also give false.
            if (cursor.getCount() > 0) ret = true;
            cursor.close();
            Log.d(TAG, "isInCloud: " + (ret ? "YES" : "NO"));
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Fetches the google drive ID of an item if it exists in the database.
     *
     * @param path the absolute path of the item.
     * @return the google drive ID of the item, null if not found.
     */
    public String getGdriveIdByPath(String path) {
        String ret = null;
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT gdrive_id FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            // The loop with break reads at most the first matching row. null is returned when
            // there is none or on error.
            while (!cursor.isAfterLast()) {
                ret = cursor.getString(0);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Gets the google drive IDs of the files in a particular subfolder from the Database.
     * Resets the database if it can't be read.
     *
     * @param subdirPath the path of the folder.
     * @return an ArrayList of google drive IDs from the database.
     */
    public ArrayList listGdriveIdsInSubdir(String subdirPath) {
        ArrayList ret = new ArrayList();
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT gdrive_id, path FROM files WHERE subdir = ?", new String[]{subdirPath});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String gdriveId = cursor.getString(0);

                // Rows without a Drive id are skipped, so the list can be shorter than the number
                // of files in the folder.
                if (gdriveId != null) {
                    ret.add(gdriveId);
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            AppUtils.logError(e);
            // A read failure wipes all three tables through onUpgrade. The list returned is
            // whatever was collected before the failure, often empty.
            resetDatabase();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    public void queueFileForUpload(String path, boolean isModified) {

        String gdriveId = getGdriveIdByPath(path);
        // A null id means no files row with a gdrive_id for this path, so the file is treated as
        // new and only its path is queued. Any other columns of an existing queue row for this
        // path are kept.
        if (gdriveId == null) {
            Log.d(TAG, "addToUpdateQueue: adding new file to cloud update queue");
            try {
                ContentValues newRecord = new ContentValues();
                newRecord.put("path", path);
                updateQueueEntry(path, newRecord);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        } else {
            Log.d(TAG, "addToUpdateQueue: adding old file to update queue");
            File file = new File(path);
            // get the local file time stamp
            long fileTimeStamp = file.lastModified();
            long cloudTimeStamp = getCloudTimestamp(path);
            try {
                ContentValues newRecord = new ContentValues();
                newRecord.put("path", path);
                newRecord.put("gdrive_id", gdriveId);
                newRecord.put("local_timestamp", fileTimeStamp);
                newRecord.put("cloud_timestamp", cloudTimeStamp);
                // local_modified is only put when true. An update then keeps whatever flag the
                // queued row already had, and a fresh insert leaves the column NULL.
                if (isModified) {
                    newRecord.put("local_modified", 1);
                }
                updateQueueEntry(path, newRecord);
            } catch (Exception e) {
                Log.e(TAG, "addToUpdateQueue: ", e);
            }
        }
    }

    /**
     * Add an item to the queue. If this item already exists in the queue it will be overwritten.
     * If the item doesn't exist, one will be added.
     *
     * @param path       the path of the item.
     * @param newRecord  the record entry with the new values.
     */
    public final void updateQueueEntry(String path, ContentValues newRecord) {

        try {
            // See if the path is already in the queue, if not then add it. If it is, then update it.
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id FROM queue WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            // No row for this path, so insert. Keeping one queue row per path relies on callers
            // going through this method.
            if (cursor.isAfterLast()) {
                cursor.close();
                try {
                    db.insertOrThrow("queue", null, newRecord);
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            } else {
                cursor.close();
                try {
                    // Only the keys present in newRecord are changed, and every queue row with
                    // this path is updated.
                    db.update("queue", newRecord, "path = ?", new String[]{path});
                } catch (Exception e) {
                    Log.e(TAG, "updateQueueEntry: ", e);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Add a renamed or moved item to the update queue.
     *
     * @param from the original item.
     * @param to   the renamed item.
     */
    public void addToUpdateQueue(File from, File to) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("path", to.getAbsolutePath());
        values.put("src_path", from.getAbsolutePath());

        try {
            // This inserts without looking for an existing queue row for the same path, unlike
            // updateQueueEntry.
            db.insertOrThrow("queue", null, values);
        } catch (Exception e) {
            Log.e(TAG, "addToUpdateQueue: ", e);
        }
    }

    /**
     * Get the item, if any, at the top of the update queue.
     * Retrieving the item also removes the item from the queue.
     *
     * @return The item record as a ContentValues object or null
     * if the queue is empty or an error occurred.
     */
    public ContentValues pollQueueEntry() {
        String id = null;
        ContentValues record = null;

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM queue LIMIT 1", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                record = new ContentValues();
                id = cursor.getString(0);
                record.put("gdrive_id", cursor.getString(1));
                record.put("path", cursor.getString(2));
                record.put("src_path", cursor.getString(3));
                // Indexes 0 to 6 follow the column order of the queue table in onCreate (id,
                // gdrive_id, path, src_path, local_modified, local_timestamp, cloud_timestamp).
                // Reordering or inserting columns there shifts every read here.
                record.put(LOCAL_MODIFIED_COLUMN, cursor.getInt(4));
                record.put("local_timestamp", cursor.getLong(5));
                record.put("cloud_timestamp", cursor.getLong(6));
                break;
            }
            cursor.close();

            if (id != null) {
                // The row is deleted only after its values are copied, so the caller owns the
                // entry from here on. If no row was read, id stays null and nothing is deleted.
                db.execSQL("DELETE FROM queue WHERE id = ?", new String[]{id});
            }
        } catch (Exception e) {
            AppUtils.logError(e);
            // Any failure returns null, the same value as an empty queue, even if a row was
            // already read.
            return null;
        }
        return record;
    }

    /**
     * Removes an item from the update queue.
     *
     * @param path the path of the item.
     */
    public void removeFromQueue(String path) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("queue", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }
    
    public boolean isQueueEmpty() {
        SQLiteDatabase db = this.getReadableDatabase();

        // This is not wrapped in try, so a database error reaches the caller, unlike the other
        // queries.
        Cursor cur = db.rawQuery("SELECT id FROM queue LIMIT 1", new String[]{});
        boolean ret = cur.getCount() <= 0;
        cur.close();

        return ret;
    }


    /**
     * Add file to the database.
     *
     * @param gdriveId       id of the item in google drive.
     * @param path           the absolute path of the item.
     * @param subdirPath     the new subdirPath of the item.
     * @param name           the new name of the item.
     * @param fileTimeStamp  The filesystem timestamp of the item.
     * @param cloudTimeStamp The cloud timestamp of the item.
     * @return always true.
     */
    public boolean addFile(String gdriveId, String path, String subdirPath, String name, long fileTimeStamp, long cloudTimeStamp) {

        Log.d(TAG, "addFile: adding    " + path);
        Log.d(TAG, "addFile: subfolder " + subdirPath);
        Log.d(TAG, "addFile: id        " + gdriveId);

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("gdrive_id", gdriveId);
            values.put("path", path);
            values.put("subdir", subdirPath);
            values.put("name", name);
            values.put("sync_local_timestamp", fileTimeStamp);
            values.put("sync_cloud_timestamp", cloudTimeStamp);
            // After a sync both cloud columns hold the same value. A later updateCloudTimestamp
            // makes them differ.
            values.put("cloud_timestamp", cloudTimeStamp);
            // Nothing in the files table is unique on path, so adding a path twice stores two
            // rows. Path lookups then read only the first of them.
            db.insertOrThrow("files", null, values);
            // On failure this line is never reached, so endTransaction rolls the insert back. The
            // method still returns true.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // this is ok
            Log.d(TAG, "addFile: error writing to database");
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Moves an item in the database.
     *
     * @param from the source file or folder.
     * @param to   the destination file or folder.
     */
    public void moveFile(File from, File to) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values;

            values = new ContentValues();

            String oldPath = from.getAbsolutePath();
            String newPath = to.getAbsolutePath();

            Log.d(TAG, "moveAsync: " + oldPath + " -> " + newPath);

            values.put("path", newPath);
            values.put("subdir", AppUtils.getRelativeFolder(to));
            values.put("name", to.getName());

            // Only rows whose path equals oldPath exactly are moved. Rows for items below a moved
            // folder keep their old paths.
            db.update("files", values, "path = ?", new String[]{oldPath});

            values = new ContentValues();
            values.put("path", newPath);
            // The queue entry follows the rename. Its src_path and timestamps are left as they
            // were.
            db.update("queue", values, "path = ?", new String[]{oldPath});

        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }


    /**
     * Removes a file record from the database.
     *
     * @param path the absolute path of the file.
     * @return always true.
     */
    public boolean deleteFileRecord(String path) {
        Log.d(TAG, "deleteFileFromDB: deleting " + path);
        try {
            this.getWritableDatabase().delete("files", "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return true;
    }

    /**
     * Updates the time stamps for a file.
     *
     * @param path           the absolute path of the file.
     * @param fileTimeStamp  the filesystem timestamp.
     * @param cloudTimeStamp the cloud timestamp.
     * @return always true.
     */
    public boolean updateSyncTimestamps(String path, long fileTimeStamp, long cloudTimeStamp) {
        SQLiteDatabase db;
        Log.d(TAG, "updateSyncTimestamps: updating timestamps for " + path);
        db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("sync_local_timestamp", fileTimeStamp);
            values.put("sync_cloud_timestamp", cloudTimeStamp);
            // The stored cloud time is reset to the synced cloud time, making them equal again.
            values.put("cloud_timestamp", cloudTimeStamp);
            db.update("files", values, "path = ?", new String[]{path});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "updateSyncTimestamps: Error updating the database");
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Updates the cloud timestamp for an item.
     *
     * @param path           the absolute path of the item.
     * @param cloudTimeStamp the new timestamp.
     * @return always true.
     */
    public boolean updateCloudTimestamp(String path, long cloudTimeStamp) {
        SQLiteDatabase db;
        Log.d(TAG, "updateCloudTimestamp: updating cloudtimestamp for " + path);
        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("cloud_timestamp", cloudTimeStamp);
            // Only cloud_timestamp changes, so it can now differ from sync_cloud_timestamp for
            // this path.
            db.update("files", values, "path = ?", new String[]{path});
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        return true;
    }

    /**
     * Gets the local filesystem timestamp of the last sync.
     *
     * @param path the absolute path of the item.
     * @return the timestamp or 0 if not found.
     */
    public long getLocalSyncTimestamp(String path) {
        // 0 stands for both "no row" and "read failed", so callers cannot tell these apart from a
        // stored 0.
        long ret = 0;
        Log.d(TAG, "getLocalSyncTimestamp: fetching localSyncTime for " + path);
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT sync_local_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret = cursor.getLong(0);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Gets the cloud timestamp of the last sync.
     *
     * @param path the absolute path of the item.
     * @return the timestamp or 0 if not found.
     */
    public long getCloudSyncTimestamp(String path) {
        long ret = 0;
        Log.d(TAG, "getCloudSyncTimestamp: fetching cloudSyncTime for " + path);
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT sync_cloud_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret = cursor.getLong(0);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Gets the stored cloud timestamp of an item.
     *
     * @param path the absolute path of the item.
     * @return the timestamp or 0 if not found.
     */
    public long getCloudTimestamp(String path) {
        // Returns 0 when the path has no files row. queueFileForUpload stores that 0 as
        // cloud_timestamp.
        long ret = 0;
        Log.d(TAG, "getCloudTimestamp: fetching cloud timestamp for " + path);
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery("SELECT cloud_timestamp FROM files WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret = cursor.getLong(0);
                Log.d(TAG, "getCloudTimestamp: read timestamp from db");
                break;
            }
            // After the loop, isAfterLast is true only when no row was found. A found row leaves
            // the cursor on it because of the break.
            if (cursor.isAfterLast()) {
                Log.d(TAG, "getCloudTimestamp: cloud_timestamp not found.");
            }
            cursor.close();
            Log.d(TAG, "getCloudTimestamp: " + ret);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Get the stored thumbnail modification time by the item's path.
     *
     * @param path absolute path of the item.
     * @return the timestamp of the thumbnail.
     */
    public long getThumbTimestampByPath(String path) {
        long ret = 0;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
            // path is unqualified but refers to files.path, since thumbs has no path column. The
            // result is 0 when the file has no row or its id has no thumbnail.
            Cursor cursor = db.rawQuery("SELECT thumbs.timestamp FROM files INNER JOIN thumbs ON files.gdrive_id = thumbs.gdrive_id WHERE path = ?", new String[]{path});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret = cursor.getLong(0);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Get the stored thumbnail modification time by the item's google drive ID.
     *
     * @param id google drive ID of the item.
     * @return the timestamp of the thumbnail.
     */
    public long getThumbTimestamp(String id) {
        long ret = 0;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select timestamp from thumbs where gdrive_id = ?", new String[]{id});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret = cursor.getLong(0);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return ret;
    }

    /**
     * Sets the timestamp of a thumbnail.
     *
     * @param id        of the item in google drive.
     * @param timestamp the new timestamp.
     */
    public void setThumbTimestamp(String id, long timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("gdrive_id", id);
        values.put("timestamp", timestamp);

        // Delete then insert keeps at most one thumbs row per id. The two steps run outside a
        // transaction, and exceptions are not caught here.
        db.delete("thumbs", "gdrive_id = ?", new String[]{id});
        db.insert("thumbs", null, values);
    }

    /**
     * Get the item's path by its google drive ID.
     *
     * @param id the google drive ID.
     * @return the absolute path of the item.
     */
    public String getPathByGdriveId(String id) {
        String path = null;
        try {
            Cursor cur = this.getReadableDatabase().rawQuery("SELECT path FROM files WHERE gdrive_id = ?", new String[]{id});
            cur.moveToFirst();
            // If several files rows share this id, only the first path is returned.
            while (!cur.isAfterLast()) {
                path = cur.getString(0);
                break;
            }
            cur.close();
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return path;
    }
}
