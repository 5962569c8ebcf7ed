/*
 * Typed document record that reads a payload of a given length and writes itself.
 */
package app.document;

import java.io.InputStream;
import java.io.OutputStream;

public interface Record {
    int getLength();

    byte getType();

    boolean read(InputStream inputStream, int i);

    boolean write(OutputStream outputStream);
}
