/*
 * Shows exam statistics for a subject, either as a list of regions or sites with a totals header,
 * or as the detail of a single site. onCreate runs init, which reads the Intent extras in
 * getDefaultData, validates them in checkData and then starts asyncGetTongJilist. That task shows
 * a progress dialog, calls getHeJiList on a background thread and hands the rows to setListView. A
 * site id of "-1" means region mode. In region mode, tapping a row starts another instance of this
 * activity with that row's ids, so the user drills down one level. The network methods and the UI
 * share source, hejiinfo, kminfo, errormes and pdialog.
 */
package com.zenretec.kaowu.kaodianinfo;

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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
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

/**
 * 信息统计
 */
public class InfoTongJiChild extends MyActivity{
	private static int TAG_SHANGBAO = 0;
	private static int TAG_XIUGAI = 1;
	//考区id
	private String kaoquid;
	//考区名称
	private String kaoquname;
	//考点id
	private String kaodianid;
	//考点名称
	private String kdname;
    /**
     * Adapter used in site mode; it gets only the first row of source plus kminfo and ksname.
     */
    private KdTongjiInfoAdapter kdsa;
	//是否是考点
	private String isleaf;
	/**
	 * Rows from getTongJiList, one map per region or site keyed by Id, kdmc, kq, flag and the
	 * count fields; replaced only when a fetch returns at least one row.
	 */
	public ArrayList<HashMap<String, Object>> source;
	private ListView lv; 
	/**
	 * Totals header inflated in region mode and kept so the empty-result branch can remove it; set
	 * to null in site mode.
	 */
	private View header;
	private int pageIndex =1;
	private int nowplace = 0;
	/**
	 * Last message from a network method, written on the background thread and shown as a Toast by
	 * onPostExecute when the result is null or empty; each successful HTTP call first overwrites
	 * it with the server's errorMessage.
	 */
	private String errormes ="";
	private LinearLayout myview;
	/**
	 * Progress dialog created on a helper thread by showProDialog; setting it to null after
	 * dismissal keeps a second dismiss from being attempted.
	 */
	private ProgressDialog pdialog; 
	private String CityBaseUrl = "http://api.example/KwglApi/kaodianSetting/ListByTree?node=root";
	private String ShangbaoBaseUrl = "http://api.example/KwglApi/kdInfo/shangbaoList?";
	
	/**
	 * Subject id; checkData requires it and every request sends it as the kskm parameter.
	 */
	private String kmid;
	
	// 存储考试的信息 包括考试名称  考试日期 考试时间。
	private HashMap<String, Object> kminfo;
	//统计当前列表信息合计
	private HashMap<String, Object> hejiinfo;
	
	/**
	 * Exam name passed in through the Intent, shown in the header and forwarded to drill-down
	 * instances.
	 */
	private String ksname;
	
