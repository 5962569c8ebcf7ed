/*
 * Record of type 15 whose read skips its payload and whose write emits only a header followed by a
 * fixed marker string.
 */
package app.document;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.evvonix.scanwritr.AppUtils;

public class AttributesRecord implements Record {
    public final int dataLength;

    /**
     * Holds the payload size that write folds into the second header int.
     */
    public AttributesRecord(int i) {
        this.dataLength = i;
    }

    @Override
    public byte getType() {
        return (byte) 15;
    }

    @Override
    public int getLength() {
        return 0;
    }

    @Override
    public boolean read(InputStream inputStream, int i) {
        try {
            return AppUtils.skipFully(inputStream, i);
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
    }

    @Override
    public boolean write(OutputStream outputStream) {
        // The marker is 19 characters, so the header holds type 15, then 23, then dataLength plus
        // 28; for dataLength 100 the second int is 128.
        byte[] bytes = "##SWRD-ATTRIBUTES##".getBytes();
        int length = bytes.length;
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            dataOutputStream.writeByte(getType());
            dataOutputStream.writeInt(length + 4);
            dataOutputStream.writeInt(this.dataLength + 9 + length);
            dataOutputStream.writeBytes("##SWRD-ATTRIBUTES##");
            return true;
        } catch (IOException e) {
            AppUtils.logError(e);
            return false;
        }
    }
}
