/*
 * Lets the user pick filters for the report and returns them to QingDian. The list has six rows.
 * Rows 0–4 open QingdianConditionTypes, using the row position as both its conditiontype extra and
 * the request code. Row 5 asks for a keyword in a dialog. Each returned choice is stored, and
 * setListView rebuilds the list to show it. Save sends the stored display values and the keyword
 * back with RESULT_OK.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;

public class QingDianSelection extends MyActivity{

    /**
     * These constants are row positions in QingDianSelectionAdapter and also request codes, so the
     * row order and these values must stay in step.
     */
    private static final int URLTYPE_KSNAME=0;      //考试
    private static final int URLTYPE_KMNAME=1;		//考目名称
	private static final int URLTYPE_KQNAME=2;		//考区名称
	private static final int URLTYPE_SHIJUAN=3;     //试卷份数
	private static final int URLTYPE_CHAXUN=4;      //查询项
	private static final int URLTYPE_KEYWORD=5;		//关键字
	private ListView lv; 
	private QingDianSelectionAdapter sa;
	private LinearLayout myview;
	/**
	 * Values shown in the list, rebuilt by setListView; its keys must match the ones
	 * QingDianSelectionAdapter reads.
	 */
	private HashMap<String, Object>  info;
	private String ksmc="",kmmc="",kqmc="",Kvalue="",sjfs="",kname="";
	private String ksmcid="",kmmcid="",kqmcid="",Kvalueid="",sjfsid="";
	private String errormes="";
	private String BaseUrl="http://exam-service.example/KwglApi/kaodianSetting/ListByTree?node=";
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			if(data!=null){
				// The extra named selectedid goes into the plain field and selectedname goes into
				// the field ending in id; only the second kind is shown and returned on save.
				if(requestCode==URLTYPE_KSNAME){
					//考试名称
					ksmc=data.getStringExtra("selectedid");
					ksmcid=data.getStringExtra("selectedname");
				}else if(requestCode==URLTYPE_KMNAME){
					//科目名称
					kmmc=data.getStringExtra("selectedid");
					kmmcid=data.getStringExtra("selectedname");
				}else if(requestCode==URLTYPE_KQNAME){
					//考区名称
					kqmc=data.getStringExtra("selectedid");
					kqmcid=data.getStringExtra("selectedname");
				}else if(requestCode==URLTYPE_SHIJUAN){
					//试卷份数
					sjfs=data.getStringExtra("selectedid");
					sjfsid=data.getStringExtra("selectedname");
				}else if(requestCode==URLTYPE_CHAXUN){
					//查询项
					Kvalue=data.getStringExtra("selectedid");
					Kvalueid=data.getStringExtra("selectedname");
				}
				 // Rebuilds the list so the new choice appears in its row.
				 setListView();
			}	
		}	
	}
	@Override
	public void onCreate() {
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 this.setContentView(R.layout.tongjikdcondition);	
		 try{
		     init();
		     setListView();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
    public void init(){
    	myview=(LinearLayout) findViewById(R.id.mylayout);
    	Button back=(Button) findViewById(R.id.back);
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// QingDian ignores this result code and keeps its current filters.
				QingDianSelection.this.setResult(RESULT_CANCELED, null);
    			QingDianSelection.this.finish();	
			}
		});
    	Button save=(Button) findViewById(R.id.savecity);
    	save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
				Bundle b=new Bundle();
				// Bundle keys match the ones QingDian's onActivityResult reads; each carries the
				// value from the field ending in id, not the plain field.
				b.putString("ksmc", ksmcid);
				b.putString("kmmc", kmmcid);
				b.putString("kqmc", kqmcid);
				b.putString("Kvalue", Kvalueid);
				b.putString("sjfs", sjfsid);
				b.putString("kname", kname);
				it.putExtras(b);
				QingDianSelection.this.setResult(RESULT_OK, it);
				QingDianSelection.this.finish();	
			}
		});
    }
    public void setListView(){
    	// Rebuilt from the current fields on every call, so the adapter always shows the latest
    	// choices.
    	info=new HashMap<String, Object>();
    	info.put("ksmc", ksmcid);
    	info.put("kmmc", kmmcid);
    	info.put("kqmc", kqmcid);
    	info.put("Kvalue", Kvalueid);
    	info.put("sjfs", sjfsid);
    	info.put("kname", kname);
 	   lv=new ListView(this);
 	   myview.removeAllViews();
 	   ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	   myview.addView(lv, params);
	   sa=new QingDianSelectionAdapter(getApplicationContext(), info);
	   lv.setCacheColorHint(0);
	   lv.setVerticalScrollBarEnabled(false);
	   lv.setDividerHeight(0);
	   lv.setAdapter(sa);
	   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  Intent it=new Intent(QingDianSelection.this, QingdianConditionTypes.class);
	    	  // The row position tells QingdianConditionTypes which kind of value to list.
	    	  it.putExtra("conditiontype", position);
	    	  if(position==URLTYPE_KSNAME){
	    		  //考试名称
	    		  it.putExtra("titlename", "请选择考试");
	    	  }else if(position==URLTYPE_KMNAME){
	    		  //科目名称
	    		  it.putExtra("titlename", "请选择考试科目");
	    	  }else if(position==URLTYPE_KQNAME){
	    		  //考区名称
	    		  it.putExtra("titlename", "请选择考区");
	    	  }else if(position==URLTYPE_SHIJUAN){
	    		  //试卷份数
	    		  it.putExtra("titlename", "请选择试卷份数");
	    	  }else if(position==URLTYPE_CHAXUN){
	    		  //查询项
	    		  it.putExtra("titlename", "请选择查询项");
	    	  }else{
	    		  // Row 5 (keyword) opens no other screen; the text comes from this dialog.
	    		  final EditText inputmes=new EditText(QingDianSelection.this);
	    		  inputmes.setInputType(InputType.TYPE_CLASS_TEXT);
	    		  Dialog ad=new AlertDialog.Builder(QingDianSelection.this)
	    		  .setTitle("请输入关键字！")
	    		  .setView(inputmes)
	    		  .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					  String mes=inputmes.getText().toString().trim();
					  // The keyword is trimmed, and an empty entry clears the keyword.
					  kname=mes;
					  setListView();
					}
				  })
	    		  .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					   dialog.cancel();
					   dialog.dismiss();	
					}
				  })
	    		  .create();
	    		  ad.show();
	    		  // Skips the startActivityForResult below, which only applies to rows 0–4.
	    		  return;
	    	  }
	    	  // Passing the position as the request code lets onActivityResult tell which field
	    	  // the returned choice belongs to.
	    	  startActivityForResult(it, position);
		}
	});
    }

}
