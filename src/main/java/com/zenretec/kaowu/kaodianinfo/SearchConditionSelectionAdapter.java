/*
 * Shows the current search criteria as a list of exactly five rows, each pairing a fixed label
 * with a value read from the supplied map. getView inflates the two-text row layout only when no
 * recycled view is given, and keeps its text views in a ViewHolder stored as the view's tag. It
 * then picks the label and map key by position. If a key is absent, get returns null and toString
 * throws; the exception is printed and the row keeps whatever text it already had.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class SearchConditionSelectionAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	/**
	 * Stored as passed in and read again on every getView call, so the values shown are those in
	 * the map when the row is drawn.
	 */
	private HashMap<String, Object> source;
	
	
	public SearchConditionSelectionAdapter(Context context,HashMap<String, Object> mysources)
	{
		this.mInflater = LayoutInflater.from(context);
		source=mysources;
	}
	
	public int getCount()
	{
		// Fixed number of rows: start date, end date, exam area, keywords, query type
		return 5;
	}

	/**
	 * Returns the position itself rather than a row object, since the rows come from fixed keys
	 * and not from a list.
	 */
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
		try
		{
			
			if (convertView == null)
			{				
				// Inflated with a null parent, so the list view attaches the row itself.
				convertView = mInflater.inflate(R.layout.childapp18, null);
				holder = new ViewHolder();
				
				holder.KsName = (TextView) convertView.findViewById(R.id.childname3);
				holder.StarTime = (TextView) convertView.findViewById(R.id.childname);
				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
				
			}
			switch(position)
			{
				case 0:
					holder.KsName.setText("开始日期");
					// replace swaps every "T" in the string for a space, not only the one between
					// date and time.
					holder.StarTime.setText((source.get("selectedstartdate").toString()).replace("T", " "));
					
					break;
				case 1:
					holder.KsName.setText("结束日期");
					holder.StarTime.setText((source.get("selectedenddate").toString()).replace("T", " "));
					
					break;
				case 2:
					holder.KsName.setText("考区");
					holder.StarTime.setText(source.get("selectedkaoqu").toString());
					
					break;
				case 3:
					holder.KsName.setText("关键字");
					holder.StarTime.setText(source.get("keywords").toString());
					
					break;
				case 4:
					holder.KsName.setText("查询类别");
					holder.StarTime.setText(source.get("chaxuntypename").toString());
					
					break;
			}
			// Colours are reapplied on every bind, so a recycled row always ends up black.
			holder.KsName.setTextColor(Color.BLACK);
			holder.StarTime.setTextColor(Color.BLACK);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return convertView;

	}

	static class ViewHolder
	{
		TextView KsName;
		TextView StarTime;
		
	}
	
	

}
