/*
 * Displays a flat list of exam-arrangement maps in which marker maps with Id -12 act as section
 * titles, as produced by KsAnpaiList.setHeaderData. getView chooses the layout per item: a marker
 * inflates childapp2 and keeps its single TextView as the tag, and any other item inflates
 * childapp13 and keeps a ViewHolder. A recycled view is reused only when its tag type matches the
 * row branch. Any exception while binding is printed and the view is returned as it stands.
 */
package com.zenretec.kaowu.kaodiansettings;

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

public  class  KsAnpaiListAdapter  extends BaseAdapter {
	  private LayoutInflater  mInflater;
	private  ArrayList<HashMap<String, Object>>  source;
	 private  Context mcontext;
	 static  class ViewHolder {  
		  	    
		 TextView KsName,StarTime,EndTime;   
		  } 
	 public   KsAnpaiListAdapter(Context context,ArrayList<HashMap<String, Object>> data){
		 this.mInflater = LayoutInflater.from(context);
		 source=data;
		 mcontext=context;
	 }
	@Override
	public int getCount() {
		 return  source.size();  
	}
 	@Override
	public Object getItem(int position) {
		  // Returns the position itself, not the map at that position.
		  return position; 
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		  try {
				HashMap<String, Object>  data=source.get(position);
				// Id goes through toString and Integer.valueOf, so both the Integer -12 of a
				// marker and a numeric String compare correctly.
				if(Integer.valueOf(data.get("Id").toString())==(-12)){
					          TextView  titlename=null;
							if (convertView == null) { 
								convertView = mInflater.inflate(R.layout.childapp2,null);
								titlename=(TextView)  convertView.findViewById(R.id.childname);
								convertView.setTag(titlename);
							}else{ 
								titlename=(TextView) convertView.getTag();
							}
					            convertView.setBackgroundColor(Color.GRAY);
					            titlename.setText(data. get("KsName").toString());
				}else {
				 ViewHolder holder=null;
				// A recycled title view carries a TextView tag, so it is inflated anew rather than
				// cast to ViewHolder.
				if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) { 
							convertView = mInflater.inflate(R.layout.childapp13 ,null);
							 holder = new ViewHolder();
						    holder.KsName=(TextView)  convertView.findViewById(R.id.childname1);
							holder.StarTime=(TextView)  convertView.findViewById(R.id.childname2);
							holder.EndTime=(TextView)  convertView.findViewById(R.id.childname3);
							convertView.setTag(holder);
				}else{ 
							 holder = (ViewHolder) convertView.getTag();
				}
					System.out.println("neir2:"+holder==null);
					System.out.println("neir:"+holder.KsName==null);
					 holder.KsName.setText(data.get("name").toString());
								String startime="考试人数："+data.get("ykrs").toString();
								String endtime="考室数："+data.get("kcs").toString();
								holder.StarTime.setText(startime);
								holder.EndTime.setText(endtime);
								holder.KsName.setTextColor(Color.BLACK);
								holder.StarTime.setTextColor(Color.BLACK);
								holder.EndTime.setTextColor(Color.BLACK);
							}
		} catch (Exception e) {
						// A missing key or a failed cast ends binding here, and the view is
						// returned as far as it was filled.
						e.printStackTrace();
					 }
		    return  convertView;  
	}
}
