/*
 * Shows one candidate's details and records an allow or refuse decision. init reads the intent
 * extras and builds label/value rows either from JSON via getResult or by splitting offline text
 * against LABELS. It then sets the name, fills the header views and list adapter, and wires three
 * buttons. Both decision buttons go through check, which stores name, idcard and the flag via
 * MyToos and finishes with RESULT_OK. Back finishes without setting a result.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考场审核结果：显示考生信息，审核通过或不通过后记入审核记录（KCHistory），以 RESULT_OK 返回。
 * extras: idcard；info 为服务器返回的 [{label,value}]（isnet=true）或离线数据 "姓名@身份证@字段1##字段2…"；ksname。
 */
public class SearchResult_ZhunKaoZheng extends MyActivity {

	// 离线数据各字段的名称，次序同 OfflineApps 存入的数据
	private static final String[] LABELS = { "考试名称", "准考证号", "考试科目", "考试日期", "考试时间",
			"考点", "报考职位", "职位代码", "座位号", "考场号" };

	/**
	 * Starts empty so check still has a value when the online data has no 姓名 row.
	 */
	private String name = "";
	private String idcard = "";

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchchengji_result_zhunkaozheng);
		init();
	}

	public void init() {
		idcard = getIntent().getStringExtra("idcard");
		String info = getIntent().getStringExtra("info");
		String ksname = getIntent().getStringExtra("ksname");
		ArrayList<HashMap<String, Object>> source;
		// A missing isnet extra counts as false, so info is then parsed as offline text.
		if (getIntent().getBooleanExtra("isnet", false)) {
			source = getResult(info);
			// Unparseable JSON becomes an empty list so the loop and the adapter still work.
			if (source == null) {
				source = new ArrayList<HashMap<String, Object>>();
			}
			for (HashMap<String, Object> row : source) {
				// If several rows carry this label, the last one wins.
				if ("姓名".equals(row.get("label"))) {
					name = row.get("value").toString();
				}
			}
		} else {
			source = new ArrayList<HashMap<String, Object>>();
			// For "N@I@A##B##C", li[0] is the name and li[1] is not used here, since idcard comes
			// from its own extra. li[2] splits into three fields labelled 考试名称, 准考证号 and 考试科目.
			String[] li = info.split("@");
			name = li[0];
			if (li.length > 2) {
				String[] fields = li[2].split("##");
				for (int i = 0; i < fields.length; i++) {
					// Fields past the ten LABELS get an empty label rather than an index error.
					source.add(row(i < LABELS.length ? LABELS[i] : "", fields[i].trim()));
				}
				// The first field fills the header only when no ksname extra was passed.
				if (ksname == null && fields.length > 0) {
					ksname = fields[0];
				}
			}
		}

		((TextView) findViewById(R.id.kaoshengname)).setText("姓名：" + name);
		((TextView) findViewById(R.id.idcard)).setText("身份证：" + idcard);
		((TextView) findViewById(R.id.ksname)).setText(ksname == null ? "" : ksname);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(new SearchResult_ZhunKaoZhengListAdapter(this, source));

		((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.allow)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check(1);
			}
		});
		((Button) findViewById(R.id.refuse)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check(0);
			}
		});
	}

	/** 记录审核结果：1 通过，0 不通过 */
	public void check(int allow) {
		// Runs before setResult and finish, so the record is stored before the caller sees
		// RESULT_OK.
		MyToos.addZKSInfo(this, name, idcard, allow);
		setResult(RESULT_OK);
		finish();
	}

	private static HashMap<String, Object> row(String label, String value) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("label", label);
		map.put("value", value);
		return map;
	}

	/** 把 [{label,value}] 转为列表数据，不能解析时返回 null */
	public static ArrayList<HashMap<String, Object>> getResult(String datastr) {
		try {
			JSONArray jarray = new JSONArray(datastr);
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			// If one element lacks label or value, getString throws and the whole parse returns
			// null, not a partial list.
			for (int t = 0; t < jarray.length(); t++) {
				JSONObject jb0 = jarray.getJSONObject(t);
				data.add(row(jb0.getString("label"), jb0.getString("value")));
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
