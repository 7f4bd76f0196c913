/*
 * Shows a paged list of subjects for one exam and opens an editor for the subject that is tapped.
 * Each time the screen resumes it resets to page 1, fetches that page off the UI thread through
 * getKMList, stores the rows in the static source list and rebuilds the ListView with a
 * KeMuAdapter. A footer row loads the next page and appends it to source, and it disappears once a
 * page comes back empty. pageIndex, kemuid and errormes are shared between the UI callbacks and
 * the background fetch, and pdialog is shared between showProDialog and every post-execute handler
 * that closes it.
 */
package com.zenretec.kaowu.kemu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

public class KeMuSettings extends MyActivity {

	private ListView listView;

	/**
	 * 1-based page number sent to the server; onResume sets it back to 1, and each footer click
	 * raises it by one before the fetch.
	 */
	private int pageIndex = 1;
	/**
	 * Message from the most recent getKMList call: the server's errorMessage or a local failure
	 * text. The first-page handler shows it in a toast.
	 */
	private String errormes = "";

	private String BaseUrl = "http://exam-service.example/KwglApi/subject/ListBySubject";// 接口的URL地址

	private String kemuid = "";

	@Override
	public void onCreate() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kemusettings);
		TextView title = (TextView) this.findViewById(R.id.title);

		String ksname = this.getIntent().getStringExtra("ksname");
		System.out.println(ksname);
		title.setText(ksname);
		init();
		// This is read after init, but the first fetch only starts in onResume, so getKMList
		// already sees the subject id.
		kemuid = this.getIntent().getStringExtra("kemuid");

	}

	private LinearLayout myview;

	public void resetData() {
		pageIndex = 1;
	}

	public void init() {

		resetData();
		myview = (LinearLayout) this.findViewById(R.id.mylayout);

		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads page 1 and replaces whatever pages were appended before.
		resetData();
		asyncGetKemuList();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Static, so all instances share it. It holds every row loaded so far: the first-page result
	 * replaces it, and each footer load appends to it.
	 */
	public static ArrayList<HashMap<String, Object>> source;
	private KeMuAdapter adapter;

	/**
	 * First visible row, saved before a footer load so the list can return to the same place after
	 * the adapter refreshes.
	 */
	private int nowplace = 0;

	public void setListView() {

		// A new ListView replaces the old one each time, so footer and listeners are attached
		// again from scratch.
		listView = new ListView(this);
		myview.removeAllViews();
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		myview.addView(listView, params);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View foot = inflater.inflate(R.layout.listview_footer, null,
				false);
		foot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nowplace = listView.getFirstVisiblePosition();
				pageIndex++;
				showProDialog("正在获取科目列表...");
				new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
					// the next page loads off the UI thread
					protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
						return getKMList();
					}

					protected void onPostExecute(ArrayList<HashMap<String, Object>> morenews) {

				if (morenews != null && morenews.size() > 0) {

					source.addAll(morenews);

					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;

					}
					adapter.notifyDataSetChanged();
					listView.setSelectionFromTop(nowplace, 0);
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;

					}

					Toast.makeText(KeMuSettings.this, "没有更多数据！",
							Toast.LENGTH_SHORT).show();
					// An empty page ends paging. Without the footer there is no way to request
					// further pages until the next resume rebuilds the list.
					listView.removeFooterView(foot);
				}
					}
				}.execute();

			}

		});
		// The footer is shown only when the first page came back full. The page size is 20, so 20
		// rows show the footer and 15 rows do not.
		if (source.size() > 19) {
			listView.addFooterView(foot);
		}

		adapter = new KeMuAdapter(getApplicationContext(), source, 1);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The editor opens only when the network check passes. It receives the tapped
				// row's map plus the ksstar and ksend extras passed on from this screen's intent.
				if (MyActivity.checkNetworkInfo(KeMuSettings.this)) {
					Intent intent = new Intent(KeMuSettings.this,
							EditKeMuSettings.class);
					intent.putExtra("info", source.get(position));
					intent.putExtra("ksstar", getIntent()
							.getStringExtra("ksstar"));
					intent.putExtra("ksend", getIntent().getStringExtra("ksend"));

					startActivity(intent);

				}

			}
		});
		listView.setSelectionFromTop(nowplace, 0);

	}

	private ProgressDialog pdialog;

	/**
	 * Builds and shows the progress dialog on a new thread that runs its own Looper. The latch
	 * blocks the caller until show() has run, so pdialog is already set when this returns.
	 * Dismissing the dialog quits that looper, which lets the thread end.
	 */
	public void showProDialog(final String mes) {

		final CountDownLatch shown = new CountDownLatch(1);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(KeMuSettings.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				shown.countDown();
				Looper.loop();
			}
		});
		thread.start();
		try {
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void asyncGetKemuList() {

		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				// A non-empty page replaces source. An empty list from getKMList means no rows or
				// an error, and then the list view is left unchanged.
				if (result != null && result.size() > 0) {
					source = result;
				} else {

					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
						// The toast is shown only when a dialog was still open, because it sits
						// inside that check.
						Toast.makeText(KeMuSettings.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
					return;
				}

				setListView();
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;

				}

			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取科目列表请稍后...");

			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String, Object>> data = getKMList();
				return data;
			}
		};
		mytask.execute();

	}

	public ArrayList<HashMap<String, Object>> getKMList() {

		// Example: page 2 for id 7 gives "...ListBySubject?page=2&pagesize=20&id=7" before tranUrl
		// rewrites it.
		String url = this.BaseUrl + "?page=" + pageIndex + "&pagesize=" + 20
				+ "&id=" + kemuid;
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		url = MyToos.tranUrl(this, url);

		System.out.println(url);
		// Every path returns a list and none returns null. Any failure leaves the list empty or
		// partly filled and records the reason in errormes.
		try {
			org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(
					url);

			org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();
			// 发送Post,并返回一个HttpResponse对象
			org.apache.http.HttpResponse httpResponse = client.execute(post);

			// 如果状态码为200,就是正常返回
			org.apache.http.HttpEntity entity = httpResponse.getEntity();

			String result = org.apache.http.util.EntityUtils.toString(entity);
			System.out.println(result);

			int statuslineString = httpResponse.getStatusLine().getStatusCode();

			// The body is read before the status is checked. Only a 200 response goes on to JSON
			// parsing.
			if (statuslineString == 200) {

				org.json.JSONArray jsonObject = new org.json.JSONArray();

				org.json.JSONObject main = new org.json.JSONObject(result);
				int errorcode = main.getInt("errorCode");
				// Taken from every parsed response, including successful ones, so errormes always
				// reflects the last call.
				errormes = main.getString("errorMessage");

				// When errorCode is not 0, no rows are read and the server's message stays in
				// errormes.
				if (errorcode == 0) {

					String data = main.getString("result");

					// An empty result array is caught here both as a raw string and again after
					// parsing it as an array. Either way the list is returned empty with a "no
					// data" message.
					if (data.equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						return newslist;
					} else {
						jsonObject = main.getJSONArray("result");

						if (jsonObject.toString().equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
							return newslist;
						}
					}

					HashMap<String, Object> map;
					if (jsonObject != null && jsonObject.length() > 0) {
						for (int i = 0; i < jsonObject.length(); i++) {
							map = new HashMap<String, Object>();

							org.json.JSONObject json2 = jsonObject
									.getJSONObject(i);

							// Id is read as an int and all other fields as strings. A missing key
							// throws, the catch below handles it, and rows already added to the
							// list are still returned.
							map.put("Id", json2.getInt("Id"));
							map.put("Name", json2.getString("Name"));
							map.put("startDate",
									json2.getString("startDate"));
							map.put("endDate",
									json2.getString("endDate"));
							map.put("SubjectCode",
									json2.getString("SubjectCode"));
							map.put("adduser",
									json2.getString("adduser"));
							map.put("addtime",
									json2.getString("addtime"));
							map.put("KsInfo_Id", json2.getString("KsInfo_Id"));
							newslist.add(map);


						}
					}
				}
			} else {
				errormes = "获取科目列表失败！";
				return newslist;
			}

		} catch (Exception e) {
			System.out.println("get kemulist error happened  ");
			errormes = "获取科目列表失败！";
			e.printStackTrace();
		}

		return newslist;

	}

	/**
	 * Shortens text longer than strlength and adds an ellipsis. For example, "abcdef" with 3 gives
	 * "abc...", while "abc" with 3 is returned unchanged.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;

		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}

		return temp;

	}

}
