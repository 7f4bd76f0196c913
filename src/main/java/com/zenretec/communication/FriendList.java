/*
 * Keeps one static, name-sorted friend list that the screen, its receiver and the static lookups
 * all share. onCreate registers the receiver and, if the login list already exists, sorts a copy
 * of it; each broadcast then edits a friend map in place or replaces the list, and redraws the
 * rows. The static helpers answer friendship and online questions for other screens, falling back
 * to KWTApp.friendlist while this list is still null. The receiver registered in onCreate must be
 * unregistered in onDestroy.
 */
package com.zenretec.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;

/**
 * 好友列表(FriendChat的好友页)：按名字拼音排序，标出在线状态，点一行打开与该好友的ChatPad。
 * 列表随"kszj.kwt.getlocation"广播更新：10好友列表，3上下线，8新消息，12打开了与某好友的会话。
 */
public class FriendList extends MyActivity {
	/**
	 * Static so the lookups work without an instance, and it outlives this activity; the maps
	 * inside are the same objects as in the list it was built from.
	 */
	public static ArrayList<HashMap<String, Object>> friendlist;
	private ListView lv;
	private FriendListAdapter sa;
	private FriendListReceiver flreceiver;

	@Override
	protected void onDestroy() {
		unregisterReceiver(flreceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendlist);
		flreceiver = new FriendListReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kszj.kwt.getlocation");
		registerReceiver(flreceiver, filter);
		// Sorted before the adapter is set, so the first draw already shows the sorted list.
		if (KWTApp.friendlist != null)
			setFriends(KWTApp.friendlist);
		lv = (ListView) findViewById(R.id.lvContact);
		sa = new FriendListAdapter(this);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes friendlist directly because this list view gets no header
				// rows.
				HashMap<String, Object> info = friendlist.get(position);
				// Clears this friend's unread count before opening the chat; the whole map goes
				// along as the info extra.
				info.put("badge", 0);
				sa.notifyDataSetChanged();
				Intent it = new Intent(FriendList.this, ChatPad.class);
				it.putExtra("info", info);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		});
	}

	/** 换成新的好友列表，按名字的拼音排序 */
	public static void setFriends(ArrayList<HashMap<String, Object>> friends) {
		// Only the list is copied: the friend maps are shared, so later in-place edits reach both
		// lists.
		friendlist = new ArrayList<HashMap<String, Object>>(friends);
		final PinyinComparator pc = new PinyinComparator();
		Collections.sort(friendlist, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
				return pc.compare(object1.get("name"), object2.get("name"));
			}
		});
	}

	/** 本页还没打开过时(friendlist为null)，查登录时取到的KWTApp.friendlist */
	private static HashMap<String, Object> getFriend(int fId) {
		ArrayList<HashMap<String, Object>> list = friendlist != null ? friendlist : KWTApp.friendlist;
		if (list == null)
			return null;
		for (int i = 0; i < list.size(); i++) {
			// Compares as strings, so an fId stored as either an Integer or a String matches.
			if (String.valueOf(list.get(i).get("fId")).equals(fId + ""))
				return list.get(i);
		}
		return null;
	}

	private static int intOf(Object o) {
		// A missing value counts as 0; a value that is not a whole number throws
		// NumberFormatException.
		return o == null ? 0 : Integer.valueOf(o.toString());
	}

	public static boolean isMyFriend(int fId) {
		return getFriend(fId) != null;
	}

	/** 好友已登录(电脑或手机) */
	public static boolean isFriendOnline(int fId) {
		HashMap<String, Object> f = getFriend(fId);
		return f != null && intOf(f.get("on")) == 1;
	}

	/** 好友的手机客户端在线 */
	public static boolean isFriendPhoneOnline(int fId) {
		HashMap<String, Object> f = getFriend(fId);
		return f != null && intOf(f.get("phoneon")) == 1;
	}

	public class FriendListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				HashMap<String, Object> f;
				switch (bundle.getShort("Communicationtype")) {
				case 3:// 好友上下线，pclogin为0是手机
					f = getFriend(bundle.getInt("from"));
					if (f != null) {
						f.put("on", bundle.getInt("on"));
						// A phone login updates both on and phoneon, while a PC login leaves
						// phoneon as it was.
						if (bundle.getInt("pclogin") == 0)
							f.put("phoneon", bundle.getInt("on"));
					}
					break;
				case 8:// 新消息
					f = getFriend(bundle.getInt("from"));
					if (f != null)
						f.put("badge", intOf(f.get("badge")) + 1);
					break;
				case 10:// 好友列表
					ArrayList<HashMap<String, Object>> friends = (ArrayList<HashMap<String, Object>>) bundle
							.getSerializable("friends");
					if (friends != null)
						setFriends(friends);
					break;
				case 12:// 打开了与该好友的会话
					HashMap<String, Object> info = (HashMap<String, Object>) intent.getSerializableExtra("info");
					f = getFriend(intOf(info.get("fId")));
					if (f != null)
						f.put("badge", 0);
					break;
				default:
					// Other types return before notifyDataSetChanged, so the rows are not redrawn.
					return;
				}
				// Every handled type redraws; a malformed extra throws into the catch and skips
				// the redraw.
				sa.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class FriendListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		FriendListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return friendlist == null ? 0 : friendlist.size();
		}

		@Override
		public Object getItem(int position) {
			return friendlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.friendlistitem, null);
			HashMap<String, Object> f = friendlist.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(String.valueOf(f.get("name")));
			ImageView online = (ImageView) convertView.findViewById(R.id.onlineimg);
			// Phone online takes precedence: a friend with both phoneon and on set shows the phone
			// icon.
			if (intOf(f.get("phoneon")) == 1)
				online.setImageResource(R.drawable.phoneonline);
			else if (intOf(f.get("on")) == 1)
				online.setImageResource(R.drawable.friend_online);
			else
				online.setImageResource(R.drawable.friend_offline);
			TextView badge = (TextView) convertView.findViewById(R.id.badge);
			int count = intOf(f.get("badge"));
			badge.setText(count + "");
			// A count of 0 hides the badge entirely instead of showing 0.
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
