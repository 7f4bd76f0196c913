/*
 * Lets the user browse external storage and hand a chosen file's full path to UploadFile under
 * "filename". ListFile refills the shared adapter from mCurrentDirectory, and the click handler
 * either changes directory and relists, or launches UploadFile. The "webupload" and "friendid"
 * extras read in onCreate decide how that launch happens and whether this screen waits for a
 * result.
 */
package kszj.kwt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import kszj.tools.ExpBaseAdapter;
import kszj.tools.fileData;

public class frm_openfile extends Activity implements View.OnClickListener{
	
	ExpBaseAdapter ap;
	ListView lv2;
    private File mCurrentDirectory = Environment.getExternalStorageDirectory();
    /**
     * Suffixes that checkEnds tests against the lowercased name; only regular files need a match,
     * since directories are always listed.
     */
    String[] fileEndings = {"png","bmp","jpg","jpeg","gif","avi","","","apk","","doc","txt","","","","","","pdf","","html","","zip"};
    
    /**
     * Set to 1 when the "webupload" extra was 1; on click it takes priority over friendid.
     */
    private int iswebupload=0;
    private int friendid=-1;
    /**
     * Handles only request code 0, the web-upload launch, and only with a non-null result: its
     * "filepath" is copied into this activity's own intent and returned with result code 0.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	    if (requestCode == 0 && data != null)
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	        getIntent().putExtra("filepath", data.getStringExtra("filepath"));
	        setResult(0,getIntent());
	        finish();
	    }
	}    
    
    /**
     * Back returns result code 0 without data; other keys keep their default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
	   {
	      boolean ret = true;
	      if( keyCode == KeyEvent.KEYCODE_BACK )
	      {
	            setResult(0);
	            finish();
	      }
	      else
	      {
	    	  ret = super.onKeyDown(keyCode, event);
	      }
	      
	      return ret;
	   }
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it=getIntent();
        int webupload=it.getIntExtra("webupload", 0);
        int getfriendid=it.getIntExtra("friendid", -1);
        if(webupload==1)//网页发送
        	this.iswebupload=1;
        if(getfriendid!=-1)//给朋友发送
        	this.friendid=getfriendid;
        this.setTitle(R.string.text_selectfile);
        this.setContentView(R.layout.fileview);
        lv2 = (ListView)findViewById(R.id.of_lv);
        lv2.setCacheColorHint(0);
        ap = new ExpBaseAdapter(frm_openfile.this);
        lv2.setAdapter(ap);
        
        AdapterView.OnItemClickListener lv2click = new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// type 1 marks a directory entry
				if(ap.getItemType((int)id) == 1)
				{
					String s1=ap.getItem((int)id).name;

					String mPath;
					if(s1.equals(".."))
					{
						mPath = mCurrentDirectory.getParent();
					}
					else
					{
						// E.g. /sdcard/DCIM plus Camera gives /sdcard/DCIM/Camera/; File drops the
						// trailing slash, so ListFile's comparison with the storage root still
						// works.
						mPath = mCurrentDirectory.getPath() + "/"+s1+"/";
					}
			         
					mCurrentDirectory = new File(mPath);
					ListFile(mCurrentDirectory);
				}
				else
				{
				    Bundle bundle=new Bundle();
				    bundle.putString("filename", mCurrentDirectory.getPath() + "/" +ap.getItem((int)id).name);
				    Intent mIntent = new Intent(frm_openfile.this,UploadFile.class);
				    mIntent.putExtras(bundle);
				    // Only web upload waits for a result, which onActivityResult relays; the other
				    // two modes close this screen right after the launch.
				    if(iswebupload==1)
				    {
				    	mIntent.putExtra("webupload", 1);
				    	startActivityForResult(mIntent,0);
				    }
				    else if(friendid!=-1)
				    {
				    	mIntent.putExtra("friendid", friendid);
				    	startActivity(mIntent);
				    	finish();
				    }
				    else
				    {
				    	startActivity(mIntent);
				    	finish();
				    }
				}
			}
        };

        ListFile(mCurrentDirectory);
		lv2.setOnItemClickListener(lv2click);
	}
    
	/**
	 * Clears the adapter, then adds '..' (type 1) unless at the storage root, followed by
	 * subdirectories (type 1) and matching files (type 0) in listFiles order. A directory for
	 * which listFiles gives null shows only '..'.
	 */
	private void ListFile(File aDirectory) {
		final File[] files = aDirectory.listFiles();
        ap.clearItems();
        ap.notifyDataSetChanged();
        lv2.postInvalidate();
        fileData fd = null;

        Log.v("vodone", "mpath="+aDirectory.getPath());
        if(!aDirectory.getPath().equals(Environment.getExternalStorageDirectory().getPath()))
        {
        	fd = new fileData();
        	fd.name = "..";
        	fd.type = 1;
        	ap.addItem(fd);
        }
        if(files != null)
        {
            for(final File f : files)
            {
                if(f.isDirectory()){
                	fd = new fileData();
                	fd.name = f.getName();
                	fd.type = 1;
                	ap.addItem(fd);
                } 
                else
                {
                	// Matching is case-insensitive, but the stored name keeps its original case
                	// for building paths.
                	String tmpname = f.getName().toLowerCase();
                	if(checkEnds(tmpname)) {
                		fd = new fileData();
	                	fd.name = f.getName();
	                	fd.type = 0;
	                	ap.addItem(fd);
	                }
                }
            }
        }
        ap.notifyDataSetChanged();
        lv2.postInvalidate();
	}


	private boolean checkEnds(String checkItsEnd) {
		for (String aEnd : fileEndings)
			if (checkItsEnd.endsWith(aEnd))
				return true;
		return false;
	}

	@Override
	public void onClick(View v) {
	}
	
	

}
