/*
 * Shows a list of phone entries received through the launching intent, lets the user toggle each
 * entry's checked flag, and offers a menu to toggle every entry, delete the checked entries, or
 * send one text message to every checked number. For sending, the menu calls hasSelected and
 * getPNos to build a comma-joined number string. showInput then collects the message text, and
 * asyncSendSMS runs sendPTSMSmes off the UI thread while a progress dialog is shown. Phones is the
 * shared state: every action reads or changes its checked flags, and setListView rebuilds the
 * adapter after each change.
 */
package com.zenretec.phoneGroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import kszj.kwt.KWTApp;
import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PhoneGroupsSelected extends MyActivity {

	/**
	 * Comes from the "Phones" serializable extra and may be null; every action returns early on a
	 * null or empty list.
	 */
	private ArrayList<PhoneListItem> Phones=null;
	private ListView lv; 
	private ProgressDialog pdialog;
	private boolean hasNext = false;
	/**
	 * Written by sendPTSMSmes on the background thread and read in onPostExecute to show the
	 * failure text; it keeps its last value across sends.
	 */
	private  String errormes = "";
	
	/**
	 * Chooses both the toggle menu label and the value setQuanXuan writes: while true, the toggle
	 * writes false to every item.
	 */
	private boolean isquanxuan  = true;

	@Override
	public void onCreate() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_groupsselected);
		try {
			// Any exception here, such as a failed view lookup, is only printed, so init may not
			// have run.
			Phones=(ArrayList<PhoneListItem>)getIntent().getSerializableExtra("Phones");
			lv=(ListView)findViewById(R.id.phonelist);
			init();
		   
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}
	
	public void init(){
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				finish();
			}});
		
		Button action=(Button)findViewById(R.id.groupaction);
		action.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {				
				showSelectItem();
			}});
	
		setListView();
		
		
	}
	/**
	 * Posts to the UI thread so it can be called from any thread; each call replaces pdialog, so
	 * onPostExecute closes only the most recent dialog.
	 */
	public void showProDialog(final String mes) {
		runOnUiThread(new Runnable() {
			public void run() {
				pdialog = new ProgressDialog(PhoneGroupsSelected.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
				pdialog.setTitle("");// 设置标题
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);// 设置进度条是否为不明确
				pdialog.setCancelable(true);// 设置进度条是否可以按退回键取消
				pdialog.show();
			}
		});
	}
	
	/**
	 * Runs after every change to Phones and builds a fresh adapter rather than notifying the old
	 * one, so the list follows the current reference even after deleteSelected replaces it.
	 */
	public void setListView(){
		if(Phones!=null&&Phones.size()>0){
			PhoneGroups_SelectedPhonesAdapter sa=new PhoneGroups_SelectedPhonesAdapter(this,Phones);
			lv.setAdapter(sa);
			
		}
		else lv.setAdapter(null);
	
		lv.setDivider(getResources().getDrawable(R.drawable.line2));// 设置分割线的样式 
		lv.setDividerHeight(1);// 设置分割线的粗细
		lv.setOnItemClickListener(new  OnItemClickListener(){

			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
	
				selectedPhone(arg2);
			}});	
		
	}
	
	/**
	 * Relies on the clicked row position being a valid index into Phones.
	 */
	public void selectedPhone(int index){
		Phones.get(index).setChecked(!Phones.get(index).checked);
		PhoneGroups_SelectedPhonesAdapter sa=new PhoneGroups_SelectedPhonesAdapter(this,Phones);
		lv.setAdapter(sa);
		
	}
	
	/**
	 * Example: with isquanxuan true, every item becomes unchecked and the flag turns false, so the
	 * menu next offers "全选"; the following call checks every item.
	 */
	public void setQuanXuan(){
		try{
			if (Phones == null || Phones.size()==0) return ;
			
			for (int i=0;i<Phones.size();i++){
				Phones.get(i).setChecked(!isquanxuan);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Reached only for a non-empty list, since the early return exits the whole method.
		isquanxuan = !isquanxuan;
		setListView();
		
	}
	
	/**
	 * Returns null for a null or empty list, otherwise the checked items in list order, possibly
	 * none.
	 */
	public ArrayList<PhoneListItem> getSelected(){
		if(Phones==null||Phones.size()==0) return null;
		
		ArrayList<PhoneListItem>  result =new  ArrayList<PhoneListItem>();
		for (int i=0;i<Phones.size();i++){
			if (Phones.get(i).checked){
				result.add(Phones.get(i));
			}
		}
		return result;
	}
	
	/**
	 * phones is the comma-joined number string built by getPNos.
	 */
	public void  showInput(final String phones){
		
		final   EditText  inputmes = new EditText(this);
	
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 300); 
    	lp.height = 300;
      inputmes.setLines(5);
          inputmes.setLayoutParams(lp);
		Dialog  ad = new AlertDialog.Builder(this).setTitle("短信群发").
        setView(inputmes).setPositiveButton("确定", new DialogInterface.OnClickListener(){
			
			public void onClick(DialogInterface dialog, int which) {
				String keyword = inputmes.getText().toString().trim();
				// Blank or whitespace-only input only shows a toast; nothing is sent.
				if (TextUtils.isEmpty(keyword)) {
					Toast.makeText(PhoneGroupsSelected.this, "请输入消息内容！", Toast.LENGTH_SHORT).show();
					
				}else{
				try {
		    		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				      im.hideSoftInputFromWindow(inputmes.getWindowToken(), 0);// 隐藏输入键盘
					}
				
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// The sender's short name is appended to the typed text before sending.
				String  mes = keyword+" 发送者:"+MyToos.getUserShortName(PhoneGroupsSelected.this);
				
				asyncSendSMS(mes,phones);
				
			}
				
					
			
		  }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
       	public void onClick(DialogInterface dialog, int which) {
   			dialog.cancel();        			
   			dialog.dismiss();
   		}
        }
        
        ).create();
       	  ad.show();
        	
		 
	  }
	
	
	
	public void    asyncSendSMS(final String mes, final String phones){
		
		AsyncTask<Void, Void, String>  task  = new  AsyncTask<Void, Void, String>(){

			protected void onPostExecute(String result) {
				if (pdialog!=null){
					pdialog.cancel();
					pdialog.dismiss();
				}
				// Only a response body equal to "success", ignoring case, counts as sent and
				// closes the screen; otherwise errormes is shown, which may still hold text from
				// an earlier failure.
				if(result!=null&&result.equalsIgnoreCase("success")){
					Toast.makeText(PhoneGroupsSelected.this, "短信群发发送成功",Toast.LENGTH_SHORT).show();
					finish();
					
				}else{
					Toast.makeText(PhoneGroupsSelected.this, errormes,Toast.LENGTH_SHORT).show();
				}
				
			}

			@Override
			protected String doInBackground(Void... params) {
				return sendPTSMSmes(phones,mes);
			}
			
			
		};
		
		// The dialog is requested before the task starts, so pdialog is normally set by the time
		// onPostExecute closes it.
		showProDialog("请稍后...");
		task.execute();
	}
	
	
	
	
		@SuppressWarnings("deprecation")
		public String sendPTSMSmes(String tel, String mes) {
			String url = "";
			String userinfo = "";
			
			try {
				
				
			

				// The one-argument encode uses the platform default charset; commas in the number
				// list are encoded too.
				String  msgx =     java.net.URLEncoder.encode(mes) ;
				String  telx =     java.net.URLEncoder.encode(tel) ;
			  url = "http://sms-gateway.example/SMS/SendMsg.aspx?tel="+telx+"&msg=" +msgx;
			
			  System.out.println("发送短信："+url);
				
				HttpPost httpPost = new HttpPost(url);

				DefaultHttpClient httpclient = new DefaultHttpClient();
				for (int i = 0; i < KWTApp.cookies.size(); i++) {
					httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
				}

				
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				// The body is read before the status is checked, so it is consumed in every case.
				String entityres = EntityUtils.toString(entity);
				int statusCode = response.getStatusLine().getStatusCode();
			
		
				
				System.out.println("发送平台信息"+statusCode+"  "+entityres);
				
				if (statusCode == 200){
					userinfo = entityres;
				}else{
					errormes =statusCode+"连接服务器失败";
					userinfo = null;
				}
				
			} catch (Exception e) {
				System.out.println("get sendsmsmore error happened  ");
				errormes = "短信群发出现异常";
				e.printStackTrace();
			}

			return userinfo;
	   }
	/**
	 * Example: checked items with phones "111" and "222" around an unchecked one give "111,222"; a
	 * null or empty list gives an empty string.
	 */
	public String  getPNos(){
		 String result="";
		    try{
		    	if (Phones == null || Phones.size()==0) return result;
			     if(Phones!=null&&Phones.size()>0){
				    for (int i=0; i<Phones.size();i++){
				    	PhoneListItem item =Phones.get(i);
				    	if (item.checked){
				    		if (result.length()>0){
				    			result=result+","+item.phone;
				    		}else{
				    			result=item.phone;
				    		}
				    	}
				    }
				 
			     }
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		return result;
	}
	
	
	/**
	 * Stops at the first checked item.
	 */
	public boolean  hasSelected(){
		boolean  result = false;
		if (Phones==null||Phones.size()==0) return result;
		
		if(Phones!=null&&Phones.size()>0){
		 for (int i=0; i<Phones.size();i++){
			 if (Phones.get(i).checked){
				 return true;
			 }
		 }
		 
		}
						
		return result;
 }

	/**
	 * Builds the action menu in order: header, toggle-all, delete, send, cancel. The header and
	 * cancel items override no onClick.
	 */
	public void showSelectItem(){
		
		
     ArrayList<DialogItem>	items=new ArrayList<DialogItem>();
     items.add(new DialogItem("请选择操作",R.layout.custom_dialog_title));
     
     String  title="";
     if (isquanxuan){
       title="反选";    	   
     }else{
    	title="全选";
     }
     items.add(new DialogItem(title,R.layout.custom_dialog_middle){

 		@Override
 		public void onClick() {
 			setQuanXuan();
 			
 		}});
     
   
			 items.add(new DialogItem("删除所选",R.layout.custom_dialog_middle){

			 		@Override
			 		public void onClick() {			
			 			Dialog ad = new AlertDialog.Builder(PhoneGroupsSelected.this).setTitle("您确定要删除所选待发送人员吗？").
      		        setPositiveButton("确定", new DialogInterface.OnClickListener(){

						public void onClick(
			 						DialogInterface dialog, int which) {	
									
									deleteSelected();
									
						
			 		
			 	        }
			             }).setNegativeButton("取消", new DialogInterface.OnClickListener()
			             {
			            	public void onClick(DialogInterface dialog, int which) {
			        			dialog.cancel();        			
			        			dialog.dismiss();
			        		}
			              }
			             
			             ).create();
			            	  ad.show();		
			 			
			 			}});
     
    
			 items.add(new DialogItem("短信群发",R.layout.custom_dialog_buttom){

			 		@Override
			 		public void onClick() {
			 			boolean hasselcetd =hasSelected();
			 			// Two separate failures are reported: nothing is checked, or every checked
			 			// item has an empty phone, so the joined string is empty.
			 			if(!hasselcetd){
			 				Toast.makeText(PhoneGroupsSelected.this, "请选择短信群发人员！",Toast.LENGTH_SHORT).show();
			 			}else{
			 				String phnos =getPNos();
			 				if (phnos.length()==0){
			 					Toast.makeText(PhoneGroupsSelected.this, "没有电话号码！",Toast.LENGTH_SHORT).show();
			 					
			 				}else{
			 					showInput(phnos);
			 				}
			
			 			}
		
			 		}}); 
     
			 items.add(new DialogItem("取消",R.layout.custom_dialog_cancel)); 
     
     
     Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	
	}
	
	 /**
	  * Keeps only unchecked items, replaces Phones with that new list, broadcasts it with cmdphone
	  * 2 so another component can update its copy, then redraws.
	  */
	 public void deleteSelected(){
		  ArrayList<PhoneListItem> 	  retainPhones=new ArrayList<PhoneListItem>();
		  
		    try{
		    	if (Phones == null || Phones.size()==0) return ;
			     if(Phones!=null&&Phones.size()>0){
				    for (int i=0; i<Phones.size();i++){
				    	
				    	if (!Phones.get(i).checked){
				    		retainPhones.add(Phones.get(i));
				    	}
				    }
			 }
			     Phones = retainPhones;	
			     
					Intent mintent = new Intent("com.zenretec.phoneGroup");
					// Limits delivery of the broadcast to this app's own receivers.
					mintent.setPackage(getPackageName());
					mintent.putExtra("cmdphone", 2);
					mintent.putExtra("selectedfriends", (Serializable)Phones);
					sendBroadcast(mintent);
					setListView();
						
			 
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		
  }
	
}
