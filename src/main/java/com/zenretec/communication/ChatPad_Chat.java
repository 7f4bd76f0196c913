/*
 * Runs a one-to-one chat screen for the friend passed in the "info" extra. It shows messages in a
 * list sorted by send time and sends text by broadcasting it on "kszj.kwt.location" with TStype 2.
 * It also takes incoming messages and dialog input through a runtime receiver on "kszj.kwt.chat".
 * Cropped photos and held-button voice recordings go out as multipart uploads, and the media URL
 * the server returns is then sent as an ordinary text message. The action menu also reaches
 * platform SMS, device SMS, phone calls and push notices, each through an AsyncTask that shows one
 * shared progress dialog (pdialog) and reports failures through errormes. Other shared state is
 * chatcontents, the list behind the adapter, and historyindexpage, the history paging cursor;
 * onCreate must call init before any listener fires.
 */
package com.zenretec.communication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenretec.audio.ExtAudioRecorder;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kszj.kwt.Chat;
import kszj.kwt.KWTApp;
import kszj.kwt.Manifest;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.ChatMessage;
import kszj.tools.DataBase;
import kszj.tools.FormFile;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses MyActivity's no-argument onCreate. Fields here are shared by UI listeners, the broadcast
 * receiver and AsyncTask bodies; RefreshChat, for example, sorts chatcontents on a background
 * thread.
 */
public class ChatPad_Chat extends MyActivity {
	/**
	 * speekortext_text and speekortext_voice are toggled so that only one shows at a time,
	 * switching between the text box and the hold-to-talk button.
	 */
	private ImageButton speekortext_text, speekortext_voice, facebutton,
			actionbutton;
	private MyListView lv;
	public ChatMsgViewAdapter sa;
	/**
	 * Deserialized from the "info" extra. The keys fId, name and on are read; newmessage and
	 * newmessagetime are written back and rebroadcast so other screens can show the latest line.
	 */
	private HashMap<String, Object> friendinfo;
	/**
	 * Peer id parsed from fId. It is the destid in every location broadcast, the filter for
	 * incoming chat broadcasts and the toUserIds field of uploads.
	 */
	private int friendid;
	private ProgressDialog dialog = null;
	/**
	 * Backing list handed to ChatMsgViewAdapter. Sends, auto replies, receiver events and database
	 * history all append to it, and it is re-sorted by send time whenever it is shown.
	 */
	private ArrayList<ChatMessage> chatcontents=new ArrayList<ChatMessage>();
	private Button speekbt;
	private EditText edtext;
	private Uri muri;//拍照或选择后照片的路径
	private File uploadFile;// 上传文件
	/**
	 * Target file for the camera, chosen before the capture intent starts; onActivityResult only
	 * uses it when the camera has written bytes to it.
	 */
	private File picpath;
	/**
	 * Same value as friendid, used as the notification id that onResume cancels.
	 */
	private int nid;
	private myChatReceiver mcrece;
	/**
	 * One progress dialog reference for all tasks; each showProDialog call replaces it, and
	 * whichever task finishes dismisses the current one.
	 */
	private ProgressDialog pdialog;

	
	/**
	 * Request codes routed in onActivityResult: face picker, gallery pick, camera capture and crop
	 * result.
	 */
	private static final int ACTIVITYRESULT_CHOSE_FACE = 1;
	private static final int ACTIVITYRESULT_CHOSE_SYSIMG = 2;
	private static final int ACTIVITYRESULT_CHOSE_TAKEIMG = 3;
	private static final int ACTIVITYRESULT_CUTIMG = 4;//图片裁剪
	/**
	 * While true, the upload loop stops copying file bytes and a received response is discarded
	 * with a false result.
	 */
	private boolean isStop = false;
	/**
	 * Running count of bytes written by uploads, used only for the progress log.
	 */
	private int uploadsize=0;
	/**
	 * Media URL built from a successful upload; onPostExecute passes it to sendMes.
	 */
	private String returnfileurl="";
	private boolean isspeek=false;
	/**
	 * Page cursor for DataBase.queryLimitData. It is raised before each history query and lowered
	 * again when the query returns nothing, so the next pull asks for the same page.
	 */
	private int historyindexpage=0;
	
