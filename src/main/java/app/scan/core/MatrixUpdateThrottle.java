/*
 * Limits how often a zoomed view is redrawn. updateMatrix drops calls that arrive within
 * throttleMs of the last accepted one unless forced, keeps the matrix with whole-pixel
 * translation, bumps a wrapping frame counter, and asks the target image view and the edit view to
 * redraw. A caller can read getFrameCounter() and later pass it to waitForFrame, which sleeps out
 * the rest of the throttle window only if no newer frame was accepted in between.
 */
package app.scan.core;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.View;

import com.evvonix.scanwritr.AbxEditView;
import com.evvonix.scanwritr.AbxZoomableImageViewNormal;
import com.evvonix.scanwritr.AbxZoomableImageViewWithBugFix;
import com.evvonix.scanwritr.AppUtils;

public class MatrixUpdateThrottle {
    public Object target;
    public AbxEditView editView;
    public Matrix lastMatrix = new Matrix();
    public int throttleMs = 30;
    public long lastUpdateTime = 0;
    public long frameCounter = 0;

    public MatrixUpdateThrottle(Object target, AbxEditView editView) {
        this.target = target;
        this.editView = editView;
    }

    public long getFrameCounter() {
        return frameCounter;
    }

    public void updateMatrix(Matrix matrix, boolean force) {
        // Uses the monotonic clock, so wall-clock changes can't stall the throttle. With
        // throttleMs 30 and the last update at 1000, a call at 1030 is dropped and one at 1031
        // passes.
        long elapsed = SystemClock.elapsedRealtime() - lastUpdateTime;

        //skip updates closer than throttleMs apart unless forced
        if (elapsed <= throttleMs && !force) {
            return;
        }

        //truncate the translation to whole pixels
        float[] m = new float[9];
        matrix.getValues(m);
        m[0] = m[0] / 10 * 10;
        m[2] = (int) m[2];
        m[5] = (int) m[5];
        matrix.setValues(m);

        lastMatrix.set(matrix);

        //wrap the frame counter
        frameCounter++;
        // The counter runs 1..10000 and then restarts at 0.
        if (frameCounter > 10000) frameCounter = 0;

        lastUpdateTime = SystemClock.elapsedRealtime();

        if (target != null) {
            try {
                // A target of the other view type throws ClassCastException, which the catch
                // swallows, so the edit view is still invalidated.
                if (AppUtils.isOldAndroid()) {
                    AbxZoomableImageViewWithBugFix im = (AbxZoomableImageViewWithBugFix)target;
                    im.requestFrame();
                }
                else {
                    AbxZoomableImageViewNormal im = (AbxZoomableImageViewNormal)target;
                    im.requestRender();
                }
            } catch (Throwable e) {
                //ignored
            }
        }

        //regular invalidate for the edit view
        if (editView != null) {
            editView.invalidate();
        }
    }

    public void waitForFrame(long waitOnFrameId) throws InterruptedException {
        //bail if another frame was requested in the meantime
        if (waitOnFrameId != frameCounter) {
            return;
        }

        //ensure render occurs within the limit
        long waitingTime =  lastUpdateTime + throttleMs - SystemClock.elapsedRealtime();
        if (waitingTime > 0) {
            Thread.sleep(waitingTime);
        }
    }
}
