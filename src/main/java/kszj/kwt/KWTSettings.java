/*
 * Builds a settings screen whose switch buttons read and write boolean preferences, showing each
 * state by swapping the switch_on and switch_off backgrounds. Voice and vibration flags are cached
 * in fields and committed to the "userinfomation" preferences file. Remember-password, auto-login
 * and background-GPS flags are re-read and written through MyToos on every tap. Other rows open
 * the password, location and push-message screens, clear chat records, or check for an update. The
 * update check shows a progress dialog on its own looper thread, then an AsyncTask fetches the
 * server version, closes that dialog and compares versions.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.baidumap.CurrentLocation;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.version.AutoUpdate;

import java.util.ArrayList;

import kszj.tools.DataBase;
import kszj.tools.MyToos;

public class KWTSettings extends MyActivity {
	/**
	 * Mirrors the "openvoice" preference. It is loaded in onCreate and flipped before each write,
	 * so the field and the stored value stay equal.
	 */
	private boolean isopenvoice;
	private boolean isopenzhendong;
	/**
	 * Assigned by the thread started in showProDialog and closed in asyncGetversion's
	 * onPostExecute, which skips closing while it is still null.
	 */
	private ProgressDialog pdialog;
	private Button openvoice;
	private Button openzhendong;
	public static final String USERFILE = "userinfomation";
	int IntentGPS=0x0100;
	@Override
    protected void onResume() {
		super.onResume();
	}
	@Override
	public void onCreate() {
		setContentView(R.layout.settings);
		try {
			SharedPreferences sharedata1 = getSharedPreferences(USERFILE,
					MODE_PRIVATE);
			boolean ifipenservice = sharedata1.getBoolean("openservice", false);
			// Voice and vibration default to on when they were never saved. The background-service
			// flag is read only for the log line.
			isopenvoice = sharedata1.getBoolean("openvoice", true);
			isopenzhendong = sharedata1.getBoolean("openzhendong", true);
			System.out.println("后台开启：" + ifipenservice + "\n" + "声音开启："
					+ isopenvoice + "\n" + "震动开启：" + isopenzhendong);

			openvoice = (Button) findViewById(R.id.openvoice);
			openzhendong = (Button) findViewById(R.id.openzhendong);
			openvoice.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cached flag is inverted first and the new value is committed, so the
					// next tap starts from what was stored.
					isopenvoice = !isopenvoice;
					if (isopenvoice) {
						openvoice.setBackgroundResource(R.drawable.switch_on);
						SharedPreferences.Editor sharedata = getSharedPreferences(
								USERFILE, MODE_PRIVATE).edit();
						sharedata.putBoolean("openvoice", true);
						sharedata.commit();
					} else {
						openvoice.setBackgroundResource(R.drawable.switch_off);
						SharedPreferences.Editor sharedata = getSharedPreferences(
								USERFILE, MODE_PRIVATE).edit();
						sharedata.putBoolean("openvoice", false);
						sharedata.commit();
					}
				}
			});
			openzhendong.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					isopenzhendong = !isopenzhendong;
					if (isopenzhendong) {
						openzhendong.setBackgroundResource(R.drawable.switch_on);
						SharedPreferences.Editor sharedata = getSharedPreferences(
								USERFILE, MODE_PRIVATE).edit();
						sharedata.putBoolean("openzhendong", true);
						sharedata.commit();
					} else {
						openzhendong
								.setBackgroundResource(R.drawable.switch_off);
						SharedPreferences.Editor sharedata = getSharedPreferences(
								USERFILE, MODE_PRIVATE).edit();
						sharedata.putBoolean("openzhendong", false);
						sharedata.commit();
					}
				}
			});
			// Initial switch images come from the values loaded above. Until a tap, the listeners
			// have not changed anything.
			if (isopenvoice) {
				openvoice.setBackgroundResource(R.drawable.switch_on);
			} else {
				openvoice.setBackgroundResource(R.drawable.switch_off);
			}

			if (isopenzhendong) {
				openzhendong.setBackgroundResource(R.drawable.switch_on);
			} else {
				openzhendong.setBackgroundResource(R.drawable.switch_off);
			}

			final Button isrempwdcheckbox = (Button) findViewById(R.id.rempwd);
			final Button isautologincheckbox = (Button) findViewById(R.id.autologin);

			isrempwdcheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isrempwd;
					// No field is cached here: the stored value is re-read on each tap and
					// inverted. For example, stored true gives isrempwd false, so switch_off is
					// shown and false is saved.
					if (MyToos.getRemPwd(KWTSettings.this)) {
						isrempwd = false;
					} else {
						isrempwd = true;
					}

					if (isrempwd) {
						isrempwdcheckbox
								.setBackgroundResource(R.drawable.switch_on);
					} else {
						isrempwdcheckbox
								.setBackgroundResource(R.drawable.switch_off);
					}
					MyToos.setRemPwd(KWTSettings.this, isrempwd);
				}
			});

			isautologincheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isautologin;
					if (MyToos.getAutoLogin(KWTSettings.this)) {
						isautologin = false;
					} else {
						isautologin = true;
					}

					if (isautologin) {
						isautologincheckbox
								.setBackgroundResource(R.drawable.switch_on);
					} else {
						isautologincheckbox
								.setBackgroundResource(R.drawable.switch_off);
					}
					MyToos.setAutoLogin(KWTSettings.this, isautologin);
				}
			});

			boolean isrempwd = MyToos.getRemPwd(this);
			boolean isautologin = MyToos.getAutoLogin(this);

			if (isrempwd) {
				isrempwdcheckbox.setBackgroundResource(R.drawable.switch_on);
			} else {
				isrempwdcheckbox.setBackgroundResource(R.drawable.switch_off);
			}

			if (isautologin) {
				isautologincheckbox.setBackgroundResource(R.drawable.switch_on);
			} else {
				isautologincheckbox
						.setBackgroundResource(R.drawable.switch_off);
			}

			final Button isuploadgpsbg = (Button) findViewById(R.id.gpsupload);
			isuploadgpsbg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isgpsbg;
					if (MyToos.getGPSbg(KWTSettings.this)) {
						isgpsbg = false;
					} else {
						isgpsbg = true;
					}

					if (isgpsbg) {
						isuploadgpsbg
								.setBackgroundResource(R.drawable.switch_on);
					} else {
						isuploadgpsbg
								.setBackgroundResource(R.drawable.switch_off);
					}
					// After saving, a broadcast with action "kszj.kwt.mainfriend" and short
					// Maintype 11 tells any receiver for that action that the background location
					// setting changed.
					MyToos.setGPSbg(KWTSettings.this, isgpsbg);

					// 通知主界面后台定位设置已变更
					Bundle cbundle = new Bundle();
					cbundle.putShort("Maintype",
							(short) 11);
					Intent cintent2 = new Intent();
					cintent2.putExtras(cbundle);
					cintent2.setAction("kszj.kwt.mainfriend");
					sendBroadcast(cintent2);
				}
			});

			if (MyToos.getGPSbg(this)) {
				isuploadgpsbg.setBackgroundResource(R.drawable.switch_on);
			} else {
				isuploadgpsbg.setBackgroundResource(R.drawable.switch_off);
			}

			RelativeLayout changepwd = (RelativeLayout) findViewById(R.id.changepassword);
			changepwd.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(KWTSettings.this,
							ChangePassword.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			
			RelativeLayout mylocation=(RelativeLayout) findViewById(R.id.mylocation);
			mylocation.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// CurrentLocation opens only when checkDingwei finds a provider enabled.
					// Otherwise a short toast asks the user to turn location on.
					if(checkDingwei()){
						Intent intent = new Intent(KWTSettings.this,
								CurrentLocation.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}else{
						Toast.makeText(KWTSettings.this, "定位功能未开启，请检查手机定位服务和网络定位功能是否打开", Toast.LENGTH_SHORT).show();
					}
				}
			});

			RelativeLayout checkUpdate = (RelativeLayout) findViewById(R.id.checkupdate);
			checkUpdate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The dialog is requested before the fetch starts, so the spinner covers the
					// network call.
					showProDialog("正在检查更新...");
					AutoUpdate au = new AutoUpdate();
					asyncGetversion(au);
				}
			});

			RelativeLayout tuisongmsg = (RelativeLayout) findViewById(R.id.tuisongmsg);
			tuisongmsg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(KWTSettings.this, TuiSongList.class);
					startActivity(it);
				}
			});

			TextView username = (TextView) findViewById(R.id.username);
			username.setText(MyToos.getUserName(this));

			TextView userarea = (TextView) findViewById(R.id.userarea);
			userarea.setText(MyToos.getUserAreaName(this));
			
			RelativeLayout clearchatmes = (RelativeLayout) findViewById(R.id.clearchatmes);
			clearchatmes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showClearChatMes();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when either the GPS or the network provider is enabled, and false only when
	 * both are off.
	 */
	public boolean checkDingwei(){
		String serviceName = Context.LOCATION_SERVICE;
		LocationManager locationManager =(LocationManager) getSystemService(serviceName);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
		    return true;
		} else {
			return false;
		}
	}

	/**
	 * The dialog is created on a new thread that prepares its own Looper, shows the dialog and
	 * then blocks in Looper.loop to process that dialog's messages. The dialog is cancelable, and
	 * its cancel listener does nothing.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(KWTSettings.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {							
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}

	/**
	 * doInBackground calls au.getVersion off the UI thread. onPostExecute runs on the UI thread,
	 * closes pdialog if it is set, and then parses the result.
	 */
	public void asyncGetversion(final AutoUpdate au) {
		AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = au.getVersion(KWTSettings.this);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				Log.v("KWT", "服务端版本号：" + result);
				if (pdialog != null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				// Only non-empty results containing "v=" are used, and substring(2) drops the
				// first two characters. For example, "v=1.5" gives 1.5. With an installed
				// versionName of "1.4", 1.4 < 1.5, so au.showUpdate runs with "1.5". Equal or
				// newer installed versions get a toast. A result that fails this check only closes
				// the dialog.
				if (result != null && !result.equalsIgnoreCase("")
						&& result.contains("v=") == true) {
					String version = result.substring(2);
					try {
						PackageInfo pinfo = getPackageManager()
								.getPackageInfo(getPackageName(), 0);
						String nowversion = pinfo.versionName;
						// Both versions are compared as doubles. A versionName that is not numeric
						// throws NumberFormatException, which is only printed, so the user sees no
						// message.
						double curversion = Double.valueOf(nowversion)
								.doubleValue();
						double netversion = Double.valueOf(version)
								.doubleValue();
						if (curversion < netversion) {
							au.showUpdate(KWTSettings.this, version);
						} else {
							Toast.makeText(KWTSettings.this,
									version + "已经是最新版本！" + "\n" + "当前版本："
											+ curversion, Toast.LENGTH_SHORT)
									.show();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		};
		mytask.execute();
	}

	/**
	 * Shows a title item, a confirm item and a cancel item. Only the confirm item overrides
	 * onClick: it opens DataBase, deletes all data, closes it, and then shows a toast.
	 */
	public void showClearChatMes() {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("您将清除所有的聊天记录", R.layout.custom_dialog_title));
		items.add(new DialogItem("确定", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				DataBase db = new DataBase(KWTSettings.this);
				db.open();
				db.deleteAllData();
				db.close();
				Toast.makeText(KWTSettings.this, "聊天记录已清除", Toast.LENGTH_SHORT).show();
			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	} 
}
