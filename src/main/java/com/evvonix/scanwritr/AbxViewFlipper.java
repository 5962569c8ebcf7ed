package com.evvonix.scanwritr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the layouts of the app use to switch between toolbars, pages and status
 * icons.
 */
public class AbxViewFlipper extends ViewFlipper {

    public AbxViewFlipper(Context context) {
        super(context);
    }

    public AbxViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
