/*
 * startY holds where a pull began, or -1 when no pull is armed. onTouchEvent arms it at the top,
 * checks the distance on release, and always passes the event on, so normal scrolling is
 * unchanged. isRefreshing blocks further calls until the owner calls onRefreshComplete.
 */
package com.zenretec.communication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新的聊天列表：列表在顶部时向下拉过一段距离再松手，调用OnRefreshListener加载更早的消息。
 * 不加头部视图，所以行的position与数据下标一致。
 */
public class MyListView extends ListView {
	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 松手时需要拉过的距离(dp)
	private static final int PULL_DISTANCE = 60;
	private OnRefreshListener refreshListener;
	private boolean isRefreshing = false;
	private float startY = -1;

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		isRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && isAtTop())
				startY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float pulled = ev.getY() - startY;
			if (startY >= 0 && isAtTop() && !isRefreshing && refreshListener != null
					&& pulled > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
				isRefreshing = true;
				refreshListener.onRefresh();
			}
			startY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// An empty list counts as being at the top.
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() >= getListPaddingTop());
	}
}
