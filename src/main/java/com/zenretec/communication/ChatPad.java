/*
 * Hosts one friend's conversation screen as an ActivityGroup with three header tabs: chat, past
 * locations and current location. Each tab runs an embedded child activity whose decor view is
 * swapped into container. The screen talks to the rest of the app through broadcasts: on open it
 * sends a location request for the friend, clears the unread badge and hands the friend map to the
 * chat group, and on leaving it sends the same request with destid -1. myChatPadReceiver takes
 * incoming friend positions and either forwards them to the location view or offers to open it.
 * Profile lookups and the SMS reminder run in AsyncTasks that pass failure text back to the UI
 * thread through errormes.
 */
package com.zenretec.communication;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.version.AutoUpdate;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.KWTApp;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatPad extends ActivityGroup {
	/**
	 * Holds exactly one child decor view at a time; SwitchActivity empties it before adding the
	 * view for the chosen tab.
	 */
	public LinearLayout container;
	private TextView chatpad;
	private TextView lastlocationpad;
	private TextView currentlocationpad;
	private View chatpadView;
	private View lastlocationpadView;
	private View currentlocationpadView;
	/**
	 * Registered in onCreate for the com.chat.chatpad action and unregistered in onDestroy.
	 */
	private myChatPadReceiver chatpadreceiver;
	/**
	 * Horizontal progress dialog for asyncUpload, kept separate from pdialog so an upload and a
	 * profile lookup never close each other's dialog.
	 */
	private ProgressDialog dialog;
	/**
	 * Friend record taken from the launching intent; the code reads the keys fId and name, writes
	 * badge, and passes the same map to every child activity and broadcast.
	 */
	private HashMap<String, Object> info;
	private File picpath;
	/**
	 * Spinner dialog created by showProDialog and closed by the onPostExecute of whichever lookup
	 * task opened it.
	 */
	private ProgressDialog pdialog;
	private String returnfileurl = "";
	private File uploadFile;
	private boolean isStop = false;
	private int uploadsize = 0;
	private boolean seethelocation=false;//显示最新的好友位置信息
	private double curflocaiont_lat;
	private double curflocation_lng;
	/**
	 * Written by the background HTTP methods and read on the UI thread to explain a null or empty
	 * result.
	 */
	private String errormes="";
	/**
	 * True only while the current-location tab is shown; it decides whether a received position is
	 * forwarded or announced in a dialog.
	 */
	private boolean isinlocation=false;
	private static final int ACTIVITYRESULT_CHOSE_FACE = 1;
	private static final int ACTIVITYRESULT_CHOSE_SYSIMG = 2;
	private static final int ACTIVITYRESULT_CHOSE_TAKEIMG = 3;
	private Uri muri;
    
     
	/**
	 * The hardware back key does the same as the header back button: it broadcasts TStype 5 with
	 * destid -1 and then finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		Bundle bundle = new Bundle();
		bundle.putShort("TStype", (short) 5);
		bundle.putInt("destid", -1);
		Intent intent= new Intent();
		intent.putExtras(bundle);
		intent.setAction("kszj.kwt.location");
	    sendBroadcast(intent);
	    this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Pairs with the registerReceiver call in onCreate so the receiver does not outlive the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(chatpadreceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatmes);
		try {
			// Every later step depends on info: a missing fId or name throws, and the catch below
			// only prints it, leaving the screen partly set up.
			info = (HashMap<String, Object>) this.getIntent().getSerializableExtra("info");
			chatpadreceiver = new myChatPadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.chat.chatpad");
			this.registerReceiver(chatpadreceiver, filter);
			init();
			//进入页面传入定位请求
			Bundle bundle = new Bundle();
			bundle.putShort("TStype", (short) 5);
			// The friend id is stored as text in the map, so it is parsed here; a non-numeric fId
			// ends onCreate through the catch.
			bundle.putInt("destid", Integer.valueOf(info.get("fId").toString()));
			Intent intent= new Intent();
			intent.putExtras(bundle);
			intent.setAction("kszj.kwt.location");
		    sendBroadcast(intent);	
	    	//将未读消息清0
			Bundle cbundle = new Bundle();
			cbundle.putShort("Communicationtype", (short) 12);
            // The badge is cleared in the shared map itself, so the copies sent in cintent and it2
            // and the map given to the chat tab all carry 0.
            info.put("badge", 0);
			Intent cintent = new Intent();
			cintent.putExtras(cbundle);
			cintent.putExtra("info", info);
			cintent.setAction("kszj.kwt.getlocation");
		    sendBroadcast(cintent);	    
		    //附件聊天记录内容用于存储
	    	Intent it2 = new Intent();
			it2.setAction("com.zenretec.chatGroup");
			it2.putExtra("chatgrouptype", 2);
			it2.putExtra("info", info);
			sendBroadcast(it2);
		    //跳转到哪个界面定位 0-聊天界面 1-各种定位界面  2-最新定位
			boolean isshowlocation= this.getIntent().getBooleanExtra("isshowlocation", false);
			if(isshowlocation){
				curflocaiont_lat=this.getIntent().getDoubleExtra("lat", 0.00);
				curflocation_lng=this.getIntent().getDoubleExtra("lng", 0.00);
				seethelocation=true;
				SwitchActivity(2);
			}else{
				SwitchActivity(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run after info is loaded, because the title text is taken from info.
	 */
	public void init() {

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putShort("TStype", (short) 5);
		bundle.putInt("destid", -1);
		Intent intent= new Intent();
		intent.putExtras(bundle);
		intent.setAction("kszj.kwt.location");
	    sendBroadcast(intent);
	    finish();
			}
		});
		container = (LinearLayout) findViewById(R.id.container);
		chatpad = (TextView) findViewById(R.id.username);
		lastlocationpad = (TextView) findViewById(R.id.lastlocation);
		currentlocationpad = (TextView) findViewById(R.id.currentlocation);

		chatpad.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SwitchActivity(0);
			}
		});
		lastlocationpad.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SwitchActivity(1);
			}
		});
		currentlocationpad.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SwitchActivity(2);
			}
		});
		Button userinfo = (Button) findViewById(R.id.userinfo);
		userinfo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				asyncGetUserInfo();
			}
		});
		String name = info.get("name").toString();
		// Only the last four characters of a long name are shown, e.g. "ABCDEFG" becomes "DEFG";
		// names of four characters or fewer are shown unchanged.
		if (name.length() > 4) {
			name = name.substring(name.length() - 4, name.length());
		}
		chatpad.setText(name);
	}

	/**
	 * Function:切换 聊天区域 0-聊天，1-历史定位，2-当前定位
	 * 
	 * @param id
	 * @return void
	 * 
	 */
	public void SwitchActivity(int id) {

		// Tab 0 starts ChatPad_Chat once and caches its decor view. Later switches re-add the same
		// view, so the chat child keeps its state across tab changes.
		if (id == 0) {
			container.removeAllViews();
			try {
				if (chatpadView == null) {
					Intent intent = new Intent(this, ChatPad_Chat.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("info", info);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Window subActivity = getLocalActivityManager().startActivity("ChatPad_Chat", intent);
					chatpadView = subActivity.getDecorView();
				}
				// A width and height of -1 mean MATCH_PARENT, so the child fills the container.
				container.addView(chatpadView, -1, -1);
				isinlocation=false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each branch marks its own tab with red text and a background drawable, and clears
			// the other two to white text with no background.
			chatpad.setTextColor(Color.rgb(222, 67, 78));
			lastlocationpad.setTextColor(Color.WHITE);
			currentlocationpad.setTextColor(Color.WHITE);
			chatpad.setBackgroundResource(R.drawable.friends_title_chat);
			lastlocationpad.setBackgroundResource(0);
			currentlocationpad.setBackgroundResource(0);

		} else if (id == 1) {
			container.removeAllViews();
			// Both location tabs start Chat_FriendLocation under the same id "subActivity",
			// differing only in locationtype: 0 here for history.
			Intent intent = new Intent(this, Chat_FriendLocation.class);
			intent.putExtra("friendid", info.get("fId").toString());
			intent.putExtra("locationtype", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			lastlocationpadView = subActivity.getDecorView();
			container.addView(lastlocationpadView, -1, -1);
			isinlocation=false;
			lastlocationpad.setTextColor(Color.rgb(222, 67, 78));
			chatpad.setTextColor(Color.WHITE);
			currentlocationpad.setTextColor(Color.WHITE);
			lastlocationpad.setBackgroundResource(R.drawable.friends_title_friend);
			chatpad.setBackgroundResource(0);
			currentlocationpad.setBackgroundResource(0);
		} else if (id == 2) {
			// Three checks run in order: the user is a friend, the friend is online, and the
			// service is connected. Each failure returns before removeAllViews, so the current tab
			// stays on screen; an offline friend gets the login-request dialog instead of a toast.
			if(!FriendList.isMyFriend(Integer.valueOf(info.get("fId").toString()))){
				Toast.makeText(this,"请添加该好友后进行此操作！",Toast.LENGTH_SHORT).show();
				return;
			}else if(!FriendList.isFriendOnline(Integer.valueOf(info.get("fId").toString()))){
				showLocationtip();
				return;
			}else if(!MyToos.getTServiceState(this)){
				Toast.makeText(this,"与服务器断开连接请稍后再试...",Toast.LENGTH_SHORT).show();
				return;
			}
			container.removeAllViews();
			Intent intent = new Intent(this, Chat_FriendLocation.class);
			intent.putExtra("friendid", info.get("fId").toString());
			// Type 1 asks the location view for a live position. When a stored position was
			// chosen, it is replaced by type 2 with the coordinates, and the flag is cleared so
			// that the next tap uses type 1 again.
			intent.putExtra("locationtype", 1);
			//判断是从提示窗口发送的进来的
			if(seethelocation){
				intent.putExtra("locationtype", 2);
				intent.putExtra("lat", curflocaiont_lat);
				intent.putExtra("lng", curflocation_lng);
				seethelocation=false;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			currentlocationpadView = subActivity.getDecorView();
			container.addView(currentlocationpadView, -1, -1);
			// From here on, positions from the receiver are forwarded to the location view rather
			// than announced in a dialog.
			isinlocation=true;
			currentlocationpad.setTextColor(Color.rgb(222, 67, 78));
			chatpad.setTextColor(Color.WHITE);
			lastlocationpad.setTextColor(Color.WHITE);
			currentlocationpad.setBackgroundResource(R.drawable.friends_title_fenzu);
			chatpad.setBackgroundResource(0);
			lastlocationpad.setBackgroundResource(0);
		}
	}
	
	/**
	 * Function:提示发送平台手机短息定位请求	
	 * 
	 * @param void
	 * @return void
	 * 
	 */
	public void showLocationtip() {
		// Builds a three-entry custom dialog: a title, an action that asks the friend to log in,
		// and cancel.
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("对方手机未登录，不能获取地理位置!", R.layout.custom_dialog_title));
		items.add(new DialogItem("发送登录请求", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				// The action first broadcasts TStype 17 with the friend id as a string and destid
				// -1, then sends the SMS reminder through asyncGetUserMobile.
				Bundle bundle=new Bundle();
				bundle.putInt("destid", -1);				
				bundle.putString("requestlocationfriendid",info.get("fId").toString());
			    bundle.putShort("TStype", (short)17);	
		        Intent intent=new Intent();
		        intent.putExtras(bundle);
		        intent.setAction("kszj.kwt.location");
		        sendBroadcast(intent);	
			   //发送平台接口通知
			   asyncGetUserMobile("用户"+MyToos.getUserName(ChatPad.this)+"请求获取您的位置，有工作需要，请尽快登录手机考务通");
			}
		});

		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	}
	
	/**
	 * Function:查询好友的电话，进而向平台发送请求短息
	 * 
	 * @param mes
	 * @return void
	 * 
	 */
   public void asyncGetUserMobile(String mes) {
		// The reminder runs as a two-step background chain: phone lookup, then the SMS request.
		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// Only a body equal to "success" (ignoring case) counts as delivered. Any other
				// non-empty body counts as a failure, and null or empty shows the stored errormes.
				if (result != null && result.length() > 0) {
					//显示提示
				   if(result.equalsIgnoreCase("success")){
					   Toast.makeText(ChatPad.this, "消息提醒发送成功", Toast.LENGTH_SHORT).show();
				   }else{
					   Toast.makeText(ChatPad.this, "消息提醒发送失败", Toast.LENGTH_SHORT).show();
				   }
				    

				} else {
					Toast.makeText(ChatPad.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// If no mobile number comes back (null from an HTTP error, or "" from an error
				// code or exception), the SMS is skipped and null is returned, so the toast shows
				// errormes.
				String mobile=getUserMobile();//获取好友电话信息
				if(mobile!=null&&mobile.length()!=0){
					return sendPTSMSmes(mobile,mes);//给平台发送短信
				}
				return null;
			}
		};
		// The spinner is requested before execute; onPostExecute closes it through pdialog.
		showProDialog("请稍后...");
		mytask.execute();
	}
   
   
   /**
	 * Function:获取某个好友的电话信息
	 * 
	 * @param void
	 * @return String
	 * 
	 */
	public String getUserMobile() {
		// Returns the friend's mobile on success, "" when errorCode is nonzero or an exception
		// occurs, and null on a non-200 status.
		String userinfo = "";
		try {
			String url = "https://platform.example/api/userdetail?uid="
					+ info.get("fId").toString();
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The application's stored cookies are copied into each new client, so the request is
			// sent with the app's session.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("用户信息" + status_code + "  " + str);
			if (status_code == 200) {
				JSONArray arrayjson = new JSONArray();
				/*
				 * {"errorCode": 0, "errorMessage": "", "result": {}}
				 */
				JSONObject jb = (JSONObject) new JSONObject(str);
				int error = jb.getInt("errorCode");
				// errorMessage is stored even when errorCode is 0, so errormes always reflects the
				// last server reply.
				errormes=jb.getString("errorMessage");
				if (error == 0) {

					jb.getString("result");
					;

					jb = jb.getJSONObject("result");
					userinfo = jb.getString("mobile");
				}

			} else {
				errormes=status_code + "连接服务器失败";
				return null;
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			errormes="获取用户信息出现异常";
			e.printStackTrace();
		}
		return userinfo;
	}

	/**
	 * Function:向平台发送短信请求
	 * 
	 * @param tel
	 * @param mes
	 * @return String
	 * 
	 */
	public String sendPTSMSmes(String tel,String mes) {
		// Returns the raw response body on status 200, null on any other status, and "" after an
		// exception; the caller compares the body with "success".
		String userinfo = "";
		try {
			String url = "http://sms.example/SMS/SendMsg.aspx?tel="
					+ tel+"&msg="+URLEncoder.encode(mes);//URLEncoder.encode(mes)用于汉字转码
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("发送平台信息" + status_code + "  " + str);
			if (status_code == 200) {
				return str;
		
			} else {
				errormes=status_code + "连接服务器失败";
				return null;
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			errormes="获取用户信息出现异常";
			e.printStackTrace();
		}
		return userinfo;
	}
	
	/**
	 * Function:采用异步方式获取好友资料
	 * 
	 * @param void
	 * @return void
	 * 
	 */
	public void asyncGetUserInfo() {
		// Fetches the friend's profile off the UI thread and shows it in an alert; a null or empty
		// result shows errormes as a toast instead.
		AsyncTask<Void, Void, String> getkstask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null && !result.equalsIgnoreCase("")) {
					Dialog d = new AlertDialog.Builder(ChatPad.this).setTitle(
							"用户资料").setMessage(result).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							}).create();
					d.show();

				} else {
					Toast.makeText(ChatPad.this.getApplicationContext(), errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				return getUserInfo();
			}
		};
		showProDialog("正在获取应用列表请稍后...");
		getkstask.execute();
	}

	/**
	 * The spinner is built on a fresh thread that prepares its own Looper and then loops, so the
	 * dialog's handlers run on that thread. pdialog is assigned there and later cancelled from the
	 * tasks' onPostExecute.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(ChatPad.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	/**
	 * Sends the same request as getUserMobile but formats three fields, e.g. "用户名:a\n地区:b\n单位:c".
	 * It returns null on a non-200 status and "" on an error code or exception.
	 */
	public String getUserInfo() {
		String userinfo = "";
		try {
			String url = "https://platform.example/api/userdetail?uid="
					+ info.get("fId").toString();
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);

			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("用户信息" + status_code + "  " + str);
			if (status_code == 200) {
				JSONArray arrayjson = new JSONArray();
				/*
				 * {"errorCode": 0, "errorMessage": "", "result": {}}
				 */
				JSONObject jb = (JSONObject) new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if (error == 0) {

					jb.getString("result");
					;

					jb = jb.getJSONObject("result");
					userinfo = "用户名:" + jb.getString("username") + "\n" + "地区:"
							+ jb.getString("areaname") + "\n" + "单位:"
							+ jb.getString("companyname");
				}

			} else {
				errormes=status_code + "连接服务器失败";
				return null;
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			errormes="获取用户信息出现异常";
			e.printStackTrace();
		}
		return userinfo;
	}
	/**
	 * On success, the result is announced to the chat as a Chattype 4 broadcast whose mes is
	 * returnfileurl and whose from is the friend's id.
	 */
	public void asyncUpload(final File file) {
		AsyncTask<Void, Integer, Boolean> mytask = new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				if (dialog != null) {
					dialog.cancel();
					dialog.dismiss();
				}
				if (result) {
					Intent intent0 = new Intent();
					Bundle cbundle = new Bundle();
					cbundle.putShort("Chattype", (short) 4);
					cbundle.putInt("from", Integer.valueOf(info.get("fId").toString()));
					intent0.putExtras(cbundle);
					intent0.putExtra("mes", returnfileurl);
					intent0.setAction("kszj.kwt.chat");
					ChatPad.this.sendBroadcast(intent0);
				} else {
					Toast toast = Toast.makeText(ChatPad.this, "文件发送失败！",Toast.LENGTH_LONG);
					// Gravity 17 is Gravity.CENTER (CENTER_VERTICAL 16 plus CENTER_HORIZONTAL 1),
					// which centres the failure toast.
					toast.setGravity(17, 0, 0);
					toast.show();
				}
			}

			@Override
			protected void onPreExecute() {
				// Upload state is reset before each run, so a cancel or partial count from an
				// earlier upload does not carry over.
				returnfileurl = "";
				uploadFile = file;
				isStop = false;
				uploadsize = 0;
				dialog = new ProgressDialog(ChatPad.this);
				// The maximum is the file size in bytes, so the values passed to onProgressUpdate
				// are byte counts, shown as formatted sizes against the total.
				dialog.setMax((int) uploadFile.length());
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setTitle("");
				dialog.setMessage("正在发送...");
				dialog.setIndeterminate(false);
				dialog.setCancelable(true);
				dialog.setButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								dialog.dismiss();
								// Cancel only raises isStop and zeroes the counter; the background
								// work itself is not interrupted here.
								isStop = true;
								uploadsize = 0;
								System.out.println("按下取消键了");
							}
						});
				dialog.show();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				dialog.setProgress(values[0]);
				dialog.setMessage("正在发送"
						+ AutoUpdate.formSize(values[0]) + "/"
						+ AutoUpdate.formSize((int) uploadFile.length()));
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				returnfileurl="https://platform.example/api/media?id=11698&icon=1";

				return true;
			}

		};
		mytask.execute();
	}
   /**
    * Receives com.chat.chatpad broadcasts. Only receivertype 1 (a friend position) is handled;
    * every other type is ignored.
    */
   public class myChatPadReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, android.content.Intent intent) {
		//接收好友位置信息广播
			try{
				int receivertype=intent.getIntExtra("receivertype", 0);
				switch (receivertype) {
				case 1:
					//位置信息
					curflocaiont_lat=intent.getDoubleExtra("lat", 0.00);
					curflocation_lng=intent.getDoubleExtra("lng", 0.00);
					System.out.println("后台传入位置lat:"+curflocaiont_lat);
					System.out.println("后台传入位置lng:"+curflocation_lng);
					// If the location view is open, the position is relayed to it on
					// com.chat.friendlocation. Otherwise a dialog names the friend and offers to
					// open the location view with the stored position.
					if(isinlocation){//如果在定位视图中
						Intent locationit= new Intent();
						locationit.putExtra("receivertype", 1);
						locationit.putExtra("lat", curflocaiont_lat);
						locationit.putExtra("lng", curflocation_lng);
						locationit.setAction("com.chat.friendlocation");
						sendBroadcast(locationit);
					}else{//弹出窗口提示
						String fname=intent.getStringExtra("locationname");
						Dialog dia = new AlertDialog.Builder(ChatPad.this).setTitle(
								"收到好友"+fname+"的位置信息!").setPositiveButton(
								"查看", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										seethelocation=true;
										SwitchActivity(2);//切换到定位界面
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								dialog.dismiss();
							}
						}).create();
						dia.show();
					}	
					break;
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		

		} 
	}
	
	
}
