/*
 * Runs the chat screen with one friend. onCreate reads the friend's name and id from the launching
 * intent and broadcasts that id on "kszj.kwt.location". It then shows any messages that were
 * passed in. Sent text goes out on that same action and is added to chatcontents. Incoming
 * messages come in through myChatReceiver on "kszj.kwt.chat" and are added to the same list, so
 * the ListView shows both directions in order. onDestroy unregisters the receiver that onCreate
 * registered.
 */
package kszj.kwt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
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

public class Chat extends MyActivity{

    private Button btnSend;  
	private EditText editText;  
	private ListView listView;   //用这个属性 来显示对话
	private myChatReceiver mcrece;
    private int friendid;
    private String fromfriendname;
	Vector<String> data;  
    private ChatAdapter chatadapter;
	private ArrayList<ChatMessage> chatcontents;
	 @Override
	protected void onDestroy() {
		 // This pairs with the registerReceiver call in onCreate. Without it the receiver would
		 // leak after the activity is destroyed.
		 unregisterReceiver(mcrece);
		super.onDestroy();
	}
	@Override
	public void onCreate() {
		this.setContentView(R.layout.chat);
		//设置广播接收信息
		mcrece = new myChatReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kszj.kwt.chat");
		// Only senders that hold the JPUSH_MESSAGE permission can deliver broadcasts to this
		// receiver.
		registerReceiver(mcrece, filter, Manifest.permission.JPUSH_MESSAGE, null);
		Intent chatintent = getIntent();
		this.fromfriendname = chatintent.getStringExtra("name");
		// "fId" arrives as a string. parseInt throws NumberFormatException if the extra is missing
		// or not numeric, which aborts onCreate.
		this.friendid = Integer.parseInt(chatintent.getStringExtra("fId"));
		this.setTitle("与"+fromfriendname+"聊天中...");
		Intent chatting = new Intent("kszj.kwt.location");//设为当前聊天好友
		// The type is stored as a short, matching the TStype value of 2 that the send button puts
		// in its Bundle.
		chatting.putExtra("TStype", (short) 5);
		chatting.putExtra("destid", friendid);
		sendBroadcast(chatting);
	    chatcontents = new ArrayList<ChatMessage>(); 
	    // Only when "hasmes" is 1 is the list replaced by the serialized messages from the intent;
	    // otherwise the chat starts empty. The adapter is built after this step, so it wraps
	    // whichever list ends up here.
	    if(chatintent.getIntExtra("hasmes", 0) ==1)
		  chatcontents = (ArrayList<ChatMessage>) getIntent().getSerializableExtra("chatinfos");
		// The adapter keeps this same list object. The later add calls plus notifyDataSetChanged
		// are what refresh the view.
		chatadapter = new ChatAdapter(this,chatcontents);
		//初始化各控件  
		listView = (ListView) findViewById(R.id.lv_chat);  
		editText = (EditText) findViewById(R.id.et_text);  
		btnSend = (Button) findViewById(R.id.btn_send);  
		data = new Vector<String>();  
		//设置ListView的填充器  
		listView.setAdapter(chatadapter);  
		//为button按钮设置执行事件，即发送数据  
		btnSend.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
				String sendtime =getnowtime();   
				String ms=editText.getText().toString();
				// This is true only for zero-length text. Whitespace-only text still gets sent.
				if(ms.equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(), "不能发送空消息", Toast.LENGTH_SHORT).show();
					
				}
				else
				{
					String yourname =  Login.yourname;//获取你的名字值
					editText.setText("");// 清空信息框
		            ChatMessage newtalk = new ChatMessage();
		            newtalk.setContent(ms);
		            newtalk.setFid(friendid);
		            newtalk.setPeoname("我");
		            newtalk.setSendtime(sendtime);
		            newtalk.setMyid(TService.myid);
					Bundle bundle = new Bundle();						
					// Unlike the type-5 notice in onCreate, this broadcast also carries the whole
					// ChatMessage under "mes".
					bundle.putShort("TStype",(short) 2);
					bundle.putInt("destid", friendid);								
					bundle.putSerializable("mes", newtalk);//发送的消息
					Intent intent = new Intent(); 
					intent.putExtras(bundle);   
		            intent.setAction("kszj.kwt.location");   //设置广播名字
		            sendBroadcast(intent);//发送广播
		            chatcontents.add(newtalk);
		    	    chatadapter.notifyDataSetChanged();
		    	    
					// Scrolls to the message just added. For example, with 3 messages the position
					// is 2.
					listView.setSelection(chatcontents.size() - 1);
				}
			}
		});
		TextView chattitle = (TextView)this.findViewById(R.id.chattitle);
		chattitle.setText("与"+fromfriendname+"聊天中...");
		ImageButton imgsendfile = (ImageButton)this.findViewById(R.id.imgsendfile);
		ImageButton imgchathistory = (ImageButton)this.findViewById(R.id.imgchahistory);
		View.OnClickListener filesend = new View.OnClickListener() {
			public void onClick(View v) {
				// The upload picker opens only when CheckSDcard returns true.
				if(KaoWutong.CheckSDcard(Chat.this))
					Communicat.selectUpLoad(Chat.this,friendid);    
			}
		};
		View.OnClickListener history = new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(Chat.this,ChatHistory.class);
				it.putExtra("friendid", friendid);
				Chat.this.startActivity(it);    
			}
		};
		LinearLayout sendfile = (LinearLayout)this.findViewById(R.id.sendfile);
		sendfile.setOnClickListener(filesend);
		imgsendfile.setOnClickListener(filesend);
		LinearLayout chathistory = (LinearLayout)this.findViewById(R.id.chathistory);
		chathistory.setOnClickListener(history);
		imgchathistory.setOnClickListener(history);
		
	}

	public class myChatReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			System.out.println("Chat接收到广播:");
			int peoid = bundle.getInt("from");
			// A missing "from" reads as 0, and a missing "Chattype" as 0. Broadcasts from any
			// other friend, or with a Chattype other than 1, are ignored, so this screen shows
			// only this friend's messages.
			if(peoid == friendid && bundle.getShort("Chattype") == 1)
			{
                ChatMessage mesinfo = (ChatMessage) intent.getSerializableExtra("mesinfo");
                String content = mesinfo.getContent();
                String sendtime = mesinfo.getSendtime();	
				System.out.println("接收到广播:    "+content);
	            // A new ChatMessage is built, with the friend's name as sender, instead of reusing
	            // mesinfo.
	            ChatMessage newtalk = new ChatMessage();
	            newtalk.setContent(content);
	            newtalk.setFid(friendid);
	            newtalk.setPeoname(fromfriendname);
	            newtalk.setSendtime(sendtime);
	            newtalk.setMyid(TService.myid);
	            chatcontents.add(newtalk);
	    	    chatadapter.notifyDataSetChanged();
				listView.setSelection(chatcontents.size() - 1);
				
			}
		}
	
	}
	/**
	 * Returns whether the first friendlist entry whose "name" matches case-insensitively has "on"
	 * equal to "1". If no entry matches, it returns false.
	 */
	public static boolean checkOnline(String name)
	{
		boolean online=false;
		for(int i=0;i<KWTApp.friendlist.size();i++)
		{
			if(KWTApp.friendlist.get(i).get("name").toString().equalsIgnoreCase(name))
			{
				if(KWTApp.friendlist.get(i).get("on").toString().equalsIgnoreCase("1"))
				{
					online = true;
					
				}
				else
				{
					online = false;
					
				}
					
				break;
			}
		}
		return online;
	}
	public static String getnowtime() {
		 // A new formatter is created on each call. It uses a 24-hour clock with the default
		 // locale and time zone.
		 SimpleDateFormat formate = new SimpleDateFormat(
		   "yyyy-MM-dd HH:mm:ss");
		 return formate.format(new Date());
	} 
	/**
	 * Pads a single character with a leading zero: 7 gives "07" and 12 stays "12". Negative values
	 * such as -5 are already two characters, so they stay unchanged.
	 */
	public static String formtime(int time)
	{
		String timestr = time+"";
		if(timestr.length() == 1)
			timestr = "0"+time;
		return timestr;
	}
}
