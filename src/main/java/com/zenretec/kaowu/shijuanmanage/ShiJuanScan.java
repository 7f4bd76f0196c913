/*
 * Records exam-paper handling events for boxes and bags, taking each code from a camera scan
 * (CaptureActivity), a typed six-digit number, or a MIFARE Classic NFC tag. Every accepted code
 * goes through dataAction, which stamps it with the current time and hands it to the upload side
 * as a broadcast; outcomes come back on a separate broadcast action that myUploadnReceiver turns
 * into counter and log updates. shijuandaitype is the mode shared by all paths: 0 counts boxes,
 * and 1 to 3 count bags, each with its own timestamp label, its own NFC sector and its own date
 * rule. Any step that fails sets isnfcwrong, and checkNFCWrong later turns that flag into a
 * failure sound and clears it. NFC foreground dispatch is switched on in onResume and off in
 * onPause, so tags are only handled while this screen is in front.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.Zxing.Demo.CaptureActivity;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kszj.kwt.Login;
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

public class ShiJuanScan extends MyActivity {
	/**
	 * Mode selector: 0 means boxes, and 1 to 3 mean bag stages. It picks the input checks in
	 * onActivityResult, the branch in dataAction and NFCdataAction, the NFC sector (type + 4) and
	 * the rules in checkKSDate.
	 */
	private int shijuandaitype = 0;
	/**
	 * Makes onResume open the type selector or the scanner only on the first resume, not every
	 * time the camera or selector activity returns.
	 */
	private boolean isfirst = true;
	/**
	 * Written by the upload and check methods, possibly on a worker thread, and read afterwards by
	 * onPostExecute to show why an upload failed.
	 */
	private String errorMessage = "";
	/**
	 * Counts successful uploads shown in the counter label; only myUploadnReceiver and
	 * asyncUploadCode raise it.
	 */
	private int uploadcount = 0;
	private int totalcount = 0;
	/**
	 * Distinct codes accepted in this session that were not already stored in the database; its
	 * size is the total count shown to the user.
	 */
	private ArrayList<String> source = new ArrayList<String>();
	private TextView scanresultview;
	private TextView totalcounttextview;
	/**
	 * The last status line shown; every path prepends it to the log text, so the newest entry
	 * stays on top.
	 */
	public static String $contents;
	private ProgressDialog pdialog;
	private myUploadnReceiver mlrece;
	/**
	 * True while processIntent runs, so onNewIntent ignores a second tag until the current one is
	 * done.
	 */
	private boolean isinaction = false;
	/**
	 * Failure flag set by validation, read/write and upload checks; checkNFCWrong consumes it to
	 * play the failure sound and then resets it.
	 */
	private boolean isnfcwrong = false;
	NfcAdapter nfcAdapter;
	/**
	 * The dispatch filter, the PendingIntent and the tech list are only built in onCreate when an
	 * adapter exists; otherwise they stay null.
	 */
	private IntentFilter[] mFilters;
	private PendingIntent mPendingIntent;
	private String[][] mTechLists;
	/**
	 * Vibration length in milliseconds for playSuccessSoundAndVibrate.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * One player shared by the success and failure sounds; initBeepSound only builds a new one
	 * when this is null, so whichever sound was prepared first is kept.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the upload service before finishing and returns true, so super does not
		// handle the key a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(ShiJuanScan.this,
					ShiJuanUploadService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			stopService(i);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dispatch has to be re-enabled on every resume because onPause turns it off.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					mTechLists);
		}
		// Auto-launch happens only once per activity instance; later resumes just re-enable NFC.
		if (isfirst) {
			isfirst = false;
			// Box mode with no name in the launching intent first opens the type selector (request
			// 2), whose result is handled in the non-scan branch of onActivityResult.
			if (shijuandaitype == 0) {
				if (this.getIntent().getStringExtra("name") == null) {
					Intent intent = new Intent(ShiJuanScan.this,
							ShiJuantypeSelect.class);
					intent.putExtra("selecttype", 1);
					startActivityForResult(intent, 2);
				} else {
					// A name was passed in, so the type is taken as chosen and the camera scanner
					// opens at once (request 1).
					Intent intent = new Intent(this, CaptureActivity.class);
					startActivityForResult(intent, 1);
				}
			} else {
				// Bag modes on a device with NFC wait for a tag instead of opening the camera;
				// without NFC they fall back to camera scanning.
				if (nfcAdapter != null) {
					nfcAdapter.enableForegroundDispatch(this, mPendingIntent,
							mFilters, mTechLists);
				} else {
					Intent intent = new Intent(this, CaptureActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		}

	}

	public void onDestroy() {
		// Matches the registration in onCreate; the receiver lives exactly as long as the
		// activity.
		this.unregisterReceiver(mlrece);
		super.onDestroy();
	}

	public void onNewIntent(Intent intent) {
		// Tag intents arrive here because the PendingIntent reopens this activity with SINGLE_TOP;
		// tags that arrive while one is still being processed are dropped.
		if (nfcAdapter != null) {
			if (!isinaction)
				processIntent(intent);
		}
	}

	public void onPause() {
		super.onPause();
		// Pairs with enableForegroundDispatch in onResume so that tags are not sent here while the
		// screen is in the background.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			if (resultCode == RESULT_OK) {
				// Request 1 is the camera scanner, whose text comes back in the SCAN_RESULT extra.
				if (requestCode == 1) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					// The code must be all digits and at least 16 long; together with the length
					// check below, the real minimum is 20.
					String prefix = "[0-9]{16,}";
					// For example, a 19-digit code would pass the digit pattern but is rejected
					// here.
					if (contents == null || contents.length() < 20) {
						Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
						$contents = "非专用标签请重新扫描!";
						scanresultview.setText($contents + "\n"
								+ scanresultview.getText().toString());
						return;
					}
					if (!contents.matches(prefix)) {
						Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
						$contents = "非专用标签请重新扫描!";
						scanresultview.setText($contents + "\n"
								+ scanresultview.getText().toString());
						return;
					}
					if (shijuandaitype == 0) {
						// In box mode, everything after the first 20 characters must come in whole
						// 6-character groups. A 32-character code leaves 12 characters, which is 2
						// groups; dataAction later reports that count as the number of bags.
						String cutstr = contents.substring(20);
						if (cutstr.length() % 6 != 0) {
							Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
							$contents = "非专用标签请重新扫描!";
							scanresultview.setText($contents + "\n"
									+ scanresultview.getText().toString());
							return;
						}
					}
					if (shijuandaitype > 0) {
						// Bag modes need exactly 64 digits, which is the length getDecodeString
						// decodes.
						if (contents.length() != 64) {
							Toast.makeText(this, "非专用标签请重新扫描！", Toast.LENGTH_SHORT).show();
							$contents = "非专用标签请重新扫描!";
							scanresultview.setText($contents + "\n"
									+ scanresultview.getText().toString());
							return;
						}
					}
					try {
						// Any exception from dataAction is only printed, so the log and counter
						// may be left unchanged for that scan.
						String result = dataAction(contents);
						$contents = result;
						scanresultview.setText($contents + "\n"
								+ scanresultview.getText().toString());
						// The counter label reads "boxes" in mode 0 and "bags" in every other
						// mode; the same choice is repeated wherever the label is refreshed.
						if (shijuandaitype == 0)
							totalcounttextview.setText("总箱数:" + source.size()
									+ "   上传成功:" + uploadcount);
						else
							totalcounttextview.setText("总袋数:" + source.size()
									+ "   上传成功:" + uploadcount);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// dataAction may have set isnfcwrong through sendUploadMes, so camera scans
					// also get the failure sound.
					checkNFCWrong();
					
				} else if( intent ==null){
					return;
				} else {
					// Any other request (the type selector) returns the chosen type and name,
					// which are copied into the activity's own intent, where onCreate reads them.
					shijuandaitype = intent.getIntExtra("shijuandaitype", 0);
					getIntent().putExtra("shijuandaitype", shijuandaitype);
					String title = intent.getStringExtra("name");
					getIntent().putExtra("name", title);
					TextView titlename = (TextView) findViewById(R.id.username);
					if (title != null && title.length() > 0) {
						titlename.setText(title);
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// handle cancel
				$contents = "扫描失败,请重新扫描!!";
				// A cancelled scan or selection only adds a retry message to the log.
				scanresultview.setText($contents + "\n"
						+ scanresultview.getText().toString());
			}
		} catch (Exception e) {
			// Any unexpected failure, including a missing result intent, ends up here as a generic
			// failure line instead of crashing the activity.
			e.printStackTrace();
			$contents = "处理扫描结果失败请重新扫描!";
			scanresultview.setText($contents + "\n"
					+ scanresultview.getText().toString());
		}
		// The superclass is always called, even after the early returns above are skipped by the
		// failure paths.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate() {
		// requestWindowFeature has to run before setContentView, or the platform rejects the title
		// change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shijuanscan);
		mlrece = new myUploadnReceiver();
		IntentFilter filter = new IntentFilter();
		// The upload-result action; on Android 13 and later the receiver is registered as not
		// exported, so only broadcasts from this app reach it.
		filter.addAction("com.zenretec.kaowu.shijuanmanageuploadresult");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mlrece, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mlrece, filter);
		}
		// The type has to be read before init(), which uses it to choose the counter label.
		shijuandaitype = this.getIntent().getIntExtra("shijuandaitype", 0);
		String title = this.getIntent().getStringExtra("name");
		TextView titlename = (TextView) this.findViewById(R.id.username);
		if (title != null && title.length() > 0) {
			titlename.setText(title);
		}
		// init binds scanresultview and totalcounttextview; every later handler depends on that
		// having happened.
		init();
		// Returns null on devices without NFC hardware; all NFC fields then stay null and scanning
		// uses the camera only.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			if (!nfcAdapter.isEnabled()) {
				Toast.makeText(this, "请在系统设置中先启用NFC功能！", Toast.LENGTH_SHORT)
						.show();
			}
			// Tag discoveries are sent back to this same activity with SINGLE_TOP, so they reach
			// onNewIntent instead of starting a new instance.
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0);
			// Matches tech-discovered tags of any MIME type, and the tech list below narrows that
			// to tags exposing MifareClassic.
			IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);

			try {
				ndef.addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("fail", e);
			}
			mFilters = new IntentFilter[] { ndef, };
			mTechLists = new String[][] { new String[] { MifareClassic.class
					.getName() }, };
		}

	}

	public void init() {
		// Does the same as the Back key: it stops the upload service, then finishes.
		Button back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShiJuanScan.this,
						ShiJuanUploadService.class);
				stopService(i);
				ShiJuanScan.this.finish();
			}
		});

		// Opens the camera scanner again under request 1, so the result goes through the same
		// checks as the first scan.
		Button scan = (Button) this.findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShiJuanScan.this,
						CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		// These views are bound here, before any listener or callback that writes to them can run.
		totalcounttextview = (TextView) this.findViewById(R.id.totalcount);
		scanresultview = (TextView) this.findViewById(R.id.TextView01);
		Button shijuanaction = (Button) this.findViewById(R.id.actionbt);
		shijuanaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAction();
			}
		});
		// Manual entry accepts exactly six digits, which skips the camera length checks;
		// dataAction then uses a six-character code as it is, without decoding.
		Button inputscan = (Button) this.findViewById(R.id.inputscan);
		inputscan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					final EditText input = new EditText(ShiJuanScan.this);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					Dialog ad = new AlertDialog.Builder(ShiJuanScan.this)
							.setView(input)
							.setTitle("请输入六位编号")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											String mes = input.getText()
													.toString().trim();
											// A wrong length only shows a toast and the dialog
											// closes with no log entry; the same happens for
											// non-digit input below.
											if (mes.length() != 6) {
												Toast.makeText(ShiJuanScan.this,
														"请输入6位编号", 0).show();
											} else {
												String prefix = "[0-9]{6}";
												if (!mes.matches(prefix)) {
													Toast.makeText(
															ShiJuanScan.this,
															"请输入正确的编号", 0)
															.show();
												} else {
													// Goes through the same path as a scan, so the date
													// checks, duplicate tracking and failure sound all
													// apply.
													String result = dataAction(mes);
													String nowtime = System
															.currentTimeMillis()
															+ "";
													String inputtime = getCurDate(nowtime);
													scanresultview
															.setText(result
																	+ "\n"
																	+ scanresultview
																			.getText()
																			.toString()
																			.trim());
													if (shijuandaitype == 0)
														totalcounttextview.setText("总箱数:"
																+ source.size()
																+ "   上传成功:"
																+ uploadcount);
													else
														totalcounttextview
																.setText("总袋数:"
																		+ source.size()
																		+ "   上传成功:"
																		+ uploadcount);
													checkNFCWrong();
												}
											}
										}
									})
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											/* User clicked cancel */
										}
									}).create();
					ad.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		// Sets the first counter text; source and uploadcount are both empty or zero at this
		// point.
		if (shijuandaitype == 0)
			totalcounttextview.setText("总箱数:" + source.size() + "   上传成功:"
					+ uploadcount);
		else
			totalcounttextview.setText("总袋数:" + source.size() + "   上传成功:"
					+ uploadcount);
	}

	public void showAction() {
		// The dialog is built by Tools from an ordered list: a title row, the log viewer, the
		// clear action and a cancel row, each with its own layout.
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));

		items.add(new DialogItem("查看日志", R.layout.custom_dialog_middle) {
			@Override
			public void onClick() {
				Intent it = new Intent(ShiJuanScan.this, ShijuanLog.class);
				startActivity(it);

			}
		});
		items.add(new DialogItem("清除扫描数据", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				AlertDialog dialog = new AlertDialog.Builder(ShiJuanScan.this)
						.setTitle("您确认清除扫描数据吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Deletes every stored code, then sends actiontype 3 on
										// the same action that sendUploadMes uses.
										DataBase db = new DataBase(ShiJuanScan.this);
										db.open();
										db.deleteQRCodeAll();
										db.close();
										Toast.makeText(
												ShiJuanScan.this, "清除成功",
												Toast.LENGTH_SHORT).show();
										Intent intent0 = new Intent();
										intent0.putExtra("actiontype", 3);
										intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
										sendBroadcast(intent0);
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										dialog.dismiss();
									}
								}).create();
				dialog.show();

			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));

		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);

	}

	private void startService() {
		// Starts ShiJuanUploadService only when Login.isServiceExisted reports nothing running
		// under that name.
		if (Login.isServiceExisted(getApplicationContext(),
				"com.zenretec.kaowu.shijuanmanageupload"))
			return;
		else {
			Intent i = new Intent(ShiJuanScan.this, ShiJuanUploadService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		}

	}

	/**
	 * Handles upload results: the uploadmes text, a success flag, and the sourcecode map that
	 * holds the uploaded code under uploadsourcecode.
	 */
	public class myUploadnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String mes = bundle.getString("uploadmes");
				boolean success = bundle.getBoolean("success");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) intent
						.getSerializableExtra("sourcecode");
				// With no code map, the message is only logged; counters and toast are skipped.
				if (data == null) {
					scanresultview.setText(mes + "\n"
							+ scanresultview.getText().toString());
					return;
				}
				// An empty or missing message makes the whole broadcast a no-op.
				if (mes != null && !mes.equalsIgnoreCase("")) {
					String code = data.get("uploadsourcecode").toString();
					// Only successes for codes collected in this session are counted, so results
					// for older or already-stored codes do not raise uploadcount.
					if (success && source.contains(code))
						uploadcount++;
					scanresultview.setText(mes + "\n"
							+ scanresultview.getText().toString());
					Toast.makeText(ShiJuanScan.this, mes, Toast.LENGTH_SHORT).show();
					if (shijuandaitype == 0)
						totalcounttextview.setText("总箱数:" + source.size()
								+ "   上传成功:" + uploadcount);
					else
						totalcounttextview.setText("总袋数:" + source.size()
								+ "   上传成功:" + uploadcount);
				}
			}
		}
	}

	/**
	 * Turns one accepted code into an upload request and returns the summary line for the log. An
	 * unknown type returns an empty string.
	 */
	public String dataAction(String scanresult) {
		String nowtime;
		String inputtime;
		String result = "";
		System.out.println(shijuandaitype + "原始数据:" + scanresult);
		switch (shijuandaitype) {
		case 0:
			// getCurDate turns 13-digit epoch milliseconds into 16 characters, the minimum
			// tranTime and tranTime2 accept; both then parse only the first 13.
			nowtime = System.currentTimeMillis() + "";
			inputtime = getCurDate(nowtime);
			sendUploadMes(scanresult, tranTime2(inputtime), shijuandaitype + "");
			// Box codes are sent raw, without decoding. The bag count is the length after
			// character 20 divided by 6; for example, 44 characters gives 24 / 6 = 4.
			String cutstr = scanresult.length() > 20 ? scanresult.substring(20) : "";
			result = "开箱时间：" + tranTime(inputtime) + "总袋数:" + (cutstr.length() / 6);
			break;
		case 1:
            String jiemi1;
			// Six characters means a manually typed number, used as it is; anything else is taken
			// as an encoded scan and decoded to 64 digits.
			if (scanresult.length() == 6) {
				jiemi1 = scanresult;
			} else {
				jiemi1 = getDecodeString(scanresult);
			}
			// A failed decode sends nothing and only returns the error text. Cases 2 and 3 repeat
			// this logic with their own timestamp labels.
			if (jiemi1 == null) {
				result = "扫描数据不正确";
				break;
			}
			String txt1 = "解密后数据：" + jiemi1;
			System.out.println(txt1);
			nowtime = System.currentTimeMillis() + "";
			inputtime = getCurDate(nowtime);
			sendUploadMes(jiemi1, tranTime2(inputtime), shijuandaitype + "");
			result = "开袋时间：" + tranTime(inputtime);
			break;
		case 2:
			String jiemi3;
			if (scanresult.length() == 6) {
				jiemi3 = scanresult;
			} else {
				jiemi3 = getDecodeString(scanresult);
			}
			if (jiemi3 == null) {
				result = "扫描数据不正确";
				break;
			}
			String txt3 = "解密后数据：" + jiemi3;
			System.out.println(txt3);
			nowtime = System.currentTimeMillis() + "";
			inputtime = getCurDate(nowtime);
			sendUploadMes(jiemi3, tranTime2(inputtime), shijuandaitype + "");
			result = "封袋时间：" + tranTime(inputtime);
			break;
		case 3:
			String jiemi4;
			if (scanresult.length() == 6) {
				jiemi4 = scanresult;
			} else {
				jiemi4 = getDecodeString(scanresult);
			}
			if (jiemi4 == null) {
				result = "扫描数据不正确";
				break;
			}
			String txt4 = "解密后数据：" + jiemi4;
			System.out.println(txt4);
			nowtime = System.currentTimeMillis() + "";
			inputtime = getCurDate(nowtime);
			sendUploadMes(jiemi4, tranTime2(inputtime), shijuandaitype + "");
			result = "阅卷场开袋时间：" + tranTime(inputtime);
			break;
		}
		return result;
	}

	// ///////非接触IC卡（NFC)扫描操作/////////
	private void processIntent(Intent intent) {
		// The guard stops overlapping tag handling, and clearing isnfcwrong keeps an earlier
		// failure from causing a beep for this tag.
		isinaction = true;
		isnfcwrong = false;
		Tag tagFromIntent = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		for (String tech : tagFromIntent.getTechList()) {
			System.out.println(tech);
		}
		// MifareClassic.get returns null for tags that are not MIFARE Classic; the resulting
		// exception is caught below and marks the scan as failed.
		MifareClassic mfc = MifareClassic.get(tagFromIntent);
		try {
			mfc.connect();
			int type = mfc.getType();
			int sectorCount = mfc.getSectorCount();
			// Every card type, recognised or not, goes through NFCdataAction in the same way.
			switch (type) {
			case MifareClassic.TYPE_CLASSIC:
			default:
				NFCdataAction(mfc);
				mfc.close();
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
			isnfcwrong = true;
			System.out.println("扫描异常");
		}
		// The guard is released before the sound check, so a new tag can be handled once this
		// method returns.
		isinaction = false;
		checkNFCWrong();
	}
	
	public void checkNFCWrong(){
		// Called after the camera, manual and NFC paths. It loads the failure sound if no player
		// exists, plays it, then clears the flag so it fires only once per failure.
		if(isnfcwrong){
			initBeepSound();
			playBeepSoundAndVibrate();
			isnfcwrong = false;
		}
	}

	public void NFCdataAction(MifareClassic mfc) {
		try {
			// Box mode reads nothing from the tag but still refreshes the counter at the end. Each
			// bag mode reads sector 4, checks it, uploads through dataAction, then writes the
			// current time into its own stage sector.
			switch (shijuandaitype) {
			case 0:
				break;
			case 1:
				String info = readData(mfc, 0);
				// readData reports failure with text starting with "Error" instead of throwing, so
				// the text is logged and no write is done.
				if (info.startsWith("Error")) {
					scanresultview.setText(info + "\n"
							+ scanresultview.getText().toString().trim());
					return;
				}
				// Only type 1 sets the failure flag for a format mismatch; types 2 and 3 just log
				// the message.
				if (!checkKWTdata(info)) {
					scanresultview.setText("不符合考试标签内容格式\n"
							+ scanresultview.getText().toString().trim());
					isnfcwrong = true;
					return;
				}
				String result = dataAction(info);
				String nowtime = System.currentTimeMillis()+"";
				String inputtime = getCurDate(nowtime);
				scanresultview.setText(result + "\n"
						+ scanresultview.getText().toString().trim());
				// Writes the 16-character millisecond stamp into sector 5; types 2 and 3 write to
				// sectors 6 and 7.
				writeData(mfc, inputtime);
				break;
			case 2:
				String info2 = readData(mfc, 0);
				if (info2.startsWith("Error")) {
					scanresultview.setText(info2 + "\n"
							+ scanresultview.getText().toString().trim());
					return;
				}
				if (!checkKWTdata(info2)) {
					scanresultview.setText("不符合考试标签内容格式\n"
							+ scanresultview.getText().toString().trim());
					return;
				}
				String result2 = dataAction(info2);
				String nowtime2 = System.currentTimeMillis()+"";
				String inputtime2 = getCurDate(nowtime2);
				scanresultview.setText(result2 + "\n"
						+ scanresultview.getText().toString().trim());
				writeData(mfc, inputtime2);
				break;
			case 3:
				String info3 = readData(mfc, 0);
				if (info3.startsWith("Error")) {
					scanresultview.setText(info3 + "\n"
							+ scanresultview.getText().toString().trim());
					return;
				}
				if (!checkKWTdata(info3)) {
					scanresultview.setText("不符合考试标签内容格式\n"
							+ scanresultview.getText().toString().trim());
					return;
				}
				String result3 = dataAction(info3);
				scanresultview.setText(result3 + "\n"
						+ scanresultview.getText().toString().trim());
				String nowtime3 = System.currentTimeMillis()+"";
				String inputtime3 = getCurDate(nowtime3);
				writeData(mfc, inputtime3);
				break;
			}
		} catch (Exception e) {
			// Any failure during read, upload or write is shown as two long toasts, a generic one
			// and the exception message.
			e.printStackTrace();
			isnfcwrong = true;
			System.out.println("扫描异常");
			Toast.makeText(this, "NFC扫描处理异常", Toast.LENGTH_LONG).show();
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		if (shijuandaitype == 0)
			totalcounttextview.setText("总箱数:" + source.size() + "   上传成功:"
					+ uploadcount);
		else
			totalcounttextview.setText("总袋数:" + source.size() + "   上传成功:"
					+ uploadcount);
	}

	/**
	 * type selects sector 4 + type and authenticates it with MifareClassic.KEY_DEFAULT as key A.
	 * Type 0 reads the first two blocks of sector 4 as hex: 2 × 16 bytes gives 64 hex characters,
	 * the length the decoder expects. Types 1 to 3 read their first block as UTF-8 text.
	 */
	public String readData(MifareClassic mfc, int type) {
		String result;
		try {
			boolean auth = false;
			switch (type) {
			case 0:
				auth = mfc.authenticateSectorWithKeyA(4,
						MifareClassic.KEY_DEFAULT);

				break;
			case 1:
				auth = mfc.authenticateSectorWithKeyA(5,
						MifareClassic.KEY_DEFAULT);
				break;
			case 2:
				auth = mfc.authenticateSectorWithKeyA(6,
						MifareClassic.KEY_DEFAULT);
				break;
			case 3:
				auth = mfc.authenticateSectorWithKeyA(7,
						MifareClassic.KEY_DEFAULT);
				break;
			}
			// A type outside 0 to 3 leaves auth false and gets the same authentication error text.
			if (auth) {
				if (type == 0) {
					int bCount = mfc.getBlockCountInSector(4);
					int bIndex = mfc.sectorToBlock(4);
					byte[] data = mfc.readBlock(bIndex);
					String info1 = bytesToHexString(data);
					System.out.println(info1);
					byte[] data2 = mfc.readBlock(bIndex + 1);
					String info2 = bytesToHexString(data2);
					System.out.println(info2);
					info1 = info1 + info2;
					return info1;
				} else {
					int bCount = mfc.getBlockCountInSector(type + 4);
					int bIndex = mfc.sectorToBlock(type + 4);
					byte[] data = mfc.readBlock(bIndex);
					// Returns all 16 bytes, including the zero padding that writeData adds after
					// the stamp.
					String info1 = new String(data, "UTF-8");
					return info1;
				}
			} else {
				// Callers look for the "Error" prefix; this error path and the IOException path
				// also set isnfcwrong.
				result = "Error:" + "Sector 4:" + "验证失败";
				isnfcwrong = true;
				return result;
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = "Error:" + "+读取异常";
			isnfcwrong = true;
			return result;
		}
	}

	/**
	 * Authenticates the current stage's sector (5, 6 or 7) and writes mes into its first block. On
	 * success it returns the label plus the formatted time; on failure it returns only the label,
	 * or an empty string for type 0.
	 */
	public String writeData(MifareClassic mfc, String mes) {
		boolean auth = false;
		String returnstr = "";
		try {
			switch (shijuandaitype) {
			case 1:
				auth = mfc.authenticateSectorWithKeyA(5,
						MifareClassic.KEY_DEFAULT);
				returnstr = "开袋时间：";
				break;
			case 2:
				auth = mfc.authenticateSectorWithKeyA(6,
						MifareClassic.KEY_DEFAULT);
				returnstr = "封袋时间：";
				break;
			case 3:
				auth = mfc.authenticateSectorWithKeyA(7,
						MifareClassic.KEY_DEFAULT);
				returnstr = "阅卷场开袋时间：";
				break;
			}
			if (auth) {
				int bIndex = mfc.sectorToBlock(shijuandaitype + 4);
				byte value[] = mes.getBytes("UTF-8");

				System.out.println("存入数据长度：" + value.length);
				System.out.println("扇区块长度：" + 16);
				// A block holds exactly 16 bytes, so shorter text is padded with zeros and longer
				// text is cut off. The 13-digit millisecond value plus "000" fills the block
				// exactly.
				byte[] toWrite = new byte[16];
				for (int m = 0; m < 16; m++) {
					if (m < value.length)
						toWrite[m] = value[m];
					else
						toWrite[m] = 0;
				}
				System.out.println("块存入数据长度：" + toWrite.length + "存入块区："
						+ bIndex);
				mfc.writeBlock(bIndex, toWrite);
				returnstr += tranTime(mes);
				return returnstr;
			} else {
				isnfcwrong = true;
				System.out.println("验证失败");
			}
		} catch (IOException e) {
			e.printStackTrace();
			isnfcwrong = true;
			System.out.println("写入数据失败");
		}
		return returnstr;
	}

	/**
	 * Produces two lowercase hex characters per byte; for example, byte 0x3A becomes "3a". Null or
	 * empty input returns null.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		char[] buffer = new char[2];
		for (int i = 0; i < src.length; i++) {
			// The mask after the unsigned shift keeps just the high nibble, whatever the byte's
			// sign.
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}

	public boolean checkKWTdata(String source) {
		// Requires 16 or more ASCII digits. Because hex output is lowercase, a block passes only
		// if every nibble is 0 to 9.
		String prefix = "[0-9]{16,}";
		return source.matches(prefix);
	}

	// ///////////非接触IC卡（NFC)扫描操作结束/////////////////

	// ///////////////////解密操作//////////////////////////
	private static String HEXSTRING = "0123456789ABCDEF";

	/**
	 * The output buffer is fixed at 64 characters. A shorter input makes Data_Decipher index past
	 * its end, which it catches and reports as false, so this returns null.
	 */
	public String getDecodeString(String mes) {
		char[] source = mes.toCharArray();
		char[] decode = new char[64];
		boolean re = Data_Decipher(source, decode, 64);
		String result;
		if (!re) {
			result = null;
		} else {
			result = new String(decode);
		}
		return result;
	}

	/**
	 * Rebuilds len characters from two halves of isbuf. Even output positions take from the first
	 * half (i / 2), odd ones from the second half (value + parity + i / 2), and each digit is
	 * mapped through NoToYes. With len 64: out[0] comes from in[0], out[1] from in[32], out[2]
	 * from in[1], out[3] from in[33].
	 */
	public boolean Data_Decipher(char[] isbuf, char[] osbuf, int len) {
		try {
			char[] NoToYes = { '1', '5', '6', '2', '8', '9', '3', '0', '7',
					'4' };
			char num;
			int parity = len % 2;
			int value = len / 2;

			for (int i = 0; i < len; i++) {
				// char is unsigned, so a character below '0' wraps to a large value and fails the
				// > 9 test the same way letters do.
				num = (char) (((int) isbuf[i]) - 48);
				if (num > 9 || num < 0) {
					return false;
				}
				if (i % 2 != 0) {
					// The position read here may not have been checked yet; a non-digit there
					// gives a bad array index, which the catch below turns into false.
					osbuf[i] = NoToYes[(int) (isbuf[value + parity + i / 2])
							- 48];
				} else {
					osbuf[i] = NoToYes[(int) (isbuf[i / 2]) - 48];
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return false;
			} catch (Exception e1) {

				return false;
			}
		}
	}

	// //////////解密操作结束//////////////////

	public String tranTime(String time) {
		// Needs at least 16 characters and formats the first 13 as epoch milliseconds in the
		// device time zone; shorter or empty input returns "".
		String s = "";
		if (time == null || time.length() == 0)
			return s;
		if (time.length() < 16)
			return s;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A non-numeric prefix makes parseLong throw; nothing here catches it, so it reaches the
		// caller.
		s = sdf.format(new Date(Long.parseLong(time.substring(0, 13))));
		return s;
	}

	public String tranTime2(String time) {
		String sd = "";
		if (time == null || time.length() == 0)
			return sd;
		if (time.length() < 16)
			return sd;
		// Same as tranTime, but with a dash between date and time; this form goes into the upload
		// broadcast and the comma-separated pam value.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		sd = sdf.format(new Date(Long.parseLong(time.substring(0, 13))));
		System.out.println("扫描时间：" + sd);
		return sd;
	}

	public String getCurDate(String nowtime) {
		// Adds three zeros to a millisecond string, for example 13 digits become 16, so the value
		// meets tranTime's minimum length and fills one tag block.
		String result = nowtime + "000";
		return result;
	}

	public void sendUploadMes(String sourcecode, String sendtime, String tagtype) {
		System.out.println("发送到后台上传");
		// Six-character manual codes skip the date rules; any other code must pass checkKSDate,
		// and a failure sets the flag and sends nothing.
		if (sourcecode.length() != 6 && !checkKSDate(sourcecode)) {
			isnfcwrong = true;
			return;
		}
		// A code is added to source only if it is new in this session and not already stored for
		// this tag type, so source.size() counts distinct new codes.
		if (!source.contains(sourcecode)) {
			DataBase db = new DataBase(ShiJuanScan.this);
			db.open();
			boolean has = db.queryHasQRcode(sourcecode, tagtype);
			db.close();
			if (!has) {
				source.add(sourcecode);
			}
		}
		// The request is sent even for repeated codes; sendBroadcast returns at once, and nothing
		// here waits for the upload.
		Intent intent = new Intent();
		Bundle cbundle = new Bundle();
		cbundle.putString("uploadtagtype", tagtype);
		cbundle.putString("uploadsendtime", sendtime);
		cbundle.putString("uploadsourcecode", sourcecode);
		intent.putExtras(cbundle);
		intent.setAction("com.zenretec.kaowu.shijuanmanageupload");
		sendBroadcast(intent);
	}

	public boolean checkKSDate(String mes) {
		// Reads fixed positions in the decoded code: characters 12 to 15 are the exam day as MMdd,
		// 16 to 19 the start as HHmm, and 20 to 23 the end as HHmm. The year is taken to be the
		// current one.
		if (mes.length() < 23)
			return false;
		String stardate = mes.substring(12, 16);
		String ksdateint = stardate;
		String startime = mes.substring(16, 20);
		String endtime = mes.substring(20, 24);
		Date currentTime = new Date();

		SimpleDateFormat timeformat = new SimpleDateFormat("MMdd");
		String nowdateint = timeformat.format(currentTime.getTime());

		// Builds "yyyyMMdd HHmmss" strings; for example, end digits 1130 become the exam day at
		// 113000, which is 11:30:00.
		stardate = (currentTime.getYear() + 1900) + stardate;
		startime = stardate + " " + startime + "00";
		endtime = stardate + " " + endtime + "00";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HHmmss");
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HHmm00");
		try {
			String mm = stardate + " 000000";
			Date smornings = formatter.parse(mm);
			Date sstartime = formatter.parse(startime);
			Date sendtime = formatter.parse(endtime);
			// Opening and sealing bags (types 1 and 2) are allowed only when the exam MMdd equals
			// today's MMdd.
			if (shijuandaitype == 1 || shijuandaitype == 2) {
				if (!ksdateint.equalsIgnoreCase(nowdateint)) {
					Toast.makeText(this,
							"请在考试当天扫描！\n考试考试时间：" + startime + "", Toast.LENGTH_LONG)
							.show();
					return false;
				}
			}
			// Type 3 is refused until the current time reaches the exam's end time. Type 0 has no
			// date rule.
			if (currentTime.before(sendtime) && shijuandaitype == 3) {
				Toast.makeText(this,
						"考试尚未结束不能进行此操作！\n考试结束时间：" + endtime + "", Toast.LENGTH_LONG)
						.show();
				return false;
			}
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Makes a blocking HTTP POST to the SubmitTag function with mes as pam. It accepts only on
	 * status 200, errorCode 0 and a non-empty result, and then only when the current stage's time
	 * field is "0000"; any other value shows a repeat-operation toast.
	 */
	public boolean checkuploadmes(String mes) {
		try {
			String url = "http://exam-server.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext()) + "&pam=" + mes;
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 200) {
				System.out.println("试卷信息请求返回：" + status_code);
				errorMessage = "试卷信息验证异常+status_code";
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			JSONArray result = new JSONArray();
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			if (error != 0) {
				System.out.println("获取试卷信息失败：" + errorMessage);
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			JSONArray jArr = jb.getJSONArray("result");
			if (jArr.toString().equalsIgnoreCase("[]")) {
				errorMessage = "没有相关数据";
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (jArr != null && jArr.length() > 0) {
				JSONObject jObj = jArr.getJSONObject(0);
				String opentime = jObj.getString("OpenTime");
				String accoutime = jObj.getString("AccountTime");
				String SealTime = jObj.getString("SealTime");
				String ReviewTime = jObj.getString("ReviewTime");
				if (shijuandaitype == 1) {
					if (opentime.equalsIgnoreCase("0000"))
						return true;
					else {
						Toast.makeText(this, "不能拿重复开袋", Toast.LENGTH_SHORT).show();
						return false;
					}
				} else if (shijuandaitype == 2) {
					if (SealTime.equalsIgnoreCase("0000"))
						return true;
					else {
						Toast.makeText(this, "不能拿重复封袋", Toast.LENGTH_SHORT).show();
						return false;
					}
				} else if (shijuandaitype == 3) {
					if (ReviewTime.equalsIgnoreCase("0000"))
						return true;
					else {
						Toast.makeText(this, "不能拿重复阅卷开袋", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			errorMessage = "";
			return true;
		} catch (Exception e) {
			System.out.println("get shijuaninfo error happened  ");
			e.printStackTrace();
			errorMessage = "获取试卷信息异常";
			System.out.println("获取试卷信息失败：" + e.getLocalizedMessage());
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	// 异步上传试卷信息
	public void asyncUploadCode(final HashMap<String, Object> mes) {
		// onPreExecute shows the progress dialog, doInBackground runs uploadmes off the UI thread,
		// and onPostExecute runs back on the UI thread to close the dialog and report. The failure
		// text comes from errorMessage, which uploadmes has set by then.
		final AsyncTask<Void, Void, Boolean> mytask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
					pdialog = null;
				}
				if (result) {
					Toast.makeText(ShiJuanScan.this, "上传成功", Toast.LENGTH_SHORT).show();
					uploadcount++;
					scanresultview.setText("上传成功,上传数量：" + uploadcount + "\n"
							+ scanresultview.getText().toString());
				} else {
					Toast.makeText(ShiJuanScan.this, errorMessage, Toast.LENGTH_SHORT).show();
					scanresultview.setText(errorMessage + "\n"
							+ scanresultview.getText().toString());
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在上传试卷信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... parma) {
				return uploadmes(mes);
			}
		};

		// An AsyncTask can run only once, so each call builds a new task.
		mytask.execute();

	}
	
	// 异步上传试卷信息
		public void asyncUploadCodeBox(final HashMap<String, Object> mes) {
			// Same flow as asyncUploadCode, but a non-empty string means success, and uploadcount
			// is not changed.
			final AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPostExecute(String result) {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
						pdialog = null;
					}
					if (result != null && result.length() > 0) {
						Toast.makeText(ShiJuanScan.this, "上传成功", Toast.LENGTH_SHORT).show();
						scanresultview.setText("上传成功\n"
								+ scanresultview.getText().toString());
					} else {
						Toast.makeText(ShiJuanScan.this, errorMessage, Toast.LENGTH_SHORT).show();
						scanresultview.setText(errorMessage + "\n"
								+ scanresultview.getText().toString());
					}
				}

				@Override
				protected void onPreExecute() {
					showProDialog("正在上传试卷信息请稍后...");
				}

				@Override
				protected String doInBackground(Void... parma) {
					return uploadmesBox(mes);
				}
			};

			mytask.execute();

		}

	public boolean uploadmes(HashMap<String, Object> mes) {
		try {
			// pam is the code, tag type and send time joined by commas. The send time comes from
			// tranTime2, so it contains no spaces or commas.
			String url = "http://exam-server.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitTag&CustomerID="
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
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			System.out.println("试卷信息上传请求返回：" + str);
			// A non-200 status stops before the body is parsed as JSON.
			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常+status_code";
				return false;
			}
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			// The server's errorMessage is kept even on failure, so the caller can show it.
			if (error != 0) {
				System.out.println("试卷信息上传失败：" + errorMessage);
				return false;
			}

			errorMessage = "";
			return true;
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
			return false;
		}
	}
	
	public String uploadmesBox(HashMap<String, Object> mes) {
		try {
			// The box variant calls SubmitBoxTag, URL-encodes the code, and sends only code and
			// time, with no tag type.
			String url = "http://exam-server.example/sj/PhoneFun_Nfc.aspx?Fun=SubmitBoxTag&CustomerID="
					+ MyToos.getUserId(getApplicationContext())
					+ "&pam="
					+ URLEncoder.encode(mes.get("uploadsourcecode").toString())
					+ ","
					+ mes.get("uploadsendtime").toString();
			System.out.println(url);
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 200) {
				System.out.println("试卷信息上传请求返回：" + status_code);
				errorMessage = "试卷信息上传异常+status_code";
				return null;
			}
			JSONObject jb = new JSONObject(str);
			int error = jb.getInt("errorCode");
			errorMessage = jb.getString("errorMessage");
			if (error != 0) {
				System.out.println("试卷信息上传失败：" + errorMessage);
				return null;
			}
			errorMessage = "";
			// A non-null, non-empty return means success; every failure path returns null.
			return "上传成功";
		} catch (Exception e) {
			System.out.println("upload shijuanjiaojie error happened  ");
			e.printStackTrace();
			errorMessage = "试卷信息上传异常";
			System.out.println("试卷信息上传失败：" + e.getLocalizedMessage());
			return null;
		}
	}

	public void showProDialog(final String mes) {
		// The dialog is built on a new thread that prepares its own Looper, and loop() keeps that
		// thread running to serve it. pdialog is shared with the onPostExecute handlers, which
		// cancel it and set it to null.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(ShiJuanScan.this);
				// 设置进度条风格为圆形
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				// 设置ProgressDialog提示信息
				pdialog.setMessage(mes);
				// 设置progressDialog的进度条是否不明确
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				// 让ProgressDialog显示 
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	public void initSuccessSound() {
		// Loads the nfcsuccess sound into the shared player. The file descriptor is closed once
		// setDataSource has it, and an IOException leaves the player null so playback is skipped.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(beepListener);

		AssetFileDescriptor file = getResources().openRawResourceFd(
				R.raw.nfcsuccess);
		try {
			mediaPlayer.setDataSource(file.getFileDescriptor(),
					file.getStartOffset(), file.getLength());
			file.close();
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.prepare();
		} catch (IOException e) {
			mediaPlayer = null;
		}
	}

	private void playSuccessSoundAndVibrate() {
		// Sound plays only if loading succeeded; the 200 ms vibration always happens.
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}

		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	private void initBeepSound() {
		// Loads the failure sound only while a failure is flagged and no player exists yet.
		if (isnfcwrong && mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.nfcfail);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// Waits one second on the calling thread before playing; no vibration happens here.
		if (isnfcwrong && mediaPlayer != null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mediaPlayer.start();
		}

	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
