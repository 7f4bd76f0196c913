/*
 * Screen that lets a signed-in user change their password. A click on the change button checks the
 * three fields in order, builds a signing string from the request fields and Login.sessionKey,
 * hashes it with getMD5Str and passes the hash to asyncChangePwd. That runs changePassword off the
 * UI thread to post the form and read a JSON reply. It then shows a success or failure dialog on
 * the UI thread. The back button only finishes the activity.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePassword extends MyActivity{

	@Override
	public void onCreate() {
	    // The window feature must be requested before setContentView, or Android throws. The
	    // buttons that buttommenu and menuSet look up exist only after the layout is set, so this
	    // order is required.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changepassword);
		this.buttommenu();
		this.menuSet();
		
		
	}
	public void menuSet()
	{
		Button change = (Button)this.findViewById(R.id.changepassword);
		change.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				EditText lastpassword = (EditText)ChangePassword.this.findViewById(R.id.lastpassword);
                EditText newpassword = (EditText)ChangePassword.this.findViewById(R.id.newpassword);
                EditText repeatpasswor = (EditText)ChangePassword.this.findViewById(R.id.repeatpassword);
                String lp = lastpassword.getText().toString();
                String np = newpassword.getText().toString();
                String rp = repeatpasswor.getText().toString();
                // The checks run in a fixed order, and only the first one that fails shows a
                // centered long toast. Nothing is sent unless every check passes, and a field
                // holding only spaces counts as filled.
                if(lp.equalsIgnoreCase(""))
                {
                	Toast toast = Toast.makeText(ChangePassword.this.getApplicationContext(), "请输入旧密码！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 ,0);
					toast.show();
					
                }else
                if(np.equalsIgnoreCase(""))
                {
                	Toast toast = Toast.makeText(ChangePassword.this.getApplicationContext(), "请输入新密码！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 ,0);
					toast.show();
					
                }
                else
                if(rp.equalsIgnoreCase(""))
                {
                	Toast toast = Toast.makeText(ChangePassword.this.getApplicationContext(), "请输入确认密码！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 ,0);
					toast.show();
					
                }else
                if(!np.equals(rp))
                {
                	Toast toast = Toast.makeText(ChangePassword.this.getApplicationContext(), "两次密码输入不正确请重新输入！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0 ,0);
					toast.show();
					
                }else
                {
                	// 调用接口修改密码
                	String session_key =  Login.sessionKey;
                	String method = "user/ChangePasswd";
                	String api_key = "android";
                	String call_id = "1310544496";
                	String format = "json";
                	String verson = "v=0.1";
                	// Parameters are listed as name=value pairs joined by & in alphabetical name
                	// order (api_key, call_id, format, method, newPasswd, oldPasswd, session_key,
                	// v), followed by a trailing constant. The MD5 hex digest of this string
                	// becomes the sig field sent with the request.
                	String strlist = "api_key="+api_key+"&call_id="+call_id+"&format="+format+"&method="+method+"&newPasswd="+np 
                	+"&oldPasswd="+lp+"&session_key="+session_key+"&"+verson+"&YOUR_API_SECRET";
                	String sig = getMD5Str(strlist);
                	asyncChangePwd(sig,lp, np,session_key);
                	
                }
			}
		});
	}
	/**
	 * Runs changePassword inside an AsyncTask so the network call happens on a background thread,
	 * and onPostExecute shows the dialog back on the UI thread. Each click creates and executes a
	 * new task, because an AsyncTask instance can run only once.
	 */
	public void asyncChangePwd(final String sig,final String oldPasswd, final String newPasswd,final String session_key)
	{
		AsyncTask<Void, Void, Boolean> myTask = new AsyncTask<Void, Void, Boolean>() {  
		      
		    // 处理后  
		       @Override  
		       protected void onPostExecute(Boolean result) { 	  
		    	   // Both outcomes show a one-button dialog whose button only closes it; the form
		    	   // fields keep what the user typed.
		    	   if(result == true)
		    	   {
					    Dialog dialog = new AlertDialog.Builder(ChangePassword.this).setTitle("").setMessage("恭喜您修改密码成功！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
					
							dialog.cancel();
							dialog.dismiss();
						}
						}).create();
						dialog.show();
		    	   }else
		    	   {
					    Dialog dialog = new AlertDialog.Builder(ChangePassword.this).setTitle("").setMessage("修改密码失败！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
					
							dialog.cancel();
							dialog.dismiss();
						}
						}).create();
						dialog.show();
		    		   
		    	   }
		       }  
		  
		       @Override  
		       protected Boolean doInBackground(Void... params) { 
		           return changePassword(sig,oldPasswd,newPasswd,session_key);
		       }  
		          
		   };  
		   myTask.execute();  
	}
	/**
	 * Posts the parameters as a UTF-8 form and reads the whole reply body as a string before
	 * parsing it. Returns true only when the JSON has errorCode 0 and a result equal to 'true' in
	 * any letter case. Any other code, a missing key, a non-JSON body or a network exception gives
	 * false, and exceptions are caught and printed.
	 */
	public Boolean changePassword(String sig,String oldPasswd,String newPasswd,String session_key)
	{	
	    try
	    {
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("api_key", "android"));
	        params.add(new BasicNameValuePair("call_id","1310544496"));
	        params.add(new BasicNameValuePair("format", "json"));
	        params.add(new BasicNameValuePair("method", "user/ChangePasswd"));
	        params.add(new BasicNameValuePair("session_key",session_key));
	        params.add(new BasicNameValuePair("sig",sig));	
	        params.add(new BasicNameValuePair("v", "0.1"));	
	        params.add(new BasicNameValuePair("oldPasswd", oldPasswd));
	        params.add(new BasicNameValuePair("newPasswd",newPasswd));
	        HttpPost httpPost=new HttpPost("http://exam-service.example:8080/v0.1/user/ChangePasswd?");
	        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(httpPost);
	        HttpEntity entity = response.getEntity(); 
	        String str = EntityUtils.toString(entity);
	        // The HTTP status is only printed. Success is decided from the JSON body alone, so an
	        // error page that is not JSON ends in the catch and returns false.
	        int status_code = response.getStatusLine().getStatusCode(); 
	        System.out.println("修改密码："+status_code+"  "+str);
            JSONArray myArray = new JSONArray();  
            JSONObject jb = new JSONObject(str);
		    // getInt and getString throw when the key is absent, and the catch turns that into
		    // false.
		    int error = jb.getInt("errorCode");
		    jb.getString("errorMessage");
		    if(error == 0)
		    {
			   if(jb.getString("result").equalsIgnoreCase("true"))
				    return true;
			   else
				return false;
		    }
		    else
		      return false;
	    }catch(Exception e)
		{	System.out.println("change Password error happened  ");
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 进行MD5加密
	 */
	private  String getMD5Str(String str) {
	    MessageDigest messageDigest = null;
	    byte[] byteArray = null;
	    try {
	      messageDigest = MessageDigest.getInstance("MD5");
	      messageDigest.reset();
	      messageDigest.update(str.getBytes("UTF-8"));
	      
	    } catch (NoSuchAlgorithmException e) {
	      System.out.println("NoSuchAlgorithmException caught!");
	      System.exit(-1);
	    } catch (UnsupportedEncodingException e) {
	      e.printStackTrace();
	    }
	    
	    byteArray = messageDigest.digest();
	    
	    StringBuffer md5StrBuff = new StringBuffer();
	    
	    // Each byte becomes two lowercase hex digits. Masking with 0xFF turns a negative byte such
	    // as -1 into 255, which prints as 'ff'. A value below 16 such as 0x0A prints as the single
	    // digit 'a', so a '0' is put in front to give '0a'. The 16-byte digest therefore yields 32
	    // characters.
	    for (int i = 0; i < byteArray.length; i++) {
	      if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
	        md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
	      else
	        md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
	    }
	   
	    return md5StrBuff.toString();
	  }
	public void buttommenu()
	{
		 // The back button closes this screen without sending anything.
		 Button back = (Button)this.findViewById(R.id.back);
			
		 back.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					ChangePassword.this.finish();
					
				}
			});
	}

	
}
