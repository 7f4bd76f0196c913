/*
 * Shows a list of choices passed in the launching intent and returns the tapped one to the caller.
 * init reads the "titlename" extra and the "data" list, wires the back button, and then calls
 * setListView. setListView puts a fresh ListView into the container layout, bound to a
 * SimpleAdapter that shows each entry's "name". A tap finishes with result code 0 and the entry's
 * "id" and "name" as "type" and "typename"; back finishes with -1 and no data.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class SearchConditionSelection_Child extends MyActivity {

	private ListView lv;
	private LinearLayout myview;
	ArrayList<HashMap<String, Object>> source;
	private SimpleAdapter sa;

	@Override
	public void onCreate()
	{
		// Must come before setContentView, because the platform rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conditiontypes);
		init();

	}

	public void init()
	{
		String titlename = getIntent().getStringExtra("titlename");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(titlename);

		// Unchecked cast. If the extra is absent, source is null and the list is left without an
		// adapter.
		source = (ArrayList<HashMap<String, Object>>) getIntent()
				.getSerializableExtra("data");

		myview = (LinearLayout) findViewById(R.id.mylayout);

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The caller tells a back press from a pick by result code: -1 here, 0 for a
				// selection.
				setResult(-1, null);
				finish();
			}

		});
		setListView();

	}

	public void setListView()
	{
		this.lv = new ListView(this);
		// Clearing the container first stops repeated calls from stacking several list views.
		this.myview.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		this.myview.addView(this.lv, params);
		// A null or empty list gets no adapter, so nothing is shown and no item click can fire.
		if ((this.source != null) && (this.source.size() > 0))
			this.sa = new SimpleAdapter(this, this.source,
					R.layout.childapp19, new String[] { "name" },
					new int[] { R.id.childname });
		else
			this.sa = null;

		// A cache colour hint of 0 is transparent, so the container background stays visible while
		// scrolling.
		this.lv.setCacheColorHint(0);
		this.lv.setVerticalScrollBarEnabled(false);
		this.lv.setDivider(getResources().getDrawable(R.drawable.line2));
		this.lv.setDividerHeight(1);
		this.lv.setAdapter(this.sa);
		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				Intent intent = new Intent();
				// arg2 indexes source directly because SimpleAdapter rows match source entries one
				// for one. An entry without "id" or "name" throws here, and this path has no
				// catch.
				intent.putExtra("type",source.get(arg2).get("id").toString());
				intent.putExtra("typename",source.get(arg2).get("name").toString());
				setResult(0, intent);
				finish();
			}
		});
	}
}
