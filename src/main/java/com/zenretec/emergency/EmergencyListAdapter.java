/*
 * Turns each message map in the list into a row of emergencylistitem showing sender, text, time
 * and an unread marker. It holds the activity's own list, so rows appended there appear after
 * notifyDataSetChanged. getView reuses recycled rows through a ViewHolder stored in the view tag.
 */
package com.zenretec.emergency;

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

public class EmergencyListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, Object>>source;
	public EmergencyListAdapter(Context context,ArrayList<HashMap<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		// Stores the caller's list itself, which is what lets appends in EmergencyList show up.
		this.source=data;
	}
	@Override
	public int getCount() {
		return source.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the index, not the row map.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row only when none is recycled; otherwise it uses the holder kept in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.emergencylistitem, null);
			holder = new ViewHolder();
			holder.fromuser = (TextView) convertView.findViewById(R.id.fromuser);
			holder.status = (ImageView) convertView.findViewById(R.id.statusimg);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time=(TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
		    String fuser="";
		    fuser=source.get(position).get("user").toString();
		    // An empty or literal "null" sender hides the label, but the label's text is still set
		    // to the bare prefix.
		    if(fuser==null||fuser.length()==0||fuser.equalsIgnoreCase("null")){
			fuser="";
			holder.fromuser.setVisibility(View.GONE);
		    }else{
			holder.fromuser.setVisibility(View.VISIBLE);
		    }
	   	    holder.fromuser.setText("发送者:"+fuser);
		holder.content.setText(source.get(position).get("Message").toString());
		holder.time.setText(source.get(position).get("CreateOn").toString());;
		// Unread messages get a marker icon.
		boolean isshow=false;
		// Any sta other than this one string, including an empty one, shows the marker.
		if(!source.get(position).get("sta").toString().equalsIgnoreCase("已查看")){
		    isshow=true;
		}
		if (isshow == true) {
			holder.status.setBackgroundResource(R.drawable.online);
		} else {
			// Resource 0 clears the background, so a recycled row does not keep an earlier row's
			// marker.
			holder.status.setBackgroundResource(0);
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
    
	static class ViewHolder {
		TextView fromuser;
		ImageView status;
		TextView content;
		TextView time;
	}
}
