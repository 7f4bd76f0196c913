/*
 * Shows a read-only SMS screen for a number and text passed in the starting Intent, and sends the
 * message on demand. The send listener splits long text with SmsManager.divideMessage, sends each
 * part as a separate message, then closes the screen; cancel just closes it.
 */
package kszj.kwt;

import android.content.Intent;
import android.telephony.gsm.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 短信发送页
 * 
 */
public class SendMSs extends MyActivity
{
	
	public void onCreate()
	{
		setContentView(R.layout.sendsms);
		EditText phoneno = (EditText) findViewById(R.id.phoneno);
		EditText content = (EditText) findViewById(R.id.content);
		Button send = (Button)findViewById(R.id.sendsms);
		Button cancel = (Button)findViewById(R.id.cancel);
		Intent t = getIntent();
		final String telNum = t.getStringExtra("telNum");
		final String mes = t.getStringExtra("mes");
		
		phoneno.setText(telNum);
        // Sending uses the captured extras, not the field contents; disabling both fields keeps
        // what is shown and what is sent from diverging.
        phoneno.setEnabled(false);
        content.setText(mes);
        content.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
            {
            	System.out.println(telNum+":"+mes);
            	SmsManager smsManager = SmsManager.getDefault();
            	// Text over 70 characters, say 100, is divided and each piece is sent in its own
            	// call; 70 characters or fewer go out in a single call.
            	if(mes.length()>70)
            	{
            		ArrayList<String> content = smsManager.divideMessage(mes);
            		Iterator it = content.iterator();
            		while(it.hasNext())
            		{
            			String str = (String)it.next();
            			smsManager.sendTextMessage(telNum, null, str, null, null); 
            		}
            	}
            	else
            	{
            		smsManager.sendTextMessage(telNum, null, mes, null, null);
            	}
            	finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
            {
				finish();
            }
        });
        
        
	}
}
