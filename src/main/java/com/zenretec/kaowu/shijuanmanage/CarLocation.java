/*
 * Shows one tracked device's last reported position on a map. onCreate makes sure the shared map
 * manager exists and reads the "device" and "car" extras. init then wires the map view, a
 * reverse-geocoding search, the buttons and a popup before starting an AsyncTask. Its background
 * step posts the device id to the location service and parses lat/lng. Back on the UI thread,
 * showLocation places a marker, centres the map and requests a reverse geocode, whose callback
 * writes the address into the label and popup and opens the popup at pt. The lifecycle callbacks
 * forward to mMapView, which init assigns.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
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

import java.util.HashMap;

import kszj.kwt.KWTApp;
import kszj.kwt.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CarLocation extends Activity {

    /**
     * Position of the last successful fetch; showLocation sets it and the geocode callback reads
     * it to anchor the popup, so it is only meaningful after a location arrived.
     */
    private GeoPoint pt;
    private String carnum;
    private MapView mMapView = null;
    private MKSearch msearch;
    private ProgressDialog pdialog = null;
    private TextView addres;
    /**
     * The device id is appended as a query parameter, for example "?deviceid=" followed by the id
     * from the intent.
     */
    private String BaseUrl = "https://exam-service.example/api/devicelocation";
    /**
     * Written by getGPSLocation on the background thread and shown in a toast by onPostExecute
     * when no location was returned.
     */
    private String errormes = "";
    private String deviceid;
    private PopupOverlay pop = null;// 泡泡类
    private TextView popupTitleText = null;// titile
    private TextView popupMessageText = null;// content
    /**
     * Inflated popup layout; it is reused both by the geocode callback and by marker taps, so both
     * show the same title and address.
     */
    private View viewCache = null;

    /**
     * The map manager is created and initialised only when the application does not hold one yet,
     * and this happens before the map layout is inflated; requestWindowFeature must also precede
     * setContentView.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KWTApp app = (KWTApp) this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new KWTApp.MyGeneralListener());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉顶部活动标题栏
        setContentView(R.layout.map);

        deviceid = getIntent().getStringExtra("device");
        carnum = getIntent().getStringExtra("car");
        // init reads views from the layout set just above, so it must follow setContentView.
        init();
    }

    @Override
    protected void onPause() {
        // The map view receives each lifecycle event so it can pause and resume its own rendering
        // with the activity.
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
        // The progress dialog is dismissed before teardown so its window does not outlive the
        // activity.
        if (pdialog != null) {
            pdialog.dismiss();
        }
        mMapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view saves its own state into the same bundle, and onRestoreInstanceState hands
        // that bundle back to it.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }

    public void showProDialog(final String mes) {

        // The dialog is built on its own thread with a prepared Looper, and Looper.loop keeps that
        // thread running until the dialog is dismissed. pdialog is assigned there, so it can still be null when this method
        // returns.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                pdialog = new ProgressDialog(CarLocation.this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                // Cancelling with the back key also dismisses the dialog, which triggers the
                // listener below and ends this thread.
                pdialog.setCancelable(true);
                pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Quitting this thread's looper makes Looper.loop return, so the helper
                        // thread finishes once the dialog is closed.
                        Looper.myLooper().quit();
                    }
                });
                pdialog.show();
                Looper.loop();
            }
        });
        t.start();

    }

    /**
     * Runs init on a new thread that has its own looper; Looper.loop keeps that thread alive
     * afterwards, and any exception from init is only printed.
     */
    public void asyncInit() {
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    Looper.prepare();
                    CarLocation.this.init();
                    Looper.loop();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        t.start();
    }

    /**
     * Order matters: mMapView must be assigned before the popup overlay is built on it, and the
     * popup views must exist before the fetch whose geocode result writes into them.
     */
    public void init() {
        // 地图初始化
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.setBuiltInZoomControls(true);
        MapController myController = mMapView.getController();// 获得地图控制器
        myController.setZoom(16);

        addres = (TextView) findViewById(R.id.place);
        final KWTApp app = (KWTApp) this.getApplication();
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplicationContext());
            app.mBMapMan.init(new KWTApp.MyGeneralListener());
        }
        msearch = new MKSearch();
        // Only the reverse-geocode callback does any work; every other search callback is left
        // empty.
        msearch.init(app.mBMapMan, new MKSearchListener() {
            public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
            }

            public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
            }

            public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {
            }

            public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
            }

            public void onGetPoiDetailSearchResult(int arg0, int arg1) {
            }

            public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
            }

            public void onGetAddrResult(MKAddrInfo res, int error) {
                // A non-zero error code shows the code in a toast and puts a fallback message in
                // both the label and the popup text, but the popup is not opened.
                if (error != 0) {
                    String str = String.format("错误号：%d", error);
                    Toast.makeText(CarLocation.this, str, Toast.LENGTH_LONG).show();
                    addres.setText("中文地址暂时无法获取！");
                    popupMessageText.setText("中文地址暂时无法获取！");
                }
                else {
                    addres.setText(res.strAddr);
                    popupMessageText.setText(res.strAddr);

                    // The popup opens at pt, the point that was just reverse-geocoded, with the
                    // cached popup view.
                    if (pop != null) {
                        pop.showPopup(viewCache, pt, 32);
                    }
                }
            }

            public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
            }

            public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
            }
        });

        Button mapfresh = (Button) findViewById(R.id.mylocation);
        mapfresh.setText("刷新");
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // createPaopao runs before the fetch starts, so popupMessageText and pop are set by the
        // time onGetAddrResult can use them.
        createPaopao();
        asyncGetGPSLocation();
    }

    public void showLocation(HashMap<String, Object> location) {
        // The loading spinner is hidden whether or not a location was passed in.
        ProgressBar mappro = (ProgressBar) findViewById(R.id.mappro);
        mappro.setVisibility(View.GONE);
        if (location != null) {
            // The string coordinates are scaled to integer microdegrees and truncated by the cast;
            // for example, a lat of "30.5" becomes 30500000.
            pt = new GeoPoint((int) (1E6 * Double.valueOf(location.get("lat").toString())), (int) (1E6 * Double.valueOf(location.get("lng").toString())));
            MapController myController = mMapView.getController();// 获得地图控制器
            myController.setZoom(16);
            // Each call adds a new marker overlay, and overlays added by earlier calls stay in the
            // map's list.
            MyOverlay mapOverlay = new MyOverlay(getResources().getDrawable(R.drawable.marker_nomal), mMapView);
            OverlayItem item1 = new OverlayItem(pt, "", "");
            mapOverlay.addItem(item1);
            mMapView.getOverlays().add(mapOverlay);
            myController.animateTo(pt);
            mMapView.refresh();
            // 获取当地的中文地址
            msearch.reverseGeocode(pt);
        }
    }

    public void asyncGetGPSLocation() {

        // onPreExecute and onPostExecute run on the UI thread, while doInBackground runs the
        // blocking HTTP call off it.
        AsyncTask<Void, Void, HashMap<String, Object>> mytask = new AsyncTask<Void, Void, HashMap<String, Object>>() {
            protected void onPostExecute(HashMap<String, Object> result) {
                if (result != null) {
                    // The dialog is closed only if its own thread has already assigned pdialog;
                    // setting it to null afterwards stops a second close.
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                        pdialog = null;
                    }

                    showLocation(result);
                }
                else {
                    // On failure the toast with errormes is shown only inside this check, so it
                    // appears only when a dialog had been created.
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                        pdialog = null;
                        Toast.makeText(CarLocation.this, errormes, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // _执行之前运行
            protected void onPreExecute() {
                showProDialog("正在获取设备当前位置请稍后...");
            }

            // 后台线程中获取设备位置，不能在此更新UI
            protected HashMap<String, Object> doInBackground(Void... params) {
                HashMap<String, Object> data = null;
                data = getGPSLocation();
                return data;
            }

        };
        mytask.execute();
    }

    /**
     * Returns a map holding "lat" and "lng" as strings on success; on every other path it returns
     * null, with errormes explaining why.
     */
    public HashMap<String, Object> getGPSLocation() {
        // 以post方式请求服务器获取设备位置，成功时返回lat/lng，否则返回null并设置errormes
        HashMap<String, Object> newslist = new HashMap<String, Object>();
        String url = new StringBuilder(BaseUrl).append("?deviceid=").append(deviceid).toString();

        try {
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is read before the status is checked, so an error status still consumes the
            // response.
            String str = EntityUtils.toString(entity);
            if (response.getStatusLine().getStatusCode() == 200) {
                JSONObject jb = new JSONObject(str);
                int error = jb.getInt("errorCode");
                // The server's message is copied even when errorCode is 0; a non-zero code keeps
                // it and falls through to return null.
                errormes = jb.getString("errorMessage");
                if (error == 0) {
                    String content = jb.getString("result");
                    // A literal "[]" result means the device has no location, and is reported as
                    // no data.
                    if (content.equalsIgnoreCase("[]")) {
                        errormes = "没有相关数据";
                    }
                    else {
                        // If "result" is not a JSON object, getJSONObject throws and the catch
                        // below reports a generic failure.
                        JSONObject jObj = jb.getJSONObject("result");
                        if (jObj.toString().equalsIgnoreCase("[]") || jObj == null || jObj.toString().equalsIgnoreCase("")) {
                            errormes = "没有相关数据";
                        }
                        else {
                            newslist.put("lat", jObj.getString("lat"));
                            newslist.put("lng", jObj.getString("lng"));
                            return newslist;
                        }
                    }
                }

            }
            else {
                errormes = "获取GPS地理位置失败！";
            }

        } catch (Exception e) {
            System.out.println("get gpslocation error happened  ");
            errormes = "获取GPS地理位置失败！";
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 创建弹出泡泡图
     */
    public void createPaopao() {
        // Inflated without a parent, so the view is handed directly to the popup overlay as its
        // content.
        viewCache = getLayoutInflater().inflate(R.layout.popview, null);
        popupTitleText = (TextView) viewCache.findViewById(R.id.content);
        popupMessageText = (TextView) viewCache.findViewById(R.id.content2);
        // 泡泡点击响应回调
        PopupClickListener popListener = new PopupClickListener() {
            public void onClickedPopup(int index) {
                Log.v("click", "clickapoapo");
            }
        };
        // 创建一个popupoverlay
        popupTitleText.setText("地理位置");
        popupMessageText.setText("");
        // The overlay is tied to mMapView, so this call depends on init having assigned the map
        // view first.
        pop = new PopupOverlay(mMapView, popListener);
    }

    /**
     * Marker overlay that opens the shared popup when the marker is tapped and hides it on any
     * other map tap.
     */
    public class MyOverlay extends ItemizedOverlay {
        public MyOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }

        @Override
        public boolean onTap(int index) {
            // The popup is anchored at the tapped item's own point; returning true marks the tap
            // as handled.
            OverlayItem item = getItem(index);
            if (pop != null) {
                pop.showPopup(viewCache, item.getPoint(), 32);
            }

            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mMapView) {
            if (pop != null) {
                // Returning false after hiding the popup leaves the tap for the map to process as
                // usual.
                pop.hidePop();// 隐藏窗口
            }
            return false;
        }

    }
}
