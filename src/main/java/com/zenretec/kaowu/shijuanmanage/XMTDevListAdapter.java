/*
 * Renders each device map as a row of four text views: deviceName, deviceState, deviceSim after a
 * label, and an always-blank fourth field. The adapter reads the caller's list directly, so rows
 * added to that list appear once the caller calls notifyDataSetChanged.
 */
package com.zenretec.kaowu.shijuanmanage;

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

public class XMTDevListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	public XMTDevListAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		// Holds the caller's list, not a copy.
		this.source = data;
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Returns the position; XMTDevList2's click handlers rely on this to index their lists.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflates only when no recycled row is offered and keeps the text views in a ViewHolder
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp12, null);
			holder = new ViewHolder();
			holder.FName = (TextView) convertView.findViewById(R.id.childname);
			holder.FTime = (TextView) convertView.findViewById(R.id.childname2);
			holder.FUName = (TextView) convertView
					.findViewById(R.id.childname3);
			holder.FSize = (TextView) convertView.findViewById(R.id.childname4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// A map lacking one of these keys throws here, and the row keeps whatever text it
			// already had.
			holder.FName.setText(source.get(position).get("deviceName").toString());
			holder.FTime.setText(source.get(position).get("deviceState").toString());
			holder.FUName.setText("Sim卡号:" + source.get(position).get("deviceSim").toString());
			// Cleared on every bind so a recycled row shows nothing here.
			holder.FSize.setText("");
			holder.FTime.setTextColor(Color.GRAY);
			holder.FUName.setTextColor(Color.GRAY);
			holder.FSize.setTextColor(Color.GRAY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		TextView FName;
		TextView FTime;
		TextView FUName;
		TextView FSize;
	}

}
