/*
 * Shows one row per friend map. The list is kept by reference, so when the caller flips isselected
 * in a map and calls notifyDataSetChanged, the check icon is redrawn. A null list shows no rows.
 */
package com.zenretec.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

/**
 * 可多选的好友行：friendname 加上 isselected("1"选中/"0"未选)的勾选图标。
 * getItemId 返回行号，FriendSearchAndSend 用它做 source 的下标。
 */
public class FriendGroupListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	public FriendGroupListAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		return source == null ? 0 : source.size();
	}

	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new view gets its two child views cached in a ViewHolder tag, and a
		// reused view takes them back from that tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friendgrouplistitem, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.friendname);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		HashMap<String, Object> data = source.get(position);
		// Every row map must hold both friendname and isselected; any isselected value other than
		// "1" shows the unselected icon.
		holder.name.setText(data.get("friendname").toString());
		if ("1".equals(data.get("isselected").toString()))
			holder.selected.setImageResource(R.drawable.friendselect_selected);
		else
			holder.selected.setImageResource(R.drawable.friendselect_nomal);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		ImageView selected;
	}
}
