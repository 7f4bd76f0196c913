/*
 * Shows one statistics map as seven label/value rows. The row position picks both the fixed label
 * and the map key whose value is shown, so the row order is set by the switch in getView. A view
 * holder caches the row views for recycling.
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

public class TongJiKDInfoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private HashMap<String, Object> source;

	

	public TongJiKDInfoAdapter(Context context,
			HashMap<String, Object> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		// Fixed at seven to match cases 0 to 6 in getView, so the default branch is never reached;
		// adding a row means changing both places.
		return 7;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp18, null);

			holder = new ViewHolder();
			
			holder.KsName = (TextView) convertView.findViewById(R.id.childname3);		
			holder.StarTime = (TextView) convertView.findViewById(R.id.childname);
			holder.accessory = (ImageView) convertView.findViewById(R.id.pcimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// INVISIBLE hides the accessory image but keeps its space, so the label and value columns
		// line up across all rows.
		holder.accessory.setVisibility(View.INVISIBLE);
		switch (position) {
		case 0:
			holder.KsName.setText("省市");
			// Every key read here must be present and non-null, or toString throws; for example
			// position 2 shows the label for "kdmc" with that key's value.
			holder.StarTime.setText(source.get("shengshi").toString());
			break;
		case 1:
			holder.KsName.setText("考区");
			holder.StarTime.setText(source.get("kaoqu").toString());
			break;
		case 2:
			holder.KsName.setText("考点名称");
			holder.StarTime.setText(source.get("kdmc").toString());
			break;
		case 3:
			holder.KsName.setText("考试名称");
			holder.StarTime.setText(source.get("KsName").toString());
			break;
		case 4:
			holder.KsName.setText("考试开始时间");
			holder.StarTime.setText(source.get("KsBgDate").toString());
			break;
		case 5:
			holder.KsName.setText("考试结束时间");
			holder.StarTime.setText(source.get("KsEdDate").toString());
			break;
		case 6:
			
			holder.KsName.setText("考点人员");
			holder.StarTime.setText(source.get("kdry").toString());
			break;
		default:
			break;
		}
		holder.KsName.setTextColor(Color.BLACK);
		// setTextSize(float) uses sp units, so labels scale with the user's font setting.
		holder.KsName.setTextSize(18);
		holder.StarTime.setTextColor(Color.BLACK);
		
		return convertView;
	}
	static class ViewHolder {
		
		TextView KsName;		
		TextView StarTime;
		ImageView accessory;
	}
}
