/*
 * Shows a paged list of devices fetched from a server and opens XMTPicList for a tapped row.
 * onCreate builds the screen and starts the first load. asyncGetDevlist shows a progress dialog,
 * runs getDevList off the UI thread, then either replaces or appends to the shared source list and
 * rebuilds the ListView through setListView. pageIndex is shared state: the footer click
 * increments it before the next request, and getDevList sends it as pageNo.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class XMTDevList extends MyActivity {
	private ListView lv;
	/**
	 * Every row loaded so far; each map holds the six string fields copied in getDevList. It stays
	 * null until a first load returns rows.
	 */
	public ArrayList<HashMap<String, Object>> source;
	private XMTDevListAdapter sa;

	/**
	 * The 1-based page requested next; it is only ever incremented, even when a page comes back
	 * empty.
	 */
	private int pageIndex = 1;
	private LinearLayout myview;
	private View foot;
	private ProgressDialog dialog;
	private int nowplace = 0; // 列表划动到的位置，用于加入更多后定位到原操作位置
	private ProgressDialog pdialog;
	private ProgressDialog prodialog;
	/**
	 * Written by getDevList on the worker thread and shown as a toast when the first load yields
	 * no rows.
	 */
	private String errormes = "";

	@Override
	public void onCreate() {
		// Must run before setContentView, because Android rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weijilist);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("试卷侦测");
		init();
		// Passing false makes the result replace source instead of being appended.
		asyncGetDevlist(false);

	}

	public void init() {
		myview = (LinearLayout) this.findViewById(R.id.mylayout);
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				XMTDevList.this.finish();
			}
		});
		Button addDev = (Button) findViewById(R.id.addweiji);
		// The add button from the shared layout is hidden on this screen.
		addDev.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly, and returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 显示内容列表 */
	public void setListView() {
		try {
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}
			// Each call creates a fresh ListView and replaces whatever myview held, so the adapter
			// and footer are rebuilt from the whole source list.
			lv = new ListView(this);
			myview.removeAllViews();
			ViewGroup.LayoutParams params = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			myview.addView(lv, params);
			// 底部加载更多
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			foot = inflater.inflate(R.layout.listview_footer, null, false);
			foot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remembers the first visible row so the rebuilt list can scroll back to it.
					nowplace = lv.getFirstVisiblePosition();
					pageIndex++;
					asyncGetDevlist(true); // 加入更多
				}
			});
			// Adds the footer only when the last page looked full: with pageIndex 2, 20 rows give
			// 20 > 19 and the footer is shown, while 19 rows hide it.
			if (source.size() > pageIndex * 10 - 1) {
				lv.addFooterView(foot);
			}
			sa = new XMTDevListAdapter(getApplicationContext(), source);
			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(getApplicationContext().getResources().getDrawable(
					R.drawable.line2));
			lv.setDividerHeight(1);
			lv.setAdapter(sa);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the row's deviceName and deviceId as extras, and only when
					// checkNetworkInfo returns true.
					if (checkNetworkInfo(XMTDevList.this)) {
						Intent intent = new Intent(XMTDevList.this,
								XMTPicList.class);
						intent.putExtra("devname",
								source.get(position).get("deviceName")
										.toString());
						intent.putExtra("deviceId",
								source.get(position).get("deviceId").toString());
						XMTDevList.this.startActivity(intent);
					}
				}
			});
			// Restores the position saved by the footer click; on the first load nowplace is 0.
			lv.setSelectionFromTop(nowplace, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 显示处理进度的模态窗口 */
	public void showProDialog(final String mes) {
		// The dialog is built on a new thread that prepares its own Looper so the dialog has a
		// message queue. Looper.loop() keeps that thread running until the dialog is dismissed.
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				// pdialog is assigned on this worker thread but cleared on the UI thread in
				// onPostExecute and setListView; dismissing it there runs the listener below and
				// ends this thread's loop.
				pdialog = new ProgressDialog(XMTDevList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				final Looper looper = Looper.myLooper();
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						looper.quit();
					}
				});
				pdialog.show();
				Looper.loop();

			};
		});
		mThread.start();
	}

	/** 获取设备列表 */
	public ArrayList<HashMap<String, Object>> getDevList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		String webUrl = "";
		String actionName = "getdevlist";
		// Produces a body such as {"pageNo":"2"}, with the page number sent as a string.
		String postdata = "{" + "\"pageNo\":\"" + pageIndex + "\"" + "}";
		try {
			// If this throws, webUrl stays empty and the request below is still attempted; any
			// resulting exception is caught by the outer handler.
			webUrl = MyToos.getXMTURL(XMTDevList.this, actionName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println(webUrl);
		try {
			HttpPost httpRequest = new HttpPost(webUrl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The JSON travels as a single form field named request, URL-encoded as UTF-8.
			params.add(new BasicNameValuePair("request", postdata));
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			String data = EntityUtils.toString(httpResponse.getEntity());
			System.out.println(data);
			int state = httpResponse.getStatusLine().getStatusCode();
			if (state == HttpStatus.SC_OK) {
				JSONObject jsonObject = null;
				JSONArray resultArray = new JSONArray();
				jsonObject = new JSONObject(data);
				// A missing errorCode or errorDesc throws JSONException, which lands in the catch
				// below and returns null with the failure message.
				int errorcode = jsonObject.getInt("errorCode");
				errormes = jsonObject.getString("errorDesc");
				if (errorcode == 0) {
					String resultstring = jsonObject.getString("result");
					// An empty result is detected twice, as raw text and again after parsing it as
					// an array; both cases set the no-data message and return null.
					if (resultstring.equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						// Returns null rather than an empty list, and callers treat null and empty
						// the same way.
						newslist = null;
					} else {
						resultArray = jsonObject.getJSONArray("result");
						if (resultArray.toString().equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
							newslist = null;
						} else {
							if (resultArray != null && resultArray.length() > 0) {
								// Each element must carry all six fields, or getString throws and
								// the whole page is discarded as a failure.
								for (int i = 0; i < resultArray.length(); i++) {
									HashMap<String, Object> temp = new HashMap<String, Object>();
									jsonObject = resultArray.getJSONObject(i);
									temp.put("currentState",
											jsonObject.getString("currentState"));
									temp.put("defenceState",
											jsonObject.getString("defenceState"));
									temp.put("deviceId",
											jsonObject.getString("deviceId"));
									temp.put("deviceName",
											jsonObject.getString("deviceName"));
									temp.put("deviceSim",
											jsonObject.getString("deviceSim"));
									temp.put("deviceState",
											jsonObject.getString("deviceState"));
									newslist.add(temp);
								}
							}
						}
					}
				} else {
					newslist = null;
				}
			} else {
				errormes = "获取设备列表失败！";
				newslist = null;
			}
		} catch (Exception e) {
			System.out.println("get devlist error happened  ");
			errormes = "获取设备列表失败！";
			e.printStackTrace();
			newslist = null;
		}
		return newslist;
	}

	/**
	 * Truncates to strlength characters and appends "...", so ("abcdef", 3) gives "abc...";
	 * shorter strings are returned unchanged, and a null str throws NullPointerException.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	/** 异步请求服务器获取设备列表 */
	public void asyncGetDevlist(final boolean ismore) {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				// Closes the dialog opened in onPreExecute, whatever the outcome.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// When appending, an empty page shows a toast; setListView then re-decides the
				// footer from the size, so 20 rows with pageIndex 3 gives 20 > 29, which is false,
				// and no footer is added.
				if (ismore) {
					if (result != null && result.size() > 0) {
						XMTDevList.this.source.addAll(result);
					} else {
						Toast.makeText(XMTDevList.this, "没有更多数据！",
								Toast.LENGTH_SHORT).show();
						lv.removeFooterView(foot);
					}
					setListView();
				} else {
					// On a first load with no rows, source and the list on screen are left as they
					// were, and only errormes is shown.
					if (result != null && result.size() > 0) {
						XMTDevList.this.source = result;
						setListView();
					} else {
						Toast.makeText(XMTDevList.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread, but the dialog itself is created on the separate looper
				// thread.
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				// Runs on a background thread; getDevList reads pageIndex and writes errormes
				// there.
				return getDevList();
			}
		};
		mytask.execute();
	}
}
