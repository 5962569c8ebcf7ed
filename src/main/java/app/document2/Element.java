/*
 * Base type for the parts of a document body. readElement reads a header and then picks a subclass
 * by its type byte; that subclass's constructor calls readBody to consume the body. Unknown type
 * bytes fall through to SkipElement, which keeps the stream aligned for the next element.
 */
package app.document2;

import android.util.Log;

import java.io.InputStream;

public abstract class Element {
    public ElementHeader header;
    public int version = 0x04;

    public Element(int type) {
        super();
        // A header created with buffer size 4 never expects the extra 256-byte block when it is
        // read.
        setHeader(new ElementHeader(type, 4));
    }

    public static Element readElement(InputStream inputStream, int version) throws DocumentException {
        // The format version doubles as the header's buffer size; below 4 the header also consumes
        // a 256-byte block.
        ElementHeader header = new ElementHeader(inputStream, version);

        Element e;
        byte type = header.getType();
        Log.d("TWF", "Reading element type " + type);
        switch (type) {
            case 0:
                e = new ImageElement(header, inputStream, version);
                break;
            case 1:
                e = new TextElement(header, inputStream, version);
                break;
            case 2:
            // Types 2, 7 and 8 all use the same body layout.
            case 7:
            case 8:
                e = new SignatureElement(header, inputStream, version);
                break;
            case 3:
                e = new PenElement(header, inputStream, version);
                break;
            case 4:
                e = new PenElement(header, inputStream, version);
                break;
            case 5:
                // Type 5 shares the image layout; ImageElement names its temp file differently for
                // it.
                e = new ImageElement(header, inputStream, version);
                break;
            default:
                e = new SkipElement(header, inputStream, version);
                break;
        }
        return e;
    }

    public int getVersion() {
        return version;
    }

    public ElementHeader getHeader() {
        return header;
    }

    public abstract void readBody(InputStream is) throws DocumentException;

    /**
     * readBody runs inside this constructor, before any subclass field initializers. A subclass
     * must not give fields that readBody sets an initializer, or the initializer would overwrite
     * the value read.
     */
    public Element(ElementHeader header, InputStream in, int version) throws DocumentException {
        this.header = header;
        this.version = version;
        readBody(in);
    }

    public void setHeader(ElementHeader header) {
        this.header = header;
    }
}
