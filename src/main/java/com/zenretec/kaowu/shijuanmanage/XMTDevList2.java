/*
 * Shows a paged device list fetched from a server, with pull-to-refresh, automatic load-more, a
 * local name filter, and a tap on any row opening XMTPicList for that device. onCreate wires the
 * views through init, then asyncGetDevlist runs getDevList on an AsyncTask behind a progress
 * dialog, stores the rows in source and calls initListView to bind lv3. The refresh and load-more
 * listeners call loadData, which fetches on a plain thread and hands the list to _Handler, which
 * merges it into source on the UI thread. Searching copies matching rows of source into
 * searchsource and shows them in the separate lv list while lv3 is hidden. pageIndex, errormes and
 * pdialog are shared between the UI thread and the worker threads.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import com.zenretec.sclistview.LikeNeteasePull2RefreshListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class XMTDevList2 extends MyActivity {

	private LinearLayout myview;

	/**
	 * Plain list that shows only search results; lv3 below shows the full list, and the two are
	 * swapped by toggling visibility.
	 */
	private ListView lv;
	private LikeNeteasePull2RefreshListView lv3;

	/**
	 * Full device list: replaced on the first load, appended to by load-more, and cleared and
	 * refilled by a refresh.
	 */
	public ArrayList<HashMap<String, Object>> source;
	/**
	 * Message codes for _Handler: loadData sends this for pType 1 and REFRESH_DATA_FINISH for
	 * pType 0.
	 */
	private static final int LOAD_DATA_FINISH = 10;

	private static final int REFRESH_DATA_FINISH = 11;

	/**
	 * Page number sent as pageNo, starting at 1; a refresh resets it to 1 and load-more increments
	 * it before fetching.
	 */
	private int pageIndex = 1;
	private ProgressDialog dialog;

	private int nowplace = 0;

	private Context mcontext;
	private ProgressDialog prodialog;
	/**
	 * Set by getDevList on the worker thread and shown in a toast when a fetch yields no rows.
	 */
	private String errormes = "";

	private View foot;
	/**
	 * True while search results are shown instead of the full list.
	 */
	private boolean isSearch = false;
	private ProgressDialog pdialog;
	private XMTDevListAdapter sa;
	/**
	 * Holds the same map objects as source, not copies.
	 */
	public ArrayList<HashMap<String, Object>> searchsource;

	private EditText keywordsedittex;
	private Button canclebt;

	/**
	 * Created on the UI thread, so handleMessage runs there even though loadData sends from a
	 * worker thread.
	 */
	final Handler _Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_FINISH:
				if (sa != null) {
					// msg.obj is the getDevList result, null when the request failed or found no
					// rows.
					ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) msg.obj;
					if (datas != null && datas.size() > 0) {
						source.addAll(datas);
						sa.notifyDataSetChanged();
					} else {
						Toast.makeText(mcontext, errormes,
								Toast.LENGTH_SHORT).show();
					}
				}
				if (lv3 != null) {
					// Called on every outcome so the list's load-more state ends even when nothing
					// was added.
					lv3.onLoadMoreComplete();
				}
				break;
			case REFRESH_DATA_FINISH:
				if (sa != null) {
					ArrayList<HashMap<String, Object>> datas = (ArrayList<HashMap<String, Object>>) msg.obj;
					if (datas != null && datas.size() > 0) {
						// Clearing and refilling keeps the same list object.
						source.clear();
						source.addAll(datas);
						sa.notifyDataSetChanged();
					} else {
						Toast.makeText(mcontext, errormes,
								Toast.LENGTH_SHORT).show();
					}
					keywordsedittex.setText("");
					// Rebuilds the adapter so the load-more switch is re-evaluated against the new
					// row count.
					initListView();
				}
				if (lv3 != null) {
					lv3.onRefreshComplete();
				}
				break;
			default:
				break;
			}
		}
	};
	/** Called when the activity is first created. */
	@Override
	public void onCreate() {
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xmtdevlist);
		mcontext = this;
		init();
		// false makes the result replace source rather than append to it.
		asyncGetDevlist(false);
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("卷库侦测");
		title.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Rebinds lv3 to the full list.
				initListView();
			}
		});

		lv3 = (LikeNeteasePull2RefreshListView) findViewById(R.id.lv);
		
		lv = (ListView)findViewById(R.id.list);

		setSearchHeader();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back finishes the activity and consumes the event; other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isover = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			isover = true;
		} else
			isover = super.onKeyDown(keyCode, event);
		return isover;
	}

	// 显示搜索结果列表
	public void setListView() {
		try {
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}

			if (searchsource == null || searchsource.size() == 0) {
				lv.setVisibility(View.GONE);
			}

			sa = new XMTDevListAdapter(getApplicationContext(), searchsource);

			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(getApplicationContext().getResources()
					.getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);

			lv.setAdapter(sa);

			lv.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long id) {
					// id comes from XMTDevListAdapter.getItemId, which returns the row position,
					// so it indexes searchsource directly.
					Intent it=new Intent(XMTDevList2.this,XMTPicList.class);
					it.putExtra("devname", searchsource.get((int) id).get("deviceName").toString());
					it.putExtra("deviceId", searchsource.get((int) id).get("deviceId").toString());
					startActivity(it);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 在新线程中显示进度条
	public void showProDialog(final String mes) {
		// The dialog gets its own thread and Looper, and Looper.loop() keeps that thread running
		// until the dialog is dismissed. pdialog is assigned from that thread before this returns.
		final CountDownLatch shown = new CountDownLatch(1);
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(XMTDevList2.this);
				// Quitting the looper on dismiss makes Looper.loop() return so the thread can end.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				// 设置进度条风格，风格为圆形，旋转的
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// 设置ProgressDialog 标题
				pdialog.setTitle("");
				// 设置ProgressDialog提示信息
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				// Cancelling with Back also dismisses, which quits the looper.
				pdialog.setCancelable(true);

				pdialog.show();
				shown.countDown();

				Looper.loop();
			}

		});

		t.start();
		try {
			// If interrupted, the wait ends early and pdialog may still be null; callers check for
			// null before dismissing.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking network call, so it runs only off the UI thread (from doInBackground and from
	 * loadData). It form-posts {"pageNo":"N"} as the request parameter in UTF-8; with pageIndex 2
	 * the body carries request={"pageNo":"2"}. It returns one map per device with six string
	 * fields, or null when the status is not 200, errorCode is non-zero, result is an empty array,
	 * or anything throws, and errormes is set in each case.
	 */
	public ArrayList<HashMap<String, Object>> getDevList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();

		String url = "";
		String method = "getdevlist";
		// 设置请求参数
		String json = "{\"pageNo\":\"" + pageIndex + "\"}";
		try {
			// On an encoding failure url stays empty and the request below fails into the catch.
			url = MyToos.getXMTURL(this, method);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		System.out.println(url);
		try {

			// 设置请求参数
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("request", json));
			HttpEntity entity = new UrlEncodedFormEntity(
					params, "UTF-8");

			httpPost.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();

			// 发送请求并获取反馈
			HttpResponse response = httpClient.execute(httpPost);
			// The body is read before the status is checked.
			String str = EntityUtils.toString(response.getEntity());
			System.out.println(str);
			// 解析返回的内容
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
					
				 JSONArray jArr = null;
				 JSONObject jb=new JSONObject(str);
				 
				// A missing errorCode or errorDesc key throws and lands in the catch with the
				// generic failure message.
				int error = jb.getInt("errorCode");
				 errormes = jb.getString("errorDesc");
				 
				 if (error == 0) {
					 // An empty result is checked twice, first as raw text and then as the parsed
					 // array's text; either way the no-data message is set and null returned.
					 if(jb.getString("result").equalsIgnoreCase("[]"))
					{
						 errormes = "没有相关数据";
						 newslist = null;
					}	
					else
					{
				 jArr= jb.getJSONArray("result");
				 if(jArr.toString().equalsIgnoreCase("[]"))
				 {
					 errormes = "没有相关数据";
					 newslist = null;
				 }
				 else if (jArr != null && jArr.length() > 0) {

						// Each element must carry all six keys, or getString throws and the whole
						// page is dropped.
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> exam = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							
							exam.put("currentState", jObj.getString("currentState"));
							exam.put("defenceState", jObj.getString("defenceState"));
							exam.put("deviceId", jObj.getString("deviceId"));
							exam.put("deviceName", jObj.getString("deviceName"));
							exam.put("deviceSim", jObj.getString("deviceSim"));
							exam.put("deviceState", jObj.getString("deviceState"));

							newslist.add(exam);
						}
					}
				}
			}
				else
				{
					// Non-zero errorCode: errormes keeps the server's errorDesc.
					newslist = null;
				}
			} else {
				errormes="获取设备列表失败！";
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

	// 超过指定长度时截断并追加省略号
	public static String cutStr(String str, int strlength) {
		String temp = str;

		// str must not be null; "abcdef" with 3 gives "abc...", and strings no longer than
		// strlength come back unchanged.
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}
	
	
	/**
	 * ismore true appends rows to source and rebuilds the search list; false replaces source and
	 * rebuilds lv3.
	 */
	public void asyncGetDevlist(final boolean ismore) {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(
					final ArrayList<HashMap<String, Object>> result) {
				// Nulling pdialog keeps setListView from dismissing it a second time.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}

				// 进行UI展示
				if (ismore) {
					if (result != null && result.size() > 0)
						source.addAll(result);
					else {
						Toast.makeText(XMTDevList2.this, "没有更多数据！",
								Toast.LENGTH_SHORT).show();
					}
					setListView();
				} else {

					// With no rows, source keeps its previous value (null on the first load), and
					// initListView then hides lv3.
					if (result != null && result.size() > 0)
						source =result;
					else {
						Toast.makeText(XMTDevList2.this,
								errormes, Toast.LENGTH_SHORT).show();
					}
					initListView();
				}

			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread and waits until the dialog has been shown.
				showProDialog("请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getDevList();
			}
		};

		mytask.execute();
	}

	
	/**
	 * Hides lv3 when source is null or empty; otherwise attaches a new adapter, a refresh listener
	 * and, depending on size, a load-more listener.
	 */
	private void initListView() {
		if (lv3 != null) {

			if ((source == null) || (source.size() == 0)) {
				lv3.setVisibility(View.GONE);

			} 
			else {
				sa = new XMTDevListAdapter(mcontext, source);
				lv3.setVisibility(View.VISIBLE);
				lv3.setAdapter(sa);
				lv3.setDivider(getResources().getDrawable(R.drawable.line2));
				lv3.setDividerHeight(1);
				lv3.setCacheColorHint(0);
				
				lv3.setCanRefresh(true);
				lv3.setMoveToFirstItemAfterRefresh(true);
				lv3.setDoRefreshOnUIChanged(false);
				lv3.setOnRefreshListener(new LikeNeteasePull2RefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						loadData(0);
					}
				});
				// With 10 or more rows load-more is switched on; with 9 or fewer it is switched
				// off.
				if(source.size()>=10)
				{
				lv3.setCanLoadMore(true);
				lv3.setAutoLoadMore(true);
				lv3.setOnLoadListener(
						new LikeNeteasePull2RefreshListView.OnLoadMoreListener() {

							@Override
							public void onLoadMore() {
								loadData(1);
							}
						});
				}
				else
				{
				lv3.setCanLoadMore(false);
				lv3.setAutoLoadMore(false);	
				}
				lv3.setOnItemClickListener(new OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent it=new Intent(XMTDevList2.this,XMTPicList.class);
						// id equals the row position, from XMTDevListAdapter.getItemId, so it
						// indexes source.
						it.putExtra("devname", source.get((int) id).get("deviceName").toString());
						it.putExtra("deviceId", source.get((int) id).get("deviceId").toString());
						startActivity(it);
					}
					
				});
								
			}
		}
	}

	/**
	 * pType 0 refreshes from page 1, pType 1 fetches the next page; any other value fetches and
	 * sends nothing.
	 */
	public void loadData(final int pType) {
		new Thread() {
			@Override
			public void run() {

				Message _Msg = null;
				ArrayList<HashMap<String, Object>> _List = null;
				switch (pType) {
				case 0:
					pageIndex = 1;
					isSearch = false;
					_List = getDevList();
					break;
				case 1:
					// Incremented before the fetch, so getDevList reads the new page number.
					pageIndex++;
					_List = new ArrayList<HashMap<String, Object>>();
					_List = getDevList();
					
					break;
				}
				if (pType == 0) {
					_Msg = _Handler
							.obtainMessage(REFRESH_DATA_FINISH, _List);
					_Handler.sendMessage(_Msg);
				} else if (pType == 1) {
					_Msg = _Handler.obtainMessage(LOAD_DATA_FINISH, _List);
					_Handler.sendMessage(_Msg);
				}
			}
		}.start();
	}

	/**
	 * Wires the keyword field, the clear button and the search button; the keyboard's search
	 * action and the search button both run searchKey with the trimmed text.
	 */
	public void setSearchHeader() {
		keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);

		keywordsedittex
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							try {
								// getCurrentFocus() can return null, which the catch absorbs.
								InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								im.hideSoftInputFromWindow(getCurrentFocus()
										.getWindowToken(), 2);
							} catch (Exception es) {
								es.printStackTrace();
							}
							String keywords = keywordsedittex.getText()
									.toString().trim();
							searchKey(keywords);
						}
						// Returning false leaves the editor's default action handling in place.
						return false;
					}
				});
		// canclebt is assigned below, before any text change can fire this watcher.
		keywordsedittex.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int lengths = keywordsedittex.getText().toString().length();
				if (lengths == 0) {
					canclebt.setVisibility(View.GONE);
				} else {
					canclebt.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

		canclebt = (Button) findViewById(R.id.searchbarcleartext);
		Button searchbt = (Button) findViewById(R.id.searchbarbt);

		canclebt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				keywordsedittex.setText("");
				try {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 2);
				} catch (Exception es) {
					es.printStackTrace();
				}
				// Restores the full list after the field is emptied.
				isSearch = false;
				initListView();
			}
		});

		searchbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 2);
				} catch (Exception es) {
					es.printStackTrace();
				}
				String keywords = keywordsedittex.getText().toString().trim();
				searchKey(keywords);
			}
		});
		// Starts hidden because the field starts empty.
		canclebt.setVisibility(View.GONE);

	}

	/**
	 * Does nothing while source is null or empty. An empty key restores the full list. Otherwise
	 * it keeps rows whose deviceName contains the key, case-sensitively: "A" matches "Lab A1" but
	 * not "lab a1".
	 */
	public void searchKey(final String key) {
		if ((source != null) && (source.size() != 0)) {
			if (key.length() == 0) {
				isSearch = false;
				lv3.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				initListView();
			} else {
				isSearch = true;
				searchsource = new ArrayList<HashMap<String, Object>>();

				for (int i = 0; i < source.size(); i++) {
					if (source.get(i).get("deviceName").toString()
							.contains(key)) {
						searchsource.add(source.get(i));
					}
				}
				lv3.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				setListView();
			}
		}
	}

}
