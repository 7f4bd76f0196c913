/*
 * Binds a list of person maps to childapp13 rows showing the name plus labelled start and end
 * dates. A view holder caches the three TextViews on each inflated row, so recycled rows skip
 * findViewById.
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

public class PersonAnpailistAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	

	public PersonAnpailistAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		// The list passed in must be non-null, since the row count is read straight from it.
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the map; getItemId also returns the position, and
		// PersonAnpaiList's click handler uses that id as the index into its own list.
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
			convertView = mInflater.inflate(R.layout.childapp13, null);

			holder = new ViewHolder();
			
			holder.PersonName = (TextView) convertView.findViewById(R.id.childname1);		
			holder.StarTime = (TextView) convertView.findViewById(R.id.childname2);
			holder.EndTime=(TextView)convertView.findViewById(R.id.childname3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each map must hold name, startDate and endDate, as getPersonList always puts them; a
		// missing key would throw on toString.
		holder.PersonName.setText(source.get(position).get("name").toString());
		holder.StarTime.setText("开始时间:"+ source.get(position).get("startDate").toString());
		holder.EndTime.setText("结束时间:"+ source.get(position).get("endDate").toString());
		holder.PersonName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.GRAY);
		holder.EndTime.setTextColor(Color.GRAY);
		return convertView;
	}
	static class ViewHolder {
		
		TextView PersonName;		
		TextView StarTime;
		TextView EndTime;
	}
}
