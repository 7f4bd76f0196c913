/*
 * Shows one violation record, held in a string-keyed map, as a fixed list of eleven label/value
 * rows. Each row position picks a Chinese label and one map key. getView inflates childapp18 only
 * for a new row view and keeps its three child views in a ViewHolder stored as the view's tag. It
 * then writes the label and value for that position. Any exception while filling a row is printed,
 * and the row view is returned as far as it got.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.R;

public class WeiJiInfoListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Record map passed in by the caller; getView only reads it, by the keys named in each case.
	 */
	private HashMap<String,Object> source;
	public WeiJiInfoListAdapter(Context context,HashMap<String,Object> data) {
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	/**
	 * Fixed at eleven to match cases 0 to 10 in getView, so adding a field means changing both.
	 */
	public int getCount() {
		return 11;
	}

	/**
	 * Items are just their positions; the row data is looked up from source in getView instead.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled views already carry a holder in their tag, so only new views are inflated and
		// searched; the tag must be set here for the else branch to work.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.childapp18, null);
			holder = new ViewHolder();
			holder.KsName = (TextView) convertView.findViewById(R.id.childname3);
			holder.StarTime = (TextView) convertView
					.findViewById(R.id.childname);
			holder.accessory = (ImageView) convertView.findViewById(R.id.pcimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.accessory.setVisibility(View.VISIBLE);
		try{
			switch(position){
				case 0:
					holder.KsName.setText("考试类型");
					String kstype = source.get("ExamType").toString();
					String kstypename=source.get("ExamTypeName").toString();
					// Blank text and the literal text "null", in any case, are both shown as an
					// empty value.
					if(kstype==null || kstype.equalsIgnoreCase("") || kstype.equalsIgnoreCase("null"))
						kstype="";
					// An ExamType of "gwy", ignoring case, shows 自定义; any other type shows
					// ExamTypeName.
					if(kstype.equalsIgnoreCase("gwy")){
						holder.StarTime.setText("自定义");
					}else{
						holder.StarTime.setText(kstypename);
					}
					break;
				case 1:  	
					holder.KsName.setText("考生姓名");
					String ksname = source.get("name").toString();
					if(ksname==null || ksname.equalsIgnoreCase("") || ksname.equalsIgnoreCase("null"))
						ksname="";
					holder.StarTime.setText(ksname);
					break;
				case 2:  	
					holder.KsName.setText("性别");
					String kssex = source.get("sex").toString();
					if(kssex!=null && !kssex.equalsIgnoreCase("") && kssex.equalsIgnoreCase("null")){}
					holder.StarTime.setText(kssex);
					// The sex value is parsed as a number: "1" shows 男 and any other number, such
					// as "2", shows 女; a non-numeric value throws, is caught below, and leaves the
					// raw text set just above.
					if(Integer.valueOf(kssex).intValue() == 1){
						kssex="男";
					}else{
						kssex="女";
					}
					holder.StarTime.setText(kssex);
					break;
				case 3:  	
					holder.KsName.setText("准考证号");
					String zkzh = source.get("zkzh").toString();
					if(zkzh==null || zkzh.equalsIgnoreCase("") || zkzh.equalsIgnoreCase("null"))
						zkzh="";
					holder.StarTime.setText(zkzh);
					break;
				case 4:  	
					holder.KsName.setText("身份证号");
					String idcard = source.get("idcard").toString();
					if(idcard==null || idcard.equalsIgnoreCase("") || idcard.equalsIgnoreCase("null"))
						idcard="";
					holder.StarTime.setText(idcard);
					break;
				case 5:  	
					holder.KsName.setText("工作单位");
					String company = source.get("company").toString();
					if(company==null || company.equalsIgnoreCase("") || company.equalsIgnoreCase("null"))
						company="";
					holder.StarTime.setText(company);
					break;
				case 6:
					holder.KsName.setText("违纪违规情况记录");
					String describe = source.get("describe").toString();
					if(describe==null || describe.equalsIgnoreCase("") || describe.equalsIgnoreCase("null"))
						describe="";
					holder.StarTime.setText(describe);
					break;
				case 7:
					holder.KsName.setText("处理依据");
					String clyj = source.get("clyj").toString();
					if(clyj==null || clyj.equalsIgnoreCase("") || clyj.equalsIgnoreCase("null"))
						clyj="";
					holder.StarTime.setText(clyj);
					break;
				case 8:
					holder.KsName.setText("违纪违规处理结果");
					String clresult = source.get("clresult").toString();
					if(clresult==null || clresult.equalsIgnoreCase("") || clresult.equalsIgnoreCase("null"))
						clresult="";
					holder.StarTime.setText(clresult);
					break;
				case 9:
					holder.KsName.setText("监考教师");
					String teacher = source.get("teacher").toString();
					if(teacher==null || teacher.equalsIgnoreCase("") || teacher.equalsIgnoreCase("null"))
						teacher="";
					holder.StarTime.setText(teacher);
					break;
				case 10:
					holder.KsName.setText("主考");
					String zk = source.get("zk").toString();
					if(zk==null || zk.equalsIgnoreCase("") || zk.equalsIgnoreCase("null"))
						zk="";
					holder.StarTime.setText(zk);
					break;
			}
			// Colours and size come after the switch, so a row whose case throws keeps whatever
			// styling the recycled view had.
			holder.KsName.setTextColor(Color.BLACK);
			holder.KsName.setTextSize(18);
			holder.StarTime.setTextColor(Color.BLACK);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView accessory;
		TextView  KsName;
		TextView StarTime;
	}
}
