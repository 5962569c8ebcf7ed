/*
 * Record of type 0 that stores a string as gzip-compressed bytes after a length prefix. write
 * emits the type byte, the byte count and the bytes, and remembers the count for getLength; read
 * takes the payload length from the caller and accepts either compressed or raw bytes.
 */
package app.document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.evvonix.scanwritr.AppUtils;

public class TextRecord implements Record {
    public int compressedLength;
    public String text;

    @Override
    public byte getType() {
        return (byte) 0;
    }

    public TextRecord() {
        this.text = null;
        this.compressedLength = 0;
    }

    public TextRecord(String str) {
        this.text = str;
        this.compressedLength = 0;
    }

    @Override
    public boolean read(InputStream inputStream, int i) {
        // A negative length is rejected before any bytes are consumed.
        if (i < 0) {
            return false;
        }
        try {
            byte[] bArr = readBytes(inputStream, i);
            // Data that is not gzip-compressed is used as it was read
            try {
                bArr = AppUtils.readBytes(new GZIPInputStream(new ByteArrayInputStream(bArr)));
            } catch (Exception unused) {
            }
            // Bytes are decoded with the platform default charset, matching getBytes in write.
            this.text = new String(bArr);
            return true;
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    @Override
    public boolean write(OutputStream outputStream) {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            // text must be set; the string is encoded with the default charset.
            byte[] bytes = this.text.getBytes();
            dataOutputStream.writeByte(0);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                OutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gZIPOutputStream.write(bytes);
                gZIPOutputStream.close();
                bytes = byteArrayOutputStream.toByteArray();
            } catch (Exception unused) {
            }
            this.compressedLength = bytes.length;
            dataOutputStream.writeInt(this.compressedLength);
            dataOutputStream.write(bytes);
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
        return true;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Reads up to length bytes in chunks of at most 8192 and stops early at end of stream, so the
     * result can be shorter. For example, 20000 bytes arrive as reads of at most 8192, 8192 and
     * 3616.
     */
    private static byte[] readBytes(InputStream inputStream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = inputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public int getLength() {
        // Stays 0 until write has run, since only write sets compressedLength.
        return this.text == null ? 0 : this.compressedLength;
    }
}
