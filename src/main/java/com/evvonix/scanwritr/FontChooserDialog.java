/*
 * Builds a modal font picker with three radio buttons, each drawn in its own typeface loaded from
 * the assets, and reports the outcome to a FontSelectListener. The constructor pre-checks the
 * button whose label matches the given font name, ignoring case and spaces, then wraps the group
 * in an AlertDialog that show displays. OK passes the checked button's label. OK with nothing
 * checked, Cancel, and cancelling the dialog all report onFontCancelled.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import app.res.IdRes;
import app.res.StringResources;

import java.util.Locale;

public class FontChooserDialog
{
	/**
	 * Callbacks receive the dialog itself; onFontSelected gets the visible label of the checked
	 * button, not a font asset name.
	 */
	public static interface FontSelectListener
	{
		public void onFontSelected(FontChooserDialog dlg, String fontName);
		public void onFontCancelled(FontChooserDialog dlg);
	}
	public FontSelectListener listener;
	public AlertDialog dialog;
	public RadioGroup fontGroup;
	public RadioButton sansSerifButton;
	public RadioButton monoButton;
	public RadioButton serifButton;

	public FontChooserDialog(Context context, String fontName, FontSelectListener selectListener)
	{
		listener = selectListener;
		fontGroup = new RadioGroup(context);
		sansSerifButton = new RadioButton(context);
		serifButton = new RadioButton(context);
		monoButton = new RadioButton(context);
		// Sizes are given in dp and converted to pixels: at density 2, padding is 40 on the left,
		// 24 at top and bottom and 48 on the right, and each button is 80 tall.
		float density = context.getResources().getDisplayMetrics().density;
		int paddingLeft = (int)(20 * density);
		int paddingTop = (int)(12 * density);
		int paddingRight = (int)(24 * density);
		int height = (int)(40 * density);

		sansSerifButton.setText(context.getResources().getString(StringResources.font_name_sans));
		sansSerifButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/sansserif.ttf"));
		sansSerifButton.setId(IdRes.font_sansserif);
		sansSerifButton.setPadding(paddingLeft, 0, paddingRight, 0);
		sansSerifButton.setHeight(height);

		serifButton.setText(context.getResources().getString(StringResources.font_name_serif));
		serifButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/serif.ttf"));
		serifButton.setId(IdRes.font_serif);
		serifButton.setPadding(paddingLeft, 0, paddingRight, 0);
		serifButton.setHeight(height);

		monoButton.setText(context.getResources().getString(StringResources.font_name_mono));
		monoButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/monospace.ttf"));
		monoButton.setId(IdRes.font_monospace);
		monoButton.setPadding(paddingLeft, 0, paddingRight, 0);
		monoButton.setHeight(height);

		// Text is fixed black on a white group background, whatever the dialog theme.
		sansSerifButton.setTextColor(0xff000000);
		serifButton.setTextColor(0xff000000);
		monoButton.setTextColor(0xff000000);
		fontGroup.setBackgroundColor(0xffffffff);
		fontGroup.addView(sansSerifButton);
		fontGroup.addView(serifButton);
		fontGroup.addView(monoButton);
		// Names match after lower-casing in Locale.US and removing spaces, so "Sans Serif" matches
		// "sansserif". With no match, no button is checked. fontName must not be null.
		if(sansSerifButton.getText().toString().toLowerCase(Locale.US).replace(" ", "").equals(fontName.toLowerCase(Locale.US).replace(" ", "")))
			fontGroup.check(IdRes.font_sansserif);
		if(serifButton.getText().toString().toLowerCase(Locale.US).replace(" ", "").equals(fontName.toLowerCase(Locale.US).replace(" ", "")))
			fontGroup.check(IdRes.font_serif);
		if(monoButton.getText().toString().toLowerCase(Locale.US).replace(" ", "").equals(fontName.toLowerCase(Locale.US).replace(" ", "")))
			fontGroup.check(IdRes.font_monospace);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getResources().getString(StringResources.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// With nothing checked the id is -1, findViewById returns null, and the cancel
				// callback runs instead.
				RadioButton checkedButton = (RadioButton)fontGroup.findViewById(fontGroup.getCheckedRadioButtonId());
				if(listener != null && checkedButton != null)
					listener.onFontSelected(FontChooserDialog.this, checkedButton.getText().toString());
				else if(listener != null)
					listener.onFontCancelled(FontChooserDialog.this);
			}
		});
		builder.setNegativeButton(context.getResources().getString(StringResources.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if(listener != null)
					listener.onFontCancelled(FontChooserDialog.this);
			}
		});
		// Cancelling the dialog, for example with back, reports the same as the Cancel button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(listener != null)
					listener.onFontCancelled(FontChooserDialog.this);
			}
		});
		builder.setTitle(StringResources.font);
		dialog = builder.create();
		// The group is set as the dialog's view after create, with spacing equal to the button
		// padding.
		dialog.setView(fontGroup, paddingLeft, paddingTop, paddingRight, paddingTop);//20dp left, 24dp right, 12dp top and bottom
	}

	public void show()
	{
		dialog.show();
	}
}
