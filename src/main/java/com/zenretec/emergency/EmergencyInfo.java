/*
 * Shows the full text of one emergency message and, when the server allows it, offers to re-send
 * it. onCreate reads the list row map ("info") and the message id from the Intent, binds the views
 * in init, then starts asyncGetTongJilist. That task calls getMessageList on a background thread
 * and hands the text back to onPostExecute, which adds the sender prefix, shows the text and calls
 * setRepeat. errormes, mesinfo and pdialog are shared between the background call and the UI
 * callbacks.
 */
package com.zenretec.emergency;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.kwt.TuiSongMes;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmergencyInfo extends MyActivity {
    private ProgressDialog pdialog;
    /**
     * Row map passed in from the list; onPostExecute takes the sender prefix from its "user"
     * entry.
     */
    HashMap<String, Object> data;
    private Button remes;
    private TextView info;
    /**
     * Set by getMessageList on the background thread; shown as a toast when the result is null.
     */
    private String errormes = "";
    /**
     * Raw message text from the server; it must be set before setRepeat runs, since setRepeat
     * reads its last character.
     */
    String mesinfo= "";
    @Override
    public void onCreate() {
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.emergencyinfo);
	data=(HashMap<String, Object>) getIntent().getSerializableExtra("info");
	// init must run before the task, because onPostExecute writes to info and remes.
	init();
	asyncGetTongJilist(getIntent().getStringExtra("id"));
    }
    
    
  // The last character of the message tells whether it may be re-sent (1) or not.
  public void setRepeat(){
     String tuismes= mesinfo;  
      // An empty mesinfo gives an empty sta, which hides the button. Example: "hi1" gives
      // "1".
      String sta=tuismes.length()==0 ? "" : tuismes.substring(tuismes.length()-1, tuismes.length());
      if(isInteger(sta)){
	 int repeat=Integer.valueOf(sta);
	// Only a final digit of 1 shows the button. Other digits, such as "hi7", and non-digits, such
	// as "hia", hide it.
	if(repeat==0){
	 remes.setVisibility(View.GONE); 
	}else if(repeat==1){
	 remes.setVisibility(View.VISIBLE); 
	}else{
	 remes.setVisibility(View.GONE); 
	}
      }else{
	remes.setVisibility(View.GONE); 
      }
	
  }
  
  /**
   * An empty string makes parseInt throw, so it returns false; this is how an empty mesinfo ends
   * up hiding the button.
   */
  public static boolean isInteger(String value) {
      boolean result = false;
      try {
	 Integer.parseInt(value);
	 result = true;
	 } catch (NumberFormatException e) {
	}
         return result;
  }
    
    
    
    public void init() {
	
	Button back = (Button) findViewById(R.id.back);
	back.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		EmergencyInfo.this.finish();
	    }
	});

	info=(TextView) findViewById(R.id.content);
	remes=(Button) findViewById(R.id.remes);
	remes.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// This local map hides the field. It sends the displayed text, which includes any sender
		// prefix, to TuiSongMes.
		HashMap<String, Object> data=new HashMap<String, Object>();
		data.put("Id", getIntent().getStringExtra("id"));
		data.put("Message", info.getText().toString());
		Intent it=new Intent(EmergencyInfo.this,TuiSongMes.class);
		it.putExtra("info", data);
		startActivity(it);
	    }
	});
    }

    public void asyncGetTongJilist(String id) {
	// Copied to a final local so the anonymous task can read it.
	final String fid=id;
	AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>() {
	    @Override
	    protected void onPostExecute(String result) {
		if (pdialog != null) {
		    pdialog.cancel();
		    pdialog.dismiss();
		    pdialog = null;
		}
		if (result != null) {
		    mesinfo=result;
		    String fuser=data.get("user").toString();
		    String mes=result;
		    // An empty sender or the literal "null" leaves the text as it is. Example: user "A"
		    // and result "hi" give "A:\n        hi".
		    if(fuser==null||fuser.length()==0||fuser.equalsIgnoreCase("null")){
			
		    }else{
			mes=fuser+":\n        "+result;
		    }
		    info.setText(mes);
		    setRepeat();
		} else {
		    Toast.makeText(EmergencyInfo.this, errormes, Toast.LENGTH_SHORT).show();
		}
	    }

	    @Override
	    protected void onPreExecute() {
		showProDialog("请稍后...");
	    }

	    @Override
	    protected String doInBackground(Void... params) {
		return getMessageList(fid);
	    }
	};
	mytask.execute();
    }

    public String getMessageList(String id) {
	String newslist="";
	// The id goes straight into the query string; the request is always page 1 with a limit of 20.
	String url = "http://push.example/pushmsgapis/msgre/_detail?id="+id+"&page=1&start=0&limit=20";
	url = MyToos.tranUrl(this, url);
	System.out.println(url);
	try {
	    HttpPost httpPost = new HttpPost(url);
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpResponse response = httpclient.execute(httpPost);
	    HttpEntity entity = response.getEntity();
	    String str = EntityUtils.toString(entity);
	    int status_code = response.getStatusLine().getStatusCode();
	    if (status_code == 200) {
		JSONArray jArr = new JSONArray();
		JSONObject jb = new JSONObject(str);
		// A missing errorCode or errorMessage key throws, and the catch below turns that into
		// null.
		int error = jb.getInt("errorCode");
		errormes = jb.getString("errorMessage");
		if (error == 0) {
		    // On success the message body comes from the errorMessage field, so errormes holds the
		    // same text.
		    newslist=errormes;
		} else {
		    newslist = null;
		}

	    } else {
		// A non-200 status gives a fixed failure text and null, whatever the body contains.
		errormes = "获取列表失败！";
		newslist = null;
	    }

	} catch (Exception e) {
	    System.out.println("get tongjilist error happened  ");
	    errormes = "获取信息失败！";
	    e.printStackTrace();
	    newslist = null;
	}

	return newslist;
    }

    /**
     * The dialog is built and shown on the UI thread.
     */
    public void showProDialog(final String mes) {
	// Called from onPreExecute on the UI thread, so runOnUiThread runs at once and pdialog is set
	// before onPostExecute can run.
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		pdialog = new ProgressDialog(EmergencyInfo.this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setTitle("");
		pdialog.setMessage(mes);
		pdialog.setIndeterminate(false);
		// The user may dismiss the spinner; the fetch still finishes and onPostExecute still
		// updates the screen.
		pdialog.setCancelable(true);
		pdialog.show();
	    }
	});
    }

}
