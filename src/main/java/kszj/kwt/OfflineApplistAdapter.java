/*
 * Shows one row per string in the given array, inflating a single-text layout for each new row. A
 * holder stored as the row's tag lets recycled rows skip the view lookup.
 */
package kszj.kwt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class OfflineApplistAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] source;
	
	
	public OfflineApplistAdapter(Context context, String[] data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	    }

	    
	@Override
	public int getCount() {
		return source.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the string, so callers read the label from their own
		// array.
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
			convertView = mInflater.inflate(R.layout.childapp16,
					null);
			holder = new ViewHolder();
			holder.appname = (TextView) convertView
					.findViewById(R.id.childname);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries the holder that was attached when it was first
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		try {
		holder.appname.setText(source[position]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView appname;
	}
}
