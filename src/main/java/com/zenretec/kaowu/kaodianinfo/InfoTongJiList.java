/*
 * Loads and shows exam attendance statistics for a chosen subject, either as a per-area or
 * per-site list under a summary header or, when one exam site is selected, as that site's detail
 * view. Selection values come first from saved defaults and later from the condition screen's
 * result, and are checked before any request. Only then does a background task chain up to three
 * HTTP calls: the area summary into hejiinfo (area mode only), the subject info into kminfo, then
 * the row list. On completion the UI thread derives a completion status and rebuilds the list.
 * Fields written on the worker thread, errormes among them, are read back in onPostExecute.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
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

public class InfoTongJiList extends MyActivity {
	private ListView lv;
	/**
	 * Rows of the current statistics list, one map per JSON row; replaced wholesale by each
	 * successful load and read by the item-click handler with an offset for the header.
	 */
	public ArrayList < HashMap < String, Object >> source;
	private ProgressDialog pdialog;
	private int pageIndex = 1;
	private int nowplace = 0;
	private View header;
	/**
	 * Last error text set by the network methods on the worker thread; shown as a toast when a
	 * load yields no rows.
	 */
	private String errormes = "";
	private String kmid;
	private String ksid;
	private String kaoquid;
	private String kaoquname;
	private String kaodianid;
	private String isleaf;
	private String ksname;
	/**
	 * Subject name, date and time from the subject-info request; filled before the row list is
	 * fetched, so any non-null list implies it is set.
	 */
	private HashMap < String, Object > kminfo;
	/**
	 * Area-mode summary counts from the first result element, plus a "status" key added later in
	 * onPostExecute.
	 */
	private HashMap < String, Object > hejiinfo;
	private static int TAG_DEFAULT = 0;
	private static int TAG_KSRL = 1;
	private String CityBaseUrl = "http://sh.scpta.gov.cn/KwglApi/kaodianSetting/ListByTree?node=root";
	private String ShangbaoBaseUrl = "http://sh.scpta.gov.cn/KwglApi/kdInfo/shangbaoList?";
	private KdTongjiInfoAdapter kdsa;
	/**
	 * Set true when the condition screen is opened and reset to false once a load finishes.
	 */
	private boolean isresult = false;
	private LinearLayout myview;

	@
	Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 0 with extras is handled; anything else leaves the current list in
		// place.
		if (resultCode == 0 && data != null) {
			Bundle b = data.getExtras();
			if (b != null) {
				isleaf = b.getString("leaf");
				kaoquid = b.getString("kqid");
				kaoquname = b.getString("kqname");
				kaodianid = b.getString("kaodianid");
				// The title changes only when a specific site was chosen; "-1" means area mode,
				// and the title is left unchanged.
				if (!kaodianid.equalsIgnoreCase("-1")) {
					TextView title = (TextView) findViewById(R.id.title);
					String titlename = MyToos.getSavedKaodianName(this);
					title.setText(titlename);
				}
				ksid = b.getString("ksid");
				kmid = b.getString("kmid");
				ksname = MyToos.getSavedKaoShiName(this);
				// Emptying source before setListView takes its else branch, which detaches the old
				// adapter and header so stale rows vanish while the new load runs.
				source = new ArrayList < HashMap < String, Object >> ();
				setListView();
				if (checkData()) {
					asyncGetTongJilist();
				}
			}
		}
	}

	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shangbaokdlist);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("信息统计");
		isresult = false;
		init();
	}

	public boolean checkData() {
		boolean isok = false;
		// Checks run in order area, site, exam, subject, so only the first missing value is
		// reported; an empty string counts the same as null.
		if (isleaf == null || kaoquid == null || kaoquname == null || isleaf.equalsIgnoreCase("") || kaoquid.equalsIgnoreCase("") || kaoquname.equalsIgnoreCase("")) {
			Toast.makeText(this, "请选择考区", Toast.LENGTH_SHORT).show();
		} else
			if (kaodianid == null || kaodianid.equalsIgnoreCase("")) {
				Toast.makeText(this, "请选择考点", Toast.LENGTH_SHORT).show();
			} else
				if (ksid == null || ksid.equalsIgnoreCase("")) {
					Toast.makeText(this, "请选择考试", Toast.LENGTH_SHORT).show();
				} else
					if (kmid == null || kmid.equalsIgnoreCase("")) {
						Toast.makeText(this, "请选择考试科目", Toast.LENGTH_SHORT).show();
					} else {
						isok = true;
					}
		return isok;
	}

	/**
	 * Saved selection values are preferred; the default area is used only when no area id was
	 * saved.
	 */
	public void getDefaultData() {
		isleaf = MyToos.getSavedKaoquLeaf(this);
		kaoquid = MyToos.getSavedKaoquId(this);
		kaoquname = MyToos.getSavedKaoquName(this);
		kaodianid = MyToos.getSavedKaodianId(this);
		ksid = MyToos.getSavedKaoShiId(this);
		kmid = MyToos.getSavedKeMuId(this);
		ksname = MyToos.getSavedKaoShiName(this);
		if (kaoquid == null || kaoquid.equalsIgnoreCase("")) {
			isleaf = MyToos.getSavedDefaultAreaLeaf(this);
			kaoquid = MyToos.getSavedDefaultAreaId(this);
			kaoquname = MyToos.getSavedDefaultAreaName(this);
		}
		if (kmid == null || kmid.equalsIgnoreCase("")) {
			// An empty subject id becomes null, so checkData then prompts for a subject instead of
			// loading.
			kmid = null;
		}
		if (kaodianid == null || kaodianid.equalsIgnoreCase("")) {
			// "-1" is the marker for no site chosen, which iskd treats as area mode.
			kaodianid = "-1";
		}
		if (iskd()) {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(MyToos.getSavedKaodianName(this));
		} else {
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(kaoquname);
		}
	}

	public void init() {
		pageIndex = 1;
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@
			Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Button selectcondition = (Button) findViewById(R.id.chosecondition);
		selectcondition.setOnClickListener(new View.OnClickListener() {
			@
			Override
			public void onClick(View arg0) {
				// The selection screen is started with request code 0; its answer arrives in
				// onActivityResult, which reloads the list.
				Intent it = new Intent(InfoTongJiList.this, ConditionSelection2.class);
				it.putExtra("kmtag", 1);
				startActivityForResult(it, 0);
				isresult = true;
			}
		});
		// Defaults must be loaded before checkData, or every field is still null and the area
		// prompt would appear.
		getDefaultData();
		if (checkData()) {
			asyncGetTongJilist();
		}
	}

	protected void onResume() {
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re;
		// Key code 4 is the back key, which closes this screen directly.
		if (keyCode == 4) {
			finish();
			re = true;
		} else {
			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}

	public void setListView() {
		// Builds a fresh ListView each time rather than reusing lv, so a header from an earlier
		// load is never added twice.
		if (source != null && source.size() > 0) {
			try {
				// Also dismisses the progress dialog, since setListView can run from
				// onActivityResult as well as after a load.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				lv = new ListView(this);
				myview.removeAllViews();
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				myview.addView(lv, params);
				lv.setCacheColorHint(0);
				lv.setVerticalScrollBarEnabled(false);
				lv.setDivider(InfoTongJiList.this.getResources().getDrawable(R.drawable.line2));
				lv.setDividerHeight(1);
				SimpleAdapter sa;
				// In site mode only the first row is handed to the detail adapter, and the list is
				// made non-clickable.
				if (iskd()) {
					header = null;
					kdsa = new KdTongjiInfoAdapter(getApplicationContext(), source.get(0), kminfo, ksname);
					lv.setAdapter(kdsa);
					lv.setClickable(false);
				} else {
					// The label column is chosen from the first row alone: a site name in kdmc
					// other than the text "null" makes every row show kdmc; otherwise rows show
					// the area name in kq.
					if (source.get(0).get("kdmc").toString() != null && !source.get(0).get("kdmc").toString().equalsIgnoreCase("null")) {
						sa = new SimpleAdapter(InfoTongJiList.this, source, R.layout.childapp14, new String[] {
							"kdmc"
						}, new int[] {
							R.id.childname
						});
					} else {
						sa = new SimpleAdapter(InfoTongJiList.this, source, R.layout.childapp14, new String[] {
							"kq"
						}, new int[] {
							R.id.childname
						});
					}
					LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					header = inflater.inflate(R.layout.tongjiheader, null, false);
					TextView ksnamestr = (TextView) header.findViewById(R.id.ksname);
					TextView kmnamestr = (TextView) header.findViewById(R.id.kmname);
					TextView ksdatestr = (TextView) header.findViewById(R.id.ksdate);
					TextView kstimestr = (TextView) header.findViewById(R.id.kstime);
					TextView kdandksstr = (TextView) header.findViewById(R.id.kdandks);
					TextView ykandquekaostr = (TextView) header.findViewById(R.id.ykandquekao);
					TextView quekaolvstr = (TextView) header.findViewById(R.id.quekaolv);
					TextView weijistr = (TextView) header.findViewById(R.id.weiji);
					ksnamestr.setText("考试名称:" + ksname);
					kmnamestr.setText("考试科目:" + kminfo.get("name").toString());
					ksdatestr.setText("考试日期:" + kminfo.get("ksrq").toString());
					kstimestr.setText("考试时间:" + kminfo.get("kssj").toString());
					// A site count of 0 means the summary covers areas, so the area, site ("num")
					// and room counts are shown. For example kds "0", kqs "3", num "12", kcs "80"
					// shows all three, while kds "5" shows only sites and rooms.
					if (hejiinfo.get("kds").toString() == null || Integer.valueOf(hejiinfo.get("kds").toString()) == 0) {
						kdandksstr.setText("考区数：" + hejiinfo.get("kqs").toString() + "  考点数:" + hejiinfo.get("num").toString() + "  考室数:" + hejiinfo.get("kcs").toString());
					} else {
						kdandksstr.setText("考点数：" + hejiinfo.get("kds").toString() + "  考室数:" + hejiinfo.get("kcs").toString());
					}
					ykandquekaostr.setText("应考:" + hejiinfo.get("ykrs").toString() + "  缺考:" + hejiinfo.get("qkrs").toString() + "  实考:" + hejiinfo.get("skrs").toString());
					double qkl = Double.valueOf(hejiinfo.get("qkl").toString());
					double ckl = Double.valueOf(hejiinfo.get("ckl").toString());
					// new BigDecimal(double) takes the exact binary value before rounding to two
					// places, so "3.456" shows 3.46 but "2.675", stored as 2.67499…, shows 2.67.
					BigDecimal bd1 = new BigDecimal(qkl).setScale(2, BigDecimal.ROUND_HALF_UP);
					BigDecimal bd2 = new BigDecimal(ckl).setScale(2, BigDecimal.ROUND_HALF_UP);
					quekaolvstr.setText("缺考率：" + bd1 + "%" + "   参考率:" + bd2 + "%");
					weijistr.setText("违纪:" + hejiinfo.get("wjrs").toString() + "  状态:" + hejiinfo.get("status").toString());
					// The header is added as not selectable and before setAdapter, which puts it
					// at position 0 and shifts every data row down by one.
					lv.addHeaderView(header, null, false);
					lv.setAdapter(sa);
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@
						Override
						public void onItemClick(AdapterView < ? > arg0, View arg1, int arg2, long arg3) {
							// position 0 is the summary header
							if (arg2 == 0) {} else {
								// Nothing opens without a network connection, and no message is
								// shown in that case.
								if (MyActivity.checkNetworkInfo(InfoTongJiList.this)) {
									try {
										Intent it = new Intent(InfoTongJiList.this, InfoTongJiChild.class);
										it.putExtra("isleaf", "true");
										// The child screen gets "false" only when the current area
										// is not a leaf and its id is one of five fixed ids;
										// otherwise it gets "true". A non-numeric kaoquid throws
										// here and is caught, so nothing opens.
										if (!Boolean.valueOf(isleaf)) {
											int kqid = Integer.valueOf(kaoquid);
											if (kqid == 864 || kqid == 1074 || kqid == 1933 || kqid == 1093 || kqid == 3541) {
												it.putExtra("isleaf", "false");
											}
										}
										// arg2 - 1 undoes the header offset. A row with a real
										// site name sends its Id as the site and "-1" as area
										// name; an area row sends its Id as the area and keeps the
										// current site id.
										if (source.get(arg2 - 1).get("kdmc").toString() != null && !source.get(arg2 - 1).get("kdmc").toString().equalsIgnoreCase("null")) {
											it.putExtra("kaodian", source.get(arg2 - 1).get("Id").toString());
											it.putExtra("kaoqu", kaoquid);
											it.putExtra("kdname", source.get(arg2 - 1).get("kdmc").toString());
											it.putExtra("kqname", "-1");
										} else {
											it.putExtra("kaodian", kaodianid);
											it.putExtra("kaoqu", source.get(arg2 - 1).get("Id").toString());
											it.putExtra("kqname", source.get(arg2 - 1).get("kq").toString());
											it.putExtra("kdname", "-1");
										}
										it.putExtra("kminfo", kminfo);
										it.putExtra("kmid", kmid);
										it.putExtra("ksname", ksname);
										startActivity(it);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (lv != null) {
			lv.setAdapter(null);
			if (header != null) {
				lv.removeHeaderView(header);
			}
		}
	}

	// shows the progress dialog from a separate looper thread
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The dialog needs a Looper on this thread, and Looper.loop blocks so the thread
				// stays alive while the dialog shows; pdialog is later dismissed by onPostExecute
				// or setListView.
				Looper.prepare();
				pdialog = new ProgressDialog(InfoTongJiList.this);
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

	/**
	 * In site mode this skips the summary and goes straight to subject info; in area mode the
	 * summary is fetched first, and a null return at any step means errormes holds the reason.
	 */
	public ArrayList < HashMap < String, Object >> getHeJiList() {
		ArrayList < HashMap < String, Object >> newslist;
		if (iskd()) {
			newslist = getKMData();
		} else {
			newslist = new ArrayList < HashMap < String, Object >> ();
			String url = "http://sh.scpta.gov.cn/KwglApi/kdInfo/kdInfotongjiListSum?kskm=" + kmid + "&isLeaf=" + isleaf + "&kaoqu=" + kaoquid + "&kaodian=" + kaodianid;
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
					JSONObject jb;
					jb = new JSONObject(str);
					int error = jb.getInt("errorCode");
					errormes = jb.getString("errorMessage");
					if (error == 0) {
						// An empty result is tested both as raw text and after parsing; either way
						// the list is null with a "no statistics" message.
						if (jb.getString("result").equalsIgnoreCase("[]")) {
							newslist = null;
							errormes = "没有统计数据";
						} else {
							jArr = jb.getJSONArray("result");
							if (jArr.toString().equalsIgnoreCase("[]")) {
								newslist = null;
								errormes = "没有统计数据";
							} else {
								if (jArr != null && jArr.length() > 0) {
									// Only the first summary element is used, and any missing key
									// throws a JSONException that the catch turns into a failure
									// message.
									JSONObject jObj = jArr.getJSONObject(0);
									hejiinfo = new HashMap < String, Object > ();
									hejiinfo.put("kqs", jObj.getString("kqs"));
									hejiinfo.put("kds", jObj.getString("kds"));
									hejiinfo.put("num", jObj.getString("num"));
									hejiinfo.put("kcs", jObj.getString("kcs"));
									hejiinfo.put("ykrs", jObj.getString("ykrs"));
									hejiinfo.put("qkrs", jObj.getString("qkrs"));
									hejiinfo.put("qkl", jObj.getString("qkl"));
									hejiinfo.put("skrs", jObj.getString("skrs"));
									hejiinfo.put("ckl", jObj.getString("ckl"));
									hejiinfo.put("wjrs", jObj.getString("wjrs"));
									// Subject info and the row list are fetched only after the
									// summary succeeds, so hejiinfo is set whenever this returns
									// rows.
									newslist = getKMData();
								}
							}
						}
					} else {
						// A non-zero errorCode keeps the server's errorMessage as the text that
						// will be shown.
						newslist = null;
					}
				} else {
					newslist = null;
					errormes = "获取统计数据失败！";
				}
			} catch (Exception e) {
				System.out.println("get hejidata error happened  ");
				newslist = null;
				errormes = "获取统计数据失败！";
				e.printStackTrace();
			}
		}
		return newslist;
	}

	/**
	 * Each element of "result" becomes one map with the same keys. If any element lacks a key, the
	 * whole call returns null rather than a partial list.
	 */
	public ArrayList < HashMap < String, Object >> getTongJiList() {
		ArrayList < HashMap < String, Object >> newslist = new ArrayList < HashMap < String, Object >> ();
		String url = "http://sh.scpta.gov.cn/KwglApi/kdInfo/kdInfotongjiList?kskm=" + kmid + "&isLeaf=" + isleaf + "&kaoqu=" + kaoquid + "&kaodian=" + kaodianid;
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
				JSONObject jb;
				jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						newslist = null;
						errormes = "没有相关数据";
					} else {
						jArr = jb.getJSONArray("result");
						if (jArr.toString().equalsIgnoreCase("[]")) {
							newslist = null;
							errormes = "没有相关数据";
						} else {
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i ++) {
									HashMap < String, Object > exam = new HashMap < String, Object > ();
									JSONObject jObj = jArr.getJSONObject(i);
									exam.put("Id", jObj.getString("Id"));
									exam.put("kdmc", jObj.getString("kdmc"));
									exam.put("kcs", jObj.getString("kcs"));
									exam.put("ykrs", jObj.getString("ykrs"));
									exam.put("qkrs", jObj.getString("qkrs"));
									exam.put("qkl", jObj.getString("qkl"));
									exam.put("skrs", jObj.getString("skrs"));
									exam.put("ckl", jObj.getString("ckl"));
									exam.put("flag", jObj.getString("flag"));
									exam.put("kq", jObj.getString("kq"));
									exam.put("ss", jObj.getString("ss"));
									exam.put("wjrs", jObj.getString("wjrs"));
									exam.put("isLeaf", jObj.getString("isLeaf"));
									newslist.add(exam);
								}
							}
						}
					}
				} else {
					newslist = null;
				}
			} else {
				newslist = null;
				errormes = "获取统计列表失败！";
			}
		} catch (Exception e) {
			System.out.println("get tongjilist error happened  ");
			newslist = null;
			errormes = "获取统计列表失败！";
			e.printStackTrace();
		}
		return newslist;
	}

	/**
	 * Truncates to strlength characters and appends "...", e.g. cutStr("abcdef", 3) gives
	 * "abc..."; shorter or equal strings come back unchanged, and a null str throws.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	public void asyncGetTongJilist() {
		AsyncTask < Void, Void, ArrayList < HashMap < String, Object >>> mytask = new AsyncTask < Void, Void, ArrayList < HashMap < String, Object >>> () {
			protected void onPostExecute(ArrayList < HashMap < String, Object >> result) {
				isresult = false;
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// A null or empty result shows errormes as a toast and keeps the previous source.
				if (result != null && result.size() > 0) {
					source = result;
					if (!iskd()) {
						// Status starts as complete and turns incomplete if any row's flag is 0.
						// For example flags 1, 0, 1 give incomplete. A non-numeric flag throws
						// here on the UI thread.
						hejiinfo.put("status", "完成");
						for (int i = 0; i < source.size(); i ++) {
							if (Integer.valueOf(source.get(i).get("flag").toString()) == 0) {
								hejiinfo.put("status", "未完成");
							}
						}
					}
					setListView();
				} else {
					Toast.makeText(InfoTongJiList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			protected void onPreExecute() {
				showProDialog("请稍后...");
				// Runs on the UI thread before doInBackground, so the dialog is requested before
				// any network call starts.
				pageIndex = 1;
			}

			protected ArrayList < HashMap < String, Object >> doInBackground(Void...arg0) {
				// Runs the whole request chain off the UI thread; nothing here touches views.
				return getHeJiList();
			}
		};
		mytask.execute();
	}

	/**
	 * Has a side effect: a null or empty site id is rewritten to "-1" before comparing, so true
	 * means one specific site is chosen.
	 */
	public boolean iskd() {
		if (kaodianid == null || kaodianid.equalsIgnoreCase("")) {
			kaodianid = "-1";
		}
		return !kaodianid.equalsIgnoreCase("-1");
	}

	/**
	 * Returns null unless the subject info loads, in which case kminfo is filled and the result of
	 * getTongJiList is returned. Only the first result element is read, and an empty array throws
	 * into the catch.
	 */
	public ArrayList < HashMap < String, Object >> getKMData() {
		ArrayList < HashMap < String, Object >> list = null;
		String url = "http://sh.scpta.gov.cn/KwglApi/kdInfo/kdInfotongjiKmInfo?kskm=" + kmid;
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
				JSONObject jb;
				jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
					} else {
						JSONArray jArr = jb.getJSONArray("result");
						// The test is on the whole response body, not the parsed array, so an
						// empty array still reaches getJSONObject(0) and fails there.
						if (str.equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
						} else {
							JSONObject jb1 = jArr.getJSONObject(0);
							kminfo = new HashMap < String, Object > ();
							kminfo.put("name", jb1.getString("name").toString());
							kminfo.put("ksrq", jb1.getString("ksrq").toString());
							kminfo.put("kssj", jb1.getString("kssj").toString());
							list = getTongJiList();
						}
					}
				}
			} else {
				errormes = "获取科目信息失败！";
			}
		} catch (Exception e) {
			System.out.println("get keminfo error happened  ");
			errormes = "获取科目信息失败！";
			e.printStackTrace();
		}
		return list;
	}
}
