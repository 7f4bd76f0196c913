/*
 * Stand-in for Baidu's map SDK 1.x (not available here): a layer on the map.
 */
package com.baidu.mapapi;

public class Overlay extends com.baidu.mapapi.map.Overlay {
}
