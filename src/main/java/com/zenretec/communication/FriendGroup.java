/*
 * Lists the user's friend groups and opens FriendGroupList for a tapped group. The list is filled
 * asynchronously. While no groups are loaded and the shared FriendList.friendlist has entries,
 * onResume broadcasts a request on kszj.kwt.location and shows a spinner. myGroupReceiver,
 * registered in onCreate and unregistered in onDestroy, handles the reply on kszj.kwt.friendgroup:
 * it dismisses the spinner, reads the stored group string and rebuilds the adapter. Each group
 * entry is a string whose part after "@" is the display name.
 */
package com.zenretec.communication;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.MyToos;

public class FriendGroup extends MyActivity{

	private ListView lv;
	private String[] groups;
	private FriendGroupAdapter sa;
	private myGroupReceiver mcrece;
	private ProgressDialog pdialog;
	@Override
	protected void onResume() {
		super.onResume();
		// groups stays null until a reply arrives, so every resume repeats the request until one
		// does; an empty friend list shows a toast instead.
		if(groups == null || groups.length ==0){
			if(FriendList.friendlist == null || FriendList.friendlist.size() ==0)
				Toast.makeText(this, "未能获取好友请稍后再试...", Toast.LENGTH_SHORT).show();
			else{
			  Bundle bundle1 = new Bundle();
	          bundle1.putShort("TStype",(short) 20);
	          Intent intent1 = new Intent();
	          intent1.putExtras(bundle1);
	          intent1.setAction("kszj.kwt.location");
	          sendBroadcast(intent1);
	          showProDialog("请稍后...");
			}
		}
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(mcrece);
		super.onDestroy();
	}
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.friendgroup);
		mcrece = new myGroupReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("kszj.kwt.friendgroup");
		registerReceiver(mcrece, filter);
		init();
	}
	public void init(){
		lv = (ListView)findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the "no groups" placeholder is named 没有分组
				String[] parts = groups[position].split("@");
				// For the entry "7@work", parts is ["7", "work"], so "work" is passed as groupname
				// and the whole entry as groupstr; an entry without "@" is ignored.
				if(parts.length > 1 && !parts[1].equalsIgnoreCase("没有分组")){
					Intent it = new Intent(FriendGroup.this,FriendGroupList.class);
					it.putExtra("groupname", groups[position].split("@")[1]);
					it.putExtra("groupstr", groups[position]);
					startActivity(it);
				}
			}});
	}
	
	public void showProDialog(final String mes){
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {
				// The dialog is built on its own thread with a prepared Looper, and loop() keeps
				// that thread alive until the dialog is dismissed. The parent activity is used as the
				// context.
				Looper.prepare();
				pdialog = new ProgressDialog(FriendGroup.this.getParent());
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);			
				final Looper looper = Looper.myLooper();
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}});
				pdialog.show();
				Looper.loop();
				}});
		t.start();
	}
	public class myGroupReceiver extends BroadcastReceiver{
		 @Override
		public void onReceive(Context context, Intent intent) {
	      try{
	      // A missing extras bundle throws here; the catch below swallows the exception and leaves
	      // the current list untouched.
	      short type = intent.getExtras().getShort("grouptype");
	      switch(type){
	      case 1:
	    	  if(pdialog !=null){
	    		  // Dismissing also fires the dialog's dismiss listener, which quits the Looper of
	    		  // the thread started in showProDialog.
	    		  pdialog.cancel();
	    		  pdialog.dismiss();
	    	  }
	    	  String groupstr = MyToos.getFriendGroupList(FriendGroup.this);
	    	  // An empty stored list becomes one placeholder entry named 没有分组, which onItemClick
	    	  // ignores.
	    	  if(groupstr.length() == 0){
	    		  groups = new String[1];
	    		  groups[0] = "@没有分组";
	    	  }
	    	  else{
	    	   // Entries are separated by ";", so "1@a;2@b" yields two rows; the loop copies them
	    	   // one for one.
	    	   String[] grouplist = groupstr.split(";");
	    	   groups = new String[grouplist.length];
	    	   for(int i =0;i<grouplist.length;i++){
	    		   groups[i] = grouplist[i];
	    	   }
	    	  }
	    	  sa = new FriendGroupAdapter(FriendGroup.this,groups);
	    	  lv.setAdapter(sa); 
	    	  break;
	      default:
	    	  break;
	      }
	      }catch(Exception e){
	    	  e.printStackTrace();
	      }
		 }
    }
}
