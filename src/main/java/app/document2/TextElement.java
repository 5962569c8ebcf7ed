package app.document2;

import android.graphics.Point;

import app.scan.core.TextStyle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A text item of a page, element type 1. Body, big-endian like the other elements: origin x and
 * y, colour, size, a bold byte, an italic byte, then the family, the committed text (title) and
 * the text being edited, each as a 4-byte length and that many UTF-8 bytes (length -1 for none).
 */
public class TextElement extends Element {

	public static final int MAX_STRING_BYTES = 1 << 20;

	// No initializer: readBody sets it from Element's constructor.
	public TextStyle text;

	public TextElement(TextStyle t) {
		super(1);
		text = t;
	}

	public TextElement(ElementHeader header, InputStream stream, int version) throws DocumentException {
		super(header, stream, version);
	}

	public TextStyle getText() {
		return text;
	}

	@Override
	public void readBody(InputStream stream) throws DocumentException {
		DataInputStream dstream = new DataInputStream(stream);
		try {
			TextStyle t = new TextStyle();
			int x = dstream.readInt();
			int y = dstream.readInt();
			t.origin = new Point(x, y);
			t.fontSpec.color = dstream.readInt();
			t.fontSpec.size = dstream.readInt();
			t.fontSpec.bold = dstream.read() == 1;
			t.fontSpec.italic = dstream.read() == 1;
			t.fontSpec.family = readString(dstream);
			t.title = readString(dstream);
			String editing = readString(dstream);
			if (editing != null)
				t.text = editing;
			text = t;
		} catch (EOFException eof) {
			throw new DocumentException("End of file reached reading text element: " + eof.getMessage());
		} catch (IOException io) {
			throw new DocumentException("IO error reading text element: " + io.getMessage());
		}
	}

	public void writeElement(OutputStream stream) throws DocumentException {
		if (text == null) return;

		header.writeTo(stream);
		try {
			DataOutputStream dstream = new DataOutputStream(stream);
			Point origin = (text.origin == null) ? new Point(0, 0) : text.origin;
			dstream.writeInt(origin.x);
			dstream.writeInt(origin.y);
			dstream.writeInt(text.fontSpec.color);
			dstream.writeInt(text.fontSpec.size);
			dstream.write(text.fontSpec.bold ? 1 : 0);
			dstream.write(text.fontSpec.italic ? 1 : 0);
			writeString(dstream, text.fontSpec.family);
			writeString(dstream, text.title);
			writeString(dstream, text.text);
		} catch (IOException io) {
			throw new DocumentException("IO error writing text element: " + io.getMessage());
		}
	}

	public static String readString(DataInputStream dstream) throws IOException {
		int len = dstream.readInt();
		if (len < 0)
			return null;
		// A damaged length must not allocate a huge array.
		if (len > MAX_STRING_BYTES)
			throw new IOException("Invalid text length: " + len);
		byte[] bytes = new byte[len];
		dstream.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	public static void writeString(DataOutputStream dstream, String s) throws IOException {
		if (s == null) {
			dstream.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes("UTF-8");
		dstream.writeInt(bytes.length);
		dstream.write(bytes);
	}
}
