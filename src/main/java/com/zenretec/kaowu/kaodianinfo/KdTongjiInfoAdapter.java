/*
 * Feeds a ListView thirteen fixed text rows that summarize one exam site's statistics. Each
 * position takes a label and a value from one of three sources given to the constructor: the exam
 * name string, the subject map or the site map. getView inflates a single-TextView row or reuses
 * one through a ViewHolder tag, then fills it with a switch on position. Each row's lookup runs in
 * its own try block, so a missing key or an unparsable value only prints a stack trace and leaves
 * that row's text as it was.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashMap;

import kszj.kwt.R;

public class KdTongjiInfoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private HashMap<String,Object> source;//考点信息
	/**
	 * Subject map; rows 1 to 3 read its name, ksrq and kssj entries.
	 */
	private HashMap<String,Object> kemuinfo;
	/**
	 * Exam name shown on row 0.
	 */
	private String ksname;
	public KdTongjiInfoAdapter(Context context,HashMap<String,Object> source,HashMap<String,Object> kemuinfo,String ksname)
	{
		mInflater=LayoutInflater.from(context);
		this.source=source;
		this.kemuinfo=kemuinfo;
		this.ksname=ksname;
		
	}
	@Override
	public int getCount() {
		// The row count is constant because positions 0 to 12 each match one case in getView; any
		// higher position would match no case and bind nothing.
		return 13;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as both item and id, because the rows are fixed labels rather
		// than records.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
	    // A recycled row already carries its ViewHolder as its tag, so only new rows are inflated
	    // and searched with findViewById.
	    if(convertView==null){
	    	convertView = mInflater.inflate(R.layout.childapp3, null);
	    	holder = new ViewHolder();
	    	holder.KsName= (TextView)convertView.findViewById(R.id.childname);
    		convertView.setTag(holder);
	    }
	    else{
	    	holder=(ViewHolder)convertView.getTag();
	    }
	    // The size is set on every bind because a recycled view may come from any position.
	    holder.KsName.setTextSize(16);
	    switch(position)
	    {
	    // Rows 0 and 1 identify the exam and are drawn in red, while the site rows below set
	    // black.
	    case 0:
	    	try
	    	{
	    		holder.KsName.setText("考试名称:"+ksname);
	    		holder.KsName.setTextColor(Color.RED);
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 1:
	    	try
	    	{
	    		// If the subject map has no name key, get returns null, toString throws, and the
	    		// catch leaves the row's text unchanged.
	    		holder.KsName.setText("考试科目:"+kemuinfo.get("name").toString());
	    		holder.KsName.setTextColor(Color.RED);
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 2:
        	try
        	{
        		holder.KsName.setText("考试日期:"+kemuinfo.get("ksrq").toString());
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 3:
        	try
        	{
        		holder.KsName.setText("考试时间:"+kemuinfo.get("kssj").toString());
	    		
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 4:
	    	try
	    	{
	    		holder.KsName.setText("考点名称:"+source.get("kdmc").toString());
	    		holder.KsName.setTextColor(Color.BLACK);
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 5:
	    	try
	    	{
	    		holder.KsName.setText("考室数："+source.get("kcs").toString());
	    		holder.KsName.setTextColor(Color.BLACK);
	    	}
	    	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 6:
        	try
        	{
        		String ykrs=source.get("ykrs").toString();
        		if(ykrs==null)
        			ykrs="";
        		
        		holder.KsName.setText("应考："+ykrs);
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 7:
        	try
        	{
        		String qkrs=source.get("qkrs").toString();
        		// A server value that prints as the literal text null, in any letter case, is
        		// shown as 0.
        		if(qkrs==null||qkrs.equalsIgnoreCase("null"))
        			qkrs="0";
        		holder.KsName.setText("缺考:"+qkrs);
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 8:
        	try
        	{
        		String skrs=source.get("skrs").toString();
        		if(skrs==null||skrs.equalsIgnoreCase("null"))
        			skrs="0";
        		holder.KsName.setText("实考:"+skrs);
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 9:
        	try
        	{
        		// The rate is parsed as a double and rounded half-up to two decimals, then shown
        		// with a percent sign; for example 7.125 becomes 7.13 and 5 becomes 5.00. A
        		// non-numeric value throws NumberFormatException, and the row keeps its old text.
        		double qkl=Double.valueOf(source.get("qkl").toString());
        		BigDecimal bd=new BigDecimal(qkl);
        		bd=bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        		holder.KsName.setText("缺考率："+bd+"%");
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 10:
        	try
        	{
        		// Uses the same two-decimal half-up rounding as row 9.
        		double ckl=Double.valueOf(source.get("ckl").toString());
        		BigDecimal  bd2=new BigDecimal(ckl);
        		bd2=bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
        		holder.KsName.setText("参考率:"+bd2+"%");
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
        case 11:
        	try
        	{
        		String qkrs=source.get("wjrs").toString();
        		holder.KsName.setText("违纪："+qkrs);
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    case 12:
        	try
        	{
        		// Only a flag that parses to exactly 1 shows 完成; 0 or any other integer shows 未完成,
        		// and a non-integer flag throws and leaves the row unset.
        		String status=Integer.valueOf(source.get("flag").toString())==1?"完成":"未完成";
        		holder.KsName.setText("状态:"+status);
	    		holder.KsName.setTextColor(Color.BLACK);
    		}
        	catch (Exception e) {
		        e.printStackTrace();
		    }
	    	break;
	    }
		return convertView;
	}
	 /**
	  * Caches the row's TextView so that reused rows skip findViewById.
	  */
	 static class ViewHolder // views
     {
		 TextView KsName;
     }
}
