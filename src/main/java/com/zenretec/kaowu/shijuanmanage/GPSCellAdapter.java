/*
 * List adapter that turns each device-trip map in the supplied list into one row of the childapp11
 * layout. Each of the eight labelled text views gets a fixed Chinese caption followed by the value
 * of the matching key. Rows are recycled: a fresh row caches its views in a ViewHolder stored as
 * its tag, and a reused row takes them back from that tag.
 */
package com.zenretec.kaowu.shijuanmanage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kszj.kwt.R;

public class GPSCellAdapter extends BaseAdapter {
    /**
     * The list is kept as passed in, so getCount and getView always read the caller's current
     * contents.
     */
    public GPSCellAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
        this.mInflater = LayoutInflater.from(context);
        this.source = items;
    }

    private ArrayList<HashMap<String, Object>> source;
    private LayoutInflater mInflater;

    public int getCount() {
        return source.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the row's map; callers read the data from the
        // list by index.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflation and view lookup happen only for new rows; a reused row takes its holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.childapp11, null);
            holder = new ViewHolder();
            holder.gpsuser = (TextView) convertView.findViewById(R.id.gpsuser);
            holder.gpssource = (TextView) convertView.findViewById(R.id.gpssource);
            holder.gpsdest = (TextView) convertView.findViewById(R.id.gpsdest);
            holder.gpsstar = (TextView) convertView.findViewById(R.id.gpsstar);
            holder.gpsend = (TextView) convertView.findViewById(R.id.gpsend);
            holder.gpsstatus = (TextView) convertView.findViewById(R.id.gpsstatus);
            holder.gpsdevid = (TextView) convertView.findViewById(R.id.gpsdevid);
            holder.gpscar = (TextView) convertView.findViewById(R.id.gpscar);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every key must be present, since a missing key returns null and the toString call then
        // throws a NullPointerException.
        holder.gpsuser.setText("押运人：" + source.get(position).get("user").toString());
        holder.gpssource.setText("出发地：" + source.get(position).get("sourcecompany").toString());
        holder.gpsdest.setText("目的地：" + source.get(position).get("destcompany").toString());
        holder.gpsstar.setText("开始时间：" + source.get(position).get("starttime").toString());
        holder.gpsend.setText("结束时间：" + source.get(position).get("endtime").toString());
        holder.gpsstatus.setText("状态：" + source.get(position).get("status").toString());
        holder.gpsdevid.setText("设备id：" + source.get(position).get("device").toString());
        holder.gpscar.setText("车牌：" + source.get(position).get("car").toString());
        return convertView;
    }

    static class ViewHolder {
        TextView gpsuser;
        TextView gpssource;
        TextView gpsdest;
        TextView gpsstar;
        TextView gpsend;
        TextView gpsstatus;
        TextView gpsdevid;
        TextView gpscar;
    }
}
