/*
 * Holds one spinner row: a label plus an optional icon, which the list adapter reads directly
 * through its package-private fields.
 */
package com.fenredex.android.tactileplayer;

import android.graphics.drawable.Drawable;

/**
 * One entry of the media player list: a label and the icon shown beside it (null for none).
 */
public class IconifiedText {
	final CharSequence text;
	final Drawable icon;

	public IconifiedText(CharSequence text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}
}
