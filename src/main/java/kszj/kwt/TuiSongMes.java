/*
 * Shows one push message, passed in as the "info" map, and lets the user reply when the message
 * ends in the flag digit 1. init strips the trailing flag from Message and decides whether the
 * reply area is visible. Submit runs asyncReTuiSong, which calls reTuiSongmes off the UI thread
 * and toasts a fixed success or failure text.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TuiSongMes extends MyActivity {	
	private EditText remes;
	private Button submit;
	private TextView tuisongmes;
	private LinearLayout repeatlinear;
    private HashMap<String, Object> info;	
    private ProgressDialog pdialog;
    private String errormes="";
    private String tuismes;
    private String sta;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tuisonginfo);
		try {
			// info is the map TuiSongList put in the "info" extra; if it is missing, init fails on
			// first use and the exception is only printed.
			info=(HashMap<String, Object>)this.getIntent().getSerializableExtra("info");
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		}
	
	/**
	 * 执行初始化
	 */
	public void init(){		
		
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {			
				//退出
				TuiSongMes.this.finish();
			}});
		repeatlinear=(LinearLayout)findViewById(R.id.repeatlinear);
		tuisongmes=(TextView)findViewById(R.id.tsmes);
		remes=(EditText)findViewById(R.id.remes);
		submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input of only spaces counts as empty and sends no
				// request.
				String mes=remes.getText().toString().trim();
				if(mes.length()==0){
					Toast.makeText(TuiSongMes.this, "请输入回复内容！",                        
				               Toast.LENGTH_SHORT).show();
				}else{					
                    //回复推送信息
					asyncReTuiSong(mes);
				}
			}			
		});
		try {
			tuismes=info.get("Message").toString();
			//消息末位为0或1时去掉该标志位，为1时显示回复区域
			sta=tuismes.substring(tuismes.length()-1, tuismes.length());
			if(isInteger(sta)){
				int r=Integer.valueOf(sta);
				if(r==0){
					tuismes=tuismes.substring(0, tuismes.length()-1);
					repeatlinear.setVisibility(View.GONE);
				}else if(r==1){
					tuismes=tuismes.substring(0, tuismes.length()-1);
					repeatlinear.setVisibility(View.VISIBLE);
				}else{
					repeatlinear.setVisibility(View.GONE);
				}
			}else{
				tuismes=info.get("Message").toString();
				repeatlinear.setVisibility(View.GONE);
			}
			tuisongmes.setText(tuismes);
		} catch (Exception e) {		
			e.printStackTrace();
		} 

	}
	
	/**
	 * True when the whole string parses as a base-10 int, such as "7" or "-3"; "a" or "-" give
	 * false.
	 */
	public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
	
	/**
	 *异步回复推送数据信息 
	 */
	public void asyncReTuiSong(final String mes){
		AsyncTask<Void ,Void, Boolean>mytask=new AsyncTask<Void, Void, Boolean>(){			
			protected void onPostExecute(Boolean result) {				
				//让提示框消失
				if(pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
					pdialog=null;
				}	
				// result is the boxed value from reTuiSongmes, which always returns true or false,
				// so unboxing it here does not fail.
				if(result){
					Toast.makeText(TuiSongMes.this, "提交成功！",                        
				               Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(TuiSongMes.this, "提交失败！",                        
				               Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}		
			protected void onPreExecute() {
				String m="正在获取推送信息请稍后...";
				showProDialog(m);
				super.onPreExecute();
			}
			protected Boolean doInBackground(Void... params) {	
				//回复推送信息
				return reTuiSongmes(mes);
			}			
	    };	
	    mytask.execute();
	}
	
	/**
	 * 回复推送
	 * @return
	 */
	public boolean reTuiSongmes(String mes){
		// Returns true only for a 200 status with errorCode 0. Any other status, a nonzero
		// errorCode or any exception gives false, for example a body that is not JSON. errormes is
		// updated, but asyncReTuiSong shows its own fixed texts.
		boolean issuc=true;
		ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String, Object>>();
		// Id holds the int from getTuiSongPTList turned into text; both values are URL-encoded so
		// spaces, & and non-ASCII text stay intact in the query.
		String url="http://push.example/pushmsgapis/msgre/_Reply?id="+encodeParam(info.get("Id").toString())+"&msg="+encodeParam(mes);
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		try{				
			HttpPost httpPost=new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();	
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			String str=EntityUtils.toString(entity);
				
			//status_code == 200表示网络请求成功
			int status_code = response.getStatusLine().getStatusCode();
			if(status_code == 200){								
				JSONArray jArr=new JSONArray();
				JSONObject jb=new JSONObject(str);
				int error=jb.getInt("errorCode");
				errormes=jb.getString("errorMessage");
				if(error==0){
					
				}else{
					return false;
				}
			}else{
				errormes="提交失败！";
				return false;
			}
		}catch(Exception e){
			System.out.println("get tuisonglist error happened  ");
			errormes="提交失败！";
			e.printStackTrace();
			issuc=false;
		}
		return issuc;
	}
	
	private static String encodeParam(String value){
		try {
			// Every Java platform supports UTF-8, so the catch branch is not expected to run; its
			// single-argument encode uses the default charset.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}
	
	/**
	 * 进行等待提示
	 */
	public void showProDialog(final String mes){
				runOnUiThread(
	      	       new Runnable(){  
		          public void run() {  
		        	// Built on the UI thread and stored in pdialog, which onPostExecute cancels
		        	// and clears.
		        	pdialog = new ProgressDialog(TuiSongMes.this);
		        	pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        	pdialog.setTitle("");
		        	pdialog.setMessage(mes);
		        	pdialog.setIndeterminate(false);  
		        	pdialog.setCancelable(true);
		        	pdialog.show(); 
		        	
		          }  
		    } );  
	}

	
	
}
