/*
 * Turns a list of file records, maps with fileid, filename, size, createUsername and createTime,
 * into fileitem rows. The constructor starts FilePicLoad's background loader over the same
 * records. getView tags each row's image with the item's thumbnail url, shows a placeholder icon,
 * and uses FilePicLoad's static cache if it already holds the bitmap. The loader later fills in
 * the rows it finds by that tag. setImg is a separate loader with its own per-adapter cache.
 */
package kszj.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.KWTApp;
import kszj.kwt.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileAdapter extends ArrayAdapter<HashMap<String,Object>> {
	private ArrayList<HashMap<String,Object>> source;
	private Context context;

	/**
	 * Keeps a row's child views in the row's tag, so a recycled row skips the five findViewById
	 * lookups.
	 */
	static class ViewCache {
		ImageView file_img;
        TextView file_name;
        TextView file_size;
        TextView file_creater;
        TextView file_createtime;
	}
	
	private ListView listView;

	/**
	 * Written only by setImg below; getView reads FilePicLoad's static cache, not this map.
	 */
	public HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private List<String> urllist = new ArrayList<String>();
	private AsyncImageLoader asyncImageLoader;

	@SuppressWarnings("unchecked")
	public FileAdapter(Context context, ArrayList<HashMap<String,Object>> source,
			ListView listView) {
		super(context, 0, source);
		this.context = context;
		this.listView = listView;

		this.source = source;

		// The loader fills only rows it finds inside this listView, so it should be the list this
		// adapter backs.
		FilePicLoad.setImg(listView, source);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			Activity context = (Activity) getContext();
			ViewCache viewCache;

			// A new row is inflated and its views are cached in its tag; a recycled row reuses the
			// ViewCache stored when it was first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.fileitem, null);
				viewCache = new ViewCache();
				viewCache.file_img = ((ImageView) convertView.findViewById(R.id.file_img));
				viewCache.file_name = ((TextView) convertView.findViewById(R.id.file_name));
				viewCache.file_size = ((TextView) convertView.findViewById(R.id.file_size));
				viewCache.file_creater = ((TextView) convertView.findViewById(R.id.file_creater));
				viewCache.file_createtime = ((TextView) convertView.findViewById(R.id.file_createtime));
				convertView.setTag(viewCache);
			} else {

				viewCache = (ViewCache) convertView.getTag();
			}

			HashMap<String,Object> file=(HashMap<String,Object>)getItem(position);
			
			String url = "https://media.example/api/media?id="+file.get("fileid").toString()+"&icon=1";

			// The loaders find this row by its tag, so the tag is reset on every bind and a
			// recycled row stops answering to its previous item's url. The icon replaces the old
			// bitmap until the new one is set.
			viewCache.file_img.setTag(url);
			viewCache.file_img.setImageResource(R.drawable.icon);

			// show the thumbnail right away if it is already cached
			Bitmap localbitmap = FilePicLoad.getLocalBitMap(url);
			if (localbitmap != null) {
				viewCache.file_img.setImageBitmap(localbitmap);
			}
			
			
			// toString on a missing key throws; the catch below prints the error and returns the
			// row with only the fields set before the failure.
			viewCache.file_name.setText(file.get("filename").toString());
			viewCache.file_size.setText(file.get("size").toString());
			viewCache.file_creater.setText(file.get("createUsername").toString());
			viewCache.file_createtime.setText(file.get("createTime").toString());

			

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Trims and caps at 20 characters: null or blank gives an empty string, "  a.pdf " gives
	 * "a.pdf", and a 25-character name keeps its first 20.
	 */
	public static String cutStr(String str) {
		if (str == null || str.trim().equalsIgnoreCase(""))
			return "";
		else if (str.trim().length() < 20)
			return str.trim();
		else
			return str.trim().substring(0, 20);

	}

	/**
	 * Downloads every item's thumbnail in the background whether or not it is already cached. Each
	 * url is published as soon as it decodes, so a visible row shows it at once, and onPostExecute
	 * then makes a final pass.
	 */
	public void setImg() {
		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {
				int size = getCount();

				for (int i = 0; i < size; i++) {
					try {
						HashMap<String,Object> file = (HashMap<String,Object>)getItem(i);
						
						String url = "https://media.example/api/media?id="+file.get("fileid").toString()+"&icon=1";

						HttpPost httpPost = new HttpPost(url);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						// Each request uses a fresh client, so the app-wide cookies are copied
						// into it every time.
						for (int j = 0; j < KWTApp.cookies.size(); j++) {
							httpclient
									.getCookieStore()
									.addCookie(
											KWTApp.cookies.get(j));
						}
						HttpResponse response = httpclient
								.execute(httpPost);
						int StatusCode = response.getStatusLine()
								.getStatusCode();
						
						InputStream in = response.getEntity()
								.getContent();
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Decodes at a quarter of each dimension: a 400x300 image becomes 100x75,
						// one sixteenth of the pixels.
						opts.inSampleSize = 4;

						Bitmap bitmap = BitmapFactory.decodeStream(in,
								null, opts);
						imageCache.put(
								url,
								new SoftReference<Bitmap>(bitmap));
						urllist.add(url);
						publishProgress(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// urllist is never cleared, so this pass also revisits urls from earlier runs and
				// sets any row now on screen that carries that tag.
				int getsize = urllist.size();
				for (int i = 0; i < getsize; i++) {
					ImageView imageViewByTag = (ImageView) listView
							.findViewWithTag(urllist.get(i));
					SoftReference<Bitmap> softReference = imageCache
							.get(urllist.get(i));
					if (softReference.get() != null
							&& imageViewByTag != null) {
						imageViewByTag.setImageBitmap(softReference
								.get());
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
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
}
