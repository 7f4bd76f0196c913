/*
 * Shows a device's picture list, lets the user open a picture, and sends device commands to a
 * server. The device id from the starting intent goes into every JSON request, which is posted as
 * the form field "request". onCreate calls init, which finds the pull-to-refresh list, then
 * asyncGetPiclist, whose result fills source and sets up the list through initListView.
 * Pull-to-refresh and load-more run loadData on a worker thread and hand the page to _Handler on
 * the UI thread. Tapping a row downloads the picture to external storage and opens it through
 * openFile. Fields such as source, pageIndex, errormes, pdialog and lastfilename are shared by the
 * UI thread and the background work.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;
import com.zenretec.sclistview.LikeNeteasePull2RefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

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

public class XMTPicList  extends MyActivity{
	private ListView listView;
	/**
	 * Rows of the list, each a map with the keys picTime, picType and picUrl. asyncGetPiclist
	 * replaces the whole list, load-more appends to it, and refresh clears and refills it. The
	 * adapters hold this list, so each change must be followed by notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String, Object>> source;
	private LinearLayout myview;
	private Context mcontext;
	private ProgressDialog pdialog;
	private XMTPicAdapter adapter;
	private String devid;
	/**
	 * Page number sent as pageNo by getPicList, which reads this field. Callers must set it first:
	 * refresh resets it to 1, and load-more increments it before fetching.
	 */
	private int pageIndex=1;
	/**
	 * First visible row saved before a footer load-more, so the scroll position can be restored
	 * after rows are added.
	 */
	private int nowplace=0;
	/**
	 * Written by getPicList and actionFun on background threads, then shown in a toast on the UI
	 * thread. It holds either the server's errorDesc or a local message.
	 */
	private String errormes="";
	/**
	 * Set by the refresh menu item so that the next successful asyncGetPiclist shows a toast. It
	 * is cleared again after that toast.
	 */
	private boolean isshow=false;
	private ProgressDialog dialog;
	/**
	 * Full path of the latest download target. openFile and the download's failure path use it to
	 * open or delete the file.
	 */
	private String lastfilename;
	private LikeNeteasePull2RefreshListView pullListView;
	
	/**
	 * Message codes for _Handler. LOAD_DATA_FINISH marks an appended page and REFRESH_DATA_FINISH
	 * marks a reloaded first page.
	 */
	final static private int LOAD_DATA_FINISH = 10;
    final static private int REFRESH_DATA_FINISH = 11;

	@Override
	public void onCreate() {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xmtpiclist); 
		
		TextView title=(TextView) findViewById(R.id.title);
		String titlename=getIntent().getStringExtra("devname");
		title.setText(titlename);
		
		mcontext = this;
		// If the extra is missing, devid stays null and string concatenation writes the text null
		// into the JSON requests.
		devid=this.getIntent().getStringExtra("deviceId");
		// init must run before asyncGetPiclist, because initListView does nothing while
		// pullListView is null.
		init();	
		asyncGetPiclist();
	}
	
	public void init(){
		pullListView=(LikeNeteasePull2RefreshListView)this.findViewById(R.id.lv3);
		Button back=(Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){			 
			@Override
			public void onClick(View v) {
			    finish();
			}	
		});
		
		Button actionbt=(Button)findViewById(R.id.action);
		actionbt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				showSelectItem();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean rtn=false;
        // Back finishes the activity and returns true to consume the key; other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
       	    finish();
       	    rtn=true;
        }else{
    	    rtn= super.onKeyDown(keyCode, event);
        }
        return rtn;
    }

	/**
	 * Replaces the children of myview with a new ListView that pages through a clickable footer
	 * and downloads a picture when a row is tapped.
	 */
	public void setListView(){
		try {
			if(pdialog!=null){
	    		pdialog.cancel();pdialog.dismiss();pdialog=null;	    		
	    	}
			listView =new ListView(this);	
			myview.removeAllViews();
			ViewGroup.LayoutParams lf=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			myview.addView(listView , lf);
			LayoutInflater inflater =(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	       	final View foot = inflater.inflate(R.layout.listview_footer, null,false); 
	       	
	       	foot.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The position is saved and the page number bumped before the fetch, so
					// getPicList asks for the next page.
					nowplace=listView.getFirstVisiblePosition();
		   			pageIndex++;
		   			showProDialog("\u6b63\u5728\u83b7\u53d6\u7167\u7247\u5217\u8868...");
		   			ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String,Object>>();
		   			ArrayList<HashMap<String, Object>> morenews=getPicList();
		   			// A null or empty page means there is nothing more, so the footer is removed
		   			// and no further page can be requested from it.
		   			if(morenews!=null&&morenews.size()>0){
		   				source.addAll(morenews);
		   				if(pdialog!=null){
		   		    		pdialog.cancel();pdialog.dismiss();pdialog=null;	    		
		   		    	}
			   			adapter.notifyDataSetChanged();
			   			listView.setSelectionFromTop(nowplace, 0);
		   			}else{
		   				if(pdialog!=null){
		   		    		pdialog.cancel();pdialog.dismiss();pdialog=null;	    		
		   		    	}
		   				Toast.makeText(XMTPicList.this, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\uff01",
								Toast.LENGTH_SHORT).show();
		   				listView.removeFooterView(foot);	
		   			}		
				}
			});
			// The footer appears only when the first load gave 10 or more rows. For example, 10
			// rows show it and 9 rows do not.
			if(source.size()>9){
				listView.addFooterView(foot);	
			}
			adapter=new XMTPicAdapter(this,source,listView);
			listView.setCacheColorHint(0);
			listView.setVerticalScrollBarEnabled(false);
			listView.setDivider(getApplicationContext().getResources().getDrawable(R.drawable.line2));
			listView.setDividerHeight(1);
			listView.setAdapter(adapter);			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if(!MyActivity.checkNetworkInfo(XMTPicList.this)){
						return;
					}
						
					// arg2 is the tapped position and indexes source directly, since no header is
					// added; the footer has its own click listener.
					String filepath=source.get(arg2).get("picUrl").toString();
					asyncDownLoad(filepath);
				}	
			});
			listView.setSelectionFromTop(nowplace, 0);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the dialog on a new thread that stays in Looper.loop until the dialog is dismissed,
	 * giving the dialog a looper of its own. The dismiss calls elsewhere reach it through pdialog.
	 */
	public void showProDialog(final String mes) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare(); 
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(XMTPicList.this);
				// Quitting the looper on dismiss ends Looper.loop below, so the helper thread
				// exits. Each call starts a new thread and overwrites pdialog, so only the newest
				// dialog can be reached through the field.
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				// A cancelled dialog is also dismissed, so the back key ends the helper thread as
				// well.
				pdialog.setCancelable(true);
				pdialog.show();
				Looper.loop();
		}
		});
		t.start();
	}
	
	
	/**
	 * Returns one page of rows, or null whenever there is nothing to show. Null comes back when
	 * the result is empty, errorCode is not 0, the status is not 200, or any exception is thrown;
	 * each case leaves a reason in errormes for the caller's toast.
	 */
	public ArrayList<HashMap<String, Object>> getPicList(){
		ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String,Object>>();
		String url="";
    	String method="getpiclist";
    	// Built by concatenation with the page as a string. For example, device A1 and page 2 give
    	// {"deviceId":"A1","pageNo":"2"}.
    	String json="{\"deviceId\":\""+ devid +"\",\"pageNo\":\""+pageIndex+"\"}";
    	
		try {
			// If this throws, url stays empty and the request below is built from it.
			url=MyToos.getXMTURL(this, method);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		System.out.println(url);
		try{
        	//request
        	HttpPost httpPost = new HttpPost(url);
        	List <NameValuePair> params = new ArrayList <NameValuePair>();  
            params.add(new BasicNameValuePair("request",json)); 
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            //response
            HttpResponse response = new DefaultHttpClient().execute(httpPost);
            // The body is read before the status check, so the response entity is consumed in
            // every case.
            String str = EntityUtils.toString(response.getEntity());
            //parse
        	if(response.getStatusLine().getStatusCode() == 200) {
        		JSONArray jArr = new JSONArray();
                JSONObject jb=new JSONObject(str);
                // A missing errorCode or errorDesc throws a JSONException, which the outer catch
                // turns into null and the generic failure message.
                int error=jb.getInt("errorCode");
                errormes=jb.getString("errorDesc");
                if(error==0){
                	// org.json's getString returns an array value as its JSON text, so an empty
                	// array compares equal to "[]".
                	if(jb.getString("result").equalsIgnoreCase("[]") )
            		{
                		errormes="\u6ca1\u6709\u76f8\u5173\u6570\u636e";
                		newslist = null;
            		}else{
                	    //正常获取结果
            			jArr = jb.getJSONArray("result");
            			if(jArr.toString().equalsIgnoreCase("[]") )
                		{
                			errormes="\u6ca1\u6709\u76f8\u5173\u6570\u636e";
                			newslist = null;
                		}else if (jArr !=null && jArr.length() > 0) 
                        { 
                	        for (int i = 0; i < jArr.length(); i++) 
                    	    {
                		        HashMap<String, Object> exam=new HashMap<String, Object>();
                    	        JSONObject jObj = jArr.getJSONObject(i); 
                    	        exam.put("picTime", jObj.getString("picTime"));
                    	        exam.put("picType", jObj.getString("picType"));
                    	        String mgurl=jObj.getString("picUrl");
                    	        // URLs starting with this prefix are rebuilt on another base,
                    	        // keeping everything from the first "io/" on. For example, prefix
                    	        // + "/x/io/a.jpg" becomes base + "io/a.jpg". If "io/" is absent,
                    	        // substring(-1) throws, and the catch drops the whole page to
                    	        // null.
                    	        if(mgurl.startsWith("http://203.0.113.119")){
                    	        	int index=mgurl.indexOf("io/");
                    	        	mgurl="http://pics.example:8080/"+mgurl.substring(index);
                    	        }                    	        
                    	        exam.put("picUrl", mgurl);
                    	        newslist.add(exam);
                    	    }
                	    }
            		}
                }else{
                	newslist = null;
                }
        	}else{
        		errormes="\u83b7\u53d6\u7167\u7247\u5217\u8868\u5931\u8d25\uff01";
        		newslist = null;
        	}    	                	
        }catch (Exception e) {
        	System.out.println("get piclist error happened  ");
        	errormes="\u83b7\u53d6\u7167\u7247\u5217\u8868\u5931\u8d25\uff01";
    		e.printStackTrace();
    		newslist = null;
    	}
		return newslist;
	}
	
	/**
	 * Cuts the text to strlength characters and appends "...". For example, ("abcdef", 3) gives
	 * "abc...", while text no longer than strlength is returned unchanged. A null str throws.
	 */
	public static String cutStr(String str, int strlength) {
        String temp=str;
        if (temp.length() > strlength) {
            temp=str.substring(0, strlength);
            temp+="...";
        }
        return temp;
    }
	
	/**
	 * Loads the first page, or whatever page pageIndex names, off the UI thread. A non-empty
	 * result replaces source and rebuilds the list; otherwise the current list stays and errormes
	 * is shown.
	 */
	public void asyncGetPiclist() {
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> task = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				return getPicList();
				}
	
				// onPreExecute runs on the UI thread before doInBackground starts.
				protected void onPreExecute() {
					showProDialog("\u8bf7\u7a0d\u540e...");
				}
	
				protected void onPostExecute(ArrayList<HashMap<String, Object>> result) { 
					// The dialog is cancelled, dismissed and nulled, so later checks skip it.
					// Dismissing it also stops its helper thread's looper.
					if(pdialog!=null){	    		
		    			pdialog.cancel();pdialog.dismiss();pdialog=null;
		    		}
					if (result != null && result.size() > 0) {					   
			    		source = result;
			    		initListView();
						if(isshow){
							Toast.makeText(XMTPicList.this, "\u5237\u65b0\u6210\u529f\uff01",
									Toast.LENGTH_SHORT).show();
							isshow=false;
						}		
					}else {
						Toast.makeText(XMTPicList.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
			}
	  };
	  task.execute();
	}
	
	/**
	 * Downloads filepath into KWT/MyDownload under external storage and opens the file on success.
	 * On failure it deletes the partial file and shows a centered toast.
	 */
	public void asyncDownLoad(final String filepath) {
		AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {
			protected void onPreExecute() {
				showProDialog("\u8bf7\u7a0d\u540e...");
			}

			protected void onProgressUpdate(Integer... values) {
			}
					
			protected void onPostExecute(Boolean result) {
				if(pdialog!=null){	    		
		    		pdialog.cancel();pdialog.dismiss();pdialog=null;
		    	}	
				if(result){
					openFile(lastfilename); 
				}else{
					File file=new File(lastfilename);
					if(file.exists())
						file.delete();
					
					Toast toast= Toast.makeText(getApplicationContext(), "\u6587\u4ef6\u4e0b\u8f7d\u51fa\u9519\uff01\uff01", Toast.LENGTH_LONG);
  					toast.setGravity(Gravity.CENTER, 0, 0);
  					toast.show();
				}
			}
		
			protected Boolean doInBackground(Void... params) {
				File defaultDir = Environment.getExternalStorageDirectory();
				// mkdir creates only one level, so KWT is created before its MyDownload subfolder.
				String dir=defaultDir.getAbsolutePath()+File.separator+"KWT/";
				String path=defaultDir.getAbsolutePath()+File.separator+"KWT/MyDownload"+File.separator;	
				
				File fdir=new File(dir);
				if(!fdir.exists()){
					fdir.mkdir();
				}

				File f = new File(path);					
				if (!f.exists()) {
					f.mkdir();
				}
										
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				Date now = new Date();
				// The name is a timestamp to the second and always ends in .jpg. Two downloads
				// started in the same second use the same name, and the later one deletes the
				// earlier file.
				String filename = format.format(now)+".jpg";
			
				String newFilename = path + filename;
				File file = new File(newFilename);
				// Set before any network work, so the failure path in onPostExecute can find and
				// delete a partial file.
				lastfilename=newFilename;
				if (file.exists())
					file.delete();
				Boolean success;
				try{
					URL myURL = new URL(filepath);
					URLConnection conn = myURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					int filesize = conn.getContentLength();					  
					Log.v("KWT","\u4e0b\u8f7d\u6587\u4ef6\u5927\u5c0f..."+filesize);
					// getContentLength returns -1 when the server sends no length, and that is
					// treated as a failed download.
					if (filesize<=0) { 						  
						return false;
					}
					if (is == null) { 						 
						return false;
					}
					FileOutputStream fos = new FileOutputStream(newFilename);
					byte[] buf = new byte[1024];
					// Copies the body in 1 KB chunks until read returns -1 at end of stream.
					while (true) {
						int numread = is.read(buf);
						if (numread == -1) {
							break;
						}
						fos.write(buf, 0, numread); 
					}
					is.close();
					fos.close();
				}catch (Exception ex) {
					ex.printStackTrace();
					// Any exception, such as a malformed URL or a write error, makes the download
					// count as failed.
					success=false;
					return success;
				}
				success=true;
				return success;
			}
		};
		task.execute();
	}
	
	public void openFile(String newFilename){		
		File filel = new File(newFilename);     
		int dex=newFilename.lastIndexOf(".")+1;
		String type=newFilename.substring(dex);
		try {
			if(type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("png")){   //打开jpg、png图片   
		        Intent intent = new Intent(Intent.ACTION_VIEW);    
		        intent.addCategory(Intent.CATEGORY_DEFAULT);    
		        // Image, text, Word and Excel views start in a new task; video and audio use
		        // CLEAR_TOP instead.
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		        Uri uri = Uri.fromFile(filel);    
		        intent.setDataAndType(uri, "image/*");      
		        startActivity(intent);                   
			} else if(type.equalsIgnoreCase("txt")){   //打开txt      
		        Intent intent = new Intent(Intent.ACTION_VIEW);    
		        intent.addCategory(Intent.CATEGORY_DEFAULT);    
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		        Uri uri = Uri.fromFile(filel);    
		        intent.setDataAndType(uri, "text/plain");    
		        startActivity(intent);   
			}else if(type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")){  //打开word   
				// The inner try lets a failed Word launch show its own toast and delete the file
				// without reaching the outer catch.
				try{
			        Intent intent = new Intent(Intent.ACTION_VIEW);    
			        intent.addCategory(Intent.CATEGORY_DEFAULT);    
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
			        Uri uri = Uri.fromFile(filel);    
			        intent.setDataAndType(uri, "application/msword");    
			        startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77\u60a8\u7684\u624b\u673a\u6ca1\u6709\u5b89\u88c5Documents to go", Toast.LENGTH_SHORT).show();
					File file=new File(lastfilename);
					if(file.exists())
						file.delete();
				}		        
			}else if(type.equalsIgnoreCase("xls")){   //打开execl   
				try{
			        Intent intent = new Intent(Intent.ACTION_VIEW); 
			        intent.addCategory(Intent.CATEGORY_DEFAULT);    
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
			        Uri uri = Uri.fromFile(filel);    
			        intent.setDataAndType(uri, "application/vnd.ms-excel");    
			        startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77\u60a8\u7684\u624b\u673a\u6ca1\u6709\u5b89\u88c5Documents to go", Toast.LENGTH_SHORT).show();
					File file=new File(lastfilename);
					if(file.exists())
						file.delete();
				}     
			}else if(type.equalsIgnoreCase("3gp") || type.equalsIgnoreCase("mp4")){   //打开video      
		        Intent intent = new Intent(Intent.ACTION_VIEW);    
		        intent.addCategory(Intent.CATEGORY_DEFAULT);    
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
		        // Extras passed to the receiving player, both set to 0.
		        intent.putExtra("oneshot", 0);    
		        intent.putExtra("configchange", 0);    
		        Uri uri = Uri.fromFile(filel);    
		        intent.setDataAndType(uri, "video/*");      
		        startActivity(intent);   
			}else if(type.equalsIgnoreCase("mp3")){   //打开voice   
		        Intent intent = new Intent(Intent.ACTION_VIEW);    
		        intent.addCategory(Intent.CATEGORY_DEFAULT);    
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
		        intent.putExtra("oneshot", 0);    
		        intent.putExtra("configchange", 0);    
		        Uri uri = Uri.fromFile(filel);    
		        intent.setDataAndType(uri, "audio/*");      
		        startActivity(intent);   
			}else{
				Toast.makeText(getApplicationContext(), "\u8be5\u6587\u4ef6\u4e3a"+type+"\u683c\u5f0f\uff0c\u624b\u673a\u65e0\u6cd5\u652f\u6301\u76f4\u63a5\u6253\u5f00\uff0c\u8bf7\u5728\u7535\u8111\u4e0a\u4e0b\u8f7d\u6253\u5f00\uff01", Toast.LENGTH_SHORT).show();
				File file=new File(lastfilename);
				if(file.exists())
					file.delete();
			}  
		}catch(Exception e){
			// Catches failures such as no app handling the intent. The user gets a toast and the
			// downloaded file is deleted.
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77\u60a8\u7684\u624b\u673a\u6ca1\u6709\u6253\u5f00\u8be5\u6587\u4ef6\u7684\u5e94\u7528\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
			File file=new File(lastfilename);
			if(file.exists())
				file.delete();
		}		
	}
	
	/**
	 * Builds the action menu. The refresh item resets paging, requests the success toast and
	 * reloads. The photo item and the two setDefence items post one command each through
	 * asyncAction, and the last item has no click action.
	 */
	public void showSelectItem(){
    	ArrayList<DialogItem> items = new ArrayList<DialogItem>();
        items.add(new DialogItem("\u5237\u65b0", R.layout.custom_dialog_middle) {
            @Override
            public void onClick() {  
            	isshow=true;
            	pageIndex=1;
            	asyncGetPiclist();                
            }
        });
        items.add(new DialogItem("\u62cd\u7167", R.layout.custom_dialog_middle) {//拍照
        	@Override
            public void onClick() {  
        		String method="takepic";
            	// Asks the device for one image.
            	String json="{\"deviceId\":\""+devid+"\",\"imgcount\":\"1\"}";
            	asyncAction(method,json);
        	}
        });
        items.add(new DialogItem("\u5e03\u9632", R.layout.custom_dialog_middle) {
        	@Override
            public void onClick() {                        
        		String method="setDefence";
                // isDefence 1 here and 0 in the next item select the two states of the same
                // setDefence call.
                String json="{\"deviceId\":\""+ devid +"\",\"isDefence\":\"1\"}";
                asyncAction(method,json);
        	}
        });
        items.add(new DialogItem("\u64a4\u9632", R.layout.custom_dialog_buttom) {
        	@Override
            public void onClick() { 
        		String method="setDefence";
            	String json="{\"deviceId\":\""+devid+"\",\"isDefence\":\"0\"}";
            	asyncAction(method,json);
        	}
        });
        items.add(new DialogItem("\u53d6\u6d88", R.layout.custom_dialog_cancel));            
        Tools.createCustomDialog(this, items,R.style.CustomDialogNew);
    }
	
	/**
	 * Posts a command in the same form as getPicList but reads only errorCode. It returns true
	 * only for status 200 with errorCode 0, and copies errorDesc into errormes even on success.
	 */
	public Boolean actionFun(String method,String json){
		String url="";
		try {
			url=MyToos.getXMTURL(this, method);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		System.out.println(url);
		Boolean success;
		try{
        	//request
        	HttpPost httpPost = new HttpPost(url);
        	List <NameValuePair> params = new ArrayList <NameValuePair>();  
            params.add(new BasicNameValuePair("request",json)); 
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); 
            DefaultHttpClient httpclient = new DefaultHttpClient();
            //response
            HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String str = EntityUtils.toString(entity);
            // A non-200 status or any exception, including a body that is not JSON, gives false
            // with the local failure message.
            if(response.getStatusLine().getStatusCode() == 200) {
                //正常获取结果
            	JSONArray jArr = new JSONArray();
                JSONObject jb=new JSONObject(str);
                int error=jb.getInt("errorCode");
                errormes=jb.getString("errorDesc");
                if(error==0){
                	success=true;
                }else{
                	success=false;
                }  
        	}else{
        		errormes="\u64cd\u4f5c\u5931\u8d25\uff01";
        		success=false;
        	}    	                	
        }catch (Exception e) {
        	System.out.println("get xmtaction error happened  ");
        	errormes="\u64cd\u4f5c\u5931\u8d25\uff01";
    		e.printStackTrace();
    		success=false;
        }
		return success;
    }
	
	/**
	 * Runs actionFun off the UI thread, then shows the fixed success toast on true or errormes on
	 * false.
	 */
	public void asyncAction(final String method,final String json) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(
					Void... params) {
				return actionFun(method,json);
				}
	
				protected void onPreExecute() {
					showProDialog("\u8bf7\u7a0d\u540e...");
				}
	
				protected void onPostExecute(Boolean result) {
					if(pdialog!=null){	    		
		    			pdialog.cancel();pdialog.dismiss();pdialog=null;	    		
		    		}
					if (result) {
						Toast.makeText(XMTPicList.this, "\u64cd\u4f5c\u6210\u529f",
								Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(XMTPicList.this, errormes,
								Toast.LENGTH_SHORT).show();
					}
			}
	  };
	  task.execute();
	}
	
	/**
	 * Sets up the pull list from source, or hides it when source is null or empty. It makes a new
	 * adapter and new listeners on each call, which happens after the first load and after every
	 * refresh.
	 */
	private void initListView() {
		if(pullListView!=null){
			if(source==null||source.size()==0){
		    	pullListView.setVisibility(View.GONE);
		    }else{
		    	adapter = new XMTPicAdapter(mcontext, source);
		    	
			    pullListView.setVisibility(View.VISIBLE);		
			    pullListView.setAdapter(adapter);
				pullListView.setDivider(getResources().getDrawable(R.drawable.line2));
				pullListView.setDividerHeight(1);
				pullListView.setCacheColorHint(0);
				
				pullListView.setCanRefresh(true);
				pullListView.setCanLoadMore(true);
				// With auto load-more on, reaching the bottom calls the load listener below, which
				// fetches the next page.
				pullListView.setAutoLoadMore(true);
				
				//当刷新完毕后，移动到第一项。
				pullListView.setMoveToFirstItemAfterRefresh(true);
				
				//刷新时不直接改变数据源(source)，数据源由后台线程通过_Handler更新。
				pullListView.setDoRefreshOnUIChanged(false);
				pullListView.setOnRefreshListener(new LikeNeteasePull2RefreshListView.OnRefreshListener() {
					public void onRefresh() {
						loadData(0);			
					}
				});
				
				//拖动到底部时加载下一页
				pullListView.setOnLoadListener(new LikeNeteasePull2RefreshListView.OnLoadMoreListener() {
					public void onLoadMore() {
						loadData(1);
					}
				});
				
				pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						// The row id, not the position, is used as the index into source.
						String filepath=source.get((int) id).get("picUrl").toString();
						asyncDownLoad(filepath);
					}
				});
		    }
		}
	}
	
	/**
	 * pType 0 reloads page 1 and pType 1 fetches the next page, both on a new thread. The result
	 * goes to _Handler so the list changes only on the UI thread. Any other pType fetches nothing
	 * and sends no message.
	 */
	public void loadData(int pType) {
		new Thread() {  
		    public void run() {  
		    	ArrayList<HashMap<String, Object>> _List = null;
		          switch(pType){
			          case 0:
			        	  pageIndex=1;
			        	  _List=getPicList();			        	  
			        	  break;
			          case 1:			        	 			        	  
			        	  pageIndex++;
			        	  ArrayList<HashMap<String, Object>> newslist=new ArrayList<HashMap<String,Object>>();
			        	  _List=getPicList();			        	  
			        	  break;
		          }  
		          
		          if(pType == 0){
		        	  // The page, possibly null, travels as msg.obj. Its reason is left in
		        	  // errormes.
		        	  Message _Msg = _Handler.obtainMessage(REFRESH_DATA_FINISH, _List);
			          _Handler.sendMessage(_Msg);
		          }else if(pType==1){
		        	  Message _Msg = _Handler.obtainMessage(LOAD_DATA_FINISH, _List);
			          _Handler.sendMessage(_Msg);
		          }    
		    }
		}.start();	 
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the UI thread, where source and the adapter may be changed.
	 */
	final Handler _Handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
 
                switch(msg.what){
                case LOAD_DATA_FINISH:
                	if (adapter != null) {
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> _List = (ArrayList<HashMap<String, Object>>)msg.obj;
						if (_List != null && _List.size() > 0) {
							// The new page is appended in place to the list the adapter already
							// holds.
							source.addAll(_List);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mcontext, errormes, Toast.LENGTH_SHORT).show();
						}
					}
					if (pullListView != null) {
						// Load-more is completed even on failure, so the list leaves its loading
						// state.
						pullListView.onLoadMoreComplete();
					}
                	break;
                case REFRESH_DATA_FINISH:
                	if (adapter != null) {
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> _List = (ArrayList<HashMap<String, Object>>) msg.obj;
						if (_List != null && _List.size() > 0) {
							// Clearing and refilling keeps the same list object the adapter holds,
							// so notifyDataSetChanged is enough to redraw before initListView
							// rebuilds the list.
							source.clear();
							source.addAll(_List);
							
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mcontext, errormes,Toast.LENGTH_SHORT).show();
						}
						initListView();
					}

					if (pullListView != null) {
						// Refresh is completed on success or failure, so the pull indicator
						// resets.
						pullListView.onRefreshComplete();
					}
                      break;
                }  
        }  
 
	};
}
