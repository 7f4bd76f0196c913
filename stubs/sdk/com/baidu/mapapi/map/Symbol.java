/*
 * Stand-in for Baidu's map SDK 2.x (not available here): how a Graphic is drawn.
 */
package com.baidu.mapapi.map;

public class Symbol {
    Color lineColor;
    int lineWidth;

    public class Color {
        public int red;
        public int green;
        public int blue;
        public int alpha;
    }

    public void setLineSymbol(Color color, int width) {
        lineColor = color;
        lineWidth = width;
    }
}
