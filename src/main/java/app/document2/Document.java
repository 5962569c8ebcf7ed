/*
 * Keeps an ordered list of page names together with a fixed-size header, and stores both in a
 * single file. The file format is the header, then each page name's bytes followed by a zero byte,
 * and writeTo adds one more zero byte at the end. loadFromStream reads the header and then splits
 * the rest on zero bytes until it reaches an empty token. The list-editing methods change only the
 * in-memory list; save, saveToFile or openOutputStream is what writes it back to disk.
 */
package app.document2;

import android.util.Log;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.FileGridAdapter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Document {
    public File file;
    public DocumentHeader header;
    /**
     * Holds plain page names, not paths; removeMissingPages resolves each name against the
     * documents directory.
     */
    public List pages;

    public Document(String path) throws DocumentException {
        super();
        // The constructor only makes sure the file exists; it reads nothing from it, so
        // loadFromFile must be called to get the stored header and pages.
        file = new File(path);
        header = new DocumentHeader();
        pages = new ArrayList<String>();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.d("TWFDocument", "IOException: " + e.getMessage());
            Log.d("TWFDocument", e.getStackTrace().toString());
            throw new DocumentException(
                    "Failed to create document file " + file.getAbsolutePath() + " :" + e.getMessage());
        }
    }

    /**
     * Inserts the documents and folders of a directory that are not pages yet
     * at the start of the page list, sorted by name.
     *
     * @return the number of pages added
     */
    public int importPages(String folder) {
        File dir = new File(folder);
        File[] files = AppUtils.nonNullFiles(dir.listFiles());

        ArrayList<File> fileEntries = new ArrayList<File>();
        for (File f : files) fileEntries.add(f);
        Collections.sort(fileEntries, FileGridAdapter.nameAscComparator);

        // The counter i is both the number of pages added and the next insert position, so new
        // names stay in sorted order ahead of the existing ones. For example, pages [x] plus new
        // files b and a give [a, b, x] and a return value of 2.
        int i = 0;
        for (File f : fileEntries) {
            String name = f.getName();
            if (!name.startsWith(".")) {
                // A name already in the list is skipped, so importing the same folder twice adds
                // nothing the second time.
                if (!pages.contains(name) && (AppUtils.isDocument(f) || f.isDirectory())) {
                    pages.add(i, name);
                    i++;
                }
            }
        }

        return i;
    }

    public void addPage(String page) {
        pages.add(page);
    }

    public void insertPage(String page, int position) {
        // Out-of-range positions are clamped rather than rejected. With 4 pages, a position of -3
        // inserts at 0 and a position of 10 appends at 4.
        if (position < 0) position = 0;
        if (position > pages.size()) position = pages.size();

        pages.add(position, page);
    }

    public String getTitle() {
        return header.getTitle();
    }

    public OutputStream openOutputStream() {
        OutputStream outputStream = null;
        if (file.exists()) {
            try {
                // Reloading replaces both header and pages with what is on disk, so in-memory
                // edits made since the last save are lost before the rewrite.
                loadFromFile();
            } catch (DocumentException e) {
                AppUtils.logError(e);
            }
        }

        try {
            // FileOutputStream truncates the file. If opening fails, null is returned; if a later
            // write fails, a partly written stream is returned.
            outputStream = new FileOutputStream(file);
            header.writeTo(outputStream);

            DataOutputStream out = new DataOutputStream(outputStream);

            for (String page : (List<String>) pages) {
                // Names are encoded with the platform default charset. No closing extra zero is
                // written here.
                out.write(page.getBytes());
                out.write(0);
            }

            // The stream is left open and returned, so the caller has to close it.
            outputStream.flush();
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        return outputStream;
    }

    public List getPages() {
        return pages;
    }

    public void loadFromFile() throws DocumentException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            loadFromStream(is, false);
        } catch (FileNotFoundException e) {
            // Only a missing file is reported here; read errors inside loadFromStream are
            // swallowed there.
            throw new DocumentException("Document " + file.getName() + " not found: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppUtils.logError(e);
                }
            }
        }
    }

    /**
     * Pairs a page name with its current index in the list while movePages shifts entries around.
     */
    public class PageEntry {
        public String name;
        public int index;

        public PageEntry(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    /**
     * Inserts a copy of each selected page at newPosition + i, then removes the originals, keeping
     * the recorded indices in step after each insert and each removal. For example, with
     * [A,B,C,D], indices [0] and newPosition 3: A is inserted at 3 to give [A,B,C,A,D], then index
     * 0 is removed to give [B,C,A,D]. Negative indices are not checked here.
     */
    public void movePages(List<Integer> indices, int newPosition) {
        for (int i : indices) {
            if (i >= pages.size()) {
                Log.w("TWFDocument.movePage", "Index out of bounds, index:" + i + " pages: " + pages.size());
                return;
            }
        }

        // Create and populate a list of PageEntries
        ArrayList<PageEntry> pagesToMove = new ArrayList<PageEntry>();
        for (int i = 0; i < indices.size(); i++) {
            int index = indices.get(i);
            pagesToMove.add(new PageEntry((String) pages.get(index), index));
        }

        // For each page entry to move, add the page somewhere in the list.
        // Keep consistent track of where pages to move reside, so other pages to move won't get the same number.
        for (int i = 0; i < indices.size(); i++) {
            int addAt = newPosition + i;
            // Any position at or past the end appends; add(index) would throw for an index greater
            // than the size.
            if (addAt >= pages.size()) {
                pages.add(pagesToMove.get(i).name);
            } else {
                pages.add(addAt, pagesToMove.get(i).name);
            }
            // Recalculate the indices of the pages being moved.
            // Every position after the insert position is instantly one position later.
            // No need to re-assign all the indices, only the ones after this one must increase by 1.
            for (int n = 0; n < indices.size(); n++) {
                // The >= matters: an original sitting exactly at the insert position is pushed one
                // place later.
                if (pagesToMove.get(n).index >= addAt) pagesToMove.get(n).index++;
            }
        }

        // Remove each page to move, but iterate the page removal to keep track of moving indices
        // after each removal.
        for (int i = 0; i < indices.size(); i++) {
            int removeAt = pagesToMove.get(i).index;
            pages.remove(removeAt);
            // Recalculate the indices of the pages being moved:
            // after each remove, decrement the index of the pages that haven't been processed yet
            // if they're after the currently removed position
            for (int n = i + 1; n < indices.size(); n++) {
                if (pagesToMove.get(n).index >= removeAt) pagesToMove.get(n).index--;
            }
        }
    }

    public void moveToEnd(List<Integer> pages) {
        // With [A,B,C] and indices [1], B is appended to give [A,B,C,B], then index 1 is removed
        // to give [A,C,B].
        movePages(pages, this.pages.size());
    }

    public void loadFromStream(InputStream is, boolean headerOnly) {
        try {
            // The header is replaced first. If headerOnly is true, the page list keeps its earlier
            // contents.
            header = new DocumentHeader(is);
            if (headerOnly) return;

            // Scanner(InputStream) decodes with the platform default charset, the same one
            // String.getBytes() uses when writing.
            Scanner s = new Scanner(is);
            s.useDelimiter("\000");
            pages = new ArrayList<String>();
            while (true) {
                String next = s.next();
                // The empty token comes from the extra zero that writeTo writes after the last
                // name. Without it, next() throws at end of input, the catch swallows the
                // exception, and only the pages read so far are kept.
                if (next.equals("")) break;
                Log.i("TWFDocument", "Loaded page " + next);
                pages.add(next);
            }
            s.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Keeps the first occurrence of each name and drops hidden names. For example, [a, b, a, .x]
     * becomes [a, b] and the method returns 2.
     */
    public int removeDuplicates() {
        ArrayList<String> p = new ArrayList<String>();
        int count = 0;
        for (String s : (List<String>) pages) {
            if (p.contains(s) || s.startsWith(".")) {
                count++;
            } else {
                p.add(s);
            }
        }
        pages = p;
        return count;
    }

    public void removePage(String page) {
        // List.remove(Object) removes only the first matching name.
        pages.remove(page);
    }

    public int removeMissingPages() {
        int count = 0;
        File f;
        // Iterating backwards means a removal never shifts an index that is still to be visited.
        for (int i = pages.size() - 1; i >= 0; i--) {
            // The name is appended directly to the documents directory string, so that string must
            // end with a separator for the path to resolve.
            f = new File(AppUtils.getDocumentsDir() + (String) pages.get(i));
            if (!f.exists()) {
                pages.remove(i);
                count++;
            }
        }
        return count;
    }

    /**
     * Matches pages by file name only and renames every matching entry, building a new list in
     * place of editing the old one.
     */
    public void renamePage(File oldFile, File newFile) {
        ArrayList<String> pages = new ArrayList<String>();

        for (String p : (List<String>) this.pages) {
            if (p.equals(oldFile.getName())) {
                pages.add(newFile.getName());
            } else {
                pages.add(p);
            }
        }

        this.pages = pages;
    }

    public void save() {
        // The empty file name is ignored because saveAs is false.
        saveToFile(false, "");
    }

    public void saveToFile(boolean saveAs, String fileName) {
        try {
            if (saveAs) this.file = new File(fileName);

            if (!file.exists()) {
                file.createNewFile();
            }
            // The file is truncated before writing. writeTo logs its own errors, so a failed write
            // still reaches close and the success log.
            OutputStream os = new FileOutputStream(file);
            writeTo(os);
            os.close();
            Log.i("TWFDocument", "Document seems to have been saved successfully");
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public void setTitle(String title) {
        header.setTitle(title);
    }

    /**
     * Writes the header, each name as bytes followed by a zero, and then a final zero. A header
     * failure raises DocumentException, which the catch below also logs.
     */
    public void writeTo(OutputStream os) {
        try {
            Log.i("TWFFile.write", "Saving header...");
            header.writeTo(os);

            Log.i("TWFFile.write", "Saving background...");
            for (String page : (List<String>) pages) {
                os.write(page.getBytes());
                os.write(0);
            }
            // This second zero after the last name produces the empty token at which
            // loadFromStream stops.
            os.write(0);

            Log.i("TWFFile.write", "Done saving.");
        } catch (Exception e) {
            Log.d("File writing", "IO error writing file");
        }
    }

}
