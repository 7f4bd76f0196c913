/*
 * Shows a small untitled dialog with a text box and two buttons. Confirming a non-empty message
 * broadcasts it on the action kszj.kwt.chat, together with the dialogtype taken from the launching
 * intent, and then closes the dialog; cancelling just closes it.
 */
package com.zenretec.communication;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class ChatPadForDialog extends MyActivity{
	private String callbackActivityPackageName;
	private String callbackActivityClassName;
    private int dialogtype;
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.mydialog2);
		final TextView view = (TextView)findViewById(R.id.dialogtitle);
		final Button sure = (Button)findViewById(R.id.dialogsure);
		final Button cancle = (Button)findViewById(R.id.dialogcancle);
        final EditText inputmes = (EditText)findViewById(R.id.inputmes);
    final Intent it = getIntent();
    // Read once at creation and copied unchanged into the broadcast; a launching intent without
    // this extra yields 0.
    dialogtype = it.getIntExtra("dialogtype", 0);
    sure.setText("确定");
    cancle.setText("取消");
		sure.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
         	   String keyword = inputmes.getText().toString().trim();
         	   // The check uses the trimmed text, so whitespace-only input is rejected with a
         	   // toast and the dialog stays open.
         	   if(TextUtils.isEmpty(keyword)){
         		   Toast.makeText(ChatPadForDialog.this, "请输入消息内容！", Toast.LENGTH_SHORT).show();
         	   }else{
         		  Bundle bundle1 = new Bundle();
         		  bundle1.putInt("from", -65);
         		  bundle1.putInt("dialogtype", dialogtype);
         		  // The untrimmed text is what gets sent, so input such as "  hi " goes out with
         		  // its spaces.
         		  bundle1.putString("mes", inputmes.getText().toString());
         		 Intent it = new Intent();
         		 it.putExtras(bundle1);
         		 it.setAction("kszj.kwt.chat");
         		 sendBroadcast(it);
         		finish();
         	   }
			}});
		cancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
	}

}
