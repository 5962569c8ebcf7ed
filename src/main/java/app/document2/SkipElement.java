/*
 * Reads a big-endian four-byte length and skips that many bytes, so the element that follows
 * starts at the right place. Any failure is wrapped as a DocumentException.
 */
package app.document2;

import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;

// Skips the body of an element whose type is not known.
public class SkipElement extends Element {

    public SkipElement(ElementHeader header, InputStream inputStream, int version) throws DocumentException {
        super(header, inputStream, version);
    }

    @Override
    public void readBody(InputStream inputStream) throws DocumentException {
        DataInputStream is = new DataInputStream(inputStream);
        try {
            // The length counts only the body bytes after this int.
            int len = is.readInt();
            is.skip(len);
            Log.d("TWF", "readFromStream: skipping " + len + " bytes.");
            return;
        } catch (Exception e) {
            throw new DocumentException("Reading DummyElement: " + e.getMessage());
        }
    }
}
