/*
 * Builds all the month grid's dates in the constructor as Calendar objects covering whole weeks.
 * getView turns each date into a new LinearLayout holding a day TextView, coloured by month
 * membership, today, weekend and the marked-day set. setSource replaces that set and triggers a
 * redraw. Marked days match by day-of-month only, so they apply only when the month passed equals
 * the constructor's month.
 */
package com.zenretec.kscalendar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kszj.kwt.R;

/**
 * 一个月的日历格子，从该月1日所在周的星期日开始（与标题的 日…六 对齐），排满整周。
 * 每格是id为5000+位置的LinearLayout（tag为该格日期），内含id为50000+位置的TextView，
 * 其tag为当月的日期数，不属于本月的格子为-1。setSource给出的日子（有考试或计划）高亮显示。
 */
public class CalendarGridViewAdapter extends BaseAdapter {
	private Activity activity;
	private int iMonth;
	private ArrayList<Calendar> titles = new ArrayList<Calendar>();
	private List<Integer> markdays = new ArrayList<Integer>();
	/**
	 * Captured once at construction, so the today colour stays on the same date even if the
	 * adapter outlives midnight.
	 */
	private Calendar calToday = Calendar.getInstance();

	public CalendarGridViewAdapter(Activity a, Calendar cal) {
		activity = a;
		Calendar start = (Calendar) cal.clone();
		start.set(Calendar.DAY_OF_MONTH, 1);
		iMonth = start.get(Calendar.MONTH);
		int days = start.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Number of previous-month days before day 1 in a Sunday-first week: a month starting on
		// Wednesday gives 4 - 1 = 3.
		int offset = start.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		start.add(Calendar.DAY_OF_MONTH, -offset);
		// Rounds up to whole weeks: offset 3 with 31 days gives (3 + 31 + 6) / 7 * 7 = 5 * 7 = 35
		// cells.
		int cells = (offset + days + 6) / 7 * 7;
		for (int i = 0; i < cells; i++) {
			titles.add((Calendar) start.clone());
			start.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * 设置要标记的日子（只有当月的日子才标记）
	 */
	public void setSource(List<Integer> days, int month) {
		markdays = new ArrayList<Integer>();
		// month must use the same zero-based Calendar.MONTH numbering as iMonth; a mismatch or
		// null days leaves markdays empty.
		if (days != null && month == iMonth) {
			markdays.addAll(days);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Calendar c = titles.get(position);
		int day = c.get(Calendar.DAY_OF_MONTH);
		boolean inMonth = c.get(Calendar.MONTH) == iMonth;
		Resources res = activity.getResources();

		// A new view is built on every call and convertView is not reused, so ids and tags are
		// always fresh.
		LinearLayout iv = new LinearLayout(activity);
		iv.setId(position + 5000);
		iv.setTag(c.getTime());
		iv.setOrientation(LinearLayout.VERTICAL);
		iv.setBackgroundColor(Color.WHITE);

		TextView txtDay = new TextView(activity);
		txtDay.setId(position + 50000);
		txtDay.setTag(inMonth ? day : -1);
		txtDay.setFocusable(false);
		txtDay.setGravity(Gravity.CENTER);
		txtDay.setTextSize(18);
		txtDay.setPadding(0, 12, 0, 12);
		txtDay.setText(String.valueOf(day));

		int week = c.get(Calendar.DAY_OF_WEEK);
		// Order sets priority: other-month dimming beats the today colour, which beats weekend
		// colours.
		if (!inMonth) {
			txtDay.setTextColor(res.getColor(R.color.noMonth));
		} else if (c.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)) {
			txtDay.setTextColor(res.getColor(R.color.ToDayText));
		} else if (week == Calendar.SATURDAY) {
			txtDay.setTextColor(res.getColor(R.color.text_6));
		} else if (week == Calendar.SUNDAY) {
			txtDay.setTextColor(res.getColor(R.color.text_7));
		} else {
			txtDay.setTextColor(Color.BLACK);
		}
		// The inMonth check keeps a marked day such as 1 from also lighting the next month's 1 in
		// trailing cells.
		if (inMonth && markdays.contains(day)) {
			iv.setBackgroundColor(res.getColor(R.color.event_center));
		}

		iv.addView(txtDay, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return iv;
	}
}
