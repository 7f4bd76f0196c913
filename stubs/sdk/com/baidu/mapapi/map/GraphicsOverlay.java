/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a layer of graphics (the track lines).
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {
    private final List<Graphic> graphics = new ArrayList<>();

    public GraphicsOverlay(MapView mapView) {
    }

    public long setData(Graphic graphic) {
        graphics.add(graphic);
        return graphics.size();
    }

    public List<Graphic> getAllGraphics() {
        return graphics;
    }
}
