package com.evvonix.scanwritr.flowlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evvonix.scanwritr.AppUtils;

import app.res.StyleableRes;

/**
 * FlowLayout for multiline Viewgroups are arranged horizontally with a single or multiline wrap if necessary, consecutive left aligned rows
 * 
 * You can specify a horizontal spacing
 * 
 */
public class AbxFlowLayout extends ViewGroup
{
	// === INSTANCE VARS ================================================================
	public int verticalSpacing;
	/**
	 * Gap between children when a child's params give none. verticalSpacing is the gap between
	 * rows, and both default to 0 when not set in XML.
	 */
	public int horizontalSpacing;

	/**
	 * Per-child layout information associated with AbxFlowLayout.
	 */
	public static class FlowLayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * The horizontal gap after this child, or -1 to use the layout's spacing
		 */
		public int horizontalSpacing;

		/**
		 * Indicates that this child should always be the last one within its row
		 */
		public boolean breakLine;

		/**
		 * Position of the child, computed during measure
		 */
		public int x;
		public int y;

		public FlowLayoutParams(int width, int height)
		{
			super(width, height);
			horizontalSpacing = -1;
		}

		public FlowLayoutParams(Context c, AttributeSet attrs)
		{
			super(c, attrs);
			TypedArray a = c.obtainStyledAttributes(attrs, StyleableRes.AbxFlowLayout_LayoutParams);
			try
			{
				// Set to -1 when unset, which tells onMeasure to use the layout's
				// horizontalSpacing.
				horizontalSpacing = a.getDimensionPixelSize(StyleableRes.AbxFlowLayout_LayoutParams_layout_horizontalSpacing, -1);
				breakLine = a.getBoolean(StyleableRes.AbxFlowLayout_LayoutParams_layout_breakLine, false);
			}
			finally
			{
				a.recycle();
			}
		}
	}

	/**
	 * Custom inner Paint
	 */
	public Paint linePaint;

	// === CTOR ================================================================

	public AbxFlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		try
		{
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.AbxFlowLayout);
			try
			{
				horizontalSpacing = a.getDimensionPixelSize(StyleableRes.AbxFlowLayout_horizontalSpacing, 0);
				verticalSpacing = a.getDimensionPixelSize(StyleableRes.AbxFlowLayout_verticalSpacing, 0);
			}
			finally
			{
				a.recycle();
			}

			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.RED);
			linePaint.setStrokeWidth(2);
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	// === METHODS ================================================================

	@Override
	public FlowLayoutParams generateDefaultLayoutParams()
	{
		return new FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public FlowLayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new FlowLayoutParams(this.getContext(), attrs);
	}

	@Override
	public FlowLayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p)
	{
		// Only width and height carry over, so breakLine becomes false and horizontalSpacing -1.
		return new FlowLayoutParams(p.width, p.height);
	}

	@Override
	public boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
	{
		// Other params are replaced through generateLayoutParams, so the FlowLayoutParams casts in
		// measure, layout and drawing hold.
		return p instanceof FlowLayoutParams;
	}

	/**
	 * Draw markers for a child's horizontal spacing and line break
	 * 
	 * @see android.view.ViewGroup#drawChild(android.graphics.Canvas, android.view.View, long)
	 */
	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		try
		{
			boolean result = super.drawChild(canvas, child, drawingTime);

			FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
			// Markers are drawn only for a child whose own params set a positive spacing. The
			// layout-wide spacing is not marked.
			if (lp.horizontalSpacing > 0)
			{
				float levelWidth = (child.getRight());
				float levelHeight = child.getTop() + (child.getHeight() / 2.0f);
				float levelTickSize = 4;

				canvas.drawLine(levelWidth, levelHeight - levelTickSize, levelWidth, levelHeight + levelTickSize, linePaint);
				canvas.drawLine(levelWidth, levelHeight, levelWidth + lp.horizontalSpacing, levelHeight, linePaint);
				canvas.drawLine(levelWidth + lp.horizontalSpacing, levelHeight - levelTickSize, levelWidth + lp.horizontalSpacing, levelHeight
						+ levelTickSize, linePaint);
			}

			// A breakLine child gets a small 6-pixel corner marker at its right edge.
			if (lp.breakLine)
			{
				float levelWidth = child.getRight();
				float levelHeight = child.getTop() + (child.getHeight() / 2.0f);
				float levelTickSize = 6;

				canvas.drawLine(levelWidth, levelHeight, levelWidth, levelHeight + levelTickSize, linePaint);
				canvas.drawLine(levelWidth, levelHeight + levelTickSize, levelWidth + levelTickSize, levelHeight + levelTickSize, linePaint);
			}

			return result;

		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}

		return false;
	}

	/**
	 * During layout we just position our children's views
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		try
		{
			// position children accordingly
			int sz = getChildCount();
			for (int i = 0; i < sz; i++)
			{
				View child = getChildAt(i);
				FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
				// Positions come from lp.x and lp.y written in onMeasure, so layout must follow a
				// measure. The left and top arguments are not used.
				child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	/**
	 * Called to determine the size requirements for this view and all of its children.
	 * 
	 * @see View#measure(int, int),
	 * @see View#resolveSize(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			// get width infos and paddings
			int mMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
			int modeW = MeasureSpec.getMode(widthMeasureSpec);
			// With UNSPECIFIED width nothing ever wraps, not even after breakLine, and all
			// children share one row.
			int mSpecMode = (modeW == MeasureSpec.UNSPECIFIED) ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;

			int maxRight = 0; // if two lines reach different hzonital span (because horizontal spacing may vary from line to line)
			// currentX starts at paddingLeft, so subtracting only paddingRight from the width
			// leaves the right limit for a child's right edge.
			int currentX = getPaddingLeft();

			int currentY = getPaddingTop();

			int currentLineHeight = 0;

			int horizontalSpacing = 0;

			// indicate on prev loop that prev line needs a break for next new item
			boolean needNewLine = false;

			// read count of children
			int sz = getChildCount();

			// loop through views
			for (int i = 0; i < sz; i++)
			{
				View child = getChildAt(i);

				// retreive measured values
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
				FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

				// Linebreak on break attribute or when the child doesn't fit
				needNewLine = needNewLine || (i > 0 && child.getMeasuredWidth() + currentX > mMeasuredWidth);
				// Example: with width 500, spacing 10 and children 200 wide, the first two sit at
				// x 0 and 210, and the third wraps since 200 + 420 > 500.
				if (mSpecMode == MeasureSpec.AT_MOST && needNewLine)
				{
					currentY += this.verticalSpacing + currentLineHeight;
					// Subtracting the spacing drops the gap after the row's last child, so in the
					// example the row ends at 410.
					maxRight = Math.max(maxRight, currentX - horizontalSpacing);
					currentX = getPaddingLeft();
					currentLineHeight = 0;
				}

				horizontalSpacing = this.horizontalSpacing;
				if (lp.horizontalSpacing >= 0)
					horizontalSpacing = lp.horizontalSpacing;

				// record position of view
				lp.x = currentX;
				lp.y = currentY;

				// calculate future position
				currentX += child.getMeasuredWidth() + horizontalSpacing;
				currentLineHeight = Math.max(currentLineHeight, child.getMeasuredHeight());

				// breakLine moves the next child onto a new row, not this one.
				needNewLine = lp.breakLine;
			}

			// calculate directly needed space
			int myWidth = Math.max(maxRight, currentX - horizontalSpacing) + getPaddingRight();
			int myHeight = currentY + currentLineHeight + getPaddingBottom();

			// calculate real space to obtain (from specs)
			int blockWidth = resolveSize(myWidth, widthMeasureSpec);
			int blockHeight = resolveSize(myHeight, heightMeasureSpec);

			setMeasuredDimension(blockWidth, blockHeight);
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}
}
