/*
 * Shows one record, held as a string-keyed map, as a fixed list of eleven label/value rows in an
 * Android list. For each row position, getView picks a hardcoded label and a map key, writes both
 * into a recycled row view through a ViewHolder, and paints both texts black. The map is read
 * again on every getView call, so entries the caller changes in the same map appear when the list
 * redraws.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class KaoDianInfoAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;  
	/**
	 * Keeps the caller's map itself, not a copy; values are turned into text with toString, so any
	 * value type works.
	 */
	private HashMap<String, Object> source;
	public KaoDianInfoAdapter(Context context, HashMap<String, Object>map){
		this.mInflater = LayoutInflater.from(context); 
		source = map;
    }
	@Override
	public int getCount() {
		// Fixed at eleven because getView has exactly one case for each position from 0 to 10; a
		// higher count would leave the extra rows with whatever text their recycled view held.
		return 11;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not map data, so callers cannot look up a row's value
		// through getItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is built and its two TextViews cached in a tag only when no recycled view
		// is offered; otherwise the cached holder is reused, which skips findViewById on
		// scrolling.
		ViewHolder holder=null;
	        if (convertView == null) {  
	     
	            convertView = mInflater.inflate(R.layout.childapp18, null);    
	            holder = new ViewHolder();                
	            holder.KsName  =(TextView)convertView.findViewById(R.id.childname3);
	            holder.StarTime=(TextView)convertView.findViewById(R.id.childname);
	            
	            convertView.setTag(holder);  
	        } else {  
	      
	            holder = (ViewHolder)convertView.getTag();  
	        }  
	        // Each case pairs a label with one map key, for example position 2 reads "Longitude"
	        // and position 3 reads "Latitude".
	        switch (position) {
	        case 0:	{
	        	try{
	            holder.KsName.setText("考点名称");
	            // A key missing from the map makes get return null and toString throw; the catch
	            // prints the stack trace so one absent entry does not stop the rest of the list
	            // from drawing.
	            holder.StarTime.setText(source.get("kdmc").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 1:{
	        	try{
	        		holder.KsName.setText("考点地址");
	                holder.StarTime.setText(source.get("address").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
                break;
	        }
	        case 2:{
	        	try{
	        		holder.KsName.setText("经度");
	                holder.StarTime.setText(source.get("Longitude").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
                break;
	        }
	        case 3:{
	        	try{
	        		holder.KsName.setText("纬度");
		            holder.StarTime.setText(source.get("Latitude").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
                break;
	        }
	        case 4:{
	        	try{
		            holder.KsName.setText("主考姓名");
		            holder.StarTime.setText(source.get("zk").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 5:{
	        	try{
		            holder.KsName.setText("主考职务");
		            holder.StarTime.setText(source.get("zkzw").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 6:{
	        	try{
		            holder.KsName.setText("主考电话");
		            holder.StarTime.setText(source.get("zkdh").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 7:{
	        	try{
		            holder.KsName.setText("副主考姓名");
		            holder.StarTime.setText(source.get("fk").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 8:{
	        	try{
		            holder.KsName.setText("副主考电话");
		            holder.StarTime.setText(source.get("fkdh").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 9:{
	        	try{
		            holder.KsName.setText("最大教室数");
		            holder.StarTime.setText(source.get("ksmax").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	        case 10:{
	        	try{
		            holder.KsName.setText("所属考区");
		            holder.StarTime.setText(source.get("kq").toString());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	            break;
	        }
	      
	    } 
        // Colours are set on every call, after the switch, so reused views also get black text.
        holder.KsName.setTextColor(Color.BLACK);
        holder.StarTime.setTextColor(Color.BLACK); 
	    return convertView;
	}
	
	/**
	 * Caches the row's label view (KsName) and value view (StarTime) so a recycled row skips the
	 * lookups.
	 */
	static class ViewHolder  
    {  
        TextView KsName  ;  
        TextView StarTime  ;   
       
    }  
}
