/*
 * Round-trips a FileHeader with a title and a count, followed by a one-byte ElementHeader, through
 * a byte buffer. The version read from the header is what the element header reader is given. A
 * second test checks that the reader refuses a header whose first byte was changed or whose end
 * was cut off.
 */
package app.document2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHeaderTest {
    @Test
    public void headerAndElementHeaderRoundTrip() throws Exception {
        FileHeader header = new FileHeader();
        header.setTitle("Page one");
        header.setCount(3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header.writeTo(out);
        new ElementHeader(7, FileHeader.CURRENT_VERSION).writeTo(out);
        byte[] bytes = out.toByteArray();
        // The header with this title takes 795 bytes, and the element header takes one byte at the
        // current version.
        assertEquals(795 + 1, bytes.length);

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        FileHeader read = new FileHeader(in);
        assertEquals("Page one", read.getTitle());
        assertEquals(3, read.getCount());
        // The version read back is 4, and the next line passes it on to ElementHeader.
        assertEquals(4, read.getVersion());
        assertEquals(7, new ElementHeader(in, read.getVersion()).getType());
        // the stream is used up: a further element header is an error
        assertThrows(DocumentException.class, () -> new ElementHeader(in, read.getVersion()));
    }

    @Test
    public void refusesForeignAndShortHeaders() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FileHeader().writeTo(out);
        byte[] bytes = out.toByteArray();

        byte[] foreign = bytes.clone();
        foreign[0] = 'X';
        assertThrows(DocumentException.class, () -> new FileHeader(new ByteArrayInputStream(foreign)));
        // Cutting off just the last two bytes is enough to make reading fail.
        byte[] shortHeader = Arrays.copyOf(bytes, bytes.length - 2);
        assertThrows(DocumentException.class, () -> new FileHeader(new ByteArrayInputStream(shortHeader)));
    }
}
