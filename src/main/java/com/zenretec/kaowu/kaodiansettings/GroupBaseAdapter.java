/*
 * Flattens sections into one ListView, where each section takes one header slot plus its rows.
 * find maps any flat position back to a section and row by walking the sections from the start.
 * getCount, getItemViewType, isEnabled and getView all build on it, so subclasses only supply
 * counts and the two view builders.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A sectioned list on one ListView: each section is one header row (getSectionView) followed by
 * getRowCount(section) rows (getRowView). position is the flat index in the ListView.
 */
public abstract class GroupBaseAdapter extends BaseAdapter {
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ROW = 1;

	public abstract int getSectionCount();

	public abstract int getRowCount(int section);

	public abstract View getRowView(int row, int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionView(int section, int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		// Each section adds its header plus its rows: sections of 2 and 0 rows give 3 + 1 = 4.
		for (int s = 0; s < getSectionCount(); s++) {
			count += 1 + getRowCount(s);
		}
		return count;
	}

	// {section, row}; row -1 is the section header
	private int[] find(int position) {
		int start = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			int size = 1 + getRowCount(s);
			// With sections of 2 and 3 rows, position 3 passes the first block of size 3 and
			// starts section 1 at 3, giving row 3 - 3 - 1 = -1, the header. Position 4 gives row
			// 0.
			if (position < start + size) {
				return new int[] { s, position - start - 1 };
			}
			start += size;
		}
		return new int[] { -1, -1 };
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers and rows report different types, so the ListView recycles each kind only into
		// its own builder; getViewTypeCount must stay 2 to match.
		return find(position)[1] < 0 ? TYPE_SECTION : TYPE_ROW;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only real rows (row index >= 0) are clickable; headers are not.
		return find(position)[1] >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = find(position);
		if (at[1] < 0) {
			return getSectionView(at[0], position, convertView, parent);
		}
		return getRowView(at[1], at[0], position, convertView, parent);
	}
}
