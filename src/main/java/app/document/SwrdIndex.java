/*
 * Keeps the ordered list of page files for an expanded archive folder and persists it to a
 * plain-text index file in that folder. The index holds the archive path, the created and modified
 * times, then one file name per line; names are resolved against the folder on load. Callers
 * change the list in memory, and only moveFiles saves on its own, so other edits need an explicit
 * save or saveAndCompress.
 */
package app.document;

import android.util.Log;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.FileGridAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SwrdIndex {
    public ArrayList files;
    public File folder;
    public final File indexFile;
    public long createdTime;
    public long modifiedTime;
    public SwrdArchive source;

    public SwrdIndex(SwrdArchive swrdArchive) {
        // The index lives in the archive's expanded directory; loadIndex may replace source with
        // one rebuilt from the index header.
        indexFile = new File(swrdArchive.getExpandedDir(), "swrd_index.txt");
        folder = swrdArchive.getExpandedDir();
        source = swrdArchive;
        loadIndex();
    }

    /**
     * Here source comes only from the index header, so it stays null if the file is missing or
     * unreadable.
     */
    public SwrdIndex(File file) {
        this.indexFile = file;
        this.folder = file.getParentFile();
        loadIndex();
    }

    public void addFile(File file) {
        this.files.add(file);
    }

    /**
     * Skips files already listed, which also drops duplicates inside the given list after their
     * first occurrence.
     */
    public void addFiles(List list) {
        for (int i = 0; i < list.size(); i++) {
            File file = (File) list.get(i);
            if (!this.files.contains(file)) {
                this.files.add(file);
            }
        }
    }

    public void addMissingFiles() {
        // Appends single-page files from the folder that the index does not list yet, in the order
        // listFiles returns them.
        for (File file : AppUtils.nonNullFiles(this.folder.listFiles())) {
            if (AppUtils.isSinglePage(file) && !this.files.contains(file)) {
                Log.d("SwrdIndex", "addMissingFiles: adding " + file.getAbsolutePath());
                addFile(file);
            }
        }
    }

    public void addFileUnchecked(File file) {
        this.files.add(file);
    }

    public int size() {
        ArrayList arrayList = this.files;
        return arrayList != null ? arrayList.size() : 0;
    }

    public ArrayList<File> getFiles() {
        return this.files;
    }

    public SwrdArchive getSource() {
        return this.source;
    }

    public boolean contains(File file) {
        boolean z = false;
        Iterator it = this.files.iterator();
        while (it.hasNext()) {
            if (file.equals((File) it.next())) {
                z = true;
            }
        }
        return z;
    }

    public void loadIndex() {
        try {
            // The list is reset first, so a missing index file gives an empty list; on a parse
            // error the files read so far are kept and the error is only logged.
            this.files = new ArrayList();
            if (this.indexFile.exists()) {
                // Archive path, two timestamps, then one file name per line
                BufferedReader bufferedReader = new BufferedReader(new FileReader(this.indexFile));
                try {
                    String readLine = bufferedReader.readLine();
                    this.createdTime = Long.parseLong(bufferedReader.readLine());
                    this.modifiedTime = Long.parseLong(bufferedReader.readLine());
                    this.source = new SwrdArchive(new File(readLine), this.createdTime, this.modifiedTime);
                    while (true) {
                        String readLine2 = bufferedReader.readLine();
                        if (readLine2 == null) {
                            break;
                        }
                        this.files.add(new File(this.folder, readLine2));
                    }
                } finally {
                    bufferedReader.close();
                }
            }
        } catch (Exception e) {
            Log.e("SwrdIndex", "loadIndex: ", e);
        }
    }

    /**
     * Moves the files at the given indices, in the order listed, as one block before original
     * position i; the rest keep their order. For example, with A,B,C,D, indices 3,0 and i 2, the
     * result is B,D,A,C; i equal to the size appends the block at the end. Returns whether any
     * position changed, and saves either way.
     */
    public boolean moveFiles(ArrayList arrayList, int i) {
        boolean z = false;
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList3.add((File) this.files.get(((Integer) it.next()).intValue()));
        }
        Iterator it2 = this.files.iterator();
        int i2 = 0;
        while (it2.hasNext()) {
            File file = (File) it2.next();
            if (i2 == i) {
                arrayList2.addAll(arrayList3);
            }
            if (!arrayList3.contains(file)) {
                arrayList2.add(file);
            }
            i2++;
        }
        if (i2 == i) {
            arrayList2.addAll(arrayList3);
        }
        for (i2 = 0; i2 < this.files.size(); i2++) {
            if (!((File) this.files.get(i2)).equals(arrayList2.get(i2))) {
                z = true;
                break;
            }
        }
        this.files = arrayList2;
        save();
        return z;
    }

    /**
     * Keeps the files not in the given list, compared by File.equals; the result is not saved
     * here.
     */
    public void removeFiles(List list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.files.iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            if (!list.contains(file)) {
                arrayList.add(file);
            }
        }
        this.files = arrayList;
    }

    public void save() {
        saveIndex(false);
    }

    public void saveAndCompress() {
        saveIndex(true);
    }

    /**
     * source must be set, since its file path is the first line written.
     */
    public final void saveIndex(boolean z) {
        String absolutePath;
        try {
            absolutePath = this.source.getFile().getAbsolutePath();
            PrintWriter printWriter = new PrintWriter(new FileWriter(this.indexFile));
            Log.d("SwrdIndex", "saveIndexAndSwrd: saving index file " + this.indexFile.getAbsolutePath());
            printWriter.println(absolutePath);
            printWriter.println(this.createdTime);
            printWriter.println(this.modifiedTime);
            Iterator it = this.files.iterator();
            while (it.hasNext()) {
                File file = (File) it.next();
                Log.d("SwrdIndex", "saveIndexAndSwrd: file " + file.getAbsolutePath());
                printWriter.println(file.getName());
            }
            Log.d("SwrdIndex", "saveIndexAndSwrd: compressing folder " + this.folder.getAbsolutePath());
            // The writer is closed before the optional step, so the complete index is on disk
            // before the folder is passed to readIndexedArchive.
            printWriter.close();
            if (z) {
                SwrdArchive.readIndexedArchive(this.folder);
                // When the shared page grid adapter exists, the archive path is queued on it as
                // pending.
                FileGridAdapter fileGridAdapter = AppUtils.pageIndex;
                if (fileGridAdapter != null) {
                    fileGridAdapter.addPendingPath(absolutePath);
                }
            }
            Log.d("SwrdIndex", "saveIndexAndSwrd: forcing reload of " + absolutePath);
        } catch (FileNotFoundException e) {
            Log.e("SwrdIndex", "saveIndex: ", e);
        } catch (IOException e2) {
            Log.e("SwrdIndex", "saveIndex: ", e2);
        }
    }
}
