/*
 * Adapts a flat list of exam-arrangement maps into grouped sections, one per distinct "KsName"
 * value. The constructor runs setHeaderData once to fill headernames (section order) and sourcedic
 * (rows per section); every other method reads only those two structures. GroupBaseAdapter asks
 * for section and row counts and views through the four overridden methods. Section headers and
 * rows inflate the same layout and holder: headers turn grey and hide two fields, and rows restore
 * them. Tapping a row opens EditKSSettings with that row's map as the "info" extra.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public  class  KsAnpaiAdapter  extends GroupBaseAdapter {
 	 private LayoutInflater  mInflater;
 	private  ArrayList<HashMap<String, Object>>  source;
	 private  Context mcontex;
	 /**
	  * Distinct KsName values in first-seen order; a section index is a position in this list.
	  */
	 private ArrayList<String > headernames;
	 /**
	  * KsName to its rows, kept in source order; rebuilt on each setHeaderData call.
	  */
	 private HashMap<String, ArrayList<HashMap<String, Object>>> sourcedic;
	 public   KsAnpaiAdapter(Context context,ArrayList<HashMap<String, Object>> source){
			 this.mInflater = LayoutInflater.from(context);
			 this.source=source;
			 mcontex=context;
			 // Must exist before setHeaderData runs, because that method appends to it.
			 headernames=new ArrayList<String>();
			 setHeaderData();

		 }
		
	@Override
	public int getRowCount(int section) {
		// Example: KsName values A, B, A give headernames [A, B] and sourcedic A->[row0, row2],
		// B->[row1], so section 0 has 2 rows and section 1 has 1.
		String headername = headernames.get(section);
		return   getheaderSectionCount(headername); 
	}

	@Override
	public View getRowView(final int row, final int section, int position,
			View convertView, ViewGroup parent) {
				 try {
					String headername = headernames.get(section);
					final	HashMap<String,Object>   data=sourcedic.get(headername).get(row);
					 ViewHolder holder=null;
					if (convertView == null) { 
						convertView = mInflater.inflate(R.layout.childapp13 ,null);
						 holder = new ViewHolder();
					    holder.KmName=(TextView)  convertView.findViewById(R.id.childname1);
						holder.Ksrs=(TextView)  convertView.findViewById(R.id.childname2);
						holder.Kss=(TextView)  convertView.findViewById(R.id.childname3);
						convertView.setTag(holder);
					}else{
						 holder = (ViewHolder) convertView.getTag();
					}
					 // Headers share this layout and holder but turn grey and hide the two count
					 // fields, so a row resets colour and visibility in case it is handed a view
					 // last used as a header.
					 convertView.setBackgroundColor(Color.WHITE);
					    holder.Ksrs.setVisibility(View.VISIBLE); 
					    holder.Kss.setVisibility(View.VISIBLE);  
					    
					 // Expects the "name", "ykrs" and "kcs" keys filled by KsAnpaiList.getKMList;
					 // a missing key throws and lands in the catch below.
					 String ksname = data.get("name").toString();  
					 holder.KmName.setText(ksname);
					String startime="考试人数："+data.get("ykrs").toString();
					String endtime="考室数："+data.get("kcs").toString();
					holder.Ksrs.setText(startime);
					holder.Kss.setText(endtime);
					holder.KmName.setTextColor(Color.BLACK);
					holder.Ksrs.setTextColor(Color.BLACK);
					holder.Kss.setTextColor(Color.BLACK);
					
				} catch (Exception e) {
					e.printStackTrace();
					String headername = headernames.get(section);
					getSectionArray(headername);
				
			 }
				 convertView.setClickable(true);
				 convertView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The row is looked up again from sourcedic when the tap happens,
							// using the section and row captured when the view was bound.
							sourcedic.get(headernames.get(section)).get(row).get("name").toString();
							
							Intent  it = new Intent(mcontex,EditKSSettings.class);
							// HashMap is Serializable; the values put in by getKMList are Integer
							// and String, so the extra can be serialized.
							it.putExtra("info",(Serializable)sourcedic.get(headernames.get(section)).get(row)); 
								// KsAnpaiList passes the application context, and starting an
								// activity from a non-activity context needs NEW_TASK.
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mcontex.startActivity(it);
							
						}
			 });
			return convertView;
	}

	@Override
	public int getSectionCount() {
		if(headernames==null||headernames.size()==0)
			return 0;
		else return headernames.size();
	}

	@Override
	public View getSectionView(int section, int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
				convertView = mInflater.inflate(R.layout.childapp13, null);
				holder = new ViewHolder();
				holder.KmName=(TextView)  convertView.findViewById(R.id.childname1);
				holder.Ksrs=(TextView)  convertView.findViewById(R.id.childname2);
				holder.Kss=(TextView)  convertView.findViewById(R.id.childname3);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
				// Header look: grey, only the title field shown, and not clickable.
				convertView.setBackgroundColor(Color.GRAY);
				holder.KmName.setText(headernames.get(section));
			    holder.Ksrs.setVisibility(View.GONE); 
			    holder.Kss.setVisibility(View.GONE); 
			    convertView.setClickable(false);
				return convertView;
	}
	static  class ViewHolder { 
		 TextView KmName,Ksrs,Kss;
		  } 
	 public   void   setHeaderData(){
			// Rebuilds the map from scratch, but headernames is only appended to, with duplicates
			// skipped, so calling this again keeps names from earlier data.
			sourcedic=new HashMap<String, ArrayList<HashMap<String, Object>>>(); 
			 for(int i=0;i<source.size();i++){
				 String  name=source.get(i).get("KsName").toString();
				 ArrayList<HashMap<String, Object>> data=sourcedic.get(name);
				 if(data==null){
					 data=new ArrayList<HashMap<String, Object>>();
				 }
				 data.add(source.get(i));
				 sourcedic.put(name, data);
				 // contains is a linear scan, so building costs rows times distinct names; it
				 // keeps each name once and in order of first appearance.
				 if(!headernames.contains(name))
					 headernames.add(name); 
			 }
		 }
		 public int    getheaderSectionCount(String  headername){
			 ArrayList<HashMap<String, Object>> data=sourcedic.get(headername);
			return data.size();
		 }
		 public  ArrayList<HashMap<String, Object>>    getSectionArray(String  headername){
			 ArrayList<HashMap<String, Object>> data=sourcedic.get(headername);
			return data;
		 }
		 
		 /**
		  * Exact, case-sensitive match against each element; for example isIn("a", {"A","a"}) is
		  * true at the second element, and a null or empty array gives false.
		  */
		 public  static  boolean  isIn(String  substring,String[]  source){
			   if(source==null||source.length==0){
				return  false;
			   }
			     for(int i=0;i<source.length;i++){
			    	  String  aSource=source[i];
			    	  if(aSource.equals(substring)){
			    		  return  true;
			    	  }
			            }
			    return  false;
			   }
 }
