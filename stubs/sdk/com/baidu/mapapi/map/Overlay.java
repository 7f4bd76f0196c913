/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a layer on the map.
 */
package com.baidu.mapapi.map;

public class Overlay {
}
