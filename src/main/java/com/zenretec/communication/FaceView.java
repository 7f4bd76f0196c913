/*
 * Presents a grid of chat emoticons and returns the chosen one's code to the caller through
 * setResult. init wires the cancel button and the grid, then asyncGetFaceData builds the face list
 * off the main thread. When that finishes, it binds the list to the grid, attaches the click
 * handler and hides the progress bar. Back and cancel both finish without setting a result, so the
 * caller receives no code.
 */
package com.zenretec.communication;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class FaceView extends MyActivity {

	private GridView gv;	
	private ArrayList<HashMap<String, Object>> source;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}else
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onCreate() {
		 requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 setContentView(R.layout.facelist);
		 init();
		 
		 
	}
	
	public void asyncGetFaceData(){
		AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> getkstask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>(){
			@Override
			protected void onPostExecute(
					ArrayList<HashMap<String, Object>> result) {
				 // Replaces the empty list made in init; the click handler reads from this field,
				 // so it must be assigned before the listener can fire.
				 source = result;
				 SimpleAdapter sa = new SimpleAdapter(FaceView.this, source, R.layout.faceitem,new String[]{"faceimg"},new int[]{R.id.img});
				 gv.setAdapter(sa);
				 gv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent it = new Intent();
							it.putExtra("code",source.get(position).get("facecode").toString());
							FaceView.this.setResult(RESULT_OK, it);
							FaceView.this.finish();
						}});
				 
				 ((ProgressBar)findViewById(R.id.progressed)).setVisibility(View.GONE);
				 
			}

			@Override
			protected ArrayList<HashMap<String, Object>> doInBackground(
					Void... params) {
				ArrayList<HashMap<String,Object>> datasource = new ArrayList<HashMap<String,Object>>();
				// Builds exactly 89 entries, indices 0 to 88, each resolving the raw resource
				// chatface_i in package kszj.kwt; a name with no matching resource gives id 0.
				for(int i =0;i<89;i++){
					HashMap<String,Object> data = new HashMap<String,Object>();
					data.put("facename", "chatface_"+i);
					data.put("faceimg",getApplicationContext().getResources().getIdentifier("chatface_"+i,"raw",
			                   "kszj.kwt"));
					// Codes are zero-padded to three digits after "[/": i = 5 gives "[/005]", i =
					// 42 gives "[/042]".
					data.put("facecode", "[/0"+((i>9)?i:("0"+i))+"]");
					datasource.add(data);
				}
				return datasource;
			}};
			getkstask.execute();
	}
	
	public void init(){
		final Button canclebt = (Button)findViewById(R.id.canclebt);
		canclebt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FaceView.this.finish();
			}});
		gv = (GridView)findViewById(R.id.gridview);
		source = new ArrayList<HashMap<String,Object>>();
		asyncGetFaceData();
	}

	

}
