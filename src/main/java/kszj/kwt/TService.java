/*
 * Keeps one TCP connection to a message server for the logged-in user and turns the packets it
 * receives into database rows, notifications, dialogs and app-wide broadcasts. A worker thread
 * runs starconnection: it waits for network, connects, sends a login frame, then loops on
 * jiexiHeader and dispatches each frame by its command id. Requests from the rest of the app
 * arrive as "kszj.kwt.location" broadcasts handled by myLocationReceiver, which writes frames on
 * the same output stream. Every sent frame advances the shared callid. A repeating alarm posts the
 * TStype 16 heartbeat to that receiver. Read or write failures go through reconection, which
 * closes the streams and starts a fresh connection thread while isAppOn stays true.
 */
package kszj.kwt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zenretec.communication.ChatPad;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.ChatMessage;
import kszj.tools.DataBase;
import kszj.tools.Friend;
import kszj.tools.MyToos;
import kszj.tools.SocketHeader;
import kszj.tools.SocketIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TService extends Service {
	private final static String TAG = "TService";

	/**
	 * Created during construction, so it posts to the main thread; onDestroy removes any pending
	 * mTasks from it.
	 */
	private Handler objHandler = new Handler();

	/**
	 * Number of times mTasks has run; only logged.
	 */
	private int intCounter = 0;

	/**
	 * Replaced by each connection attempt and set to null by reconection, so callers must
	 * null-check it before use.
	 */
	public Socket socket = null;

	/**
	 * The host can be overridden with the "kwt.msghost" system property; the port is fixed.
	 */
	private String url = System.getProperty("kwt.msghost", "203.0.113.115");
	private int port = 7115;

	/**
	 * Input and output streams of the current socket, created right after connecting. os is
	 * written both by the reader thread and by the receiver on the main thread.
	 */
	public DataInputStream ins = null;

	public DataOutputStream os = null;

	private String IMEI = ""; // 设备IMEI号

	/**
	 * Only ever set to 1, the login command, before the first frame of a connection.
	 */
	private int command_id; // 命令类型

	public static int myid; // 用户ID号

	/**
	 * from and to are overwritten by every received header and by any receiver command that
	 * carries a destid other than -1, so their values depend on whichever event came last.
	 */
	private int from; // 当前ID号

	private int to; // 目的ID号

	/**
	 * Body length from the most recent header; jiexiHeader checks it to decide whether a body
	 * follows.
	 */
	private int meslength;// 消息体长度

	/**
	 * True from the start of a reconnect until the new login frame has been sent; the read loop
	 * stops when it is set and queued messages are not flushed while it holds.
	 */
	private boolean isreconnect = false; // 是否重新连接

	/**
	 * Sequence number written into each outgoing frame; reset to 0 for the login frame and
	 * incremented after each send.
	 */
	public long callid = 0; // 序列号

	private String username = ""; // 登陆用户名

	/**
	 * Device-type field of the last header read; 0 is logged as an iPhone, any other value as
	 * Android.
	 */
	private int isiphone = 1; // 消息来源设备类型

	/**
	 * Chooses how an incoming chat message is shown: live broadcasts and in-app notification when
	 * true, a notification that opens Login when false.
	 */
	private boolean islogin = false; // 是否已经登陆

	private boolean isload = false; // 是否开启聊天界面
	/**
	 * Id of the friend whose chat screen is open, set by TStype 5 and 8; -1 means none, so
	 * incoming messages get a notification instead of a chat-screen broadcast.
	 */
	private int chatfriendid = -1;
	private Context mcontext;

	public static final String USERFILE = "userinfomation";

	/**
	 * chatmessages holds received messages not yet read, per sender id; sendmessage queues
	 * outgoing messages until SendMes writes them, and is created on first use.
	 */
	private ArrayList<ChatMessage> chatmessages, sendmessage;

	private myLocationReceiver mlrece;

	/**
	 * Heartbeat ticks since the last command 0 reply. Case 0 resets it; on the sixth tick without
	 * a reply (6 > 5) the receiver reconnects instead of sending, which is about six minutes at
	 * the one-minute alarm interval.
	 */
	private int keepcount = 0;

	private Thread mThread;

	/**
	 * Friend id set by TStype 17; when that friend comes online on a non-PC client, case 5 sends
	 * them this user's location.
	 */
	private String requestLocationFriendid = "";

	private NotificationManager notificationManager;

	/**
	 * Logs a counter and reposts itself every 1000 ms on objHandler until onDestroy removes it.
	 */
	private Runnable mTasks = new Runnable() {
		public void run() {
			intCounter++;
			Log.i("HIPPO", "Counter:" + Integer.toString(intCounter));
			System.out.println("后台任务即时：" + intCounter);
			objHandler.postDelayed(mTasks, 1000);
		}
	};

	/**
	 * Gives a holder of this binder direct access to the running service instance; onBind returns
	 * null, so binding through the system does not deliver it.
	 */
	public class LocalBinder extends Binder {
		public TService getService() {
			return TService.this;
		}

	}

	/**
	 * isAppOn is set before the connection thread starts because the read loop and reconection
	 * both require it. The receiver is registered for the same action the heartbeat alarm fires,
	 * so heartbeats and app commands share one handler.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "============> TService.onCreate");
		System.out.println("进入服务");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mcontext = this.getApplicationContext();
		getIMEI();
		chatmessages = new ArrayList<ChatMessage>();
		isAppOn = true;
		mThread = new Thread(starconnection);
		mThread.start();
		mlrece = new myLocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kszj.kwt.location");
		registerReceiver(mlrece, filter);
		super.onCreate();
	}

	/**
	 * A null intent means the system restarted the service without a start request, so islogin is
	 * cleared. Otherwise only an "islogin" extra of 1 sets it; any other value leaves the previous
	 * state.
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		if (intent == null)
		  {
			islogin = false;
		  } else {
			try {
				int isloginon = intent.getIntExtra("islogin", 0);
				if (isloginon == 1) {
					islogin = true;
				}
				Log.i(TAG, "============> TService.onStart");
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		// isAppOn is raised again on every start, which lets a later reconection open a new
		// connection after closeConnection cleared it.
		super.onStart(intent, startId);
		isAppOn=true;
	}

	/**
	 * Returning null means clients cannot bind; the service is driven only by start intents and
	 * broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "============> TService.onBind");
		return null;
	}

	/**
	 * Returning false means onRebind is not called for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "============> TService.onUnbind");
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "============> TService.onRebind");
	}

	@Override
	public void onDestroy() {
		// The reader thread sets socket to null once the input is shut down, so keep this one.
		Socket socket = this.socket;
		if (socket != null) {
			try {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing isAppOn makes the read loop exit and turns any later reconection into a no-op,
		// so no new connection thread is started after destruction.
		islogin=false;
		isreconnect=false;
		isAppOn=false;
		Log.i(TAG, "============> TService.onDestroy");
		// Removes the notification posted under the R.string.service_start id, then stops the
		// heartbeat alarm and the receiver that handled it.
		notificationManager.cancel(R.string.service_start);
		objHandler.removeCallbacks(mTasks);
		if(mAlarmManager!=null){
			mAlarmManager.cancel(mPendingIntent);
		}
		unregisterReceiver(mlrece);
		System.out.println("后台服务关闭");
		super.onDestroy();
	}
	
	
  // 关闭连接
	public void closeConnection() {
       isstopthread=true;
		try {
		if (socket != null) {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
				if (!socket.isClosed()) {
					socket.close();
				}
		}
		} catch (IOException e) {
			e.printStackTrace();
		}
		islogin=false;
		isreconnect=false;
		isAppOn=false;
	
	}

	// 消息栏显示
	private void showNotification() {
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.icon, "考务通",
				System.currentTimeMillis());
		// 定义下拉通知栏时要展现的内容信息
		Intent intent = new Intent(this, Login.class);
		// This notification is posted under R.string.service_start, the same id that onDestroy
		// cancels.
		intent.putExtra("FLG", 1);
		// 用PendingIntent来将Intent包装，这样Intent就不会立刻被执行，只有当点击”消息“后才会被触发。
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		notification.setLatestEventInfo(this, "考务通", "监听服务", contentIntent);
		// 启用通知
		notificationManager.notify(R.string.service_start, notification);

	}

	/**
	 * nid is the sender's id, so each friend has one notification slot and a newer message
	 * replaces the older one. The bundle must carry "name" and "content", which form the
	 * notification text.
	 */
	public void showMesNotification(String id, Bundle b, int nid,
			HashMap<String, Object> finfo) {
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.icon, "考务通",
				System.currentTimeMillis());
		// 定义下拉通知栏时要展现的内容信息
		Intent intent = new Intent(this, ChatPad.class);
		intent.putExtras(b);
		intent.putExtra("info", finfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// 用PendingIntent来将Intent包装，这样Intent就不会立刻被执行，只有当点击”消息“后才会被触发。
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "考务通消息提醒", b.getString("name")
				+ ":" + b.getString("content"), contentIntent);
		// Sound and vibration each default to on. The sound file is copied to external storage
		// first because the notification plays it from a file Uri.
		SharedPreferences sharedata = this.getSharedPreferences(USERFILE, 0);
		 boolean isopenvoice=sharedata.getBoolean("openvoice", true);
		 boolean isopenzhendong=sharedata.getBoolean("openzhendong", true);
		 if(isopenvoice){
			  CopyFile();
			  notification.sound=Uri.parse("file:///sdcard/KWT/msg.mp3"); 
		 }
		 if(isopenzhendong){
			  notification.defaults|=Notification.DEFAULT_VIBRATE;
			  // Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
			  long[] vibrate={0,100,200,300};
			  notification.vibrate=vibrate;
		 }
		// 启用通知
		notificationManager.notify(nid, notification);
	}

	/**
	 * Same as showMesNotification, but tapping opens Login with "gotochats" set to 1 and the
	 * friend map under "friendinfo"; used when islogin is false.
	 */
	public void showLoginNotification(String id, Bundle b, int nid,
			HashMap<String, Object> finfo) {
		// 定义Notification的各种属性
		Notification notification = new Notification(R.drawable.icon, "考务通",
				System.currentTimeMillis());
		// 定义下拉通知栏时要展现的内容信息
		Intent intent = new Intent(this, Login.class);
		intent.putExtras(b);
		intent.putExtra("friendinfo", finfo);
		intent.putExtra("gotochats", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// 用PendingIntent来将Intent包装，这样Intent就不会立刻被执行，只有当点击”消息“后才会被触发。
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "考务通消息提醒", b.getString("name")
				+ ":" + b.getString("content"), contentIntent);
		SharedPreferences sharedata = this.getSharedPreferences(USERFILE, 0);
		 boolean isopenvoice=sharedata.getBoolean("openvoice", true);
		 boolean isopenzhendong=sharedata.getBoolean("openzhendong", true);
		 if(isopenvoice){
			  CopyFile();
			  notification.sound=Uri.parse("file:///sdcard/KWT/msg.mp3"); 
		 }
		 if(isopenzhendong){
			  notification.defaults|=Notification.DEFAULT_VIBRATE;
			  long[] vibrate={0,100,200,300};
			  notification.vibrate=vibrate;
		 }
		// 启用通知
		notificationManager.notify(nid, notification);
	}

	// 获取设备IMEI号
	public void getIMEI() {
		String model = android.os.Build.MODEL;
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Reads the device id from TelephonyManager into IMEI.
		IMEI = tm.getDeviceId();

	}

	
	/**
	 * Starts an extra connection thread without touching the state flags, so the loop in it runs
	 * only if isreconnect and isstopthread are already false.
	 */
	public void restarConnection()
	{
			new Thread(starconnection).start();
		
	}
	/**
	 * Closes the socket, then stops and restarts this service. islogin is passed as 1 or 0 in the
	 * start intent so that onStart restores it after onDestroy and onCreate have run.
	 */
	public void reStartService() {
		System.out.println("重启service");
		try {
			if (socket != null) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this, TService.class);
		i.putExtra("islogin",islogin?1:0);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent it = new Intent(this, TService.class);
		stopService(it);
		startService(i);
	
	}

	// 解析消息头
	public SocketHeader jiexiHeader() {
		SocketHeader sh = null;
		if (socket == null) {
			return null;
		}
		if (socket != null && socket.isClosed() == false) {
			try {
				 sh = new SocketHeader();
				if (ins == null) {
					return null;
				}
			
					byte[] btcommand_id = new byte[4];
					if (socket !=null&&socket.isClosed() == false) {
						// The return value is checked only against -1, meaning end of stream.
						int iscommand_id = ins.read(btcommand_id);
						if (iscommand_id == -1) {
							System.out.println("异常结尾");
							return null;
						} else {
							System.out.println("请求类型"
									+ SocketIO.bytesToInt(btcommand_id));// 类型获取
							sh.setCommand_id(SocketIO.bytesToInt(btcommand_id));
						}

					} else {
						return null;
					}
					byte[] btfrom = new byte[4];
					if (socket !=null&&socket.isClosed() == false) {
						int isfrom = ins.read(btfrom);
						if (isfrom == -1) {
							System.out.println("异常结尾");
							return null;
						} else {
							sh
									.setFrom(SocketIO.bytesToInt(btfrom));

						}

					}else {
						return null;
					}
					byte[] btto = new byte[4];
					if (socket !=null&&socket.isClosed() == false) {
						int isto = ins.read(btto);
						if (isto == -1) {
							System.out.println("异常结尾");
							return null;
						} else {
							System.out.println("目标用户ID号"
									+ SocketIO.bytesToInt(btto));
							sh.setTo(SocketIO.bytesToInt(btto));
						}

					}else {
						return null;
					}
					// callid is the only 8-byte field and is decoded with byte2long rather than
					// bytesToInt.
					byte[] btcallid = new byte[8];
					if (socket !=null&&socket.isClosed() == false) {
						int iscallid = ins.read(btcallid);
						if (iscallid == -1) {
							return null;
						} else {

							
							sh.setCallid(SocketIO.byte2long(btcallid));
						}

					}else {
						return null;
					}
					byte[] btlength = new byte[4];
					if (socket !=null&&socket.isClosed() == false) {
						int islength = ins.read(btlength);
						if (islength == -1) {
							return null;
						} else {
							System.out.println("消息体长度" + SocketIO.bytesToInt(btlength));
							meslength = SocketIO
									.bytesToInt(btlength);
							sh.setMeslength(SocketIO
									.bytesToInt(btlength));
						}
					}else {
						return null;
					}
				    byte[] iphone=new byte[4];
					if (socket !=null&&socket.isClosed() == false) {
						int isiphone = ins.read(iphone);
						if (isiphone == -1) {
							System.out.println("异常结尾");
							return null;
						} else {
							System.out
									.println(SocketIO.bytesToInt(iphone) == 0 ? "来自iphone手机"
											: "来自android手机");
							this.isiphone = SocketIO.bytesToInt(iphone);
							sh.setIsiphone(SocketIO.bytesToInt(iphone));
						}
					}else {
						return null;
					}
					// meslength was set from this frame's length field just above, so a zero
					// length leaves the body null.
					if (meslength > 0) {
						byte[] btproject = new byte[SocketIO
								.bytesToInt(btlength)];
						if (socket !=null&&socket.isClosed() == false) {
							// readFully blocks until the whole body has arrived, so the stream
							// stays aligned at the start of the next frame.
							ins.readFully(btproject);
							sh.setBody(btproject);
							btproject=null;
						}else {
							return null;
						}
					} else {
						sh.setBody(null);
					}

					// The body is read before validation, so a rejected frame is still fully
					// consumed; the caller still gets null and reconnects. Command, from, length
					// and device type must be at least 0, and to must be at least 1.
					if (SocketIO.bytesToInt(btcommand_id) < 0) {
						System.out.println("请求类型不正确");
						sh = null;

					} else if (SocketIO.bytesToInt(btfrom) < 0) {
						System.out.println("请求id号不正确");
						sh = null;

					} else if (SocketIO.bytesToInt(btto) <= 0) {
						System.out.println("目标用户id号不正确");
						sh = null;

					} else if (SocketIO.bytesToInt(btlength) < 0) {
						System.out.println("消息体长度小于0");
						sh = null;

					} else if (SocketIO.bytesToInt(iphone) < 0) {
						System.out.println("消息来源小于0");
						sh = null;

					}
					btcommand_id = null;
					btfrom = null;
					 btto = null;
				     btlength = null;
				     iphone = null;

			}  catch(OutOfMemoryError e)
			{
				e.printStackTrace();
				System.out.println("数组越界：outof memoryerror");
				return null;
			}

			catch(SocketException e)
			{
				e.printStackTrace();
				System.out.println("Socket异常");
				return null;
			
			}catch (Exception e) {
				e.printStackTrace();
				System.out.println("解析消息头出现异常");
				return null;
			}
		}
		else {
			return null;
		}
			return sh;
	}

	// 获取某好友的未读消息
	public ArrayList<ChatMessage> receiveMes(int from) {
		if (chatmessages == null || chatmessages.size() <= 0) {
			return null;
		}
		ArrayList<ChatMessage> receive = new ArrayList<ChatMessage>();
		for (int i = 0; i < chatmessages.size(); i++) {
			if (chatmessages.get(i).getFid() == from) {
				receive.add(chatmessages.get(i));
			}

		}
		return receive;
	}

	/**
	 * After a removal i is stepped back, so the element that moved into slot i is checked too. For
	 * fids [5, 5, 7], removeMes(5) removes both 5s and keeps 7.
	 */
	public void removeMes(int from) {

		if (chatmessages == null || chatmessages.size() <= 0) {
			return;
		}
		for (int i = 0; i < chatmessages.size(); i++) {
			if (chatmessages.get(i).getFid() == from) {
				chatmessages.remove(i);
				i--;
				if (chatmessages.size() == 0) {
					return;
				}
			}
		}

	}

	/**
	 * isAppOn gates both the read loop and reconection. isstopthread, set by closeConnection and
	 * stopConnectthread, ends the current loop and is cleared by reconection before a new thread
	 * starts.
	 */
	private boolean isAppOn=false;
	private boolean isstopthread=false;
	//保持与服务器通信
	private Runnable starconnection = new Runnable() {
		public void run() {
            Looper.prepare();
			try {
				   
				// Polls every 10 seconds until a network is available.
				while (!MyActivity.checkNetworkInfo(TService.this)) {

					try {
						System.out.println("休息.");
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
				}
				  isstart = true;
			
				if (MyActivity.checkNetworkInfo(TService.this) == false) {
					isreconnect=true;
					return;
				}
				System.out.println("建立连接");
				 
					// The connect call blocks; failure throws into the outer catch, which calls
					// reconection.
					socket = new Socket(url, port);
					socket.setKeepAlive(true);
					System.out.println(socket.getOutputStream() == null);
					SharedPreferences sharedata = TService.this
							.getSharedPreferences(USERFILE, 0);
					username = sharedata.getString("shortname", null);
					String getmd5password = sharedata.getString("md5password",
							null);
					// The user id comes from MyToos as a string and is parsed to an int; a
					// non-numeric value throws and leads to reconection.
					myid = Integer.valueOf(MyToos.getUserId(TService.this));
					System.out.println("登陆获取的id号：" + myid + "    " + username
							+ "  " + getmd5password);
					command_id = 1;
					from = to = myid;
					callid = 0L;
					// Without a stored "md5password" value, getBytes throws and control goes to
					// reconection.
					byte[] md5password = getmd5password.getBytes();
					os = new DataOutputStream(socket.getOutputStream());
					ins = new DataInputStream(socket.getInputStream());
					// The login frame has command 1, from and to both set to the user's own id,
					// callid 0, and the password bytes as its body.
					byte[] buffer = SocketIO.getSocketBytes(md5password,
							command_id, from, to, callid, 1);
					os.write(buffer);
					os.flush();
					callid++;
					System.out.println("发送完毕");
					isreconnect=false;
					// The heartbeat alarm is armed only once per service instance, on the first
					// successful login send.
					if (isstart_keep == false) {
						setAlarmTime();
						isstart_keep = true;
					}
					// Each pass blocks in jiexiHeader until a full frame arrives.
					while (MyActivity.checkNetworkInfo(TService.this)&&(isreconnect==false)&&isstopthread==false&&isAppOn==true) {

						SocketHeader sh = jiexiHeader();
						// reconection has already started a new connection thread, so this one
						// must return instead of reading further.
						if (sh == null) {
							reconection();
							return; 
						}
						// jiexiHeader rejects any to value below 1, so every header that reaches
						// here updates from and to.
						if (sh.getTo() != 0) {
							to = sh.getTo();
							from = sh.getFrom();
						}
						switch (sh.getCommand_id()) {
						// Heartbeat reply: clears the missed-tick count that the receiver's TStype
						// 16 handler checks.
						case 0:
							keepcount=0;
							break;

						// The login reply body is a 4-byte int. -1 closes the connection and tells
						// the main screen with Maintype 13. 1 records the logged-in state, resets
						// groupid to -1 and asks for the friend page count with a command 11
						// header. Any reply other than -1 then flushes queued outgoing messages.
						case 1:
							// 登陆成功
							System.out.println("登陆：" + from + " ---> " + to);
							byte[] btissuccess = sh.getBody();
							if (btissuccess != null) {
								int issuccess = SocketIO
										.bytesToInt(btissuccess);// 类型获取
								System.out.println("登陆是否成功：" + issuccess);
								if (issuccess == -1) {
									closeConnection();
									Bundle cbundle = new Bundle();
									cbundle.putShort("Maintype",
											(short) 13);
									Intent cintent = new Intent();
									cintent.putExtras(cbundle);
									cintent.setAction("kszj.kwt.mainfriend");
									sendBroadcast(cintent);
									return;
								} else if (issuccess == 1) {
								
								    MyToos.saveTServiceState(TService.this, true);
								    boolean isloginon=MyToos.getTServiceState(TService.this);
								    System.out.println("本地登录状态："+isloginon);
									groupid=-1;
									byte[] buffer1 = SocketIO
											.getSocketHeaderBytes(
													11, from, to,
													   callid,1);
									os.write(buffer1);
									os.flush();
								    callid++;
								}
								if (sendmessage != null
										&& sendmessage.size() > 0) {
									SimpleDateFormat sDateFormat = new SimpleDateFormat(
											"yyyy/MM/dd");
									String sendday = sDateFormat
											.format(new java.util.Date());
									SendMes(sendday);
								}
							}
							break;
						case 2:
							System.out.println("未登陆：" + from + " ---> " + to);

							Toast
									.makeText(getApplicationContext(), "好友未登录！",
											Toast.LENGTH_SHORT).show();
							break;
						// The body is a UTF-8 friend list separated by ';'. It is saved, replaces
						// friendlist and is broadcast before a command 8 header is sent back.
						case 3:// 申请成功后返回的好友
							byte[] mes3 = sh.getBody();
							if (mes3 != null) {
								String message3 = new String(mes3, "utf-8");
								System.out.println("好友列表："+message3);
								MyToos.SaveLocalFriends(TService.this,
										message3, username);
								ArrayList<HashMap<String, Object>> refriends = Friend
										.getFriends(message3.split(";"));
								friendlist=refriends;
									// 给活动发送好友列表
									refreshFriends();

									byte[] buffer3 = SocketIO
											.getSocketHeaderBytes(
													8, from, to,
													callid, 1);
									os.write(buffer3);
									os.flush();
									callid++;
								refriends = null;
								mes3 = null;

							}
							break;
						// Commands 4 and 8 are both chat messages. The sender is looked up in
						// friendlist, and an unknown sender gets a stranger map with default
						// fields. The message is added to the unread list and stored with flag
						// "1", while SendMes stores sent messages with "0".
						case 4:
						case 8: // 接收聊天消息
							friendname = null;
							HashMap<String, Object> finfo = new HashMap<String, Object>();
							if (friendlist != null) {
								for (int i = 0; i < friendlist.size(); i++) {
									if (friendlist.get(i).get("fId")
											.toString()
											.equalsIgnoreCase(from + "")) {
										friendname = friendlist.get(i)
												.get("name").toString();
										finfo = friendlist.get(i);
										break;
									}
								}
							}
							if (friendname == null) {
								finfo.put("id", -1);
								finfo.put("mId", -1);
								finfo.put("fId", from);
								finfo.put("nick", -1);
								finfo.put("gid", -1);
								finfo.put("name", "陌生人");
								finfo.put("on", 0);
								finfo.put("phoneon", 0);
								finfo.put("badge", 1);
							}

							friendname = friendname == null ? "陌生人" : friendname;

							System.out.println("聊天消息：" + from + friendname
									+ " ---> " + to);
							String sendtime = Chat.getnowtime();
							byte[] mes = sh.getBody();
							if (mes != null) {
								String message = new String(mes, "utf-8");
								ChatMessage chatmes = new ChatMessage();
								chatmes.setFid(from);
								chatmes.setMyid(to);
								chatmes.setContent(message);
								chatmes.setSendtime(sendtime);
								chatmes.setPeoname(friendname);
								chatmes.setIscome(true);
								chatmessages.add(chatmes);
								finfo.put("newmessage", message);
								finfo.put("newmessagetime", sendtime);
								SimpleDateFormat sDateFormat = new SimpleDateFormat(
										"yyyy/MM/dd");
								String sendday = sDateFormat
										.format(new java.util.Date());
								DataBase db = new DataBase(TService.this.mcontext);
								db.open();
								db.insert(myid+"",
										from + "", friendname, message, sendtime,
										sendday, "1");
								db.close();
								db = null;
								// If the chat screen for this sender is open, the message is
								// broadcast to it and the alert is played. Otherwise a
								// notification is shown and the lists are told about the new
								// message. Without islogin, only the notification that opens Login
								// is shown.
								if (islogin) {// 是否开启聊天监听
									System.out.println(message + "   .."
											+ isload + "是否开启监听：" + islogin);

									if (chatfriendid == from) { // 是否是当前正在聊天的好友
										// 发送广播接收消息
										System.out.println("发送消息到聊天界面");
										Intent intent0 = new Intent();
										Bundle cbundle = new Bundle();
										cbundle.putShort("Chattype", (short) 1);
										cbundle.putInt("from",from);
										intent0.putExtras(cbundle);
										intent0.putExtra("mesinfo",chatmes);
										intent0
												.setAction("kszj.kwt.chat");
										sendBroadcast(intent0);
										intent0 = null;
										// 消息提醒
										playWoring();
										Intent it = new Intent();
										it.setAction("com.zenretec.chatGroup");
										it.putExtra("chatgrouptype", 1);
										it.putExtra("info", finfo);
										sendBroadcast(it);
										it=null;
									} else {
										Bundle cbundle = new Bundle();
										cbundle.putString("name", friendname);
										cbundle.putInt("hasmes", 1);
										cbundle.putInt("fId", from);
										cbundle.putString("content", message);
										cbundle.putString("sendtime", sendtime);
										showMesNotification(from + "",cbundle, from, finfo);
										Bundle cbundle2 = new Bundle();
										cbundle2.putShort("Communicationtype",
												(short) 8);
										cbundle.putShort("Maintype", (short) 8);
										cbundle.putInt("from", from);
										cbundle2.putInt("from", from);
										cbundle2.putString("name", friendname);
										cbundle2.putString("newmessage",
												message);
										cbundle2.putString("newmessagetime",
												sendtime);
										Intent cintent = new Intent();
										cintent.putExtras(cbundle2);
										cintent.setAction("kszj.kwt.getlocation");
										sendBroadcast(cintent);
										cintent = null;
										Intent cintent2 = new Intent();
										cintent2.putExtras(cbundle);
										cintent2.setAction("kszj.kwt.mainfriend");
										sendBroadcast(cintent2);
										cintent2 = null;
										// 会话列表显示该好友的未读条数
										HashMap<String, Object> unread = new HashMap<String, Object>(finfo);
										unread.put("badge", receiveMes(from).size());
										Intent cintent3 = new Intent();
										cintent3.setAction("com.zenretec.chatGroup");
										cintent3.putExtra("chatgrouptype", 1);
										cintent3.putExtra("info", unread);
										sendBroadcast(cintent3);
									}
								} else {
									// 未开启且未登录
									Bundle cbundle = new Bundle();
									cbundle.putString("name", friendname);
									cbundle.putInt("hasmes", 1);
									cbundle.putInt("unlogin", 1);
									cbundle.putInt("fId", from);
									cbundle.putString("content", message);
									cbundle.putString("sendtime", sendtime);
									cbundle.putSerializable("mes", chatmes);
									showLoginNotification(from + "",
											cbundle, from, finfo);
								}
								chatmes=null;
							}
							break;
						// The body holds two 4-byte ints whose byte order is reversed before
						// decoding: an online flag (1 means online) and a PC-login flag. Without a
						// break in the lookup, the last matching friend entry supplies the name.
						case 5: // 好友登陆
							System.out.println("好友登录状态改变：" + from + " ---> "
									+ to);
							friendname = null;
							if (friendlist != null) {
								for (int i = 0; i < friendlist.size(); i++) {
									if (friendlist.get(i).get("fId").toString()
											.equalsIgnoreCase(from + "")) {
										friendname = friendlist.get(i).get(
												"name").toString();

									}
								}
							}
							if (friendname != null) {
								byte[] loginstate = sh.getBody();
								if (loginstate != null) {
									byte[] pcorphone = new byte[4];
									int issuccess = SocketIO
											.bytesToInt(SocketIO.ReversEndian(
													loginstate, 4, false));
									System.arraycopy(loginstate, 4, pcorphone,
											0, 4);
									int pclogin = SocketIO
											.bytesToInt(SocketIO.ReversEndian(
													pcorphone, 4, false));
									System.out.println("好友状态改变" + issuccess + "pc:"
											+ pclogin);
									if (issuccess == 1) {
										System.out.println(friendname + "上线");

									} else {
										System.out.println(friendname + "下线");
									}
									System.out.println("位置请求id："
											+ requestLocationFriendid
											+ "当前好友id：" + from);
									// This friend was asked for a location while offline; now that
									// they are online on a non-PC client, this user's location is
									// sent to them.
									if (issuccess == 1&&pclogin==0
											&& requestLocationFriendid
													.equalsIgnoreCase(from
															+ "")) {
										// 对方上线提醒自己位置消息

										SocketIO.sendLocation(mcontext, myid,
												from, callid, os, true, 1);
										callid++;
									}

									Bundle cbundle = new Bundle();
									cbundle.putShort("Communicationtype",
											(short) 3);
									cbundle.putShort("Maintype",
											(short) 3);
									cbundle.putShort("Chattype",
											(short) 5);
									cbundle.putInt("from", from);
									cbundle.putString("friendname", friendname);
									cbundle.putInt("pclogin", pclogin);
									cbundle.putInt("on", issuccess);
									Intent cintent = new Intent();
									cintent.putExtras(cbundle);
									cintent.setAction("kszj.kwt.getlocation");
									sendBroadcast(cintent);
									cintent = null;
									Intent cintent2 = new Intent();
									cintent2.putExtras(cbundle);
									cintent2.setAction("kszj.kwt.mainfriend");
									sendBroadcast(cintent2);
									cintent2 = null;

								}
							}
							break;
						// Only requests from friends in friendlist open the dialog; requests from
						// unknown senders are ignored.
						case 6:// 位置请求提醒
							friendname = null;
							if (friendlist != null) {
								for (int i = 0; i < friendlist.size(); i++) {
									if (friendlist.get(i).get("fId").toString()
											.equalsIgnoreCase(from + "")) {
										friendname = friendlist.get(i).get(
												"name").toString();

									}
								}
							}
							System.out.println("位置请求：" + from + friendname
									+ " ---> " + to);
							if (friendname != null) {
								Intent it = new Intent(mcontext, MyDialog.class);
								it.putExtra("dialogtype", 0);
								it.putExtra("title", "您的好友" + friendname
										+ "需要定位您的位置！");
								it.putExtra("from", from);
								it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it);
							}
							break;
						// The body starts with two 8-byte doubles, latitude then longitude. A
						// latitude of exactly 0 is shown as refused or unavailable. Otherwise the
						// result goes to the open chat screen if it belongs to this friend, or to
						// the main screen as Maintype 15.
						case 7:// 位置请求应答
							if (friendlist != null) {
								friendname = null;
								finfo = new HashMap<String, Object>();
								if (friendlist != null) {
									for (int i = 0; i < friendlist.size(); i++) {
										if (friendlist.get(i).get("fId")
												.toString()
												.equalsIgnoreCase(from + "")) {
											friendname = friendlist.get(i)
													.get("name").toString();
											finfo = friendlist.get(i);
										}
									}
								}
								if (friendname != null) {
									System.out.println("位置请求应答：" + from
											+ friendname + " ---> " + to);
									byte[] latbt = new byte[8];
									if (sh.getBody() != null) {
										System.arraycopy(sh.getBody(), 0,
												latbt, 0, 8);

										double lat = SocketIO
												.byteToDouble(latbt);
										System.out.println("服务端收到地理位置lat："
												+ lat);
										byte[] lngbt = new byte[8];
										System.arraycopy(sh.getBody(), 8,
												lngbt, 0, 8);
										double lng = SocketIO
												.byteToDouble(lngbt);
										System.out.println("服务端收到地理位置lng："
												+ "  "
												+ lng);
										Bundle bundle70 = new Bundle();
										bundle70.putShort("Communicationtype",
												(short) 11);
										Intent intent70 = new Intent();
										intent70.putExtras(bundle70);
										intent70
												.setAction("kszj.kwt.getlocation");
										sendBroadcast(intent70);
										intent70 = null;
										if (lat == 0) {
											Intent it = new Intent(mcontext,
													MyDialog.class);
											it.putExtra("dialogtype",
													2);
											it
													.putExtra(
															"title",
															friendname
																	+ "拒绝或者无法获取位置！");
											it
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(it);
											it = null;

											Intent locationit = new Intent();
											locationit.putExtra("receivertype",
													1);
											locationit.putExtra("lat", lat);
											locationit.putExtra("lng", lng);
											locationit
													.setAction("com.chat.friendlocation");
											sendBroadcast(locationit);
											locationit = null;
										} else if(chatfriendid == from){
											Intent locationit = new Intent();
											locationit.putExtra("receivertype",
													1);
											locationit.putExtra(
													"locationname", friendname);
											locationit.putExtra("lat", lat);
											locationit.putExtra("lng", lng);
											locationit
													.setAction("com.chat.chatpad");
											sendBroadcast(locationit);
											locationit = null;
										}else {
											Bundle locationbundle = new Bundle();
											locationbundle.putShort("Maintype",
													(short) 15);
											Intent locationintent = new Intent();
											locationintent
													.putExtras(locationbundle);
											locationintent.putExtra(
													"info", finfo);
											locationintent.putExtra(
													"locationname", friendname);
											locationintent.putExtra("lat", lat);
											locationintent.putExtra("lng", lng);
											locationintent.setAction("kszj.kwt.mainfriend");
											sendBroadcast(locationintent);
											locationintent = null;

										}
									}
								}
							}
							break;
						// The body text is shown as the title of a type 4 dialog that carries the
						// sender id.
						case 9:// 主动添加好友弹出提示框
							byte[] mes9 = sh.getBody();
							if (mes9 != null) {
								String message9 = new String(mes9, "utf-8");
								Intent it9 = new Intent(mcontext, MyDialog.class);
								it9.putExtra("dialogtype", 4);
								it9.putExtra("title", message9);
								it9.putExtra("from", from);
								it9.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it9);
								it9 = null;
								mes9 = null;
							}
							break;

						// A body value of 1 means the friend request was accepted; any other value
						// is shown as refused.
						case 10:
							System.out.println("好友请求返回");
							byte[] mes10 = sh.getBody();
							if (mes10 != null) {
								int isaggress = SocketIO.bytesToInt(mes10);
								String s = isaggress == 1 ? "添加好友成功" : "对方拒绝添加好友";
								Intent it10 = new Intent(mcontext, MyDialog.class);
								it10.putExtra("dialogtype", 2);
								it10.putExtra("title", s);
								it10.putExtra("from", from);
								it10.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it10);
								it10 = null;
								mes10 = null;
							}
							break;
						// A 4-byte body is the page count and starts paging at page 1; any other
						// body is one page of friend text. With 3 pages: the count triggers a
						// request for page 1; after page 1 the cursor becomes 2 and page 2 is
						// requested; after page 3 the cursor becomes 4, which is above 3, so it is
						// set back to 3 and paging stops. groupid -1 fills the main list;
						// otherwise the pages are saved under that group.
						case 11:// 服务器返回好友列表页数或好友列表
							byte[] friendlistcount = sh.getBody();
							if (friendlistcount != null) {
								if (friendlistcount.length == 4) {
									currentFriendsPage = 1;
									int page = SocketIO
											.bytesToInt(friendlistcount);
									System.out.println("好友页数：" + page);
									// Zero pages means no friends. For a group, its stored list is
									// cleared and the group screen is told; the break leaves only
									// the switch, not the read loop.
									if (page == 0) {
										System.out.println("没有好友");
										if(groupid!=-1){
										MyToos.SaveGroupFriends(TService.this, "", groupid+"");
										Bundle bundle1 = new Bundle();
										bundle1.putShort("friendgrouplisttype", (short) 1);
										Intent intent1 = new Intent();
										intent1.putExtras(bundle1);
										intent1.setAction("kszj.kwt.friendgrouplist");
										sendBroadcast(intent1);
										}
										break;
									}
									MyToos.setFriendsPage(TService.this, page);
									System.out.println("请求页数："
											+ currentFriendsPage);
									if(groupid==-1)
									{
									SocketIO.sendFriendRequest(
											currentFriendsPage, myid,
											myid, callid, os, 1);
									}else{
										SocketIO.sendFriendRequest(
												currentFriendsPage,groupid, 
												myid, myid, callid, os, 1);
									}
									callid++;
								} else {
									String message11 = new String(
											friendlistcount, "utf-8");
									System.out.println("好友列表：" + message11);
									if(groupid==-1)
									{
									// Page 1 replaces the stored text and the in-memory list;
									// later pages are appended to both.
									if (currentFriendsPage == 1) {
										MyToos.SaveLocalFriends(TService.this,
												message11,username);
										
									} else {
										String last = MyToos.getLocalFriends(
												TService.this, username);
										MyToos.SaveLocalFriends(TService.this,
												last + message11,username);
									}
									ArrayList<HashMap<String, Object>> refriends = Friend
									.getFriends(message11.split(";"));
									if (currentFriendsPage == 1) {
										friendlist = new ArrayList<HashMap<String, Object>>();
									}
									friendlist.addAll(refriends);
									refreshFriends();
									currentFriendsPage++;	
									if (currentFriendsPage <= MyToos
											.getFriendsPage(TService.this)) {
										SocketIO.sendFriendRequest(
												currentFriendsPage, myid,
												myid, callid, os, 1);
										callid++;
									} else {
										currentFriendsPage = MyToos
												.getFriendsPage(TService.this);
									}
									}else{
										if (currentFriendsPage == 1) {
											MyToos.SaveGroupFriends(TService.this,
													message11,groupid+"");
											
											
										} else {
											String last = MyToos.getGroupFriends(
													TService.this, groupid+"");
											MyToos.SaveGroupFriends(TService.this,
													last + message11,groupid+"");
										}
										System.out.println("groupid:"+groupid);
										currentFriendsPage++;	
										if (currentFriendsPage <= MyToos
												.getFriendsPage(TService.this)) {
											SocketIO.sendFriendRequest(
													currentFriendsPage, groupid, myid,
													myid, callid, os, 1);
											callid++;
										} else {
											currentFriendsPage = MyToos
													.getFriendsPage(TService.this);
											Bundle bundle1 = new Bundle();
											bundle1.putShort("friendgrouplisttype", (short) 1);
											Intent intent1 = new Intent();
											intent1.putExtras(bundle1);
											intent1.setAction("kszj.kwt.friendgrouplist");
											sendBroadcast(intent1);
										}
									}
								}
								friendlistcount = null;

							}
							break;
						// A null body is treated as empty, which falls to the group-list branch
						// and saves an empty string. A 4-byte body is a page count for the group
						// in groupid and starts its paging at page 1; longer bodies are the group
						// list itself.
						case 12://服务器返回分组列表
							byte[] groups = sh.getBody() == null ? new byte[0] : sh.getBody();
						    if(groups.length==4){
						    	currentFriendsPage = 1;
								int page = SocketIO
										.bytesToInt(groups);
								System.out.println("好友页数：" + page);
								if (page == 0) {
									System.out.println("没有好友"+page);
									if(groupid!=-1){
										MyToos.SaveGroupFriends(TService.this, "", groupid+"");
										Bundle bundle1 = new Bundle();
										bundle1.putShort("friendgrouplisttype", (short) 1);
										Intent intent1 = new Intent();
										intent1.putExtras(bundle1);
										intent1.setAction("kszj.kwt.friendgrouplist");
										sendBroadcast(intent1);
										}
									break;
								}
								MyToos.setFriendsPage(TService.this, page);
								System.out.println("请求页数：" +currentFriendsPage);
								SocketIO.sendFriendRequest(
										currentFriendsPage, groupid, myid,
										myid, callid, os, 1);
								callid++;
						    }else{
						    	String groupstr=new String(groups,"utf-8");
						    	MyToos.saveFriendGroupList(TService.this, groupstr);
						    	System.out.println("分组："+groupstr);
								Bundle bundle1 = new Bundle();
								bundle1.putShort("grouptype", (short) 1);
								Intent intent1 = new Intent();
								intent1.putExtras(bundle1);
								intent1.setAction("kszj.kwt.friendgroup");
								sendBroadcast(intent1);
						    }				
							break;

						}
					}
			

			} catch (Exception e) {
				e.printStackTrace();
				reconection();
			}
			Looper.myLooper().quit();
		}
	};

	
	/**
	 * Sends one bundle holding friendlist to three actions, so the main, location and login
	 * screens all receive the same list; the location screen also gets it as a separate
	 * "friendlist" extra.
	 */
	public void refreshFriends() {
		Bundle cbundle3 = new Bundle();
		cbundle3.putShort("Maintype", (short) 9);
		cbundle3.putShort("LoginType", (short) 0);
		cbundle3.putShort("Communicationtype", (short) 10);
		cbundle3.putSerializable("friends", friendlist);
		Intent cintent3 = new Intent();
		cintent3.putExtras(cbundle3);
		cintent3.setAction("kszj.kwt.mainfriend");
		sendBroadcast(cintent3);
		cintent3 = null;
		Intent cintent31 = new Intent();
		cintent31.putExtras(cbundle3);
		cintent31.putExtra("friendlist", friendlist);// 好友列表
		cintent31.setAction("kszj.kwt.getlocation");
		sendBroadcast(cintent31);
		cintent31 = null;
		
		Intent cintent32 = new Intent();
		cintent32.putExtras(cbundle3);
		cintent32.setAction("kszj.kwt.login");
		sendBroadcast(cintent32);
		cintent32 = null;
	}

	/**
	 * Static and shared by both threads; replaced by case 3, by page 1 of case 11, and by TStype
	 * 10.
	 */
	public static ArrayList<HashMap<String, Object>> friendlist;
	private String friendname;


	// 复制文件
	public void CopyFile() {
		String dbfilename = Environment.getExternalStorageDirectory()
				+ "/KWT/";
		String path = dbfilename + "msg.mp3";
		File dir = new File(dbfilename);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File ringtong = new File(path);
		if (!ringtong.exists()) {
			try {
				InputStream is = this.getResources().openRawResource(
						R.raw.msg);
				FileOutputStream fos = new FileOutputStream(path);
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
				if (!ringtong.exists()) {
					ringtong.delete();
				}
			}
		}
	}

	// 播放提示音
	public void playWoring() {
		SharedPreferences sharedata = getSharedPreferences(USERFILE, 0);
		boolean isopenvoice = sharedata.getBoolean("openvoice", true);
		boolean isopenzhendong = sharedata.getBoolean("openzhendong", true);
		if (isopenvoice) {
			CopyFile();
			try {
				MediaPlayer mPlayer = new MediaPlayer();
				mPlayer.reset();
				mPlayer.setDataSource(Environment
						.getExternalStorageDirectory()
						+ "/KWT/msg.mp3");
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
				mPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		if (isopenzhendong) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(300);
			vibrator = null;
		}
	}

	
	/**
	 * currentFriendsPage is the 1-based page cursor shared by cases 11 and 12 and by TStype 14 and
	 * 19. A groupid of -1 means the main friend list is being paged rather than a group.
	 */
	private int currentFriendsPage=1;
	private int groupid=-1;
	// 发送待发消息
	public void SendMes(String sendday) {
		if (sendmessage == null || sendmessage.size() == 0) {
			return;
		}
		for (int i = 0; i < sendmessage.size()
				&& MyToos.getTServiceState(TService.this)
				&& socket.isClosed() == false; i++) {
			try {
			
				SocketIO.sendMes(sendmessage.get(i).getContent(),
						sendmessage.get(i).getMyid(), sendmessage.get(i)
								.getFid(), callid, os, 1);
				callid++;
				DataBase db = new DataBase(TService.this.mcontext);

				db.open();
				db.insert(sendmessage.get(i).getMyid() + "", sendmessage
						.get(i).getFid()
						+ "", sendmessage.get(i).getPeoname(), sendmessage
						.get(i).getContent(), sendmessage.get(i).getSendtime(),
						sendday, "0");
				db.close();
				db = null;
				sendmessage.remove(i);
				i--;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private Thread keeepconnect;
	private boolean isstart=false;
	private boolean isstart_keep=false;
	private boolean isstart_receive=false;
	
	
	/**
	 * Receives every "kszj.kwt.location" broadcast, both app commands and the alarm heartbeat, and
	 * dispatches on the short "TStype" extra. A destid other than -1 replaces to before dispatch.
	 * Any exception shows a toast and reconnects.
	 */
	public class myLocationReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				
				System.out.println("后台服务接收广播");
				Bundle bundle = intent.getExtras();
				short type = bundle.getShort("TStype");
				int destid = bundle.getInt("destid", -1);

				if (destid != -1) {
					to = destid;
				}
				switch (type) {
				case 1:

					System.out.println("发送地理位置请求：" + myid + "   " + to);
					SocketIO
							.sendLocation(context, myid, to, callid, os, true, 1);
					callid++;
					break;

				// Adds the message to the queue and sends it at once unless a reconnect is
				// pending; in that case the login reply or the next heartbeat flushes it.
				case 2:
					System.out.println("是否重连"+isreconnect);
					ChatMessage chatmes = (ChatMessage) intent
							.getSerializableExtra("mes");
					if (sendmessage == null) {
						sendmessage = new ArrayList<ChatMessage>();
					}
					sendmessage.add(chatmes);
					if (isreconnect==false) {
						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyy/MM/dd");
						String sendday = sDateFormat
								.format(new java.util.Date());
						SendMes(sendday);

					}
					break;
				case 3:
					short chatson = bundle.getShort("Chatson");
					if (chatson == 1) {
						isload = true;
					} else if (chatson == 0) {
						isload = false;
					}
					break;
				case 4:
					short loginon = bundle.getShort("loginon");
					if (loginon == 1) {
						islogin = true;
					} else if (loginon == 0) {
						islogin = false;
					}
					System.out.println("登陆状态：" + islogin);
					break;
				case 5:
					chatfriendid = destid;
					break;
				case 7:
					boolean isaggress = bundle.getBoolean("isaggress");
					SocketIO.sendQuestLocation(context, myid, to, callid, os,
							isaggress, 1);
					callid++;
					break;
				// Marks the chat screen as open for destid and sends it the unread messages from
				// that friend, which may be null when none are stored.
				case 8:// 当使用聊天界面刚启动时执行
					
					chatfriendid = destid;
					ArrayList<ChatMessage> mesinfo = receiveMes(to);
					Intent intent0 = new Intent();
					Bundle cbundle = new Bundle();
					cbundle.putShort("Chattype", (short) 2);
					cbundle.putInt("from", to);
					cbundle.putSerializable("chatinfo", mesinfo);
					intent0.putExtras(cbundle);
					intent0.setAction("kszj.kwt.chat");
					sendBroadcast(intent0);
					intent0 = null;
					break;
				case 9:
					removeMes(to);
					break;
				case 10:
					friendlist = (ArrayList<HashMap<String, Object>>) bundle
							.getSerializable("friends");
					break;
				case 11:
					String mes11 = username + "给您发送了文件";
					String addtime11 = NewChat.getnowtime();
					SimpleDateFormat sDateFormat11 = new SimpleDateFormat(
							"yyyy/MM/dd");
					String sendday11 = sDateFormat11.format(new java.util.Date());
					SocketIO.sendMes(mes11, myid, to, callid, os,
							1);
					callid++;
					DataBase db11 = new DataBase(context);
					db11.open();
					db11.insert(myid+ "", to +
							"", friendname, mes11, addtime11,
							sendday11, "0");
					db11.close();
					db11 = null;
					break;
				case 12:// 添加好友
					String mesp = bundle.getString("mes");
					SocketIO.addFriend(mesp, myid, to, callid, os,
							1);
					callid++;
					break;
				case 13:
					int isaggress2 = bundle.getInt("isaggress");
					SocketIO.readdFriend(isaggress2, myid, to,
							callid, os, 1);
					callid++;
					break;
				// Asks for friend page 1 only when no list is held yet; refreshFriends then
				// rebroadcasts whatever list exists.
				case 14:
					if (friendlist == null || friendlist.size() == 0) {
						currentFriendsPage = 1;
						SocketIO.sendFriendRequest(currentFriendsPage,
								myid, myid, callid, os, 1);
						callid++;
					}
					refreshFriends();

					break;

			case 15://关闭socket连接
				closeConnection();
				break;
			// Heartbeat tick from the alarm. After five unanswered ticks it reconnects. Otherwise
			// it sends a command 0 header if the socket is open, reconnects if it is not, and
			// flushes queued messages after a successful send. Ticks are ignored while isAppOn is
			// false or a reconnect is pending.
			case 16:
				keepcount++;
				if(keepcount>5)
				{
				   keepcount=0;
				   reconection();
                   break;
				}else{
				if(isAppOn==false)
				{
					break;
				}
				System.out.println("保持连接................................");
				if (isreconnect) {
					System.out.println("重连中...");
					break;
				}
				if(socket!=null&&socket.isClosed() == false)
				{
			    byte[] buffer = SocketIO.getSocketHeaderBytes(
				0, myid, myid,
				callid,1);
				callid++;
				os.write(buffer);
				os.flush();
				if (sendmessage != null && sendmessage.size() > 0) {
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyy/MM/dd");
					String sendday = sDateFormat
							.format(new java.util.Date());
					SendMes(sendday);
				}
				buffer = null;
				}else{
					System.out.println("socket已关闭重新连接...");
				  reconection();
				}
				
			 }
                break;
					case 17://发送位置请求好友
						requestLocationFriendid = bundle
								.getString("requestlocationfriendid");
						System.out.println("位置请求好友id："
									+ requestLocationFriendid);
						break;
					case 18:
						  reconection();
						  break;
					// Page 1 resets groupid and asks for the page count with a command 11 header;
					// any other page is requested directly.
					case 19:
						 int page=bundle.getInt("page");
						 currentFriendsPage=page;
						 if (currentFriendsPage == 1) {
								groupid=-1;
								byte[] buffer1 = SocketIO
										.getSocketHeaderBytes(
												11, from, to,
												   callid,1);
								os.write(buffer1);
								os.flush();

							} else {

								SocketIO.sendFriendRequest(
										currentFriendsPage, myid,
										myid, callid, os, 1);
							}
						 callid++;
						 break;
					case 20:
						requestGroup();
						break;
					// groupid is stored before the request so that the case 12 reply knows which
					// group it belongs to.
					case 21:
						 groupid=bundle.getInt("groupid");
						 System.out.println("请求分组好友："+groupid);
						 requestGroupFriendPage(groupid);
						break;
				}
			} catch (Exception e) {
				Toast.makeText(TService.this, "与服务器断开连接，正在重连！",
						Toast.LENGTH_SHORT).show();
				System.out.println("与服务器断开连接");
				reconection();
				e.printStackTrace();

			}
		}

	}

	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	/**
	 * Fires a TStype 16 broadcast with destid -1 every HEARTBEAT_INTERVAL, the first one interval
	 * after arming, and wakes the device to do so. FLAG_UPDATE_CURRENT reuses a single
	 * PendingIntent, which onDestroy cancels.
	 */
	private void setAlarmTime() {
		System.out.println("设置定时器");
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Bundle bundle=new Bundle();
		bundle.putShort("TStype", (short)16);
		bundle.putInt("destid", -1);
		Intent intent = new Intent("kszj.kwt.location");   
	    intent.putExtras(bundle); 
		mPendingIntent = PendingIntent.getBroadcast(TService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL;
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
				HEARTBEAT_INTERVAL, mPendingIntent);
	}

	//保持长连接的时间间隔 
    private static final long HEARTBEAT_INTERVAL = 1000*60*1;
	
	/**
	 * Stops the current read loop and clears the stored service state. When isAppOn is true it
	 * closes and nulls the streams and socket, keeps isreconnect true until the new login is sent,
	 * and starts a new connection thread.
	 */
	public void reconection(){
	   MyToos.saveTServiceState(TService.this, false);
       stopConnectthread();
	    if(isAppOn){
		try{
		     isreconnect=false;
			if(os!=null)
			{
			os.close();
			}
			if(ins!=null)
			{
			ins.close();
			}
			if (socket != null) {
				socket.close();
			}
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			socket = null;
			os = null;
			ins = null;
			isreconnect=true;
	        isstopthread=false;
	       MyToos.saveTServiceState(TService.this, false);
		// The 60-second network wait runs only off the main thread, so a reconnect started by the
		// receiver returns at once and the new thread's own 10-second wait handles a missing
		// network.
		while (Looper.myLooper() != Looper.getMainLooper() && !MyActivity.checkNetworkInfo(TService.this)) {

			try {
				System.out.println("休息");
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}
		Thread checkconnect = new Thread(starconnection);
		checkconnect.start();
		isstart = true;
	   	}
	}
	public void stopConnectthread()
	{
		isstopthread=true;
	}
	
	/**
	 * POSTs to the user-detail endpoint with the app's saved cookies. On HTTP 200 with errorCode 0
	 * it returns the username, area and company from "result" on three lines. Any other status
	 * returns null. An exception, or errorCode other than 0, returns an empty string.
	 */
	public String getUserInfo(String fid)
	{	      
		    String userinfo="";
			try{
			String url="https://kwt.example/api/userdetail?uid="+fid;
		    HttpPost httpPost=new HttpPost(url);
		    DefaultHttpClient httpclient=new DefaultHttpClient();
		    for(int i=0;i<KWTApp.cookies.size();i++)
			{
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));		
			}
			HttpResponse response=httpclient.execute(httpPost);
			HttpEntity entity=response.getEntity();
			String str=EntityUtils.toString(entity);
			int status_code=response.getStatusLine().getStatusCode();
		    System.out.println("用户信息"+status_code+"  "+str);
			if(status_code==200)
			{
				JSONArray ja=new JSONArray();
				JSONObject  jb=new JSONObject(str);
				 int error=jb.getInt("errorCode");
		         if(error==0)
		         {
		         jb.getString("result");
		         jb=jb.getJSONObject("result");
		         userinfo="用户名:"+jb.getString("username")+"\n地区:"+jb.getString("areaname")+"\n单位:"+jb.getString("companyname");
		         return userinfo;
		         }
			}
			else
			{
				return null;
			}
					}catch(Exception e)
        {
			 System.out.println("getuserinfo error happened  ");
  		     e.printStackTrace();
       }

                   return userinfo;
	}
	
	/**
	 * Asks for the friend group list with a command 12 header that has no body; a write failure
	 * reconnects.
	 */
	public void requestGroup(){
		byte[] buffer1;
		try {
			buffer1 = SocketIO
					.getSocketHeaderBytes(
							12, myid,
							myid, callid, 1);
			os.write(buffer1);
			os.flush();
			buffer1=null;
			 callid++;
		} catch (Exception e) {
			reconection();
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for one group's friend page count with a command 12 frame whose 4-byte body is the
	 * group id.
	 */
	public void requestGroupFriendPage(int groupid) {
		try {
			byte[] locationbuf = SocketIO
			.getSocketBytes(SocketIO.int2byte(groupid),
					12, myid,
					myid, callid, 1);
			os.write(locationbuf);
			os.flush();
			locationbuf = null;
			callid++;
		} catch (Exception e) {
			reconection();
			e.printStackTrace();
		}
	}
}
