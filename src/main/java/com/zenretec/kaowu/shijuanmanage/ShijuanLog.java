/*
 * Shows a paged list of log lines read from the local DataBase, with counts of un-uploaded,
 * failed, exception and successful records, and offers actions to start an upload, clear the log
 * or clear QR-code data. asyncGetData runs getLocalData on a worker thread, which reads the four
 * counters and one page of size limit. onPostExecute then appends the page to source and adds or
 * removes a load-more footer, and setListView rebuilds the adapter and scrolls back to nowplace.
 * pageindex, nowplace, source and the counters are shared across these steps, and refreshData
 * resets to page 1 before reloading.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.customerdialog.DialogItem;
import com.zenretec.customerdialog.Tools;

import java.util.ArrayList;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DataBase;

public class ShijuanLog extends MyActivity{
	private ShijuanLogAdapter sa;
	private ListView lv;
	private ArrayList<String> source;
	private View foot;
	/**
	 * Page size for queryLogLimitData; a page that comes back with this many rows is taken to mean
	 * more rows may follow.
	 */
	private final int limit=50;
	/**
	 * 1-based; the footer click increments it, and refreshData sets it back to 1.
	 */
	private int pageindex=1;
	private int nowplace;//记录加载更多后listview显示的位置
	/**
	 * Overwritten by every getLocalData call and shown by setListView.
	 */
	private int uncount=0;
	private int falsecount=0;
	private int successcount=0;
	private int exceptioncount=0;
	@Override
	public void onCreate(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shijuanlog);
		init();
	}
	public void init(){
		source=new ArrayList<String>();
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShijuanLog.this.finish();
			}
		});
		Button refreshbt=(Button)findViewById(R.id.refreshdata);
		refreshbt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				refreshData();
			}
		});
		Button clearlog=(Button)findViewById(R.id.actionbt);
		clearlog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showAction();
			}
		});
		lv=(ListView)findViewById(R.id.list);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			} 
		});
		
		// Footer used as a load-more button; onPostExecute adds it only after a full first page.
		foot= LayoutInflater.from(this).inflate(R.layout.listview_footer,null,false);
		foot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Remembers the first visible row, because setListView swaps in a new adapter and
				// then scrolls back to this position.
				nowplace=lv.getFirstVisiblePosition();
				pageindex++;
				asyncGetData();//加载下一页
			}
		});
		asyncGetData();
	}
	/**
	 * source is cleared first because onPostExecute only appends; without this, page 1 would be
	 * shown twice.
	 */
	public void refreshData(){
		pageindex=1;
		source.clear();
		asyncGetData();
	}
	public void asyncGetData(){
		AsyncTask<Void, Void,ArrayList<String>> mytask=new AsyncTask<Void, Void, ArrayList<String>>(){
			protected ArrayList<String> doInBackground(Void... params) {
				// pageindex is read when the task runs, so the page fetched is whichever is
				// current at that moment.
				return getLocalData(limit,pageindex);
			}
			@Override
			protected void onPostExecute(ArrayList<String> result) {
				if(result!=null&&result.size()!=0){
					source.addAll(result);
					// size > limit-1 means a full page of at least 50 rows. Example: 50 rows on
					// page 1 add the footer once, and the footer-count check stops a second one
					// after a refresh; 49 rows on any page remove it.
					if(result.size()>limit-1){
						if(pageindex==1&&lv.getFooterViewsCount()==0)
							lv.addFooterView(foot);
					}else 
						lv.removeFooterView(foot);
				}
				else{
					// A null or empty result on page 1 empties the list; on later pages the rows
					// already shown stay, and so does the footer.
					if(pageindex==1)
						lv.setAdapter(null);
				}
				// Runs even when no rows came back, so the counter text is still refreshed.
				setListView();
			}
		};
		mytask.execute();
	}
	/**
	 * Deletes every log row, then reloads page 1 and the counters.
	 */
	public void ClearLog(){
		DataBase db=new DataBase(this);
		db.open();
		db.deleteQRLogAll();
		db.close();
		refreshData();
	}
	/**
	 * Any exception returns null, which onPostExecute treats the same as an empty page.
	 */
	public ArrayList<String> getLocalData(int limit,int pageindex){
		ArrayList<String> list=null;
		try{
			DataBase db=new DataBase(this);
			db.open();
			uncount=db.queryQrcodeunUploadCount();
			falsecount=db.queryQrcodeFalseCount();
			successcount=db.queryQrcodeSuccessCount();
			exceptioncount=db.queryQrcodeExceptionCount();
			list=db.queryLogLimitData(limit, pageindex);
			db.close();
		}catch(Exception e){
			e.printStackTrace();
			list=null;
		}
		return list;
	}
	public void setListView(){
		TextView resultcount=(TextView)findViewById(R.id.resultcount);
		resultcount.setText("\u672a\u4e0a\u4f20:"+uncount+"      \u4e0a\u4f20\u5931\u8d25:"+falsecount+"      \u5f02\u5e38\u6570\u636e:"+exceptioncount
				+"\n\u4e0a\u4f20\u6210\u529f:"+successcount);
		try{
			if(source!=null&&source.size()!=0){
				// A new adapter is built over the whole accumulated list on every load, which
				// resets scrolling; setSelectionFromTop restores the saved row.
				sa =new ShijuanLogAdapter(this,source);
				lv.setAdapter(sa);
				sa.notifyDataSetChanged();
				lv.setSelectionFromTop(nowplace, 0);
			}else{
				lv.setAdapter(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Builds a custom dialog through Tools.createCustomDialog from five items: a title, three
	 * actions and a cancel entry, each with its own row layout.
	 */
	public void showAction(){
		ArrayList<DialogItem> items =new ArrayList<DialogItem>();
		items.add(new DialogItem("\u8bf7\u9009\u62e9\u64cd\u4f5c",R.layout.custom_dialog_title));
		items.add(new DialogItem("\u4e0a\u4f20\u79bb\u7ebf\u6570\u636e",R.layout.custom_dialog_middle){
			public void onClick(){
				starupload();
				Toast.makeText(ShijuanLog.this, "\u540e\u53f0\u4e0a\u4f20\u5df2\u5f00\u542f", Toast.LENGTH_SHORT).show();
			}
		});
		items.add(new DialogItem("\u6e05\u9664\u65e5\u5fd7",R.layout.custom_dialog_middle){
			public void onClick(){
				AlertDialog dialog=new AlertDialog.Builder(ShijuanLog.this).
				setTitle("\u60a8\u786e\u8ba4\u6e05\u9664\u65e5\u5fd7\u6570\u636e\u5417\uff1f").
				setPositiveButton("\u786e\u5b9a", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearLog();
						Toast.makeText(ShijuanLog.this, "\u6e05\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
						refreshData();
					}
				}).
				setNegativeButton("\u53d6\u6d88",new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).
				create();
				dialog.show();
			}
		});
		items.add(new DialogItem("\u6e05\u9664\u4e8c\u7ef4\u7801\u6570\u636e",R.layout.custom_dialog_buttom){
			public void onClick(){
				AlertDialog dialog=new AlertDialog.Builder(ShijuanLog.this).
				setTitle("\u60a8\u786e\u8ba4\u6e05\u9664\u4e8c\u7ef4\u7801\u6570\u636e\u5417\uff1f").
				setPositiveButton("\u786e\u5b9a", new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataBase db=new DataBase(ShijuanLog.this);
						db.open();
						// After deleting all QR-code rows, actiontype 3 is broadcast on the upload
						// action so that its listener is told of the change, and then the list
						// reloads.
						db.deleteQRCodeAll();
						db.close();
						Toast.makeText(ShijuanLog.this, "\u6e05\u9664\u6210\u529f", Toast.LENGTH_SHORT).show();
						Intent intent0= new Intent();
						intent0.putExtra("actiontype", 3);
						intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
						sendBroadcast(intent0);
						refreshData();
					}
				}).
				setNegativeButton("\u53d6\u6d88",new android.content.DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						dialog.dismiss();
					}
				}).
				create();
				dialog.show();
			}
		});
		items.add(new DialogItem("\u53d6\u6d88",R.layout.custom_dialog_cancel));
		Tools.createCustomDialog(this, items,R.style.CustomDialogNew);
	}
	/**
	 * Sends the same actiontype 2 upload broadcast as ShiJuantypeSelect.starupload.
	 */
	public void starupload(){
		Intent intent0= new Intent();
    	Bundle cbundle=new Bundle();
    	cbundle.putInt("actiontype", 2);
    	intent0.putExtras(cbundle);
		intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
		sendBroadcast(intent0);
	}
}
