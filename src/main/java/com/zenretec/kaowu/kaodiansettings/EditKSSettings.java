/*
 * Lets the user view and edit one exam arrangement record passed in through the intent as a map,
 * then save it to or delete it from a remote HTTP API. onCreate reads the map into info and the
 * add flag into tag, and init wires the back, save and delete buttons before setListView draws the
 * record through EditKSAdapter. Tapping list rows 4 or 5 opens a numeric input dialog that writes
 * ykrs or kcs into info and rebuilds the list. Save runs getJson to validate and serialize, then
 * asyncSaveInfo calls saveInfo off the main thread; delete, after confirmation, goes through
 * asyncDeleteInfo and deleteInfo the same way. Each network path shows a spinner via
 * showProDialog, keeps the server or fallback message in errormes, and finishes the activity on
 * success.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditKSSettings extends MyActivity
{
	/**
	 * Spinner built by showProDialog on its own thread; the post-execute handlers cancel and
	 * dismiss it, then reset it to null.
	 */
	private ProgressDialog pdialog;
	private LinearLayout myview;
	// 数据源
	public static ArrayList<HashMap<String, Object>> source;
	private EditKSAdapter sa;
	private ListView lv;

	/**
	 * Text for the failure toast; saveInfo and deleteInfo overwrite it with the server's
	 * errorMessage or a fixed fallback, while a non-200 reply leaves the previous text in place.
	 */
	private String errormes = "";

	/**
	 * Value of the "add" intent extra, 0 when absent; 0 hides the delete button and any other
	 * value shows it.
	 */
	private int tag = 0;
	/**
	 * Save endpoint; saveInfo appends the JSON record as a URL-encoded data query parameter.
	 */
	private String BaseUrl = "http://kwgl.example/KwglApi/kaodiananpai/EditOrCreateExam";
	/**
	 * Record being edited; read by the adapter, getJson and deleteInfo, and written by the row
	 * dialogs. getJson and deleteInfo call toString on its values, so the keys they read must map
	 * to non-null values.
	 */
	private HashMap<String, Object> info;

	@Override
	public void onCreate()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editkemusettings);

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("考试安排");
		info = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
		tag = getIntent().getIntExtra("add", 0);
		init();
	}

	public void init()
	{
		myview = (LinearLayout) findViewById(R.id.mylayout);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		Button save = (Button) findViewById(R.id.saveinfo);
		save.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// getJson returns null when validation fails, after it has already shown a toast,
				// so nothing is sent in that case.
				String jsonstr = getJson();
				if (jsonstr != null)
					asyncSaveInfo(jsonstr);
			}
		});
		Button delete = (Button) findViewById(R.id.deleteinfo);
		delete.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Dialog ad = new AlertDialog.Builder(EditKSSettings.this)
						.setTitle("您确认删除该科目信息吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										// Runs only after the user confirms; the request uses the
										// Id from info.
										asyncDeleteInfo();
									}
								})

						.setNegativeButton("取消",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface dialog, int which)
									{
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();
				ad.show();
			}
		});
		if (tag == 0)
		{
			delete.setVisibility(View.GONE);
		} else
		{
			delete.setVisibility(View.VISIBLE);
		}
		setListView();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		// The back key closes the screen directly and returns true so the superclass does not
		// handle the event again.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			flag = true;
		} else
		{
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

	public void setListView()
	{
		// A new ListView and adapter are built on every call, so after a dialog changes info the
		// whole list is replaced rather than refreshed in place.
		lv = new ListView(this);
		myview.removeAllViews();
		// The list fills the container in both directions.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		myview.addView(lv, params);
		sa = new EditKSAdapter(getApplicationContext(), info);
		lv.setCacheColorHint(0);
		lv.setDividerHeight(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Only rows 4 (exam headcount) and 5 (room count) are editable
				if (position == 0)
				{

				} else if (position == 1)
				{

				} else if (position == 2)
				{

				} else if (position == 3)
				{

				} else if (position == 4)
				{
					final EditText inputmes = new EditText(EditKSSettings.this);
					inputmes.setInputType(InputType.TYPE_CLASS_NUMBER);
					Dialog ad = new AlertDialog.Builder(EditKSSettings.this)
							.setTitle("请输入考试人数！")
							.setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											String mes = inputmes.getText()
													.toString().trim();
											// Stores the trimmed text as a String, which may be
											// empty; the numeric keyboard does not guarantee a
											// valid number, so getJson checks it later.
											info.put("ykrs", mes);
											setListView();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					ad.show();
				} else if (position == 5)
				{
					final EditText inputmes = new EditText(EditKSSettings.this);
					inputmes.setInputType(InputType.TYPE_CLASS_NUMBER);
					Dialog ad = new AlertDialog.Builder(EditKSSettings.this)
							.setTitle("请输考试数！")
							.setView(inputmes)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											String mes = inputmes.getText()
													.toString().trim();
											// Same flow as row 4, but the value goes into kcs.
											info.put("kcs", mes);
											setListView();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											dialog.cancel();
											dialog.dismiss();
										}
									}).create();
					ad.show();
				} else if (position == 6)
				{

				} else if (position == 7)
				{
				} else
				{

				}
			}

		});

	}

	public void showProDialog(final String mes)
	{
		// The dialog is created on a fresh thread that prepares its own Looper, so its events are
		// handled there; dismissing it quits that Looper, which ends loop() and lets the thread
		// finish.
		Thread t = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(EditKSSettings.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Without this quit, Looper.loop() would block and the thread would never
						// end.
						looper.quit();
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	// 获取科目列表
	public void asyncGetKemuList()
	{
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> mytask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>()
		{

			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result)
			{
				if (result != null && result.size() > 0)
				{
					source = result;
					setListView();
					if (pdialog != null)
					{
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
				} else
				{
					if (pdialog != null)
					{
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
						Toast.makeText(EditKSSettings.this, errormes,
								Toast.LENGTH_SHORT).show();

					}
				}

			}

			@Override
			protected void onPreExecute()
			{
				showProDialog("正在获取科目列表请稍后...");
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params)
			{
				return null;
			}
		};
		mytask.execute();
	}

	public String getJson()
	{
		String data = null;
		// Both values are converted with toString before the empty checks, so they must already be
		// present in info.
		String ykrs = info.get("ykrs").toString();
		String kcs = info.get("kcs").toString();
		// Checks run in order: headcount empty, room count empty, headcount numeric, room count
		// numeric; only the first failing check shows a toast and data stays null.
		if (ykrs == null||ykrs.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置考试人数",
					Toast.LENGTH_SHORT).show();
		}
		else if (kcs == null||kcs.equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), "请设置考室数",
					Toast.LENGTH_SHORT).show();
		}
		else if(!isIntData(ykrs))
		{
			Toast.makeText(getApplicationContext(), "考试人数必须为数字",
					Toast.LENGTH_SHORT).show();
		}
		else if (!isIntData(kcs)) 
		{
			Toast.makeText(getApplicationContext(), "考室数必须为数字",
					Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// Id goes in unquoted and the other fields as quoted strings, with name always empty;
			// e.g. Id 7, kmId 3, kd A, kcs 10, ykrs 300 gives
			// [{"Id":7,"kmId":"3","kd":"A","kcs":"10","ykrs":"300","name":""}].
			data = "[{\"Id\":" + info.get("Id").toString() + ",\"kmId\":\""
					+ info.get("kmId").toString() + "\",\"kd\":\""
					+ info.get("kd").toString() + "\",\"kcs\":\""
					+ info.get("kcs").toString() + "\",\"ykrs\":\""
					+ info.get("ykrs").toString() + "\",\"name\":\"" + "\"}]";
		}
		return data;
	}

	public boolean isIntData(String data)
	{
		boolean flag=false;
		try
		{
			// For example, "300" parses and yields true, while "", "3.5" and "3000000000" (above
			// Integer.MAX_VALUE) throw and yield false.
			Integer.parseInt(data);
			flag=true;
		}catch(Exception nfe)
		{
			flag=false;
			
		}
		return flag;
	}
	
	public void asyncSaveInfo(final String jsonstr)
	{
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				// On success the screen closes; on failure errormes is shown and the screen stays
				// open so the user can try again.
				if (result)
				{
					Toast.makeText(EditKSSettings.this, "考试安排成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else
				{
					Toast.makeText(EditKSSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute()
			{
				showProDialog("正在保存考试安排信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params)
			{
				// Runs on the AsyncTask worker thread, so the blocking HTTP call stays off the UI
				// thread.
				return saveInfo(jsonstr);
			}
		};
		mytask.execute();
	}

	public void asyncDeleteInfo()
	{
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result)
				{
					Toast.makeText(EditKSSettings.this, "删除科目定义成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else
				{
					Toast.makeText(EditKSSettings.this, errormes,
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			protected void onPreExecute()
			{
				showProDialog("正在删除科目信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params)
			{
				return deleteInfo();
			}
		};
		mytask.execute();
	}

	public Boolean saveInfo(String jsonstr)
	{
		Boolean flag = false;
		// The whole JSON record travels in the query string and the POST carries no body; e.g. a
		// record starting [{"Id":7 is sent as data=%5B%7B%22Id%22%3A7 and so on.
		String url = BaseUrl + "?data=" + URLEncoder.encode(jsonstr);
		url = MyToos.tranUrl(EditKSSettings.this, url);
		System.out.println(url);
		try
		{
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			// 获取应答
			HttpResponse res = httpclient.execute(httpPost);
			HttpEntity entity = res.getEntity();
			// 把应答内容变成String
			String msgstr = EntityUtils.toString(entity);
			System.out.println(msgstr);
			// Only a 200 reply is parsed; its body must be a JSON object with errorCode and
			// errorMessage, and a parse failure falls through to the catch block.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				JSONArray jresult = new JSONArray();
				// 判断result里面错误码
				JSONObject jb = new JSONObject(msgstr);
				int errorcode = jb.getInt("errorCode");
				// 错误信息
				errormes = jb.getString("errorMessage");
				// An errorCode of 0 is treated as success; any other code returns false and leaves
				// the server message in errormes.
				if (errorcode == 0)
				{
					flag = true;

				} else
				{

					flag = false;
				}
			} else
			{
				flag = false;
			}

		} catch (Exception e)
		{
			// 错误立即返回
			System.out.println("get kemulist error happened  ");
			// Any exception, whether network or JSON, replaces errormes with this fixed
			// save-failure text.
			errormes = "保存考试安排信息失败！";
			e.printStackTrace();
			flag = false;

		}
		return flag;
	}

	public Boolean deleteInfo()
	{
		Boolean flag = false;
		// The record Id is appended as a plain query parameter without URL encoding.
		String url = "http://kwgl.example/KwglApi/kaodiananpai/deleteExam?Id="
				+ info.get("Id").toString();
		url = MyToos.tranUrl(EditKSSettings.this, url);
		System.out.println(url);
		try
		{
			HttpPost httpPost = new HttpPost(url);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			// 获取应答
			HttpResponse res = httpclient.execute(httpPost);
			HttpEntity entity = res.getEntity();
			// 把应答内容变成String
			final String msgstr = EntityUtils.toString(entity);

			// Replies are handled the same way as in saveInfo: only a 200 response is parsed, and
			// errorCode 0 means success.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				JSONArray jresult = new JSONArray();
				// 判断result里面错误码
				JSONObject jb = new JSONObject(msgstr);
				int errorcode = jb.getInt("errorCode");
				// 错误信息
				errormes = jb.getString("errorMessage");
				if (errorcode == 0)
				{
					flag = true;

				} else
				{

					flag = false;
				}
			} else
			{
				flag = false;
			}

		} catch (Exception e)
		{
			// 错误立即返回
			System.out.println("get kemulist error happened  ");
			// Fixed delete-failure text used for any exception on this path.
			errormes = "删除科目信息失败！";
			e.printStackTrace();
			flag = false;

		}
		return flag;
	}

}
