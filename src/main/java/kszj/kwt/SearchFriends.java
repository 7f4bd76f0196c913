/*
 * Lets the user search for other users by keyword over HTTP, list the matches, and then open a
 * chat with a match or send it a friend request. onCreate sets the layout, init finds the list,
 * and setMenu wires the back button and then the search bar through setSearchHeader. A keyword
 * from the keyboard's search action or the search button goes to asyncSearchFriends, which shows a
 * progress dialog, runs searchFriends off the UI thread and passes the result to setListView. The
 * network methods and the task callbacks share errormes: the failing path fills it and the toast
 * shows it.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.communication.ChatPad;
import com.zenretec.communication.FriendList;
import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFriends extends MyActivity {
	private EditText keywordsedittex;private ListView lv;private Button canclebt;
	/**
	 * Current search result, read by row position in the item menu; each search replaces it,
	 * possibly with null.
	 */
	private ArrayList<HashMap<String,Object>> searchfriends;
	/**
	 * Last server or error message, written by the network methods on the worker thread and shown
	 * by onPostExecute.
	 */
	private String errormes="";
	/**
	 * Progress dialog created by showProDialog and closed by the task callbacks.
	 */
	private ProgressDialog pdialog;

	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchfriends);
		init();
		setMenu();
	}
	
	public void init(){
		 lv=(ListView)findViewById(R.id.friendslv);
	}
	
	public void setSearchHeader(){
		 keywordsedittex = (EditText) findViewById(R.id.searchwordsfield);
		 keywordsedittex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
			        // Only the keyboard's search action starts a search; returning false lets the
			        // editor keep its default handling for every action.
			        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			        	try{
			        	// getCurrentFocus returns null when no view has focus, and the catch
			        	// absorbs the resulting exception so the search still runs.
			        	InputMethodManager imm1=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm1.hideSoftInputFromWindow(SearchFriends.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				        }catch(Exception e){
				        	e.printStackTrace();
				        } 
			            // Trimmed, so a keyword made only of spaces counts as empty and shows a
			            // prompt instead of sending a request.
			            String keywords=keywordsedittex.getText().toString().trim();
			            if(keywords.length()==0){
			            	Toast.makeText(SearchFriends.this, "请输入关键字", Toast.LENGTH_SHORT).show();
			            }else{
			            	asyncSearchFriends(keywords);
			            }
			        }
			        return false;
				}
			});	
		 
		 keywordsedittex.addTextChangedListener(new TextWatcher() {
			 public void  beforeTextChanged(CharSequence s, int start, int count, int after){
			 }
			 public void onTextChanged(CharSequence s, int start, int before, int count){
				 int textlength=keywordsedittex.getText().toString().length();
				   // The clear button is visible only while the field holds text.
				   if(textlength==0){
					   canclebt.setVisibility(View.GONE);
				   }else{
					   canclebt.setVisibility(View.VISIBLE);
				   }
			 }
			 public void afterTextChanged(Editable s){
			  }
			 });
		 // canclebt is looked up after the watcher is registered; this works because the watcher
		 // reads it only when the text changes later.
		 canclebt=(Button)findViewById(R.id.searchbarcleartext);
		 Button searchbt=(Button)findViewById(R.id.searchbarbt);
		 canclebt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the field also fires the watcher, which hides this button.
				keywordsedittex.setText("");
		        try{
		        	InputMethodManager imm1=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm1.hideSoftInputFromWindow(SearchFriends.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			        }catch(Exception e){
			        	e.printStackTrace();
			        } 
			}
		});
		 searchbt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        try{
			        	InputMethodManager imm1=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			            imm1.hideSoftInputFromWindow(SearchFriends.this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				        }catch(Exception e){
				        	e.printStackTrace();
				        } 
		            String keywords=keywordsedittex.getText().toString().trim();
		            if(keywords.length()==0){
		            	Toast.makeText(SearchFriends.this, "请输入关键字", Toast.LENGTH_SHORT).show();
		            }else{
		            	asyncSearchFriends(keywords);
		            }
				}
			});
		 // Starts hidden to match the initially empty field.
		 canclebt.setVisibility(View.GONE);
	}
	
	public void setMenu(){
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchFriends.this.finish();
			}
		}
		);
		setSearchHeader();
	}
	
	public void setListView(){
		// A null or empty result removes the adapter, so rows from a previous search disappear.
		if(searchfriends!=null&&searchfriends.size()>0){
			// Each row shows only the map's "name" entry, placed in the childname view.
			SimpleAdapter sa=new SimpleAdapter(this,searchfriends,R.layout.frienditem,new String[]{"name"},new int[] { R.id.childname });
			 lv.setAdapter(sa);
			 lv.setDivider(getResources().getDrawable(R.drawable.line2));
			 lv.setDividerHeight(1);
			 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// position indexes searchfriends, the same list the adapter was built on, so
					// the menu acts on the tapped user.
					showItems(position);
				}
			});
		}else{
			lv.setAdapter(null);
		}
	}
	
	 /**
	  * Runs on the worker thread. Returns the parsed users, or null with errormes saying why.
	  */
	 public ArrayList<HashMap<String,Object>> searchFriends(String keyword){
		 // This local list shadows the field; the field changes only in onPostExecute.
		 ArrayList<HashMap<String,Object>>   searchfriends = new ArrayList<HashMap<String,Object>>();
	       try{
	           // The keyword is URL-encoded as UTF-8, so spaces and Chinese characters survive in
	           // the query string.
	           HttpPost  pose=new HttpPost("https://exam-server.example/api/searchuser?key="+URLEncoder.encode(keyword,"UTF-8"));
	           DefaultHttpClient  cilent=new DefaultHttpClient();
	           // Cookies stored in KWTApp.cookies are copied into this new client, so the request
	           // carries them.
	           for(int i=0;i<KWTApp.cookies.size();i++){
	        	   cilent.getCookieStore().addCookie(KWTApp.cookies.get(i));
	           }
	           HttpResponse  res=cilent.execute(pose);
	           HttpEntity  entity=res.getEntity();
	           String str=EntityUtils.toString(entity);
	           System.out.println(str);
	           int statusCode = res.getStatusLine().getStatusCode();
	 		    // Any status other than 200 stops here with a generic server error message.
	 		    switch(statusCode){
	 		       case HttpStatus.SC_OK:
	 		    	   break;
	 		       default:
	 		    	   errormes="查找好友请求服务器异常！";
	 		    	   return null;
	 		    }
	    	  JSONArray jarr=new JSONArray();
	    	  JSONObject  jb= new JSONObject(str);
	    	  // Both errorCode and errorMessage must be present, or the lookup throws and the
	    	  // catch sets a generic message. On a nonzero code, the server's message stays in
	    	  // errormes for the toast.
	    	  int err=jb.getInt("errorCode");
              errormes=jb.getString("errorMessage");
	    	  if(err==0){
	    		  // An empty result is detected by its text form "[]" and reported as no matching
	    		  // friends, returning null rather than an empty list.
	    		  if(jb.getString("result").equalsIgnoreCase("[]")){
	    			  errormes="未搜索到和关键字相关的好友！";	 
	    			  return null;
	    		  }
	    	      jarr= jb.getJSONArray("result");
	    	      for(int i=0;i<jarr.length();i++){
			    	  JSONObject js=jarr.getJSONObject(i);
			    	  HashMap<String,Object> friend=new HashMap<String,Object>();
			    	  friend.put("id",js.getInt("id")); 
			    	  // A blank name falls back to the numeric id. For example, {"id":7,"name":""}
			    	  // stores the Integer 7 as the name, and the row shows 7.
			    	  friend.put("name",js.getString("name").equalsIgnoreCase("")?js.getInt("id"):js.getString("name"));
			    	  searchfriends.add(friend);
			      }
	    	      return searchfriends;
	    	  }else{	        		  
           	     return null;
	    	  }
	       }catch(Exception e){
	    	   errormes="搜索好友出现异常！";
	    	   e.printStackTrace();
	       }
	       return null;
	    }
	 
	
	public void asyncSearchFriends(String keyword){
	   	 AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>> searchtask=new AsyncTask<Void, Void, ArrayList<HashMap<String,Object>>>(){ 	 
		     @Override
				protected ArrayList<HashMap<String,Object>> doInBackground(Void... params) {
		            return  searchFriends(keyword);
				}
		     @Override
				protected void onPostExecute(ArrayList<HashMap<String,Object>> result) {
		         // Both branches store the result and refresh the list; the failure branch also
		         // shows errormes, so a null result clears the previous rows.
		         if(result!=null&&result.size()>0){
		        	 searchfriends=result;
		        	 setListView();
		          }else{
		        	 Toast.makeText(SearchFriends.this, errormes, Toast.LENGTH_SHORT).show();
		        	 searchfriends=result;
		        	 setListView();
		          }
		         // Dismissing the dialog also triggers its dismiss listener, which quits the
		         // dialog thread's looper.
		         if(pdialog!=null){
		        		pdialog.cancel();
		        		pdialog.dismiss();
		        	}
		     }
	     };
	     // The dialog is requested before the task starts, so it is up while the request runs;
	     // both callbacks run on the UI thread.
	     showProDialog("正在搜索好友请稍后...");
	     searchtask.execute();
	}
	
	public void showProDialog(final String mes){
		  // The dialog gets its own thread with a prepared Looper. Looper.loop blocks that thread
		  // until the dismiss listener calls quit, which lets the thread end.
		  Thread t=new Thread(new Runnable(){
				public void run() {
					Looper.prepare();
					final Looper looper=Looper.myLooper();
					pdialog=new ProgressDialog(SearchFriends.this);
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的形式为圆形转动的进度条
					pdialog.setTitle("");//设置进度条的标题
					pdialog.setMessage(mes);//设置对话框 显示的内容
					pdialog.setIndeterminate(false);//设置进度条是否为不明确模式
					pdialog.setCancelable(true);//设置进度条是否可按退回键取消
					pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {//监听进度条被cancel的状态
						@Override
						public void onCancel(DialogInterface dialog) {
						 
						}
					});
					pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							looper.quit();
						}
					});
					pdialog.show();
					Looper.loop();
				}
			});
			t.start(); 
	}
	
	/**
	 * Same flow as asyncSearchFriends, but with addFriend's Boolean result.
	 */
	public void asyncAddFriends(final String id){
	   	 AsyncTask<Void, Void, Boolean> addtask=new AsyncTask<Void, Void, Boolean>(){ 	 
		     @Override
				protected Boolean doInBackground(Void... params) {
		            return  addFriend(id);
				}
		     @Override
				protected void onPostExecute(Boolean result) {
		         // A false result shows errormes. On success, a broadcast on the
		         // kszj.kwt.getlocation action carries Communicationtype 10.
		         if(!result){
		        	 Toast.makeText(SearchFriends.this, errormes, Toast.LENGTH_SHORT).show();
		          }else{
		        	  Toast.makeText(SearchFriends.this, "添加成功", Toast.LENGTH_SHORT).show();
		              Bundle cbundle=new Bundle();
		              cbundle.putShort("Communicationtype", (short) 10);
		              Intent cintent=new Intent();
		              cintent.putExtras(cbundle);
		              cintent.setAction("kszj.kwt.getlocation");
		              SearchFriends.this.sendBroadcast(cintent);
		          }
		         if(pdialog!=null){
		        		pdialog.cancel();
		        		pdialog.dismiss();
		        	}
		     }
	     };
	     showProDialog("正在添加好友请稍后...");
	     addtask.execute();
	}
	
	
	/**
	 * Returns true only when the server reports errorCode 0 and echoes back the same id. Every
	 * other path returns false, and errormes holds either the server message or a generic one.
	 */
	public Boolean addFriend(String id){
		  ArrayList<HashMap<String,Object>>   searchfriends = new ArrayList<HashMap<String,Object>>();
	       try{
	           // Login.userid and id go into the query string without encoding.
	           HttpPost  pose=new HttpPost("https://exam-server.example/api/addfriend?myid="+Login.userid+"&fid="+id);
	           DefaultHttpClient  cilent=new DefaultHttpClient();
	           for(int i=0;i<KWTApp.cookies.size();i++){
	        	   cilent.getCookieStore().addCookie(KWTApp.cookies.get(i));
	           }
	           HttpResponse  res=cilent.execute(pose);
	           HttpEntity  entity=res.getEntity();
	           String str=EntityUtils.toString(entity);
	           System.out.println(str);
	           int statusCode = res.getStatusLine().getStatusCode();
	 		    switch(statusCode){
	 		       case HttpStatus.SC_OK:
	 		    	   break;
	 		       default:
	 		    	   errormes="添加好友请求服务器异常！";
	 		    	   return false;
	 		    }
	    	  JSONObject  jb= new JSONObject(str);
	    	  int err=jb.getInt("errorCode");
              errormes=jb.getString("errorMessage");
	    	  if(err==0){
	    		  //返回添加的好友的id
              	JSONObject  jid=jb.getJSONObject("result");
              	int reid=jid.getInt("id");
              	// The ids are compared as text; for example, id "42" matches a returned 42 because
              	// reid+"" is "42".
              	if(id.equalsIgnoreCase(reid+"")){
              		return true;
              	}
              	return false;
	    	  }
	       }catch(Exception e){
	    	   errormes="添加好友出现异常！";
	    	   e.printStackTrace();
	       }
	       return false;
	}
	
	
	/**
	 * Builds a four-item menu (title, chat, add friend, cancel) for the tapped user; only the
	 * middle two items override onClick.
	 */
	public void showItems(final int position){
		  ArrayList<DialogItem>  items=new ArrayList<DialogItem>();
		  items.add(new DialogItem("请选择操作",R.layout.custom_dialog_title));
		  items.add(new DialogItem("临时聊天",R.layout.custom_dialog_middle){
				@Override
				public void onClick() {
					//打开聊天窗口
					HashMap<String,Object>   info=searchfriends.get(position);
					// These entries are added to the stored result map itself, so the same row
					// keeps them after the chat screen opens.
					info.put("on", 0);
					info.put("phoneon", 0);
					info.put("fId", info.get("id").toString());
					Intent it = new Intent(SearchFriends.this, ChatPad.class);
					it.putExtra("info",info);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SearchFriends.this.startActivity(it);
					// A broadcast carrying chatgrouptype 2 and the same map is sent after the chat
					// screen is started.
					Intent it2 = new Intent();
					it2.setAction("com.zenretec.chatGroup");
					it2.putExtra("chatgrouptype",2);
					it2.putExtra("info",info);
					SearchFriends.this.sendBroadcast(it2);
				}
			  });
		  items.add(new DialogItem("添加好友",R.layout.custom_dialog_buttom){
				@Override
				public void onClick() {
					// The local friend list is checked first, so an existing friend gets a toast
					// instead of a request.
					boolean isinlist=FriendList.isMyFriend(Integer.valueOf(searchfriends.get(position).get("id").toString()));
					if(isinlist){
						Toast.makeText(SearchFriends.this, "对方已经是您的好友了！", Toast.LENGTH_SHORT).show();
					}else{
						final    EditText inputmes=new EditText(SearchFriends.this);
						Dialog ad=new AlertDialog.Builder(SearchFriends.this).setTitle("添加该好友请输入验证信息！").setView(inputmes).
								setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												String mes=inputmes.getText().toString().trim();
												// The request goes out as a broadcast with TStype
												// 12, the trimmed verification message and the
												// target id as destid.
												Bundle  bundle1=new Bundle();
												bundle1.putShort("TStype", (short) 12);
												bundle1.putString("mes", mes);
												bundle1.putInt("destid", Integer.valueOf(searchfriends.get(position).get("id").toString()));
												Intent  intent1=new Intent();
												intent1.putExtras(bundle1);
												intent1.setAction("kszj.kwt.location");
												SearchFriends.this.sendBroadcast(intent1);
											}}).setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												dialog.cancel();
												dialog.dismiss();
											}
										}).create();
						ad.show();
					}
				}});
		  items.add(new DialogItem("取消",R.layout.custom_dialog_cancel));
		  Tools.createCustomDialog(this, items, R.style.CustomDialogNew);
	}

}
