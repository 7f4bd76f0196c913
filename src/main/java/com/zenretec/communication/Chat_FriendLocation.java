/*
 * Shows where a chat friend is on a map. onCreate registers a receiver for
 * "com.chat.friendlocation" broadcasts and calls init, which builds the map view, a
 * reverse-geocode search and a popup bubble, then picks one of three paths from the "locationtype"
 * extra. Type 0 fetches the friend's last point from a web service on an AsyncTask. Type 1
 * broadcasts a location request and waits for myLocationReceiver; after 30 seconds a timer makes
 * the handler report that no answer came and offer a reminder. Any other type uses lat/lng extras.
 * Each path converts the coordinates, stores them in pt, drops a marker and starts a reverse
 * geocode whose callback fills in the address text and the bubble.
 */
package com.zenretec.communication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.KWTApp;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天页面  好友位置
 */
public class Chat_FriendLocation extends Activity {
    /**
     * Assigned in init from the layout. The lifecycle overrides below dereference it without a
     * null check, so they rely on init having reached this assignment.
     */
    private MapView mMapView = null;
    /**
     * Holds the spinner most recently created by showProDialog. Each result path cancels and
     * dismisses it, which also ends the looper thread that showed it.
     */
    private ProgressDialog pdialog = null;
    /**
     * Created only on the type 1 path. onDestroy cancels it so the 30 second check cannot fire
     * after the activity is gone.
     */
    private Timer timer2;
    /**
     * Taken from the "friendid" extra. It is placed into request URLs and, for type 1, parsed with
     * Integer.valueOf, so a missing or non-numeric id makes that parse throw inside init's try
     * block.
     */
    private String friendid = "";
	/**
	 * Written by the network methods on background threads and read in onPostExecute to explain a
	 * null or empty result in a toast.
	 */
	private String errormes = "";
    private myLocationReceiver locationreceiver;

    /**
     * Last plotted point in integer micro-degrees. onGetAddrResult reads it to re-center the map
     * and anchor the bubble, so every path sets it before calling reverseGeocode.
     */
    private GeoPoint pt;
    private MKSearch msearch;
    private TextView noticetext;
    private KWTApp app;
    private PopupOverlay pop = null;// 弹出泡泡图层，浏览节点时使用

    /**
     * These two text views live inside viewCache, the inflated bubble view that is handed to
     * showPopup. All three are set by createPaopao.
     */
    private TextView popupTitleText = null;
    private TextView popupMessageText = null;
    private View viewCache = null;


