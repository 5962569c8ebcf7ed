package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

/**
 * Long press shows the content description as a toast near the button.
 */
public class AbxImageButton extends androidx.appcompat.widget.AppCompatImageButton implements View.OnLongClickListener{
	public AbxImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The button is its own long-click listener.
		this.setOnLongClickListener(this);
    }

    public AbxImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	@Override
	public boolean onLongClick(View v) {
        if (TextUtils.isEmpty(getContentDescription())) {
            // Returning false leaves the long click unconsumed when there is nothing to show.
            return false;
        }

        // Show the content description with a toast
        int[] screenPos = new int[2];  // origin is device display
        Rect displayFrame = new Rect();  // includes decorations (e.g. status bar)
        this.getLocationOnScreen(screenPos);
        this.getWindowVisibleDisplayFrame(displayFrame);
        
		Context context = this.getContext();
        int width = this.getWidth();
        int height = this.getHeight();
        int midy = screenPos[1] + height / 2;
        int midx = screenPos[0] + width / 2;
        // When ViewCompat.getLayoutDirection(v) returns 0 (left to right), the x position is mirrored across the display width.
        if (ViewCompat.getLayoutDirection(v)==0){midx = context.getResources().getDisplayMetrics().widthPixels - midx;}
        
        Toast cheatSheet = Toast.makeText(context, getContentDescription(), Toast.LENGTH_SHORT);
        // Toast is placed just below the button when its vertical centre lies within the visible
        // frame height, otherwise at the bottom centre.
        if (midy < displayFrame.height()) {
            // Show along the top
            cheatSheet.setGravity(Gravity.TOP|Gravity.END, midx, screenPos[1] + height - displayFrame.top);
        }else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, height);
        }
        cheatSheet.show();
        return true;
	} 
}
