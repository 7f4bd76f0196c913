/*
 * Dialog-styled activity whose buttons and replies depend on the "dialogtype" extra and whose text
 * comes from the "title" extra. Types 0 and 4 answer a request from the id in "from" by
 * broadcasting an accept or reject to the location action. Type 1 opens FriendLocation with the
 * same extras, type 2 only closes, and type 3 may open EmergencyList. Type 5 shows a single button
 * that exits through exitApp. The stored dialogtype is also read by the back-key handlers, so type
 * 0 treats back as a reject and type 5 treats it as exit.
 */
package kszj.kwt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenretec.emergency.EmergencyList;

public class MyDialog extends MyActivity
{
	private String callbackActivityPackageName;
	private String callbackActivityClassName;
	/**
	 * Set in onCreate before any listener or back handler can run; defaults to 0 when the extra is
	 * absent.
	 */
	private int dialogtype;
	
	@Override
	public void onBackPressed() {

		if(dialogtype==0)
		{
			Bundle cbundle = new Bundle();
			cbundle.putShort("TStype", (short) 7);
			// The sender id comes from the "from" extra, or -1 if it is missing; the reject
			// buttons reuse the same value.
			cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
			cbundle.putBoolean("isaggress",false);
			Intent cintent = new Intent();
			cintent.putExtras(cbundle);
			cintent.setAction("kszj.kwt.location");
			cintent.setPackage(getPackageName());
			sendBroadcast(cintent);
		}
		else if(dialogtype==5)
		{
			exitApp();
			
		}
		this.finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Back is consumed here (returns true); types 0 and 5 repeat onBackPressed's broadcast or
		// exit and then finish, while other types return without further action.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(dialogtype==0)
			{
				Bundle cbundle = new Bundle();
				cbundle.putShort("TStype", (short) 7);
				cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
				cbundle.putBoolean("isaggress",false);
				Intent cintent = new Intent();
				cintent.putExtras(cbundle);
				cintent.setAction("kszj.kwt.location");
				cintent.setPackage(getPackageName());
				sendBroadcast(cintent);
				this.finish();
			}
			else if(dialogtype==5)
			{
				exitApp();
				this.finish();
			}

			ret=true;
		}
		else ret=super.onKeyDown(keyCode, event);
		return ret;
	}
	public  void onCreate()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.mydialog);
		TextView title = (TextView) findViewById(R.id.dialogtitle);
		TextView sp = (TextView)findViewById(R.id.sp);
		 Button sure = (Button) findViewById(R.id.dialogsure);
		 Button cancle = (Button) findViewById(R.id.dialogcancle);
		// Reading the type before the switch also fixes which branch the back handlers take later.
		dialogtype = getIntent().getIntExtra("dialogtype",0);
		switch (dialogtype)
		{
		case 0:
		{
			String gettitle = getIntent().getStringExtra("title");
			title.setText(gettitle);
			sure.setText("同意");
			cancle.setText("拒绝");
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
					Bundle cbundle = new Bundle();
					// Type 0 replies use TStype 7 with isaggress as a boolean: true here, false
					// for reject or back.
					cbundle.putShort("TStype", (short) 7);
					cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
					cbundle.putBoolean("isaggress",true);
					Intent cintent = new Intent();
					cintent.putExtras(cbundle);
					cintent.setAction("kszj.kwt.location");
					cintent.setPackage(getPackageName());
					sendBroadcast(cintent);
					MyDialog.this.finish();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bundle cbundle = new Bundle();
					cbundle.putShort("TStype", (short) 7);
					cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
					cbundle.putBoolean("isaggress",false);
					Intent cintent = new Intent();
					cintent.putExtras(cbundle);
					cintent.setAction("kszj.kwt.location");
					cintent.setPackage(getPackageName());
					sendBroadcast(cintent);
					MyDialog.this.finish();
				}
			});
			break;
		}
		case 1:
		{
			String gettitle2 = getIntent().getStringExtra("title");
			title.setText(gettitle2);
			sure.setText("查看");
			cancle.setText("取消");
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The whole extras bundle, lat and lng included, is forwarded to
					// FriendLocation unchanged.
					Bundle bundle = getIntent().getExtras();
					bundle.getDouble("lat");
					bundle.getDouble("lng");
			    		  Intent it = new Intent(MyDialog.this,FriendLocation.class);
			    		  it.putExtras(bundle);
			    		  it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		  startActivity(it);
					MyDialog.this.finish();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyDialog.this.finish();
				}
			});
			break;
		}
		case 2:
		{
			String gettitle3 = getIntent().getStringExtra("title");
			title.setText(gettitle3);
			sure.setText("确定");
			cancle.setText("取消");
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyDialog.this.finish();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyDialog.this.finish();
				}
			});
			break;
		}
		case 3:
		{
			String pmes = getIntent().getStringExtra("title");
			title.setText(pmes);
			boolean isemergency=false;
			// Only a title containing this phrase marks the dialog as an emergency, which turns
			// the confirm button into a link to EmergencyList.
			if(pmes.contains("发送紧急通知"))
			{
				isemergency=true;
			}
			if(isemergency)
				sure.setText("查看");
			else sure.setText("确定");
			cancle.setText("取消");
			// A final copy is needed because the anonymous listener can only capture final locals.
			final boolean emergency = isemergency;
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(emergency)
					{
						Intent intent = new Intent(MyDialog.this,EmergencyList.class);
						startActivity(intent);
					}
					MyDialog.this.finish();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyDialog.this.finish();
				}
			});
			break;
		}
		case 4:
		{
			String gettitle4 = getIntent().getStringExtra("title");
			title.setText(gettitle4);
			sure.setText("同意");
			cancle.setText("拒绝");
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bundle cbundle = new Bundle();
					// Type 4 replies use TStype 13 and put isaggress as an int (1 accept, 0
					// reject), unlike the boolean in type 0, so the receiver must read the
					// matching type.
					cbundle.putShort("TStype", (short) 13);
					cbundle.putInt("isaggress", 1);
					cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
					Intent cintent = new Intent();
					cintent.putExtras(cbundle);
					cintent.setAction("kszj.kwt.location");
					cintent.setPackage(getPackageName());
					sendBroadcast(cintent);	
					MyDialog.this.finish();
				}
			});
			cancle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Bundle cbundle = new Bundle();
					cbundle.putShort("TStype", (short) 13);
					cbundle.putInt("isaggress", 0);
					cbundle.putInt("destid", getIntent().getIntExtra("from", -1));
					Intent cintent = new Intent();
					cintent.putExtras(cbundle);
					cintent.setAction("kszj.kwt.location");
					cintent.setPackage(getPackageName());
					sendBroadcast(cintent);	
					MyDialog.this.finish();
				}
			});
			break;
		}
		case 5:
		{
			String gettitle5 = getIntent().getStringExtra("title");
			title.setText(gettitle5);
			sure.setText("确定");
			cancle.setText("取消");
			// Hiding the separator and cancel button leaves one confirm button, which exits the
			// app.
			sp.setVisibility(View.GONE);
			cancle.setVisibility(View.GONE);
			sure.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					exitApp();
					MyDialog.this.finish();
				}
			});
			break;
		}
		}
	}
	public void exitApp()
	{
		  // Main is told via the "kszj.kwt.mainfriend" action with Maintype 14, and then
		  // MainActivity is started.
		  Bundle cbundle2 = new Bundle();
        cbundle2.putShort("Maintype",(short) 14);
        Intent cintent = new Intent();
        cintent.putExtras(cbundle2);
        cintent.setAction("kszj.kwt.mainfriend");
        cintent.setPackage(getPackageName());
        sendBroadcast(cintent);  
        Intent mIntent = new Intent();  
        mIntent.setClass(this, MainActivity.class);    
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in the
        // task, and "flag" 1 with "finishflag" -1 are passed for MainActivity to act on.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("flag", 1);
        mIntent.putExtra("finishflag",-1);
        startActivity(mIntent);  
	}
}
