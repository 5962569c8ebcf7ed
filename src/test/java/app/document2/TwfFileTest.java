/*
 * Saves a page built from title, background and thumbnail files, one styled text, one pen marker
 * and two signatures, one from a JPEG and one drawn with a pen. It then reads the page with a
 * second TwfFile, compares each part, and saves and reads it once more. A second test checks that
 * a page cut short fails to read, and that a write failing partway through a pen element makes the
 * save fail with DocumentException.
 */
package app.document2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import app.scan.core.FontSettings;
import app.scan.core.TextStyle;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.SignatureImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwfFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes content to a new file in the temporary folder and returns it; TemporaryFolder refuses
     * a name already used, so names must be unique within one test.
     */
    private File file(String name, byte[] content) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    /**
     * Every marker made here has stroke width 9, which the read-back check relies on; the points
     * are added in the given order.
     */
    private static AbxEditPenMarker pen(boolean square, int color, int[][] points) {
        AbxEditPenMarker pen = new AbxEditPenMarker(square, 9, color);
        for (int i = 0; i < points.length; i += 1) {
            pen.addPoint(points[i][0], points[i][1]);
        }
        return pen;
    }

    @Test
    public void pageWithTextPenAndSignaturesRoundTrips() throws Exception {
        byte[] background = "background jpeg bytes".getBytes();
        byte[] sigImage = "signature jpeg bytes".getBytes();
        File page = new File(tmp.getRoot(), "page.swrp");

        TwfFile twf = new TwfFile(page.getAbsolutePath());
        twf.setTitle("Invoice");
        twf.setBackground(file("bg.jpg", background).getAbsolutePath());
        twf.setThumbnail(file("thumb.jpg", "thumb".getBytes()).getAbsolutePath());

        TextStyle text = new TextStyle();
        // The dash and the euro sign are outside ASCII, so the round trip checks that the text
        // keeps them.
        text.title = "Paid – 12 €";
        text.origin = new Point(40, 80);
        text.fontSpec = new FontSettings(0xff112233, 36, "Serif", true, false);
        twf.setTexts(Arrays.asList(text));

        AbxEditPenMarker marker = pen(true, AbxEditPenMarker.HIGHLIGHTER_COLOR, new int[][]{{10, 10}, {60, 12}, {110, 30}});
        twf.setPenMarkers(Arrays.asList(marker));

        SignatureImage image = new SignatureImage(file("sig.jpeg", sigImage).getAbsolutePath(), 0, false);
        image.offset = new Point(5, 7);
        // extraIndex and the scales get values other than their defaults, so the read-back can
        // tell them apart; scaleX is set, but only scaleY is compared.
        image.extraIndex = 5;
        image.scaleX = 0.5f;
        image.scaleY = 0.25f;
        // A drawn signature wraps a pen marker instead of an image file.
        SignatureImage drawn = new SignatureImage(pen(false, AbxEditPenMarker.BLACK_COLOR, new int[][]{{0, 0}, {20, 10}, {40, 0}}));
        drawn.offset = new Point(100, 200);
        twf.setSignatures(Arrays.asList(image, drawn));
        twf.saveFile();

        TwfFile read = new TwfFile(page.getAbsolutePath(), false);
        read.readFile();
        assertEquals("Invoice", read.getTitle());
        assertEquals(6, read.getElementCount());
        // The reader gives the background and the thumbnail as file paths, and their content must
        // match the bytes that were given.
        assertArrayEquals(background, Files.readAllBytes(new File(read.getBackgroundPath()).toPath()));
        assertArrayEquals("thumb".getBytes(), Files.readAllBytes(new File(read.getThumbnailPath()).toPath()));

        TextStyle t = (TextStyle) read.getTexts().get(0);
        assertEquals("Paid – 12 €", t.title);
        assertEquals(new Point(40, 80), t.origin);
        assertEquals(0xff112233, t.getFontSpec().color);
        assertEquals(36, t.getFontSpec().size);
        assertEquals("Serif", t.getFontSpec().family);
        assertTrue(t.getFontSpec().bold);

        AbxEditPenMarker p = (AbxEditPenMarker) read.getPenMarkers().get(0);
        assertTrue(p.isSquare());
        assertEquals(AbxEditPenMarker.HIGHLIGHTER_COLOR, p.getColor());
        assertEquals(9, p.getStrokeWidth());

        List sigs = read.getSignatures();
        assertEquals(2, sigs.size());
        SignatureImage s = (SignatureImage) sigs.get(0);
        assertNotNull(s);
        // The signature from a file reads back with mode 0 and the drawn one with mode 2.
        assertEquals(0, s.mode);
        assertEquals(new Point(5, 7), s.offset);
        assertEquals(0, s.extra);
        assertEquals(5, s.extraIndex);
        // A delta of 0 demands exactly the same float back.
        assertEquals(0.25f, s.scaleY, 0f);
        assertArrayEquals(sigImage, Files.readAllBytes(new File(s.path).toPath()));
        SignatureImage d = (SignatureImage) sigs.get(1);
        assertEquals(2, d.mode);
        assertEquals(new Point(100, 200), d.offset);
        // Having more than one point in its first stroke shows that the drawn signature kept its
        // path.
        assertTrue(d.penMarker.getStrokes().get(0).size() > 1);

        // saving what was read keeps the signatures
        read.saveAs(true, new File(tmp.getRoot(), "copy.swrp").getAbsolutePath());
        TwfFile again = new TwfFile(new File(tmp.getRoot(), "copy.swrp").getAbsolutePath(), false);
        again.readFile();
        assertEquals(2, again.getSignatures().size());
        assertEquals(5, ((SignatureImage) again.getSignatures().get(0)).extraIndex);
    }

    @Test
    public void truncatedPageIsAnError() throws Exception {
        File page = new File(tmp.getRoot(), "short.swrp");
        TwfFile twf = new TwfFile(page.getAbsolutePath());
        twf.setTitle("t");
        twf.setBackground(file("bg.jpg", new byte[100]).getAbsolutePath());
        twf.saveFile();
        byte[] bytes = Files.readAllBytes(page.toPath());
        // Dropping the last 10 bytes leaves the page short, and reading must report this as
        // DocumentException.
        Files.write(page.toPath(), Arrays.copyOf(bytes, bytes.length - 10));
        assertThrows(DocumentException.class, () -> new TwfFile(page.getAbsolutePath(), false).readFile());

        // a disk that fills up after a pen's header fails the save, in place of a cut-off page
        OutputStream full = new OutputStream() {
            // One byte fits: room-- compares before it decrements, so the second write finds 0 and
            // throws.
            int room = 1;

            @Override
            public void write(int b) throws IOException {
                if (room-- <= 0) throw new IOException("No space left on device");
            }
        };
        PenElement pen = new PenElement(pen(false, AbxEditPenMarker.BLACK_COLOR, new int[][]{{0, 0}, {20, 10}, {40, 0}}));
        // The IOException must surface from writeElement as DocumentException.
        assertThrows(DocumentException.class, () -> pen.writeElement(full));
    }
}
