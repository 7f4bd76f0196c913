/*
 * Replaces Gallery's fling with a single arrow-key step, so a swipe of any speed moves exactly one
 * image.
 */
package com.zenretec.communication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 全屏图片浏览：每次滑动只翻一张
 */
public class ImageGallery extends Gallery {

	public ImageGallery(Context context) {
		super(context);
	}

	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A swipe to the right, ending right of where it began, goes to the previous image; a
		// swipe to the left, or missing events, go to the next.
		int key = e2 != null && e1 != null && e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(key, null);
		return true;
	}
}
