/*
 * Shows one subject record as a fixed list of six rows, each with a label, the value stored under
 * a fixed key of the map, and a ">" marker on the rows the settings screen lets the user edit.
 * getView inflates a row only when no recycled view is given, keeps its three text views in a
 * ViewHolder stored as the view's tag, and on every call only rewrites the texts and colors. Every
 * key read in getView must be present in the map with a non-null value, because toString() is
 * called on it directly.
 */
package com.zenretec.kaowu.kemu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class EditKeMuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private HashMap<String, Object> source;

	public EditKeMuAdapter(Context context,
			HashMap<String, Object> setmesource) {
		mInflater = LayoutInflater.from(context);
		source = setmesource;
	}

	@Override
	public int getCount() {
		// Fixed at six to match the cases in getView's switch; adding a row means changing both.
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

		ViewHolder holder;
		if (convertView == null) {

			// The findViewById lookups run only on this first inflate; recycled rows get their
			// holder back from the tag.
			convertView = mInflater.inflate(R.layout.childapp11, null);
			holder = new ViewHolder();
			holder.KsName = (TextView) convertView
					.findViewById(R.id.childname3);
			holder.StarTime = (TextView) convertView
					.findViewById(R.id.childname);
			holder.EndTime = (TextView) convertView.findViewById(R.id.childname2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		// The position picks the map key: 0 Name, 1 startDate, 2 endDate, 3 SubjectCode, 4
		// adduser, 5 addtime. Rows 1 to 3 get ">" because those are the rows EditKeMuSettings
		// opens an editor for on click.
		switch (position) {
	case 0 :
		holder.KsName.setText("科目名称");
		holder.StarTime.setText(source.get("Name").toString());
		holder.EndTime.setText("");
		break;
	case 1:
		holder.KsName.setText("考试开始时间");
		holder.StarTime.setText(source.get("startDate").toString());
		holder.EndTime.setText(">");
		break;
	case 2:
		holder.KsName.setText("考试结束时间");
		holder.StarTime.setText(source.get("endDate").toString());
		holder.EndTime.setText(">");
		break;
	case 3:
		holder.KsName.setText("科目代码");
		holder.StarTime.setText(source.get("SubjectCode").toString());
		holder.EndTime.setText(">");
		break;
	case 4:
		holder.KsName.setText("添加人");
		holder.StarTime.setText(source.get("adduser").toString());
		holder.EndTime.setText("");
		break;
	case 5:
		holder.KsName.setText("添加时间");
		holder.StarTime.setText(source.get("addtime").toString());
		holder.EndTime.setText("");
		break;	
			default:
				break;
		}
		// Every row gets the same color, so a recycled view always ends up black whatever it
		// showed before.
		holder.KsName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.BLACK);
		holder.EndTime.setTextColor(Color.BLACK);
		return convertView;
	}

	static class ViewHolder {
		TextView KsName;
		TextView StarTime;
		TextView EndTime;

	}
}
