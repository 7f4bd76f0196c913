/*
 * Static helpers that keep push-service settings in one private SharedPreferences file and query
 * Android system services. Each setter opens a fresh editor and commits synchronously, so its
 * write is stored when it returns and any later getter sees it. Many keys are prefixed with the id
 * returned by getAppId, which reads what setAppId stored. That prefix decides where the per-app
 * user id, change flag, push id and login status land. Other keys take an explicit appid argument
 * or are shared by all apps, and the network and service checks only read ConnectivityManager and
 * ActivityManager.
 */
package com.solvitor.AndroidPNService;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.List;

public class TuiSongTools {
	public static final String TUISONGACTION = "com.solvitor.tuisong";    //推送消息处理关键字
	public static final String TUISONGACTIONNOID = "TuisongId";    //推送notifyID
	public static final String TUISONGACTIONMESID = "mesid";  //推送的消息ID
	public static final String TUISONGNOTIFY_MES = "tuisongmes";  //推送消息内容
	public static final String TUISONGNOTIFY_TITLE = "tuisongtitle";  //推送title
	public static final String TUISONGACTIONTYPE = "tuisongtype";  //推送消息处理类型
	public static final int TUISONGACTIONTYPE_STOPSERVICE = 5;  //推送消息处理类型,为5 停止服务.
	public static final int TUISONGACTIONTYPE_READMES = 3;  //推送消息处理类型,为3 已读消息.
	
