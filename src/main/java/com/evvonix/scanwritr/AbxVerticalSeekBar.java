package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the minimum at the bottom, the maximum at the top. It measures and
 * draws as a horizontal bar turned a quarter counter-clockwise and maps touches along its height.
 */
public class AbxVerticalSeekBar extends SeekBar {
	public OnSeekBarChangeListener changeListener;

	public AbxVerticalSeekBar(Context context) {
		super(context);
	}

	public AbxVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbxVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		// Kept here too: touches are handled below, so the start and stop calls are made here.
		changeListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// the thumb is placed for the turned size
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (changeListener != null) {
					changeListener.onStartTrackingTouch(this);
				}
				setPressed(true);
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event);
				setPressed(false);
				if (changeListener != null) {
					changeListener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (changeListener != null) {
					changeListener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	/** The touch height, from the bottom padding up to the top padding, gives the progress. */
	public void trackTouch(MotionEvent event) {
		int available = getHeight() - getPaddingTop() - getPaddingBottom();
		if (available <= 0) {
			return;
		}
		float fromBottom = getHeight() - getPaddingBottom() - event.getY();
		float fraction = Math.max(0f, Math.min(1f, fromBottom / available));
		int progress = Math.round(fraction * getMax());
		if (progress != getProgress()) {
			// SeekBar tells the listener of the change
			setProgress(progress);
		}
	}
}
