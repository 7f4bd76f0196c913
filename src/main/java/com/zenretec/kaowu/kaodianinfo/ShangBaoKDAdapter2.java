/*
 * Lists report summaries in the two-text row layout, without a ">" marker. The title comes from
 * "kdmc", or from "kq" when that text is empty or "null". The second line holds four counts, each
 * parsed from its map value's string form, with empty or "null" text becoming 0 and an absent
 * "filescount" also becoming 0. Views are reused through a ViewHolder tag, and any exception
 * during binding is printed, leaving the row's earlier text.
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

public class ShangBaoKDAdapter2 extends BaseAdapter { 
	 
	
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, Object>> source;
		
		public ShangBaoKDAdapter2(Context context,ArrayList<HashMap<String, Object>> mysources)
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
				
				
				// Fall back to the exam area name when no exam site name is present
				String kqname=source.get(position).get("kdmc").toString();
				// For example, kdmc "" or "NULL" with kq "A" shows "A". If "kdmc" itself is
				// absent, toString throws before this check and the fallback never runs.
				if(kqname==null||kqname.equalsIgnoreCase("")||kqname.equalsIgnoreCase("null"))
				{
					kqname=source.get(position).get("kq").toString();
				}
				holder.KDName.setText(kqname);
				
				String ykrsstr=source.get(position).get("ykrs").toString();
				String qkrsstr=source.get(position).get("qkrs").toString();
				
				String wjrsstr=source.get(position).get("wjrs").toString();
				
				int ykrs=0;
				int qkrs=0;
				int wjrs=0;
				
				// Empty text or "null" in any case leaves the count at 0. For example, "7" parses
				// to 7, and non-numeric text throws and is caught below.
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
				// "filescount" is the only optional key here; null becomes "" and so counts as 0.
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
				// For example, ykrs "40", qkrs "3", wjrs "null" and no filescount give "应考：40
				// 缺考：3   违纪：0   文件：0".
				holder.address.setText("应考："+ykrs+"   缺考："+qkrs+"   违纪："+wjrs+"   文件："+filescount);
				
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
