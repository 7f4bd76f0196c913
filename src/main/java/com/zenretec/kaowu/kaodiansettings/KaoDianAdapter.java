/*
 * Shows a list of maps as rows of two texts, the "kdmc" value and the "address" value, recycling
 * inflated views through a ViewHolder tag. The row count follows the list size, and getItem
 * returns the position rather than the map.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class KaoDianAdapter extends BaseAdapter {
	// 填充数据的list
	private ArrayList<HashMap<String, Object>> source;

	// 用来控制布局的LayoutInflater
	private LayoutInflater mInflater;

	public KaoDianAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		mInflater = LayoutInflater.from(context);

		this.source = data;
	}

	// 返回数据的条数
	public int getCount() {
		// Throws if the list passed to the constructor is null.
		return source.size();
	}

	// 返回position的数据
	public Object getItem(int position) {
		return position;
	}

	// 返回position的ID
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp17, null);
			holder = new ViewHolder();
			// KDName
			holder.KDName = (TextView) convertView.findViewById(R.id.childname3);
			// address
			holder.address = (TextView) convertView.findViewById(R.id.childname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// KDName
		holder.KDName.setText(source.get(position).get("kdmc").toString());
		// address
		holder.address.setText(source.get(position).get("address").toString());

		holder.KDName.setTextColor(Color.BLACK);
		holder.address.setTextColor(Color.BLACK);
		return convertView;
	}

	static class ViewHolder {
		TextView KDName;
		TextView address;
	}
}
