/*
 * Lists per-site report summaries using the three-text row layout: the "kdmc" name, a line of four
 * counts, and a ">" marker. Each count is parsed from its map value's string form. Empty text or
 * "null" in any case becomes 0. "filescount" may be absent altogether, while the other three keys
 * must be present. Views are reused through a ViewHolder tag, and any exception during binding is
 * printed, leaving the row's earlier text.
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

public class ShangBaoKDAdapter extends BaseAdapter { 
	 
	
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> source;
		
		public ShangBaoKDAdapter(Context context,ArrayList<HashMap<String, Object>> mysources)
		{
			this.mInflater = LayoutInflater.from(context);
			source=mysources;
					
		}
		
		public int getCount()
		{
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
				convertView = mInflater.inflate(R.layout.childapp11, null);
				holder = new ViewHolder();
				
				holder.KDName = (TextView) convertView.findViewById(R.id.childname3);
				holder.address = (TextView) convertView.findViewById(R.id.childname);
				holder.EndTime = (TextView) convertView.findViewById(R.id.childname2);
				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
				
			}
			try
			{
				
				holder.KDName.setText(source.get(position).get("kdmc").toString());
				
				// These three keys must exist: a null value makes toString throw, and binding
				// stops with only the name updated.
				String ykrsstr=source.get(position).get("ykrs").toString();
				String qkrsstr=source.get(position).get("qkrs").toString();
				
				String wjrsstr=source.get(position).get("wjrs").toString();
				
				int ykrs=0;
				int qkrs=0;
				int wjrs=0;
				
				// Empty or "null" text leaves 0, while other non-numeric text throws
				// NumberFormatException, which is caught below. For example, "12" gives 12 and
				// "NULL" gives 0.
				if(ykrsstr!=null&&!ykrsstr.equalsIgnoreCase("")&&!ykrsstr.equalsIgnoreCase("null"))
				{
					ykrs=Integer.valueOf(ykrsstr);
				}
				if(qkrsstr!=null&&!qkrsstr.equalsIgnoreCase("")&&!qkrsstr.equalsIgnoreCase("null"))
				{
					qkrs=Integer.valueOf(qkrsstr);
				}
				if(wjrsstr!=null&&!wjrsstr.equalsIgnoreCase("")&&!wjrsstr.equalsIgnoreCase("null"))
				{
					wjrs=Integer.valueOf(wjrsstr);
				}
				
				String filescountstr;
				// Unlike the counts above, an absent or null "filescount" is mapped to "" so that
				// it parses as 0 instead of throwing.
				if(source.get(position).get("filescount")==null)
				{
					filescountstr="";
				}
				else
				{
					filescountstr=source.get(position).get("filescount").toString();
				}
				
				int filescount=0;
				
				if(filescountstr!=null&&!filescountstr.equalsIgnoreCase("")&&!filescountstr.equalsIgnoreCase("null"))
				{
					filescount=Integer.valueOf(filescountstr);
				}
				// For example, ykrs "30", qkrs "", wjrs "1" and no filescount give "应考：30   缺考：0
				// 违纪：1   文件：0".
				holder.address.setText("应考："+ykrs+"   缺考："+qkrs+"   违纪："+wjrs+"   文件："+filescount);
				holder.EndTime.setText(">");
				
				holder.KDName.setTextColor(Color.BLACK);
				holder.address.setTextColor(Color.BLACK);
				holder.EndTime.setTextColor(Color.BLACK);
				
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
