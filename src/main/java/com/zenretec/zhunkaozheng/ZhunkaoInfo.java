/*
 * Scans a QR code, decrypts its text with DESUtil and, when the text has a photo part and an info
 * part split by "@@", shows the info lines and photo. It then stores the text once in the local
 * database. Scanning happens in CaptureActivity, which returns to onActivityResult with request
 * code 1. The history button opens the saved entries.
 */
package com.zenretec.zhunkaozheng;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.Zxing.Demo.CaptureActivity;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DESUtil;
import kszj.tools.DataBase;
import kszj.tools.MyToos;
import kszj.tools.PicLoad;

/**
 * 准考证信息：扫描准考证二维码（DES 加密的 "照片地址@@项1|项2|…"），显示并保存到本地（ZhunKZHistory 查看）。
 */
public class ZhunkaoInfo extends MyActivity {

	private TextView infotext;
	private ImageView img;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zhunkaozheng);
		init();
	}

	public void init() {
		infotext = (TextView) findViewById(R.id.TextView01);
		img = (ImageView) findViewById(R.id.img);
		((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.qrcodecscan)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ZhunkaoInfo.this, CaptureActivity.class), 1);
			}
		});
		((Button) findViewById(R.id.history)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ZhunkaoInfo.this, ZhunKZHistory.class));
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 matches the scanner launch in init; other results are left to super.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String content = null;
			try {
				// Any failure, including a null result intent, leaves content null and is reported
				// as a wrong code.
				content = DESUtil.decode(MyToos.getDesPassword(), intent.getStringExtra("SCAN_RESULT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Text without "@@" splits into a single part and is rejected; "p@@x|y" gives two
			// parts and is accepted.
			if (content == null || content.split("@@").length < 2) {
				infotext.setText("非准考证二维码，请重新扫描！");
				Toast.makeText(this, "非准考证二维码，请重新扫描！", Toast.LENGTH_SHORT).show();
			} else {
				showInfo(content);
				DataBase db = new DataBase(this);
				db.open();
				// The same scanned text is inserted only once, so rescanning a ticket adds no
				// duplicate.
				if (!db.queryhasZKZdata(content)) {
					db.insertZKZ(content);
				}
				db.close();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void showInfo(String content) {
		String[] resultdatas = content.split("@@");
		String showmes = "";
		// The pipe is escaped because split takes a regular expression; "x|y" becomes the lines
		// "x" and "y".
		for (String s : resultdatas[1].split("\\|")) {
			showmes = showmes + s + "\n";
		}
		infotext.setText(showmes);
		// The first part is used as the image's path or address for PicLoad.
		PicLoad.setImg_DownFile_ForPath(this, img, resultdatas[0]);
	}
}
