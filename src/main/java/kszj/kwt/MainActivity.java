/*
 * Hosts the app's four main tabs behind a bottom menu and keeps background work tied to the
 * logged-in session. On creation it either hands off to Login when no cookies are held, or builds
 * the tabs, (re)starts TService, broadcasts a login command and starts the periodic location
 * timer. A receiver registered for the "kszj.kwt.mainfriend" action then drives everything else:
 * it updates the shared KWTApp.friendlist, switches tabs, restarts the timer or shows dialogs
 * according to a numeric "Maintype". The menu highlight, the tab host and currentTabID are kept in
 * step by onClick, onTabChanged and the receiver.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.zenretec.baidumap.CurrentLocation;
import com.zenretec.communication.ChatPad;
import com.zenretec.communication.FriendChat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kszj.tools.AnimationTabHost;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends TabActivity implements View.OnClickListener,TabHost.OnTabChangeListener{
	@SuppressWarnings("unused")
	private GestureDetector gestured;
	/**
	 * Each menu entry is a container plus an image button; exactly one container at a time gets
	 * the dark background marking the selected tab.
	 */
	private LinearLayout homeclick,settingclick,fileclick,chatclickl;
	@SuppressWarnings("unused")
	private RadioGroup radioderGroup ;
	private AnimationTabHost mHost;
	/**
	 * Registered in onCreate before the cookie check, so it is always registered and onDestroy can
	 * always unregister it.
	 */
	private myMainFriendReceiver mlrece;
	/**
	 * At most one location timer exists; SendLocationTimer cancels the old one before creating
	 * another.
	 */
	private Timer timer;
	private TimerTask task;
	public static String TuiSongAppId = "10003";//推送的appid标识
	public static String ServerUrl = "http://news.example/ksb/searchplacenews.aspx?";//推送地址
	private boolean isgoTuiSong = true;
	private int versioncode = 0;
	/**
	 * Index of the selected tab, 0 to 3, matching the tab tags "0" to "3"; a fling only records a
	 * new value here without switching.
	 */
	private int currentTabID = 0;
	@Override
	protected void onDestroy() {
		// The timer is cancelled as well so no location requests run after the activity is gone.
		unregisterReceiver(mlrece);
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls, such as the "finishflag" check
		// in onResume, see this newer intent.
		setIntent(intent);
		//推送跳转到对应的地方
		jiexiTuiSong(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		//获取激光推送的注册id并登记
		String tsid = JPushInterface.getRegistrationID(this);
		System.out.println("推送id："+tsid);
		// An empty registration id means registration has not finished yet, so nothing is stored
		// or sent until a later resume.
		if(tsid.length()>0){
			MyToos.setJPushTSId(this, tsid);
			MyToos.asyncLoginTS(this, tsid);
		}
		// A caller can close this activity by bringing it forward with "finishflag" set to -1.
		if(getIntent().getIntExtra("finishflag", 0)==-1){
			finish();
		}
		if(!Login.isServiceExisted(getApplicationContext(), "kszj.kwt.TService")){
			startService();
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports the gesture as handled, the event is turned into a cancel so
		// child views drop their pending touch.
		if(gestured.onTouchEvent(ev)){
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isup = false;
		// A back key press never reaches the default handling, so the activity is not closed
		// directly; it shows the exit prompt and reports the event as not handled, while every
		// other event, including the back release, goes to the superclass.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			KaoWutong.showExit(MainActivity.this);
		}else{
			isup = super.dispatchKeyEvent(event);
		}
		return isup;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		
		try {
			
			mlrece = new myMainFriendReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("kszj.kwt.mainfriend");
			// Only senders holding the JPUSH_MESSAGE permission can deliver to this receiver.
			registerReceiver(mlrece, filter, Manifest.permission.JPUSH_MESSAGE, null);
			
			mHost = (AnimationTabHost) getTabHost();
			// Without session cookies the user is not logged in: Login is started with all extras
			// forwarded and this activity finishes, so none of the tab setup below runs.
			if(KWTApp.cookies==null){
				Intent it=new Intent(MainActivity.this,Login.class);
				if(getIntent().getExtras()!=null){
					it.putExtras(getIntent().getExtras());
				}
				startActivity(it);
				finish();
			}else{
				// Tab tags "0" to "3" are the strings that onClick passes to setCurrentTabByTag
				// and that onTabChanged compares.
				mHost.addTab(mHost.newTabSpec("0")
						.setIndicator("AppList")
						.setContent(new Intent(this, AppList.class)));
				mHost.addTab(mHost.newTabSpec("1")
						.setIndicator("UpLoad2")
						.setContent(new Intent(this, UpLoad2.class)));
				mHost.addTab(mHost.newTabSpec("2")
						.setIndicator("FriendChat")
						.setContent(new Intent(this, FriendChat.class)));
				mHost.addTab(mHost.newTabSpec("3")
						.setIndicator("Setting")
						.setContent(new Intent(this, KWTSettings.class)));
				setButtonMenu();
				//设置切换标签动画
				mHost.setOpenAnimation(true);
				mHost.setOnTabChangedListener(this);
				gestured = new GestureDetector(new TabHostTouch());
				final View.OnTouchListener touchListener = new View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent event) {
		                // pass the events to the gesture detector
		                return gestured.onTouchEvent(event);
		            }
		        };
				//初始化信息
				checkFirst();
		        int gotochats = getIntent().getIntExtra("gotochats", 0);
				// Launched from a chat notification with "gotochats" set to 1: the chat pad opens
				// with the friend info and the service is neither started nor restarted here.
				if(gotochats==1){
					Intent intent = new Intent(MainActivity.this,ChatPad.class);
					intent.putExtra("gotochats", 1);
					intent.putExtra("info", getIntent().getSerializableExtra("friendinfo"));
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
						}
					startActivity(intent);
				}else if(Login.isServiceExisted(getApplicationContext(), "kszj.kwt.TService")){
					//启动后台服务
					System.out.println("服务已经在运行现在重启");
					// Stopping before starting makes the running service go through startup again
					// with the current friend list and login flag.
					stopService();
					startService();
				}else{
					startService();
				}
				//向后台服务发送登陆指令
				Bundle b=new Bundle();
				// TStype 4 with loginon 1 tells the location broadcast listener to log in with the
				// current session key.
				b.putShort("TStype",(short)4);
				b.putShort("loginon",(short)1);
				b.putString("sessionkey", Login.sessionKey);
				Intent intent =new Intent();
				intent.putExtras(b);
				intent.setAction("kszj.kwt.location");
				sendBroadcast(intent);
				currentTabID = getIntent().getIntExtra("index", 0);
				// For any target other than 2, switching through tab 2 first makes the host build
				// the FriendChat tab's content before the requested tab is shown.
				if(currentTabID!=2){
					mHost.setCurrentTab(2);
				}
				mHost.setCurrentTab(currentTabID);
				SendLocationTimer();
				//给推送绑定标签
				Set<String> tags = new HashSet<String>();
				tags.add(MyToos.getUserCommpany(this));
				tags.add(MyToos.getUserName(this));

				// Tags are the user's company and user name, so pushes can be addressed to either;
				// only a result code of 0 is logged as success.
				JPushInterface.setTags(this, tags, new TagAliasCallback() {
					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {
						if(arg0== 0){
							System.out.println("设置标签成功");
						}
						
					}
				});
				JPushInterface.init(getApplicationContext());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Restarts periodic location requests: the old timer is always cancelled, and a new one is
	 * created only when the GPS upload setting is on, so turning it off and calling this stops
	 * uploads.
	 */
	public void SendLocationTimer(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		boolean isgpsupload = MyToos.getGPSbg(MainActivity.this);
		if(isgpsupload){
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					try {
						// Each run requires a network; the client is stopped first when running so
						// that start and requestLocation begin a fresh request.
						if(MyActivity.checkNetworkInfo(MainActivity.this)){
							if(KWTApp.mLocationClient.isStarted()){
								KWTApp.mLocationClient.stop();
							}
							KWTApp.mLocationClient.start();
							KWTApp.mLocationClient.requestLocation();
						}
					} catch (Exception e) {
						e.printStackTrace();
						timer.cancel();
						timer = null;
						timer = new Timer();
						timer.schedule(task,60*1000, 60*1000);
					}
				}
			};
			// First request about one second after scheduling, then every 60 seconds.
			timer.schedule(task,1000, 60*1000);
		}
	}
	/**
	 * 获取当前位置并发送
	 */
	public void getMyLocationAndSend(){
		// A location is sent only when MyToos returns a stored one; a null result sends nothing.
		HashMap<String,Object> relocation = MyToos.getLocalLocation(this);
		if(relocation==null){
			relocation = new HashMap<String, Object>();
			relocation.put("lat", 0.0);
			relocation.put("lng", 0.0);
		}else{
			asyncSendLocation(relocation);
		}
	}
	/**
	 * 启动后台服务
	 */
	private void startService(){
		Intent i = new Intent(this, TService.class);
		// The service receives the login flag and the current shared friend list at start.
		i.putExtra("islogin", 1);
		i.putExtra("friends", KWTApp.friendlist);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(i);
	}
	/**
	 * 停止服务
	 */
	private void stopService(){
		Intent it = new Intent(MainActivity.this, TService.class);
		stopService(it);
	}
	/**
	 * 创建底部菜单
	 */
	public void setButtonMenu(){
		homeclick = (LinearLayout) findViewById(R.id.homeclick);
		ImageButton homeimg = (ImageButton) findViewById(R.id.home);
		// Container and image button share this listener, so tapping either one reaches the same
		// case in onClick.
		homeclick.setOnClickListener(this);
		homeimg.setOnClickListener(this);
		
		fileclick = (LinearLayout) findViewById(R.id.fileclick);
		ImageButton fileimg = (ImageButton) findViewById(R.id.file);
		fileclick.setOnClickListener(this);
		fileimg.setOnClickListener(this);
		
		settingclick = (LinearLayout) findViewById(R.id.settingclick);
		ImageButton settingimg = (ImageButton) findViewById(R.id.setting);
		settingimg.setOnClickListener(this);
		settingclick.setOnClickListener(this);
		
		chatclickl = (LinearLayout) findViewById(R.id.chatclick);
		ImageButton chatclickimg = (ImageButton) findViewById(R.id.chat);
		chatclickl.setOnClickListener(this);
		chatclickimg.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.homeclick:
		case R.id.home:
			// Highlight colour rgb(25, 25, 25) marks the chosen entry; the other three are cleared
			// before the tab switches.
			homeclick.setBackgroundColor(Color.rgb(25, 25, 25));
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.TRANSPARENT);
			mHost.setCurrentTabByTag("0");
			currentTabID = 0;
			break;
		case R.id.fileclick:
		case R.id.file:
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.rgb(25, 25, 25));
			mHost.setCurrentTabByTag("1");
			currentTabID = 1;
			break;
		case R.id.chatclick:
		case R.id.chat:
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.rgb(25, 25, 25));
			fileclick.setBackgroundColor(Color.TRANSPARENT);
			mHost.setCurrentTabByTag("2");
			currentTabID = 2;
			break;
		case R.id.settingclick:
		case R.id.setting:
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.rgb(25, 25, 25));
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.TRANSPARENT);
			mHost.setCurrentTabByTag("3");
			currentTabID = 3;
			break;
		default:
			break;
		}
	}
	/**
	 * Runs for every tab change, including those made by setCurrentTab from onCreate and the
	 * receiver, so the menu highlight follows changes not made by a menu tap; tags outside "0" to
	 * "3" leave the highlight unchanged.
	 */
	public void onTabChanged(String tabId) {
		System.out.println("标签id："+tabId);
		if(tabId.equalsIgnoreCase("0")){
			homeclick.setBackgroundColor(Color.rgb(25, 25, 25));
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.TRANSPARENT);
		}else if(tabId.equalsIgnoreCase("1")){
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.rgb(25, 25, 25));
		}else if(tabId.equalsIgnoreCase("2")){
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.TRANSPARENT);
			chatclickl.setBackgroundColor(Color.rgb(25, 25, 25));
			fileclick.setBackgroundColor(Color.TRANSPARENT);
		}else if(tabId.equalsIgnoreCase("3")){
			homeclick.setBackgroundColor(Color.TRANSPARENT);
			settingclick.setBackgroundColor(Color.rgb(25, 25, 25));
			chatclickl.setBackgroundColor(Color.TRANSPARENT);
			fileclick.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	/**
	 * 感应切换tab
	 */
	private class TabHostTouch extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum horizontal travel in pixels between the fling's start and end points to count as
         * a swipe.
         */
        private static final int ON_TOUCH_DISTANCE = 120;
        @Override
        public boolean onFling(MotionEvent ev1, MotionEvent ev2,float velocityX, float velocityY) {
            // 屏幕切换逻辑，只记录目标标签，不切换
            if (ev1.getX() - ev2.getX() <= -ON_TOUCH_DISTANCE) {// 向右翻屏
                // Example with four tabs: a rightward fling of at least 120 px on tab 0 gives -1,
                // which wraps to the last index 3; a leftward fling on tab 3 gives 4, which wraps
                // to 0.
                currentTabID = mHost.getCurrentTab() - 1;
                if (currentTabID < 0) {
                    currentTabID = mHost.getTabCount() - 1;
                }
            } else if (ev1.getX() - ev2.getX() >= ON_TOUCH_DISTANCE) {// 向左翻屏
                currentTabID = mHost.getCurrentTab() + 1;
                if (currentTabID >= mHost.getTabCount()) {
                    currentTabID = 0;
                }
            }
            // Returning false means the fling is never reported as handled.
            return false;
        }
	}
	/**
	 * 检测是否更新
	 */
	public void checkFirst(){
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the main thread after doInBackground, so the
					// versioncode written there is the one saved.
					if(result){
						SharedPreferences.Editor ed =getSharedPreferences("userinfomation", MODE_PRIVATE).edit();
						ed.putInt("versioncode", versioncode);
						ed.putBoolean("isreload", true);
						ed.commit();
					}
				}
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean isfirst = true;
					try {
						PackageManager pm = getPackageManager();
						versioncode = pm.getPackageInfo(getPackageName(), 0).versionCode;
						SharedPreferences sp = getSharedPreferences("userinfomation", MODE_PRIVATE);
						// -1 when nothing is stored, which never equals a real version code, so a
						// first install counts as new.
						int lastcode = sp.getInt("versioncode", -1);
						if(lastcode!=versioncode){isfirst = true;}else{isfirst = false;}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An exception leaves isfirst true, so a failed check is treated as a new
					// version.
					return isfirst;
				}
			};
			mytask.execute();
	}
	/**
	 * 异步获取所有Im信息
	 */
	public void asyncGetFriends(){
		AsyncTask<Void, Void, ArrayList<HashMap<String,Object>> > getfriendtask = new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
				// A null or empty result keeps the existing shared friend list.
				if(result!=null&&result.size()>0){
					KWTApp.friendlist = result;
				}
			}

			@Override
			protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
				return Communicat.refeshFriendsList();
			}
		};
		getfriendtask.execute();
	}
	/**
	 * 异步发送当前位置
	 * @param relocation
	 */
	public void asyncSendLocation(final HashMap<String,Object> relocation){
		AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The network check runs on the background thread; without a network the location
				// is dropped, not queued.
				if(MyActivity.checkNetworkInfo(MainActivity.this)){
					System.out.println("Location:发送定位");
					CurrentLocation.sendOwnLocation(relocation);
				}
				return null;
			}
		};
		mytask.execute();
	}
	/**
	 * 异步登陆
	 */
	public void asyncLogin(){
		// Offline, no task is started and nothing happens.
		if(MyActivity.checkNetworkInfo(MainActivity.this)){
			AsyncTask<Void, Void, Void> logintask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPostExecute(Void result) {
				}

				@Override
				protected Void doInBackground(Void... params) {
					Userinforpost();
					return null;
				}
			};
			logintask.execute();
		}
	}
	/**
	 * post登陆并保存用户新鲜数据
	 */
	public void Userinforpost(){
		try {
			System.out.println("开始登陆："+System.currentTimeMillis());
			String url = "https://login.example/api/login?perform=true&username="+URLEncoder.encode(MyToos.getUserName(this))+"&password="+URLEncoder.encode(MyToos.getUserPwd(this));
			HttpPost httpPost=new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Limits only how long connecting may take (10 seconds), not how long reading may
			// take.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			System.out.println("登陆完毕1："+System.currentTimeMillis());
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("登陆完毕2："+System.currentTimeMillis());
			System.out.println("获取用户信息"+status_code);
			if (status_code== 200) {
				JSONObject jb =new JSONObject(str);
				int error = jb.getInt("errorCode");
				String errorm = jb.getString("errorMessage");
				if(error==0){
					// Cookies are stored before the user fields are read, so a missing field
					// leaves the new cookies in place while no preferences are written.
					KWTApp.cookies=httpclient.getCookieStore().getCookies();//保存服务器返回的cookies
					String result = jb.getString("result");
					// "result" holds a JSON object serialized as a string, so it is parsed a
					// second time.
					JSONObject jb2 = new JSONObject(result);
					String userid = jb2.getString("userid");
					String yourname = jb2.getString("username");
					String shortname = jb2.getString("name");
					String areaid = jb2.getString("areaid");
					String session_key = jb2.getString("sessionkey");
					String sessiontoken = jb2.getString("sessiontoken");
					KWTApp.cookies = httpclient.getCookieStore().getCookies();
					KWTApp app = (KWTApp) getApplication();
					app.setCookie(httpclient.getCookieStore());
					SharedPreferences.Editor sharedata = getApplicationContext().getSharedPreferences("userinfomation", MODE_PRIVATE).edit();
					sharedata.putString("login_userid", userid);
					sharedata.putString("login_username", yourname);
					sharedata.putString("shortname", shortname);
					sharedata.putString("sessionKey", session_key);
					sharedata.putString("sessiontoken", sessiontoken);
					sharedata.putString("areaid", jb2.getString("areaid"));
					sharedata.putString("areaname", jb2.getString("areaname"));
					sharedata.putString("enablepush", jb2.getString("enablepush"));
					sharedata.putString("simpleuname", jb2.getString("name"));
					
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread of asyncLogin.
					sharedata.commit();
				}
			}
		} catch (Exception e) {
			System.out.println("loginpost error happened2  ");
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析推送
	 * @param intent
	 */
	public void jiexiTuiSong(Intent intent){
		// "isownno" 0 or absent means a JPush notification, 1 means one this app posted itself;
		// any other value is ignored.
		int isown = intent.getIntExtra("isownno", 0);
		if(isown==0){
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
				String content = bundle.getString(JPushInterface.EXTRA_ALERT);
				// The alert text, not the notification title, is what MyDialog shows as its title;
				// an empty or missing alert shows nothing.
				if(content!=null&&content.length()>0){
					Intent it = new Intent(MainActivity.this,MyDialog.class);
					it.putExtra("dialogtype", 3);
					it.putExtra("title", content);
					startActivity(it);
				}
			}
		}else if(isown==1){//自己发的推送
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The app's own notification is removed by its "noid" before the dialog opens.
			nm.cancel(intent.getIntExtra("noid",0));
			Intent it = new Intent(MainActivity.this,MyDialog.class);
			it.putExtra("dialogtype", 3);
			it.putExtra("title", intent.getStringExtra("title"));
			startActivity(it);
		}
	}
	
	
	/**
	 * Dispatches on the "Maintype" short; a missing value reads as 0 and falls to the default
	 * case, doing nothing.
	 */
	public class myMainFriendReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			@SuppressWarnings("unchecked")
			final short type = bundle.getShort("Maintype");
			switch (type) {
			case (short)8://接收到新消息
				int from = bundle.getInt("from");
				// Friends are matched by comparing the "fId" value's text with the sender id
				// ignoring case; every match is marked, not just the first.
				for(int i=0;i<KWTApp.friendlist.size();i++){
					if(KWTApp.friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
						KWTApp.friendlist.get(i).put("newmessage", "有新消息");
					}
				}
				break;
			case (short)3://好友上线通知
				int fffff = bundle.getInt("from");
				int on = bundle.getInt("on");
				ArrayList<HashMap<String,Object>> friendlist = KWTApp.friendlist;
				for(int i=0;i<KWTApp.friendlist.size();i++){
					if(KWTApp.friendlist.get(i).get("fId").toString().equalsIgnoreCase(fffff+"")){
						// Stores the online flag as received from the broadcast.
						KWTApp.friendlist.get(i).put("on", on);
					}
				}
				break;
			case (short)9://刷新好友列表
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String,Object>> refriends = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("friends");
				// The list is replaced wholesale with whatever the broadcast carried, with no
				// check for null or empty.
				KWTApp.friendlist = refriends;
				break;
			case (short)10://切换到好友聊天界面
				currentTabID = 2;
				mHost.setCurrentTab(currentTabID);
				break;
			case (short)16://获取当前位置并发送
				getMyLocationAndSend();
				break;
			case (short)14://退出应用
				KaoWutong.Quit(MainActivity.this);
				break;
			case (short)13://同一帐户异地登陆
				Intent it = new Intent(MainActivity.this,MyDialog.class);
				it.putExtra("dialogtype", 5);
				it.putExtra("title", "您的账户已在另一处登录，您已被迫下线！");
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(it);
				break;
			case (short)11://开启定位服务
				// Re-reads the GPS upload setting, so this both starts and stops periodic location
				// requests.
				SendLocationTimer();
				break;
			case (short)12://前台
				currentTabID = 0;
				mHost.setCurrentTab(currentTabID);
				break;
			case (short)15://接收到实时位置信息
				try {
					// These values are read from the intent directly; they are the same extras the
					// bundle above holds.
					final String fname = intent.getStringExtra("locationname");
					final HashMap<String, Object> info = (HashMap<String, Object>) intent.getSerializableExtra("info");
					final double lat = intent.getDoubleExtra("lat", 0);
					final double lng = intent.getDoubleExtra("lng", 0);
					AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
					.setTitle("收到好友"+fname+"的位置信息!")   
					.setPositiveButton("查看", new DialogInterface.OnClickListener() {   
					public void onClick(DialogInterface dialog, int id) {   
					Intent it = new Intent(MainActivity.this, ChatPad.class);
					it.putExtra("info", info);
					it.putExtra("isshowlocation", true);
					it.putExtra("lat", lat);
					it.putExtra("lng", lng);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
					Intent it2 = new Intent();
					// Alongside opening the chat pad, listeners for "com.zenretec.chatGroup" are
					// told with type 2 which friend's info to load.
					it2.setAction("com.zenretec.chatGroup");
					it2.putExtra("chatgrouptype", 2);//接收好友列表信息
					it2.putExtra("info", info);
					sendBroadcast(it2);
					}   
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {   
						public void onClick(DialogInterface dialog, int id) {   
							dialog.cancel();   
							dialog.dismiss(); 
						}   
					}).create();
					ad.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			}
		}
	}
}
