/*
 * Shows the server's contact groups in two tabs, personal and public, and lets the user send one
 * group SMS to a set of chosen recipients. Each tab's groups are fetched once by a background task
 * and kept in their own list; the isperson flag decides which request is sent, which list receives
 * the result and which list item clicks read. Tapping a group opens PhoneGroupsChild. Recipients
 * are added to selectedPhones by PhoneReceiver broadcasts, and the action menu either shows them
 * or posts the checked numbers and a message to the SMS endpoint. Background steps pass their
 * failure text to the UI thread through errormes.
 */
package com.zenretec.phoneGroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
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

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import kszj.kwt.KWTApp;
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

public class PhoneGroups extends MyActivity {

	/**
	 * Cached personal-tab groups; filled by asyncGetPhoneGroup, and refetched on a tab click while
	 * null or empty.
	 */
	private ArrayList<PhoneGroupsItem> persongroups;
	private ArrayList<PhoneGroupsItem> publicgroups;
	/**
	 * Only entries whose checked flag is set are sent; case 2 of PhoneReceiver replaces the whole
	 * list.
	 */
	private ArrayList<PhoneListItem> selectedPhones;// 选中需要群发短信的对象
	/**
	 * True selects request type 1 and persongroups, false selects type 2 and publicgroups; starts
	 * true, so the first load is the personal tab.
	 */
	private boolean isperson = true; // 区分是个人群组 或是 公共群组
	private ListView lv;
	/**
	 * Each showProDialog call creates a new spinner here; only asyncGetPhoneGroup resets it to
	 * null after dismissing.
	 */
	private ProgressDialog pdialog;
	/**
	 * Set by the background methods and read in onPostExecute to build the failure toast.
	 */
	private String errormes = "";
	private PhoneReceiver receiver;

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.phone_groups);
		try {
			receiver = new PhoneReceiver();
			IntentFilter fiter = new IntentFilter();
			// Only broadcasts with this action reach PhoneReceiver.
			fiter.addAction("com.zenretec.phoneGroup");
			registerReceiver(receiver, fiter);
			lv = (ListView) findViewById(R.id.phonelist);
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates empty caches and the recipient list, wires the back, action and tab views, then
	 * loads the personal tab.
	 */
	public void init() {
		persongroups = new ArrayList<PhoneGroupsItem>();
		publicgroups = new ArrayList<PhoneGroupsItem>();
		selectedPhones = new ArrayList<PhoneListItem>();
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button action = (Button) this.findViewById(R.id.groupaction);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectItem();
			}
		});
		final TextView persontext = (TextView) this
				.findViewById(R.id.personlist);
		final TextView publictext = (TextView) this
				.findViewById(R.id.publiclist);
		persontext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before fetching because getPhoneGroup and onPostExecute both
				// read it to choose type and cache.
				isperson = true;
				persontext.setTextColor(Color.rgb(222, 67, 78));
				publictext.setTextColor(Color.WHITE);
				persontext.setBackgroundResource(R.drawable.friends_title_chat);
				publictext.setBackgroundResource(0);
				// A tab whose fetch returned nothing stays empty, so every click on it fetches
				// again.
				if (persongroups == null || persongroups.size() == 0) {
					asyncGetPhoneGroup();
				} else {
					setListView();
				}
			}
		});
		publictext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isperson = false;
				publictext.setTextColor(Color.rgb(222, 67, 78));
				persontext.setTextColor(Color.WHITE);
				publictext.setBackgroundResource(R.drawable.friends_title_chat);
				persontext.setBackgroundResource(0);
				if (publicgroups == null || publicgroups.size() == 0) {
					asyncGetPhoneGroup();
				} else {
					setListView();
				}
			}
		});

		asyncGetPhoneGroup();
	}

	/**
	 * Runs on the UI thread because it builds a dialog; it is cancelable, so the user can hide it
	 * before the task finishes.
	 */
	public void showProDialog(final String mes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pdialog = new ProgressDialog(PhoneGroups.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
			}
		});
	}

	/**
	 * Builds a three-entry custom dialog: view pending recipients, send group SMS, cancel.
	 */
	public void showSelectItem() {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("待发送人员", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				Intent it = new Intent(PhoneGroups.this,
						PhoneGroupsSelected.class);
				// Passes the current recipient list so the next screen can show it.
				it.putExtra("Phones", selectedPhones);
				startActivity(it);
			}
		});
		items.add(new DialogItem("短信群发", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				// Only checked numbers are counted; if none are checked, the result is an empty
				// string and the toast appears instead of the input dialog.
				final String person = getPNos();
				if (person == null || person.length() == 0) {
					Toast.makeText(PhoneGroups.this, "电话号码为空！",
							Toast.LENGTH_SHORT).show();
				} else {
					final EditText inputmes = new EditText(PhoneGroups.this);
					Dialog ad = new AlertDialog.Builder(PhoneGroups.this)
							.setTitle("请输入信息内容！").setView(inputmes)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Whitespace-only input trims to empty and is rejected.
									String keyword = inputmes.getText()
											.toString().trim();
									if (TextUtils.isEmpty(keyword)) {
										Toast.makeText(PhoneGroups.this,
												"请输入消息内容！",
												Toast.LENGTH_SHORT).show();
									} else {
										// hiden keyboard
										try {
											InputMethodManager im = (InputMethodManager) PhoneGroups.this
													.getSystemService(Context.INPUT_METHOD_SERVICE);
											im.hideSoftInputFromWindow(inputmes
													.getWindowToken(), 0);
										} catch (Exception e) {
											e.printStackTrace();
										}
										// send
										String mes = keyword
												+ " 发送者:"
												+ MyToos
														.getUserShortName(PhoneGroups.this);
										asyncSendSMS(mes);
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							}).create();
					ad.show();
				}
			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(PhoneGroups.this, items,
				R.style.CustomDialogNew);
	}

	/**
	 * Shows the spinner, then sends in the background. Only a response body equal to "success",
	 * ignoring case, counts as sent; anything else shows errormes.
	 */
	public void asyncSendSMS(final String mes) {
		AsyncTask<Void, Void, String> getkstask = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				if (result != null && result.equalsIgnoreCase("success")) {
					Toast.makeText(PhoneGroups.this, "短信群发发送成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PhoneGroups.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String phnos = getPNos();
				// getPNos never returns null, so only the empty case needs checking here.
				if (phnos.length() == 0) {
					errormes = "没有电话号码";
					return null;
				} else {
					return sendPTSMSmes(phnos, mes);
				}
			}
		};
		showProDialog("请稍后...");
		getkstask.execute();
	}

	/**
	 * Numbers and text travel in the query string; only the message is URL-encoded, using the
	 * platform default charset. Returns the body on status 200, null on any other status, and an
	 * empty string after an exception.
	 */
	public String sendPTSMSmes(String tel, String mes) {
		String userinfo = "";
		int status_code = 0;
		try {
			String url = "http://service.example/SMS/SendMsg.aspx?tel=" + tel
					+ "&msg=" + URLEncoder.encode(mes);
			System.out.println("发送短信：" + url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Copies the app-wide cookies into this client so the request carries the logged-in
			// session.
			for (int i = 0; i < KWTApp.cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
			}
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			status_code = response.getStatusLine().getStatusCode();
			System.out.println("发送平台信息" + status_code + "  " + str);
			if (status_code == 200) {
				userinfo = str;
			} else {
				errormes = status_code + "连接服务器失败";
				return null;
			}
		} catch (Exception e) {

			// userinfo is still empty here, so the caller sees a non-success result and shows
			// errormes.
			System.out.println("get sendsmsmore error happened  ");
			errormes = "短信群发出现异常";
			e.printStackTrace();
		}
		return userinfo;
	}

	/**
	 * Spinner in onPreExecute, network in doInBackground, and caching plus list refresh in
	 * onPostExecute on the UI thread.
	 */
	public void asyncGetPhoneGroup() {
		AsyncTask<Void, Void, ArrayList<PhoneGroupsItem>> mytask = new AsyncTask<Void, Void, ArrayList<PhoneGroupsItem>>() {
			@Override
			protected void onPostExecute(ArrayList<PhoneGroupsItem> result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result != null && result.size() > 0) {
					// isperson is read when the result arrives, so the result is stored under
					// whichever tab is selected at that moment.
					if (isperson) {
						persongroups = result;
					} else {
						publicgroups = result;
					}
					setListView();
				} else {
					// Clears any list shown from the other tab before reporting the error.
					lv.setAdapter(null);
					Toast.makeText(PhoneGroups.this, errormes,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在获取通讯录...");
			}

			@Override
			protected ArrayList<PhoneGroupsItem> doInBackground(Void... params) {
				return getPhoneGroup();
			}
		};
		mytask.execute();
	}

	/**
	 * Each array element must have id, text, leaf and type. A missing key or bad JSON throws, and
	 * the whole result becomes null. Null is also returned for an empty array or a non-200 status,
	 * each with its own errormes.
	 */
	public ArrayList<PhoneGroupsItem> getPhoneGroup() {
		ArrayList<PhoneGroupsItem> result = new ArrayList<PhoneGroupsItem>();
		String url = "http://service.example/contactapis/contactmng/treelist_group?type="
				+ (isperson ? "1" : "2") + "&node=root&id=root";
		// MyToos.tranUrl rewrites the URL before the request is made.
		url = MyToos.tranUrl(PhoneGroups.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {
				// This literal check catches the plain empty reply before parsing; other empty
				// forms fall to the length check below.
				if (str.equalsIgnoreCase("[]")) {
					errormes = "没有相关数据";
					return null;
				}
				JSONArray jArr = new JSONArray(str);
				if (jArr.length() > 0) {
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jb = jArr.getJSONObject(i);
						PhoneGroupsItem data = new PhoneGroupsItem(
								jb.getInt("id"), jb.getString("text"), jb
										.getBoolean("leaf"),
								jb.getInt("type"));
						result.add(data);
					}
				} else {
					errormes = "没有相关数据";
					return null;
				}
			} else {
				errormes = "获取通讯录失败！";
				return null;
			}
		} catch (Exception e) {
			System.out.println("get phonegroups error happened  ");
			errormes = "获取通讯录失败！";
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Rebuilds the adapter from the current tab's cache, or clears the list if that cache is
	 * empty, and reattaches divider and click handling each time.
	 */
	public void setListView() {
		if (isperson) {
			if (persongroups != null && persongroups.size() > 0) {
				PhoneGroupsAdapter sa = new PhoneGroupsAdapter(this,
						persongroups);
				lv.setAdapter(sa);
			} else {
				lv.setAdapter(null);
			}
		} else {
			if (publicgroups != null && publicgroups.size() > 0) {
				PhoneGroupsAdapter sa = new PhoneGroupsAdapter(this,
						publicgroups);
				lv.setAdapter(sa);
			} else {
				lv.setAdapter(null);
			}
		}
		lv.setDivider(this.getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes the cache of the tab selected at click time,
				// matching the adapter set above.
				if (isperson) {
					Intent it = new Intent(PhoneGroups.this,
							PhoneGroupsChild.class);
					// The group travels under the key "info" as a Serializable extra.
					it.putExtra("info", (Serializable) persongroups.get(position));
					startActivity(it);
				} else {
					Intent it = new Intent(PhoneGroups.this,
							PhoneGroupsChild.class);
					it.putExtra("info", (Serializable) publicgroups.get(position));
					startActivity(it);
				}
			}
		});
	}

	/**
	 * Joins checked phones with commas: items 111 (checked), 222 (unchecked) and 333 (checked)
	 * give "111,333". Null or empty lists give "". An exception is printed, and the loop's partial
	 * result is not returned.
	 */
	public String getPNos() {
		String result = "";
		try {
			if (selectedPhones != null && selectedPhones.size() > 0) {
				for (int i = 0; i < selectedPhones.size(); i++) {
					PhoneListItem item = selectedPhones.get(i);
					if (item.checked) {
						if (result.length() > 0) {
							result = result + "," + item.phone;
						} else {
							result = item.phone;
						}
					}
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Matches by id only, so two entries with the same id but different phones count as
	 * duplicates.
	 */
	public boolean hasData(PhoneListItem data) {
		if (selectedPhones == null || selectedPhones.size() == 0) {
			return false;
		}
		for (int i = 0; i < selectedPhones.size(); i++) {
			if (data.id == selectedPhones.get(i).id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads cmdphone: 1 merges the selectedfriends extra into selectedPhones, skipping ids already
	 * present, then opens PhoneGroupsSelected with the merged list; 2 replaces the list outright;
	 * any other value, including a missing extra (0), is ignored.
	 */
	public class PhoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int type = intent.getIntExtra("cmdphone", 0);
				switch (type) {
				case 1:// 添加待发送人员
					ArrayList<PhoneListItem> datas = (ArrayList<PhoneListItem>) intent
							.getSerializableExtra("selectedfriends");
					if (datas != null && datas.size() > 0) {
						for (int i = 0; i < datas.size(); i++) {
							if (hasData(datas.get(i)) == false) {
								selectedPhones.add(datas.get(i));
							}
						}
					}
					Intent it = new Intent(PhoneGroups.this,
							PhoneGroupsSelected.class);
					it.putExtra("Phones", selectedPhones);
					startActivity(it);
					break;
				case 2:// 更新最新待发送人员列表
					ArrayList<PhoneListItem> datas2 = (ArrayList<PhoneListItem>) intent
							.getSerializableExtra("selectedfriends");
					// If the extra is absent, selectedPhones becomes null; getPNos and hasData
					// treat null as empty.
					selectedPhones = datas2;
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
