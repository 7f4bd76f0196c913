/*
 * Binds PhoneListItem objects to recycled phone_list_item rows. The static bindPhone does the
 * inflation and rebinding and is shared with PhoneGroups_SelectedPhonesAdapter, so both lists draw
 * members the same way. The check box only shows each item's checked flag; nothing here writes
 * changes back to the item.
 */
package com.zenretec.phoneGroup;

import java.util.ArrayList;

import kszj.kwt.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/** Rows of a group's members: name, phone and a check bound to the member's checked flag. */
public class PhoneGroups_PhonesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<PhoneListItem> phones;

	public PhoneGroups_PhonesAdapter(Context context, ArrayList<PhoneListItem> phones) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindPhone(inflater, convertView, parent, phones.get(position));
	}

	/**
	 * Package-private and static so sibling adapters can reuse it. Name, phone and check are all
	 * reset on each call, so a recycled row never shows the previous member's values.
	 */
	static View bindPhone(LayoutInflater inflater, View convertView, ViewGroup parent, PhoneListItem phone) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.phone_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.phone_name)).setText(phone.name);
		((TextView) convertView.findViewById(R.id.phone_number)).setText(phone.phone);
		((CheckBox) convertView.findViewById(R.id.phone_check)).setChecked(phone.checked);
		return convertView;
	}
}
