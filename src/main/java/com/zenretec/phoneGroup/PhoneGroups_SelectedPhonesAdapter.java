/*
 * Shows the chosen recipients with the same row drawing as PhoneGroups_PhonesAdapter by delegating
 * to its bindPhone. The list is kept by reference, so removing items from it and calling
 * notifyDataSetChanged updates the rows.
 */
package com.zenretec.phoneGroup;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Rows of the chosen recipients: name, phone and the check used to pick rows to delete. */
public class PhoneGroups_SelectedPhonesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<PhoneListItem> phones;

	public PhoneGroups_SelectedPhonesAdapter(Context context, ArrayList<PhoneListItem> phones) {
		this.inflater = LayoutInflater.from(context);
		this.phones = phones;
	}

	@Override
	public int getCount() {
		return phones.size();
	}

	@Override
	public Object getItem(int position) {
		return phones.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return PhoneGroups_PhonesAdapter.bindPhone(inflater, convertView, parent, phones.get(position));
	}
}
