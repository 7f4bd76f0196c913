/*
 * Asks the user whether to allow a friend's location request and records the answer as the string
 * "true" or "false" under isdingwei. Refusing or pressing back stores "false" and closes the
 * screen. Allowing stores "true", broadcasts a kszj.kwt.location Intent carrying both names and
 * type 6, then closes.
 */
package kszj.kwt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Tip extends MyActivity {
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same file name as Setting.USERFILE; isdingwei is stored as a String, so readers must
			// use getString rather than getBoolean.
			SharedPreferences sharedata = getSharedPreferences("userinfomation",0);
			SharedPreferences.Editor edit = sharedata.edit();
			edit.putString("isdingwei", "false");
			edit.commit();
			finish();
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			bl = true;
		} else {
			bl = super.onKeyDown(keyCode, event);
		}
		return bl;
	}

	public void onCreate(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏系统标题
		setContentView(R.layout.tip);
		// getStringExtra returns null for a missing extra, so both friendname and topeoname must
		// be supplied or toString throws.
		final String name=getIntent().getStringExtra("friendname").toString();
		final String toname=getIntent().getStringExtra("topeoname").toString();
		TextView tv = (TextView) this.findViewById(R.id.tiptitle);
		String text = tv.getText().toString().trim();
		// The layout's own title text is kept as a suffix; for example, name "A" gives "您的好友A"
		// followed by that text.
		tv.setText("您的好友"+name+text);
		Button refuse = (Button) findViewById(R.id.refuse);
		Button allow = (Button) findViewById(R.id.allow);
		refuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sharedata = getSharedPreferences("userinfomation",0);
				SharedPreferences.Editor edit = sharedata.edit();
				edit.putString("isdingwei", "false");
				edit.commit();
				finish();
			}

		});
		allow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sharedata = getSharedPreferences("userinfomation",0);
				SharedPreferences.Editor edit = sharedata.edit();
				edit.putString("isdingwei", "true");
				edit.commit();
				// 发送定位广播
				Bundle bundle = new Bundle();
				bundle.putString("phoneno",name); 
				bundle.putString("tophoneno",toname); 
				bundle.putShort("type", (short)6);
				Intent intent = new Intent();
				intent.putExtras(bundle);  
				intent.setAction("kszj.kwt.location");
				sendBroadcast(intent);
				finish();
			}
		});
	}
}
