package com.evvonix.scanwritr.dragndrop;

import android.util.Log;
import android.view.View;

import com.evvonix.scanwritr.AppController;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.FileGridAdapter;
import com.evvonix.scanwritr.ThumbnailItemView;

/**
 * Drag state lives in static fields, so only one drag is tracked at a time. reset() clears every
 * indicator before a new one is set, so at most one kind of target is active.
 */
public abstract class DragDropHelper
{
	/*
	 * states we can get into here:
	 * - drop on top of item
	 * - insert before item
	 * - insert after item
	 * - insert after last item
	 * - scroll up / scroll down near the top or bottom edge
	 * - off target (clears the drop target)
	 */

	/**
	 * The current position where the user is about to drop the dragged item
	 */
	public static int dropAtPosition = -1;

	/**
	 * The position the dragged item would be inserted before
	 */
	public static int insertBeforePosition = -1;

	/**
	 * The position the dragged item would be inserted after
	 */
	public static int insertAfterPosition = -1;

	/**
	 * Set once the trailing indicator is shown, so dragAfterLast() is not repeated on every move
	 * event.
	 */
	public static boolean trailingDropShown = false;

	/**
	 * Check if we hit a visible child during a drag operation
	 */
	public static void doDrag(AbxDraggableGridView dragLayout, float x, float y)
	{
		try
		{
			if (dragLayout.getChildCount() < 1)
				return;

			// Check for boundaries
			float fromX = Math.max(x, 0);
			float fromY = Math.max(y, 0);

			// Clamping keeps a pointer dragged past an edge inside the grid, so edge items and the
			// scroll zones are still hit.
			fromX = Math.min(fromX, dragLayout.getWidth());
			fromY = Math.min(fromY, dragLayout.getHeight());

			// check scrolling areas
			int scrollMargin = dragLayout.getScrollingHitAreaHeight();

			// Within scrollMargin of the top edge startScrollLeft() runs, and within it of the
			// bottom edge startScrollRight() runs. Anywhere between stops scrolling.
			if (fromY <= scrollMargin)
			{
				dragLayout.startScrollLeft();
			}
			else if (fromY >= dragLayout.getHeight() - scrollMargin)
			{
				dragLayout.startScrollRight();
			}
			else
				dragLayout.stopAutoScroll();

			boolean isInMainFolder = AppUtils.isCurrentFolderRoot();
			boolean isInCustomSort = AppUtils.getSortBy().equals("Custom");

			// Visible children are indexed from 0, so with first 10 and last 17 visible, riCount
			// is 7 and children 0 to 7 are checked.
			int riCount = dragLayout.getLastVisiblePosition() - dragLayout.getFirstVisiblePosition();

			for (int i = 0; i <= riCount; i++)
			{
				ThumbnailItemView child = (ThumbnailItemView) dragLayout.getChildAt(i);

				if (child == null)
					continue;

				int childPosition = child.getPosition();
				float childY = child.getTop();
				// paddingBottom is excluded, so the gap below a thumbnail does not count as part
				// of it.
				float childHeight = child.getHeight() - child.getPaddingBottom();
				float childX = child.getLeft();
				float childWidth = child.getWidth();

				// Drop-on-item targets are checked only while isMainActive() is false. Otherwise
				// every hit becomes an insert before or after.
				if (!AppController.isMainActive())
				{
					boolean onItem;

					if (isInCustomSort && (!isInMainFolder || childPosition >= AppUtils.getQuality()))
					{
						// custom-sorted movable item: only its central third is a drop target,
						// the outer parts insert before or after it
						float sideWidth = childWidth / 3;

						// Example: an item at left 100 and 90 wide is a drop target only for x
						// from 130 to 160.
						onItem = fromY >= childY && fromY <= (childY + childHeight)
								&& fromX >= (childX + sideWidth) && fromX <= (childX + childWidth - sideWidth);
					}
					else
					{
						// outside custom sort, or for a reserved file, the whole item is the target
						onItem = fromY >= childY && fromY <= (childY + childHeight)
								&& fromX >= childX && fromX <= (childX + childWidth);
					}

					if (onItem)
					{
						dragLayout.updateDragView((int) childX, (int) childY, (int) (childX + childWidth), (int) (childY + childHeight),
								childPosition);
	
						// The comparison skips dragOnItem() while the pointer stays on the same
						// item across move events.
						if (DragDropHelper.dropAtPosition != childPosition)
						{
							reset();
							DragDropHelper.dropAtPosition = childPosition;
							dragLayout.dragOnItem(DragDropHelper.dropAtPosition);
						}

						return;
					}
				}

				// insert before or after the item; reserved files in the main folder are dropped on instead
				dragLayout.updateDragView(0, 0, 1, 1, -1);

				if (fromY >= childY && fromY <= childY + childHeight
						&& fromX >= childX && fromX <= childX + childWidth / 2) // left half - insert before
				{
					Log.i("D&D", "doDrag: before " + childPosition);

					if (DragDropHelper.insertBeforePosition != childPosition)
					{
						reset();

						// In the root folder, positions below getQuality() never take an insert;
						// either half drops on the item instead.
						if (isInMainFolder && childPosition < AppUtils.getQuality())
						{
							DragDropHelper.dropAtPosition = childPosition;
							dragLayout.dragOnItem(DragDropHelper.dropAtPosition);
						}
						else
						{
							DragDropHelper.insertBeforePosition = childPosition;
							// Hovering the left half of position 0 gives insertAfterPosition -1
							// and insertBeforePosition 0.
							DragDropHelper.insertAfterPosition = childPosition - 1;
							dragLayout.dragBetween(DragDropHelper.insertAfterPosition, DragDropHelper.insertBeforePosition);
						}
					}

					return;
				}

				if (fromY >= childY && fromY <= childY + childHeight
						&& fromX >= childX + childWidth / 2 && fromX <= childX + childWidth) // right half - insert after
				{
					if (DragDropHelper.insertAfterPosition != childPosition)
					{
						reset();

						if (isInMainFolder && childPosition < AppUtils.getQuality())
						{
							DragDropHelper.dropAtPosition = childPosition;
							dragLayout.dragOnItem(DragDropHelper.dropAtPosition);
						}
						else
						{
							DragDropHelper.insertAfterPosition = childPosition;
							DragDropHelper.insertBeforePosition = childPosition + 1;
							dragLayout.dragBetween(DragDropHelper.insertAfterPosition, DragDropHelper.insertBeforePosition);
						}
					}

					return;
				}
			}

			// Reached whenever the point lies over no visible child, including gaps between items.
			// riCount < getChildCount() keeps getChildAt(riCount) in range.
			if (riCount > 0 && riCount < dragLayout.getChildCount() && isInCustomSort
					&& isAfterLast(dragLayout.getChildAt(riCount), fromX, fromY))
			{
				Log.i("D&D", "doDrag: after last ");

				ThumbnailItemView lastView = (ThumbnailItemView) dragLayout.getChildAt(riCount);

				if (lastView != null && !trailingDropShown)
				{
					reset();
					trailingDropShown = true;
					dragLayout.dragAfterLast();
				}
			}
			else
			{
				// Outside custom sort, with a single visible child, or in a gap between items, an
				// empty spot clears the drop target.
				dragLayout.dragOnItem(-1);
				reset();
			}
		}
		catch (Throwable e)
		{
			AppUtils.logError(e);
		}
	}

