/*
 * Runs the screen where a cropped page image is previewed and re-processed before being handed
 * back to the caller. Every user action (paper-type buttons, background-removal slider,
 * paper-color picker, accept) goes through the same gate: under `lock` it checks and sets
 * `enhancing` via `beginEnhancing`, then asks `DocumentEnhanceState` to start work outside the
 * lock. `DocumentEnhanceState` reports back through `onEnhancementStarted`,
 * `onEnhancementProgress` and `onEnhancementFinished`, which flip the toolbar and either re-enable
 * the controls or return the image path. `onCreate` attaches the activity to that state object,
 * and `onDestroy` detaches it.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.GoogleAnalytics;

import colorpicker.ColorPickerDialog;
import app.scan.core.DocumentEnhanceState;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;

public class DocumentEnhanceActivity extends Activity {
    public String imagePath;

    // Paper types: 0 = text, 1 = color, 2 = grayscale.
    public final int textMode = 0;
    public final int colorMode = 1;
    /**
     * Discard/cancel confirmation built once by `goBack` and reused afterwards; null until the
     * first back or cancel press.
     */
    public AlertDialog dialog = null;

    public AbxViewFlipper toolbarFlipper;
    public AbxDrawableView previewView;
    public ImageButton cancelButton;
    public ImageButton colorTypeButton;
    public ImageButton grayscaleTypeButton;
    public ImageButton textTypeButton;
    public ProgressBar progressBar;
    public View shadowView;
    public AbxVerticalSeekBar backRemovalSlider;
    public ImageButton paperColorButton;
    public LinearLayout backRemovalLayout;

    /**
     * True from `beginEnhancing` until `endEnhancing`; read and set under `lock` so two quick taps
     * cannot both start a job.
     */
    public boolean enhancing;
    /**
     * Guards only the check-and-set of `enhancing`; the `DocumentEnhanceState` start calls are
     * made after the lock is released.
     */
    public Object lock = new Object();

    /**
     * Replaced by a new dialog on each `changePaperColor` call and kept so `onPause` can dismiss
     * it.
     */
    public ColorPickerDialog colorPickerDialog;

    public ColorPickerDialog.ColorChangeListener colorListener = new ColorPickerDialog.ColorChangeListener() {

        @Override
        public void onCancel(ColorPickerDialog colorPickerDialog) {
            /* Not used. */
        }

        @Override
        public void onColorChanged(ColorPickerDialog colorPickerDialog, int newColor) {
            int r, g, b;
            synchronized (lock) {
                // Color changes are ignored while a job runs, and unless the current paper type is
                // text (0). That matches `updatePaperTypeHighlight`, which shows the
                // background-removal controls only in text mode.
                if (enhancing) {
                    return;
                } else if (DocumentEnhanceState.getThresholdValue() != textMode) {
                    return;
                }
                beginEnhancing();
            }
            // The color's alpha is dropped; only the three 0–255 channels are passed on.
            r = Color.red(newColor);
            g = Color.green(newColor);
            b = Color.blue(newColor);
            DocumentEnhanceState.startEnhanceWithRgb(r, g, b, false, null);
        }
    };

    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            /* Not used. */
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            /* Not used. */
        }

        // Only the final slider position starts a job, so dragging from 10 to 80 triggers one run
        // with 80, not one per step.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                synchronized (lock) {
                    if (enhancing) {
                        return;
                    } else if (DocumentEnhanceState.getThresholdValue() != textMode) {
                        return;
                    }
                    beginEnhancing();
                }
                DocumentEnhanceState.startEnhanceWithLevel(seekBar.getProgress(), false, null);
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }
    };

    /**
     * Called by the preview view whenever it redraws; the actual drawing is delegated so the image
     * is rendered from the shared enhancement state.
     */
    public AbxDrawableView.DrawListener drawListener = new AbxDrawableView.DrawListener() {

        @Override
        public void draw(Canvas canvas) {
            try {
                DocumentEnhanceState.drawPreview(canvas);
            } catch (Throwable ex) {
                AppUtils.logError(ex);
            }
        }
    };

    /**
     * The only start call that passes true and the image path; the preview-only starts pass false
     * and null. A later `onEnhancementFinished(true)` returns that path to the caller.
     */
    public void applyEnhancement(View v) {
        try {
            synchronized (lock) {
                if (enhancing) {
                    return;
                }
                beginEnhancing();
            }
            DocumentEnhanceState.startEnhanceStored(true, imagePath);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Any view works as `v` here since only its context is used; the picker opens on the current
     * RGB value held by `DocumentEnhanceState`.
     */
    public void changePaperColor(View v) {
        colorPickerDialog = new ColorPickerDialog(v.getContext(), DocumentEnhanceState.getRgbColor(), colorListener);
        colorPickerDialog.show();
    }

    /**
     * Must run with `lock` held by the caller because it sets `enhancing`. It shows the progress
     * bar and shadow overlay and disables every control that could start another job or leave the
     * screen.
     */
    public final void beginEnhancing() {
        try {
            enhancing = true;
            progressBar.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(false);
            colorTypeButton.setEnabled(false);
            grayscaleTypeButton.setEnabled(false);
            textTypeButton.setEnabled(false);
            backRemovalSlider.setEnabled(false);
            paperColorButton.setEnabled(false);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Reverse of `beginEnhancing`. Its only caller is the failure branch of
     * `onEnhancementFinished`, which holds `lock`.
     */
    public final void endEnhancing() {
        try {
            enhancing = false;
            progressBar.setVisibility(View.INVISIBLE);
            shadowView.setVisibility(View.INVISIBLE);
            cancelButton.setEnabled(true);
            colorTypeButton.setEnabled(true);
            grayscaleTypeButton.setEnabled(true);
            textTypeButton.setEnabled(true);
            backRemovalSlider.setEnabled(true);
            paperColorButton.setEnabled(true);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Like `onEnhancementStarted`, it only logs and switches the toolbar to page 0; its arguments
     * are not read.
     */
    public void onEnhancementProgress(boolean success, int[] updatedBounds) {
        try {
            Log.i("DocumentEnhanceDocument", "Enhancement is in progress...");
            setToolbarPage(0);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void goBack(View v) {
        try {
            // The dialog is built once and then re-shown, so its title and message reflect
            // `AppController.getCurrentName()` at the first press only.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A non-null current name selects the "discard document" wording; otherwise the
                // "cancel re-crop" wording is used.
                if (AppController.getCurrentName() != null) {
                    builder.setTitle(StringResources.discard_document_title);
                    builder.setMessage(StringResources.discard_document_message);
                } else {
                    builder.setTitle(StringResources.cancel_recrop_title);
                    builder.setMessage(StringResources.cancel_recrop_message);
                }
                builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = DocumentEnhanceActivity.this;
                        DocumentEnhanceActivity.this.dialog.dismiss();
                        // Finishing with `RESULT_CANCELED` and no intent tells the caller that no
                        // image path is returned.
                        activity.setResult(RESULT_CANCELED);
                        activity.finish();
                    }
                });
                builder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DocumentEnhanceActivity.this.dialog.dismiss();
                    }
                });
                dialog = builder.show();
            } else {
                dialog.show();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void onEnhancementFinished(boolean success) {
        try {
            Log.i("DocumentEnhanceDocument", "Enhancement is complete.");
            // On true, the activity returns `imagePath` and finishes. On false, it stays open: it
            // redraws the preview, unlocks the controls, highlights the paper type now stored in
            // `DocumentEnhanceState`, and shows toolbar page 1.
            if (success) {
                returnImagePath(imagePath);
            } else {
                synchronized (lock) {
                    // Done under `lock` so the `enhancing` reset in `endEnhancing` cannot
                    // interleave with a button handler's check.
                    previewView.invalidate();
                    endEnhancing();
                    updatePaperTypeHighlight(DocumentEnhanceState.getThresholdValue());
                    setToolbarPage(1);
                }
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void onEnhancementStarted(boolean success, int[] updatedBounds) {
        try {
            Log.i("DocumentEnhanceDocument", "Enhancement started...");
            setToolbarPage(0);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void optimizeColoredDocument(View v) {
        try {
            synchronized (lock) {
                if (enhancing) {
                    return;
                } else if (DocumentEnhanceState.getThresholdValue() == colorMode) {
                    return;
                }
                beginEnhancing();
            }
            DocumentEnhanceState.startEnhanceWithThreshold(colorMode, false, null);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void optimizeGrayscaleDocument(View v) {
        try {
            synchronized (lock) {
                if (enhancing) {
                    return;
                } else if (DocumentEnhanceState.getThresholdValue() == 2) {
                    return;
                }
                beginEnhancing();
            }
            DocumentEnhanceState.startEnhanceWithThreshold(2, false, null);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void optimizeTextDocument(View v) {
        try {
            synchronized (lock) {
                if (enhancing) {
                    return;
                } else if (DocumentEnhanceState.getThresholdValue() == textMode) {
                    return;
                }
                beginEnhancing();
            }
            DocumentEnhanceState.startEnhanceWithThreshold(textMode, false, null);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public void returnImagePath(String imgPath) {
        try {
            Intent returnIntent = new Intent();
            // Uses the same "IMG_PATH" key that `onCreate` reads from the incoming intent.
            returnIntent.putExtra("IMG_PATH", imgPath);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public final void setupButtonListeners() {
        try {
            // Each handler re-looks up its button by id instead of using `v`; the target methods
            // need at most a context from it.
            findViewById(IdRes.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    goBack(findViewById(IdRes.btn_cancel));
                }
            });
            findViewById(IdRes.btn_paper_type_color).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    optimizeColoredDocument(findViewById(IdRes.btn_paper_type_color));
                }
            });
            findViewById(IdRes.btn_paper_type_grayscale).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    optimizeGrayscaleDocument(findViewById(IdRes.btn_paper_type_grayscale));
                }
            });
            findViewById(IdRes.btn_paper_type_text).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    optimizeTextDocument(findViewById(IdRes.btn_paper_type_text));
                }
            });
            findViewById(IdRes.btn_accept_enhancement).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    applyEnhancement(findViewById(IdRes.btn_accept_enhancement));
                }
            });
            findViewById(IdRes.btn_paper_color).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    changePaperColor(findViewById(IdRes.btn_paper_color));
                }
            });
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * Page 0 is shown while a job starts or runs, and page 1 after a job ends without success. The
     * page is only set when it differs from the one on screen.
     */
    public final void setToolbarPage(int pageNumber) {
        try {
            if (toolbarFlipper.getDisplayedChild() != pageNumber) {
                toolbarFlipper.setDisplayedChild(pageNumber);
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    public final void updatePaperTypeHighlight(int paperTypeId) {
        try {
            // Fully transparent white clears the highlight on all three buttons before one is
            // re-tinted.
            int transparent = Color.argb(0, 255, 255, 255);
            int primary = AppUtils.getColorRes(this, ColorRes.generalTint);
            // Alpha 153 of 255 gives the tint about 60% opacity. For example, a tint of 0xFF2196F3
            // becomes 0x992196F3 with the same RGB.
            int background = Color.argb(153, Color.red(primary), Color.green(primary),
                    Color.blue(primary));
            colorTypeButton.setBackgroundColor(transparent);
            grayscaleTypeButton.setBackgroundColor(transparent);
            textTypeButton.setBackgroundColor(transparent);
            // An id other than 0, 1 or 2 leaves all three buttons transparent and the
            // background-removal layout unchanged.
            switch (paperTypeId) {
                case textMode:
                    textTypeButton.setBackgroundColor(background);
                    backRemovalLayout.setVisibility(View.VISIBLE);
                    break;
                case colorMode:
                    colorTypeButton.setBackgroundColor(background);
                    backRemovalLayout.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    grayscaleTypeButton.setBackgroundColor(background);
                    backRemovalLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onBackPressed() {
        // A throwaway view is passed because `goBack` does not use its argument; back therefore
        // shows the same confirmation as the cancel button.
        goBack(new View(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The layout must be set before the `findViewById` calls below, and those fields must
            // be filled before `beginEnhancing`, which touches them.
            setContentView(LayoutRes.activity_document_enhance);
            // Throws if the intent has no extras; the error ends up in AppUtils.logError.
            imagePath = getIntent().getExtras().getString("IMG_PATH");
            toolbarFlipper = ((AbxViewFlipper) findViewById(IdRes.toolbarFlipper));
            previewView = (AbxDrawableView) findViewById(IdRes.bitmapPreview);
            cancelButton = (ImageButton) findViewById(IdRes.btn_cancel);
            colorTypeButton = (ImageButton) findViewById(IdRes.btn_paper_type_color);
            grayscaleTypeButton = (ImageButton) findViewById(IdRes.btn_paper_type_grayscale);
            textTypeButton = (ImageButton) findViewById(IdRes.btn_paper_type_text);
            progressBar = (ProgressBar) findViewById(IdRes.pb_progress);
            shadowView = findViewById(IdRes.view_shadow);
            backRemovalSlider = ((AbxVerticalSeekBar) findViewById(IdRes.back_removal_slider));
            paperColorButton = (ImageButton) findViewById(IdRes.btn_paper_color);
            backRemovalLayout = (LinearLayout) findViewById(IdRes.back_removal_layout);

            previewView.setDrawListener(drawListener);
            backRemovalSlider.setOnSeekBarChangeListener(seekBarListener);

            // The controls are locked before attaching to `DocumentEnhanceState`, so nothing can
            // start a second job while the first result is produced. They stay locked until
            // `onEnhancementFinished` reports failure or the activity finishes.
            synchronized (lock) {
                beginEnhancing();
            }

            DocumentEnhanceState.attachActivity(this, imagePath);

            // Click handlers are installed last, after every field they rely on is assigned.
            setupButtonListeners();

        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Always detaches so the state object stops calling back into a destroyed activity.
            DocumentEnhanceState.detachActivity();
            // Bitmaps are released only when the activity is really finishing; a destroy caused by
            // recreation keeps them for the new instance.
            if (isFinishing()) {
                DocumentEnhanceState.releaseBitmapsSynced();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Both dialogs are dismissed when the screen loses focus. The confirmation stays
            // cached and is shown again by the next `goBack`.
            if (colorPickerDialog != null
                    && colorPickerDialog.getDialog() != null
                    && colorPickerDialog.getDialog().isShowing()) {
                colorPickerDialog.getDialog().dismiss();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Paired with `reportActivityStop` in `onStop` so each visible period is reported as
            // one session.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable ex) {
            AppUtils.logError(ex);
        }

    }
}
