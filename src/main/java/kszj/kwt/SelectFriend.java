/*
 * Builds a friend-selection screen with five mutually exclusive type choices and a bottom menu
 * bar. onCreate inflates the layout first, then setButtonMenu wires the menu and setRadioListener
 * wires the choices; both rely on views that exist only after inflation. Each radio click rewrites
 * the checked state of all five buttons and stores a numeric code in type. Menu taps open other
 * screens with FLAG_ACTIVITY_REORDER_TO_FRONT, or hand off to KaoWutong.showExit.
 */
package kszj.kwt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择好友
 *
 */
public class SelectFriend extends MyActivity
{
 
	/**
	 * Static, so a single list is shared across instances and reachable from other classes; it
	 * starts null until something assigns it.
	 */
	public static ArrayList<HashMap<String, Object>> friendlist=null;
	 private ProgressDialog pdialog;
	 
	 private RadioButton radioType1;
		private RadioButton radioType2;
		private RadioButton radioType3;
		private RadioButton radioType4;
		private RadioButton radioType5;
	 /**
	  * Code of the chosen radio button; it stays -1 until one of the five buttons is clicked.
	  */
	 private int type=-1;
    public void onCreate() 
    {
    	// Must precede every findViewById below, since views can only be found in the inflated
    	// layout.
    	setContentView(R.layout.selectfriend);
    	setButtonMenu();
    	radioType1 = (RadioButton) findViewById(R.id.radioButton1);
		radioType2 = (RadioButton) findViewById(R.id.radioButton2);
		radioType3 = (RadioButton) findViewById(R.id.radioButton3);
		radioType4 = (RadioButton) findViewById(R.id.radioButton4);
		radioType5 = (RadioButton) findViewById(R.id.radioButton5);
		
		EditText editsearch=(EditText) findViewById(R.id.serarchconten);
		Button btnsearch=(Button)findViewById(R.id.search);
		// Called only after the five radio fields are assigned, because the listeners it installs
		// dereference those fields.
		setRadioListener();
		
       
       
    }
    
    
    //设置单选框的监听
	public void setRadioListener() {
		// Each listener sets all five checked flags itself, so after any click exactly the clicked
		// button is checked and type holds its code.
		radioType1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioType1.setChecked(true);
				radioType2.setChecked(false);
				radioType3.setChecked(false);
				radioType4.setChecked(false);
				radioType5.setChecked(false);
				type = 1;
			}
		});
		radioType2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioType1.setChecked(false);
				radioType2.setChecked(true);
				radioType3.setChecked(false);
				radioType4.setChecked(false);
				radioType5.setChecked(false);
				type = 2;
			}
		});
		radioType3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioType1.setChecked(false);
				radioType2.setChecked(false);
				radioType3.setChecked(true);
				radioType4.setChecked(false);
				radioType5.setChecked(false);
				type = 3;
			}
		});
		radioType4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioType1.setChecked(false);
				radioType2.setChecked(false);
				radioType3.setChecked(false);
				radioType4.setChecked(true);
				radioType5.setChecked(false);
				// The fourth and fifth buttons store 6 and 7, so the codes in type are not the
				// button positions: clicks give 1, 2, 3, 6 and 7 for buttons one to five.
				type = 6;
			}
		});
		radioType5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioType1.setChecked(false);
				radioType2.setChecked(false);
				radioType3.setChecked(false);
				radioType4.setChecked(false);
				radioType5.setChecked(true);
				type = 7;
			}
		});
		
	}
	
	//菜单按钮绑定监听
  public void setButtonMenu()
  {
	  View.OnClickListener home=new View.OnClickListener()
	  {
		public void onClick(View v)
		{
			// REORDER_TO_FRONT brings an AppList instance already in the task forward instead of
			// stacking a new copy; the other menu targets use the same flag.
			Intent i=new Intent(SelectFriend.this,AppList.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}		  
	  };
	  
	  View.OnClickListener exit=new View.OnClickListener()
	  {
		public void onClick(View v)
		{
		   // Exit handling is delegated to KaoWutong.showExit, with this activity as the context.
		   KaoWutong.showExit(SelectFriend.this);			
		}
		  
	  };
	  
      View.OnClickListener file=new View.OnClickListener()
      {
		public void onClick(View v)
		{
			Intent i=new Intent(SelectFriend.this,UpLoad2.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}   	  
      };
      
      final View.OnClickListener setting=new View.OnClickListener()
      {
		public void onClick(View v)
		{
			Intent i=new Intent(SelectFriend.this,Setting.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
	   };	  
	      View.OnClickListener chatclick=new View.OnClickListener()
	      {
			public void onClick(View v)
			{
				Intent i=new Intent(SelectFriend.this,Communicat.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		   };
		   
		   // Each menu item has a layout area and an image button, and both get the same listener,
		   // so a tap on either runs the same action.
		   LinearLayout homeclick=(LinearLayout)findViewById(R.id.homeclick);
			ImageButton homeimg=(ImageButton)findViewById(R.id.home);
			homeclick.setOnClickListener(home);
		    homeimg.setOnClickListener(home);
			
			LinearLayout exitclick=(LinearLayout)findViewById(R.id.exitclick);
			ImageButton  exitimg=(ImageButton)findViewById(R.id.exit);
			exitclick.setOnClickListener(exit);
			exitimg.setOnClickListener(exit);

			LinearLayout fileclick=(LinearLayout)findViewById(R.id.fileclick);
			ImageButton  fileimg=(ImageButton)findViewById(R.id.file);
			fileclick.setOnClickListener(file);
			fileimg.setOnClickListener(file);
			
			LinearLayout settingclick=(LinearLayout)findViewById(R.id.settingclick);
			ImageButton settingimg=(ImageButton)findViewById(R.id.setting);
			settingimg.setOnClickListener(setting);
			settingclick.setOnClickListener(setting);

			LinearLayout chatclickl=(LinearLayout)findViewById(R.id.chatclick);
			ImageButton  chatclickimg=(ImageButton)findViewById(R.id.chat);
			chatclickl.setOnClickListener(chatclick);
			chatclickimg.setOnClickListener(chatclick);
}
}
