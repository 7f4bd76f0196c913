/*
 * Supplies list rows that each show one record as "name(number)" in a single black TextView. The
 * constructor flag picks the fields used: customer name and phone, or user name and car number.
 * Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.zenretec.kaowu.personmanage;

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

public class PersonListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	/**
	 * true reads CustomerName and CustomerPhone; false reads UserName and CarNumber.
	 */
	private boolean isperson;

	public PersonListAdapter(Context context,
			ArrayList<HashMap<String, Object>> source, boolean isperson) {

		this.mInflater = LayoutInflater.from(context);
		this.source = source;
		this.isperson = isperson;

	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;// 装置器

		if (convertView == null) {// 如果当前没有在的话，先把它初始化

			convertView = mInflater.inflate(R.layout.childapp19, null);

			holder = new ViewHolder();

			holder.KsName = (TextView) convertView.findViewById(R.id.childname);

			convertView.setTag(holder);// 最后设置他为这个装置器

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		try {

			String text = "";
			if (isperson) {

				// The name is URL-decoded as UTF-8, while the phone is used exactly as stored.
				String sex = java.net.URLDecoder.decode(source.get(position)
						.get("CustomerName").toString(), "UTF-8");
				String xuehao = source.get(position).get("CustomerPhone")
						.toString();

				text = sex + "(" + xuehao + ")";

			} else {
				String sex = java.net.URLDecoder.decode(source.get(position)
						.get("UserName").toString(), "UTF-8");

				// In this branch both fields are URL-decoded.
				String xuehao = java.net.URLDecoder.decode(source
						.get(position).get("CarNumber").toString(), "UTF-8");

				text = sex + "(" + xuehao + ")";

			}
			
			holder.KsName.setText(text);

		} catch (Exception e) {

			e.printStackTrace();
		}

		holder.KsName.setTextColor(Color.BLACK);
		return convertView;
	}

	static class ViewHolder {
		TextView KsName;
	}

}
