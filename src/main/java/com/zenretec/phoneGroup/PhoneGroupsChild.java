/*
 * Shows one level of a contact-group tree. It reads a PhoneGroupsItem from the "info" extra. If
 * that node is a leaf it loads the group's members; otherwise it loads its child groups. Each load
 * runs in an AsyncTask that shows a spinner, makes a blocking HTTP POST in the background, then
 * fills the shared ListView on the UI thread. Tapping a child group opens another instance of this
 * activity for that group, and tapping a member toggles its check mark. The hasNext flag, set from
 * the node in init, decides which list setListView shows, so init runs before either load starts.
 */
package com.zenretec.phoneGroup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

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

public class PhoneGroupsChild extends MyActivity {
	/**
	 * Child groups of a non-leaf node; left null when the load failed or returned nothing.
	 */
	private ArrayList<PhoneGroupsItem> source;// 子分组数据源
	private PhoneGroupsItem info;
	// 控制变量
	private boolean hasNext = false;
	private ProgressDialog pdialog;
	private ListView lv;
	private String errormes = "";
	/**
	 * These never change in the shown code, so only the first page of up to 2000 members is ever
	 * requested.
	 */
	private int pageIndex = 1, pageSize = 2000;
	/**
	 * Members of a leaf group. Check state lives in the items themselves, and this is null after a
	 * failed or empty load.
	 */
	private ArrayList<PhoneListItem> Phones;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_groupschild);
		try {
			// Read before init, because init uses the node's title and leaf flag.
			info = (PhoneGroupsItem) getIntent().getSerializableExtra("info");
			lv = (ListView) findViewById(R.id.phonelist);
			init();
			if (info.isLeaf()) {
				asyncGetPhones();
			} else {
				asyncGetPhoneGroup();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Button selectedall = (Button) findViewById(R.id.selectedall);
		selectedall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is set before setQuanXuan flips isquanxuan. From false, the first
				// click shows "全选" and checks everyone, and the next click shows "反选" and unchecks
				// everyone.
				if (isquanxuan) {
					selectedall.setText("反选");
				} else {
					selectedall.setText("全选");
				}
				setQuanXuan();
			}
		});
		Button surebt = (Button) findViewById(R.id.surebt);
		surebt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is null when no members were loaded, so the extra can carry null.
				ArrayList<PhoneListItem> result = getSelected();
				Intent it = new Intent("com.zenretec.phoneGroup");
				it.setPackage(getPackageName());
				it.putExtra("selectedfriends", result);
				it.putExtra("cmdphone", 1);
				sendBroadcast(it);
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.groupname);
		title.setText(info.getTitle());
		// A non-leaf node has nothing to select, so the select-all and confirm buttons are hidden.
		hasNext = !info.isLeaf();
		if (hasNext) {
			selectedall.setVisibility(View.GONE);
			surebt.setVisibility(View.GONE);
		} else {
			selectedall.setVisibility(View.VISIBLE);
			surebt.setVisibility(View.VISIBLE);
		}
	}

	public void showProDialog(final String mes) {
		// Starting from onPreExecute, which is already on the UI thread, this runs at once, so
		// pdialog is set before onPostExecute can read it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pdialog = new ProgressDialog(PhoneGroupsChild.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
			}
		});
	}

	// 异步获取子分组列表
	public void asyncGetPhoneGroup() {
		AsyncTask<Void, Void, ArrayList<PhoneGroupsItem>> mytask = new AsyncTask<Void, Void, ArrayList<PhoneGroupsItem>>() {
			@Override
			protected ArrayList<PhoneGroupsItem> doInBackground(Void... params) {
				return getPhoneGroup();
			}

			@Override
			protected void onPostExecute(ArrayList<PhoneGroupsItem> result) {
				// Nulling the field lets the next load create a fresh dialog.
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// A null result and an empty result both leave source null and show the errormes
				// that the background call wrote.
				if (result != null && result.size() > 0) {
					source = result;
				} else {
					source = null;
					Toast.makeText(PhoneGroupsChild.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
				setListView();
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取通讯录...");
			}
		};
		mytask.execute();
	}

	/**
	 * Runs on the background thread. Every failure returns null rather than an empty list, and
	 * errormes is set for the UI thread to show.
	 */
	public ArrayList<PhoneGroupsItem> getPhoneGroup() {
		ArrayList<PhoneGroupsItem> result = new ArrayList<PhoneGroupsItem>();
		// The group id is sent as both node and id.
		String url = "http://contacts.example/contactapis/contactmng/treelist_group?type="
				+ info.getType()
				+ "&node="
				+ info.getId()
				+ "&id="
				+ info.getId();
		// 转码
		url = MyToos.tranUrl(PhoneGroupsChild.this, url);
		System.out.println(url);
		// 开始获取数据
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			// The body is read first, but it is parsed only when the status is 200.
			int status_code = response.getStatusLine().getStatusCode();
			// 解析数据
			if (status_code == 200) {
				// A literal "[]" is caught before parsing, and a parsed array of length zero is
				// handled the same way.
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
					result = null;
				} else {
					JSONArray jArr = new JSONArray(str);
					if (jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							JSONObject jb = jArr.getJSONObject(i);
							// Each element needs id, text, leaf and type. A missing key throws,
							// and the catch below discards the whole list.
							PhoneGroupsItem data = new PhoneGroupsItem(
									jb.getInt("id"), jb.getString("text"),
									jb.getBoolean("leaf"), jb.getInt("type"));
							result.add(data);
						}
					} else {
						errormes = "没有相关数据";
						result = null;
					}
				}
			} else {
				errormes = "获取通讯录失败！";
				result = null;
			}
		} catch (Exception e) {
			// 发生异常的处理
			System.out.println("get phonegroups error happened  ");
			errormes = "获取通讯录失败！";
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Builds a new adapter on every call and reattaches the divider and click listener. Each
	 * refresh goes through here.
	 */
	public void setListView() {
		if (hasNext) {
			if (source != null && source.size() > 0) {
				PhoneGroupsAdapter sa = new PhoneGroupsAdapter(
						PhoneGroupsChild.this, source);
				lv.setAdapter(sa);
			} else {
				lv.setAdapter(null);
			}
		} else {
			if (Phones != null && Phones.size() > 0) {
				PhoneGroups_PhonesAdapter sa = new PhoneGroups_PhonesAdapter(
						PhoneGroupsChild.this, Phones);
				lv.setAdapter(sa);
			} else {
				lv.setAdapter(null);
			}
		}
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes source or Phones directly, which matches because the
				// adapters are built straight from those lists.
				if (hasNext) {
					Intent it = new Intent(PhoneGroupsChild.this,
							PhoneGroupsChild.class);
					it.putExtra("info", source.get(arg2));
					startActivity(it);
				} else {
					selectedPhone(arg2);
				}
			}
		});
	}

	public void selectedPhone(int index) {
		// Toggles one member, then rebuilds the adapter so the check mark redraws.
		Phones.get(index).setChecked(!Phones.get(index).checked);
		PhoneGroups_PhonesAdapter sa = new PhoneGroups_PhonesAdapter(
				PhoneGroupsChild.this, Phones);
		lv.setAdapter(sa);
	}

	// 异步获取分组成员列表
	public void asyncGetPhones() {
		AsyncTask<Void, Void, ArrayList<PhoneListItem>> mytask = new AsyncTask<Void, Void, ArrayList<PhoneListItem>>() {
			@Override
			protected ArrayList<PhoneListItem> doInBackground(Void... params) {
				return getPhoneGroupChild();
			}

			@Override
			protected void onPostExecute(ArrayList<PhoneListItem> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result != null && result.size() > 0) {
					Phones = result;
				} else {
					Phones = null;
					Toast.makeText(PhoneGroupsChild.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
				setListView();
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取通讯录...");
			}
		};
		mytask.execute();
	}

	// 按分组获取成员，分页参数为pageIndex和pageSize
	public ArrayList<PhoneListItem> getPhoneGroupChild() {
		ArrayList<PhoneListItem> result = new ArrayList<PhoneListItem>();
		// Kvalue is sent empty, and paging comes from pageIndex and pageSize.
		String url = "http://contacts.example/contactapis/contactmng/userByGroup?id="
				+ info.getId()
				+ "&type="
				+ info.getType()
				+ "&Kvalue="
				+ "&page="
				+ pageIndex
				+ "&limit=" + pageSize;
		// 转码
		url = MyToos.tranUrl(PhoneGroupsChild.this, url);
		System.out.println(url);
		// 开始获取数据
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			// 解析数据
			if (status_code == 200) {
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
					result = null;
				} else {
					// Unlike the group list, this response is an object whose "result" array holds
					// c_ID, c_UserName and c_Mobile. Every member starts unchecked.
					JSONObject jb = new JSONObject(str);
					JSONArray jArr = jb.getJSONArray("result");
					if (jArr.length() > 0) {
						for (int i = 0; i < jArr.length(); i++) {
							JSONObject jb2 = jArr.getJSONObject(i);
							PhoneListItem pl = new PhoneListItem(
									jb2.getInt("c_ID"),
									jb2.getString("c_UserName"),
									jb2.getString("c_Mobile"), false);
							result.add(pl);
						}
					} else {
						errormes = "没有相关数据";
						result = null;
					}
				}
			} else {
				errormes = "获取通讯录成员失败！";
				result = null;
			}
		} catch (Exception e) {
			// 发生异常的处理
			System.out.println("get phonegroupchild error happened  ");
			errormes = "获取通讯录成员失败！";
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Tracks whether the last select-all pass checked everyone. Single taps in selectedPhone do
	 * not update it.
	 */
	private boolean isquanxuan = false;

	/**
	 * Sets every member to the opposite of isquanxuan, then flips the flag, so repeated calls
	 * alternate between checking all and unchecking all. With no members it returns before
	 * flipping the flag.
	 */
	public void setQuanXuan() {
		try {
			if (Phones == null || Phones.size() == 0)
				return;
			for (int i = 0; i < Phones.size(); i++) {
				Phones.get(i).setChecked(!isquanxuan);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		isquanxuan = !isquanxuan;
		setListView();
	}

	// 把选中的用户找出来
	public ArrayList<PhoneListItem> getSelected() {
		ArrayList<PhoneListItem> result = null;
		if (Phones == null || Phones.size() == 0)
			return null;
		result = new ArrayList<PhoneListItem>();
		for (int i = 0; i < Phones.size(); i++) {
			if (Phones.get(i).checked) {
				result.add(Phones.get(i));
			}
		}
		return result;
	}
}
