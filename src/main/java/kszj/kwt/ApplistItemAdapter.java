/*
 * Adapter that gives a list view one row for each App in the supplied list. Each row shows the
 * app's name and gets an icon background chosen from the app's tag. Rows are recycled: a newly
 * inflated row keeps its two child views in a ViewHolder stored as its tag, and later calls reuse
 * them instead of searching the layout again. The list is held by reference, so a caller that
 * changes it must notify the adapter itself.
 */
package kszj.kwt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kszj.tools.App;

public class ApplistItemAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Backing list shared with the caller; getCount and getView read it on every call, so its
	 * current size bounds the valid positions.
	 */
	private ArrayList<App> source;

	public ApplistItemAdapter(Context context, ArrayList<App> data)
	{
		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the App, so a caller that wants the App must
		// read it from the list it passed in.
		return position;
	}

	@Override
	public long getItemId(int position) {
         return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse. Only then is the layout inflated
		// and its views looked up, and the holder stored as the tag is what the else branch reads
		// back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.applistitem,null);
			holder = new ViewHolder();

			holder.appname = (TextView) convertView.findViewById(R.id.name);
			holder.appimg = (ImageView) convertView.findViewById(R.id.appimg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try
		{
			// A null tag throws here and is caught below, before the name is set, so the row keeps
			// whatever name and icon it had when it was recycled.
			String apptag = source.get(position).getTag();
            holder.appname.setText(source.get(position).getName());
            // Tags are compared ignoring case, so 'KWGL' and 'kwgl' pick the same drawable. A tag
            // that matches none of these branches leaves the image background unchanged, which on
            // a recycled row is the previous app's icon.
            if(apptag.equalsIgnoreCase("kaowucx"))
            {
            	holder.appimg.setBackgroundResource(R.drawable.kscx);
            }
            else
            if(apptag.equalsIgnoreCase("jihua"))
            {
            	holder.appimg.setBackgroundResource(R.drawable.jihua);
            }
            else
            if(apptag.equalsIgnoreCase("ggonggl"))
            {
	           	holder.appimg.setBackgroundResource(R.drawable.gggl);
            }
            else
            if(apptag.equalsIgnoreCase("wzhandh"))
            {
            	holder.appimg.setBackgroundResource(R.drawable.wzdh);
            }
            else
            if(apptag.equalsIgnoreCase("rygl"))
            {
               	holder.appimg.setBackgroundResource(R.drawable.rygl);
            }
            else
            if(apptag.equalsIgnoreCase("KWGL"))
            {
            	holder.appimg.setBackgroundResource(R.drawable.kwgl);
            }
            else
            if(apptag.equalsIgnoreCase("bangong"))
            {
               	holder.appimg.setBackgroundResource(R.drawable.jdgl);
            }
            else
            if(apptag.equalsIgnoreCase("zhecx"))
            {
            	holder.appimg.setBackgroundResource(R.drawable.zhcx);
            }
            else
            if(apptag.equalsIgnoreCase("tongxunlu"))
            {
               	holder.appimg.setBackgroundResource(R.drawable.txl);
            }
            else
            if(apptag.equalsIgnoreCase("tspt"))
            {
               	holder.appimg.setBackgroundResource(R.drawable.dxpt);
            }
            
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds the row's two child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		 ImageView appimg;
		 TextView appname;
	}
}
