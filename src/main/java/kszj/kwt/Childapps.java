/*
 * Shows one level of a nested app menu passed in through the intent, and routes each tapped entry.
 * An entry with children reopens this same activity with the child list. A leaf whose name matches
 * a fixed menu label launches its own screen. Any other leaf opens a WebPages screen built from
 * its id. One leaf instead fetches account records on a background task and offers them in a
 * picker dialog, which saves the chosen name and password before opening the device list.
 * errormes, users and pdialog are shared between the worker task and the UI callbacks.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.kaowu.kaodianinfo.InfoTongJiList;
import com.zenretec.kaowu.kaodianinfo.SearchInfoList;
import com.zenretec.kaowu.kaodianinfo.ShangBaoKDList;
import com.zenretec.kaowu.kaodiansettings.KaoDianList;
import com.zenretec.kaowu.kaodiansettings.TongJiKDList;
import com.zenretec.kaowu.kemu.KeMuList;
import com.zenretec.kaowu.shijuanmanage.GPSDevTestList;
import com.zenretec.kaowu.shijuanmanage.ShiJuanUploadService;
import com.zenretec.kaowu.shijuanmanage.ShiJuantypeSelect;
import com.zenretec.kaowu.shijuanmanage.XMTDevList;
import com.zenretec.kscalendar.ExamList;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.App;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Childapps extends MyActivity {
	/**
	 * Account records from the last successful getXMTUser call; set in onPostExecute just before
	 * showXMTUserItem reads them.
	 */
	private ArrayList<HashMap<String, Object>> users;
	/**
	 * Message shown in a toast when the fetch yields null; written by getXMTUser on the worker
	 * thread and read in onPostExecute.
	 */
	private String errormes;
	/**
	 * Progress spinner created by showProDialog; dismissing it also quits the looper of the thread
	 * that showed it.
	 */
	private ProgressDialog pdialog;
	@Override
	public void onCreate() {
		setContentView(R.layout.list);
		Intent intent = getIntent();
		final String getappname = intent.getStringExtra("appname");
		setTitle(getappname);
		// The "childapplist" extra must be present; without it applist is null and the size check
		// below throws.
		ArrayList<App> applist = (ArrayList<App>) intent
				.getSerializableExtra("childapplist");
		// A list holding a single entry that has its own children is skipped over, so the user
		// lands on that entry's children instead of a one-row menu. Example: [A with children B,
		// C] displays B and C.
		if ((applist.size() == 1) && (applist.get(0).getChilds().size() > 0)) {
			applist = (ArrayList<App>) applist.get(0).getChilds();
		}
		// Each row map carries the App fields under fixed keys; only "appname" is bound to the row
		// view, and the rest is read back on click.
		final ArrayList<HashMap<String, Object>> apps = new ArrayList<HashMap<String, Object>>();
		int i = 0;
		for (i = 0; i < applist.size(); i++) {
			HashMap<String, Object> appname = new HashMap<String, Object>();
			appname.put("appname", applist.get(i).getName());
			appname.put("id", applist.get(i).getId());
			appname.put("childs", applist.get(i).getChilds());
			appname.put("url", applist.get(i).getUrl());
			apps.add(appname);
		}
		// One reusable drill-down intent; its extras are overwritten on every click before it is
		// started.
		final Intent intent2 = new Intent(this, Childapps.class);
		final ListView listView = (ListView) this.findViewById(R.id.appchilds);
		SimpleAdapter sa = new SimpleAdapter(this, apps, R.layout.childapp,
				new String[] { "appname" }, new int[] { R.id.childname });
		listView.setAdapter(sa);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Concatenating with "" turns a null id or name into the text "null" rather than
				// throwing.
				String appid = apps.get(position).get("id") + "";
				String appname = apps.get(position).get("appname") + "";
				ArrayList<App> appchildlist = (ArrayList<App>) apps
						.get(position).get("childs");

				// Children take precedence over the name match, so a named entry that has children
				// still opens as a submenu.
				if (appchildlist.size() > 0) {
					intent2.putExtra("childapplist", appchildlist);
					intent2.putExtra("appname", appname);
					startActivity(intent2);
					return;
				} else {
					// Names are compared against fixed labels, ignoring case; the first match wins
					// and starts its target activity.
					if (appname.equalsIgnoreCase("试卷跟踪")) {
						Intent examlist = new Intent(Childapps.this,
								ExamList.class);
						startActivity(examlist);
					} else if (appname.equalsIgnoreCase("设备命令")) {
						Intent devcmd = new Intent(Childapps.this,
								DevCommandSMS.class);
						startActivity(devcmd);
					}
					else if (appname.equalsIgnoreCase("试卷清点")) {
						Intent devcmd = new Intent(Childapps.this,
								ShiJuantypeSelect.class);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("科目定义")) {
						Intent devcmd = new Intent(Childapps.this,
								KeMuList.class);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("跟踪器测试")) {
						Intent devcmd = new Intent(Childapps.this,
								GPSDevTestList.class);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("考点设置")) {
						Intent devcmd = new Intent(Childapps.this,
								KaoDianList.class);
						// KaoDianList serves two menu entries, told apart only by the tag extra: 0
						// here and 1 for the next entry.
						devcmd.putExtra("tag", 0);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("考点安排")) {
						Intent devcmd = new Intent(Childapps.this,
								KaoDianList.class);
						devcmd.putExtra("tag", 1);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("考点统计")) {
						Intent devcmd = new Intent(Childapps.this,
								TongJiKDList.class);
						devcmd.putExtra("tag", 0);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("信息上报")) {
						Intent devcmd = new Intent(Childapps.this,
								ShangBaoKDList.class);
						devcmd.putExtra("tag", 0);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("信息统计")) {
						Intent devcmd = new Intent(Childapps.this,
								InfoTongJiList.class);
						devcmd.putExtra("tag", 0);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("信息修改")) {
						Intent devcmd = new Intent(Childapps.this,
								ShangBaoKDList.class);
						// Same target as the entry that passes tag 0; tag 1 is what distinguishes
						// this entry.
						devcmd.putExtra("tag", 1);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("信息查询")) {
						Intent devcmd = new Intent(Childapps.this,
								SearchInfoList.class);
						startActivity(devcmd);
					} else if (appname.equalsIgnoreCase("卷库侦测")) {
						// No screen is started here; the picker, and any navigation from it,
						// happen later from the task's callback.
						asyncGetXMTUser();
					}
					else {
						// Fallback for every unmatched leaf: the id is appended as the appid query
						// parameter and passed to WebPages along with the name.
						String url = "https://app.example/app?appid="
								+ appid;
						if(!url.startsWith("http")) url="https://app.example"+url;
						System.out.println(url);
						Intent it = new Intent(Childapps.this, WebPages.class);
						it.putExtra("appname", appname);
						it.putExtra("url", url);
						startActivity(it);
					}
				}

			}

		});
	}
	
	/**
	 * Builds a dialog with a title row, one row per account in users, and a cancel row; does
	 * nothing when users is null or empty.
	 */
	public void showXMTUserItem(){
		if(users!=null && users.size()>0){
			final ArrayList<DialogItem> items = new ArrayList<DialogItem>();
			items.add(new DialogItem("请选择账户",R.layout.custom_dialog_title));

			// The first account is added outside the loop, and the loop starts at index 1, so
			// every record appears once and in order.
			final String fname=users.get(0).get("LoadUserName").toString();
			items.add(new DialogItem(fname, R.layout.custom_dialog_middle) {
				@Override
				public void onClick() {
					String fpwd=users.get(0).get("LoadUserPwd").toString();
					// Picking an account persists its name and password through MyToos before
					// XMTDevList is opened.
					MyToos.SaveXmtUser(Childapps.this, fname, fpwd);
					Intent devcmd = new Intent(Childapps.this,
					XMTDevList.class);
					startActivity(devcmd);
				}
			});
		if(users.size()>1){
			for(int i=1;i<users.size();i++){
				// A final copy of i is captured so each row's click handler reads its own record.
				final int index=i;
				final String sname=users.get(index).get("LoadUserName").toString();
				items.add(new DialogItem(sname, R.layout.custom_dialog_middle) {
					@Override
					public void onClick() {
						// The name is read again from users at click time; it matches sname unless
						// users was replaced after the dialog was built.
						String sname=users.get(index).get("LoadUserName").toString();
						String spwd=users.get(index).get("LoadUserPwd").toString();
						MyToos.SaveXmtUser(Childapps.this, sname, spwd);
						Intent devcmd = new Intent(Childapps.this,
						XMTDevList.class);
						startActivity(devcmd);
					}
				});
			}
		}
			items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
			
			// The cancel row overrides no onClick, so it only closes the dialog.
			Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
		}
	}
	
	private void startService() {
		 Intent i = new Intent(this, ShiJuanUploadService.class);
		 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startService(i);
	}
	
	/**
	 * Shows the spinner, then runs getXMTUser off the UI thread. onPostExecute closes the spinner
	 * and then either opens the picker or shows errormes in a toast.
	 */
	public void asyncGetXMTUser(){
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getkstask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				// Dismissing fires the dialog's dismiss listener, which quits the looper keeping
				// showProDialog's thread alive.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// A null result covers every failure, including an empty list; errormes then holds
				// the reason.
				if (result != null) {
					users=result;
					showXMTUserItem();
				} else {
					Toast.makeText(getApplicationContext(),errormes, Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getXMTUser();
			}

		};
		showProDialog("正在获取小门瞳账户信息请稍后...");
		getkstask.execute();
	}

	/**
	 * Posts to a fixed endpoint keyed by the current user id and turns the JSON reply into one map
	 * per account. It returns null on a non-200 status, a nonzero errorCode, an empty result array
	 * or any exception, setting errormes each time; for a nonzero errorCode the message is the
	 * server's errorMessage.
	 */
	public ArrayList<HashMap<String, Object>> getXMTUser() {
		ArrayList<HashMap<String, Object>> newslist = new ArrayList<HashMap<String, Object>>();
		
		String url="http://sys.example/SysSet/PhoneFun.aspx?TypeID=2&ControlID=428&CustomerID="+MyToos.getUserId(Childapps.this);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			// The body is read before the status is checked, so a failed read lands in the catch
			// block whatever the status.
			int status_code = response.getStatusLine().getStatusCode();

			if (status_code == 200) {
				JSONArray ja = new JSONArray();
				JSONObject jb = new JSONObject(str);
				// getInt and getString throw when a key is missing; that also ends in the catch
				// block and a null result.
				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					// An empty result is detected either from the raw string or from the parsed
					// array; both give null with the no-data message.
					if(jb.getString("result").equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
						newslist=null;
					}else{
						JSONArray jArr = jb.getJSONArray("result");

						if(jArr.toString().equalsIgnoreCase("[]")){
							errormes = "没有相关数据";
							newslist=null;
						}else{
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									HashMap<String, Object> exam = new HashMap<String, Object>();
									JSONObject jObj = jArr.getJSONObject(i);
									// Every field is read with getString, so a record missing any
									// of these seven keys aborts the whole parse into the catch
									// branch.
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
						}	
					}
				} else {

					newslist = null;
				
				}				
			} else {
				errormes = "获取查询列表失败！";
				newslist = null;
			}

		} catch (Exception e) {
			System.out.println("get xmtuser error happened  ");
			errormes="获取小门瞳账户失败！";
			e.printStackTrace();
			newslist = null;
		}
		return newslist;
	}
	
	/**
	 * Shows a cancelable spinner from a new thread that prepares its own Looper and loops until
	 * the dialog is dismissed; the dismiss listener quits that looper so the thread can end.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				// A Looper must be prepared on this thread before a dialog can be created and
				// shown from it.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(Childapps.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

}
