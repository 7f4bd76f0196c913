/*
 * Lists saved records from the local DataBase, filtered by a keyword typed in a search bar that
 * sits in the list header. setData re-queries through getOfflineApps and rebuilds the adapter
 * whenever a search runs, the search is cleared, or the clear button empties the table. The
 * keywords field holds the active filter between these calls. Tapping a record passes its content
 * string to ZhunKZInfo under the "info" extra.
 */
package com.zenretec.zhunkaozheng;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;

public class ZhunKZHistory extends MyActivity {

	/**
	 * Rows from the last query; each map is read by its "content" key here and by its "time" key
	 * in the adapter.
	 */
	private ArrayList<HashMap<String, Object>> apps;

	private ZhunKZHistorylistAdapter sa;
	private ListView lv;

	private ProgressDialog pdialog;

	private View header;

	private EditText keywordss;
	private String keywords = "";

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zhunkaozhenghistorylist);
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

		Button clear = (Button) findViewById(R.id.cleardata);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes every record, then re-queries so the list shows what remains.
				clearHistory();
				setData();

			}
		});
		lv = (ListView) findViewById(R.id.list);
		setData();
	}

	public void setData() {
		getOfflineApps();

		// The adapter is cleared before the header check, so on the first call the header is added
		// while no adapter is set. header stays non-null afterwards, so it is added only once.
		lv.setAdapter(null);
		if (header == null) {
			setListViewHeader();
			lv.addHeaderView(header);
		}

		if (apps != null && apps.size() > 0) {
			sa = new ZhunKZHistorylistAdapter(ZhunKZHistory.this, apps);
			
			lv.setAdapter(sa);
			lv.setDivider(getResources().getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg3 is the row id. The header row has a negative id, and data rows take
					// getItemId from the adapter, which is the index into apps. Tapping the first
					// record (list position 1) therefore gives id 0.
					if (arg3 < 0) {
						return; // the search bar row
					}
					Intent it = new Intent(ZhunKZHistory.this, ZhunKZInfo.class);
					it.putExtra("info", apps.get((int) arg3).get("content").toString());
					startActivity(it);
				}

			});

		} else {
			lv.setAdapter(null);
			Toast.makeText(this, "没有历史数据！", Toast.LENGTH_SHORT).show();
		}

	}

	public void getOfflineApps() {
		try {
			DataBase db = new DataBase(this);
			db.open();

			// The search result replaces the unfiltered one. If querySearchZKZ throws, apps keeps
			// the unfiltered rows from queryAllZKZ; if open or queryAllZKZ throws, apps keeps its
			// earlier contents.
			apps = db.queryAllZKZ();
			apps = db.querySearchZKZ(keywords);
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearHistory() {
		try {
			DataBase db = new DataBase(this);
			db.open();
			long reuslt = db.deleteZKZAllData();
			db.close();
			// The success toast appears only when at least one row was deleted.
			if (reuslt > 0) {
				Toast.makeText(this, "清除成功!", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void setListViewHeader() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = mInflater.inflate(R.layout.searchbarlinear, null, false);

		keywordss = (EditText) header.findViewById(R.id.searchedittext);
		Button canclebt = (Button) header.findViewById(R.id.searchbarcancle);

		keywordss.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action applies the trimmed text as the filter. Returning false
				// leaves the event unconsumed, so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);// 隐藏虚拟键盘
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					keywords = keywordss.getText().toString().trim();
					setData();
				}
				return false;
			}
		});

		canclebt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Clears both the text box and the stored filter before re-querying.
					keywordss.setText("");
					keywords = "";
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);// 隐藏虚拟键盘
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					setData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void asyncGetData() {
		AsyncTask<Void, Void, Void> mytask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPostExecute(Void result) {
			}

			@Override
			protected void onPreExecute() {
				// 异步显示进度条
				showProDialog("请稍后...");
			}

			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}

		};
		mytask.execute();
	}

	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The dialog is built on a new thread that gets its own Looper. loop() then keeps
				// that thread processing its message queue until the looper is quit.
				Looper.prepare();
				pdialog = new ProgressDialog(ZhunKZHistory.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();

				Looper.loop();

			}
		});
		t.start();
	}

}
