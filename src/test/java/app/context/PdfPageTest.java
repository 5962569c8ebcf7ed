/*
 * Tests PdfPage parsing of the app's page templates. A template is split into %%TWPDF sections: a
 * page section, a content stream and image slots. The tests check section types, references, image
 * rectangles and rejected input. They then load every template asset that the export naming scheme
 * can produce.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import pdf.PdfTarget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies RectF and the packaged assets that PdfTarget opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPageTest {
    /**
     * A landscape page, 842 by 595, with two image slots. Each IMAGE line gives a name, an object
     * number, then x, a second coordinate, width and height; for Im2 these are 439, 36, 367 and
     * 523.
     */
    static final String TWO_IMAGES =
            "%%TWPDF PAGE\r\n"
            + "<<\r\n/Type /Page\r\n/Parent ##CATALOGID## 0 R\r\n/MediaBox [0 0 842 595]\r\n"
            + "/Resources << /XObject << /Im1 10 0 R /Im2 11 0 R >> >>\r\n"
            + "/Contents ##PAGECONTENTSID## 0 R\r\n>>\r\nendobj\r\n"
            + "%%TWPDF CONTENT\r\n"
            + "<<\r\n/Length 0\r\n>>\r\nstream\r\nq\n##IMAGE1##\r\n/Im1 Do\nQ\nq\n##IMAGE2##\r\n/Im2 Do\nQ\r\nendstream\r\nendobj\r\n"
            + "%%TWPDF IMAGE Im1 10 36 36 367 523\r\n"
            + "%%TWPDF IMAGE Im2 11 439 36 367 523\r\n";

    @Test
    public void readsTemplateSections() throws Exception {
        PdfPage page = new PdfPage(new ByteArrayInputStream(TWO_IMAGES.getBytes("US-ASCII")));
        // The elements are the page section, the content section and one element per image; the
        // page section is type 4 and the content type 5.
        assertEquals(4, page.elements.size());
        assertEquals(4, page.elements.get(0).getType());
        assertEquals(5, page.elements.get(1).getType());
        assertEquals("/Resources << /XObject << /Im1 10 0 R /Im2 11 0 R >> >>", page.template());
        // The page section keeps its text through endobj. The content's Length 0 is rewritten to
        // 47, the byte count of the stream between stream\r\n and \r\nendstream.
        assertTrue(page.elements.get(0).getContent().endsWith("endobj\r\n"));
        // the stream is "q\n##IMAGE1##\r\n/Im1 Do\nQ\nq\n##IMAGE2##\r\n/Im2 Do\nQ"
        assertTrue(page.elements.get(1).getContent().startsWith("<<\r\n/Length 47\r\n"));

        PdfPage.PageElement second = page.elements.get(3);
        assertEquals(7, second.getType());
        assertEquals("Im2", second.getName());
        assertEquals(11, second.getRefId());
        // resources of a page that starts after object 20 are 21 and 22
        assertEquals(22, second.getRef(20));
        // Image indexes are zero-based, so 1 is Im2, whose placeholder in the stream is
        // ##IMAGE2##.
        assertEquals("##IMAGE2##", page.getImageName(1));
        RectF rect = page.getImageRect(1);
        // The rectangle starts at x 439 and keeps the width 367, so its right edge is at 806,
        // inside the 842 width.
        assertEquals(439f, rect.left, 0f);
        assertEquals(367f, rect.width(), 0f);
        assertEquals(523f, rect.height(), 0f);
    }

    @Test
    public void refusesUnknownSectionsAndEmptyFiles() {
        // An unknown section kind such as FONT fails the whole parse, even after valid sections.
        assertThrows(IOException.class, () -> new PdfPage(new ByteArrayInputStream(
                (TWO_IMAGES + "%%TWPDF FONT F1 12\r\n").getBytes())));
        // Input without any %%TWPDF section is rejected too.
        assertThrows(IOException.class, () -> new PdfPage(new ByteArrayInputStream("%PDF-1.3\r\n".getBytes())));
    }

    /** Every template that PdfExportManager names, built as it builds them, is an asset that parses. */
    @Test
    public void shipsEveryTemplateTheExportAsksFor() throws Exception {
        Set<String> names = new HashSet<String>();
        // Sixteen combinations of the four flags build the photo template names.
        for (boolean portraitOnly : new boolean[] {true, false})
            for (boolean isWide : new boolean[] {false, true})
                for (boolean firstPageTween : new boolean[] {true, false})
                    for (boolean secondPageTween : new boolean[] {false, true}) {
                        String suffix = (portraitOnly ? "portrait" : "landscape") + (isWide ? "-w" : "") + (secondPageTween ? "-2" : "-1");
                        // Example: portraitOnly false, isWide true, firstPageTween true and
                        // secondPageTween false give "portraitphoto-landscape-w-1.twpdf". That is
                        // one image on a landscape page.
                        String name = (secondPageTween ? (firstPageTween ? "two-portraitphotos-" : "two-landscapephotos-") + suffix : (firstPageTween ? "portraitphoto-" : "landscapephoto-") + suffix) + ".twpdf";
                        assertTemplate(name, secondPageTween ? 2 : 1, !portraitOnly);
                        names.add(name);
                    }
        String[] filenames = {"single-page-portrait", "two-pages-landscape", "three-pages-portrait"};
        // For max 1 to 3, with and without rotation, there is one name per page count up to max.
        // That gives 2 × (1 + 2 + 3) = 12 names.
        for (int max = 1; max <= 3; max++)
            for (boolean rotate : new boolean[] {false, true})
                for (int currentPages = 1; currentPages <= max; currentPages++) {
                    // Example: max 2, rotate true and currentPages 2 give
                    // "two-pages-landscape-w-2.twpdf", with two images on a landscape page.
                    String name = filenames[max - 1] + "-" + (rotate ? "w-" : "") + currentPages + ".twpdf";
                    assertTemplate(name, currentPages, max == 2);
                    names.add(name);
                }
        // 16 + 12 = 28, so no two combinations produce the same name.
        assertEquals(28, names.size());
    }

    /**
     * Each image rectangle must lie inside the page: 595 wide and 842 high in portrait, with the
     * two swapped in landscape.
     */
    static void assertTemplate(String name, int images, boolean landscape) throws IOException {
        PdfTarget target = new PdfTarget(RuntimeEnvironment.getApplication(), name);
        assertEquals(name, images, target.imageRects.size());
        assertTrue(name, target.template().startsWith("/Resources"));
        assertTrue(name, target.elements.get(0).getContent().contains(landscape ? "/MediaBox [0 0 842 595]" : "/MediaBox [0 0 595 842]"));
        for (RectF rect : target.imageRects)
            assertTrue(name, rect.left >= 0 && rect.top >= 0 && rect.right <= (landscape ? 842 : 595) && rect.bottom <= (landscape ? 595 : 842));
    }
}
