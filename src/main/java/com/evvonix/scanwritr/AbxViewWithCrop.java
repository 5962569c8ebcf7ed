/*
 * Shows a page image fitted and rotated inside the view and lets the user drag an eight-handle
 * outline over it to choose a crop. Handles are kept in view coordinates: indices 0, 2, 4 and 6
 * are the top-left, top-right, bottom-right and bottom-left corners, and odd indices are edge
 * midpoints rebuilt from them after every change. Positions map to full-resolution pixels by
 * subtracting the display rectangle's left and top and multiplying by getOriginalBitmapScale.
 * setImage stores the path and rotation, loadBitmap decodes and seeds the handles, dispatchDraw
 * paints image, outline and magnifier, onTouchEvent drags handles, and cropAndSave hands pixel
 * corners to CropState.startProcessing.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.util.ArrayList;

import app.res.ColorRes;
import app.scan.core.DebugLog;

public class AbxViewWithCrop extends View {
    /**
     * Walked in index order 0..7 around the outline, so drawing joins them into one closed path;
     * entries start null, and setCropPoints must run before anything reads their coordinates.
     */
    public Point[] handles = new Point[8];
    /**
     * Corners in full-resolution pixels, filled by CropState.copyCropCorners in setImage; when all
     * eight coordinates add up to zero, restoreCropFromCorners treats it as no stored crop, and
     * rotate zeroes them.
     */
    public Point[] cornerPoints = new Point[4];
    /**
     * Stays false until setCropPoints runs; while false, every dispatchDraw recomputes the default
     * crop rectangle.
     */
    public boolean cropChanged = false;
    public String imagePath = "";
    /**
     * Degrees of display rotation; only 90, 180 and 270 get special handling, and any other value
     * is drawn unrotated.
     */
    public int rotation = 0;
    /**
     * Downsampled decode used for sizing the display rectangle and for the magnifier; bitmapCopy
     * is a mutable copy of it that is drawn as the main image.
     */
    public Bitmap bitmap = null;
    public Bitmap bitmapCopy = null;
    public String name = "";
    /**
     * Raw pixel size of the file, read before sampling in decodeSampledBitmap, so exported crop
     * points refer to the full-resolution image rather than the decoded one.
     */
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * Set from the oldRotation argument of setImage; added to totalRotation in rotatePoints and
     * passed on to CropState.startProcessing.
     */
    public int baseRotation = 0;
    /**
     * When non-null, dispatchDraw draws no handles or outline and saveCroppedBitmap returns
     * without starting any processing.
     */
    public Rect lockedRect = null;

    public Context context = null;
    /**
     * Replaced in initPaints by 15 dp converted to pixels.
     */
    public int handleRadius = 15;
    public Paint handleFillPaint = null;
    public Paint outlinePaint = null;
    public Paint outerStrokePaint = null;
    public Paint linePaint = null;
    public Paint overlayPaint = null;
    public Paint guidePaint = null;
    public Paint bitmapPaint;
    /**
     * Offset from the touch-down point to the grabbed handle's centre, subtracted on each move so
     * the handle keeps its distance from the finger instead of jumping under it.
     */
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    /**
     * Index of the handle being dragged, or -1; a value above -1 also makes dispatchDraw show the
     * magnifier.
     */
    public int activeHandle = -1;
    /**
     * Pointer id of the finger driving the drag, so moves read that finger's coordinates even when
     * others are down.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public boolean cropHidden = false;
    /**
     * Its listener does nothing but accept scale events; it is used so that moves are ignored
     * while isInProgress reports a pinch.
     */
    public ScaleGestureDetector scaleDetector;

    public DebugLog logger = new DebugLog();
    /**
     * Raw list whose entries are cast to DrawEventsListener on each notify; nothing in this class
     * removes entries.
     */
    public ArrayList drawListeners = new ArrayList();
    /**
     * Running sum of rotate amounts, kept modulo 360.
     */
    public int totalRotation = 0;


    /**
     * context is stored before initPaints runs because initPaints reads it for the tint colour and
     * every dp-to-pixel conversion.
     */
    public AbxViewWithCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.context = context;

        initPaints();
    }

    /**
     * Accepts every scale event without changing anything, so pinches only serve to suspend handle
     * dragging.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }

    /**
     * Decoded-bitmap pixels per view pixel along the displayed width; at 90 or 270 the displayed
     * width is the bitmap's height. Example: a 1000x1500 bitmap shown 500 wide at rotation 0 gives
     * 2.0. Returns 0 without a usable bitmap.
     */
    private float getBitmapPreviewScale() {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }

        RectF rect = getBitmapScreenSize();

        if (rotation == 90 || rotation == 270) {
            return bitmap.getHeight() / rect.width();
        } else {
            return bitmap.getWidth() / rect.width();
        }
    }

    /**
     * Returns null when there is no bitmap or it has been recycled; otherwise the fitted display
     * rectangle for the current rotation.
     */
    private RectF getBitmapScreenSize() {
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }

        return computeDisplayRect(rotation);
    }

    /**
     * Full-resolution pixels per view pixel, used for export and for restoring stored corners.
     * Example: imageWidth 4000 shown 500 wide gives 8, so a handle 100 px right of the display
     * rectangle's left edge maps to pixel 800.
     */
    private float getOriginalBitmapScale() {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }

        RectF rect = getBitmapScreenSize();

        if (rotation == 90 || rotation == 270) {
            return imageHeight / rect.width();
        } else {
            return imageWidth / rect.width();
        }
    }



    /**
     * Asks CropState.mapFromDisplay to fill an eight-slot array from the current scale and display
     * rectangle, takes its even slots as the four corners, then clamps each corner and rebuilds
     * the midpoints.
     */
    public final void resetCrop(boolean redraw) {
        // This local array shadows the field, so the stored original-pixel corners are left
        // untouched.
        Point[] cornerPoints = new Point[4];
        Point[] rotatedHandles = new Point[8];

        float scale = getOriginalBitmapScale();
        CropState.mapFromDisplay(rotatedHandles, scale, getBitmapScreenSize());

        cornerPoints[0] = new Point();
        cornerPoints[0].x = rotatedHandles[0].x;
        cornerPoints[0].y = rotatedHandles[0].y;

        cornerPoints[1] = new Point();
        cornerPoints[1].x = rotatedHandles[2].x;
        cornerPoints[1].y = rotatedHandles[2].y;

        cornerPoints[2] = new Point();
        cornerPoints[2].x = rotatedHandles[4].x;
        cornerPoints[2].y = rotatedHandles[4].y;

        cornerPoints[3] = new Point();
        cornerPoints[3].x = rotatedHandles[6].x;
        cornerPoints[3].y = rotatedHandles[6].y;

        setCropPoints(cornerPoints[0], cornerPoints[1], cornerPoints[2], cornerPoints[3], redraw);

        // Each clampHandle call first pulls all four corners one pixel inside the display
        // rectangle, then limits only the named corner against the opposite edges.
        clampHandle(0);
        clampHandle(2);
        clampHandle(4);
        clampHandle(6);
        updateMidpoints();
    }

    /**
     * Converts the stored original-pixel corners to view positions by dividing by the
     * full-resolution scale and adding the display rectangle's origin. Example: scale 8, rect.left
     * 40 and corner x 800 give view x 140.
     */
    public final void restoreCropFromCorners(boolean redraw) {
        int sum = cornerPoints[0].x + cornerPoints[0].y
                + cornerPoints[1].x + cornerPoints[1].y
                + cornerPoints[2].x + cornerPoints[2].y
                + cornerPoints[3].x + cornerPoints[3].y;

        // A zero sum means no crop was stored; the handles are then left as they are, which before
        // any crop means dispatchDraw will place the default rectangle.
        if (sum > 0) {
            Point[] points = new Point[4];

            // corner points are in original bitmap scale
            // Need to convert to screen points
            float scale = getOriginalBitmapScale();
            RectF rect = getBitmapScreenSize();

            points[0] = new Point();
            points[0].x = (int) rect.left + (int) (cornerPoints[0].x / scale);
            points[0].y = (int) rect.top + (int) (cornerPoints[0].y / scale);

            points[1] = new Point();
            points[1].x = (int) rect.left + (int) (cornerPoints[1].x / scale);
            points[1].y = (int) rect.top + (int) (cornerPoints[1].y / scale);

            points[2] = new Point();
            points[2].x = (int) rect.left + (int) (cornerPoints[2].x / scale);
            points[2].y = (int) rect.top + (int) (cornerPoints[2].y / scale);

            points[3] = new Point();
            points[3].x = (int) rect.left + (int) (cornerPoints[3].x / scale);
            points[3].y = (int) rect.top + (int) (cornerPoints[3].y / scale);

            setCropPoints(points[0], points[1], points[2], points[3], redraw);

            clampHandle(0);
            clampHandle(2);
            clampHandle(4);
            clampHandle(6);
            updateMidpoints();
        }
    }

    /**
     * The fields keep pointing at the recycled bitmaps; dispatchDraw notices isRecycled and
     * reloads from imagePath on the next draw.
     */
    public void recycleBitmaps() {
        if (bitmap != null) {
            bitmap.recycle();
        }

        if (bitmapCopy != null) {
            bitmapCopy.recycle();
        }

        System.gc();
    }

    /**
     * Draws bitmapCopy rotated, shrunk only when it is larger than the view, and centred. At 90 or
     * 270 the view's width and height are swapped for the fit test so the rotated image is what
     * must fit; the scale never exceeds 1.
     */
    public final void drawScaledBitmap(Canvas canvas) {
        try {
            float scale = 1;

            // scale bitmap to fit in view and keep ratio
            int width = bitmapCopy.getWidth();
            int height = bitmapCopy.getHeight();
            int newWidth = bitmapCopy.getWidth();
            int newHeight = bitmapCopy.getHeight();

            int currentWidth = getWidth();
            int currentHeight = getHeight();
            if (rotation == 90 || rotation == 270) {
                currentWidth = getHeight();
                currentHeight = getWidth();
            }

            // Width is fitted first, then height is refitted from the original size, so when both
            // overflow the smaller factor wins. Example: 2000x1000 into a 1000x400 view gives 0.5
            // and 1000x500, then 0.4 and 800x400.
            if (newWidth > currentWidth) {
                scale = (float) currentWidth / (float) width;
                newWidth = (int) (width * scale);
                newHeight = (int) (height * scale);
            }
            if (newHeight > currentHeight) {
                scale = (float) currentHeight / (float) height;
                newWidth = (int) (width * scale);
                newHeight = (int) (height * scale);
            }

            // center the bitmap in the view
            int offsetX = 0;
            int offsetY = 0;
            // currentWidth and currentHeight are already swapped for quarter turns, so they are
            // swapped back here to centre along the real view axes, where the rotated image is
            // newHeight wide and newWidth tall.
            if (rotation == 90 || rotation == 270) {
                offsetX = (currentHeight - newHeight) / 2;
                offsetY = (currentWidth - newWidth) / 2;
            } else {
                offsetX = (currentWidth - newWidth) / 2;
                offsetY = (currentHeight - newHeight) / 2;
            }

            // rotation moves the bitmap out of place, shift it back into view
            switch (rotation) {
                case 90:
                    offsetX += newHeight;
                    break;
                case 180:
                    offsetX += newWidth;
                    offsetY += newHeight;
                    break;
                case 270:
                    offsetY += newWidth;
                    break;
            }

            // The order matters: rotate about the origin, then scale, then translate in view
            // pixels, so the offsets above are applied after scaling.
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX, offsetY);
            canvas.drawBitmap(bitmapCopy, matrix, bitmapPaint);
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }


    /**
     * Loads bitmaps lazily, then draws the image, then the crop overlay, then notifies listeners;
     * any exception is logged and the rest of that frame is skipped.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        try {
            if (bitmapCopy == null || bitmap == null) {
                loadBitmap(false);
            }

            // If loading produced nothing, such as with an empty path, nothing is drawn and
            // listeners are not notified.
            if (bitmapCopy == null || bitmap == null) {
                return;
            }
            if (bitmapCopy.isRecycled() || bitmap.isRecycled()) {
                loadBitmap(false);
            }

            // draw image
            drawScaledBitmap(canvas);

            if (cropHidden) {
                notifyDrawListeners();
                return;
            }

            // setDefaultCrop ends in setCropPoints, which sets cropChanged, so this runs on the
            // first drawn frame only; redraw is false because a frame is already being drawn.
            if (!cropChanged) {
                // set crop at default
                setDefaultCrop(false);
            }

            if (lockedRect == null) {
                // get highlight path
                Path highlightPath = new Path();
                // Following the handles in index order traces corners and midpoints around the
                // outline; close joins the last handle back to handle 0.
                highlightPath.moveTo(handles[0].x, handles[0].y);

                // draw control handles
                for (int i = 0; i < 8; i++) {
                    canvas.drawCircle(handles[i].x,
                            handles[i].y,
                            handleRadius,
                            handleFillPaint);
                    canvas.drawCircle(handles[i].x,
                            handles[i].y,
                            handleRadius,
                            outlinePaint);

                    if (i < 7) {
                        highlightPath.lineTo(handles[i + 1].x,
                                handles[i + 1].y);
                    }
                }

                highlightPath.close();

                // draw crop outline
                canvas.drawPath(highlightPath, outerStrokePaint);
                canvas.drawPath(highlightPath, linePaint);

                // draw magnifier
                if (activeHandle > -1) {
                    drawMagnifier(canvas, handles[activeHandle].x, handles[activeHandle].y);
                }
            }

            notifyDrawListeners();
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }
    }

    /**
     * Shows the decoded bitmap at its own resolution in a band one third of the view tall, placed
     * in the half away from the touch. Example: view height 1200 and touch y 900 put the band at
     * 0..400. The touch is converted to bitmap pixels with the preview scale, then the image is
     * shifted so that pixel lands at the band's centre.
     */
    public final void drawMagnifier(Canvas canvas, int positionX, int positionY) {
        RectF magnifierRect;

        if (positionY > getHeight() / 2) {
            // draw window at top
            magnifierRect = new RectF(0, 0, getWidth(), getHeight() / 3);
        } else {
            magnifierRect = new RectF(0, getHeight() / 3 * 2, getWidth(), getHeight());
        }

        float scale = getBitmapPreviewScale();
        RectF rect = getBitmapScreenSize();

        // draw bitmap
        Matrix matrix = new Matrix();

        int offsetX = 0;
        int offsetY = 0;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();


        matrix.setRotate(rotation);

        // Same origin shift as drawScaledBitmap, but by the unscaled bitmap size, since no scaling
        // is applied here.
        switch (rotation) {
            case 90:
                offsetX = height;
                break;
            case 180:
                offsetX = width;
                offsetY = height;
                break;
            case 270:
                offsetY = width;
                break;
        }

        // get offset to center bitmap in magnifier
        positionX = (int) ((float) (positionX - rect.left) * scale);
        positionY = (int) ((float) (positionY - rect.top) * scale);

        offsetX = (int) (offsetX + (magnifierRect.left + (magnifierRect.width() / 2) - positionX));
        offsetY = (int) (offsetY + (magnifierRect.top + (magnifierRect.height() / 2) - positionY));


        matrix.postTranslate(offsetX, offsetY);
        canvas.drawRect(magnifierRect, overlayPaint);
        // The clip keeps the full-size bitmap from spilling outside the band.
        canvas.clipRect(magnifierRect);
        canvas.drawBitmap(bitmap, matrix, null);

        // draw cross hairs
        canvas.drawLine(magnifierRect.left + (magnifierRect.width() / 2) - 0,
                magnifierRect.top + (magnifierRect.height() / 3) - 0,
                magnifierRect.left + (magnifierRect.width() / 2) - 0,
                magnifierRect.top + ((magnifierRect.height() / 3) * 2) - 0,
                guidePaint);
        canvas.drawLine(magnifierRect.left + (magnifierRect.width() / 3) - 0,
                magnifierRect.top + (magnifierRect.height() / 2) - 0,
                magnifierRect.left + ((magnifierRect.width() / 3) * 2) - 0,
                magnifierRect.top + (magnifierRect.height() / 2) - 0,
                guidePaint);
        canvas.drawCircle(magnifierRect.centerX() - 0,
                magnifierRect.centerY() - 0,
                Math.min(magnifierRect.width(), magnifierRect.height()) / 10,
                guidePaint);

        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawRect(magnifierRect, outlinePaint);
    }

    /**
     * All four corners are first kept one pixel inside the display rectangle. The named corner is
     * then limited by the inner box measured before that step, so it cannot pass the opposite
     * corners. Example: with handles 2 and 4 at x 300 and 280, the inner right is 279, so handle 0
     * dragged to x 320 stops at 279. Midpoint indices get only the first step.
     */
    public void clampHandle(int index) {
        Rect innerRect = getInnerCropRect();

        // Keep corner handles within the bitmap on screen.
        RectF screenSize = getBitmapScreenSize();
        for (int i = 0; i < 7; i += 2) {
            handles[i].x = Math.max((int) screenSize.left + 1, handles[i].x);
            handles[i].x = Math.min((int) screenSize.right - 1, handles[i].x);
            handles[i].y = Math.max((int) screenSize.top + 1, handles[i].y);
            handles[i].y = Math.min((int) screenSize.bottom - 1, handles[i].y);
        }

        switch (index) {
            case 0:
                handles[0].x = Math.max(1, Math.min(innerRect.right, handles[0].x));
                handles[0].y = Math.max(1, Math.min(innerRect.bottom, handles[0].y));
                break;
            case 2:
                handles[2].x = Math.max(1, Math.max(innerRect.left, handles[2].x));
                handles[2].y = Math.max(1, Math.min(innerRect.bottom, handles[2].y));
                break;
            case 4:
                handles[4].x = Math.max(1, Math.max(innerRect.left, handles[4].x));
                handles[4].y = Math.max(1, Math.max(innerRect.top, handles[4].y));
                break;
            case 6:
                handles[6].x = Math.max(1, Math.min(innerRect.right, handles[6].x));
                handles[6].y = Math.max(1, Math.max(innerRect.top, handles[6].y));
                break;
        }
    }

    /**
     * Fits the bitmap into the view for the given rotation and centres it; it reads this.bitmap
     * directly, so it needs a loaded bitmap. Example: a 1000x2000 bitmap at 90 is treated as
     * 2000x1000; in a 1080x1920 view it becomes 1080x540 with left 0 and top 690.
     */
    public final RectF computeDisplayRect(int rotation) {
        float intrinsicWidth = 0;
        float intrinsicHeight = 0;
        float ratio = 0, adjustedWidth = 0, adjustedHeight = 0, left = 0, top = 0;

        if (rotation == 90 || rotation == 270) {
            intrinsicWidth = this.bitmap.getHeight(); // rotation: swap width/height
            intrinsicHeight = this.bitmap.getWidth();
        } else {
            intrinsicWidth = this.bitmap.getWidth();
            intrinsicHeight = this.bitmap.getHeight();
        }

        adjustedWidth = intrinsicWidth;
        adjustedHeight = intrinsicHeight;

        if (intrinsicWidth > this.getWidth()) {
            ratio = (float) this.getWidth() / intrinsicWidth;
            adjustedWidth *= ratio;
            adjustedHeight *= ratio;
        }

        // The height fit recomputes from the unscaled size, so when both steps apply the height
        // factor alone decides the result.
        if (adjustedHeight > this.getHeight()) {
            ratio = (float) this.getHeight() / intrinsicHeight;
            adjustedWidth = intrinsicWidth * ratio;
            adjustedHeight = ratio * intrinsicHeight;
        }

        left = ((float) this.getWidth() - adjustedWidth) / 2;
        top = ((float) this.getHeight() - adjustedHeight) / 2;

        RectF bitmapRect = new RectF();

        bitmapRect.set(left, top, left + adjustedWidth, top + adjustedHeight);

        return bitmapRect;
    }


    /**
     * The box bounded by the innermost corner coordinates, inset one pixel: left is the larger of
     * the two left-side x values plus 1, right the smaller right-side x minus 1, and likewise for
     * top and bottom.
     */
    public Rect getInnerCropRect() {
        return new Rect(
                Math.max(handles[0].x + 1, handles[6].x + 1),
                Math.max(handles[0].y + 1, handles[2].y + 1),
                Math.min(handles[2].x - 1, handles[4].x - 1),
                Math.min(handles[6].y - 1, handles[4].y - 1)
        );
    }

    /**
     * Returns the closest handle within 100 view pixels, or -1 when none is that close; ties keep
     * the lower index because the comparison is strict.
     */
    public final int findNearestHandle(int xPos, int yPos) {
        int nearest = -1;
        int dist = Integer.MAX_VALUE;
        int newDist = -1;

        // find nearest point
        for (int i = 0; i < 8; i++) {
            newDist = distance(handles[i].x, handles[i].y, xPos, yPos);
            if (newDist < 100 && newDist < dist) {
                nearest = i;
                dist = newDist;
            }
        }
        return nearest;
    }

    /**
     * Euclidean distance truncated to an int; example: (0,0) to (3,4) gives 5.
     */
    public final int distance(int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return (int) Math.abs(Math.sqrt(deltaX * deltaX + deltaY * deltaY));
    }


    /**
     * Null entries are skipped; every other entry is cast to DrawEventsListener and called in
     * insertion order.
     */
    public final void notifyDrawListeners() {
        for (int i = 0; i < drawListeners.size(); i++) {
            if (drawListeners.get(i) != null) {
                ((DrawEventsListener) drawListeners.get(i)).onDrawComplete();
            }
        }
    }

    /**
     * The passed Point objects themselves become the corner handles, so later drags change the
     * caller's points too; midpoint Points are reused when present. Example: top-left (100,100)
     * and top-right (301,120) give handle 1 at (200,110) after integer division.
     */
    public final void setCropPoints(Point topLeft, Point topRight, Point bottomRight, Point bottomLeft, boolean redraw) {
        handles[0] = topLeft;
        handles[2] = topRight;
        handles[4] = bottomRight;
        handles[6] = bottomLeft;
        if (handles[1] == null) {
            handles[1] = new Point();
        }

        handles[1].x = topLeft.x + ((topRight.x - topLeft.x) / 2);
        handles[1].y = topLeft.y + ((topRight.y - topLeft.y) / 2);
        if (handles[5] == null) {
            handles[5] = new Point();
        }

        handles[5].x = bottomLeft.x + ((bottomRight.x - bottomLeft.x) / 2);
        handles[5].y = bottomLeft.y + ((bottomRight.y - bottomLeft.y) / 2);
        if (handles[7] == null) {
            handles[7] = new Point();
        }

        handles[7].x = topLeft.x + ((bottomLeft.x - topLeft.x) / 2);
        handles[7].y = topLeft.y + ((bottomLeft.y - topLeft.y) / 2);
        if (handles[3] == null) {
            handles[3] = new Point();
        }

        handles[3].x = topRight.x + ((bottomRight.x - topRight.x) / 2);
        handles[3].y = topRight.y + ((bottomRight.y - topRight.y) / 2);

        cropChanged = true;

        if (redraw) {
            invalidate();
        }
    }

    /**
     * Float edges are truncated to ints before becoming corners.
     */
    public final void setCropRect(RectF rect, boolean redraw) {
        setCropPoints(new Point((int) rect.left, (int) rect.top),
                new Point((int) rect.right, (int) rect.top),
                new Point((int) rect.right, (int) rect.bottom),
                new Point((int) rect.left, (int) rect.bottom),
                redraw);
    }

    /**
     * Builds a centred rectangle whose short side is 90% of the display's shorter side and whose
     * long side is that times the square root of 2, capped at 90% of the longer side, with the
     * long side on the display's longer axis. Example: a 600x900 display gives 540 by about 763.7,
     * so margins of 30 and about 68.2.
     */
    public final void setDefaultCrop(boolean redraw) {
        RectF screenSize = getBitmapScreenSize();

        // Set maximum size of crop first
        float displayWidth = screenSize.width();
        float displayHeight = screenSize.height();

        RectF screenRect = new RectF();
        screenRect.left = 0;
        screenRect.top = 0;
        screenRect.right = 0;
        screenRect.bottom = 0;

        double size = 0;

        // A display rectangle under one pixel on either side leaves the crop unset.
        if (displayWidth < 1 || displayHeight < 1) {
            return;
        }

        size = Math.min(displayWidth, displayHeight) * 0.9;

        double squareSize = size * Math.sqrt(2);
        // When the long side would exceed 90% of the longer axis, it is capped there and the short
        // side shrinks to keep the same ratio.
        if (squareSize > Math.max(displayWidth, displayHeight) * 0.9) {
            squareSize = Math.max(displayWidth, displayHeight) * 0.9;
            size = squareSize / Math.sqrt(2);
        }

        // find balance of horizontal vs vertical based on viewport rect
        if (displayWidth > displayHeight) {
            double marginX = (displayWidth - squareSize) / 2.0;
            double marginY = (displayHeight - size) / 2.0;
            screenRect.set((float) marginX, (float) marginY,
                    (float) (displayWidth - marginX), (float) (displayHeight - marginY));
        } else {
            double marginX = (displayWidth - size) / 2.0;
            double marginY = (displayHeight - squareSize) / 2.0;
            screenRect.set((float) marginX, (float) marginY,
                    (float) (displayWidth - marginX), (float) (displayHeight - marginY));
        }

        // Margins were measured from the display rectangle's corner, so the result is shifted into
        // view coordinates.
        screenRect.offset(screenSize.left, screenSize.top);

        setCropRect(screenRect, redraw);
    }

    /**
     * Handle fill uses the app tint at alpha 20, while the outline, stroke and line paints are
     * white at alpha 200; widths and the handle radius are given in dp and converted to pixels for
     * this context.
     */
    public final void initPaints() {
        handleFillPaint = new Paint();
        handleFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        handleFillPaint.setColor(AppUtils.getColorRes(context, ColorRes.generalTint));
        handleFillPaint.setAlpha(20);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.argb(255, 255, 255, 255));
        outlinePaint.setAlpha(200);
        outlinePaint.setStrokeWidth(AppUtils.dpToPx(context, 3));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setDither(true);

        outerStrokePaint = new Paint();
        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setColor(Color.argb(255, 250, 250, 250));
        outerStrokePaint.setAlpha(200);
        outerStrokePaint.setStrokeWidth(AppUtils.dpToPx(context, 3));
        outerStrokePaint.setAntiAlias(true);
        outerStrokePaint.setDither(true);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setAlpha(200);
        linePaint.setStrokeWidth(AppUtils.dpToPx(context, 1));
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        overlayPaint.setColor(Color.argb(255, 0, 0, 0));

        guidePaint = new Paint();
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.argb(255, 255, 255, 255));
        guidePaint.setStrokeWidth(AppUtils.dpToPx(context, 1));
        guidePaint.setStrokeCap(Paint.Cap.ROUND);
        guidePaint.setAntiAlias(true);
        guidePaint.setDither(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        handleRadius = AppUtils.dpToPx(context, 15);
    }

    /**
     * Converts the four corner handles, in top-left, top-right, bottom-right, bottom-left order,
     * to full-resolution pixels relative to the display rectangle's corner and passes them on;
     * midpoints are not exported.
     */
    public void cropAndSave(final PageSizes.PaperSize defaultPaperSize,
                            final boolean autoSize,
                            final Handler uiHandler) {
        // get bitmap size
        RectF rect = getBitmapScreenSize();

        // default bitmap scale is based on crop view, we need it based on exported bitmap
        float scale = getOriginalBitmapScale();

        // convert handle positions to bitmap scale
        logger.logDebug(handles.toString() + rect.toString());
        saveCroppedBitmap(new Point[]{
                new Point((int) (((float) (handles[0].x - rect.left) * scale)),
                        (int) (((float) (handles[0].y - rect.top) * scale))),
                new Point((int) (((float) (handles[2].x - rect.left) * scale)),
                        (int) (((float) (handles[2].y - rect.top) * scale))),
                new Point((int) (((float) (handles[4].x - rect.left) * scale)),
                        (int) (((float) (handles[4].y - rect.top) * scale))),
                new Point((int) (((float) (handles[6].x - rect.left) * scale)),
                        (int) (((float) (handles[6].y - rect.top) * scale))),
        }, defaultPaperSize, autoSize, uiHandler);
    }

    /**
     * Every event goes to the scale detector first so isInProgress is current. Down picks a
     * handle, move drags it, and pointer up, up or cancel end the drag. It returns true unless the
     * crop is hidden, including after a logged exception, so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            if (cropHidden) {
                return false;
            }

            // Let the ScaleGestureDetector inspect all events.
            scaleDetector.onTouchEvent(motionEvent);

            int mActionCode = motionEvent.getAction() & MotionEvent.ACTION_MASK;

            if (mActionCode == MotionEvent.ACTION_DOWN) {
                int xPos = (int) motionEvent.getX();
                int yPos = (int) motionEvent.getY();

                // Remember where we started (for dragging)
                activePointerId = motionEvent.getPointerId(0);

                // find nearest point
                activeHandle = findNearestHandle(xPos, yPos);

                if (activeHandle > -1) {
                    Point handle = handles[activeHandle];

                    if (handle != null) {
                        // Example: a touch at (205,310) on a handle at (200,300) gives an offset
                        // of (5,10); a move to (225,330) then puts the handle at (220,320).
                        dragOffsetX = xPos - handle.x;
                        dragOffsetY = yPos - handle.y;
                    }
                }
            } else if (mActionCode == MotionEvent.ACTION_MOVE) {
                int pointerIndex = motionEvent.findPointerIndex(activePointerId);
                int xPos = (int) motionEvent.getX(pointerIndex);
                int yPos = (int) motionEvent.getY(pointerIndex);

                RectF innerRect = getBitmapScreenSize();

                int currentHandle = activeHandle;

                // Dragging is suspended while a pinch is in progress.
                if (!scaleDetector.isInProgress() && currentHandle > -1) {
                    moveHandle(currentHandle, innerRect, xPos - dragOffsetX, yPos - dragOffsetY);
                    invalidate();
                }
            } else if (mActionCode == MotionEvent.ACTION_POINTER_UP) {
                // Extracts the index of the finger that lifted from the packed action value.
                int pointerIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = motionEvent.getPointerId(pointerIndex);

                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = motionEvent.getPointerId(newPointerIndex);
                }
                // Lifting any secondary finger also ends the current drag.
                activeHandle = -1;
                invalidate();
            } else if (mActionCode == MotionEvent.ACTION_CANCEL) {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                activeHandle = -1;
                invalidate();
            } else if (mActionCode == MotionEvent.ACTION_UP) {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                activeHandle = -1;
                invalidate();
            }

            return true;
        } catch (Throwable throwable) {
            AppUtils.logError(throwable);
        }

        return true;
    }

    /**
     * innerRect here is the display rectangle. Dragging a midpoint moves both neighbouring corners
     * along one axis and keeps each one's offset from the midpoint, so a slanted edge stays
     * slanted; corners are clamped to the display rectangle and then by clampHandle. Example,
     * handle 1: with corners at y 100 and 120, the midpoint at 110 and a drag to 150, they become
     * 140 and 160.
     */
    public void moveHandle(int currentHandle, RectF innerRect, int xPos, int yPos) {
        if (handles[currentHandle] == null) {
            return;
        }

        switch (currentHandle) {
            case 1: // top mid point
                int oldTopLeftY = handles[0].y;
                int oldTopRightY = handles[2].y;
                int topMidVertAngle = (oldTopRightY - handles[1].y);
                handles[0].y = oldTopLeftY - handles[1].y + yPos;
                handles[0].y = Math.min((int) innerRect.bottom, Math.max((int) innerRect.top, (int) handles[0].y));
                handles[2].y = yPos + topMidVertAngle;
                handles[2].y = Math.min((int) innerRect.bottom, Math.max((int) innerRect.top, (int) handles[2].y));
                clampHandle(0);
                clampHandle(2);
                break;
            case 3: // right mid point
                int oldTopRightX = handles[2].x;
                int oldBottomRightX = handles[4].x;
                int midRightHorizAngle = (oldBottomRightX - handles[3].x);
                handles[2].x = oldTopRightX - handles[3].x + xPos;
                handles[2].x = Math.min((int) innerRect.right, Math.max((int) innerRect.left, (int) handles[2].x));
                handles[4].x = xPos + midRightHorizAngle;
                handles[4].x = Math.min((int) innerRect.right, Math.max((int) innerRect.left, (int) handles[4].x));
                clampHandle(2);
                clampHandle(4);
                break;
            case 5: // bottom mid point
                int oldBottomRightY = handles[4].y;
                int oldBottomLeftY = handles[6].y;
                int midBottomVertAngle = (oldBottomLeftY - handles[5].y);
                handles[4].y = oldBottomRightY - handles[5].y + yPos;
                handles[4].y = Math.min((int) innerRect.bottom, Math.max((int) innerRect.top, (int) handles[4].y));
                handles[6].y = yPos + midBottomVertAngle;
                handles[6].y = Math.min((int) innerRect.bottom, Math.max((int) innerRect.top, (int) handles[6].y));
                clampHandle(4);
                clampHandle(6);
                break;
            case 7: // left mid point
                int oldTopLeftX = handles[0].x;
                int oldBottomLeftX = handles[6].x;
                int leftMidHorizAngle = (oldBottomLeftX - handles[7].x);
                handles[0].x = oldTopLeftX - handles[7].x + xPos;
                handles[0].x = Math.min((int) innerRect.right, Math.max((int) innerRect.left, (int) handles[0].x));
                handles[6].x = xPos + leftMidHorizAngle;
                handles[6].x = Math.min((int) innerRect.right, Math.max((int) innerRect.left, (int) handles[6].x));

                clampHandle(0);
                clampHandle(6);
                break;
            default: // corner handle
                handles[currentHandle].x = Math.min((int) innerRect.right, Math.max((int) innerRect.left, xPos));
                handles[currentHandle].y = Math.min((int) innerRect.bottom, Math.max((int) innerRect.top, yPos));
                clampHandle(currentHandle);
        }

        // Midpoints are rebuilt from the corners after every kind of move, so an odd handle never
        // keeps a dragged position.
        updateMidpoints();
    }

    /**
     * Each midpoint is the first corner plus half the difference, with integer division truncating
     * toward zero; it must run after any corner change so the drawn outline and hit-testing match.
     */
    public final void updateMidpoints() {
        handles[1].x = handles[0].x + ((handles[2].x - handles[0].x) / 2);
        handles[1].y = handles[0].y + ((handles[2].y - handles[0].y) / 2);
        handles[3].x = handles[2].x + ((handles[4].x - handles[2].x) / 2);
        handles[3].y = handles[2].y + ((handles[4].y - handles[2].y) / 2);
        handles[5].x = handles[6].x + ((handles[4].x - handles[6].x) / 2);
        handles[5].y = handles[6].y + ((handles[4].y - handles[6].y) / 2);
        handles[7].x = handles[0].x + ((handles[6].x - handles[0].x) / 2);
        handles[7].y = handles[0].y + ((handles[6].y - handles[0].y) / 2);
    }

    /**
     * Does nothing for a null or empty path. Old bitmaps are recycled before the new decode, then
     * the crop comes from CropState when its points are valid, or otherwise from the stored
     * corners.
     */
    public final void loadBitmap(boolean redraw) {
        if (imagePath == null) {
            return;
        }
        if (imagePath.equals("")) {
            return;
        }

        if (bitmap != null) {
            bitmap.recycle();
            System.gc();
        }

        // read bitmap and scale to fit
        bitmap = decodeSampledBitmap(imagePath);

        if (bitmapCopy != null) {
            bitmapCopy.recycle();
            System.gc();
        }

        // A mutable copy in the same pixel config is kept separately from the bitmap the magnifier
        // samples.
        bitmapCopy = bitmap.copy(bitmap.getConfig(), true);

        // If CropState points are valid, they are used. Otherwise the stored original-pixel corners
        // are used, if any.
        if (CropState.isPointsValid()) {
            resetCrop(redraw);
        } else {
            restoreCropFromCorners(redraw);
        }
    }

    /**
     * Reads only the bounds first, so the full image is never decoded at full size. The larger of
     * two AppUtils.computeScale results, one per orientation, sets the sample size, and the raw
     * size is kept for export.
     */
    public final Bitmap decodeSampledBitmap(String filePath) {
        // read the bounds first to avoid out of memory errors
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int imgRawWidth = options.outWidth;
        int imgRawHeight = options.outHeight;

        float maxSize = Math.max(
                AppUtils.computeScale(getWidth(), getHeight(), imgRawWidth, imgRawHeight),
                AppUtils.computeScale(getWidth(), getHeight(), imgRawHeight, imgRawWidth));

        // store in width/height variables for exporting later
        this.imageWidth = imgRawWidth;
        this.imageHeight = imgRawHeight;

        // This reduces to 1 divided by maxSize, truncated; example: maxSize 0.25 gives a sample
        // size of 4, so the decode is a quarter as wide and tall.
        options.inSampleSize = (int) ((float) imgRawWidth / ((float) imgRawWidth * (float) maxSize));

        // resize as needed
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Hiding the crop also makes onTouchEvent ignore touches and dispatchDraw draw only the image.
     */
    public void setCropVisibility(boolean show) {
        cropHidden = !show;
        invalidate();
    }


    /**
     * Called at the end of each completed dispatchDraw, including frames where the crop is hidden.
     */
    public interface DrawEventsListener {
        void onDrawComplete();
    }

    /**
     * Listeners are appended without a duplicate check, so one added twice is called twice per
     * frame.
     */
    public void setOnDrawEventsListener(DrawEventsListener listener) {
        drawListeners.add(listener);
    }

    /**
     * Takes the corners in full-resolution pixels, in top-left, top-right, bottom-right,
     * bottom-left order, and edits the array in place. It derives an outer bounding box and an
     * inner box, both clamped inside the image, and passes them to CropState.startProcessing with
     * a temporary output path and baseRotation.
     */
    public void saveCroppedBitmap(final Point[] pixelValues,
                                  final PageSizes.PaperSize defaultPaperSize,
                                  final boolean autoSize,
                                  final Handler uiHandler) {
        if (lockedRect != null) {
            return;
        }

        int outerRectLeftX = 0;
        int outerRectTopY = 0;
        int outerRectRightX = 0;
        int outerRectBottomY = 0;
        int innerRectLeftX = 0;
        int innerRectTopY = 0;
        int innerRectRightX = 0;
        int innerRectBottomY = 0;


        // switch horizontal and vertical values if rotated since the original
        // pixel points were recorded with the photo unrotated.
        int unrotatedImageWidth = imageWidth;
        int unrotatedImageHeight = imageHeight;

        // At 90 or 270 the limits use swapped dimensions so they match the rotated frame the
        // points were measured in.
        if (rotation == 90 || rotation == 270) {
            unrotatedImageWidth = imageHeight;
            unrotatedImageHeight = imageWidth;
        }

        // avoid zero-width or zero-height edges
        if (pixelValues[1].x == pixelValues[0].x) {
            pixelValues[1].x = pixelValues[0].x + 1;
        }
        if (pixelValues[2].x == pixelValues[3].x) {
            pixelValues[2].x = pixelValues[3].x + 1;
        }
        if (pixelValues[3].y == pixelValues[0].y) {
            pixelValues[3].y = pixelValues[0].y + 1;
        }
        if (pixelValues[2].y == pixelValues[1].y) {
            pixelValues[2].y = pixelValues[1].y + 1;
        }

        // The outer box spans the outermost corner coordinates; left and top are held within 1 to
        // size minus 2 and right and bottom within 2 to size minus 1. Example: with width 4000 and
        // left corners at x 0 and 10, the left edge becomes 1.
        outerRectLeftX = Math.min(unrotatedImageWidth - 2, Math.max(1, Math.min(pixelValues[0].x, pixelValues[3].x)));
        outerRectTopY = Math.min(unrotatedImageHeight - 2, Math.max(1, Math.min(pixelValues[0].y, pixelValues[1].y)));
        outerRectRightX = Math.min(unrotatedImageWidth - 1, Math.max(2, Math.max(pixelValues[1].x, pixelValues[2].x)));
        outerRectBottomY = Math.min(unrotatedImageHeight - 1, Math.max(2, Math.max(pixelValues[2].y, pixelValues[3].y)));

        // The inner box uses the innermost coordinates instead: the larger left x, the smaller
        // right x and so on, under the same limits.
        innerRectLeftX = Math.min(unrotatedImageWidth - 2, Math.max(1, Math.max(pixelValues[0].x, pixelValues[3].x)));
        innerRectTopY = Math.min(unrotatedImageHeight - 2, Math.max(1, Math.max(pixelValues[0].y, pixelValues[1].y)));
        innerRectRightX = Math.min(unrotatedImageWidth - 1, Math.max(2, Math.min(pixelValues[1].x, pixelValues[2].x)));
        innerRectBottomY = Math.min(unrotatedImageHeight - 1, Math.max(2, Math.min(pixelValues[2].y, pixelValues[3].y)));


        CropState.startProcessing(pixelValues,
                new Rect(outerRectLeftX, outerRectTopY, outerRectRightX, outerRectBottomY),
                new Rect(innerRectLeftX, innerRectTopY, innerRectRightX, innerRectBottomY), defaultPaperSize, autoSize, uiHandler,
                AppUtils.getTempPathNoFolder("croppedphoto.jpg", true),
                baseRotation);
    }

    /**
     * rotatePoints runs before rotation is updated so it measures from the old display rectangle.
     * The stored corners are zeroed, which makes a later restoreCropFromCorners leave the handles
     * alone; cornerPoints must already hold Points, as setImage creates them.
     */
    public void rotate(int rotationAmount) {
        if (rotationAmount == 0) {
            return;
        }

        rotatePoints(rotationAmount);

        cornerPoints[0].x = 0;
        cornerPoints[0].y = 0;
        cornerPoints[1].x = 0;
        cornerPoints[1].y = 0;
        cornerPoints[2].x = 0;
        cornerPoints[2].y = 0;
        cornerPoints[3].x = 0;
        cornerPoints[3].y = 0;
        rotation = (rotation + rotationAmount) % 360;
        AbxNativeCPPWrapper.abxChangeCounterCWOrientation(rotation);
        CropState.rotateBy(rotationAmount);
    }


    /**
     * Moves the corners to follow the image: for 90 the old bottom-left becomes the new top-left,
     * and so on round. Each corner is taken relative to the old display rectangle, passed to
     * AppUtils.rotatePoint with 270 for a 90 turn and 90 for a 270 turn, scaled to the new
     * rectangle and offset by its origin.
     */
    public final void rotatePoints(int rotationAmount) {
        if (rotationAmount == 0) {
            return;
        }
        int internalRotation = rotationAmount;
        if (internalRotation == 90) {
            internalRotation = 270;
        } else if (internalRotation == 270) {
            internalRotation = 90;
        }

        // The new display rectangle is computed for totalRotation plus baseRotation, modulo 360.
        totalRotation = (totalRotation + rotationAmount) % 360;
        int newRotation = (totalRotation + baseRotation) % 360;

        Point[] newHandles = new Point[8];

        if (rotationAmount == 90) {
            newHandles[0] = new Point(handles[6]);
            newHandles[2] = new Point(handles[0]);
            newHandles[4] = new Point(handles[2]);
            newHandles[6] = new Point(handles[4]);
        } else if (rotationAmount == 180) {
            newHandles[0] = new Point(handles[4]);
            newHandles[2] = new Point(handles[6]);
            newHandles[4] = new Point(handles[0]);
            newHandles[6] = new Point(handles[2]);
        } else if (rotationAmount == 270) {
            newHandles[0] = new Point(handles[2]);
            newHandles[2] = new Point(handles[4]);
            newHandles[4] = new Point(handles[6]);
            newHandles[6] = new Point(handles[0]);
        }

        RectF screenRect = getBitmapScreenSize();
        RectF newRect;

        if (newRotation == 90 || newRotation == 270) {
            newRect = computeDisplayRect(newRotation);
        } else {
            newRect = computeDisplayRect(newRotation);
        }

        float scale = 1;
        // For quarter turns the old displayed width becomes the new displayed height, so their
        // ratio rescales the points; example: old width 500 and new height 800 give 1.6. A half
        // turn keeps the scale at 1.
        if (internalRotation == 90 || internalRotation == 270) {
            scale = newRect.height() / screenRect.width();
        }

        for (int i = 0; i < 8; i += 2) {
            // Points are made relative to the old rectangle's corner before rotating, so rotation
            // happens inside the image's own frame.
            Point result = new Point(newHandles[i].x - (int) screenRect.left, newHandles[i].y - (int) screenRect.top);

            if (internalRotation == 90 || internalRotation == 270) {
                AppUtils.rotatePoint(result, internalRotation, (int) screenRect.height(), (int) screenRect.width());
            } else {
                AppUtils.rotatePoint(result, internalRotation, (int) screenRect.width(), (int) screenRect.height());
            }

            // The existing corner Point objects are updated in place, so references held elsewhere
            // see the new positions.
            handles[i].set((int) (scale * result.x) + (int) newRect.left, (int) (scale * result.y) + (int) newRect.top);
        }

        updateMidpoints();
    }

    /**
     * Hands the current handles, the full-resolution scale and the display rectangle to
     * CropState.mapToDisplay.
     */
    public void updateCropFromScale() {
        float scale = getOriginalBitmapScale();
        RectF rect = getBitmapScreenSize();
        CropState.mapToDisplay(handles, scale, rect);
    }

    /**
     * Recycles the previous bitmaps, stores the path and rotations, and fetches stored corners
     * from CropState. The decode happens here only once the view has a size; before layout,
     * dispatchDraw loads the bitmap lazily on the first draw.
     */
    public void setImage(String path, int rotation, int width, int height, int oldRotation) {
        if (bitmap != null) {
            bitmap.recycle();
        }

        if (bitmapCopy != null) {
            bitmapCopy.recycle();
        }

        System.gc();

        imagePath = path;
        this.rotation = rotation;
        this.baseRotation = oldRotation;
        // Start all-zero, the "no stored crop" state, before CropState.copyCropCorners is called.
        cornerPoints[0] = new Point(0, 0);
        cornerPoints[1] = new Point(0, 0);
        cornerPoints[2] = new Point(0, 0);
        cornerPoints[3] = new Point(0, 0);

        CropState.copyCropCorners(cornerPoints);

        if (getWidth() > 0 && getHeight() > 0) {
            loadBitmap(false);
        }
    }
}
