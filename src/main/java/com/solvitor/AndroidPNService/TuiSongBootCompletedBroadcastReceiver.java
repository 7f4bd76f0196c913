/*
 * Restarts the push service shortly after a broadcast arrives. onReceive saves the context in
 * mContext and posts message code -203 with a one-second delay. The handler then reads mContext
 * and looks for the TuiSongService class among running services; if it is absent and TuiSongTools
 * holds a non-empty app id, it starts the service through TuiSongConfig.startService with icon id
 * 0.
 */
package com.solvitor.AndroidPNService;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class TuiSongBootCompletedBroadcastReceiver extends BroadcastReceiver {
	private Context mContext;
    
    /**
     * Only code -203 does any work; every other message code falls through to the default branch.
     */
    private Handler handler=new Handler(){
    	public void handleMessage(Message msg){
    		switch (msg.what) {
			case  -203:
				String servicename="com.solvitor.AndroidPNService.TuiSongService";
				Boolean isRunning =isServiceExisted(mContext,servicename);
				
				if(!isRunning)
				{
					String appid =TuiSongTools.getAppId(mContext);
					if(appid != null && appid.length()>0)
					{
						    TuiSongConfig.startService(mContext,TuiSongTools.getAppId(mContext), 0);
					}
				}

	    		break;
	    	default:
		    	break;
    		}
    	}
    };
   
	 /**
	  * Walks each RunningServiceInfo from ActivityManager and returns true at the first one whose
	  * class name matches className ignoring case; an empty list yields false.
	  */
	 public static  boolean isServiceExisted(Context context, String className) 
	 {   
		  boolean isExisted = false;  
		  ActivityManager am = (ActivityManager) context  
		                    .getSystemService(Context.ACTIVITY_SERVICE);  
		        List<ActivityManager.RunningServiceInfo> list =  
		              am.getRunningServices(Integer.MAX_VALUE); 
			if(list.size() >0)
			{
		        for (int i = 0; i < list.size(); i++) 
		        {  
		           ActivityManager.RunningServiceInfo info =  
		         list.get(i); 
		        ComponentName service = info.service;  
		      
		          if (service.getClassName().equalsIgnoreCase(className)) 
		          {  
		              isExisted = true;  
		              break;  
		            }  
		        }  
			}
	        return isExisted;       
	    }  
	    
	   
@Override
public void onReceive(Context context, Intent intent) {
	// Stored because the delayed handler reads it a second later; a newer broadcast overwrites it.
	mContext =context;

		// check the push service one second later and start it if it is not running
		Message msg =new Message();
		msg.what=-203;
		handler.sendMessageDelayed(msg, 1000);
	
}


}
