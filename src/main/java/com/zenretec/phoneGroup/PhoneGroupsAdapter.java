/*
 * Lists PhoneGroupsItem nodes as title-only rows, reusing phone_list_item with its check box and
 * number hidden. Because rows are recycled, the hiding done at inflation carries over to every
 * reuse and only the title is rebound.
 */
package com.zenretec.phoneGroup;

import java.util.ArrayList;

import kszj.kwt.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Rows of address-book groups: the group's title (phone_list_item without check or number). */
public class PhoneGroupsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<PhoneGroupsItem> groups;

	public PhoneGroupsAdapter(Context context, ArrayList<PhoneGroupsItem> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not the item's own getId value.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.phone_list_item, parent, false);
			convertView.findViewById(R.id.phone_check).setVisibility(View.GONE);
			convertView.findViewById(R.id.phone_number).setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.phone_name)).setText(groups.get(position).getTitle());
		return convertView;
	}
}
