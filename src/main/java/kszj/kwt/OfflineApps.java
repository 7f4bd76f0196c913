/*
 * Shows a fixed list of three offline feature labels and opens a different screen depending on
 * which label is tapped. onCreate sets the layout and calls init. init wires the back button,
 * fills the label array through getOfflineApps, and only then attaches the adapter and the click
 * listener. The third entry first resets the stored candidate data and seeds sample records before
 * it starts the scan screen.
 */
package kszj.kwt;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zenretec.kaowu.shijuanmanage.ShiJuantypeSelect;
import com.zenretec.kaowu.zhunkaozheng.KCScan;
import com.zenretec.zhunkaozheng.ZhunkaoInfo;

import kszj.tools.MyToos;

public class OfflineApps extends MyActivity {
	private ListView lv;
	private String[] apps;
	private OfflineApplistAdapter sa;
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offlineapplist);
		init();
	}
	
	public void init(){
		Button back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OfflineApps.this.finish();
			}
		}
		);
		lv=(ListView)findViewById(R.id.list);
		// Must run before the check below, because apps stays null until this call fills it.
		getOfflineApps();
		if(apps!=null&&apps.length>0){
			sa=new OfflineApplistAdapter(this,apps);
			lv.setAdapter(sa);
			lv.setDivider(getResources().getDrawable(R.drawable.line2));
			lv.setDividerHeight(1);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Dispatch matches on the label text, so a label changed in getOfflineApps
					// must be changed here too, or tapping it does nothing.
					if(apps[position].equalsIgnoreCase("试卷清点")){
						Intent devcmd = new Intent(OfflineApps.this,ShiJuantypeSelect.class);
						startActivity(devcmd);
					}else if(apps[position].equalsIgnoreCase("准考证信息")){
						Intent it = new Intent(OfflineApps.this,ZhunkaoInfo.class);
						startActivity(it);
					}else if(apps[position].equalsIgnoreCase("考场审核")){
				 		//初始化存储考生信息
				 			MyToos.initZKSData(OfflineApps.this);
				 			// After the store is reset, five records are added; each has a name,
				 			// an 18-digit number and a '##'-separated detail string, and the scan
				 			// screen is opened only after all of them.
				 			MyToos.addZKSData(OfflineApps.this,"考生一","000000000000000001","2015年下半年全省司法系统公开考试录用公务员##0000000000001##《行政职业能力测验》##2015年11月28日##09:00-11:00##四川省女子监狱##信息通信##31000098##30##08");
				 			MyToos.addZKSData(OfflineApps.this,"考生二","000000000000000002","2015年下半年全省司法系统公开考试录用公务员##0000000000002##《行政职业能力测验》##2015年11月28日 ##09:00-11:00##四川省女子监狱##罪犯教育管理##31000097##26##03");
				 			MyToos.addZKSData(OfflineApps.this,"考生三","000000000000000003","2015年下半年全省司法系统公开考试录用公务员##0000000000003##《行政职业能力测验》##2015年11月28日##09:00-11:00##四川省女子监狱##罪犯教育管理##31000097##09##08");
				 			MyToos.addZKSData(OfflineApps.this,"考生四","000000000000000004","2015年下半年全省司法系统公开考试录用公务员##0000000000004##《行政职业能力测验》##2015年11月28日##09:00-11:00##四川省女子监狱##外语翻译##31000099##30##13");
				 			MyToos.addZKSData(OfflineApps.this,"考生五","000000000000000005","2015年下半年全省司法系统公开考试录用公务员##0000000000005##《行政职业能力测验》##2015年11月28日##09:00-11:00##四川省女子监狱##罪犯教育管理##31000097##01##08");
						Intent it = new Intent(OfflineApps.this,KCScan.class);
						startActivity(it);
					}
				}
			}
			);
		}else{
			// Reached only if getOfflineApps yields no entries; it leaves the list empty and tells
			// the user there are no offline apps.
			lv.setAdapter(null);
			Toast.makeText(this, "没有离线应用！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void getOfflineApps(){
		apps=new String[3];
		apps[0]="试卷清点";
		apps[1]="准考证信息";
		apps[2]="考场审核";
	}
}
