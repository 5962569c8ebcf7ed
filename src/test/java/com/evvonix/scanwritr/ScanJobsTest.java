package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.res.IdRes;
import app.scan.core.DocumentEnhanceState;

/**
 * Scanning from the main activity's camera button: snap (single, batch), the detected quad,
 * crop, each enhance mode, and the saved document. The camera's picture is a page on a table.
 */
@Config(shadows = ScanJobsTest.PageCamera.class)
public class ScanJobsTest extends AppTestBase {
    /** The host's camera: its picture is a JPEG of a page; callbacks come on the opening thread's looper. */
    @Implements(Camera.class)
    public static class PageCamera extends ShadowCamera {
        static byte[] picture;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (shutter != null) shutter.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(picture, real);
            });
        }
    }

    @org.junit.Before
    public void freshProcess() {
        // the app's statics outlive a test in this JVM (the last test left a document open)
        AppUtils.currentFolder = "";
        AppUtils.currentIndex = null;
    }

    /** Starts the app and taps the camera button of the new-document sheet; returns the started camera screen. */
    private DocumentSnapActivity openCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        File page = pagePhoto(new File(app.getCacheDir(), "page.jpg"), 1200, 1600);
        PageCamera.picture = Files.readAllBytes(page.toPath());
        // The host's native graphics start on this thread, before the app's threads decode images.
        Bitmap decoded = BitmapFactory.decodeFile(page.getPath());
        decoded.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(decoded.getByteCount()));
        startMain();
        waitUntil("the first grid fill", () -> AppUtils.pageIndex != null && AppUtils.pageIndex.getCount() > 0);
        settle();
        tap(main.findViewById(R.id.floatingActionButton));
        tap(ShadowDialog.getLatestDialog().findViewById(IdRes.btnNewFromCamera));
        DocumentSnapActivity snap = Robolectric.buildActivity(DocumentSnapActivity.class, started(DocumentSnapActivity.class)).setup().get();
        settle();
        usable(snap, IdRes.cameraPreview);
        return snap;
    }

    /** Taps the shutter and waits until the photo is taken (the toolbar fades out first). */
    private void snap(DocumentSnapActivity snap, int photos) {
        tap(snap.findViewById(IdRes.button_take_photo));
        settle();
        waitUntil("the photo", () -> !CaptureSession.capturing && (snap.isFinishing() || CaptureSession.batchCount() == photos));
    }

    /** The screen as it shows now passes assertUsable, its preview keeping its room. */
    private static void usable(Activity screen, int preview) {
        assertUsable(screen.getWindow().getDecorView(), screen.findViewById(preview));
    }

    /** The next started activity of the class, skipping others (the intro). */
    private Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
                    return (found[0] = next) != null;
            return false;
        });
        return found[0];
    }

    private static File[] documents() {
        File[] files = new File(AppUtils.getDocumentsFolder(false)).listFiles((dir, name) -> name.endsWith(".swrd"));
        return files == null ? new File[0] : files;
    }

    /** The pages (.swrp) of the newest .swrd document, as the main screen opened it. */
    private static int pagesOfNewest() throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(new File(AppUtils.getDocumentsFolder(false)).toPath())) {
            return all.map(java.nio.file.Path::toFile)
                    .filter(f -> f.isDirectory() && f.getName().startsWith(".swrd-dir.") && !f.getName().contains("Lorem"))
                    .max(java.util.Comparator.comparing(File::getName))
                    .map(f -> f.listFiles((dir, name) -> name.endsWith(".swrp")).length).orElse(0);
        }
    }

    /** Counts pixels of the enhanced preview: [grey, white, dark, total]. */
    private static int[] pixels() {
        Bitmap b = DocumentEnhanceState.working;
        int[] count = new int[4];
        for (int y = 0; y < b.getHeight(); y += 7)
            for (int x = 0; x < b.getWidth(); x += 7, count[3]++) {
                int c = b.getPixel(x, y), r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
                count[0] += r == g && g == bl ? 1 : 0;
                count[1] += Math.min(r, Math.min(g, bl)) > 240 ? 1 : 0;
                count[2] += Math.max(r, Math.max(g, bl)) < 80 ? 1 : 0;
            }
        return count;
    }

    /** Taps the enhance screen's control and waits for its enhancement; the screen shows its controls again. */
    private void enhanceMode(DocumentEnhanceActivity enhance, int button) {
        tap(enhance.findViewById(button));
        waitUntil("the enhancement", () -> !enhance.enhancing);
        usable(enhance, IdRes.bitmapPreview);
    }

    /** Leaves the editor that the new document opened in with back, saving it when it asks. */
    private void leaveEditor(boolean asks) {
        Intent editIntent = started(DocumentEditActivity.class);
        DocumentEditActivity edit = Robolectric.buildActivity(DocumentEditActivity.class, editIntent).setup().get();
        settle();
        edit.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals("the editor asks to save", asks, !edit.isFinishing());
        if (asks)
            tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitUntil("the editor closes", edit::isFinishing);
        deliver(edit, editIntent);
    }

    /** The one new document of the folder, tapped in the main screen's grid: the number of its pages. */
    private int reopen(java.util.List<File> before) {
        java.util.List<File> added = new java.util.ArrayList<>(java.util.Arrays.asList(documents()));
        added.removeAll(before);
        assertEquals("one new document in the folder", 1, added.size());
        assertEquals(View.VISIBLE, ScanWritrMain.getGridView(main).getVisibility());
        open(added.get(0));
        waitUntil("the document opens", () -> main.batchMode);
        return AppUtils.getCurrentIndex().size();
    }

    @Test
    public void scansASinglePageThroughCropAndEnhance() throws Exception {
        DocumentSnapActivity snap = openCamera();
        int before = documents().length;
        java.util.List<File> old = java.util.Arrays.asList(documents());
        Intent snapIntent = snap.getIntent();
        snap(snap, 0);
        assertTrue(snap.isFinishing());
        String photo = shadowOf(snap).getResultIntent().getStringExtra("IMG_PATH");
        assertTrue(photo.endsWith("photo.jpg") && new File(photo).length() > 0);
        deliver(snap, snapIntent);

        Intent cropIntent = started(DocumentCropActivity.class);
        assertEquals(photo, cropIntent.getStringExtra("IMG_PATH"));
        DocumentCropActivity crop = Robolectric.buildActivity(DocumentCropActivity.class, cropIntent).setup().get();
        waitUntil("the edge detection", CropState::isDone);
        settle();
        // The page lies at x 240..960, y 240..1360 of the 1200x1600 photo.
        Point[] quad = CropState.getCropCorners();
        int[][] corners = { { 240, 240 }, { 960, 240 }, { 960, 1360 }, { 240, 1360 } };
        for (int i = 0; i < 4; i++)
            assertTrue("corner " + i + " " + quad[i], Math.abs(quad[i].x - corners[i][0]) <= 24 && Math.abs(quad[i].y - corners[i][1]) <= 24);
        usable(crop, IdRes.bitmapPreview);
        tap(crop.findViewById(IdRes.btn_crop));
        waitUntil("the crop", crop::isFinishing);
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("IMG_PATH");
        assertTrue(cropped.endsWith("croppedphoto.jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cropped, size);
        assertEquals(720f / 1120f, (float) size.outWidth / size.outHeight, 0.04f);
        deliver(crop, cropIntent);

        Intent enhanceIntent = started(DocumentEnhanceActivity.class);
        DocumentEnhanceActivity enhance = Robolectric.buildActivity(DocumentEnhanceActivity.class, enhanceIntent).setup().get();
        waitUntil("the enhance screen", () -> !enhance.enhancing);
        enhanceMode(enhance, IdRes.btn_paper_type_grayscale);
        int[] grey = pixels();
        assertEquals("grey: every pixel grey", grey[3], grey[0]);
        enhanceMode(enhance, IdRes.btn_paper_type_text);
        int[] text = pixels();
        assertTrue("text: dark text on white paper", text[1] > text[3] / 2 && text[2] > text[3] / 50);
        // text mode's background-removal slider, at its middle
        enhanceMode(enhance, IdRes.back_removal_slider);
        assertEquals(50, ((android.widget.SeekBar) enhance.findViewById(IdRes.back_removal_slider)).getProgress());
        enhanceMode(enhance, IdRes.btn_paper_type_color);
        int[] colour = pixels();
        assertTrue("colour keeps colour", colour[0] < colour[3]);
        tap(enhance.findViewById(IdRes.btn_accept_enhancement));
        waitUntil("the saved page", enhance::isFinishing);
        deliver(enhance, enhanceIntent);

        waitUntil("the saved document", () -> documents().length == before + 1);
        assertEquals(1, pagesOfNewest());
        // leaving it keeps it: it opens again with its page
        leaveEditor(false);
        assertEquals(1, reopen(old));
    }

    @Test
    public void cropsAndEnhancesAPageAgainFromTheEditor() throws Exception {
        skipIntro();
        startMain();
        File photo = pagePhoto(new File(app.getCacheDir(), "again.jpg"), 1200, 1600);
        // a red stamp on the page
        Bitmap stamped = BitmapFactory.decodeFile(photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.rgb(200, 30, 30));
        new Canvas(stamped).drawRect(400, 1100, 800, 1250, red);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            stamped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.openPathWithOptions(AppUtils.saveDocument(photo.getAbsolutePath()), false, true);
        settle();
        Intent editIntent = started(DocumentEditActivity.class);
        DocumentEditActivity edit = Robolectric.buildActivity(DocumentEditActivity.class, editIntent).setup().get();
        settle();
        String page = edit.twfPath;
        int before = documents().length;
        // the editor's "Crop and enhance" saves the page and hands it back to the main screen
        shadowOf(edit).clickMenuItem(IdRes.mnCrop);
        waitUntil("the editor's CROP result", edit::isFinishing);
        assertEquals("CROP", shadowOf(edit).getResultIntent().getStringExtra("ACTION"));
        deliver(edit, editIntent);

        // the crop screen opens on the page's image (its large thumb: a saved page keeps no original), for this page
        Intent cropIntent = started(DocumentCropActivity.class);
        assertEquals(AppUtils.getLargeThumb(new File(page), false, false).getAbsolutePath(), cropIntent.getStringExtra("IMG_PATH"));
        assertEquals(page, cropIntent.getStringExtra("TWF_FILE"));
        assertTrue(cropIntent.getBooleanExtra("IMG_DO_LOAD", false));
        DocumentCropActivity crop = Robolectric.buildActivity(DocumentCropActivity.class, cropIntent).setup().get();
        waitUntil("the edge detection", CropState::isDone);
        settle();
        tap(crop.findViewById(IdRes.btn_crop));
        waitUntil("the crop", crop::isFinishing);
        deliver(crop, cropIntent);
        Intent enhanceIntent = started(DocumentEnhanceActivity.class);
        DocumentEnhanceActivity enhance = Robolectric.buildActivity(DocumentEnhanceActivity.class, enhanceIntent).setup().get();
        waitUntil("the enhance screen", () -> !enhance.enhancing);
        enhanceMode(enhance, IdRes.btn_paper_type_grayscale);
        tap(enhance.findViewById(IdRes.btn_accept_enhancement));
        waitUntil("the saved page", enhance::isFinishing);
        deliver(enhance, enhanceIntent);

        // the same page now holds the cropped page (720x1120 of the photo) as the grey preview showed it; no new document
        app.document2.TwfFile again = new app.document2.TwfFile(page);
        again.readFile();
        Bitmap background = BitmapFactory.decodeFile(again.getBackgroundPath());
        assertEquals(720f / 1120f, (float) background.getWidth() / background.getHeight(), 0.04f);
        for (int y = 0; y < background.getHeight(); y += 13)
            for (int x = 0; x < background.getWidth(); x += 13) {
                int c = background.getPixel(x, y);
                assertTrue("grey at " + x + "," + y, Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);
            }
        assertEquals(before, documents().length);
        assertEquals(page, started(DocumentEditActivity.class).getStringExtra("TWF_PATH"));
    }

    @Test
    public void scansABatchOfPagesIntoOneDocument() throws Exception {
        DocumentSnapActivity snap = openCamera();
        Intent snapIntent = snap.getIntent();
        tap(snap.findViewById(IdRes.btn_switch_to_batch_mode));
        assertTrue(CaptureSession.isBatch());
        usable(snap, IdRes.cameraPreview);
        snap(snap, 1);
        snap(snap, 2);
        snap(snap, 3);
        usable(snap, IdRes.cameraPreview);
        tap(viewWithText(snap, "Save 3 documents"));
        waitUntil("the batch's pages", snap::isFinishing);
        String[] pages = shadowOf(snap).getResultIntent().getStringExtra("IMG_BATCH").split(";");
        assertEquals(3, pages.length);
        java.util.List<File> old = java.util.Arrays.asList(documents());
        deliver(snap, snapIntent);
        waitUntil("the new document open with its pages", () -> {
            try {
                return pagesOfNewest() == 3;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // leaving it packs it with all its pages
        leaveEditor(true);
        assertEquals(3, reopen(old));
    }
}
