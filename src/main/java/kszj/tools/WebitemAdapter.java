/*
 * Adapts a list of WebItems to a ListView, one row per item showing only its title; getItem hands
 * back the WebItem itself.
 */
package kszj.tools;

import java.util.ArrayList;

import kszj.kwt.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** WebIndex's rows: the title of each link or folder. */
public class WebitemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<WebItem> items;

	public WebitemAdapter(Context context, ArrayList<WebItem> items) {
		this.inflater = LayoutInflater.from(context);
		// A null list becomes an empty one, so getCount returns 0. A given list is kept, not
		// copied, so later changes to it show after notifyDataSetChanged.
		this.items = items == null ? new ArrayList<WebItem>() : items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is offered. attachToRoot false lets the
			// parent supply layout params without adding the row itself.
			convertView = inflater.inflate(R.layout.childapp, parent, false);
		}
		((TextView) convertView.findViewById(R.id.childname)).setText(items.get(position).getTitle());
		return convertView;
	}
}
