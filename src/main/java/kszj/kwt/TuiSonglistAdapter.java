/*
 * Binds a list of message-history rows, each a map of strings to values, to the rows of a list
 * view. Each row shows the other party, the message text and its creation time. The issend flag
 * picks which party is shown. For sent items it shows the receiver, and otherwise the sender. Rows
 * are recycled through a ViewHolder kept in the view's tag, so the three TextViews are looked up
 * only when a row is first inflated.
 */
package kszj.kwt;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.MyToos;

//自定义推送历史adapter
public class TuiSonglistAdapter  extends BaseAdapter{

	    private LayoutInflater mInflater;  
	    /**
	     * Held by reference, not copied, so the caller's later edits show once the list view is
	     * told the data changed. Every map needs non-null Message and CreateOn values, plus
	     * receiveUser or sendUser as issend requires, because toString is called on each.
	     */
	    private ArrayList<HashMap<String,Object>> source;   
	    private boolean issend;
		 public TuiSonglistAdapter(Context context,
				 ArrayList<HashMap<String,Object>> data,boolean issend) {  
		        mInflater = LayoutInflater.from(context);   
		        this.source=data;
		        this.issend=issend;
		  }	 
		@Override
		public int getCount() {
			 return source.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map, so callers must read the data
			// from their own list.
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
		            convertView = mInflater.inflate(R.layout.tuisonglistitem, null);     	            
		            holder = new ViewHolder();  
		            holder.PersonName=(TextView)convertView.findViewById(R.id.childname1);
		            holder.StarTime=(TextView)convertView.findViewById(R.id.childname2);
		            holder.EndTime=(TextView)convertView.findViewById(R.id.childname3);
		            convertView.setTag(holder);   
		        } else {  
		            holder = (ViewHolder) convertView.getTag();	       
		        }				 
		        // issend is fixed at construction, so one adapter shows either receivers or
		        // senders, never both.
		        if(issend)
		        	holder.PersonName.setText("接收者:"+source.get(position).get("receiveUser").toString());
		        else
		        	holder.PersonName.setText("发送者:"+source.get(position).get("sendUser").toString());
		        
		        // A trailing 0 or 1 is stripped before display; any other trailing digit stays.
		        // For example, "hello1" shows as "hello" and "hello3" stays "hello3"; an empty
		        // message shows empty.
		        String mes=source.get(position).get("Message").toString();//处理消息后面带0和1的 合成带图
		        String st=mes.length()==0 ? "" : mes.substring(mes.length()-1, mes.length());
		        if(MyToos.isInteger(st))
		        {//0是全部 1是文字 2是语音 3是图片 4视频 5上传文件 和系统一致
		        	  	int sta=Integer.valueOf(st);
		        		if(sta==0||sta==1)	
		        		{
		        				mes=mes.substring(0,mes.length()-1);
		        		}
		        }
		        else
			        mes=source.get(position).get("Message").toString();
		        
		       holder.StarTime.setText(mes);
		       holder.EndTime.setText(source.get(position).get("CreateOn").toString());
		       
		       // Size and colours are set again on every bind, so a recycled row never keeps
		       // styling from an earlier use.
		       holder.StarTime.setTextSize(16);
		       
		       holder.PersonName.setTextColor(Color.GRAY);
		       holder.StarTime.setTextColor(Color.BLACK);
		       holder.EndTime.setTextColor(Color.GRAY);
		       
			  return convertView;
		}	
		  static class ViewHolder{
		    	TextView PersonName;
		    	TextView StarTime;
		    	TextView EndTime;
		    }
}
