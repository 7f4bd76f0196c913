/*
 * Shows friends, each a map with name, newmessage and on values, as frienditem rows. The name is
 * yellow when on equals "1", ignoring case, and white otherwise. setData supplies the list and
 * must run before the adapter is asked for its count, since getCount reads that list directly.
 */
package kszj.tools;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class FriendAdapter extends BaseAdapter{
	private ArrayList<HashMap<String,Object>> friends;
	private LayoutInflater mInflater; 
	/**
	 * Only swaps the reference; this method does not notify the attached view.
	 */
	public void setData(ArrayList<HashMap<String,Object>> friends)
	{
		this.friends=friends;
	}
	public FriendAdapter(Context context) {   
        mInflater = LayoutInflater.from(context);   
    }

	@Override
	public int getCount() {
		return friends.size();
	}

	/**
	 * Returns the position rather than the friend map, so callers look the record up in their own
	 * list.
	 */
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
        if (convertView == null) {   
            convertView = mInflater.inflate(R.layout.frienditem, null);   
            holder = new ViewHolder(); 
            holder.peoname = (TextView)convertView.findViewById(R.id.childname);
            holder.newmessage = (TextView)convertView.findViewById(R.id.childname2);
            convertView.setTag(holder);   
        }else {   
            holder = (ViewHolder)convertView.getTag();   
        }   
          
        holder.peoname.setText(friends.get(position).get("name").toString());     
        holder.newmessage.setText(friends.get(position).get("newmessage").toString()); 
        
        // Both colours are set on every bind, because a recycled row would otherwise keep the
        // colour of its previous friend.
        if(friends.get(position).get("on").toString().equalsIgnoreCase("1"))
			holder.peoname.setTextColor(Color.YELLOW);
        else
        	holder.peoname.setTextColor(Color.WHITE);
        return convertView;   
    }  
	  
	static class ViewHolder { 
        TextView peoname;   
        TextView newmessage;   
    } 
}
