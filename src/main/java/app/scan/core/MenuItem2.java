/*
 * Immutable menu entry holding a title, an icon given either as a Drawable or as a resource id (0
 * when a Drawable is used) and a tag; toString gives the title.
 */
package app.scan.core;

import android.graphics.drawable.Drawable;

public class MenuItem2 {

	public final String title;
	public final Drawable icon;
	public final int iconResId;
	public final Object tag;

	public MenuItem2(String title, Drawable icon, Object tag) {
		this.title = title;
		this.icon = icon;
		this.iconResId = 0;
		this.tag = tag;
	}

	public MenuItem2(String title, int iconResId, Object tag) {
		this.title = title;
		this.icon = null;
		this.iconResId = iconResId;
		this.tag = tag;
	}

	@Override
	public String toString() {
		return this.title;
	}

}
