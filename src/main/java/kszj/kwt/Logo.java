/*
 * Shows the logo full screen, and a background thread waits two seconds, starts Login and closes
 * this screen. The back key is consumed so the splash cannot be left early.
 */
package kszj.kwt;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * 类名：Logo
 * 内容：启动界面
 * 简介：启动界面，2秒后自动连接到登录界面
 *
 */

public class Logo extends MyActivity {
	// 下面是一个简单的计时函数。2秒之后，跳转到登录界面
	private Thread mSplashThread;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/* 启动界面屏蔽返回键 */
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
     * 设置启动画面，2秒后跳转到登录界面
     * */
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.logo);

		// Sleeps off the UI thread so the layout stays drawn during the wait.
		mSplashThread = new Thread() {
			public void run() {
				try {
					sleep(2000);
					Intent it = new Intent(Logo.this, Login.class);
					startActivity(it);
					Logo.this.finish();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				// Runs even after an interrupt, so the splash always closes.
				Logo.this.finish();
			}
		};
		mSplashThread.start();
	}
}
