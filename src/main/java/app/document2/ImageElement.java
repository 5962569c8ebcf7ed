/*
 * Stores an image inside the document as a format byte, a four-byte big-endian length, and then
 * the raw image bytes. On reading, the bytes are copied into a new file in the temp folder, and
 * the element keeps a reference to that file. On writing, the file is streamed back after the
 * header, and its current length is used. Temp file names come from a counter that is shared by
 * all instances.
 */
package app.document2;

import com.evvonix.scanwritr.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageElement extends Element {

    /**
     * The counter is per process and starts again at zero. A name that already exists is reused by
     * createFile and truncated when writeToFile opens it.
     */
    public static int fileCounter = 0;
    public static final Object counterLock = new Object();
    public final int nextFileIndex() {
        synchronized (counterLock) {
            return ++fileCounter;
        }
    }

    /**
     * The format byte; readBody rejects anything but 0.
     */
    public byte type;
    public int size;
    public File file;

    public ImageElement(File f) {
        super(0);
        type = 0;
        // The cast to int wraps for files of 2 GiB or more.
        size = (int) f.length();
        this.file = f;
    }

    public ImageElement(ElementHeader header, InputStream inputStream, int version) throws DocumentException {
        super(header, inputStream, version);
    }

    @Override
    public void readBody(InputStream inputStream) throws DocumentException {
        DataInputStream is = new DataInputStream(inputStream);
        try {
            type = (byte)is.read();
            // A big-endian four-byte length; an end of stream here raises EOFException.
            size = is.readInt();
            file = createFile();

            writeToFile(is, size);
        } catch (EOFException e) {
            throw new DocumentException("End of file reached reading background element: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentException("IO error reading background element: " + e.getMessage());
        } catch (Exception e) {
            throw new DocumentException("Error reading background element: " + e.getMessage());
        }

        // The format is checked only after the bytes are copied, so a rejected element still
        // leaves its temp file behind.
        if (type != 0) {
            throw new DocumentException("Error reading format of background element");
        }
    }

    public final File createFile() throws DocumentException {
        String filepath = AppUtils.getTempFolder();
        // The header type picks the prefix, so the third file created, for a type 5 header, is
        // thFile-3.jpg.
        String filename = getHeader().getType() == 5 ? "thFile-" : "bgFile-";
        filename += nextFileIndex();

        filename += ".jpg";
        File dir = new File(filepath);
        File out = new File(dir, filename);
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!out.exists()) {
                out.createNewFile();
            }
        } catch (IOException e) {
            throw new DocumentException("Failed to create new file: " + e.getMessage());
        }
        return out;
    }

    public File getFile() {
        return file;
    }

    public final void writeToFile(DataInputStream inputStream, int bytes) throws DocumentException {
        try {
            int bytesLeft = bytes;
            int bufLen = 10*1024;
            byte[] buffer = new byte[bufLen];

            // A negative length is rejected; a length of zero gives an empty file.
            if (bytesLeft < 0) {
                throw new IOException("Invalid element size: " + bytesLeft);
            }

            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                int result;

                while (bytesLeft > 0) {
                    // Each read is capped by both the bytes left and the buffer size. For a size
                    // of 25000, the reads are at most 10240, 10240 and 4520 bytes.
                    result = inputStream.read(buffer, 0, Math.min(bytesLeft, bufLen));
                    // -1 means the stream ended before the declared length, which would otherwise
                    // make the loop spin forever.
                    if (result < 0) {
                        throw new EOFException("Unexpected end of stream, " + bytesLeft + " bytes missing");
                    }
                    outputStream.write(buffer, 0, result);
                    bytesLeft -= result;
                }
            }
        } catch (IOException e) {
            throw new DocumentException("IO error writing tmp file: " + e.getMessage());
        }
    }

    public void writeTo(OutputStream outputStream) throws DocumentException {
        header.writeTo(outputStream);
        try {
            DataOutputStream out = new DataOutputStream(outputStream);
            out.write(type);
            // The length comes from the file as it is now, not from the size field, so it matches
            // the bytes that follow.
            out.writeInt((int) file.length());

            try (InputStream fis = new FileInputStream(file)) {
            int bufLen = 10*1024;
            byte[] buf = new byte[bufLen];

            int result = fis.read(buf, 0, bufLen);
            // Copies until read returns -1 at end of file.
            while (result > 0) {
                out.write(buf, 0, result);
                result = fis.read(buf, 0, bufLen);
            }
            }
        } catch (IOException e) {
            throw new DocumentException("IO error writing background element: " + e.getMessage());
        } catch (Exception e) {
            throw new DocumentException("Error writing background element: " + e.getMessage());
        }
    }

    public ImageElement(File f, Boolean isThumbnail) {
        // Type 5 marks a thumbnail; it also selects the thFile- prefix if the element is read
        // back.
        super(isThumbnail ? 5 : 0);
        type = 0;
        size = (int) f.length();
        this.file = f;
    }
}
