/*
 * Parses one file-table entry from a DataInputStream: a big-endian short name length, an int CRC,
 * an int file length, then that many name bytes. Each failing step throws a RecordException whose
 * message names the field, and index keeps the caller's position for the entry.
 */
package app.document;

import java.io.DataInputStream;

public class FileEntry {
    public int crc;
    public int fileLength;
    public short nameLength;
    public String name;
    public int index;

    public FileEntry(DataInputStream dataInputStream, int i) throws RecordException {
        this.index = i;
        this.readFields(dataInputStream);
    }

    public int getCrc() {
        return this.crc;
    }

    public int getFileLength() {
        return this.fileLength;
    }

    public String getName() {
        return this.name;
    }

    public final void readFields(DataInputStream dataInputStream) throws RecordException {
        try {
            this.nameLength = dataInputStream.readShort();
        } catch (Exception unused) {
            throw new RecordException("Error in swrp");
        }
        try {
            this.crc = dataInputStream.readInt();
        } catch (Exception unused2) {
            throw new RecordException("Error in CRC");
        }
        try {
            this.fileLength = dataInputStream.readInt();
        } catch (Exception unused3) {
            throw new RecordException("Error in file length");
        }
        // A negative length is rejected before it is used as an array size, where it would throw
        // NegativeArraySizeException.
        if (this.nameLength < 0) {
            throw new RecordException("Error in file name");
        }
        byte[] bArr = new byte[this.nameLength];
        try {
            // The name is read fully. Any shortfall (end of stream) is reported as a name
            // error.
            dataInputStream.readFully(bArr);
            // The bytes are decoded with the platform default charset.
            this.name = new String(bArr);
        } catch (Exception unused4) {
            throw new RecordException("Error in file name");
        }
    }
}
