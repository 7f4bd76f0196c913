/*
 * Edits or adds one discipline-violation record for an exam candidate, shows it as a tappable list
 * and posts it to a web service. onCreate reads the record map, the weijiid and the add/edit flag
 * from the launching Intent, then init wires the back, save and delete buttons and builds the
 * list. Tapping a row opens ConditionTypes for a choice returned in onActivityResult, flips the
 * sex value, or prompts for text that changeInfo stores; every path changes the shared info map
 * and rebuilds the list. Save turns the map into checked form parameters, and save and delete both
 * run their HTTP call in an AsyncTask behind a progress dialog, closing the screen on success.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class WeiJiInfoList extends MyActivity {
	private LinearLayout myview;
	private ListView lv;
	private WeiJiInfoListAdapter sa;
	/**
	 * Record being edited, shared by the list adapter, the row handlers and the save and delete
	 * calls; values are read with toString, so every key getweijiinfostr reads must be present or
	 * saving throws.
	 */
	private HashMap<String, Object> info;
	private ProgressDialog pdialog;
	/**
	 * Text for the failure toast; set from the server's errorMessage or from a fixed text on
	 * exception, and left as it was by the previous call when the status is not 200.
	 */
	private String errormes = "";
	private String weijiid;
	/**
	 * First visible row, saved on a row tap so the rebuilt list can scroll back to it.
	 */
	private int nowplace = 0;
	/**
	 * TAG_ADD hides delete and makes saveInfo post to the add endpoint; any other value edits the
	 * record named by info's Id.
	 */
	private int tag;
	private static final int TAG_EDIT = 0;
	private static final int TAG_ADD = 1;
	/**
	 * Request codes for ConditionTypes; each equals the conditiontype extra sent with it, and
	 * onActivityResult dispatches on them.
	 */
	private static final int URLTYPE_EXAMTYPE = 6;
	private static final int URLTYPE_DESCRIBE = 7;
	private static final int URLTYPE_CLRESULT = 8;
	/**
	 * Exam type key passed to the describe and result pickers; kept in step with info's ExamType.
	 */
	private String examtypeid;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, or one that returns no data, leaves the record untouched and skips
		// the rebuild.
		if (resultCode != RESULT_OK)
			return;
		if (null == data)
			return;
		if (requestCode == URLTYPE_EXAMTYPE) {
			info.put("ExamType", data.getStringExtra("examtypeid"));
			info.put("ExamTypeName", data.getStringExtra("examtypename"));
			examtypeid = info.get("ExamType").toString();
			System.out.println("考试类别" + data.getStringExtra("examtypeid"));
			// The describe and result choices are requested for a given exam type, so a new type
			// clears both values and their codes and they must be picked again.
			info.put("describe", "");
			info.put("describecode", "");
			info.put("clresult", "");
			info.put("clresultcode", "");
		} else if (requestCode == URLTYPE_DESCRIBE) {
			info.put("describecode", data.getStringExtra("describecode"));
			info.put("describe", data.getStringExtra("describe"));
		} else if (requestCode == URLTYPE_CLRESULT) {
			info.put("clresultcode", data.getStringExtra("resultcode"));
			info.put("clresult", data.getStringExtra("result"));
		}
		// The list is rebuilt rather than refreshed because setListView creates a new adapter over
		// info.
		setListView();
	}

	@Override
	public void onCreate() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.weijiinfolist);
		TextView tvtitle = (TextView) this.findViewById(R.id.title);
		tvtitle.setText("违纪情况处理");

		try {
			// A missing info extra or ExamType key throws here; the catch then leaves the screen
			// without the button listeners and the list that init sets up.
			info = (HashMap<String, Object>) getIntent().getSerializableExtra(
					"info");
			weijiid = getIntent().getStringExtra("weijiid");
			// Defaults to edit when the caller passes no add flag.
			tag = getIntent().getIntExtra("add", TAG_EDIT);
			examtypeid = info.get("ExamType").toString();
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void init() {
		myview = (LinearLayout) this.findViewById(R.id.mylayout);

		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Button save = (Button) this.findViewById(R.id.saveinfo);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// getweijiinfostr returns null after showing a toast when a check fails, so no
				// request is started.
				List<NameValuePair> paramter = getweijiinfostr();
				if (paramter != null) {
					asyncSaveInfo(paramter);
				}
			}
		});
		Button delete = (Button) this.findViewById(R.id.deleteinfo);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Delete asks for confirmation first; only the positive button starts the
				// background delete.
				Dialog ad = new AlertDialog.Builder(WeiJiInfoList.this)
						.setTitle("您确认删除该违纪信息吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										asyncDeleteInfo();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.cancel();
										arg0.dismiss();
									}
								}).create();
				ad.show();
			}
		});

		// A record being added has no Id yet, so there is nothing to delete.
		if (tag == TAG_ADD) {
			delete.setVisibility(View.GONE);
		}
		setListView();
	}

	/*
	 * 保存信息
	 */
	public void asyncSaveInfo(final List<NameValuePair> paramList) {
		// Runs saveInfo off the main thread; onPreExecute shows the progress dialog, and
		// onPostExecute closes it and either finishes the screen or shows errormes.
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				// 关闭对话框
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					// Nulled so that the check above skips a dialog that is already closed.
					pdialog = null;
				}
				if (result) {
					Toast.makeText(WeiJiInfoList.this, "违纪上报成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(WeiJiInfoList.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在保存违纪信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return saveInfo(paramList);
			}
		};
		mytask.execute();
	}

	/*
	 * 保存违纪信息
	 */
	public Boolean saveInfo(List<NameValuePair> params) {
		String url = "";
		// Edit names the existing record by its Id in the query string, while add uses a separate
		// endpoint with no Id, so info needs an Id key only when editing.
		if (tag == TAG_EDIT) {
			url = "http://exam-service.example/KwglApi/kdInfo/editweijiInfo?Id="
					+ info.get("Id").toString();
		} else {
			url = "http://exam-service.example/KwglApi/kdInfo/addweijiInfo?";
		}
		url = MyToos.tranUrl(WeiJiInfoList.this, url);
		System.out.println(url);
		System.out.println(params);
		try {
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				// The parameters go as a form body encoded as UTF-8, so non-ASCII names and notes
				// are sent intact.
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseText = EntityUtils.toString(entity);

			System.out.println(responseText);
			// Success needs both HTTP 200 and errorCode 0; errormes is taken from errorMessage
			// either way so that a rejected save shows the server's reason. Example: 200 with
			// errorCode 3 returns false and the toast shows that message.
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONArray json = new JSONArray();
				JSONObject jb = new JSONObject(responseText);

				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any network or JSON failure ends here and replaces errormes with a fixed message.
			System.out.println("get quekaoxinxi error happened  ");
			errormes = "保存缺考信息失败！";
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * 删除信息
	 */
	public Boolean deleteInfo() {
		// Deletion needs only the record's Id; no form body is sent.
		String url = "http://exam-service.example/KwglApi/kdInfo/deleteweijiInfo?Id="
				+ info.get("Id").toString();
		url = MyToos.tranUrl(WeiJiInfoList.this, url);
		System.out.println(url);
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseText = EntityUtils.toString(entity);

			System.out.println(responseText);
			// Same success rule as saveInfo: HTTP 200 and errorCode 0.
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONArray json = new JSONArray();
				JSONObject jb = new JSONObject(responseText);

				int error = jb.getInt("errorCode");
				errormes = jb.getString("errorMessage");
				if (error == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			System.out.println("get deleteweiji error happened  ");
			errormes = "删除违纪信息失败！";
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * 获取违纪信息
	 */
	public List<NameValuePair> getweijiinfostr() {
		// Stays null unless every check passes; the save button treats null as do not save.
		List<NameValuePair> params = null;
		String name = info.get("name").toString();
		String sex = info.get("sex").toString();
		String myidcard = info.get("idcard").toString();
		String mycompany = info.get("company").toString();
		String myzkzh = info.get("zkzh").toString();
		// The weijiid passed by the launching Intent is sent as kdContainks.
		String kdContainks = weijiid;
		String mydescribe = info.get("describe").toString();
		String myclresult = info.get("clresult").toString();
		String mydescribecode = info.get("describecode").toString();
		String myclresultcode = info.get("clresultcode").toString();
		String myclyj = info.get("clyj").toString();
		String teacher = info.get("teacher").toString();
		String myzk = info.get("zk").toString();
		String myExamType = info.get("ExamType").toString();

		// Checks run in order and stop at the first failure, which shows one toast; for example a
		// 16-character name fails the length check before the ID card is looked at. sex, company,
		// the two codes and ExamType are sent without checks.
		if (name.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入考生姓名",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (name.length() > 15) {
			Toast.makeText(WeiJiInfoList.this, "考生姓名太长",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myidcard.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入考生身份证号",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myidcard.length() > 20) {
			Toast.makeText(WeiJiInfoList.this, "身份证号太长",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myzkzh.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入考生准考证号",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myzkzh.length() > 20) {
			Toast.makeText(WeiJiInfoList.this, "准考证号太长",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (mydescribe.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请录入违纪违规情况记录",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myclyj.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入处理依据",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myclresult.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请录入违纪违规处理结果",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (teacher.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入监考老师",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (teacher.length() > 15) {
			Toast.makeText(WeiJiInfoList.this, "监考老师姓名太长",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myzk.equalsIgnoreCase("")) {
			Toast.makeText(WeiJiInfoList.this, "请输入主考老师",
					Toast.LENGTH_SHORT).show();
			return null;
		} else if (myzk.length() > 15) {
			Toast.makeText(WeiJiInfoList.this, "主考老师姓名太长",
					Toast.LENGTH_SHORT).show();
			return null;
		} else {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("idcard", myidcard));
			params.add(new BasicNameValuePair("company", mycompany));
			params.add(new BasicNameValuePair("zkzh", myzkzh));
			params.add(new BasicNameValuePair("kdContainks", kdContainks));
			params.add(new BasicNameValuePair("describe", mydescribe));
			params.add(new BasicNameValuePair("clresult", myclresult));
			params.add(new BasicNameValuePair("describecode", mydescribecode));
			params.add(new BasicNameValuePair("clresultcode", myclresultcode));
			params.add(new BasicNameValuePair("clyj", myclyj));
			params.add(new BasicNameValuePair("teacher", teacher));
			params.add(new BasicNameValuePair("zk", myzk));
			params.add(new BasicNameValuePair("ExamType", myExamType));
		}

		return params;
	}

	/**
	 * Builds and shows the dialog on a new thread that prepares its own Looper and then loops;
	 * pdialog is assigned on that thread and read by the tasks' onPostExecute.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(WeiJiInfoList.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 转盘样式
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

	/*
	 * 删除信息
	 */
	public void asyncDeleteInfo() {
		// Same dialog and result handling as asyncSaveInfo, wrapped around deleteInfo.
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				// 关闭对话框
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result) {
					Toast.makeText(WeiJiInfoList.this, "删除违纪信息成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(WeiJiInfoList.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在删除违纪信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteInfo();
			}
		};
		mytask.execute();
	}

	public void resetData() {
		// Fresh map holding every key that getweijiinfostr reads, all empty except sex "1" and
		// ExamType "gwy"; it has no Id, so it fits add mode only.
		info = new HashMap<String, Object>();
		info.put("ExamType", "gwy");
		info.put("name", "");
		info.put("sex", "1");
		info.put("zkzh", "");
		info.put("idcard", "");
		info.put("company", "");
		info.put("describe", "");
		info.put("describecode", "");
		info.put("clyj", "");
		info.put("clresult", "");
		info.put("clresultcode", "");
		info.put("teacher", "");
		info.put("zk", "");
	}

	/*
	 * 设置列表
	 */
	public void setListView() {
		// A new ListView and adapter are created on every change, so any row edit shows up by
		// calling this method; nowplace restores the scroll position at the end.
		lv = new ListView(this);
		myview.removeAllViews();
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		myview.addView(lv, params);
		sa = new WeiJiInfoListAdapter(getApplicationContext(), info);

		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// Saved before any branch so the rebuild after the edit shows the same rows.
				nowplace = lv.getFirstVisiblePosition();
				String ksname = info.get("ExamType").toString();
				final int index = position;
				boolean iszidingyi = false;
				// When ExamType is "gwy", rows 6 and 8 fall through to free-text entry instead of
				// opening the pickers.
				if (ksname.equalsIgnoreCase("gwy")) {
					iszidingyi = true;
				}
				if (position == 0) {
					// 考试类别
					Intent it = new Intent(WeiJiInfoList.this,
							ConditionTypes.class);
					it.putExtra("conditiontype", 6);
					startActivityForResult(it, URLTYPE_EXAMTYPE);
				} else if (position == 2) {
					String kssex = info.get("sex").toString();
					// Toggles between 1 and 2: a stored "1" becomes Integer 2, whose toString
					// gives "2" on the next tap, which becomes 1. Any value other than 1 becomes
					// 1.
					if (Integer.valueOf(kssex) == 1) {
						info.put("sex", 2);
					} else {
						info.put("sex", 1);
					}
					setListView();
				} else if (!iszidingyi && (position == 6)) {
					// 违纪违规情况记录
					if (examtypeid == null || examtypeid.length() == 0) {
						Toast.makeText(WeiJiInfoList.this, "请选择考试类型",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent it = new Intent(WeiJiInfoList.this,
							ConditionTypes.class);
					it.putExtra("conditiontype", 7);
					it.putExtra("requestpam1", examtypeid);
					startActivityForResult(it, URLTYPE_DESCRIBE);

				} else if (!iszidingyi && (position == 8)) {
					// 违纪违规处理结果
					if (examtypeid == null || examtypeid.length() == 0) {
						Toast.makeText(WeiJiInfoList.this, "请选择考试类型",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent it = new Intent(WeiJiInfoList.this,
							ConditionTypes.class);
					it.putExtra("conditiontype", 8);
					it.putExtra("requestpam1", examtypeid);
					startActivityForResult(it, URLTYPE_CLRESULT);
				} else {
					// Rows 1 and 3 to 10 that are not handled above prompt for text, with the
					// row's getTitle label in the prompt.
					String mestitle = "请输入" + getTitle(position);
					final EditText inputmes = new EditText(WeiJiInfoList.this);
					// Row 3 holds zkzh, so it gets numeric input.
					if (position == 3) {
						inputmes.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					Dialog ad = new AlertDialog.Builder(WeiJiInfoList.this)
							.setTitle(mestitle)
							.setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int i) {
											String mes = inputmes.getText()
													.toString().trim();
											// index is a final copy of position because this
											// callback runs after onItemClick has returned.
											changeInfo(mes, index);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											arg0.cancel();
											arg0.dismiss();
										}
									}).create();
					ad.show();
				}
			}
		});
		lv.setSelectionFromTop(nowplace, 0);
	}

	/**
	 * Row labels in list order, also used for the input prompt; an index outside 0 to 10 gives an
	 * empty string.
	 */
	public String getTitle(int index) {
		String title = "";
		switch (index) {
		case 0:
			title = "考试类型";
			break;
		case 1:
			title = "考生姓名";
			break;
		case 2:
			title = "性别";
			break;
		case 3:
			title = "准考证号";
			break;
		case 4:
			title = "身份证号";
			break;
		case 5:
			title = "工作单位";
			break;
		case 6:
			title = "违纪违规情况记录";
			break;
		case 7:
			title = "处理依据";
			break;
		case 8:
			title = "违纪违规处理结果";
			break;
		case 9:
			title = "监考教师";
			break;
		case 10:
			title = "主考";
			break;

		default:
			break;
		}
		return title;
	}

	/**
	 * Stores the typed value under the info key for row index and rebuilds the list; rows 0 and 2
	 * never arrive here, and any other index only rebuilds.
	 */
	public void changeInfo(String mes, int index) {
		switch (index) {
		case 1:
			// 考生姓名
			info.put("name", mes);
			break;
		case 3:
			// 准考证号
			info.put("zkzh", mes);
			break;
		case 4:
			// 身份证号
			info.put("idcard", mes);
			break;
		case 5:
			// 工作单位
			info.put("company", mes);
			break;
		case 6:
			// 违纪违规情况记录
			info.put("describe", mes);
			info.put("describecode", mes);
			break;
		case 7:
			// 处理依据
			info.put("clyj", mes);
			break;
		case 8:
			// 违纪违规处理结果
			info.put("clresult", mes);
			info.put("clresultcode", mes);
			break;
		case 9:
			// 监考教师
			info.put("teacher", mes);
			break;
		case 10:
			// 主考
			info.put("zk", mes);
			break;
		default:
			break;
		}
		setListView();
	}

}
