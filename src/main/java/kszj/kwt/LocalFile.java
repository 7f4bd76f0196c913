/*
 * Lists the files in the download folder on external storage, shows them five per page, and offers
 * view, share or delete for a tapped entry. getFiles rebuilds the full list in files, setPageCount
 * derives totalpage from it, and setFilesPageData cuts the current page into nowfiles and sets the
 * pager buttons; they must run in that order because each reads what the one before set. Viewing
 * and sharing first decrypt the entry into a temp folder through jiemifile, which records the temp
 * path so onResume can delete it when the user comes back. filesindex, the current page, is shared
 * by the pager buttons, onResume and the delete handler.
 */
package kszj.kwt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.tools.DecryptFile;

/**
 * 类名：LocalFile
 * 内容：本地文件界面
 * 简介：本地文件界面是已下载文件的展示界面，点击列表中的项可以进行查看、分享等操作；列表展示方式为分页
 */

public class LocalFile extends MyActivity {
	/**
	 * Folder of stored downloads; every "filename" in files is a bare name that gets appended to
	 * this path.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory()+"/KWT/MyDownload/";
	/**
	 * Decrypted copies are written here under the stored name prefixed with "d_".
	 */
	private static final String tempPATH = Environment.getExternalStorageDirectory()+"/KWT/temp/";
	private ListView filelist;
	private int position;							//选中了列表项中的第几项
	/**
	 * Each entry is a map with the single key "filename"; after getFiles it is never empty,
	 * because a missing or empty folder yields one placeholder entry.
	 */
	private ArrayList<HashMap<String, Object>> files;
	/**
	 * Rows of the current page; when everything fits on one page this is the same list object as
	 * files, otherwise it holds the same map objects, so indexOf on files can map a row back.
	 */
	private ArrayList<HashMap<String, Object>> nowfiles;
	/**
	 * Path of the last decrypted temp file, deleted in onResume.
	 */
	private String lastfilename = "";
	private TextView firstpage;						//第一页的按钮
	private TextView lastpage;						//前一页的按钮
	private TextView nowpage;						//当前页的显示
	private TextView nextpage;						//下一页的按钮
	private TextView endpage;						//最后一页的按钮
	private int totalpage;							//总页数
	/**
	 * Zero-based page index; the label shows it plus one.
	 */
	private int filesindex = 0;						//当前第filesindex页
	/**
	 * Example: 12 files give 3 pages of 5, 5 and 2.
	 */
	private static int pagesize = 5;				//每页列表项的个数
	private ProgressDialog dedialog;				//解密提示


