/*
 * Adapts a list of PhoneGroup objects to an ExpandableListView. Group rows show a title and member
 * count; child rows show a PhoneListItem's name, phone and checked state. Both kinds inflate
 * phone_list_item: group rows hide the check box, and child rows cache their views in an
 * ExpandableListHolder tag. Every bind reads the shared groups list and each item's checked flag,
 * so changing a flag and calling notifyDataSetChanged redraws the check.
 */
package com.zenretec.phoneGroup;

import java.util.ArrayList;

import kszj.kwt.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * QxtSelectPhone's expandable list: the groups by title, their members with a
 * check. Each member row carries its ExpandableListHolder as its tag.
 */
public class PhoneGroupAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ArrayList<PhoneGroup> groups;

	public static class ExpandableListHolder {
		public CheckBox chkChecked;
		public TextView tvName;
		public TextView tvPhone;
	}

	public PhoneGroupAdapter(Context context, ArrayList<PhoneGroup> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<PhoneListItem> children = groups.get(groupPosition).children;
		// A null children list counts as zero children.
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions that change with the data, which hasStableIds reports as false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.phone_list_item, parent, false);
			// Hidden only at inflation. The list recycles group and child rows separately, so a
			// reused group row keeps the check hidden.
			convertView.findViewById(R.id.phone_check).setVisibility(View.GONE);
		}
		PhoneGroup group = groups.get(groupPosition);
		((TextView) convertView.findViewById(R.id.phone_name)).setText(group.title);
		((TextView) convertView.findViewById(R.id.phone_number)).setText("(" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ExpandableListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.phone_list_item, parent, false);
			holder = new ExpandableListHolder();
			holder.chkChecked = (CheckBox) convertView.findViewById(R.id.phone_check);
			holder.tvName = (TextView) convertView.findViewById(R.id.phone_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.phone_number);
			convertView.setTag(holder);
		} else {
			// Recycled child views always come from child rows, so the tag is an
			// ExpandableListHolder.
			holder = (ExpandableListHolder) convertView.getTag();
		}
		PhoneListItem phone = groups.get(groupPosition).children.get(childPosition);
		holder.tvName.setText(phone.name);
		holder.tvPhone.setText(phone.phone);
		// Set from the model on every bind, so a recycled row never keeps a previous member's
		// check.
		holder.chkChecked.setChecked(phone.checked);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child clicks reach the list's child-click listener.
		return true;
	}
}
