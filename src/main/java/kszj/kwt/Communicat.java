/*
 * Shows the user's friend list as pages of eleven, reacts to broadcasts from a background service,
 * and starts chat, file-upload and location requests for the friend the user picks. The list lives
 * in the static apps, taken from KWTApp.friendlist or from the server. Every change re-sorts it so
 * that higher "on" values come first, then by name, and re-slices it into nowfriends through
 * setPageCount and setFriendsData. A receiver registered in onCreate on "kszj.kwt.getlocation"
 * updates that shared state, and outgoing requests are broadcast on "kszj.kwt.location" with a
 * "TStype" short. A progress dialog opened by showProDialog stays up until a later broadcast or
 * the refresh task closes it.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kszj.tools.Friend;
import kszj.tools.FriendAdapter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the screen state, the class keeps static members: apps is shared with the receiver and
 * the static helpers, and selectUpLoad can be called from other screens with any Context.
 */
public class Communicat extends MyActivity {
	/**
	 * Full sorted friend list. Each map holds at least "fId", "name" and "on", and "newmessage"
	 * once a message broadcast arrives; nowfriends is cut from this list.
	 */
	public static ArrayList<HashMap<String, Object>> apps;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
	 * paired.
	 */
	private myLocationReceiver mlrece;//广播
	private int totalpage;
	/**
	 * Page size used by setPageCount and setFriendsData; with 23 friends the pages hold 11, 11 and
	 * 1.
	 */
	private  static int pagesize=11;
	/**
	 * Entries on the visible page, indexed by the list position. When apps fits on one page this
	 * is the same list object as apps, so edits to its maps show up in both.
	 */
	private ArrayList<HashMap<String, Object>> nowfriends;
	private ListView listView;
	private FriendAdapter fadapter;
	private TextView lastpage;
	private TextView nextpage;
	private TextView firstpage;
	private TextView endpage;
	private TextView nowpage;
	/**
	 * Set on each list click and read later by the "传文件" dialog item, so it always refers to the
	 * friend tapped last.
	 */
	private String nowfriendid;
	private String nowfriendname;
	private ProgressDialog pdialog;	
	/**
	 * Zero-based page number; setFriendsData sets it and the previous and next buttons step it.
	 */
	private int friendsindex=0;//分页索引
	/**
	 * Turned on and off by type 2 broadcasts when the chat screen is entered or left.
	 */
	public boolean isload=false;
	/**
	 * Filled by getFriendsList with the server's errorMessage, or with a fixed text when the
	 * request throws.
	 */
	private String errormes="";//错误结果

	/**
	 * Undoes the registerReceiver call made in onCreate, before the superclass teardown.
	 */
	protected void onDestroy() {
		unregisterReceiver(mlrece);
	 super.onDestroy();
	}

	 /**
	  * Dispatches service broadcasts on the "Communicationtype" short in the extras, changing the
	  * shared friend list, the progress dialog or isload. Types without a case are ignored.
	  */
	 public class myLocationReceiver extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {

