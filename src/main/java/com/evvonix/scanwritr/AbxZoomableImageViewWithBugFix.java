/*
 * Shows a document page as an OpenGL texture that the user can pan and pinch-zoom, and draws
 * eraser strokes and signature images over it. Touch handling on the UI thread edits `matrix`,
 * copies it into `renderMatrix` and posts `settleRunnable`, which eases the translation back
 * inside the view. `onDrawFrame` runs on the GL thread and draws from that copy, or from the
 * activity's matrix when it supplies one. `lock` guards the `renderEnabled` and `animating` flags
 * around page loads and settling. `attachEditor` must run before touches, page loads or frames,
 * because those paths dereference `activity` and `editView`.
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

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.cloud.CloudTransferQueue;
import app.scan.core.BackgroundTask;
import core.BaseGlView;
import app.scan.core.StrokeRenderer;
import app.scan.core.TextureRenderer;

public class AbxZoomableImageViewWithBugFix extends BaseGlView {

    /**
     * The last scale passed to onScaleChanged, kept so the same scale is not reported twice.
     */
    public float lastReportedScale;
    /**
     * Horizontal scale last read back from `matrix`. Touch, fit and snap code refresh it after
     * each change.
     */
    public float currentScale;
    public float translateX;
    public float translateY;
    /**
     * Translation that `settleRunnable` eases toward, set by `snapToBounds` and `setTranslation`.
     */
    public float targetX;
    public float targetY;
    /**
     * Smallest allowed scale: the fit scale in fit mode, or 1 in 100% mode. Pinch zoom clamps to
     * it and `snapToBounds` restores it.
     */
    public float minScale;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public String imagePath;
    public boolean imageChanged;
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Touch thresholds in pixels and pixels per second, filled from `ViewConfiguration` by
     * `initTouchConfig`. They stay 0 if no context was available.
     */
    public int touchSlop;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    /**
     * Working transform edited by touch, fit and snap code.
     */
    public Matrix matrix;
    /**
     * Copy of `matrix` read by the GL thread, so a frame never sees a half-applied gesture step.
     */
    public Matrix renderMatrix;
    /**
     * `matrix` as it was when the current pan or pinch began. Each move step starts again from it.
     */
    public Matrix savedMatrix;
    public PointF startPoint;
    /**
     * While true, `onDrawFrame` returns before clearing, so the previous frame stays on screen.
     */
    public boolean renderingSuspended;
    // -1: pressed, 0: idle, 1: panning, 2: pinch zooming
    public int touchMode;
    /**
     * Guards `renderEnabled`, `frameRendered` and `animating` while a page is being loaded or the
     * settle animation finishes.
     */
    public Object lock;
    /**
     * Cleared while a page loads. The renderer then only clears to the background colour, and the
     * settle animation does not re-show the editor.
     */
    public boolean renderEnabled;
    public float dampingFactor;
    public boolean animating;
    public float midScale;
    public float startDistance;
    public PointF pinchCenter;
    public Handler handler;
    public float maxScale;
    public float animationInterval;
    public float edgeMargin;
    /**
     * Signature textures keyed by image path. They are created and unloaded only on the GL thread.
     */
    public HashMap<String, TextureRenderer> textures;
    /**
     * Keys queued for unloading on the next frame, because GL objects can only be freed on the GL
     * thread.
     */
    public ArrayList<String> texturesToRelease;
    /**
     * View coordinates where the newest erase stroke began. -1 means no colour sample is pending.
     */
    public int eraseX;
    public int eraseY;
    /**
     * Eraser strokes, oldest first. `drawPaths` draws them every frame over the page image.
     */
    public ArrayList<StrokeRenderer> erasedPaths;
    /**
     * The renderer compares this with `pageVersion`, which the background page load increments, to
     * know when to drop every signature texture.
     */
    public int loadedPageVersion;
    public int pageVersion;
    /**
     * Set after the first full frame following a reset. That first frame triggers one redraw of
     * the edit view.
     */
    public boolean frameRendered;
    /**
     * True when the last frame found a texture for every drawn signature. It gates the second,
     * full load of a limited page texture.
     */
    public boolean signaturesLoaded;
    public Context context;
    /**
     * Set once `fitToView` has computed a non-zero fit scale. Later fits then keep the user's zoom
     * and only update `minScale`.
     */
    public boolean fitted;
    public boolean pendingLayout;
    public AbxEditView editView;
    public DocumentEditActivity activity;
    public Runnable settleRunnable;
    public float density;
    public GestureDetector gestureDetector;
    /**
     * 0 selects fit-to-window. Any other value shows the image at scale 1.
     */
    public int defaultScale;

    /**
     * Turns horizontal flings into page changes. It works together with `onTouchEvent`, which
     * feeds the detector before its own switch.
     */
    public class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false here keeps the detector from claiming ACTION_DOWN, so `onTouchEvent`
            // still records the start point.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent endEvent,
                float velocityX, float velocityY) {
            int dir = 0;
            try {
                // The default listener returns false, so `onTouchEvent` goes on to process the
                // same event.
                boolean result = super.onFling(startEvent, endEvent, velocityX, velocityY);
                // `onTouchEvent` runs the detector before resetting `touchMode`, so on the release
                // that ends a pan this still reads 1 (panning).
                if (AbxZoomableImageViewWithBugFix.this.touchMode == 1) {
                    int speed = (int) Math.abs(velocityX);
                    // A leftward swipe is longer than the touch slop and its speed lies strictly
                    // between the two fling limits. It asks for the next page (+1). If it fails
                    // the scale or mode check, it does not fall through to the rightward branch.
                    if (startEvent.getX() - endEvent.getX() > AbxZoomableImageViewWithBugFix.this.touchSlop
                            && speed > AbxZoomableImageViewWithBugFix.this.minFlingVelocity
                            && speed < AbxZoomableImageViewWithBugFix.this.maxFlingVelocity) {
                        if (AbxZoomableImageViewWithBugFix.this.isAtMinScale(false)
                                && AbxZoomableImageViewWithBugFix.this.activity.isInDefaultMode()) {
                            dir = 1;
                        }
                    } else if (endEvent.getX() - startEvent.getX() > AbxZoomableImageViewWithBugFix.this.touchSlop
                            && speed > AbxZoomableImageViewWithBugFix.this.minFlingVelocity
                            && speed < AbxZoomableImageViewWithBugFix.this.maxFlingVelocity
                            && AbxZoomableImageViewWithBugFix.this.isAtMinScale(true)
                            && AbxZoomableImageViewWithBugFix.this.activity.isInDefaultMode()) {
                        dir = -1;
                    }
                    if (dir != 0) {
                        AbxZoomableImageViewWithBugFix.this.activity.openPageOffset(dir);
                    }
                }
                return result;
            } catch (Throwable ex) {
                AppUtils.logError(ex);
                // Any failure is logged and the fling is ignored.
                return false;
            }
        }
    }

    public AbxZoomableImageViewWithBugFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.imagePath = "";
        this.imageChanged = false;
        this.lastTouchX = 0.0f;
        this.lastTouchY = 0.0f;
        this.touchSlop = 0;
        this.minFlingVelocity = 0;
        this.maxFlingVelocity = 0;
        this.matrix = new Matrix();
        this.renderMatrix = new Matrix();
        this.savedMatrix = new Matrix();
        this.startPoint = new PointF();
        this.renderingSuspended = false;
        this.touchMode = 0;
        this.lock = new Object();
        this.renderEnabled = true;
        this.dampingFactor = 0.2f;
        this.animating = false;
        this.midScale = 0.5f;
        this.startDistance = 1.0f;
        this.pinchCenter = new PointF();
        this.handler = new Handler();
        this.maxScale = 1.0f;
        this.animationInterval = 25.0f;
        this.edgeMargin = 20.0f;
        this.textures = new HashMap<>();
        this.texturesToRelease = new ArrayList<>();
        this.eraseX = -1;
        this.eraseY = -1;
        this.erasedPaths = new ArrayList<>();
        this.loadedPageVersion = 0;
        this.pageVersion = 0;
        this.frameRendered = false;
        this.signaturesLoaded = false;
        this.context = null;
        this.fitted = false;
        this.pendingLayout = false;
        this.editView = null;
        this.activity = null;
        // Eases the translation toward `targetX`/`targetY` every 25 ms. Each step moves 30% of the
        // remaining gap, so an offset of 100 px shrinks to 70, 49, 34.3 and so on. Once both gaps
        // are under 5 px it jumps exactly to the target and stops.
        this.settleRunnable = new Runnable() {
            @Override
            public void run() {
                boolean settled = true;
                if (Math.abs(AbxZoomableImageViewWithBugFix.this.targetX
                        - AbxZoomableImageViewWithBugFix.this.translateX) < 5.0f
                        && Math.abs(AbxZoomableImageViewWithBugFix.this.targetY
                                - AbxZoomableImageViewWithBugFix.this.translateY) < 5.0f) {
                    // The final step holds the lock so `animating` is cleared together with the
                    // editor being shown, matching the check in the page-load callback.
                    synchronized (AbxZoomableImageViewWithBugFix.this.lock) {
                        AbxZoomableImageViewWithBugFix.this.animating = false;
                        // Drops any further queued copy of this runnable, so only one settle loop
                        // runs at a time.
                        AbxZoomableImageViewWithBugFix.this.handler.removeCallbacks(this);
                        float[] values = new float[9];
                        AbxZoomableImageViewWithBugFix.this.matrix.getValues(values);
                        AbxZoomableImageViewWithBugFix.this.currentScale = values[Matrix.MSCALE_X];
                        AbxZoomableImageViewWithBugFix.this.translateX = values[Matrix.MTRANS_X];
                        AbxZoomableImageViewWithBugFix.this.translateY = values[Matrix.MTRANS_Y];
                        AbxZoomableImageViewWithBugFix.this.matrix.postTranslate(
                                AbxZoomableImageViewWithBugFix.this.targetX - AbxZoomableImageViewWithBugFix.this.translateX,
                                AbxZoomableImageViewWithBugFix.this.targetY - AbxZoomableImageViewWithBugFix.this.translateY);
                        // The editor is shown only when a page is not mid-load. Otherwise the load
                        // callback shows it.
                        if (AbxZoomableImageViewWithBugFix.this.renderEnabled) {
                            AbxZoomableImageViewWithBugFix.this.activity.showEditor();
                        }
                    }
                } else {
                    AbxZoomableImageViewWithBugFix.this.animating = true;
                    float[] values = new float[9];
                    AbxZoomableImageViewWithBugFix.this.matrix.getValues(values);
                    AbxZoomableImageViewWithBugFix.this.currentScale = values[Matrix.MSCALE_X];
                    AbxZoomableImageViewWithBugFix.this.translateX = values[Matrix.MTRANS_X];
                    AbxZoomableImageViewWithBugFix.this.translateY = values[Matrix.MTRANS_Y];
                    AbxZoomableImageViewWithBugFix.this.matrix.postTranslate(
                            (AbxZoomableImageViewWithBugFix.this.targetX - AbxZoomableImageViewWithBugFix.this.translateX) * 0.3f,
                            (AbxZoomableImageViewWithBugFix.this.targetY - AbxZoomableImageViewWithBugFix.this.translateY) * 0.3f);
                    AbxZoomableImageViewWithBugFix.this.handler.postDelayed(this, 25L);
                    settled = false;
                }
                // Each step publishes the new matrix to the renderer. It reports `settled` only on
                // the final step.
                AbxZoomableImageViewWithBugFix.this.renderMatrix.set(AbxZoomableImageViewWithBugFix.this.matrix);
                AbxZoomableImageViewWithBugFix.this.notifyViewChanged(settled);
            }
        };
        this.context = context;
        initTouchConfig();
        this.density = context.getResources().getDisplayMetrics().density;
        this.gestureDetector = new GestureDetector(new FlingGestureListener());
        this.defaultScale = 0;
    }

    /**
     * Loads a new page off the UI thread. An empty path does nothing. Pending cloud transfers are
     * cleared and the editor is hidden first. Rendering is disabled under the lock so frames show
     * only the background until the load finishes.
     */
    public void showPage(String pagePath) {
        try {
            if (!pagePath.equals("")) {
                CloudTransferQueue.clearPendingTasks();
                this.editView.setVisibility(INVISIBLE);
                synchronized (this.lock) {
                    this.renderEnabled = false;
                    this.frameRendered = false;
                }
                this.activity.showProgress();
                new BackgroundTask() {

                    @Override
                    public Object doInBackground(Object[] params) {
                        String[] paths = (String[]) params;
                        // Runs in the background: the activity loads the document and its bitmap,
                        // then `pageVersion` is bumped so the next frame discards every cached
                        // signature texture.
                        return loadPage(paths);
                    }

                    @Override
                    public void onResult(Object result) {
                        onPageLoaded((Boolean) result);
                    }

                    public Boolean loadPage(String... paths) {
                        try {
                            String path = paths[0];
                            AbxZoomableImageViewWithBugFix.this.activity.loadDocument(path);
                            AbxZoomableImageViewWithBugFix.this.activity.loadBitmap();
                            AbxZoomableImageViewWithBugFix.this.pageVersion++;
                            return Boolean.TRUE;
                        } catch (Throwable ex) {
                            AppUtils.logError(ex);
                            return Boolean.FALSE;
                        }
                    }

                    // Runs with the load result. It re-enables rendering and snaps the view into
                    // bounds whether or not the load succeeded.
                    public void onPageLoaded(Boolean success) {
                        try {
                            synchronized (AbxZoomableImageViewWithBugFix.this.lock) {
                                AbxZoomableImageViewWithBugFix.this.renderEnabled = true;
                                AbxZoomableImageViewWithBugFix.this.snapToBounds();

                                // If `snapToBounds` started a settle animation, `settleRunnable`
                                // shows the editor when it finishes instead.
                                if (!AbxZoomableImageViewWithBugFix.this.animating) {
                                    AbxZoomableImageViewWithBugFix.this.activity.showEditor();
                                }
                                AbxZoomableImageViewWithBugFix.this.activity.setBusy(false);
                            }
                        } catch (Throwable ex) {
                            AppUtils.logError(ex);
                        }
                    }
                }.execute2(new String[]{pagePath});
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * GL-thread renderer. It draws, in order, the page texture, the eraser strokes and the
     * signature textures, all with the same scale and translation.
     */
    public class ImageRenderer implements GLSurfaceView.Renderer {
        public int width;
        public int height;
        public TextureRenderer imageTexture;
        public boolean failed = false;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            try {
                TextureRenderer.initShader();
                StrokeRenderer.initProgram();
                // A new surface means a new GL context. Cached textures are dropped without
                // unloading and are rebuilt lazily by `onDrawFrame` and `drawTiles`.
                textures.clear();
                imageTexture = null;
                this.failed = false;
            } catch (Throwable ex) {
                // While `failed` is set, every frame returns early until the next
                // `onSurfaceCreated`.
                this.failed = true;
                AppUtils.logError(ex);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                if (activity == null) return;
                // The page time is read before any early return and written back at the end of a
                // drawn frame.
                long renderStart = activity.getPageTime();
                if (failed || renderingSuspended) return;
                // A new page version queues every current signature key. `releaseStaleTextures`
                // then frees them in the same frame.
                if (loadedPageVersion != pageVersion) {
                    collectStaleKeys();
                    loadedPageVersion = pageVersion;
                }
                releaseStaleTextures();

                GLES20.glViewport(0, 0, width, height);
                GLES20.glClearColor(0.917f, 0.917f, 0.917f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                // While a page loads, the frame stops after clearing, so the view shows only the
                // background colour.
                if (!renderEnabled) return;
                Matrix displayMatrix = getDisplayMatrix();
                float[] values = new float[9];
                displayMatrix.getValues(values);

                // A new image path drops the old page texture. The block below then builds a new
                // one.
                if (imageChanged) {
                    if (imageTexture != null) {
                        imageTexture.unloadImage();
                        imageTexture = null;
                        imageChanged = false;
                    }
                }
                // First load of the page texture. A further frame is requested so the load can
                // continue on the next pass.
                if (imageTexture == null) {
                    imageTexture = new TextureRenderer(imagePath);
                    imageTexture.loadImage(true, 2048);
                    requestFrame();
                } else if (imageTexture.isLimited()) {
                    if (signaturesLoaded) {
                        imageTexture.loadImage(false, 0);
                    }
                    requestFrame();
                } else {
                    // The progress indicator is hidden once the page texture is fully loaded. The
                    // hide call is posted because views may only be touched on the UI thread.
                    if (activity.isProgressShowing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                            }
                        });
                    }
                }
                imageTexture.setTransform(values[Matrix.MSCALE_X], 1.0f, 1.0f, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], width, height);
                imageTexture.draw(width, height);

                // Strokes are drawn after the page image and before signatures, so erasing covers
                // the page but not signature images.
                AbxZoomableImageViewWithBugFix.this.drawPaths(width, height, values[Matrix.MSCALE_X], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
                // Colour sampling reads back this frame's pixels, so it must run after the page
                // and strokes are drawn.
                sampleEraseColor();
                drawTiles(values);

                if (activity != null) activity.setPageTime(renderStart);
                GLES20.glFinish();
                // Only the first frame after a reset redraws the edit view, so its overlay appears
                // once the page is actually visible.
                if (!frameRendered) {
                    frameRendered = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.editView.invalidate();
                        }
                    });
                }
            } catch (Throwable ex) {
                // Any error stops all later drawing until the surface is recreated.
                failed = true;
                AppUtils.logError(ex);
            }
        }

        /**
         * Draws each signature in mode 0 or 1 at its page offset times the page scale plus the
         * page translation, truncated to whole pixels. For example, scale 0.5, translation (100,
         * 40) and offset (300, 600) place it at (250, 340).
         */
        public final void drawTiles(float[] values) {
            boolean allLoaded = true;
            boolean loadStarted = false;
            List<SignatureImage> images = editView.signatures;
            for (int i = 0; i < images.size(); i++) {
                SignatureImage sig = images.get(i);
                if (sig.mode == 0 || sig.mode == 1) {
                    if (textures.containsKey(sig.path)) {
                        TextureRenderer tr = textures.get(sig.path);
                        float scale = values[Matrix.MSCALE_X];
                        tr.setTransform(scale, sig.scaleX, sig.scaleY, (int) (values[Matrix.MTRANS_X] + sig.offset.x * scale), (int) (values[Matrix.MTRANS_Y] + sig.offset.y * scale), width, height);
                        tr.draw(width, height);
                    } else {
                        allLoaded = false;

                        // Start loading at most one missing texture per frame
                        if (!loadStarted) {
                            TextureRenderer tr = new TextureRenderer(sig.path);
                            tr.loadImage(true, 2048);
                            textures.put(sig.path, tr);

                            requestFrame();
                            loadStarted = true;
                        }
                    }
                }
            }
            // True only if no mode 0 or 1 signature lacked a texture in this frame.
            signaturesLoaded = allLoaded;
        }

    }

    /**
     * The activity's matrix takes precedence. Otherwise the GL thread uses its own copy of
     * `renderMatrix`.
     */
    private Matrix getDisplayMatrix() {
        Matrix m = activity.getImageMatrix();
        if (m == null) {
            m = new Matrix(renderMatrix);
        }
        return m;
    }

    /**
     * Iterates from the end so removing by index does not skip entries. A key queued twice is
     * unloaded once, and its second lookup finds nothing.
     */
    public final void releaseStaleTextures() {
        for (int i = texturesToRelease.size() - 1; i >= 0; i--) {
            String key = texturesToRelease.get(i);
            texturesToRelease.remove(i);
            TextureRenderer tr = textures.get(key);
            if (tr != null) {
                tr.unloadImage();
                textures.remove(key);
            }
        }
    }

    /**
     * Clears erase state and forces the next full frame to redraw the edit view again.
     */
    public void resetErase() {
        this.eraseY = -1;
        this.eraseX = -1;
        erasedPaths.clear();
        this.frameRendered = false;
    }

    public void suspendRendering() {
        this.renderingSuspended = true;
    }

    public void resumeRendering() {
        this.renderingSuspended = false;
    }

    /**
     * Must run before any page load, touch or frame, since those use the editor view and activity
     * without null checks in most places.
     */
    public void attachEditor(View editView, DocumentEditActivity parent) {
        this.editView = (AbxEditView) editView;
        this.activity = parent;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        boolean changedWidth = (this.viewWidth != w);

        boolean fPreviouslyFit = this.fitted;

        this.viewWidth = w;
        this.viewHeight = h;

        if (fPreviouslyFit && !changedWidth && !pendingLayout) return;

        if (!this.imagePath.equals("")) {
            fitToView();
            // Recording the scale here means `snapToBounds` reports to the activity only if
            // snapping changes the scale further.
            this.lastReportedScale = this.currentScale;
            if (!fPreviouslyFit && !pendingLayout) {
                // The first fit is applied at once. Later refits go through `snapToBounds`, which
                // rescales to the new minimum and animates back into bounds.
                this.renderMatrix.set(this.matrix);
            } else {
                snapToBounds();
            }
            pendingLayout = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    public void setDefaultScale(int size) {
        this.defaultScale = size;
    }

    /**
     * Sets the zoom limits and, unless already fitted, the initial transform. The max scale lets
     * the image span up to five view widths: a 1080 px view with a 2160 px image gives max(1, 5400
     * / 2160) = 2.5, while a 10000 px image is held at 1.
     */
    public final void fitToView() {
        int imageWidth = this.imageWidth;
        int imageHeight = this.imageHeight;
        boolean keepFit = this.fitted;

        // Allow zooming up to five times the view width
        float limit = (float) this.viewWidth * 5;

        this.maxScale = Math.max(1.0f, limit / (float) imageWidth);
        if (this.defaultScale == 0) // Fit to window (default)
        {
            // Fit mode uses the smaller of the two axis ratios and centres the image. For a
            // 1080x1920 view and a 2160x3000 image: min(0.5, 0.64) = 0.5, giving a 1080x1500 image
            // at x 0 and y (1920 - 1500) / 2 = 210.
            float min = (float) this.viewWidth / (float) imageWidth;
            float f2 = (float) this.viewHeight / (float) imageHeight;
            float scale = Math.min(min, f2);

            if (!keepFit) {
                int y = (this.viewHeight - (int) ((float) imageHeight * scale)) / 2;
                int x = (this.viewWidth - (int) ((float) imageWidth * scale)) / 2;

                matrix.setScale(scale, scale);
                matrix.postTranslate((float) x, (float) y);
                this.translateX = (float) x;
                this.translateY = (float) y;
                this.currentScale = scale;
                this.minScale = scale;

                // A zero scale, as when the view has no size yet, leaves `fitted` false so the
                // next size change fits again.
                if (scale != 0) {
                    fitted = true;
                }
            } else {
                // Already fitted: only the minimum moves, and `snapToBounds` brings the current
                // zoom up to it if needed.
                this.minScale = scale;
            }
        }
        else {                          // 100%
            int x = 0;
            int y = 0;
            // An image wider than the view is centred vertically, otherwise horizontally, and the
            // other axis stays at 0. setTranslate replaces the matrix, so a refit does not add to
            // the previous offset.
            if (imageWidth > this.viewWidth) y = (this.viewHeight - imageHeight) / 2;
            else x = (this.viewWidth - imageWidth) / 2;

            matrix.setTranslate((float) x, (float) y);
            translateX = (float) x;
            translateY = (float) y;
            currentScale = 1;
            minScale = 1;
        }
    }

    /**
     * Only paths that currently have a texture are queued. The GL thread frees them on its next
     * frame.
     */
    public void markForRelease(String path) {
        if (!textures.containsKey(path)) return;
        texturesToRelease.add(path);
    }

    // Keeps the scale at least at the fit scale and animates the image back inside the view
    public final void snapToBounds() {
        // With no image yet there are no valid dimensions to clamp against.
        if (imagePath.equals("")) return;
        float[] values = new float[9];

        matrix.getValues(values);
        this.currentScale = values[Matrix.MSCALE_X];
        // Scales up around the view centre to reach the minimum. A scale of 0.4 with a minimum of
        // 0.5 is multiplied by 1.25.
        if (currentScale < minScale) {
            float r = minScale / currentScale;
            matrix.postScale(r, r, (float) (viewWidth / 2), (float) (viewHeight / 2));
        }

        matrix.getValues(values);
        this.currentScale = values[Matrix.MSCALE_X];
        this.translateX = values[Matrix.MTRANS_X];
        this.translateY = values[Matrix.MTRANS_Y];
        // A negative value means the scaled image is larger than the view on that axis, and the
        // edges are then kept outside the view. For example, a 2160 px image at scale 1 in a 1080
        // px view gives -1080, so a translation of 50 targets 0 and one of -1200 targets -1080.
        int availWidth = this.viewWidth - (int) (this.imageWidth * this.currentScale);
        int availHeight = this.viewHeight - (int) (this.imageHeight * this.currentScale);

        boolean changedX = false;
        boolean changedY = false;
        if (availWidth < 0) {
            if (this.translateX > 0) {
                this.targetX = 0;
                changedX = true;
            }
            else if (this.translateX < availWidth) {
                this.targetX = availWidth;
                changedX = true;
            }
        } else {
            // A smaller image is centred using integer division: 201 px of room gives a target of
            // 100.
            this.targetX = availWidth / 2;
            changedX = true;
        }
        if (availHeight < 0) {
            if (this.translateY > 0) {
                this.targetY = 0;
                changedY = true;
            }
            else if (this.translateY < availHeight) {
                this.targetY = availHeight;
                changedY = true;
            }
        } else {
            this.targetY = availHeight / 2;
            changedY = true;
        }

        // A centred axis always counts as changed, so the settle runnable is posted whenever
        // either axis fits inside the view. An unchanged axis keeps its current translation as its
        // target.
        if (changedX || changedY) {
            if (!changedY) {
                this.targetY = this.translateY;
            }
            if (!changedX) {
                this.targetX = this.translateX;
            }
            this.animating = true;
            this.handler.removeCallbacks(this.settleRunnable);
            // Any earlier settle loop is cancelled before a new one starts after 100 ms.
            this.handler.postDelayed(this.settleRunnable, 100);
        }

        this.renderMatrix.set(this.matrix);

        if (this.activity != null) {
            // onScaleChanged fires only when the scale differs from the last reported one.
            if (lastReportedScale != currentScale) {
                this.activity.onScaleChanged(currentScale, minScale, maxScale);
                lastReportedScale = currentScale;
            }
        }
    }

    /**
     * Distance between the first two pointers. The caller must make sure the event has at least
     * two.
     */
    public final float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into `point`, reusing the caller's object.
     */
    public final void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public int getDefaultScale() {
        return defaultScale;
    }

    /**
     * Starts a new eraser stroke at view point (x, y) in fully transparent white. The next frame's
     * `sampleEraseColor` gives it the page colour found around this point.
     */
    public void beginPath(int x, int y, int width) {
        this.eraseX = x;
        this.eraseY = y;
        StrokeRenderer pr = new StrokeRenderer(width);
        pr.setColor(Color.argb(0, 255, 255, 255));
        erasedPaths.add(pr);
        requestFrame();
    }

    /**
     * Adds a point to the newest stroke. It is ignored when no stroke exists.
     */
    public void extendPath(int x, int y) {
        if (erasedPaths.size() < 1) return;
        StrokeRenderer pr = erasedPaths.get(erasedPaths.size() - 1);
        pr.addPoint(x, y);
    }

    /**
     * Returns the live list, so changes made by callers are drawn on the next frame.
     */
    public ArrayList<StrokeRenderer> getErasedPaths() {
        return erasedPaths;
    }

    public int getErasedPathsCount() {
        return erasedPaths.size();
    }

    /**
     * Truncates the list to `count` strokes. With 5 strokes and a count of 3, indices 4 and 3 are
     * removed. A count at or above the size removes nothing.
     */
    public void removePathsFrom(int count) {
        for (int i = erasedPaths.size() - 1; i >= count; i--) {
            erasedPaths.remove(i);
        }
    }

    public final void drawPaths(int canvasWidth, int canvasHeight, float scale, float translateX, float translateY) {
        for (int i = 0; i < erasedPaths.size(); i++) {
            StrokeRenderer pr = erasedPaths.get(i);
            pr.drawStroke(canvasWidth, canvasHeight, scale, translateX, translateY);
        }
    }

    /**
     * Reads one RGBA pixel from the current GL framebuffer, so it is valid only on the GL thread.
     * Signed bytes become 0–255 (-1 becomes 255) and are packed as ARGB using the fourth byte as
     * alpha.
     */
    public final int pixelToColor(int x, int y) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
        buffer.order(ByteOrder.nativeOrder());

        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        int[] pixels = new int[4];
        byte[] arr = new byte[4];
        buffer.get(arr);
        for (int i = 0; i < 4; i++) {
            int value = arr[i];
            if (value < 0) value += 256;
            pixels[i] = value;
        }
        int color1 = Color.argb(pixels[3], pixels[0], pixels[1], pixels[2]);
        return color1;
    }

    // Picks the lightest opaque color around the start of the last erase path
    public final void sampleEraseColor() {
        if (eraseX < 0 || eraseY < 0) return;
        if (erasedPaths.size() < 1) return;

        int[] pixels = new int[4];
        int x = eraseX;
        // GL reads pixels from a bottom-left origin, so the view y is flipped. With a view height
        // of 1920, a touch at y 400 is read at 1520.
        int y = viewHeight - eraseY;
        pixels[0] = pixelToColor(x, y);
        pixels[1] = pixelToColor(x + 10, y + 10);
        pixels[2] = pixelToColor(x - 10, y - 10);
        pixels[3] = pixelToColor(x + 10, y - 10);

        // If none of the four samples is opaque, the colour at the start point is used as it
        // stands.
        int maxcolor = pixels[0];
        float maxLightness = 0.0f;

        // Keeps the opaque sample with the highest HSL lightness. Equal lightness keeps the
        // earlier sample.
        for (int j = 0; j < 4; j++) {
            float[] hsl = this.rgbToHsl(pixels[j]);
            if (hsl[2] > maxLightness && Color.alpha(pixels[j]) == 255) {
                maxcolor = pixels[j];
                maxLightness = hsl[2];
            }
        }
        StrokeRenderer pr = erasedPaths.get(erasedPaths.size() - 1);
        pr.setColor(maxcolor);
        // Clearing the start point makes each stroke sampled only once.
        eraseX = -1;
        eraseY = -1;
    }

    /**
     * Converts a colour to hue, saturation and lightness, each in 0–1. Pure red (255, 0, 0) gives
     * max 1 and min 0, so l = 0.5, s = 1 / (1 + 0) = 1 and h = 0. Any grey gives h = s = 0.
     */
    public float[] rgbToHsl(int rgb) {
        float r = Color.red(rgb) / 255f;
        float g = Color.green(rgb) / 255f;
        float b = Color.blue(rgb) / 255f;

        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));

        float h, s;
        float l = (max + min) / 2;

        if (max == min) {
            h = 0;
            s = 0;
        } else
        {
            float d = max - min;
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);

            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }

            h /= 6;
        }

        return new float[]{h, s, l};
    }

    /**
     * Reads the platform's scaled touch slop and fling limits. It does nothing when no context is
     * set, and errors are logged.
     */
    public final void initTouchConfig() {
        try {
            Context context = this.context;
            if (context == null) return;
            ViewConfiguration vc = ViewConfiguration.get(context);
            this.touchSlop = vc.getScaledTouchSlop();
            this.minFlingVelocity = vc.getScaledMinimumFlingVelocity();
            this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Uses an OpenGL ES 2 context and draws only when a frame is requested, so each `requestFrame`
     * call drives a redraw.
     */
    public void initRenderer() {
        Log.i("-----------------", "Initializing OpenGL renderer...");
        setEGLContextClientVersion(2);
        setRenderer(new ImageRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        Log.i("-----------------", "Initializing OpenGL renderer completed.");
    }

    public void releaseRenderer() {
        try {
            setRenderer(null);
        } catch (IllegalStateException ex) {
            // Thrown when a renderer has already been set
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Queues every cached signature key. Any key queued twice is handled by
     * `releaseStaleTextures`.
     */
    public void collectStaleKeys() {
        for (String key : textures.keySet()) {
            texturesToRelease.add(key);
        }
    }

    /**
     * True once a full frame has been drawn since the last reset and rendering is enabled.
     */
    public boolean isDirtyAndLoaded() {
        return this.frameRendered && this.renderEnabled;
    }

    /**
     * Replaces only the translation and keeps the render scale. Setting the targets as well means
     * a running settle loop now converges on this point.
     */
    public void setTranslation(float x, float y) {
        float[] values = new float[9];

        targetX = x;
        targetY = y;

        renderMatrix.getValues(values);
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        matrix.setValues(values);
        renderMatrix.setValues(values);
    }

    /**
     * Switches to a new image path. Null or empty paths are ignored. The image size comes from
     * `AppUtils.getImageBounds`. The matrix is reset and `fitted` cleared so that `fitToView`
     * computes a fresh fit from the current view size.
     */
    public void setImageBitmap(String imagePath) {
        if (imagePath == null) return;
        if (imagePath.equals("")) return;

        this.imagePath = imagePath;
        imageChanged = true;
        this.frameRendered = false;

        // Before layout these are 0, giving a zero fit scale. `onSizeChanged` then fits again once
        // the view has a size.
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();

        BitmapFactory.Options info = AppUtils.getImageBounds(this.imagePath);

        this.imageWidth = info.outWidth;
        this.imageHeight = info.outHeight;
        matrix.reset();
        fitted = false;
        fitToView();
        renderMatrix.set(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {
            // The fling detector sees every event first, including the final release, while
            // `touchMode` still holds the pan value.
            if (this.gestureDetector.onTouchEvent(event))
                return true;
            // All touch input is consumed but ignored while the settle animation runs.
            if (this.animating) return true;

            float[] arrayOfFloat = new float[9];
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                default:
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (this.animating) break;
                    this.savedMatrix.set(this.matrix);
                    this.lastTouchX = event.getX();
                    this.lastTouchY = event.getY();
                    this.startPoint.set(this.lastTouchX, this.lastTouchY);
                    // -1 marks a press that has not yet moved past the touch slop.
                    touchMode = -1;
                    break;
                // Pan or pinch zoom
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == -1 && !animating) {
                        // Panning starts only after the finger moves more than the touch slop on
                        // either axis from the start point.
                        if (Math.abs((int) (event.getX() - this.startPoint.x)) > this.touchSlop || Math.abs((int) (event.getY() - this.startPoint.y)) > this.touchSlop) {
                            touchMode = 1;
                        }
                    } else if (touchMode == 1 && !animating) {

                        // Each move reapplies the total offset from the start point to the saved
                        // matrix, so small rounding does not build up across events.
                        matrix.set(this.savedMatrix);
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        matrix.postTranslate(lastTouchX - startPoint.x, lastTouchY - startPoint.y);
                        matrix.getValues(arrayOfFloat);
                        translateX = arrayOfFloat[Matrix.MTRANS_X];
                        translateY = arrayOfFloat[Matrix.MTRANS_Y];
                        this.currentScale = arrayOfFloat[Matrix.MSCALE_X];
                    } else if (touchMode == 2 && !animating) {
                        float f5 = pinchDistance(event);
                        // Two fingers 10 px apart or closer are ignored. The pointer-down check
                        // also keeps `startDistance` above 10, so the ratio never divides by zero.
                        if (f5 > 10f) {
                            matrix.set(this.savedMatrix);
                            float f6 = f5 / startDistance;

                            matrix.getValues(arrayOfFloat);

                            this.currentScale = arrayOfFloat[Matrix.MSCALE_X];
                            // The ratio is clamped by scaling to exactly the limit. With a saved
                            // scale of 1, limits 0.5–2.5, a start distance of 200 and a current
                            // distance of 600, the ratio is 3, so 2.5 is applied.
                            if (currentScale * f6 <= minScale)
                                matrix.postScale(minScale / currentScale, minScale / currentScale, pinchCenter.x, pinchCenter.y);
                            else if (currentScale * f6 >= maxScale)
                                matrix.postScale(maxScale / currentScale, maxScale / currentScale, pinchCenter.x, pinchCenter.y);
                            else
                                matrix.postScale(f6, f6, this.pinchCenter.x, this.pinchCenter.y);
                            matrix.getValues(arrayOfFloat);
                            translateX = arrayOfFloat[Matrix.MTRANS_X];
                            translateY = arrayOfFloat[Matrix.MTRANS_Y];
                            this.currentScale = arrayOfFloat[Matrix.MSCALE_X];
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Start pinch gesture functionality
                    startDistance = pinchDistance(event);
                    // A second finger closer than 10 px does not start a pinch.
                    if (startDistance > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(pinchCenter, event);
                        touchMode = 2;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture, so after a pinch the remaining finger
                    // does not pan until the next press.
                    touchMode = 0;
                    matrix.getValues(arrayOfFloat);
                    translateX = arrayOfFloat[Matrix.MTRANS_X];
                    translateY = arrayOfFloat[Matrix.MTRANS_Y];
                    currentScale = arrayOfFloat[Matrix.MSCALE_X];
                    if (editView != null) {
                        // The editor receives the press and release positions and decides whether
                        // they form a tap.
                        editView.handleTap(startPoint.x, startPoint.y, event.getX(), event.getY());
                    }
                    if (!this.animating) snapToBounds();
                    break;
            }
            // The renderer sees the result of every event, and the selection handles are told the
            // view is still moving.
            this.renderMatrix.set(this.matrix);
            handleEditStatusChange();
            return true;
        } catch (Throwable ex) {
            AppUtils.logError(ex);
            // Errors are logged and the event is still consumed.
            return true;
        }
    }

    public final boolean isAtMinScale(boolean backward) {

        // `AppUtils.isApproxEqual` accepts a scale just above the minimum, such as one left by
        // float rounding.
        return (this.currentScale <= minScale || AppUtils.isApproxEqual(this.currentScale, minScale));
    }

    public final void handleEditStatusChange() {
        notifyViewChanged(false);
    }

    /**
     * Forwards the settled flag to the activity's selection handles. It does nothing before
     * `attachEditor`.
     */
    public final void notifyViewChanged(boolean settled) {
        if (this.activity != null)
            activity.updateSelectionHandlesState(settled);
    }

}
