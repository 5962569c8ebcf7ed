/*
 * Builds the colour dialog in code: build creates a swatch and three sliders from 0 to 255, each
 * set from one channel of color. Moving any slider calls updateColor, which rebuilds color from
 * all three sliders and repaints the swatch, so color holds the current choice while the dialog is
 * open. show builds the dialog once and reuses it, so a later show finds the sliders where they
 * were left.
 */
package colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog for choosing a colour: a swatch of the colour and one slider each for red, green and
 * blue, starting at the given colour. OK reports the chosen colour through
 * ColorChangeListener.onColorChanged; Cancel, Back or tapping outside report onCancel.
 */
public class ColorPickerDialog {

    public interface ColorChangeListener {
        void onColorChanged(ColorPickerDialog dialog, int newColor);

        void onCancel(ColorPickerDialog dialog);
    }

    public Context context;
    public int color;
    public ColorChangeListener listener;
    public AlertDialog dialog;
    public View swatch;
    /**
     * Filled by build in red, green, blue order; updateColor reads them by that index.
     */
    public SeekBar[] sliders = new SeekBar[3];

    public ColorPickerDialog(Context context, int color, ColorChangeListener listener) {
        this.context = context;
        // the dialog picks an opaque colour
        this.color = color | 0xff000000;
        this.listener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public int getColor() {
        return color;
    }

    public void show() {
        // Built on the first show only; later calls show the same dialog with its sliders and
        // color as they were left.
        if (dialog == null) {
            dialog = build();
        }
        dialog.show();
    }

    public AlertDialog build() {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        swatch = new View(context);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        // For 0xff336699 the sliders start at 51, 102 and 153.
        int[] start = { Color.red(color), Color.green(color), Color.blue(color) };
        int[] tints = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < 3; i++) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            // Progress is set before the listener is attached, so setting the start value does not
            // call updateColor while the later sliders are still null.
            slider.setProgress(start[i]);
            // A faint tint, alpha 40 of 255, shows which channel each slider sets.
            slider.setBackgroundColor(Color.argb(40, Color.red(tints[i]), Color.green(tints[i]), Color.blue(tints[i])));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding;
            layout.addView(slider, params);
            sliders[i] = slider;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    // Reports the colour as updateColor last left it, or the starting colour if no
                    // slider moved.
                    listener.onColorChanged(ColorPickerDialog.this, color);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Cancel goes through cancel() so it reaches the same onCancel path as Back and
                // tapping outside.
                d.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel(ColorPickerDialog.this);
                }
            }
        });
        return builder.create();
    }

    public void updateColor() {
        // A channel whose slider is not built yet keeps its current value.
        color = Color.rgb(sliders[0] != null ? sliders[0].getProgress() : Color.red(color),
                sliders[1] != null ? sliders[1].getProgress() : Color.green(color),
                sliders[2] != null ? sliders[2].getProgress() : Color.blue(color));
        if (swatch != null) {
            swatch.setBackgroundColor(color);
        }
    }
}
