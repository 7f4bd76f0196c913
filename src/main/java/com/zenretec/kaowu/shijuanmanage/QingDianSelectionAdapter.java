/*
 * Shows a fixed six-row list of filter labels, each paired with its current value from the map
 * QingDianSelection builds. Each row position names one key: 0 ksmc, 1 kmmc, 2 kqmc, 3 sjfs, 4
 * Kvalue and 5 kname. This order matches the URLTYPE constants that QingDianSelection uses for
 * clicks and request codes.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class QingDianSelectionAdapter extends BaseAdapter{
	private HashMap<String, Object>  source;
	private LayoutInflater mInflater;
	public QingDianSelectionAdapter(Context context,HashMap<String, Object> data){
		super();
		this.mInflater= LayoutInflater.from(context);
		this.source=data;
	}
	@Override
	public int getCount() {
		// The count is fixed because every row is one filter, whatever the map holds.
		return 6;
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
		 ViewHolder holder;
		 try{
			 if(convertView==null){
				convertView=mInflater.inflate(R.layout.childapp18, null);
				holder=new ViewHolder();
			    holder.KsName=(TextView) convertView.findViewById(R.id.childname3);
				holder.StarTime=(TextView) convertView.findViewById(R.id.childname);
				convertView.setTag(holder);
			 }else{
				holder= (ViewHolder) convertView.getTag();
			 }
		    // Rows 3 and 4 read sjfs and then Kvalue, in the same order as URLTYPE_SHIJUAN 3 and
		    // URLTYPE_CHAXUN 4.
		    switch (position) {
		    case 0:
		    	holder.KsName.setText("考试名称");
		    	// A null value throws on toString and is caught below, so a recycled row then
		    	// keeps its old text.
		    	holder.StarTime.setText(source.get("ksmc").toString());
				break;
		    case 1:
		    	holder.KsName.setText("考试科目");
		    	holder.StarTime.setText(source.get("kmmc").toString());
				break;
		    case 2:
		    	holder.KsName.setText("考区名称");
				holder.StarTime.setText(source.get("kqmc").toString());
				break;
		    case 3:
		    	holder.KsName.setText("试卷份数");
		    	holder.StarTime.setText(source.get("sjfs").toString());
				break;
		    case 4:
		    	holder.KsName.setText("查询项");
		    	holder.StarTime.setText(source.get("Kvalue").toString());
				break;
		    case 5:
		    	holder.KsName.setText("关键字");
		    	holder.StarTime.setText(source.get("kname").toString());
				break;
			default:
				break;
			}
	        holder.KsName.setTextColor(Color.BLACK);
	 	    holder.StarTime.setTextColor(Color.BLACK);
			 
		 }catch(Exception ex){
			ex.printStackTrace(); 
		 }

		
		return convertView;
	}
	static class ViewHolder{
		    TextView StarTime;
		    TextView KsName;
	   }

}
