/*
 * Keeps a text string with its origin, padding and bounds rectangles, its font settings and a
 * cached Typeface built from family, bold and italic. Setters for those three clear the cache, so
 * getTypeface rebuilds it on next use. Colour and size changes keep the cache because they are not
 * passed to AppUtils.getTypeface.
 */
package app.scan.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.evvonix.scanwritr.AppUtils;

public class TextStyle {
    public String text = "";
    public Point origin;

    public FontSettings fontSpec = new FontSettings(0, 12, "Sans Serif", false, false);

    public Typeface typeface = null;
    public Rect paddingRect = new Rect(0, 0, 0, 0);
    public Rect boundsRect = new Rect(0, 0, 0, 0);

    public String title;

    public FontSettings getFontSpec() {
        return fontSpec;
    }

    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = AppUtils.getTypeface(context, this.fontSpec.family, this.fontSpec.bold, this.fontSpec.italic);
        }

        return typeface;
    }

    public void setBold(boolean bold) {
        fontSpec.bold = bold;
        typeface = null;
    }

    public void setColor(int color) {

        this.fontSpec.color = color;
    }

    /**
     * Replaces the whole FontSettings object and builds the typeface immediately instead of on
     * next use.
     */
    public void applyFontSpec(Context context, int color, int size, String family, boolean bold, boolean italic) {

        this.fontSpec = new FontSettings(color, size, family, bold, italic);
        typeface = AppUtils.getTypeface(context, this.fontSpec.family, this.fontSpec.bold, this.fontSpec.italic);
    }

    public void setSize(int size) {
        this.fontSpec.size = size;
    }

    public void setItalic(boolean italic) {
        fontSpec.italic = italic;
        typeface = null;
    }

    public void setFamily(String family) {
        this.fontSpec.family = family;
        typeface = null;
    }
}
