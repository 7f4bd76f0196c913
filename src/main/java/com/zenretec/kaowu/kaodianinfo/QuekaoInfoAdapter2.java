/*
 * Shows one exam-site record, held in a string-keyed map, as a fixed seven-row label/value list:
 * site name, reporter, report time, and counts for expected examinees, absentees, violations and
 * files. getView inflates a row or reuses one, picks the map key for that position, and puts a
 * label in one text view and the value in the other. Count fields are parsed, so empty or "null"
 * text shows as 0.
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

public class QuekaoInfoAdapter2 extends BaseAdapter{
	/**
	 * Caches the row's three child views and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	static class ViewHolder
	{
		TextView KsName;
		TextView StarTime;
		ImageView  accessory;
	}

	private LayoutInflater mInflater;
	private HashMap<String, Object> source;
	public QuekaoInfoAdapter2(Context context,HashMap<String, Object> t)
	{
		mInflater=LayoutInflater.from(context);
		this.source =t;
	}
	@Override
	public int getCount() {
		// Must match the switch cases 0 to 6 in getView, since each row's content is chosen by
		// position.
		return 7;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not a map entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null)
		{
			convertView=mInflater.inflate(R.layout.childapp18, null);
			holder=new ViewHolder();
			holder.KsName=(TextView) convertView.findViewById(R.id.childname3);
			holder.StarTime=(TextView) convertView.findViewById(R.id.childname);
			holder.accessory=(ImageView) convertView.findViewById(R.id.pcimg); //右边箭头
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		// A recycled row may still show the arrow from the absentee row, so it is hidden here and
		// shown again only in case 4.
		holder.accessory.setVisibility(View.INVISIBLE);
		switch (position) {
		case 0:
			holder.KsName.setText("考点名称");
			holder.StarTime.setText(this.source.get("kdmc").toString());
			break;
		case 1:
			String fuser=this.source.get("sbr").toString();
		// Literal "null" text is shown as blank.
		if (fuser==null||fuser.length()==0||fuser.equalsIgnoreCase("null")) {
			fuser="";
		}
		holder.KsName.setText("上报人");
		holder.StarTime.setText(fuser);
		break;
		case 2:
			holder.KsName.setText("上报时间");
		holder.StarTime.setText(this.source.get("sbsj").toString());
			break;
		case 3:
			holder.KsName.setText("应考");

			String ykrsstr=this.source.get("ykrs").toString();
			// Defaults to 0 when the text is empty or "null". For example, "12" displays 12; any
			// other non-numeric text makes Integer.valueOf throw NumberFormatException.
			int ykrs=0;
			if(ykrsstr==null||ykrsstr.equalsIgnoreCase("")||ykrsstr.equalsIgnoreCase("null")){

			}else{
				ykrs=Integer.valueOf(ykrsstr);
			}
			holder.StarTime.setText(ykrs+"");
			break;
		case 4:
			holder.KsName.setText("缺考");
			String qkrsstr=this.source.get("qkrs").toString();
			int qkrs=0;
			if(qkrsstr==null||qkrsstr.equalsIgnoreCase("")||qkrsstr.equalsIgnoreCase("null")){

			}else{
				qkrs=Integer.valueOf(qkrsstr);
			}
			System.out.println("缺考："+qkrs);
			holder.StarTime.setText(qkrs+"");
			holder.accessory.setVisibility(View.VISIBLE);
			break;
		case 5:
			holder.KsName.setText("违纪人数");

			String wjrsstr=this.source.get("wjrs").toString();
			int wjrs=0;
			if(wjrsstr==null||wjrsstr.equalsIgnoreCase("")||wjrsstr.equalsIgnoreCase("null")){

			}else{
				wjrs=Integer.valueOf(wjrsstr);
			}

			System.out.println("违纪："+wjrs);
			holder.StarTime.setText(wjrs+"");
			break;
		case 6:
			holder.KsName.setText("文件数");

			String filescountstr=this.source.get("filescount").toString();
			int filescount=0;
			if(filescountstr==null||filescountstr.equalsIgnoreCase("")||filescountstr.equalsIgnoreCase("null")){

			}else{
				filescount=Integer.valueOf(filescountstr);
			}
			holder.StarTime.setText(filescount+"");
			break;
		}

		// Applied to every row after its content is set.
		holder.KsName.setTextColor(Color.BLACK);
		holder.KsName.setTextSize(18);
		holder.StarTime.setTextColor(Color.BLACK);
		return convertView;
	}


}
