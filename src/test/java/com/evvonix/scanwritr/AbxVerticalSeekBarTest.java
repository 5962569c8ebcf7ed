/*
 * Touches a 40 by 200 pixel vertical seek bar with no padding at three heights. It checks that
 * progress counts up from the bottom edge and that lifting the finger ends tracking once.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbxVerticalSeekBarTest {
    /**
     * x stays at 10, inside the 40-pixel width, so only the action and y change.
     */
    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void theHeightGivesTheProgressFromTheBottomUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbxVerticalSeekBar bar = new AbxVerticalSeekBar(activity);
        bar.setMax(100);
        bar.setPadding(0, 0, 0, 0);
        bar.layout(0, 0, 40, 200);
        final int[] stops = { 0 };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                stops[0]++;
            }
        });
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        // y 150 is 50 pixels above the bottom at 200, a quarter of the height, so progress is 25
        // of 100.
        assertEquals(25, bar.getProgress());
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0));
        // The top edge, y 0, gives the maximum, and the bottom edge gives 0.
        assertEquals(100, bar.getProgress());
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, 200));
        assertEquals(0, bar.getProgress());
        assertEquals(1, stops[0]);
    }
}
