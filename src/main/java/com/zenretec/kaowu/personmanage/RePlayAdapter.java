/*
 * Feeds a fixed two-row list for choosing a replay time range. Row 0 shows the map's startDate and
 * row 1 its endDate. The map is read on every getView, so a rebuilt adapter shows any values put
 * in it since.
 */
package com.zenretec.kaowu.personmanage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class RePlayAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private HashMap<String, Object> source;

	public RePlayAdapter(Context context,HashMap<String, Object> data) {
		mInflater = LayoutInflater.from(context);
		source=data;
	}

	public int getCount() {
		// Always two rows, matching the two positions that getView fills.
		return 2;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflated rows carry their ViewHolder as a tag, so a recycled row skips findViewById.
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
		switch (position) {
		case 0:
			holder.KsName.setText("开始时间");
			// Both keys must be in the map, or toString throws on null; the caller puts empty
			// strings there at start.
			holder.StarTime.setText(source.get("startDate").toString());
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.KsName.setText("结束时间");
			holder.StarTime.setText(source.get("endDate").toString());
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		holder.KsName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.BLACK);
		return convertView;
	}

	static class ViewHolder {
		TextView KsName;
		TextView StarTime;
		ImageView accessory;
	}
}
