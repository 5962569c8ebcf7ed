/*
 * Draws a floating image of the dragged item under the finger and turns touch gestures into drag
 * start, move and end callbacks. A long press with little travel calls beginDrag, which asks the
 * DragListener for a box size; if it is accepted, dragging is set. From then on, touch moves and a
 * repeating handler task call notifyDragMove, and onDraw paints the bitmap growing from 0.7 to 0.8
 * of the fitted box. Up or cancel ends the drag through notifyDragEnd, which also clears the
 * handler. Events that no drag takes are forwarded to eventDelegate, and clicks go to the parent;
 * stateLock, listenerLock and handlerLock guard drag state, the listener and handler posts.
 */
package com.evvonix.scanwritr.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvonix.scanwritr.AppUtils;

import app.res.ColorRes;

public class AbxDragView extends View {
    public Context context = null;
    /**
     * True from an accepted beginDrag until the next up or cancel; it gates drawing, move
     * notifications and whether events are forwarded.
     */
    public boolean dragging = false;
    public float touchX = 0;
    public float touchY = 0;
    public float lastTouchX = 0;
    public float lastTouchY = 0;
    /**
     * Running sum of absolute movement since the last down, in pixels, compared with dragSlop
     * before a long press may start a drag.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Growth factor of the last frame drawn; onDraw compares it with the new factor to decide
     * whether another frame is needed.
     */
    public float scale = 0;
    /**
     * Replaced in init by 10 dp converted to pixels.
     */
    public int dragSlop = 10;
    public DragListener dragListener = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * repeating task runs there.
     */
    public Handler handler = new android.os.Handler();

    public Bitmap dragBitmap = null;
    /**
     * elapsedRealtime of the last setDragBitmap; onDraw times the growth animation from it.
     */
    public long startTime = 0;

    public int padding = 0;

    /**
     * srcRect covers the whole bitmap once one is set; dstRect is rewritten every frame by
     * computeDestRect.
     */
    public android.graphics.Rect srcRect = new Rect(0,0,1,1);
    public android.graphics.Rect dstRect = new Rect(0,0,1,1);
    /**
     * Drop-target outline; its initial width of 1 keeps it from being drawn until setHighlightRect
     * gives a wider one.
     */
    public android.graphics.Rect highlightRect = new Rect(0,0,1,1);
    public int highlightIndex = -1;
    public AbxDraggableGridView gridView = null;

    public Object listenerLock = new Object();
    public Object stateLock = new Object();
    public Object handlerLock = new Object();
    public View eventDelegate = null;

    public Paint fillPaint     = new Paint();
    public Paint borderPaint   = new Paint();
    public Paint stackFillPaint = new Paint();
    public Paint stackBorderPaint = new Paint();
    public Paint tintPaint     = new Paint();


    /**
     * Size in pixels of the box the image is fitted into, centred on the finger; replaced from
     * DragSizeResult when a drag begins.
     */
    public float itemWidth  = 10;
    public float itemHeight = 40;

    public boolean drawBorder = true;

