/*
 * Lists emergency messages page by page, with each page holding up to 20 rows. onResume and the
 * refresh button call asyncGetTongJilist, which resets pageIndex to 1 and fetches through
 * getMessageList on a background thread. A non-empty result replaces source and rebuilds the list
 * in setListView; null or empty shows errormes. The footer appends later pages to the same source
 * list the adapter wraps. Tapping a row opens EmergencyInfo with the row's Id and its whole map.
 */
package com.zenretec.emergency;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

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

public class EmergencyList extends MyActivity {
    private ProgressDialog pdialog;
    private ArrayList<HashMap<String, Object>> source;
    private EmergencyListAdapter sa;
    private LinearLayout myview;
    private ListView lv;
    /**
     * Page number sent by getMessageList. It must be set before a task starts, and every full
     * reload sets it back to 1.
     */
    private int pageIndex = 1;
    private String errormes = "";
    /**
     * First visible row, saved on a footer click and restored after appending or rebuilding.
     */
    private int nowplace = 0;

    @Override
    protected void onResume() {
	super.onResume();
	// The list is fetched again from page 1 each time the screen comes back, including after
	// EmergencyInfo closes.
	asyncGetTongJilist();
    }

    @Override
    public void onCreate() {
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.emergencylist);
	init();
    }

    public void init() {
	Button back = (Button) findViewById(R.id.back);
	back.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		EmergencyList.this.finish();
	    }
	});

	Button refresh = (Button) findViewById(R.id.refreshbt);
	refresh.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		asyncGetTongJilist();
	    }
	});
	myview = (LinearLayout) findViewById(R.id.mylayout);

    }

    public void asyncGetTongJilist() {
	AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
	    @Override
	    protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
		if (pdialog != null) {
		    pdialog.cancel();
		    pdialog.dismiss();
		    pdialog = null;
		}
		// Failure (null) and an empty page both only show errormes; the list already on screen
		// stays.
		if (result != null && result.size() > 0) {
		    source = result;
		    setListView();
		} else {
		    Toast.makeText(EmergencyList.this, errormes, Toast.LENGTH_SHORT).show();
		}
	    }

	    @Override
	    protected void onPreExecute() {
		showProDialog("请稍后...");
		// Runs on the UI thread before doInBackground reads pageIndex.
		pageIndex = 1;
	    }

	    @Override
	    protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
		return getMessageList();
	    }
	};
	mytask.execute();
    }

    public ArrayList<HashMap<String, Object>> getMessageList() {
	ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
	// start stays 0 and only page changes. The limit of 20 matches the footer threshold in
	// setListView.
	String url = "http://push.example/pushmsgapis/msgre/_mdetailList?&page=" + pageIndex + "&start=0&limit=20";
	url = MyToos.tranUrl(this, url);
	System.out.println(url);
	try {
	    HttpPost httpPost = new HttpPost(url);
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpResponse response = httpclient.execute(httpPost);
	    HttpEntity entity = response.getEntity();
	    String str = EntityUtils.toString(entity);
	    int status_code = response.getStatusLine().getStatusCode();
	    if (status_code == 200) {
		JSONArray jArr = new JSONArray();
		JSONObject jb = new JSONObject(str);
		int error = jb.getInt("errorCode");
		errormes = jb.getString("errorMessage");
		if (error == 0) {
		    // Both the raw "result" string and the parsed array are checked for "[]". Either case
		    // sets a fixed no-data text and returns null.
		    if (jb.getString("result").equalsIgnoreCase("[]")) {
			    errormes="没有相关数据";
			    newslist = null;
    		    }else{
    			jArr = jb.getJSONArray("result");
    			if(jArr.toString().equalsIgnoreCase("[]")){
    			    errormes="没有相关数据";
    			    newslist = null;
    			}else{
    			    if (null != jArr && jArr.length() > 0) {
    	    			for (int i = 0; i < jArr.length(); i++) {
    	    			    HashMap<String, Object> exam = new HashMap<String, Object>();
    	    			    JSONObject jObj = jArr.getJSONObject(i);
    	    			    // Every key is read with getString, so one missing field throws. The
    	    			    // catch then returns null for the whole page.
    	    			    exam.put("Id",jObj.getString("Id"));
    	    			    exam.put("user",jObj.getString("user"));
    	    			    exam.put("touser",jObj.getString("touser"));
    	    			    exam.put("areaname",jObj.getString("areaname"));
    	    			    exam.put("compname",jObj.getString("compname"));
    	    			    exam.put("Message",jObj.getString("Message"));
    	    			    exam.put("CreateOn",jObj.getString("CreateOn"));
    	    			    exam.put("sta",jObj.getString("sta"));
    	    			    newslist.add(exam);
    	    			}
    			    }
    			}
    		    }
		} else {
		    // A non-zero errorCode keeps the server's errorMessage in errormes for the toast.
		    newslist = null;
		}

	    } else {
		errormes = "获取列表失败！";
		newslist = null;
	    }

	} catch (Exception e) {
	    System.out.println("get tongjilist error happened  ");
	    errormes = "获取列表失败！";
	    e.printStackTrace();
	    newslist = null;
	}
	return newslist;
    }

    public void showProDialog(final String mes) {
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		pdialog = new ProgressDialog(EmergencyList.this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setTitle("");
		pdialog.setMessage(mes);
		pdialog.setIndeterminate(false);
		pdialog.setCancelable(true);
		pdialog.show();
	    }
	});
    }

    public void setListView() {
	// Each call builds a new ListView, adapter and footer and replaces whatever myview held.
	lv = new ListView(this);
	myview.removeAllViews();
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT);
	myview.addView(lv, params);
	LayoutInflater my_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	final View foot = my_inflater.inflate(R.layout.listview_footer, null, false);
	// The footer loads the next page of messages.
	foot.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// nowplace keeps the scroll position so it can be restored after the list grows.
		nowplace = lv.getFirstVisiblePosition();
		// After an empty next page the footer is removed, and pageIndex stays one past the last
		// page until a full reload resets it.
		pageIndex = pageIndex + 1;
		showProDialog("正在获取科目列表...");
		new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
		    @Override
		    protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
			return getMessageList();
		    }

		    @Override
		    protected void onPostExecute(ArrayList<HashMap<String, Object>> morenews) {
		if (morenews != null && morenews.size() > 0) {
		    // sa holds this same list object, so addAll followed by notifyDataSetChanged shows the
		    // new rows without a new adapter.
		    source.addAll(morenews);
		    if (pdialog != null) {
			pdialog.cancel();
			pdialog.dismiss();
			pdialog = null;
		    }
		    sa.notifyDataSetChanged();
		    // Returns to the row that was first on screen instead of jumping to the top.
		    lv.setSelectionFromTop(nowplace, 0);
		} else {
		    if (pdialog != null) {
			pdialog.cancel();
			pdialog.dismiss();
			pdialog = null;
		    }
		    Toast.makeText(EmergencyList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
		    lv.removeFooterView(foot);
		}
		    }
		}.execute();
	    }

	});
	if (source == null || source.size() == 0) {
	    lv.setAdapter(null);
	}
	// A footer appears only when the first page is full. Example: 20 rows add a footer, but 15
	// rows do not. It is added before setAdapter, which older Android versions require.
	if (source.size() > 19) {
	    lv.addFooterView(foot);
	}
	sa = new EmergencyListAdapter(getApplicationContext(), source);
	lv.setCacheColorHint(0);
	lv.setDivider(new ColorDrawable(0xffffffff));
	lv.setDividerHeight(10);
	lv.setVerticalScrollBarEnabled(false);
	lv.setAdapter(sa);
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(EmergencyList.this, EmergencyInfo.class);
		// position indexes source directly. Id becomes the detail request id, and the map supplies
		// the sender.
		it.putExtra("id", source.get(position).get("Id").toString());
		// HashMap is Serializable, so the whole row can travel as an Intent extra.
		it.putExtra("info", (Serializable)source.get(position));    
		startActivity(it);
	    }

	});
	// After a refresh, nowplace still holds the position from the last footer click.
	lv.setSelectionFromTop(nowplace, 0);
    }

}
