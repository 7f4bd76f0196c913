/*
 * List adapter over fileData entries kept in a Vector, showing each entry's name. Callers fill it
 * with addItem or empty it with clearItems and must call notifyDataSetChanged themselves, since
 * neither method does.
 */
package kszj.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import kszj.kwt.R;

public class ExpBaseAdapter extends BaseAdapter {
	private Vector<fileData> mItems = new Vector<fileData>();
	private Context mContext;
	
	public ExpBaseAdapter(Context context) {
		mContext = context;
	}
	
	public void addItem(fileData it) { mItems.add(it); }
	
	public fileData getItem(int position) { return mItems.elementAt(position); }
	
	public int getCount() { return mItems.size(); }
	
	/**
	 * The id equals the position, so callers can pass the id back to getItem.
	 */
	public long getItemId(int position) { return position; }
	
	public int getItemType(int position){
		return getItem(position).type;
	}
	
	public void clearItems(){
		mItems.clear();
	}

	/**
	 * A fresh fileview layout is inflated for every row; convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		   // Inflate
		
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (LinearLayout)inflater.inflate(R.layout.fileview, null);
			
			TextView fm_text_01 = (TextView) itemView.findViewById(R.id.fm_text_01);
			
			fm_text_01.setText(getItem(position).name);

			return itemView;
	}
}
