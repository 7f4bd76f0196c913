/*
 * Supplies seven fixed label-and-value rows describing an absence report for one exam site, all
 * read from a single map passed in at construction. Each row uses three TextViews: a label, the
 * value, and a trailing marker that is blank except on row 4, which shows ">". getView reuses rows
 * through a ViewHolder tag and fills them with a switch on position, each case in its own try
 * block. It then sets all three texts black whichever case ran.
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

public class QueKaoInfoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private HashMap<String,Object> source;//考点信息
	public QueKaoInfoAdapter(Context context,HashMap<String,Object> data)
	{
		mInflater=LayoutInflater.from(context);
		source=data;
		
	}
	@Override
	public int getCount() {
		// The row count is fixed at seven, matching cases 0 to 6 of getView.
		return 7;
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
		ViewHolder holder = null;
	    // New rows are inflated once and their three views cached in the tag; the label sits in
	    // childname3, the value in childname and the marker in childname2.
	    if(convertView==null){
	    	convertView = mInflater.inflate(R.layout.childapp11, null);
	    	holder = new ViewHolder();
	    	holder.KsName= (TextView)convertView.findViewById(R.id.childname3);
	    	holder.StarTime= (TextView)convertView.findViewById(R.id.childname);
	    	holder.EndTime= (TextView)convertView.findViewById(R.id.childname2);
    		convertView.setTag(holder);
	    }
	    else{
	    	holder=(ViewHolder)convertView.getTag();
	    }
	    switch(position)
	    {
	    case 0:
	    	try
	    	{
	    		holder.KsName.setText("考点名称");
	    		holder.StarTime.setText(source.get("kdmc").toString());
		    	// Clearing the trailing text matters because a recycled view may have come from
		    	// row 4 and still show its marker.
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 1:
	    	try
	    	{
	    		holder.KsName.setText("上报人");
	    		holder.StarTime.setText(source.get("sbr").toString());
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 2:
	    	try
	    	{
		    	
		    	holder.KsName.setText("上报时间");
		    	holder.StarTime.setText(source.get("sbsj").toString());
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 3:
	    	try
	    	{
		    	
		    	holder.KsName.setText("应考");
		    	// Every count goes through the same normalization. An empty string or the text
		    	// null (any case) becomes 0; otherwise Integer.valueOf parses it, so "12" and
		    	// "012" both show 12. A non-integer such as "3.5" throws, and the catch keeps the
		    	// previous value text.
		    	String ykrsstr=source.get("ykrs").toString();
		    	int ykrs=0;
		    	if (ykrsstr==null||ykrsstr.equalsIgnoreCase("")||ykrsstr.equalsIgnoreCase("null")) {
		    		ykrs=0;
		    	}
		    	else {
		    		ykrs=Integer.valueOf(ykrsstr);
				}
		    	holder.StarTime.setText(ykrs+"");
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 4:
	    	try
	    	{
		    	
		    	holder.KsName.setText("缺考");
		    	String qkrsstr=source.get("qkrs").toString();
		    	int qkrs=0;
		    	if (qkrsstr==null||qkrsstr.equalsIgnoreCase("")||qkrsstr.equalsIgnoreCase("null")) {
		    		qkrs=0;
		    	}
		    	else {
		    		qkrs=Integer.valueOf(qkrsstr);
				}
		    	System.out.println("缺考："+qkrs);
		    	holder.StarTime.setText(qkrs+"");
		    	// The marker appears only on the absence row.
		    	holder.EndTime.setText(">");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 5:
	    	try
	    	{
		    	
		    	holder.KsName.setText("违纪人数");
		    	String wjrsstr=source.get("wjrs").toString();
		    	int wjrs=0;
		    	if (wjrsstr==null||wjrsstr.equalsIgnoreCase("")||wjrsstr.equalsIgnoreCase("null")) {
		    		wjrs=0;
		    	}
		    	else {
		    		wjrs=Integer.valueOf(wjrsstr);
				}
		    	System.out.println("违纪："+wjrs);
		    	holder.StarTime.setText(wjrs+"");
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 6:
	    	try
	    	{
		    	
		    	holder.KsName.setText("文件数");
		    	String filescountstr=source.get("filescount").toString();
		    	int filescount=0;
		    	if (filescountstr==null||filescountstr.equalsIgnoreCase("")||filescountstr.equalsIgnoreCase("null")) {
		    		filescount=0;
		    	}
		    	else {
		    		filescount=Integer.valueOf(filescountstr);
				}
		    	holder.StarTime.setText(filescount+"");
		    	holder.EndTime.setText("");
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	   
	   
	    }
	    
	    // Colors are applied after the switch so every row ends black, including one whose case
	    // threw.
	    holder.KsName.setTextColor(Color.BLACK);
	    holder.StarTime.setTextColor(Color.BLACK);
	    holder.EndTime.setTextColor(Color.BLACK);
	    return convertView;
	}
	 /**
	  * Holds the label, value and marker views of one row.
	  */
	 static class ViewHolder // views
     {
		 TextView KsName;
		 TextView EndTime;
		 TextView StarTime;
     }
}
