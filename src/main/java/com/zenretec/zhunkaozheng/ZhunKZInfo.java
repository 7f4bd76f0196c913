/*
 * Shows one record passed in the "info" extra. The text before "@@" goes to PicLoad as the image
 * path, and the rest is split at "|" and shown one field per line.
 */
package com.zenretec.zhunkaozheng;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.PicLoad;

public class ZhunKZInfo extends MyActivity {
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zhunkaozheng2);
		init();

	}

	public void init() {
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		String[] resultdatas = getIntent().getStringExtra("info").split("@@");
		String imgurl = resultdatas[0];
		// For "X@@A|B" the text becomes "A\nB\n", with a newline after the last field. An extra
		// without "@@" has no resultdatas[1], so this line throws.
		resultdatas = resultdatas[1].split("\\|");
		String showmes = "";
		for (int i = 0; i < resultdatas.length; i++) {
			showmes = showmes + resultdatas[i] + "\n";
		}

		TextView productText = (TextView) findViewById(R.id.TextView01);
		productText.setText(showmes);

		ImageView img = (ImageView) findViewById(R.id.img);
		PicLoad.setImg_DownFile_ForPath(this, img, imgurl);

	}
}
