/*
 * Gives apps a static entry point to the push service. init stores the app id and notification
 * icon through TuiSongTools and then starts TuiSongService; the setters forward to TuiSongTools.
 * The Read and get methods inspect the launching Activity's intent extras (istuisong, TuisongId,
 * mesid, tuisongmes, tuisongtitle). They cancel the notification with that id and broadcast action
 * com.solvitor.tuisong with tuisongtype 3 and the mesid, while stopService sends the same action
 * with type 5. The dialog and message variants record the shown id and clear istuisong, so each
 * notification is handled once.
 */
package com.solvitor.AndroidPNService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class TuiSongConfig 
{
	public static void  setAppId(Activity context,String appid)
	{
		 TuiSongTools.setAppId(context, appid);
	}
	/**
	 * Nothing is stored or started unless appid is non-null and non-empty; otherwise only a log
	 * line is written.
	 */
	public static void  init(Activity context,String appid,int iconid)
	{
		if(appid !=null && appid.length() !=0)
		{
			setAppId(context,appid);
			TuiSongTools.setNotificationIcon(context,iconid,appid);
			startService(context,appid, iconid);
		}
		else
		{
			Log.v("hzlhTS","请设置企业ID号");
		}
		
	}
	public static void setUserId(Context context,String userid) 
	{
		 TuiSongTools.setUserId(context,userid);
	}
	public static void setUserMes(Context context,String mes,String appid) 
	{
		 TuiSongTools.setUserMes(context,mes, appid);
	}

	/**
	 * Creates a TuiSongService object directly and calls its startsevice with the context and app
	 * id.
	 */
	public static void startService(Context context,String appid,int iconid)
	{
		TuiSongService ts =new TuiSongService();
		ts.startsevice(context,appid);
	}
	public static void cancleNotification(Context context,int tuisongid)
	{
		NotificationManager nm=(NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);  
		nm.cancel(tuisongid); 
	}
	public static void setNotificationTag(Context context,int tag)
	{
		 TuiSongTools.setNotificationTag(context, tag);
	}


	/**
	 * Cancels the notification whose id is in TuisongId (0 if missing) and broadcasts the read
	 * report; the extras are left unchanged, so a second call repeats both steps.
	 */
	public static void ReadNotifi(Activity context)
	{
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{
				int tuisongid=b.getInt("TuisongId", 0);
				System.out.println("notifiId:"+tuisongid);
				TuiSongConfig.cancleNotification(context, tuisongid);
				
				
				Intent it=new Intent();
	    		it.setAction("com.solvitor.tuisong");
	    		it.putExtra("tuisongtype",3);
	    		it.putExtra("mesid", b.getString("mesid"));
	    		context.sendBroadcast(it);

			}
		}

	}
	/**
	 * Works from the stored current-notification record instead of the intent. When the stored
	 * message is non-empty, the stored id must parse as an integer, and all three records are then
	 * reset to empty strings so the next call does nothing.
	 */
	public static void ReadNotifi(Activity context,String appid)
	{
		String mes=TuiSongTools.getCurNotifiMes(context,appid);
		String mesid=TuiSongTools.getCurNotifiMesId(context,appid);
		String tuisongid= TuiSongTools.getCurNotifiId(context,appid);
		if(mes != null && mes.length()>0)
		{
			TuiSongConfig.cancleNotification(context,Integer.valueOf(tuisongid));
			Intent it=new Intent();
    		it.setAction("com.solvitor.tuisong");
    		it.putExtra("tuisongtype",3);
    		it.putExtra("mesid", mesid);
    		context.sendBroadcast(it);
			TuiSongTools.setCurNotifiId(context, "", appid);
			TuiSongTools.setCurNotifiMes(context, "", appid);
			TuiSongTools.setCurNotifiMesId(context, "", appid);
		}
	}
	public static void ReadNotifiForDialog(final Activity context,String appid)
	{
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{
				Log.v("hzlhTS","推送处理！");
				int tuisongid=b.getInt("TuisongId", 0);
				int showmesid=TuiSongTools.getshowMesId(context,appid);
				// Skips a notification already handled: with TuisongId 7 and stored show id 7
				// nothing happens, while 8 against 7 cancels, reports, shows the dialog and stores
				// 8.
				if(tuisongid !=showmesid)
				{
					System.out.println("notifiId:"+tuisongid);
					TuiSongConfig.cancleNotification(context, tuisongid);
					
					Intent it=new Intent();
		    		it.setAction("com.solvitor.tuisong");
		    		it.putExtra("tuisongtype",3);
		    		it.putExtra("mesid", b.getString("mesid"));
		    		context.sendBroadcast(it);
		    		TuiSongTools.setCurNotifiId(context, "", appid);
					TuiSongTools.setCurNotifiMes(context, "", appid);
					TuiSongTools.setCurNotifiMesId(context, "", appid);
					final String tuisongmes=b.getString("tuisongmes");
					Dialog d=new AlertDialog.Builder(context)
						.setTitle("推送信息")
						.setMessage(tuisongmes)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								
							}})
					.create();
					d.show();
		    		// Storing the id and writing istuisong false back into the intent keep later
		    		// calls on this intent from showing the same message again.
		    		TuiSongTools.setshowMesId(context, tuisongid,appid);
		    		b.putBoolean("istuisong", false);
		    		context.getIntent().replaceExtras(b);
				}
			}

		}		
	}
	/**
	 * Same steps as ReadNotifiForDialog without the dialog; returns the tuisongmes extra, or an
	 * empty string when the intent is not a push or its id was already shown.
	 */
	public static String ReadNotifiForMes(final Activity context,String appid)
	{
		String tuisongmes="";
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{
				Log.v("hzlhTS","推送处理！");
				int tuisongid=b.getInt("TuisongId", 0);
				int showmesid=TuiSongTools.getshowMesId(context,appid);
				if(tuisongid !=showmesid)
				{
					System.out.println("notifiId:"+tuisongid);
					TuiSongConfig.cancleNotification(context, tuisongid);
					
					Intent it=new Intent();
		    		it.setAction("com.solvitor.tuisong");
		    		it.putExtra("tuisongtype",3);
		    		it.putExtra("mesid", b.getString("mesid"));
		    		context.sendBroadcast(it);
		    		TuiSongTools.setCurNotifiId(context, "", appid);
					TuiSongTools.setCurNotifiMes(context, "", appid);
					TuiSongTools.setCurNotifiMesId(context, "", appid);
					tuisongmes=b.getString("tuisongmes");
		    		TuiSongTools.setshowMesId(context, tuisongid,appid);
		    		b.putBoolean("istuisong", false);
		    		context.getIntent().replaceExtras(b);
				}
			}

		}
		return tuisongmes;		
	}
	/**
	 * Returns an empty string unless istuisong is true, else the tuisongtitle extra, which is null
	 * if absent.
	 */
	public static String  getNotifiTitle(Activity context)
	{
		String tuisongtitle="";
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{	
		    		tuisongtitle=b.getString("tuisongtitle");
			}
		}
		return tuisongtitle;	
		
	}
	public static String  getNotifiMes(Activity context)
	{
		String tuisongtmes="";
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{	
		    		tuisongtmes=b.getString("tuisongmes");
			}
		}
		return tuisongtmes;	
		
	}
	
	/**
	 * Does not stop the service itself; it only broadcasts tuisongtype 5 to whatever receives the
	 * action.
	 */
	public static void stopService(Context context)
	{
		Intent it=new Intent();
		it.setAction("com.solvitor.tuisong");
		it.putExtra("tuisongtype",5);
		context.sendBroadcast(it);
	}
	/**
	 * Turns false once ReadNotifiForDialog or ReadNotifiForMes has cleared istuisong in the
	 * intent.
	 */
	public static boolean  isTuisongMes(Activity context)
	{
		boolean istuisongmes=false;
		Bundle b=context.getIntent().getExtras();
		if(b != null)
		{
			boolean istuisong=b.getBoolean("istuisong",false);
			if(istuisong)
			{
				istuisongmes=true;
			}
		}
		return istuisongmes;
		
	}
	
	
	

}
