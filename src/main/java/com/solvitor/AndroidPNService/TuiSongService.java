/*
 * Keeps one long-lived TCP connection to a push server on a worker thread and turns the server's
 * '#'-separated lines into system notifications. Each start request runs startConnection, which
 * tears down the old connection through stopThread and starts a new thread running mRunnable. That
 * thread waits for network, connects, sends a registration line, then reads lines in a loop. A
 * login reply with status 0 registers the device over HTTP and schedules a repeating alarm.
 * MyReceiver turns that alarm into heartbeat writes. The socket and stream fields are shared
 * between the reader thread and the receiver, and the static fields are shared with the components
 * that start the service.
 */
package com.solvitor.AndroidPNService;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class TuiSongService extends Service {

	private static final String APP_KWT = "1111";
	/**
	 * The host comes from the system property "kwt.pushhost", with a built-in default; the port is
	 * fixed.
	 */
	private String ip = System.getProperty("kwt.pushhost", "203.0.113.4");
	private int port = 3000;
	private Socket socket;
	private BufferedReader br = null;
	private OutputStream os = null;
	private String content;
	private Thread myThread;

	// 提醒的对象
	private Notification notification;
	private NotificationManager notma;
	private static Context mcontext;
	private static Class staractivity;
	private MyReceiver myreceiver;

	/**
	 * Set to true only after the server answers a login with status 0. startsevice reads it to
	 * choose between asking the running service to reconnect and starting the service.
	 */
	public static boolean isBgserviceon = false;
	/**
	 * Maps a notification id, as a string, to the text shown for it; this class adds entries but
	 * never removes them.
	 */
	public static HashMap<String, String> tuisongmes = new HashMap<String, String>();
	public static Context activityContext = null;

	public int NotificationID;

	private String resMes;

	private String starActivityName = "";

	private AlarmManager mAlarmManager = null;
	private PendingIntent mPendingIntent = null;

	/**
	 * Thirty seconds, used both as the delay before the first heartbeat alarm and as the repeat
	 * period.
	 */
	private static final long HEARTBEAT_INTERVAL = 30 * 1000;

	String ACTION_START_HEART = "com.zenretec.heart.intent.STARTPUSH";
	String ACTION_HEARTBEAT = "ccom.lmq.heart.intent.HEARTBEAT";
	String ACTION_STOP_HEART = "com.zenretec.heart.intent.STOPPUSH";

	/**
	 * The reader loop runs only while this is true. stopThread clears it, and startConnection sets
	 * it again before it starts a new thread.
	 */
	private boolean isserviceon = true;

	/**
	 * Filled in on a successful login. Incoming messages for any other device id are ignored, and
	 * asyncLogin does nothing while this is empty.
	 */
	private String currentDeviceID = "";

	@Override
	public void onCreate() {
		super.onCreate();
		myreceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvitor.tuisong");
		// All control commands reach the service through this broadcast action: heartbeat, read
		// receipt, reconnect and stop. The receiver is unregistered in onDestroy.
		this.registerReceiver(myreceiver, filter);
	}

	/*
	 * 定制通知类型 消息类型,内容 1.普通消息(文本) 2.语音 3.图片 4.视频
	 */
	public void setNotification(String title, String mes, String mesid, String appid) {
		// Builds the notification into the notification field and sets notma; the caller must then
		// call notma.notify itself. Any exception is logged and swallowed, including Class.forName
		// failing when starActivityName does not name a class.
		try {
			// 取得Notification服务
			notma = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			

			// 实例化Notification
			notification = new Notification();

			// 设定提示文字
			notification.tickerText = "您有新的推送信息";
			
			//消息类型
			if(mes.startsWith("https://media.example/api/media?id")){
				// Media links are shown as a placeholder label chosen by the type parameter. A
				// link with "&type=voice" shows the voice label, and any type other than voice or
				// mov shows the image label.
				if(mes.contains("&type=voice")){
					mes="[语音消息]";
				}else if(mes.contains("&type=mov")){
					mes="[视频消息]";
				}else{
					mes="[图片消息]";
				}
			}
			// 设置logo
			notification.icon = this.getApplicationInfo().icon;

			notification.defaults = Notification.DEFAULT_SOUND;

			notification.audioStreamType = -1;

			// 去启动类
			Class<?> cls = null;
			Intent intent;

			Log.v("hzlhTS", "启动activity：" + starActivityName);
			cls = Class.forName(starActivityName);

			intent = new Intent(this, cls);
			// 设置标志
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Bundle b = new Bundle();
			b.putString("mesid", mesid);
			// These extras let the launched activity tell which notification and message opened
			// it.
			b.putInt("TuisongId", NotificationID);
			b.putString("TuiSongTag", TuiSongTools.getNotificationTag(this));
			b.putBoolean("istuisong", true);
			b.putString("tuisongtitle", title);
			b.putString("tuisongmes", mes);
			intent.putExtras(b);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces the flags set earlier, so the final flags are only NEW_TASK and
			// RESET_TASK_IF_NEEDED.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Every call gets a different action, so each intent differs under
			// Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, each notification
			// therefore keeps its own PendingIntent instead of overwriting the extras of an
			// earlier one.
			intent.setAction(String.valueOf(System.currentTimeMillis()));

			// The current notification id, message id and text are stored per appid through
			// TuiSongTools.
			TuiSongTools.setCurNotifiId(this, NotificationID + "",appid);

			TuiSongTools.setCurNotifiMesId(this, mesid,appid);

			TuiSongTools.setCurNotifiMes(this, mes,appid);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, title, mes, pendingIntent);
			tuisongmes.put(NotificationID + "", mes);

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.v("hzlhTS", "推送服务设置通知异常！");
		}
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// With no network, every command is ignored, the stop command 5 included.
				if (TuiSongTools.checkNetworkInfo(TuiSongService.this)) {
					// Codes: 2 is a heartbeat (from the alarm), 3 is a read receipt for mesid, 4
					// is a reconnect (from startsevice), 5 stops everything, and 6 only stops the
					// reader thread. A missing extra defaults to 0 and matches no case.
					int datatype = intent.getIntExtra("tuisongtype", 0);
					switch (datatype) {
					case 2:
						Log.v("hzlhTS", "发送心跳包");
						SendheartPakage();
						break;

					case 3:
						SendReadCode(intent.getStringExtra("mesid"));
						break;
					case 4:
						startConnection();
						break;
					case 5:
						isserviceon = false;
						isBgserviceon = false;
						stopThread();
						// Stopping the service leads to onDestroy, which cancels the heartbeat
						// alarm.
						stopsevice(context);
						break;
					case 6:
						Log.v("hzlhTS", "测试Receiver");
						stopThread();
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The receiver is unregistered first, so no new commands arrive while the connection
			// is torn down.
			this.unregisterReceiver(myreceiver);

			if (mAlarmManager != null) {
				mAlarmManager.cancel(mPendingIntent);
			}

			if (notma != null) {
				// Only notification id 1 is cancelled; notifications posted under other ids stay
				// visible.
				notma.cancel(1);
			}

			isserviceon = false;

			stopThread();

			Log.v("hzlhTS", "关闭服务");
			isBgserviceon = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			isBgserviceon = false;
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Every start request, including a repeated startService call, rebuilds the connection
		// from scratch.
		startConnection();
	}

	public void startsevice(Context context, String appid) {
		// The caller's context and class are kept in static fields. A service that has already
		// logged in gets a type 4 broadcast to reconnect; otherwise startService starts it, which
		// leads to onStart.
		mcontext = context;
		staractivity = context.getClass();
		activityContext = context;
		if (isBgserviceon) {
			Intent it = new Intent();
			it.setAction("com.solvitor.tuisong");
			it.putExtra("tuisongtype", 4);
			context.sendBroadcast(it);
		} else {
			Intent in = new Intent(context, TuiSongService.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(in);
		}
	}

	/**
	 * Returns the label of this app's own package; it is used as the notification title.
	 */
	public String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	public void stopsevice(Context context) {
		Intent in = new Intent(context, TuiSongService.class);
		context.stopService(in);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isStop = false;

	private void stopThread() {
		// isStop is true only while this method runs. startConnection returns early while it is
		// set, so a reconnect requested from another thread during teardown is dropped.
		isStop = true;
		isserviceon = false;
		if (myThread != null) {
			// Interrupting does not end a blocked readLine. Closing the socket below does: the
			// reader then fails, and reconnectIfCurrent sees that it was replaced and returns.
			myThread.interrupt();
			myThread = null;
		}
		// Cleared here so that startsevice starts the service instead of broadcasting to a
		// connection that no longer exists.
		isBgserviceon = false;
		if (socket != null) {
			try {
				socket.close();
				socket = null;
				os.close();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The fields are reset even when one of the close calls threw.
		socket = null;
		os = null;
		br = null;
		isStop = false;

	}

	public void startConnection() {
		if (isStop) {
			Log.v("hzlhTS", "已停止....");
			return;
		}
		try {
			// The current connection is always torn down before a new reader starts, so only one
			// thread is current. An older thread exits through reconnectIfCurrent.
			stopThread();
			isserviceon = true;
			myThread = new Thread(mRunnable);
			myThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Called by the reader thread when its connection fails or ends: only the current reader
	 * reconnects, so a thread that stopThread or a newer connection replaced ends quietly.
	 */
	private void reconnectIfCurrent() {
		if (myThread == Thread.currentThread()) {
			startConnection();
		}
	}

	private Runnable mRunnable = new Runnable() {

		public void run() {
			try {

				// Polls the network every 10 seconds for as long as it takes; an interrupt is only
				// logged and polling continues.
				while (!TuiSongTools.checkNetworkInfo(TuiSongService.this)) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {

					Log.v("hzlhTS", "连接推送服务器...");

					if (TuiSongTools.checkNetworkInfo(TuiSongService.this)) {
						socket = new Socket(ip, port);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						os = socket.getOutputStream();
						// The registration line is sent right after connecting; the server answers
						// with a type 2 login line.
						SendNewConnection();
					}

				} catch (SocketTimeoutException e) {
					// After a connect timeout the thread waits 20 seconds before retrying; the
					// other connect errors wait 10 seconds.
					Log.v("hzlhTS", "网络连接超时！！\n");
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					reconnectIfCurrent();
					return;
				} catch (SocketException e) {
					e.printStackTrace();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					reconnectIfCurrent();
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					Log.v("hzlhTS", "Socket连接出现异常!!");
					reconnectIfCurrent();
					return;
				}
				while (true) {
					try {
						// Breaking out here ends the thread with no reconnect. A later start
						// request, or the heartbeat counter passing 5, starts a new connection.
						if (isserviceon) {
							if (socket.isClosed()) {
								break;
							}
						} else {
							break;
						}

						if (!TuiSongTools.checkNetworkInfo(TuiSongService.this)) {
							break;
						}
						Thread.sleep(100);
						// Blocks until a full line arrives. If the first field is not a number,
						// Integer.valueOf throws, the catch below handles it and a reconnect
						// follows.
						content = br.readLine();
						if (content != null) {

							Log.v("hzlhTS", "服务端内容：" + content);
							if (content.length() > 0) {
								// Example: "3#dev#42#hi" gives target device "dev", notification
								// and message id 42, and text "hi". Text containing '#' keeps only
								// the part before the first '#'.
								String[] result = content.split("#");
								int contenttype = Integer.valueOf(result[0]);
								switch (contenttype) {
								case 1:// 心跳包
									Log.v("hzlhTS", "心跳包");
									// A heartbeat reply from the server resets the count of
									// unanswered heartbeats.
									heartcount = 0;
									break;
								case 2:// 登录
									int status = Integer.valueOf(result[1]);
									// Cleared while the login reply is handled and set back to
									// true only when the status is 0.
									isBgserviceon = false;
									if (status == 0) {

										Log.v("hzlhTS", "登录成功！设备号：" + getDeviceID());

										currentDeviceID = getDeviceID();
										
										asyncLogin();
										
										starActivityName=TuiSongTools.getAppStarname(TuiSongService.this,TuiSongTools.getAppId(TuiSongService.this));
										
										// The alarm is created only once. After that mAlarmManager
										// is non-null, so later logins do not schedule it again.
										setAlarmTime();

										isBgserviceon = true;

									} else if (status == 1) {

										Log.v("hzlhTS", "未定义企业id");

									} else if (status == 2) {

										Log.v("hzlhTS", "服务器承受最大连接，无法上线");

									} else {

										Log.v("hzlhTS", "登录失败");

									}
									break;

								case 3:
									resMes = result[3];
									if (currentDeviceID.equalsIgnoreCase(result[1])) {
										NotificationID = Integer.valueOf(result[2]);
										Log.v("hzlhTS", "收到新消息：" + resMes + "通知id：" + NotificationID);
										setNotification(getApplicationName(), resMes, result[2],TuiSongTools.getAppId(TuiSongService.this));
										// notma is the manager that setNotification just looked
										// up.
										notma.notify(NotificationID, notification);
										// Sends a delivery receipt (type 12) for this message id.
										backServerCode(result[2]);
									}
									break;
								case 4:
									Log.v("hzlhTS", "阅读反馈");
									break;
								default:
									Log.v("hzlhTS", "其他信息：" + content);
									break;
								}
							}
						} else {
							// A null line means the server closed the stream; the thread waits 5
							// seconds and reconnects if it is still current.
							Thread.sleep(5000);
							reconnectIfCurrent();
							return;
						}
					} catch (SocketException e) {
						reconnectIfCurrent();
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						reconnectIfCurrent();
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				reconnectIfCurrent();
			}
		}
	};

	public void SendheartPakage() throws UnsupportedEncodingException, IOException {
		// Counts heartbeats sent since the last server reply. On the sixth unanswered alarm the
		// count reaches 6, so the service reconnects and resets the count instead of writing.
		heartcount = heartcount + 1;
		if (heartcount > 5) {
			startConnection();
			heartcount = 0;
		} else {
			if (socket == null) {
				startConnection();
			} else if (!socket.isConnected()) {
				startConnection();
			} else if (os == null) {
				startConnection();
			} else {
				try {
					// The heartbeat is written only when the socket exists, is connected and has a
					// stream; any other state, or a failed write, reconnects instead.
					os.write(("1#").getBytes("utf-8"));
					os.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					startConnection();
				}
			}
		}
	}

	public void SendNewConnection() throws UnsupportedEncodingException, IOException {
		// Runs on the reader thread just after the socket opens.
		if (!socket.isConnected()) {
			startConnection();
		} else if (os == null) {
			startConnection();
		} else {
			try {
				// Fields are joined by '#', and no line terminator is written, here or in the
				// other send methods.
				String apptypename = "10#" + TuiSongTools.getAppId(this) + "#" + getDeviceID() + "#"+ TuiSongTools.getUserMes(this, TuiSongTools.getAppId(this));
				os.write(apptypename.getBytes("utf-8"));
				os.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				startConnection();
			}
		}
	}

	public String getDeviceID() {
		// The device id is the UDID with the appid appended.
		return Installation.getUDID(this) + TuiSongTools.getAppId(this);
	}

	public void BindUser(String userid,String id) throws UnsupportedEncodingException, IOException {
		if (!socket.isConnected()) {
			startConnection();
		} else {
			try {
				// Writes the bind line: "003#", then id, "#", then userid.
				String sendstr = "003#" + id + "#" + userid;
				os.write(sendstr.getBytes("utf-8"));
				os.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				startConnection();
			}
		}
	}

	public void SendServerCode() throws UnsupportedEncodingException, IOException {
		if (!socket.isConnected()) {
			startConnection();
		} else {
			try {
				String sendstr = "01#";
				os.write(sendstr.getBytes("utf-8"));
				os.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				startConnection();
			}
		}
	}

	public void SendReadCode(String mesid) throws UnsupportedEncodingException, IOException {
		if (!socket.isConnected()) {
			startConnection();
		} else {
			try {
				// The read receipt uses type 13 with a trailing 2, while the delivery receipt
				// below uses type 12 with a trailing 1.
				String sendstr = "13#"+TuiSongTools.getAppId(this)+"#" + getDeviceID() + "#" + mesid + "#" + 2;
				os.write(sendstr.getBytes("utf-8"));
				os.flush();
				Log.v("hzlhTS", "阅读信息反馈...");
			} catch (Exception ex) {
				ex.printStackTrace();
				startConnection();
			}
		}
	}

	public void backServerCode(String mesid) throws UnsupportedEncodingException, IOException {
		if (!socket.isConnected()) {
			startConnection();
		} else {
			try {
				TuiSongTools.getSavedTuiSongId(TuiSongService.this);
				System.currentTimeMillis();

				String sendstr = "12#"+TuiSongTools.getAppId(this)+"#" + getDeviceID() + "#" + mesid + "#" + 1;
				os.write(sendstr.getBytes("utf-8"));
				os.flush();
				Log.v("hzlhTS", "收到推送信息反馈...");

			} catch (Exception ex) {
				ex.printStackTrace();
				startConnection();
			}
		}
	}

	private int heartcount = 0;

	private void setAlarmTime() {
		try {
			if (mAlarmManager == null) {
				// The alarm broadcasts type 2 to MyReceiver, which sends a heartbeat.
				// ELAPSED_REALTIME_WAKEUP wakes the device for it.
				Intent intent = new Intent("com.solvitor.tuisong");
				intent.putExtra("tuisongtype", 2);
				mPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				long triggerAtTime = SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL;
				mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
				mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, HEARTBEAT_INTERVAL,mPendingIntent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 判断某个服务是否正在运行的方法
	 * 
	 * @param context
	 * @param className
	 *            是包名+服务的类名
	 * @return true代表正在运行，false代表服务没有正在运行
	 */
	public static boolean isServiceExisted(Context context, String className) {
		// Scans all running services and compares class names ignoring case; it returns true on
		// the first match.
		boolean existed = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
				ComponentName serviceName = serviceInfo.service;
				if (serviceName.getClassName().equalsIgnoreCase(className)) {
					existed = true;
					break;
				}
			}
		} else {
			return existed;
		}
		return existed;
	}

	public void asyncLogin() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// Device registration is skipped when either the appid or currentDeviceID is
					// empty.
					String appid = TuiSongTools.getAppId(TuiSongService.this);

					if (appid == null || appid.length() == 0) {
						return null;
					}

					if (currentDeviceID == null || currentDeviceID.length() == 0) {
						return null;
					}

					// The token is the MD5 hex of appid, device id and user data concatenated.
					String token = appid + currentDeviceID+TuiSongTools.getUserMes(TuiSongService.this, TuiSongTools.getAppId(TuiSongService.this));
					token = getMD5Str(token);

					String exmes = TuiSongTools.getUserMes(TuiSongService.this, TuiSongTools.getAppId(TuiSongService.this));

					String url = "http://push.example/SendMsgAsync/RegDev?usercode=" + appid + "&devno="+ currentDeviceID + "&token=" + token + "&ext=" + exmes + "&devtype=0";
					Log.v("hzlhTS", "注册：" + url);
					Log.v("hzlhTS", appid + "注册：设备号：" + currentDeviceID + "预留信息：" + exmes);

					HttpPost httpPost = new HttpPost(url);

					// Sets a 10-second connect timeout; the response body is only logged.
					DefaultHttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
					HttpResponse response = httpclient.execute(httpPost);
					HttpEntity entity = response.getEntity();
					String str = EntityUtils.toString(entity);
					Log.v("hzlhTS", str);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
			
		}.execute((Void) null);
	}

	/**
	 * MD5加密，32位小写
	 */

	public static String getMD5Str(String str) {

		// Returns 32 lowercase hex digits. Each byte is masked with 0xFF to make it unsigned, and
		// a single hex digit gets a leading zero: byte 0x0A gives "0a" and byte -1 gives "ff". If
		// MD5 is unavailable, the process exits.
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString();
	}

}
