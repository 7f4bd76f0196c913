/*
 * Adapter that shows each App of one menu level as a single row with its name. The rows are reused
 * through a ViewHolder kept in the view's tag.
 */
package kszj.kwt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kszj.tools.App;

/**
 * Rows of ChildAppList: the name of each entry of one level of the app menu.
 */
public class ChildApplistAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<App> source;

	public ChildApplistAdapter(Context context, ArrayList<App> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty instead of failing.
		return source == null ? 0 : source.size();
	}

	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is none to recycle; reused rows keep their holder
		// in the tag, so findViewById runs once per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp15, null);
			holder = new ViewHolder();
			holder.appname = (TextView) convertView.findViewById(R.id.childname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.appname.setText(source.get(position).getName());
		return convertView;
	}

	static class ViewHolder {
		TextView appname;
	}
}
