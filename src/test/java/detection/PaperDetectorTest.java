/*
 * Checks the quad rules of PaperValidator on fixed corner lists, and runs PaperDetector on a
 * synthetic camera frame, expecting it to find a bright rectangle's corners within 3 pixels.
 */
package detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.evvonix.crop.AbxNativeCPPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import paper.PaperValidator;

@RunWith(RobolectricTestRunner.class)
// the same sandbox as the app's job tests: the native library loads into one class loader only
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaperDetectorTest {
    @Test
    public void validQuadsRunClockwiseAndConvex() {
        // Points are x,y pairs: top left, top right, bottom right, bottom left, running clockwise
        // on screen.
        assertTrue(PaperValidator.isValidQuad(new int[] { 10, 10, 300, 20, 290, 400, 5, 390 }));
        assertFalse(PaperValidator.isValidQuad(new int[8]));
        // top right and bottom left swapped: the outline crosses itself
        assertFalse(PaperValidator.isValidQuad(new int[] { 10, 10, 5, 390, 290, 400, 300, 20 }));
        // A 50-wide strip is degenerate with argument 100, while the 290-wide page is not.
        assertTrue(PaperValidator.isDegenerate(new int[] { 10, 10, 60, 10, 60, 400, 10, 400 }, 100));
        assertFalse(PaperValidator.isDegenerate(new int[] { 10, 10, 300, 20, 290, 400, 5, 390 }, 100));
    }

    @Test
    public void findsThePaperOnAFrame() throws Exception {
        int w = 320, h = 240;
        // NV21 is the full luma plane followed by half as many chroma bytes: 320*240*3/2 = 115200.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (x >= 60 && x < 250 && y >= 30 && y < 210 ? 210 : 20);
        // Finding is allowed first, since the preview finder returns at once while disallowed.
        AbxNativeCPPWrapper.abxFindPaperOnCameraPreviewAllow();
        PaperDetector detector = new PaperDetector();
        detector.processFrame(nv21, 0, w, h);
        // Polls up to 500 times 10 ms, about 5 seconds, for the run to end.
        for (int i = 0; i < 500 && detector.isProcessing(); i++)
            Thread.sleep(10);
        Point[] points = detector.getPoints();
        assertTrue(PaperDetector.isValidQuad(points));
        // Expected corners are the bright area's outer edges, (60,30) and (250,210), one past its
        // last pixels.
        assertTrue(Math.abs(points[0].x - 60) <= 3 && Math.abs(points[0].y - 30) <= 3);
        assertTrue(Math.abs(points[2].x - 250) <= 3 && Math.abs(points[2].y - 210) <= 3);
    }
}