	/**
	 * Name of the single preferences file behind every getter and setter here; every open uses
	 * MODE_PRIVATE.
	 */
	private static final String UserFileName = "tuisonguserinfomation";
	/**
	 * Host and port are kept as strings under keys with no app prefix, so all app ids share one
	 * server address; getSavedIP and getSavedPort return null until this has run.
	 */
	public static void SaveIPandPort(Context ctx ,String userIP,String userPort){
		SharedPreferences.Editor sharedata1 =ctx.getSharedPreferences(UserFileName,
				Context.MODE_PRIVATE).edit();
		sharedata1.putString("user.ip",userIP);
		sharedata1.putString("user.port", userPort);
		sharedata1.commit();
	}
	public static String getSavedIP(Context ctx) {
		SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
				Context.MODE_PRIVATE);
		String userId = sharedata1.getString("user.ip", null);
		return userId;
	}
	public static String getSavedPort(Context ctx) {
		SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
				Context.MODE_PRIVATE);
		String userId = sharedata1.getString("user.port", null);
		return userId;
	}
    /**
     * Stored under the app-prefixed "_user.userid" key, which is separate from the key used by
     * setUserId and getUserId; setUseridLodin reads this value to detect a change of user.
     */
    public static void SaveUserid(Context ctx ,String userid){
        SharedPreferences.Editor sharedata1 =ctx.getSharedPreferences(UserFileName,
        Context.MODE_PRIVATE).edit();
        sharedata1.putString(getAppId(ctx)+"_user.userid", userid);
        sharedata1.commit();
    }
    public static String getSavedUserId(Context ctx) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userid = sharedata1.getString(getAppId(ctx)+"_user.userid", null);
        return userid;
    }

    /**
     * Keeps the push id under the app-prefixed "_user.id" key; getSavedTuiSongId returns null
     * until it is set.
     */
    public static void SaveTuiSongId(Context ctx ,String userid){
        SharedPreferences.Editor sharedata1 =ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString(getAppId(ctx)+"_user.id", userid);
        sharedata1.commit();
    }
    public static String getSavedTuiSongId(Context ctx) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userid = sharedata1.getString(getAppId(ctx)+"_user.id", null);
        return userid;
    }
    /**
     * Records whether the login user differs from the one last saved. The flag becomes true and
     * the new id is saved when nothing or an empty id was stored, or when the ids differ. It
     * becomes false when they match ignoring case. Example: with "Alice" stored, login "alice"
     * gives false and keeps "Alice", while login "bob" gives true and stores "bob".
     */
    public static void setUseridLodin(Context ctx,String userid){
        SharedPreferences.Editor sharedata1 =ctx.getSharedPreferences(UserFileName,Context.MODE_PRIVATE).edit();
        String localid= TuiSongTools.getSavedUserId(ctx);
        // SaveUserid opens and commits its own editor, so the new id is written before this editor
        // commits the flag.
        if (localid==null||localid.length()==0 ) {
            sharedata1.putBoolean(getAppId(ctx)+"_ischangeuser", true);
            SaveUserid(ctx,userid);
            sharedata1.commit();
        }
        else {
            if (localid.equalsIgnoreCase(userid)) {
                sharedata1.putBoolean(getAppId(ctx)+"_ischangeuser", false);

                sharedata1.commit();
            }
            else {
                sharedata1.putBoolean(getAppId(ctx)+"_ischangeuser", true);
                SaveUserid(ctx,userid);
                sharedata1.commit();
            }
        }
    }

    /**
     * Overwrites the change flag that the String overload computes, without touching the saved
     * user id.
     */
    public static void setUseridLodin(Context ctx,boolean issuccess) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName, Context.MODE_PRIVATE).edit();

        sharedata1.putBoolean(getAppId(ctx) + "_ischangeuser", issuccess);
        sharedata1.commit();
    }
    /**
     * Returns false when neither overload has run for the current app id.
     */
    public static boolean getUserLoginChange(Context ctx){
        SharedPreferences sharedata1 =ctx.getSharedPreferences(UserFileName, Context.MODE_PRIVATE);
        boolean userid=sharedata1.getBoolean(getAppId(ctx)+"_ischangeuser",false);

        return userid;
    }
    /**
     * 设置appId，并记录调用该方法的Activity类名
     */
    public static void setAppId(Activity ctx, String appid) {
        // The app id goes under a fixed, unprefixed key because getAppId has to find it before any
        // prefix is known; the caller's Activity class name is then stored per app id for
        // getAppStarname.
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString("_tuisong_app_id", appid);
        // getClass() gives the runtime class, so if the caller is a subclass, the subclass name is
        // what gets recorded.
        String actname=ctx.getClass().getName();
        if (actname!=null&&actname.length()>0)
        {
            sharedata1.putString("_tuisong_app_activityname_"+appid,actname);
        }
        sharedata1.commit();

    }

    /**
     * 获得appid
     *
     * @return appid值
     */
    public static String getAppId(Context ctx) {
        // This default applies until setAppId runs, and every prefixed key is built from this
        // value, so keys written before and after setAppId land under different names.
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,Context.MODE_PRIVATE);
        String appid = sharedata1.getString("_tuisong_app_id", "");
        return appid;
    }

    public static String getAppStarname(Context ctx,String appid)
    {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,Context.MODE_PRIVATE);
        // An empty result means setAppId was never called with this appid.
        String id= sharedata1.getString("_tuisong_app_activityname_"+appid,"");
        return id;
    }
    /**
     * 设置UserId
     */
    public static void setUserId(Context ctx, String userId) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString(getAppId(ctx)+"_tuisong_user_id", userId);
        sharedata1.commit();

    }

    /**
     * 获得userid，未设置时使用 ANDROID_ID
     *
     * @return userId值
     */
    public static String getUserId(Context ctx) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userId = sharedata1.getString(getAppId(ctx)+"_tuisong_user_id", null);
        // Falls back to the device's ANDROID_ID only when nothing is stored; a stored empty string
        // is returned as is.
        if (userId == null) {
            userId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return userId;
    }

    /**
     * 设置userMes
     */
    public static void setUserMes(Context ctx, String userMes,String appid) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        // Keyed by the appid argument rather than getAppId, so any app id's message text can be
        // read or written regardless of the current one.
        sharedata1.putString(appid+"_tuisong_user_mes", userMes);
        sharedata1.commit();

    }

    /**
     * 获得userMes
     *
     * @return userMes值
     */
    public static String getUserMes(Context ctx,String appid) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userMes = sharedata1.getString(appid+"_tuisong_user_mes", "");
        return userMes;
    }

    /**
     * 设置通知栏通知响应
     */
    public static void setNotificationTag(Context ctx, int tag) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        // One tag shared by all app ids, stored as an int; getNotificationTag turns it into text.
        sharedata1.putInt("tuisong_intent_tag", tag);
        sharedata1.commit();

    }

    /**
     * 获得通知栏通知响应
     *
     */
    public static String getNotificationTag(Context ctx) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        // contains() tells a never-set tag, returned as an empty string, apart from a stored int,
        // returned as its decimal text; a stored 7 gives "7" and a stored 0 gives "0".
        String tag = sharedata1.contains("tuisong_intent_tag")
                ? String.valueOf(sharedata1.getInt("tuisong_intent_tag", 0)) : "";
        return tag;
    }

    /**
     * 设置登录状态
     */
    public static void setLoginStatus(Context ctx, Boolean islogin) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putBoolean(getAppId(ctx)+"_tuisong_loginstatus", islogin);
        sharedata1.commit();

    }

    /**
     * 获得登录状态
     *
     * @return 登录状态值
     */
    public static Boolean getLoginStatus(Context ctx) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        // Defaults to false when no status was saved under the current app id.
        Boolean tag = sharedata1.getBoolean(getAppId(ctx)+"_tuisong_loginstatus", false);
        return tag;
    }

    /**
     * 取得应用程序名称
     */
    public static String getApplicationName(Context ctx) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = ctx.getApplicationContext().getPackageManager();
            // Flag 0 requests no extra metadata, since only the label is read afterwards.
            applicationInfo = packageManager.getApplicationInfo(
                    ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);
        return applicationName;
    }

    public static boolean checkNetworkInfo(Context ctx){
        boolean hasNetWork=false;
        ConnectivityManager conMan = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        //检查网络连接
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the mobile and Wi-Fi types are asked. A null NetworkInfo, as on a device without
        // that radio, gives a null state that matches neither check.
        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
        // CONNECTING counts as available, and either type alone is enough; checking mobile first
        // only decides which branch sets the result.
        if(mobile == NetworkInfo.State.CONNECTED|| mobile== NetworkInfo.State.CONNECTING)
        {
            hasNetWork = true;
        }else if(wifi == NetworkInfo.State.CONNECTED|| wifi== NetworkInfo.State.CONNECTING)
        {
            hasNetWork = true;
        }
        return hasNetWork;
    }
    /**
     * 设置通知栏通知图标
     */
    public static void setNotificationIcon(Context ctx, int icon,String iconname) {
        // Icon resource ids are keyed by iconname, so several icons can be registered side by
        // side; getNotificationIcon returns 0 for a name never set.
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putInt("tuisong_intent_icon_"+iconname, icon);
        sharedata1.commit();

    }

    /**
     * 获得通知栏通知图标
     *
     */
    public static int getNotificationIcon(Context ctx,String iconname) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        int tag = sharedata1.getInt("tuisong_intent_icon_"+iconname, 0);
        return tag;
    }
    public static boolean isServiceExisted(Context ctx,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;
            // Class names are compared ignoring case, and the loop stops at the first match; the
            // empty-list return above gives the same false the loop would.
            if (serviceName.getClassName().equalsIgnoreCase(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    //设置当前监听的 消息内容
    public static void setCurNotifiMes(Context ctx, String userMes,String appid) {
        // The current message text, id and mesId each use their own appid-prefixed key and commit
        // separately, so the three are not written together in one step.
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString(appid+"_tuisong_curnotifi_mes", userMes);
        sharedata1.commit();

    }

    /**
     * 获得当前监听的 消息内容
     */
    public static String getCurNotifiMes(Context ctx,String appid) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        // Returns an empty string when no text was stored for this appid.
        String userMes = sharedata1.getString(appid+"_tuisong_curnotifi_mes", "");
        return userMes;
    }
    //设置当前监听的 消息 ID
    public static void setCurNotifiId(Context ctx, String id,String appid) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString(appid+"_tuisong_curnotifi_id", id);
        sharedata1.commit();

    }

    //获得当前监听的 消息 ID
    public static String getCurNotifiId(Context ctx,String appid) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userMes = sharedata1.getString(appid+"_tuisong_curnotifi_id", "");
        return userMes;
    }

    //设置当前监听的 消息 mesId
    public static void setCurNotifiMesId(Context ctx, String id,String appid) {
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putString(appid+"_tuisong_curnotifi_mesid", id);
        sharedata1.commit();

    }

    //获得当前监听的 消息 mesId
    public static String getCurNotifiMesId(Context ctx,String appid) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        String userMes = sharedata1.getString(appid+"_tuisong_curnotifi_mesid", "");
        return userMes;
    }

    //设置当前显示的 消息 MesID
    public static void setshowMesId(Context ctx, int id,String appid) {
        // Stored as an int under a key that extends the mesId key name; the names differ, so this
        // value and the String mesId never overwrite each other.
        SharedPreferences.Editor sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE).edit();
        sharedata1.putInt(appid+"_tuisong_curnotifi_mesid_isshow", id);
        sharedata1.commit();

    }

    //获得当前显示的 消息 MesID
    public static int getshowMesId(Context ctx,String appid) {
        SharedPreferences sharedata1 = ctx.getSharedPreferences(UserFileName,
                Context.MODE_PRIVATE);
        // Returns 0 when nothing was stored for this appid.
        int userMes = sharedata1.getInt(appid+"_tuisong_curnotifi_mesid_isshow", 0);
        return userMes;
    }
}
