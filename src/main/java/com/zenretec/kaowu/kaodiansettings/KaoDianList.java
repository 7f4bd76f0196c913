/*
 * Shows a paged list of exam sites for a chosen exam region, in either a settings mode or an
 * arrangement mode picked by the "tag" intent extra. On start, init builds the search header and
 * runs a background load that first fetches the root region and then that region's first page of
 * sites. Later loads reuse the chosen region, keyword and search category. Each load runs in an
 * AsyncTask whose background step calls getBaseData or getKDList; its result replaces or extends
 * the static source list before the ListView is rebuilt or refreshed. The header must exist before
 * any load, and pageIndex, errormes and the region fields are shared between the UI thread and the
 * background fetches.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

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

public class KaoDianList extends MyActivity {
	private ListView lv;
	private KaoDianAdapter sa;
	private View foot;
	private View header;
	private LinearLayout myview;
	/**
	 * Holds the rows currently shown. Each full load replaces it and each next-page load extends
	 * it, and a clicked row's id is used as an index into it.
	 */
	public static ArrayList<HashMap<String, Object>> source;
	/**
	 * One-based page number sent to the server; each page holds up to 20 rows.
	 */
	private int pageIndex = 1;
	/**
	 * First visible list position, saved before a next-page load so the list can scroll back to
	 * it.
	 */
	private int nowplace = 0;
	private ProgressDialog pdialog;
	/**
	 * Set by the fetch methods on the background thread and shown as a toast afterwards; the exact
	 * text "没有相关数据" marks an empty result.
	 */
	private String errormes = "";
	private EditText keywordss;
	private boolean isfirst = true;
	/**
	 * Search category sent as "selected": 1 for site name, 2 for address, 3 for region, matching
	 * the choices in showSelectKdMcItem.
	 */
	private int selectedValue = 1;
	private String kaoquid;
	private String kaoquname;
	/**
	 * Kept as the text "true" or "false" because it is pasted straight into the list URL.
	 */
	private String isleaf;
	private boolean isrefresh;// 标识是否需要刷新数据
	private String keywords = "";// 搜索关键字
	private String CityBaseUrl = "http://exam-admin.example/KwglApi/kaodianSetting/ListByTree?node=root";
	private boolean issearchshow = true;// 记录搜索状态
	private boolean isfirstload = true;// 是否首次加载
	private int tag = 0;// 0是设置，1是安排
	/**
	 * Mode values compared with tag. Mode 1 hides the add button and turns a row click into the
	 * arrangement menu.
	 */
	private static int TAG_SETTINGS = 0;
	private static int TAG_ANPAI = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared because onActivityResult runs before onResume, so a pending refresh flag would
		// otherwise start a second reload on top of the one below.
		isrefresh = false;
		// Only a result code of 0 that carries extras counts as a region choice; its leaf flag, id
		// and name then drive a type 1 reload from page 1.
		if (resultCode == 0 && data != null) {
			Bundle b = data.getExtras();
			if (b != null) {
				isleaf = b.getString("leaf");
				kaoquid = b.getString("id");
				kaoquname = b.getString("text");
				Button cityselect = (Button) findViewById(R.id.cityselect);
				cityselect.setText(kaoquname);
				asyncGeCityInfo(1);
			}
		}
	}

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.kaodianlist);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("考点设置");

		// Defaults to settings mode (0) when the caller passes no "tag" extra.
		this.tag = this.getIntent().getIntExtra("tag", 0);
		init();
		if (tag == 1) {
			// 考点安排入口
			title.setText("考点安排");
		}
		this.kaoquid = "";
		isrefresh = false;
	}

	public void resetData() {
		// Returns to searching by site name from the first page.
		this.selectedValue = 1;
		this.pageIndex = 1;
	}

	public void init() {
		try {
			resetData();
			myview = (LinearLayout) findViewById(R.id.mylayout);
			Button back = (Button) this.findViewById(R.id.back);
			back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			Button add = (Button) this.findViewById(R.id.addkaodian);
			add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A blank record with Id -1 and the same keys getKDList fills, so the detail
					// screen gets the usual row shape together with the add flag of 1.
					HashMap<String, Object> exam = new HashMap<String, Object>();
					exam.put("Id", -1);
					exam.put("kdmc", "");
					exam.put("address", "");
					exam.put("Longitude", "");
					exam.put("Latitude", "");
					exam.put("zk", "");
					exam.put("zkzw", "");
					exam.put("zkdh", "");
					exam.put("fk", "");
					exam.put("fkdh", "");
					exam.put("ksmax", "");
					exam.put("kq", "");
					exam.put("kqvalue", "");
					exam.put("AddUser", "");
					exam.put("AddDate", "");
					Intent it = new Intent(KaoDianList.this, KaoDianInfo.class);
					it.putExtra("info", exam);
					it.putExtra("add", 1);
					startActivity(it);
					// Set after starting the detail screen so onResume reloads the list when the
					// user comes back.
					isrefresh = true;
				}
			});
			if (tag == 1) {
				add.setVisibility(View.GONE);
			}else{
				add.setVisibility(View.VISIBLE);
			}
			Button cityselect = (Button) this.findViewById(R.id.cityselect);
			cityselect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(KaoDianList.this, CitySelection.class);
					// 需要获取返回结果，需要标识
					startActivityForResult(it, 0);
				}
			});
			if (tag == TAG_ANPAI) {
				add.setVisibility(View.GONE);
			}
			// Must run before the first load, because getKDList reads the search field created
			// here and setListView adds the header view inflated here.
			setListViewHeader();
			try {
				// Type 0 first resolves the root region, since no region has been chosen yet.
				asyncGeCityInfo(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the soft keyboard attached to whichever view currently holds focus.
	 */
	public void closeKeyBoard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set when a detail screen was opened, so changes made there show once this screen is
		// visible again.
		if (isrefresh) {
			isrefresh = false;
			System.out.println("刷新列表");
			asyncGeCityInfo(1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back always closes this screen and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	public void setListView() {
		// Any progress dialog still open is closed before the list is rebuilt.
		if (pdialog != null) {
			pdialog.cancel();
			pdialog.dismiss();

		}
		// A new ListView replaces the old one on each call, so the header, footer, adapter and
		// click listener are all attached again below.
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		myview.addView(lv, params);
		// 设置分页，从第二页开始
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot = inflater.inflate(R.layout.listview_footer, null, false);
		foot.setOnClickListener(new OnClickListener() {
			// 下一页按钮监听器
			@Override
			public void onClick(View v) {
				// Saves the scroll position and advances the page before the append load; a failed
				// load moves pageIndex back.
				nowplace = lv.getFirstVisiblePosition();
				pageIndex++;
				asyncGemoreCityInfo();
			}
		});
		if (source != null) {
			// The footer is offered only when more than 19 rows came back, meaning a full page of
			// 20 may be followed by more. For example, 20 rows show it and 12 do not.
			if (source.size() > 19) {
				lv.addFooterView(foot);
			}
			lv.addHeaderView(header);
			sa = new KaoDianAdapter(getApplicationContext(), source);
		} else {
			// With no data the adapter is null, so only the search header is visible and the user
			// can still search.
			lv.addHeaderView(header);
			sa = null;
		}
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// the search bar row has id -1
				if (arg3 >= 0 && checkNetworkInfo(KaoDianList.this)) {
					if (tag == TAG_SETTINGS) {
						Intent it = new Intent(KaoDianList.this,
								KaoDianInfo.class);
						// The row id serves as the index into source, and the whole row map is
						// handed over as "info" with add 0 for editing.
						it.putExtra("info", source.get((int) arg3));
						it.putExtra("add", 0);
						startActivity(it);
						isrefresh = true;
					} else {
						// In arrangement mode the site's Id goes to the action menu instead.
						showSelectItem(source.get((int) arg3).get("Id")
								.toString());
					}
				}
			}
		});
		// Restores the position saved by the last next-page tap; it stays 0 until the footer is
		// first used.
		lv.setSelectionFromTop(nowplace, 0);
	}

	public void showProDialog(final String mes) {
		// The dialog is created and shown on a new thread with its own Looper. The caller waits on
		// this latch until show() has returned, so pdialog is set before the caller continues.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(KaoDianList.this);
				// Dismissing the dialog quits that thread's Looper, which ends Looper.loop() and
				// lets the thread finish.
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
		t.start();
		try {
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<HashMap<String, Object>> getKDList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		// The keyword is read from the search field on every fetch, so typed text counts even if
		// search was not pressed.
		keywords = this.keywordss.getText().toString().trim();
		// Sends the region, leaf flag, page, a page size of 20, the search category and the
		// URL-encoded keyword. For example, the second page of a name search carries
		// page=2&pagesize=20&selected=1.
		String url = "http://exam-admin.example/KwglApi/kaodianSetting/list?kaoqu=" + kaoquid
				+ "&isLeaf=" + this.isleaf + "&page=" + pageIndex
				+ "&pagesize=20&selected=" + this.selectedValue + "&Svalue="
				+ URLEncoder.encode(keywords);
		url = MyToos.tranUrl(this, url);
		System.out.println("获取列表：" + url);
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);// 把获取的输入流转换成String类型
			// The body is read before the status is checked, so a non-200 response still consumes
			// its entity.
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();// 获取json数组，从里面再获取json对象
				JSONObject jb = new JSONObject(str);// 获得json对象
				// The reply is an object with errorCode, errorMessage and result. Any nonzero
				// errorCode returns null and leaves the server's errorMessage for the toast.
				int error = jb.getInt("errorCode");
				this.errormes = jb.getString("errorMessage");
				if (error == 0) {
					// An empty result is caught both as the raw "[]" text and after parsing. It
					// returns null with the no-data message that the append path uses to detect
					// the last page.
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						newslist = null;
					} else {
						jArr = jb.getJSONArray("result");
						if (jArr.toString().equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
							newslist = null;
						} else {
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									HashMap<String, Object> exam = new HashMap<String, Object>();
									// 获取json数组压入hashman中
									JSONObject jObj = jArr.getJSONObject(i);
									// Every listed key must be present; a missing one throws, and
									// the catch below turns the whole page into null with a
									// failure message.
									exam.put("Id", jObj.getInt("Id"));
									exam.put("kdmc", jObj.getString("kdmc"));
									exam.put("address",
											jObj.getString("address"));
									exam.put("Longitude",
											jObj.getString("Longitude"));
									exam.put("Latitude",
											jObj.getString("Latitude"));
									exam.put("zk", jObj.getString("zk"));
									exam.put("zkzw", jObj.getString("zkzw"));
									exam.put("zkdh", jObj.getString("zkdh"));
									exam.put("fk", jObj.getString("fk"));
									exam.put("fkdh", jObj.getString("fkdh"));
									exam.put("ksmax", jObj.getString("ksmax"));
									exam.put("kq", jObj.getString("kq"));
									exam.put("kqvalue",
											jObj.getString("kqvalue"));
									exam.put("AddUser",
											jObj.getString("AddUser"));
									exam.put("AddDate",
											jObj.getString("AddDate"));
									newslist.add(exam);
								}
							}
						}
					}
				} else {
					newslist = null;
				}
			} else {
				errormes = "获取考点列表失败！";
				newslist = null;
			}
		} catch (Exception e) {
			System.out.println("get kaodianlist error happened  ");
			errormes = "获取考点列表失败！";
			e.printStackTrace();
			newslist = null;
		}
		return newslist;
	}

	/**
	 * 传递100就是截取100个字符
	 * 
	 * @param str
	 *            原始字段
	 * @param strlength
	 *            截取长度
	 * @return 返回结果
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		// Strings no longer than strlength come back unchanged, while cutStr("abcdef", 3) returns
		// "abc...". A null str throws.
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	/**
	 * Reloads from page 1 and replaces source. Type 0 first fetches the root region through
	 * getBaseData; any other value calls getKDList for the current region.
	 */
	public void asyncGeCityInfo(final int type) {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();

				}
				Button cityselect = (Button) KaoDianList.this
						.findViewById(R.id.cityselect);
				// The region name is refreshed here because getBaseData may have picked a new one
				// on the background thread.
				cityselect.setText(kaoquname);
				// Empty and failed results both show errormes, set source to null and rebuild the
				// list, leaving only the header.
				if (result != null && result.size() > 0) {
					source = result;
					setListView();
				} else {
					source = null;
					Toast.makeText(KaoDianList.this, errormes,
							Toast.LENGTH_SHORT).show();
					setListView();
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the fetch, so getKDList sees the page reset.
				showProDialog("请稍后...");
				// 设置状态为从第一页开始获取
				pageIndex = 1;
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return type == 0 ? getBaseData() : getKDList();
			}
		};
		mytask.execute();
	}

	/**
	 * Loads the page in pageIndex and appends it to source without rebuilding the ListView.
	 */
	public void asyncGemoreCityInfo() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// Reached only through the footer, which setListView adds when source already has
				// more than 19 rows, so source and sa are set here.
				if (result != null && result.size() > 0) {
					source.addAll(result);
					sa.notifyDataSetChanged();
					lv.setSelectionFromTop(nowplace, 0);
				} else {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					// The no-data message means the previous page was the last one, so the footer
					// is removed. Any other failure moves pageIndex back so the next tap retries
					// that page, for example from 3 back to 2.
					if (errormes.equalsIgnoreCase("没有相关数据")) {
						Toast.makeText(KaoDianList.this, "没有更多数据！",
								Toast.LENGTH_SHORT).show();
						lv.removeFooterView(foot);
					} else {
						Toast.makeText(KaoDianList.this, errormes,
								Toast.LENGTH_SHORT).show();
						pageIndex--;
					}
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取考点列表...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getKDList();
			}
		};
		mytask.execute();
	}

	/**
	 * Fetches the region tree root and takes its first node as the current region, then loads that
	 * region's first page on the same background thread. Returns null on an empty tree, a non-200
	 * status or any exception, with errormes set.
	 */
	public ArrayList<HashMap<String, Object>> getBaseData() {
		ArrayList<HashMap<String, Object>> list = null;
		String url = this.CityBaseUrl;
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);// 把获取的输入流转换成String类型
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
				} else {
					JSONArray jArr = new JSONArray(str);
					JSONObject jb = jArr.getJSONObject(0);
					// Stored as text because getKDList pastes it into the list URL.
					this.isleaf = jb.getBoolean("leaf") ? "true" : "false";
					this.kaoquid = jb.getString("id");
					this.kaoquname = jb.getString("text");
					list = this.getKDList();
				}
			} else {
				errormes = "获取考区失败！";
			}
		} catch (Exception e) {
			System.out.println("get citylist error happened  ");
			errormes = "获取考区列表失败！";
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Lets the user pick the search category: 1 for name, 2 for address, 3 for region. The first
	 * choice also resolves the root region (type 0) and clears isfirstload; later choices use type
	 * 1 and keep the chosen region.
	 */
	public void showSelectKdMcItem() {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择查询类别", R.layout.custom_dialog_title));

		items.add(new DialogItem("考点名称", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				selectedValue = 1;
				pageIndex = 1;
				if (isfirstload) {
					isfirstload = false;
					asyncGeCityInfo(0);
				} else {
					asyncGeCityInfo(1);
				}
			}
		});

		items.add(new DialogItem("考点地址", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				selectedValue = 2;
				pageIndex = 1;
				if (isfirstload) {
					isfirstload = false;
					asyncGeCityInfo(0);
				} else {
					asyncGeCityInfo(1);
				}
			}
		});

		items.add(new DialogItem("所属考区", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				selectedValue = 3;
				pageIndex = 1;
				if (isfirstload) {
					isfirstload = false;
					asyncGeCityInfo(0);
				} else {
					asyncGeCityInfo(1);
				}
			}
		});

		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	}

	/**
	 * Arrangement-mode menu for one site; each choice opens a list screen and passes the site id
	 * as "kdid".
	 */
	public void showSelectItem(final String kdid) {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));

		items.add(new DialogItem("考试安排", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				Intent it = new Intent(KaoDianList.this, KsAnpaiList.class);
				it.putExtra("kdid", kdid);
				startActivity(it);
			}
		});

		items.add(new DialogItem("人员安排", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				Intent it = new Intent(KaoDianList.this, PersonAnpaiList.class);
				it.putExtra("kdid", kdid);
				startActivity(it);
			}
		});

		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	}

	/**
	 * Builds the search header once, and setListView attaches this same view to every new
	 * ListView.
	 */
	public void setListViewHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = inflater
				.inflate(R.layout.searchbarlinear2, null, false);
		keywordss = (EditText) header.findViewById(R.id.searchwordsfield);
		final Button search = (Button) header.findViewById(R.id.searchbarbt);
		final Button clearbt = (Button) header
				.findViewById(R.id.searchbarcleartext);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The keyboard is hidden inside try because getCurrentFocus can return null;
					// the reload below still runs after a failure.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					keywords = keywordss.getText().toString().trim();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				asyncGeCityInfo(1);
			}
		});
		keywordss
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action reloads, and returning false leaves
						// the event to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							try {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								keywords = keywordss.getText().toString().trim();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							asyncGeCityInfo(1);
						}
						return false;
					}
				});
		keywordss.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button shows only while the field holds text.
				int length = keywordss.getText().toString().length();
				if (length == 0) {
					clearbt.setVisibility(View.GONE);
				} else {
					clearbt.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		clearbt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing reloads page 1 with no keyword filter.
				keywordss.setText("");
				keywords = "";
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				asyncGeCityInfo(1);
			}
		});
		// Hidden at first because the field starts empty.
		clearbt.setVisibility(View.GONE);
	}
}
