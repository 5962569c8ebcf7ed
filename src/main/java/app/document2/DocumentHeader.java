/*
 * Represents the fixed-length header that starts a document file. Its layout is the 21-byte
 * signature, a version byte, a type byte, and three 256-byte fields, 791 bytes in all. Reading and
 * writing both follow the array lengths that reset sets, so those lengths define the layout.
 */
package app.document2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An object to represent the header of a document
 */
public class DocumentHeader {
    /**
     * reset copies this array into signature, so changing a header's signature never changes the
     * constant.
     */
    public static final byte[] MAGIC = new byte[]{
            '#', 't', 'y',
            'p', 'e', 'w',
            'r', 'i', 't',
            'e', 'e', '.',
            'd', 'o', 'c',
            'u', 'm', 'e',
            'n', 't', '#'};

    public byte type;
    public byte version;
    public byte[] title;
    public byte[] note;
    public byte[] tag;
    public byte[] signature;

    public DocumentHeader() {
        super();
        // New headers get version 1, type 5, and zeroed title, note and tag fields.
        reset();
    }

    /**
     * Creates a new header and reads its contents from the {@link InputStream}.
     *
     * @param inputStream the stream to read header fields from
     */
    public DocumentHeader(InputStream inputStream) {
        super();
        reset();
        // reset runs first so the arrays exist at the sizes readFrom fills.
        readFrom(inputStream);
    }

    public final void reset() {
        signature = Arrays.copyOf(MAGIC, MAGIC.length);
        version = 1;
        type = 5;
        title = new byte[256];
        note = new byte[256];
        tag = new byte[256];
    }

    public String getTitle() {
        // The title is stored zero-padded. Reading stops at the first zero, and uses the full 256
        // bytes if there is none, decoded with the default charset.
        if (title[0] == 0) return new String("");
        int len = title.length;
        for (int i = 0; i < title.length; i++) {
            if (title[i] == 0) {
                len = i;
                break;
            }
        }
        return new String(title, 0, len);
    }

    public void readFrom(InputStream inputStream) {
        DataInputStream stream = new DataInputStream(inputStream);
        try {
            // Each array is filled completely. A truncated or failing stream raises an exception
            // rather than leaving fields at their defaults.
            stream.readFully(signature);
            version = stream.readByte();
            type = stream.readByte();
            stream.readFully(title);
            stream.readFully(note);
            stream.readFully(tag);
        } catch (IOException e) {
            throw new RuntimeException("IO error reading file header: " + e.getMessage(), e);
        }
    }

    public void setTitle(String s) {
        // The title is encoded with the default charset and truncated to 256 bytes. A title of
        // exactly 256 bytes keeps no terminating zero, and truncation can split a multi-byte
        // character.
        byte[] out = s.getBytes();

        for (int i = 0; i < title.length; i++) {
            // Clearing first removes any tail left from a longer earlier title. For example, "abc"
            // leaves bytes 97, 98 and 99 followed by 253 zeros.
            title[i] = 0;
        }
        System.arraycopy(out, 0,
                title, 0, Math.min(out.length, title.length));
    }

    public void writeTo(OutputStream outputStream) throws DocumentException {
        DataOutputStream out = new DataOutputStream(outputStream);
        try {
            out.write(signature);
            // write(int) keeps only the low eight bits, so each of these two fields takes exactly
            // one byte.
            out.write(version);
            out.write(type);
            out.write(title);
            out.write(note);
            out.write(tag);
        } catch (IOException e) {
            throw new DocumentException("IO error writing file header: " + e.getMessage());
        } catch (Exception e) {
            throw new DocumentException("Problem writing file header: " + e.getMessage());
        }
    }
}
