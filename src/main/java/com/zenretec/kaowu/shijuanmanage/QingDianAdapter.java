/*
 * Renders each report row as a subject name plus a line with the total, the handed-over count and
 * a status. The status compares the t and jjc values: equal counts show the completed text in
 * black, and unequal counts show the incomplete text in red. Views are recycled through a
 * ViewHolder stored in each row's tag.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class QingDianAdapter extends BaseAdapter{
	private ArrayList<HashMap<String, Object>> source;
	private LayoutInflater mInflater;
	public QingDianAdapter(Context context,ArrayList<HashMap<String, Object>> data){
		super();
		this.mInflater= LayoutInflater.from(context);
		this.source=data;
	}
	@Override
	public int getCount() {
		// QingDian only creates this adapter for a non-empty list, so source is never null here.
		return source.size();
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
		QingDianAdapter.ViewHolder holder;
		// Rows are inflated once and then reused; the holder saves repeated findViewById lookups.
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.childapp17, null);
			holder=new QingDianAdapter.ViewHolder();
			holder.KDName=(TextView) convertView.findViewById(R.id.childname3);
			holder.icon=(ImageView) convertView.findViewById(R.id.pcimg);
			holder.address=(TextView) convertView.findViewById(R.id.childname);
			convertView.setTag(holder);
		 }else{
			holder= (QingDianAdapter.ViewHolder) convertView.getTag();
		 }
 	try{
 		    holder.icon.setVisibility(View.INVISIBLE);
 		    holder.KDName.setText(source.get(position).get("kmmc").toString());
		    holder.KDName.setTextSize(16);
		    // Both counts arrive as strings from the JSON; for example t "30" and jjc "28" give
		    // the label 小计:30 交接数:28 with the incomplete status.
		    int value1=Integer.valueOf(source.get(position).get("t").toString());
		    int value2=Integer.valueOf(source.get(position).get("jjc").toString());
		    String s =value1==value2?"交接完成":"未完成";
		    String lablestr="小计:"+value1+"   交接数:"+value2+"   状态:"+s;
		    holder.address.setText(lablestr);
		  	
		    // The color is reset to black on every bind, so a recycled row that was red before
		    // does not stay red.
		    holder.KDName.setTextColor(Color.BLACK);
		    holder.address.setTextColor(Color.BLACK);
		    if(s.equalsIgnoreCase("未完成")){
		    	holder.address.setTextColor(Color.RED);
		    }
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return convertView;
	}
	
	static class ViewHolder{
		    TextView KDName;
		    TextView address;
		    ImageView icon;
	   }
}
