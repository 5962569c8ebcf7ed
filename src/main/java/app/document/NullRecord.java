package app.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.evvonix.scanwritr.AppUtils;

/**
 * Shares type 15 with AttributesRecord. Reading skips the payload, and writing emits nothing and
 * always succeeds.
 */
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
            long remaining = (long) i;
            while (remaining > 0) {
                long skipped = inputStream.skip(remaining);
                if (skipped <= 0) {
                    if (inputStream.read() < 0) {
                        return false;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return true;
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
