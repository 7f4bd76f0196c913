/*
 * Lists records as rows showing the "name" value and a "准考证号：" line with the "zkzh" value, using
 * the two-text row layout. A view is inflated only when none is recycled, and its text views are
 * kept in a ViewHolder tag. If either key is absent, toString throws; the exception is printed and
 * the row keeps its earlier text.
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

public class WeiJiAdapter extends BaseAdapter { 
	 
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> source;
		
		public WeiJiAdapter(Context context,ArrayList<HashMap<String, Object>> mysources)
		{
			this.mInflater = LayoutInflater.from(context);
			source=mysources;
					
		}
		
		public int getCount()
		{
			// The row count is the list size, and position indexes source directly in getView.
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
			try
			{
				
				holder.KDName.setText(source.get(position).get("name").toString());
				holder.address.setText("准考证号："+source.get(position).get("zkzh").toString());
				
				// Colours are set on every bind, so reused rows always show black text.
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
			TextView EndTime;
		}
		
		

	}
