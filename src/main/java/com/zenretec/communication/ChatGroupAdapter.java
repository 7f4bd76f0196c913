/*
 * Adapter that draws each chat map as a row showing its name, the time of its last message cut to
 * hours and minutes, the message text or a label for media links, and an unread badge. It reads
 * the caller's list on every call, so changes to that list show after notifyDataSetChanged. Row
 * views are reused through a ViewHolder stored in each view's tag.
 */
package com.zenretec.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kszj.kwt.R;

public class ChatGroupAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> source;
	private LayoutInflater mInflater;

	public ChatGroupAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {

		mInflater = LayoutInflater.from(context);
		source = data;
	}

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int i = position;
		ViewHolder holder;
		// Only new rows are inflated and looked up; recycled views bring their holder in the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chatgroupitem, null);
			holder = new ViewHolder();
			holder.FName = (TextView) convertView.findViewById(R.id.name);
			holder.FTime = (TextView) convertView
					.findViewById(R.id.contenttime);
			holder.FContent = (TextView) convertView.findViewById(R.id.mes);
			holder.FBadge = (TextView) convertView.findViewById(R.id.badge);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			holder.FName.setText(source.get(i).get("name").toString()); // 群名称
			String contenttime = source.get(i).get("newmessagetime").toString();
			if (contenttime != null && contenttime.length() != 0) {
				SimpleDateFormat formate = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// A time part of 14:05:33 shows as 14:05.
				Date time = formate.parse(contenttime);
				SimpleDateFormat formate1 = new SimpleDateFormat("HH:mm");
				String cuttime = formate1.format(time);
				holder.FTime.setText(cuttime); // 时间
			} else {
				holder.FTime.setText("");
			}
			String contentstr = source.get(i).get("newmessage").toString();
			// Messages starting with the media link prefix are shown as a label: voice, mov, or
			// otherwise an image.
			if (contentstr.startsWith("https://chat.example/api/media?id")) {
				if (contentstr.contains("&type=voice")) {
					holder.FContent.setText("[语音消息]");
				} else if (contentstr.contains("&type=mov")) {
					holder.FContent.setText("[视频消息]");
				} else {
					holder.FContent.setText("[图片消息]");
				}
			} else {
				holder.FContent.setText(source.get(i).get("newmessage")
						.toString()); // 最后一次聊天内容
			}
			// The badge is stored as text; "3" shows 3, while 0 or less hides the view.
			int bage = Integer
					.valueOf(source.get(i).get("badge").toString());
			if (bage > 0) {
				holder.FBadge.setText(bage + "");
				holder.FBadge.setVisibility(View.VISIBLE);
			} else {
				holder.FBadge.setVisibility(View.GONE);
			}
			holder.FName.setTextSize(18);
			holder.FTime.setTextSize(13);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		TextView FBadge;
		TextView FName;
		TextView FTime;
		TextView FContent;
	}
}
