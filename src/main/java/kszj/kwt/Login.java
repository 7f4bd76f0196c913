/*
 * Signs a user in over an HTTP JSON API, stores the returned profile and session, and then opens
 * MainActivity. On every resume setPageData fills the form from stored preferences, and
 * asyncGetversion compares the server's version with the installed one. When no update is needed
 * and auto-login and remember-password are both on, it logs in with the stored credentials through
 * asyncLogin2. The login button runs checkVersion, a network check and empty-field checks before
 * making the same call. The background tasks call Userinforpost (asyncLogin also calls
 * getListpost), and the shared progress dialog's Cancel button sets flags that those tasks check
 * after each request so that late results are dropped.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.version.AutoUpdate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import kszj.tools.App;
import kszj.tools.Base64;
import kszj.tools.FileInfo;
import kszj.tools.Friend;
import kszj.tools.Installation;
import kszj.tools.MyToos;
import kszj.tools.SimpleCrypto;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends MyActivity {
    /**
     * Name of the private SharedPreferences file that holds the encrypted credentials from
     * asyncLogin and the profile that Userinforpost writes.
     */
    public static final String USERFILE = "userinfomation";

    /**
     * Replaced by getFileList with the parsed files when the server returns errorCode 0; left
     * unchanged when the server reports an error.
     */
    public static ArrayList<FileInfo> filelist;

    public static String cookiestring;

    /**
     * Base address for the applist and userfriend requests in getListpost and getFriendsList.
     */
    public static String newurl = "https://kuang.scpta.gov.cn/api/";

    /**
     * Static copy of the current session key, set by Loginpost and by a successful Userinforpost,
     * so it can be read without this activity instance.
     */
    public static String sessionKey;

    public static String sessionToken;

    /**
     * Filled, together with areaid and yourname, from the profile in a successful Userinforpost;
     * holds its initial value until then.
     */
    public static String userid = "";
    
    public static String areaid="";

    public static String yourname;
    
    /**
     * Key passed to SimpleCrypto.encrypt when asyncLogin stores the username and password in
     * USERFILE.
     */
    public static final String MasterPassword="kszjlmq123";

    /**
     * MD5 hex of the password being tried, computed by the login tasks before Userinforpost runs;
     * Userinforpost saves it under "md5password".
     */
    public static String md5pd = "";

    /**
     * Message for the last failure, written by the request methods and shown as a toast by the
     * login tasks' onPostExecute.
     */
    private String errormes;

    private FriendListReceiver friendreceiver;

    /**
     * Set by the dialog's Cancel button and cleared when each login starts; the request methods
     * check it after the network call so that a cancelled response is discarded.
     */
    private boolean isStop;

    private String loginSuccess;

    private String logining;

    private ProgressDialog pdialog;

    /**
     * Set by Cancel; the onPostExecute of asyncGetversion consumes it and ignores one version
     * result.
     */
    private boolean isCancle = false;

    /**
     * True while a version check is pending, and stays true after an update prompt; onResume
     * starts a check only when it is false.
     */
    private boolean ischeckupdate = false;

    /**
     * Holds the remember-password and auto-login preferences; setPageData loads both, and the
     * checkboxes toggle and persist them.
     */
    private boolean isrempwd = true;

    private boolean isautologin = true;

    public Vector<Activity> activitys = new Vector<Activity>();

    private EditText username = null;

    private EditText password = null;

    private ImageView isrempwd_img, isautologin_img;

    /**
     * Base address for Loginpost and getFileList; Userinforpost replaces it with its full login
     * address, query included.
     */
    private String url = "http://kwt.scpta.gov.cn:8080/v0.1/";

    /**
     * Set when the server returns a non-zero errorCode or the user presses Cancel; cleared each
     * time a login starts.
     */
    private boolean ischaoshi = false;

    private int logintimes = 0;

    /**
     * These public fields are sent as form fields by Loginpost, getFriendsList, getFileList and
     * GenerateCode; Loginpost changes method to app/getapplist, and each successful login replaces
     * session_key.
     */
    public String api_key = "android";

    public String call_id = "1310544496";

    public String format = "json";

    public String method = "";

    public String session_key = "";

    public String sig = "";

    public String verson = "v=0.1";

    /**
     * Credentials of the current attempt; the login tasks set them from their arguments before
     * Userinforpost builds its request from them.
     */
    private String pd = "";

    private String uname = "";

    /**
     * Set by Cancel and reset just before asyncLogin2 shows its dialog, so a Cancel from an
     * earlier attempt does not block the next one.
     */
    private boolean ispushcancle = false;

    /**
     * Listens for the kszj.kwt.login action registered in onCreate and lets another component push
     * a new friend list into KWTApp.friendlist.
     */
    public class FriendListReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Bundle.getShort returns 0 for a missing key, so a broadcast without LoginType is
            // handled as type 0; every other value is ignored.
            short type = bundle.getShort("LoginType");
            switch (type) {
            case 0:
                ArrayList<HashMap<String, Object>> refriends = (ArrayList<HashMap<String, Object>>) bundle
                        .getSerializable("friends");
                KWTApp.friendlist = refriends;
                break;
            }
        }
    }

    /**
     * Reruns setPageData on every resume so that the form and its listeners match the current
     * preferences, then starts a version check unless one is pending. Exceptions are printed and
     * the screen stays as it is.
     */
    protected void onResume() {
        super.onResume();
        getIntent();
        try {
            setPageData();
            if (!ischeckupdate) {
                AutoUpdate au = new AutoUpdate();
                asyncGetversion(au);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back key is consumed and handed to KaoWutong.showExit instead of closing this activity;
     * other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	KaoWutong.showExit(this);
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setActivitys(Vector<Activity> activitys) {
        this.activitys = activitys;
    }

    public Vector<Activity> getActivitys() {
        return activitys;
    }

    /**
     * Pairs with the registration in onCreate; the receiver is removed before super.onDestroy.
     */
    protected void onDestroy() {
        this.unregisterReceiver(friendreceiver);
        super.onDestroy();
    }

    /**
     * Builds the window with no title bar, panning rather than resizing for the soft keyboard,
     * loads the login layout and registers FriendListReceiver, which onDestroy unregisters.
     */
    public void onCreate() {
        System.out.println("时间错：" + System.currentTimeMillis());
        System.out.println("UUID：" + Installation.id(this));
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.login);
        friendreceiver = new FriendListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("kszj.kwt.login");
        this.registerReceiver(friendreceiver, filter);
    }

    /**
     * Two-step login. It posts the form fields to url plus account/GetSessionKey; on errorCode 0
     * it stores result as the session key, copies the client's cookies into KWTApp, switches
     * method to app/getapplist and calls getListpost. A non-zero errorCode or any exception shows
     * a toast and returns false.
     */
    public boolean Loginpost() {
        boolean success = true;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("call_id", call_id));
            params.add(new BasicNameValuePair("format", format));
            params.add(new BasicNameValuePair("method", method));
            params.add(new BasicNameValuePair("password", pd));
            params.add(new BasicNameValuePair("session_key", session_key));
            params.add(new BasicNameValuePair("username", uname));
            params.add(new BasicNameValuePair("v", "0.1"));
            
            HttpPost httpPost = new HttpPost(url + "account/GetSessionKey?");
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);
            String body = EntityUtils.toString(response.getEntity());
            int status_code = response.getStatusLine().getStatusCode();
            System.out.println(status_code + "登陆1  " + body);
            JSONObject jb = new JSONObject(body);
            int error = jb.getInt("errorCode");
            String errorMessage = jb.getString("errorMessage");
            if (error != 0) {
                // A duration of 0x01 is Toast.LENGTH_LONG, and 0x00 further down is LENGTH_SHORT.
                Toast toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.loginError)+"errorCode: " + errorMessage, 0x01);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                ischaoshi = true;
                success = false;
            } else {
                String result = jb.getString("result");
                session_key = result;
                sessionKey = session_key;
                // getListpost creates its own client and replays these cookies, so they must be
                // saved before it is called.
                KWTApp.cookies = httpclient.getCookieStore().getCookies();
                
                method = "app/getapplist";
                String strlist = "api_key=" + api_key + "&call_id=" + call_id
                        + "&format=" + format + "&method=" + method
                        + "&requestMobile=true&session_key=" + session_key + "&"
                        + verson + "&YOUR_API_SECRET";
                getMD5Str(strlist);
                if (!isStop) {
                    // The list that getListpost returns is not inspected here; success depends
                    // only on isStop staying false through the request.
                    getListpost();
                    if (!isStop) {
                        Toast toast = Toast.makeText(getApplicationContext(), loginSuccess,
                                0x01);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        success = true;
                    }else{
                        success = false;
                    }
                }else{
                    success = false;
                }
            }
        } catch (Exception e) {
            success = false;
            System.out.println("post error happened2  ");
            Toast.makeText(getApplicationContext(), "登陆失败！", 0x00).show();
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Main login step used by both login tasks. A non-200 status, a non-zero errorCode or any
     * exception (including a missing profile key) sets errormes and returns false. On success the
     * profile fills the static user fields, the cookies go to KWTApp and the application, and the
     * profile, password and md5pd are committed to USERFILE. uname, pd and md5pd must be set
     * before this is called.
     */
    public boolean Userinforpost() {
        boolean success = true;
        try {
            System.out.println("开始登陆："+System.currentTimeMillis());
            // Overwrites the url field that Loginpost and getFileList build on. The one-argument
            // URLEncoder.encode uses the platform charset; for example "a b" is sent as "a+b".
            url="https://kuang.scpta.gov.cn/api/login?perform=true&username="+URLEncoder.encode(uname)+"&password="+URLEncoder.encode(pd);
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = MyToos.getNewHttpClient();
            // Only the connection timeout is set to 10000 ms; the time spent reading the response
            // has no limit here.
            httpclient.getParams().setParameter(
                    "http.connection.timeout", 10000);
            HttpResponse response = httpclient.execute(httpPost);
            // If Cancel was pressed while the request ran, the body is left unread and false is
            // returned without changing errormes; onPostExecute checks isStop as well and shows
            // nothing.
            if (isStop) {
                success = false;
            } else {
                HttpEntity entity = response.getEntity();
                System.out.println("登陆完成1："+System.currentTimeMillis());
                String body = EntityUtils.toString(entity);
                int status_code = response.getStatusLine().getStatusCode();
                System.out.println("登陆完成2："+System.currentTimeMillis());
                System.out.println("获取用户信息" + status_code + "  " + body);
                if (status_code != 200) {
                    success = false;
                    errormes = status_code + "服务器连接失败";
                } else {
                    JSONObject jb = new JSONObject(body);
                    int error = jb.getInt("errorCode");
                    String errorMessage = jb.getString("errorMessage");
                    if (error != 0) {
                        errormes = errorMessage;
                        ischaoshi = true;
                        success = false;
                    } else {
                        String result = jb.getString("result");
                        // The result field holds the profile. Each getString below throws if its
                        // key is missing; the catch then fails the login even though earlier
                        // static fields may already have been assigned.
                        JSONObject userObj=new JSONObject(result);
                        userid=userObj.getString("userid");
                        yourname=userObj.getString("username");
                        String shortname=userObj.getString("name");
                        areaid=userObj.getString("areaid");
                        session_key=userObj.getString("sessionkey");
                        sessionKey=session_key;
                        String sessiontoken=userObj.getString("sessiontoken");
                        KWTApp.cookies = httpclient.getCookieStore().getCookies();
                        KWTApp app = (KWTApp) this.getApplication();
                        app.setCookie(httpclient.getCookieStore());
                        // Mode 0 is MODE_PRIVATE. commit writes synchronously, which this
                        // background thread can afford.
                        SharedPreferences.Editor sharedata = getApplicationContext()
                            .getSharedPreferences(USERFILE, 0).edit();
                        sharedata.putString("login_userid", userid);
                        sharedata.putString("login_username", yourname);
                        sharedata.putString("login_userpwd", pd);
                        sharedata.putString("shortname", shortname);
                        sharedata.putString("md5password", md5pd);
                        sharedata.putString("mobile", userObj.getString("mobile"));
                        sharedata.putString("sessionKey", session_key);
                        sharedata.putString("sessiontoken", sessiontoken);
                        sharedata.putString("areaid", userObj.getString("areaid"));
                        sharedata.putString("areaname", userObj.getString("areaname"));
                        sharedata.putString("companyname", userObj.getString("companyname"));
                        sharedata.putString("enablepush", userObj.getString("enablepush"));
                        sharedata.putString("simpleuname", userObj.getString("name"));
                        sharedata.putBoolean("isonlogin", true);
                        sharedata.commit();
                        success = true;
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            System.out.println("loginpost error happened2  ");
            e.printStackTrace();
            errormes="获取用户信息请求失败！";
        }
        return success;
    }

    // 获取应用列表
    public ArrayList<App> getListpost() {
        // Fetches the app menu tree by posting to newurl plus applist?req=TRUE on a client from
        // AppList.getNewHttpClient that carries the cookies saved at login. It returns null on
        // cancel, on a non-zero errorCode (which also sets ischaoshi), on an empty list or on any
        // exception. errormes takes the server's errorMessage even on success.
        ArrayList<App> apps = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // 输入要post的内容
            params.add(new BasicNameValuePair("requestmobile", "true"));
            HttpPost httpPost = new HttpPost(newurl + "applist?req=TRUE");
            HttpClient httpclient = AppList.getNewHttpClient();
            // KWTApp.cookies must already be filled by a login; if it is null the loop throws, and
            // the method returns null with a generic error.
            for (int i = 0; i < KWTApp.cookies.size(); i++) {
                ((AbstractHttpClient) httpclient).getCookieStore().addCookie(
                        KWTApp.cookies.get(i));
            }
            HttpResponse response = httpclient.execute(httpPost);
            // A cancel during the request returns at once, leaving the body unread and errormes
            // unchanged.
            if (isStop) {
                return null;
            }
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);// json格式数据
            int status_code = response.getStatusLine().getStatusCode();// 状态码
            System.out.println(status_code + "  " + body);
            JSONArray jArr = new JSONArray();

            JSONObject jb = new JSONObject(body);
            int error = jb.getInt("errorCode");
            errormes = jb.getString("errorMessage");
            if (error == 0) {
                // getJSONArray fails if result is not an array, and the catch then turns that into
                // a null return.
                String appliststr = jb.getJSONArray("result").toString();
                if (!isStop) {
                    apps = getApps(appliststr);
                    System.out.println("获取apptlist");
                    if (apps == null || apps.size() <= 0) {
                        apps = null;
                    }
                } else {
                    apps = null;
                }
            } else {
                apps = null;
                ischaoshi = true;
            }

        } catch (Exception e) {
            System.out.println("postlist error happened  ");
            e.printStackTrace();
            apps = null;
            errormes="获取应用列表失败！";
        }
        return apps;
    }

    // 获取好友列表
    public ArrayList<HashMap<String, Object>> getFriendsList() {
        // Fetches the friend list from newurl plus userfriend, using the stored cookies. Every
        // path except a cancel right after the request also writes KWTApp.friendlist: the parsed
        // list on success, and null on a non-200 status, a non-zero errorCode, a cancel before
        // parsing or an exception.
        ArrayList<HashMap<String, Object>> flist = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // 输入要post的内容
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("call_id", call_id));
            params.add(new BasicNameValuePair("format", format));
            params.add(new BasicNameValuePair("method", method));
            params.add(new BasicNameValuePair("requestMobile", "true"));
            params.add(new BasicNameValuePair("session_key", session_key));
            params.add(new BasicNameValuePair("sig", sig));
            params.add(new BasicNameValuePair("v", "0.1"));
            
            HttpPost httpPost = new HttpPost(newurl + "userfriend?");
            HttpClient httpclient = AppList.getNewHttpClient();
            for (int i = 0; i < KWTApp.cookies.size(); i++) {
                ((AbstractHttpClient) httpclient).getCookieStore().addCookie(
                        KWTApp.cookies.get(i));
            }

            HttpResponse response = httpclient.execute(httpPost);
            if (isStop) {
                flist = null;
            } else {
                HttpEntity entity = response.getEntity();
                String body = EntityUtils.toString(entity);// json格式数据
                int status_code = response.getStatusLine().getStatusCode();// 状态码
                System.out.println("好友列表" + status_code + "  " + body);
                if (status_code != 200) {
                    flist = null;
                    KWTApp.friendlist = flist;
                } else {
                    JSONArray jArr = new JSONArray();
                    JSONObject jb = new JSONObject(body);
                    int error = jb.getInt("errorCode");
                    errormes = jb.getString("errorMessage");
                    if (error == 0) {
                        String friendsstr = jb.getJSONArray("result").toString();
                        if (!isStop) {
                            // Friend.getMapFriends turns the result array text into the map list
                            // that other screens read from KWTApp.
                            flist = Friend.getMapFriends(friendsstr);
                            KWTApp.friendlist = flist;
                        } else {
                            flist = null;
                            KWTApp.friendlist = null;
                        }
                    } else {
                        flist = null;
                        KWTApp.friendlist = flist;
                        ischaoshi = true;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("friendslist error happened  ");
            errormes = "获取好友列表出现异常";
            e.printStackTrace();
            flist = null;
            KWTApp.friendlist = flist;
        }
        return flist;
    }

    /**
     * 
     * 32位md5加密
     */
    public static String getMD5Str(String text) {
        // Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex characters. A missing MD5
        // provider ends the process. If encoding fails, no bytes are added after reset, so the
        // digest covers no input at all.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        // Each byte is masked to 0..255 and padded to two digits: byte 0x0A gives "a", written as
        // "0a", and byte -1 masks to 255 and gives "ff".
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.toString();
    }

    /**
     * Parses the app tree recursively: each element's childs array is parsed by this same method,
     * and recursion stops at an empty array. For example, [{..., "childs":[{..., "childs":[]}]}]
     * yields one App with one child. Bad JSON or a missing key ends the loop and returns the Apps
     * read so far; the result is never null.
     */
    public ArrayList<App> getApps(String json) {
        ArrayList<App> applist = new ArrayList<App>();
        try {
            JSONArray jArr = new JSONArray(json);
            if(jArr.length()>0){
                for (int i = 0; i < jArr.length(); i++) {
                    App app = new App();
                    JSONObject jObj = jArr.getJSONObject(i);
                    app.setId(jObj.getString("id"));
                    app.setName(jObj.getString("name"));
                    app.setParentid(jObj.getString("parentid"));
                    app.setType(jObj.getInt("type"));
                    app.setTag(jObj.getString("tag"));
                    app.setUrl(jObj.getString("url"));
                    // On Android, getString on an array value returns the array's JSON text, which
                    // the recursive call parses again.
                    String appstr = jObj.getString("childs");
                    ArrayList<App> newapp = getApps(appstr);
                    app.setChilds(newapp);
                    applist.add(app);
                }
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return applist;
    }

    /**
     * Posts the form with the caller's sig to url plus file/GetUserFiles. On errorCode 0 the
     * static filelist is replaced with the parsed files; otherwise the server message appears in a
     * centred toast. Any exception shows a toast and is rethrown as a RuntimeException, so the
     * caller has to handle it.
     */
    public void getFileList(String sig) {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("call_id", call_id));
            params.add(new BasicNameValuePair("format", format));
            params.add(new BasicNameValuePair("method", method));
            params.add(new BasicNameValuePair("requestMobile", "true"));
            params.add(new BasicNameValuePair("session_key", session_key));
            params.add(new BasicNameValuePair("sig", sig));
            params.add(new BasicNameValuePair("v", "0.1"));

            
            HttpPost httpPost = new HttpPost(url + "file/GetUserFiles?");
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            DefaultHttpClient httpclient = new DefaultHttpClient();

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);// json格式数据
            int status_code = response.getStatusLine().getStatusCode();// 状态码
            System.out.println(status_code + "  " + body);

            JSONArray jArr = new JSONArray();

            JSONObject jb = new JSONObject(body);
            int error = jb.getInt("errorCode");
            String errorMessage = jb.getString("errorMessage");
            if (error == 0) {
                String filesstr = jb.getJSONArray("result").toString();
                // getFiles never returns null, so after a success filelist is at worst an empty
                // list.
                filelist = getFiles(filesstr);

            } else {

                Toast toast = Toast.makeText(getApplicationContext(), "errorCode: "
                        + errorMessage, 0x01);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            System.out.println("getFilelist error happened  ");
            Toast.makeText(getApplicationContext(), "获取文件列表失败！", 0x00).show();
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Parses a flat JSON array of file entries into FileInfo objects. As in getApps, a bad entry
     * stops the loop, the earlier entries are kept, and the list is never null.
     */
    public static ArrayList<FileInfo> getFiles(String json) {
        ArrayList<FileInfo> fileist = new ArrayList<FileInfo>();
        try {
            JSONArray jArr = new JSONArray(json);
            if(jArr.length()>0){
                for (int i = 0; i < jArr.length(); i++) {
                    FileInfo file = new FileInfo();
                    JSONObject jObj = jArr.getJSONObject(i);
                    file.setFileId(jObj.getInt("id"));
                    file.setFileName(jObj.getString("fileName"));
                    file.setPath(jObj.getString("path"));
                    file.setFileType(jObj.getInt("fileType"));
                    file.setSize(jObj.getString("size"));
                    file.setCreateUser(jObj.getInt("createUser"));
                    file.setCreateUsername(jObj.getString("createUsername"));
                    file.setCreateTime(jObj.getString("createTime"));
                    file.setCanopen(jObj.getInt("canopen"));
                    fileist.add(file);
                }
            } 
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileist;
    }

    /****** 生成验证码 *****/
    public void GenerateCode(String sig) {
        // Asks the server to generate a code using the signed form fields. On success the code is
        // only printed; a non-zero errorCode shows a centred toast, and any exception is rethrown
        // as a RuntimeException.
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("call_id", call_id));
            params.add(new BasicNameValuePair("format", format));
            params.add(new BasicNameValuePair("method", method));
            params.add(new BasicNameValuePair("session_key", session_key));
            params.add(new BasicNameValuePair("sig", sig));
            params.add(new BasicNameValuePair("v", "0.1"));

            HttpPost httpPost = new HttpPost(
                    "http://kwt.scpta.gov.cn:8080/v0.1/message/GenerateCode?");
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            DefaultHttpClient httpclient = new DefaultHttpClient();

            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String body = EntityUtils.toString(entity);// json格式数据
            int status_code = response.getStatusLine().getStatusCode();// 状态码
            System.out.println(status_code + "  " + body);

            JSONArray jArr = new JSONArray();

            JSONObject jb = new JSONObject(body);
            int error = jb.getInt("errorCode");
            String errorMessage = jb.getString("errorMessage");
            if (error == 0) {
                String generateCode = jb.getString("result");
                System.out.println("验证码" + generateCode);

            } else {

                Toast toast = Toast.makeText(getApplicationContext(), "errorCode: "
                        + errorMessage, 0x01);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            System.out.println("GenerateCode error happened  ");
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Starts TService with the extra islogin=1; startBgService calls this after stopping any
     * running instance.
     */
    private void startService() {
        Intent i = new Intent(this, TService.class);
        i.putExtra("islogin", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(i);
    }

    /**
     * Stops TService; startBgService calls this just before startService to restart a running
     * service.
     */
    private void stopService() {
        Intent i = new Intent(this, TService.class);
        stopService(i);
    }

    /**
     * A time of 1 shows a short toast and 2 a long one; any other value shows nothing.
     */
    public static void DisplayToast(Context context, String text, int time) {
        if (time == 1)
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        else if (time == 2)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 检查服务是否在运行 context
     * 
     * @param className
     *            服务的包路径和服务类名称
     */
    public static boolean isServiceExisted(Context context, String className) {
        // Compares className, ignoring case, with the full class name of each running service. The
        // name must therefore include the package, as in kszj.kwt.TService. 0x7FFFFFFF asks for as
        // many services as the system will return.
        boolean isExisted = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am
                .getRunningServices(0x7FFFFFFF);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
            ComponentName serviceName = serviceInfo.service;
            if (serviceName.getClassName().equalsIgnoreCase(className)) {
                isExisted = true;
                break;
            }
        }
        return isExisted;
    }

    /**
     * Login that also loads the app list. It counts the attempt, clears isStop, and does nothing
     * when there is no network. onPostExecute treats only a non-empty list as success: it
     * publishes the list in AppList.applist, opens MainActivity (forwarding the extras when
     * gotochats is 1) and finishes; otherwise it shows errormes.
     */
    public void asyncLogin(final String password, final String username) {
        logintimes++;
        isStop = false;
        if (MyActivity.checkNetworkInfo(this)) {
            ischaoshi = false;
            // The dialog is shown before the task runs, so its Cancel button can set isStop while
            // the requests are running.
            showProDialog("正在登陆请稍后...");
            AsyncTask<Void, Void, ArrayList<App>> logintask = new AsyncTask<Void, Void, ArrayList<App>>() {
                // pdialog holds the most recently created dialog, which is cancelled here whatever
                // the outcome.
                @Override
                protected void onPostExecute(ArrayList<App> result) {
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                    }
                    if (!isStop) {
                        if (result != null && result.size() > 0) {
                            Toast.makeText(getApplicationContext(), "登录成功！",
                                    0x00).show();
                            AppList.applist = result;
                            Intent intent = new Intent(Login.this,
                                    MainActivity.class);
                            int isgotochats=getIntent().getIntExtra("gotochats",0);
                            if(isgotochats==1){
                                intent.putExtra("gotochats",1);
                                intent.putExtras(getIntent().getExtras());
                            }
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), errormes, 0x00)
                            .show();
                        }
                    }
                }

                // Stores the credentials encrypted with SimpleCrypto under "username" and
                // "userpwd", then runs Userinforpost and, only if it succeeded and no cancel came,
                // getListpost.
                @Override
                protected ArrayList<App> doInBackground(Void... params) {
                    ArrayList<App> apps = null;
                    // uname, pd and md5pd must be set before Userinforpost, which builds its
                    // request from the first two and saves md5pd.
                    uname = username;
                    pd = password;
                    String credentials = uname + ":" + pd;
                    md5pd = getMD5Str(pd);
                    Base64.encode(credentials.getBytes());
                    SharedPreferences.Editor sharedata = getSharedPreferences(USERFILE, 0).edit();
                    String encryptingCode = "";
                    String encryptingCode2 = "";
                    try {
                        encryptingCode = SimpleCrypto.encrypt(MasterPassword,
                                uname);
                        encryptingCode2 = SimpleCrypto.encrypt(MasterPassword, pd);
                    } catch (Exception e1) {
                        Toast.makeText(getApplicationContext(), "AES失败", 0x00)
                                .show();
                        e1.printStackTrace();
                    }
                    
                    sharedata.putString("username", encryptingCode);
                    sharedata.putString("userpwd", encryptingCode2);
                    sharedata.commit();

                    if (Userinforpost()) {
                        if (!isStop) {
                            apps = getListpost();
                        }
                    }
                    return apps;

                }
            };
            logintask.execute();
        }
    }

    /**
     * Login used by the button and by auto-login. It runs only Userinforpost, without saving
     * encrypted credentials or fetching apps. Unless the user cancelled, success opens
     * MainActivity and finishes; failure shows errormes.
     */
    public void asyncLogin2(final String password, final String username) {
        logintimes++;
        isStop = false;
        if (MyActivity.checkNetworkInfo(this)) {
            ischaoshi = false;
            AsyncTask<Void, Void, Boolean> logintask = new AsyncTask<Void, Void, Boolean>() {
                // Both isStop and ispushcancle are checked, so a success that arrives after Cancel
                // opens nothing.
                @Override
                protected void onPostExecute(Boolean result) {
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                    }
                    if (!isStop) {
                        if (result) {
                            if(!ispushcancle){
                                Toast.makeText(getApplicationContext(), "登录成功！",
                                        0x00).show();
                                Intent intent = new Intent(Login.this,
                                        MainActivity.class);
                                // getExtras returns null when the launching intent has no extras,
                                // and then nothing is copied.
                                Bundle buns=getIntent().getExtras();
                                if(buns!=null)
                                    intent.putExtras(getIntent().getExtras());
                                int isgotochats=getIntent().getIntExtra("gotochats",0);
                                // With gotochats 1 the friendinfo extra is copied again
                                // explicitly, so MainActivity can open that chat.
                                if(isgotochats==1){
                                    intent.putExtra("gotochats",1);
                                    intent.putExtras(getIntent().getExtras());
                                    intent.putExtra("friendinfo", getIntent().getSerializableExtra("friendinfo"));
                                }
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), errormes, 0x00)
                            .show();
                        }
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    uname = username;
                    pd = password;
                    String credentials = uname + ":" + pd;
                    md5pd = getMD5Str(pd);
                    Base64.encode(credentials.getBytes());

                    boolean success =false;
                    success = Userinforpost();

                    return success;

                }
            };
            // Reset before the dialog appears, so only a Cancel on this attempt's dialog blocks
            // the result.
            ispushcancle = false;
            showProDialog("正在登陆请稍后...");
            logintask.execute();
        }
    }

    /**
     * Creates a new ProgressDialog on a new thread that prepares its own Looper; Looper.loop
     * blocks and keeps that thread serving the dialog. Each call replaces pdialog, so
     * onPostExecute can dismiss only the most recent dialog.
     */
    public void showProDialog(final String mes) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                pdialog = new ProgressDialog(Login.this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                pdialog.setCancelable(true);
                pdialog.setButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sets isStop for the request methods, isCancle for asyncGetversion
                        // and ispushcancle for asyncLogin2, as well as ischaoshi.
                        dialog.cancel();
                        isStop = true;
                        ischaoshi = true;
                        System.out.println("按下取消键了");
                        isCancle = true;
                        ispushcancle = true;
                    }
                });
                pdialog.show();
                Looper.loop();
            }
        });
        t.start();
    }

    /**
     * When the launching intent does not carry gotochats 1, this restarts TService if it is
     * running, or starts it. With gotochats 1 it leaves the service alone and instead broadcasts
     * kszj.kwt.location with TStype 14.
     */
    public void startBgService(){
        int isgotochats=getIntent().getIntExtra("gotochats",0);
        if(isgotochats!=1){
            if (isServiceExisted(getApplicationContext(),
                    "kszj.kwt.TService")) {
                System.out.println("服务已经在运行现在重启");
                stopService();
                startService();
            } else {
                startService();
            }
        }else{
            short type=(short) 14;
            Bundle bundle1 = new Bundle();
            bundle1.putShort("TStype", type);
            Intent intent1 = new Intent();
            intent1.putExtras(bundle1);
            intent1.setAction("kszj.kwt.location");
            sendBroadcast(intent1);
        }
    }
    
    /**
     * Marks a check as pending, shows the checking dialog and reads the server's version string
     * through AutoUpdate.getVersion on a background thread.
     */
    public void asyncGetversion(final AutoUpdate au) {
        AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String result) {
                Log.v("KWT", "服务端版本号：" + result);
                // A Cancel pressed during the check is consumed here, and the result is dropped;
                // ischeckupdate stays true, so onResume will not check again.
                if (isCancle) {
                    isCancle = false;
                } else {
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                    }
                    // This local variable hides the field and holds the freshly read auto-login
                    // preference.
                    boolean isautologin=false;
                    if (result != null && !result.equalsIgnoreCase("")
                            && result.contains("v=")) {
                        // substring(2) drops the first two characters, so "v=1.5" becomes "1.5".
                        // With installed "1.4", 1.4 < 1.5 and the update prompt is shown. Versions
                        // compare as decimal numbers, so "1.10" counts as 1.1.
                        String version = result.substring(2);
                        try {
                            PackageInfo pinfo = getPackageManager()
                                    .getPackageInfo(getPackageName(), 0);
                            String nowversion = pinfo.versionName;
                            double curversion = Double.valueOf(nowversion);
                            double netversion = Double.valueOf(version);
                            // 设置服务端版本信息
                            MyToos.setNetVersion(Login.this, netversion + "");
                            if (curversion < netversion) {
                                au.showUpdate(Login.this, version);
                            } else {
                                ischeckupdate = false;
                                isautologin = MyToos.getAutoLogin(Login.this);
                                if (isautologin && checkNetworkInfo(Login.this)) {
                                    String storeusername = MyToos
                                            .getUserName(Login.this);
                                    String storeuserpwd = MyToos
                                            .getUserPwd(Login.this);
                                    // isrempwd was loaded by setPageData, so auto-login also needs
                                    // remember-password to be on.
                                    if (isautologin && isrempwd)
                                        asyncLogin2(storeuserpwd, storeusername);
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                result = au.getVersion(Login.this);
                return result;
            }
        };
        ischeckupdate = true;
        showProDialog("正在检查更新...");
        mytask.execute();
    }

    /**
     * Decides whether the login button may proceed, using the version cached by asyncGetversion. A
     * cached 0 starts a fresh check and returns false. A newer server version shows the update
     * prompt and returns false; for example, installed 1.4 against cached 1.5 blocks the login,
     * while a cached 1.4 allows it. Any exception, such as a non-numeric versionName, returns
     * true.
     */
    public boolean checkVersion() {
        boolean ok = false;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String nowversion = pinfo.versionName;
            double curversion = Double.valueOf(nowversion);
            // 获得服务端版本信息
            double netversion = Double.valueOf(MyToos.getNetVersion(this));
            if (netversion == 0) {
                AutoUpdate au = new AutoUpdate();
                asyncGetversion(au);
            } else {
                if (curversion < netversion) {
                    AutoUpdate au = new AutoUpdate();
                    au.showUpdate(this, netversion + "");
                } else {
                    ok = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = true;
        }
        return ok;
    }

    /**
     * Reads the stored username, password and both flags through MyToos, binds the views and fills
     * the form; the password is prefilled only while remember-password is on. Each checkbox button
     * and its image toggle the same flag, persist it and redraw the image.
     */
    public void setPageData() {
        String storeusername = MyToos.getUserName(this);
        String storeuserpwd = MyToos.getUserPwd(this);
        isrempwd = MyToos.getRemPwd(this);
        isautologin = MyToos.getAutoLogin(this);
        Button login = (Button) findViewById(R.id.login);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        isrempwd_img = (ImageView) findViewById(R.id.rempwd_img);
        isautologin_img = (ImageView) findViewById(R.id.autologin_img);
        Button isrempwdcheckbox = (Button) findViewById(R.id.rempwd);
        Button isautologincheckbox = (Button) findViewById(R.id.autologin);

        isrempwdcheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isrempwd = !isrempwd;
                MyToos.setRemPwd(Login.this, isrempwd);
                setRepwdCheckImage();
            }
        });

        isrempwd_img.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                isrempwd = !isrempwd;
                MyToos.setRemPwd(Login.this, isrempwd);
                setRepwdCheckImage();
            }
        });

        isautologincheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isautologin = !isautologin;
                MyToos.setAutoLogin(Login.this, isautologin);
                setAutologinCheckImage();
            }
        });

        isautologin_img.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                isautologin = !isautologin;
                MyToos.setAutoLogin(Login.this, isautologin);
                setAutologinCheckImage();
            }
        });

        username.setText(storeusername);
        setRepwdCheckImage();
        setAutologinCheckImage();
        if (isrempwd) {
            password.setText(storeuserpwd);
        } else {
            password.setText("");
        }
        logining = getString(R.string.logining);
        loginSuccess = getString(R.string.loginSuccess);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The click proceeds only when the version is current and a network is available,
                // then validates the fields before calling asyncLogin2.
                if (checkVersion()) {
                    if (!checkNetworkInfo(Login.this)) {
                        Toast.makeText(Login.this, "没有可用的网络连接", 0x00).show();
                    } else {
                        // Both fields are trimmed, so input that is only whitespace counts as
                        // empty.
                        String passwordl = password.getText().toString().trim();
                        String usernamel = username.getText().toString().trim();
                        System.out.println(usernamel.length() + "   "
                                + passwordl.length());
                        if (usernamel.length() == 0)
                            Toast.makeText(Login.this, "请输入用户名",
                                    Toast.LENGTH_LONG).show();
                        else if (passwordl.length() == 0)
                            Toast.makeText(Login.this, "请输入密码",
                                    Toast.LENGTH_LONG).show();
                        else {
                            asyncLogin2(passwordl,usernamel);
                        }
                    }
                }
            }
        });
        Button qrcodesca = (Button) findViewById(R.id.qrcodescan);
        
        // The QR scan button, which opens OfflineApps, is shown only when a username has been
        // stored.
        if(storeusername!=null && storeusername.length()>0){
            qrcodesca.setVisibility(View.VISIBLE);
            qrcodesca.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent devcmd = new Intent(Login.this, OfflineApps.class);
                    startActivity(devcmd);
                }
            });
        }else{
            qrcodesca.setVisibility(View.GONE);
        }
        TextView titlename=(TextView)findViewById(R.id.login_titlename);
        titlename.getPaint().setFakeBoldText(true);
    }

    /**
     * Both image setters must run after setPageData has found the views, and again after every
     * toggle.
     */
    public void setRepwdCheckImage() {
        if (isrempwd) {
            isrempwd_img.setBackgroundResource(R.drawable.login_checkbox_pressed);
        } else {
            isrempwd_img.setBackgroundResource(R.drawable.login_checkbox_nomal);
        }
    }

    public void setAutologinCheckImage() {
        if (isautologin) {
            isautologin_img.setBackgroundResource(R.drawable.login_checkbox_pressed);
        } else {
            isautologin_img.setBackgroundResource(R.drawable.login_checkbox_nomal);
        }
    }

    /**
     * Strips the hyphens from a random UUID using the fixed positions of the canonical 8-4-4-4-12
     * form, which leaves 32 hex characters.
     */
    public static String getUUID() {
        String s = UUID.randomUUID().toString();
        // 去掉'-'方法
        String uuid = s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18)
                + s.substring(19, 23) + s.substring(24);
        return uuid;
    }

}
