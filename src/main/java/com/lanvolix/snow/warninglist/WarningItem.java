/*
 * Immutable value for one row in a warning list: a WarningItemType that picks the layout, the row
 * text and an optional click listener, which is null when the two-argument constructor is used.
 */
package com.lanvolix.snow.warninglist;

import android.view.View;

public class WarningItem {

	private final WarningItemType type;
	private final String text;
	private final View.OnClickListener clickListener;
	private final Integer badgeId;

	public WarningItem(WarningItemType type, String text) {
		this.type = type;
		this.text = text;
		this.clickListener = null;
		this.badgeId = null;
	}

	public WarningItem(WarningItemType type, String text, View.OnClickListener clickListener) {
		this.type = type;
		this.text = text;
		this.clickListener = clickListener;
		this.badgeId = null;
	}

	public WarningItemType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	/**
	 * A null result means the row has no click action, so callers must check before attaching it.
	 */
	public View.OnClickListener getClickListener() {
		return clickListener;
	}
}