    /**
     * Creates the application-wide map manager if it does not exist yet, before the layout holding
     * the map view is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KWTApp app = (KWTApp) this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new KWTApp.MyGeneralListener());
        }
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(1);//取消标题栏
        setContentView(R.layout.chat_friendmap);
        try {
            friendid = this.getIntent().getStringExtra("friendid");//获得好友id
            locationreceiver = new myLocationReceiver();
            IntentFilter intentFilter = new IntentFilter("com.chat.friendlocation");
            // The receiver is registered before init so it is already in place when the type 1
            // path sends its request.
            registerReceiver(locationreceiver, intentFilter);
            // Any exception escaping init is printed and the activity stays open with whatever was
            // set up so far.
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Null unless the type 1 path ran.
        if (timer2 != null) {
            timer2.cancel();
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(locationreceiver);
        mMapView.destroy();
        super.onDestroy();
    }

    //在activity执行onSaveInstanceState时执行mMapView. onSaveInstanceState(outState)，保存地图当前的状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    //在activity执行onRestoreInstanceState时执行mMapView. onRestoreInstanceState(savedInstanceState)，实现地图生命周期管理
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows a spinner from a separate thread that has its own Looper. That thread prepares the
     * looper, builds and shows the dialog, releases the latch and then loops until the dismiss
     * listener quits the looper. The caller waits on the latch, so pdialog is already assigned
     * when this method returns and later cancel or dismiss calls find it. Each call replaces
     * pdialog, so an earlier dialog can no longer be reached through the field.
     */
    public void showProDialog(final String mes) {
        final CountDownLatch shown = new CountDownLatch(1);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();//Looper.prepare()是取得这个线程的管理者,一个handler或者loop是不会产生任何作用的消息处理,必须调用这个方法. 一个没有handler的loop是没有什么用的.
                final Looper looper = Looper.myLooper();

                pdialog = new ProgressDialog(Chat_FriendLocation.this);
                // Quitting the looper on dismiss lets the thread's loop return and the thread end.
                // Without it the thread would stay in Looper.loop after the dialog closes.
                pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        looper.quit();
                    }
                });
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                // 是否响应返回按钮
                pdialog.setCancelable(true);
                pdialog.show();
                // The count drops only after show() has returned, so await releases the caller no
                // earlier than that.
                shown.countDown();

                Looper.loop();// 消息循环，对话框关闭时退出
            }


        });
        thread.start();
        try {
            // If the caller is interrupted, it returns without waiting for the dialog to appear.
            shown.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs init on a new thread after preparing a Looper there, then keeps that thread in its
     * message loop. Exceptions from either step are only printed.
     */
    public void asyncInit() {
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    Looper.prepare();//Looper.prepare()是取得这个线程的管理者,一个handler或者loop是不会产生任何作用的消息处理,必须调用这个方法. 一个没有handler的loop是没有什么用的.

                    init();
                    Looper.loop();// 消息循环，的确定哪些要处理的消息,这个方法将无限循环下去,除非这个线程中止.
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

    }

    /**
     * Needs the content view to be set, because it finds the map, the notice text and later the
     * progress bar by id. It also has to run before any lifecycle call that touches mMapView.
     */
    public void init() {

        mMapView = (MapView) findViewById(R.id.bmapView);
        //设置启用内置的缩放控件
        mMapView.setBuiltInZoomControls(true);

        // Zoom level 16 is applied before any point is known. Later animateTo calls move the
        // center but keep this zoom.
        mMapView.getController().setZoom(16.0F); // 设置地图zoom级别
        noticetext = (TextView) findViewById(R.id.place);

        // Repeats onCreate's check, so the search below always gets a manager that is not null.
        KWTApp app = (KWTApp) this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new KWTApp.MyGeneralListener());
        }

        // Of the listener callbacks, only onGetAddrResult does any work. The other callbacks are
        // left empty because this screen only issues reverse geocodes.
        msearch = new MKSearch();
        msearch.init(app.mBMapMan, new MKSearchListener() {
            //在此处理详情页结果
            @Override
            public void onGetPoiDetailSearchResult(int type, int error) {
            }

            //在此处理短串分享搜索结果
            @Override
            public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
            }

            // Called when a reverseGeocode started by one of the three paths finishes. It
            // re-centers on pt, hides the loading bar and then shows either the resolved address
            // or a fallback message.
            @Override
            public void onGetAddrResult(MKAddrInfo res, int error) {
                try {
                    mMapView.getController().animateTo(pt);
                    ProgressBar propar = (ProgressBar) findViewById(R.id.mappro);
                    propar.setVisibility(View.GONE);

                    // A non-zero error puts the same fallback message in both the notice line and
                    // the bubble. Only the success branch re-shows the bubble.
                    if (error != 0)
                    {
                        String str = String.format("错误号：%d", error);

                        noticetext.setText("中文地址暂时无法获取！");
                        popupMessageText.setText("中文地址暂时无法获取！");
                    } else {
                        //位置显示
                        noticetext.setText(res.strAddr);

                        //弹出详细地址文本
                        popupMessageText.setText(res.strAddr);
                        // The bubble is hidden and then shown again at pt with the new text, so at
                        // most one bubble is open at a time.
                        if(pop!=null) {
                            pop.hidePop();
                            pop.showPopup(viewCache,
                                    pt,
                                    32);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int iError) {
            }

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
            }
        });
        try {
            // Must run before the branches below, because they write to popupTitleText and
            // popupMessageText. If it throws, the whole selection is skipped.
            createPaopao();

            // A missing extra defaults to 0, which is the last-known-location path.
            int locationtype = getIntent().getIntExtra("locationtype", 0);//0为上次位置  1为当前位置
            if(locationtype == 0)
            {
                asyncGetLastLocation();
            }else if(locationtype == 1)
            {
                noticetext.setText("等待好友返回位置信息");
                popupTitleText.setText("当前位置");
                popupMessageText.setText("Loading...");

                Bundle b = new Bundle();
                // Integer.valueOf throws on a null or non-numeric friendid. The catch below then
                // swallows it, and no request, dialog or timer follows.
                b.putInt("destid",Integer.valueOf(friendid));
                b.putShort("TStype",(short) 1);
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setAction("kszj.kwt.location");
                // The answer is expected as a "com.chat.friendlocation" broadcast with
                // receivertype 1, which myLocationReceiver handles.
                this.sendBroadcast(intent);//发送广播请求位置

                // Blocks until the spinner is showing.
                showProDialog("请求已发送请耐心等待...");
                // Cleared before the timer starts, so the timeout check only sees replies that
                // arrive after this request.
                isreceiveLocation = false;
                Toast.makeText(Chat_FriendLocation.this, "位置请求已发送请耐心等待...", Toast.LENGTH_SHORT).show();

                //延时检测
                TimerTask task2 = new TimerTask() {
                    @Override
                    public void run() {
                        Looper.prepare();

                        myhandler.sendEmptyMessage(0);
                        Looper.myLooper().quit();// 消息已发出，循环随即结束，计时任务得以返回

                        Looper.loop();// 消息循环
                    }
                };
                timer2 = new Timer();
                // One-shot delay of 30 * 1000 = 30000 ms. There is no repeat, so the handler sees
                // at most one timeout per request.
                timer2.schedule(task2, 30*1000);//30秒后发送
            }else
            {
                // Reached for any locationtype other than 0 or 1. It plots the coordinates passed
                // in the intent.
                popupTitleText.setText("上次位置");
                popupMessageText.setText("Loading...");
                double currlat = this.getIntent().getDoubleExtra("lat",0);
                double currlng = this.getIntent().getDoubleExtra("lng",0);
                // A zero in either coordinate is taken as "no location". For example, lat 0.0 with
                // lng 116.4 shows the not-found text and no marker.
                if (currlat != 0.0 && currlng != 0.0) {
                    // The converted coordinates come back as map entries "lat" and "lng" and are
                    // parsed again through toString.
                    HashMap<String, Object> map = MyToos.GPSToBmap2(currlat, currlng);
                    currlat = Double.valueOf(map.get("lat").toString());
                    currlng = Double.valueOf(map.get("lng").toString());
                    noticetext.setText("正在解析中文地理位置...");
                    // GeoPoint takes integer micro-degrees. For example, 39.915 * 1E6 gives
                    // 39915000, and the int cast drops any fraction below one micro-degree.
                    pt = new GeoPoint((int) (currlat * 1E6), (int) (currlng * 1E6));
                    mMapView.getController().animateTo(pt);
                    // The call returns at once; the address arrives later in onGetAddrResult,
                    // which reads pt. That is why pt is assigned first.
                    msearch.reverseGeocode(pt);
                    if (mMapView.getOverlays() != null) {
                        // Removes earlier markers so only the newest point is drawn.
                        mMapView.getOverlays().clear();  //清除覆盖物
                    }
                    Drawable marker = getResources().getDrawable(R.drawable.marker_nomal);  //得到需要标在地图上的资源
                    MyOverlay ov = new MyOverlay(marker, mMapView);
                    OverlayItem item1 = new OverlayItem(pt, "", "");
                    ov.addItem(item1);//设定经纬度
                    mMapView.getOverlays().add(ov); //添加覆盖物
                    // Redraws the map so the new overlay becomes visible.
                    mMapView.refresh();
                }else
                {
                    noticetext.setText("未获取到位置信息");
                }
             }
          } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlay that holds the friend's single marker. Tapping the marker opens the bubble at the
     * marker's point, and tapping elsewhere closes it.
     */
    public class MyOverlay extends ItemizedOverlay {

        public MyOverlay(Drawable marker, MapView MMapView) {
            super(marker, MMapView);
        }

        @Override
        public boolean onTap(int index)//点击覆盖物时触发
        {
            OverlayItem item = getItem(index);
            pop.showPopup(viewCache,
                    item.getPoint(),
                    32);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint arg0, MapView arg1)//点击除覆盖物之外其他位置时触发
        {
            //地图点击之后的弹窗消失
            if (pop != null) {
                pop.hidePop();
            }
            // Returning false leaves the tap unconsumed for the map.
            return false;
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there. Only what == 0 is handled; it is sent by the 30 second timer task.
     */
    private Handler myhandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:

                // Dismissing fires the dialog's listener, which ends the spinner's looper thread.
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                }

                // If a reply already set the flag within the 30 seconds, the timeout does nothing
                // else.
                if(!isreceiveLocation)
                {
                    noticetext.setText("好友长时间无回应...");
                    System.out.println("请求时间超过");
                    showLocationtip();

                }
                break;
            }
        }
    };

    /**
     * Set to false before a type 1 request and to true when a reply arrives. The receiver,
     * registered without a handler, and myhandler both run on the main thread, so both reads and
     * writes happen there.
     */
    private boolean isreceiveLocation = false;
    /**
     * Handles only receivertype 1, the friend's reply; other types fall through without effect.
     */
    public class myLocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            int type = arg1.getIntExtra("receivertype", 0);
            switch (type) {
                case 1: {//接收好友返回的位置信息

                    // Set before the try block, so even if plotting fails, the timeout will not
                    // show the reminder dialog.
                    isreceiveLocation = true;
                    try {

                        ProgressBar propar = (ProgressBar) findViewById(R.id.mappro);
                        propar.setVisibility(View.GONE);

                        if (pdialog != null) {
                            pdialog.cancel();
                            pdialog.dismiss();
                        }

                        // The missing-extra default of 0.0 makes the zero check below treat a
                        // reply without coordinates as "no location".
                        double currlat = arg1.getDoubleExtra("lat", 0.0);
                        double currlng = arg1.getDoubleExtra("lng", 0.0);
                        if (currlat != 0.0 && currlng != 0.0) {
                            HashMap<String, Object> map = MyToos.GPSToBmap2(currlat, currlng);
                            currlat = Double.valueOf(map.get("lat").toString());
                            currlng = Double.valueOf(map.get("lng").toString());
                            noticetext.setText("正在解析中文地理位置...");
                            pt = new GeoPoint((int) (currlat * 1E6), (int) (currlng * 1E6));
                            mMapView.getController().animateTo(pt);
                            msearch.reverseGeocode(pt);
                            if (mMapView.getOverlays() != null) {
                                mMapView.getOverlays().clear();  //清除覆盖物
                            }
                            Drawable marker = getResources().getDrawable(R.drawable.marker_nomal);  //得到需要标在地图上的资源
                            MyOverlay ov = new MyOverlay(marker, mMapView);
                            OverlayItem item1 = new OverlayItem(pt, "", "");
                            ov.addItem(item1);//设定经纬度
                            mMapView.getOverlays().add(ov); //添加覆盖物
                            mMapView.refresh();
                        }else
                        {
                            noticetext.setText("未获取到位置信息");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows a spinner, runs getUserLocation off the main thread, then plots the result in
     * onPostExecute on the main thread. A null result clears the markers and shows errormes. Zero
     * coordinates clear the markers and show a coordinate error.
     */
    public void asyncGetLastLocation() {
        AsyncTask<Void, Void, HashMap<String, Object>> mytask = new AsyncTask<Void, Void, HashMap<String, Object>>() {

            @Override
            protected void onPostExecute(HashMap<String, Object> result) {

                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                }

                if (result != null) {
                    // getUserLocation stores the values as strings, so they are parsed back to
                    // double here.
                    double currlat = Double.valueOf(result.get("lat").toString());
                    double currlng = Double.valueOf(result.get("lng").toString());
                    if (currlat != 0.0 && currlng != 0.0) {
                        HashMap<String, Object> map = MyToos.GPSToBmap2(currlat, currlng);
                         currlat = Double.valueOf(map.get("lat").toString());
                         currlng = Double.valueOf(map.get("lng").toString());

                       //位置信息
                        ProgressBar propar = (ProgressBar) findViewById(R.id.mappro);
                        propar.setVisibility(View.GONE);
                        pt = new GeoPoint((int) (currlat * 1E6), (int) (currlng * 1E6));
                        mMapView.getController().animateTo(pt);

                        msearch.reverseGeocode(pt);

                        if (mMapView.getOverlays() != null) {
                            mMapView.getOverlays().clear();  //清除覆盖物
                        }
                        Drawable marker = getResources().getDrawable(R.drawable.marker_nomal);  //得到需要标在地图上的资源
                        MyOverlay ov = new MyOverlay(marker, mMapView);
                        OverlayItem item1 = new OverlayItem(pt, "", "");
                        ov.addItem(item1);//设定经纬度
                        mMapView.getOverlays().add(ov); //添加覆盖物

                        mMapView.refresh();

                    } else //清除覆盖物
                    {
                        // Removing a list's own elements from itself empties it, just as clear
                        // does.
                        mMapView.getOverlays().removeAll(mMapView.getOverlays());
                        Toast.makeText(Chat_FriendLocation.this, "坐标不正确", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mMapView.getOverlays() != null) {
                        mMapView.getOverlays().clear();  //清除覆盖物
                    }
                    mMapView.refresh();
                    // errormes holds whichever failure text getUserLocation wrote last.
                    Toast.makeText(Chat_FriendLocation.this, errormes, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected HashMap<String, Object> doInBackground(Void... params) {
                HashMap<String, Object> userinfo = getUserLocation();
                return userinfo;
            }
        };

        showProDialog("请稍后...");
        mytask.execute();
    }

    /**
     * Posts uid and deviceType=2 with the app's stored cookies copied into a new client. On
     * errorCode 0 it returns lat, lng and time as strings. It returns null on a non-200 status, a
     * non-zero errorCode or any exception, and errormes describes each case.
     */
    public HashMap<String, Object> getUserLocation() {

        HashMap<String, Object> userinfo = new HashMap<String, Object>();
        try {
            String url = "https://portal.example/api/lastmobilepoint?uid="+friendid+"&deviceType=2";
            System.out.println(url);

            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            //传递cookie
            for(int i=0;i<KWTApp.cookies.size();i++)
            {
                httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            // 执行
            HttpResponse response = httpclient.execute(httpPost);
            // 获取响应
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, so it is consumed and logged on every
            // response.
            String str = EntityUtils.toString(entity);
            //请求响应码
            int code = response.getStatusLine().getStatusCode();
            System.out.println("位置信息" + code + "  " + str);
            if (code != 200) {
                // The status code is prefixed to the message; for example, a 404 response gives an
                // errormes that starts with "404".
                this.errormes = code + "连接服务器失败";
                return null;
            } else {
                JSONArray ja = new JSONArray();
                JSONObject jb = new JSONObject(str);
                int i = jb.getInt("errorCode");
                // The server's message is stored before errorCode is checked, so a non-zero code
                // still leaves a text for the toast. A missing field throws and is caught below.
                this.errormes = jb.getString("errorMessage");
                if (i == 0) {

                    jb = jb.getJSONObject("result");
                    userinfo.put("lat", jb.getString("lat"));
                    userinfo.put("lng", jb.getString("lng"));
                    userinfo.put("time", jb.getString("time"));

                } else {
                    return null;
                }
            }
            return userinfo;
        } catch (Exception e) {
            System.out.println("getuserlocation error happened  ");
            errormes = "获取用户位置信息出现异常";
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds a custom dialog with a title item, a reminder button and a cancel item. The reminder
     * broadcasts a TStype 17 request with destid -1 and the friend's id, then starts the SMS
     * reminder.
     */
    public void showLocationtip()
    {
        ArrayList<DialogItem> list = new ArrayList<DialogItem>();
        list.add(new DialogItem("对方长时间未回应!",R.layout.custom_dialog_title));
        list.add(new DialogItem("发送提醒",R.layout.custom_dialog_buttom) {
            @Override
            public void onClick() {
                Bundle b = new Bundle();
                b.putInt("destid", -1);  //消息目标id
                b.putString("requestlocationfriendid", friendid);
                b.putShort("TStype",(short)17);
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setAction("kszj.kwt.location");
                sendBroadcast(intent);

                //发送短信提醒
                asyncGetUserMobile("用户"+ MyToos.getUserName(Chat_FriendLocation.this)+"请求获取您的位置，有工作需要，请尽快登录手机考务通");

            }
        });
        list.add(new DialogItem("取消",R.layout.custom_dialog_cancel));

        Tools.createCustomDialog(Chat_FriendLocation.this,list,R.style.CustomDialogNew);

    }


    /**
     * Shows a spinner, then off the main thread looks up the friend's mobile number and, if there
     * is one, sends mes to it. A body of "success" (any case) gives the success toast, any other
     * non-empty body gives the failure toast, and null or empty shows errormes.
     */
    public void asyncGetUserMobile(final String mes) {
        AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPostExecute(String result) {

                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                }

                if (result != null && result.length()>0) {

                    if(result.equalsIgnoreCase("success"))
                    {

                        Toast.makeText(Chat_FriendLocation.this, "消息提醒发送成功", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(Chat_FriendLocation.this, "消息提醒发送失败", Toast.LENGTH_SHORT).show();

                    }
                }else
                {
                    Toast.makeText(Chat_FriendLocation.this, errormes, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected  String doInBackground(Void... params) {
                String mobile = getUserMobile();
                // getUserMobile returns null on a non-200 status and an empty string when
                // errorCode is non-zero or an exception occurs. Both skip the send.
                if(mobile!=null && mobile.length()!=0) {
                    String result = sendPTSMSmes(mobile,mes);
                    return result;
                }
                return null;
            }
        };

        showProDialog("请稍后...");
        mytask.execute();
    }

    /**
     * Posts the friend's uid with the stored cookies. On errorCode 0 it returns the "mobile"
     * field; otherwise it returns null or an empty string, with errormes explaining why.
     */
    public String getUserMobile() {

        String userinfo = "";
        try {
            String url = "https://portal.example/api/userdetail?uid=" + friendid;


            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            for(int i=0;i<KWTApp.cookies.size();i++)
            {
                httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            // 执行
            HttpResponse response = httpclient.execute(httpPost);
            // 获取响应
            HttpEntity entity = response.getEntity();
            String str = EntityUtils.toString(entity);
            int code = response.getStatusLine().getStatusCode();
            System.out.println("用户信息" + code + "  " + str);
            if (code != 200) {
                this.errormes = code + "连接服务器失败";
                return null;
            } else {
                JSONArray ja = new JSONArray();
                JSONObject jb = new JSONObject(str);
                int i = jb.getInt("errorCode");
                this.errormes = jb.getString("errorMessage");
                if (i == 0) {

                    jb = jb.getJSONObject("result");
                    userinfo = jb.getString("mobile");
                    return  userinfo;
                }
            }
            // Reached when errorCode is non-zero. The empty string goes back while errormes keeps
            // the server's message.
            return userinfo;
        } catch (Exception e) {
            System.out.println("getuserinfo error happened  ");
            errormes = "获取用户信息出现异常";
            e.printStackTrace();
        }
        return userinfo;
    }


    /**
     * Posts the phone number and the message to the SMS service. Only mes goes through
     * URLEncoder.encode; tel is placed in the query as given. It returns the raw body on status
     * 200, null on any other status, and an empty string if an exception occurs.
     */
    public String sendPTSMSmes(String tel,String mes) {
        String userinfo = "";
        try {
            // The one-argument URLEncoder.encode uses the platform's default charset.
            String url = "http://sms.example/SMS/SendMsg.aspx?tel=" + tel + "&msg=" + URLEncoder.encode(mes);


            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            for(int i=0;i<KWTApp.cookies.size();i++)
            {
                httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            // 执行
            HttpResponse response = httpclient.execute(httpPost);
            // 获取响应
            HttpEntity entity = response.getEntity();
            String str = EntityUtils.toString(entity);
            int code = response.getStatusLine().getStatusCode();
            System.out.println("发送平台信息" + code + "  " + str);
            if (code != 200) {
                this.errormes = code + "连接服务器失败";
                return null;
            } else {
                userinfo = str;
                return userinfo;
        }
        } catch (Exception e) {
            System.out.println("getuserinfo error happened  ");
            errormes = "获取用户信息出现异常";
            e.printStackTrace();
        }
        return userinfo;
    }

    //创建弹出泡泡图层
    public void createPaopao()
    {
        // Must run after init has assigned mMapView, because the PopupOverlay is bound to it. View
        // id content carries the bubble title and content2 the message.
        viewCache = getLayoutInflater().inflate(R.layout.popview, null);
        popupTitleText = (TextView)viewCache.findViewById(R.id.content);
        popupMessageText = (TextView)viewCache.findViewById(R.id.content2);

        PopupClickListener popListener = new PopupClickListener() {
            @Override
            public void onClickedPopup(int index) {
                Log.v("click", "clickapoapo");
                // Clicking the bubble only hides it.
                if (pop != null) {
                    pop.hidePop();
                }

            }

        };
        pop = new PopupOverlay(mMapView, popListener);

        popupTitleText.setText("当前位置");
        popupMessageText.setText("Loading...");
    }

}
