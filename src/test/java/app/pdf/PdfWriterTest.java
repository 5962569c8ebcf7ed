/*
 * Builds a PDF from two JPEGs, using one page template for both pages, and checks the file's
 * header, producer, page count, cross-reference table and embedded images. The template is read
 * into a PdfPage from text whose %%TWPDF lines divide it into page, content and image sections,
 * with placeholders such as ##CATALOGID## left in it.
 */
package app.pdf;

import static org.junit.Assert.assertTrue;

import app.context.PdfPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String ONE_IMAGE =
            "%%TWPDF PAGE\r\n"
            + "<<\r\n/Type /Page\r\n/Parent ##CATALOGID## 0 R\r\n/MediaBox [0 0 595 842]\r\n"
            + "/Resources << /XObject << /Im1 10 0 R >> >>\r\n"
            + "/Contents ##PAGECONTENTSID## 0 R\r\n>>\r\nendobj\r\n"
            + "%%TWPDF CONTENT\r\n"
            + "<<\r\n/Length 0\r\n>>\r\nstream\r\nq\n##IMAGE1##\r\n/Im1 Do\nQ\r\nendstream\r\nendobj\r\n"
            + "%%TWPDF IMAGE Im1 10 36 36 523 770\r\n";

    /**
     * Fills the image with one colour plus a black centre rectangle of half its width and height,
     * then saves it as a JPEG; the two calls swap the sizes to give one landscape and one portrait
     * image.
     */
    private String jpeg(String name, int w, int h, Color c) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.fillRect(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(img, "jpg", f);
        return f.getAbsolutePath();
    }

    @Test
    public void twoPagesWithATemplate() throws Exception {
        PdfPage target = new PdfPage(new ByteArrayInputStream(ONE_IMAGE.getBytes("US-ASCII")));
        String a = jpeg("a.jpg", 400, 300, Color.RED);
        String b = jpeg("b.jpg", 300, 400, Color.BLUE);
        File pdf = new File(tmp.getRoot(), "out.pdf");
        PdfWriter writer = new PdfWriter(pdf.getAbsolutePath(), "Test", "", Arrays.asList(a, b));
        writer.writePdf(Arrays.asList(target, target));
        // ISO-8859-1 turns each byte into one char, so string indices equal the byte offsets that
        // the xref records.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF-1.3"));
        assertTrue(text.contains("/Producer (Test)"));
        assertTrue(text.contains("/Count 2"));
        // every xref entry points at its object: catalog, pages, 2 pages, 2 contents, 2 images, info
        int xref = Integer.parseInt(text.substring(text.lastIndexOf("startxref\r\n") + 11, text.lastIndexOf("\r\n%%EOF")));
        // xref was cut from between startxref plus CRLF (11 characters) and the CRLF before %%EOF,
        // and the table must begin at that offset.
        assertTrue(text.startsWith("xref\r\n0 10\r\n", xref));
        String[] entries = text.substring(xref).split("\r\n");
        // After the split, entries[0] is xref, entries[1] is the 0 10 line and entries[2] is the
        // free object 0, so object i sits at 2 + i, and its first 10 characters are its offset.
        for (int i = 1; i < 10; i++) {
            int offset = Integer.parseInt(entries[2 + i].substring(0, 10));
            assertTrue("object " + i, text.startsWith(i + " 0 obj\r\n", offset));
        }
        // the images are the JPEG files as they are, placed by the template
        assertTrue(text.contains("/Name /Im1P2"));
        assertTrue(text.contains("/Length " + new File(b).length()));
    }
}
