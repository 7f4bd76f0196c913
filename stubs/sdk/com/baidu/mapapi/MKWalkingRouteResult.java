/*
 * Stand-in for Baidu's map SDK 1.x (not available here): a result type the code's listener names;
 * the stand-in search never delivers one.
 */
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
