/*
 * Queues scanned codes that arrive by broadcast, records each in a local database, and uploads
 * them one at a time over HTTP. Broadcasts with action shijuanmanageupload carry an "actiontype"
 * extra: 0 enqueues a record, 1 attempts an upload, 2 arms the repeating alarm, and 3 empties the
 * queue. The alarm sends action type 1 every 10 seconds, so SendMesAlarm runs repeatedly; it
 * refills an empty queue from the database and starts an AsyncTask for the queue head. The queue,
 * the isinuploading and isdelete flags and errorMessage are shared by the receiver, the upload
 * methods and the task callbacks. Each outcome is written to the log table and broadcast with
 * action shijuanmanageuploadresult.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kszj.kwt.MyActivity;
import kszj.kwt.Manifest;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ShiJuanUploadService extends Service {

	/**
	 * Guards against starting a second upload while one is in flight; it is set by the upload
	 * methods and the background task and cleared in onPostExecute or at the end of the timer
	 * task.
	 */
	private boolean isinuploading = false;
	/**
	 * Failure text from the latest upload attempt, appended after the failure prefix in the result
	 * broadcast.
	 */
	private String errorMessage;
	/**
	 * Set true only when the server answers 200 with a non-zero errorCode; such an item is dropped
	 * and marked "2" instead of being kept for retry and marked "3". HTTP errors and exceptions
	 * leave it false.
	 */
	private boolean isdelete = false;
	/**
	 * A non-null receiver also marks the service as already initialised in onStart.
	 */
	private myUploadnReceiver mlrece;
	/**
	 * FIFO queue of maps keyed uploadtagtype, uploadsendtime and uploadsourcecode; index 0 is the
	 * item being uploaded.
	 */
	private ArrayList<HashMap<String, Object>> source;
	/** * 心跳间隔 */
	private static final long HEARTBEAT_INTERVAL = 10000;
	/** * 闹钟控制 */
	private AlarmManager mAlarmManager = null;

	// 发送消息的定时器
	private Timer mytimer;

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		// onStart can run many times per service instance, so later starts keep the existing queue
		// and do not register a second receiver.
		if (mlrece != null) {
			return;
		}
		source = new ArrayList<HashMap<String, Object>>();
		// The receiver is registered with a broadcast permission, so only senders holding that
		// permission can deliver actions to it, including the alarm's own broadcast.
		mlrece = new myUploadnReceiver();
		// 创建IntentFilter
		IntentFilter filter = new IntentFilter();
		// 指定BroadcastReceiver监听的Action
		filter.addAction("com.zenretec.kaowu.shijuanmanageupload");
		// 注册BroadcastReceiver
		registerReceiver(mlrece, filter, Manifest.permission.JPUSH_MESSAGE, null);

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unregistering the receiver and cancelling the alarm's PendingIntent stops further upload
		// ticks.
		unregisterReceiver(mlrece);
		if (mAlarmManager != null) {
			mAlarmManager.cancel(mPendingIntent);
		}
		super.onDestroy();
	}

	public class myUploadnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to 0, so an intent without actiontype is treated as an enqueue request.
			int receivetype = intent.getIntExtra("actiontype", 0);
			switch (receivetype) {
			case 0:
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String uploadtagtype = bundle.getString("uploadtagtype");
					String uploadsendtime = bundle.getString("uploadsendtime");
					System.out.println("存储时间：" + uploadsendtime);
					String uploadsourcecode = bundle
							.getString("uploadsourcecode");
					// A null or empty code is ignored; nothing is stored or queued.
					if (uploadsourcecode != null
							&& !uploadsourcecode.equalsIgnoreCase("")) {
						HashMap<String, Object> body = new HashMap<String, Object>();
						body.put("uploadtagtype", uploadtagtype);
						body.put("uploadsendtime", uploadsendtime);
						body.put("uploadsourcecode", uploadsourcecode);
						// HashMap equality compares entries, so an identical code, type and time
						// triple already in the queue is skipped.
						if (!source.contains(body)) {
							try {
								DataBase db = new DataBase(
										ShiJuanUploadService.this);
								db.open();
								// The database check uses only code and tag type, so the same code
								// scanned at another time counts as a duplicate. New rows start in
								// state "0"; the upload callbacks later set "1", "2" or "3".
								if (!db.queryHasQRcode(uploadsourcecode,
										uploadtagtype)) {
									db.insertQRcode(uploadsourcecode,
											uploadtagtype, uploadsendtime, "0");
									source.add(body);
								} else {
									System.out.println("已存在数据库");
									Intent intent0 = new Intent();
									Bundle cbundle = new Bundle();
									cbundle.putString(
											"uploadmes",
											getExistesult(uploadsourcecode,
													Integer.valueOf(uploadtagtype)));
									cbundle.putBoolean("success", false);
									intent0.putExtras(cbundle);
									intent0.setAction("com.zenretec.kaowu.shijuanmanageuploadresult");
									sendBroadcast(intent0);
								}
								db.close();
								// The alarm is re-armed only while no upload is running; re-arming
								// replaces the existing alarm rather than adding one.
								if (source != null && source.size() > 0
										&& !isinuploading) {
									setAlarmTime();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				}

				break;
			case 1:
				SendMesAlarm();

				break;
			case 2:
				setAlarmTime();
				break;
			case 3:
				// Only the in-memory queue is emptied; database rows stay, and SendMesAlarm
				// reloads rows from queryQrcodeunUpload the next time it finds the queue empty.
				if (source != null && source.size() > 0) {
					source.removeAll(source);
				}
				break;
			}
		}
	}

	/**
	 * Uploads the head item directly on the Timer thread every 10 seconds, starting immediately;
	 * unlike the alarm path it writes no upload state to the database.
	 */
	public void SendMesTimer() {
		mytimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (source == null || source.size() == 0) {
					return;
				}

				if (MyActivity.checkNetworkInfo(ShiJuanUploadService.this)) {
					if (!isinuploading && source != null && source.size() > 0) {
						isinuploading = true;
						// 获取队列头部的第一个元素
						HashMap<String, Object> code = source.get(0);

						int sourcetype = Integer.valueOf(code.get(
								"uploadtagtype").toString());
						// Tag types above 0 go through uploadmes (SubmitTag); type 0 or below goes
						// through uploadmesBox (SubmitBoxTag).
						if (sourcetype > 0) {
							if (uploadmes(code)) {
								source.remove(code);
								System.out.println("上传剩余:" + source.size());
								sendUploadMesresult("上传成功", true, code);
							} else {
								if (isdelete) {
									source.remove(code);
								}
								sendUploadMesresult("上传失败" + errorMessage, false,
										code);
								return;
							}

						} else {
							String mes = uploadmesBox(code);
							if (mes == null) {
								if (isdelete) {
									source.remove(code);
								}
								sendUploadMesresult("上传失败" + errorMessage, false,
										code);
							} else {
								source.remove(code);
								System.out.println("上传剩余:" + source.size());
								sendUploadMesresult(mes, true, code);

							}

						}
						isinuploading = false;

					}

				} else {
					sendUploadMesresult("无网络连接", false, null);
					return;
				}
			}
		};

		mytimer.schedule(task, 0, HEARTBEAT_INTERVAL);
	}

	public void SendMesAlarm() {
		// The login check comes first; without a login nothing is loaded or uploaded.
		boolean isonline = MyToos.getIsonLogin(this);
		if (!isonline) {
			Toast.makeText(this, "请重新登录!", Toast.LENGTH_SHORT).show();
		} else {
			// The database is read only when the queue is empty, so items already queued are
			// uploaded before stored rows are reloaded.
			if (source == null || source.size() == 0) {
				DataBase db = new DataBase(this);
				db.open();
				ArrayList<HashMap<String, Object>> datas = db
						.queryQrcodeunUpload();
				db.close();
				if (datas != null && datas.size() > 0) {
					source = datas;
				} else {
					return;
				}
			}

			if (MyActivity.checkNetworkInfo(this)) {
				// Because the alarm fires every 10 seconds, this flag keeps a tick from starting a
				// second task while an earlier upload is still running.
				if (!isinuploading && source != null && source.size() > 0) {

					asyncuploadMes();
				}

			} else {
				sendUploadMesresult("无网络连接", false, null);
			}
		}

	}

	// 异步执行上传信息操作
	public void asyncuploadMes() {
		// 获取队列头部的第一个元素
		final HashMap<String, Object> code = source.get(0);
		// The head item is captured as a final variable, so both callbacks act on the same map
		// even if the queue changes meanwhile; removal is by equality.
		AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {

				// onPostExecute runs on the main thread; the flag is cleared first, so the next
				// alarm tick may start another upload.
				isinuploading = false;
				if (result) {
					try {
						DataBase db = new DataBase(ShiJuanUploadService.this);
						db.open();
						System.out.println(code.get("uploadsourcecode")
								.toString()
								+ "类别"
								+ code.get("uploadtagtype").toString()
								+ "时间"
								+ code.get("uploadsendtime").toString()
								+ "成功与否" + "1");
						// State "1" marks the row as uploaded, matched by code, type and time.
						long updatedRows = db.updateQrcode(code.get(
								"uploadsourcecode").toString(), code.get(
								"uploadtagtype").toString(),
								code.get("uploadsendtime").toString(), "1");
						System.out.println("更新成功：" + updatedRows);
						db.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					source.remove(code);
					System.out.println("上传剩余:" + source.size());
					sendUploadMesresult("上传成功", true, code);

				} else {
					// A server-side rejection marks the row "2" and drops it from the queue. Any
					// other failure marks it "3" and leaves it at the head, so the next alarm tick
					// retries the same item.
					if (isdelete) {
						DataBase db = new DataBase(ShiJuanUploadService.this);
						db.open();
						db.updateQrcode(code.get("uploadsourcecode").toString(),
								code.get("uploadtagtype").toString(),
								code.get("uploadsendtime").toString(), "2");
						db.close();
						source.remove(code);
					} else {
						DataBase db = new DataBase(ShiJuanUploadService.this);
						db.open();
						db.updateQrcode(code.get("uploadsourcecode").toString(),
								code.get("uploadtagtype").toString(),
								code.get("uploadsendtime").toString(), "3");
						db.close();
					}

					sendUploadMesresult("上传失败" + errorMessage, false, code);
				}

			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Also set here because execute returns before doInBackground starts, leaving a
				// short window in which the flag is still false.
				isinuploading = true;
				int sourcetype = Integer.valueOf(code.get("uploadtagtype")
						.toString());
				Boolean result;
				if (sourcetype > 0) {
					if (uploadmes(code)) {
						result = true;

					} else {
						result = false;

					}

				} else {
					String mes = uploadmesBox(code);
					if (mes == null) {
						result = false;
					} else {
						result = true;
					}

				}
				return result;
			}

		};
		mytask.execute();
	}

	// 上传信息操作
	public boolean uploadmes(HashMap<String, Object> mes) {
		// Result is true only for HTTP 200 with errorCode 0. pam joins code, type and time with
		// commas, unencoded: code ABC, type 1, time t gives pam=ABC,1,t. The POST carries no body;
		// all data is in the query string.
		boolean result = false;
		isdelete = false;
		try {

			System.out.println("等待上传数量：" + source.size());
			isinuploading = true;
			String url = "http://upload.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext())
					+ "&pam="
					+ mes.get("uploadsourcecode").toString()
					+ ","
					+ mes.get("uploadtagtype").toString()
					+ ","
					+ mes.get("uploadsendtime").toString();

			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// The body is read before the status check, so it is consumed even for non-200
			// responses.
			String responseBody = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常+status_code";
				result = false;
			} else {
				JSONObject json = new JSONObject(responseBody);
				// A missing errorCode or errorMessage key throws into the catch block, which
				// leaves isdelete false, so the item is retried.
				int error = json.getInt("errorCode");
				errorMessage = json.getString("errorMessage");
				if (error != 0) {
					isdelete = true;
					System.out.println("试卷信息上传失败：" + errorMessage);
					result = false;
				} else {
					result = true;
				}
			}
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			result = false;
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
		}
		return result;
	}

	// 上传信息操作
	public boolean uploadmes(String mes) {
		// Same outcome rules as the map overload, but it URL-encodes the whole string and posts to
		// SubmitBoxTag; on success it also clears errorMessage.
		boolean result = false;
		isdelete = false;
		isinuploading = true;
		try {

			String url = "http://upload.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitBoxTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext())
					+ "&pam="
					+ URLEncoder.encode(mes);

			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();

			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常+status_code";
			} else {
				JSONObject json = new JSONObject(responseBody);
				int error = json.getInt("errorCode");
				errorMessage = json.getString("errorMessage");
				if (error != 0) {

					System.out.println("试卷信息上传失败：" + errorMessage);
					isdelete = true;
				} else {
					errorMessage = "";
					result = true;
				}
			}
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
		}
		return result;
	}

	// 上传信息操作
	public String uploadmesBox(HashMap<String, Object> mes) {
		// Returns the success text, or null on any failure. Only the code is URL-encoded; the
		// comma and time are appended raw, and the tag type is not sent.
		String result = null;
		isdelete = false;
		System.out.println("等待上传数量：" + source.size());
		isinuploading = true;
		try {

			String url = "http://upload.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitBoxTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext())
					+ "&pam="
					+ URLEncoder.encode(mes.get("uploadsourcecode").toString())
					+ "," + mes.get("uploadsendtime").toString();
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常+status_code";
			} else {
				JSONObject json = new JSONObject(responseBody);
				int error = json.getInt("errorCode");
				errorMessage = json.getString("errorMessage");
				if (error != 0) {

					System.out.println("试卷信息上传失败：" + errorMessage);
					isdelete = true;
				} else {
					errorMessage = "";
					result = "上传成功";

				}
			}
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
		}
		return result;
	}

	// 发送UI更新广播
	public void sendUploadMesresult(String mes, boolean success,
			HashMap<String, Object> sourcecode) {
		try {

			// A 6-character code is shown whole. Otherwise characters 12 through 17 are shown for
			// type 0, or 32 through 37 for other types: for a 40-character type-1 code,
			// substring(32, 38) takes six characters. A shorter code throws and is caught below,
			// so no log row or broadcast is produced.
			String code = sourcecode.get("uploadsourcecode").toString();
			int type = Integer.valueOf(sourcecode.get("uploadtagtype")
					.toString());
			String bianhao = "编号:";
			if (code.length() == 6) {
				bianhao += code;
			} else {
				if (type == 0) {
					bianhao += code.substring(12, 18);
				} else {
					bianhao += code.substring(32, 38);
				}
			}

			String shijuantye = "";
			// Types outside 0 to 3 get an empty prefix.
			switch (type) {
			case 0:
				shijuantye = "试卷箱开袋：";
				break;
			case 1:
				shijuantye = "试卷袋开袋：";
				break;
			case 2:
				shijuantye = "试卷袋封袋：";
				break;
			case 3:
				shijuantye = "试卷袋阅卷开袋：";
				break;
			}
			// The message reads prefix, then number, then the caller's text.
			String mes2 = shijuantye + bianhao + mes;

			SimpleDateFormat formate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String time = formate.format(new Date());
			DataBase db = new DataBase(ShiJuanUploadService.this);
			db.open();
			// The log row is stamped with local time in yyyy-MM-dd HH:mm:ss and keyed by the full
			// code.
			db.insertLog(mes2, time, code);
			db.close();
			Intent intent = new Intent();
			Bundle cbundle = new Bundle();
			cbundle.putString("uploadmes", mes2);
			cbundle.putBoolean("success", success);
			intent.putExtras(cbundle);
			// HashMap is Serializable, so the whole source record travels as a serializable extra.
			intent.putExtra("sourcecode", sourcecode);
			intent.setAction("com.zenretec.kaowu.shijuanmanageuploadresult");
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Uses the same number-extraction rule as sendUploadMesresult but puts the number before the
	 * type prefix. It has no catch, so a short code throws into the caller's catch block.
	 */
	public String getExistesult(String sourcecode, int sourcetype) {
		String bianhao = "编号:";

		if (sourcecode.length() == 6) {
			bianhao += sourcecode;
		} else if (sourcetype == 0) {
			bianhao += sourcecode.substring(12, 18);
		} else {
			bianhao += sourcecode.substring(32, 38);
		}

		String shijuantye = "";
		switch (sourcetype) {
		case 0:
			shijuantye = "试卷箱开袋：";
			break;
		case 1:
			shijuantye = "试卷袋开袋：";
			break;
		case 2:
			shijuantye = "试卷袋封袋：";
			break;
		case 3:
			shijuantye = "试卷袋阅卷开袋：";
			break;
		}
		String mes2 = bianhao + shijuantye + "已存在数据库无需重新上传";
		return mes2;
	}

	/**
	 * Set by setAlarmTime and used by onDestroy to cancel the alarm.
	 */
	private PendingIntent mPendingIntent;

	/**
	 * 设置定时闹钟发广播
	 */
	private void setAlarmTime() {
		System.out.println("设置定时器");
		// The same action and request code 0 with FLAG_UPDATE_CURRENT yield the same
		// PendingIntent, so each call replaces the previous repeating alarm instead of adding one.
		// The first fire comes 10 seconds after now, then every 10 seconds, waking the device.
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 设置广播意图（发送广播）
		Intent intent = new Intent("com.zenretec.kaowu.shijuanmanageupload");
		// Action type 1 makes the receiver call SendMesAlarm on each tick.
		intent.putExtra("actiontype", 1);
		// 延迟意图
		mPendingIntent = PendingIntent.getBroadcast(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 首次触发时间
		long triggerAtTime = SystemClock.elapsedRealtime()
				+ HEARTBEAT_INTERVAL;
		// 设置循环闹钟
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				triggerAtTime, HEARTBEAT_INTERVAL, mPendingIntent);

	}

}
