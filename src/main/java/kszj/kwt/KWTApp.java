/*
 * Application subclass that stores itself in the static kwtapp, starts the Baidu map manager and
 * configures a LocationClient with MyLocationListener. The listener drops the first two location
 * callbacks and accepts only later fixes with positive latitude and longitude. Each accepted fix
 * is compared with the last stored location; if one exists the client is stopped, and a move over
 * 100 m sends a "kszj.kwt.mainfriend" broadcast. The fix is then stored as the new baseline. The
 * class also holds process-wide statics (friend list, cookies, location client) and a cookie store
 * reached through getCookie/setCookie.
 */
package kszj.kwt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.tools.MyToos;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class KWTApp extends Application{  
    /**
     * Created lazily in initEngineManager and destroyed and cleared in onTerminate.
     */
    public  BMapManager mBMapMan = null;  	
      /** The map key for the 1.x init(key, listener); the key itself is not in this source. */
      public static String mStrKey = "";
      /**
       * Updated by MyGeneralListener.onGetPermissionState from the map SDK's permission result.
       */
      boolean m_bKeyRight = true;  
      //好友列表
      public static ArrayList<HashMap<String, Object>> friendlist;
      public static List<Cookie> cookies;
      private CookieStore cookiestore;
      public static KWTApp kwtapp;
      private MyLocationListener mMyLocationListener;
      public static LocationClient mLocationClient = null;
      
      
      /**
       * Counts every location callback for the whole process; nothing in this class resets it.
       */
      public static int requesttimes = 0;
      @Override
      public void onCreate(){
  	   // Set before anything else because initEngineManager and MyGeneralListener reach the
  	   // application context through this static.
  	   kwtapp = this;
  	  super.onCreate();  	  
  	   this.initEngineManager(this);
  	   
  	   // The client must exist before setLocationOption, which applies its options to this static
  	   // field.
  	   mLocationClient = new LocationClient(this);
  	   mMyLocationListener = new MyLocationListener();
  	   mLocationClient.registerLocationListener( mMyLocationListener );    //注册监听函数
  	   this.setLocationOption();
     }
      
      @Override
      public void onTerminate(){
    	  if (mBMapMan != null){  
    		  mBMapMan.destroy();  
    		  mBMapMan = null;  
    		  }  
    	  super.onTerminate();  
      }
      

    public CookieStore getCookie() {
  	return cookiestore;
    }

       public void setCookie(CookieStore cks) {
  	this.cookiestore = cks;
       }
       
       public void setLocationOption(){
      	 //LocationClientOption 该类用来设置定位SDK的定位方式 
          LocationClientOption option = new LocationClientOption();
          option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
          option.setCoorType("gcj02");  //返回的定位结果坐标系，默认gcj02
          option.setOpenGps(true);//打开gps 
      	// 20000 ms asks for a fix every 20 seconds.
      	option.setScanSpan(20000);
      	//可选，设置发起定位请求的间隔，int类型，单位ms，如果设置为0，则代表单次定位，即仅定位一次，默认为0如果设置非0，
      	//需设置1000ms以上才有效

      	option.setIsNeedAddress(true);
      	//可选，设置是否需要地址信息，默认不需要 

          option.setNeedDeviceDirect(true);
          //可选，设置是否需要设备方向 

      	mLocationClient.setLocOption(option);
	}
      
      
    public class MyLocationListener implements BDLocationListener{

     	@Override  
      public void onReceiveLocation(BDLocation location) {  
     		// The first two callbacks are ignored; for example the third call makes requesttimes 3
     		// and is the first one processed.
     		requesttimes++;
     		if(requesttimes >=3){
                // The code treats type 602 as a key mismatch, as its log message says, and
                // processes nothing else for it.
                if (location.getLocType() == 602){
                	System.out.println("百度地图key不匹配");
                }
               else{
            	 System.out.println("百度地图定位成功.............."+location.getLatitude()+" lng:"+location.getLongitude());
                    // Rejects zero coordinates, and also any fix with a southern latitude or
                    // western longitude.
                    if(location.getLatitude()>0 && location.getLongitude() >0){
            	        HashMap<String, Object> lastlocation = MyToos.getLocalLocation(KWTApp.this);
            	        if(lastlocation!=null){
                             // Stored lat/lng are parsed from text and scaled to integer
                             // microdegrees, e.g. 31.123456 becomes 31123456.
                             GeoPoint pt1 = new GeoPoint((int) (Double.valueOf(lastlocation.get("lat").toString())*1E6),(int)(Double.valueOf(lastlocation.get("lng").toString())*1E6));
                             GeoPoint pt2 = new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
                             double distance = DistanceUtil.getDistance(pt1,pt2);
                             // The client is stopped only when a previous location exists; on the
                             // first stored fix it keeps running.
                             mLocationClient.stop();
                             if(distance > 100)  {  //距离变化超过100m时发送广播
                                 Bundle bundle = new Bundle();
   		                         // Maintype is written as a short, so receivers must read it with
   		                         // getShort.
   		                         bundle.putShort("Maintype", (short) 16);
                                 Intent friendIntent = new Intent();
   					             friendIntent.putExtras(bundle);
   					             friendIntent.setAction("kszj.kwt.mainfriend");  
    					         sendBroadcast(friendIntent );
                             	}
                         	}
                          // Every accepted fix becomes the new baseline, whether or not it moved
                          // more than 100 m.
                          MyToos.setLocalLocation(KWTApp.this, location.getLatitude(), location.getLongitude(),location.getTime());
                    	}
                }

     	}
     }  
     
     @Override  
	public void onReceivePoi(BDLocation poiLocation) {  

  }
    }
      
      /**
       * Reuses an existing manager and only creates one when none exists; if init fails, a toast
       * is shown and the manager is kept.
       */
      public void initEngineManager(Context context) {  
        if (mBMapMan == null) {  
            mBMapMan = new BMapManager(context);  
        }  
  
        if (!mBMapMan.init(new MyGeneralListener())) {  
            Toast.makeText(KWTApp.kwtapp.getApplicationContext(),  
                    "百度地图初始化错误!", Toast.LENGTH_LONG).show();  
        }  
    }  
  
     // 常用事件监听，用来处理通常的网络错误，授权验证错误等 
    public static class MyGeneralListener implements MKGeneralListener {  
        @Override 
        public void onGetNetworkState(int iError) {  
            // Only codes 2 and 3 produce a toast; any other network state is ignored.
            if (iError == 2) {  
               Toast.makeText(KWTApp.kwtapp.getApplicationContext(), "您的网络出错啦！",  
                        Toast.LENGTH_LONG).show();  
            }  
            else if (iError == 3) {  
                Toast.makeText(KWTApp.kwtapp.getApplicationContext(), "输入正确的检索条件！",  
                        Toast.LENGTH_LONG).show();  
            } 
        }  
  
        @Override  
        public void onGetPermissionState(int iError) {  
                // Any non-zero permission result marks the key as wrong, and 0 marks it as right
                // again.
                if (iError !=  0) {  
                Toast.makeText(KWTApp.kwtapp.getApplicationContext(),  
                              "百度地图提醒您请输入正确的授权Key,并检查您的网络连接是否正常！error: "+iError, Toast.LENGTH_LONG).show();  
                KWTApp.kwtapp.m_bKeyRight = false;  
                              }
                else{ KWTApp.kwtapp.m_bKeyRight = true;  }
        }}}
