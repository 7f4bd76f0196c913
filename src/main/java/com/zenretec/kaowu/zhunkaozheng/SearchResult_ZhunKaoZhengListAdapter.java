/*
 * Backs the result screen's ListView with the label/value maps built by SearchResult_ZhunKaoZheng,
 * one row per map. The list is kept by reference, so changes to it show after
 * notifyDataSetChanged.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

/**
 * 考生信息的适配器：每行一个名称和它的值（label/value）
 */
public class SearchResult_ZhunKaoZhengListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>> source;

	public SearchResult_ZhunKaoZhengListAdapter(Context context, ArrayList<HashMap<String, Object>> source) {
		mInflater = LayoutInflater.from(context);
		this.source = source;
	}

	public int getCount() {
		return source.size();
	}

	public Object getItem(int position) {
		return source.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent means the XML root's layout params are not applied.
			// Recycled rows skip inflation and have both texts rebound.
			convertView = mInflater.inflate(R.layout.searchresult_zhunkaozheng_listitem, null);
		}
		((TextView) convertView.findViewById(R.id.item_title)).setText(source.get(position).get("label").toString());
		((TextView) convertView.findViewById(R.id.item_content)).setText(source.get(position).get("value").toString());
		return convertView;
	}
}
