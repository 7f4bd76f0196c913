/*
 * Renders each place map's "name" in a recycled row and sends taps on the row's accessory image to
 * KaoshiPlace.AccessoryBtOnclick with that row's position. Rows named 返回上一级 hide the accessory, so
 * only real entries can trigger the callback.
 */
package com.zenretec.kscalendar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import kszj.kwt.R;

public class MapListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private KaoshiPlace context;
	private ListView listView;
	private String kqname;
	/**
	 * Stored as the row's tag, so a recycled row reuses its two views without calling findViewById
	 * again.
	 */
	static class ViewCache{
		TextView name1;
		ImageView accessory;
	}
	public MapListAdapter(KaoshiPlace context, List<HashMap<String,Object>> places, ListView listView, String kqname) {
		// Resource id 0 is passed because getView inflates its own layout instead of relying on
		// the base class.
		super(context, 0, places);
		this.context = context;
		this.listView=listView;
		this.kqname=kqname;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewCache viewCache;
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.placelistitem, null);
				viewCache = new ViewCache();
				
				viewCache.name1 = (TextView)convertView.findViewById(R.id.name);
				viewCache.accessory=(ImageView)convertView.findViewById(R.id.itemaccessory);
				convertView.setTag(viewCache);
			} else {
				viewCache = (ViewCache)convertView.getTag();
			}
	        // The listener is replaced on every bind, so a recycled row always reports its current
	        // position rather than an old one.
	        final int index=position;
			HashMap<String, Object> place= getItem(position);
			viewCache.accessory.setOnClickListener(new View.OnClickListener(){

				@Override
                public void onClick(View v) {
					context.AccessoryBtOnclick(index);					
                }					                        	
	    	});		
			    // A place without a "name" key throws here; the catch only prints it and the row
			    // is returned as far as it was bound.
			    if(place.get("name").toString().equalsIgnoreCase("返回上一级"))
			    	viewCache.accessory.setVisibility(View.GONE);					
			    else viewCache.accessory.setVisibility(View.VISIBLE);				
					viewCache.name1.setText(place.get("name").toString());
					viewCache.name1.setTextColor(Color.BLACK);	
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return convertView;
	}

}
