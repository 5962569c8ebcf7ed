/*
 * Overlay view that works out two centred guide rectangles from its measured size and keeps two
 * white stroke paints for them. onMeasure recomputes outerRect and innerRect in place each time
 * the view is measured. onDraw returns early when the rectangles are hidden or the outer one is
 * less than one pixel wide, and setShowRectangles changes that flag and asks for a redraw.
 */
package app.scan.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RectOverlayView extends View {
    public Paint outlinePaint;
    public Paint innerPaint;
    /**
     * Both rectangles start empty and are given view-pixel coordinates by onMeasure.
     */
    public RectF outerRect;
    public RectF innerRect;

    public int width = 0;
    public int height = 0;
    public Boolean showRectangles = Boolean.TRUE;

    public RectOverlayView(Context context) {
        super(context);
        outlinePaint = new Paint();
        innerPaint = new Paint();
        outerRect = new RectF(0, 0, 0, 0);
        innerRect = new RectF(0, 0, 0, 0);
        initPaints();
    }

    public final void initPaints() {
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);
        this.innerPaint.setColor(Color.WHITE);
        this.innerPaint.setStyle(Paint.Style.STROKE);
        this.innerPaint.setStrokeWidth(3);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            if (!showRectangles) return;

            if (outerRect.width() < 1 || outerRect.width() < 1) {
                return;
            }

            canvas.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {

            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            this.setMeasuredDimension(width, height);
            // A zero size keeps the previous rectangles rather than computing degenerate ones.
            if (width < 1 || height < 1) {
                return;
            }
            // The outer rectangle keeps a 1:√2 ratio. Example for a 1080x1920 portrait view:
            // minDim is 1080, xSide is 972 and ySide is about 1374.6, which is under 0.9*1920 =
            // 1728, so no cap applies.
            double minDim = Math.min(width, height);
            double xSide = minDim * 0.9;
            double ySide = xSide * Math.sqrt(2);
            // Caps the long side at 90% of the longer dimension while keeping the ratio. Example
            // for 1000x1200: xSide is 900 and ySide would be 1272.8, which is over 1080, so ySide
            // becomes 1080 and xSide about 763.7.
            if (ySide > Math.max(width, height) * 0.9) {
                ySide = Math.max(width, height) * 0.9;
                xSide = ySide / Math.sqrt(2);
            }

            // The inner long side is about 1.294 times xSide, roughly 91.5% of the outer long
            // side, and the short side is the same. With xSide 972 it is about 1257.9.
            double innerSide = 1.294117647 * xSide;

            // In landscape the long sides run horizontally, and in portrait vertically. Each edge
            // is placed by leaving half of the spare space on either side, which centres the
            // rectangle.
            if (width > height) {
                outerRect.set(
                        (float) ((width - ySide) / 2), // left
                        (float) ((height - xSide) / 2), // top
                        (float) (width - ((width - ySide) / 2)), // right
                        (float) (height - ((height - xSide) / 2))); // bottom
                innerRect.set(
                        (float) ((width - innerSide) / 2), // left
                        (float) ((height - xSide) / 2), // top
                        (float) (width - ((width - innerSide) / 2)), // right
                        (float) (height - ((height - xSide) / 2))); // bottom
            } else {
                outerRect.set(
                        (float) ((width - xSide) / 2), // left
                        (float) ((height - ySide) / 2), // top
                        (float) (width - ((width - xSide) / 2)), // right
                        (float) (height - ((height - ySide) / 2))); // bottom
                innerRect.set(
                        (float) ((width - xSide) / 2), // left
                        (float) ((height - innerSide) / 2), // top
                        (float) (width - ((width - xSide) / 2)), // right
                        (float) (height - ((height - innerSide) / 2))); // bottom
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShowRectangles(Boolean showRectangles) {
        this.showRectangles = showRectangles;
        invalidate();
    }
}
