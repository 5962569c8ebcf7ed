package app.document2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The header of a page (TWF) file: the document header's fields followed by the number of
 * elements that come after it, a 4-byte big-endian int. The full header is 791 + 4 = 795 bytes.
 * Its version is the element format version that Element.readElement is given.
 */
public class FileHeader extends DocumentHeader {
    /**
     * Pages written now carry version 4: element headers are one type byte, as
     * ElementHeader.writeTo writes them.
     */
    public static final int CURRENT_VERSION = 4;

    public int count;

    public FileHeader() {
        super();
        version = CURRENT_VERSION;
        count = 0;
    }

    /**
     * Reads a header from the stream. Unlike DocumentHeader, a short or foreign header is an error,
     * since the element count decides how much of the stream is read next.
     */
    public FileHeader(InputStream inputStream) throws DocumentException {
        super();
        DataInputStream in = new DataInputStream(inputStream);
        try {
            in.readFully(signature);
            if (!Arrays.equals(signature, MAGIC)) {
                throw new DocumentException("Not a page file: wrong signature");
            }
            version = in.readByte();
            type = in.readByte();
            in.readFully(title);
            in.readFully(note);
            in.readFully(tag);
            count = in.readInt();
        } catch (EOFException e) {
            throw new DocumentException("Reached EOF trying to read file header: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentException("IO error trying to read file header: " + e.getMessage());
        }
        if (count < 0) {
            throw new DocumentException("Bad element count in file header: " + count);
        }
    }

    public int getVersion() {
        return version;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A null title is stored as an empty one.
     */
    @Override
    public void setTitle(String s) {
        super.setTitle(s == null ? "" : s);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws DocumentException {
        super.writeTo(outputStream);
        try {
            new DataOutputStream(outputStream).writeInt(count);
        } catch (IOException e) {
            throw new DocumentException("IO error writing file header: " + e.getMessage());
        }
    }
}
