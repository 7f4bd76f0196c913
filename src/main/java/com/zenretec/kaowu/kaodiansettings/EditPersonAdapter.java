/*
 * Gives the edit screen's ListView six fixed rows, each a label paired with a value read from the
 * assignment map it was handed. It keeps that map as passed in, so values the activity puts into
 * it show up when the list is rebuilt. Rows 1, 2 and 5, which the activity makes editable, show
 * the accessory image.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class EditPersonAdapter extends BaseAdapter {
	private  LayoutInflater mInflater;
	private HashMap<String, Object> source;
	
	public EditPersonAdapter(Context context,HashMap<String, Object> data) {
		mInflater = LayoutInflater.from(context);
		this.source = data;
	}

	/**
	 * Always six rows, whatever the map holds; every key read by getView must be in the map.
	 */
	public int getCount() {
		return 6;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * Reuses recycled row views through the ViewHolder stored as their tag, and inflates and tags
	 * a new view only when none is given.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.childapp18, null);
			holder = new ViewHolder();
			holder.KsName = (TextView) convertView
					.findViewById(R.id.childname3);
			holder.StarTime = (TextView) convertView
					.findViewById(R.id.childname);
			
			holder.accessory = (ImageView) convertView.findViewById(R.id.pcimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Row positions must stay in step with the click handling in
		// EditPerSonSettings.setListView.
		switch (position) {
		case 0:
			holder.KsName.setText("人员姓名");
			holder.StarTime.setText(source.get("name").toString());
			holder.accessory.setVisibility(View.GONE);
			break;
		case 1:
			holder.KsName.setText("考试开始时间");
			holder.StarTime.setText(source.get("startDate").toString());
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.KsName.setText("考试结束时间");
			holder.StarTime.setText(source.get("endDate").toString());
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.KsName.setText("添加人");
			holder.StarTime.setText(source.get("adduser").toString());
			holder.accessory.setVisibility(View.GONE);
			break;
		case 4:
			holder.KsName.setText("添加时间");
			holder.StarTime.setText(source.get("addtime").toString());
			holder.accessory.setVisibility(View.GONE);
			break;
		case 5:
			holder.KsName.setText("是否组长");
			
			// Shows "是" when the stored text parses as true and "否" otherwise.
			holder.StarTime.setText(Boolean.valueOf(source.get("IsLeader").toString())?"是":"否");
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		}
		holder.KsName.setTextColor(0xff000000);
		holder.StarTime.setTextColor(0xff000000);
		return convertView;
	}
	static class ViewHolder {
		TextView KsName;
		TextView StarTime;
		ImageView accessory;
	}

}
