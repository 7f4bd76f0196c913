/*
 * Shows the stored history of scans, one row per record with a name, an ID card and a pass flag,
 * and lets the user clear it. onCreate builds the screen, wires the buttons in init, then fills
 * the list in setData. Confirming the clear dialog calls MyToos.initZKSInfo and reruns setData, so
 * the list is rebuilt from the store right away.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

/**
 * 扫描历史记录
 * */
public class KCHistory extends MyActivity {

	private ListView lv;

	@Override
	public void onCreate() {

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.kchistory);
		init();
		setData();
	}

	public void init() {

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		Button clear = (Button) findViewById(R.id.clear);
		// lv must be assigned here before setData runs, since onCreate and the confirm button both
		// rely on it.
		lv = (ListView) findViewById(R.id.list);
		clear.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				Dialog alertDialog = new AlertDialog.Builder(KCHistory.this)
						.setTitle("您确认要清除手机上的扫描数据？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										MyToos.initZKSInfo(KCHistory.this);
										setData();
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
				alertDialog.show();
			}
		});

	}

	public void setData() {

		String dt = MyToos.getZKSInfo(KCHistory.this);
		// An empty stored string hides the list and shows a "no data" toast instead of building an
		// adapter.
		if (dt.length() != 0) {

			ArrayList<HashMap<String, Object>> source = new ArrayList<HashMap<String, Object>>();

			// Records are split on "@@" and their fields on "@", in the order name, idcard, allow;
			// e.g. "A@123@1@@B@456@0" gives two rows. A record with fewer than three fields throws
			// here.
			String[] li = dt.split("@@");
			for (int i = 0; i < li.length; i++) {

				HashMap map = new HashMap();
				map.put("name", li[i].split("@")[0]);
				map.put("idcard", li[i].split("@")[1]);
				map.put("allow", li[i].split("@")[2]);
				source.add(map);
			}

			// Each call creates a new adapter that replaces the old one, so every rerun rebuilds
			// the whole list.
			KCHistoryListAdapter sa = new KCHistoryListAdapter(KCHistory.this,
					source);
			lv.setAdapter(sa);
			lv.setDivider(getResources().getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);
		} else {

			lv.setVisibility(View.GONE);
			Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
		}
	}
}
