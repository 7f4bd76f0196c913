/*
 * Shows one site's statistics map, passed in the intent extra "info", as a fixed seven-row
 * read-only list drawn by TongJiKDInfoAdapter. It reuses the editkemusettings layout, sets its
 * title and hides the save and delete buttons. No network call is made: the screen shows exactly
 * the map it was started with, and row taps do nothing.
 */
package com.zenretec.kaowu.kaodiansettings;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class TongJiKDInfo extends MyActivity {

	private ListView lv;
	private LinearLayout myview;
	private ProgressDialog pdialog;
	private TongJiKDInfoAdapter sa;
	private HashMap<String, Object> info;
	private String errormes="";

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);       
		setContentView(R.layout.editkemusettings);
		TextView title=(TextView)this.findViewById(R.id.title);
		title.setText("考点统计信息");
		// The map arrives as a Serializable extra and is cast without a check; the adapter
		// dereferences it for every row, so the launching screen must supply it.
		info=(HashMap<String, Object>)getIntent().getSerializableExtra("info");
		init();
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button save=(Button)this.findViewById(R.id.saveinfo);
		Button delete=(Button)this.findViewById(R.id.deleteinfo);
		// GONE, rather than INVISIBLE, removes the buttons from the layout so they take no space.
		save.setVisibility(View.GONE);
		delete.setVisibility(View.GONE);
	
		setListView();
	}

	

	@Override
	protected void onResume() {
		// Does nothing beyond the superclass, since the data is fixed once the screen is created.
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setListView() {
		lv = new ListView(this);
		myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		myview.addView(lv, params);
		
		
		// The adapter is built once from the intent's map and is never refreshed.
		sa = new TongJiKDInfoAdapter(getApplicationContext(), info);
	

		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);
		lv.setAdapter(sa);

		// Rows only show values, so taps are accepted and ignored.
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}

		});

	}

	
	
	
}
