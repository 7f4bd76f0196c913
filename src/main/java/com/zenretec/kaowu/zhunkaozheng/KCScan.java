/*
 * Identifies an exam candidate from a scanned QR code or an NFC tag and opens
 * SearchResult_ZhunKaoZheng with that candidate's data. A QR result comes back through
 * onActivityResult with request code 1. It is decrypted by getScanInfo, split on "@" by
 * searchResult, and looked up on the server by search, which runs inside an AsyncTask started by
 * asyncSearch. NFC tags reach onNewIntent through foreground dispatch, are turned into a string by
 * CardReader.load, and go to DataAction, which checks for an ID card number and reads local data
 * through MyToos. The isinaction and isnfcwrong flags link the MIFARE read path to checkNFCWrong,
 * which plays the failure sound.
 */
package com.zenretec.kaowu.zhunkaozheng;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretec.Zxing.Demo.CaptureActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.MyActivity;
import kszj.kwt.R;
import kszj.tools.DESUtil;
import kszj.tools.MyToos;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KCScan extends MyActivity{
	  private TextView infotext;
	  private ProgressDialog pdialog;
	  private String notice="";
	  private boolean isfirst=true;
	  /**
	   * Set true while processIntent is reading a card; onNewIntent ignores tags while it is set.
	   */
	  private boolean isinaction=false;
	  /**
	   * Raised by any failing step of a card read or decode; initBeepSound and
	   * playBeepSoundAndVibrate act only while it is true, and checkNFCWrong clears it.
	   */
	  private boolean isnfcwrong=false;
	  
	  NfcAdapter nfcAdapter;
	  private PendingIntent mPendingIntent;   
	   private IntentFilter[] mFilters;   
	   private String[][] mTechLists;    
	   private static final long VIBRATE_DURATION = 200L;  
		/**
		 * One player shared by the success and failure sounds; initBeepSound builds a new one only
		 * when this is null.
		 */
		private MediaPlayer mediaPlayer;

	    @Override
	    protected void onResume() {  
	        super.onResume();  
	        if(nfcAdapter != null){  
	            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);  
	        }  
	        if(isfirst){
	        	isfirst=false;
	        }
	  

	    }  
	    @Override  
	    public void onNewIntent(Intent intent) {  
	        if(nfcAdapter != null&&!isinaction){  
	
	        	 Parcelable p =  intent.getParcelableExtra(NfcAdapter.EXTRA_TAG); 
	        	 if (p != null) {
			        		String data=CardReader.load(p);  
			        		DataAction(data);
	        	 }

	        }  
	    }
	    @Override  
	    public void onPause() {  
	        super.onPause();  
	        if(nfcAdapter != null){  
	            nfcAdapter.disableForegroundDispatch(this);  
	        }  
	    }  
	    @Override
		public void onCreate() {

			// The layout must be set before init, because init looks up its buttons and text view
			// in it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.kczkz_qrcode);
			initNfc();
			init();
		}
	  
	    public void initNfc(){
	        nfcAdapter = NfcAdapter.getDefaultAdapter(this); 


	        // With no adapter the dispatch fields stay null, and onResume, onPause and onNewIntent
	        // all check for that.
	        if (nfcAdapter == null) {  
	        }else {  
	            if (!nfcAdapter.isEnabled()) {  
	            	Toast.makeText(this,"请在系统设置中先启用NFC功能！", Toast.LENGTH_SHORT).show();  
	            }  
	     
	            mPendingIntent = PendingIntent.getActivity(this, 0,  
	                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);  
	          
	            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);  
	                      
	            try {  
	                ndef.addDataType("*/*");
	            }  
	            catch (MalformedMimeTypeException e) {  
	                throw new RuntimeException("fail", e);  
	            }  
	            mFilters = new IntentFilter[] {  
	                    ndef,  
	            };  
	   
	            // The outer array is OR and each inner array is AND, so a tag matches if it
	            // supports either IsoDep or NfcA.
	            mTechLists = new String[][] { new String[] { IsoDep.class.getName() }, new String[] {NfcA.class.getName()} };  
	        }  
	     
		    
	    }
	    
	    public void init(){
	    	

			Button back = (Button) findViewById(R.id.back);

			// Back and stop both just close the activity.
			back.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});

	    	infotext=(TextView)findViewById(R.id.info);
	    	
	    	Button starscan=(Button)findViewById(R.id.scanstar);
	    	Button starstop=(Button)findViewById(R.id.scanstop);
	    	Button history=(Button)findViewById(R.id.history);
	    	
	    	starscan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(KCScan.this, CaptureActivity.class);
					// Request code 1 routes the scanner's answer to the QR branch of
					// onActivityResult.
					startActivityForResult(intent, 1); 
				}
			});
	    	
	    	starstop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					finish();
				}
			});
	    	
	    	
	    	history.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(KCScan.this, KCHistory.class);
					startActivity(intent);  
				}
			});
	    	
	    }
	    
	    

	    private void processIntent(Intent intent) {
            isinaction=true;
            isnfcwrong=false;
	        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);  
	        	        String[] arr=tagFromIntent.getTechList();
	        for (String str : arr) {
	        	System.out.println(str);
	        }
	
	         // For a tag that is not MIFARE Classic this returns null, and the resulting exception
	         // is caught below, which raises isnfcwrong.
	         MifareClassic mfc = MifareClassic.get(tagFromIntent);  
	        try {  
	            mfc.connect(); 
	            
	          int type = mfc.getType();
	          mfc.getSectorCount();
	          // The only branch is default, so every card type is handled by NFCdataAction and
	          // then closed.
	          switch (type) {    
	              	default :
	            		NFCdataAction(mfc);
	                	  mfc.close();
	                	  break;
	          }
	            


	        } catch (Exception ee) {  
	            ee.printStackTrace();  
            isnfcwrong=true;
            System.out.println("扫描异常");
	        } 
            // The busy flag is cleared before checkNFCWrong, so a new tag can be accepted even
            // while the failure sound is being set up.
            isinaction=false;
            checkNFCWrong();
	    }  
	    public void checkNFCWrong(){
	        // The flag is cleared only after both sound calls, because each of them does nothing
	        // unless it is still true.
	        if(isnfcwrong){
	        	initBeepSound();
	    		playBeepSoundAndVibrate();
	    		isnfcwrong=false;
	    	}
	    }
	    public void NFCdataAction(MifareClassic mfc){

        	String str;
			try {
				// Type 0 returns the first two blocks of sector 4 as hex. An "Error" prefix marks
				// a failed read, which is shown in infotext without decoding.
				str = readData(mfc,0);
				
                if(str.startsWith("Error")){
                	infotext.setText(str);
                    return;
                }
            String decode="";

				decode=getScanInfo(str);

                DataAction(decode);
            
			} catch (Exception e1) {
				e1.printStackTrace();
	            isnfcwrong=true;

	            System.out.println("扫描异常");
				Toast.makeText(KCScan.this, "NFC扫描处理异常",Toast.LENGTH_LONG).show();
			}
            
  
          
    }
	    
    public String readData(MifareClassic mfc,int type)  {
    	String data="";
    	try {
            boolean isOk=false;
    		// The type picks sector 4+type, so 0 maps to sector 4 and 3 to sector 7, each opened
    		// with the default key A. Any other type leaves isOk false and returns the error
    		// string.
    		switch(type)
        	{
        	case 0:   		
        		isOk= mfc.authenticateSectorWithKeyA(4,
                    MifareClassic.KEY_DEFAULT);
        		break;
        	case 1:
        		
        		isOk=mfc.authenticateSectorWithKeyA(5,
                        MifareClassic.KEY_DEFAULT);
        		break;
        	case 2:
        		

        		isOk=mfc.authenticateSectorWithKeyA(6,
                        MifareClassic.KEY_DEFAULT);
        		break;
        	case 3:
        		

        		isOk= mfc.authenticateSectorWithKeyA(7,
        				MifareClassic.KEY_DEFAULT);
        		break;
        	}

                if(isOk){
                  

                	if(type==0){
                		mfc.getBlockCountInSector(4);
                        int bIndex = mfc.sectorToBlock(4);
                        byte[] data0;

                                data0= mfc.readBlock(bIndex);
                                String deddde=bytesToHexString(data0);
                                
                                System.out.println(deddde);

                        data0= mfc.readBlock(bIndex+1);
                        String deddde01=bytesToHexString(data0);
                        
                        System.out.println(deddde01);
                        
                        // Two 16-byte blocks give 32 hex characters each, so the result is 64
                        // characters.
                        data=deddde+deddde01;
                        
	                	
	                	
                	}else{
                		
                     mfc.getBlockCountInSector(4+type);
                     int bIndex = mfc.sectorToBlock(4+type);
                     byte[] data0;

                             data0= mfc.readBlock(bIndex);
                             // Sectors 5 to 7 return only their first block, read as UTF-8 text.
                             data=new String(data0, "UTF-8");
                		
                		
                	}
                }else{
                	isnfcwrong=true;
                	return "Error:Sector 4:验证失败";
                }
        } catch (IOException e) {
                e.printStackTrace();
                isnfcwrong=true;
                return "Error:+读取异常";
                
        }
        return data;
    }
    private String bytesToHexString(byte[] src){    
        StringBuilder stringBuilder = new StringBuilder("");    
        if (src == null || src.length <= 0) {    
            return null;    
        }    
        char[] buffer = new char[2];    
        for (int i = 0; i < src.length; i++) {    
            // The shift works on the sign-extended int, so the mask is needed to keep only the
            // high nibble. For example, byte 0xFF gives "ff" and byte 0x0A gives "0a".
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);    
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);    
            stringBuilder.append(buffer);    
        }    
        return stringBuilder.toString();    
    }   

    public boolean checkKWTdata(String source){
    	// matches needs the whole string to fit, so only 16 or more digits and nothing else return
    	// true. For example, 16 digits give true; 15 digits, or any letter, give false.
    	String prefix="[0-9]{16,}";
    	return source.matches(prefix);
    	
    }
    
    
    
    
    public void initSuccessSound(){
		// Hardware volume keys then adjust the music stream that both sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	mediaPlayer=new MediaPlayer(); 
    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	mediaPlayer.setOnCompletionListener(beepListener);

    	AssetFileDescriptor file = getResources().openRawResourceFd(
    			R.raw.nfcsuccess);
    	try {
    	// The raw resource sits inside the APK, so the player reads it through the descriptor's
    	// offset and length; the descriptor can be closed once the source is set.
    	mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
    	file.getLength());
    	file.close();
    	mediaPlayer.setVolume(1.0f, 1.0f);
    	mediaPlayer.prepare();
    	} catch (IOException e) {
    		// A null player makes the play methods skip the sound.
    		mediaPlayer = null;
    	}
    }
    
    private void playSuccessSoundAndVibrate() {
    if (mediaPlayer != null) {
    	mediaPlayer.start();
    }
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // The vibration happens even when no sound could be prepared.
    vibrator.vibrate(VIBRATE_DURATION);
    }
    
	private void initBeepSound(){
    	
		// This if has no braces, so it guards only the null check below; nothing is built unless a
		// failure was flagged.
		if(isnfcwrong)
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
	
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.nfcfail);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
    }

    private void playBeepSoundAndVibrate() {
    if (isnfcwrong&&mediaPlayer != null) {
try {
	// Blocks the calling thread for one second before the failure sound starts. Despite the name,
	// nothing here vibrates.
	Thread.sleep(1000);
} catch (InterruptedException e) {
	e.printStackTrace();
}
    	mediaPlayer.start();
    }
    }

    private final OnCompletionListener beepListener = new OnCompletionListener() {
    public void onCompletion(MediaPlayer mediaPlayer) {
    // Rewinding after each playback lets the same prepared player be started again from the
    // beginning.
    mediaPlayer.seekTo(0);
    }
    };
    
    /**
     * Written by search on the background thread and read in onPostExecute; when empty, a generic
     * failure text is shown.
     */
    private String errormes = "";
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent intent) {
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == 1) {
					try {
						final String contents = intent
								.getStringExtra("SCAN_RESULT");
					

						String decode="";
						try {
							decode=getScanInfo(contents);
						
			                // Any failure in decoding or splitting is only printed, so the text
			                // view keeps its previous message.
			                searchResult(decode);
			                
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Plays the failure sound only if an earlier card read left isnfcwrong
						// set.
						checkNFCWrong();
						
					} catch (Exception e) {
						e.printStackTrace();
						notice="处理扫描结果失败请重新扫描!";
						infotext.setText(notice);
					}

				} else if (requestCode == 2) {
					try {
						notice="操作成功！";
						infotext.setText(notice);
					} catch (Exception e) {
						e.printStackTrace();
						notice="处理扫描结果失败请重新扫描!";
						infotext.setText(notice);
					}

				}
			}else {
				try {
					// Result codes other than OK and CANCELED leave the notice unchanged.
					if (resultCode == Activity.RESULT_CANCELED) {
						notice="扫描失败,请重新扫描!!";						
						infotext.setText(notice);

					} 
				} catch (Exception e) {
					e.printStackTrace();
					notice="处理扫描结果失败请重新扫描!";
					infotext.setText(notice);
				}
			}
			super.onActivityResult(requestCode, resultCode, intent);
	}
    
    
    public String getScanInfo(String scanData){
    	// Both the QR and NFC paths decrypt through here, with the key supplied by MyToos.
    	String mydeskey=MyToos.getDesPassword();
    	String decode=DESUtil.decode(mydeskey, scanData);
    	return decode;

    }
    
    public void DataAction(String decode){
    	
        // Empty input, such as a failed decode, is dropped without any message.
        if(decode==null||decode.length()==0){
          return;
        }
        if(MyToos.isIdCard(decode)){
        	
        	
              String data= MyToos.getZKSDataforIdcard(this, decode);

              if(data==null||data.length()==0){
            	  Toast.makeText(KCScan.this, "没有该考生数据！", Toast.LENGTH_SHORT).show();
            	  notice="没有该考生数据!!";
            	  infotext.setText(notice);
              }else{
  			Intent intent = new Intent(KCScan.this,
					com.zenretec.kaowu.zhunkaozheng.SearchResult_ZhunKaoZheng.class);
              	intent.putExtra("idcard",decode);
              	intent.putExtra("info",data);			
			startActivityForResult(intent, 2);
              }
        }else{
      	  notice="扫描数据异常，非法数据!!";
      	  infotext.setText(notice);
        }
        
    }
	public void searchResult(String decode){
        // Expects at least "idcard@name@examid@examname". For example, "A@B@C@D" calls
        // asyncSearch(B, A, C, D); fields after the fourth are ignored. A null input becomes a
        // single empty field and so gets the invalid-data notice.
        String[] li=decode==null?new String[]{""}:decode.split("@");
        if(li.length>=4&&MyToos.isIdCard(li[0])){
        	asyncSearch(li[1],li[0],li[2],li[3]);  
        }else{
      	  notice="扫描数据异常，非法数据!!";
      	  infotext.setText(notice);
        }
	}
    