	/**
	 * Only RESULT_OK results are handled. Both image sources feed startPicCut, and the crop result
	 * goes to SaveBitMap, then to asyncUpload with filetype 0, and finally to sendMes with the
	 * returned URL.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == ACTIVITYRESULT_CHOSE_FACE) {

				if (data != null) {
					String facecode = data.getStringExtra("code");
					// The face picker returns a code string that is appended to the current draft,
					// not sent.
					edtext.setText(edtext.getText() + facecode);
				}
			} else if (requestCode == ACTIVITYRESULT_CHOSE_SYSIMG) {
				// Cleared first, so a result without data leaves no stale Uri from an earlier
				// pick.
				muri=null;
				if (data != null) {
						muri=data.getData();
						startPicCut(muri);						
				}

			} else if (requestCode == ACTIVITYRESULT_CHOSE_TAKEIMG) {		
				muri=null;
				// The camera's returned data is ignored because the photo was written to picpath
				// through EXTRA_OUTPUT; a non-zero length shows that the write happened.
				if (picpath != null && picpath.length() > 0) {
					muri = Uri.fromFile(picpath);
					startPicCut(muri);
				}
			}else if(requestCode == ACTIVITYRESULT_CUTIMG){
				// Reached only when the crop activity returns RESULT_OK.
				SaveBitMap(data);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// Dismisses this friend's notification whenever the chat comes to the front; the id is 0
		// only if fId parsed to 0.
		if (nid != 0) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // 生成通知管理器
			nm.cancel(nid);
		}
	}

	protected void onDestroy() {
		// Pairs with the registration in onCreate and is done before super.onDestroy.
		unregisterReceiver(mcrece);
		super.onDestroy();
	}

	/**
	 * Order matters: the layout must exist before init looks up views, and friendinfo must be read
	 * before init, because the listeners read friendid and friendinfo.
	 */
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatmes_chat);
		mcrece = new myChatReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kszj.kwt.chat");
		// From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts from this app;
		// on older versions only senders holding the JPUSH_MESSAGE permission are accepted.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mcrece, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mcrece, filter, Manifest.permission.JPUSH_MESSAGE, null);
		}
		friendinfo = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
		// Integer.valueOf throws NumberFormatException if fId is not numeric, and get("fId")
		// returns null if the key is absent, so the extra must carry a numeric fId.
		nid = Integer.valueOf(friendinfo.get("fId").toString());
		friendid = nid;
		init();

		// Tells listeners on kszj.kwt.location, with TStype 8 and destid friendid, that this chat
		// is open; it runs once per creation, after the views are ready.
		Bundle bundle = new Bundle();
		bundle.putShort("TStype", (short) 8);
		bundle.putInt("destid", friendid);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setAction("kszj.kwt.location");
		this.sendBroadcast(intent);
	}

	/**
	 * Binds every view and listener and prepares the audio recorder; it must run after
	 * setContentView.
	 */
	public void init() {
		speekortext_text = (ImageButton) findViewById(R.id.textorvoice_text);
		speekortext_voice = (ImageButton) findViewById(R.id.textorvoice_voice);
		facebutton = (ImageButton) findViewById(R.id.facebutton);
		actionbutton = (ImageButton) findViewById(R.id.actionbutton);
		Button actionButtonLl=(Button) findViewById(R.id.actionbuttonll);
		speekbt = (Button) findViewById(R.id.speekbutton);
		lv = (MyListView) findViewById(R.id.lv_chat);
		edtext = (EditText) findViewById(R.id.et_text);

		// Switches to text mode, showing the edit box and hiding the talk button; the voice toggle
		// does the reverse.
		speekortext_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				speekortext_voice.setVisibility(View.VISIBLE);
				speekortext_text.setVisibility(View.GONE);
				speekbt.setVisibility(View.GONE);
				edtext.setVisibility(View.VISIBLE);

			}
		});
		speekortext_voice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				speekortext_voice.setVisibility(View.GONE);
				speekortext_text.setVisibility(View.VISIBLE);
				speekbt.setVisibility(View.VISIBLE);
				edtext.setVisibility(View.GONE);
			}
		});
		facebutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(ChatPad_Chat.this, FaceView.class);
				startActivityForResult(it, ACTIVITYRESULT_CHOSE_FACE);
			}
		});
		// The action button and the wider layout button both open the same action menu.
		actionButtonLl.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				showSelectItem();
			}
		});
		actionbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSelectItem();
			}
		});
		
		// Holding the talk button starts a WAV recording named after the current millisecond time
		// in getRoute() and shows the level overlay. Returning false leaves the long click
		// unconsumed.
		speekbt.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
				// This checks only that the storage directory exists; the camera path uses
				// checkSDCard, which checks the mount state instead.
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(ChatPad_Chat.this, "No SDCard",Toast.LENGTH_LONG).show();
				} else {
					voiceViewLayout.setVisibility(View.VISIBLE);
					try { 
						long startVoiceT = System.currentTimeMillis(); 
						voiceName = startVoiceT + ".wav";
						System.out.println("录音文件："+voiceName);
						start(voiceName); 
					} catch (Exception e) {
						e.printStackTrace();
					} 
			    }
			  return false;
			}
		  });
		 // Every finger lift stops the recorder, hides the overlay and uploads the file as
		 // filetype 1 (voice), but only if it exists and is non-empty. Returning false lets the
		 // button's own touch handling run, which is what detects the long press.
		 speekbt.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	if(event.getAction()==MotionEvent.ACTION_UP){
            		System.out.println("按钮抬起");
            		 try {  
                         stop();  
                     } catch (Exception e) {  
                         e.printStackTrace();  
                     } 
            		 voiceViewLayout.setVisibility(View.GONE);
            		 File uploadvoice=new File(getRoute() + "/" + voiceName);
            		 System.out.println("上传文件："+getRoute() + "/" + voiceName+"Size："+uploadvoice.length());
            		 if(!uploadvoice.exists()){
            			 Toast.makeText(ChatPad_Chat.this, "录音文件不存在！", Toast.LENGTH_SHORT).show();
            		 }else if(uploadvoice.length()<=0){
            			 Toast.makeText(ChatPad_Chat.this, "文件内容为空！", Toast.LENGTH_SHORT).show();
            		 }else{
            			 asyncUpload(uploadvoice,1);
            		 }   
            		 
            	}
            	return false;
            }
        });

		// Enter sends the draft. Keyboard events arrive for both key down and key up; after the
		// first pass clears edtext, the second pass stops at the empty-text check. Every path
		// returns false, so the key also reaches default handling.
		edtext.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					((InputMethodManager) ChatPad_Chat.this.getSystemService(
							Context.INPUT_METHOD_SERVICE)
							).hideSoftInputFromWindow(
									ChatPad_Chat.this.getCurrentFocus()
											.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					// The peer's phone must be online, as reported by FriendList, before anything
					// is sent.
					boolean isfonline = FriendList.isFriendPhoneOnline(Integer.valueOf(friendinfo.get("fId").toString()));
					if (!isfonline) {
						Toast.makeText(ChatPad_Chat.this,"好友手机不在线不能聊天",
								Toast.LENGTH_SHORT).show();
						return false;
					}
					// The send time is taken before the text is read; it is also the sort key in
					// setListView.
					String sendtime = Chat.getnowtime();
					String ms = edtext.getText().toString();
					if (ms.equalsIgnoreCase("")) {
						return false;
					} else {
						// Sending also needs the background service connection reported by
						// MyToos.getTServiceState.
						if(!MyToos.getTServiceState(ChatPad_Chat.this)){
							Toast.makeText(ChatPad_Chat.this, "与服务器断开连接请稍后再试", Toast.LENGTH_SHORT).show();
							return false ;
						}
						String yourname = friendinfo.get("name").toString();
						// The box is cleared before the broadcast, so a repeated Enter event finds
						// it empty.
						edtext.setText("");
						ChatMessage newtalk = new ChatMessage();
						newtalk.setContent(ms);
						newtalk.setFid(friendid);
						newtalk.setPeoname(yourname);
						newtalk.setSendtime(sendtime);
						newtalk.setMyid(Integer.valueOf(MyToos.getUserId(ChatPad_Chat.this)));
						newtalk.setIscome(false);

						// Delivery is handed off as a TStype 2 broadcast carrying destid and the
						// serialized ChatMessage; this screen does no network I/O here.
						Bundle bundle = new Bundle();
						bundle.putShort("TStype", (short) 2);
						bundle.putInt("destid", friendid);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.putExtra("mes", newtalk);
						intent.setAction("kszj.kwt.location");
						ChatPad_Chat.this.sendBroadcast(intent);
						
						// The message is echoed locally right away, whatever happens to delivery.
						chatcontents.add(newtalk);
						setListView();
						
						// Updates the friend summary and rebroadcasts it with chatgrouptype 1 so
						// the chat-group list can show the last message and its time.
						friendinfo.put("newmessage", ms);					
						friendinfo.put("newmessagetime", sendtime);	
						Intent groupIntent=new Intent();
						groupIntent.setAction("com.zenretec.chatGroup");
						groupIntent.putExtra("chatgrouptype", 1);
						groupIntent.putExtra("info", friendinfo);
						ChatPad_Chat.this.sendBroadcast(groupIntent);
						
						// Asks the server for an auto-reply text only when the peer id is 2 and
						// its on value is 0.
						if(friendid==2&&Integer.valueOf(friendinfo.get("on").toString())==0){//自动应答
							asyncAutoResponse();
						}
					}
				}
				return false;
			}
		});
		// The recording overlay views are looked up after the listeners are attached; the
		// listeners only use them on later touch events.
		voiceViewLayout=(RelativeLayout) findViewById(R.id.voice_rcd_hint_anim_area);
		voice_rcd_hint_anim=(ImageView) findViewById(R.id.voice_rcd_hint_anim);
		// Initial recorder instance; start() replaces it on every recording.
		mEaudio = ExtAudioRecorder.getInstanse(false);
	}

	/**
	 * Same send sequence as the Enter key, but without the online and service checks. Upload URLs
	 * and receiver type 4 reach it. Null or empty text is ignored, and exceptions are only
	 * printed.
	 */
	public void sendMes(String mes) {
		System.out.println("发送内容："+mes);
		if(mes==null||mes.length()==0){
			return ;
		}
		try {
			String yourname = friendinfo.get("name").toString();
			String sendtime = Chat.getnowtime();
			ChatMessage newtalk = new ChatMessage();
			newtalk.setContent(mes);
			newtalk.setFid(friendid);
			newtalk.setPeoname(yourname);
			newtalk.setSendtime(sendtime);
			newtalk.setMyid(Integer.valueOf(MyToos.getUserId(ChatPad_Chat.this)));
			newtalk.setIscome(false);
			Bundle bundle = new Bundle();
			bundle.putShort("TStype", (short) 2);
			bundle.putInt("destid", friendid);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.putExtra("mes", newtalk);
			intent.setAction("kszj.kwt.location");
			ChatPad_Chat.this.sendBroadcast(intent);
			chatcontents.add(newtalk);
			setListView();		
			friendinfo.put("newmessage", mes);					
			friendinfo.put("newmessagetime", sendtime);				
			Intent groupIntent=new Intent();
			groupIntent.setAction("com.zenretec.chatGroup");
			groupIntent.putExtra("chatgrouptype", 1);
			groupIntent.putExtra("info", friendinfo);
			ChatPad_Chat.this.sendBroadcast(groupIntent);
			if(friendid==2&&Integer.valueOf(friendinfo.get("on").toString())==0){//自动应答
				asyncAutoResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new adapter on each call rather than notifying the old one, re-attaches the refresh
	 * and click listeners, and scrolls to the last row. An empty list clears the adapter.
	 */
	public void setListView() {
		if (chatcontents == null || chatcontents.size() == 0) {
			lv.setAdapter(null);
			return;	
		}
		try {
			// Compares send times as strings, so the order follows time only while every send time
			// uses the same fixed-width, zero-padded format.
			Collections.sort(chatcontents, new Comparator<ChatMessage>() {
				public int compare(ChatMessage object1, ChatMessage object2) {
					return object1.getSendtime().compareTo(
							object2.getSendtime());
				}
			});

			sa = new ChatMsgViewAdapter(ChatPad_Chat.this, chatcontents,friendid);
			lv.setAdapter(sa);
			// Pull-to-refresh advances the page cursor and loads one older page.
			lv.setonRefreshListener(new MyListView.OnRefreshListener() {
				public void onRefresh() {
					System.out.println("刷新");
					historyindexpage++;
					asyncGetMoreMes();
				}
			});
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					String mes=chatcontents.get(position).getContent();
					System.out.println("点击了："+mes);
					if(mes.startsWith("https://chat.example/api/media?id")){
						if(mes.contains("&type=voice")){
							String url=mes.substring(0,mes.indexOf("&type=voice"));
							System.out.println("语音消息url："+url);
							playVoice(url);
						}else{
							ArrayList<HashMap<String, Object>> source=new ArrayList<HashMap<String, Object>>();
							HashMap<String, Object> imgInfo=new HashMap<String, Object>();
							imgInfo.put("url", mes);
							source.add(imgInfo);
							Intent it=new Intent(ChatPad_Chat.this,ImageGalleryActivity.class);//跳转到图片显示页面
							it.putExtra("source", source);
							startActivity(it);
						}
					}
				}
				
			});
			// The list is never empty here because of the early return, so this always selects the
			// last, newest row.
			lv.setSelection(chatcontents.size() == 0 ? 0: chatcontents.size() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads one more page of up to 10 stored messages. The cursor was already raised by onRefresh;
	 * an empty result lowers it again. The rows are appended on the UI thread, then RefreshChat
	 * re-sorts and notifies, and onRefreshComplete ends the pull spinner.
	 */
	public void asyncGetMoreMes(){//获取更多消息
		AsyncTask<Void, Void, ArrayList<ChatMessage>> mytask=new AsyncTask<Void, Void, ArrayList<ChatMessage>>(){

			protected void onPostExecute(ArrayList<ChatMessage> result) {
				if(result!=null&&result.size()>0){
					chatcontents.addAll(result);
				}else{
					historyindexpage--;
				}
				RefreshChat();
				lv.onRefreshComplete();
			}

			protected ArrayList<ChatMessage> doInBackground(Void... params) {
				DataBase db = new DataBase(ChatPad_Chat.this);
				db.open();
				ArrayList<ChatMessage> result=db.queryLimitData(10,friendid+"", historyindexpage);//按页获取10条消息
				db.close();
				return result;
			}};
			mytask.execute();
	}
	//获取最新的消息
	public void asyncGetLastMes(){
		AsyncTask<Void, Void, ArrayList<ChatMessage>> mytask=new AsyncTask<Void, Void, ArrayList<ChatMessage>>(){

			protected void onPostExecute(ArrayList<ChatMessage> result) {
				if(result!=null&&result.size()>0){
					chatcontents.addAll(result);
					System.out.println("获取历史记录");
					setListView();
				}else{
					historyindexpage--;
				}
			}

			protected ArrayList<ChatMessage> doInBackground(Void... params) {
				historyindexpage++;
				DataBase db = new DataBase(ChatPad_Chat.this);
				db.open();
				ArrayList<ChatMessage> result=db.queryLimitData(10,friendid+"", historyindexpage);//按页获取10条消息
				db.close();
				return result;
			}};
			mytask.execute();
	}
	/**
	 * Sorts chatcontents off the UI thread, then notifies the adapter; sa must already exist,
	 * which means setListView has run with a non-empty list.
	 */
	public void RefreshChat(){
		AsyncTask<Void, Void, Void> mytask=new AsyncTask<Void, Void, Void>(){

			protected void onPostExecute(Void result) {
				sa.notifyDataSetChanged();	
			}

			protected Void doInBackground(Void... params) {			
				Collections.sort(chatcontents, new Comparator<ChatMessage>() {
					public int compare(ChatMessage object1, ChatMessage object2) {
						return object1.getSendtime().compareTo(
								object2.getSendtime());
					}
				});
				return null;
			}};
			mytask.execute();
	}

	/**
	 * Builds the action sheet. Each DialogItem's onClick runs on tap, the layout id picks the row
	 * style (middle, bottom or cancel), and the final cancel item has no action.
	 */
	public void showSelectItem() {
		ArrayList<DialogItem> items=new ArrayList<DialogItem>();
		items.add(new DialogItem("选择已有图片或视频",R.layout.custom_dialog_middle){

			public void onClick() {
				// The gallery pick is limited to images; its result comes back as
				// ACTIVITYRESULT_CHOSE_SYSIMG.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
				startActivityForResult(intent, ACTIVITYRESULT_CHOSE_SYSIMG);	
			}});
		items.add(new DialogItem("拍摄新图片",R.layout.custom_dialog_middle){
			public void onClick() {
				// The camera starts only when external storage is mounted; otherwise checkSDCard
				// shows an alert and nothing else happens.
				if (checkSDCard(ChatPad_Chat.this)) {
					Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String filepath = Environment.getExternalStorageDirectory() + "/KWT/";
					File dir = new File(filepath);
					if (!dir.exists()) {
						dir.mkdir();
					}
					File downloadDir=new File(filepath+"MyDownload/");
					if(!downloadDir.exists()){
						downloadDir.mkdir();
					}
					// The file name uses month, day, 12-hour hour, minute and second, followed by
					// _img.jpg, under KWT/MyDownload.
					SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss");
					String date = sdf.format(new Date());
					picpath=new File(filepath+"MyDownload/" + date + "_img.jpg");
					it.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(picpath));
					startActivityForResult(it, ACTIVITYRESULT_CHOSE_TAKEIMG);
				}
			}
		});
		items.add(new DialogItem("平台短信",R.layout.custom_dialog_middle){
			public void onClick() {
				ShowPTSMS();
			}
		});
		// Fetches the peer's mobile number from the server, then dials it.
		items.add(new DialogItem("手机通话",R.layout.custom_dialog_middle){
			
			public void onClick() {
				asyncGetUserMobileAndCall();
			}
		});
		items.add(new DialogItem("手机短信",R.layout.custom_dialog_middle){
			
			public void onClick() {
				ShowPhoneSMS();
			}
		});
		items.add(new DialogItem("消息推送",R.layout.custom_dialog_middle){
	
			public void onClick() {
				ShowTSSMS();
			}});
		items.add(new DialogItem("免费语音通话",R.layout.custom_dialog_middle){
			public void onClick() {
				Toast.makeText(ChatPad_Chat.this, "暂未开发", Toast.LENGTH_SHORT).show();
			}});
		items.add(new DialogItem("免费视频通话",R.layout.custom_dialog_buttom){
			public void onClick() {
				Toast.makeText(ChatPad_Chat.this, "暂未开发", Toast.LENGTH_SHORT).show();
			}});
		items.add(new DialogItem("取消",R.layout.custom_dialog_cancel));
		
		Tools.createCustomDialog(this,items,R.style.CustomDialogNew);
	}

	/**
	 * Creates and shows the dialog on a new thread with its own Looper. Looper.loop does not
	 * return while the looper runs, so that thread stays alive for the dialog. pdialog is assigned
	 * on that thread, so it is set some time after this method returns.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(ChatPad_Chat.this);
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
	 * Uploads file as multipart/form-data with the session cookies and turns the server's id into
	 * a media URL. filetype 0 adds &icon=1; any other value marks the file as a 3gp voice clip. A
	 * true result sends the URL as a chat message; a non-200 reply, a non-zero errorCode or any
	 * exception gives false and a centered failure toast.
	 */
	public  void asyncUpload(final File file, final int filetype){
		AsyncTask<Void, Integer, Boolean> mytask=new AsyncTask<Void, Integer, Boolean>(){		

			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result){
					sendMes(ChatPad_Chat.this.returnfileurl);
				}else{
					Toast toast = Toast.makeText(ChatPad_Chat.this, "文件发送失败！", Toast.LENGTH_LONG);	
					toast.setGravity(Gravity.CENTER, 0, 0); 
					toast.show();	
				}
			}

			protected void onPreExecute() {
				showProDialog("正在发送请稍后...");
			}
			protected Boolean doInBackground(Void... params) {
				try {
					Map<String, String> myparams=new HashMap<String, String>();
					// The text fields are added only for a non-zero peer id.
					if(friendid!=0){
						myparams.put("toUserIds", friendid+"");
						myparams.put("chat","1");	
					}
					//设置边界
			        String BOUNDARY = UUID.randomUUID().toString();
			        String PREFIX = "--";
			        String LINEND = "\r\n";
			        String MULTIPART_FROM_DATA = "multipart/form-data";
			        String CHARSET = "UTF-8";
			        URL uri = new URL("https://server.example/api/uploadfile?");
			        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();		        
		    		String cookie="";
		    		// Joins the app's cookies as name=value pairs, each followed by ";". Cookies
		    		// sid=x and u=7 give "sid=x;u=7;".
		    		for(int i=0;i<KWTApp.cookies.size();i++){
		    			cookie+=KWTApp.cookies.get(i).getName()+"="+KWTApp.cookies.get(i).getValue()+";";
		    		}
		    		conn.setRequestProperty("Cookie",cookie);
			        // A read timeout of 10*60*1000 = 600000 ms leaves time for the server to
			        // answer after a large file.
			        conn.setReadTimeout(10*60*1000); //读取超时为10分钟
			        conn.setDoInput(true);
			        conn.setDoOutput(true);
			        conn.setUseCaches(false);
			        conn.setRequestMethod("POST");
			        conn.setRequestProperty("connection", "keep-alive");
			        conn.setRequestProperty("Charsert", "UTF-8");
			        conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
		            // Build.VERSION.SDK is the API level as a string; below 7 the system
		            // keep-alive property is turned off.
		            if (Integer.parseInt(android.os.Build.VERSION.SDK) < 7) {//close http keep-alive mode on old SDK versions
		                System.setProperty("http.keepAlive", "false");
		            }
			        conn.connect();
			        DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			        //首先组拼文本类型的参数
			        if(friendid!=0){	
				        StringBuilder sb = new StringBuilder();
				        for (Map.Entry<String, String> entry : myparams.entrySet()) {
				            sb.append(PREFIX);
				            sb.append(BOUNDARY);
				            sb.append(LINEND);
				            sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
				            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
				            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
				            sb.append(LINEND);
				            sb.append(entry.getValue());
				            sb.append(LINEND);
				        }
				        outStream.write(sb.toString().getBytes());
			        }
			        //发送文件数据
			        if (file != null) {
			            // The file part uses the field name "upload" and the file's own name as
			            // filename.
			            FormFile formfile = new FormFile(file.getName(), file, "upload", "application/octet-stream");
			            StringBuilder fileHeader = new StringBuilder();
			            fileHeader.append(PREFIX);
			            fileHeader.append(BOUNDARY);
			            fileHeader.append(LINEND);
			            fileHeader.append("Content-Disposition: form-data; name=\"upload\"; filename=\"" + formfile.getFilname() + "\"" + LINEND);
			            fileHeader.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
			            fileHeader.append(LINEND);
			            outStream.write(fileHeader.toString().getBytes());
			            //读取文件
			            InputStream is = formfile.getInStream();  
			            // Copies the file in 1024-byte chunks, adding each count to uploadsize.
			            byte[] buffer = new byte[1024]; 
			            int len = 0;  
			            while ((len = is.read(buffer)) != -1) {  
			                outStream.write(buffer, 0, len);  
			                uploadsize+=len;
			                Log.v("KWT","上传进度2："+uploadsize);
			                if(isStop){  
			                	break;  
			                }  
			            } 
			            is.close();
			            outStream.write(LINEND.getBytes());  
					
						byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
						outStream.write(end_data);
						outStream.flush();
						// getResponseCode blocks until the server answers; only 200 is parsed.
						int res = conn.getResponseCode();
						if (res == 200) {
							InputStream in = conn.getInputStream();
							
					        int ch;
					        StringBuilder sb2 = new StringBuilder();
					        // Reads the whole body one byte at a time, casting each byte to a
					        // char.
					        while ((ch = in.read()) != -1) {
					            sb2.append((char) ch);
					        }
					        if(isStop){//如果在读取的过程中停止了发送直接跳过结果分析
					        	return false;
					        }
	                        System.out.println(sb2.toString());
	                        //------解析
	        				JSONArray group=new JSONArray();
	        				JSONObject jb=new JSONObject(sb2.toString());
	        				
	        				int error=jb.getInt("errorCode");				
	        				String errormes=jb.getString("errorMessage");	
	        				if(error==0){
	        					jb=jb.getJSONObject("result");
	        					returnfileurl="https://chat.example/api/media?id="+jb.getString("id");
	        					if(filetype==0){//普通图片
	        						returnfileurl+="&icon=1";
	        					}else{//语音
	        						returnfileurl+="&type=voice&formate=3gp";
	        					}
	        					return true;
	        				}else{
	        					
	        					return false;
	        				}	                      
						}
						// Reached only for a non-200 reply. It releases the connection, and the
						// method then returns false.
						outStream.close();
						conn.disconnect();
						outStream=null;
		                   
			        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				return false;
			}	
		};
		mytask.execute();
	}
	/**
	 * 检测SDcard是否存在
	 * @return true 存在, false 不存在
	 * */
	public static boolean checkSDCard(Context context) {
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Dialog alertDialog = new AlertDialog.Builder(context).setTitle("")
					.setMessage("您的手机未安装SD存储卡！请插上SD后再试！").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									dialog.dismiss();
								}
							}).create();
			alertDialog.show();
			return false;
		} else
			return true;
	}
	/**开始裁剪*/
	public void startPicCut(Uri uri){
		Intent intentCarema = new Intent("com.android.camera.action.CROP");
		intentCarema.setDataAndType(uri, "image/*");
		intentCarema.putExtra("crop", true);  
		// 裁剪框比例  
		intentCarema.putExtra("aspectX", 1);//裁剪框比例
		intentCarema.putExtra("aspectY", 1); 
		// 输出图片大小  
		intentCarema.putExtra("outputX", 150);  
		intentCarema.putExtra("outputY", 150);
		intentCarema.putExtra("return-data", true);
		startActivityForResult(intentCarema, ACTIVITYRESULT_CUTIMG);		
	}
	/**保存用户指定尺寸的图片*/
	private void SaveBitMap(Intent picData) {
		Bundle bundle = picData.getExtras(); 
        if(bundle!=null){ 
        	
            Bitmap photo = bundle.getParcelable("data");
            // 设置路径		
			String filepath = Environment.getExternalStorageDirectory() + "/KWT/";
			File dir = new File(filepath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			File cutDir=new File(filepath+"cutpics/");
			if(!cutDir.exists()){
				cutDir.mkdir();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("MMddhhmmss");
			String date = sdf.format(new Date());
			String mfilepath = filepath+"cutpics/"+ date + "_img.jpg";
			// This local variable hides the camera field picpath, so the camera path is left
			// unchanged.
			File picpath=new File(mfilepath);
			try { 
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(picpath));
				//存储图片是jpg
				photo.compress(Bitmap.CompressFormat.JPEG,100,bos);// 100 no compression
				bos.flush();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			uploadFile=picpath;// 上传文件
			// 传送图片信息到服务器
			asyncUpload(uploadFile,0);
				
        }
    }
	private String voiceName;
	private ExtAudioRecorder mEaudio;
	//poll interval for the recording level display
	private static final int POLL_INTERVAL =300;  
	private RelativeLayout voiceViewLayout;
	private ImageView voice_rcd_hint_anim;
	private Handler mHandler = new Handler();  
    /**
     * Stops recording when run; stop() removes any pending post of it.
     */
    private Runnable mSleepTask = new Runnable() {  
       public void run() {  
        stop();  
       }  
    };  
    /**
     * Reads the recorder's amplitude, updates the level image and reposts itself every 300 ms
     * until stop() removes it.
     */
    private Runnable mPollTask = new Runnable() {  
       public void run() {  
        double amp = mEaudio.getAmplitude();  
        updateDisplay(amp);  
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);  
       }  
    };  


    /**
     * Each recording gets a new recorder instance, writes into getRoute(), and starts the level
     * polling loop.
     */
    private void start(String name) {  
    	 mEaudio = ExtAudioRecorder.getInstanse(false);
    	 ExtAudioRecorder.recordChat(mEaudio,getRoute() + "/", name);
         mHandler.postDelayed(mPollTask, POLL_INTERVAL);  
    }  
    /**
     * Returns KWT/voice on external storage when it is mounted, otherwise under the system root
     * directory, creating the folder if needed. Recording and upload both call it, so they agree
     * on the path as long as the mount state stays the same between them.
     */
    private String getRoute(){  	//录制的音频文件存放文件夹
    	String path;  
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//如果有外置SD存储卡  
             File sdDir=Environment.getExternalStorageDirectory();  
             path= sdDir.getPath()+"/KWT/"+"voice";
        }  
        else{	  
             File sd=Environment.getRootDirectory();  
             path= sd.getPath()+"/KWT/"+"voice";
        }  
        System.out.println("文件路径："+path);
        File file=new File(path); 
        if(!file.exists()){//判断文件夹是否存在
             file.mkdirs();//不存在则创建
             System.out.println("路径创建成功");
        }else{
        	 System.out.println("路径存在");
        }
        return path;  
   }  
    /**
     * Removes both pending tasks before stopping, so no amplitude poll runs on a stopped recorder,
     * then resets the image to the lowest level.
     */
    private void stop() {  
        mHandler.removeCallbacks(mSleepTask);  
        mHandler.removeCallbacks(mPollTask);  
        ExtAudioRecorder.stopRecord(mEaudio);  
        voice_rcd_hint_anim.setImageResource(R.drawable.amp1);  
    }
    /**
     * Truncates the amplitude to an int and maps each pair of values to one of seven images: 0–1
     * gives amp1, 2–3 amp2, up to 10–11 amp6, and anything else amp7. For example, 4.8 becomes 4
     * and shows amp3, and 12.0 shows amp7.
     */
    private void updateDisplay(double signalEMA) {  
    	System.out.println("获取的值："+signalEMA);
       switch ((int) signalEMA) {  
       case 0:  
       case 1:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp1);  
           break;  
       case 2:  
       case 3:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp2);  
           break;  
       case 4:  
       case 5:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp3);  
           break;  
       case 6:  
       case 7:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp4);  
           break;  
       case 8:  
       case 9:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp5);  
           break;  
       case 10:  
       case 11:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp6);  
           break;  
       default:  
      	 voice_rcd_hint_anim.setImageResource(R.drawable.amp7);  
           break;  
       }  
    }  
	private  MediaPlayer mediaPlayer;
	
	//播放语音
	public  void playVoice(String url){
		showProDialog("请稍后...");
        mediaPlayer =new MediaPlayer();  
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			public void onPrepared(MediaPlayer mp) {
				System.out.println("准备播放前台显示........."+mp.getDuration());
				mp.start();
		        if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
		        try {
					ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
					showspeak.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (pdialog != null) {
					pdialog.dismiss();
				}
				// Returning false from onError makes MediaPlayer call the completion listener,
				// which hides the speaking icon.
				return false;
			}});
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			public void onCompletion(MediaPlayer mp) {		
				System.out.println("播放完毕.........");
				 ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
				showspeak.setVisibility(View.GONE);
			}});
        
        try {  
        	mediaPlayer.setDataSource(url);  
        	mediaPlayer.prepareAsync(); 
        } catch(IllegalArgumentException e) {  
        	if (pdialog != null) pdialog.dismiss();
        	e.printStackTrace();  
        	ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
        	showspeak.setVisibility(View.GONE);
         } catch (SecurityException e) {  
        	if (pdialog != null) pdialog.dismiss();
        	e.printStackTrace();  
        	ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
        	showspeak.setVisibility(View.GONE);
        } catch (IllegalStateException e) {  
        	if (pdialog != null) pdialog.dismiss();
        	e.printStackTrace();  
        	ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
        	showspeak.setVisibility(View.GONE);
        } catch (IOException e) {  
        	if (pdialog != null) pdialog.dismiss();
        	e.printStackTrace(); 
        	 ImageView showspeak=(ImageView)findViewById(R.id.voicespeaking);
          	 showspeak.setVisibility(View.GONE);
        }
        System.out.println("开始播放...........");
     }
	/**
	 * Opens the input dialog with dialogtype 1; the receiver's from == -65 branch handles types 1,
	 * 2 and 3 as platform SMS, device SMS and push notice.
	 */
	public void ShowPTSMS(){
		Intent it=new Intent(ChatPad_Chat.this,ChatPadForDialog.class);	
		it.putExtra("dialogtype", 1);
		it.putExtra("title", "请输入消息内容！");	
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	public void ShowPhoneSMS(){
		Intent it=new Intent(ChatPad_Chat.this,ChatPadForDialog.class);	
		it.putExtra("dialogtype", 2);
		it.putExtra("title", "请输入消息内容！");	
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	public void ShowTSSMS(){
		Intent it=new Intent(ChatPad_Chat.this,ChatPadForDialog.class);	
		it.putExtra("dialogtype", 3);
		it.putExtra("title", "请输入消息内容！");	
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
	/**
	 * Fetches the mobile number, then sends mes through the platform SMS endpoint. Only a reply
	 * body equal to "success" (ignoring case) counts as sent; a null result, such as no number,
	 * shows errormes instead.
	 */
	public void asyncGetUserMobile(final String mes){
		AsyncTask<Void, Void, String> mytask=new AsyncTask<Void, Void, String>(){

			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result!=null&&result.length()>0){
					if(result.equalsIgnoreCase("success")){
						Toast.makeText(ChatPad_Chat.this, "发送成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ChatPad_Chat.this, "发送失败", Toast.LENGTH_SHORT).show();
					}					
				}else{
					Toast.makeText(ChatPad_Chat.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected String doInBackground(Void... params) {
				String mobile=getUserMobile();
				
				return (mobile==null||mobile.length()==0)?null:sendPTSMSmes(mobile,mes);
			}};
			showProDialog("请稍后...");
			mytask.execute();
	}
	/**
	 * Fetches the mobile number and, if MyToos accepts its format, sends mes as a device SMS; an
	 * invalid number shows a failure toast.
	 */
	public void asyncGetUserMobileAndSMS(final String mes){
		AsyncTask<Void, Void, String> mytask=new AsyncTask<Void, Void, String>(){

			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result!=null&&result.length()>0){
					if (MyToos.isPhoneNumberValid(result)) {
						sendSMS(result,mes);
					}else{
						Toast.makeText(ChatPad_Chat.this, "发送失败", Toast.LENGTH_SHORT).show();
					}					
				}else{
					Toast.makeText(ChatPad_Chat.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected String doInBackground(Void... params) {
				String mobile=getUserMobile();
				return (mobile==null||mobile.length()==0)?null:mobile;
			}};
			showProDialog("请稍后...");
			mytask.execute();
	}
	/**
	 * Uses ACTION_CALL, which dials without asking the user and needs the CALL_PHONE permission.
	 */
	public void asyncGetUserMobileAndCall(){
		AsyncTask<Void, Void, String> mytask=new AsyncTask<Void, Void, String>(){

			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result!=null&&result.length()>0){
					if (MyToos.isPhoneNumberValid(result)) {
					    Intent myIntentDial = new Intent("android.intent.action.CALL",Uri.parse("tel:"+result));   		  
		                startActivity(myIntentDial);
					}else{
						Toast.makeText(ChatPad_Chat.this, "电话号码不正确", Toast.LENGTH_SHORT).show();
					}					
				}else{
					Toast.makeText(ChatPad_Chat.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected String doInBackground(Void... params) {
				String mobile=getUserMobile();
				return (mobile==null||mobile.length()==0)?null:mobile;
			}};
			showProDialog("请稍后...");
			mytask.execute();
	}
	/**
	 * Sends mes as a push notice to the peer and shows success or errormes.
	 */
	public void asyncSendTSMes(final String mes){
		AsyncTask<Void, Void, Boolean> mytask=new AsyncTask<Void, Void, Boolean>(){

			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result){
					Toast.makeText(ChatPad_Chat.this, "发送成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ChatPad_Chat.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected Boolean doInBackground(Void... params) {					
				return sendTSmes(mes);
			}};
			showProDialog("请稍后...");
			mytask.execute();
	}
	/**
	 * Last error text. Helpers write it on background threads, and onPostExecute toasts read it.
	 */
	private String errormes;
	/**
	 * Returns result.mobile when errorCode is 0, "" for a non-zero errorCode or any exception, and
	 * null for a non-200 status; callers treat null and "" the same.
	 */
	public String getUserMobile() {
	        String userinfo = "";
	        try {
	        	String url ="https://server.example/api/userdetail?uid="+friendinfo.get("fId").toString();
	        	HttpPost httpPost = new HttpPost(url);   
	            
		        DefaultHttpClient httpclient = new DefaultHttpClient();
	            for(int i=0;i<KWTApp.cookies.size();i++){
	            	httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
	            }	            
	            HttpResponse response = httpclient.execute(httpPost);
	            HttpEntity entity = response.getEntity();
	            String body = EntityUtils.toString(entity);	 
	            int status_code = response.getStatusLine().getStatusCode();
                System.out.println("用户信息"+status_code+"  "+body);
				if(status_code==200){
					JSONArray group=new JSONArray();
					JSONObject jb=new JSONObject(body);
					int error=jb.getInt("errorCode");				
					errormes=jb.getString("errorMessage");	
					if(error==0){
						// Throws JSONException when result is missing, which the catch turns into
						// the generic error message.
						jb.getString("result");
						jb=jb.getJSONObject("result");
						userinfo=jb.getString("mobile");
					}
				}else{
					errormes=status_code+"连接服务器失败";
					return null;
				}                                               

	        } catch (Exception e) {// 其他错误 
	        	System.out.println("getuserinfo error happened  ");
	        	errormes="获取用户信息出现异常";
	        	e.printStackTrace();
	        }
	        
	        return userinfo;
	 }
	/**
	 * Puts the number and the URL-encoded text into the query string. It returns the raw body on
	 * status 200, null on another status, and "" after an exception.
	 */
	public String sendPTSMSmes(String tel,String mes) {
        String userinfo = "";
        try {
        	String url ="http://portal.example/SMS/SendMsg.aspx?tel="+tel+"&msg="+URLEncoder.encode(mes);
        	HttpPost httpPost = new HttpPost(url);   
	        DefaultHttpClient httpclient = new DefaultHttpClient();
            for(int i=0;i<KWTApp.cookies.size();i++){
            	httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);
            int status_code = response.getStatusLine().getStatusCode();
            System.out.println("发送平台信息"+status_code+"  "+body);
			if(status_code==200){
						userinfo=body;
			}else{
				
					
					errormes=status_code+"连接服务器失败";
					return null;
					
				
			}                                               

        } catch (Exception e) {// 其他错误 
        	System.out.println("getuserinfo error happened  ");
        	errormes="获取用户信息出现异常";
        	e.printStackTrace();
        }
        
        return userinfo;
	}
	/**
	 * Sends through the device's default SmsManager as one text message and reports the outcome
	 * with a toast.
	 */
	public void sendSMS(String phone,String mes){
		  try {
			  SmsManager smsManager = SmsManager.getDefault();
			  smsManager.sendTextMessage(phone, null, mes, null, null); 
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_LONG).show();
			return ;
		}
		 Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_LONG).show(); 
	}
	
	/**
	 * The JSON "result" boolean decides the outcome, not errorCode. A non-200 status or an
	 * exception gives false, with errormes set.
	 */
	public Boolean sendTSmes(String mes){
        Boolean result=false;
        try {
        	String url ="https://server.example/api/sendnotify?uid="+friendinfo.get("fId").toString()+"&message="+URLEncoder.encode(mes);      
        	System.out.println(url);
        	HttpPost httpPost = new HttpPost(url);   
	        DefaultHttpClient httpclient = new DefaultHttpClient();
            for(int i=0;i<KWTApp.cookies.size();i++){
            	httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);
            int status_code = response.getStatusLine().getStatusCode();
			if(status_code==200){
				JSONObject jb=new JSONObject(body);
				int error=jb.getInt("errorCode");				
				errormes=jb.getString("errorMessage");	
				result=jb.getBoolean("result");	
			}else{
				errormes=status_code+"连接服务器失败";
				return false;			
			}                                               

        } catch (Exception e) {// 其他错误 
        	System.out.println("getuserinfo error happened  ");
        	errormes="获取用户信息出现异常";
        	e.printStackTrace();
        }
        
        return result;
	}
	//自动应答
	
	public void asyncAutoResponse(){
		AsyncTask<Void, Void, String> mytask=new AsyncTask<Void, Void, String>(){

			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if(result!=null&&result.length()>0){
					ChatMessage newtalk=new ChatMessage();
					newtalk.setContent(result);
					newtalk.setFid(friendid);
					String yourname = friendinfo.get("name").toString();
					newtalk.setPeoname(yourname);
					String sendtime = Chat.getnowtime();
					newtalk.setSendtime(sendtime);
					newtalk.setMyid(Integer.valueOf(MyToos.getUserId(ChatPad_Chat.this)));
					newtalk.setIscome(false);
					// The day string is stored next to the full send time in db.insert.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
					String sendday = sDateFormat.format(new java.util.Date());
					DataBase db = new DataBase(ChatPad_Chat.this);
					db.open();
					db.insert(Integer.valueOf(MyToos.getUserId(ChatPad_Chat.this))+ "",friendid+ "", friendinfo.get("name").toString(), result, sendtime,sendday,"1");
					db.close();
					chatcontents.add(newtalk);
					setListView();	
					friendinfo.put("newmessage", result);					
					friendinfo.put("newmessagetime", sendtime);				
					Intent groupIntent=new Intent();
					groupIntent.setAction("com.zenretec.chatGroup");
					groupIntent.putExtra("chatgrouptype", 1);
					groupIntent.putExtra("info", friendinfo);
					ChatPad_Chat.this.sendBroadcast(groupIntent);
				}else{
					Toast.makeText(ChatPad_Chat.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected String doInBackground(Void... params) {					
				return getAutoResponse();
			}};
			showProDialog("请稍后...");
			mytask.execute();
	}
	/**
	 * Returns mstValue from the first element of the result array. A non-zero errorCode, a non-200
	 * status or an exception gives "", and so does an empty array, because getJSONObject(0)
	 * throws.
	 */
	public String getAutoResponse() {
        String userinfo = "";
        try {
        	String url ="http://portal.example/SysSet/PhoneFun.aspx?TypeID=5&mstNameEN=AutoMsg&mstType=0&sysFlag=1";      
        	HttpPost httpPost = new HttpPost(url);   
	        DefaultHttpClient httpclient = new DefaultHttpClient();
            for(int i=0;i<KWTApp.cookies.size();i++){
            	httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);
            int status_code = response.getStatusLine().getStatusCode();
            System.out.println("用户信息"+status_code+"  "+body);
			if(status_code==200){
				JSONArray group=new JSONArray();
				JSONObject jb=new JSONObject(body);
				int error=jb.getInt("errorCode");				
				errormes=jb.getString("errorMessage");	
				if(error==0){
					group=jb.getJSONArray("result");
					jb=group.getJSONObject(0);
					userinfo=jb.getString("mstValue");
				}
			}else{
				
					
					errormes=status_code+"连接服务器失败";
					return "";
					
				
			}                                               

        } catch (Exception e) {// 其他错误 
        	System.out.println("getuserinfo error happened  ");
        	errormes="获取信息出现异常";
        	e.printStackTrace();
        }
        
        return userinfo;
}
	/**
	 * Routes on the "from" extra. The value -65 carries dialog input; the peer's own id carries
	 * chat events chosen by Chattype. Broadcasts for other ids are ignored, and any exception is
	 * printed.
	 */
	public class myChatReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			try {			
				Bundle bundle = intent.getExtras();
				// Bundle.getInt returns 0 when "from" is absent, so such a broadcast matches no
				// chat unless the peer id is 0.
				int peoid = bundle.getInt("from");
				
				System.out.println("Chat接收到广播:"+peoid);
				if(peoid==-65){//对话框输入的消息
					// dialogtype matches the value set by ShowPTSMS, ShowPhoneSMS and ShowTSSMS.
					int dialogtype=bundle.getInt("dialogtype");
					String mes=bundle.getString("mes");
					switch (dialogtype) {
					case 1:	
						 // Platform SMS text gets the sender's short name appended before sending.
						 mes=mes+" 发送者:"+MyToos.getUserShortName(ChatPad_Chat.this);
						asyncGetUserMobile(mes);
						break;
					case 2:
						asyncGetUserMobileAndSMS(mes);
						break;
					// Push-notice input goes to asyncSendTSMes.
					case 3:
						String signedMes=mes+" 发送者:"+MyToos.getUserShortName(ChatPad_Chat.this);
						asyncSendTSMes(mes);
						break;
					default:	
						break;
					}
				return;
			}	
				// Chat events count only for the friend shown on this screen.
				if (friendid == peoid) {
					short type = bundle.getShort("Chattype");
					switch (type) {
					case 1:
						// Type 1 brings one incoming message, appended and shown; the TStype 9
						// broadcast with destid is sent after it is added.
						ChatMessage newtalk=(ChatMessage) intent.getSerializableExtra("mesinfo");
						if(chatcontents==null){
							chatcontents=new ArrayList<ChatMessage>();
						}
						chatcontents.add(newtalk);					

						Bundle bundle1 = new Bundle();
						bundle1.putShort("TStype", (short) 9);
						bundle1.putInt("destid", friendid);
						Intent intent1 = new Intent();
						intent1.putExtras(bundle1);
						intent1.setAction("kszj.kwt.location");
						ChatPad_Chat.this.sendBroadcast(intent1);
						
						setListView();
						break;
					case 2:
							// Type 2 brings a batch. A non-empty batch is appended, broadcast as
							// TStype 9 and shown; an empty or missing batch falls back to stored
							// history.
							ArrayList<ChatMessage> getbgmes = (ArrayList<ChatMessage>) bundle.getSerializable("chatinfo");
							if(getbgmes!=null&&getbgmes.size()>0){							
								chatcontents.addAll(getbgmes);
								Bundle bundle2 = new Bundle();
								bundle2.putShort("TStype", (short) 9);
								bundle2.putInt("destid", friendid);
								Intent intent2 = new Intent();
								intent2.putExtras(bundle2);
								intent2.setAction("kszj.kwt.location");
								ChatPad_Chat.this.sendBroadcast(intent2);
								
								setListView();
							}else{
								asyncGetLastMes();
							}

						break;
					case 3:
						// Type 3 only redraws the current adapter, so setListView must already
						// have created sa.
						sa.notifyDataSetChanged();
						break;
					case 4:
						String sendmes=intent.getStringExtra("mes");
						// Type 4 sends the given text as if typed, using the same path as
						// uploaded-media URLs.
						sendMes(sendmes);
						break;
					case 5:
						int pclogin=bundle.getInt("pclogin");
						boolean on=bundle.getBoolean("on");
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