	@Override
	public void onCreate() {
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.shangbaokdlist);
		TextView title=(TextView)this.findViewById(R.id.title);
		title.setText("信息统计");
		isresult = false;
		init();
	}
	
	/**
	 * 检查数据
	 * 
	 * @return
	 */
	public boolean checkData() {
		// Checks region fields, then site id, then subject id, and toasts only the first missing
		// one; when called from init the site check passes, because getDefaultData has already
		// replaced an empty site id with "-1".
		boolean flag = false;
		if (isleaf==null
				||kaoquid==null
				||kaoquname==null
				||isleaf.equalsIgnoreCase("")
				||kaoquid.equalsIgnoreCase("")
				||kaoquname.equalsIgnoreCase("")
				) {
			Toast.makeText(InfoTongJiChild.this, "请选择考区",
					Toast.LENGTH_SHORT).show();
		}else {
			if (kaodianid==null
					||kaodianid.equalsIgnoreCase("")
					) {
				Toast.makeText(InfoTongJiChild.this, "请选择考点",
						Toast.LENGTH_SHORT).show();
			}else {
				if (kmid==null||kmid.equalsIgnoreCase("")) {
					Toast.makeText(InfoTongJiChild.this, "请选择考试科目",
							Toast.LENGTH_SHORT).show();
				}else {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	
	/**
	 * 获取默认值
	 */
	public void getDefaultData(){
		// Extras come from the starting activity, including this class's own row-click handler,
		// which sets the same keys.
		isleaf = getIntent().getStringExtra("isleaf");
		kaoquid = getIntent().getStringExtra("kaoqu");
		kaoquname = getIntent().getStringExtra("kqname");
		kaodianid = getIntent().getStringExtra("kaodian");
		kdname = getIntent().getStringExtra("kdname");
		kminfo = (HashMap<String, Object>) this.getIntent().getSerializableExtra("kminfo");
		kmid = getIntent().getStringExtra("kmid");
		ksname = getIntent().getStringExtra("ksname");
		// An empty site id becomes "-1", the marker iskd reads as region mode.
		if (kaodianid==null||kaodianid.equalsIgnoreCase("")) {
			kaodianid = "-1";
		}
		// The title shows the site name in site mode and the region name otherwise.
		if(iskd()){
		TextView title=(TextView)this.findViewById(R.id.title);
		title.setText(kdname);
		}else{
			TextView title=(TextView)this.findViewById(R.id.title);
			title.setText(kaoquname);
		}
	}
	
	/**
	 * getDefaultData must run before checkData, because the check reads the fields it fills; the
	 * fetch starts only if the check passes.
	 */
	public void init() {
		pageIndex = 1;
		
		myview = (LinearLayout) this.findViewById(R.id.mylayout);
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InfoTongJiChild.this.finish();
			}
		});
		Button chosecondition = (Button) this.findViewById(R.id.chosecondition);
		chosecondition.setVisibility(View.GONE);
		getDefaultData();
		if(checkData()){
			asyncGetTongJilist();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity at once and consumes the event; other keys go to the default
		// handling.
		boolean resule;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			resule = true;
		} else {
			resule = super.onKeyDown(keyCode, event);
		}
		return resule;
	}
	
	/**
	 * Rebuilds the list from source each time: a fresh ListView replaces whatever is in myview,
	 * then one of two layouts is chosen by iskd.
	 */
	public  void setListView(){
		if (source != null && source.size() > 0) {
			try{
				// Dismisses the dialog here as well, in case it is still showing when the list is
				// built.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				lv = new ListView(this);
				myview.removeAllViews();
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				myview.addView(lv, params);

				// A transparent cache colour hint keeps the list background from turning solid
				// while scrolling.
				lv.setCacheColorHint(0);
				lv.setVerticalScrollBarEnabled(false);
				lv.setDivider(this.getResources().getDrawable(R.drawable.line2));
				lv.setDividerHeight(1);
				if (iskd()) {
					header = null;
                     // Site mode passes only the first row to the adapter; there is no header and
                     // rows are not clickable.
                     kdsa = new KdTongjiInfoAdapter(
                     getApplicationContext(),source.get(0),kminfo,ksname);
                     lv.setAdapter(kdsa);
                     lv.setClickable(false);
				}else {
					// adapter 适配器
					SimpleAdapter sa;
					
					// A row whose kdmc is the text "null" is treated as a region, so its kq name
					// is shown; otherwise the site name kdmc is shown. The first row decides this
					// for the whole list.
					if (source.get(0).get("kdmc").toString()==null
							||source.get(0).get("kdmc").toString().equalsIgnoreCase("null")) {
						sa = new SimpleAdapter(
								this,
								source,
								R.layout.childapp14,
								new String[] { "kq" },
								new int[] { R.id.childname });
					}else {
						sa = new SimpleAdapter(
								this,
								source,
								R.layout.childapp14,
								new String[] { "kdmc" },
								new int[] { R.id.childname });
					}
					

					LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					header = inflater.inflate(R.layout.tongjiheader, null, false);
					TextView ksnamestr=(TextView)header.findViewById(R.id.ksname);
					TextView kmnamestr=(TextView)header.findViewById(R.id.kmname);
					TextView ksdatestr=(TextView)header.findViewById(R.id.ksdate);
					TextView kstimestr=(TextView)header.findViewById(R.id.kstime);
					//合计的 考点数 和考室数
					TextView kdandksstr=(TextView)header.findViewById(R.id.kdandks);
					//合计的应考人数，缺考人数，实考人数
					TextView ykandquekaostr=(TextView)header.findViewById(R.id.ykandquekao);
					//合计的缺考率和参考率
					TextView quekaolvstr=(TextView)header.findViewById(R.id.quekaolv);
					//合计的违纪人数和状态
					TextView weijistr=(TextView)header.findViewById(R.id.weiji);
					
					ksnamestr.setText("考试名称:" + ksname);
					// kminfo must hold name, ksrq and kssj, either from the Intent or from
					// getKMData.
					kmnamestr.setText("考试科目:"+kminfo.get("name").toString());
					ksdatestr.setText("考试日期:"+kminfo.get("ksrq").toString());
					kstimestr.setText("考试时间:"+kminfo.get("kssj").toString());
					
					// With kds equal to 0, for example kds "0" and kqs "3", the header shows
					// "考区数：3", then num as the site count, then kcs; otherwise it shows kds and
					// kcs.
					if (hejiinfo.get("kds").toString()==null
							||Integer.valueOf(hejiinfo.get("kds")
							.toString()).intValue()==0) {
						kdandksstr.setText("考区数："
								+ hejiinfo.get("kqs")
								.toString() + "  考点数:"
								+ hejiinfo.get("num")
								.toString() + "  考室数:"
								+ hejiinfo.get("kcs")
								.toString());
					}else {
						kdandksstr.setText("考点数："
								+ hejiinfo.get("kds")
								.toString() + "  考室数:"
								+ hejiinfo.get("kcs")
								.toString());
					}
					
					ykandquekaostr.setText("应考:" + hejiinfo.get("ykrs").toString()
							+ "  缺考:" + hejiinfo.get("qkrs").toString()
							+ "  实考:" + hejiinfo.get("skrs").toString());
					
					
					
					// The rates arrive as strings and are rounded half-up to two decimals before a
					// percent sign is appended, for example "3.456" gives 3.46 and "5.1" gives
					// 5.10.
					double qkl = Double.valueOf(hejiinfo.get("qkl").toString()).doubleValue();
					double ckl = Double.valueOf(hejiinfo.get("ckl").toString()).doubleValue();
					BigDecimal bd1 = new BigDecimal(qkl);
					BigDecimal bd2 = new BigDecimal(ckl);
					bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
					bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
					quekaolvstr.setText("缺考率："
							+ bd1 + "%   参考率:" + bd2 + "%");
					
					weijistr.setText("违纪:" + hejiinfo.get("wjrs").toString()
							+ "  状态:" + hejiinfo.get("status").toString());
					// The header is added as not selectable and before setAdapter, so it takes
					// list position 0.
					lv.addHeaderView(header, null, false);
					// 设置适配器。
					lv.setAdapter(sa);
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Position 0 is the header; data rows start at 1, so source is indexed
							// with position - 1.
							if (position == 0) {
								return;
							} else if (checkNetworkInfo(InfoTongJiChild.this)) {
								Intent intent = new Intent(InfoTongJiChild.this,
										InfoTongJiChild.class);
								// The child opens as a leaf by default; when the current view is
								// not a leaf, the listed region ids keep the child as non-leaf.
								intent.putExtra("isleaf", "true");
								if (!Boolean.valueOf(isleaf).booleanValue()) {
									int kqid = Integer.valueOf(kaoquid).intValue();
									if (kqid == 864 || kqid == 1074
											|| kqid == 1933 || kqid == 1093
											|| kqid == 3541)
										intent.putExtra("isleaf", "false");
								}
								// For a region row, the child keeps the current site id ("-1" in
								// region mode), takes the row Id as its region and gets kdname
								// "-1"; for a site row, the row Id becomes the site id, so the
								// child opens in site mode with kqname "-1".
								if (source.get(position - 1).get("kdmc")
										.toString() == null
										|| source.get(position - 1).get("kdmc")
												.toString()
                          .equalsIgnoreCase("null")) {
									intent.putExtra("kaodian", kaodianid);
									intent.putExtra("kaoqu", source.get(position - 1)
											.get("Id").toString());
									intent.putExtra("kqname", source.get(position - 1)
											.get("kq").toString());
									intent.putExtra("kdname", "-1");
								} else {
									intent.putExtra("kaodian", source.get(position - 1)
											.get("Id").toString());
									intent.putExtra("kaoqu", kaoquid);
									intent.putExtra("kdname",source.get(position - 1)
											.get("kdmc").toString());
									intent.putExtra("kqname", "-1");
								}
								// Subject data and exam name are forwarded so the child passes
								// checkData and can fill its own header.
								intent.putExtra("kminfo", kminfo);
								intent.putExtra("kmid", kmid);
								intent.putExtra("ksname", ksname);
								startActivity(intent);
							}
						}
					});
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			// For an empty source, this clears the adapter and removes the totals header if one
			// was added.
			lv.setAdapter(null);
			if (header!=null) {
				lv.removeHeaderView(header);
			}
		}
	}
	/**
	 * Shows the dialog from a new thread that runs its own Looper; the latch blocks the caller
	 * until show() has returned, and dismissing the dialog quits that Looper, which ends the
	 * thread.
	 */
	public void showProDialog(final String mes) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// A Looper is needed on this thread because a Dialog must be created on a thread
				// that has one.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(InfoTongJiChild.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置风格为圆形进度条
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				// Counts down only after show(), so showProDialog returns only once the dialog is
				// visible.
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
	
	/**
	 * 获取明细
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getHeJiList(){
		// Runs on the background thread. Site mode goes straight to the row list. Region mode
		// first POSTs to the sum endpoint, fills hejiinfo from the first result element and then
		// fetches the rows. Any failure returns null with errormes set.
		ArrayList<HashMap<String, Object>> newslist;
		if (iskd()) {
			newslist = getTongJiList();
		}else {
			newslist = new  ArrayList<HashMap<String,Object>>();
			// Each parameter is URL-encoded; a null field is sent as the text "null" by
			// encodeParam.
			String url = "http://api.example/KwglApi/kdInfo/kdInfotongjiListSum?kskm="+encodeParam(kmid)+"&isLeaf="+encodeParam(isleaf)+"&kaoqu="+encodeParam(kaoquid)+"&kaodian="+encodeParam(kaodianid);
			url = MyToos.tranUrl(this, url);
			System.out.println(url);
			
			try {
				HttpPost httpPost = new HttpPost(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpResponse response;
				response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				String str = EntityUtils.toString(entity);
				
				// The body is read before the status is checked; only status 200 is parsed.
				int status_code = response.getStatusLine().getStatusCode();
				
				if (status_code == 200) {
					JSONArray jArr = new JSONArray();
					JSONObject  jb = new JSONObject(str);
					// A nonzero errorCode returns null and leaves the server's errorMessage in
					// errormes.
					int error = jb.getInt("errorCode");
					errormes = jb.getString("errorMessage");
                    if (error==0) {
					// An empty result is detected both from the raw text and from the parsed
					// array, and both cases set the same message.
					if (jb.getString("result").equalsIgnoreCase("[]")) {
						errormes = "没有统计数据";
						newslist = null;
					}else {
						jArr = jb.getJSONArray("result");
						if (jArr.toString().equalsIgnoreCase("[]")) {
							errormes = "没有统计数据";
							newslist = null;
						} else if (jArr != null && jArr.length() > 0) {
								// Only the first element carries the totals; the status entry is
								// added later by onPostExecute.
								JSONObject jObj = jArr.getJSONObject(0);
								hejiinfo = new HashMap<String, Object>();
								hejiinfo.put("kqs", jObj.getString("kqs"));
								hejiinfo.put("kds", jObj.getString("kds"));
    							hejiinfo.put("num", jObj.getString("num"));
    							hejiinfo.put("kcs", jObj.getString("kcs"));
    							//合计 应考人数
    							hejiinfo.put("ykrs", jObj.getString("ykrs"));
    							// 合计 缺考人数
    							hejiinfo.put("qkrs", jObj.getString("qkrs"));
    							// 合计 缺考率
    							hejiinfo.put("qkl", jObj.getString("qkl"));
    							// 合计 实考人数
    							hejiinfo.put("skrs", jObj.getString("skrs"));
    							//合计 参考率
    							hejiinfo.put("ckl", jObj.getString("ckl"));
    							//合计 违纪人数
    							hejiinfo.put("wjrs", jObj.getString("wjrs"));
    							// hejiinfo is already filled at this point, so if the row fetch
    							// fails the method returns null with the new totals kept.
    							newslist = getTongJiList();
							
						}
					}
					}else {
						newslist = null;
					}
						
				} else {
					errormes="获取统计数据失败！";
					newslist =null;
				}

			} catch (Exception e) {
				System.out.println("get hejidata error happened  ");
				errormes="获取统计数据失败！";
				e.printStackTrace();
				newslist =null;
			}
		}

		return newslist;
	}
	
	
	/**
	 * 获取信息统计
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getTongJiList() {
		// Copies every result element into a map of strings, one per row. A missing key makes
		// getString throw, and the catch then turns the whole call into null.
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		String url = "http://api.example/KwglApi/kdInfo/kdInfotongjiList?kskm="+encodeParam(kmid)+"&isLeaf="+encodeParam(isleaf)+"&kaoqu="+encodeParam(kaoquid)+"&kaodian="+encodeParam(kaodianid);
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			
			JSONArray jArr = new JSONArray();

			if (status_code == 200) {
				JSONObject  jb = new JSONObject(str);
                int error = jb.getInt("errorCode");
                errormes = jb.getString("errorMessage");
                if (error==0) {
				if (jb.getString("result").equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
					newslist = null;
				}else {
					jArr = jb.getJSONArray("result");
					if (jArr.toString().equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						newslist = null;
					} else if (jArr != null && jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> exam = new HashMap<String, Object>();

							JSONObject jObj = jArr.getJSONObject(i);
							exam.put("Id", jObj.getString("Id"));
							exam.put("kdmc", jObj.getString("kdmc"));
							exam.put("kcs", jObj.getString("kcs"));
							// 应考人数
							exam.put("ykrs", jObj.getString("ykrs"));
							// 缺考人数
							exam.put("qkrs", jObj.getString("qkrs"));
							// 缺考率
							exam.put("qkl", jObj.getString("qkl"));
							// 实考人数
							exam.put("skrs", jObj.getString("skrs"));
							 //参考率
							exam.put("ckl", jObj.getString("ckl"));
							 //是否完成
							exam.put("flag", jObj.getString("flag"));
							 //考区名称
							exam.put("kq", jObj.getString("kq"));
							//ss站点地址
							exam.put("ss", jObj.getString("ss"));
                            //违纪人数
							exam.put("wjrs", jObj.getString("wjrs"));
							//是否是考点
							exam.put("isLeaf", jObj.getString("isLeaf"));
							
							newslist.add(exam);
						}

					}
				}
                }else {
					newslist = null;
				}
					
			} else {
				errormes="获取统计列表失败！";
				newslist =null;
			}

		} catch (Exception e) {
			System.out.println("get tongjilist error happened  ");
			errormes="获取统计列表失败！";
			e.printStackTrace();
			newslist =null;
		}

		return newslist;
	}
	/**
	 * String.valueOf turns null into "null" before encoding; UTF-8 is always available, so the
	 * checked exception is rethrown unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Truncates to strlength characters and appends "...", for example cutStr("abcdef", 4) gives
	 * "abcd..."; shorter or equal strings are returned unchanged.
	 */
	public static String cutStr(String str, int strlength) {
		String temp = str;
		if (temp.length() > strlength) {
			temp = str.substring(0, strlength) + "...";
		}
		return temp;
	}

	private boolean isresult = false;
	/**
	 * 异步获取信息列表
	 */
	public void asyncGetTongJilist() {
		// onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the network
		// calls off it.
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				isresult = false;
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// A null or empty result leaves the previous source in place and shows errormes
				// instead.
				if (result != null && result.size() > 0) {
					source = result;
					// Region status is "完成" unless any row's flag parses to 0; for flags 1, 0, 1
					// it becomes "未完成".
					if (!iskd()) {
						hejiinfo.put("status", "完成");
						for (int i=0;i<source.size();i++) {
							if (Integer.valueOf(source.get(i).get("flag").toString()).intValue() == 0) {
								hejiinfo.put("status", "未完成");
							}
						}
					}
					setListView();
				}else {
					Toast.makeText(InfoTongJiChild.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute() {
				// Blocks the UI thread briefly, until the helper thread has shown the dialog.
				showProDialog("请稍后...");
				pageIndex = 1;
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				return getHeJiList();
			}
		};
		mytask.execute();
	}

	
	
	/**
	 * 是否为考点
	 */
	public boolean iskd(){
		// Has the side effect of normalising an empty site id to "-1"; any other value counts as
		// site mode.
		if (kaodianid==null||kaodianid.equalsIgnoreCase("")) {
			kaodianid = "-1";
		}
		boolean tag;
		if (kaodianid.equalsIgnoreCase("-1")) {
			tag = false;
		}else {
			tag = true;
		}
		return tag;
	}
	/**
	 * Fetches the subject's name, date and time into kminfo, then fetches the row list; it returns
	 * null on every failure branch, with errormes set where a message applies.
	 */
	public ArrayList<HashMap<String, Object>> getKMData() {
		ArrayList<HashMap<String, Object>> newslist = null;
		String url = "http://api.example/KwglApi/kdInfo/kdInfotongjiKmInfo?kskm="+encodeParam(kmid);
		url = MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			JSONArray jArr = new JSONArray();

			JSONObject jb;

			if (status_code == 200) {
				jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error==0) {
				if (jb.getString("result").equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
				}else {
					jArr = jb.getJSONArray("result");
					if (str.equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
					} else {
							// The first element replaces any kminfo received through the Intent.
							JSONObject jb1 = jArr.getJSONObject(0);
							kminfo = new HashMap<String, Object>();
							kminfo.put("name",jb1.getString("name").toString());
							kminfo.put("ksrq",jb1.getString("ksrq").toString());
							kminfo.put("kssj",jb1.getString("kssj").toString());
							newslist = getTongJiList();
						
					}
				}
				}
			} else {
				errormes="获取科目信息失败！";
			}

		} catch (Exception e) {
			System.out.println("get keminfo error happened  ");
			errormes="获取科目信息失败！";
			e.printStackTrace();
		}

		return newslist;
	}
}
