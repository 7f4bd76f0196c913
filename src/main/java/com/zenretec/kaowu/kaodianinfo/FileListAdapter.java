/*
 * Binds a list of file maps to rows of the childapp12 layout showing the name, a blank time field,
 * the uploader and the size. getView inflates a row only when no recycled view is given and keeps
 * the row's four TextViews in a ViewHolder stored as the view tag, so recycled rows skip
 * findViewById.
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

public class FileListAdapter extends BaseAdapter {
	 static class ViewHolder {
		  TextView FName;
		  TextView FTime;
		  TextView FUName;	
		  TextView FSize;
		 }

private LayoutInflater mInflater;
private ArrayList<HashMap<String,Object>>source;
 /**
  * Keeps the caller's list by reference, so later changes to it show after notifyDataSetChanged.
  */
 public FileListAdapter(Context context,ArrayList<HashMap<String,Object>>data){
  mInflater = LayoutInflater.from(context);
  source=data;
 }

 @Override
 public int getCount() {
  return source.size();
 }

 @Override
 public Object getItem(int position) {
  // Returns the position rather than the row map; callers read rows from their own list by that
  // index.
  return position;
 }

 @Override
 public long getItemId(int position) {
  return position;
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
  ViewHolder holder;
  if (convertView == null) {
	  convertView = mInflater.inflate(R.layout.childapp12, null);
   holder = new ViewHolder();
   holder.FName = (TextView) convertView.findViewById(R.id.childname);
   holder.FTime = (TextView)convertView.findViewById(R.id.childname2);
   holder.FUName = (TextView)convertView.findViewById(R.id.childname3);
   holder.FSize = (TextView) convertView.findViewById(R.id.childname4);
   convertView.setTag(holder);
  } else {
   holder = (ViewHolder) convertView.getTag();
  }
  try{
	  String fuser=source.get(position).get("uploaduser").toString();
	  // An uploader given as the text "null", in any letter case, is shown as blank.
	  if (fuser==null||fuser.length()==0||fuser.equalsIgnoreCase("null")){
		  fuser="";
	  }
	  holder.FName.setText(source.get(position).get("FileName").toString());
	  holder.FTime.setText("");	  
	  holder.FUName.setText(fuser);
	  holder.FSize.setText(source.get(position).get("FileSize").toString());
	  holder.FName.setTextSize(18);
	  holder.FTime.setTextSize(13);
	  holder.FUName.setTextSize(13);
	  holder.FSize.setTextSize(13);
	  holder.FTime.setTextColor(Color.GRAY);
	  holder.FUName.setTextColor(Color.GRAY);
	  holder.FSize.setTextColor(Color.GRAY);
  }catch(Exception e){e.printStackTrace();}
  return convertView;
 }
}
