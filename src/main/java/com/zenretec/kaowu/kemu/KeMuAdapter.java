/*
 * Binds subject rows, one HashMap per row, into the childapp10 layout, showing a name and start
 * and end times. It reads one of two key sets: "KsName"/"KsBgDate"/"KsEdDate" when satype is 0,
 * and "Name"/"startDate"/"endDate" otherwise. KeMuList passes 0 wherever it builds one. getView
 * reuses recycled rows through the ViewHolder kept in each row's tag.
 */
package com.zenretec.kaowu.kemu;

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

public class KeMuAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	/**
	 * The caller's list is held, not copied, so rows the caller appends show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String,Object>> source=null;
	/**
	 * Picks which key set getView reads from each row map.
	 */
	private int satype=0;
	public KeMuAdapter(Context context, ArrayList<HashMap<String,Object>> data,int satype) 
	{ 
		mInflater = LayoutInflater.from(context);  
		source=data;
		this.satype=satype;
	}
	
	public int getCount() {  
		return source.size();  
	}

	public Object getItem(int position) {  

		return position;  
	}

	public long getItemId(int position) {  

		return position;  
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Any exception while binding is printed, and the row view is still returned as far as it
		// was filled.
		try {
		ViewHolder holder;
		if (convertView == null) 
		{
			// Only a new row is inflated and has its three TextViews looked up; a recycled row
			// gets them back from its tag below.
			convertView = mInflater.inflate(R.layout.childapp10, null);  			

			holder = new ViewHolder();  
			holder.KsName=(TextView) convertView.findViewById(R.id.childname3); 
			holder.StarTime=(TextView) convertView.findViewById(R.id.childname); 
			holder.EndTime=(TextView) convertView.findViewById(R.id.childname2); 	

			convertView.setTag(holder);  

		}
		else 
		{   
			holder = (ViewHolder)convertView.getTag();  
		}  	
		if(satype==0)
		{
			holder.KsName.setText(source.get(position).get("KsName").toString());	
			String stime;
			// An empty start value gives an empty time; otherwise the first ten characters are
			// kept, enough for a yyyy-MM-dd date.
			if(source.get(position).get("KsBgDate").toString().length()>0)
			{
				stime=source.get(position).get("KsBgDate").toString().substring(0, 10);
			}
			else
			{
				stime="";
			}
			String startime="开始时间："+stime;
			String endtime="结束时间："+ (source.get(position).get("KsEdDate").toString().length()>0?(source.get(position).get("KsEdDate").toString().substring(0, 10)):"");
			holder.StarTime.setText(startime);	
			holder.EndTime.setText(endtime);
		}
		else
		{
			holder.KsName.setText(source.get(position).get("Name").toString());	
			String startime=source.get(position).get("startDate").toString();
			String endtime=source.get(position).get("endDate").toString();
			// A length over 9 means at least ten characters, so substring(0, 10) cannot overrun; a
			// shorter value is shown whole.
			if(startime.length()>9)
			{
				holder.StarTime.setText("开始时间："+startime.substring(0, 10));	
			}
			else
			{
				holder.StarTime.setText("开始时间："+startime);	
			}
			
			if(endtime.length()>9)
			{
				holder.EndTime.setText("结束时间："+(endtime.substring(0, 10)));
			}
			else
			{
				holder.EndTime.setText("结束时间："+(endtime));
			}
		}
		
		// The colour is set again on every bind, so a recycled row always ends up black.
		holder.KsName.setTextColor(Color.BLACK);
		holder.StarTime.setTextColor(Color.BLACK);
		holder.EndTime.setTextColor(Color.BLACK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;  	
	}

	/**
	 * Caches a row's three TextViews in the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder 
	{

		TextView KsName;  
		TextView StarTime;  
		TextView EndTime;  

	}     



}
