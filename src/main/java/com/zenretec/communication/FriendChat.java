/*
 * Hosts three child activities in a tab host, with tag "0" for ChatGroup, "1" for FriendList and
 * "2" for FriendGroup, behind a custom header of three text views that stand in for the default
 * tab indicators. Clicking a header view selects its tab. The tab-change listener then restyles
 * the header so only the selected label has its drawable and highlight colour. The add button
 * opens SearchFriends, and the screen opens on the friend list.
 */
package com.zenretec.communication;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import kszj.kwt.R;
import kszj.kwt.SearchFriends;

/**
 * 消息tabhost的activity
 */
public class FriendChat extends TabActivity{
 private TabHost mhost;
 private boolean isgotofirst = true;
 private TextView huihua;
 private TextView friend;
 private TextView group;
 public LinearLayout container;
 @Override
protected void onResume() {
	super.onResume();
 }
 @Override
public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 // Any failure while building the layout or tabs is only printed, leaving the activity with
	 // whatever was set up before it.
	 try{
		 setContentView(R.layout.friendscomnication); 
		 mhost = getTabHost();
		 
		 // init must run before the listener is installed and setCurrentTab is called, because
		 // onTabChanged dereferences the three header views that init assigns.
		 init();
		 mhost.addTab(mhost.newTabSpec("0").setIndicator("chatgroup").setContent(new Intent(this,ChatGroup.class)));
		 mhost.addTab(mhost.newTabSpec("1").setIndicator("friendlist").setContent(new Intent(this,FriendList.class)));
		 mhost.addTab(mhost.newTabSpec("2").setIndicator("friendgroup").setContent(new Intent(this,FriendGroup.class)));
		 // Installed after the tabs are added, so adding the first tab does not trigger it; the
		 // setCurrentTab(1) below does, and that paints the initial header state.
		 mhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equalsIgnoreCase("0")){
					huihua.setBackgroundResource(R.drawable.friends_title_chat);
					friend.setBackgroundResource(0);
					group.setBackgroundResource(0);
					huihua.setTextColor(Color.rgb(222, 67, 78));
					friend.setTextColor(Color.WHITE);
					group.setTextColor(Color.WHITE);
				}else if(tabId.equalsIgnoreCase("1")){
					huihua.setBackgroundResource(0);
					friend.setBackgroundResource(R.drawable.friends_title_friend);
					group.setBackgroundResource(0);
					friend.setTextColor(Color.rgb(222, 67, 78));
					huihua.setTextColor(Color.WHITE);
					group.setTextColor(Color.WHITE);
				}else{
					huihua.setBackgroundResource(0);
					friend.setBackgroundResource(0);
					group.setBackgroundResource(R.drawable.friends_title_fenzu);
					group.setTextColor(Color.rgb(222, 67, 78));
					friend.setTextColor(Color.WHITE);
					huihua.setTextColor(Color.WHITE);
				}
			}});
		 mhost.setCurrentTab(1);
	 }catch(Exception e){
		 e.printStackTrace();
	 }
}
 public void asyncAddTab(){
	 new AsyncTask<Void, Void, Void>(){
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			 mhost.setCurrentTab(1);
		}
		@Override
		protected Void doInBackground(Void... params) {
			 mhost.addTab(mhost.newTabSpec("0").setIndicator("chatgroup").setContent(new Intent(FriendChat.this,ChatGroup.class)));
			 mhost.addTab(mhost.newTabSpec("1").setIndicator("friendlist").setContent(new Intent(FriendChat.this,FriendList.class)));
			 mhost.addTab(mhost.newTabSpec("2").setIndicator("friendgroup").setContent(new Intent(FriendChat.this,FriendGroup.class)));
			return null;
		}};
 }
 /**
  * Looks up the header views and binds each one to a fixed tab index, so those indices must stay
  * in step with the order in which onCreate adds the tabs.
  */
 public void init(){
	 huihua = (TextView)findViewById(R.id.chattxt);
	 friend =(TextView)findViewById(R.id.friendtxt);
	 group = (TextView)findViewById(R.id.grouptxt);
	 huihua.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mhost.setCurrentTab(0);
		}});
	 friend.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mhost.setCurrentTab(1);
		}});
	 group.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mhost.setCurrentTab(2);
		}});
	 Button add = (Button)findViewById(R.id.addtxt);
	 add.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent it = new Intent(FriendChat.this,SearchFriends.class);
			startActivity(it);
		}});
 }
}
