/*
 * Switches tabs and, when enabled, slides the new tab's content in from the direction of the move.
 * The current index is read before the switch so the old and new positions can be compared.
 */
package kszj.tools;

import kszj.kwt.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

/**
 * MainActivity's TabHost: when opening animations are on, a tab switch slides
 * the new tab in from the side it lies on.
 */
public class AnimationTabHost extends TabHost {
	private boolean isOpenAnimation = false;

	public AnimationTabHost(Context context) {
		super(context);
	}

	public AnimationTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOpenAnimation(boolean isOpenAnimation) {
		this.isOpenAnimation = isOpenAnimation;
	}

	public int getTabCount() {
		return getTabWidget().getTabCount();
	}

	@Override
	public void setCurrentTab(int index) {
		// Read before super changes it, so the direction of the move is known.
		int current = getCurrentTab();
		super.setCurrentTab(index);
		// Nothing animates when animations are off, when no tab was current before (-1), or when
		// the same tab is chosen again; moving from tab 1 to tab 3 uses slide_left_in.
		if (isOpenAnimation && current >= 0 && index != current && getTabContentView() != null) {
			getTabContentView().startAnimation(AnimationUtils.loadAnimation(getContext(),
					index > current ? R.anim.slide_left_in : R.anim.slide_right_in));
		}
	}
}