	/**
	 * 删除上次解密生成的临时文件，并重新加载文件列表
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the viewer or the share screen lands here, so the decrypted copy made for
		// it is removed.
		File file = new File(lastfilename);
		if(file.exists()){
			file.delete();
		}
		// Reloads in case files changed, keeping the current page index.
		getFiles();
		setPageCount();
		setFilesPageData(filesindex);
	}

	/**
     * 设置常用工具菜单，设置分页，设置文件列表
     * */
	@Override
	public void onCreate() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.localfile);
		setMenu();							//绑定返回按钮的点击事件
		getFiles();
		setPageCount();
		// Must come before setFilesPageData, which colors and enables the pager TextViews this
		// assigns.
		setPageButton();
		setFilesPageData(0);
	}

	//绑定返回按钮的点击事件
	public void setMenu(){
		Button back = (Button)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				LocalFile.this.finish();
			}
			
		});
	}
	//获得本地已下载的文件的列表
	public void getFiles() {
		files = new ArrayList<HashMap<String, Object>>();
		File file = new File(PATH);
		if(file.exists()&&file.list().length>0){
			int filecount = file.list().length;
			for(int i = 0;i<filecount;i++){
				HashMap<String, Object> fileinfo = new HashMap<String, Object>();
				// file.list() is read again on each pass; the names come in the order the file
				// system returns them.
				fileinfo.put("filename", file.list()[i]);
				files.add(fileinfo);
			}
		}else{
			// Placeholder row shown as a message; onItemClick compares against this same text to
			// ignore taps on it.
			HashMap<String, Object> fileinfo = new HashMap<String, Object>();
			fileinfo.put("filename", "您未下载文件！");
			files.add(fileinfo);
		}
		filelist = (ListView) findViewById(R.id.filelist);
		// This full-list adapter is replaced by a one-page adapter as soon as setFilesPageData
		// runs.
		SimpleAdapter sa = new SimpleAdapter(this, files, R.layout.file,
				new String[] { "filename" }, new int[] { R.id.filename });
		filelist.setAdapter(sa);
		filelist.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row within the page; example: row 2 on page index 1 becomes files
				// index 7.
				arg2 = files.indexOf(nowfiles.get(arg2)); // the list shows one page (nowfiles)
				if(!files.get(arg2).get("filename").toString().equalsIgnoreCase("您未下载文件！")){
					// Kept in a field because the dialog callbacks below run later and read it.
					position = arg2;
					Dialog dialog = new AlertDialog.Builder(LocalFile.this)
					.setTitle("")
					.setItems(new String[] {"查看","分享给好友","删除"}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
									switch (which) {
									case 0:
								// Choice 0 views, 1 shares, 2 deletes; viewing and sharing both
								// decrypt first, so they work on the temp copy, not the stored
								// file.
								String filename = jiemifile(position);
								openFile(filename);// 查看
										break;
									case 1:
								String filename1 = jiemifile(position);
										Intent it = new Intent(LocalFile.this,Communicat.class);
										// Communicat receives the decrypted temp path under
										// "filename".
										it.putExtra("selectfriend", 1);
										it.putExtra("filename", filename1);
										startActivity(it);// 分享
										break;
									case 2:
							Dialog dialog2 = new AlertDialog.Builder(LocalFile.this).setMessage("确定删除此文件吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
			// Deletes the stored file itself, then rebuilds the list and page count.
			deleteDownFile(PATH+files.get(position).get("filename").toString());
									getFiles();
									setPageCount();
									// Keeps the page in range; example: 6 files on page index 1,
									// delete one, totalpage drops to 1 and the index to 0.
									filesindex = Math.min(filesindex, totalpage - 1);
									setFilesPageData(filesindex);
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							}).create();
									dialog2.show();// 删除
										break;
									}

								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									dialog.dismiss();
								}
							}).create();
					dialog.show();
				}
			}

		});
	}
	//文件的打开方式
	public void openFile(String newFilename){
		File filel	 = new File(newFilename);
		// With no dot, lastIndexOf gives -1, so dex is 0 and the whole name is taken as the
		// extension.
		int dex = newFilename.lastIndexOf(".") + 1;
		String type = newFilename.substring(dex);
		try{
			// The extension picks the MIME type; anything unmatched only shows a toast.
			if (type.equalsIgnoreCase("jpg")||type.equalsIgnoreCase("png")) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri00 = Uri.fromFile(filel);
				intent.setDataAndType(uri00, "image/*");
				startActivity(intent);
			} else if (type.equalsIgnoreCase("txt")) {			
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri01 = Uri.fromFile(filel);
				intent.setDataAndType(uri01, "text/plain");
				startActivity(intent);
			} else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {
				try{
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri02 = Uri.fromFile(filel);
					intent.setDataAndType(uri02, "application/msword");
					startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "对不起您的手机没有安装Documents to go", Toast.LENGTH_SHORT).show();
				}
			} else if (type.equalsIgnoreCase("xls")) {
				try{
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri uri03 = Uri.fromFile(filel);
					intent.setDataAndType(uri03, "application/vnd.ms-excel");
					startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "对不起您的手机没有安装Documents to go", Toast.LENGTH_SHORT).show();
				}
			} else if (type.equalsIgnoreCase("3gp")||type.equalsIgnoreCase("mp4")) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Video and audio use CLEAR_TOP plus extras instead of NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri04 = Uri.fromFile(filel);
				intent.setDataAndType(uri04, "video/*");
				startActivity(intent);
			} else if(type.equalsIgnoreCase("mp3")){
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oneshot", 0);
				intent.putExtra("configchange", 0);
				Uri uri05 = Uri.fromFile(filel);
				intent.setDataAndType(uri05, "audio/*");
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "对不起暂时不支持此类文件的打开", Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "文件数据损坏打开失败！", Toast.LENGTH_SHORT).show();
		}
	}
	//删除本地下载的某个文件
	public void deleteDownFile(String filename) {
		File temp = new File(filename);
		try {
			// The catch reacts only to exceptions thrown by delete, such as a SecurityException.
			temp.delete();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "文件删除失败！",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	//设置分页按钮的点击事件
	public void setPageButton() {
		lastpage = (TextView) findViewById(R.id.lastpage);
		nextpage = (TextView) findViewById(R.id.nextpage);
		firstpage = (TextView) findViewById(R.id.firstpage);
		endpage = (TextView) findViewById(R.id.endpage);
		nowpage = (TextView) findViewById(R.id.nowpage);
		lastpage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filesindex--;
				// Clamp on the first page; setFilesPageData also disables this button there.
				if (filesindex < 0) {
					filesindex = 0;
				}			
				setFilesPageData(filesindex);
			}
		});
		nextpage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filesindex++;
				// Clamp on the last page.
				if (filesindex > totalpage - 1) {
					filesindex = totalpage - 1;
				}
				setFilesPageData(filesindex);

			}
		});
		firstpage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filesindex = 0;
				setFilesPageData(filesindex);
			}
		});
		endpage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				filesindex = totalpage - 1;
				setFilesPageData(filesindex);
			}
		});

	}
	//确定每个页面内都有哪些列表项，进行列表项的赋值
	public void setFilesPageData(int index) {
		LinearLayout pagebar = (LinearLayout) findViewById(R.id.pagebar);
		pagebar.setVisibility(View.VISIBLE);
		// Empty list: every pager button greyed and disabled, label "0/0".
		if(files.size()==0){
			firstpage.setTextColor(Color.GRAY);
			lastpage.setTextColor(Color.GRAY);
			nextpage.setTextColor(Color.GRAY);
			endpage.setTextColor(Color.GRAY);
			nowpage.setText("0" + "/" + "0");
			firstpage.setClickable(false);
			lastpage.setClickable(false);
			nextpage.setClickable(false);
			endpage.setClickable(false);
		}else{
			nowpage.setText((index + 1) + "/" + totalpage);
			// Button state: first page disables first and previous, last page disables next and
			// end, a single page disables all four, middle pages enable all.
			if (index == 0) {
				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
			}
			if (index == totalpage - 1) {
				firstpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.GRAY);
				firstpage.setClickable(true);
				endpage.setClickable(false);
				if (index == 0) {
					firstpage.setTextColor(Color.GRAY);
					lastpage.setTextColor(Color.GRAY);
					nextpage.setTextColor(Color.GRAY);
					endpage.setTextColor(Color.GRAY);
					firstpage.setClickable(false);
					lastpage.setClickable(false);
					nextpage.setClickable(false);
					endpage.setClickable(false);
					nowpage.setText("1" + "/" + "1");
				} else {
					lastpage.setTextColor(Color.WHITE);
					nextpage.setTextColor(Color.GRAY);
					lastpage.setClickable(true);
					nextpage.setClickable(false);
				}
			}
			// First page of several: only next and end are active.
			if (index == 0 && index < totalpage - 1) {
				firstpage.setTextColor(Color.GRAY);
				lastpage.setTextColor(Color.GRAY);
				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);
				firstpage.setClickable(false);
				lastpage.setClickable(false);
				nextpage.setClickable(true);
				endpage.setClickable(true);
			} else if (index > 0 && index < totalpage - 1) {
				firstpage.setTextColor(Color.WHITE);
				lastpage.setTextColor(Color.WHITE);
				nextpage.setTextColor(Color.WHITE);
				endpage.setTextColor(Color.WHITE);
				firstpage.setClickable(true);
				lastpage.setClickable(true);
				nextpage.setClickable(true);
				endpage.setClickable(true);
			}
			// Everything fits on one page, so the page is the whole list.
			if (files.size() <= pagesize) {
				nowfiles = files;
			} else {
				// An index past the last page leaves the previous adapter showing.
				if(index>=totalpage){
					return;
				}
				nowfiles = new ArrayList<HashMap<String, Object>>();
				// Remainder for the last page; example: 12 files give t = 2, so page index 2 takes
				// files 10 and 11; 10 files give t = 0, so the last page takes a full 5.
				int t = files.size() % pagesize;
				if (index == totalpage - 1) {
					if (t == 0) {
						t = pagesize;
					}
					for (int i = 0; i < t; i++) {
						nowfiles.add(files.get(pagesize * index + i));
					}
				} else {
					for (int i = 0; i < pagesize; i++) {
						nowfiles.add(files.get(pagesize * index + i));
					}
				}
			}
			// A new adapter is set on each page change instead of updating the old one.
			SimpleAdapter sa = new SimpleAdapter(this, nowfiles, R.layout.file,
					new String[] { "filename" }, new int[] { R.id.filename });
			filelist.setAdapter(sa);
		}
	}
	//确定总页数
	public void setPageCount() {
		// Ceiling division of the list size by pagesize; example: 11 files give 3 pages, and an
		// empty list gives 0.
		totalpage = 0;
		if(files.size()!=0){
			if (files.size() % pagesize == 0) {
				totalpage = files.size() / pagesize;
			} else {
				totalpage = files.size() / pagesize + 1;
			}
		}
	}
	//文件的解密
	public String jiemifile(int position){
		// The dialog is shown and dismissed within this one call on the calling thread.
		dedialog = new ProgressDialog(this);
		dedialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dedialog.setTitle("");
		dedialog.setMessage("正在解密文件");
		dedialog.setIndeterminate(false);
		dedialog.setCancelable(true);
		dedialog.show();
		String filename = PATH+files.get(position).get("filename").toString();
		String filename2 = tempPATH+"d_"+files.get(position).get("filename").toString();
		File f = new File(tempPATH);
		if(!f.exists()){
			// mkdir creates only the final folder, so it relies on the KWT parent folder existing.
			f.mkdir();
		}
		File filetext1 = new File(filename2);
		// Creates the target file before decrypting into it.
		if(!filetext1.exists()){
			try {
				filetext1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Decrypts the stored file into the temp file, passing Login.yourname as the third
			// argument.
			DecryptFile.decrypt(filename, filename2, Login.yourname);
			if(dedialog!=null){
				dedialog.cancel();
				dedialog.dismiss();
			}
		} catch (Exception e) {
			// On failure the temp path is still returned, so the caller opens or shares whatever
			// the temp file holds.
			Toast.makeText(getApplicationContext(), "解密失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			if(dedialog!=null){
				dedialog.cancel();
				dedialog.dismiss();
			}
		}
		if(dedialog!=null){
			dedialog.cancel();
			dedialog.dismiss();
		}
		// Recorded so onResume deletes this copy.
		lastfilename = filename2;
		return filename2;
	}
}
