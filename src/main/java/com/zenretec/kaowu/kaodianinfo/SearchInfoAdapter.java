/*
 * Lists search results in one of three row formats, chosen by the infotype fixed at construction.
 * Type 0 shows "kdmc" with the "ykrs" and "qkrs" counts. Type 1 shows "wjname" with "zkzh". Any
 * other value shows "kdmc" with "startDate" and "endDate" on two lines. Views are recycled through
 * a ViewHolder tag. An absent key makes the row keep its old text while the exception is printed.
 */
package com.zenretec.kaowu.kaodianinfo;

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

public class SearchInfoAdapter extends BaseAdapter { 
	 
	   
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> source;
		/**
		 * 0 and 1 select specific formats; every other value falls through to the start and end
		 * time format.
		 */
		private int infotype;
		
		public SearchInfoAdapter(Context context,ArrayList<HashMap<String, Object>> mysources,int Myinfotype)
		{
			this.mInflater = LayoutInflater.from(context);
			source=mysources;
			infotype=Myinfotype;
				
		}
		
		public int getCount()
		{
			// The row count is the list size; an empty list shows no rows.
			return source.size();
		}

		public Object getItem(int position)
		{
			return position;
			
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{				
				convertView = mInflater.inflate(R.layout.childapp17, null);
				holder = new ViewHolder();
				
				holder.KDName = (TextView) convertView.findViewById(R.id.childname3);
				holder.address = (TextView) convertView.findViewById(R.id.childname);
				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
				
			}
			// The try covers only the data binding, so a layout problem above still propagates
			// while bad data does not.
			try
			{
				if(infotype==0)
				{
					holder.KDName.setText(source.get(position).get("kdmc").toString());
					// For example, ykrs 30 and qkrs 2 give "应考:30   缺考:2", with three spaces
					// between the parts.
					holder.address.setText("应考:"+source.get(position).get("ykrs").toString()+"   缺考:"+source.get(position).get("qkrs").toString());
				}
				else if(infotype==1)
				{
					holder.KDName.setText(source.get(position).get("wjname").toString());
					holder.address.setText("准考证号:"+(source.get(position).get("zkzh").toString()));
				}
				else
				{
					holder.KDName.setText(source.get(position).get("kdmc").toString());
					// The "\n" puts the end time on a second line of the same text view.
					holder.address.setText("开始时间:"+source.get(position).get("startDate").toString()+"\n结束时间:"+source.get(position).get("endDate").toString());
				}
				
				
				holder.KDName.setTextColor(Color.BLACK);
				holder.address.setTextColor(Color.BLACK);
				
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return convertView;

		}

		static class ViewHolder
		{
			TextView KDName;
			TextView address;

		}
		
		

	}