			// The receiver may run before apps is assigned, so it falls back to the app-wide list.
			if(apps==null)
				apps = KWTApp.friendlist;
			Bundle bundle = intent.getExtras();
			short type=bundle.getShort("Communicationtype");
			switch(type){
			// Sets "on" for every entry whose fId, read as decimal text, matches the sender, then
			// sorts again so that online friends move to the top.
			case 3://好友在线状态
				int from=bundle.getInt("from");
				int on=bundle.getInt("on");
				for(int i=0;i<apps.size();i++){
					if(apps.get(i).get("fId").toString().equalsIgnoreCase(from+""))
					{
						apps.get(i).put("on",on);
					}
				}
				// Collections.sort is stable, so sorting by name first and then by "on" descending
				// keeps names in order inside each status group. With on=1 Bo, on=0 Al, on=1 Ann
				// the result is Ann, Bo, Al.
				Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> object1,
							HashMap<String, Object> object2) {
						return object1.get("name").toString().compareTo(object2.get("name").toString());
					}			
				});
				Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> object1,
							HashMap<String, Object> object2) {
						return Integer.valueOf(object2.get("on").toString())-Integer.valueOf(object1.get("on").toString());
					}			
				});
				fadapter.setData(nowfriends);
				fadapter.notifyDataSetChanged();
				break;
			// Types 4 and 11 only close the progress dialog that the locate action opened with
			// showProDialog, and clear the field so that a later check sees no dialog.
			case 4://定位好友
				if(pdialog!=null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}
				break;
			case 11:
				if(pdialog!=null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}
				break;
			case 7://定位位置
				// A friend wants this user's location. The first matching fId gives the name for
				// the prompt, and setting i to apps.size() ends the search.
				final int getid=bundle.getInt("from");
				String regetname=null;
				for(int i=0;i<apps.size();i++){
					if(apps.get(i).get("fId").toString().equalsIgnoreCase(getid+""))
					{
						regetname=apps.get(i).get("name").toString();
						i=apps.size();
					}
				}
				new AlertDialog.Builder(Communicat.this)
				.setTitle("您的好友"+regetname+"需要定位您的位置！")
				 .setPositiveButton("同意", new DialogInterface.OnClickListener() {
		                // Both buttons send the same type 7 reply on "kszj.kwt.location" to the
		                // requester; only the "isaggress" flag differs.
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	Bundle bundle = new Bundle();
		            		bundle.putShort("TStype", (short) 7);//定位
		            		bundle.putInt("destid", getid);
		            		bundle.putBoolean("isaggress",true);//同意
		            		Intent intent=new Intent();
		            		intent.putExtras(bundle);
		            		intent.setAction("kszj.kwt.location");
							sendBroadcast(intent);
		                }
		            })
		        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Bundle bundle = new Bundle();
	            		bundle.putShort("TStype", (short) 7);//定位
	            		bundle.putInt("destid", getid);
	            		bundle.putBoolean("isaggress",false);//拒绝
	            		Intent intent=new Intent();
	            		intent.putExtras(bundle);
	            		intent.setAction("kszj.kwt.location");
						sendBroadcast(intent);
	                }
	            })
		      .create().show();
				break;
			// Marks the sender's entry with a new-message text and redraws only when such a friend
			// exists in the list.
			case 8://新消息
				int from1=bundle.getInt("from");
				boolean hasfd=false;
				for(int i=0;i<apps.size();i++){
					if(apps.get(i).get("fId").toString().equalsIgnoreCase(from1+""))
					{
						apps.get(i).put("newmessage","有新消息");
						hasfd=true;
					}
				}
				if(hasfd)
				{
					fadapter.setData(nowfriends);
					fadapter.notifyDataSetChanged();
				}
				break;
			// Clears the new-message marker for that sender and redraws.
			case 9://清空
				int from2=bundle.getInt("from");
				for(int i=0;i<apps.size();i++){
					if(apps.get(i).get("fId").toString().equalsIgnoreCase(from2+""))
					{
						apps.get(i).put("newmessage","");
					}
				}
				fadapter.setData(nowfriends);
				fadapter.notifyDataSetChanged();
				break;
			// Replaces the whole list with the serialized one in the broadcast; reshFriendlist
			// ignores it when it is null or empty.
			case 10://刷新好友列表
				ArrayList<HashMap<String, Object>> refriends
				=(ArrayList<HashMap<String, Object>>) bundle.getSerializable("friends");
				reshFriendlist(refriends);
				break;
			// "Chatson" 1 sets isload and 0 clears it; any other value leaves the flag as it was.
			case 2://进入聊天界面
				short chatson=bundle.getShort("Chatson");
				if(chatson==1)
				{
					isload=true;
				}
				else if(chatson==0)
				{
					isload=false;
				}
				System.out.println("后台监听改变值："+isload);
				break;
			default:break;
			}
		}
		 
	 }
	 /**
	  * Runs only for request code 11 returning result code 11. The list view then shows
	  * SelectFriend.friendlist through a SimpleAdapter instead of the paged FriendAdapter.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==11&&resultCode==11){
			apps=SelectFriend.friendlist;	
			// A single placeholder entry with id -1 stands in for an empty result, so the list is
			// never empty.
			if(apps==null||apps.size()==0)
			{
				apps = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> friend = new HashMap<String, Object>();
				friend.put("id", -1);
				friend.put("mId", -1);
				friend.put("fId", -1);
				friend.put("nick", "没有好友信息");
				friend.put("gId", -1);
				friend.put("name", "没有好友信息");
				friend.put("ip", "没有好友信息");
				friend.put("port",-1);
				friend.put("on", -1);
				apps.add(friend);
			}
			SimpleAdapter sa2 = new SimpleAdapter(this, 
					apps,
					R.layout.frienditem, 
					new String[] { "UserName" },
					new int[] { R.id.childname });
			listView.setAdapter(sa2);
		}
		
	}
	/**
	 * Builds the screen. The order matters: the receiver is registered, apps is loaded or given a
	 * placeholder and sorted, the page count is computed, the buttons are wired, and page 0 is
	 * filled before the adapter is attached.
	 */
	@Override
	public void onCreate() {
		setContentView(R.layout.communicat);
		// The "selectfriend" extra with value 1 switches the screen into picking a target for a
		// file instead of the normal friend menu.
		if(getIntent().getIntExtra("selectfriend",0)==1)
			setTitle("好友列表");
		else
			setTitle("交流平台");
		
		mlrece = new myLocationReceiver();  
	   IntentFilter filter = new IntentFilter();  
	   filter.addAction("kszj.kwt.getlocation");	   
	   
	   // 注册广播   
	   registerReceiver(mlrece, filter); 

		apps = KWTApp.friendlist;
		listView = (ListView)findViewById(R.id.appchilds); //获取其中的列表控件
		fadapter=new FriendAdapter(this);
		// The placeholder uses fId -1, which the click handler checks so that it never opens the
		// menu or an upload for it.
		if(apps==null||apps.size()==0)
		{
			System.out.println("未获取到好友信息");
			apps = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> friend = new HashMap<String, Object>();
			friend.put("id", -1);
			friend.put("mId", -1);
			friend.put("fId", -1);
			friend.put("nick", "没有好友信息");
			friend.put("gId", -1);
			friend.put("name", "没有好友信息");
			friend.put("ip", "没有好友信息");
			friend.put("port",-1);
			friend.put("on", -1);
			friend.put("newmessage", "");
			apps.add(friend);
		}
		else{		
			// Same stable two-pass sort as in the receiver: online state descending, then by name.
			Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
				public int compare(HashMap<String, Object> object1,
						HashMap<String, Object> object2) {
					return object1.get("name").toString().compareTo(object2.get("name").toString());
				}			
			});
			Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
				public int compare(HashMap<String, Object> object1,
						HashMap<String, Object> object2) {
					return Integer.valueOf(object2.get("on").toString())-Integer.valueOf(object1.get("on").toString());
				}			
			});
		}	
		// totalpage must be known before setFriendsData, which reads it for the page label and the
		// button states.
		setPageCount();
		Intent it = new Intent(this,Childapps.class);
		
		//按钮
		setUpMenu();
		//分页
		setPageButton();
		//设置数据
		setFriendsData(0);
		listView.setDividerHeight(0);
		listView.setAdapter(fadapter);
		
		//列表监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		// Position is relative to the current page, so the friend is read from nowfriends, not
		// from apps.
		public void onItemClick(AdapterView<?> parent, View view, final int position,long id){		
			nowfriendid=nowfriends.get(position).get("fId")+"";
			System.out.println("点击了"+nowfriendid);
			// In select mode, a real friend opens UploadFile with the incoming "filename" and the
			// friend id. The screen finishes even for the placeholder.
			if(getIntent().getIntExtra("selectfriend",0)==1){
				Intent ittolocal=getIntent();
				ittolocal.putExtra("friendid", nowfriendid);
				int id1=Integer.parseInt(nowfriendid);
		  		if(id1!=-1)
		  		{
					Bundle bundle = new Bundle();
					bundle.putString("filename", getIntent().getStringExtra("filename"));
					
					
					Intent mIntent = new Intent(Communicat.this,  UploadFile.class);
					mIntent.putExtras(bundle);
					mIntent.putExtra("friendid", id1);
					startActivity(mIntent);
		  		}
				finish();
			}else{
				// The name is stored in a field because the chat item of the menu reads it after
				// this handler has returned.
				nowfriendname=nowfriends.get(position).get("name")+"";
				int id1=Integer.parseInt(nowfriendid);
		  		
		  		if(id1!=-1)
		  		{
		  			showItems(position, id1);
		  		}
			}
		}	
		});	
	}
	/**
	 * Opens the file picker for the friend only when external storage is mounted; otherwise it
	 * shows an alert.
	 */
	public void upload(int id){
		boolean sdCardExist= Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		if(!sdCardExist)
		{
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage("您的手机未安装SD存储卡！请插上SD后再试！")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.cancel();
                    dialog.dismiss();
                }
            })
			.create();
			dialog.show();
		}
		else{
		Intent intent = new Intent(this, frm_openfile.class);
		intent.putExtra("friendid", id);
        startActivity(intent);
		}
	}
	
	/**
	 * Shows the friend's fId and name from the given map; both keys must be present or toString
	 * fails.
	 */
	public void showInfometion(HashMap<String, Object>selected){
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle("")
		.setMessage("ID："+selected.get("fId").toString()+"\n姓名:"
				+selected.get("name").toString()+"\n")
		.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.cancel();
                    dialog.dismiss();
                }
            })
		.show();
	}
	public void dingwei(String id){
		Toast.makeText(Communicat.this,"定位好友位置",Toast.LENGTH_SHORT).show();	
	}
	/**
	 * Shows a toast and opens the Chat screen.
	 */
	public void turnToChat(String id){
		Toast.makeText(Communicat.this, "与好友聊天",Toast.LENGTH_SHORT).show();	
		Intent intent = new Intent(this, Chat.class);
        startActivity(intent);
	}
	
	public void setUpMenu(){
		Button  flush = (Button) findViewById(R.id.flush);
		Button search = (Button) findViewById(R.id.search);
		
		// The refresh button shows a blocking progress dialog and starts asyncGetFriends, whose
		// onPostExecute closes it.
		flush.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showProDialog("正在获取好友请稍后...");
				asyncGetFriends();	
			}			
		});
		search.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it = new Intent(Communicat.this,SearchFriends.class);
			    startActivity(it);
			}	
		});
	}
	
	/**
	 * Synchronous form POST to the friend API using the session key from Login and the given
	 * signature. On errorCode 0 it replaces both apps and KWTApp.friendlist. Any exception is
	 * shown as a toast and thrown again as a RuntimeException.
	 */
	public void getFriendsList(String sig){
		try{
		    List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		    params.add(new BasicNameValuePair("api_key", "android"));   
		    params.add(new BasicNameValuePair("call_id", "1310544496"));   
		    params.add(new BasicNameValuePair("format", "json"));   
		    params.add(new BasicNameValuePair("method", "user/getuserfriend"));   
		    params.add(new BasicNameValuePair("requestMobile", "true"));   
		    params.add(new BasicNameValuePair("session_key", Login.sessionKey));   
		    params.add(new BasicNameValuePair("sig", sig)); 
		    params.add(new BasicNameValuePair("v", "0.1"));
	
		    HttpPost httpPost = new HttpPost("http://api.service.example:8080/v0.1/user/getuserfriend?");
		    httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		    
		    HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("好友列表"+statusCode+"  "+responseString);	
			JSONArray friendJA = new JSONArray();
			JSONObject jb = new JSONObject(responseString); 
			int errorCode = jb.getInt("errorCode");
			String errorMessage = jb.getString("errorMessage");
			
			// A non-zero errorCode leaves apps unchanged and shows the server's errorMessage.
			if(errorCode == 0)
			{
				friendJA = jb.getJSONArray("result");		
		        String friendsstr=friendJA.toString();
		        apps = Friend.getMapFriends(friendsstr);
		        KWTApp.friendlist = apps;
			}else{
				Toast toast=Toast.makeText(getApplicationContext(), 
						"获取好友列表失败!errorCode: "+errorMessage, Toast.LENGTH_LONG); 
				toast.setGravity( Gravity.CENTER, 0, 0);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			}

		}catch(Exception e){
			System.out.println("friendslist error happened  ");
			Toast.makeText(getApplicationContext(), "获取好友列表失败！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * Opens a spinner dialog on a new thread that has its own Looper, and blocks the caller until
	 * show() has run. Dismissing the dialog quits that looper, which ends the thread.
	 */
	public void showProDialog(final String mes){
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread( new Runnable() {	
			public void run() {
				Looper.prepare();	
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(Communicat.this);
				// Without quitting the looper on dismiss, Looper.loop would keep the helper thread
				// alive after the dialog is gone.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        pdialog.setTitle("");
		        pdialog.setMessage(mes);
		        pdialog.setIndeterminate(false);
		        pdialog.setCancelable(true);
		        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		   	     public void onCancel(DialogInterface dialog) {
		   	     }
		   	     });
		        pdialog.show();	
		        // Counted down only after show(), so pdialog is set by the time showProDialog
		        // returns and the receiver or task can close it.
		        shown.countDown();
		        Looper.loop();
			}
		});
		t.start();
		try {
			// If the wait is interrupted, the method returns even though the dialog may not be
			// shown yet.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills nowfriends with page index and sets the label and the colour and clickable state of
	 * the first, previous, next and last buttons. Grey means disabled and white means enabled. The
	 * label written first is replaced later for an empty list ("0/0") and for a single page
	 * ("1/1").
	 */
	public void setFriendsData(int index){
		friendsindex=index;
		System.out.println("好友个数："+apps.size()+"分页数："+totalpage+"当前页数："+index);
	    nowpage.setText(new StringBuilder(String.valueOf(index+1))
					    .append("/").append(totalpage).toString());
	    if(apps.size()==0){
	    	firstpage.setTextColor(Color.GRAY);
			lastpage.setTextColor(Color.GRAY);
			nextpage.setTextColor(Color.GRAY);
			endpage.setTextColor(Color.GRAY);
			nowpage.setText("0/0");
	    	firstpage.setClickable(false);
	    	lastpage.setClickable(false);
			nextpage.setClickable(false);
			endpage.setClickable(false);
	    }else
	    {
		    // Page 0 always disables first and previous. The later checks decide next and last.
		    if(index==0){
				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
		    }
	    	
	    	// On the last page, last is disabled. If it is also page 0 (one page in total), every
	    	// button is disabled.
	    	if(index==totalpage-1)
	    	{
		    	firstpage.setTextColor(Color.WHITE);
		    	endpage.setTextColor(Color.GRAY);
		    	firstpage.setClickable(true);
		    	endpage.setClickable(false);
		    	if(index==0)
		    	{
					firstpage.setTextColor(Color.GRAY);
					lastpage.setTextColor(Color.GRAY);
					nextpage.setTextColor(Color.GRAY);
					endpage.setTextColor(Color.GRAY);
					firstpage.setClickable(false);
					lastpage.setClickable(false);
					nextpage.setClickable(false);
					endpage.setClickable(false);
				    nowpage.setText("1/1");
		    	}
		    	else{
		    		lastpage.setTextColor(Color.WHITE);
		    		nextpage.setTextColor(Color.GRAY);
	        		lastpage.setClickable(true);
					nextpage.setClickable(false);
		    	}
		    }
	    	// First page of several: only next and last are enabled. A middle page enables all
	    	// four.
	    	if(index==0&&index<totalpage-1){
	    		firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
				nextpage.setClickable(true);
				endpage.setClickable(true);
		    }else if(index>0&&index<totalpage-1){
	    		firstpage.setTextColor(Color.WHITE);
				lastpage.setTextColor(Color.WHITE);
				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);
				firstpage.setClickable(true);
				lastpage.setClickable(true);
				nextpage.setClickable(true);
				endpage.setClickable(true);
		    }
		    // At most one page of entries: the whole list is used, with no copying.
		    if(apps.size()<=pagesize)
		    	nowfriends=apps;
		    else{
		    // An index past the last page leaves nowfriends and the adapter unchanged.
		    if(index>=totalpage)
		    	return ;
	    	nowfriends=new ArrayList<HashMap<String, Object>>();
		   	// The last page holds the remainder. With 23 friends and index 2 that is 23%11=1
		   	// entry, apps[22]; with 22 friends the remainder 0 becomes a full 11.
		   	int addcount=apps.size()%pagesize;
		    if(index==totalpage-1){
		    	if(addcount==0)
		    		addcount=pagesize;
		    	for(int i=0;i<addcount;i++){
				    nowfriends.add(apps.get(pagesize*index+i));
			    }
		    }            
		    else{
			    // Pages before the last take pagesize entries starting at pagesize*index. Index 1
			    // gives apps[11..21].
			    for(int i=0;i<pagesize;i++){
				    nowfriends.add(apps.get(pagesize*index+i));
			    }	
		    }
		    }
		   	fadapter.setData(nowfriends);
			fadapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Rounds up: 22 friends give 2 pages, 23 give 3, and an empty list gives 0.
	 */
	public void setPageCount(){
		totalpage=0;
		if(apps.size()%pagesize==0)
		{
			totalpage=apps.size()/pagesize;
		}
		else{
			 totalpage=apps.size()/pagesize+1;
		}
	}
	
	/**
	 * Looks up the five paging views and wires them. setFriendsData must not run before this,
	 * because it writes to these fields.
	 */
	public void setPageButton(){
		lastpage=(TextView) findViewById(R.id.lastpage);
		nextpage=(TextView) findViewById(R.id.nextpage);
		firstpage=(TextView) findViewById(R.id.firstpage);
		endpage=(TextView) findViewById(R.id.endpage);
		nowpage=(TextView) findViewById(R.id.nowpage);	
		lastpage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Previous and next clamp the index to the range 0..totalpage-1 before redrawing;
				// setFriendsData stores the index again.
				friendsindex--;
				if(friendsindex<0)
					friendsindex=0;
				setFriendsData(friendsindex);
			}
		});
		nextpage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				friendsindex++;
				if(friendsindex>totalpage-1)
					friendsindex=totalpage-1;
				setFriendsData(friendsindex);
				
			}
		});
		firstpage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setFriendsData(0);
			}
		});
		// Jumps to the last page. With totalpage 0 this passes -1, but an empty list takes
		// setFriendsData's all-disabled branch.
		endpage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setFriendsData(totalpage-1);
				
			}
		});
	}
	
	/**
	 * Loads the friend list on a background thread with getFriendsList, then applies it on the UI
	 * thread.
	 */
	public  void asyncGetFriends()
	{
	   AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getfriendtask
	   =new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>(){
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			// Only a non-empty result replaces the list. On failure the current list stays, and
			// the dialog is still closed below.
			if(result != null && result.size()>0)
			{
				KWTApp.friendlist = result;
				apps =  result;
				Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> object1,
							HashMap<String, Object> object2) {
						return object1.get("name").toString().compareTo(object2.get("name").toString());
					}			
				});
				Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
					public int compare(HashMap<String, Object> object1,
							HashMap<String, Object> object2) {
						return Integer.valueOf(object2.get("on").toString())-Integer.valueOf(object1.get("on").toString());
					}			
				});
				
				// After the list is replaced, the page count is recomputed and the view returns to
				// page 0.
				setPageCount();
			    setFriendsData(0);
				
				//发送广播传消息
				Bundle bundle = new Bundle();
				// Broadcasts the new list with TStype 10 and destid -1, so that the service side
				// receives the same list.
				bundle.putShort("TStype", (short) 10);
				bundle.putInt("destid",-1);
				bundle.putSerializable("friends", result);
				Intent intent=new Intent();
				intent.putExtras(bundle);
				intent.setAction("kszj.kwt.location");
				sendBroadcast(intent);			
			}
			// Closes the dialog opened by the refresh button on every outcome, including a null
			// result.
			if(pdialog!=null)
			{
				pdialog.cancel();
				pdialog.dismiss();
			}
		}
		// Runs off the UI thread, so the network call does not block the screen. A null return
		// means failure.
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
			return getFriendsList();
		}   
	   };
	   getfriendtask.execute();
	}
	
	
	/**
	 * Static version of getFriendsList that does not record errormes, so it can be called without
	 * an instance. It returns null on a non-200 status, a non-zero errorCode or an exception.
	 */
	public static ArrayList<HashMap<String, Object>> refeshFriendsList(){
		ArrayList<HashMap<String, Object>> m=null;
		try{
			HttpPost httpPost =new HttpPost(Login.newurl+"userfriend?");
		    HttpClient httpClient =  AppList.getNewHttpClient();
           // Copies the stored login cookies into the new client so that the request carries the
           // current session; this cast needs an AbstractHttpClient.
           for(int i=0;i<KWTApp.cookies.size();i++)
            {
            	((AbstractHttpClient) httpClient).getCookieStore().addCookie(KWTApp.cookies.get(i));
            } 
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("好友列表"+statusCode+"  "+responseString);	
			if(statusCode !=200)
				 return null;	
			JSONArray friendJA = new JSONArray();
			JSONObject jb = new JSONObject(responseString); 
			int errorCode = jb.getInt("errorCode");
		
			
			if(errorCode == 0)
			{
				friendJA = jb.getJSONArray("result");		
		        String friendsstr=friendJA.toString();
		        m = Friend.getMapFriends(friendsstr);
			}
			else{
               return null;
			}

		}catch(Exception e){
			System.out.println("friendslist error happened  ");
			e.printStackTrace();
		}
		
		return m;
	}
	/**
	 * Fetches the friend list with the stored cookies and parses the "result" array with
	 * Friend.getMapFriends. It returns null when the status is not 200, the errorCode is non-zero
	 * or the call throws.
	 */
	public ArrayList<HashMap<String, Object>>  getFriendsList(){
		ArrayList<HashMap<String, Object>> m=null;
		try{
			HttpPost httpPost =new HttpPost(Login.newurl+"userfriend?");
		    HttpClient httpClient =  AppList.getNewHttpClient();
           for(int i=0;i<KWTApp.cookies.size();i++)
            {
            	((AbstractHttpClient) httpClient).getCookieStore().addCookie(KWTApp.cookies.get(i));
            } 
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("好友列表"+statusCode+"  "+responseString);	
			if(statusCode !=200)
				 return null;	
			JSONArray friendJA = new JSONArray();
			JSONObject jb = new JSONObject(responseString); 
			int errorCode = jb.getInt("errorCode");
			// errorMessage is read before errorCode is checked, so errormes holds the server text
			// both on success and on failure.
			errormes=jb.getString("errorMessage");
			
			if(errorCode == 0)
			{
				friendJA = jb.getJSONArray("result");		
		        String friendsstr=friendJA.toString();
		        m = Friend.getMapFriends(friendsstr);
			}
			else{
               return null;
			}

		}catch(Exception e){
			System.out.println("friendslist error happened  ");
			// An exception leaves m null, so the caller sees the same null result as for a server
			// error.
			errormes="获取好友列表出现异常";
			e.printStackTrace();
		}
		
		return m;
	}
	/**
	 * Applies a pushed list the way asyncGetFriends does, but without broadcasting it back. Null
	 * or empty lists are ignored.
	 */
	public void reshFriendlist(ArrayList<HashMap<String, Object>> list){
	if(list!=null&&list.size()>0){
		apps=list;
		Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> object1,
					HashMap<String, Object> object2) {
				return object1.get("name").toString().compareTo(object2.get("name").toString());
			}			
		});
		Collections.sort(apps, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> object1,
					HashMap<String, Object> object2) {
				return Integer.valueOf(object2.get("on").toString())-Integer.valueOf(object1.get("on").toString());
			}			
		});
		setPageCount();
	    setFriendsData(0);
	   }
	}
	/**
	 * Builds the action menu for a friend on the current page. position indexes nowfriends and id
	 * is the parsed fId, which is never -1 here.
	 */
	public void showItems(final int position, final int id){
		final ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));
        items.add(new DialogItem("聊天",R.layout.custom_dialog_middle){
          	@Override
    		public void onClick() {
          		// Clears the unread marker before leaving, so the list is already up to date when
          		// the user returns.
          		nowfriends.get(position).put("newmessage","");
          		fadapter.setData(nowfriends);
          	    fadapter.notifyDataSetChanged();
          		Intent chatintent=new Intent(Communicat.this, NewChat.class);
          		Bundle cbundle =new Bundle();
          		cbundle.putString("name",nowfriendname);
          		cbundle.putInt("fId", id);
          		chatintent.putExtras(cbundle);
          		// REORDER_TO_FRONT brings an existing NewChat screen forward instead of starting a
          		// second one.
          		chatintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          		startActivity(chatintent);
    		}
        });
        items.add(new DialogItem("传文件", R.layout.custom_dialog_middle){
        	@Override
    		public void onClick() {
        		if(KaoWutong.CheckSDcard(Communicat.this))
        		{
        			// Uses the field from the last click, which matches id because the menu opens
        			// right after that click.
        			int id=Integer.parseInt(nowfriendid);
					selectUpLoad(Communicat.this, id);
        		}
    		}
        });
        items.add(new DialogItem("个人资料", R.layout.custom_dialog_middle){
        	@Override
    		public void onClick() {
        		showInfometion(nowfriends.get(position));
    		}
        });
        items.add(new DialogItem("定位", R.layout.custom_dialog_buttom){
        	@Override
    		public void onClick() {
        		// Locating is allowed only when "on" is exactly 1. Otherwise a toast explains that
        		// the friend is offline.
        		if(Integer.valueOf(nowfriends.get(position).get("on").toString())!=1)
					Toast.makeText(Communicat.this, "好友不在线无法定位！",Toast.LENGTH_SHORT).show();	
				else
				{
					//发送定位请求广播
					Bundle bundle = new Bundle();
					// TStype 1 asks the service to locate destid. The progress dialog stays up
					// until a type 4 or 11 broadcast closes it.
					bundle.putInt("destid",id);
		    		bundle.putShort("TStype",(short)1);//定位
		    		Intent intent=new Intent();
		    		intent.putExtras(bundle);
		    		intent.setAction("kszj.kwt.location");
					sendBroadcast(intent);
					showProDialog("请求已发送请耐心等待...");
				}
    		}
        });
        items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
        
        Tools.createCustomDialog(Communicat.this, items,R.style.CustomDialogNew);
	}
	
	/**
	 * Offers three upload sources, each opening its own screen with the same "friendid" extra. It
	 * is static so that other screens can reuse it with their own Context.
	 */
	public static void selectUpLoad(final Context contex, final int id){
		final ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem("请选择上传方式", R.layout.custom_dialog_title));
        items.add(new DialogItem("本地文件上传", R.layout.custom_dialog_middle){
        	@Override
    		public void onClick() {					  
        		Intent it =new Intent(contex,frm_openfile.class);
        		it.putExtra("friendid",id);
				contex.startActivity(it);			
        	}
        });
        items.add(new DialogItem("拍照上传", R.layout.custom_dialog_middle){
        	@Override
    		public void onClick() {					    
			Intent intent = new Intent(contex, CamActivity.class);
			intent.putExtra("friendid", id);
            contex.startActivity(intent);
        	}
        });
        items.add(new DialogItem("录像上传", R.layout.custom_dialog_buttom){
        	@Override
    		public void onClick() {	
        		Intent intent2 = new Intent(contex,
						MCamera.class); 
				intent2.putExtra("friendid", id);
				contex.startActivity(intent2);	
        	}
        });
        // A cancel item with no handler closes the menu without starting anything.
        items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
        
        Tools.createCustomDialog(contex, items,R.style.CustomDialogNew);
	}
}
