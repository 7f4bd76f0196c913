/*
 * Adapts an array of group strings to list rows, showing the text after "@" as the name and
 * swapping icons for the special entry 新建分组. Rows are recycled through ViewHolder tags, and the
 * item reported for a position is the position itself.
 */
package com.zenretec.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kszj.kwt.R;

public class FriendGroupAdapter extends BaseAdapter{
     private LayoutInflater mInflater;
     private String[] source;
     public FriendGroupAdapter(Context context,String[] data1){
    	 this.mInflater = LayoutInflater.from(context);
    	 source = data1;
     }
	@Override
	public int getCount() {
		// The array must be non-null; its length is the row count.
		return source.length;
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
		 // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friendgroupitem, null);
			holder = new ViewHolder();
			holder.add = (ImageView)convertView.findViewById(R.id.addgroup);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.accessory = (ImageView)convertView.findViewById(R.id.accessory);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		try{
		// An entry without "@" throws here; the exception is printed, and a recycled row keeps its
		// previous text and icons.
		String name = source[position].split("@")[1];
			holder.name.setText(name);
			// Only this name shows the add icon and hides the accessory image; every other name
			// shows the reverse.
			if(name.equalsIgnoreCase("新建分组")){
				holder.add.setVisibility(View.VISIBLE);
				holder.accessory.setVisibility(View.GONE);
			}else{
				holder.add.setVisibility(View.GONE);
				holder.accessory.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	static class ViewHolder{
		ImageView add;
		TextView name;
		ImageView accessory;
	}

}
