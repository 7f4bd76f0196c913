/*
 * Shows a paged list of exam subjects fetched from a server and lets the user filter it by name
 * and open a subject. asyncGetKemuList runs getKMList off the UI thread for the current pageIndex,
 * stores the result in the static source list and calls setListView, which rebuilds the ListView
 * around a KeMuAdapter. The footer row fetches the next page and appends it to source in place,
 * while a keyword search copies matching rows of source into searchsource without going back to
 * the server. The issearch flag decides which of the two lists the adapter, the footer and the
 * item clicks use, and getKMList reports failures only through errormes.
 */
package com.zenretec.kaowu.kemu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class KeMuList extends MyActivity {

	/**
	 * Static, so the loaded pages outlive this activity instance, and both the footer's append and
	 * the item clicks rely on it.
	 */
	public static ArrayList<HashMap<String, Object>> source = null;
	/**
	 * Rows of source whose KsName contains the search keyword; it is rebuilt on each search.
	 */
	public static ArrayList<HashMap<String, Object>> searchsource = null;
	private KeMuAdapter sa;
	private Handler myhandler;
	private EditText keywordsedittex;
	/**
	 * One-based page number sent to the server. The footer raises it by one and lowers it again
	 * when a load fails.
	 */
	private int pageIndex = 1;
	/**
	 * First visible row, remembered before a page is appended so the list can scroll back to it.
	 */
	private int nowplace = 0;
	private ProgressDialog pdialog;
	private boolean isfirst = true;
	private ListView lv;
	private LinearLayout myview;
	private String keywords = "";
	/**
	 * Written by getKMList and shown in toasts. The no-data message marks the point where no
	 * further pages exist.
	 */
	private String errormes = "";
	private String BaseUrl = "http://kaowu.example/KwglApi/subject/list";
	private int selectedValue;
	private boolean issearch = false;

	public void onCreate() {
		// Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
		requestWindowFeature(1);
		setContentView(R.layout.kemulist);

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("科目列表");
		init();
		issearch = false;
		pageIndex = 1;
		asyncGetKemuList();

	}

	public void resetData() {
		selectedValue = 0;
		pageIndex = 1;
	}

	public void init() {
		resetData();
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// A message with what 0 runs the list fetch again.
		myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					asyncGetKemuList();
					break;
				}

			}
		};

		keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);
		Button searchbt = (Button) findViewById(R.id.searchbt);
		searchbt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closeKeyBoard();
				keywords = keywordsedittex.getText().toString().trim();
				if (keywords.length() == 0) {
					Toast.makeText(KeMuList.this, "请输入关键字", Toast.LENGTH_SHORT).show();
				} else {
					pageIndex = 1;
					issearch = true;
					searchKeyword(keywords);
				}
			}
		});
		keywordsedittex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Action 3 is EditorInfo.IME_ACTION_SEARCH, so the keyboard's search key starts
				// the same search as the button.
				if (actionId == 3) {
					try {
						InputMethodManager imm = (InputMethodManager) KeMuList.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Flag 2 is HIDE_NOT_ALWAYS. A missing focused view throws here, and the
						// exception is caught so the search still runs.
						imm.hideSoftInputFromWindow(
								KeMuList.this.getCurrentFocus().getWindowToken(),
								2);
					} catch (Exception localException) {
						localException.printStackTrace();
					}
					closeKeyBoard();
					keywords = keywordsedittex.getText().toString().trim();
					if (keywords.length() == 0) {
						Toast.makeText(KeMuList.this, "请输入关键字", Toast.LENGTH_SHORT).show();
					} else {
						pageIndex = 1;
						issearch = true;
						searchKeyword(keywords);
					}
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
		final Button clearsearchtext = (Button) findViewById(R.id.searchbarcleartext);

		keywordsedittex.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int length = keywordsedittex.getText().toString().length();
				// Clearing the field leaves search mode and redraws the full list at once, with no
				// search button press needed.
				if (length == 0) {
					clearsearchtext.setVisibility(View.GONE);
					issearch = false;
					setListView();
				} else {
					clearsearchtext.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		clearsearchtext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((EditText) KeMuList.this.findViewById(R.id.searchwordsfield))
						.setText("");
				closeKeyBoard();
			}
		});
	}

	public void closeKeyBoard() {
		EditText keywordss = (EditText) findViewById(R.id.searchwordsfield);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(keywordss.getWindowToken(), 0);
	}

	protected void onResume() {
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean replyVal = true;
		// Key code 4 is KEYCODE_BACK: the activity finishes and the event is consumed.
		if (keyCode == 4)
			finish();
		else
			replyVal = super.onKeyDown(keyCode, event);
		return replyVal;
	}

	public void setListView() {
		// A new ListView replaces all children of myview each time, so any old footer and listener
		// go with the old view.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams vipram = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		myview.addView(lv, vipram);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View foot = inflater.inflate(R.layout.listview_footer, null,
				false);
		foot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nowplace = lv.getFirstVisiblePosition();
				// The page is raised before the fetch because getKMList reads pageIndex to build
				// its URL.
				pageIndex += 1;
				showProDialog("正在获取科目列表...");
				new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
					// the next page loads off the UI thread
					protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
						return getKMList();
					}

					protected void onPostExecute(ArrayList<HashMap<String, Object>> morenews) {
				if ((morenews != null) && (morenews.size() > 0)) {
					// The adapter holds source itself, so appending here and then calling
					// notifyDataSetChanged shows the new rows.
					source.addAll(morenews);
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// On any failure other than no data, the page number goes back so the next
					// footer click asks for the same page again.
					if (!"没有相关数据".equals(errormes)) {
						pageIndex -= 1;
						Toast.makeText(KeMuList.this, errormes, Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(KeMuList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();

					// The no-data message means the end has been reached, so the footer goes and
					// no further pages can be requested.
					lv.removeFooterView(foot);
				}
					}
				}.execute();
			}
		});
		// With nothing loaded, the list is left empty and no footer is added.
		if ((source == null) || (source.size() == 0)) {
			lv.setAdapter(null);
		} else {
			if (issearch) {
				// A search that matched nothing shows an empty list and returns before any
				// listener or scroll position is set.
				if ((searchsource == null) || (searchsource.size() == 0)) {
					lv.setAdapter(null);
					return;
				}

				sa = new KeMuAdapter(getApplicationContext(),
                        searchsource, 0);
			} else {
				// The footer is shown only outside search and only when at least 20 rows are
				// loaded, matching the page size of 20 that getKMList requests.
				if (source.size() > 19) {
					lv.addFooterView(foot);
				}
				sa = new KeMuAdapter(getApplicationContext(), source, 0);
			}
			lv.setCacheColorHint(0);

			lv.setVerticalScrollBarEnabled(false);

			lv.setAdapter(sa);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
					// Position arg2 indexes the same list the adapter was built on, chosen by
					// issearch.
					if (checkNetworkInfo(KeMuList.this)) {
						if (issearch) {
							Intent it = new Intent(KeMuList.this,
									KeMuSettings.class);
							it.putExtra("kemuid", searchsource.get(arg2).get("Id")
									.toString());
							// A KsName over ten characters is sent as its first ten plus "...", so
							// a 12-character name becomes 13 characters; this matches cutStr(name,
							// 10).
							it.putExtra(
									"ksname",
									searchsource
											.get(arg2)
											.get("KsName")
											.toString()
											.length() > 10 ? new StringBuilder(
											String.valueOf(searchsource
													.get(arg2).get("KsName")
													.toString().substring(0, 10)))
											.append("...").toString() : searchsource
											.get(arg2).get("KsName").toString());
							it.putExtra("ksstar",
									searchsource.get(arg2).get("KsBgDate")
											.toString());
							it.putExtra("ksend",
									searchsource.get(arg2).get("KsEdDate")
											.toString());
							startActivity(it);
						} else {
							Intent it = new Intent(KeMuList.this,
									KeMuSettings.class);
							it.putExtra("kemuid", source.get(arg2).get("Id")
									.toString());
							it.putExtra(
									"ksname",
									source.get(arg2)
											.get("KsName")
											.toString()
											.length() > 10 ? new StringBuilder(
											String.valueOf(source.get(arg2)
													.get("KsName").toString()
													.substring(0, 10)))
											.append("...").toString() : source
											.get(arg2).get("KsName").toString());
							it.putExtra("ksstar",
									source.get(arg2).get("KsBgDate").toString());
							it.putExtra("ksend",
									source.get(arg2).get("KsEdDate").toString());
							startActivity(it);
						}
					}
				}
			});
			// The remembered scroll position is restored only for the full list, because nowplace
			// refers to rows of source.
			if (!issearch)
				lv.setSelectionFromTop(nowplace, 0);
		}
	}

	/**
	 * The dialog is built and shown on the calling (UI) thread; callers close it
	 * through pdialog and set it to null.
	 */
	public void showProDialog(final String mes) {
		pdialog = new ProgressDialog(KeMuList.this);

		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setTitle("");

		pdialog.setMessage(mes);

		pdialog.setIndeterminate(false);

		// Cancelable, so the back key can close the dialog. The task keeps running, and its
		// onPostExecute checks pdialog for null.
		pdialog.setCancelable(true);

		pdialog.show();
	}

	public void searchKeyword(String key) {
		// With no loaded rows, the call returns without changing the list or searchsource.
		if ((source == null) || (source.size() == 0))
			return;
		searchsource = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < source.size(); i++) {
			// A plain case-sensitive substring match on KsName over the pages already loaded, with
			// no server request.
			if (source.get(i).get("KsName").toString().contains(key))
				searchsource.add(source.get(i));
		}
		setListView();
	}

	public void asyncGetKemuList() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			// Returns null if getKMList throws; onPostExecute then sets source to null, and
			// setListView shows an empty list.
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void[] params) {
				ArrayList<HashMap<String, Object>> data = null;
				try {
					data = getKMList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			protected void onPreExecute() {
				// onPreExecute runs on the UI thread before doInBackground, so the dialog is
				// showing while the fetch runs.
				closeKeyBoard();
				showProDialog("正在获取科目列表请稍后...");
			}

			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				if ((result != null) && (result.size() > 0)) {
					source = result;
					setListView();
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
				} else {
					// An empty or null result still replaces source, so a failed reload clears
					// what was shown before.
					source = result;
					setListView();
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
						// The error toast appears only if the dialog was still present, that is,
						// not already dismissed elsewhere.
						Toast.makeText(KeMuList.this, errormes, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		mytask.execute(new Void[0]);
	}

	public ArrayList<HashMap<String, Object>> getKMList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		EditText keywordss = (EditText) findViewById(R.id.searchwordsfield);
		closeKeyBoard();
		keywords = keywordss.getText().toString().trim();

		// The URL requests pageIndex with 20 rows per page; page 2, for example, covers rows 21 to
		// 40 of the server's list.
		String url = new StringBuilder(String.valueOf(this.BaseUrl))
				.append("?page=").append(this.pageIndex)
				.append("&pagesize=").append(20).toString();
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
			// A POST with no body; the paging parameters travel only in the query string.
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);

				// errorMessage is saved before errorCode is checked, so a non-zero code leaves the
				// server's message in errormes and returns an empty list.
				int error = jb.getInt("errorCode");
				this.errormes = jb.getString("errorMessage");
				if (error == 0) {
					// A result of "[]" sets errormes to the no-data message, which the footer
					// handler treats as the end of the pages.
					boolean d = jb.getString("result").equalsIgnoreCase("[]");
					if (d) {
						this.errormes = "没有相关数据";
					} else {
						jArr = jb.getJSONArray("result");
						d = jArr.toString().equalsIgnoreCase("[]");
						if (d)
							this.errormes = "没有相关数据";
						else if ((jArr != null) && (jArr.length() > 0))
							for (int i = 0; i < jArr.length(); i++) {
								HashMap<String, Object> exam = new HashMap<String, Object>();
								JSONObject jObj = jArr.getJSONObject(i);
								// Keys are the ones KeMuAdapter reads when satype is 0 and the
								// ones the item clicks read, with Id stored as an Integer.
								exam.put("Id", Integer.valueOf(jObj
										.getInt("Id")));

								exam.put("KsName", jObj.getString("KsName"));

								exam.put("KsBgDate",
										jObj.getString("KsBgDate"));

								exam.put("KsEdDate",
										jObj.getString("KsEdDate"));
								newslist.add(exam);
							}
					}
				}
			} else {
				// A non-200 status is added to the failure message, so a 500 response gives the
				// failure text followed by 500.
				this.errormes = new StringBuilder("获取科目列表失败！")
						.append(status_code).toString();
			}
		} catch (Exception e) {
			System.out.println("get kemulist error happened  ");
			// On an exception the list is returned as far as it was filled, which can hold some
			// rows of the page.
			this.errormes = "获取科目列表失败！";
			e.printStackTrace();
		}
		return newslist;
	}

	public static String cutStr(String str, int strlength) {
		String temp = str;
		// Only strings longer than strlength are cut: "abcdefghijkl" with 10 becomes
		// "abcdefghij...", and a shorter string comes back unchanged.
		if (temp.length() > strlength) {
			temp = new StringBuilder(String.valueOf(str.substring(0,
					strlength))).append("...").toString();
		}
		return temp;
	}

}
