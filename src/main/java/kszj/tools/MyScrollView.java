/*
 * Lets a GestureDetector watch every touch that reaches the scroll view while scrolling still
 * works as usual.
 */
package kszj.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A ScrollView that also hands its touches to a GestureDetector (NewsFlipper's page swipes). */
public class MyScrollView extends ScrollView {
	private GestureDetector gestureDetector;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each event at dispatch, before children or the scroll logic can
		// consume it. Its return value is ignored, so a gesture never blocks scrolling. Without a
		// detector this is a plain ScrollView.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
