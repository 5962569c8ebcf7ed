package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfPageTest {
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
        assertEquals(4, page.elements.size());
        assertEquals(4, page.elements.get(0).getType());
        assertEquals(5, page.elements.get(1).getType());
        assertEquals("/Resources << /XObject << /Im1 10 0 R /Im2 11 0 R >> >>", page.template());
        assertTrue(page.elements.get(0).getContent().endsWith("endobj\r\n"));
        // the stream is "q\n##IMAGE1##\r\n/Im1 Do\nQ\nq\n##IMAGE2##\r\n/Im2 Do\nQ"
        assertTrue(page.elements.get(1).getContent().startsWith("<<\r\n/Length 47\r\n"));

        PdfPage.PageElement second = page.elements.get(3);
        assertEquals(7, second.getType());
        assertEquals("Im2", second.getName());
        assertEquals(11, second.getRefId());
        // resources of a page that starts after object 20 are 21 and 22
        assertEquals(22, second.getRef(20));
        assertEquals("##IMAGE2##", page.getImageName(1));
        RectF rect = page.getImageRect(1);
        assertEquals(439f, rect.left, 0f);
        assertEquals(367f, rect.width(), 0f);
        assertEquals(523f, rect.height(), 0f);
    }

    @Test
    public void refusesUnknownSectionsAndEmptyFiles() {
        assertThrows(IOException.class, () -> new PdfPage(new ByteArrayInputStream(
                (TWO_IMAGES + "%%TWPDF FONT F1 12\r\n").getBytes())));
        assertThrows(IOException.class, () -> new PdfPage(new ByteArrayInputStream("%PDF-1.3\r\n".getBytes())));
    }
}
