/*
 * Hosts one tab per open conversation in a TabHost, with each tab running the Chat activity, and
 * mirrors the tabs with a row of clickable name labels in which the highlighted label marks the
 * current conversation. onCreate builds the first tab from the launching intent's extras: type 1
 * opens a chosen contact, and type 2 opens a sender whose message is also stored through DataBase.
 * It then broadcasts that the chat screen is on. Later changes arrive through myLocationReceiver:
 * type 1 opens or switches a conversation, type 2 routes an incoming message, and type 3 closes a
 * tab or the whole screen. The static friends list, the textviewids labels and the tab tags are
 * all appended in the same order and matched by friend name.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.tools.DataBase;

public class Chats extends TabActivity implements OnClickListener{
    private TabHost mHost;
    private LinearLayout ll;
    private List<TextView> textviewids;
    /**
     * Label to highlight; setTextBack reads it, so every path that changes the current tab assigns
     * it before calling setTextBack.
     */
    private TextView nowtv;
    private TabHost.TabSpec spec;
    private myLocationReceiver mlrece;
    private myExitReceiver mexit;
    /**
     * Name of the latest conversation opened from the intent or for a sender without an open tab;
     * receiver case 2 also stores messages under it.
     */
    private String friendname="";
    /**
     * True from onCreate/onResume until onStop; decides whether a message for another tab raises a
     * dialog or a system notification.
     */
    private boolean isnowactivity=false;
    /**
     * Sender name resolved in receiver case 2, kept as a field because the dialog's button reads
     * it after onReceive has returned.
     */
    private String regetname="";
    /**
     * Static so checkFriendsExit needs no instance; each entry maps "fId" and "name" to strings,
     * and onCreate replaces the whole list.
     */
    private static ArrayList<HashMap<String,Object>> friends;
    
	/**
	 * Public static flag, true once the first tab exists and false again when the screen closes.
	 */
	public static boolean isload;
	@Override
	protected void onStop() {
		isnowactivity=false;
		super.onStop();
	}

	@Override
	protected void onResume() {
		isnowactivity=true;
		super.onResume();
		NotificationManager mNM= (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification posted by showMesNotification under the same id, since the user
		// now sees the conversations.
		mNM.cancel(R.string.mesnotification);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the two registerReceiver calls in onCreate.
		unregisterReceiver(mlrece);
    	unregisterReceiver(mexit);
		super.onDestroy();
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	boolean bl = true;
	// Action 0 is the key-down event. super is not called for Back, so the default finish never
	// runs and this activity stays alive behind MainActivity.
	if ((event.getAction() == 0) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
	if(Communicat.class==null){
		finish();
	}else{
		Intent chatintent=new Intent(Chats.this,MainActivity.class);
    	chatintent.putExtra("index", 1);
    	// Reorder-to-front reuses an existing MainActivity instead of creating a new one.
    	chatintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(chatintent);
	}
	bl = false;
	} else {
	bl= super.dispatchKeyEvent(event);
	}
	return bl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);
        isnowactivity=true;
        
    	mlrece=new myLocationReceiver();
    	// Both receivers are registered before any tab exists, so broadcasts may arrive while
    	// onCreate is still running.
    	IntentFilter filter=new IntentFilter();//创建IntentFilter对象
		filter.addAction("kszj.kwt.chats");
		registerReceiver(mlrece,filter);
		
		mexit=new myExitReceiver();
		IntentFilter fliter2=new IntentFilter();
		fliter2.addAction("kszj.kwt.chatsexit");
		registerReceiver(mexit,fliter2);
		
        mHost = this.getTabHost();

        //初始化列表
        friends=new ArrayList<HashMap<String,Object>>();
        String friendid="";
        int chames=0;
    	String chamessage="";
    	String sendtime="";
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
        	// getShort yields 0 when the extra is missing, which falls to default and opens a tab
        	// with empty name and id.
        	short type=bundle.getShort("NewChatsType");
	        switch (type) {
			case 1:
			{
				friendname=bundle.getString("friendname");
				friendid = bundle.getString("fId");
			}
				break;
			case 2:
			{
				int hasmes=bundle.getInt("hasmes");
		        if(hasmes==1){
		        	chames=1;
		        	chamessage=bundle.getString("content");
		        	sendtime=bundle.getString("sendtime");
		        	// The sender id comes as an int and is turned into a string to match the
		        	// string "fId" values.
		        	friendid=""+bundle.getInt("from");		        	
					ArrayList<HashMap<String, Object>> friends=KWTApp.friendlist;
					// No break, so the last matching entry wins; with no match, friendname keeps
					// its previous value.
					for(int a=0;a<friends.size();a++){
						if(friends.get(a).get("fId").toString().equalsIgnoreCase(""+friendid)){
							friendname=friends.get(a).get("name").toString();
						}
					}
					//插入到数据库
			    	SimpleDateFormat sDateFormat1=new SimpleDateFormat("yyyy/MM/dd");
					// Today's date in the yyyy/MM/dd pattern, stored beside the sender-provided
					// sendtime.
					String sendday=sDateFormat1.format(new java.util.Date()); 
					DataBase db = new DataBase(Chats.this);
					db.open();
					db.insert(Login.userid+"", ""+friendid, friendname, chamessage, sendtime, sendday,"0");
					db.close();
		        }
			}			
				break;
			default:
				break;
			}
		}
        System.out.println("Chats获取的值："+friendname+"   "+friendid);
        Intent intent6 = new Intent().setClass(this,Chat.class);
        intent6.putExtra("fId", friendid);
        intent6.putExtra("name", friendname);
        // The message extras reach the Chat tab only for a type 2 launch that carried a message.
        if(chames==1){
        	intent6.putExtra("hasmes", 1);
        	intent6.putExtra("content", chamessage);
        	intent6.putExtra("sendtime", sendtime);
        }
        
        HashMap<String,Object> newfriend=new HashMap<String,Object>();
        newfriend.put("fId",friendid);
        newfriend.put("name",friendname);
        friends.add(newfriend);
        // The tab tag equals the friend name; every later tab switch looks tabs up by that name.
        TabHost.TabSpec spec=mHost.newTabSpec(friendname).setIndicator(friendname).setContent(intent6);
        mHost.addTab(spec);
        ll=(LinearLayout)findViewById(R.id.friends);
        final TextView tv=new TextView(this);
        tv.setText(friendname);
        // Fixed size of 80 by 30 pixels for every label.
        tv.setLayoutParams(new ViewGroup.LayoutParams(80, 30));
        tv.setBackgroundResource(R.drawable.my_shape_file);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("chat点击了某一项，，，"+tv.getText().toString());
				// Selects the tab whose tag equals the label text.
				mHost.setCurrentTabByTag(tv.getText().toString());
				nowtv=tv;				
				setTextBack();
			}
		});
        ll.addView(tv);
        
        isload=true;
        // The list is created only here, after the first label exists; setTextBack and CreatChat
        // depend on it.
        textviewids=new ArrayList<TextView>();
        textviewids.add(tv);
        nowtv=tv;
        //设置默认被点
        setTextBack();
        
        Bundle bundle1=new Bundle();
    	// These two broadcasts carry Chatson 1; receiver case 3 sends the same pair with Chatson 0
    	// when the last conversation closes.
    	bundle1.putShort("TStype", (short) 3);
    	bundle1.putShort("Chatson", (short) 1);
    	Intent intent=new Intent();
    	intent.putExtras(bundle1);
    	intent.setAction("kszj.kwt.location");
    	sendBroadcast(intent);
    	
    	Bundle bundle2=new Bundle();
    	bundle2.putShort("Communicationtype", (short)2);
    	bundle2.putShort("Chatson", (short) 1);
		Intent intent2=new Intent();
		intent2.putExtras(bundle2);
		intent2.setAction("kszj.kwt.getlocation");
		sendBroadcast(intent2);
		
    }
    
    @Override
	public void onClick(View v) {
		
    }
    
    /**
     * Clears the background of every label, then gives only nowtv the highlight shape; it does
     * nothing while textviewids is empty.
     */
    public void setTextBack(){
    	if(textviewids.size()>0){
    		for(int i=0;i<textviewids.size();i++){
    			TextView tv=(TextView) textviewids.get(i);
    			tv.setBackgroundResource(0);
    		}
    		nowtv.setBackgroundResource(R.drawable.my_shape_file);
    	}
    }
    
    /**
     * Compares the argument against both the name and the id of each entry, case-insensitively.
     * CreatChat can therefore look up by name and receiver case 2 by sender id: "12" matches an
     * entry whose fId is "12". The loop scans every entry without stopping.
     */
    public static boolean checkFriendsExit(String name){
    	boolean hasfriend=false;
    	for(int i=0;i<friends.size();i++){
    		if(name.equalsIgnoreCase(friends.get(i).get("name").toString()))
    			hasfriend=true;
    		if(name.equalsIgnoreCase(friends.get(i).get("fId").toString()))
    			hasfriend=true;
    	}
    	return hasfriend;
    }
    
    /**
     * Opens a new tab, friends entry and label when the name is not yet known; otherwise it only
     * points nowtv at the existing label. Both paths end by selecting the tab by name and
     * refreshing the highlight.
     */
    public void CreatChat(Bundle bundle){
    	String friendname=bundle.getString("friendname");
        boolean hasfriend=checkFriendsExit(friendname);
        
    	if(friends!=null){
    		if(!hasfriend){
    			Intent it = new Intent().setClass(getApplicationContext(),Chat.class);
            	it.putExtra("fId", bundle.getString("fId"));
            	it.putExtra("name", friendname);
            	// getInt gives 0 when "hasmes" is absent, so no message extras are added.
            	int hasmes=bundle.getInt("hasmes");
		        if(hasmes==1){
		        	it.putExtra("hasmes", 1);
		        	it.putExtra("content", bundle.getString("content"));
		        }
            	HashMap<String,Object> newfriend=new HashMap<String,Object>();
            	newfriend.put("fId",bundle.getString("fId"));
                newfriend.put("name",friendname);
                friends.add(newfriend);
                TabHost.TabSpec spec=mHost.newTabSpec(friendname).setIndicator(friendname).setContent(it);
            	mHost.addTab(spec);
            	
            	LinearLayout newlinear=new LinearLayout(this);
            	newlinear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            	newlinear.setOrientation(LinearLayout.HORIZONTAL);
            	
            	final TextView tv=new TextView(getApplicationContext());
                tv.setText(friendname);
                tv.setLayoutParams(new ViewGroup.LayoutParams(80, 30));
                tv.setBackgroundResource(R.drawable.my_shape_file);
                tv.setGravity(Gravity.CENTER);
                tv.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				System.out.println("chat点击了某一项，，，"+friendname);
        				// The listener captures friendname, so the click selects this label's tab.
        				mHost.setCurrentTabByTag(friendname);
        				nowtv=tv;
        				setTextBack();
        			}
                });
                ll.addView(tv);
                textviewids.add(tv);
                nowtv=tv;
    		}else{
    			if(textviewids.size()>0){
    				for(int a=0;a<textviewids.size();a++){
    					TextView tv=(TextView)textviewids.get(a);
    					String wname=tv.getText().toString();
    					if(wname.equalsIgnoreCase(friendname)){
    						nowtv=tv;
    					}
    				}
            	}
    		}	    		
    		mHost.setCurrentTabByTag(friendname);
    		setTextBack();
    	}
    }
    
    public class myLocationReceiver extends BroadcastReceiver{

    
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle=intent.getExtras();
			// A missing "Chatstype" reads as 0 and is ignored by the default branch.
			short type=bundle.getShort("Chatstype");
			switch (type) {
			case 1:
			{
				// Forces "hasmes" to 0, so a conversation opened through this broadcast starts
				// without message extras.
				bundle.putInt("hasmes", 0);
				CreatChat(bundle);
			};break;
    		case 2:{
    			int peoid=bundle.getInt("from");
    			System.out.println("是否当前页面："+isnowactivity);
    			boolean hasfriend=checkFriendsExit(peoid+"");
    			if(hasfriend){
    				Intent intent3 = new Intent();
    				intent3.putExtras(bundle);
    				// The unchanged bundle is re-broadcast under kszj.kwt.chat when the sender's
    				// conversation is already open.
    				intent3.setAction("kszj.kwt.chat");
    				sendBroadcast(intent3);
    				
    				for(int h=0;h<friends.size();h++){
    					if(friends.get(h).get("fId").toString().equalsIgnoreCase(peoid+"")){
    						regetname=friends.get(h).get("name").toString();
    						// Setting h to the size ends the loop at the first match.
    						h=friends.size();
    					}
    				}
    				// A dialog appears only when the screen is visible and the message belongs to
    				// a tab that is not current. An invisible screen gets a notification instead,
    				// and a message for the current tab gets neither.
    				if((!mHost.getCurrentTabTag().equalsIgnoreCase(regetname))&&isnowactivity){
    					//弹出提示框询问是否需要查看
    					Dialog dialog=new AlertDialog.Builder(Chats.this)
    					.setTitle("您有新的消息！是否查看？")
    					.setPositiveButton("是",new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							mHost.setCurrentTabByTag(regetname);
    							setTextBack();
    						}
    					})
    					.setNeutralButton("取消",new DialogInterface.OnClickListener() {
    						
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.cancel();
    							dialog.dismiss();
    						}
    					})
    					.create();
    					dialog.show();
    				}else if(!isnowactivity){
    					// The "setcurrent" flag travels inside the notification's intent extras.
    					bundle.putBoolean("setcurrent", true);
    					showMesNotification(peoid+"",bundle);
    				}
    				
    				// No setTextBack here; the dialog's Yes button runs after this loop, so its
    				// setTextBack highlights the sender's label.
    				if(textviewids.size()>0){
						for(int a=0;a<textviewids.size();a++){
							TextView tv=(TextView)textviewids.get(a);
							String wname=tv.getText().toString();
							if(wname.equalsIgnoreCase(regetname)){
								nowtv=tv;							
							}
						}
        			}	
    			}else{
    				//只会在发来消息的时候是为创建列表
    				if(KWTApp.friendlist!=null){
    					ArrayList<HashMap<String, Object>> friends=KWTApp.friendlist;
    					for(int a=0;a<friends.size();a++){
    						if(friends.get(a).get("fId").toString().equalsIgnoreCase(""+peoid)){
    							friendname=friends.get(a).get("name").toString();
    						}
    					}
    					Bundle cbundle=new Bundle();
    					cbundle.putShort("Chatstype", (short)1);
    					cbundle.putString("fId", peoid+"");
    					cbundle.putString("friendname", friendname);
    					cbundle.putInt("hasmes", 1);
    					cbundle.putString("content", bundle.getString("content"));
    					cbundle.putString("sendtime", bundle.getString("sendtime"));
    					CreatChat(cbundle);
    				}					
    			}   			
    			
    			//插入到数据库
    	    	SimpleDateFormat sDateFormat1=new SimpleDateFormat("yyyy/MM/dd");
    			String sendday=sDateFormat1.format(new java.util.Date()); 
    	    	DataBase db = new DataBase(context);
    			db.open();
    			// Stored under regetname when the conversation existed, otherwise under the name
    			// resolved for the new tab.
    			db.insert(Login.userid+"", ""+peoid, hasfriend?regetname:friendname, bundle.getString("content"), bundle.getString("sendtime"), sendday,"0");
    			db.close();
			}break;
			case 3:{
				//退出删除或者退出关闭
				//先获取对话列表大小
				if(friends.size()<=1){
					//退出
					isload=false;
					//上留言条
					Bundle bundle2=new Bundle();
					bundle2.putShort("Communicationtype", (short)2);
					bundle2.putShort("Chatson", (short) 0);
					Intent intent2=new Intent();
					intent2.putExtras(bundle2);
					intent2.setAction("kszj.kwt.getlocation");
					sendBroadcast(intent2);

					bundle2=new Bundle();
			    	bundle2.putShort("TStype", (short) 3);
			    	bundle2.putShort("Chatson", (short) 0);
			    	intent2=new Intent();
			    	intent2.putExtras(bundle2);
			    	intent2.setAction("kszj.kwt.location");
			    	sendBroadcast(intent2);
			    	
			    	// Brings MainActivity forward, as the Back key does, before this activity
			    	// finishes.
			    	Intent chatintent=new Intent(Chats.this,MainActivity.class);
			    	chatintent.putExtra("index", 1);
			    	chatintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    	startActivity(chatintent);
			    	
					finish();
				}else{
					//删除消息
					TextView closetv=null;
					// Label and entry are matched by name, case-insensitively.
					String closefriendname=bundle.getString("friendname");
					for(int c=0;c<textviewids.size();c++){
						TextView tv=(TextView)textviewids.get(c);
						String wname=tv.getText().toString();
						if(wname.equalsIgnoreCase(closefriendname)){
							textviewids.remove(c);
							closetv=tv;
						}
					}
					ll.removeView(closetv);
				
					for(int h=0;h<friends.size();h++){
						String wapname=friends.get(h).get("name").toString();
						if(closefriendname.equalsIgnoreCase(wapname)){
							friends.remove(h);
						}
					}
					//默认跳到列表里的第一个，设置被点击
					String tab=((HashMap<String, Object>) friends.get(0)).get("name").toString();
					mHost.setCurrentTabByTag(tab);
					TextView gettv=(TextView)textviewids.get(0);
					nowtv=gettv;
					setTextBack();
					mHost.setCurrentTabByTag(((HashMap<String, Object>) friends.get(0)).get("name").toString());
				}
			};break;
    		default:
				break;
    		}			
        }        
    }

    /**
     * Handles kszj.kwt.chatsexit by clearing isload and finishing; onDestroy then unregisters both
     * receivers.
     */
    public class myExitReceiver extends BroadcastReceiver{

		
		@Override
		public void onReceive(Context context, Intent intent) {
			isload=false;
			finish();
		}
	}
    
    public void showMesNotification(String id,Bundle b){
		// Every notification uses the id R.string.mesnotification, so a newer one replaces the
		// older one, and onResume cancels it.
		Notification notification=new Notification(R.drawable.icon,"考务通", System.currentTimeMillis());
		Intent intent=new Intent(this,Chats.class);
		intent.putExtras(b);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_UPDATE_CURRENT puts the latest bundle into the existing pending intent, and the
		// reorder flag brings an existing Chats instance forward.
		PendingIntent pIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
	  	notification.setLatestEventInfo(this, "考务通消息提醒", "您有新的消息！", pIntent);
    	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.notify(R.string.mesnotification, notification);
    }
}
