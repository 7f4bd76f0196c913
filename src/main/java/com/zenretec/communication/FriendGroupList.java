/*
 * Shows the members of one friend group in a selectable list and runs bulk actions on the checked
 * rows: select all, delete, SMS and push message. On resume it broadcasts a request and waits.
 * When a broadcast with type 1 arrives, a background task merges the server's member list with
 * rows from the local database and installs a new adapter. Each row is a map whose "isselected"
 * value ("0" or "1") is shared by the click handler, select-all and the helpers that collect phone
 * numbers or ids. Background methods report failures through the shared errormes field, which each
 * task's onPostExecute shows.
 */
package com.zenretec.communication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendGroupList extends MyActivity {

	/**
	 * Group descriptor from the launching intent; everything before the first '@' is the group id,
	 * e.g. "12@x" yields 12.
	 */
	private String groupstr;
	/**
	 * Key for the local database query in getlocalGroups.
	 */
	private String groupname = "";

	/**
	 * Rows backing the list, replaced wholesale by getlocalGroups and asyncGetGroupData and read
	 * by the selection, delete and send helpers; null until the first load assigns it.
	 */
	private ArrayList<HashMap<String, Object>> source;
	/**
	 * Adapter over source; left null when a load finds no rows, so setAdapter(sa) then clears the
	 * list.
	 */
	private FriendGroupListAdapter sa;
	private ListView lv;

	/**
	 * Most recent progress dialog; each showProDialog call overwrites it, so only the latest
	 * dialog can be dismissed through this field.
	 */
	private ProgressDialog pdialog;

	private myFriendGroupReceiver mcrece;

	/**
	 * Whether select-all is applied; decides the menu label and the value setQuanxuan writes into
	 * every row.
	 */
	private boolean isquanxuan = false;

	private String[] groups;

	/**
	 * String form of the group id, passed to the server member request.
	 */
	private String groupid;
	
	/**
	 * Last failure text written by the network helpers and send tasks, read by onPostExecute to
	 * build the toast.
	 */
	private String errormes="";

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate, so the receiver does not outlive this
		// activity.
		unregisterReceiver(mcrece);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// 获取组列表
		Bundle Bfriend = new Bundle();
		// Sent on every resume. The progress dialog shown afterwards is closed when
		// myFriendGroupReceiver gets type 1, which then starts the reload.
		Bfriend.putShort("TStype", (short) 21);
		// Integer.valueOf throws NumberFormatException if the part before '@' is not numeric.
		int groupid = Integer.valueOf(groupstr.split("@")[0]);
		Bfriend.putInt("groupid", groupid);

		Intent intent = new Intent();
		intent.putExtras(Bfriend);
		intent.setAction("kszj.kwt.location");
		this.sendBroadcast(intent);
		this.showProDialog("请稍后...");
	}

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupfriendlist);
		// 消息接收注册
		mcrece = new myFriendGroupReceiver();
		// Must be registered before onResume sends its request, because the type 1 reply is what
		// triggers loading.
		IntentFilter mcfilter = new IntentFilter();
		mcfilter.addAction("kszj.kwt.friendgrouplist");
		registerReceiver(mcrece, mcfilter);

		this.groupname = getIntent().getStringExtra("groupname");
		this.groupstr = getIntent().getStringExtra("groupstr");
		// groupstr must be in the intent; a missing extra makes split throw here.
		this.groupid=this.groupstr.split("@")[0];
		init();
	}

	public void init() {
		TextView title = (TextView) findViewById(R.id.groupname);
		title.setText(getIntent().getStringExtra("groupname"));
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendGroupList.this.finish();
			}
		});
		Button action = (Button) findViewById(R.id.groupaction);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectItem();
			}
		});
		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position; it indexes source directly because the adapter is
				// built over that same list.
				final HashMap<String, Object> info = source.get(arg2);
				// Any value other than "0" becomes "0", so the row flips between the two states.
				if (info.get("isselected").toString()
						.equalsIgnoreCase("0")) {
					info.put("isselected", "1");
				} else {
					info.put("isselected", "0");
				}
				sa.notifyDataSetChanged();
			}
		});
	}

	public void addGroup() {
		final EditText inputmes = new EditText(this);
		// The dialog is built on getParent(), so this activity must be hosted by a parent
		// activity.
		Dialog ad = new AlertDialog.Builder(getParent())
				.setTitle("请输入分组名称！").setView(inputmes)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String keyword = inputmes.getText().toString().trim();
						if (TextUtils.isEmpty(keyword)) {
							Toast.makeText(FriendGroupList.this, "请输入分组名称！",
									Toast.LENGTH_SHORT).show();
						} else {
							InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(
									inputmes.getWindowToken(), 0);

							// getlocalGroups rebuilds source and sa but does not call setAdapter
							// on lv, so the list shows the new data only after a later setAdapter.
							MyToos.addFriendGroup(FriendGroupList.this, keyword);
							getlocalGroups();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				})
				.create();
		ad.show();
	}

	/**
	 * Rebuilds source and sa from both origins without touching the ListView; callers set the
	 * adapter afterwards. Runs on whichever thread calls it, including AsyncTask background
	 * threads.
	 */
	public void getlocalGroups() {
		try {
			DataBase db = new DataBase(this);
			db.open();
			// If the query throws, db.close() is skipped because the catch below only logs.
			this.source = db.queryGF(this.groupname);
			db.close();
			// the group's members from the server first, then those added to it here
			ArrayList<HashMap<String, Object>> server = getFriends(MyToos.getGroupFriends(this, groupid));
			if (server != null) {
				if (source != null)
					server.addAll(source);
				source = server;
			}
			if (this.source != null && this.source.size() > 0) {
				sa = new FriendGroupListAdapter(this, source);
			} else {
				sa = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same load as the receiver path but with its own progress message; the dialog is closed and
	 * the adapter set on the UI thread in onPostExecute.
	 */
	public void asyncGetLocalData() {
		AsyncTask<Void, Void, Void> getkstask = new AsyncTask<Void, Void, Void>() {
			protected void onPostExecute(Void result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				lv.setAdapter(sa);
			}

			@Override
			protected Void doInBackground(Void... params) {
				getlocalGroups();
				return null;
			}
		};
		showProDialog("正在获取好友列表请稍后...");
		getkstask.execute();
	}

	/**
	 * Shows a progress dialog from a new thread that owns its own Looper, and blocks the caller
	 * until show() has run. The dismiss listener quits that Looper, ending the thread once the
	 * dialog closes; a dialog that is never dismissed keeps its thread alive.
	 */
	public void showProDialog(final String mes) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();

				pdialog = new ProgressDialog(FriendGroupList.this);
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
				// Released only after pdialog is assigned and shown, so code after showProDialog
				// sees this dialog in pdialog.
				shown.countDown();

				// Processes the dialog's messages until the dismiss listener calls quit().
				Looper.loop();
			}
		});
		t.start();
		try {
			// If interrupted, the wait ends early and pdialog may still hold the previous dialog
			// or null.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses entries of the form id@name. An entry without '@' throws and aborts the whole call.
	 * Unlike getFriends, rows get no gfid.
	 */
	public ArrayList<HashMap<String, Object>> tranFrends(String[] fstr) {
		ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < fstr.length; i++) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			String[] friendinfo = fstr[i].split("@");
			data.put("friendname", friendinfo[1]);
			data.put("friendid", friendinfo[0]);
			data.put("friendinfo", fstr[i]);
			data.put("isselected", "0");
			friends.add(data);
		}
		return friends;
	}

	public void showSelectItem() {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));
		String title = "";
		// The label shows the action a click will take: 反选 after select-all, 全选 otherwise.
		if (isquanxuan) {
			title = "反选";
		} else {
			title = "全选";
		}
		items.add(new DialogItem(title, R.layout.custom_dialog_middle) {

			@Override
			public void onClick() {
				setQuanxuan();
			}

		});
		items.add(new DialogItem("删除", R.layout.custom_dialog_middle) {

			@Override
			public void onClick() {
				asyncDeleteData();
			}

		});
		items.add(new DialogItem("短信群发", R.layout.custom_dialog_middle) {

			@Override
			public void onClick() {

				final EditText inputmes = new EditText(FriendGroupList.this);
				Dialog ad = new AlertDialog.Builder(FriendGroupList.this)
						.setTitle("请输入信息内容！").setView(inputmes)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										String keyword = inputmes.getText()
												.toString().trim();
										if (TextUtils.isEmpty(keyword)) {
											Toast.makeText(
													FriendGroupList.this,
													"请输入消息内容！",
													Toast.LENGTH_SHORT).show();
										} else {
											InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											im.hideSoftInputFromWindow(
													inputmes.getWindowToken(),
													0);

											// Appends the sender's short name, e.g. "hi" becomes
											// "hi 发送者:" followed by that name.
											String mes = keyword + " 发送者:"
													+ MyToos.getUserShortName(FriendGroupList.this);
											// Runs in an AsyncTask because getPNos makes one
											// network request per selected friend.
											asyncSendSMS(mes);
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										dialog.dismiss();
									}
								})
						.create();
				ad.show();
			}

		});
		items.add(new DialogItem("消息推送", R.layout.custom_dialog_buttom) {

			@Override
			public void onClick() {
				final EditText inputmes = new EditText(FriendGroupList.this);
				Dialog ad = new AlertDialog.Builder(FriendGroupList.this)
						.setTitle("请输入信息内容！").setView(inputmes)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										String keyword = inputmes.getText()
												.toString().trim();
										if (TextUtils.isEmpty(keyword)) {
											Toast.makeText(
													FriendGroupList.this,
													"请输入消息内容！",
													Toast.LENGTH_SHORT).show();
										} else {
											InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											im.hideSoftInputFromWindow(
													inputmes.getWindowToken(),
													0);
											String mes = keyword + " 发送者:"
													+ MyToos.getUserShortName(FriendGroupList.this);
											// Sends friend ids directly, so unlike SMS no
											// per-friend lookup is made.
											asyncSendTSMes(mes);
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
										dialog.dismiss();
									}
								})
						.create();
				ad.show();
			}

		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(FriendGroupList.this, items,
				R.style.CustomDialogNew);
	}

	/**
	 * Does nothing for an empty list, leaving isquanxuan unchanged; otherwise flips the flag and
	 * overwrites every row, discarding individual selections.
	 */
	public void setQuanxuan() {
		if (source == null || source.size() == 0)
			return;
		if (isquanxuan) {
			isquanxuan = false;
		} else {
			isquanxuan = true;
		}
		for (int i = 0; i < source.size(); i++) {
			source.get(i).put("isselected", isquanxuan ? "1" : "0");
		}
		sa.notifyDataSetChanged();
	}

	/**
	 * Deletes and then reloads in the same background task, so the adapter set in onPostExecute
	 * reflects the deletion.
	 */
	public void asyncDeleteData() {
		AsyncTask<Void, Void, Void> getkstask = new AsyncTask<Void, Void, Void>() {
			protected void onPostExecute(Void result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				lv.setAdapter(sa);
			}

			@Override
			protected Void doInBackground(Void... params) {
				deleteItem();
				getlocalGroups();
				return null;
			}
		};
		showProDialog("正在删除好友请稍后...");
		getkstask.execute();
	}

	/**
	 * Removes each row marked "1" from the local database by its gfid; source itself is not
	 * changed, so a reload is needed to see the result.
	 */
	public void deleteItem() {
		if (source == null || source.size() == 0)
			return;

		try {
			DataBase db = new DataBase(this);
			db.open();
			for (int i = 0; i < source.size(); i++) {
				if (source.get(i).get("isselected").toString()
						.equalsIgnoreCase("1")) {
					db.deleteGF(source.get(i).get("gfid").toString());
				}
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void asyncSendSMS(final String mes) {
		AsyncTask<Void, Void, String> getkstask = new AsyncTask<Void, Void, String>() {
			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// Success means the SMS response body equals "success", ignoring case; any other
				// body, an empty body or null shows errormes.
				if (result != null && result.equalsIgnoreCase("success")) {
					Toast.makeText(FriendGroupList.this, "短信群发发送成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FriendGroupList.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				String phnos = getPNos();
				String result=null;
				// With no selected rows the string is empty and no request is made.
				if(phnos.length()==0){
					errormes="没有电话号码";
					return result;
				}
				result=sendPTSMSmes(phnos,mes);
				return result;
			}
		};
		showProDialog("请稍后...");
		getkstask.execute();
	}

	public void asyncSendTSMes(final String mes) {
		AsyncTask<Void, Void, Boolean> getkstask = new AsyncTask<Void, Void, Boolean>() {
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// result is null when no friend was selected
				if (result == null || result == false) {
					Toast.makeText(FriendGroupList.this, errormes,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FriendGroupList.this, "推送消息发送成功",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String ids = getIds();
				Boolean result=null;
				if(ids.length()==0){
					errormes="没有选择好友";
					return result;
				}
				result=sendTSmes(ids,mes);
				return result;
			}
		};
		showProDialog("请稍后...");
		getkstask.execute();
	}

	/**
	 * Collects one mobile number per selected row, comma-joined; two selected rows whose lookups
	 * return a and b give "a,b". The uid is the part of friendinfo before '@'.
	 */
	public String getPNos() {
		String phones = "";
		// source must be non-null here, or the loop throws.
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i).get("isselected").toString()
					.equalsIgnoreCase("1")) {
				String pno = getUserMobile(source.get(i).get("friendinfo")
						.toString().split("@")[0]);
				if (phones.length() == 0) {
					phones += pno;
				} else {
					phones += "," + pno;
				}
			}
		}
		return phones;
	}
	/**
	 * Comma-joined friendid of each selected row in list order, e.g. ids 3 and 7 selected give
	 * "3,7"; empty when none is selected.
	 */
	public String getIds() {
		String ids = "";
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i).get("isselected").toString()
					.equalsIgnoreCase("1")) {
				String id = source.get(i).get("friendid").toString();
				if (ids.length() == 0) {
					ids += id;
				} else {
					ids += "," + id;
				}
			}
		}
		return ids;
	}

	/**
	 * Returns the mobile field when errorCode is 0, an empty string for any other code or on an
	 * exception, and null on a non-200 status; errormes is set on each path.
	 */
	public String getUserMobile(String fid) {
		String userinfo = "";
		// 获取用户详情
		try {
			String url = "https://api.example/api/userdetail?uid=" + fid;
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Copies the app-wide cookies from KWTApp into a fresh client so the request carries
			// them.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("用户信息" + status_code + "  " + str);
			if (status_code != 200) {
				this.errormes=status_code+"连接服务器失败";
				return null;
			} else {
				JSONArray array = new JSONArray();
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				this.errormes = jb.getString("errorMessage");
				if (error == 0) {
					jb.getString("result");
					userinfo = jb.getJSONObject("result").getString(
							"mobile");
				}
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			this.errormes = "获取用户信息出现异常";
			e.printStackTrace();
		}

		return userinfo;
	}

	/**
	 * Returns the raw response body on status 200, null on any other status, and an empty string
	 * if the request throws.
	 */
	public String sendPTSMSmes(String tel, String mes) {
		String userinfo = "";
		try {
			// tel is the comma-joined list from getPNos; only the message is URL-encoded.
			String url = "http://sms.example/SMS/SendMsg.aspx?tel=" + tel + "&msg=" + URLEncoder.encode(mes);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("发送平台信息" + status_code + "  " + str);
			if (status_code != 200) {
				this.errormes=status_code+"连接服务器失败";
				return null;
			} else {
				userinfo=str;
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			this.errormes = "获取用户信息出现异常";
			e.printStackTrace();
		}

		return userinfo;
	}
	/**
	 * Returns the server's boolean "result"; it stays false on a non-200 status, on an exception,
	 * or when the JSON has no boolean "result".
	 */
	public Boolean sendTSmes(String ids, String mes) {
		Boolean result=false;
		try {
			// ids is the comma-joined list from getIds.
			String url = "https://api.example/api/sendnotify?uid=" + ids + "&message=" + URLEncoder.encode(mes);
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);

			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 200) {
				this.errormes=status_code+"连接服务器失败";
			} else {
				JSONObject jb = new JSONObject(str);
				int error = jb.getInt("errorCode");
				this.errormes = jb.getString("errorMessage");
				result=jb.getBoolean(("result"));
			}

		} catch (Exception e) {
			System.out.println("getuserinfo error happened  ");
			this.errormes = "获取用户信息出现异常";
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * Acts only on type 1, which closes the pending progress dialog and starts a reload.
	 */
	public class myFriendGroupReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle B = intent.getExtras();// 用于获取消息中的数据
				// getShort returns 0 for a missing key, so such broadcasts match no case and are
				// ignored.
				final short type = (short) B.getShort("friendgrouplisttype");
				switch (type) {
				case 1:
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
					}
					asyncGetGroupData();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads in the background and returns source, then on the UI thread either clears the list
	 * with a toast when it is empty or installs a fresh adapter.
	 */
	public void asyncGetGroupData() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getkstask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result == null || result.size() == 0) {
					Toast.makeText(FriendGroupList.this, "该分组没有好友！",
							Toast.LENGTH_SHORT).show();
					lv.setAdapter(null);
					return;
				}

				// Rebinds the list to the returned rows on the UI thread, even though
				// getlocalGroups already assigned source and sa in the background.
				source = result;
				sa = new FriendGroupListAdapter(FriendGroupList.this, source);
				lv.setAdapter(sa);
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
				getlocalGroups();
				// Read right after getlocalGroups on the same thread, so this is the list just
				// built, or the old one if loading threw before reassigning it.
				return source;
			}
		};
		getkstask.execute();
	}

	/**
	 * Parses a reply such as "5@a;8@b" into two unselected rows with ids 5 and 8. Returns null for
	 * null or empty input. A malformed entry stops parsing but keeps the rows already added,
	 * because the catch is outside the loop.
	 */
	public ArrayList<HashMap<String, Object>> getFriends(String liststr) {
		ArrayList<HashMap<String, Object>> friends=null;
		if(liststr==null||liststr.length()==0)
			return friends;
		String[] str = liststr.split(";");
		friends= new ArrayList<HashMap<String, Object>>();
		try {
			for (int i = 0; i < str.length; i++) {
				
				String f = str[i];
				String[] friendinfo = f.split("@");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("friendname", friendinfo[1]);
				data.put("friendid", friendinfo[0]);
				data.put("friendinfo", f);
				data.put("isselected", "0");
				data.put("gfid", "-1");// 服务器上的组员，本地表里没有
				friends.add(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return friends;
	}
}
