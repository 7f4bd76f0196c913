/*
 * Lets the user choose one of four scan types and either opens ShiJuanScan for it or, when started
 * with selecttype 1, hands the prepared Intent back to the caller as the result. onCreate reads
 * the selecttype and isoffline extras, starts ShiJuanUploadService if Login does not report it as
 * present, and then wires the buttons in init. Each of the four choices first broadcasts an upload
 * request with actiontype 2, unless the screen was opened offline.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import kszj.kwt.Login;
import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class ShiJuantypeSelect extends MyActivity {
	/**
	 * 1 means the screen was started for a result and returns the choice; any other value,
	 * including the default 0, makes it start ShiJuanScan itself.
	 */
	private int selecttype=0;
	private boolean isoffine=false;//true is offline,false is online
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shijuantypeselect);
		// Missing extras fall back to 0 and false, so a plain start opens scans directly and
		// treats the device as online.
		selecttype=getIntent().getIntExtra("selecttype", 0);
		isoffine=getIntent().getBooleanExtra("isoffline", false);
		//启动一个后台服务将离线数据上传
		startService();
		// An exception while wiring the views is only printed, so the activity stays open with
		// whatever handlers were set before the failure.
		try{
			init();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void init(){
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// In result mode, back reports code 0, which is Activity.RESULT_CANCELED, with no
				// data, so the caller can tell that no type was chosen.
				if(selecttype==1)
					setResult(0, null);
				ShiJuantypeSelect.this.finish();
			}
		});
		RelativeLayout shijuanxiang=(RelativeLayout)findViewById(R.id.shijuanxiang);
		RelativeLayout kaidai=(RelativeLayout)findViewById(R.id.shijuandai_kaidai);
		RelativeLayout fengdai=(RelativeLayout)findViewById(R.id.shijuandai_fengdai);
		RelativeLayout yuejuan=(RelativeLayout)findViewById(R.id.shijuandai_yuejuan);
		shijuanxiang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//在线时发送广播通知后台上传
				if(!isoffine)
					starupload();
				// ShiJuanScan receives shijuandaitype 0 from this handler and 1, 2 and 3 from the
				// three handlers below, plus a title in "name".
				Intent it=new Intent(ShiJuantypeSelect.this,ShiJuanScan.class);
				it.putExtra("shijuandaitype", 0);
				it.putExtra("name", "试卷箱扫描");
				// In result mode the Intent is not started but returned with RESULT_OK, and
				// finishing delivers it to the caller's result callback.
				if(selecttype==1){
					setResult(Activity.RESULT_OK, it);
					ShiJuantypeSelect.this.finish();
				}
				else
					startActivity(it);
			}
		});
		// Same flow as the handler above, differing only in type 1 and its title; the next two
		// handlers use 2 and 3.
		kaidai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isoffine)
					starupload();
				Intent it=new Intent(ShiJuantypeSelect.this,ShiJuanScan.class);
				it.putExtra("shijuandaitype", 1);
				it.putExtra("name", "开袋扫描");
				if(selecttype==1){
					setResult(Activity.RESULT_OK, it);
					ShiJuantypeSelect.this.finish();
				}
				else
					startActivity(it);
			}
		});
		fengdai.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isoffine)
					starupload();
				Intent it=new Intent(ShiJuantypeSelect.this,ShiJuanScan.class);
				it.putExtra("shijuandaitype", 2);
				it.putExtra("name", "封袋扫描");
				if(selecttype==1){
					setResult(Activity.RESULT_OK, it);
					ShiJuantypeSelect.this.finish();
				}
				else
					startActivity(it);
			}
		});
		yuejuan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isoffine)
					starupload();
				Intent it=new Intent(ShiJuantypeSelect.this,ShiJuanScan.class);
				it.putExtra("shijuandaitype", 3);
				it.putExtra("name", "阅卷扫描");
				if(selecttype==1){
					setResult(Activity.RESULT_OK, it);
					ShiJuantypeSelect.this.finish();
				}
				else
					startActivity(it);
			}
		});
	}
	/**
	 * Sends actiontype 2 in a Bundle on the upload action and returns at once; whichever receiver
	 * listens on that action does the work.
	 */
	public void starupload(){
		Intent intent0= new Intent();
    	Bundle cbundle=new Bundle();
    	cbundle.putInt("actiontype", 2);
    	intent0.putExtras(cbundle);
		intent0.setAction("com.zenretec.kaowu.shijuanmanageupload");
		sendBroadcast(intent0);
	}
	private void startService() {
		// The upload service is started only when it is not running yet.
		if (!Login.isServiceExisted(getApplicationContext(), ShiJuanUploadService.class.getName())) {
			Intent i = new Intent(this, ShiJuanUploadService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		}
	}
}
