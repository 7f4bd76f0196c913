/*
 * Keeps a background TCP session to a chat server alive and turns the frames it receives into
 * broadcasts, notifications, dialogs and database rows. onCreate starts a thread that waits for
 * network and calls getConnetion, which logs in with the stored user id and password hash, starts
 * the keepalive heartbeat thread once, and then blocks reading frames through jiexiHeader and
 * dispatching on their command id. Any read, write or heartbeat failure goes to reconection, which
 * drops the streams, sets isreconnect and runs isconnected on a new thread to wait for network and
 * call getConnetion again. Screens send commands back through myLocationReceiver, which writes
 * frames on the same shared stream and callid counter.
 */
package kszj.kwt;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kszj.tools.ChatMessage;
import kszj.tools.DataBase;
import kszj.tools.Friend;
import kszj.tools.SocketHeader;
import kszj.tools.SocketIO;

/**
 * The fields below are shared without locks by the main thread (the broadcast receiver), the
 * reader loop thread, the heartbeat thread and any reconnect thread. The booleans isreconnect and
 * iskeepalive are what those loops poll to decide when to stop, so any path that ends a connection
 * must set them.
 */
public class TS2 extends Service {
	private int port;
	/**
	 * Parsed from the stored login_userid on every connect. It is the sender id of heartbeats and
	 * outgoing requests, and the owner id of rows written to DataBase.
	 */
	public static int myid;
	private Context context;
	private Thread keeepconnect;
	private String friendname;
	private int command_id;
	/**
	 * from and to are overwritten by every incoming header whose to field is non-zero, so they
	 * describe the latest such frame. to is also overwritten by the receiver's destid extra, and
	 * outgoing requests use it as their target.
	 */
	private int from;//用户ID
	private int to;//目标用户
	private int meslength;//消息长度
	private myLocationReceiver mlrece;
	private boolean isload;
	/**
	 * Chooses how an incoming chat message is surfaced: true routes it to an open chat screen or a
	 * NewChat notification, false to a notification that opens Login. It is set from onStart and
	 * receiver TStype 4, and cleared by onDestroy.
	 */
	private boolean islogin;
	private boolean isstart;
	private NotificationManager notificationManager;
	/**
	 * Outgoing queue, created on the first TStype 2 request. SendMes removes each entry once it
	 * has been written and stored, so anything left here has not been sent yet.
	 */
	private ArrayList<ChatMessage> sendmessage;
	/**
	 * Incoming chat messages kept in memory. receiveMes reads them and removeMes drops them per
	 * sender; nothing else trims the list.
	 */
	private ArrayList<ChatMessage> chatmessages;
	public static final String USERFILE = "userinfomation";
    private static final String TAG ="TService";  
    /**
     * Created while the service object is constructed on the main thread, so runnables posted to
     * it run there. The reader loop uses it to show a toast without having its own looper.
     */
    private Handler objHandler = new Handler();  
    private String url;
    /**
     * socket, os and ins are replaced on every getConnetion. reconection nulls only socket, so os
     * and ins can still point at closed streams until the next connect.
     */
    public Socket socket = null;  
    public DataInputStream ins = null;  
    public DataOutputStream os = null;  
    private String IMEI = "";//设备IMEI 号码
    /**
     * True from the moment a connection is torn down until getConnetion has logged in again. While
     * it is set, chat sends are refused and the reader and heartbeat loops exit.
     */
    private boolean isreconnect;    
    /**
     * True while a heartbeat thread owns the connection. getConnetion starts a new keepalive
     * thread only when this is false, so at most one thread is started per connection.
     */
    private boolean iskeepalive;
    private Thread mThread;
    /**
     * Sequence number written into every outgoing frame. It is reset to 0 at each login and
     * incremented after each frame, so the login frame carries 0 and the friend-list request that
     * follows it carries 1.
     */
    public int callid=0;
    /**
     * Rows built by Friend.getFriends, each read here through its fId and name keys. Incoming
     * frames look up their sender's name by a linear scan of this list.
     */
    public static ArrayList<HashMap<String, Object>> friendlist;
    private String username="";
    /**
     * Source flag taken from the last header read; the reader logs 0 as an iPhone sender. The
     * location reply handler shifts coordinates when it is 0. It starts at 1 before any header
     * arrives.
     */
    private int isiphone=1;
	public class LocalBinder extends Binder{
        /**
         * Returns the enclosing service instance to whoever holds this binder.
         */
        public TS2 getService() {  
            return TS2.this;  
        }  
    }
	//初始化数据
	public TS2() {
		// The server host comes from the kwt.msghost system property, with a built-in default; the
		// port is fixed.
		url = System.getProperty("kwt.msghost", "203.0.113.10");
		port = 7115;
		isreconnect=false;
		iskeepalive=false;
		islogin=false;
		// -1 means no chat screen is open. Incoming messages are compared with this id to decide
		// between live delivery and a notification.
		chatfriendid=-1;
		isstart=false;
	}
	 private Runnable mRunnable = new Runnable() { 
	        public void run() {  
	            Looper.prepare();  
	            while(!MyActivity.checkNetworkInfo(TS2.this)){
	            	try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	            getConnetion();
	            Thread checkconnect;
            		checkconnect = new Thread(isconnected);  
            		checkconnect.start();  
            	isstart=true;
	            Looper.loop();
	            
	        }  
	   };  

		private int chatfriendid;
		private int intCounter = 0;  
		/**
		 * Tears down the current connection and schedules a new one. Close errors are printed and
		 * swallowed so the flag reset always happens: socket becomes null, isreconnect true and
		 * iskeepalive false, which ends the heartbeat and reader loops at their next check. A
		 * fresh isconnected thread then does the waiting and reconnecting. The reader, heartbeat,
		 * receiver and getConnetion's catch all call this.
		 */
		public void reconection(){
			try {
                os.close();  
                ins.close();  
                if(socket!=null){
                	socket.close(); 
                }
            } catch (IOException ex) {  
                ex.printStackTrace();
            }catch(Exception e){
            	e.printStackTrace();
            }
            socket=null;  
            isreconnect=true;
            iskeepalive=false;
    		Thread checkconnect = new Thread(isconnected);  
    		checkconnect.start();  
		}
		/*
		 * Socket关闭重连
		 * */
		public void reconection2(){
			try {
				if(socket!=null){
					os.close();  
					ins.close();
					if(!socket.isClosed()){
						socket.close();  
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket=null;  
			isreconnect=true;
			iskeepalive=false;
			Thread checkconnect = new Thread(isconnected);  
			checkconnect.start();  
		}
		/**
		 * Reconnect worker started by reconection. It waits for network, closes any lingering
		 * socket and then calls getConnetion on its own thread. That thread then becomes the new
		 * reader loop until the next failure.
		 */
		private Runnable isconnected = new Runnable() {// 监控网络连接状态  
            public void run()  
            {  
            	// Does nothing unless a reconnect was requested, so starting it while connected
            	// has no effect.
            	if(isreconnect){  
                	try {
						// Waits 10 s, then checks the network and polls every 60 s while none is
						// found. Example: if the network returns 2 minutes after the drop, the
						// checks happen at about 10 s, 70 s and 130 s, so reconnecting starts near
						// 130 s.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	System.out.println("重连");
	            	while(!MyActivity.checkNetworkInfo(TS2.this)){
	            		
	            		try {  
        				Thread.sleep(60000);  
        				} catch (InterruptedException e) {
							e.printStackTrace();
						}catch(Exception  e){
							e.printStackTrace();
						}
	            	}
	            	if(MyActivity.checkNetworkInfo(TS2.this)){  
	        			try {
	        				// A socket left open by another path is closed before dialing again.
	        				// If closing fails, the service is restarted instead of being left
	        				// half-closed.
	        				if (socket!=null) {
	        					socket.close();
	        					socket=null;
	        				}
	        				
	        			} catch (IOException e) {
	        				System.out.println("重连失败,重启服务");
	        				reStartService();
	        				e.printStackTrace();
	        			}catch(Exception e){
	        				reStartService();
	        				e.printStackTrace();
	        			}
	        			// Blocks here for the whole life of the new connection, because
	        			// getConnetion runs its read loop on the calling thread.
	        			getConnetion();
	                }  
            	}else{
            		return;
            	}
               
                return;  
            }  
        };  
		
        
        /**
         * Heartbeat loop for one connection. It sends a header-only frame every 60 s until
         * iskeepalive is cleared or a reconnect is pending.
         */
        private Runnable keepalive = new Runnable() {
            public void run()  
            {  
                //按照时间间隔，发送心跳包  
            		
        		while(iskeepalive){
        			// Returns at once while a reconnect is pending, so only the heartbeat thread
        			// started by the next successful login keeps sending.
        			if(isreconnect){
        				return;
        			}
        			// With no network, reconection clears iskeepalive, so the continue falls out
        			// of the loop instead of spinning.
        			if(!MyActivity.checkNetworkInfo(TS2.this)){
                 		   reconection();  
                 		 continue;
                    }  
        			 try {  
        				 System.out.println("保持连接................... isreconnect:"+isreconnect);
                         // Header-only frame with command 0 and both from and to set to myid; the
                         // reader treats an incoming command 0 as a no-op.
                         byte[] buffer=SocketIO.getSocketHeaderBytes(0, myid, myid, callid,1);
                         if(os!=null&&socket!=null){
                        	 callid++;  
                             os.write(buffer);  
                             os.flush();  
                             System.out.println("心跳包发送完毕 ................");
                             // The flags are only re-read after this 60 s sleep, so a stop request
                             // can take up to a minute to end this thread.
                             Thread.sleep(60000);  
                         }else{
                        	 reconection();
                        	 break;
                         }
        			}catch(SocketException ex){
        				System.out.println("Socket异常重连...");
        				reconection();  
                        ex.printStackTrace();
        			}catch (InterruptedException e) {
        				System.out.println("保持连接异常重连...");
        				reconection();  
                        e.printStackTrace();
					}catch(IOException ex){
						System.out.println("保持连接异常重连...");
						reconection();  
                        ex.printStackTrace();  
                     }
        			catch(Exception e){
                    	 reconection();  
                         e.printStackTrace();
                    }
        			
        		}
            }  
        };  
              
	 
	@Override
	public void onCreate() {
		 Log.d(TAG, "============> TService.onCreate");  
		 System.out.println("进入服务");
			notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
		 context = this.getApplicationContext();
		 getIMEI();
		 chatmessages=new ArrayList<ChatMessage>();
		 new Thread(new Runnable() {
			 public void run() {
				 startConnection();
			 }
		 }).start();
		 mlrece = new myLocationReceiver();
	     IntentFilter filter = new IntentFilter();
	     filter.addAction("kszj.kwt.location");

	    this.registerReceiver(mlrece, filter);	
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(intent==null){
			islogin=false;
		}else{
			int isloginon=intent.getIntExtra("islogin", 0);
			if(isloginon==1){
				islogin=true;
			}
			Log.i(TAG, "============> TService.onStart");  
		}
		
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so a bindService call receives no binder from this service.
		Log.i(TAG, "============> TService.onBind");  
        return null;  
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "============> TService.onUnbind");  
		// Returning false means onRebind is not called for later binds.
		return false;
	}
	
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "============> TService.onRebind");  
	}
	@Override
	public void onDestroy() {
		islogin=false;
		iskeepalive=false;
		isreconnect=false;
		Log.i(TAG, "============> TService.onDestroy");
        notificationManager.cancel(R.string.service_start);
        this.unregisterReceiver(mlrece);
        System.out.println("后台服务关闭");
		super.onDestroy();
	}
	
	/*
	 * 通知任务
	 * 
	 * */
	private void showNotification() {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.icon, "考务通", System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent=new Intent(this, Login.class);
        intent.putExtra("FLG", 1);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, "考务通", "监听服务", contentIntent);
        
        // Send the notification.
        notificationManager.notify(R.string.service_start, notification);
    }
		 
	   //显示聊天消息提醒
	 public void showMesNotification(String id, Bundle b, int nid) {  
		  Notification notification = new Notification(R.drawable.icon,  
					"考务通", System.currentTimeMillis());  
			Intent it=new Intent(this,NewChat.class);//启动聊天界面
			it.putExtras(b);  
			it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//不新开
			int requestCode = 0;  
			PendingIntent contentItent = PendingIntent.getActivity(this,  
					requestCode, it,  
					PendingIntent.FLAG_UPDATE_CURRENT);  
			// 设置状态栏中的提醒标题  
			CharSequence contentTitle = "考务通消息提醒";  
			// 设置状态栏中的展开列表的提醒标题  
			CharSequence contentText=b.getString("name")+":"+b.getString("content");  
			// 填充状态栏的通知信息  
			notification.setLatestEventInfo(this, contentTitle, contentText,  
					contentItent);  
			//声音和震动标识位判断
			SharedPreferences sharedata = getSharedPreferences(USERFILE, 0);  
			boolean isopenvoice = sharedata.getBoolean("openvoice", true);
			boolean isopenzhendong = sharedata.getBoolean("openzhendong", true);
			if(isopenvoice){
				// Makes sure the ringtone file exists on external storage before its path is
				// handed to the notification.
				CopyFile();
				notification.sound=Uri.parse("file:///sdcard/KWT/msg.mp3");//声音
			}
			if(isopenzhendong){
				notification.defaults|= Notification.DEFAULT_VIBRATE;
				// Pattern values alternate off and on in milliseconds: start at once, vibrate 100,
				// pause 200, vibrate 300.
				long[] patter = {0,100,200,300};//设置两次震动  
				notification.vibrate = patter;
			   } 		
				notificationManager.notify(nid, notification);  
		}   
		 
	  //显示聊天消息提醒
		 public void showLoginNotification(String id, Bundle b, int nid) {  
			 Notification notification = new Notification(R.drawable.icon,  
							"考务通", System.currentTimeMillis());  
					Intent it=new Intent(this,Login.class);
					it.putExtras(b);
					it.putExtra("gotochats", 1);
					it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//不新开
					int requestCode = 0;  
					PendingIntent contentItent = PendingIntent.getActivity(this,  
							requestCode, it,  
							PendingIntent.FLAG_UPDATE_CURRENT);  
					// 设置状态栏中的提醒标题  
					CharSequence contentTitle = "考务通消息提醒";  
					// 设置状态栏中的展开列表的提醒标题  
					CharSequence contentText=b.getString("name")+":"+b.getString("content");  
					// 填充状态栏的通知信息  
					notification.setLatestEventInfo(this, contentTitle, contentText,  
							contentItent);  
					//声音和震动标识位判断
					SharedPreferences sharedata = getSharedPreferences(USERFILE, 0);  
					boolean isopenvoice = sharedata.getBoolean("openvoice", true);
					boolean isopenzhendong = sharedata.getBoolean("openzhendong", true);
					
				
					if(isopenvoice){
						CopyFile();
						notification.sound=Uri.parse("file:///sdcard/KWT/msg.mp3");//声音
					}
					if(isopenzhendong){
						notification.defaults|= Notification.DEFAULT_VIBRATE;
						long[] patter = {0,100,200,300};//设置两次震动  
						notification.vibrate = patter;
					   } 		
						notificationManager.notify(nid, notification);  
				}   
	 
	 //获取设备IMEI号
	 public void getIMEI(){
		 new Build();
		 String s = Build.MODEL;
		 TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		 IMEI = tm.getDeviceId();
	 }
	 
	 /**
	  * Opens the socket, logs in and then runs the blocking read-and-dispatch loop on the calling
	  * thread. The loop ends on network loss, a cleared iskeepalive, a set isreconnect or an
	  * exception. The login frame has command 1, the stored md5password bytes as body, the stored
	  * user id as both from and to, and callid 0. A missing stored id or password makes parseInt
	  * or getBytes throw, which the outer catch turns into reconection like any other failure.
	  */
	 public void getConnetion(){
		try{
			final boolean isConnect = MyActivity.checkNetworkInfo(TS2.this);
			if (isConnect){
				System.out.println("建立连接");
				// Turns on TCP keepalive on top of the application heartbeat sent by the keepalive
				// thread.
				socket = new Socket(url,port);  
				socket.setKeepAlive(true);  
				System.out.println(socket.getOutputStream()==null);
				SharedPreferences sharedata = getSharedPreferences(
						TS2.USERFILE, 0);

				String getuserid = sharedata.getString("login_userid", null);
				username=sharedata.getString("shortname", null);
				String getmd5password = sharedata
						.getString("md5password", null);
				myid = Integer.parseInt(getuserid);
				System.out.println("登陆获取的id号："+getuserid+"    "+username);
				command_id=1;
				from=Integer.parseInt(getuserid);//用户ID
				to=Integer.parseInt(getuserid);//目标用户
				callid=0;
				byte[] body=getmd5password.getBytes();
				os = new DataOutputStream(socket.getOutputStream());
				ins = new DataInputStream(socket.getInputStream());
                byte[] buffer=SocketIO.getSocketBytes(body, command_id, from, to, callid,1);
                os.write(buffer);
                os.flush();
                callid++;
                System.out.println("发送完毕");
                SocketHeader sh=null;
                
                // isreconnect is cleared before the heartbeat starts, because keepalive returns at
                // once while it is set.
                isreconnect=false;
    			if(!iskeepalive){
					keeepconnect = new Thread(keepalive);  
					keeepconnect.start();  
					iskeepalive=true;
				}
                 // jiexiHeader calls reconection before returning null on a broken stream, which
                 // sets isreconnect, so the loop exits after a bad read rather than spinning.
                 while(MyActivity.checkNetworkInfo(TS2.this)&&iskeepalive&&!isreconnect){  
		        	sh=jiexiHeader();
            		if(sh!=null){
            			// A header with to 0 leaves from and to unchanged, so the case below then
            			// works with the previous frame's ids.
            			if(sh.getTo()!=0){
            				to=sh.getTo();//目标用户ID
            				from=sh.getFrom();//用户ID
            			}
    				   switch (sh.getCommand_id()) {
		               case 0://心跳包处理
		                   break;
		               // The body is an int where 1 means success. On success a header-only
		               // command 3 frame asks for the friend list, which comes back as case 3.
		               case 1://登陆返回
		               {
		            	   System.out.println("登陆："+from +" ---> "+ to);
		            	   byte[] btissuccess=sh.getBody();
		            	   if(btissuccess!=null){
		            		   int issuccess=SocketIO.bytesToInt(btissuccess);
		            		   System.out.println("登陆是否成功："+issuccess);
		            		   if(issuccess==1){//成功登陆后请求好友列表
		            			   byte[] buffer2=SocketIO.getSocketHeaderBytes(3, from, to, callid,1);
		            			   os.write(buffer2);
		            			   os.flush();
		            			   callid++;
		            		   }
		            		   // Then tries to flush queued outgoing messages through SendMes,
		            		   // dating them with today's yyyy/MM/dd.
		            		   if(chatmessages!=null&&chatmessages.size()>0){
		                         	SimpleDateFormat sDateFormat11 = new SimpleDateFormat(
		    	        					"yyyy/MM/dd");
		                         	String  sendday= sDateFormat11.format(new java.util.Date()); 
		                         	SendMes(sendday);
		                         }
		            	   }
		                   
		               }
		                   break;
		               case 2:
		            	   System.out.println("未登陆："+from +" ---> "+ to);
		            	   // Posted to objHandler so the toast is shown from the main thread and
		            	   // not from this reader thread.
		            	   objHandler.post(new Runnable() {
		            		   public void run() {
		            			   Toast.makeText(getApplicationContext(),"好友未登录！", Toast.LENGTH_SHORT).show();
		            		   }
		            	   });
		                 break;			               
		               // The body is UTF-8 text with one friend record per ';'-separated part.
		               // After the list is replaced and broadcast by refreshFriends, a header-only
		               // command 8 frame is sent.
		               case 3:
		            	   System.out.println("好友列表：");
		            	   byte[] mes3 = sh.getBody();
		                   if (mes3 != null) {
		                       String message3 = new String(mes3, "utf-8");
		                       System.out.println("好友列表："+message3);
		                       friendlist= Friend.getFriends(message3.split(";"));
		                       refreshFriends();
		                       byte[] buffer3=SocketIO.getSocketHeaderBytes(8, from, to, callid,1);
		            		   os.write(buffer3);
		            		   os.flush();
		            		   callid++;
		                   }
		               break;
		               // Commands 4 and 8 are both handled as an incoming chat message from from
		               // to to.
		               case 4:
		               case 8:
		            	   friendname=null;
		                   if(friendlist!=null){
		                	   for(int  i=0;i<friendlist.size();i++){
			                	   // The sender's name comes from a case-insensitive string
			                	   // compare of fId against from; if several rows match, the last
			                	   // one wins. An unknown sender gets a fixed stranger label on
			                	   // the next line.
			                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
			                		   friendname=friendlist.get(i).get("name").toString();
			                	   }
			                   }
		                   }
		                   friendname=(friendname==null)?"陌生人":friendname;
		                   System.out.println("聊天消息："+from+friendname +" ---> "+ to);
		                   String sendtime=Chat.getnowtime();
		                   byte[] mes4 = sh.getBody();
		                   if(mes4!=null){
		                	   String message= new String(mes4, "utf-8");
		                	   ChatMessage  chatmes=new ChatMessage();
		                	   chatmes.setFid(from);
		                	   chatmes.setMyid(to);
		                	   chatmes.setContent(message);
		                	   chatmes.setSendtime(sendtime);
		                	   chatmes.setPeoname(friendname);
		                	   // Each message is kept in memory for receiveMes and also stored in
		                	   // DataBase with flag "1"; messages this side sends are stored with
		                	   // "0".
		                	   chatmessages.add(chatmes);
		                	   SimpleDateFormat sDateFormat2 = new SimpleDateFormat(
			        					"yyyy/MM/dd");
			                   String  sendday= sDateFormat2.format(new java.util.Date()); 
			                   DataBase db=new DataBase(context);
       						db.open();
       						db.insert(myid+"",from+"", friendname, message, sendtime, sendday,"1");
       						db.close();
		                	   if(islogin){//用户是否登陆
		                		   System.out.println(message+"   .."+ isload+"是否开启监听："+islogin);
			                		   // The chat screen open on this sender gets the message live
			                		   // as Chattype 1 on kszj.kwt.chat, and a sound and vibration
			                		   // play instead of a notification.
			                		   if(chatfriendid==from){
			                			   Intent intent0 = new Intent();
					                       Bundle cbundle=new Bundle();
					                       cbundle.putShort("Chattype", (short)1);
					                       cbundle.putInt("from",from);
					                       cbundle.putString("content", message);
					                       cbundle.putString("sendtime", sendtime);
					                       intent0.putExtras(cbundle);
					                       intent0.setAction("kszj.kwt.chat");
					                       sendBroadcast(intent0);
					                       playWoring();
			                		   }else{
			                			   Bundle cbundle=new Bundle();
				                		   cbundle.putString("name",friendname);
				                		   cbundle.putInt("hasmes",1);
				                		   cbundle.putInt("fId",from);
				                		   cbundle.putString("content", message);
				                		   cbundle.putString("sendtime", sendtime);
				                		   showMesNotification(from+"", cbundle, from);//显示聊天消息提醒
				                		   Bundle cbundle2=new Bundle();
				                		   cbundle2.putShort("Communicationtype",(short)8);
				                		   cbundle.putShort("Maintype",(short)8);
				                		   cbundle2.putInt("from", from);
				                		   Intent cintent=new Intent();
			                              cintent.putExtras(cbundle2);
			                              cintent.setAction("kszj.kwt.getlocation");
			                              sendBroadcast(cintent);
			                              Intent locationintent = new Intent();
				                          locationintent.putExtras(cbundle);
				                          locationintent.setAction("kszj.kwt.mainfriend");
				                          sendBroadcast(locationintent);
			                		   }
		                	   }else{//显示未登录消息提醒
		                		   // While logged out, the notification also carries unlogin=1 and
		                		   // the serialized ChatMessage under mes.
		                		   Bundle cbundle=new Bundle();
		                		   cbundle.putString("name",friendname);
		                		   cbundle.putInt("hasmes",1);
		                		   cbundle.putInt("unlogin",1);
		                		   cbundle.putInt("fId",from);
		                		   cbundle.putString("content", message);
		                		   cbundle.putString("sendtime", sendtime);
		                		   cbundle.putSerializable("mes",chatmes);
		                		   showLoginNotification(from+"", cbundle, from);//显示聊天消息提醒
		                	   }
		                   }
		               break;
		               // Acts only for senders found in friendlist. The body is a status int where
		               // 1 means online and anything else offline. It is broadcast as
		               // Communicationtype and Maintype 3 with the value under on.
		               case 5://好友登录状态改变
		            	   System.out.println("好友登录状态改变："+from +" ---> "+ to);
		            	   friendname=null;
		                   if(friendlist!=null){
		                	   for(int  i=0;i<friendlist.size();i++){
			                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
			                		   friendname=friendlist.get(i).get("name").toString();
			                		}
			                   }
		                   }
		                   if(friendname!=null){
		                       byte[] loginstate=sh.getBody();
		                       if(loginstate!=null){
		                           // This body goes through SocketIO.ReversEndian before
		                           // conversion, unlike the other integer bodies here, which are
		                           // converted directly.
		                           int issuccess=SocketIO.bytesToInt(SocketIO.ReversEndian(loginstate, 4, false));
		                           System.out.println("好友状态改变"+issuccess);
		                           if(issuccess==1){//登陆
		                        	   System.out.println(friendname+"上线");
		                           }else{
		                        	   System.out.println(friendname+"下线");
		                           }
		                           Bundle cbundle=new Bundle();//好友在线状态
		                		   cbundle.putShort("Communicationtype",(short)3);
		                		   cbundle.putShort("Maintype",(short)3);
		                		   cbundle.putInt("from", from);
		                 		   cbundle.putInt("on", issuccess);
		                 		   Intent cintent=new Intent();
		                           cintent.putExtras(cbundle);
		                           cintent.setAction("kszj.kwt.getlocation");
		                           sendBroadcast(cintent);
		                           Intent locationintent = new Intent();//发送好友在线状态
		                           locationintent.putExtras(cbundle);
		                           locationintent.setAction("kszj.kwt.mainfriend");
		                           sendBroadcast(locationintent);
		                       }
		                   }
		               break;
		               // A location request from a known friend opens MyDialog type 0 with the
		               // requester's id; requests from ids not in friendlist are ignored.
		               case 6://地理位置请求
		            	   friendname=null;
		                   if(friendlist!=null){
		                	   for(int  i=0;i<friendlist.size();i++){
			                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
			                		   friendname=friendlist.get(i).get("name").toString();
			                	   }
			                   }
		                   }
		            	   System.out.println("位置请求："+from +friendname+" ---> "+ to);
		            	   if(friendname!=null){
		            		   Intent it=new Intent(context, MyDialog.class);
		                	   it.putExtra("dialogtype", 0);
		                	   it.putExtra("title", "您的好友"+friendname+"需要定位您的位置！");
		                	   it.putExtra("from", from);
		                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	   startActivity(it);
		            	   }
		                   
		               break;
		               case 9:
		              	   // The UTF-8 body is shown as the title of MyDialog type 4.
		              	   byte[] mes9=sh.getBody();
		                   if(mes9!=null){
		                	   String message = new String(mes9, "utf-8");
		                	   Intent it=new Intent(context, MyDialog.class);
		                	   it.putExtra("dialogtype", 4);
		                	   it.putExtra("title", message);
		                	   it.putExtra("from", from);
		                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	   startActivity(it);
		                   }
		            	   
		                break;
		               // Location reply from a known friend. The body holds two 8-byte doubles,
		               // latitude at offset 0 and longitude at offset 8. A body shorter than 16
		               // bytes makes arraycopy throw, which ends in the outer catch and a
		               // reconnect.
		               case 7:
		            	   if(friendlist!=null){
		            		   friendname=null;
		                	   if(friendlist!=null){
		                		   for(int  i=0;i<friendlist.size();i++){
			                		   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
			                			   friendname=friendlist.get(i).get("name").toString();
			                		   }
			                	   }
		                	   }
		            		   if(friendname!=null){
		            			   System.out.println("位置请求应答："+from +friendname+" ---> "+ to);
		                           byte[] latbt=new byte[8];
		                           if(sh.getBody()!=null){
		                           System.arraycopy(sh.getBody(),0,latbt,0,8);
		                           double lat=SocketIO.byteToDouble(latbt); 
		                           System.out.println("服务端收到地理位置lat："+lat);
		                           byte[] lngbt=new byte[8];
		                           System.arraycopy(sh.getBody(),8,lngbt,0,8);
		                           double lng=SocketIO.byteToDouble(lngbt); 

		                           System.out.println("服务端收到地理位置lng："+"  "+lng);
		                           
		                           // Communicationtype 11 is broadcast on kszj.kwt.getlocation
		                           // before any dialog is opened, whatever the reply contains.
		                           Intent intent70 = new Intent();
				                   Bundle bundle70=new Bundle();
				                   bundle70.putShort("Communicationtype", (short)11);
				                   intent70.putExtras(bundle70);
				                   intent70.setAction("kszj.kwt.getlocation");
				                   sendBroadcast(intent70);
				                   
		                           // A latitude of exactly 0 is read as refused or unavailable and
		                           // gets MyDialog type 2 instead of a map result.
		                           if(lat==0){
		                        	   Intent it=new Intent(context, MyDialog.class);
			                		   it.putExtra("dialogtype", 2);
			                		   it.putExtra("title", friendname+"拒绝或者无法获取位置！");
			                		   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                		   startActivity(it); 
		                           }else{
		                        	   // When the last header's source flag is 0, fixed offsets
		                        	   // are added; for example lat 30.0 becomes 30.006 and lng
		                        	   // 120.0 becomes 120.0065.
		                        	   if(isiphone==0){
										lat=lat+0.006;
										lng=lng+0.0065;
									}
		                        	   Bundle bundle=new Bundle();
		                        	   bundle.putDouble("lat", lat);
		                        	   bundle.putDouble("lng", lng);
		                        	   bundle.putString("friendname", friendname);
		                        	   bundle.putString("friendid", from+"");
		                        	   Intent it=new Intent(context, MyDialog.class);
			                		   it.putExtra("dialogtype", 1);
			                		   it.putExtra("title", "收到好友："+friendname+"的定位信息！");
			                		   it.putExtras(bundle);
			                		   it.putExtra("from", from);
			                		   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                		   startActivity(it);
		                           }

		            			}

		                       }
		            	   }
		            	   
		               break;
		               // Reply to a friend request: a body int of 1 shows the success text, any
		               // other value the refusal text, both in MyDialog type 2.
		               case 10:
		            	   System.out.println("好友请求返回");
		            	   byte[] mes10=sh.getBody();
		                   if(mes10!=null){
		                	   int isaggress=SocketIO.bytesToInt(mes10);
		                	   String s="对方拒绝添加好友";
		                	   if(isaggress==1){
		                		   s="添加好友成功";
		                	   }
		                	   Intent it=new Intent(context, MyDialog.class);
		                	   it.putExtra("dialogtype", 2);
		                	   it.putExtra("title", s);
		                	   it.putExtra("from", from);
		                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                	   startActivity(it);
		                   }
		               break;
		               // Unknown command ids are read off the stream and ignored.
		               default:
		             }
		            }
                } 
                // Reached only when the loop ends without an exception; the streams and socket are
                // closed, but no reconnect is scheduled from here.
                if(socket!=null){
                    os.close();  
                    ins.close();  
                    socket.close();  
                }
			}else{
				// With no network at entry, it only marks the connection as needing a reconnect;
				// no socket is opened.
				isreconnect=true;
	            iskeepalive=false;
			}
		} catch (Exception e) {  
            reconection();  
            e.printStackTrace();
		}
	 }
	 
		//重启service
		public void reStartService(){
			System.out.println("重启service");
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent i = new Intent(TS2.this, TS2.class);  
			i.putExtra("islogin", islogin);  
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startService(i);  
            Intent it=new Intent(TS2.this, TS2.class);
            stopService(it);
		}
		
        
	 /**
	  * readFully blocks until the whole array is filled. A stream that ends part-way through a
	  * field returns -1, while other IOExceptions reach jiexiHeader's catch.
	  */
	 private int readAll(byte[] b) throws IOException {
		 try {
			 ins.readFully(b);
		 } catch (EOFException e) {
			 return -1;
		 }
		 return b.length;
	 }

	 /**
	  * Reads one frame: command id 4 bytes, from 4, to 4, callid 8, body length 4 and source flag
	  * 4, which makes a 28-byte header, followed by a body of the stated length. Example: a
	  * heartbeat arrives as 28 bytes with length 0, so its body is null. It returns null on any
	  * failure, and read and parse failures also call reconection.
	  */
	 public SocketHeader jiexiHeader()  {
		 	// The isClosed checks before each field return null without a reconnect when another
		 	// thread has already closed the socket.
		 	if(socket.isClosed()){
		 		return null;
		 	}
		     try{
		 	    SocketHeader sh=new SocketHeader();
		 	    if(ins==null){
		 	    	return null;
		 	    }
			    byte[] btcommand_id=new byte[4];
			    if(socket.isClosed()){
			    	
                	return null;
			    }
			    // The stream ending inside any field is treated as a dropped connection.
			    if(readAll(btcommand_id)==-1){
			    	System.out.println("异常结尾");
			    	reconection();
                	return null;
			    }    	
			    System.out.println("请求类型"+SocketIO.bytesToInt(btcommand_id));
	            sh.setCommand_id(SocketIO.bytesToInt(btcommand_id));
	            
	            byte[] btfrom=new byte[4];
	            if(socket.isClosed()){
			    	
                	return null;
			    }
	            if(readAll(btfrom)==-1){
			    	System.out.println("异常结尾");
			    	reconection();
                	return null;
			    }  
	            sh.setFrom(SocketIO.bytesToInt(btfrom));
	            
	            byte[] btto=new byte[4];
	            if(socket.isClosed()){
			    	
                	return null;
			    }
	            if(readAll(btto)==-1){
			    	System.out.println("异常结尾");
			    	reconection();
                	return null;
			    }  
			    System.out.println("目标用户ID号"+SocketIO.bytesToInt(btto));
	            sh.setTo(SocketIO.bytesToInt(btto));
	            
	            byte[] btcallid=new byte[8];
	            if(socket.isClosed()){
			    	
                	return null;
			    }
	            if(readAll(btcallid)==-1){
			    	reconection();
                	return null;
			    }  
			    sh.setCallid(SocketIO.byte2long(btcallid));
			    
			    byte[] btlength=new byte[4];
			    if(socket.isClosed()){
			    	
                	return null;
			    }
			    if(readAll(btlength)==-1){
			    	reconection();
                	return null;
			    }  
			    System.out.println("消息体长度"+SocketIO.bytesToInt(btlength));
			    meslength=SocketIO.bytesToInt(btlength);
			    sh.setMeslength(SocketIO.bytesToInt(btlength));
			    
			    byte[] iphone=new byte[4];
			    if(socket.isClosed()){
			    	return null;
			    }
			    if(readAll(iphone)==-1){
			    	System.out.println("异常结尾");
			    	reconection();
                	return null;
			    }  
			    System.out.println((SocketIO.bytesToInt(iphone)==0)?"来自iphone手机":"来自android手机");
			    isiphone=SocketIO.bytesToInt(iphone);
			    sh.setIsiphone(SocketIO.bytesToInt(iphone));
			    // A body is read only for a positive length, so a length of 0 gives a null body
			    // and a negative one skips the read and is rejected below.
			    if(meslength>0){
			    	byte[] body =new byte[SocketIO.bytesToInt(btlength)];
                    if(socket.isClosed()){
				    	
	                	return null;
				    }
                	if(readAll(body)==-1){
				    	System.out.println("异常结尾");
				    	reconection();
	                	return null;
				    }  
			       sh.setBody(body);
			       body=null;
			    }else{
			    	sh.setBody(null);
			    }
			    //异常处理
			    if(SocketIO.bytesToInt(btcommand_id)<0){
			    	System.out.println("请求类型不正确");
			    	reconection();
			    	return null;
			    }
			    if(SocketIO.bytesToInt(btfrom)<0){
			    	System.out.println("请求id号不正确");
			    	reconection();
			    	return null;
			    }
			    if(SocketIO.bytesToInt(btto)<=0){
			    	System.out.println("目标用户id号不正确");
			    	reconection();
			    	return null;
			    }
			    if(SocketIO.bytesToInt(btlength)<0){
			    	System.out.println("消息体长度小于0");
			    	reconection();
			    	return null;
			    }
			    if(SocketIO.bytesToInt(iphone)<0){
			    	System.out.println("消息来源小于0");
			    	return null;
			    }
			    btcommand_id=null;
			    btfrom=null;
			    btto=null;
			    btlength=null;
			    iphone=null;
			    
			    return sh;
		    }catch(OutOfMemoryError e){
		    	e.printStackTrace();
		    	System.out.println("数组越界：outof memoryerror");
		    	reconection();
		    	return null;
		    }catch(SocketException ex){
		    	ex.printStackTrace();
    			System.out.println("Socket异常");
    			reconection();
              return null;
		    }catch(Exception e){
		    	e.printStackTrace();
		    	System.out.println("解析消息头出现异常");
		    	reconection();
	        	return null;
		    }
	} 
	 
	 /**
	  * Returns null when nothing is cached at all. Otherwise it returns a new list, possibly
	  * empty, of the cached messages whose fid equals from; the cache itself is left untouched
	  * until removeMes.
	  */
	 public ArrayList<ChatMessage> receiveMes(int from){
		 ArrayList<ChatMessage> receive=null;
			if(chatmessages!=null&&chatmessages.size()>0){
				receive=new ArrayList<ChatMessage>();
				for(int i=0;i<chatmessages.size();i++){
					if(chatmessages.get(i).getFid()==from){
						receive.add(chatmessages.get(i));
					}
				}
				return receive;
			}
		 return null;
	 }
	
	 /**
	  * Removes every cached message from sender to. After each removal i steps back so the element
	  * shifted into that slot is checked next. Example: fids [5,5,7] with to=5 leaves [7].
	  */
	 public void removeMes(int to){
		if(chatmessages!=null&&chatmessages.size()>0){
			for(int i=0;i<chatmessages.size();i++){
				int receivefrom=chatmessages.get(i).getFid();
				if(receivefrom==to){
					chatmessages.remove(i);
					i--;
					if(chatmessages.size()==0){
						return;
					}
				}
				
			}
		}
	 }
	 /*
	  * 判断是否创建消息铃声
	  * */
	 public void  CopyFile(){
			String toFileName = Environment.getExternalStorageDirectory()
					+ "/KWT/msg.mp3";
			File ringtong = new File(toFileName);
			if (!ringtong.exists()) {
				try {
					InputStream is = TS2.this.getResources()
							.openRawResource(R.raw.msg);
					FileOutputStream fos = new FileOutputStream(toFileName);
					byte[] buffer = new byte[8192];
					int count = 0;
					// Copies in 8 KB chunks until read returns -1.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();

				} catch (Exception e) {
					e.printStackTrace();
					if (ringtong.exists())
						ringtong.delete();
				}
			}
	 }
	 /*
	  * 消息提醒
	  * */
	 public void playWoring() {
			SharedPreferences sharedata = getSharedPreferences(USERFILE , 0);
			boolean isopenvoice = sharedata.getBoolean("openvoice", true);
			boolean isopenzhendong = sharedata.getBoolean("openzhendong", true);
			if(isopenvoice){
				CopyFile();
				MediaPlayer player;
				 try {
					player = new MediaPlayer();
					player.reset();
					player.setDataSource(Environment.getExternalStorageDirectory() +
					 "/KWT/msg.mp3");
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					player.start();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if(isopenzhendong){
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	             vibrator.vibrate(300);
			} 
	 }
	 /**
	  * Sends the current friendlist with Maintype 9, LoginType 0 and Communicationtype 10 to three
	  * actions, so the main, location and login screens each receive the same bundle.
	  */
	 public void refreshFriends(){
		 Bundle cbundle3=new Bundle();
         cbundle3.putShort("Maintype",(short)9);
         cbundle3.putShort("LoginType",(short)0);
         cbundle3.putShort("Communicationtype",(short)10);
         cbundle3.putSerializable("friends",friendlist);
         Intent cintent3 = new Intent();
         cintent3.putExtras(cbundle3);
         cintent3.setAction("kszj.kwt.mainfriend");
         this.sendBroadcast(cintent3);
         Intent cintent31 = new Intent();//地理位置
         cintent31.putExtras(cbundle3);
         cintent31.setAction("kszj.kwt.getlocation");
         this.sendBroadcast(cintent31);
         Intent cintent32 = new Intent();
         cintent32.putExtras(cbundle3);
         cintent32.setAction("kszj.kwt.login");
         this.sendBroadcast(cintent32);
	 }
	 /**
	  * Sends queued messages in order. Each one is written with the next callid, stored as
	  * outgoing with flag "0" and today's sendday, then removed from the queue. The first
	  * exception or a closed socket stops the loop, and the rest stay queued for the next flush.
	  */
	 public void SendMes(String sendday){
			if(sendmessage==null){//没有待发送的消息
				return;
			}
			for(int j=0;j<sendmessage.size();j++){
				if(socket.isClosed()){//socket已经关闭
					break;
				}
				try{
						SocketIO.sendMes(sendmessage.get(j).getContent(), sendmessage.get(j).getMyid(), sendmessage.get(j).getFid(), 
							callid, os, 1);
						callid++;
						DataBase db=new DataBase(context);
						db.open();
						db.insert(sendmessage.get(j).getMyid()+"",sendmessage.get(j).getFid()+"", "我", sendmessage.get(j).getContent(), 
								sendmessage.get(j).getSendtime(), sendday,"0");
						db.close();	
						// j steps back after the removal so the message that shifted into index j
						// is not skipped.
						sendmessage.remove(j);
						j--;
		    		}catch(Exception e){
		    			e.printStackTrace();
		    			break;
		    		}
			}			
	}
	 /**
	  * Polls for network every 10 s, then blocks inside getConnetion for the life of the
	  * connection. onCreate runs it on a worker thread.
	  */
	 public void startConnection(){
		 while(!MyActivity.checkNetworkInfo(this)){
         	try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
         }
		 getConnetion();
	 }
	 /**
	  * Starts a thread that runs the same frame dispatch as getConnetion's loop on the current
	  * socket. An IOException ends the thread with a reconnect.
	  */
	 public void receiveMs(){
		 Thread mythread=new Thread(){
				@Override
				public void run() {
					try{
					  while(MyActivity.checkNetworkInfo(TS2.this)&&iskeepalive&&!isreconnect){  
				        	SocketHeader  sh=jiexiHeader();
			            		if(sh!=null){
			            			if(sh.getTo()!=0){
			            				to=sh.getTo();//目标用户ID
			            				from=sh.getFrom();//用户ID
			            			}
			            			switch (sh.getCommand_id()) {
				        	               case 0://心跳包处理
				        	                   break;
				        	               case 1://登陆返回
				        	               {
				        	            	   System.out.println("登陆："+from +" ---> "+ to);
					   		            	   byte[] btissuccess=sh.getBody();
			   		            	           if(btissuccess!=null){
					   		            	      int issuccess=SocketIO.bytesToInt(btissuccess);
					   		            	      System.out.println("登陆是否成功："+issuccess);
					   		            	      if(issuccess==1){//成功登陆后请求好友列表
					   		            	    	  byte[] buffer2=SocketIO.getSocketHeaderBytes(3, from, to, callid,1);
							   		            	  os.write(buffer2);
					   		            	          os.flush();
					   		            	          callid++;
					   		            	      }
					   		            	     if(chatmessages!=null&&chatmessages.size()>0){
					                            	SimpleDateFormat sDateFormat11 = new SimpleDateFormat(
					       	        					"yyyy/MM/dd");
					                            	String  sendday= sDateFormat11.format(new java.util.Date()); 
					                            	SendMes(sendday);
					                             }
			   		            	           }
					   		            	   
				        	               }
				        	                   break;
				        	               case 2:
				        	            	   System.out.println("未登陆："+from +" ---> "+ to);
				        	            	   Toast.makeText(getApplicationContext(),"好友未登录！", Toast.LENGTH_SHORT).show();
				        	                 break;			               
				        	               case 3:
				        	            	   System.out.println("好友列表：");
				        	            	   byte[] mes3 = sh.getBody();
				        	                   if (mes3 != null) {
				        	                       String message3 = new String(mes3, "utf-8");
				        	                       System.out.println("好友列表："+message3);
				        	                       friendlist= Friend.getFriends(message3.split(";"));
				        	                       refreshFriends();
				        	                       byte[] buffer3=SocketIO.getSocketHeaderBytes(8, from, to, callid,1);
				        		            	   os.write(buffer3);
				        		            	   os.flush();
				        		            	   callid++;
				        	                   }
				        	               break;
				        	               case 4:
				        	               case 8:
				        	            	   friendname=null;
				        	                   if(friendlist!=null){
				        	                	   for(int  i=0;i<friendlist.size();i++){
				        		                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
				        		                		   friendname=friendlist.get(i).get("name").toString();
				        		                	   }
				        		                   }
				        	                   }
				        	                   friendname=(friendname==null)?"陌生人":friendname;
				        	                   System.out.println("聊天消息："+from+friendname +" ---> "+ to);
				        	                   String sendtime=Chat.getnowtime();
				        	                   byte[] mes4 = sh.getBody();
				        	                   if(mes4!=null){
				        	                	   String message= new String(mes4, "utf-8");
				        	                	   ChatMessage  chatmes=new ChatMessage();
				        	                	   chatmes.setFid(from);
				        	                	   chatmes.setMyid(to);
				        	                	   chatmes.setContent(message);
				        	                	   chatmes.setSendtime(sendtime);
				        	                	   chatmes.setPeoname(friendname);
				        	                	   chatmessages.add(chatmes);
				        	                	   SimpleDateFormat sDateFormat2 = new SimpleDateFormat(
									        					"yyyy/MM/dd");
									                   String  sendday= sDateFormat2.format(new java.util.Date()); 
									                   DataBase db=new DataBase(context);
						       						db.open();
						       						db.insert(myid+"",from+"", friendname, message, sendtime, sendday,"1");
						       						db.close();
				        	                	   if(islogin){//用户是否登陆
				        	                		   System.out.println(message+"   .."+ isload+"是否开启监听："+islogin);
				        		                		   if(chatfriendid==from){
				        		                			   Intent intent0 = new Intent();
				        		                			   Bundle cbundle2=new Bundle();
								                               cbundle2.putShort("Chattype", (short)1);
								                               cbundle2.putInt("from",from);
								                               cbundle2.putString("content", message);
								                               cbundle2.putString("sendtime", sendtime);
								                               intent0.putExtras(cbundle2);
								                               intent0.setAction("kszj.kwt.chat");
								                               sendBroadcast(intent0);
								                               playWoring();
				        		                		   }else{
				        		                			   Bundle cbundle=new Bundle();
									                		   cbundle.putString("name",friendname);
									                		   cbundle.putInt("hasmes",1);
									                		   cbundle.putInt("fId",from);
									                		   cbundle.putString("content", message);
									                		   cbundle.putString("sendtime", sendtime);
									                		   showMesNotification(from+"", cbundle, from);//显示聊天消息提醒
									                		   Bundle cbundle2=new Bundle();
									                		   cbundle2.putShort("Communicationtype",(short)8);
									                		   cbundle.putShort("Maintype",(short)8);
									                		   cbundle2.putInt("from", from);
									                		   Intent cintent=new Intent();
								                              cintent.putExtras(cbundle2);
								                              cintent.setAction("kszj.kwt.getlocation");
								                              sendBroadcast(cintent);
								                              Intent locationintent = new Intent();
									                          locationintent.putExtras(cbundle);
									                          locationintent.setAction("kszj.kwt.mainfriend");
									                          sendBroadcast(locationintent);
				        		                		   }
				        	                	   }else{//显示未登录消息提醒
				        	                		   Bundle cbundle=new Bundle();
									                		   cbundle.putString("name",friendname);
									                		   cbundle.putInt("hasmes",1);
									                		   cbundle.putInt("unlogin",1);
									                		   cbundle.putInt("fId",from);
									                		   cbundle.putString("content", message);
									                		   cbundle.putString("sendtime", sendtime);
									                		   cbundle.putSerializable("mes",chatmes);
									                		   showLoginNotification(from+"", cbundle, from);//显示聊天消息提醒
				        	                	   }
				        	                   }
				        	               break;
				        	               case 5://好友登录状态改变
				        	            	   System.out.println("好友登录状态改变："+from +" ---> "+ to);
				        	            	   friendname=null;
					        	                   if(friendlist!=null){
					        	                	   for(int  i=0;i<friendlist.size();i++){
						        	                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
						        	                		   friendname=friendlist.get(i).get("name").toString();
						        	                		}
						        	                   }
					        	                   }
					        	                   if(friendname!=null){
					        		                       byte[] loginstate=sh.getBody();
					        		                       if(loginstate!=null){
							   		                           int issuccess=SocketIO.bytesToInt(SocketIO.ReversEndian(loginstate, 4, false));
							   		                           System.out.println("好友状态改变"+issuccess);
							   		                           if(issuccess==1){//登陆
							   		                        	   System.out.println(friendname+"上线");
							   		                           }else{
							   		                        	   System.out.println(friendname+"下线");
							   		                           }
							   		                           Bundle cbundle=new Bundle();//好友在线状态
							   		                		   cbundle.putShort("Communicationtype",(short)3);
							   		                		   cbundle.putShort("Maintype",(short)3);
							   		                		   cbundle.putInt("from", from);
							   		                 		   cbundle.putInt("on", issuccess);
							   		                 		   Intent cintent=new Intent();
							   		                           cintent.putExtras(cbundle);
							   		                           cintent.setAction("kszj.kwt.getlocation");
							   		                           sendBroadcast(cintent);
							   		                           Intent locationintent = new Intent();//发送好友在线状态
							   		                           locationintent.putExtras(cbundle);
							   		                           locationintent.setAction("kszj.kwt.mainfriend");
							   		                           sendBroadcast(locationintent);
					        		                       }
					        	                   }
				        	               break;
				        	               case 6://地理位置请求
				        	            	   friendname=null;
				        	                   if(friendlist!=null){
				        	                	   for(int  i=0;i<friendlist.size();i++){
				        		                	   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
				        		                		   friendname=friendlist.get(i).get("name").toString();
				        		                	}
				        		                   }
				        	                   }
				        	            	   System.out.println("位置请求："+from +friendname+" ---> "+ to);
				        	            	   if(friendname!=null){
				        	            		   Intent it=new Intent(context, MyDialog.class);
				     		                	   it.putExtra("dialogtype", 0);
				     		                	   it.putExtra("title", "您的好友"+friendname+"需要定位您的位置！");
				     		                	   it.putExtra("from", from);
				     		                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				     		                	   startActivity(it);
				        	                   }
				        	                   

				        	                break;
				        	               case 7:
				        	            	   if(friendlist!=null){
				 	                		  friendname=null;
				 	                    	   if(friendlist!=null){
				 	                    		   for(int  i=0;i<friendlist.size();i++){
				 		                    		   if(friendlist.get(i).get("fId").toString().equalsIgnoreCase(from+"")){
				 		                    			   friendname=friendlist.get(i).get("name").toString();
				 		                    		   }
				 		                    	   }
				 	                    	   }
				 	                		   if(friendname!=null){
				 	                			   System.out.println("位置请求应答："+from +friendname+" ---> "+ to);
				 	                               byte[] latbt=new byte[8];
				 	                               if(sh.getBody()!=null){
				 	                               System.arraycopy(sh.getBody(),0,latbt,0,8);
				 	                               double lat=SocketIO.byteToDouble(latbt); 
				 	                               System.out.println("服务端收到地理位置lat："+lat);
				 	                               byte[] lngbt=new byte[8];
				 	                               System.arraycopy(sh.getBody(),8,lngbt,0,8);
				 	                               double lng=SocketIO.byteToDouble(lngbt); 

				 	                               System.out.println("服务端收到地理位置lng："+"  "+lng);
				 	                               
				 	                               Intent intent70 = new Intent();
					   				               Bundle bundle70=new Bundle();
					   				               bundle70.putShort("Communicationtype", (short)11);
					   				               intent70.putExtras(bundle70);
					   				               intent70.setAction("kszj.kwt.getlocation");
					   				               sendBroadcast(intent70);
				 	                               if(lat==0){
				 			                        	   Intent it=new Intent(context, MyDialog.class);
				 			                		   it.putExtra("dialogtype", 2);
				 			                		   it.putExtra("title", friendname+"拒绝或者无法获取位置！");
				 			                		   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 			                		   startActivity(it); 
				 		                           }else{
				 		                        	  if(isiphone==0){
				 										lat=lat+0.006;
				 										lng=lng+0.0065;
				 									}
				 		                        	   Bundle bundle=new Bundle();
				 		                        	   bundle.putDouble("lat", lat);
				 		                        	   bundle.putDouble("lng", lng);
				 		                        	   bundle.putString("friendname", friendname);
				 		                        	   bundle.putString("friendid", from+"");
				 		                        	   Intent it=new Intent(context, MyDialog.class);
				 			                		   it.putExtra("dialogtype", 1);
				 			                		   it.putExtra("title", "收到好友："+friendname+"的定位信息！");
				 			                		   it.putExtras(bundle);
				 			                		   it.putExtra("from", from);
				 			                		   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 			                		   startActivity(it);
				 		                           }
				 				            	}
				 		                    }
				        	            }
				        	               
									break;
				        	               case 9:
				        	               {
					        	            	   byte[] mes9=sh.getBody();
  							                   if(mes9!=null){
 							                	   String message = new String(mes9, "utf-8");
 							                	   Intent it=new Intent(context, MyDialog.class);
 							                	   it.putExtra("dialogtype", 4);
 							                	   it.putExtra("title", message);
 							                	   it.putExtra("from", from);
 							                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 							                	   startActivity(it);
 							                   }
					        	               
				        	               }
				        	                break;
				        	               case 10:
				        	            	   System.out.println("好友请求返回");
				        	            	   byte[] mes10=sh.getBody();
				        		                   if(mes10!=null){
				        		                	   int isaggress=SocketIO.bytesToInt(mes10);
				        		                	   String s="对方拒绝添加好友";
				        		                	   if(isaggress==1){
				        		                		   s="添加好友成功";
				        		                	   }
				        		                	   Intent it=new Intent(context, MyDialog.class);
				        		                	   it.putExtra("dialogtype", 2);
				        		                	   it.putExtra("title", s);
				        		                	   it.putExtra("from", from);
				        		                	   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        		                	   startActivity(it);
				        		                   }
				        	               break;
				        	               default:
			        	                }
			           		        }
			                   }
				           }catch(IOException ex){
								reconection();
						       ex.printStackTrace();
						   }
				 }
			 };
			 mythread.start();
	 }
	 //接收界面发来的广播请求
	 public class myLocationReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				System.out.println("后台服务接收广播");
				Bundle bundle=intent.getExtras();
				// A missing TStype reads as 0, which matches no case.
				short type=bundle.getShort("TStype");
				
				// A destid extra replaces the shared to field. That target then stays in effect
				// for later commands until another destid or an incoming header changes it.
				int destid=bundle.getInt("destid",-1);
				if(destid!=-1){
					to=destid;
				}
				// With no socket or stream, the command is dropped, a toast is shown and a
				// reconnect starts.
				if(socket==null){
						Toast.makeText(getApplicationContext(),"与服务器断开连接", Toast.LENGTH_SHORT).show();
						reconection();
				}else if(os==null){
						Toast.makeText(getApplicationContext(),"与服务器断开连接", Toast.LENGTH_SHORT).show();
						reconection();
				}else{
					switch(type){
					
					/*添加地理位置请求*/
					case 1:
		   					   {
		   						 System.out.println("发送地理位置请求："+myid+"   "+to);
		   						 // Sends a location request to the current target; the reply
		   						 // arrives later as incoming command 7.
		   						 SocketIO.sendLocation(context, myid, to, callid, os, true, 1);
		   						 callid++;
		   						 Toast.makeText(context, "定位请求已发送！", Toast.LENGTH_SHORT).show(); 
		   					    }
		   					 break;
					case 2:// 发送消息
	   				   {
	   					   System.out.println("是否重连"+isreconnect);
	   					     if(!isreconnect){//是否处于重连中是的话不发送聊天
				                 // The message is queued with to as fid and myid as sender, using
				                 // the sendtime passed in by the screen. SendMes then writes it
				                 // right away; if writing fails it stays queued.
				                 String mes = bundle.getString("content");
				                 String addtime =bundle.getString("sendtime");
				                 bundle.getString("fromfriendname");
				                 SimpleDateFormat sDateFormat = new SimpleDateFormat(
		    						"yyyy/MM/dd");
				                 String  sendday= sDateFormat.format(new java.util.Date()); 
							    //封装消息
				                 ChatMessage  chatmes=new ChatMessage();
				                 chatmes.setFid(to);
				                 chatmes.setMyid(myid);
				                 chatmes.setContent(mes);
				                 chatmes.setSendtime(addtime);
				                 chatmes.setPeoname(friendname);
	   					     if(sendmessage==null){
					    		  sendmessage=new ArrayList<ChatMessage>();
					    	   }
					    	 sendmessage.add(chatmes);
					    	 SendMes(sendday);
	   					     }
	   				     }
	   				     break;
	   				 case 3:
	   					 {
	   						 // Chatson 1 or 0 sets isload; any other value leaves it unchanged.
	   						 short chatson=bundle.getShort("Chatson");
	   						 if(chatson==1){
	   							 isload=true;
	   						 }else if(chatson==0){
	   							 isload=false;
	   						 }
	   					 }
	   					break;
					case 4:
		   				{
		   				       // loginon 1 or 0 sets islogin; any other value leaves it unchanged.
		   				       short loginon=bundle.getShort("loginon");
		   				       if(loginon==1){
		   				    	   islogin=true;
		   				       }else if(loginon==0){
		   				    	   islogin=false;
		   				       }
		   				       System.out.println("登陆状态："+islogin);
		   				}
		   				  break;
					case 5://设置聊天好友ID
	   				       {
	   				    	   // Uses destid directly, so a broadcast without destid sets -1 and
	   				    	   // no incoming sender counts as the open chat.
	   				    	   chatfriendid=destid;
	   				       }
	   				       break;
					case 7:
	   				{
	   						// Answers a friend's location request, passing the isaggress consent
	   						// flag from the screen.
	   						boolean isaggress=bundle.getBoolean("isaggress");
	   				   		SocketIO.sendQuestLocation(context, myid, to, callid, os,isaggress,1);
	   				   		callid++;
	   				}
	   				  break;
					case 8:
	   					{
		   					// Returns the cached messages from the current target to the chat
		   					// screen as Chattype 2; chatinfo is null when the cache is empty.
		   					ArrayList<ChatMessage> mesinfo=receiveMes(to);
		   					Intent intent0 = new Intent();
		                       Bundle cbundle=new Bundle();
		                       cbundle.putShort("Chattype", (short)2);
		                       cbundle.putInt("from",to);
		                       cbundle.putSerializable("chatinfo",mesinfo);
		                       intent0.putExtras(cbundle);
		                       intent0.setAction("kszj.kwt.chat");
		                       sendBroadcast(intent0);
	   					}
		   				break;
					case 9:
	   					{
	   						// Clears the cached messages from the current target, typically after
	   						// case 8 has handed them over.
	   						removeMes(to);
	   					}
	   					break;
					case 10:
						{
							// Replaces the whole friend list with the one supplied by the screen;
							// nothing is sent to the server.
							friendlist=(ArrayList<HashMap<String, Object>>) bundle.getSerializable("friends");

						}
					   break;
					case 11:
						{
							// A fixed file-sent text with the user's short name is sent as an
							// ordinary chat message, then stored as outgoing with flag "0".
							String mes=username+"给你发送了文件";
							String addtime =NewChat.getnowtime();
		   					SimpleDateFormat sDateFormat = new SimpleDateFormat(
   						"yyyy/MM/dd");
							String  sendday= sDateFormat.format(new java.util.Date()); 
					   		SocketIO.sendMes(mes,myid, to, callid, os,1);
					   		callid++;
		       				DataBase db=new DataBase(context);
	   						db.open();
	   						db.insert(myid+"",to+"", "我",mes, addtime, sendday,"0");
	   						db.close();
						}
					    break;
					case 12:
						{
							String mes=bundle.getString("mes");
		            		// Sends a friend request carrying the screen's text to the current
		            		// target; the answer arrives later as incoming command 10.
		            		SocketIO.addFriend(mes,myid, to, callid, os,1);
				   		    callid++;
						}
			   			break;
					case 13:
						{
							final int isaggress=bundle.getInt("isaggress");
					   		// Sends this user's answer to a friend request to the current target.
					   		SocketIO.readdFriend(isaggress,myid, to, callid, os,1);
				   		    callid++;
						}
			   			break;
					case 14:
					   {
						   // Re-broadcasts the cached friend list without asking the server.
						   refreshFriends();
					   }
					   break;
					}
				}
			}catch(Exception e){
				Toast.makeText(TS2.this, "与服务器断开连接，正在重连！", Toast.LENGTH_SHORT).show(); 
                System.out.println("与服务器断开连接");
                reconection();
                e.printStackTrace();
			}
				
		}
		
		 
	 }
}