public void asyncSearch(final String name,final String idcard,final String ksid,final String ksname){
    AsyncTask<Void, Void, String> mytask = new AsyncTask<Void, Void, String>(){ 
        @Override
        protected void onPostExecute(String result) {
        	
			
			if(pdialog!=null){
				pdialog.cancel();pdialog.dismiss(); pdialog=null;
			}
			
        	// ksname is not sent to the server; it is only passed on to the result screen,
        	// together with isnet set to true.
        	if(result!=null&&result.length()>0) {
				Intent intent = new Intent(KCScan.this,SearchResult_ZhunKaoZheng.class);
				intent.putExtra("idcard", idcard);
				intent.putExtra("info", result);
				intent.putExtra("ksname", ksname);	
				intent.putExtra("isnet", true);						
				startActivityForResult(intent, 2);										
    
        	}else{
        		Toast.makeText(KCScan.this,
						errormes.length() == 0 ? "查询失败！" : errormes,
						Toast.LENGTH_SHORT).show();
           
        	}
            
        }       
        @Override
        protected void onPreExecute() { 
    		showProDialog("请稍后...");
        }  

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread, so the blocking HTTP call in search does not freeze the
			// UI.
			String data=search(name,idcard,ksid);
			return data;
		} 
    };
    mytask.execute();
    }    
    
    public String search(String name,String idcard,String ksid){

		String searchcode="F0000039";
		String url = MyToos.BaseServerService + "appid=YOUR_APP_ID" +
				"&servid=" + searchcode + "&name=" + URLEncoder.encode(name) +
				"&idcard=" + idcard +"&examid="+ksid;
		System.out.println(url);

		String data = null;
		try {

			HttpGet httpPost = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			String responseBody = EntityUtils.toString(entity);
			System.out.println(responseBody);
			// A non-200 status returns null and leaves errormes as it was.
			if (response.getStatusLine().getStatusCode() == 200) {

				JSONObject jb = new JSONObject(responseBody);
				int error = jb.getInt("ret");
				errormes = jb.getString("msg");

				// ret 0 means success, but a data value of "null" or "[]" still returns null with
				// a "no data" message. If the data key is missing, the exception falls into the
				// catch below.
				if (error == 0) {
					if(jb.getString("data")==null||jb.getString("data").equalsIgnoreCase("null")
							||jb.getString("data").equalsIgnoreCase("[]")){
						errormes = "没有相关数据";
					}else{
						data = jb.getString("data");
					}
				}
			}
		} catch (Exception e) {
			System.out.println("login error happened  ");
			errormes = "查询失败！";
			e.printStackTrace();
		}
    	
    	return data;
    }
    
    
	public void showProDialog(final String mes) {
		// The dialog is built on its own thread with its own Looper; dismissing it quits that
		// looper, so the thread then ends.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				pdialog = new ProgressDialog(KCScan.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setTitle("");
				pdialog.setMessage(mes);
				pdialog.setIndeterminate(false);
				pdialog.setCancelable(true);
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Looper.myLooper().quit();
					}
				});
				pdialog.show();
				Looper.loop();
			}
		});
		t.start();
	}
	
	/**
	 * Turns a JSON array of objects into a list of maps with "label" and "value" keys. For
	 * example, [{"label":"a","value":"b"}] gives one map. A parse error, or a missing key in any
	 * element, returns null.
	 */
	public static ArrayList<HashMap<String, Object>> getResult(String datastr) {
		JSONArray jarray;
		try {
			jarray = new JSONArray(datastr);
			if (jarray == null) {
				jarray.length();
			}
			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			for (int t = 0; t < jarray.length(); t++) {
				JSONObject jb0 = jarray.getJSONObject(t);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("label", jb0.getString("label"));
				map.put("value", jb0.getString("value"));
				
				data.add(map);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e0) {
				return null;
			}
		}
	}
}
