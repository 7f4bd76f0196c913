/*
 * Lets the user pick contacts from a personal or a public contact tree and send one SMS to every
 * checked number. Tapping a tab sets isperson and either shows that tab's cached groups or calls
 * asyncGetPhoneGroup. That method loads the group headers and then each group's members on a
 * background thread, and setListView binds the result to the ExpandableListView. Child clicks and
 * setQuanXuan flip checked flags in the shared PhoneGroup lists, and getPNos later collects the
 * checked numbers from both trees for asyncSendSMS. The background work and the network helpers
 * share errormes and pdialog, so the last failing request decides what the toast says.
 */
package com.zenretec.phoneGroup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.KWTApp;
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

/**
 * Two cached trees, persongroups and publicgroups, outlive tab switches, so checks made in one
 * tree stay set while the other tree is shown.
 */
public class QxtSelectPhone extends MyActivity implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	private ListView lv;
	private ExpandableListView exlist;
	
	/**
	 * Rebuilt on every setListView call; setQuanXuan calls notifyDataSetChanged on it, so a
	 * successful load must have set it before the select-all action runs.
	 */
	private PhoneGroupAdapter exlist_adapter=null;
	
	/**
	 * Never null after init; each list stays empty until a load for its tab returns at least one
	 * group, and the tab handlers treat empty as not loaded yet.
	 */
	private ArrayList<PhoneGroup> persongroups;
	private ArrayList<PhoneGroup> publicgroups;
	
	/**
	 * Shared by both background tasks; showProDialog replaces it, and only the group load's
	 * onPostExecute sets it back to null.
	 */
	private ProgressDialog pdialog;
	
	/**
	 * Volatile because doInBackground reads it off the UI thread to notice a tab switch and
	 * abandon the load.
	 */
	private volatile boolean isperson=true;
	
/**
 * Written by the network helpers on the worker thread and shown by onPostExecute when a result is
 * null or empty.
 */
