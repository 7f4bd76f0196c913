/*
 * Adapter for the fixed six-row condition list. Each row pairs a label with the matching display
 * name from the map that ConditionSelection2 builds.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class ConditionSelectionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Read on every getView; each key used below must map to a non-null value, since toString is
	 * called on it.
	 */
	private HashMap<String,Object> source;

	public ConditionSelectionAdapter(Context context,HashMap<String,Object> info) {
		this.mInflater = LayoutInflater.from(context);
		this.source =info;
	}

	@Override
	public int getCount() {
		// The row count is fixed at six, in the same order as the activity's request codes.
		return 6;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
		ViewHolder holder;
		// Inflated rows keep a ViewHolder in their tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate( R.layout.childapp18, null);
			holder = new ViewHolder();
			holder.KsName = (TextView) convertView.findViewById(R.id.childname3);
			holder.StarTime = (TextView) convertView.findViewById(R.id.childname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each position maps to one map key: 0 year, 1 type, 2 exam, 3 subject, 4 area, 5 site.
		switch(position){
		case 0:
			holder.KsName.setText("考试年度");
			holder.StarTime.setText(source.get("selectedyearname").toString());
			break;
		case 1:
			holder.KsName.setText("考试类别");
			holder.StarTime.setText(source.get("selectedkstypename").toString());
			break;
		case 2:
			holder.KsName.setText("考试名称");
			holder.StarTime.setText(source.get("selectedksname").toString());
			break;
		case 3:
			holder.KsName.setText("考试科目");
			holder.StarTime.setText(source.get("selectedkskmname").toString());
			break;
		case 4:
			holder.KsName.setText("考区");
			holder.StarTime.setText(source.get("selectedkaoqu").toString());
			break;
		case 5:
			holder.KsName.setText("考点");
			holder.StarTime.setText(source.get("selectedkdname").toString());
		}


		holder.KsName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.BLACK);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		TextView KsName;
		TextView StarTime;
		
	}
}
