/*
 * Shows the colour picker on a plain activity and moves its first slider. It checks that OK
 * reports the changed colour and that Cancel, on a second showing, calls onCancel once.
 */
package colorpicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
    @Test
    public void okReportsTheChosenColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 keeps the last reported colour and slot 1 counts cancels; an array lets the
        // anonymous listener write them.
        final int[] chosen = { 0, 0 };
        ColorPickerDialog picker = new ColorPickerDialog(activity, Color.rgb(10, 20, 30), new ColorPickerDialog.ColorChangeListener() {
            @Override
            public void onColorChanged(ColorPickerDialog dialog, int newColor) {
                chosen[0] = newColor;
            }

            @Override
            public void onCancel(ColorPickerDialog dialog) {
                chosen[1]++;
            }
        });
        picker.show();
        assertEquals(Color.rgb(10, 20, 30), picker.getColor());
        // Progress 200 turns the red part from 10 to 200 while green and blue stay as they were.
        picker.sliders[0].setProgress(200);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the result is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Color.rgb(200, 20, 30), chosen[0]);

        picker.show();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, chosen[1]);
    }
}
