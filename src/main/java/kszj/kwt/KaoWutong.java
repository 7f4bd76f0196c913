/*
 * Shows the main layout and provides static helpers that other activities call to confirm exit and
 * to check the SD card. Exit dialogs are built as DialogItem lists passed to
 * Tools.createCustomDialog, and their confirm item calls Quit. Quit marks the user as not logged
 * in and sends three broadcasts so that listening components can shut down.
 */
package kszj.kwt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.util.ArrayList;

import kszj.tools.MyToos;

public class KaoWutong extends MyActivity {
	@Override
	public void onCreate() {
		setContentView(R.layout.main);
	}

	public static void showExit(final Activity activity) {
		showExitDia(activity);
	}

	/**
	 * This variant shows the caller's message with only a confirm item and no cancel item.
	 */
	public static void showExit(final Activity activity, String mes) {
		showExitDia(activity, mes);
	}

	public static void showExitDia(final Activity activity) {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem("确定要退出程序吗？", R.layout.custom_dialog_title));
		items.add(new DialogItem("确定", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				Quit(activity);
			}
		});
		items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(activity, items, R.style.CustomDialogNew);
	}

	public static void showExitDia(final Activity activity, String mes) {
		ArrayList<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new DialogItem(mes, R.layout.custom_dialog_title));
		items.add(new DialogItem("确定", R.layout.custom_dialog_buttom) {
			@Override
			public void onClick() {
				Quit(activity);
			}
		});
		Tools.createCustomDialog(activity, items, R.style.CustomDialogNew);
	}

	/**
	 * The logged-in flag is saved as false before any broadcast goes out. The broadcasts are the
	 * package-name action ending in ".ExitListenerReceiver", "kszj.kwt.chatsexit", and
	 * "kszj.kwt.location" with TStype 15 and destid -1. Quit itself does not finish the activity.
	 */
	public static void Quit(Activity activity) {

		MyToos.saveIsonLogin(activity, false);
		
		Intent intent = new Intent(
				activity.getApplicationContext().getPackageName()
						+ ".ExitListenerReceiver");
		activity.getApplicationContext().sendBroadcast(intent);

		Intent intent2 = new Intent();
		intent2.setAction("kszj.kwt.chatsexit");
		activity.sendBroadcast(intent2);

		// 通知定位模块
		Bundle bundle = new Bundle();
		bundle.putShort("TStype", (short) 15);
		bundle.putInt("destid", -1);

		Intent intent3 = new Intent();
		intent3.putExtras(bundle);
		intent3.setAction("kszj.kwt.location");
		activity.sendBroadcast(intent3);

	}

	/**
	 * Returns true only when the external storage state is MEDIA_MOUNTED. Otherwise it shows an
	 * alert and returns false at once, without waiting for the user to dismiss it.
	 */
	public static boolean CheckSDcard(Context contex) {
		boolean hassd = true;
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

		} else {
			AlertDialog dialog = new AlertDialog.Builder(contex)
					.setTitle("")
					.setMessage("您的手机未安装SD存储卡！请插上SD后再试！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
							dialog.dismiss();
						}
					}).create();// 创建
			dialog.show();
			hassd = false;
		}
		return hassd;
	}
}
