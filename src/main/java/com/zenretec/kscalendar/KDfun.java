/*
 * Shows a menu screen for one exam and area, then opens other screens from it. It reads
 * identifiers from the launching Intent and wires a set of buttons, and each button starts another
 * activity with extras built from those identifiers. On creation it starts a background request
 * whose boolean reply sets webLeaf, which several buttons later pass on as "isleaf". The kdpx
 * button runs a second background request that fetches an account list, saves the first entry's
 * name and password through MyToos and opens XMTDevList. Both requests share pdialog and errormes:
 * showProDialog creates the dialog on its own looper thread, and each onPostExecute closes it.
 */
package com.zenretec.kscalendar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.kaowu.kaodianinfo.SearchInfoList;
import com.zenretec.kaowu.kaodianinfo.ShangBaoKDList;
import com.zenretec.kaowu.kaodiansettings.TongJiKDList;
import com.zenretec.kaowu.personmanage.PersonManage;
import com.zenretec.kaowu.shijuanmanage.QingDian;
import com.zenretec.kaowu.shijuanmanage.XMTDevList;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.kwt.WebPages;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KDfun extends MyActivity implements View.OnClickListener{

	private String ksname;//考试名称
	private String kdname;//考点名称
	private String kqid;//考区id
	private String kqname;//考区名称
	private String ksjc;//考试简称
	private String ksid;
	private String rid;
	private String kdid;
	
	private ProgressDialog pdialog;//ProgressDialog控件，用于显示数据读取时的过程对话框
	/**
	 * Written by getXMTUser and getAreaLeaf on the background thread and read in onPostExecute; a
	 * reply with errorCode 0 can still leave the server's errorMessage here.
	 */
	private String errormes;//错误信息
	/**
	 * Set only in asyncGetXMTUser's onPostExecute, and only its first entry is ever read.
	 */
	private ArrayList<HashMap<String, Object>> users;
	/**
	 * Kept as a string because it is forwarded as a string extra; clicks made before
	 * asyncGetAreaLeaf finishes send "false".
	 */
	private String webLeaf="false";//返回数据中的web是否是子节点，true-是叶子节点，false-不是叶子节点
			
	//Activity创建时调用函数
	@Override
	public void onCreate() {
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kdfun);
		// Extras missing from the Intent leave these fields null; kqid goes unchanged into the
		// getAreaLeaf query.
		ksname = getIntent().getStringExtra("ksname");
		kdname = getIntent().getStringExtra("kdname");
		kqid=getIntent().getStringExtra("kqid");
		ksid=getIntent().getStringExtra("ksid");
		kdid = getIntent().getStringExtra("kdid");
		ksjc = getIntent().getStringExtra("jc");
		rid=getIntent().getStringExtra("rid");
		kqname = getIntent().getStringExtra("kqname");
		// setMenu reads ksname and kdname, so it must run after the fields above are filled.
		setMenu();
		asyncGetAreaLeaf();
	}

	public void setMenu() {
		// The Intent must carry "kd"; if it is missing, checkpoint stays null and the
		// equalsIgnoreCase call below throws.
		String checkpoint = getIntent().getStringExtra("kd");
		Button back = (Button) findViewById(R.id.back);
		TextView ksname1 = (TextView) findViewById(R.id.ksname);
		TextView kdname1 = (TextView) findViewById(R.id.kdname);

		ksname1.setText(ksname);
		kdname1.setText(kdname);

		Button kdfile = (Button) findViewById(R.id.kdfile);
		Button sjgz = (Button) findViewById(R.id.sjgz);
		Button kdtj = (Button) findViewById(R.id.kdtj);
		Button xxtj = (Button) findViewById(R.id.xxtj);
		Button qkbg = (Button) findViewById(R.id.qkbg);
		Button kdpx = (Button) findViewById(R.id.kdpx);
		Button ddgl = (Button) findViewById(R.id.ddgl);
		Button jczd = (Button) findViewById(R.id.jczd);
		Button sjbc = (Button) findViewById(R.id.sjbc);
		Button yqjk = (Button) findViewById(R.id.yqjk);

		back.setOnClickListener(this);

		kdfile.setOnClickListener(this);
		sjgz.setOnClickListener(this);
		kdtj.setOnClickListener(this);
		xxtj.setOnClickListener(this);
		qkbg.setOnClickListener(this);
		kdpx.setOnClickListener(this);
		ddgl.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so setClickable(false) only holds because it
		// comes after it.
		ddgl.setClickable(false);
		jczd.setOnClickListener(this);
		jczd.setClickable(false);

		sjbc.setOnClickListener(this);
		yqjk.setOnClickListener(this);
	
		// Only the value "1" (any case) hides the four buttons; INVISIBLE keeps their layout
		// space, so the remaining buttons do not move.
		if(checkpoint.equalsIgnoreCase("1"))
		{
			ddgl.setVisibility(View.INVISIBLE);
			jczd.setVisibility(View.INVISIBLE);
			sjbc.setVisibility(View.INVISIBLE);
			yqjk.setVisibility(View.INVISIBLE);
		}
		else
		{
			ddgl.setVisibility(View.VISIBLE);
			jczd.setVisibility(View.VISIBLE);
			sjbc.setVisibility(View.VISIBLE);
			yqjk.setVisibility(View.VISIBLE);			
		}
	}

	/**
	 * 按钮功能的实现，根据不同按钮id进行不同操作
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.kdfile:
			Intent shagnbao = new Intent(this, ShangBaoKDList.class);
			shagnbao.putExtra("tag", ShangBaoKDList.TAG_KSRL);
			shagnbao
					.putExtra("isshangbao", ShangBaoKDList.TAG_KSRL_SB);
			shagnbao.putExtra("kqid", kqid);
			shagnbao.putExtra("ksid", ksid);
			// The literal "-1" is sent here, not the kdid field.
			shagnbao.putExtra("kdid","-1");
			shagnbao.putExtra("kqname", kqname);
			shagnbao.putExtra("isleaf", webLeaf);
			startActivity(shagnbao);
			break;
		case R.id.sjgz:
			Intent it = new Intent(this, PlanList.class);
			it.putExtra("planName", ksname);
			it.putExtra("examid", ksid);
			// The query string is built by hand; with ksid "12" and rid "7" it reads
			// "examid=12&aid=7".
			it.putExtra("param", "examid="+ksid +"&aid="+rid);
			startActivity(it);
			break;
		case R.id.xxtj:
			Intent devcmdd = new Intent(this, SearchInfoList.class);
			devcmdd.putExtra("iskdfun", 1);
			devcmdd.putExtra("kqid", kqid);
			devcmdd.putExtra("ksid", ksid);
			devcmdd.putExtra("kdid", "-1");
			devcmdd.putExtra("kqname", kqname);
			devcmdd.putExtra("Svalue", ksname);
			devcmdd.putExtra("isleaf", webLeaf);
			startActivity(devcmdd);
			break;
		case R.id.kdtj:
			Intent it2 = new Intent(this, TongJiKDList.class);
			it2.putExtra("tag", 1);
			it2.putExtra("chaxunitem", "1");
			it2.putExtra("keyword", ksname);//考试名称
			it2.putExtra("kqid", kqid);
			it2.putExtra("kqname", kqname);
			it2.putExtra("isleaf", webLeaf);
			startActivity(it2);
			break;
		case R.id.qkbg:
			Intent intent = new Intent(this, PersonManage.class);
			intent.putExtra("isrili",true);
			intent.putExtra("areaid", kqid);
			intent.putExtra("areaname", kqname);
			startActivity(intent);
			break;
		case R.id.kdpx:
			//根据当前登陆用户获取小门瞳账户，根据账户进入设备界面
			asyncGetXMTUser();
			break;
		case R.id.sjbc:
			Intent itsjbc = new Intent(this, QingDian.class);
			itsjbc.putExtra("iskdfun",true);
			// The four text extras are always empty strings when this screen starts QingDian.
			itsjbc.putExtra("ksmc", "");
			itsjbc.putExtra("kmmc", "");
			itsjbc.putExtra("kqmc", "");
			itsjbc.putExtra("Kvalue", "");
			startActivity(itsjbc);
			break;
		case R.id.yqjk:
			// kdname and ksjc are joined with "*" and appended without encoding; kdname "A" and
			// ksjc "B" give queryString=A*B.
			String url="http://search.examportal.example/OmWebService/servlet/TrsModify?queryString="+kdname+"*"+ksjc;
			goWeb(url);
			break;
		default:
			break;
		}

	}
	//进入功能界面
		public void goWeb(String url) {
			Log.v("KWT", "考点功能："+url);
			// An empty URL opens nothing; the caller above always passes a non-null string.
			if(!url.equalsIgnoreCase(""))
			{
				Intent it = new Intent(this,WebPages.class);
				it.putExtra("appname",kdname);
				it.putExtra("url", url);
				startActivity(it);
			}
		}
	// 获取当前登陆用户的小门瞳帐号
	public void asyncGetXMTUser() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getkstask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				// onPostExecute runs on the main thread and closes the dialog that showProDialog
				// opened on its own thread.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null) {
					// A non-null result always has at least one entry, because getXMTUser returns
					// null for an empty array.
					users=result;
					showXMTUserItem();
				} else {
					Toast.makeText(getApplicationContext(), errormes,
							Toast.LENGTH_SHORT).show();
				}
				
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... unused) {
				return getXMTUser();
			}

		};
		// The dialog is requested before the task starts, so it covers the whole request.
		showProDialog("正在获取账户信息请稍后...");
		getkstask.execute();
	}

	public ArrayList<HashMap<String, Object>> getXMTUser() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		String url="http://sh.examportal.example/SysSet/PhoneFun.aspx?TypeID=2&ControlID=428&CustomerID="
				+ MyToos.getUserId(this);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			// A non-200 reply sets a generic message; a 200 reply with a nonzero errorCode keeps
			// the server's errorMessage.
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// getString returns the JSON text of an array value, so an empty result array
					// compares equal to "[]" and ends here before it is parsed as an array.
					if(jb.getString("result").equalsIgnoreCase("[]"))
					{
						errormes = "没有相关数据";
						return null;
					}
					jArr = jb.getJSONArray("result");

					if (jArr.toString().equalsIgnoreCase("[]")) {
						errormes = "没有相关数据";
						return null;
					}

					if (jArr != null && jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							HashMap<String, Object> exam = new HashMap<String, Object>();
							JSONObject jObj = jArr.getJSONObject(i);
							// Each field is read with getString, so a missing key throws; the
							// catch then returns null with the account-failure message.
							exam.put("ID", jObj.getString("ID"));
							exam.put("ControlID", jObj.getString("ControlID"));
							exam.put("CustomerID", jObj.getString("CustomerID"));
							exam.put("LoadUserName", jObj.getString("LoadUserName"));
							exam.put("LoadUserPwd", jObj.getString("LoadUserPwd"));
							exam.put("DelFlag", jObj.getString("DelFlag"));
							exam.put("SelectDiv", jObj.getString("SelectDiv"));
							newslist.add(exam);
						}
					}
					return newslist;

				} else {
					return null;
				}
			} else {
				errormes = "获取查询列表失败！";
				return null;
			}
		} catch (Exception e) {
			System.out.println("get xmtuser error happened  ");
			errormes = "获取小门瞳账户失败！";
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The dialog is built on a new thread that prepares its own Looper and loops until the dismiss
	 * listener quits it, so each call leaves one thread alive until its dialog closes.
	 */
	public void showProDialog(final String mes){
		Thread t = new Thread(new Runnable() {

			@Override
            public void run() {
			Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(KDfun.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Quitting the looper lets Looper.loop() return, so the helper thread ends
						// when the dialog goes away.
						looper.quit();
					}
				});
				pdialog.show();	
			Looper.loop();
            }
        });
		t.start();
	}
	public void showXMTUserItem() {
		if (users != null&&users.size()>0) {
			// Only the first account is saved; any further entries in users are ignored.
			String fname = users.get(0).get("LoadUserName").toString();
			String fpwd = users.get(0).get("LoadUserPwd").toString();
			MyToos.SaveXmtUser(this, fname, fpwd);

			Intent devcmd = new Intent(this, XMTDevList.class);
			startActivity(devcmd);
		} else {
			Toast.makeText(this, "没有权限", Toast.LENGTH_SHORT).show();
		}
	}
	
	//根据当前用户所属的考区id获取考区是否考点
	public void asyncGetAreaLeaf() {
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... unused) {

				return getAreaLeaf(kqid);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					// The reference is cleared here, so a later null check in either task skips
					// this dialog.
					pdialog = null;
				}
				// Unboxing is possible here because getAreaLeaf returns a non-null Boolean on
				// every path.
				if (result) {
					//如果是叶子节点(是考点）
					 webLeaf="true";
				} else {
					webLeaf="false";
				}
			}
			
			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the main thread just before doInBackground, so the dialog
				// request comes first.
				showProDialog("请稍后...");
			}
		};
		mytask.execute();
	}

	// 根据地区id获取该地区是否为叶子节点（考点）
	public Boolean getAreaLeaf(String aid) {

		Boolean b = false;
		
		String url = "http://sh.examportal.example/Kwgl/kdinfo/isLeafByAreaId?areaid="+aid;
		// The built URL is passed through MyToos.tranUrl before the request uses it.
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			System.out.println(str);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				JSONArray jArr = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// An empty result array returns false and replaces the server message with its
					// own failure text.
					if(jb.getString("result").equalsIgnoreCase("[]"))
					{
						errormes = "获取信息失败";
						return false;
					}
					
					jArr = jb.getJSONArray("result");

					if (jArr.length() <= 0) {
						b=false;
					} else {
						// Only the first array element's isLeaf value is read.
						b=jArr.getJSONObject(0).getBoolean("isLeaf");						
					} 
				} 
				else {
					b=false;
				}
			} else {
				b=false;
			}
		} catch (Exception e) {
			System.out.println("get diquxinxi error happened  ");
			errormes = "获取地区信息失败！";
			e.printStackTrace();
			b=false;
		}
		return b;
	}
}
