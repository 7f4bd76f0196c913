/*
 * Loads file thumbnails over HTTP into one static, process-wide cache keyed by url, which the list
 * adapter reads for each row. setImg with a ListView runs the fetches on a background AsyncTask,
 * then on the UI thread hands each bitmap to the list's image view tagged with its url.
 * getNetBitMap fetches on the caller's own thread, the TextView form of setImg only fills the
 * cache, and getLocalBitMap reads the cache without any I/O. imageCache and urllist are written
 * from background threads and read from the UI thread.
 */
package kszj.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.KWTApp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FilePicLoad {

	/**
	 * A key stays in the map after its bitmap is collected. The containsKey checks outside the list
	 * loader then skip fetching it again, and getLocalBitMap returns null for it.
	 */
	public static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Holds every url downloaded by any method here, appended on each fetch, so a url fetched
	 * again after collection appears twice; the ListView loader's final pass walks all of it.
	 */
	public static List<String> urllist = new ArrayList<String>();

	/**
	 * For each item, downloads the thumbnail only if its url is not yet a key or its bitmap is gone. Progress is
	 * published for every url, cached or not, so visible rows get the image either way.
	 */
	public static void setImg(final ListView listView,
			final ArrayList<HashMap<String, Object>> source) {
		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {
				int size = source.size();

				for (int i = 0; i < size; i++) {
					try {
						HashMap<String, Object> file = (HashMap<String, Object>) source
								.get(i);

						String url = "https://media.example/api/media?id="
								+ file.get("fileid").toString() + "&icon=1";

						if (!imageCache.containsKey(url)
								|| imageCache.get(url).get() == null) {

							HttpPost httpPost = new HttpPost(url);
							// Each request gets a fresh client, so the app-wide cookies are copied
							// in every time.
							DefaultHttpClient httpclient = new DefaultHttpClient();
							for (int j = 0; j < KWTApp.cookies.size(); j++) {
								httpclient.getCookieStore().addCookie(
										KWTApp.cookies.get(j));
							}
							HttpResponse response = httpclient
									.execute(httpPost);
							int StatusCode = response.getStatusLine()
									.getStatusCode();

							InputStream in = response.getEntity().getContent();

							BitmapFactory.Options opts = new BitmapFactory.Options();
							// Quarter of each dimension: a 400x300 image decodes as 100x75.
							opts.inSampleSize = 4;

							// If decoding fails, a reference to null is stored under the url, so
							// that url is requested again on the next call.
							Bitmap bitmap = BitmapFactory.decodeStream(in,
									null, opts);
							imageCache.put(url, new SoftReference<Bitmap>(
									bitmap));
							urllist.add(url);
						}
						publishProgress(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Covers urls fetched by earlier calls and by the other methods too, setting the
				// bitmap, if it is still held, on any view now carrying that tag.
				if (urllist != null && urllist.size() > 0) {
					int getsize = urllist.size();
					for (int i = 0; i < getsize; i++) {
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(urllist
										.get(i));
						SoftReference<Bitmap> softReference = imageCache
								.get(urllist.get(i));
						if (softReference.get() != null
								&& imageViewByTag != null) {
							imageViewByTag
									.setImageBitmap(softReference.get());
						}
					}
					
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				// Runs on the UI thread. Rows scrolled away or rebound to another item no longer
				// carry this tag, so findViewWithTag gives null and nothing is set.
				ImageView imageViewByTag = (ImageView) listView
						.findViewWithTag(values[0]);
				SoftReference<Bitmap> softReference = imageCache
						.get(values[0]);
				if (softReference.get() != null && imageViewByTag != null) {
					imageViewByTag.setImageBitmap(softReference.get());
				}
			}

		};

		mytask.execute();
	}

	/**
	 * Does the network fetch on the caller's thread. When the url is already a key, the cached
	 * bitmap or null comes back without a fetch. After a failed fetch nothing is cached and null
	 * is returned, so the next call tries again.
	 */
	public static Bitmap getNetBitMap(String url) {
		 Bitmap bitmap = null; 
		if (!imageCache.containsKey(url)) {

			try {
				HttpPost httpPost = new HttpPost(url);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				for (int j = 0; j < KWTApp.cookies.size(); j++) {
					httpclient.getCookieStore().addCookie(
							KWTApp.cookies.get(j));
				}
				HttpResponse response = httpclient.execute(httpPost);
				int StatusCode = response.getStatusLine().getStatusCode();

				InputStream in = response.getEntity().getContent();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;

				bitmap = BitmapFactory.decodeStream(in, null, opts);
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				urllist.add(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			SoftReference<Bitmap> softReference = imageCache.get(url);
			bitmap=softReference.get();
			return bitmap;
		}
		
		return bitmap;
	}

	/**
	 * Fetches imageUrl into the shared cache in the background only when it is not yet a key; the
	 * bitmap ends up in the cache for later reads such as getLocalBitMap.
	 */
	public static void setImg(final TextView textView,
			final String imageUrl) {
		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {

				try {
					if (!imageCache.containsKey(imageUrl)) {

						HttpPost httpPost = new HttpPost(imageUrl);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						for (int j = 0; j < KWTApp.cookies.size(); j++) {
							httpclient.getCookieStore().addCookie(
									KWTApp.cookies.get(j));
						}
						HttpResponse response = httpclient.execute(httpPost);
						int StatusCode = response.getStatusLine()
								.getStatusCode();

						InputStream in = response.getEntity().getContent();

						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 4;

						Bitmap bitmap = BitmapFactory.decodeStream(in, null,
								opts);
						imageCache.put(imageUrl, new SoftReference<Bitmap>(
								bitmap));
						urllist.add(imageUrl);
					}
					publishProgress(imageUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (urllist != null && urllist.size() > 0) {
					int getsize = urllist.size();
					SoftReference<Bitmap> softReference = imageCache
							.get(imageUrl);
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {

			}

		};

		mytask.execute();
	}

	/**
	 * Does no I/O, so getView can call it for every row. Null covers both a url never fetched and
	 * a bitmap the collector has reclaimed.
	 */
	public static Bitmap getLocalBitMap(String url) {
		if (imageCache.containsKey(url)) {
			SoftReference<Bitmap> softReference = imageCache.get(url);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		return null;
	}

}
