/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a shape with its symbol.
 */
package com.baidu.mapapi.map;

public class Graphic {
    final Geometry geometry;
    final Symbol symbol;

    public Graphic(Geometry geometry, Symbol symbol) {
        this.geometry = geometry;
        this.symbol = symbol;
    }
}
