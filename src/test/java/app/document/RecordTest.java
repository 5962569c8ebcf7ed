/*
 * Writes a text record and then an attributes record into one buffer, reads both back in stream
 * order, and checks each record's leading byte, its length, the text and the total size stored in
 * the attributes record.
 */
package app.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    @Test
    public void textAndAttributesRecordsRoundTrip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TextRecord text = new TextRecord("first page\0second page\0");
        text.write(out);
        // Besides its text, a text record holds a leading byte and an int length, hence the 5.
        int length = text.getLength() + 5;
        new AttributesRecord(length).write(out);
        byte[] bytes = out.toByteArray();
        // The attributes record adds 28 bytes: a leading byte, an int length and a 23-byte body.
        assertEquals(length + 28, bytes.length);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(0, in.readByte());
        TextRecord read = new TextRecord();
        read.read(in, in.readInt());
        assertEquals("first page\0second page\0", read.getText());
        // the trailer ends with the offset of the first record from the end, then the marker
        assertEquals(15, in.readByte());
        NullRecord skip = new NullRecord();
        skip.read(in, in.readInt());
        assertEquals(0, in.available());
        // The last 23 bytes are that body, and its first int is the size of the whole buffer.
        DataInputStream tail = new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 23, 23));
        assertEquals(bytes.length, tail.readInt());
    }

    @Test
    public void negativeTextLengthFails() {
        // A negative length makes read return false rather than throw.
        assertFalse(new TextRecord().read(new ByteArrayInputStream(new byte[4]), -1));
    }
}
