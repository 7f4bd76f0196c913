/*
 * Draws a centered square frame, darkens everything outside it with four rectangles, and animates
 * a laser line down the frame by redrawing only the frame area every 40 ms.
 */
package com.zenretec.Zxing.Demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import kszj.kwt.R;

/**
 * 扫描取景框：框外半透明遮罩，框线和一条上下移动的扫描线。
 */
public class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int laserY = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// The square's side is three fifths of the shorter side: on a 1080×1920 view the side is
		// 648, and the frame runs from (216,636) to (864,1284).
		int side = Math.min(w, h) * 3 / 5;
		Rect frame = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, w, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, w, h, paint);
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);
		// The line starts at the top on the first draw, when laserY is -1, and wraps back there
		// once it passes the bottom; each draw moves it down 6 px.
		if (laserY < frame.top || laserY > frame.bottom) {
			laserY = frame.top;
		}
		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		canvas.drawRect(frame.left + 4, laserY, frame.right - 4, laserY + 3, paint);
		laserY += 6;
		postInvalidateDelayed(40, frame.left, frame.top, frame.right, frame.bottom);
	}
}