    /**
     * Sets up listeners, paints and padding through init, so the view is usable straight after
     * inflation.
     */
    public AbxDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                //
                // Pass all clicks but ones when the item
                // is being dragged to the parent view (the grid
                // takes no click; its items get their taps
                // through the touch delegate)
                //
                if(getParent() instanceof View && !dragging) {
                    ((View) getParent()).performClick();
                }
            }
            catch(Throwable t) {
                AppUtils.logError(t);
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                // Stays true unless a drag really starts, so a refused or failed start still
                // reaches the delegate.
                boolean delegate = true;
                //
                // Do not initiate if user moved.
                //
                if (offsetX < dragSlop && offsetY < dragSlop) {
                    synchronized (stateLock) {
                        if (!dragging) {
                            DragSizeResult dsz = beginDrag();
                            // Null means there is no listener or beginDrag threw; rejected means
                            // the listener refused. In both cases no drag starts.
                            if (dsz != null && !dsz.rejected) {
                                itemWidth = dsz.width;
                                itemHeight = dsz.height;
                                delegate = false;
                                dragging = true;
                                invalidate();
                            }
                        }
                    }
                }
                //
                // Delegate all long clicks but ones when the item
                // is being dragged to the parent view
                //
                if (eventDelegate != null && delegate) {
                    eventDelegate.performLongClick();
                }
                // False reports the long click as not consumed.
                return false;
            }
            catch(Throwable t) {
                AppUtils.logError(t);
            }
            return false;
        }
    };

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Events handled as part of a drag are kept here; every other event goes on to
                // eventDelegate.
                boolean delegate = true;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        synchronized (stateLock) {
                            if (dragging) {
                                delegate = false;
                                // A cancelled gesture ends the drag without a drop target.
                                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && gridView != null)
                                    gridView.dragOnItem(-1);
                                notifyDragEnd();
                                invalidate();
                            }
                            // Cleared even when no drag was running, so each new gesture starts
                            // idle.
                            dragging = false;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Stored before notifying, so the listener and onDraw both see the current
                        // point.
                        touchX = event.getX();
                        touchY = event.getY();
                        synchronized (stateLock) {
                            if (dragging) {
                                delegate = false;
                                notifyDragMove();
                                invalidate();
                            }
                        }
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            offsetX = 0;
                            offsetY = 0;
                        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            // Compound assignment to an int truncates after each add: offsetX 3
                            // plus a 2.6 px move gives 5, and single moves under one pixel add
                            // nothing.
                            offsetX += Math.abs(touchX - lastTouchX);
                            offsetY += Math.abs(touchY - lastTouchY);
                        }
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                        break;
                }
                if (eventDelegate != null && delegate) {
                    eventDelegate.dispatchTouchEvent(event);
                }
            }
            catch(Throwable t) {
                AppUtils.logError(t);
            }
            // Returning false lets the view's own touch handling run too, which is what detects
            // the long click and the click.
            return false;
        }
    };

    /**
     * Paint widths and padding are dp values turned into pixels; if anything throws, it is logged
     * and the remaining fields keep their defaults.
     */
    public final void init(Context context) {
        try {
            this.context = context;
            this.dragSlop = AppUtils.dpToPx(context,10);
            setOnLongClickListener(longClickListener);
            setOnTouchListener(touchListener);
            setOnClickListener(clickListener);

            fillPaint.setColor(Color.argb(255, 255, 255, 255));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);

            borderPaint.setColor(ContextCompat.getColor(this.context, ColorRes.galleryItemBorder));
            borderPaint.setStrokeWidth(AppUtils.dpToPx(context,1));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);


            tintPaint.setColor(ContextCompat.getColor(this.context, ColorRes.generalTint));
            tintPaint.setStrokeWidth(AppUtils.dpToPx(context,1));
            tintPaint.setStyle(Paint.Style.STROKE);
            tintPaint.setAntiAlias(true);

            stackFillPaint.setColor(Color.argb(255, 245, 245, 245));
            stackFillPaint.setStyle(Paint.Style.FILL);
            stackFillPaint.setAntiAlias(true);

            stackBorderPaint.setColor(Color.argb(255, 230, 230, 230));
            stackBorderPaint.setStrokeWidth(AppUtils.dpToPx(context,1));
            stackBorderPaint.setStyle(Paint.Style.STROKE);
            stackBorderPaint.setAntiAlias(true);

            // Margin of the card drawn around the image; the stack card behind it is offset by
            // twice this.
            this.padding = AppUtils.dpToPx(this.context,5);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }



    /**
     * onDraw reads the dragged items from this view, and a cancelled gesture calls dragOnItem(-1)
     * on it.
     */
    public void setGridView(AbxDraggableGridView gridView) {
        this.gridView = gridView;
    }



    /**
     * Each run checks dragging under stateLock; once it is false the chain stops on its next run
     * without posting again.
     */
    public final void scheduleAutoScroll(int delay) {
        try {
            synchronized (handlerLock) {
                // The runnable re-posts itself every delay ms while dragging, so move
                // notifications keep coming while the finger is held still. Locks are always taken
                // in the order stateLock, listenerLock, handlerLock, here and in the touch and
                // long-click paths. Keep that order when adding locking.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (stateLock) {
                            if(dragging) {
                                notifyDragMove();
                                scheduleAutoScroll(delay);
                            }
                        }
                    }
                }, delay);
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Fits the bitmap in the box with its aspect ratio kept, scales by transform and centres it in
     * dstRect; dragBitmap must be set. Example: box 0,0,200,100 with a 400x100 bitmap gives rw
     * 0.5, rh 1, ratio 0.5, times 0.8 is 0.4, size 160x40, x 20, y 30, so dstRect is 20,30,180,70.
     */
    public final void computeDestRect(float left, float top, float right, float bottom, float transform) {

        float destHeight = (bottom - top);
        float destWidth  = (right - left);

        float srcWidth  = dragBitmap.getWidth();
        float srcHeight = dragBitmap.getHeight();

        float width  = srcWidth;
        float height = srcHeight;

        float rw = destWidth / srcWidth;
        float rh = destHeight / srcHeight;

        float ratio = 1.0f;

        //
        // Largest ratio at which the bitmap still fits
        //
        ratio = Math.min(rw, rh);

        //
        // Item transform factor
        //
        ratio *= transform;

        //
        // Scales
        //
        width  *= ratio;
        height *= ratio;

        //
        // Center the scaled bitmap inside the box
        //
        float x  = (destWidth - width) / 2.0f;
        float y  = (destHeight - height) / 2.0f;

        //
        // Transform co-ordinates
        //
        int l = (int)(left + x);
        int t = (int)(top + y);
        int r = (int)(right - x);
        int b = (int)(bottom - y);

        dstRect.set(l, t, r, b);
    }

    /**
     * The index lets onDraw skip the outline when the target is one of the items being dragged.
     */
    public void setHighlightRect(int left, int top, int right, int bottom, int index) {
        try {
            highlightRect.set(left, top, right, bottom);
            highlightIndex = index;
            invalidate();
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Restarts the growth animation. A null bitmap leaves srcRect as it was, and onDraw then draws
     * nothing.
     */
    public void setDragBitmap(Bitmap bitmap) {
        try {
            startTime = SystemClock.elapsedRealtime();
            dragBitmap = bitmap;
            if(dragBitmap != null) {
                srcRect.set(0, 0, dragBitmap.getWidth(), dragBitmap.getHeight());
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Clearing first keeps a single repeating chain; the first repeated move comes 500 ms later.
     */
    public final void rescheduleAutoScroll() {
        try {
            cancelAutoScroll();
            scheduleAutoScroll(500);
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }
    public final void cancelAutoScroll() {
        try {
            synchronized (handlerLock) {
                // A null token removes every callback and message posted to this handler, not just
                // the repeating task.
                handler.removeCallbacksAndMessages(null);
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (!dragging)
                return;
            // Box of itemWidth by itemHeight centred on the last touch point.
            float l = touchX - itemWidth / 2;
            float t = touchY - itemHeight / 2;
            float r = touchX + itemWidth / 2;
            float b = touchY + itemHeight / 2;

            if (dragBitmap != null) {
                //
                // Grow the item with time, from 0.7 up to MaxScale
                //
                float s = ((float) (SystemClock.elapsedRealtime() - startTime)) / 500.0f;
                float MaxScale = 0.8f;
                s += 0.7f;
                if (s > MaxScale)
                    s = MaxScale;

                //
                // Box fitted appropriately preserving aspect ratio
                //
                computeDestRect(l, t, r, b, s);

                //
                // Show the drop location
                //
                if (highlightRect.width() > 1 && gridView != null && !gridView.getDraggedItems().contains(highlightIndex))
                    canvas.drawRect(highlightRect, tintPaint);

                //
                // Draw a border around the item, and a "stack" behind it
                // when more than one item is dragged
                //
                if (drawBorder) {
                    // The back card runs from two paddings above the image to its bottom, and from
                    // its left edge to two paddings past its right, so it peeks out above and to
                    // the right of the front card.
                    if (gridView.getDraggedItems().size() > 1) {
                        canvas.drawRect(dstRect.left, dstRect.top - padding - padding, dstRect.right + padding + padding, dstRect.bottom, stackFillPaint);
                        canvas.drawRect(dstRect.left, dstRect.top - padding - padding, dstRect.right + padding + padding, dstRect.bottom, stackBorderPaint);
                    }
                    canvas.drawRect(dstRect.left - padding, dstRect.top - padding, dstRect.right + padding, dstRect.bottom + padding, fillPaint);
                    canvas.drawRect(dstRect.left - padding, dstRect.top - padding, dstRect.right + padding, dstRect.bottom + padding, borderPaint);
                }
                // A null Paint draws with default settings, scaling srcRect into dstRect.
                canvas.drawBitmap(dragBitmap, srcRect, dstRect, null);

                //
                // Force one more invalidate
                //
                if (scale != s) {
                    scale = s;
                    invalidate();
                }
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    public void setDrawBorder(boolean flag) {
        this.drawBorder = flag;
    }

    /**
     * Null turns off forwarding of touch events and long clicks.
     */
    public void setEventDeletage(View view) {
        try {
            this.eventDelegate = view;
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Taking listenerLock makes a swap wait for any callback already in progress.
     */
    public void setOnDragListener(final DragListener listener) {
        try {
            synchronized (listenerLock) {
                dragListener = listener;
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Reports the stored touch point, so calls from the repeating task repeat the last position.
     * Both callers hold stateLock first, in the lock order given above.
     */
    public final void notifyDragMove() {
        try {
            synchronized (listenerLock) {
                if (dragListener == null) return;
                dragListener.onDragMove(touchX, touchY);
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * Without a listener it returns before cancelling; the repeating task then ends at its next
     * run, since dragging is false by then.
     */
    public final void notifyDragEnd() {
        try {
            synchronized (listenerLock) {
                if (dragListener == null) return;
                this.cancelAutoScroll();
                dragListener.onDragEnd(touchX, touchY);
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
        }
    }

    /**
     * The listener fills the result with a width and height in pixels, or sets rejected. On
     * acceptance the size is stored and the repeating move task starts. A throw is logged and
     * returns null, so no drag starts.
     */
    public final DragSizeResult beginDrag() {
        try {
            synchronized (listenerLock) {
                if (dragListener == null)
                    return null;
                DragSizeResult sr = new DragSizeResult();
                dragListener.onDragStart(touchX, touchY, sr);
                if(!sr.rejected) {
                    itemWidth = sr.width;
                    itemHeight = sr.height;
                    rescheduleAutoScroll();
                }
                return sr;
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t);
            return null;
        }
    }


    /**
     * Inner class, so each instance is tied to an AbxDragView; onDragStart fills it in.
     */
    public class DragSizeResult {
        public int width;
        public int height;
        public boolean rejected = false;
    }

    /**
     * x and y come from this view's touch events; onDragMove may come from the repeating task with
     * the point unchanged.
     */
    public interface DragListener {
        void onDragStart(float x, float y, DragSizeResult sr);

        void onDragEnd(float x, float y);

        void onDragMove(float x, float y);
    }
}
