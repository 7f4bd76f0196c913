/*
 * Binds a list of maps to childapp17 rows showing the "kdmc" value and the "KsName" value. A view
 * holder caches the two TextViews for recycled rows. Binding errors are caught per row, so a bad
 * map does not stop the list from drawing.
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

public class TongJiKDAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	

	public TongJiKDAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the map; callers must index their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp17, null);

			holder = new ViewHolder();
			
			holder.KDName = (TextView) convertView.findViewById(R.id.childname3);		
			holder.address = (TextView) convertView.findViewById(R.id.childname);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// If a key is missing, toString throws and the catch leaves the row showing whatever text
		// a recycled view already had.
		try {
			holder.KDName.setText(source.get(position).get("kdmc").toString());

			holder.address.setText(source.get(position).get("KsName").toString());
			holder.KDName.setTextColor(Color.BLACK);
			
			holder.address.setTextColor(Color.BLACK);

			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return convertView;
	}
	static class ViewHolder {
		
		TextView KDName;		
		TextView address;
	}
}
