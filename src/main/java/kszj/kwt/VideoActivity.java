/*
 * Records video from the camera and audio from the microphone into a temporary .mp4 in a KWT
 * folder on external storage, previewing on a SurfaceView. The recorder is built and prepared when
 * the surface is created. The start button starts it and a one-second timer whose ticks go through
 * a Handler to update the elapsed-time label. The stop button stops and releases the recorder and
 * sets recordDone. The confirm button passes the file name, and friendid when one was given, to
 * UploadFile and closes this screen. The surface must exist before start can do anything.
 */
package kszj.kwt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

//录视频自定义activity
public class VideoActivity extends Activity implements SurfaceHolder.Callback {
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaRecorder recorder;
    private TextView tx,tx2;
    private Button buttonStart,buttonStop,buttonSure;
    private File dir,myRecAudioFile;
    private String filename;
    private Timer timer;
    private int nowtime;
    /**
     * -1 means no friend was passed in; only a different value is forwarded to UploadFile.
     */
    private int friendid=-1;
    /**
     * Once set, surfaceCreated no longer builds a new recorder and temp file, so a surface
     * recreated after stopping keeps the finished recording's filename.
     */
    private boolean recordDone=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video);  
		Intent mintent = getIntent();
		int getfriendid=mintent.getIntExtra("friendid", -1);
		if(getfriendid!=-1)
			friendid=getfriendid;        
        mSurfaceView = (SurfaceView) this.findViewById(R.id.videoView);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        mSurfaceHolder = mSurfaceView.getHolder();  
        mSurfaceHolder.addCallback(this);   
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
        
        tx=(TextView)this.findViewById(R.id.myTextView1);//提示文字
        tx2=(TextView)this.findViewById(R.id.myTextView2);//显示时间
        buttonStart=(Button)this.findViewById(R.id.start);
        buttonStop=(Button)this.findViewById(R.id.stop);
        buttonSure=(Button)this.findViewById(R.id.sure);
        
        File mSDPath=Environment.getExternalStorageDirectory();//获取sd卡路径
        String path=mSDPath.getAbsolutePath()+File.separator+"KWT"+File.separator;
        
        dir=new File(path);            //新建一个文件夹
       
        // mkdir creates only the last folder, so this relies on the external storage root already
        // existing.
        if(!dir.exists())  dir.mkdir();//文件夹不存在就创建   	
    	buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// recorder is null when preparing failed or the surface is not ready, and then the
				// press is ignored.
				if(recorder==null) return;
				recorder.start();				
				buttonStart.setVisibility(View.INVISIBLE);
				buttonStop.setVisibility(View.VISIBLE);
				buttonSure.setVisibility(View.INVISIBLE);
				tx.setText("录制中...");	
				// A daemon timer whose first tick comes after 1 s and then every 1 s. The single
				// task field can be scheduled only once, and start is hidden after the first
				// press.
				timer = new Timer(true);
				timer.schedule(task, 1000,1000);
			}
    	});
    	buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Stop, reset and release must run in this order; a released recorder cannot be
				// reused, hence the null below.
				recorder.stop();
				recorder.reset();   
				recorder.release();
				buttonStart.setVisibility(View.INVISIBLE);
				buttonStop.setVisibility(View.INVISIBLE);
				buttonSure.setVisibility(View.VISIBLE);
				tx.setText("录制完毕！");	
				timer.cancel();
				task.cancel();
				// A null timer tells surfaceDestroyed that no recording is running.
				timer=null;
				recorder = null;
				recordDone=true;
			}
    	});
    	buttonSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 File af = new File(filename);//视音频文件 
				 // An empty or absent file clears filename and keeps the screen open instead of
				 // uploading.
				 if(af.length()<=0)
				 {
					 filename="";
					 return;
				 }					
					Bundle mbundle = new Bundle();//传送音视频信息
					mbundle.putString("filename",filename);
					Intent myIntent = new Intent(VideoActivity.this, UploadFile.class);	           
					myIntent.putExtras(mbundle);
					if(friendid!=-1)
						myIntent.putExtra("friendid", friendid);
					startActivity(myIntent);
				 finish();
			}
    	});    
    }  

    /**
     * Runs on the timer's thread, so it only posts message 1; the view update happens in the
     * handler on the main thread.
     */
    private TimerTask task = new TimerTask() {  //录像时间
    	@Override 
    	public void run() {  
    		Message message = new Message(); 
        	message.what = 1;  
        	handler.sendMessage(message); 
    	}
    };   
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {										
			switch (msg.what) {
			    case 1: //播放时间
			   	 	// Counts whole seconds since start and is never reset during this activity.
			   	 	nowtime++;		   	 	
			   	 	tx2.setText(GetRecTime(nowtime));
			   	 	break;
			}								
			super.handleMessage(msg);
    	}
    };
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }  
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        if(recordDone) return;
        // MediaRecorder requires the sources before setOutputFormat, then size, rate and encoders,
        // then the output file, and prepare last; a different order throws IllegalStateException.
        try {  
        	recorder=new MediaRecorder();         	
        	myRecAudioFile = File.createTempFile("video", ".mp4",dir);               	        	
            // 这两项需要放在setOutputFormat之前 
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Set output file format
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);                        
            //这两项需要放在setOutputFormat之后  
            recorder.setVideoSize(800, 480);
    	    recorder.setVideoFrameRate(15);

    	    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
    	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

            recorder.setPreviewDisplay(mSurfaceHolder.getSurface()); 
            recorder.setOutputFile(myRecAudioFile.getAbsolutePath());
            filename=myRecAudioFile.getAbsolutePath();
          	recorder.prepare();
        } catch (IllegalStateException e) {  
        	System.out.println("IllegalStateException");
        	recorder.release();
        	recorder=null;
            e.printStackTrace();  
        } catch (IOException e) {  
        	System.out.println("IOException");
        	recorder.release();
        	recorder=null;
            e.printStackTrace();  
        }  		       
    }
    @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A running timer means recording is in progress; clicking stop runs the full stop path,
		// which releases the recorder and sets recordDone. Otherwise a prepared but unstarted
		// recorder is only released.
		if(timer!=null)
			buttonStop.performClick();
		else if(recorder!=null){
			recorder.release();
			recorder=null;
		}
			        
	}
    /**
     * Formats seconds as two-digit minutes and seconds. For example, 75 gives 1 minute and 15
     * seconds, "01:15". Minutes above 99 print in full, so 6000 gives "100:00".
     */
    public String  GetRecTime(int nowt)
    {

    	String rtime="";
		 int m =nowt/60;
		 int s =nowt%60;
		 String mstr,sstr; 
		 if(m<10)
			 mstr="0"+m;
		 else
			 mstr=m+"";
		 if(s<10)
			 sstr="0"+s;
		 else
			 sstr=s+"";
		 rtime=mstr+":"+sstr;
		 return rtime;
    }
}
