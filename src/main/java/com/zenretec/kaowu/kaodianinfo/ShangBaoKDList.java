/*
 * Lists exam-site report records fetched page by page from a remote JSON service, for the exam
 * area, site, exam and subject held in the string fields. That selection comes from saved
 * preferences, from the launching intent, or from the condition-selection screen's result, and
 * checkData must pass before a list is fetched. Each fetch runs getShangbaoList on an AsyncTask
 * worker while a progress dialog shows. The result replaces or extends the shared source list that
 * backs the adapter. Tapping a row opens an action menu, an edit screen or a statistics dialog,
 * depending on the mode in tag.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShangBaoKDList extends MyActivity {
	/**
	 * Values of the "tag" intent extra that pick the screen mode. TAG_KSRL_SB is compared against
	 * the separate "isshangbao" extra instead.
	 */
	public static int TAG_SHANGBAO = 0;
	public static int TAG_XIUGAI = 1;
	public static int TAG_KSRL = 2;
	public static int TAG_KSRL_SB = 3;
	private ListView lv;
	private View foot;
	/**
	 * One-based page number sent with a page size of 20. Each fresh load resets it to 1 and the
	 * footer click increments it. A failed next-page load that is not a no-data result decrements
	 * it back.
	 */
	private int pageIndex = 1;
	/**
	 * Rows currently shown. The adapter is built on this same list, so addAll followed by
	 * notifyDataSetChanged extends the display in place. The keys in each row depend on the mode,
	 * as set in getShangbaoList.
	 */
	public ArrayList<HashMap<String, Object>> source;
	private ProgressDialog pdialog;
	private LinearLayout myview;
	private ShangBaoKDAdapter2 sa;
	/**
	 * First visible row, saved before another page is loaded and restored afterwards. It is not
	 * reset by a fresh load, so a reload after paging also scrolls back to this row.
	 */
	private int nowplace = 0;
	/**
	 * Written by the network methods on the worker thread and shown as a toast in onPostExecute.
	 * When it holds exactly the no-data text, asyncGemoreCityInfo treats that as the last page.
	 */
	private String errormes = "";
	private String CityBaseUrl = "http://sh.scpta.gov.cn/KwglApi/kaodianSetting/ListByTree?node=root";
	private String ShangbaoBaseUrl = "http://sh.scpta.gov.cn/KwglApi/kdInfo/shangbaoList?";
	private String isleaf;

	private String kmid;
	private String ksid;
	private String kaoquid;
	private String kaoquname;
	private String kaodianid;
	/**
	 * True only in calendar mode with isshangbao equal to TAG_KSRL_SB. Rows then act as report
	 * rows instead of statistics rows.
	 */
	private boolean isrili_shangbao = false;
	private int tag = 0;
	private boolean isresult = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 0 with extras updates the selection and reloads; isresult stays set
		// until that reload ends, so the onResume that follows does not load twice.
		if (resultCode == 0) {
			if (data != null) {
				Bundle b = data.getExtras();
				if (b != null) {
					isleaf = b.getString("leaf");
					kaoquid = b.getString("kqid");
					kaoquname = b.getString("kqname");
					kaodianid = b.getString("kaodianid");
					ksid = b.getString("ksid");
					kmid = b.getString("kmid");
					System.out.println("返回值" + ksid + "   " + kmid);
					if (checkData()) {
						isresult = true;
						asyncGetShangBaolist();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shangbaokdlist);
		TextView title = (TextView) findViewById(R.id.title);
		// Mode 0 is report and mode 1 is edit. Any other value takes the calendar branch, whose
		// title depends on isrili_shangbao.
		tag = getIntent().getIntExtra("tag", 0);
		int isshangbao = getIntent().getIntExtra("isshangbao", -1);
		if (isshangbao == TAG_KSRL_SB) {
			isrili_shangbao = true;
		}
		if (tag == TAG_SHANGBAO) {
			title.setText("信息上报");
		} else if (tag == TAG_XIUGAI) {
			title.setText("信息修改");
		} else {
			if (isrili_shangbao) {
				title.setText("信息上报");
			} else {
				title.setText("信息统计");
			}

		}
		isresult = false;
		// init only reads the selection. The first load starts from onResume, or from asyncGetKSKM
		// in calendar mode.
		init();
	}

	/**
	 * Checks area, site, exam and subject in that order and toasts only the first one missing,
	 * counting null or an empty string as missing. The "-1" placeholders from getDefaultData pass
	 * this check, but the null subject left in edit mode does not, so the user is asked to pick a
	 * subject.
	 */
	public boolean checkData() {
		boolean isget = false;
		if (isleaf == null || kaoquid == null || kaoquname == null || isleaf.equalsIgnoreCase("") || kaoquid.equalsIgnoreCase("") || kaoquname.equalsIgnoreCase("")) {
			Toast.makeText(ShangBaoKDList.this, "请选择考区", Toast.LENGTH_SHORT).show();
		} else if (kaodianid == null || kaodianid.equalsIgnoreCase("")) {
			Toast.makeText(ShangBaoKDList.this, "请选择考点", Toast.LENGTH_SHORT).show();
		} else if (ksid == null || ksid.equalsIgnoreCase("")) {
			{
				Toast.makeText(ShangBaoKDList.this, "请选择考试", Toast.LENGTH_SHORT).show();
			}
		} else if (kmid == null || kmid.equalsIgnoreCase("")) {
			{
				Toast.makeText(ShangBaoKDList.this, "请选择考试科目", Toast.LENGTH_SHORT).show();
			}
		} else {
			isget = true;
		}
		return isget;
	}

	/**
	 * Reads the saved selection. When no saved area id exists, the default area's leaf flag, id
	 * and name replace all three area fields together, so they stay consistent.
	 */
	public void getDefaultData() {
		isleaf = MyToos.getSavedKaoquLeaf(ShangBaoKDList.this);
		kaoquid = MyToos.getSavedKaoquId(ShangBaoKDList.this);
		kaoquname = MyToos.getSavedKaoquName(this);
		kaodianid = MyToos.getSavedKaodianId(this);
		ksid = MyToos.getSavedKaoShiId(this);
		kmid = MyToos.getSavedKeMuId(this);
		if (kaoquid == null || kaoquid.equalsIgnoreCase("")) {
			isleaf = MyToos.getSavedDefaultAreaLeaf(ShangBaoKDList.this);
			kaoquid = MyToos.getSavedDefaultAreaId(ShangBaoKDList.this);
			kaoquname = MyToos.getSavedDefaultAreaName(ShangBaoKDList.this);
		}
		// In edit mode an empty subject stays null, so checkData rejects it. Other modes send "-1"
		// in the query instead.
		if (kmid == null || kmid.equalsIgnoreCase("")) {
			if (tag == TAG_XIUGAI) {
				kmid = null;
			} else {
				kmid = "-1";
			}
		}
		if (kaodianid == null || kaodianid.equalsIgnoreCase("")) {
			kaodianid = "-1";
		}
	}

	/**
	 * Calendar mode reads area, site and exam from the intent but no subject. asyncGetKSKM fetches
	 * the subjects for the exam and supplies kmid before the list loads.
	 */
	public void getIntentData() {
		isleaf = getIntent().getStringExtra("isleaf");
		kaoquid = getIntent().getStringExtra("kqid");
		ksid = getIntent().getStringExtra("ksid");
		kaodianid = getIntent().getStringExtra("kdid");
		kaoquname = getIntent().getStringExtra("kqname");
		asyncGetKSKM();
	}

	public void init() {
		pageIndex = 1;
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button selectcondition = (Button) findViewById(R.id.chosecondition);
		selectcondition.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 0 leads back to onActivityResult. The current mode goes along as
				// "kmtag".
				Intent it = new Intent(ShangBaoKDList.this, ConditionSelection2.class);
				it.putExtra("kmtag", tag);
				startActivityForResult(it, 0);
			}
		});
		if (tag == TAG_KSRL) {
			getIntentData();
		} else {
			getDefaultData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calendar mode loads through asyncGetKSKM instead. isresult skips this load while a
		// reload started by onActivityResult is still running, because that callback runs before
		// onResume.
		if (tag != TAG_KSRL) {
			if (!isresult) {
				if (checkData()) {
					asyncGetShangBaolist();
				}
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean iskey = false;
		// The back key always finishes the screen and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			iskey = true;
			finish();
		} else {
			iskey = super.onKeyDown(keyCode, event);
		}
		return iskey;
	}

	/**
	 * Builds a new ListView over source each time and replaces myview's children with it, then
	 * restores the scroll position from nowplace. Any exception is printed and swallowed, leaving
	 * the view as far as it was built.
	 */
	public void setListView() {
		try {
			// Dismisses a progress dialog that is still open before the list is shown.
			if (pdialog != null) {
				pdialog.cancel();
				pdialog.dismiss();
				pdialog = null;
			}
			lv = new ListView(ShangBaoKDList.this);
			myview.removeAllViews();
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			myview.addView(lv, params);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			foot = inflater.inflate(R.layout.listview_footer, null, false);
			foot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the scroll position and advances the page before the append load reads
					// pageIndex.
					nowplace = lv.getFirstVisiblePosition();
					pageIndex++;
					asyncGemoreCityInfo();
				}
			});
			// Pages hold 20 rows, so more than 19 means a full first page, and only then is the
			// load-more footer offered.
			if (source.size() > 19) {
				lv.addFooterView(foot);
			}
			sa = new ShangBaoKDAdapter2(getApplicationContext(), source);
			lv.setCacheColorHint(0);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(this.getResources().getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);
			lv.setAdapter(sa);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
					if (checkNetworkInfo(ShangBaoKDList.this)) {
						// Acts only when checkNetworkInfo returns true. Report mode and calendar
						// report mode open the action menu, edit mode opens QuekaoInfo with the
						// row map, and calendar statistics mode shows a summary dialog.
						if (tag == TAG_SHANGBAO) {
							showSelectItem(arg2);
						} else if (tag == TAG_XIUGAI) {
							Intent it = new Intent(ShangBaoKDList.this, QuekaoInfo.class);
							it.putExtra("info", source.get(arg2));
							startActivity(it);
						} else if (isrili_shangbao) {
							showSelectItem(arg2);
						} else {
							// The ss, kq, skrs, ckl and qkl keys are filled only for calendar
							// statistics rows in getShangbaoList, which is the only mode that
							// reaches this branch.
							String mes = "省市:" + source.get(arg2).get("ss").toString() + "\n考区:" + source.get(arg2).get("kq").toString() + "\n考点:"
									+ source.get(arg2).get("kdmc").toString() + "\n应考:" + source.get(arg2).get("ykrs").toString() + "\n实考:"
									+ source.get(arg2).get("skrs").toString() + "   缺考:" + source.get(arg2).get("qkrs").toString() + "   违纪:"
									+ source.get(arg2).get("wjrs").toString() + "\n缺考率:" + source.get(arg2).get("qkl").toString() + "%   参考率:"
									+ source.get(arg2).get("ckl").toString() + "%";
							AlertDialog.Builder builder = new AlertDialog.Builder(ShangBaoKDList.this).setMessage(mes).setPositiveButton("确定",
									new Dialog.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											dialog.dismiss();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}

				}
			});
			lv.setSelectionFromTop(nowplace, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates and shows the dialog on a new thread that runs its own Looper. The dismiss listener
	 * quits that looper, so the thread ends when any onPostExecute dismisses the dialog through
	 * the shared pdialog field, which that thread assigns.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(ShangBaoKDList.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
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
				Looper.loop();
			}
		});
		t.start();
	}

	/**
	 * Runs on the worker thread. Builds the query from the selection fields and pageIndex, POSTs
	 * it, and parses an envelope holding errorCode, errorMessage and result. Returns null, with
	 * errormes set, on a non-200 status, a nonzero errorCode (keeping the server's message), an
	 * empty result or any exception. Otherwise it returns one map per result element.
	 */
	public ArrayList<HashMap<String, Object>> getShangbaoList() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		String url = ShangbaoBaseUrl + "kaoqu=" + kaoquid + "&isLeaf=" + isleaf + "&page=" + pageIndex + "&pagesize=20&kaodian=" + kaodianid + "&ksmc="
				+ ksid + "&kskm=" + kmid;
		// Calendar statistics mode queries a different endpoint. Calendar report mode rebuilds the
		// same query as the default.
		if (tag == TAG_KSRL) {
			if (isrili_shangbao) {
				url = ShangbaoBaseUrl + "kaoqu=" + kaoquid + "&isLeaf=" + isleaf + "&page=" + pageIndex + "&pagesize=20&kaodian=" + kaodianid + "&ksmc="
						+ ksid + "&kskm=" + kmid;
			} else {
				url = "http://sh.scpta.gov.cn/KwglApi/kdInfo/kdInfotongjiList?" + "&kaoqu=" + kaoquid + "&isLeaf=" + isleaf + "&page=" + pageIndex
						+ "&pagesize=20&kaodian=" + kaodianid + "&ksmc=" + ksid + "&kskm=" + kmid;
			}
		}
		url = MyToos.tranUrl(ShangBaoKDList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				int error;
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// The empty result is tested both as raw text and as a parsed array. Either
					// case sets the exact no-data message that the append loader matches.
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
									JSONObject jObj = jArr.getJSONObject(i);
									// Statistics rows store every value as a string, under an "Id"
									// key. Report rows store "id", "wjrs" and "filescount" as
									// Integer values plus the start and end dates, which
									// showSelectItem and chekcQueKaoTime read.
									if (tag == TAG_KSRL && !isrili_shangbao) {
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
										exam.put("wjrs", jObj.getString("wjrs"));
										exam.put("ss", jObj.getString("ss"));
										exam.put("isLeaf", jObj.getString("isLeaf"));
									} else {
										exam.put("kdmc", jObj.getString("kdmc"));
										exam.put("id", jObj.getInt("id"));
										exam.put("wjrs", jObj.getInt("wjrs"));
										exam.put("filescount", jObj.getInt("filescount"));
										exam.put("startDate", jObj.getString("startDate"));
										exam.put("endDate", jObj.getString("endDate"));
										exam.put("ykrs", jObj.getString("ykrs"));
										exam.put("qkrs", jObj.getString("qkrs"));
										exam.put("sbr", jObj.getString("sbr"));
										exam.put("sbsj", jObj.getString("sbsj"));
									}
									newslist.add(exam);
								}
							}
						}
					}
				} else {
					newslist = null;
				}
				jb = null;
				jArr = null;
			} else {
				errormes = "获取上报列表失败！";
				newslist = null;
			}
		} catch (Exception e) {
			System.out.println("get shagnbaolist error happened  ");
			errormes = "获取考点上报列表失败！";
			e.printStackTrace();
			newslist = null;
		}
		return newslist;
	}

	/**
	 * Keeps the first strlength characters and appends "...". For example, ("abcdef", 3) gives
	 * "abc...", while a string no longer than strlength comes back unchanged. A null str throws.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	/**
	 * Fresh load. onPreExecute resets the page to 1 on the UI thread before doInBackground reads
	 * it. A non-empty result replaces source and rebuilds the view. A null or empty result only
	 * shows the error toast and keeps the old rows.
	 */
	public void asyncGetShangBaolist() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				// Cleared whatever the outcome, so later onResume calls may load again.
				isresult = false;
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result != null && result.size() > 0) {
					source = result;
					setListView();
				} else {
					Toast.makeText(ShangBaoKDList.this, errormes, Toast.LENGTH_SHORT).show();
				}
				result = null;
			}

			@Override
			protected void onPreExecute() {
				showProDialog("请稍后...");
				pageIndex = 1;
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				return getShangbaoList();
			}
		};
		mytask.execute();
	}

	/**
	 * Append load, with pageIndex already advanced by the footer. For example, if page 2 fails
	 * with a network error, pageIndex goes back to 1 and the next tap asks for page 2 again. If
	 * page 2 returns no data, the footer is removed and pageIndex stays at 2.
	 */
	public void asyncGemoreCityInfo() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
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
					if (errormes.equalsIgnoreCase("没有相关数据")) {
						Toast.makeText(ShangBaoKDList.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
						lv.removeFooterView(foot);
					} else {
						Toast.makeText(ShangBaoKDList.this, errormes, Toast.LENGTH_SHORT).show();
						pageIndex--;
					}
				}
				result = null;
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取上报列表...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				return getShangbaoList();
			}
		};

		mytask.execute();
	}

	/**
	 * Fetches the area tree root and takes its first node as the area, storing the leaf flag as
	 * the text "true" or "false". It then loads the report list for that area on the same thread.
	 * It returns null on an empty array, a non-200 status or an exception, and leaves the area
	 * fields unchanged in those cases.
	 */
	public ArrayList<HashMap<String, Object>> getBaseData() {
		ArrayList<HashMap<String, Object>> list = null;
		String url = CityBaseUrl;
		url = MyToos.tranUrl(ShangBaoKDList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
				} else {
					JSONArray jArr = new JSONArray(str);
					JSONObject jb = jArr.getJSONObject(0);
					if (jb.getBoolean("leaf")) {
						isleaf = "true";
					} else {
						isleaf = "false";
					}
					kaoquid = jb.getString("id");
					kaoquname = jb.getString("text");
					list = getShangbaoList();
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
	 * Menu for the report row at position index in source. Missing-exam reporting is gated by
	 * chekcQueKaoTime. The violation and file screens receive the row's "id" as a string.
	 */
	public void showSelectItem(final int index) {
		final ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));
		items.add(new DialogItem("缺考上报", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				if (chekcQueKaoTime(index)) {
					Intent it = new Intent(ShangBaoKDList.this, QuekaoInfo.class);
					it.putExtra("info", source.get(index));
					startActivity(it);
				}
			}
		});
		items.add(new DialogItem("违纪上报", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				Intent it = new Intent(ShangBaoKDList.this, WeiJiList.class);
				it.putExtra("weijiid", source.get(index).get("id").toString());
				startActivity(it);
			}
		});
		items.add(new DialogItem("文件管理", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				Intent it = new Intent(ShangBaoKDList.this, FileList.class);
				it.putExtra("shangbaoid", source.get(index).get("id").toString());
				startActivity(it);
			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(ShangBaoKDList.this, items, R.style.CustomDialogNew);
	}

	/**
	 * Allows a missing-exam report only between the start and end times and at least 30 minutes
	 * after the start. For example, with start 09:00:00 and end 11:00:00, 09:20 gives smin 20 and
	 * is refused, while 09:45 gives 45 and is allowed. Dates are parsed as yyyy-MM-dd HH:mm:ss in
	 * the device's time zone, and a date that fails to parse returns false.
	 */
	public boolean chekcQueKaoTime(int index) {
		boolean isok = true;
		String stardatestr = source.get(index).get("startDate").toString();
		String enddatestr = source.get(index).get("endDate").toString();
		SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date stardate;
		try {
			stardate = formate.parse(stardatestr);
			Date enddate = formate.parse(enddatestr);
			Date now = new Date();
			System.out.println("开始时间：" + stardate + "结束时间：" + enddate + "现在时间：" + now);
			if (now.before(stardate)) {
				Toast.makeText(ShangBaoKDList.this, "还未到开考时间不能上报\n考试开始时间：" + stardatestr + "\n考试结束时间：" + enddatestr, Toast.LENGTH_SHORT).show();
				isok = false;
			} else if (now.after(enddate)) {
				Toast.makeText(ShangBaoKDList.this, "缺考上报时间已过不能上报\n考试开始时间：" + stardatestr + "\n考试结束时间：" + enddatestr, Toast.LENGTH_SHORT)
						.show();
				isok = false;
			} else {
				// The int-cast difference is only logged. The decision uses the long value
				// computed on the next line.
				int result = (int) (now.getTime() - stardate.getTime());
				System.out.println("时间差：" + result);
				long nowtime = now.getTime() - stardate.getTime();
				// minutes elapsed since the exam started
				long smin = nowtime / 1000 / 60;
				if (smin < 30) {
					Toast.makeText(ShangBaoKDList.this, "开考后半小时才能缺考上报\n考试开始时间：" + stardatestr + "\n考试结束时间：" + enddatestr, Toast.LENGTH_SHORT)
							.show();
					isok = false;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			isok = false;
		}
		return isok;
	}

	/**
	 * Calendar mode only. Fetches the subjects of exam ksid, takes the first subject's id as kmid,
	 * then runs checkData and a fresh load. A null or empty result only toasts errormes, so no
	 * list is loaded.
	 */
	public void asyncGetKSKM() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result != null && result.size() > 0) {
					kmid = result.get(0).get("id").toString();
					if (checkData()) {
						asyncGetShangBaolist();
					}
				} else {
					Toast.makeText(ShangBaoKDList.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取考试科目请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				String url = "http://sh.scpta.gov.cn/KwglApi/kdInfo/getExamSubjectList?KsInfo_id=" + ksid;
				return getSourceData(url);
			}

		};
		mytask.execute();
	}

	/**
	 * Same request and envelope handling as getShangbaoList, but each element keeps only "id",
	 * stored as an Integer, and "text". Returns null with errormes set in the same failure cases.
	 */
	public ArrayList<HashMap<String, Object>> getSourceData(String url) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		String s = MyToos.tranUrl(ShangBaoKDList.this, url);
		System.out.println(s);
		try {
			HttpPost httpPost = new HttpPost(s);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				int error;
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						data = null;
					} else {
						jArr = jb.getJSONArray("result");
						if (jArr.toString().equalsIgnoreCase("[]")) {
							errormes = "没有相关数据";
							data = null;
						} else {
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									HashMap<String, Object> exam = new HashMap<String, Object>();
									JSONObject jObj = jArr.getJSONObject(i);
									exam.put("id", jObj.getInt("id"));
									exam.put("text", jObj.getString("text"));
									data.add(exam);
								}
							}
						}
					}
				} else {
					data = null;
				}
				jb = null;
				jArr = null;
			} else {
				errormes = "获取数据失败！";
				data = null;
			}
		} catch (Exception e) {
			System.out.println("get conditionselection error happened  ");
			errormes = "获取数据失败！";
			e.printStackTrace();
			data = null;
		}
		return data;
	}

}
