/*
 * Feeds ShijuanLog's list of log strings to a ListView, one gray 15sp text row per string, and
 * recycles rows through a ViewHolder kept in each row's tag.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kszj.kwt.R;

public class ShijuanLogAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private ArrayList<String> source;
	public ShijuanLogAdapter(Context context,ArrayList<String> data){ 
	    mInflater=LayoutInflater.from(context);
	    // Stores the caller's list itself, so later changes to it show up after
	    // notifyDataSetChanged.
	    source=data;
	}
	public int getCount(){
		return source.size();
	}

	public Object getItem(int position){
		// Returns the position, not the string; to get the text, index source.
		return position;
	}

	public long getItemId(int position){
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		// Inflates and looks up the TextView only for a new row; recycled rows reuse the holder
		// stored with setTag.
		if(convertView==null)
		{
			convertView=mInflater.inflate(R.layout.childapp2, null);
			holder=new ViewHolder();
			holder.content=(TextView)convertView.findViewById(R.id.childname);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		try{
			holder.content.setText(source.get(position));
			// Size and colour are set on every bind, so recycled rows always end up with the same
			// look.
			holder.content.setTextSize(15);
			holder.content.setTextColor(Color.GRAY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return convertView;
	}

	static class ViewHolder
	{
		TextView content;
		
	}

}
