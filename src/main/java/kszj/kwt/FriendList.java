/*
 * Shows the friend list held in SelectFriend.friendlist as a ListView, replacing a null or empty
 * list with one placeholder row whose UserID is "-1". Tapping the placeholder asks the user to
 * query friends again, and tapping any other row only shows a not-yet-available toast.
 * setButtonMenu gives five bottom-bar entries a shared listener each for the container and its
 * icon, and these either open another screen or show the exit prompt. upload checks for mounted
 * external storage before starting frm_openfile with the friend id.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendList extends MyActivity{  
	    /**
	     * Rows of the list, each a map with "UserName" (shown) and "UserID" (integer text); when
	     * the source list is non-empty this is the same list object as SelectFriend.friendlist,
	     * not a copy.
	     */
	    private ArrayList<HashMap<String, Object>>apps;
	    @Override
	    public void onCreate() {  
	        // The layout must be set before setButtonMenu and findViewById, since both look up
	        // views inside it and would get null otherwise.
	        setContentView(R.layout.list);
	        this.setTitle("好友列表");
	        setButtonMenu();
	        Intent intent = getIntent();
    			intent.getFlags();
    			apps = SelectFriend.friendlist;
    			// The placeholder keeps the list from rendering blank and gives the click handler
    			// a sentinel id to recognise.
    			if(apps == null || apps.size() == 0){
    				apps = new ArrayList<HashMap<String,Object>>();
    				HashMap<String, Object> appname = new HashMap<String, Object>();
                    appname.put("UserName", "没有好友");
                    // "-1" is the sentinel checked in onItemClick; it must stay parseable as an
                    // int.
                    appname.put("UserID", "-1");
                    apps.add(appname);
    			}
    			
	        ListView listView = (ListView) this.findViewById(R.id.appchilds);  
	        // Only "UserName" is bound, to R.id.childname in each row; UserID is kept for the
	        // click handler but never displayed.
	        SimpleAdapter sa = new SimpleAdapter(FriendList.this,
	                apps, // 数据来源   
	                R.layout.frienditem,//ListItem的XML实现  
	                  
	                new String[] { "UserName" },    
	                    
	                   
	                new int[] { R.id.childname});  
	        listView.setAdapter(sa);
	        //设置各项之间的间隔
	        listView.setDividerHeight(0);
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 is the clicked position, which indexes apps directly because the
					// adapter shows apps in the same order; the id is parsed from its text, e.g.
					// "-1" gives k = -1, and a missing or non-numeric UserID would throw here.
					Integer k = Integer.parseInt(FriendList.this.apps.get(arg2).get("UserID").toString());
					
					if(k == -1){
						Toast.makeText(FriendList.this, "没有好友,请重新查询好友", Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(FriendList.this, "暂未开发传文件给好友！", Toast.LENGTH_SHORT).show();
						}
				}
				
			});
	        
	    }
	    
	    /**
	     * Each listener is attached to both the LinearLayout and its ImageButton, so a tap on
	     * either the area or the icon does the same thing.
	     */
	    public void setButtonMenu(){
	    	View.OnClickListener home = new View.OnClickListener(){
	    		 public void onClick(View v) {
	     			Intent intent = new Intent(FriendList.this,AppList.class);
	     			// REORDER_TO_FRONT brings an existing AppList instance forward instead of
	     			// stacking a new one; the same flag is used for the other screens below.
	     			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	     			startActivity(intent);
	     		 }
	    	};
	    	
	    	View.OnClickListener exit = new View.OnClickListener(){
	    		 public void onClick(View v) {
	    			 KaoWutong.showExit(FriendList.this);
	     		 }
	    	};
	    	
	    	View.OnClickListener file = new View.OnClickListener(){
	    		 public void onClick(View v) {
	     			Intent intent = new Intent(FriendList.this,UpLoad2.class);
	     			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	     			startActivity(intent);
	     		 }
	    	};
	    	
	    	View.OnClickListener setting = new View.OnClickListener(){
	    		 public void onClick(View v) {
	     			Intent intent = new Intent(FriendList.this,Setting.class);
	     			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	     			startActivity(intent);
	     		 }
	    	};
	    	
	    	View.OnClickListener chatclick = new View.OnClickListener(){
	    		 public void onClick(View v) {
	     			Intent intent = new Intent(FriendList.this,Communicat.class);
	     			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	     			startActivity(intent);	
	     		 }
	    	};
	    	
	    	
	    	LinearLayout homeclick = (LinearLayout) this.findViewById(R.id.homeclick);
	    	ImageButton homeimg = (ImageButton) this.findViewById(R.id.home);
	    	homeclick.setOnClickListener(home);
	    	homeimg.setOnClickListener(home);
	    	
	    	LinearLayout exitclick = (LinearLayout) this.findViewById(R.id.exitclick);
	    	ImageButton exitimg = (ImageButton) this.findViewById(R.id.exit);
	    	exitclick.setOnClickListener(exit);
	    	exitimg.setOnClickListener(exit);
	    	
	    	LinearLayout fileclick = (LinearLayout) this.findViewById(R.id.fileclick);
	    	ImageButton fileimg = (ImageButton) this.findViewById(R.id.file);
	    	fileclick.setOnClickListener(file);
	    	fileimg.setOnClickListener(file);
	    	
	    	LinearLayout settingclick = (LinearLayout) this.findViewById(R.id.settingclick);
	    	ImageButton settingimg = (ImageButton) this.findViewById(R.id.setting);
	    	settingimg.setOnClickListener(setting);
	    	settingclick.setOnClickListener(setting);
	    	
	    	LinearLayout chatclickl = (LinearLayout) this.findViewById(R.id.chatclick);
	    	ImageButton chatclickimg = (ImageButton) this.findViewById(R.id.chat);
	    	chatclickl.setOnClickListener(chatclick);
	    	chatclickimg.setOnClickListener(chatclick);
	    }

	    /**
	     * Opens the file chooser for the friend with this id, but only when external storage is
	     * mounted.
	     */
	    public void upload(int id){

			// Any state other than MEDIA_MOUNTED, such as removed or read-only, shows the dialog
			// and starts nothing.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false){
				final Dialog dialog1 = new AlertDialog.Builder(this).setTitle("").setMessage(
				"您的手机未安装SD存储卡！请插上SD后再试！").setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								dialog.dismiss();
							}
						}).create();
				dialog1.show();
			}
			else{
				Intent intent = new Intent(this,frm_openfile.class);
				// The id is passed as an int extra under "friendid", so the receiver must read it
				// with an int getter.
				intent.putExtra("friendid", id);
				startActivity(intent);
				// Finishing removes this list from the back stack, so returning from the chooser
				// does not come back here.
				finish();
			}
	    }
	    
}
