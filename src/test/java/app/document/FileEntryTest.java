/*
 * Checks that FileEntry reads an entry as a big-endian short name length, an int CRC, an int file
 * length and then the name bytes, and that it throws RecordException when the stream holds fewer
 * name bytes than the length claims.
 */
package app.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileEntryTest {
    /**
     * The length is written apart from the name, so a test can claim more bytes than the name has,
     * as the second case does with 9 for an 8-byte name.
     */
    private static DataInputStream entry(short nameLength, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(nameLength);
        out.writeInt(0x1234);
        out.writeInt(99);
        out.write(name.getBytes());
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readsHeaderAndRefusesShortName() throws Exception {
        FileEntry e = new FileEntry(entry((short) 8, "page.twf"), 3);
        assertEquals("page.twf", e.getName());
        assertEquals(0x1234, e.getCrc());
        assertEquals(99, e.getFileLength());
        assertThrows(RecordException.class, () -> new FileEntry(entry((short) 9, "page.twf"), 0));
    }
}
