/*
 * Inflates custom_dialog_layout and adds one inflated view per item, in list order, into
 * dialog_item_layout, filling each popup_text. It then shows the dialog full width at the bottom
 * of the window and returns it.
 */
package com.zenretec.customerdialog;

import java.util.List;

import kszj.kwt.R;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds and shows the bottom action sheet: every item is inflated from its own
 * layout with its text; a tap runs the item's onClick() and dismisses the sheet.
 */
public class Tools {

	public static Dialog createCustomDialog(Context context,
			List<DialogItem> items, int style) {
		final Dialog dialog = new Dialog(context, style);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.custom_dialog_layout, null);
		LinearLayout layout = (LinearLayout) root
				.findViewById(R.id.dialog_item_layout);
		for (final DialogItem item : items) {
			// Inflated against the container without attaching, so each item layout keeps its own
			// layout params; every item layout needs a popup_text view.
			View view = inflater.inflate(item.getViewId(), layout, false);
			TextView text = (TextView) view.findViewById(R.id.popup_text);
			text.setText(item.getText());
			if (item.getViewId() != R.layout.custom_dialog_title) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The sheet closes before the item's action runs.
						dialog.dismiss();
						item.onClick();
					}
				});
			}
			layout.addView(view);
		}
		dialog.setContentView(root);
		// Tapping outside cancels the sheet without running any item.
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
		return dialog;
	}
}
