/*
 * Handles the header that precedes each element. On write it emits only the type byte. On read it
 * takes the type byte and, for format versions below 4, a 256-byte block after it.
 */
package app.document2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ElementHeader {
    /**
     * Set from the document format version; values below 4 select the older layout with the extra
     * block.
     */
    public int bufferSize;
    public byte[] buffer;
    public byte type;

    public ElementHeader(int type, int bufferSize) {
        super();
        reset(bufferSize);
        // The type is assigned after reset because reset sets it to -1.
        this.type = (byte) type;
    }

    public final void reset(int bufferSize) {
        this.bufferSize = bufferSize;
        buffer = new byte[256];
        // -1 marks a type not yet known; readFrom and the type constructor both overwrite it.
        type = (byte) -1;
    }

    /**
     * Creates a new ElementHeader with contents read from the {@link InputStream}
     *
     * @param inputStream the stream to read the header from
     */
    public ElementHeader(InputStream inputStream, int bufferSize) throws DocumentException {
        super();
        reset(bufferSize);
        readFrom(inputStream);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public byte getType() {
        return type;
    }

    public void readFrom(InputStream inputStream) throws DocumentException {
        int type;

        try {
            type = inputStream.read();
            // read() returns -1 at end of stream, which is reported as an error, so a header
            // always yields a type.
            if (type == -1) {
                throw new DocumentException("Error reading element header from file. InputStream.read() returned -1");
            } else if (bufferSize < 4) {
                // Below 4, a 256-byte block follows the type.
                inputStream.read(buffer);
            }
        } catch (EOFException e) {
            throw new DocumentException("Reached EOF trying to read element header: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentException("IO error trying to read element header: " + e.getMessage());
        }

        // Values from 128 to 255 become negative bytes, which match none of readElement's cases
        // and are read as SkipElement.
        this.type = (byte) type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void writeTo(OutputStream outputStream) throws DocumentException {
        try {
            // The 256-byte block is never written, so headers written here always follow the
            // version 4 layout.
            outputStream.write(type);
        } catch (IOException e) {
            throw new DocumentException("IO error while writing element header: " + e.getMessage());
        } catch (Exception e) {
            throw new DocumentException("Problem writing element header: ");
        }
    }
}
