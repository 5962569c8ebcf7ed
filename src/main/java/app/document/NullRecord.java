/*
 * Placeholder record of type 15 with length -1 that consumes its payload by skipping it and writes
 * nothing.
 */
package app.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.evvonix.scanwritr.AppUtils;

public class NullRecord implements Record {
    @Override
    public byte getType() {
        return (byte) 15;
    }

    @Override
    public int getLength() {
        return -1;
    }

    @Override
    public boolean read(InputStream inputStream, int i) {
        try {
            // The result comes from AppUtils.skipFully; an IOException is logged and reported as
            // false.
            return AppUtils.skipFully(inputStream, i);
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    @Override
    public boolean write(OutputStream outputStream) {
        return true;
    }
}
