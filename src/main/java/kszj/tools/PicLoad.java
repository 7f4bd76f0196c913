/*
 * Loads network images into Android views through a shared memory cache of soft bitmap references,
 * in some paths backed by files whose locations a FileCache gives for each URL. Each setImg,
 * setImg_DownFile and BgLoadImg call starts an AsyncTask. Its doInBackground fetches or decodes on
 * a worker thread and, apart from setImg_DownFile_ForPath, records results in imageCache and
 * urllist. Then onProgressUpdate or onPostExecute, on the UI thread, sets the bitmap as an
 * ImageView background. List loaders find each row's ImageView by a view tag equal to that row's
 * "photo" URL string, so rows must be tagged that way.
 */
package kszj.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/****************
 * 图片加载
 * ****************/
public class PicLoad

{

	/**
	 * This map is shared by every loader. The key is the image URL, and the value is a soft
	 * reference the VM may clear under memory pressure. A key can therefore stay present while
	 * get() returns null. The loaders' threads and the UI thread both use it, so it is synchronized.
	 */
	public static Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	/**
	 * Records each URL whose bitmap was put in imageCache. The UI-side callbacks repaint only when
	 * it is non-empty. This class only appends to it, so a URL reloaded after its reference was
	 * cleared is added again as a duplicate.
	 */
	public static List<String> urllist = Collections.synchronizedList(new ArrayList<String>());


