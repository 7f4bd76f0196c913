/*
 * Downloads list images on a background thread and shows each one in the ListView child whose tag
 * equals its URL. Images are kept in a process-wide map of soft references keyed by URL. setImg
 * walks the source rows in doInBackground and fetches only URLs that are missing or whose bitmap
 * was reclaimed. It publishes each URL so onProgressUpdate can set the image on the UI thread, and
 * onPostExecute repeats this for every URL downloaded so far. getLocalBitMap reads the same cache.
 * Rows must hold the URL under "picUrl", and image views must be tagged with that same string.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.KWTApp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class XMTPicLoad {

	/**
	 * Shared by all setImg calls and getLocalBitMap; the garbage collector may clear a
	 * SoftReference, so a present key can still yield a null bitmap.
	 */
	public static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();;
	/**
	 * Every URL downloaded by this class, in download order; a URL fetched again after its bitmap
	 * was reclaimed appears twice.
	 */
	public static List<String> urllist=new ArrayList<String>();
	/**
	 * 异步下载列表中的图片并显示到对应的ImageView
	 * 
	 * @param listView
	 * @param source
	 */
	public static void setImg(final ListView listView,
			final ArrayList<HashMap<String, Object>> source) {

		final AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>() {

			@Override
			protected void onPreExecute() {
			}
			

			@Override
			protected Void doInBackground(Void... params) {

				int size = source.size();
				for (int j = 0; j < size; j++) {
					try {
						// A row without "picUrl" throws here and is caught below, so only that row
						// is skipped.
						String picurl = source.get(j).get("picUrl").toString();

						// Cached images skip the download but are still published below, so their
						// view is refreshed too.
						if (!imageCache.containsKey(picurl)
								|| imageCache.get(picurl).get() == null) {// 此图片 不在缓存中

							HttpPost httppost = new HttpPost(picurl);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							// Copies each cookie in KWTApp.cookies into the new client so that it
							// is sent with the request.
							for (int i = 0; i < KWTApp.cookies.size(); i++) {
								httpclient.getCookieStore().addCookie(
										KWTApp.cookies.get(i));
							}
							HttpResponse httpResponse = httpclient
									.execute(httppost);
							httpResponse.getEntity();
							// 取得状态码
							httpResponse.getStatusLine()
									.getStatusCode();
							InputStream is = httpResponse.getEntity()
									.getContent();

							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at a quarter of the width and height, e.g. 800x600 becomes
							// 200x150, a sixteenth of the pixels.
							options.inSampleSize = 4;
							Bitmap bitmap = BitmapFactory.decodeStream(is,
									null, options);
							SoftReference<Bitmap> softb = new SoftReference<Bitmap>(
									bitmap);
							imageCache.put(picurl, softb);
							urllist.add(picurl);
						}
						// 发布进度更新信息
						publishProgress(picurl);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				return null;
			
			}

			protected void onProgressUpdate(String... paragraph) {
				
				// The view is found by tag, not by position, so a row that scrolled away or now
				// shows another URL returns null and is skipped.
				ImageView img = (ImageView) listView
						.findViewWithTag(paragraph[0]);
				SoftReference<Bitmap> a = imageCache.get(paragraph[0]);
				if (a.get() != null) {
					if (img != null)
						img.setImageBitmap(a.get());
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				// Covers all URLs downloaded by any call, not just this task's rows, so views that
				// appeared after their progress update still get an image.
				if(urllist!=null&&urllist.size()>0)
				{
					int getsize=urllist.size();
					for(int n=0;n<getsize;n++)
					{
						ImageView img = (ImageView) listView
								.findViewWithTag(urllist.get(n));
						SoftReference<Bitmap> a = imageCache.get(urllist.get(n));
						if (a.get() != null) {
							if (img != null)
								img.setImageBitmap(a.get());
						}						
					}
		
				}
				
			}
		};

		mytask.execute();
	}

	public static Bitmap getLocalBitMap(String url) {
		// Returns null both when the URL was never loaded and when its bitmap was reclaimed.
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> a = imageCache.get(url);
			if (a.get() != null) {
				return a.get();
			}
		}
		return null;
	}
}
