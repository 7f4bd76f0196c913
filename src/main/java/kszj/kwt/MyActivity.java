/*
 * Abstract base activity that installs a process-wide crash handler and listens for an app-wide
 * exit broadcast. Its onCreate sets the handler, then runs the subclass hook onCreate(), and then
 * registers ExitListenerReceiver, which onDestroy unregisters again. When that receiver fires, it
 * stops the upload service and reads the "openservice" preference. It then either stops TService
 * or sends a background-mode broadcast, and it ends the process in both cases. The static
 * checkNetworkInfo reports whether a mobile or wifi link is up or coming up.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.zenretec.kaowu.shijuanmanage.ShiJuanUploadService;

public abstract class MyActivity extends Activity{
	private ExitListenerReceiver exitre;
	protected void onDestroy() 
	{
		unregisterReceiver(exitre);
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Thread.setDefaultUncaughtExceptionHandler is static, so each MyActivity that is created
		// replaces the handler with one bound to the newest instance.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.out.println(ex.getLocalizedMessage());
				
				MyActivity.this.finish();
				Bundle cbundle = new Bundle();
				// Before exiting, the handler sends TStype 15 with destid -1 on the location
				// action, and setPackage keeps the broadcast inside this app.
				cbundle.putShort("TStype", (short) 15);
				cbundle.putInt("destid",-1);
				Intent cintent = new Intent();
				cintent.putExtras(cbundle);
				cintent.setAction("kszj.kwt.location");
				cintent.setPackage(getPackageName());
				sendBroadcast(cintent);
				System.exit(0);
			}
			
		});
		onCreate();
		RegListener();
	}
	public abstract void onCreate();
	public void RegListener() 
	{
		// The action is the package name plus ".ExitListenerReceiver", so only broadcasts built
		// the same way reach this receiver.
		exitre = new ExitListenerReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(getPackageName() + "." + "ExitListenerReceiver"); 
		registerReceiver(exitre,intentfilter);
	}
	class ExitListenerReceiver extends BroadcastReceiver 
	{       
		public void onReceive(Context context, Intent intent) 
		{    
			boolean ifipenservice = MyActivity.this.getSharedPreferences("userinfomation", Context.MODE_PRIVATE).getBoolean("openservice", false);
			Intent uploadIntent = new Intent(context,ShiJuanUploadService.class);
			// The upload service is stopped whatever the preference says; only TService depends on
			// it.
			context.stopService(uploadIntent);
			if(ifipenservice==false)
			{
				System.out.println("关闭服务");
				if(Login.isServiceExisted(getApplicationContext(), "kszj.kwt.TService"))
				{
					Intent TSintent = new Intent(context,TService.class);
					context.stopService(TSintent);
				}
				MyActivity.this.finish();
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage("包路径");
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			else
			{
				// With "openservice" true, TService is left running and gets TStype 4 with loginon
				// 0 instead of a stop.
				System.out.println("服务后台运行");
				Bundle cbundle1 = new Bundle();
				cbundle1.putShort("TStype", (short) 4);
				cbundle1.putShort("loginon",(short)0);
				Intent cintent = new Intent();
				cintent.putExtras(cbundle1);
				cintent.setAction("kszj.kwt.location");
				cintent.setPackage(getPackageName());
				sendBroadcast(cintent);
			}
			// The process is killed at the end of the first branch, so this cleanup and second
			// kill run after the background-mode branch.
			MyActivity.this.finish();
			((Activity) context).finish();
			KWTApp.friendlist=null;
			if(KWTApp.kwtapp.mBMapMan!=null)
			{
				KWTApp.kwtapp.mBMapMan.destroy();
		        KWTApp.kwtapp.mBMapMan=null;
			}
	             android.os.Process.killProcess(android.os.Process.myPid());
	             System.exit(0);
		}
	} 
	public static boolean checkNetworkInfo(Context context) 
	{
		// isOk is true throughout, so the method returns true when a link is found and false
		// (!isOk) otherwise, including after any exception.
		boolean isOk = true;
		ConnectivityManager conMan;
		try {
			conMan = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
			NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
			// A missing NetworkInfo keeps that link at DISCONNECTED; for example, no mobile info
			// plus wifi CONNECTING still returns true.
			NetworkInfo mobileinfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (mobileinfo != null) {
				mobile = mobileinfo.getState();
			}
			NetworkInfo wifiinfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiinfo != null) {
				wifi = wifiinfo.getState();
			}
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING
					|| wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				return isOk;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return !isOk;
	}
}
