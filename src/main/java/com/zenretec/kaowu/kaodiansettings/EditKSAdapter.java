/*
 * Shows one exam record as a fixed list of eight label and value rows. getView picks the label and
 * the map key by row position and reuses inflated rows through ViewHolder tags. Rows 4 and 5 show
 * the accessory image and the others hide it. getItem and getItemId return the position itself, so
 * callers work with row indexes rather than data objects.
 */
package com.zenretec.kaowu.kaodiansettings;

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

public class EditKSAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The record must hold non-null values under name, KsName, startDate, endDate, ykrs, kcs,
	 * adduser and addtime, since each row calls toString on its value.
	 */
	private HashMap<String, Object> source;
	
	static class ViewHolder {
		TextView StarTime;
		TextView KsName;
		ImageView accessory;
	}
	
	public EditKSAdapter(Context context, HashMap<String, Object> data) {
		mInflater = LayoutInflater.from(context);
		source=data;
	}

	/**
	 * The annotation covers reading GONE and VISIBLE through the convertView instance. Each case
	 * sets visibility because a recycled view keeps the previous row's state.
	 */
	@SuppressWarnings("static-access")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// New rows are inflated once and their three views cached in the tag; recycled rows read
		// them back from it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp18, null);
			holder = new ViewHolder();
			holder.KsName = (TextView) convertView.findViewById(R.id.childname3);
			holder.StarTime= (TextView) convertView.findViewById(R.id.childname);
			holder.accessory=(ImageView) convertView.findViewById(R.id.pcimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		switch(position){
		case 0:
			holder.KsName.setText("科目名称");
			holder.StarTime.setText(source.get("name").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		case 1:
			holder.KsName.setText("考试名称");
			holder.StarTime.setText(source.get("KsName").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		case 2:
			holder.KsName.setText("考试开始时间");
			holder.StarTime.setText(source.get("startDate").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		case 3:
			holder.KsName.setText("考试结束时间");
			holder.StarTime.setText(source.get("endDate").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		case 4:
			holder.KsName.setText("考试人数");
			String ksrs=source.get("ykrs").toString();
			if (ksrs==null) ksrs="";
			holder.StarTime.setText(ksrs);
			holder.accessory.setVisibility(convertView.VISIBLE);
			break;
		case 5:
			holder.KsName.setText("考室数");
			String s=source.get("kcs").toString();
			if (s==null) s="";
			holder.StarTime.setText(s);
			holder.accessory.setVisibility(convertView.VISIBLE);
			break;
		case 6:
			holder.KsName.setText("安排人");
			holder.StarTime.setText(source.get("adduser").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		case 7:
			holder.KsName.setText("安排时间");
			holder.StarTime.setText(source.get("addtime").toString());
			holder.accessory.setVisibility(convertView.GONE);
			break;
		}
		
		// The colors are reapplied on every call, so recycled rows get the same style.
		holder.KsName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.BLACK);
		return convertView;
	}
	
	@Override
	public int getCount() {
		
		// Must match cases 0 to 7 in getView; a higher count would produce rows that no case
		// fills.
		return 8;
	}

	@Override
	public Object getItem(int position) {
		
		return position;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
}
