/*
 * Shows a page slider for a multi-page document: a title, a subtitle, a page button, the total
 * page count and a draggable thumb that shows the current page number. updatePageInfo and
 * onSizeChanged supply the page count, the current page and the width to positionThumb, which
 * turns the current page into a left margin. moveThumbTo clamps and applies that margin, stores
 * the displayed page as the currentPage view's tag, and posts a relayout so onLayout can choose
 * between the one-page subtitle and the visible thumb. onTouchEvent turns press, move and release
 * into either a drag or a tap and reports it to the PageChangeListener.
 */
package com.evvonix.scanwritr.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.evvonix.scanwritr.AbxImageButton;
import com.evvonix.scanwritr.AppUtils;

import app.res.LayoutRes;
import app.res.StringResources;

public class PageSlider extends RelativeLayout {
    public TextView title = null;
    public TextView subtitle = null;
    public TextView pageCount = null;
    public TextView currentPage = null;
    public AbxImageButton pageButton = null;
    public LinearLayout thumb = null;
    /**
     * Both are 1-based page numbers set by updatePageInfo. When a drag ends, mCurrentPage is also
     * set from the currentPage tag.
     */
    public int mPageCount = 0;
    public int mCurrentPage = 0;
    /**
     * Full view width from onSizeChanged, which is 0 until the first size change; positionThumb
     * does nothing while it is 0.
     */
    public int slidingWidth = 0;
    /**
     * Set once a pressed touch moves further than touchSlop horizontally. While it is set,
     * positionThumb returns early, so page updates from outside do not move the thumb under the
     * finger.
     */
    public boolean dragging = false;
    public int touchSlop = 0;
    public int windowTouchSlop = 0;
    /**
     * Holds the value of getActionIndex from the starting ACTION_DOWN, and later events are
     * compared against their own action index.
     */
    public int activePointer = MotionEvent.INVALID_POINTER_ID;
    public float initialX = 0;
    public boolean pressed = false;
    /**
     * Distance from the thumb's left edge to the finger at press time. Later x values subtract it
     * so the thumb does not jump under the finger.
     */
    public int grabOffset = 0;
    /**
     * Set by the runnable posted from moveThumbTo and cleared by onLayout.
     */
    public boolean layoutPending = false;
    public Context context;

    public interface PageChangeListener {
        void onPageTapped(View view, int pageno);

        void onPageButtonClicked(View view, int pageno);

        void onPageDragEnded(View view, int pageno);
    }

    public PageChangeListener listener = null;

    public PageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become this view's children. The casts below
        // depend on the layout's child order: title, subtitle, page button, count, then the thumb,
        // whose first child is the current-page text.
        inflater.inflate(LayoutRes.view_page_slider, this, true);

        title = (TextView) this.getChildAt(0);
        subtitle = (TextView) this.getChildAt(1);
        pageButton = (AbxImageButton) this.getChildAt(2);
        pageCount = (TextView) this.getChildAt(3);
        thumb = (LinearLayout)this.getChildAt(4);
        currentPage = (TextView)thumb.getChildAt(0);

        pageButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    PageSlider pageSlider = PageSlider.this;
                    // Reports the page stored in the tag by moveThumbTo. If no move has set the
                    // tag yet, unboxing the null tag throws, and the catch logs it.
                    if (listener != null) listener.onPageButtonClicked(pageSlider, (int) currentPage.getTag());
                } catch (Throwable ex) { AppUtils.logError(ex); }
            }
        } );

        subtitle.setText("1");

        ViewConfiguration vc = ViewConfiguration.get(context);
        // touchSlop is the horizontal movement needed before a press becomes a drag.
        // windowTouchSlop widens the thumb's grab area on both sides.
        touchSlop = vc.getScaledTouchSlop();
        windowTouchSlop = vc.getScaledWindowTouchSlop();
    }

    private int getSlidingAreaWidth() {
        // The page button sits in the slider's width. For example, 400 wide with a 48 wide button
        // leaves a 352 wide sliding area.
        return slidingWidth - pageButton.getWidth();
    }

    public final int getPageForPosition(int x, int leftCrop, int rightCrop) {
        float width = (float)getSlidingAreaWidth();

        // The crops shrink the usable width at both ends. With an area of 352, crops of 20 and 4
        // pages, each page is 78 wide, and x=120 gives floor(100/78)+1 = 2. An x left of leftCrop
        // gives 0, because the clamp keeps the result in 0..mPageCount.
        if (width - leftCrop - rightCrop <= 0) return 1;
        if (mPageCount <= 0) return 1;
        float pageWidth = (width - leftCrop - rightCrop) / ((float)mPageCount);
        if (pageWidth <= 0) return 1;

        int pageNo = (int)Math.floor((x - leftCrop) / pageWidth) + 1;
        if (pageNo < 0) pageNo = 0;
        if (pageNo > mPageCount) pageNo = mPageCount;
        return pageNo;
    }

    public final PageRange2 getPageBounds(int pageNo, int leftCrop, int rightCrop) {
        float width = (float)getSlidingAreaWidth();

        // Uses the same split as getPageForPosition. With the 78-wide pages above, page 2 spans 98
        // to 176. pageNo is not range-checked, and unusable widths give (0,0).
        if (width - leftCrop - rightCrop <= 0) return new PageRange2(0, 0);
        if (mPageCount <= 0) return new PageRange2(0, 0);
        float pageWidth = (width - leftCrop - rightCrop) / ((float)mPageCount);

        int xStart = (int)(leftCrop + (float)(pageNo - 1) * pageWidth);
        int xEnd = (int)(xStart + pageWidth);

        return new PageRange2(xStart, xEnd);
    }

    // Offset of x inside the thumb's horizontal grab area (widened by the slop), or -1 when outside it.
    public final int getThumbOffset(float x, float y, int windowTouchSlop) {
        // The grab area starts at the leftMargin that moveThumbTo set. With margin 100, slop 16
        // and width 60, the area is 84..176, and x=150 gives 50. Touches in the right slop zone
        // give values past the thumb width. A width of 0, which means not laid out yet, gives -1.
        // y is not used.
        int thumbOffset = -1;

        if (thumb != null) {
            if (thumb.getWidth() != 0) {
                int grabRectLeft = ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).leftMargin - windowTouchSlop;
                int grabRectRight = grabRectLeft + windowTouchSlop + thumb.getWidth() + windowTouchSlop;

                if (x >= grabRectLeft && x <= grabRectRight) {
                    // Measured from the thumb's own left edge. A touch in the left slop zone
                    // gives 0, so it is never mistaken for a touch outside the grab area.
                    thumbOffset = Math.max(0, (int) (x - grabRectLeft - windowTouchSlop));
                }
            }
        }

        return thumbOffset;
    }

    public final void collapseThumb() {
        try {
            if (thumb == null) return;
            if (currentPage == null) return;
            ViewGroup.LayoutParams params = thumb.getLayoutParams();
            // The params are written only when the height differs, because setLayoutParams asks
            // for a new layout each time.
            if (params.height != LayoutParams.WRAP_CONTENT) {
                RelativeLayout.LayoutParams rlp = ((RelativeLayout.LayoutParams) thumb.getLayoutParams());
                rlp.height = LayoutParams.WRAP_CONTENT;
                rlp.topMargin = 0;
                thumb.setLayoutParams(rlp);
            }
        } catch (Throwable ex) { AppUtils.logError(ex); }
    }

    public final int getGrabOffset(float x, float y, int windowTouchSlop) {
        int thumbOffset;
        thumbOffset = getThumbOffset(x, y, windowTouchSlop);
        // A press outside the grab area falls back to half the thumb width, so the thumb centres
        // under the finger on the first drag move. The result is therefore never -1.
        if (thumbOffset == -1) thumbOffset = thumb.getWidth() / 2;
        return thumbOffset;
    }

    public final void expandThumb() {
        try {
            if (thumb == null) return;
            if (currentPage == null) return;
            ViewGroup.LayoutParams params = thumb.getLayoutParams();
            if (params.height != LayoutParams.MATCH_PARENT) {
                RelativeLayout.LayoutParams rlp = ((RelativeLayout.LayoutParams) thumb.getLayoutParams());
                rlp.height = LayoutParams.MATCH_PARENT;
                // During a press or a drag the thumb fills the slider's height below a 3dp top
                // margin.
                rlp.topMargin = AppUtils.dpToPx(context, 3);
                thumb.setLayoutParams(rlp);
            }
        } catch (Throwable ex) { AppUtils.logError(ex); }
    }

    public void updatePageInfo(int no_of_pages, int current_page) {
        mPageCount = no_of_pages;
        mCurrentPage = current_page;
        // Text updates happen even during a drag, but positionThumb leaves the thumb where it is
        // until dragging clears.
        pageCount.setText("" + no_of_pages);
        currentPage.setText("" + current_page);
        positionThumb();
    }

    public final void positionThumb() {
        int newLeft = 0;
        if (slidingWidth <= 0) return;
        if (thumb == null) return;
        if (dragging) return;
        int thumbWidth = thumb.getWidth();
        if (thumbWidth <= 0) return;
        int thumbCorrection = thumbWidth / 2;
        // The first page is pinned to the left end, and this test comes first, so a one-page
        // document also gets 0. The last page is pinned to the right end.
        if (mCurrentPage == 1) {
            newLeft = 0;
        } else if (mCurrentPage == mPageCount) {
            newLeft = getSlidingAreaWidth() - thumbWidth;
        } else {
            // Middle pages are centred in their slot, with half a thumb width cropped from each
            // end. With an area of 352, a thumb of 60 and 4 pages, the slots are 73 wide, and page
            // 2 starts at 103, giving a left of 103 + (73-60)/2 = 109.
            PageRange2 pageBounds = getPageBounds(mCurrentPage, thumbCorrection, thumbCorrection);
            int pageWidth = pageBounds.getLength();
            newLeft = pageBounds.getStart() + (pageWidth - thumbWidth) / 2;
        }
        moveThumbTo(newLeft, mCurrentPage);
    }

    public final void moveThumbTo(int newLeft, int pageNo) {
        // The clamp keeps the thumb inside 0..area minus thumb width.
        int thumbCorrection = thumb.getWidth() / 2;

        if (newLeft < 0) newLeft = 0;
        if (newLeft + thumb.getWidth() > getSlidingAreaWidth()) {
            newLeft = getSlidingAreaWidth() - thumb.getWidth();
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        ((MarginLayoutParams)params).setMargins(newLeft, ((RelativeLayout.LayoutParams) params).topMargin, ((RelativeLayout.LayoutParams) params).rightMargin, ((RelativeLayout.LayoutParams) params).bottomMargin);
        if (pageNo != -1) {
            currentPage.setText("" + pageNo);
            currentPage.setTag(pageNo);
        } else {
            // pageNo -1 means the page is taken from the thumb centre, using the same half-width
            // crops as positionThumb, so dragging and placement agree. A left of 109 gives centre
            // 139 and (139-30)/73 = 1.49, which is page 2.
            int page = getPageForPosition(newLeft + thumbCorrection, thumbCorrection, thumbCorrection);
            currentPage.setText("" + page);
            currentPage.setTag(page);
        }
        final PageSlider pageSlider = this;
        // The margin object is changed in place, and the posted requestLayout applies it. Posting
        // delays the request until after the current pass, because this method can be reached from
        // onSizeChanged during layout.
        post(new Runnable() {
            public void run() {
                layoutPending = true;
                pageSlider.requestLayout();
            }
        });
    }

    /**
     * Start and end pixel positions of one page's slot in the sliding area; the length is end
     * minus start.
     */
    public class PageRange2 {
        public int start = 0;
        public int end = 0;

        public PageRange2(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getLength() { return end - start; }

        public int getStart() { return start; }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs once after a thumb move and only while the thumb is hidden. With one page, the
        // thumb and the count stay invisible and the subtitle shows the "1 of 1" text. The flag is
        // cleared here: the subtitle's new text lays the slider out again.
        if (layoutPending) {
            layoutPending = false;
            if (thumb.getVisibility() != View.VISIBLE) {
                if (mPageCount > 1) {
                    subtitle.setText("1");
                    subtitle.setVisibility(View.VISIBLE);
                    thumb.setVisibility(View.VISIBLE);
                    pageCount.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setText(getResources().getString(StringResources.pages_subtitle).replace("#PAGENO#", "1").replace("#PAGECOUNT#", "1"));
                    subtitle.setVisibility(View.VISIBLE);
                    thumb.setVisibility(View.INVISIBLE);
                    pageCount.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        slidingWidth = w;
        // Every size change places the thumb again for mCurrentPage.
        positionThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action, pointerId;
        // With fewer than two pages there is no drag and no tap callback; the default handling
        // takes the event.
        if (mPageCount < 2) return super.onTouchEvent(ev);

        action = MotionEventCompat.getActionMasked(ev);
        pointerId = MotionEventCompat.getActionIndex(ev);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (dragging && pointerId == activePointer) {
                    // Subtracting grabOffset keeps the finger at the same spot on the thumb.
                    // Passing -1 makes moveThumbTo work out the page from the new position.
                    moveThumbTo((int)(ev.getX() - grabOffset), -1);
                } else {
                    // The move that crosses the slop only starts the drag, and the thumb follows
                    // from the next matching move.
                    if (pressed && (Math.abs(ev.getX() - initialX) > touchSlop)) {
                        expandThumb();
                        dragging = true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (pointerId == activePointer) {
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    pressed = false;
                    collapseThumb();
                    dragging = false;
                    // mCurrentPage was not changed, so after a cancel the thumb snaps back to the
                    // page it showed before the drag.
                    positionThumb();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pointerId == activePointer) {
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    pressed = false;
                    collapseThumb();
                    if (dragging) {
                        // dragging must be cleared before positionThumb, which returns early while
                        // it is set. The dragged page is committed, and the thumb then snaps into
                        // that page's slot.
                        dragging = false;
                        mCurrentPage = (int)currentPage.getTag();
                        positionThumb();
                        if (listener != null) listener.onPageDragEnded(this, (int)currentPage.getTag());
                    } else {
                        // A release without a drag is a tap and reports the unchanged current
                        // page.
                        if (listener != null) listener.onPageTapped(this, mCurrentPage);
                    }
                }
                break;

            case MotionEvent.ACTION_DOWN:
                // Only a down with no active pointer starts tracking. ACTION_POINTER_DOWN has no
                // case here, so further fingers are ignored.
                if(activePointer == MotionEvent.INVALID_POINTER_ID) {
                    activePointer = pointerId;
                    // The thumb expands only when the touch falls inside its grab area, but any
                    // press on the slider can still become a drag.
                    if ((getThumbOffset(ev.getX(), ev.getY(), windowTouchSlop) > -1)) {
                        expandThumb();
                    }
                    int gotOffset = getGrabOffset(ev.getX(), ev.getY(), windowTouchSlop);
                    if (gotOffset != -1) {
                        pressed = true;
                        initialX = ev.getX();
                        grabOffset = gotOffset;
                    }
                }
                break;
        }

        // With two or more pages every event is consumed, so the later move and up events reach
        // this view.
        return true;
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
