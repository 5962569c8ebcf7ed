package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view whose content is drawn by its DrawListener: the signature pad, the camera grid
 * overlay and the enhance preview. invalidate() makes the listener draw again.
 */
public class AbxDrawableView extends View {

    public interface DrawListener {
        void draw(Canvas canvas);
    }

    public DrawListener drawListener = null;

    public AbxDrawableView(Context context) {
        super(context);
    }

    public AbxDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawListener(DrawListener listener) {
        this.drawListener = listener;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a listener the view stays empty.
        if (drawListener != null) {
            drawListener.draw(canvas);
        }
    }
}
