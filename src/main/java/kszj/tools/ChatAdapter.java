/*
 * Binds a list of ChatMessage objects to rows of the chat_list layout, one row per message showing
 * the sender name with a colon, the content and the send time. Rows are recycled through a
 * ViewHolder kept in each view's tag, and each row's text color depends on the sender name.
 */
package kszj.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kszj.kwt.R;

public class ChatAdapter extends BaseAdapter{
	private Bitmap mIcon1,mIcon2;
	private LayoutInflater mInflater;
	private ArrayList<ChatMessage> chatcontents;
    public ChatAdapter(Context context,ArrayList<ChatMessage> data) {

        // Cache the LayoutInflate to avoid asking for a new one each time.
    	mInflater = LayoutInflater.from(context);
    	// Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
    	chatcontents=data;
    }
    @Override
    public int getCount() {
        //로딩하려는 개수
        return chatcontents.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position index, not the ChatMessage at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        //아이템의 아이디 값을 가져오기
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new view is inflated and has its TextViews looked up; a recycled view reuses them
        // from its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_list, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.texttime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.peoname = (TextView) convertView.findViewById(R.id.peoname);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.text.setText(chatcontents.get(position).getContent());
        holder.peoname.setText(chatcontents.get(position).getPeoname()+":");
        holder.texttime.setText(chatcontents.get(position).getSendtime());
        // An empty sender name paints all three texts blue and any other name paints them black;
        // the sender name must be non-null, since a method is called on it.
        if(chatcontents.get(position).getPeoname().equalsIgnoreCase(""))
        {
        	holder.text.setTextColor(Color.BLUE);
			holder.peoname.setTextColor(Color.BLUE);
			holder.texttime.setTextColor(Color.BLUE);
        }
        else
        {
        	holder.text.setTextColor(Color.BLACK);
			holder.peoname.setTextColor(Color.BLACK);
			holder.texttime.setTextColor(Color.BLACK);
        }
        
        
        
        return convertView;
    }
    static class ViewHolder {
        TextView peoname;
        TextView text;
        TextView texttime;
    }
}
