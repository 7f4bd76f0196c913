/*
 * Feeds a list or grid from a fixed string array: one row per string, each showing the same icon
 * with that string as its label. The array is used as given, so its order and length are the row
 * order and count, and getItem returns the string itself.
 */
package com.beldavel.xmt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kszj.kwt.R;

/**
 * Rows of XiaoMenTong's command list: an icon and the command's name.
 */
public class SquareItemAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] source;

    public SquareItemAdapter(Context context, String[] data) {
        mInflater = LayoutInflater.from(context);
        source = data;
    }

    @Override
    public int getCount() {
        return source.length;
    }

    @Override
    public Object getItem(int position) {
        return source[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The first use of a row view inflates the layout and stores the found image and text
        // views as the view's tag; a recycled view reuses that tag and skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.square_item_view, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.appimg);
            holder.tv = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iv.setImageResource(R.drawable.spjk);
        holder.tv.setText(source[position]);
        return convertView;
    }
}
