/*
 * Lets a user review an exam site's absence figures, edit the absent count and submit it to the
 * server. The site map arrives as a serializable intent extra, is shown through
 * QuekaoInfoAdapter2, and is the shared state every step reads. Tapping row 4 asks for a number,
 * writes it into the map under qkrs and rebuilds the list. Saving first runs checkData on that
 * map; an AsyncTask then shows a progress dialog and posts the update off the main thread. Back on
 * the UI thread it dismisses the dialog and either finishes the activity or toasts the error text
 * left in errormes.
 */
package com.zenretec.kaowu.kaodianinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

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

public class QuekaoInfo extends MyActivity {
	/**
	 * Site record from the launching intent; changeInfo edits it in place, and validation and both
	 * requests read it.
	 */
	private HashMap<String,Object> info;
	private QuekaoInfoAdapter2 sa; 
	private ListView lv;
	private LinearLayout myview;
	/**
	 * Message shown on failure; the background request sets it and onPostExecute reads it after
	 * the request returns.
	 */
	private String errormes="";
	/**
	 * Spinner dialog shared between showProDialog, which creates it on its own thread, and the
	 * post-execute handlers, which dismiss it.
	 */
	private ProgressDialog pdialog;
	public static ArrayList<HashMap<String,Object>> source;
	private String BaseUrl="http://kaowu.example/KwglApi/kdInfo/";
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.quekaoinfo);
		TextView title=(TextView)findViewById(R.id.title);
		title.setText("缺考上报");
		// The extra must have been put as a HashMap<String,Object>; otherwise this cast throws
		// ClassCastException.
		info=(HashMap<String,Object>)getIntent().getSerializableExtra("info");
		init();
	}
	public void init()
	{
		myview=(LinearLayout)findViewById(R.id.mylayout);
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				QuekaoInfo.this.finish();
			}
		});
		Button save=(Button)findViewById(R.id.saveinfo);
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless validation passes; checkData shows its own toast when it
				// fails.
				if(checkData())
				   asyncSaveInfo();
			}
		});
		setListView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setListView()
	{
		// Each call builds a new ListView and adapter and replaces the container's content, so
		// calling it again after info changes shows the new values.
		lv=new ListView(this);
    	myview.removeAllViews();
	    ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    myview.addView(lv,params);
	    sa=new QuekaoInfoAdapter2(getApplicationContext(),info);
	    // A zero cache color hint keeps the list background transparent while scrolling.
	    lv.setCacheColorHint(0);
		lv.setVerticalScrollBarEnabled(false);//去掉ListView的滚动条
		lv.setDivider(getResources().getDrawable(R.drawable.line2));
		lv.setDividerHeight(1);//制造分割线
		lv.setAdapter(sa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Only row 4, the absent-count row, opens an editor; taps on other rows do
				// nothing.
				if(arg2==4)
				{
					final EditText inputmes=new EditText(QuekaoInfo.this);
					// Numeric input admits only digits, but an empty entry still reaches
					// changeInfo and is rejected later by checkData.
					inputmes.setInputType(InputType.TYPE_CLASS_NUMBER);
		    		Dialog ad = new AlertDialog.Builder(QuekaoInfo.this).setTitle("请输入缺考人数！")   // 标题
		    		                .setView(inputmes)  
		    		                .setPositiveButton("确定",new DialogInterface.OnClickListener() {//添加确定按钮
		    		    						
		    		    						@Override
		    		    						public void onClick(DialogInterface dialog, int which) {
		    		    							
		    		    							String mes=inputmes.getText().toString().trim();
		    		    							
		    		    							// The trimmed text is stored as typed; it is
		    		    							// validated only when saving.
		    		    							changeInfo(mes);
		    		    							
		    		    						}
		    		    				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
		    		    						dialog.dismiss();
									}
								}).create();           // 创建
		    		             
		    		    			 ad.show(); 
				}
				
			}
		});
	}
	public void showProDialog(final String mes) {
		// The dialog is created on a fresh thread that prepares and runs its own Looper, and that
		// thread keeps looping to serve the dialog while the AsyncTask continues.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(QuekaoInfo.this);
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
	public boolean checkData()
	{
		// The absent count must be present and non-empty, and it must parse as an int.
		String qkrsStr= info.get("qkrs").toString();
		if(qkrsStr==null||qkrsStr.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), "请设置缺考人数", Toast.LENGTH_SHORT).show();
			return false;
        }
        else if(!isIntData(qkrsStr))
		{
        	Toast.makeText(getApplicationContext(), "缺考人数必须为数字", Toast.LENGTH_SHORT).show();
			return false;
			
		}
		// A missing or non-integer expected count is treated as 0, so any absent count above 0 is
		// then rejected. For example, qkrs 30 against ykrs 25 fails, while 25 against 25 passes.
		String ykrsStr=info.get("ykrs") == null?"0":info.get("ykrs").toString();
		int ykrs=isIntData(ykrsStr)?Integer.valueOf(ykrsStr):0;
		int qkrs=Integer.valueOf(info.get("qkrs") == null?"0":info.get("qkrs").toString());
		if(qkrs>ykrs)
		{
			Toast.makeText(getApplicationContext(), "缺考人数大于应考人数请重新输入", Toast.LENGTH_SHORT).show();
			return false;
			
		}
		return true;
	}
	public void asyncSaveInfo()
	{
		AsyncTask<Void, Void, Boolean> mytask=new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected void onPostExecute(Boolean result) {
				System.out.println("返回内容："+result);
				// Dismissing the dialog and clearing the field lets the next task create a new
				// one.
				if(pdialog!=null)
				{
	        		pdialog.cancel();
	        		pdialog.dismiss();
	        		pdialog=null;
	        	}
				// On success the screen closes. On failure errormes holds either the server's
				// errorMessage or the fixed text from saveInfo's catch.
				if(result)
	        	{
					Toast.makeText(QuekaoInfo.this, "缺考上报成功", Toast.LENGTH_SHORT).show();
					QuekaoInfo.this.finish();
	        	}
	        	else {
					Toast.makeText(QuekaoInfo.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在保存缺考信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return saveInfo();
			}
			
		};
		mytask.execute();
	}
	public void asyncDeleteInfo()
	{
		AsyncTask<Void, Void, Boolean> mytask=new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected void onPostExecute(Boolean result) {
				if(pdialog!=null)
				{
	        		pdialog.cancel();
	        		pdialog.dismiss();
	        		pdialog=null;
	        	}
				if(result)
	        	{
					
					Toast.makeText(QuekaoInfo.this, "删除考点成功", Toast.LENGTH_SHORT).show();
					QuekaoInfo.this.finish();
	        	}
	        	else {
					Toast.makeText(QuekaoInfo.this, errormes, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				showProDialog("正在删除考点信息请稍后...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteInfo();
			}
			
		};
		mytask.execute();
	}
	public Boolean saveInfo() {
		Boolean b;
		// The record id and the absent count are sent as query parameters on a POST with no body,
		// and the URL passes through MyToos.tranUrl before use.
		String url=BaseUrl+"updateKdcontainKs?Id="+info.get("id").toString()+"&qkrs="+info.get("qkrs").toString();
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
    	try {
 		   
 		    HttpPost httpPost = new HttpPost(url);
 			DefaultHttpClient httpclient = new DefaultHttpClient();
 		    HttpResponse response = httpclient.execute(httpPost);
 		    HttpEntity entity = response.getEntity();
 		   String responseStr  = EntityUtils.toString(entity);
 		   System.out.println(responseStr);
 		   
 		   // Success needs both HTTP 200 and errorCode 0 in the JSON body. A 200 reply also copies
 		   // errorMessage into errormes; any other status returns false and leaves errormes as it
 		   // was.
 		   if(response.getStatusLine().getStatusCode()==200)
 		   {
 			  JSONArray ja=new JSONArray();
 			  JSONObject jb=new JSONObject(responseStr);
 			  int error=jb.getInt("errorCode");
 			  errormes=jb.getString("errorMessage");
 			  b=error==0?true:false;
 		   }
 		   else
 		   {
 			   b=false;
 		   }
 		  } 
 		  catch (Exception e)
 		  {
 			  // Any network or JSON failure yields false with a fixed message.
 			  System.out.println("get quekaoxinxi error happened  ");
 			 errormes="保存缺考信息失败！";
 			  e.printStackTrace();
 			  b=false;
 		  }
		return b;
	}
	public Boolean deleteInfo() {
		Boolean b;
		// Deletion looks up the record id under the key Id.
		String url=BaseUrl+"deletekaodian?Id="+info.get("Id").toString();
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
    	try {
 		   
 		    HttpPost httpPost = new HttpPost(url);
 			DefaultHttpClient httpclient = new DefaultHttpClient();
 		    HttpResponse response = httpclient.execute(httpPost);
 		    HttpEntity entity = response.getEntity();
 		   String responseStr  = EntityUtils.toString(entity);
 		   System.out.println(responseStr);
 		   
 		   // Uses the same success rule as saveInfo: status 200 and errorCode 0.
 		   if(response.getStatusLine().getStatusCode()==200)
 		   {
 			  JSONArray ja=new JSONArray();
 			  JSONObject jb=new JSONObject(responseStr);
 			  int error=jb.getInt("errorCode");
 			  errormes=jb.getString("errorMessage");
 			  b=error==0?true:false;
 			  
 		   }
 		   else
 		   {
 			   b=false;
 		   }
 		  } 
 		  catch (Exception e)
 		  {
 			  System.out.println("get kemulist error happened  ");
 			 errormes="删除科目信息失败！";
 			  e.printStackTrace();
 			  b=false;
 		  }
		return b;
	}
	public String getTitle(int index)
	{
		// Maps indexes 0 to 9 to site-field labels and returns an empty string for any other
		// index.
		String title="";
		switch (index) {
		case 0:
			title="考点名称";
			break;
		case 1:
			title="考点地址";
			break;
		case 2:
			title="经度";
			break;
		case 3:
			title="纬度";
			break;
		case 4:
			title="主考姓名";
			break;
		case 5:
			title="主考职务";
			break;
		case 6:
			title="主考电话";
			break;
		case 7:
			title="副主考姓名";
			break;
		case 8:
			title="副主考电话";
			break;
		case 9:
			title="最大教室数";
			break;
		default:
			break;
		}
		return title;
	}
	public void changeInfo(final String mes) {
		    // Writes straight into the shared info map, then rebuilds the list so the new adapter
		    // shows the value.
		    info.put("qkrs", mes);
		    setListView();
		}
	public boolean isIntData(String data)
	{
		// Returns true only when Integer.parseInt accepts the text. "12" and "-3" pass; "1.5", an
		// empty string, "3000000000" (beyond int range) and null all fail.
		boolean b=true;
		try {
			double datad=Integer.parseInt(data);
			b=true;
		
		
	}catch(Exception e)
	{
		 b=false;
	}
		return b;
	}
}