	/**
	 * Loads every row's "photo" URL over HTTP into imageCache, with no disk cache. It paints each
	 * row as its download finishes, then repaints all rows once the whole list is done.
	 */
	public static void setImg(ListView listView, ArrayList<HashMap<String, Object>> source)
	{

		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>()
		{

			@Override
			protected void onPostExecute(Void result)
			{
				// This second pass runs on the UI thread after all downloads. It repaints every
				// row whose tagged view can currently be found and whose bitmap has not been
				// cleared from its soft reference.
				if (urllist != null && urllist.size() > 0 && listView != null)
				{
					int getsize = source.size();
					for (int i = 0; i < getsize; i++)
					{
						try
						{
							HashMap<String, Object> file = source.get(i);
							// The row's tag must be the same URL string that doInBackground used
							// as the cache key, because findViewWithTag matches with equals.
							String urltag = file.get("photo").toString();
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(urltag);
							if (imageViewByTag != null)
							{
								SoftReference<Bitmap> softReference = imageCache.get(urltag);
								if (softReference != null && softReference.get() != null && imageViewByTag != null)
								{
									BitmapDrawable bd = new BitmapDrawable(softReference.get());
									imageViewByTag.setBackgroundDrawable(bd);
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							// The first failing row ends the whole pass, so later rows are not
							// repainted. For example, a row with no "photo" entry throws a
							// NullPointerException here.
							break;
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
				// Called once per URL that doInBackground publishes. The lookup returns null when
				// the row is not on screen or carries another tag, and then nothing is drawn.
				if (listView != null)
				{
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(values[0]);
					if (imageViewByTag != null)
					{
						SoftReference<Bitmap> softReference = imageCache.get(values[0]);
						if (softReference != null && softReference.get() != null && imageViewByTag != null)
						{
							BitmapDrawable bd = new BitmapDrawable(softReference.get());
							imageViewByTag.setBackgroundDrawable(bd);
						}
					}
				}
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Void doInBackground(Void... params)
			{

				int size = source.size();
				for (int i = 0; i < size; i++)
				{
					try
					{
						HashMap<String, Object> file = source.get(i);
						String imageUrl = file.get("photo").toString();
						// A key can stay present after the VM clears its bitmap, so an empty
						// reference counts as a miss and the image is fetched again.
						if (!imageCache.containsKey(imageUrl) || imageCache.get(imageUrl).get() == null)
						{
							Bitmap bitmap = null;
							try
							{

								HttpGet httpPost = new HttpGet(imageUrl);
								DefaultHttpClient httpclient = new DefaultHttpClient();
								// Both the connect timeout and the socket read timeout are 60000
								// ms, which is 60 seconds.
								httpclient.getParams().setParameter(
										CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
								httpclient.getParams().setParameter(
										CoreConnectionPNames.SO_TIMEOUT, 60000);
								HttpResponse response = httpclient.execute(httpPost);

								org.apache.http.HttpEntity entity = response.getEntity();

								int statusCode = response.getStatusLine().getStatusCode();

								InputStream in = response.getEntity().getContent();
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// A sample size of 1 decodes the image at full resolution.
								opts.inSampleSize = 1;
								bitmap = BitmapFactory.decodeStream(in, null, opts);
							} catch (Exception e)
							{
								e.printStackTrace();
								// A network or decode exception skips publishProgress for this
								// row. A null decode result, however, still reaches
								// publishProgress below.
								continue;
							}

							if (bitmap != null)
							{
								imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
								urllist.add(imageUrl);
							}
						}
						// Published for cache hits as well as fresh downloads, so rows already
						// cached are painted right away.
						publishProgress(imageUrl);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				return null;
			}
		};
		mytask.execute();
	}

	/**
	 * Loads one URL into imageCache over HTTP with no timeouts set and no disk cache. It paints
	 * the given ImageView from the cache when the task ends.
	 */
	public static void setImg(ImageView img, String urlimg)
	{

		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>()
		{

			@Override
			protected void onPostExecute(Void result)
			{

				// The bitmap is read back through its soft reference instead of being passed as
				// the task result. If the VM clears it between the background store and this call,
				// nothing is drawn.
				if (urllist != null && urllist.size() > 0)
				{
					SoftReference<Bitmap> softReference = imageCache.get(urlimg);
					if (softReference != null && softReference.get() != null && img != null)
					{
						BitmapDrawable bd = new BitmapDrawable(softReference.get());
						img.setBackgroundDrawable(bd);
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
			}

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{

					// Nothing is fetched on a live cache hit, and onPostExecute then paints the
					// cached bitmap.
					if (!imageCache.containsKey(urlimg) || imageCache.get(urlimg).get() == null)
					{
						HttpGet httpPost = new HttpGet(urlimg);
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient.execute(httpPost);
						org.apache.http.HttpEntity entity = response.getEntity();

						int statusCode = response.getStatusLine().getStatusCode();

						InputStream in = response.getEntity().getContent();
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 1;
						Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);

						if (bitmap != null)
						{
							imageCache.put(urlimg, new SoftReference<Bitmap>(bitmap));
							urllist.add(urlimg);
						}
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}

		};
		mytask.execute();

	}

	/**
	 * Looks only in memory and never fetches. It returns null for an unknown URL or a cleared
	 * reference.
	 */
	public static Bitmap getLocalBitMap(String url)
	{
		if (imageCache.containsKey(url))
		{
			SoftReference<Bitmap> softReference = imageCache.get(url);
			if (softReference.get() != null)
			{
				return softReference.get();
			} else
			{
				// Drops the key whose bitmap was reclaimed, so later containsKey checks report a
				// miss.
				imageCache.remove(url);
			}
		}
		return null;
	}

	/**
	 * Looks in memory, then in the file FileCache gives for the URL, then over HTTP, all on the
	 * calling thread. Network and I/O exceptions go to the caller.
	 */
	public static Bitmap getLocalBitMapMainThread(Context context, String url) throws Exception
	{
		if (imageCache.containsKey(url))
		{
			SoftReference<Bitmap> softReference = imageCache.get(url);
			if (softReference.get() != null)
			{
				return softReference.get();
			} else
			{
				imageCache.remove(url);
			}
		}
		Bitmap bitmap = null;
		FileCache fc = new FileCache(context);

		File f = fc.getFile(url);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// A zero-length file is treated as absent, so an empty file left by a failed write leads
		// to a fresh download.
		if (f.exists() && f.length() > 0)
		{
			bitmap = BitmapFactory.decodeFile(fc.getFileName(url), opts);
			// The reference is stored even when decodeFile returns null. Later lookups then see an
			// empty reference and treat it as a miss.
			imageCache.put(url, new SoftReference<Bitmap>(bitmap));
			urllist.add(url);
		} else
		{
			// No timeouts are set on this client, so the call blocks for as long as the connection
			// does.
			HttpGet httpPost = new HttpGet(url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			org.apache.http.HttpEntity entity = response.getEntity();

			int statusCode = response.getStatusLine().getStatusCode();

			InputStream in = response.getEntity().getContent();
			bitmap = BitmapFactory.decodeStream(in, null, opts);
			if (bitmap != null)
			{
				// Only freshly downloaded images are written to disk, so the next call can decode
				// them from the file.
				saveMyBitmap(fc.getFileName(url), bitmap);
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				urllist.add(url);
			}
		}
		return bitmap;
	}

	/**
	 * Loads one image from memory, then disk, then HTTP on a worker thread. The bitmap goes to
	 * onPostExecute as the task result, which holds it strongly until it is drawn.
	 */
	public static void setImg(final Context context, final ImageView img, final String urlimg)
	{
		final FileCache fc = new FileCache(context);
		AsyncTask<Void, String, Bitmap> mytask = new AsyncTask<Void, String, Bitmap>()
		{

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (result != null && img != null)
				{
					BitmapDrawable bd = new BitmapDrawable(result);
					img.setBackgroundDrawable(bd);
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				Bitmap bitmap = null;
				try
				{
					// A cache hit goes to the else branch below, which reads the existing soft
					// reference.
					if (!imageCache.containsKey(urlimg) || imageCache.get(urlimg).get() == null)
					{
						File f = fc.getFile(urlimg);

						BitmapFactory.Options opts = new BitmapFactory.Options();
						// On a new Options object outWidth and outHeight are 0, so 0 / 2 < 70 ends
						// the loop at once and scale stays 1.
						int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
						int scale = 1;

						while (true)
						{
							if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
							{
								break;
							}
							width_tmp /= 2;
							height_tmp /= 2;
							scale *= 2;
						}

						// With scale 1, both the file and the network paths decode at full size.
						opts.inSampleSize = scale;
						if (f.exists() && f.length() > 0)
						{
							bitmap = BitmapFactory.decodeFile(fc.getFileName(urlimg), opts);
							imageCache.put(urlimg, new SoftReference<Bitmap>(bitmap));
							urllist.add(urlimg);
						} else
						{
							HttpGet httpPost = new HttpGet(urlimg);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							HttpResponse response = httpclient.execute(httpPost);
							org.apache.http.HttpEntity entity = response.getEntity();

							int statusCode = response.getStatusLine().getStatusCode();

							InputStream in = response.getEntity().getContent();
							bitmap = BitmapFactory.decodeStream(in, null, opts);
							if (bitmap != null)
							{
								saveMyBitmap(fc.getFileName(urlimg), bitmap);
								imageCache.put(urlimg, new SoftReference<Bitmap>(bitmap));
								urllist.add(urlimg);

							}

						}

					} else
					{
						// The reference can be cleared between the check above and this get. The
						// result is then null and onPostExecute draws nothing.
						SoftReference<Bitmap> softReference = imageCache.get(urlimg);
						bitmap = softReference.get();
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					bitmap = null;
				}

				return bitmap;
			}

		};
		mytask.execute();

	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 100 into the given path, whatever format the image
	 * was downloaded in. IOExceptions are printed or ignored, not thrown.
	 */
	public static void saveMyBitmap(String filename, Bitmap mBitmap)
	{
		File f = new File(filename);
		try
		{
			// If createNewFile fails, the exception is dropped and FileOutputStream below still
			// tries to open the path.
			f.createNewFile();
		} catch (IOException e)
		{
		}
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		// A null result from the stream opening above still reaches compress.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try
		{
			fOut.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			fOut.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/********
	 * 设置匹配的GIF图片
	 * 
	 * @param context
	 * @param img
	 * @param sourceurlimg
	 *            往服务器上下载的GIF文件尾要设为PNG，如转换成：test.png
	 *            就把服务器上的gif图片转文件名改成test.png
	 * 
	 */
	public static void setImg_DownFile_ForPath(final Context context, final ImageView img, final String sourceurlimg)
	{
		// The FileCache made here is not used by this method, which picks its own directory and
		// file name below.
		final FileCache fc = new FileCache(context);
		AsyncTask<Void, String, String> mytask = new AsyncTask<Void, String, String>()
		{

			@Override
			protected void onPostExecute(String result)
			{
				// result is the path of the downloaded file, or null when doInBackground failed.
				// Decoding happens here on the UI thread.
				if (img != null && result != null && img != null && result.length() > 0)
				{
					File f2 = new File(result);
					if (f2.exists() && f2.length() > 0)
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
						int scale = 1;
						while (true)
						{
							if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
							{
								break;
							}
							width_tmp /= 2;
							height_tmp /= 2;
							scale *= 2;
						}

						opts.inSampleSize = scale;

						// The scale loop above ends at scale 1 for the same reason as in the other
						// loaders, so the file is decoded at full size.
						Bitmap bitmap = BitmapFactory.decodeFile(result, opts);
						BitmapDrawable bd = new BitmapDrawable(bitmap);
						img.setBackgroundDrawable(bd);
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected String doInBackground(Void... params)
			{
				try
				{

					String urlimg = sourceurlimg;
					// For example, "host/a.gif" loses its last three characters, "gif", and
					// becomes "host/a.png". The dot is kept.
					if (urlimg.endsWith(".gif"))
					{
						urlimg = urlimg.substring(0, urlimg.length() - 3) + "png";

						System.out.println("转换url：" + urlimg);
					}

					{
						// The first segment is kept as it is, and every later segment goes through
						// MyToos.tranChinese before the URL is rejoined with "/". A URL with a
						// scheme splits into "http:", "", the host and the path parts.
						String[] li = urlimg.split("/");
						String newurl = li[0];
						for (int i = 1; i < li.length; i++)
						{
							newurl = newurl + "/" + MyToos.tranChinese(li[i]);
						}
						urlimg = newurl;

						if (!urlimg.startsWith("http"))
						{
							urlimg = "http://" + urlimg;
						}

						System.out.println("转换url：" + urlimg);

						File cacheDir;
						// Files go under a "KWT" folder on external storage when it is mounted,
						// and otherwise into the app's cache directory.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{
							cacheDir = new File(Environment.getExternalStorageDirectory(), "KWT");
						} else
						{
							cacheDir = context.getCacheDir();
						}
						if (!cacheDir.exists())
						{
							cacheDir.mkdirs();
						}

						// The file name is the current time in milliseconds, so every call writes
						// a new file and never reuses an earlier download.
						String newFilename = cacheDir.getPath() + "/" + System.currentTimeMillis();

						URL url = new URL(urlimg);
						URLConnection con = url.openConnection();
						int contentLength = con.getContentLength();
						System.out.println("长度 :" + contentLength);
						// 获取文件大小
						InputStream is = con.getInputStream();
						byte[] bs = new byte[1024];
						// 建立一个缓冲区
						int len;
						OutputStream os = new FileOutputStream(newFilename);
						try
						{
							while ((len = is.read(bs)) != -1)
							{
								os.write(bs, 0, len);
							}
						} catch (IOException e)
						{
							// A dropped download leaves no partial file to be read as the image.
							os.close();
							is.close();
							new File(newFilename).delete();
							throw e;
						}

						os.close();
						is.close();

						// The path is returned instead of a bitmap. Nothing is put in imageCache
						// or urllist on this path.
						return newFilename;
					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// Reached only after an exception, and onPostExecute then draws nothing.
				return null;
			}

		};
		mytask.execute();

	}

	/********
	 * 设置ListView-Viewtag匹配的图片列表
	 * 
	 * @param context
	 * @param listView
	 * @param source
	 */
	public static void setImg(final Context context, final ListView listView, final ArrayList<HashMap<String, Object>> source)
	{
		// Like the plain list loader, but it checks the FileCache file before the network and
		// writes new downloads to disk. It publishes a URL only when a bitmap exists for it.
		final FileCache fc = new FileCache(context);
		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>()
		{

			@Override
			protected void onPostExecute(Void result)
			{
				if (urllist != null && urllist.size() > 0 && listView != null)
				{
					int getsize = source.size();
					for (int i = 0; i < getsize; i++)
					{
						try
						{
							HashMap<String, Object> file = source.get(i);
							String urltag = file.get("photo").toString();
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(urltag);
							if (imageViewByTag != null)
							{
								SoftReference<Bitmap> softReference = imageCache.get(urltag);
								if (softReference != null && softReference.get() != null && imageViewByTag != null)
								{
									BitmapDrawable bd = new BitmapDrawable(softReference.get());
									imageViewByTag.setBackgroundDrawable(bd);
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							break;
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
				if (listView != null)
				{
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(values[0]);
					if (imageViewByTag != null)
					{
						SoftReference<Bitmap> softReference = imageCache.get(values[0]);
						// A null reference means the key is absent, so the removal only keeps the
						// map as it is.
						if (softReference == null)
						{
							imageCache.remove(values[0]);
						} else
						{
							if (softReference.get() != null && imageViewByTag != null)
							{
								BitmapDrawable bd = new BitmapDrawable(softReference.get());
								imageViewByTag.setBackgroundDrawable(bd);
							}
						}
					}
				}
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Void doInBackground(Void... params)
			{

				int size = source.size();
				for (int i = 0; i < size; i++)
				{
					try
					{
						HashMap<String, Object> file = source.get(i);
						String imageUrl = file.get("photo").toString();

						if (i > 5)
						{
							System.out.println("sdfsd");
						}

						// A reference that has been cleared counts as a miss here, just as a
						// missing key does.
						if (!imageCache.containsKey(imageUrl) || imageCache.get(imageUrl).get() == null)
						{

							File f = fc.getFile(imageUrl);

							BitmapFactory.Options opts = new BitmapFactory.Options();

							opts.inSampleSize = 1;
							Bitmap bitmap = null;
							// A bitmap read from disk is not written back. Only a network download
							// goes through saveMyBitmap below.
							if (f.exists() && f.length() > 0)
							{
								bitmap = BitmapFactory.decodeFile(fc.getFileName(imageUrl), opts);
							} else
							{

								try
								{

									HttpGet httpPost = new HttpGet(imageUrl);

									 DefaultHttpClient httpclient = new
									 DefaultHttpClient();
									
									 httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
									 60000);
									 httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
									
									 HttpResponse response = httpclient.execute(httpPost);

									org.apache.http.HttpEntity entity = response.getEntity();

									int statusCode = response.getStatusLine().getStatusCode();

									InputStream in = response.getEntity().getContent();

									BitmapFactory.Options opts3 = new BitmapFactory.Options();

									bitmap = BitmapFactory.decodeStream(in, null, opts3);
									if (bitmap != null)
									{
										// The image is saved before it is cached, so later runs
										// find it on disk even after the soft reference is
										// cleared.
										saveMyBitmap(fc.getFileName(imageUrl), bitmap);
									}
								} catch (Exception e)
								{
									e.printStackTrace();
									continue;
								}
							}
							if (bitmap != null)
							{
								imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
								urllist.add(imageUrl);
								// Rows whose decode returned null are never published, so their
								// views keep whatever background they had.
								publishProgress(imageUrl);
							}

						} else
						{
							// A cache hit is published at once so that the visible row is painted
							// without waiting for the loop.
							publishProgress(imageUrl);
						}

					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				return null;
			}

		};
		mytask.execute();

	}

	/********
	 * 启动图片下载方法
	 * 
	 * @param context
	 * @param source
	 */
	public static void BgLoadImg(final Context context, final ArrayList<HashMap<String, Object>> source)
	{
		// Preloads every row's "photo" image into memory and disk without touching any view. Its
		// progress and completion callbacks are empty, so the publishProgress calls below have no
		// visible effect.
		final FileCache fc = new FileCache(context);
		AsyncTask<Void, String, Void> mytask = new AsyncTask<Void, String, Void>()
		{

			@Override
			protected void onPostExecute(Void result)
			{
				
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
				
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Void doInBackground(Void... params)
			{

				int size = source.size();
				for (int i = 0; i < size; i++)
				{
					try
					{
						HashMap<String, Object> file = source.get(i);
						String imageUrl = file.get("photo").toString();

						if (!imageCache.containsKey(imageUrl) || imageCache.get(imageUrl).get() == null)
						{

							File f = fc.getFile(imageUrl);

							BitmapFactory.Options opts = new BitmapFactory.Options();

							opts.inSampleSize = 1;
							Bitmap bitmap = null;
							// Unlike the list loader above, this method falls through to
							// saveMyBitmap even when the image came from disk, so the cached file
							// is re-encoded as JPEG each time.
							if (f.exists() && f.length() > 0)
							{
								bitmap = BitmapFactory.decodeFile(fc.getFileName(imageUrl), opts);
							} else
							{

								try
								{

									HttpGet httpPost = new HttpGet(imageUrl);

									 DefaultHttpClient httpclient = new
									 DefaultHttpClient();
									
									 httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
									 60000);
									 httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
									
									 HttpResponse response = httpclient.execute(httpPost);

									org.apache.http.HttpEntity entity = response.getEntity();

									int statusCode = response.getStatusLine().getStatusCode();

									InputStream in = response.getEntity().getContent();

									BitmapFactory.Options opts2 = new BitmapFactory.Options();

									bitmap = BitmapFactory.decodeStream(in, null, opts2);
								} catch (Exception e)
								{
									e.printStackTrace();
									continue;
								}
							}
							if (bitmap != null)
							{
								// Every bitmap is saved, cached and recorded in urllist here,
								// whether it came from disk or from the network.
								saveMyBitmap(fc.getFileName(imageUrl), bitmap);
								imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
								urllist.add(imageUrl);
								publishProgress(imageUrl);
							}

						}

					} catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				return null;
			}

		};
		mytask.execute();

	}

	/********
	 * 设置匹配的GIF图片
	 * 
	 * @param context
	 * @param img
	 * @param sourceurlimg
	 *            往服务器上下载的GIF文件尾要设为PNG，如转换成：test.png
	 */
	public static void setImg_DownFile(final Context context, final ImageView img, final String sourceurlimg)
	{
		// Like the single-image disk loader, but the cache key and file name use the ".png" form
		// of a ".gif" URL. The bytes are copied straight to the file and then decoded from it.
		final FileCache fc = new FileCache(context);
		AsyncTask<Void, String, Bitmap> mytask = new AsyncTask<Void, String, Bitmap>()
		{

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (result != null && img != null)
				{
					BitmapDrawable bd = new BitmapDrawable(result);
					img.setBackgroundDrawable(bd);
				}
			}

			@Override
			protected void onProgressUpdate(String... values)
			{
			}

			@Override
			protected void onPreExecute()
			{

			}

			@Override
			protected Bitmap doInBackground(Void... params)
			{
				Bitmap bitmap = null;
				try
				{

					String urlimg = sourceurlimg;
					// Only the exact lowercase ending ".gif" is rewritten. For example, "a/b.gif"
					// becomes "a/b.png".
					if (urlimg.endsWith(".gif"))
					{
						urlimg = urlimg.substring(0, urlimg.length() - 3) + "png";

						System.out.println("转换url：" + urlimg);
					}

					// The lookup uses the rewritten URL, so a ".gif" address and its ".png" form
					// share one cache entry and one file.
					if (!imageCache.containsKey(urlimg) || imageCache.get(urlimg).get() == null)
					{
						File f = fc.getFile(urlimg);

						BitmapFactory.Options opts = new BitmapFactory.Options();
						int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
						int scale = 1;

						while (true)
						{
							if (width_tmp / 2 < 70 || height_tmp / 2 < 70)
							{
								break;
							}
							width_tmp /= 2;
							height_tmp /= 2;
							scale *= 2;
						}

						opts.inSampleSize = scale;
						if (f.exists() && f.length() > 0)
						{
							bitmap = BitmapFactory.decodeFile(fc.getFileName(urlimg), opts);
							imageCache.put(urlimg, new SoftReference<Bitmap>(bitmap));
							urllist.add(urlimg);
						} else
						{

							// The target file is the one FileCache gives for the rewritten URL, so
							// the existence check above finds it on the next call.
							String newFilename = fc.getFileName(urlimg);

							// The download uses sourceurlimg as given, not the rewritten name, so
							// a ".gif" address is fetched from its ".gif" location.
							URL url = new URL(sourceurlimg);
							URLConnection con = url.openConnection();
							int contentLength = con.getContentLength();
							System.out.println("长度 :" + contentLength);
							// 获取文件大小
							InputStream is = con.getInputStream();
							byte[] bs = new byte[1024];
							// 建立一个缓冲区
							int len;
							OutputStream os = new FileOutputStream(newFilename);
							try
							{
								while ((len = is.read(bs)) != -1)
								{
									os.write(bs, 0, len);
								}
							} catch (IOException e)
							{
								// A dropped download leaves no partial file to be read as the image.
								os.close();
								is.close();
								new File(newFilename).delete();
								throw e;
							}

							os.close();
							is.close();

							// Re-checks the file after the copy, so an empty download leaves
							// bitmap null instead of decoding zero bytes.
							f = fc.getFile(urlimg);
							if (f.exists() && f.length() > 0)
							{
								bitmap = BitmapFactory.decodeFile(fc.getFileName(urlimg), opts);
								imageCache.put(urlimg, new SoftReference<Bitmap>(bitmap));
								urllist.add(urlimg);
							}
						}
					} else
					{
						// This soft reference can be cleared between the containsKey check and
						// this get, which returns null and leaves the view unchanged.
						SoftReference<Bitmap> softReference = imageCache.get(urlimg);
						bitmap = softReference.get();
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					bitmap = null;
				}

				return bitmap;
			}

		};
		mytask.execute();

	}

}
