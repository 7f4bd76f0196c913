/*
 * Runs the chat screen for one peer, whose name and id come from the launching intent's extras. It
 * talks to the background side mostly through broadcasts: outgoing intents use action
 * "kszj.kwt.location" with a TStype code and a destid. The inner receiver, registered on
 * "kszj.kwt.chat", handles incoming messages and history for this peer. All displayed messages
 * live in chatcontents, which the send button, the receiver and setListView share. setListView
 * either refreshes the adapter or builds a new one when the list reference has changed. The
 * receiver is registered in onCreate and unregistered in onDestroy, so the two must stay paired.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import kszj.tools.ChatAdapter;
import kszj.tools.ChatMessage;
import kszj.tools.DataBase;

public class NewChat extends MyActivity {

	private ChatAdapter chatadapter;// 定义ChatAdapter类对象
	/**
	 * Backing list for the adapter. Receiver case 2 replaces the whole reference, which is why
	 * chatadapter is reset to null there.
	 */
	private ArrayList<ChatMessage> chatcontents;
	private ListView listView;// 定义ListView对象
	private EditText editText;// 定义发送消息的文本框
	private Button btnSend;// 定义发送消息按键
	Vector<String> data;// 定义泛型为String的Vector类对象
	private myChatReceiver mcrece; // 定义广播
	private String fromfriendname;
	private int friendid; // 好友的id
	/**
	 * Notification id, equal to the friend id. onResume cancels the notification with this id, and
	 * 0 cancels nothing.
	 */
	private int nid; // 好友的id当作通知id

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends TStype 5 with destid -1, the same as the on-screen back button, so that leaving by
		// either route reports that the chat panel is closed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			Bundle bundle = new Bundle();
			bundle.putShort("TStype", (short) 5);
			bundle.putInt("destid", -1); // 退出聊天面板
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setAction("kszj.kwt.location");
			sendBroadcast(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this chat clears the peer's pending
		// notification.
		if (nid != 0) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(nid);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mcrece);
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		setContentView(R.layout.chat);

		mcrece = new myChatReceiver();
		this.setTitle("考务通交流平台");
		// 过滤所有聊天内容
		IntentFilter ift = new IntentFilter();
		ift.addAction("kszj.kwt.chat");
		// 注册广播接收器
		registerReceiver(mcrece, ift, Manifest.permission.JPUSH_MESSAGE, null);

		Bundle bunde = this.getIntent().getExtras(); // 获得数据
		fromfriendname = bunde.getString("name"); // 第一个字段name
		friendid = bunde.getInt("fId"); // 得到好友的id
		nid = friendid;
		System.out.println("与" + fromfriendname + "聊天中..." + friendid);
		int hasmes = bunde.getInt("hasmes", 0);// 是否有新消息
		// 首先获取缓存数据
		if (chatcontents == null) {
			chatcontents = new ArrayList<ChatMessage>();
		}
		int unlogin = bunde.getInt("unlogin", 0);
		// With unlogin == 1, the single cached message in "mes" is shown at once. Otherwise TStype
		// 8 asks for the history, and the list is filled later by receiver case 2.
		if (unlogin == 1) {
			ChatMessage mes = (ChatMessage) bunde.getSerializable("mes"); // 得到缓存的信息
			chatcontents.add(mes);
		} else {
			// 请求聊天记录
			Bundle bundle = new Bundle();
			bundle.putShort("TStype", (short) 8); // 获取聊天记录
			bundle.putInt("destid", friendid); // 获取聊天记录
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setAction("kszj.kwt.location");
			sendBroadcast(intent);// 发送广播
		}

		// TStype 5 with the real friend id marks this peer as the open chat, the counterpart of
		// the -1 sent on exit.
		Bundle bundle = new Bundle();
		bundle.putShort("TStype", (short) 5);
		bundle.putInt("destid", friendid); // 好友id
		Intent it = new Intent();
		it.putExtras(bundle);
		it.setAction("kszj.kwt.location"); // 自定义的过滤器
		sendBroadcast(it);// 发送广播

		// Goes to a different action and uses the keys "Communicationtype" and "from" rather than
		// TStype and destid.
		Bundle bundle2 = new Bundle();
		bundle2.putShort("Communicationtype", (short) 9);
		bundle2.putInt("from", friendid); // 好友id
		Intent it2 = new Intent();
		it2.putExtras(bundle2);
		it2.setAction("kszj.kwt.getlocation"); // 自定义的过滤器
		sendBroadcast(it2);// 发送广播

		// ----------------- 聊天记录初始化 ---------------------//

		if (chatcontents != null && chatcontents.size() > 0) {
			chatadapter = new ChatAdapter(this, chatcontents);
		} else {
			chatadapter = null;
			chatcontents = new ArrayList<ChatMessage>();
		}
		listView = (ListView) findViewById(R.id.lv_chat);
		editText = (EditText) findViewById(R.id.et_text);
		btnSend = (Button) findViewById(R.id.btn_send);
		data = new Vector<String>();

		// 为ListView绑定适配器
		listView.setAdapter(chatadapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position indexes chatcontents directly, so the list order must match
				// the adapter's rows. Only messages containing the file-sent phrase react: they
				// broadcast Maintype 10 to "kszj.kwt.mainfriend" and close this screen.
				ChatMessage cm = chatcontents.get(arg2);
				String cont = cm.getContent();
				if (cont.contains("给您发送了文件")) {
					Bundle bundle = new Bundle();
					bundle.putShort("Maintype", (short) 10);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setAction("kszj.kwt.mainfriend");
					sendBroadcast(intent); // 发送广播
					NewChat.this.finish();
				}
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sendtime = getnowtime();
				String ms = editText.getText().toString();
				// This only rejects a fully empty string. Text made only of spaces passes and is
				// sent.
				if (ms.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "不能发送空消息", Toast.LENGTH_SHORT)
							.show();
				} else {
					String yourname = Login.yourname;
					// 发送以后将编辑框中的消息清空
					editText.setText("");
					// 1.将消息通过广播发送给对方
					ChatMessage newtalk = new ChatMessage();
					newtalk.setContent(ms);
					newtalk.setFid(friendid); // 好友id
					newtalk.setPeoname("我");
					newtalk.setSendtime(sendtime); // 发送时间
					newtalk.setMyid(TService.myid);// 自己的id
					Bundle bundle = new Bundle();
					bundle.putShort("TStype", (short) 2); // 聊天
					bundle.putInt("destid", friendid); // 好友的id
					bundle.putSerializable("mes", newtalk); // 消息
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setAction("kszj.kwt.location");
					sendBroadcast(intent);// 发送广播

					// 2.将消息本地显示出来
					chatcontents.add(newtalk);
					setListView(); // 设置聊天记录
					// 3.隐藏键盘
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// hideSoftInputFromWindow():
					// This method is always safe to invoke, even if the
					// IME is not active or
					// visible.
					im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}

		});

		TextView chattitle = (TextView) findViewById(R.id.chattitle);
		chattitle.setText(fromfriendname);

		ImageButton imgsendfile = (ImageButton) findViewById(R.id.imgsendfile);
		ImageButton imgchathistory = (ImageButton) findViewById(R.id.imgchahistory);

		View.OnClickListener filesend = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The file picker opens only when the SD card check passes. The row layout and its
				// icon share this listener.
				if (KaoWutong.CheckSDcard(NewChat.this)) {
					Communicat.selectUpLoad(NewChat.this, friendid); // 文件选择
				}
			}
		};

		View.OnClickListener history = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(NewChat.this, ChatHistory.class); // 调用聊天记录
				it.putExtra("friendid", friendid); // 将好友id传过去
				it.putExtra("friendname", fromfriendname);
				startActivity(it);
			}
		};

		LinearLayout sendfile = (LinearLayout) findViewById(R.id.sendfile);
		sendfile.setOnClickListener(filesend);
		imgsendfile.setOnClickListener(filesend);

		LinearLayout chathistory = (LinearLayout) findViewById(R.id.chathistory);
		chathistory.setOnClickListener(history);
		imgchathistory.setOnClickListener(history);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putShort("TStype", (short) 5);
				bundle.putInt("destid", -1); // 退出聊天面板
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setAction("kszj.kwt.location");
				sendBroadcast(intent);
				NewChat.this.finish();
			}
		});
		// 陌生人或临时人员才能添加为好友

		Button addfd = (Button) findViewById(R.id.addfd);
		// The add-friend button is shown only when the name starts with one of these two prefixes.
		if (fromfriendname.startsWith("陌生")
				|| fromfriendname.startsWith("临时")) {
			addfd.setVisibility(View.VISIBLE); // 可见
			addfd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final EditText inputmes = new EditText(NewChat.this);
					Dialog alert = new AlertDialog.Builder(NewChat.this)
							.setTitle("添加该好友请输入验证信息！")
							.setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 添加该好友
											// 参数为对方的id和验证信息
											// 从输入框找到输入的内容
											String mes = inputmes.getText()
													.toString().trim();
											Bundle bundle = new Bundle();
											bundle.putShort("TStype", (short) 12); // 添加好友
											bundle.putString("mes", mes);
											bundle.putInt("destid", friendid);
											Intent intent = new Intent();
											intent.putExtras(bundle);
											intent.setAction("kszj.kwt.location");
											sendBroadcast(intent);// 发送广播
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					alert.show();
				}
			});
		} else {
			addfd.setVisibility(View.GONE);
		}
	}

	// 检测是否在线
	public static boolean checkOnline(String name) {
		// Takes the first friendlist entry whose "name" matches case-insensitively. It is online
		// only if its "on" value is "1". A name not in the list returns false.
		boolean isOnline = false;
		for (int i = 0; i < KWTApp.friendlist.size(); i++) {
			if (KWTApp.friendlist.get(i).get("name").toString()
					.equalsIgnoreCase(name)) {
				if (KWTApp.friendlist.get(i).get("on").toString()
						.equalsIgnoreCase("1")) {
					isOnline = true;
				} else {
					isOnline = false;
				}
				break;
			}
		}
		return isOnline;
	}

	// 获得当前时间
	public static String getnowtime() {
		// Builds local time as HH:mm:ss. For example, 9:05:07 gives "09:05:07".
		Time t = new Time();
		t.setToNow();
		int hour = t.hour; // 0-23
		int minute = t.minute;
		int second = t.second;
		String time = formtime(hour) + ":" + formtime(minute) + ":"
				+ formtime(second);
		return time;
	}

	public static String formtime(int time) {
		// Pads single-character values with a leading zero: 7 gives "07" and 12 stays "12". A
		// negative such as -5 already has two characters and is left as "-5".
		String t = "" + time;
		if (t.length() == 1) {
			t = "0" + time;
		}
		return t;
	}

	// 更新listview列表
	@SuppressWarnings("unchecked")
	public void setListView() {
		// Three cases. An existing adapter is only notified, a missing one is created against the
		// current list, and in both cases the view scrolls to the last row.
		if (chatcontents != null && chatcontents.size() > 0) {
			if (chatadapter != null) {
				chatadapter.notifyDataSetChanged();
				listView.setSelection(chatcontents.size() - 1); // 设置滑动到最下
			} else {
				chatadapter = new ChatAdapter(getApplicationContext(),
						chatcontents);
				listView.setAdapter(chatadapter);
				listView.setSelection(chatcontents.size() - 1);
			}
		} else {
			// For an empty list, the view is cleared and chatcontents becomes a fresh list, so
			// later additions are not tied to the old reference.
			listView.setAdapter(null);
			chatcontents = new ArrayList<ChatMessage>();
		}
	}

	// 自定义一个BroadcastReceiver
	public class myChatReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		public void onReceive(Context cont, Intent inten) {
			Bundle bundle = inten.getExtras();// 通过bundle获得数据
			System.out.println("Chat接收到广播:");
			int peoid = bundle.getInt("from");
			// Broadcasts about other peers are ignored. Chattype 1 appends one message and
			// Chattype 2 replaces the whole history.
			if (peoid == friendid) { // 只处理该聊天好友
				short cmunicatetype = bundle.getShort("Chattype");
				switch (cmunicatetype) {
				case 1: // 接收信息
					// The incoming message is copied into a new object labelled with the friend's
					// name, so it displays as received rather than sent.
					ChatMessage mesinfo = (ChatMessage) inten.getSerializableExtra("mesinfo");
					String content = mesinfo.getContent(); // 得到内容
					String sendtime = mesinfo.getSendtime(); // 得到时间
					ChatMessage newtalk = new ChatMessage();
					newtalk.setContent(content);
					newtalk.setFid(friendid); // 好友id
					newtalk.setPeoname(fromfriendname); // 好友发来的，所以要显示好友名字
					newtalk.setSendtime(sendtime);
					newtalk.setMyid(TService.myid); // 自己的id
					if (chatcontents == null) {
						chatcontents = new ArrayList<ChatMessage>();
					}
					chatcontents.add(newtalk);
					// ----------------------------//
					// 通知新的消息已经收到
					Bundle bnd = new Bundle();
					// TStype 9 tells the background side that this peer's new messages have been
					// seen. It is sent after both a single message and a history load.
					bnd.putShort("TStype", (short) 9); // 新消息已经收到
					bnd.putInt("destid", friendid);
					Intent it = new Intent();
					it.putExtras(bnd);
					it.setAction("kszj.kwt.location");
					sendBroadcast(it);// 发送广播
					// ----------------------------//
					setListView();
					break;
				case 2: // 接收聊天记录
					listView = (ListView) findViewById(R.id.lv_chat);
					// The list reference is replaced here, so chatadapter must be nulled.
					// Otherwise setListView would notify an adapter still bound to the old list.
					chatcontents = (ArrayList<ChatMessage>) bundle
							.getSerializable("chatinfo");// 得到所有数据
					chatadapter = null;
					if (chatcontents == null) {
						// With no "chatinfo" extra, today's messages for this peer are read from
						// the local database instead.
						chatcontents = getHistoryData();
					}
					// ----------------------------//
					// 通知新的消息已经收到
					Bundle bnd1 = new Bundle();
					bnd1.putShort("TStype", (short) 9); // 新消息已经收到
					bnd1.putInt("destid", friendid);
					Intent it1 = new Intent();
					it1.putExtras(bnd1);
					it1.setAction("kszj.kwt.location");
					sendBroadcast(it1);// 发送广播
					// ----------------------------//
					setListView();
					break;
				}
			}
		}
	}

	// 查询本地数据库中今天的聊天记录
	public ArrayList<ChatMessage> getHistoryData() {
		// The day key is today's date as yyyy/MM/dd. The friend id is passed to the query as a
		// string. The database is opened and closed on every call.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd"); // 年/月/日
		String sendday = sDateFormat.format(new Date());
		ArrayList<ChatMessage> cm = new ArrayList<ChatMessage>();
		// 本地数据库
		DataBase three = new DataBase(NewChat.this);
		three.open();
		// 查询今天消息
		cm = three.queryTodayData(sendday, "" + friendid);
		three.close();
		return cm;
	}
}
