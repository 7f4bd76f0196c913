/*
 * Turns each saved record into a multi-line text row: three fields from the record's content plus
 * a formatted scan time. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.zenretec.zhunkaozheng;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;
import kszj.tools.MyToos;

public class ZhunKZHistorylistAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<HashMap<String, Object>> source;

	public ZhunKZHistorylistAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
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
		// ZhunKZHistory relies on this id being the position in order to index its list when a row
		// is tapped; getItem likewise returns the position, not the record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.childapp20, null);
			holder = new ViewHolder();
			holder.appname = (TextView) convertView.findViewById(R.id.itemname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// The content is split at "@@", and the part after it at "|", so "X@@A|B|C|D" shows A,
			// B and C. Content without "@@" or with fewer than three fields throws, and the
			// exception is only logged.
			String[] contentlist = source.get(position).get("content").toString().split("@@")[1].split("\\|");
			String mes = contentlist[0] + "\n" + contentlist[1] + "\n" + contentlist[2] + "\n" + "扫描时间："
					+ MyToos.convertTime2(source.get(position).get("time").toString());
			holder.appname.setText(mes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	static class ViewHolder {
		TextView appname;
	}

}
