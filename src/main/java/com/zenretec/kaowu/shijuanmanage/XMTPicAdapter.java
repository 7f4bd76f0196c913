/*
 * Adapts a list of picture maps to rows that show an image from picUrl and a caption of picTime
 * and picType. For each row it first tries a locally stored bitmap from PicLoad and otherwise
 * hands the image view and URL to PicLoad.setImg_DownFile. The three-argument constructor also
 * passes the ListView and the list to XMTPicLoad.setImg. cutStr is a standalone helper that trims
 * a string and caps it at 20 characters.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kszj.kwt.R;
import kszj.tools.AsyncImageLoader;
import kszj.tools.PicLoad;

public class XMTPicAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private ArrayList<HashMap<String, Object>> source;
	private AsyncImageLoader asyncImageLoader;
	private Context context;
	private ListView listView;
	// 缓存显示图片
	public HashMap<String, SoftReference<Bitmap>> imageCache =

	new HashMap<String, SoftReference<Bitmap>>();

	private List<String> urllist = new ArrayList<String>();
	
	public XMTPicAdapter(Context context,
			ArrayList<HashMap<String, Object>> folder) {
		// Resource 0 is passed because getView inflates its own layout.
		super(context, 0, folder);
		this.context = context;
		this.source = folder;
	}

	public XMTPicAdapter(Context context,
			ArrayList<HashMap<String, Object>> folder, ListView listView) {

		super(context, 0, folder);
		this.context = context;
		this.listView = listView;
		this.source = folder;
		XMTPicLoad.setImg(listView, folder);
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		try {
			ViewCache viewCache;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.xmtpicitem, null);
				viewCache = new ViewCache();
				viewCache.file_img = (ImageView) convertView
						.findViewById(R.id.file_img);
				viewCache.file_name = (TextView) convertView
						.findViewById(R.id.pic_name);
				convertView.setTag(viewCache);

			} else {
				viewCache = (ViewCache) convertView.getTag();
			}
			// ArrayAdapter.getItem returns the list element at this position.
			HashMap<String, Object> file = this.getItem(position);

			final String imageUrl = file.get("picUrl").toString();
			// Every bind sets the tag to the current URL, replacing any tag left on a recycled
			// view.
			viewCache.file_img.setTag(imageUrl);
			// Clears the previous background so a recycled row does not keep its old picture.
			viewCache.file_img.setBackgroundResource(0);
			Bitmap localbitmap = PicLoad.getLocalBitMap(imageUrl);
			if (localbitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(localbitmap);
				viewCache.file_img.setBackgroundDrawable(bd);
			} else {
				// Used only when no local bitmap exists for the URL.
				PicLoad.setImg_DownFile(context, viewCache.file_img, imageUrl);
			}

			// Throws into the catch when picTime or picType is missing, leaving the caption as it
			// was.
			viewCache.file_name.setText(file.get("picTime").toString()
					+ "\n成像类型：" + file.get("picType").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	// 去除首尾空格并截取前20个字符
	public static String cutStr(String str) {
		String temp = "";
		// Null or blank input gives "". Otherwise the text is trimmed and cut to 20 characters: "
		// abc  " gives "abc", and a 25-character string gives its first 20.
		if (str != null && !str.trim().equalsIgnoreCase("")) {

			temp = str.trim();

			if (str.trim().length() >= 20)
				temp = str.trim().substring(0, 20);
			else
				temp = str.trim();
		}

		return temp;
	}

	static class ViewCache {

		ImageView file_img;
		TextView file_name;

	}

}
