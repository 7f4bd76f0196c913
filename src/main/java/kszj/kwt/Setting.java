/*
 * Presents app settings backed by the SharedPreferences file named by USERFILE and by MyToos.
 * onCreate reads the stored flags, attaches check listeners that commit each change straight back,
 * and only then sets the boxes to the stored values. Other buttons open the location screen, the
 * password-change screen and the update check. The update check shows a spinner from a separate
 * Looper thread through showProDialog. asyncGetversion then fetches the server version in the
 * background and compares it with the installed versionName on the UI thread, closing the shared
 * pdialog first.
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
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zenretec.baidumap.CurrentLocation;
import com.zenretec.version.AutoUpdate;

import kszj.tools.MyToos;

public class Setting extends MyActivity {

	/**
	 * 用户的基本配置信息,存储在本地
	 */
	public static final String USERFILE = "userinfomation";
	private CheckBox openservice;
	private CheckBox openvoice;
	private CheckBox openzhendong;
	/**
	 * Written by the thread in showProDialog and read in onPostExecute on the UI thread; it stays
	 * null until that thread creates the dialog.
	 */
	private ProgressDialog pdialog;
	int IntentGPS = 0x100;

	@Override
	protected void onResume() {
		// Refreshes only the background-service box from storage each time the screen resumes; the
		// voice and vibration boxes keep their current state. openservice must already be assigned
		// by onCreate when this runs.
		SharedPreferences sharedata1 = getSharedPreferences(USERFILE, 0);
		boolean ifipenservice = sharedata1.getBoolean("openservice", false);
		openservice.setChecked(ifipenservice);
		super.onResume();
	}

	public void onCreate() {
		setContentView(R.layout.setting);
		// 获取提醒信息
		SharedPreferences sharedata1 = getSharedPreferences(USERFILE, 0);
		boolean ifipenservice = sharedata1.getBoolean("openservice", false);
		// Defaults differ: a missing openservice key reads false, while missing openvoice and
		// openzhendong keys read true.
		boolean isopenvoice = sharedata1.getBoolean("openvoice", true);
		boolean isopenzhendong = sharedata1.getBoolean("openzhendong", true);
		System.out
				.println("后台开启：" + ifipenservice + "\n声音开启：" + isopenvoice
						+ "\n震动开启：" + isopenzhendong);
		openservice = (CheckBox) findViewById(R.id.openservice);
		openvoice = (CheckBox) findViewById(R.id.openvoice);
		openzhendong = (CheckBox) findViewById(R.id.openzhendong);
		// The three listeners are attached before the setChecked calls below, so whenever a stored
		// value changes a box's state, the listener fires and commits that same value again.
		openservice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openservice", true);
					edit.commit();
				} else {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openservice", false);
					edit.commit();
				}
			}
		});
		openvoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openvoice", true);
					edit.commit();
				} else {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openvoice", false);
					edit.commit();
				}
			}
		});
		openzhendong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openzhendong", true);
					edit.commit();
				} else {
					SharedPreferences sharedata = getSharedPreferences(
							USERFILE, 0);
					SharedPreferences.Editor edit = sharedata.edit();
					edit.putBoolean("openzhendong", false);
					edit.commit();
				}
			}
		});
		// With no saved keys, a voice or vibration box that the layout starts unchecked becomes
		// checked here, and its listener then commits true, persisting the default.
		openservice.setChecked(ifipenservice);
		openvoice.setChecked(isopenvoice);
		openzhendong.setChecked(isopenzhendong);

		final CheckBox isrempwdcheckbox = (CheckBox) findViewById(R.id.rempwd);
		final CheckBox isautologincheckbox = (CheckBox) findViewById(R.id.autologin);
		// Remember-password and auto-login are stored through MyToos rather than the USERFILE keys
		// above; as with the other boxes, their listeners are set before the stored values are
		// applied.
		isrempwdcheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						MyToos.setRemPwd(Setting.this, isChecked);
					}

				});

		isautologincheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						MyToos.setAutoLogin(Setting.this, isChecked);
					}

				});
		boolean isrempwd = MyToos.getRemPwd(this);
		boolean isautologin = MyToos.getAutoLogin(this);
		isrempwdcheckbox.setChecked(isrempwd);
		isautologincheckbox.setChecked(isautologin);
		
		//定位
		Button dingwei = (Button)findViewById(R.id.dingwei);
		dingwei.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Reuses a CurrentLocation instance already in the task, if there is one, by
				// bringing it to the front.
				Intent pos = new Intent(Setting.this, CurrentLocation.class);
				pos.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(pos);
			}
		});
		
		//修改密码
		Button changepassword = (Button)findViewById(R.id.changepassword);
		changepassword.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(Setting.this, ChangePassword.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		//检查更新
		Button cheupdate = (Button)findViewById(R.id.checkUpdate);
		cheupdate.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				// The spinner is started first; onPostExecute later closes it only if pdialog has
				// been set by then.
				showProDialog("正在检查更新...");
				AutoUpdate au = new AutoUpdate();
				asyncGetversion(au);
			}
		});
	}

	//查看是否打开了位置提供商
	public boolean checkDingwei()
	{
		// Reports only whether the network location provider is enabled; the GPS provider is not
		// consulted.
		String serviceName = Context.LOCATION_SERVICE;
		LocationManager locationManager = (LocationManager) getSystemService(serviceName);
		boolean onenet = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return onenet;
	}

	public void showProDialog(final String mes) {
		// The dialog is built on a new thread, which needs its own message queue from
		// Looper.prepare to create a dialog off the UI thread; Looper.loop then keeps serving that
		// queue on this thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				Setting.this.pdialog = new ProgressDialog(Setting.this);

				Setting.this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				Setting.this.pdialog.setTitle("");
				Setting.this.pdialog.setMessage(mes);
				Setting.this.pdialog.setIndeterminate(false);

				// Cancelable with a no-op cancel listener, so pressing back only hides the spinner
				// and does not stop the version check.
				Setting.this.pdialog.setCancelable(true);
				Setting.this.pdialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						});
				Setting.this.pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}
	
	// 从服务器端获取最新版本信息
		public void asyncGetversion(final AutoUpdate au)
		{
			// doInBackground runs au.getVersion off the UI thread; onPostExecute then runs on the
			// UI thread, where dialogs and toasts can be touched.
			AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
				protected void onPostExecute(String result) {
					Log.v("KWT", "服务端版本号：" + result);
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
					}
					// Only a non-empty result containing "v=" is handled; null, empty or other
					// responses just close the spinner and show nothing.
					if (result != null && !result.equalsIgnoreCase("")&&result.contains("v=")) {
						// Drops the first two characters, turning "v=1.2" into "1.2" for the
						// comparison.
						result=result.substring(2);
						try {
							String version = "0";
							PackageInfo pinfo = getPackageManager()
									.getPackageInfo(getPackageName(), 0);
							version = pinfo.versionName;
							// This is string equality ignoring case, not numeric ordering: with
							// "1.2" installed, a server value of "1.2" shows the up-to-date toast,
							// and any other string, such as "1.3", calls showUpdate.
							if(!result.equalsIgnoreCase(version)){
								au.showUpdate(Setting.this, result);
							}else{
								Toast.makeText(Setting.this, result+"已经是最新版本！", Toast.LENGTH_SHORT).show();
							}
						} catch (PackageManager.NameNotFoundException e) {
							// Looks up this app's own package info; if the lookup fails, the trace
							// is printed and nothing is shown.
							e.printStackTrace();
						}
					}
				}

				protected String doInBackground(Void... params) {
					return au.getVersion(Setting.this);
				}
			};
			mytask.execute();
		}
}