private String errormes="";
	
	/**
	 * Sent with every member request and never changed here, so each group loads at most its first
	 * 200 members.
	 */
	private int pageIndex=1;
	private int pageSize=200;
	/**
	 * Records whether the last select-all action checked everything; it picks the menu label and
	 * the value setQuanXuan writes.
	 */
	private boolean isquanxuan=false;
	
	@Override
	public void onCreate() {
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone_browser);
	try {
			
	lv=(ListView)findViewById(R.id.phonelist);
	exlist = (ExpandableListView) findViewById(R.id.exphonelist);
			// Any exception during view lookup or setup is only printed, so the screen keeps
			// whatever was wired before the failure.
			init();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	private void init(){
		this.persongroups=new ArrayList<PhoneGroup>();
		this.publicgroups=new ArrayList<PhoneGroup>();
		
		 Button back = (Button) findViewById(R.id.back);
		    back.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View paramView) {
		    	  QxtSelectPhone.this.finish();
		      }
		    });
		    Button action = (Button) findViewById(R.id.groupaction);
		    action.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View paramView) {
		    	  showSelectItem();
		      }
		    });
		    
		    final TextView persontext = (TextView) findViewById(R.id.personlist);
		    final TextView publictext = (TextView) findViewById(R.id.publiclist);
		    
		    
		    persontext.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View paramView) {
		          isperson=true;
		          persontext.setTextColor(Color.rgb(222,67,78));
		          publictext.setTextColor(-1);
		          persontext.setBackgroundResource(R.drawable.friends_title_chat);
		          publictext.setBackgroundResource(0);
		          
		          // An empty cache means this tab has never loaded successfully, so it fetches;
		          // otherwise the cached groups are shown again with their check marks intact.
		          if(persongroups==null||persongroups.size()==0){
		        	  asyncGetPhoneGroup();
		          }else
		          setListView();
		        }
		      });
		    
		    publictext.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View paramView) {
		        	 isperson=false;
		        	 publictext.setTextColor(Color.rgb(222,67,78));
		 	          persontext.setTextColor(-1);
		 	          persontext.setBackgroundResource(0);
		 	          publictext.setBackgroundResource(R.drawable.friends_title_fenzu);
		        	  
		            if(publicgroups==null||publicgroups.size()==0){
		            	asyncGetPhoneGroup();
			          }else
			          setListView();
		        }
		      });
		    
		    // The first load is for the personal tab, because isperson starts true.
		    asyncGetPhoneGroup();
	}
	
	public boolean onChildClick(ExpandableListView paramExpandableListView,
		      View paramView, int groupPosition, int childPosition, long paramLong) {
		    // Flips the on-screen checkbox and the model flag together, so the flag stays right
		    // when the adapter is rebuilt; the view's tag is cast to the adapter's child holder.
		    PhoneGroupAdapter.ExpandableListHolder localExpandableListHolder = (PhoneGroupAdapter.ExpandableListHolder)paramView.getTag();	 
		    localExpandableListHolder.chkChecked.setChecked(!localExpandableListHolder.chkChecked.isChecked());	    
		    if(isperson)
		    	persongroups.get(groupPosition).children.get(childPosition).checked = !persongroups.get(groupPosition).children.get(childPosition).checked;
		    else
		    	publicgroups.get(groupPosition).children.get(childPosition).checked = !publicgroups.get(groupPosition).children.get(childPosition).checked;
		    
		    // Returning false leaves the click unconsumed, so the list's default handling still
		    // runs.
		    return false;
     }
	
	public boolean onGroupClick(ExpandableListView paramExpandableListView,
		      View paramView, int groupPosition, long paramLong) {	
		    // Returning false keeps the default expand and collapse behaviour on group taps.
		    return false;
		  }
	public void asyncGetPhoneGroup(){		 
		 // Captures the tab at start; every later check compares against it, so a result for a tab
		 // the user has left is dropped instead of being stored in the other tab's list.
		 final boolean forperson=isperson;
		 android.os.AsyncTask<Void, Void, ArrayList<PhoneGroup>> mytask=new android.os.AsyncTask<Void, Void, ArrayList<PhoneGroup>>() {
			  
		      protected void onPostExecute(ArrayList<PhoneGroup> result) {
		        if (pdialog != null){
		        	pdialog.cancel();
		          pdialog.dismiss();
		          pdialog = null;
		        }
		        // A result for a tab the user has left is ignored; switching tabs started a
		        // separate load for the new tab.
		        if(isperson!=forperson)
		        	return;
		        if((result!=null)&&(result.size()>0)){
		        	lv.setVisibility(View.GONE);
		        	exlist.setVisibility(View.VISIBLE);
		        	if(isperson)
		        		persongroups=result;
		        	else
		        		publicgroups=result;
		        	setListView();
		        }else{
		        	lv.setVisibility(View.VISIBLE);
		        	exlist.setVisibility(View.GONE);	        	
		        	lv.setAdapter(null);
		        	Toast.makeText(QxtSelectPhone.this, errormes, Toast.LENGTH_SHORT).show();
		        }
		      }

		      protected void onPreExecute() {
		        showProDialog("正在获取通讯录...");
		      }

		      protected ArrayList<PhoneGroup> doInBackground(
		          Void[] paramArrayOfVoid) {
		    	ArrayList<PhoneGroup> resultpg=new ArrayList<PhoneGroup>();  
		    	// Both helpers read isperson themselves, so their type parameter matches forperson
		    	// only while the tab is unchanged; that is why the check follows each call.
		    	ArrayList<HashMap<String, Object>> result=getPhoneGroup();
		    	if(isperson!=forperson)
		    		return null;
		    	if((result==null)||(result.size()==0)){		    		
		    		resultpg=null;
		    	}else{
		    		for(int i=0;i<result.size();i++){
		    			// Makes one request per group, so N groups cost N+1 round trips. For
		    			// groups with ids 3 and 7, members are fetched for 3 and then 7, and two
		    			// PhoneGroup entries are added in server order. A group whose member
		    			// request fails or returns nothing is still kept with an empty child list,
		    			// so its header still appears.
		    			ArrayList<PhoneListItem> childlist=getPhoneGroupChild(Integer.valueOf(result.get(i).get("id").toString()));
		    			if(isperson!=forperson)
		    				return null;
		    			if((childlist!=null)&&(childlist.size()>0)){
		    			PhoneGroup pg=new PhoneGroup(Integer.valueOf(result.get(i).get("id").toString()),
			    					result.get(i).get("name").toString(),false, childlist);	
		    			resultpg.add(pg);
		    			}else{
		    				PhoneGroup pg=new PhoneGroup(Integer.valueOf(result.get(i).get("id").toString()),
					    					result.get(i).get("name").toString(),false,new ArrayList<PhoneListItem>());	
			    			resultpg.add(pg);
		    			}
			    					
		    		}
		    	}	       
		        return resultpg;
		      }
			};
		// execute runs on the UI thread; onPreExecute opens the spinner before doInBackground
		// starts.
		mytask.execute(new Void[0]);
	}
	
	public void setListView() {
		// Picks the list for the current tab, or shows the empty ListView when that list has no
		// groups.
		if((isperson&&(persongroups!=null)&&(persongroups.size()>0))
				||(!isperson&&(publicgroups!=null)&&(publicgroups.size()>0))){
			lv.setVisibility(View.GONE);
        	exlist.setVisibility(View.VISIBLE);	
			// A fresh adapter is built each time but gets the same list object, so the toggles
			// from onChildClick and setQuanXuan are what it displays.
			exlist_adapter = new PhoneGroupAdapter(this,isperson?persongroups:publicgroups);						
			exlist.setOnChildClickListener(this);
			exlist.setDivider(getResources().getDrawable(R.drawable.line2));
			exlist.setDividerHeight(1);
			exlist.setCacheColorHint(0);
			exlist.setChildDivider(getResources().getDrawable(R.drawable.line2));
			exlist.setAdapter(exlist_adapter);			
			
		}else{
			lv.setVisibility(View.VISIBLE);
        	exlist.setVisibility(View.GONE);	        	
        	lv.setAdapter(null);		
		}
		
	  }
	
	public ArrayList<HashMap<String, Object>> getPhoneGroup() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// type is 1 for the personal tree and 2 for the public one.
		String url = "http://service.example/contactapis/contactmng/tree_group?type="+(isperson?"1":"2");
		url=MyToos.tranUrl(this, url);
		System.out.println(url) ;
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);		
			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);

			// A literal [] body, an empty JSON array, a non-200 status and any exception all
			// return null with errormes set, so callers get null and never an empty list.
			if (response.getStatusLine().getStatusCode() == 200) {				
				if (str.equalsIgnoreCase("[]")) {
					errormes="没有相关数据";					
					result = null;
				} else {
					JSONArray jArr=new JSONArray(str);
					if(jArr.length()>0){
					for(int i=0;i<jArr.length();i++){
						JSONObject jb=jArr.getJSONObject(i);
						HashMap<String, Object> data = new HashMap<String, Object>();
						// Each element must carry an int id and a text name; a missing key throws
						// JSONException, and the whole result becomes null.
						data.put("id",jb.getInt("id"));
						data.put("name", jb.getString("text"));
						result.add(data);
					}} else {
						errormes="没有相关数据";
						result = null;
					}
				}} else {
				errormes = "获取通讯录失败！";
				result = null;
			}

		} catch (Exception e) {
			System.out.println("get phonegroup error happened  ");
			errormes = "获取通讯录失败！";
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public ArrayList<PhoneListItem> getPhoneGroupChild(int id){
		ArrayList<PhoneListItem> result = new ArrayList<PhoneListItem>();
		// Kvalue is sent empty; page and limit come from pageIndex and pageSize.
		String url = "http://service.example/contactapis/contactmng/userByGroup?id="+id+"&type="+(isperson?"1":"2")+"&Kvalue=&page="+pageIndex+"&limit="+pageSize;
		url=MyToos.tranUrl(this, url);
		System.out.println(url);
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);		
			HttpEntity entity = response.getEntity();

			String str = EntityUtils.toString(entity);
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code == 200) {				
				if (str.equalsIgnoreCase("[]")) {
					errormes="没有相关数据";					
					result = null;
				} else {
					// Unlike the group call, members come wrapped in an object under result. Each
					// member needs c_ID, c_UserName and c_Mobile, and a missing field nulls that
					// group's whole member list.
					JSONObject jb=new JSONObject(str);
					JSONArray jArr=jb.getJSONArray("result");
					if(jArr.length()>0){
					for(int i=0;i<jArr.length();i++){
						JSONObject jb2=jArr.getJSONObject(i);
						PhoneListItem pl=new PhoneListItem(jb2.getInt("c_ID"),
								jb2.getString("c_UserName"),jb2.getString("c_Mobile"), false);
						result.add(pl);
					}} else {
						errormes="没有相关数据";
						result = null;
					}
				}} else {
				errormes = "获取通讯录成员失败！";
				result = null;
			}

		} catch (Exception e) {
			System.out.println("get phonegroupchild error happened  ");
			errormes = "获取通讯录成员失败！";
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread; the field is assigned only when
	 * the Runnable runs, not when this method returns.
	 */
	public void showProDialog(final String mes) {
		runOnUiThread(new Runnable() {
			public void run() {
				pdialog = new ProgressDialog(QxtSelectPhone.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
			}
		});
	}
	
	 public void showSelectItem()
	  {
	    // Items show in insertion order: title, select toggle, send, cancel.
	    ArrayList items = new ArrayList();
	    items.add(new DialogItem("请选择操作", R.layout.custom_dialog_title));

	    String title;
	    // The label depends on the current isquanxuan, so it is rebuilt each time the menu opens.
	    if (isquanxuan) title = "反选";
	    else title = "全选";

	    items.add(new DialogItem(title, R.layout.custom_dialog_middle)
	    {
	      public void onClick() {
	    	  setQuanXuan();
	      }
	    });
	    items.add(new DialogItem("短信群发", R.layout.custom_dialog_buttom)
	    {
	      public void onClick() {
	    	  final EditText inputmes = new EditText(QxtSelectPhone.this);
 	          Dialog ad = new AlertDialog.Builder(QxtSelectPhone.this)
 	          .setView(inputmes)
 	          .setPositiveButton("确定",new DialogInterface.OnClickListener()
 	          {
 	        	  public void onClick(DialogInterface dialog, int which) {
 	        		  String keyword=inputmes.getText().toString().trim();
						if(TextUtils.isEmpty(keyword)){
							Toast.makeText(QxtSelectPhone.this, "请输入消息内容！", Toast.LENGTH_SHORT).show();
						}else{
							try{
	        				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  	    		    im.hideSoftInputFromWindow(inputmes.getWindowToken(), 0);}catch (Exception e) {
	  					e.printStackTrace();
	  				}
							// The sender's short name is appended to the typed text before it is
							// sent.
							String mes=keyword+" 发送者:"+MyToos.getUserShortName(QxtSelectPhone.this);
							  asyncSendSMS(mes);
						}						
						}
 	          	})
 	          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                @Override
 	                 public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	                dialog.dismiss();
	                 }
	              })
	              .create();
	              ad.show();

	      }
	    });
	    items.add(new DialogItem("取消", R.layout.custom_dialog_cancel));
	    Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	  }
	 
	 public void setQuanXuan(){
		 try{ 
		 if(isperson){
			 if((persongroups==null)||(persongroups.size()==0))
				 return;
			 for(int i=0;i<persongroups.size();i++){
				 // Writes the opposite of isquanxuan to every group and member, so two taps first
				 // check and then uncheck the whole current tree; the other tab's tree is left as
				 // it was.
				 persongroups.get(i).setChecked(!isquanxuan);
				 ArrayList<PhoneListItem> child=persongroups.get(i).children;
				 if((child!=null)&&(child.size()>0))
					 for(int j=0;j<child.size();j++){
						 persongroups.get(i).children.get(j).setChecked(!isquanxuan);
					 }
			 }
		 }else{
			 if((publicgroups==null)||(publicgroups.size()==0))
				 return;
			 for(int i=0;i<publicgroups.size();i++){
				 publicgroups.get(i).setChecked(!isquanxuan);
				 ArrayList<PhoneListItem> child=publicgroups.get(i).children;
				 if((child!=null)&&(child.size()>0))
					 for(int j=0;j<child.size();j++){
						 publicgroups.get(i).children.get(j).setChecked(!isquanxuan);
					 }
			 }
		 }}catch (Exception e) {
			e.printStackTrace();
		}
		 // Reached only when the current tree has groups; the early returns skip both the flip and
		 // the refresh.
		 isquanxuan=!isquanxuan;
		 exlist_adapter.notifyDataSetChanged();
	 }
	 
	 
	 public void asyncSendSMS(final String mes) {
			android.os.AsyncTask<Void, Void, String> getkstask = new android.os.AsyncTask<Void, Void, String>() {

				protected void onPostExecute(String result) {
					if (pdialog != null) {
						pdialog.cancel();
						pdialog.dismiss();
					}
					// Only the exact body success, in any letter case, counts as sent; any other
					// 200 body falls through to the errormes toast.
					if ((result != null) && (result.equalsIgnoreCase("success"))) {
						Toast.makeText(QxtSelectPhone.this, "短信群发发送成功", Toast.LENGTH_SHORT).show();
				      } else {
				    	  Toast.makeText(QxtSelectPhone.this, errormes, Toast.LENGTH_SHORT).show();
				      }
				}

				@Override
				protected String doInBackground(Void[] paramArrayOfVoid) {
					String s = null;

					// Numbers come from both trees, so checks left in the tab that is not on
					// screen are sent too.
					String phnos=getPNos();
						// An empty string means nothing was checked, so no request is made.
						if(phnos.length()==0){
							errormes="没有电话号码";
							 s = null;
						}else{
							 s = sendPTSMSmes(phnos, mes);
						}
						
					return s;
				}
			};
			showProDialog("请稍后...");
			getkstask.execute(new Void[0]);
		}
	
	 public String sendPTSMSmes(String tel,String mes){
         String userinfo="";

             try{
                     String url="http://service.example/SMS/SendMsg.aspx?tel="+tel+"&msg="+URLEncoder.encode(mes);

                     System.out.println("发送短信："+url);
                     HttpPost httpPost = new HttpPost(url);
                     DefaultHttpClient httpclient = new DefaultHttpClient();
                     // Cookies from KWTApp.cookies are added to this client's store so the request
                     // carries that session; the contact requests send none.
                     for(int i=0;i<KWTApp.cookies.size();i++){
                             httpclient.getCookieStore().addCookie(KWTApp.cookies.get(i));
                     }                    

                     HttpResponse response = httpclient.execute(httpPost); 
                     HttpEntity entity = response.getEntity();

                     String str = EntityUtils.toString(entity);
                     int status_code = response.getStatusLine().getStatusCode();
                     System.out.println("发送平台信息"+status_code+"  "+str);
                     if (status_code == 200) {
                    	 // If an exception occurs, userinfo stays the empty string rather than
                    	 // null, so onPostExecute shows errormes.
                    	 userinfo=str; 
                     }else{                    	
                             userinfo=null;
                             errormes=status_code+"连接服务器失败";
                     }

         }catch(Exception e){
                 System.out.println("get sendsmsmore error happened  ");
                 errormes = "短信群发出现异常";
                 e.printStackTrace();
         }

         return userinfo;
          
	 }
	 
	 public String getPNos(){
		   
		   // Builds a comma-separated list in tree order, personal first: checked members with
		   // phones 111 and 222 give 111,222 with no spaces, and a number checked in both trees
		   // appears twice.
		   String result="";
		   try{
		   if((persongroups!=null)&&(persongroups.size()>0)){			   
			   for(int i=0;i<persongroups.size();i++){
				   ArrayList<PhoneListItem> child=persongroups.get(i).children;
				   for(int j=0;j<child.size();j++){
					   PhoneListItem item=child.get(j);
					   if(item.checked){
						   if(result.length()>0)
							 result+=","+item.phone;
						   else
							 result=item.phone;
					   }
				   }
			   }
		   }
		   
		   if((publicgroups!=null)&&(publicgroups.size()>0)){			   
			   for(int i=0;i<publicgroups.size();i++){
				   ArrayList<PhoneListItem> child=publicgroups.get(i).children;
				   for(int j=0;j<child.size();j++){
					   PhoneListItem item=child.get(j);
					   if(item.checked){
						   if(result.length()>0)
							 result+=","+item.phone;
						   else
							 result=item.phone;
					   }
				   }
			   }
		   }
		   }catch (Exception e) {
			// An exception partway through keeps the numbers joined so far, and those are still
			// returned.
			e.printStackTrace();
		}
		   
		   return result;		   
		   
 	}
}
