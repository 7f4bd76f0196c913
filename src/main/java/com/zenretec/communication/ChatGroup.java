/*
 * Lists the current user's chats newest first and keeps the list in step with
 * "com.zenretec.chatGroup" broadcasts. onCreate registers the receiver and calls init, which loads
 * rows from DataBase.getLastChat, sorts them by their "newmessagetime" string and binds a
 * ChatGroupAdapter over the shared source list. ChatGroupReceiver replaces or appends entries in
 * that same list and refreshes the adapter, and onDestroy unregisters it. Tapping a row clears its
 * badge, opens ChatPad with the row's map and broadcasts that map on "kszj.kwt.getlocation".
 */
package com.zenretec.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

/**
 * Chat list, newest first, updated by "com.zenretec.chatGroup" broadcasts.
 */
public class ChatGroup extends MyActivity {
	private ListView lv;
	private ChatGroupAdapter sa=null;
	/**
	 * The adapter is given this same list, so in-place set and add calls followed by
	 * notifyDataSetChanged redraw the rows.
	 */
	private ArrayList<HashMap<String, Object>> source = new ArrayList<HashMap<String, Object>>();
	private ChatGroupReceiver cgreceiver;
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(cgreceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatgroup);
		cgreceiver = new ChatGroupReceiver();
		IntentFilter fiter = new IntentFilter();
		fiter.addAction("com.zenretec.chatGroup");
		this.registerReceiver(cgreceiver, fiter);
		init();
	}

	public void init() {
		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The row position indexes source directly, since the adapter's row count is its
				// size.
				HashMap<String, Object> info = source.get(arg2);
				// A badge of 0 makes the adapter hide the row's badge view.
				info.put("badge", 0);
				source.set(arg2, info);
				sa.notifyDataSetChanged();
				Intent it = new Intent(ChatGroup.this, ChatPad.class);
				it.putExtra("info", info);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				Bundle cbundle2 = new Bundle();
				cbundle2.putShort("Communicationtype", (short) 12);
				Intent cintent = new Intent();
				cintent.putExtras(cbundle2);
				cintent.putExtra("info", info);
				cintent.setAction("kszj.kwt.getlocation");
				sendBroadcast(cintent);
			}
		});
		try {
			DataBase db = new DataBase(this);
			db.open();
			ArrayList<HashMap<String, Object>> datas = db
					.getLastChat(MyToos.getUserId(this));
			db.close();
			// No adapter is created for an empty result; the receiver creates one when the first
			// entry arrives.
			if (datas != null&&datas.size()>0) {
				source.addAll(datas);
				Collections.sort(source,
						new Comparator<HashMap<String, Object>>() {// 此部分为将hashmap按照聊天时间进行排序
							@Override
							public int compare(HashMap<String, Object> object1,
									HashMap<String, Object> object2) {
								// Arguments are swapped so a later time string sorts first; plain
								// string order matches time order for the fixed-width yyyy-MM-dd
								// HH:mm:ss text the adapter parses.
								return object2.get("newmessagetime").toString()
										.compareTo(object1.get("newmessagetime").toString());
							}
						});
				sa = new ChatGroupAdapter(this, source);
				lv.setAdapter(sa);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	public class ChatGroupReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// An intent without the extra reads as 0 and is ignored.
				int type = intent.getIntExtra("chatgrouptype", 0);
				switch (type) {
				case 1: {
					HashMap<String, Object> info = (HashMap<String, Object>) intent
							.getSerializableExtra("info");
					if (source == null || source.size() == 0) {
						source = new ArrayList<HashMap<String, Object>>();
						source.add(info);
					} else {
						boolean hasdata = false;
						for (int i = 0; i < source.size(); i++) {
							String fid = source.get(i).get("fId").toString();
							// Entries are matched by fId ignoring case: a match is replaced in
							// place, keeping its position, and a new one is appended at the end
							// without re-sorting.
							if (info.get("fId").toString()
									.equalsIgnoreCase(fid)) {
								hasdata = true;
								source.set(i, info);
								break;
							}
						}
						if (!hasdata) {
							source.add(info);
						}
					}
					if (sa == null) {
						
						sa = new ChatGroupAdapter(ChatGroup.this, source);
						lv.setAdapter(sa);
					} else {
						sa.notifyDataSetChanged();
					}

				}
					break;
				case 2: {
					HashMap<String, Object> info = (HashMap<String, Object>) intent
							.getSerializableExtra("info");
					
					// Unlike type 1, type 2 changes nothing while the list is empty.
					if (source != null && source.size() != 0) {
						boolean hasdata = false;
						for (int i = 0; i < source.size(); i++) {
							String fid = source.get(i).get("fId").toString();
							if (info.get("fId").toString()
									.equalsIgnoreCase(fid)) {
								hasdata = true;
								source.set(i, info);
								sa.notifyDataSetChanged();
								break;
							}
						}
						if (!hasdata) {
							source.add(info);
						}
						if (sa == null) {
							sa = new ChatGroupAdapter(ChatGroup.this, source);
							lv.setAdapter(sa);
						} else {
							sa.notifyDataSetChanged();
						}
					}

				}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
