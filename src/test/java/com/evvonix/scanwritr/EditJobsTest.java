/*
 * Drives the page editor from end to end under Robolectric. Each test turns generated photos into
 * pages through the app's own save path and opens them from the main screen. It then builds the
 * editor by hand from the intent the main screen queued. Touches are sent as short synthetic
 * drags. Screens the editor starts for a result (text properties, signature, image picker) are
 * built and driven, and their results are handed back with receiveResult. Checks read the editor's
 * in-memory item lists and, after a save, what TwfFile reads back from the page file and the
 * document archive.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.evvonix.scanwritr.pageslider.PageSlider;

import app.document.SwrdArchive;
import app.document2.TwfFile;
import app.res.IdRes;

/** The page editor as the main activity opens it: pen, highlighter, text, signature, erase, image, save. */
public class EditJobsTest extends AppTestBase {

    /**
     * Pops started intents off the application's shadow queue until one names the requested class.
     * Any intents before it are consumed and lost to later lookups. If the queue runs dry, it
     * throws an AssertionError, so a screen that never opened fails the test where it was
     * expected.
     */
    private Intent nextStarted(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents, such as the picker's ACTION_GET_CONTENT, have no component, so the
            // null check skips them instead of throwing.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** A document of camera JPEG pages through the app's save path, opened from the main screen. */
    private DocumentEditActivity openEditor(int pages) throws Exception {
        // These setup calls run before startMain so the main screen starts with them already in
        // effect.
        skipIntro();
        AppUtils.setFolder("");
        startMain();
        java.util.List<File> twfs = new java.util.ArrayList<>();
        for (int i = 0; i < pages; i++) {
            // Each page gets its own 600x800 photo (page0.jpg, page1.jpg, ...) in the cache
            // folder. saveDocument returns the path of the page file it writes from that photo.
            File jpg = pagePhoto(new File(app.getCacheDir(), "page" + i + ".jpg"), 600, 800);
            twfs.add(new File(AppUtils.saveDocument(jpg.getAbsolutePath())));
        }
        // A single page is opened as its page file. Two or more pages are packed into one archive,
        // so openEditor(3) opens a three-page document.
        File doc = pages == 1 ? twfs.get(0) : SwrdArchive.createArchive(null, twfs);
        main.openPathWithOptions(doc.getAbsolutePath(), false, true);
        // The main screen only queues the editor's intent, so settle lets that happen before
        // nextStarted looks for it.
        settle();
        Intent intent = nextStarted(DocumentEditActivity.class);
        assertNotNull(intent.getStringExtra("TWF_PATH"));
        // Robolectric does not launch queued intents, so the editor is built from the captured
        // intent. The settle after setup lets layout and loading finish, which gives editView a
        // nonzero size.
        DocumentEditActivity edit = Robolectric.buildActivity(DocumentEditActivity.class, intent).setup().get();
        settle();
        return edit;
    }

    /**
     * Sends DOWN, then five evenly spaced MOVEs 20 ms apart, then UP at 120 ms, all sharing the
     * down time t. A drag from (0,0) to (100,50) moves through (20,10), (40,20) and so on to
     * (100,50). Equal start and end points make a tap with no movement. Idling the main looper
     * afterwards runs whatever the gesture posted.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void chooseItem(int index) {
        // The latest dialog must be an AppCompat AlertDialog with a list, otherwise the cast
        // throws. The index is the row tapped, counted from 0.
        tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), index);
        settle();
    }

    /** Taps the control and checks the screen it leads to. */
    private void tapAndCheck(DocumentEditActivity edit, int id) {
        // The settle lets the tapped control's screen appear before the usable check runs on it.
        tap(edit.findViewById(id));
        settle();
        usable(edit);
    }

    private static void usable(DocumentEditActivity edit) {
        // The check covers the editor's whole window and is also handed the edit view.
        assertUsable(edit.getWindow().getDecorView(), edit.editView);
    }

    @Test
    public void editsAPageAndSavesIt() throws Exception {
        DocumentEditActivity edit = openEditor(1);
        // The archive is looked for in the folder that holds the page's folder, named after the
        // document with a .swrd extension. Its bytes are kept to prove later that the save rewrote
        // it.
        File document = new File(new File(edit.twfPath).getParentFile().getParentFile(), edit.documentName + ".swrd");
        byte[] documentBefore = java.nio.file.Files.readAllBytes(document.toPath());
        AbxEditView view = edit.editView;
        // All drags below are fractions of the view's size, so the same strokes land in the same
        // places under any screen qualifier, such as the phone size the subclass sets.
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0 && h > 0);
        // organizing needs the document's name: the item and its icon show whether it can be used
        android.view.MenuItem organize = shadowOf(edit).getOptionsMenu().findItem(R.id.mnOrganizePages);
        assertEquals(edit.hasDocumentName, organize.isEnabled());
        // When the item is enabled its icon is fully opaque (255); otherwise it is drawn at 102 of
        // 255.
        assertEquals(edit.hasDocumentName ? 255 : 102, organize.getIcon().getAlpha());
        usable(edit);

        // pen, then highlighter in yellow: the signature/pen/marker button offers both
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        // Row 1 of the signature button's list picks the pen, row 2 picks the highlighter further
        // down, and row 0 picks a signature.
        chooseItem(1);
        usable(edit);
        drag(view, w * 0.3f, h * 0.3f, w * 0.6f, h * 0.35f);
        // Each stroke is accepted before the tool is chosen again. The count of 2 below needs both
        // strokes committed.
        tap(edit.findViewById(R.id.btn_accept_new_pen_marker));
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        chooseItem(2);
        tapAndCheck(edit, R.id.btnMarkerColor1);
        tap(edit.findViewById(R.id.btn_yellow_marker));
        drag(view, w * 0.3f, h * 0.5f, w * 0.6f, h * 0.5f);
        tap(edit.findViewById(R.id.btn_accept_new_pen_marker));
        assertEquals(2, view.penMarkers.size());

        // a text, with its properties and font from the properties screen
        tap(edit.findViewById(R.id.btn_toolbar_add_text));
        usable(edit);
        // A drag with equal ends acts as a tap at 40% across and 70% down. It places a new text,
        // and append types into it.
        drag(view, w * 0.4f, h * 0.7f, w * 0.4f, h * 0.7f);
        view.append("Paid");
        usable(edit);
        tap(edit.findViewById(R.id.btn_show_font_settings));
        // The properties screen is started for a result. The test sets bold, size 40 and the serif
        // font, and these three values are read back from the saved page at the end.
        Intent propsIntent = nextStarted(TextPropertiesActivity.class);
        TextPropertiesActivity props = Robolectric.buildActivity(TextPropertiesActivity.class, propsIntent).setup().get();
        assertUsable(props.getWindow().getDecorView());
        tap(props.boldCheckBox);
        props.sizeEdit.setText("40");
        tap(props.fontButton);
        FontChooserDialog fonts = props.fontDialog;
        tap(fonts.serifButton);
        // The font dialog's positive button confirms the serif choice before the properties screen
        // finishes.
        tap(fonts.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        settle();
        props.finish();
        // Finishing sets the properties screen's result. receiveResult delivers its code and
        // intent to the editor as onActivityResult would.
        shadowOf(edit).receiveResult(propsIntent, shadowOf(props).getResultCode(), shadowOf(props).getResultIntent());
        settle();
        tap(edit.findViewById(R.id.btn_accept_new_text));

        // a new drawn signature, placed on the page
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        // No signature is stored yet, so row 0 opens the signature screen. Once a signature is
        // stored, the last test shows the same row placing it directly.
        chooseItem(0);
        Intent signIntent = nextStarted(NewSignatureActivity.class);
        NewSignatureActivity sign = Robolectric.buildActivity(NewSignatureActivity.class, signIntent).setup().get();
        // The drag is in the draw view's own pixel coordinates.
        drag(sign.drawView, 40, 60, 200, 90);
        settle();
        assertUsable(sign.getWindow().getDecorView(), sign.drawView);
        tap(sign.findViewById(R.id.menuAccept));
        shadowOf(edit).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        settle();
        assertEquals(1, view.signatures.size());
        usable(edit);
        // Cancel ends editing of the placed signature without removing it, because the image added
        // next raises the count to 2.
        tap(edit.findViewById(R.id.btn_cancel_edit_signature));

        // an image from the gallery
        File picture = pagePhoto(new File(app.getExternalCacheDir(), "logo.jpg"), 120, 80);
        tap(edit.findViewById(R.id.btn_insert_image));
        // The picker is an implicit intent with no component, so it is read straight off the queue
        // rather than looked up by class.
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        // A picked image is kept in the same signatures list as a drawn signature, which is why
        // the count is 2.
        assertEquals(2, view.signatures.size());
        tap(edit.findViewById(R.id.btn_cancel_edit_signature));

        // erase an area of the background
        Point spot = view.toCanvasPoint(new Point((int) (w * 0.1f), (int) (h * 0.5f)));
        // The screen point 10% across and halfway down is mapped into the page image's pixel
        // coordinates, so the same pixel can be read from the image file before and after erasing.
        int before = BitmapFactory.decodeFile(edit.imagePath).getPixel(spot.x, spot.y);
        tapAndCheck(edit, R.id.btn_toolbar_erasebg);
        // The drag from 5% to 15% across, on the same row, passes over the sampled spot at 10%.
        drag(view, w * 0.05f, h * 0.5f, w * 0.15f, h * 0.5f);
        tap(edit.findViewById(R.id.btn_accept_new_eraser));

        // save
        File largeThumb = AppUtils.getLargeThumb(new File(edit.twfPath), false, false);
        // The large thumbnail's bytes are kept to prove the save draws it again.
        byte[] thumbBefore = java.nio.file.Files.readAllBytes(largeThumb.toPath());
        tap(edit.findViewById(R.id.btn_toolbar_output));
        // The save finishes off the test's thread. waitUntil polls until the latest toast reads
        // the file_saved string.
        waitUntil("the saved message", () -> edit.getString(R.string.file_saved).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        settle();
        // The photo is dark at the spot (red below 100), so finding white there afterwards proves
        // the erase reached the image file.
        assertTrue(android.graphics.Color.red(before) < 100);
        // 0xffffffff is opaque white in ARGB.
        assertEquals(0xffffffff, BitmapFactory.decodeFile(edit.imagePath).getPixel(spot.x, spot.y));
        TwfFile saved = new TwfFile(edit.twfPath);
        saved.readFile();
        // Two strokes, one text, and two entries in the signature list: the drawn signature and
        // the inserted image.
        assertEquals(2, saved.getPenMarkers().size());
        assertEquals(1, saved.getTexts().size());
        assertEquals(2, saved.getSignatures().size());
        app.scan.core.TextStyle text = (app.scan.core.TextStyle) saved.getTexts().get(0);
        assertEquals("Paid", text.title);
        assertEquals("Serif", text.getFontSpec().family);
        assertEquals(40, text.getFontSpec().size);
        assertTrue(text.getFontSpec().bold);
        // the thumbnails are drawn again and the document archive holds the saved page
        assertTrue(new File(saved.getThumbnailPath()).exists());
        assertTrue(!java.util.Arrays.equals(thumbBefore, java.nio.file.Files.readAllBytes(largeThumb.toPath())));
        byte[] documentAfter = java.nio.file.Files.readAllBytes(document.toPath());
        assertTrue(!java.util.Arrays.equals(documentBefore, documentAfter));
        byte[] page = java.nio.file.Files.readAllBytes(new File(edit.twfPath).toPath());
        // ISO-8859-1 maps each byte to one char, so finding the string means the saved page file's
        // bytes appear unchanged inside the archive.
        assertTrue(new String(documentAfter, "ISO-8859-1").contains(new String(page, "ISO-8859-1")));
    }

    @Test
    public void editsASelectedText() throws Exception {
        DocumentEditActivity edit = openEditor(1);
        AbxEditView view = edit.editView;
        // The text goes 2/5 across and 3/5 down; on a 1000x1500 view that is (400, 900).
        int x = view.getWidth() * 2 / 5, y = view.getHeight() * 3 / 5;
        tap(edit.findViewById(R.id.btn_toolbar_add_text));
        drag(view, x, y, x, y);
        view.append("Paid");
        tap(edit.findViewById(R.id.btn_accept_new_text));

        // the screen draws its frames (the page's by GL, which this host lacks, so it is marked
        // drawn; the editor's first frame only takes the canvas size); the text, tapped on its
        // first letter, is selected and edited
        ((AbxZoomableImageViewNormal) view.zoomView).hasRenderedFrame = true;
        for (int frame = 0; frame < 2; frame++) screenshot(edit, new File(app.getCacheDir(), "edit.png"));
        drag(view, x + 4, y - 4, x + 4, y - 4);
        usable(edit);
        // The selection toolbar's edit button reopens the selected text. append adds to its
        // existing words, giving "Paid in full".
        tap(edit.findViewById(IdRes.btn_selected_toolbar_edit));
        view.append(" in full");
        // the properties screen left with its size field empty keeps the text's size (back
        // finishes it, as from the editor)
        tap(edit.findViewById(R.id.btn_show_font_settings));
        Intent propsIntent = nextStarted(TextPropertiesActivity.class);
        TextPropertiesActivity props = Robolectric.buildActivity(TextPropertiesActivity.class, propsIntent).setup().get();
        // The size field is emptied before finishing.
        props.sizeEdit.setText("");
        props.finish();
        shadowOf(edit).receiveResult(propsIntent, shadowOf(props).getResultCode(), shadowOf(props).getResultIntent());
        settle();
        tap(edit.findViewById(R.id.btn_accept_new_text));
        tap(edit.findViewById(R.id.btn_toolbar_output));
        waitUntil("the saved message", () -> edit.getString(R.string.file_saved).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        settle();
        TwfFile saved = new TwfFile(edit.twfPath);
        saved.readFile();
        assertEquals(1, saved.getTexts().size());
        app.scan.core.TextStyle text = (app.scan.core.TextStyle) saved.getTexts().get(0);
        assertEquals("Paid in full", text.title);
        // The saved size must equal the size the editor passed to the properties screen. The
        // default of -1 makes a missing extra fail.
        assertEquals(propsIntent.getIntExtra("TEXT_PROPERTY_SIZE", -1), text.getFontSpec().size);
    }

    @Test
    public void movesBetweenPagesWithTheSlider() throws Exception {
        DocumentEditActivity edit = openEditor(3);
        PageSlider slider = edit.pageSlider;
        // The first page's file path is kept so it can be read again after the editor moves away.
        String first = edit.twfPath;
        assertEquals(3, slider.mPageCount);
        // The slider counts pages from 1, while indexOfPath below counts from 0, so the last of
        // three pages is index 2.
        assertEquals(1, slider.mCurrentPage);
        usable(edit);
        // an unsaved pen stroke on page 1 is saved on the way to the last page
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        chooseItem(1);
        drag(edit.editView, 50, 50, 150, 80);
        tap(edit.findViewById(R.id.btn_accept_new_pen_marker));
        float y = slider.getHeight() / 2f;
        // Drags the thumb from its centre to one pixel inside the slider's right edge, keeping the
        // touch within the view.
        drag(slider, slider.thumb.getLeft() + slider.thumb.getWidth() / 2f, y, slider.getWidth() - 1, y);
        settle();
        assertEquals(2, AppUtils.pageIndex.indexOfPath(edit.twfPath));
        // The editor now shows the last page with no strokes, while the first page's file holds
        // the one stroke. Moving pages therefore saved it.
        assertEquals(0, edit.editView.penMarkers.size());
        TwfFile firstPage = new TwfFile(first);
        firstPage.readFile();
        assertEquals(1, firstPage.getPenMarkers().size());
    }

    /** A camera picture of a signature: dark ink on white paper. */
    private static File signaturePhoto(File out) throws Exception {
        // Draws a 400x300 white picture with two 8-pixel dark lines from (100,200) up to (180,100)
        // and down to (300,190), then writes it as a quality-95 JPEG. The folder is made first
        // because FileOutputStream does not create parent folders.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint ink = new android.graphics.Paint();
        ink.setStrokeWidth(8);
        ink.setColor(android.graphics.Color.rgb(20, 20, 60));
        canvas.drawLine(100, 200, 180, 100, ink);
        canvas.drawLine(180, 100, 300, 190, ink);
        out.getParentFile().mkdirs();
        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        return out;
    }

    @Test
    public void photoSignatureIsCroppedToAPngAndStored() throws Exception {
        DocumentEditActivity edit = openEditor(1);
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        chooseItem(0);
        Intent signIntent = nextStarted(NewSignatureActivity.class);
        NewSignatureActivity sign = Robolectric.buildActivity(NewSignatureActivity.class, signIntent).setup().get();
        // The snap button starts the camera screen for a photo of the signature.
        tap(sign.findViewById(R.id.btn_signature_snap));
        Intent snap = nextStarted(DocumentSnapActivity.class);
        // The default of true makes a missing extra fail, so the extra must be present and false.
        assertEquals(false, snap.getBooleanExtra("ALLOW_MULTISCAN", true));
        File photo = signaturePhoto(new File(app.getExternalCacheDir(), "sig.jpg"));
        // The result gives the photo's path and a rotation of 0, as the camera screen's result
        // would.
        shadowOf(sign).receiveResult(snap, Activity.RESULT_OK,
                new Intent().putExtra("IMG_PATH", photo.getAbsolutePath()).putExtra("IMG_ROTATE", 0));
        // The preview is prepared while loading is true, so the test waits for it to clear.
        waitUntil("the signature preview", () -> !sign.loading);
        View window = sign.getWindow().getDecorView();
        // The decor view is drawn once into an off-screen bitmap of the window's size, so the
        // preview has been drawn before the usable check.
        window.draw(new android.graphics.Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        assertUsable(window, sign.previewView);
        tap(sign.findViewById(R.id.menuAccept));
        // Accepting crops the photo before the screen finishes, so the test waits for finishing
        // rather than checking at once.
        waitUntil("the cropped signature", () -> sign.isFinishing());
        Intent result = shadowOf(sign).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(result.getBooleanExtra("SIGNATURE_IS_IMAGE", false));
        String png = result.getStringExtra("IMG_PATH");
        assertTrue(png.endsWith(".png"));
        Bitmap cropped = BitmapFactory.decodeFile(png);
        // The corner (0,0) lies on the white paper, so alpha 0 there shows the paper became
        // transparent in the PNG.
        assertEquals(0, android.graphics.Color.alpha(cropped.getPixel(0, 0)));
        // Pixels with alpha above 128 count as ink. More than 500 of them shows the strokes
        // survived the crop.
        int ink = 0;
        for (int y = 0; y < cropped.getHeight(); y++) {
            for (int x = 0; x < cropped.getWidth(); x++) {
                if (android.graphics.Color.alpha(cropped.getPixel(x, y)) > 128) ink++;
            }
        }
        assertTrue(ink > 500);

        shadowOf(edit).receiveResult(signIntent, Activity.RESULT_OK, result);
        settle();
        assertEquals(1, edit.editView.signatures.size());
        // Accepting also stores the signature as a PNG at the app's signature path, which the
        // second placement below reuses.
        assertTrue(new File(AppUtils.getSignaturePng(false)).exists());
        // the stored signature is placed again without the signature screen
        tap(edit.findViewById(R.id.btn_cancel_edit_signature));
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        chooseItem(0);
        assertEquals(2, edit.editView.signatures.size());
        // Drains every remaining started intent and fails if any of them opens the signature
        // screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(!NewSignatureActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void refusesWhatItCannotOpen() throws Exception {
        DocumentEditActivity edit = openEditor(1);
        // a picked file that is not an image
        File text = new File(app.getExternalCacheDir(), "notes.txt");
        // A plain-text file, delivered as if picked from the gallery, stands for a file that is
        // not an image.
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        tap(edit.findViewById(R.id.btn_insert_image));
        Intent pick = shadowOf(app).getNextStartedActivity();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        settle();
        assertEquals(0, edit.editView.signatures.size());
        // android.R.id.message is the view in which an AlertDialog shows its message.
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(edit.getString(R.string.only_images_allowed), message.getText().toString());

        // cancelled text properties and signature screens change nothing
        edit.saveNeeded = false;
        tap(edit.findViewById(R.id.btn_toolbar_add_text));
        drag(edit.editView, 100, 100, 100, 100);
        tap(edit.findViewById(R.id.btn_show_font_settings));
        // A cancelled result with null data must leave the text as it was. The text is then
        // discarded with its cancel button, so no text is left.
        shadowOf(edit).receiveResult(nextStarted(TextPropertiesActivity.class), Activity.RESULT_CANCELED, null);
        tap(edit.findViewById(R.id.btn_cancel_new_text));
        tap(edit.findViewById(R.id.btn_toolbar_signature));
        chooseItem(0);
        shadowOf(edit).receiveResult(nextStarted(NewSignatureActivity.class), Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(0, edit.editView.textItems.size());
        assertEquals(0, edit.editView.signatures.size());

        // a broken page file
        File broken = new File(new File(edit.twfPath).getParentFile(), "broken.swrp");
        // A page file in the page's folder whose content is not a valid page.
        java.nio.file.Files.write(broken.toPath(), "#scanwritr broken".getBytes());
        main.openDocumentEditor(broken.getAbsolutePath(), false);
        DocumentEditActivity second = Robolectric.buildActivity(DocumentEditActivity.class,
                nextStarted(DocumentEditActivity.class)).setup().get();
        // The second editor fails to open the broken file during setup, shows error_open_file as a
        // toast and finishes itself.
        assertEquals(edit.getString(R.string.error_open_file), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }
}
