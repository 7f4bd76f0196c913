package kszj.tools;

import kszj.kwt.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

/**
 * MainActivity's TabHost: when opening animations are on, a tab switch slides
 * the old tab out and the new one in, towards the side of the new tab.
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
		int current = getCurrentTab();
		View old = getCurrentView();
		if (isOpenAnimation && old != null && index != current) {
			old.startAnimation(AnimationUtils.loadAnimation(getContext(),
					index > current ? R.anim.slide_left_out : R.anim.slide_right_out));
		}
		super.setCurrentTab(index);
		View now = getCurrentView();
		if (isOpenAnimation && now != null && index != current) {
			now.startAnimation(AnimationUtils.loadAnimation(getContext(),
					index > current ? R.anim.slide_left_in : R.anim.slide_right_in));
		}
	}
}
