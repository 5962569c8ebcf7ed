/*
 * Edits text properties (bold, italic, colour, size, font) passed in as Intent extras and returns
 * the edited values as a RESULT_OK result. onCreate binds the widgets, loadProperties fills them
 * from the launching Intent, and initListeners wires the colour and font buttons to their picker
 * dialogs. The widgets themselves hold the state: the colour lives in colorButton's tag and the
 * font name in fontButton's text, which the picker listeners update and finish reads back. The
 * result is assembled in finish, so it is produced however the screen is closed.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;

import colorpicker.ColorPickerDialog;
import app.scan.core.DebugLog;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.res.StyleRes;

public class TextPropertiesActivity extends AppCompatActivity
{
    public CheckBox    boldCheckBox;
    public CheckBox    italicCheckBox;
    public Button      fontButton;
    public Button      colorButton;
    public EditText    sizeEdit;

    public ColorPickerDialog colorPicker;

    /**
     * Stores the picked colour in the button tag, which finish reads; cancelling leaves the
     * previous colour in place.
     */
    public ColorPickerDialog.ColorChangeListener colorPickerListener = new ColorPickerDialog.ColorChangeListener()
    {
        @Override
        public void onColorChanged(ColorPickerDialog dialog, int newColor)
        {
            colorButton.setTag(newColor);
            colorButton.setBackgroundColor(newColor);
        }

        @Override public void onCancel(ColorPickerDialog dialog)                     {}
    };

    public FontChooserDialog fontDialog = null;
    /**
     * The selected name becomes the button text, which finish returns as the font, and the button
     * is redrawn in that typeface as a preview.
     */
    public FontChooserDialog.FontSelectListener fontListener = new FontChooserDialog.FontSelectListener()
    {
        @Override
        public void onFontSelected(FontChooserDialog dialog, String fontName)
        {
            fontButton.setText(fontName);
            fontButton.setTypeface(AppUtils.getTypeface(getApplicationContext(),
                    fontName , false, false));
            fontButton.invalidate();
        }

        @Override public void onFontCancelled(FontChooserDialog dialog)                     {}
    };

    public DebugLog asyncHelper = new DebugLog();


    public final void initListeners()
    {
        // Bold, italic and size are read straight from the widgets in finish, so these handlers
        // record nothing on change.
        boldCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        italicCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        sizeEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)  { }
            @Override
            public void afterTextChanged(Editable s)                                        { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });


        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                asyncHelper.logDebug("Starting color picker dialog.");

                // The tag holds the current colour, set in loadProperties before listeners exist,
                // so the picker opens on it.
                colorPicker = new ColorPickerDialog(v.getContext(), (Integer) colorButton.getTag(),
                        colorPickerListener);
                colorPicker.show();
            }
        });

        fontButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current button text is passed as the font to preselect.
                fontDialog = new FontChooserDialog(v.getContext(), (String) fontButton.getText(),
                        fontListener);
                fontDialog.show();
            }
        });
    }

    public final void loadProperties(Intent intent)
    {
        int boldVal;
        int italicVal;
        int textColor;
        int textSize;
        String fontName;

        // Missing extras give not bold, not italic, black, size 12; a missing font name arrives as
        // null.
        boldVal   = intent.getIntExtra("TEXT_PROPERTY_BOLD", 0);
        italicVal = intent.getIntExtra("TEXT_PROPERTY_ITALIC", 0);
        textColor = intent.getIntExtra("TEXT_PROPERTY_COLOR", Color.BLACK);
        textSize  = intent.getIntExtra("TEXT_PROPERTY_SIZE", 12);
        fontName  = intent.getStringExtra("TEXT_PROPERTY_FONT");

        // Any nonzero value counts as set; a zero value leaves the checkbox in its layout state.
        if (boldVal != 0)
            boldCheckBox.setChecked(true);

        if (italicVal != 0)
            italicCheckBox.setChecked(true);

        colorButton.setTag(textColor);
        colorButton.setBackgroundColor(textColor);

        sizeEdit.setText(Integer.toString(textSize));

        fontButton.setText(fontName);
        Typeface font = AppUtils.getTypeface(getApplicationContext(),
                fontName , false, false);
        fontButton.setTypeface(font);
        fontButton.invalidate();
    }

    @Override
    public void finish()
    {
        int boldVal;
        int italicVal;
        int textSize;
        int textColor;
        CharSequence fontName;

        // Checked is written as -1 and unchecked as 0; since loadProperties treats any nonzero
        // value as set, a value sent back in round-trips.
        boldVal   = (boldCheckBox.isChecked()) ? -1 : 0;
        italicVal = (italicCheckBox.isChecked()) ? -1 : 0;
        try
        {
            // Surrounding spaces are trimmed, so " 14 " gives 14; empty or non-numeric text falls
            // back to the incoming size, or 12 if none was passed.
            textSize  = Integer.parseInt(sizeEdit.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            textSize  = getIntent().getIntExtra("TEXT_PROPERTY_SIZE", 12);
        }
        // Unboxes the colour kept in the tag by loadProperties or the picker listener.
        textColor = (int) colorButton.getTag();
        fontName  = fontButton.getText();

        Intent intent = new Intent();
        intent.putExtra("TEXT_PROPERTY_BOLD", boldVal);
        intent.putExtra("TEXT_PROPERTY_ITALIC", italicVal);
        intent.putExtra("TEXT_PROPERTY_SIZE", textSize);
        intent.putExtra("TEXT_PROPERTY_COLOR", textColor);
        intent.putExtra("TEXT_PROPERTY_FONT", fontName);

        // The result is set before super.finish so the caller receives it; back and up navigation
        // end here too and likewise return RESULT_OK with the current values.
        setResult(RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be applied before super.onCreate and the layout inflation to take effect.
        setTheme(StyleRes.scanWritrMainCompat);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.text_properties_layout);

        // Set up the toolbar title and back button
        Toolbar toolbar_top = (Toolbar) findViewById(IdRes.toolbar_top);
        setSupportActionBar(toolbar_top);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(StringResources.text_properties);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        boldCheckBox   = (CheckBox) findViewById(IdRes.rb_text_properties_bold);
        italicCheckBox = (CheckBox) findViewById(IdRes.rb_text_properties_italic);
        fontButton     = (Button) findViewById(IdRes.tv_text_properties_selected_font);
        colorButton    = (Button) findViewById(IdRes.ib_text_properties_color);
        sizeEdit       = (EditText) findViewById(IdRes.et_text_properties_size);

        // loadProperties must follow the findViewById calls it writes into, and precede
        // initListeners so the colour tag is set before the colour button can be pressed.
        loadProperties(getIntent());
        initListeners();

        AppUtils.sendTracking(getApplication(), getApplicationContext(),
                "P039");
    }

    @Override
    public void onStart()
    {
        // super.onStart sits inside the try, so an exception from it or from analytics is logged
        // rather than thrown.
        try
        {
            super.onStart();
            // Report the activity start to Google Analytics
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Throwable throwable)
        {
            AppUtils.logError(throwable);
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            // Stop the analytics tracking
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Throwable throwable)
        {
            AppUtils.logError(throwable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow goes through the back dispatcher, so it closes the screen the same
        // way as the back button.
        if (item.getItemId() == android.R.id.home)
        {
            // Handle back button navigation here
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
