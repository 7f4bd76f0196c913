/*
 * Binds each scan-history row map to a list item, showing the name, the ID card and a pass or fail
 * label on alternating grey and white backgrounds. getView inflates the item layout, gathers its
 * child views into a ViewHolder and stores the holder in the view's tag. Any exception during
 * binding is printed, and the view is returned filled only as far as it got.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

/**
 * 准考证扫描 历史记录的适配器类
 * */
public class KCHistoryListAdapter extends BaseAdapter {

	private Context mcontext;
	public ArrayList<HashMap<String, Object>> source;
	private LayoutInflater mInflater;

	public KCHistoryListAdapter(Context context,
			ArrayList<HashMap<String, Object>> source) {

		this.mInflater = LayoutInflater.from(context);
		mcontext = context;
		// A null source becomes an empty list, so getCount returns 0 instead of throwing.
		this.source = source != null ? source
				: new ArrayList<HashMap<String, Object>>();
	}

	public int getCount() {

		return source.size();
	}

	public Object getItem(int position) {

		// Returns the position itself, not the row map; row data is read from source directly.
		return position;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		try {

			// A fresh view is inflated on every call and convertView is not reused, so the tag
			// read next is normally empty and the holder is built from this view's children.
			convertView = mInflater.inflate(R.layout.kchistorylistitem, null);
			KCHistoryListAdapter.ViewHolder holder = (KCHistoryListAdapter.ViewHolder) convertView
					.getTag();
			if (holder == null) {
				holder = new KCHistoryListAdapter.ViewHolder();

				holder.name = (TextView) convertView.findViewById(R.id.childname);
				holder.idcard = (TextView) convertView
						.findViewById(R.id.childname2);
				holder.allow = (TextView) convertView
						.findViewById(R.id.childname3);
				holder.linear = (LinearLayout) convertView
						.findViewById(R.id.item_linear);

			} else {
				holder = (KCHistoryListAdapter.ViewHolder) convertView.getTag();
			}

			// Even positions get light grey (248,248,248) and odd positions white, e.g. rows 0, 2
			// and 4 are grey.
			if (position % 2 == 0) {
				holder.linear.setBackgroundColor(Color
						.rgb(248, 248, 248));
			} else {
				holder.linear.setBackgroundColor(Color.WHITE);
			}

			holder.name.setText("姓名:"
					+ source.get(position).get("name").toString());
			holder.idcard.setText("身份证:"
					+ source.get(position).get("idcard").toString());

			// allow is parsed as an integer: 1 shows 通过 (pass) and any other number shows 不通过
			// (fail); a non-numeric value throws, is caught below, and leaves the label unset.
			if (Integer.valueOf(source.get(position).get("allow").toString()) == 1) {

				holder.allow.setText("通过");
			} else {

				holder.allow.setText("不通过");
			}
			// Stores the holder so that a later read of this view's tag returns it.
			convertView.setTag(holder);

		} catch (Exception e) {

			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the four child views of one item so they are looked up once per inflated view.
	 */
	static class ViewHolder {

		TextView name, idcard, allow;
		LinearLayout linear;
	}
}
