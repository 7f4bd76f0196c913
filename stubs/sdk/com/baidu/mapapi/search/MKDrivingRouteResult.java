/*
 * Stand-in for Baidu's map SDK 2.x (not available here): a result type the code's listeners name;
 * the stand-in search never delivers one.
 */
package com.baidu.mapapi.search;

/**
 * No members here, unlike the SDK's class, which carries the found driving plans.
 */
public class MKDrivingRouteResult {
}
