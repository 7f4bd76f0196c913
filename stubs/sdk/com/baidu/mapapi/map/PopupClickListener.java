/*
 * Stand-in for Baidu's map SDK 2.x (not available here).
 */
package com.baidu.mapapi.map;

public interface PopupClickListener {
    void onClickedPopup(int index);
}