	/**
	 * Reset indicator members
	 */
	public static void reset()
	{
		DragDropHelper.dropAtPosition = -1;
		DragDropHelper.insertBeforePosition = -1;
		DragDropHelper.insertAfterPosition = -1;
		trailingDropShown = false;
	}

	/**
	 * True if the point lies below the last visible child, or to its right in the same row
	 */
	private static boolean isAfterLast(View last, float x, float y)
	{
		return last != null && (y > last.getBottom() || (y >= last.getTop() && x > last.getRight()));
	}

	/**
	 * Check if we hit a visible child when a drag starts and provide its visual sizing info
	 * 
	 * @param dragLayout	the draggableGridView the touch event is for and in which we started a drag operation
	 */
	public static boolean beginDrag(AbxDraggableGridView dragLayout, float x, float y, AbxDragView.DragSizeResult dragSize)
	{
		try
		{
			// Clears any target left from a previous drag before a new one starts.
			reset();

			dragLayout.updateDragView(0, 0, 1, 1, -1);

			// Find the child view that was touched
			int index = -1;
			View child;

			FileGridAdapter adapter = AppUtils.pageIndex;

			if (adapter == null)
			{
				dragSize.rejected = true;
				return false;
			}

			// Dragging is refused while a search query is active.
			if (!adapter.getSearchQuery().equals(""))
			{
				dragSize.rejected = true;
				return false;
			}

			int riCount = dragLayout.getLastVisiblePosition() - dragLayout.getFirstVisiblePosition();

			for (int i = 0; i <= riCount; i++)
			{
				child = dragLayout.getChildAt(i);

				if (child == null)
					continue;

				// Unlike doDrag, the hit box here excludes padding on all four sides.
				int childLeft = child.getLeft() + child.getPaddingLeft();
				int childTop = child.getTop() + child.getPaddingTop();
				int childRight = childLeft + child.getWidth() - child.getPaddingRight() - child.getPaddingLeft();
				int childBottom = childTop + child.getHeight() - child.getPaddingBottom() - child.getPaddingTop();

				if (childLeft <= x && childRight >= x && childTop <= y && childBottom >= y)
				{
					index = i;
					break;
				}
			}

			if (index > -1)
			{
				ThumbnailItemView itemView = (ThumbnailItemView) dragLayout.getChildAt(index);

				if (itemView != null)
				{
					// Special paths cannot be dragged.
					if (AppUtils.isSpecialPath(itemView.getTwfFile()))
					{
						dragSize.rejected = true;
						return false;
					}

					dragLayout.startDrag(itemView, itemView.getPosition());

					dragSize.width = itemView.getWidth() - itemView.getPaddingLeft() - itemView.getPaddingRight();
					dragSize.height = itemView.getHeight() - itemView.getPaddingTop() - itemView.getPaddingBottom();

					dragSize.rejected = false;
					return true;
				}
			}

			// Every return sets dragSize.rejected to the opposite of the returned value.
			dragSize.rejected = true;
			return false;
		}
		catch (Throwable e)
		{
			AppUtils.logError(e);

			dragSize.rejected = true;
			return false;
		}
	}

	/**
	 * Reset the drag state and hide our drag view after a drag op ended
	 */
	public static void endDrag(AbxDraggableGridView dragLayout)
	{
		try
		{
			// State is cleared before the view is hidden and redrawn, so the redraw shows no
			// indicator.
			reset();

			dragLayout.updateDragView(0, 0, 1, 1, -1); 
			dragLayout.clearDragState();
			dragLayout.stopAutoScroll();
			dragLayout.invalidate();
		}
		catch (Throwable e)
		{
			AppUtils.logError(e);
		}

	}
}
