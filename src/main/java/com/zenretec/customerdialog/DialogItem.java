/*
 * Holds a row's text and layout resource for Tools. Subclasses override onClick for tappable rows,
 * and a row whose layout is custom_dialog_title gets no tap handler at all.
 */
package com.zenretec.customerdialog;

/**
 * One row of the bottom action sheet built by {@link Tools#createCustomDialog}:
 * its text and the layout it is inflated from. A tap runs {@link #onClick()}
 * and closes the sheet.
 */
public class DialogItem {
	private String text;
	private int viewId;

	public DialogItem(String text, int viewId) {
		this.text = text;
		this.viewId = viewId;
	}

	public String getText() {
		return text;
	}

	public int getViewId() {
		return viewId;
	}

	/** Runs when the row is tapped; titles and 取消 keep this empty default. */
	public void onClick() {
	}
}
