/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a layer of markers that keeps its items;
 * a tap on a marker is onTap(index), a tap on the bare map onTap(point, map).
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public Item getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean onTap(int index) {
        return false;
    }

    public boolean onTap(GeoPoint pt, MapView mapView) {
        return false;
    }
}
