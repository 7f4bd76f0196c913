/*
 * Sets up a plain GridView as a seven-column month grid. The 1-pixel spacing lets the background
 * colour show as lines between the white cells the adapter makes.
 */
package com.zenretec.kscalendar;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import kszj.kwt.R;

/**
 * 月视图：7列的日历网格，每格由CalendarGridViewAdapter生成。
 */
public class CalendarGridView extends GridView {

	public CalendarGridView(Context context) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setBackgroundColor(getResources().getColor(R.color.calendar_background));
	}
}
