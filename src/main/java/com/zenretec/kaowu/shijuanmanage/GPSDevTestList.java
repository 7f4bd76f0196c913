/*
 * Lists GPS escort devices and opens the map screen for the one the user taps. onCreate sets the
 * layout, wires the back button and starts an AsyncTask. That task shows a progress dialog, then
 * posts a request that carries the application's stored cookies and parses the "result" array into
 * maps with eight keys. On success onPostExecute stores the maps in the static source list and
 * rebuilds the ListView with a GPSCellAdapter. The click handler then reads "device" and "car"
 * from the same list.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPSDevTestList extends MyActivity {
    private GPSCellAdapter sa;

    private ListView lv;
    private LinearLayout myview;
    /**
     * Static and replaced on each non-empty load; the adapter and the click handler both index
     * into whatever list is stored here.
     */
    public static ArrayList<HashMap<String, Object>> source;
    private ProgressDialog pdialog;
    private String errormes = "";
    private String BaseUrl = "https://exam-service.example/api/devicepartlist?";
    private String kemuid = "";

    /**
     * init runs before the load starts, so myview is found before setListView adds the list to it.
     */
    public void onCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉顶部活动标题栏
        setContentView(R.layout.gpsdevlist);
        init();
        asyncGetGPSDevList();

    }

    public void init() {
        myview = (LinearLayout) findViewById(R.id.mylayout);
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

    }

    protected void onResume() {
        super.onResume();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity directly and consumes the event; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each call builds a new ListView and clears the container first, so a reload replaces the old
     * list rather than stacking a second one.
     */
    public void setListView() {

        lv = new ListView(this);
        myview.removeAllViews();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        myview.addView(lv, params);
        sa = new GPSCellAdapter(getApplicationContext(), source);
        // A cache colour hint of 0 is transparent, so the list keeps the container's background
        // while scrolling.
        lv.setCacheColorHint(0);
        lv.setVerticalScrollBarEnabled(false);
        lv.setAdapter(sa);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The map screen opens only when checkNetworkInfo returns true; otherwise the tap
                // does nothing.
                if (checkNetworkInfo(GPSDevTestList.this)) {
                    // 跳转到设备位置页
                    Intent it = new Intent(GPSDevTestList.this, CarLocation.class);
                    // These two extras are the keys CarLocation.onCreate reads to fetch the device
                    // position and keep the plate number.
                    it.putExtra("device", source.get(position).get("device").toString());
                    it.putExtra("car", source.get(position).get("car").toString());
                    startActivity(it);
                }

            }
        });

    }

    /**
     * The dialog is built on its own looper thread, so pdialog may still be null when this method
     * returns.
     */
    public void showProDialog(final String mes) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                pdialog = new ProgressDialog(GPSDevTestList.this);
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                pdialog.setCancelable(true);
                pdialog.show();
                Looper.loop();
            }
        });
        t.start();

    }

    public void asyncGetGPSDevList() {

        AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
            protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
                // An empty list counts as failure, the same as null, so a load with no rows leaves
                // the previous list on screen.
                if (result != null && result.size() > 0) {
                    source = result;
                    setListView();
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                        pdialog = null;
                    }
                }
                else {
                    // The error toast is shown only when a dialog was present to close.
                    if (pdialog != null) {
                        pdialog.cancel();
                        pdialog.dismiss();
                        pdialog = null;
                        Toast.makeText(GPSDevTestList.this, errormes, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // _执行之前运行
            protected void onPreExecute() {
                showProDialog("正在获取GPS设备列表请稍后...");
            }

            // 后台线程中获取设备列表，不能在此更新UI
            protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
                ArrayList<HashMap<String, Object>> data = null;
                data = getGPSList();
                return data;
            }

        };
        mytask.execute();
    }

    public ArrayList<HashMap<String, Object>> getGPSList() {
        // 以post方式请求服务器获取GPS设备列表，结果为json
        ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
        String url = BaseUrl;
        url = MyToos.tranUrl(this, url);
        System.out.println(url);
        try {
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Every cookie stored on the application is copied into this client, so the request is
            // sent with them.
            for (int i = 0; i < KWTApp.cookies.size(); i++) {
                httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
            }
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String str = EntityUtils.toString(entity);
            System.out.println(str);
            // The body was already read above and printed before the status is checked.
            int status_code = response.getStatusLine().getStatusCode();
            if (status_code == 200) {
                JSONArray jArr = new JSONArray();
                JSONObject jb = new JSONObject(str);
                int error = jb.getInt("errorCode");
                errormes = jb.getString("errorMessage");
                if (error == 0) {
                    String content = jb.getString("result");
                    // An empty result returns an empty list with a no-data message; onPostExecute
                    // then treats it as a failure.
                    if (content.equalsIgnoreCase("[]")) {
                        errormes = "没有相关数据";
                        return newslist;
                    }
                    else {
                        // getJSONArray throws if "result" is not an array, which ends in the catch
                        // block with the generic failure message.
                        jArr = jb.getJSONArray("result");
                        if (jArr.toString().equalsIgnoreCase("[]")) {
                            errormes = "没有相关数据";
                            return newslist;
                        }
                        if (jArr != null && jArr.length() > 0) {
                            for (int i = 0; i < jArr.length(); i++) {
                                HashMap<String, Object> exam = new HashMap<String, Object>();
                                // Each element needs all eight keys; one missing key throws and
                                // aborts the whole load, not just that row.
                                JSONObject jObj = jArr.getJSONObject(i);
                                exam.put("user", jObj.getString("user"));
                                exam.put("sourcecompany", jObj.getString("sourcecompany"));
                                exam.put("destcompany", jObj.getString("destcompany"));
                                exam.put("starttime", jObj.getString("starttime"));
                                exam.put("endtime", jObj.getString("endtime"));
                                exam.put("status", jObj.getString("status"));
                                exam.put("device", jObj.getString("device"));
                                exam.put("car", jObj.getString("car"));

                                newslist.add(exam);
                            }

                            return newslist;
                        }
                    }

                }
                else {
                    // A non-zero errorCode returns an empty list, keeping the server's
                    // errorMessage for the toast.
                    return newslist;
                }

            }
            else {
                errormes = "获取GPS设备列表失败！";
            }

        } catch (Exception e) {
            System.out.println("get gpsdevlist error happened  ");
            errormes = "获取GPS设备列表失败！";
            e.printStackTrace();
        }

        // A non-200 status or an exception ends here with an empty list rather than null, and
        // onPostExecute's size check still treats it as a failure.
        return newslist;
    }

    /**
     * Shortens str to its first strlength characters plus "..." when it is longer; for example,
     * ("abcdef", 3) gives "abc...", and a string of strlength characters or fewer comes back
     * unchanged.
     */
    public static String cutStr(String str, int strlength) {
        String temp = str;
        if (temp.length() > strlength) {
            temp = str.substring(0, strlength) + "...";
        }
        return temp;
    }
}
