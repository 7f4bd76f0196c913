/*
 * Feeds KDConditionSelection's condition list with exactly five rows, each pairing a fixed label
 * with a value read from the map passed in. Row positions line up with the activity's click
 * handling, and rows recycle inflated views through a ViewHolder tag.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class KDConditionSelectionAdapter extends BaseAdapter {
	
	private HashMap<String, Object> source;

	private LayoutInflater mInflater;

	public KDConditionSelectionAdapter(Context context, HashMap<String, Object> data) {
		mInflater = LayoutInflater.from(context);
		
		this.source = data;
	}

	public int getCount() {
		// Fixed at five to match the activity's positions 0–4; adding a row needs a matching case
		// here and a click branch there.
		return 5;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// Inflates and caches the two TextViews once per view; recycled views reuse them
			// through the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.childapp18, null);
				holder = new ViewHolder();
				// KsName
				holder.KsName = (TextView) convertView.findViewById(R.id.childname3);
				// StarTime
				holder.StarTime = (TextView) convertView.findViewById(R.id.childname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			switch (position) {
				case 0:
					// KsName
					holder.KsName.setText("开始日期");
					// StarTime
					holder.StarTime.setText((source.get("selectedstartdate").toString()).replace("T", " "));
					break;
	
				case 1:
					// KsName
					holder.KsName.setText("结束日期");
					// StarTime
					holder.StarTime.setText((source.get("selectedenddate").toString()).replace("T", " "));
					break;
				case 2:
					// KsName
					holder.KsName.setText("考区");
					// StarTime
					holder.StarTime.setText((source.get("selectedkaoqu").toString()));
					break;
				case 3:
					// KsName
					holder.KsName.setText("关键字");
					// StarTime
					holder.StarTime.setText((source.get("keywords").toString()));
					break;
				case 4:
					// KsName
					holder.KsName.setText("查询类别");
					// StarTime
					holder.StarTime.setText((source.get("chaxuntypename").toString()));
					break;
				default:
					break;
			}
			holder.KsName.setTextColor(Color.BLACK);
			holder.StarTime.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		TextView KsName;
		TextView StarTime;
	}
}
