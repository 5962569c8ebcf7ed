/*
 * Shows a document page image in an OpenGL ES 2 surface that the user can pan with one finger,
 * pinch-zoom with two and fling sideways to change page, and draws eraser strokes and signature
 * images over it. Touch handling on the UI thread edits imageMatrix and copies it into
 * committedMatrix after each event. TileRenderer reads that copy, or the activity's own matrix, on
 * the GL thread to place the page texture, strokes and signatures. After a touch ends,
 * clampToBounds picks a target position and settleRunnable slides the image there in small timed
 * steps. Page loads run in a BackgroundTask, and loadCount and viewReady tell the renderer when to
 * drop cached signature textures and when to start drawing.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.cloud.CloudTransferQueue;
import app.scan.core.BackgroundTask;
import app.scan.core.StrokeRenderer;
import app.scan.core.TextureRenderer;

public class AbxZoomableImageViewNormal extends GLSurfaceView {

    /**
     * Turns a fast horizontal swipe into a page change, but only during a one-finger pan, with the
     * image at or below its fit scale and the activity in default mode.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event to onTouchEvent, which records the start point
            // and matrix for panning.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                boolean handled = super.onFling(e1, e2, velocityX, velocityY);

                // Pinches and taps never change page; touchMode becomes TOUCH_MODE_TRANSLATE only
                // after onTouchEvent sees movement past touchSlop.
                if (touchMode != TOUCH_MODE_TRANSLATE) return handled;
                int v = (int) Math.abs(velocityX);
                int slideDir = 0;
                // A left swipe moves forward. With touchSlop 8, e1.x 600, e2.x 300 and a speed
                // strictly between minFlingVelocity and maxFlingVelocity, the 300 px leftward
                // travel gives slideDir 1, so openPageOffset(1) runs.
                if (e1.getX() - e2.getX() > touchSlop && v > minFlingVelocity && v < maxFlingVelocity) {
                    if (isAtFitScale(false) && activity.isInDefaultMode()) {
                        slideDir = 1;
                    }
                } else if (e2.getX() - e1.getX() > touchSlop && v > minFlingVelocity && v < maxFlingVelocity) {
                    // A rightward swipe of the same kind asks for the previous page with -1.
                    if (isAtFitScale(true) && activity.isInDefaultMode()) {
                        slideDir = -1;
                    }
                }
                if (slideDir != 0) {
                    activity.openPageOffset(slideDir);
                }
                // A page change does not consume the event; the base listener's result is passed
                // on unchanged.
                return handled;
            } catch (Throwable t) {
                AppUtils.logError(t);
            }
            return false;
        }
    }


    public float flingRatio = 0.2f;
    public boolean animating = false;
    public float settleRatio = 0.5f;
    public int touchSlop = 0;
    public int minFlingVelocity = 0;
    public int maxFlingVelocity = 0;

    public String imagePath = "";
    public boolean textureDirty = false;

    public int viewWidth;
    public int viewHeight;

    public float density;
    public GestureDetector gestureDetector;

    /**
     * Live transform from image pixels to view pixels. The code here applies only scale and
     * translation to it, so MSCALE_X gives the zoom and MTRANS_X and MTRANS_Y give the image's
     * top-left corner.
     */
    public Matrix imageMatrix = new Matrix();
    /**
     * Copies of the matrix values, refreshed from the matrix after each change and read by the
     * fling test, clampToBounds and settleRunnable.
     */
    public float currentScale;
    public float currentX;
    public float currentY;
    /**
     * Last scale passed to onScaleChanged, so the activity hears only of real changes.
     */
    public float lastNotifiedScale;
    /**
     * Scale at which the whole image fits the view; pinch zoom and clampToBounds never leave the
     * image below it.
     */
    public float fitScale;
    public float maxScale = 1.0f;
    /**
     * Copy of imageMatrix taken at the end of each touch event, settle step and layout change; the
     * renderer draws from a copy of this one.
     */
    public Matrix committedMatrix = new Matrix();
    /**
     * Matrix at the start of a pan or pinch. Each move rebuilds imageMatrix from it, so offsets do
     * not pile up error.
     */
    public Matrix touchStartMatrix = new Matrix();
    public PointF touchStartPoint = new PointF();
    public float lastTouchX = 0;
    public float lastTouchY = 0;
    /**
     * Finger spacing when the second finger went down; the current spacing divided by it gives the
     * pinch factor.
     */
    public float pinchStartDistance = 1.0f;
    public PointF pinchCenter = new PointF();

    public float overscrollLimit = 25.0f;
    public float eraseThreshold = 20.0f;

    /**
     * Starts at 0 and is set back to 0 when a finger lifts. 0 matches none of the three constants,
     * so ACTION_MOVE does nothing until a new ACTION_DOWN sets TOUCH_MODE_NONE.
     */
    public int touchMode = 0;
    public static final int TOUCH_MODE_NONE = -1;
    public static final int TOUCH_MODE_TRANSLATE = 1;
    public static final int TOUCH_MODE_SCALE = 2;

    public Handler handler = new Handler();

    /**
     * DEFAULT_SCALE_DISABLED selects scale-to-fit in fitToView; any other value shows the image at
     * scale 1.
     */
    public int defaultScale = 0;
    public static final int DEFAULT_SCALE_DISABLED = 0;

    /**
     * Signature textures keyed by file path. They are created in drawTiles, released in
     * releaseRemovedTextures and cleared in onSurfaceCreated, all on the renderer thread;
     * queueTextureRemoval only adds paths to pendingRemovals.
     */
    public HashMap textureCache = new HashMap();
    public ArrayList pendingRemovals = new ArrayList();

    // Erase state
    public int pendingEraseX = -1;
    /**
     * pendingEraseX and pendingEraseY hold the view point of a new eraser stroke until the next
     * frame samples its colour; -1 means nothing is pending.
     */
    public int pendingEraseY = -1;
    /**
     * Eraser strokes in drawing order; the last one receives new points and the sampled colour.
     */
    public ArrayList erasedPaths = new ArrayList();

    /**
     * loadCount grows with each successful background page load. When the renderer sees it differ
     * from lastSeenLoadCount, it queues every cached signature texture for release.
     */
    public int lastSeenLoadCount = 0;
    public int loadCount = 0;
    /**
     * Set by the renderer after the first full frame for the current image. setImageBitmap,
     * loadImage and resetEraseState clear it, so the next frame invalidates the edit view again.
     */
    public boolean hasRenderedFrame = false;
    /**
     * Translation that settleRunnable moves the image toward, chosen by clampToBounds or
     * setTranslation.
     */
    public float targetX;
    public float targetY;
    /**
     * False while any shown signature texture is still missing from the cache; onDrawFrame then
     * skips reloading the page texture.
     */
    public boolean needsTileRefresh = false;

    public Context context = null;

    /**
     * Read only by onDrawFrame, which returns before clearing the screen while it is set; it does
     * not stop the GL thread.
     */
    public boolean paused = false;

    public AbxZoomableImageViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Needs this.context, set just above, since loadViewConfig returns early without it.
        loadViewConfig();

        this.density = context.getResources().getDisplayMetrics().density;
        // The detector feeds FlingListener; onTouchEvent passes every event through it before its
        // own handling.
        this.gestureDetector = new GestureDetector(new FlingListener());
        this.defaultScale = DEFAULT_SCALE_DISABLED;
    }

    /**
     * Reads the device's touch slop and fling speed limits, already scaled for screen density.
     * They tell a pan from a tap and a fling from a slow drag.
     */
    public final void loadViewConfig() {
        try {
            if (context == null) return;
            ViewConfiguration vc = ViewConfiguration.get(context);
            this.touchSlop = vc.getScaledTouchSlop();
            this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
            this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Starts a new eraser stroke whose colour is fully transparent until commitPendingErase, on
     * the next frame, samples the page around (x, y) and gives the stroke that colour.
     */
    public void beginErasePath(int x, int y, int brushSize) {
        pendingEraseX = x;
        pendingEraseY = y;
        StrokeRenderer stroke = new StrokeRenderer(brushSize);
        stroke.setColor(Color.argb(0, 255, 255, 255));
        erasedPaths.add(stroke);
        requestRender();
    }

    /**
     * Adds a point to the newest stroke and does nothing if no stroke was begun. No render is
     * requested here.
     */
    public void addErasePoint(int x, int y) {
        if (erasedPaths.size() < 1) return;
        ((StrokeRenderer) erasedPaths.get(erasedPaths.size() - 1)).addPoint(x, y);
    }

    public int getErasedPathsCount() {
        return erasedPaths.size();
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect what is drawn.
     */
    public ArrayList<StrokeRenderer> getErasedPaths() {
        return erasedPaths;
    }

    /**
     * Computes fitScale, maxScale and, for the first fit after setImageBitmap, the starting
     * matrix. Example with view 1080x1920 and image 2160x2880: maxScale is max(1, 5400/2160) = 2.5
     * and scale is min(0.5, 0.667) = 0.5. The scaled image is 1080x1440, so the margins are 0
     * horizontally and 240 vertically.
     */
    public final void fitToView() {

        int imgW = this.imageWidth;
        int imgH = this.imageHeight;

        // Only the first fit after setImageBitmap resets position and scale. Later calls, such as
        // on a width change, update fitScale alone and keep the user's zoom.
        boolean initialFit = (fitted == false);

        // max scale lets the image grow to 5x the view width
        maxScale = Math.max(1.0f, (viewWidth * 5.0f) / imgW);

        if (this.defaultScale == DEFAULT_SCALE_DISABLED) { // scale-to-fit view

            float scale = Math.min((float) viewWidth / (float) imgW, (float) viewHeight / (float) imgH);
            if (initialFit == true) {
                int scaledH = (int) (imgH * scale);
                int scaledW = (int) (imgW * scale);
                int margY = (viewHeight - scaledH) / 2;
                int margX = (viewWidth - scaledW) / 2;
                imageMatrix.setScale(scale, scale);
                imageMatrix.postTranslate(margX, margY);
                currentX = margX;
                currentY = margY;
                currentScale = scale;
                fitScale = scale;

                if (currentScale != 0) { // sometimes the width/height may have not initialized
                    fitted = true;
                }
            }
            else {  // keep the current scale, only update the fit scale
                fitScale = scale;
            }
        }
        else { // scale-to-equal to original image width or height

            // At scale 1 the image is centred along one axis only. With view 1080x1920 and image
            // 1500x1000 the image is wider, so it moves down by (1920 - 1000) / 2 = 460 and stays
            // at x 0.
            int rgtMargin = 0;
            int botMargin = 0;
            if (imgW > viewWidth) { // image wider than the view, so center vertically
                botMargin = (viewHeight - imgH) / 2;
                imageMatrix.postTranslate(0, botMargin);
            }
            else { // image narrower than the view, so center horizontally
                rgtMargin = (viewWidth - imgW) / 2;
                imageMatrix.postTranslate(rgtMargin, 0);
            }

            currentX = rgtMargin;
            currentY = botMargin;
            currentScale = 1.0f;
            fitScale = 1.0f;
        }
    }

    /**
     * Runs when a touch ends, after layout changes and after a page load. It first raises the
     * scale back to fitScale around the view centre, then picks targets that keep a larger image
     * covering the view and a smaller one centred. It starts settleRunnable to slide there and
     * reports scale changes. It does nothing while no image path is set.
     */
    public final void clampToBounds() {
        if (imagePath.equals("")) return;

        float[] vals = new float[9];
        imageMatrix.getValues(vals);

        currentScale = vals[Matrix.MSCALE_X];

        if (currentScale < fitScale) {
            // Example: at scale 0.4 with fitScale 0.5 the factor is 1.25, giving 0.5 exactly.
            // Scaling about the view centre keeps the middle of the view still.
            float correctScale = fitScale / currentScale;
            imageMatrix.postScale(correctScale, correctScale, viewWidth / 2, viewHeight / 2);
        }

        imageMatrix.getValues(vals);
        currentScale = vals[Matrix.MSCALE_X];
        currentX = vals[Matrix.MTRANS_X];
        currentY = vals[Matrix.MTRANS_Y];

        // Negative when the scaled image is larger than the view; the left edge must then lie
        // between overflowWidth and 0. With view 1080 and scaled width 2160, overflowWidth is
        // -1080, so currentX 50 targets 0 and currentX -1200 targets -1080.
        int overflowWidth = viewWidth - (int)( currentScale * imageWidth);
        int overflowHeight = viewHeight - (int)( currentScale * imageHeight);

        boolean executeScroller = false;
        boolean clipX = false;
        boolean clipY = false;

        if (overflowWidth < 0) {
            if (currentX > 0) {
                clipX = true;
                targetX = 0;
                executeScroller = true;
            } else if (currentX < overflowWidth) {
                clipX = true;
                targetX = overflowWidth;
                executeScroller = true;
            }
        }
        else {
            // An image narrower than the view is always re-centred. The settle animation starts
            // even when the image is already centred, and it stops on its first step.
            clipX = true;
            targetX = overflowWidth/2;
            executeScroller = true;
        }

        if (overflowHeight < 0) {
            if (currentY > 0) {
                clipY = true;
                targetY = 0;
                executeScroller = true;
            } else if (currentY < overflowHeight) {
                clipY = true;
                targetY = overflowHeight;
                executeScroller = true;
            }
        }
        else {
            clipY = true;
            targetY = overflowHeight/2;
            executeScroller = true;
        }

        // Runs settleRunnable after 100 ms; removing any queued copy first keeps a single chain of
        // settle steps.
        if (executeScroller == true) {
            // An axis that needs no correction keeps its current position
            if (clipY == false) targetY = currentY;
            if (clipX == false) targetX = currentX;
            animating = true;
            handler.removeCallbacks(settleRunnable);
            handler.postDelayed(settleRunnable, 100);
        }

        // Stored before the settle steps start, so the renderer sees any scale correction at once.
        committedMatrix.set(imageMatrix);

        if (activity != null && lastNotifiedScale != currentScale) {
            activity.onScaleChanged(currentScale, fitScale, maxScale);
            lastNotifiedScale = currentScale;
        }
    }

    /**
     * Eases the image toward targetX and targetY, moving 30% of the remaining gap every 25 ms. A
     * 100 px gap shrinks to 70, 49, 34.3, 24, 16.8, 11.8, 8.2, 5.8 and 4.0, so after nine steps it
     * is within 5 px and the next run snaps the rest exactly. The test uses currentX and currentY
     * as left by the previous step or by clampToBounds.
     */
    public Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            boolean settled = false;

            if (Math.abs(targetX - currentX) < 5 && Math.abs(targetY - currentY) < 5) {
                settled = true;
            }

            if (settled == true) {
                // Shares the lock with the page-load result, which also sets viewReady and reports
                // showEditor.
                synchronized (stateLock) {
                    animating = false;
                    handler.removeCallbacks(settleRunnable);
                    float[] vals = new float[9];
                    imageMatrix.getValues(vals);
                    currentScale = vals[Matrix.MSCALE_X];
                    currentX = vals[Matrix.MTRANS_X];
                    currentY = vals[Matrix.MTRANS_Y];
                    float dx = targetX - currentX;
                    float dy = targetY - currentY;
                    imageMatrix.postTranslate(dx, dy);
                    // showEditor is called only after a page load has set viewReady.
                    if (viewReady == true) activity.showEditor();
                }
            }
            else {
                animating = true;
                float[] vals = new float[9];
                imageMatrix.getValues(vals);
                currentScale = vals[Matrix.MSCALE_X];
                currentX = vals[Matrix.MTRANS_X];
                currentY = vals[Matrix.MTRANS_Y];
                float dx = (targetX - currentX) * 0.3f;
                float dy = (targetY - currentY) * 0.3f;
                imageMatrix.postTranslate(dx, dy);
                handler.postDelayed(this, 25);
            }

            committedMatrix.set(imageMatrix);
            // Reports idle to updateSelectionHandlesState only on the settling step; every easing
            // step reports busy.
            notifyActivity(settled);
        }
    };

    /**
     * Tells the activity's selection handles whether the image is at rest; nothing happens before
     * attachEditor supplies an activity.
     */
    public final void notifyActivity(boolean isIdle) {
        if (activity == null) return;
        activity.updateSelectionHandlesState(isIdle);
    }

    public final void notifyActivityDefault() {
        notifyActivity(false);
    }

    /**
     * Midpoint of the first two pointers; pinch scaling is centred on it. Example: (100, 200) and
     * (300, 600) give (200, 400).
     */
    public final void computeMidpoint(PointF midpoint, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        midpoint.set(x, y);
    }

    /**
     * True only after a page load set viewReady and the renderer has drawn a frame since the image
     * was last set.
     */
    public boolean isImageShown() {
        return hasRenderedFrame && viewReady;
    }

    /**
     * True at or below fitScale, or within AppUtils.isApproxEqual of it, which lets a fling change
     * page while the image is not zoomed in. The argument does not affect the result.
     */
    public final boolean isAtFitScale(boolean deep) {
        if (currentScale <= fitScale || AppUtils.isApproxEqual(currentScale, fitScale)) {
            return true;
        }
        return false;
    }

    /**
     * Requests an OpenGL ES 2 context, installs TileRenderer and draws only when requestRender is
     * called. GLSurfaceView requires the context version to be set before setRenderer.
     */
    public void initRenderer() {
        Log.i("-----------------", "Initializing OpenGL renderer...");
        setEGLContextClientVersion(2);
        setRenderer(new TileRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        Log.i("-----------------", "Initializing OpenGL renderer completed.");
    }

    public void resume() {
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public void releaseRenderer() {
        try {
            setRenderer(null);
        }
        catch (IllegalStateException e) {
            // Renderer not attached yet – safe to ignore
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public int getDefaultScale() {
        return this.defaultScale;
    }

    /**
     * The new value affects only the next fitToView call.
     */
    public void setDefaultScale(int value) {
        this.defaultScale = value;
    }

    /**
     * Stores the new size and refits when the width changes, when no fit has succeeded yet, or
     * when needsRefit asks for one. A first fit is committed as is. Any other refit goes through
     * clampToBounds, so the user's zoom is kept and the image slides back into bounds.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boolean differentWidth = viewWidth != w;
        boolean oldFitted = this.fitted;
        viewWidth = w;
        viewHeight = h;

        if (this.fitted == true && differentWidth == false && this.needsRefit == false) {
            // only the height has changed
            return;
        }

        if (imagePath.equals("")) return;

        fitToView();
        lastNotifiedScale = currentScale;
        if (oldFitted == false && this.needsRefit == false) {
            committedMatrix.set(imageMatrix);
        }
        else {
            clampToBounds();
        }
        this.needsRefit = false;
    }

    /**
     * Gives events to the gesture detector first and ignores all input while the settle animation
     * runs. It then handles panning, pinch zoom and release. The event is always consumed, even
     * after an error.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {

            if (gestureDetector.onTouchEvent(event)) return true;

            // Touches are dropped until settleRunnable finishes, so no pan or pinch starts from a
            // moving position.
            if (animating == true) return true;

            float[] vals = new float[9];
            int eventActionId = event.getAction() & MotionEvent.ACTION_MASK;

            switch (eventActionId) {

                case MotionEvent.ACTION_DOWN:

                    if (animating == true) break;

                    // Recorded so each later move is computed from this start instead of from the
                    // previous move.
                    touchStartMatrix.set(imageMatrix);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    touchStartPoint.set(lastTouchX, lastTouchY);
                    touchMode = TOUCH_MODE_NONE;

                    break;

                case MotionEvent.ACTION_MOVE:

                    // The move that first crosses touchSlop only switches the mode. Panning starts
                    // with the next move event, which applies the full offset from the touch
                    // start.
                    if (touchMode == TOUCH_MODE_NONE && animating == false) {

                        int xMoveDistance = (int) Math.abs(event.getX() - touchStartPoint.x);
                        int yMoveDistance = (int) Math.abs(event.getY() - touchStartPoint.y);

                        if (xMoveDistance > touchSlop || yMoveDistance > touchSlop) {
                            touchMode = TOUCH_MODE_TRANSLATE;
                            break;
                        }
                        else {
                            break;
                        }
                    }

                    if (touchMode == TOUCH_MODE_TRANSLATE && animating == false) {

                        // Rebuilds from the start matrix and applies the total finger offset, so
                        // moving 30 px then 20 px right gives exactly 50 px however many events
                        // arrive.
                        imageMatrix.set(touchStartMatrix);

                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        float xDistance = lastTouchX - touchStartPoint.x;
                        float yDistance = lastTouchY - touchStartPoint.y;
                        imageMatrix.postTranslate(xDistance, yDistance);
                        imageMatrix.getValues(vals);
                        currentX = vals[Matrix.MTRANS_X];
                        currentY = vals[Matrix.MTRANS_Y];
                        currentScale = vals[Matrix.MSCALE_X];
                        break;
                    }

                    if (touchMode == TOUCH_MODE_SCALE && animating == false) {

                        float newDist = pointerSpacing(event);
                        if (newDist > 10) {
                            imageMatrix.set(touchStartMatrix);
                            // Zoom is relative to the matrix at pinch start and clamped to
                            // [fitScale, maxScale]. Example: start scale 0.5, fitScale 0.5,
                            // maxScale 2.5. Spreading from 200 to 600 px gives 3x and scale 1.5.
                            // From 200 to 2000 px it would give 10x and scale 5.0, so the factor
                            // 2.5 / 0.5 = 5 is used instead.
                            float scale = (newDist / pinchStartDistance);
                            imageMatrix.getValues(vals);
                            currentScale = vals[Matrix.MSCALE_X];
                            if (currentScale * scale <= fitScale) {
                                imageMatrix.postScale(fitScale / currentScale, fitScale / currentScale, pinchCenter.x, pinchCenter.y);
                            }
                            else if (currentScale * scale >= maxScale) {
                                imageMatrix.postScale(maxScale / currentScale, maxScale / currentScale, pinchCenter.x, pinchCenter.y);
                            }
                            else {
                                imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                            }
                            imageMatrix.getValues(vals);
                            currentX = vals[Matrix.MTRANS_X];
                            currentY = vals[Matrix.MTRANS_Y];
                            currentScale = vals[Matrix.MSCALE_X];
                        }
                        break;
                    }

                    break;

                case MotionEvent.ACTION_UP:

                // A lifted second finger ends the pinch the same way as the last finger lifting,
                // so the remaining finger does not resume panning.
                case MotionEvent.ACTION_POINTER_UP:

                    touchMode = 0;

                    imageMatrix.getValues(vals);
                    currentX = vals[Matrix.MTRANS_X];
                    currentY = vals[Matrix.MTRANS_Y];
                    currentScale = vals[Matrix.MSCALE_X];

                    // Runs for pans and pinches as well as taps; handleTap gets the touch start
                    // point and the lift point.
                    if (editView != null) editView.handleTap(touchStartPoint.x, touchStartPoint.y, event.getX(), event.getY());

                    if (animating == false) {
                        clampToBounds();
                    }

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:

                    // The pinch starts only if the two fingers are more than 10 px apart. The
                    // start matrix and centre are captured then, so move events can rebuild from
                    // them.
                    pinchStartDistance = pointerSpacing(event);
                    if (pinchStartDistance > 10) {
                        touchStartMatrix.set(imageMatrix);
                        computeMidpoint(pinchCenter, event);
                        touchMode = TOUCH_MODE_SCALE;
                    }

                    break;

            }

            // Each handled event commits the matrix, so the renderer uses the latest pan or zoom
            // whenever it next draws.
            committedMatrix.set(imageMatrix);

            notifyActivityDefault();

            return true;

        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }

        return true;
    }

    /**
     * Distance between the first two pointers; (0, 0) and (300, 400) give 500.
     */
    public final float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Sets up a new page image: reads its width and height through AppUtils.getImageBounds, resets
     * the matrix and forces a first fit. textureDirty makes the renderer unload the old page
     * texture on its next frame. If the view has no size yet, the fit leaves fitted false and
     * onSizeChanged fits again later.
     */
    public void setImageBitmap(String imagePath) {
        if (imagePath == null) return;
        if (imagePath.equals("")) return;
        this.imagePath = imagePath;
        this.textureDirty = true;
        this.hasRenderedFrame = false;
        viewWidth = getWidth();
        viewHeight = getHeight();
        BitmapFactory.Options imageSize = AppUtils.getImageBounds(this.imagePath);
        imageWidth = imageSize.outWidth;
        imageHeight = imageSize.outHeight;
        imageMatrix.reset();
        fitted = false;
        fitToView();
        committedMatrix.set(imageMatrix);
    }

    /**
     * Moves both matrices straight to (x, y), keeping the committed scale, and makes the same
     * point the settle target.
     */
    public void setTranslation(float x, float y) {
        float[] vals = new float[9];
        targetX = x;
        targetY = y;
        committedMatrix.getValues(vals);
        vals[Matrix.MTRANS_X] = targetX;
        vals[Matrix.MTRANS_Y] = targetY;
        imageMatrix.setValues(vals);
        committedMatrix.setValues(vals);
    }

    /**
     * Loads a page off the UI thread. First it clears queued cloud transfers, hides the editor,
     * and clears viewReady and hasRenderedFrame under stateLock, so the renderer stops after its
     * clear. When the task ends, onTileLoaded sets viewReady, re-clamps the image and shows the
     * editor. If the settle animation is still running, settleRunnable shows the editor once
     * settled.
     */
    public void loadImage(String path) {
        try {
            if (path.equals("")) return;

            CloudTransferQueue.clearPendingTasks();

            editView.setVisibility(View.INVISIBLE);

            synchronized (stateLock) {
                viewReady = false;
                hasRenderedFrame = false;
            }

            activity.showProgress();

            new BackgroundTask() {
                // Runs in the background. A successful load increases loadCount, which makes the
                // renderer drop every cached signature texture on its next frame. Failures are
                // logged and return false.
                public Boolean loadTile(String... args) {
                    boolean loaded = false;
                    try {
                        String path = args[0];
                        activity.loadDocument(path);
                        activity.loadBitmap();
                        loadCount++;
                        loaded = true;
                    }
                    catch (Throwable t) {
                        AppUtils.logError(t);
                    }
                    return loaded;
                }
                @Override
                public Object doInBackground(Object[] params) {
                    return loadTile((String[]) params);
                }
                @Override
                public void onResult(Object result) {
                    onTileLoaded((Boolean) result);
                }
                // Runs the same steps whether or not the load succeeded.
                public void onTileLoaded(Boolean result) {
                    try {
                        synchronized (stateLock) {
                            viewReady = true;
                            clampToBounds();
                            if (animating == false) {
                                activity.showEditor();
                            }
                            activity.setBusy(false);
                        }
                    }
                    catch (Throwable t) {
                        AppUtils.logError(t);
                    }
                }
            }.execute(new String[]{path});
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Queues a signature texture for release on the renderer thread; paths not in the cache are
     * ignored.
     */
    public void queueTextureRemoval(String path) {
        if (textureCache.containsKey(path) == false) return;
        this.pendingRemovals.add(path);
    }

    /**
     * Queues every cached path. A path queued twice does no harm, because releaseRemovedTextures
     * finds no texture for it the second time.
     */
    public void queueAllTextures() {
        for (String path : (Set<String>) textureCache.keySet()) {
            pendingRemovals.add(path);
        }
    }

    /**
     * Drops all eraser strokes and any pending colour sample, and clears hasRenderedFrame so the
     * next frame invalidates the edit view.
     */
    public void resetEraseState() {
        this.pendingEraseX = -1;
        this.pendingEraseY = -1;
        this.erasedPaths.clear();
        this.hasRenderedFrame = false;
    }

    /**
     * Draws each frame on the GL thread: the page texture, then eraser strokes, then signature
     * images, all placed with the same scale and translation.
     */
    public class TileRenderer implements GLSurfaceView.Renderer {

        public int viewportWidth;
        public int viewportHeight;
        public TextureRenderer currentTexture;
        /**
         * Set by any exception in setup or drawing. Every later frame then returns early until
         * onSurfaceCreated succeeds again.
         */
        public boolean renderFailed = false;

        /**
         * Draws signatures in mode 0 or 1 at the image translation plus their offset times the
         * image scale. Example: translation (100, 200), scale 0.5 and offset (300, 400) give (250,
         * 400). Missing textures start loading one per frame, with another frame requested.
         */
        public final void drawTiles(float[] vals) {

            List signs = editView.signatures;
            boolean refreshTexture = true;
            boolean loadingStarted = false;

            for (int i = 0; i < signs.size(); i++) {
                SignatureImage sign = (SignatureImage) signs.get(i);
                int mode = sign.mode;
                if (mode == 0 || mode == 1) {
                    if (textureCache.containsKey(sign.path)) {
                        TextureRenderer signTexture = (TextureRenderer) textureCache.get(sign.path);
                        float imageScale = vals[Matrix.MSCALE_X];
                        float signScale = sign.scaleX;
                        float signScaleY = sign.scaleY;
                        int pointX = (int) (vals[Matrix.MTRANS_X] + (sign.offset.x * imageScale));
                        int pointY = (int) (vals[Matrix.MTRANS_Y] + (sign.offset.y * imageScale));
                        signTexture.setTransform(imageScale, signScale, signScaleY, pointX, pointY, viewportWidth, viewportHeight);
                        signTexture.draw(viewportWidth, viewportHeight);
                    }
                    else {
                        refreshTexture = false;
                        if (loadingStarted == false) {
                            // start loading only one missing signature texture per frame
                            TextureRenderer signTexture = new TextureRenderer(sign.path);
                            signTexture.loadImage(true, 2048);
                            textureCache.put(sign.path, signTexture);
                            requestRender();
                            loadingStarted = true;
                        }
                    }
                }
            }

            needsTileRefresh = refreshTexture;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            try {
                // A new GL context holds none of the old textures, so the cache and the current
                // page texture are dropped and rebuilt on later frames.
                TextureRenderer.initShader();
                StrokeRenderer.initProgram();
                textureCache.clear();
                this.currentTexture = null;
                this.renderFailed = false;
            } catch (Throwable t) {
                this.renderFailed = true;
                AppUtils.logError(t);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewportWidth = width;
            viewportHeight = height;
        }

        /**
         * Each frame releases queued textures, clears to light grey, and stops there until
         * viewReady is set. Then it draws the page texture, eraser strokes, a pending eraser
         * colour sample and signatures in that order, and waits for GL to finish.
         */
        @Override
        public void onDrawFrame(GL10 gl) {

            try {

                if (activity == null) return;
                long ms = activity.getPageTime();

                if (renderFailed == true) return;
                if (paused == true) return;

                // A newer completed page load invalidates every cached signature texture.
                if (lastSeenLoadCount != loadCount) {
                    queueAllTextures();
                    lastSeenLoadCount = loadCount;
                }

                releaseRemovedTextures();

                GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
                GLES20.glClearColor(0.917f, 0.917f, 0.917f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                if (viewReady == false) return;

                Matrix matrix = getDisplayMatrix();
                float[] vals = new float[9];
                matrix.getValues(vals);

                // A new image path was set; its old texture is freed before a new one is made
                // below.
                if (textureDirty == true && currentTexture != null) {
                    currentTexture.unloadImage();
                    currentTexture = null;
                    textureDirty = false;
                }

                if (currentTexture == null) {
                    currentTexture = new TextureRenderer(imagePath);
                    currentTexture.loadImage(true, 2048);
                    requestRender();
                }
                else if (currentTexture.isLimited() == false) {
                    if (activity.isProgressShowing() == true) {
                        AbxZoomableImageViewNormal.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AbxZoomableImageViewNormal.this.activity.hideProgress();
                            }
                        });
                    }
                }
                else {
                    if (needsTileRefresh == true) {
                        currentTexture.loadImage(false, 0);
                    }
                    requestRender();
                }

                currentTexture.setTransform(vals[Matrix.MSCALE_X], 1, 1, vals[Matrix.MTRANS_X], vals[Matrix.MTRANS_Y], viewportWidth, viewportHeight);
                currentTexture.draw(viewportWidth, viewportHeight);

                // Drawn before commitPendingErase, whose pixel samples therefore include the page
                // and the earlier strokes.
                transformErasedPaths(viewportWidth, viewportHeight, vals[Matrix.MSCALE_X], vals[Matrix.MTRANS_X], vals[Matrix.MTRANS_Y]);

                commitPendingErase();

                drawTiles(vals);

                if (activity != null) activity.setPageTime(ms);

                GLES20.glFinish();

                // On the first drawn frame for the current image, the edit view is invalidated
                // through runOnUiThread, since View.invalidate belongs on the UI thread.
                if (hasRenderedFrame == false) {
                    hasRenderedFrame = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.editView.invalidate();
                        }
                    });
                }
            }
            catch (Throwable t) {
                this.renderFailed = true;
                AppUtils.logError(t);
            }
        }
    }

    /**
     * Walks pendingRemovals from the end, so removing by index never skips an entry, and frees
     * each path's texture if it is cached.
     */
    public final void releaseRemovedTextures() {

        for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
            String path = (String) pendingRemovals.get(i);

            // remove the entry before releasing the texture
            pendingRemovals.remove(i);

            TextureRenderer texture = (TextureRenderer) textureCache.get(path);

            if (texture != null) {
                texture.unloadImage();
                textureCache.remove(path);
            }
        }
    }

    /**
     * Drops strokes from index count onward. With 3 strokes, count 1 keeps only the first; a count
     * at or above the size changes nothing.
     */
    public void truncateErasedPaths(int count) {
        for (int i = erasedPaths.size() - 1; i >= count; i--) erasedPaths.remove(i);
    }

    /**
     * Draws each eraser stroke with the image's scale and translation, so strokes move with the
     * page.
     */
    public final void transformErasedPaths(int viewportWidth, int viewportHeight, float scale, float moveX, float moveY) {
        for (int i = 0; i < erasedPaths.size(); i++) {
            ((StrokeRenderer) erasedPaths.get(i)).drawStroke(viewportWidth, viewportHeight, scale, moveX, moveY);
        }
    }

    /**
     * Prefers the activity's matrix when it gives one. Otherwise it returns a copy of
     * committedMatrix, so touch handling cannot change it during the frame.
     */
    private Matrix getDisplayMatrix() {
        Matrix matrix = activity.getImageMatrix();
        if (matrix != null) {
            return matrix;
        }
        return new Matrix(committedMatrix);
    }

    /**
     * Reads one RGBA pixel from the framebuffer, where y counts up from the bottom. Java bytes are
     * signed, so 255 reads as -1, and adding 256 brings each value back into 0..255 before the
     * ARGB int is built.
     */
    public final int readPixelColor(int x, int y) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        byte[] bytes = new byte[4];
        buffer.get(bytes);
        int[] colors = new int[4];
        for (int i = 0; i < 4; i++) {
            colors[i] = (bytes[i] < 0) ? bytes[i] + 256 : bytes[i];
        }
        return Color.argb(colors[3], colors[0], colors[1], colors[2]);
    }

    /**
     * Converts to hue, saturation and lightness, each from 0 to 1. Example: pure red (255, 0, 0)
     * gives max 1, min 0, lightness 0.5, saturation 1 / (1 + 0) = 1 and hue 0.
     */
    public float[] rgbToHsl(int color) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float h, s, l = (max + min) / 2f;
        if (max == min) {
            h = s = 0f;
        }
        else {
            float d = max - min;
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            if      (max == r) h = (g - b) / d + (g < b ? 6f : 0f);
            else if (max == g) h = (b - r) / d + 2f;
            else               h = (r - g) / d + 4f;
            h /= 6f;
        }
        return new float[]{h, s, l};
    }

    /**
     * Colours the newest eraser stroke to match the page under its start point. The y coordinate
     * is flipped for GL: with viewHeight 1920 and a start at y 400, samples are read at y 1520 and
     * at 10 px diagonal offsets.
     */
    public final void commitPendingErase() {
        if (pendingEraseX < 0 || pendingEraseY < 0 || erasedPaths.size() < 1) return;
        int[] colors = new int[4];
        int sx = pendingEraseX;
        int sy = viewHeight - pendingEraseY;
        colors[0] = readPixelColor(sx, sy);
        colors[1] = readPixelColor(sx + 10, sy + 10);
        colors[2] = readPixelColor(sx - 10, sy - 10);
        colors[3] = readPixelColor(sx + 10, sy - 10);
        int bestColor = colors[0];
        float bestLum = 0f;
        // Keeps the lightest fully opaque sample. If none has lightness above zero, the center
        // sample is used.
        for (int i = 0; i < 4; i++) {
            float[] hsl = rgbToHsl(colors[i]);
            if (hsl[2] > bestLum && Color.alpha(colors[i]) == 255) {
                bestLum = hsl[2];
                bestColor = colors[i];
            }
        }
        ((StrokeRenderer) erasedPaths.get(erasedPaths.size() - 1)).setColor(bestColor);
        // Clearing the point makes the sampling run once per stroke.
        pendingEraseX = pendingEraseY = -1;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /**
     * Must run before loadImage or any frame that draws signatures, since those use editView and
     * activity without null checks.
     */
    public void attachEditor(View editorView, DocumentEditActivity mainActivity) {
        this.editView = (AbxEditView) editorView;
        this.activity = mainActivity;
    }

    /**
     * fitted is set once fitToView has produced a non-zero fit scale. needsRefit makes
     * onSizeChanged refit and re-clamp on the next size change even if the width is unchanged.
     */
    public boolean fitted = false;
    public boolean needsRefit = false;
    /**
     * Page size in pixels as read in setImageBitmap; fitToView and clampToBounds scale these.
     */
    public int imageWidth;
    public int imageHeight;

    public AbxEditView editView = null;
    public DocumentEditActivity activity = null;

    // Guards viewReady and hasRenderedFrame while a page loads and the view settles.
    public Object stateLock = new Object();
    /**
     * Starts true. loadImage clears it and the load result sets it back; while it is false, the
     * renderer draws only the background.
     */
    public boolean viewReady = true;

}
