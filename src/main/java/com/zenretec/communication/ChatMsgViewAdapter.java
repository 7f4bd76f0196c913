/*
 * Displays a chat conversation as a list in which incoming messages use a left-hand row layout and
 * outgoing messages a right-hand one. Each message's content is either a media URL (image or
 * voice) or text, and both are rendered as HTML whose img tags are resolved by imgGetter. Images
 * are fetched in the background into a static soft-reference cache, and a broadcast is then sent
 * so the list can be redrawn from that cache. Tapping a voice row hands its URL to the host for
 * playback, while tapping an image row downloads the full picture to external storage and opens it
 * in a viewer. A progress dialog, shown on its own looper thread, covers both waits.
 */
package com.zenretec.communication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.KWTApp;
import kszj.kwt.R;
import kszj.tools.ChatMessage;
import kszj.tools.MyToos;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 聊天主显示
 */
public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
    
	/**
	 * Shared by every adapter instance and keyed by the full media URL. Soft references let the
	 * system clear entries under memory pressure; getLocalDrawable then returns null, and
	 * imgGetter falls back to the placeholder and a new fetch.
	 */
	public static HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	
	//原来图片的下载地址列表
	public static List<String> urllist =new ArrayList<String>();
	
	/**
	 * The host screen, used for resources, broadcasts, starting the viewer activity and voice
	 * playback.
	 */
	private ChatPad_Chat ctx;
	private ArrayList<ChatMessage> coll;// 消息对象数组
	private MediaPlayer mediaPlayer;
	private ProgressDialog pdialog;
	private LayoutInflater mInflater;
	private int friendid;//好友id
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;// 收到对方的消息
		int IMVT_TO_MSG = 1;// 自己发送出去的消息
	}

	//图片消息取缓存或占位图，其余按表情编号取本地资源
	public Html.ImageGetter imgGetter = new Html.ImageGetter() {
		// The source is either a full media URL (image rows built in getView) or a number: face
		// codes from the text, or 1000/1001 for voice icons. A number n loads raw resource
		// "chatface_n", so "1000" gives chatface_1000. Any other text fails Integer.valueOf; the
		// exception is caught and null is returned.
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			try {
				
				// Media images are drawn at 80x80, from the cache if present, otherwise as a
				// placeholder while setImg fetches the real one.
				if (source.startsWith("https://chat.example/api/media?id")) {
					drawable = getLocalDrawable(source);
					
					if (drawable==null) {
						
						drawable=Drawable.createFromStream(ctx
								.getResources().openRawResource(ctx.getResources().getIdentifier(
										"download_image_icon", "drawable", "kszj.kwt")), "");
						drawable.setBounds(0, 0,80,80);
						setImg(source);
					}else {
						drawable.setBounds(0, 0,80,80);
					}
					
				}else {
					// Faces are sized 30x30 so they sit inline with the text.
					drawable = Drawable.createFromStream(ctx
							.getResources().openRawResource(ctx.getResources().getIdentifier(
									"chatface_" + Integer.valueOf(source), "raw", "kszj.kwt")),"");
					
					drawable.setBounds(0, 0,30,30);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return drawable;
		}
	};
	
	/**
	 * Keeps the caller's list itself rather than a copy, so the caller's changes show up once the
	 * list is redrawn.
	 */
	public ChatMsgViewAdapter(ChatPad_Chat context, ArrayList<ChatMessage> coll,
			int friendid)
	{
		ctx = context;
		this.coll = coll;
		this.friendid=friendid;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position)
	{
		return coll.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * ListView uses this value to pick a recycled view, so it must stay within 0 to
	 * getViewTypeCount()-1.
	 */
	public int getItemViewType(int position) {
		ChatMessage entity = coll.get(position);
		if (entity.isIscome()) {//如果是true 就代表说话的人是对方 需要将ListView的Item加载为左边的布局
			return IMsgViewType.IMVT_COM_MSG;//0
		} else {
			return IMsgViewType.IMVT_TO_MSG;//1
		}
		
	}

	//聊天条目布局类型数量
	public int getViewTypeCount() {
		// Must match the two values getItemViewType can return.
		return 2;		
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		try {
			ViewHolder viewHolder = null;
			
			int type = getItemViewType(position);
			
			// A recycled view always comes from the same type, so its holder already fits the
			// layout chosen here.
			if (convertView == null)	{			
				if (type == IMsgViewType.IMVT_COM_MSG) {					
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,null);					
					viewHolder = new ViewHolder();					
					viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					viewHolder.isComMsg = true;					
					
				} else {					
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,null);
					viewHolder = new ViewHolder();					
					viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
					viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					viewHolder.isComMsg = false;
					
				}
				// Storing the holder on the view lets later reuse skip findViewById.
				convertView.setTag(viewHolder);
			}	else {
				viewHolder = (ViewHolder) convertView.getTag();
				
			}	
			
			if (type == IMsgViewType.IMVT_COM_MSG) {
				viewHolder.tvSendTime.setText(coll.get(position).getSendtime());
				
				String contentstr = coll.get(position).getContent();
				
				//图片或语音消息url
				if (contentstr.startsWith("https://chat.example/api/media?id")) {
					if (contentstr.contains("&type=voice")) {
						contentstr = "<img src='" + 1000 + "'/>";
					}else {
						contentstr = "<img src='" + contentstr + "'/>";
					}
					viewHolder.tvContent.setText(Html.fromHtml(contentstr, imgGetter,null));
					
					//设置内容点击监听器
					viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String content=coll.get(position).getContent();
							//判断是语音还是图片
							if (content.contains("&type=voice")) {	//语音
								//解析语音url
								String url=content.substring(0,content.indexOf("&type=voice"));
								System.out.println("语音消息url：" + url);
								// Playback goes to the host's playVoice, not to this adapter's
								// method of the same name.
								ctx.playVoice(url);	
							}else { 	//图片
								asyncDownload(content);
							}
							
						}
					});
					
				}else {	//文本消息
					// A recycled row may still carry a media click listener from an earlier
					// message, so it is cleared for text.
					viewHolder.tvContent.setOnClickListener(null);
					// The converted text is parsed as HTML, so any img tags it contains are
					// resolved through imgGetter.
					viewHolder.tvContent.setText( Html.fromHtml(MyToos.replaceRexStr(contentstr),
							imgGetter, null));
				}
				
			} else {
				viewHolder.tvSendTime.setText(coll.get(position).getSendtime());
							
				String contentstr = coll.get(position).getContent();
				
				//图片或语音消息url
				if (contentstr.startsWith("https://chat.example/api/media?id")) {
					if (contentstr.contains("&type=voice")) {
						contentstr = "<img src='" + 1001 + "'/>";
					}else {
						contentstr = "<img src='" + contentstr + "'/>";
					}
					viewHolder.tvContent.setText( Html.fromHtml(contentstr,
							imgGetter, null));
					
					//设置内容点击监听器
					viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String content=coll.get(position).getContent();
							//判断是语音还是图片
							if (content.contains("&type=voice")) {	//语音
								//解析语音url
								String url=content.substring(0,content.indexOf("&type=voice"));
								System.out.println("语音消息url：" + url);
								ctx.playVoice(url);	
								
							}else { 	//图片
								asyncDownload(content);
							}
							
						}
					});
					
				}else {
					viewHolder.tvContent.setOnClickListener(null);
					viewHolder.tvContent.setText(Html.fromHtml(MyToos.replaceRexStr(coll.get(position).getContent()),
							imgGetter, null));

				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		
		return convertView;
	}

	static class ViewHolder
	{		
		public TextView tvSendTime;		
		public TextView tvContent;		
		public boolean isComMsg = true;
		
	}
	
	/**
	 * 加入下载图片的url
	 * @param imageUrl
	 */
	public void setImg(final String imageUrl) {

		// doInBackground runs on a worker thread; onPostExecute runs on the UI thread, where the
		// cache is updated and the broadcast is sent.
		AsyncTask<Void,String,Drawable> mytask = new AsyncTask<Void,String,Drawable>(){  
	    
			@Override  
	            protected void onPostExecute(Drawable result00)  
	        {  
	            if (result00!=null) {
	            	
	            	//下载缓存  
	    			ChatMsgViewAdapter.imageCache.put(imageUrl, new SoftReference<Drawable>(result00));  
	    			
	    			urllist.add(imageUrl);
	    			
	    			//发送广播刷新图片
	    			Bundle bundle0=new Bundle();
					// The type is stored as a short, so a receiver must read it with getShort;
					// from tells it which friend's chat the image belongs to.
					bundle0.putShort("Chattype", (short)3);
					bundle0.putInt("from",friendid);								
					
					Intent intent0=new Intent();
					intent0.putExtras(bundle0);
					intent0.setAction("kszj.kwt.chat");					
					ctx.sendBroadcast(intent0);		    
				}  
	            
	        }  
	    
	        @Override  
	        protected void onPreExecute() {  
	        }  
	    
	        @Override  
	        protected void onProgressUpdate(String... progress) {
	        }  
	    
	        @Override  
	        protected Drawable doInBackground(Void... params) {  
	            // 当异步执行async-task的时候执行  
				try {
					// For a URL that is already cached, null is returned, so onPostExecute neither
					// caches nor broadcasts.
					if (!imageCache.containsKey(imageUrl)) {						
						
						HttpPost httpPost = new HttpPost(imageUrl);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						// The app-wide cookies are copied into this fresh client so the media
						// request carries the same session.
						for (int j = 0; j < KWTApp.cookies.size(); j++) {
							httpclient.getCookieStore().addCookie(KWTApp.cookies.get(j));
						}
						HttpResponse response = httpclient.execute(httpPost);
						
						response.getEntity();
						@SuppressWarnings("unused")
						int code = response.getStatusLine().getStatusCode();
						
						InputStream in = response.getEntity().getContent();
						
					    BitmapFactory.Options opts = new BitmapFactory.Options();  
					    opts.inSampleSize = 10;     	
						
						// If the body cannot be decoded, createFromStream yields null and nothing
						// is cached.
						Drawable drawable=Drawable.createFromStream(in,"");						
						return drawable;
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}						
				return null;  
	        }  
	    };
	    
       // AsyncTask.execute must be called on the UI thread; here it is reached from imgGetter
       // during getView.
       mytask.execute();
	}
	
	/** 获得缓存的图片 */  
    public static  Drawable getLocalDrawable(String url) {
		//如果缓存过就从缓存中取出数据  
		if (imageCache.containsKey(url)) {  
			// An entry may still exist after its drawable has been cleared; that case returns
			// null, just like a miss.
			SoftReference<Drawable> softReference = (SoftReference<Drawable>) imageCache.get(url);  
			if (softReference.get() != null) {  				
				return softReference.get();
			}  
		}  
		return null;
	}
	
	/**
	 * Any previous player is released first, so only one clip plays at a time. prepare() is
	 * synchronous, so this call blocks until the source is ready or fails.
	 */
	public void playVoice(String url) {
		showProDialog("请稍后...");
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		
		mediaPlayer = new MediaPlayer();	
		
		//播放开始准备事件监听器	
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				
			@Override
			public void onPrepared(MediaPlayer mp) {				
				System.out.println("准备播放.........");
				if (pdialog!=null) {
					pdialog.cancel();
					pdialog.dismiss();

				}
				
				
			}
		});
		
		//播放完成事件监听器
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				System.out.println("播放完毕.........");
				// The field is cleared only if it still points at this player, so a newer player
				// started in the meantime is kept.
				mp.release();
				if (mediaPlayer == mp) {
					mediaPlayer = null;
				}
			}
		});
		
		
		try {
			
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
			
			//开始播放
			System.out.println("开始播放...........");
			mediaPlayer.start();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 显示等待提示框
	 * @param mes 提示消息
	 */
	public void showProDialog(final String mes) {
		// The dialog is built on a new thread with its own Looper so it can be shown from any
		// thread. Dismissing it quits that looper, which ends the thread. pdialog is shared so
		// playback and download callbacks can close it.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();               
				pdialog = new ProgressDialog(ctx);       
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      
				pdialog.setTitle("");  
				pdialog.setMessage(mes);       
				pdialog.setIndeterminate(false);       
				pdialog.setCancelable(true);       
				pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Looper.myLooper().quit();
					}
				});
				pdialog.show();    
				Looper.loop();
            }
        });
        thread.start();
    }

	
	/**
	 * Ensures KWT/MyDownload exists under external storage and saves the file as current-millis
	 * .jpg. Returns the file path, or null on failure.
	 */
	public String downloadPic(String url) {
		
		File defaultDir = Environment.getExternalStorageDirectory();
		String dir=defaultDir.getAbsolutePath() + File.separator + "KWT/";
		String path = defaultDir.getAbsolutePath() + File.separator + "KWT/"
       		 + "MyDownload" + File.separator;
		File root = new File(dir);
		if (!root.exists()) {
			root.mkdir();
		}
		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		 
		String newFilename = path + System.currentTimeMillis() + ".jpg";
		File file = new File(newFilename);
		if (file.exists()) {
			file.delete();
		}
		
		try {
			int index;
			String makeurl=url;
			
			// 去掉url中"&icon"及其后的部分（如有）
			if ((index=url.indexOf("&icon"))>0) {
				makeurl=url.substring(0,index);
			}
			
			Log.v("KWT","开始下载..." + makeurl);
			
			URL myURL = new URL(makeurl);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			
			InputStream inputStream = conn.getInputStream();
			int filesize = conn.getContentLength();
			Log.v("KWT","下载文件大小..." + filesize);
			// getContentLength gives -1 when the server sends no length, so such responses count
			// as failures even if a body follows.
			if (filesize <= 0) {
				newFilename = null;
			} else {
				if (inputStream != null) {
					FileOutputStream fos = new FileOutputStream(newFilename);
					byte[] buf = new byte[1024];
					int numread;
					while ((numread = inputStream.read(buf)) != -1) {
						fos.write(buf, 0, numread);
					}
					inputStream.close();
				} else {
					newFilename = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			newFilename = null;
		}
		return newFilename;
	}
	
	/**
	 * The dialog is shown before the task starts and is closed in onPostExecute whatever the
	 * result. On success the saved file is opened with an image viewer; NEW_TASK is added to the
	 * viewer intent.
	 */
	public void asyncDownload(final String url) {
		
		AsyncTask<Void,Void,String> mytask = new AsyncTask<Void,Void,String>(){  
	    
			@Override  
	            protected void onPostExecute(String result00)  
	        {  
				if (pdialog!=null) {
					pdialog.cancel();
					pdialog.dismiss();
				}
				
				if (result00!=null && result00.length()>0) {
					
					File file = new File(result00); 
					
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					Uri uri = Uri.fromFile(file); 
					intent.setDataAndType(uri, "image/*"); 
					ctx.startActivity(intent); 
	            }  
	            
	        }  
	    
	     
	        @Override  
	        protected String doInBackground(Void... params) {  
	    
	            return downloadPic(url);
	        }  
	    };
	    showProDialog("请稍后...");
	    mytask.execute();	
	}
}
