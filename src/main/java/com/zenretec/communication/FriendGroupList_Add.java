/*
 * Shows the friends stored locally for the current user as a selectable list and, when the back
 * button is pressed, saves the selection on a background task before finishing. A friend list is
 * loaded on each resume into the shared source rows and the sa adapter, and each row's
 * "isselected" flag of "1" or "0" is the only selection state. The row click and select-all
 * handlers set those flags, and SaveData reads them. When the "action" extra is 1, the chosen
 * friend ids go back as the activity result. Otherwise the chosen friends are inserted into the
 * group named by the "groupname" extra.
 */
package com.zenretec.communication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;
import kszj.tools.MyToos;

public class FriendGroupList_Add extends MyActivity
{
	private ListView lv;
	private FriendGroupListAdapter sa;
	private ProgressDialog pdialog;
	/**
	 * Select-all state, flipped on each press; row clicks do not change it, so the next press may
	 * not match what is on screen.
	 */
	private boolean isquanxuan=false;
	/**
	 * One map per friend with the keys friendname, friendid, friendinfo and isselected; the
	 * adapter wraps this same list.
	 */
	private ArrayList<HashMap<String, Object>> source;
	private String groupname="";

	private String[] groups;
	/**
	 * Taken from the "action" extra; 1 makes SaveData return ids as a result instead of writing
	 * the group.
	 */
	private int request=0;
	/**
	 * Set by SaveData when at least one friend is picked or inserted; read after the save to
	 * choose the toast.
	 */
	private boolean hasfriends=false;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebuilding the rows on every resume resets all selections to "0".
		asyncGetLocalData();
	}

	@Override
	public void onCreate()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupfriendlist_add);
		groupname=this.getIntent().getStringExtra("groupname");
		init();
		request=this.getIntent().getIntExtra("action", 0);
		
	}

	public void init()
	{

		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				asyncSaveGFData();
			}
		});
		Button selectedall = (Button) findViewById(R.id.selectall);
		selectedall.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setQuanxuan();
			}
		});

		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes source directly because the adapter is built over this
				// list.
				HashMap<String, Object> info = source.get(position);
				if (info.get("isselected").toString().equalsIgnoreCase("0"))
				{
					info.put("isselected", "1");
				} else
				{
					info.put("isselected", "0");

				}
				sa.notifyDataSetChanged();
			}
		});
	}

	public void addGroup()
	{
		final EditText inputmes = new EditText(this);
		Dialog ad = new AlertDialog.Builder(this.getParent()).setTitle("请输入分组名称！").setView(inputmes).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String keyword = inputmes.getText().toString().trim();
				if (TextUtils.isEmpty(keyword))
				{
					Toast.makeText(FriendGroupList_Add.this, "请输入分组名称！", Toast.LENGTH_SHORT).show();
				} else
				{

					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(inputmes.getWindowToken(), 0);
					MyToos.addFriendGroup(FriendGroupList_Add.this, keyword);
					getlocalGroups();
					
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				dialog.dismiss();
			}
		}).create();
		ad.show();
	}
	
	public void getlocalGroups(){
		String username=MyToos.getUserShortName(this);
		String localfriendstr=MyToos.getLocalFriends(this, username);
		// A null or empty stored string leaves source and sa as they were, which is null on the
		// first load.
		if(localfriendstr!=null&&localfriendstr.length()>0){
			// Entries are separated by ";" and each one is "id@name".
			String[] receivefriends = localfriendstr.split(";");
			source = tranFrends(receivefriends);
			sa = new FriendGroupListAdapter(this, source);
		}
		
	}
	public void asyncGetLocalData()
	{
		AsyncTask<Void, Void, Void> getkstask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected void onPostExecute(Void result)
			{
	

				// With no rows, the adapter is cleared rather than set to a stale one.
				if (source==null||source.size() == 0)
				{
					lv.setAdapter(null);
				} else
				{
					lv.setAdapter(sa);
				}
			}

			@Override
			protected Void doInBackground(Void... params)
			{

				getlocalGroups();
				return null;
			}
		};
		getkstask.execute();
	}

	public void asyncSaveGFData()
	{
		AsyncTask<Void, Void, Void> getkstask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected void onPostExecute(Void result)
			{
				// Dismissing the dialog fires its listener, which quits the dialog thread's looper
				// so that thread ends.
				if (pdialog != null)
				{
					pdialog.cancel();
					pdialog.dismiss();
				}
				// The activity finishes whether or not any friend was chosen.
				if(!hasfriends){
					Toast.makeText(FriendGroupList_Add.this, "没有选择好友！", Toast.LENGTH_SHORT).show();
				}
				FriendGroupList_Add.this.finish();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				SaveData();
				return null;
			}
		};
		// This blocks until the dialog is showing, so pdialog is set before onPostExecute can run.
		showProDialog("正在添加好友请稍后...");
		getkstask.execute();
	}


	public ArrayList<HashMap<String, Object>> tranFrends(String[] fstr)
	{
		ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < fstr.length; i++)
		{
			HashMap<String, Object> data = new HashMap<String, Object>();
			// For example, "12@Tom" gives friendid "12" and friendname "Tom", and friendinfo keeps
			// "12@Tom". An entry with no "@" throws ArrayIndexOutOfBoundsException.
			String[] friendinfo = fstr[i].split("@");
			data.put("friendname", friendinfo[1]);
			data.put("friendid", friendinfo[0]);
			data.put("friendinfo", fstr[i]);
			data.put("isselected", "0");
			friends.add(data);
		}
		return friends;
	}

	public void setQuanxuan()
	{
		if (source == null || source.size() == 0)
		{
			return;
		} else
		{
			if (isquanxuan)
			{
				isquanxuan = false;
			} else
			{
				isquanxuan = true;
			}
			// Every row gets the new flag, overriding any per-row selections.
			for (int i = 0; i < source.size(); i++)
			{
				source.get(i).put("isselected", isquanxuan ? "1" : "0");
			}
			sa.notifyDataSetChanged();

		}

	}

	public void SaveData()
	{
		// Builds a comma-joined list of the selected ids and skips the id equal to the
		// "createuser" extra. For example, selected ids 3, 5 and 7 with createuser "5" give "3,7".
		// Both paths set RESULT_OK.
		if(request==1){
			if (source == null||source.size()==0)
			{
				Intent it = new Intent();
				it.putExtra("friendsid", "");
				it.putExtra("fileid", "");
				it.putExtra("filename", "");
				this.setResult(RESULT_OK,it);
				return;
			}else{
				String result="";
				for(int i=0;i<source.size();i++){
					if(source.get(i).get("isselected").toString().equalsIgnoreCase("1")&&!source.get(i).get("friendid").toString().equalsIgnoreCase(this.getIntent().getStringExtra("createuser"))){
						if(result.length()==0){
							result=result+source.get(i).get("friendid").toString();
						}else{
							result=result+","+source.get(i).get("friendid").toString();
						}
						hasfriends=true;
					}
				}
				Intent it = new Intent();
				it.putExtra("friendsid", result);
				it.putExtra("filename",this.getIntent().getStringExtra("filename"));
				// fileid is an int here, defaulting to -1, but it is the string "" in the
				// empty-list path.
				it.putExtra("fileid", this.getIntent().getIntExtra("fileid", -1));
				this.setResult(RESULT_OK,it);
				return;
			}
			
			
		}
		if (source == null||source.size() == 0)
		{
			return;
		} else
		{
			DataBase db = new DataBase(this);
			db.open();
			for (int i = 0; i < source.size(); i++)
			{
				HashMap<String, Object> data = source.get(i);
				// A friend is inserted only when selected and when queryGF returns false for this
				// group name and friend name.
				if (data.get("isselected").toString().equalsIgnoreCase("1") && !db.queryGF(groupname, data.get("friendname").toString()))
				{
					db.insertGF(groupname, data.get("friendinfo").toString(), data.get("friendname").toString());
					hasfriends=true;
				}

			}

			db.close();
		}
	}

	// The progress dialog is shown from its own looper thread; the caller waits until it shows.
	public void showProDialog(final String mes)
	{
		// A count of one lets the caller wait for a single event, the dialog appearing.
		final CountDownLatch shown = new CountDownLatch(1);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// A Looper is prepared because the dialog is created and run on this background
				// thread.
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				pdialog = new ProgressDialog(FriendGroupList_Add.this);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						looper.quit();
					}
				});
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.show();
				// The count drops only after show(), so await returns once the dialog is up.
				shown.countDown();
				// Keeps this thread processing dialog events until the dismiss listener quits the
				// looper.
				Looper.loop();
			}
		});
		t.start();
		try {
			// Blocks the calling thread; if interrupted, it only prints the stack trace and
			// continues.
			shown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
