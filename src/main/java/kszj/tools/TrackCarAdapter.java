/*
 * Binds a list of string-keyed maps to list rows, one row per map, showing a company name, a
 * device id, a user and number pair, and a vehicle-type icon. Each inflated row keeps its child
 * views in a holder stored as its tag, so recycled rows are refilled without another lookup.
 */
package kszj.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class TrackCarAdapter extends BaseAdapter {
	
	private LayoutInflater minflater;
	private ArrayList<HashMap<String, Object>> source;

	public TrackCarAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		source = data;
		minflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the map stored at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = minflater.inflate(R.layout.trackcaritem, null);
			holder = new Holder();
			holder.carType = (ImageView) convertView.findViewById(R.id.cartype);
			holder.companyName = (TextView) convertView.findViewById(R.id.companyname);
			holder.devId = (TextView) convertView.findViewById(R.id.deviceid);
			holder.user_number = (TextView) convertView.findViewById(R.id.user_number);
			// Without this tag, the else branch below would have no holder to reuse.
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		holder.companyName.setText(source.get(position).get("companyname").toString());
		holder.devId.setText(source.get(position).get("deviceid").toString());
		// For example, car_user "A" and car_number "12" show as "A_12"; a missing key throws
		// NullPointerException at toString.
		holder.user_number.setText(source.get(position).get("car_user").toString() + "_" + source.get(position).get("car_number").toString());
		// icon depends on the vehicle type id
		if(Integer.valueOf(source.get(position).get("typeid").toString()) == 1){
			// Only a typeid that parses to 1 reaches here, and a non-numeric typeid throws
			// NumberFormatException before either branch.
			holder.carType.setBackgroundResource(R.drawable.showplan1o);
		}else {
			holder.carType.setBackgroundResource(R.drawable.showplan1p);
		}
		return convertView;
	}
	
	/**
	 * Caches one row's four child views.
	 */
	static class Holder {
		ImageView carType;
		TextView companyName;
		TextView devId;
		TextView user_number;
	}

}
