/*
 * Turns a list of GeoPoints into a red, mostly opaque polyline Graphic 5 units wide; it draws
 * either the full track or only a playback prefix.
 */
package com.zenretec.baidumap;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;

/**
 * Builds the track line the map screens put on a GraphicsOverlay.
 */
public class BMapUtil {

	/**
	 * 画出整条轨迹
	 */
	public static Graphic drawLine(List<GeoPoint> points) {
		return drawLine(points, points.size() - 1);
	}

	/**
	 * 画出轨迹的前upTo+1个点（回放时画到当前点）
	 */
	public static Graphic drawLine(List<GeoPoint> points, int upTo) {
		// upTo is clamped to the list: with 5 points, upTo 10 gives all 5, upTo 2 gives 3, and an
		// empty list (upTo -1) gives none.
		int n = Math.max(0, Math.min(upTo + 1, points.size()));
		GeoPoint[] line = points.subList(0, n).toArray(new GeoPoint[n]);
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(line);
		Symbol lineSymbol = new Symbol();
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 255;
		lineColor.green = 0;
		lineColor.blue = 0;
		lineColor.alpha = 200;
		lineSymbol.setLineSymbol(lineColor, 5);
		return new Graphic(lineGeometry, lineSymbol);
	}
}
