package com.evvonix.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The replacement of libabxnativecpp (stubs/native), called through the wrapper as the app calls it. */
@RunWith(RobolectricTestRunner.class)
// the same sandbox as the app's job tests: the native library loads into one class loader only
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbxNativeCPPWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // a slightly turned page on a dark table: TL, TR, BR, BL
    private static final int[] PAGE = { 150, 90, 620, 110, 600, 540, 130, 520 };

    private File pagePhoto() throws Exception {
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 45, 50));
        g.fillRect(0, 0, 800, 600);
        g.setColor(new Color(235, 232, 220));
        g.fillPolygon(new int[] { PAGE[0], PAGE[2], PAGE[4], PAGE[6] }, new int[] { PAGE[1], PAGE[3], PAGE[5], PAGE[7] }, 4);
        g.setColor(new Color(30, 30, 30));
        for (int y = 180; y < 460; y += 30)
            g.fillRect(220, y, 300, 6);
        g.dispose();
        File f = tmp.newFile("photo.jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    private static void assertNear(int[] expected, int[] actual, int tolerance) {
        for (int i = 0; i < 8; i++)
            assertTrue("coordinate " + i + ": " + actual[i] + " vs " + expected[i], Math.abs(expected[i] - actual[i]) <= tolerance);
    }

    private static int luma(int rgb) {
        return (((rgb >> 16) & 255) * 77 + ((rgb >> 8) & 255) * 150 + (rgb & 255) * 29) >> 8;
    }

    @Test
    public void findsThePageAndCropsIt() throws Exception {
        File photo = pagePhoto();
        int[] size = new int[2];
        AbxNativeCPPWrapper.abxCropInit(photo.getPath(), 0, size, 0);
        assertEquals(800, size[0]);
        assertEquals(600, size[1]);

        int[] quad = new int[8];
        AbxNativeCPPWrapper.abxFindPaperV2(quad, 3);
        assertNear(PAGE, quad, 8);
        int[] quad1 = new int[8];
        AbxNativeCPPWrapper.abxFindPaper(quad1);
        assertNear(PAGE, quad1, 8);

        File out = new File(tmp.getRoot(), "croppedphoto.jpg");
        int done = AbxNativeCPPWrapper.abxCropImage(out.getPath(), quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7], 300, 420);
        AbxNativeCPPWrapper.abxCropEnd();
        assertEquals(1, done);
        BufferedImage crop = ImageIO.read(out);
        assertEquals(300, crop.getWidth());
        assertEquals(420, crop.getHeight());
        // the corners are paper, not table
        assertTrue(luma(crop.getRGB(4, 4)) > 180);
        assertTrue(luma(crop.getRGB(295, 415)) > 180);
    }

    @Test
    public void rotationTurnsTheFoundCorners() throws Exception {
        // shown turned a quarter clockwise (EXIF 90, passed as 270 counter-clockwise): the
        // source keeps its stored pixels, the corners come in the upright 600 x 800 frame
        int[] size = new int[2];
        AbxNativeCPPWrapper.abxCropInit(pagePhoto().getPath(), 0, size, 270);
        assertEquals(800, size[0]);
        assertEquals(600, size[1]);
        int[] quad = new int[8];
        AbxNativeCPPWrapper.abxFindPaperV2(quad, 3);
        assertNear(new int[] { 600 - PAGE[7], PAGE[6], 600 - PAGE[1], PAGE[0], 600 - PAGE[3], PAGE[2], 600 - PAGE[5], PAGE[4] }, quad, 8);
        AbxNativeCPPWrapper.abxCropInit(new File(tmp.getRoot(), "missing.jpg").getPath(), 0, size, 0);
        assertEquals(0, size[0]);
        AbxNativeCPPWrapper.abxCropEnd();
    }

    @Test
    public void enhancementsChangeThePixels() throws Exception {
        File photo = pagePhoto();
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                src.setPixel(x, y, 0xff000000 | (100 + x) << 16 | (90 + y) << 8 | 120);
        Bitmap dst = src.copy(Bitmap.Config.ARGB_8888, true);

        AbxNativeCPPWrapper.grayscaleOptimize(src, dst);
        int p = dst.getPixel(10, 10);
        assertEquals((p >> 16) & 255, p & 255);
        assertEquals((p >> 8) & 255, p & 255);

        AbxNativeCPPWrapper.colorOptimize(src, dst);
        int c = dst.getPixel(39, 0);
        assertTrue(((c >> 16) & 255) > (c & 255));
        // stretched: the brightest pixels reach near white, the darkest near black
        assertTrue(luma(dst.getPixel(39, 29)) > 230);
        assertTrue(luma(dst.getPixel(0, 0)) < 25);

        int[] size = new int[2];
        AbxNativeCPPWrapper.abxCropInit(photo.getPath(), 0, size, 0);
        Bitmap preview = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        AbxNativeCPPWrapper.createBlurImage();
        AbxNativeCPPWrapper.normalizeBitmap(preview, new int[] { -1, -1 }, 255, 255, 255, 100);
        // the paper turns white, the text stays dark
        assertTrue(luma(preview.getPixel(95, 80)) > 245);
        assertTrue(luma(preview.getPixel(90, 45)) < 100);

        File saved = new File(tmp.getRoot(), "saved.jpg");
        AbxNativeCPPWrapper.grayscaleOptimizeSource();
        AbxNativeCPPWrapper.saveSrcMat2File(saved.getPath(), 90, 300);
        BufferedImage img = ImageIO.read(saved);
        assertEquals(300, img.getHeight());
        assertEquals(400, img.getWidth());
        AbxNativeCPPWrapper.abxCropEnd();
    }

    @Test
    public void watermarkAndEraser() throws Exception {
        File photo = pagePhoto();
        BufferedImage stamp = new BufferedImage(50, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = stamp.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 50, 20);
        g.dispose();
        File stampFile = tmp.newFile("w.png");
        ImageIO.write(stamp, "png", stampFile);
        File out = new File(tmp.getRoot(), "page_1.jpg");
        AbxNativeCPPWrapper.addWatermark(photo.getPath(), stampFile.getPath(), out.getPath(), 90);
        BufferedImage marked = ImageIO.read(out);
        assertNotNull(marked);
        int m = marked.getRGB(800 - 16 - 100, 600 - 16 - 40);
        assertTrue(((m >> 16) & 255) > 200 && ((m >> 8) & 255) < 60);

        AbxNativeCPPWrapper.abxOpenBitmap(photo.getPath());
        AbxNativeCPPWrapper.abxDrawPoly(new int[] { 300, 200, 400, 200, 400, 300, 300, 300 }, 4, 0, 0, 255);
        AbxNativeCPPWrapper.abxCloseBitmap(photo.getPath());
        BufferedImage erased = ImageIO.read(photo);
        int e = erased.getRGB(350, 250);
        assertTrue((e & 255) > 200 && ((e >> 16) & 255) < 60);
    }

    @Test
    public void findsThePageOnAPreviewFrame() {
        int w = 320, h = 240;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (x >= 80 && x < 240 && y >= 40 && y < 200 ? 220 : 30);
        int[] rect = new int[8];
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewAllow();
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreview(rect, 0, nv21, w, h, w, w);
        assertNear(new int[] { 80, 40, 240, 40, 240, 200, 80, 200 }, rect, 3);
        // turned 90 degrees clockwise for display: the frame becomes 240 x 320
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreview(rect, 90, nv21, w, h, w, w);
        assertNear(new int[] { 40, 80, 200, 80, 200, 240, 40, 240 }, rect, 3);
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewDisallow();
        int[] none = new int[8];
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreview(none, 0, nv21, w, h, w, w);
        assertEquals(0, none[0] + none[2] + none[4]);
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewAllow();
        assertEquals("", AbxNativeCPPWrapper.getinte());
    }
}
