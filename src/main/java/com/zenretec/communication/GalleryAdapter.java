/*
 * Gives a Gallery one full-screen ImageView per bitmap slot, where a null slot means that image
 * has not arrived yet; once the caller fills a slot, the next getView shows the bitmap.
 */
package com.zenretec.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import kszj.kwt.R;

/**
 * 图片浏览适配器：每张图一页，未下载完的显示下载中图标
 */
public class GalleryAdapter extends BaseAdapter {
	private Context context;
	private Bitmap[] bms;

	public GalleryAdapter(Context context, Bitmap[] bms) {
		this.context = context;
		this.bms = bms;
	}

	public int getCount() {
		return bms == null ? 0 : bms.length;
	}

	public Object getItem(int position) {
		return bms[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Makes a new ImageView on every call, sized to ImageGalleryActivity's screen size, so
		// convertView is ignored.
		ImageView iv = new ImageView(context);
		if (bms[position] != null) {
			iv.setImageBitmap(bms[position]);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			iv.setImageResource(R.drawable.download_image_icon);
			iv.setScaleType(ImageView.ScaleType.CENTER);
		}
		iv.setLayoutParams(new Gallery.LayoutParams(
				ImageGalleryActivity.screenWidth,
				ImageGalleryActivity.screenHeight));
		return iv;
	}
}
