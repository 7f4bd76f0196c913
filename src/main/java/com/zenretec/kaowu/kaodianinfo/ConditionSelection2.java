/*
 * An activity that shows six exam conditions (year, exam type, exam name, subject, exam area and
 * exam site) and hands the chosen ids back to its caller. init wires the back and save buttons and
 * then calls getDefaultData, which restores earlier choices that MyToos saved. setListView
 * rebuilds the list from the selected* fields. Tapping a row opens a chooser for a result, using
 * the row position as the request code. onActivityResult stores the answer, clears the choices
 * that depend on it and redraws the list.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenretec.kaowu.kaodiansettings.CitySelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionSelection2 extends MyActivity {
	/**
	 * Display names that setListView builds for the adapter; nulls are stored as "" because the
	 * adapter calls toString on every value.
	 */
	private HashMap<String, Object> info;

	private LinearLayout myview;

	private ListView lv;

	private ConditionSelectionAdapter sa;

	/**
	 * Current choices as strings. Null or "" means unset. Subject, site and type may hold "-1" as
	 * a default, and a "-1" site pairs with the name 全部数据.
	 */
	private String selectedisleaf;
	private String selectedkaoqu;
	private String selectedkaoquid;
	private String selectedkstypeid;
	private String selectedkstypename;
	private String selectedkskmid;
	private String selectedkskmname;
	private String selectedyearid;
	private String selectedyearname;
	private String selectedksnameid;
	private String selectedksname;
	private String selectedkdid;
	private String selectedkdname;

	/**
	 * Read from the starting intent. When it is 1, an unset subject stays null, so save asks for a
	 * subject; otherwise it defaults to "-1".
	 */
	private int kmtag=0;


	private String errormes = "";
	private String BaseUrl ="http://service.example/KwglApi/kaodianSetting/ListByTree?node=";

	/**
	 * These codes equal the list row positions (year 0 … site 5), so
	 * startActivityForResult(intent, position) and onActivityResult agree on which field to
	 * update.
	 */
	private static final int URLTYPE_KSYEAR = 0;
	private static final int URLTYPE_KSTYPE = 1;
	private static final int URLTYPE_KSNAME = 2;
	private static final int URLTYPE_KSKEMU = 3;
	private static final int URLTYPE_KSKQ = 4;
	private static final int URLTYPE_KSKD = 5;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// The area chooser returns a Bundle with leaf/id/text keys, unlike the other
				// choosers' named extras.
				if (requestCode == URLTYPE_KSKQ) {
					Bundle bd = data.getExtras();
					if (bd == null) {
						return;
					}
					selectedisleaf = bd.getString("leaf");
					selectedkaoquid = bd.getString("id");
					selectedkaoqu = bd.getString("text");
					// A new area invalidates any chosen site, so the site falls back to "-1" and
					// the all-data name.
					selectedkdid = "-1";
					selectedkdname = "全部数据";
				} else  if(requestCode==URLTYPE_KSYEAR){   //考试年度
					// A new year resets the area, exam, type name and subject, because each
					// depends on the higher levels.
					selectedyearid=data.getStringExtra("selectedyearid");
					selectedyearname=data.getStringExtra("selectedyearname");
					selectedisleaf="";
					selectedkaoquid="";
					selectedkaoqu = "";
					selectedksnameid="";
					selectedksname="";
					selectedkstypename="";
					selectedkskmid="";
					selectedkskmname="";
					selectedkdid="-1";
					selectedkdname="全部数据";
				} else if(requestCode==URLTYPE_KSTYPE){//考试类别
					selectedkstypeid=data.getStringExtra("selectedkstypeid");
					selectedkstypename=data.getStringExtra("selectedkstypename");
					selectedisleaf="";
					selectedkaoquid="";
					selectedkaoqu = "";
					selectedksnameid="";
					selectedksname="";
					selectedkskmid="";
					selectedkskmname="";
					selectedkdid="-1";
					selectedkdname="全部数据";
				} else if(requestCode==URLTYPE_KSNAME){//考试名称
					selectedksnameid=data.getStringExtra("selectedksnameid");
					selectedksname=data.getStringExtra("selectedksname");
					selectedisleaf="";
					selectedkaoquid="";
					selectedkaoqu = "";
					selectedkskmid="";
					selectedkskmname="";
					selectedkdid="-1";
					selectedkdname="全部数据";
				} else if(requestCode==URLTYPE_KSKEMU){//考试科目
					selectedkskmid=data.getStringExtra("selectedkskmid");
					selectedkskmname=data.getStringExtra("selectedkskmname");
					selectedisleaf="";
					selectedkaoquid="";
					selectedkaoqu = "";
					selectedkdid="-1";
					selectedkdname="全部数据";
				} else if(requestCode==URLTYPE_KSKD){//考点
					selectedkdid=data.getStringExtra("selectedkdid");
					selectedkdname=data.getStringExtra("selectedkdname");
				}
				// Redraw so the rows show the new names.
				setListView();
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Even on cancel, an area result that carries data is accepted; other cancelled codes
			// only redraw.
			if (data != null) {
				if (requestCode == URLTYPE_KSKQ) {
					Bundle bd = data.getExtras();
					if (bd == null) {
						return;
					}
					selectedisleaf = bd.getString("leaf");
					selectedkaoquid = bd.getString("id");
					selectedkaoqu = bd.getString("text");
					selectedkdid = "-1";
					selectedkdname = "全部数据";
				}
				setListView();

			}
		}

	}

	@Override
	public void onCreate() {
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tongjikdcondition);
		// Any exception during setup is only printed, so the screen stays as far as it got.
		try {
			init();
			setListView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init() {
		myview = (LinearLayout) findViewById(R.id.mylayout);
		// kmtag is read before getDefaultData, which uses it to pick the subject default.
		kmtag=getIntent().getIntExtra("kmtag", 0);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		Button save = (Button) findViewById(R.id.savecity);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in the order area, exam, subject, site, and the first unset one shows
				// a toast and stops the save. With kmtag 0, a subject of "-1" passes.
				if(selectedisleaf==null||selectedkaoquid==null||selectedkaoqu==null||selectedisleaf.equalsIgnoreCase("")
						||selectedkaoquid.equalsIgnoreCase("")||selectedkaoqu.equalsIgnoreCase("")){
					Toast.makeText(ConditionSelection2.this, "请选择考区", Toast.LENGTH_SHORT).show();
					return;
				}
				if(selectedksnameid==null||selectedksnameid.equalsIgnoreCase("")){
					Toast.makeText(ConditionSelection2.this, "请选择考试",Toast.LENGTH_SHORT).show();
					return;
				}
				if(selectedkskmid==null||selectedkskmid.equalsIgnoreCase("")){
					Toast.makeText(ConditionSelection2.this, "请选择考试科目",Toast.LENGTH_SHORT).show();
					return;
				}
				if(selectedkdid==null||selectedkdid.equalsIgnoreCase("")){
					Toast.makeText(ConditionSelection2.this, "请选择考点",Toast.LENGTH_SHORT).show();
					return;
				}
				Intent resultdata=new Intent();
				Bundle bd = new Bundle();
				bd.putString("leaf", selectedisleaf);
				bd.putString("kqid", selectedkaoquid);
				bd.putString("kqname", selectedkaoqu);
				bd.putString("kaodianid", selectedkdid);
				bd.putString("ksid", selectedksnameid);
				bd.putString("kmid", selectedkskmid);
				resultdata.putExtras(bd);
				// The selections are sent with RESULT_CANCELED, carried in the Bundle.
				setResult(RESULT_CANCELED,resultdata);
				finish();
			}
		});
		// Runs last, so the setListView call in onCreate shows the restored values.
		getDefaultData();
	}

	/**
	 * A fresh ListView and adapter are built on each call rather than refreshing the old ones.
	 */
	public void setListView() {
		info = new HashMap<String, Object>();
		info.put("leaf",selectedisleaf==null?"":selectedisleaf);
		info.put("kqid",selectedkaoquid==null?"":selectedkaoquid);
		info.put("selectedkaoqu",selectedkaoqu==null?"":selectedkaoqu);
		info.put("selectedkstypename",selectedkstypename==null?"":selectedkstypename);
		info.put("selectedksname",selectedksname==null?"":selectedksname);
		info.put("selectedkskmname",selectedkskmname==null?"":selectedkskmname);
		info.put("selectedyearname",selectedyearname==null?"":selectedyearname);
		info.put("selectedkdname",selectedkdname==null?"":selectedkdname);

		lv=new ListView(this);

		// Clears the previous list so only the new one remains in the container.
		myview.removeAllViews();
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		myview.addView(lv, lp);
		sa = new ConditionSelectionAdapter(getApplicationContext(), info);
		// A transparent cache hint stops the list drawing a solid background while it scrolls.
		lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);
		lv.setDividerHeight(0);
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(ConditionSelection2.this, ConditionTypes.class);
				Intent intentcitylist;
				// The position doubles as the chooser's condition type and, below, as the request
				// code.
				intent.putExtra("conditiontype", position);
                if(position==0){
                    intent.putExtra("titlename", "请选择考试年度");
                }else if(position==1){
                    intent.putExtra("titlename", "请选择考试类别");
                }   else  if(position==2){
					// The exam list needs both type and year. getDefaultData fills an empty type
					// with "-1", so usually only a missing year blocks this.
					if(selectedkstypeid==null||selectedkstypeid.equalsIgnoreCase("")){
						Toast.makeText(ConditionSelection2.this, "请选择考试类别",Toast.LENGTH_SHORT).show();
						return;
					}
					if(selectedyearid==null||selectedyearid.equalsIgnoreCase("")){
						Toast.makeText(ConditionSelection2.this, "请选择考试年份",Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("titlename", "请选择考试");
                    intent.putExtra("requestpam1", selectedkstypeid);
                    intent.putExtra("requestpam2", selectedyearid);
                }  else if (position==3){
					// The subject list is fetched per exam, so an exam must be chosen first.
					if(selectedksnameid==null||selectedksnameid.equalsIgnoreCase("")){
						Toast.makeText(ConditionSelection2.this, "请选择考试",Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("titlename", "请选择考试科目");
					intent.putExtra("requestpam1", selectedksnameid);
				} else if(position==4){
					// The area row uses CitySelection, with request code 4, which is the same as
					// its position.
					intentcitylist = new Intent(ConditionSelection2.this, CitySelection.class);
					startActivityForResult(intentcitylist, URLTYPE_KSKQ);
					return;
				}   else {
					// The site list needs the area id, its leaf flag and the subject; a subject of
					// "-1" passes this check.
					if(selectedkaoquid==null||selectedisleaf==null||selectedkaoquid.equalsIgnoreCase("")||selectedisleaf.equalsIgnoreCase("")){
						Toast.makeText(ConditionSelection2.this, "请选择考区",Toast.LENGTH_SHORT).show();
						return;
					}
					if(selectedkskmid==null||selectedkskmid.equalsIgnoreCase("")){
						Toast.makeText(ConditionSelection2.this, "请选择科目",Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("titlename", "请选择考试考点");
					intent.putExtra("requestpam1", selectedkaoquid);
					intent.putExtra("requestpam2", selectedisleaf);
					intent.putExtra("requestpam3", selectedkskmid);
				}
				startActivityForResult(intent, position);
			}
		});
	}

	/**
	 * Blocking POST to BaseUrl plus "root". The first node of the returned JSON array becomes the
	 * current area and is also saved as the default area. Returns true only in that case; on
	 * failure it returns false and errormes holds a message.
	 */
	public boolean getBaseData(){
		List<HashMap<String, Object>> kqlist=new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> kdlist=new ArrayList<HashMap<String, Object>>();
		String requrl=BaseUrl+"root";
		requrl=MyToos.tranUrl(this, requrl);
		boolean flag=false;
		try{
			HttpPost httpRequest =new HttpPost(requrl);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			String temp = EntityUtils.toString(entity);
			int flag2 = response.getStatusLine().getStatusCode();
			HashMap<String, Object> invalue;
			if (flag2 == 200)
			{
			    // A literal "[]" body counts as no data; any other zero-length array also returns
			    // false, without setting errormes.
			    if (temp.equalsIgnoreCase("[]")) {
                    flag = false;
                    errormes = "没有相关数据";
                } else {
                    JSONArray array = new JSONArray(temp);
                    if(array.length()<=0){
                        flag=false;
                    }else{
                        JSONObject obj = array.getJSONObject(0);
                        invalue = new HashMap<String, Object>();
                        // The id comes from an int and leaf becomes "true" or "false", the same
                        // string form the rest of the class keeps.
                        selectedkaoquid=obj.getInt("id")+"";
                        selectedisleaf=obj.getBoolean("leaf")?"true":"false";
                        selectedkaoqu=obj.getString("text");

                        MyToos.SaveKaoqu(this,selectedkaoqu,selectedkaoquid,selectedisleaf);
                        MyToos.SaveDefaultArea(this,selectedkaoqu,selectedkaoquid,selectedisleaf);
                        flag=true;
                    }
                }
			}	else{
				flag=false;
				errormes="获取考区失败！";
			}
		}catch(Exception e){
			// Network or JSON failures all end here and return false.
			flag=false;
			System.out.println("get citylist error happened  ");
			errormes="获取考区列表失败！";
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Restores saved choices, then fills gaps: the area from the saved default area, the subject
	 * as "-1" (or null when kmtag is 1), the site as "-1" with the all-data name, and the type as
	 * "-1".
	 */
	public void getDefaultData(){
		selectedisleaf = MyToos.getSavedKaoquLeaf(this);
		selectedkaoquid = MyToos.getSavedKaoquId(this);
		selectedkaoqu = MyToos.getSavedKaoquName(this);
		selectedkdid = MyToos.getSavedKaodianId(this);
		selectedksnameid = MyToos.getSavedKaoShiId(this);
		selectedksname = MyToos.getSavedKaoShiName(this);
		selectedyearid = MyToos.getSavedKSYearId(this);
		selectedyearname = MyToos.getSavedKSYearName(this);
		selectedkstypeid = MyToos.getSavedKSTypeId(this);
		selectedkstypename = MyToos.getSavedKSTypeName(this);
		selectedkskmid = MyToos.getSavedKeMuId(this);
		selectedkskmname = MyToos.getSavedKeMuName(this);
		selectedkdid = MyToos.getSavedKaodianId(this);
		selectedkdname = MyToos.getSavedKaodianName(this);


		// The default area is the one getBaseData stores through SaveDefaultArea.
		if (selectedkaoquid == null
				|| selectedkaoquid.equalsIgnoreCase("")) {
			selectedisleaf = MyToos.getSavedDefaultAreaLeaf(this);
			selectedkaoquid = MyToos.getSavedDefaultAreaId(this);
			selectedkaoqu = MyToos.getSavedDefaultAreaName(this);
		}
		if (selectedkskmid == null || selectedkskmid.equalsIgnoreCase("")) {
			// For example, with kmtag 1 and no saved subject the id stays null, so save shows
			// 请选择考试科目; with kmtag 0 it becomes "-1" and save accepts it.
			if(kmtag==1){
				selectedkskmid=null;
			}else{
				selectedkskmid = "-1";
			}
		}
		if (selectedkdid == null
				|| selectedkdid.equalsIgnoreCase("")) {
			selectedkdid = "-1";
			selectedkdname = "全部数据";
		}
		if (selectedkstypeid == null
				|| selectedkstypeid.equalsIgnoreCase("")) {
			selectedkstypeid = "-1";
		}
	}
}
