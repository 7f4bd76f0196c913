/*
 * Extends ListView with elastic pull-down and pull-up gestures. onTouchEvent tracks raw Y
 * movement, damps it by OFFSET_RADIO, and grows the header content's height or the footer
 * content's bottom padding, updating hints as thresholds are crossed. On release, passing a
 * threshold fires onRefresh or onLoadMore, and a shared Scroller animates the view back, with
 * computeScroll applying each frame. Callers must call stopRefresh or stopLoadMore when done;
 * until then mPullRefreshing and mPullLoading block repeat triggers. The footer is attached by the
 * first setAdapter call.
 */
package com.zenretec.list.custom;

import kszj.kwt.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh (header xlistview_header) and load-more
 * (footer xlistview_footer: pull up past the last row, or tap the footer).
 * The header is row 0, so adapter positions are shifted by one; the item id is
 * the adapter's.
 */
public class XListView extends ListView implements OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/**
	 * Finger travel is divided by this, so a 90-pixel drag changes the header by 50 pixels.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Footer bottom padding in pixels that a release must exceed to load more.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * -1 means no gesture is being tracked; onTouchEvent reseeds it from the next event.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	/**
	 * Tells computeScroll whether the running animation drives the header height (true) or the
	 * footer padding (false), since one Scroller serves both.
	 */
	private boolean mScrollBackHeader;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * 60dp in pixels, for example 120 at density 2. The header must pass this height to arm a
	 * refresh, and it rests at this height while refreshing.
	 */
	private int mHeaderViewHeight;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;
	/**
	 * Set from onScroll. The count includes header and footer rows, so mTotalItemCount - 1 is the
	 * footer's position in the last-row checks.
	 */
	private int mTotalItemCount;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context);
		// Routes scroll callbacks to onScroll, which keeps mTotalItemCount current.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderViewHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header content starts at zero height, so nothing shows until it is pulled.
		setHeaderHeight(0);
		addHeaderView(mHeaderView);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// Footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// mIsFooterReady makes repeated setAdapter calls add the footer only once.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears mPullLoading, so a load that is still running can be triggered
			// again.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			// mPullRefreshing is cleared before resetHeaderHeight, so the header animates from its
			// resting height all the way to 0.
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Clamped so dragging up can never give a negative height.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(state == STATE_LOADING ? R.string.xlistview_header_hint_loading
				: state == STATE_READY ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setText(state == STATE_LOADING ? R.string.xlistview_footer_hint_loading
				: state == STATE_READY ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves back up; the clamp stops the header at 0.
		setHeaderHeight((int) delta + getHeaderHeight());
		if (!mPullRefreshing) {
			// While refreshing, the hint stays on loading; otherwise crossing mHeaderViewHeight
			// switches between ready and normal.
			setHeaderState(getHeaderHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list at the top so the growing header stays in view.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		// No animation when already collapsed, or when refreshing and not pulled past the resting
		// height, where it simply stays.
		if (height == 0 || (mPullRefreshing && height <= mHeaderViewHeight)) {
			return;
		}
		// Refreshing at height 180 with mHeaderViewHeight 120 scrolls by -60 to rest at 120; when
		// not refreshing, it scrolls by -180 to 0.
		int finalHeight = mPullRefreshing ? mHeaderViewHeight : 0;
		mScrollBackHeader = true;
		mScroller.startScroll(0, height, 0, finalHeight - height, 400);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// The footer's stretch is stored as bottom padding; delta is positive when dragging up.
		int height = mFooterContent.getPaddingBottom() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// The hint reads ready above 50 px. It is not updated while loading or when pull-load
			// is disabled.
			setFooterState(height > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottom(height);
	}

	private void setFooterBottom(int bottom) {
		mFooterContent.setPadding(mFooterContent.getPaddingLeft(), mFooterContent.getPaddingTop(),
				mFooterContent.getPaddingRight(), Math.max(bottom, 0));
	}

	private void resetFooterHeight() {
		int bottom = mFooterContent.getPaddingBottom();
		if (bottom > 0) {
			mScrollBackHeader = false;
			// Animates the padding from its current value to 0 over 400 ms.
			mScroller.startScroll(0, bottom, 0, -bottom, 400);
			invalidate();
		}
	}

	private void startLoadMore() {
		// Single gate for both the footer tap and the pull release, so onLoadMore fires once until
		// stopLoadMore or re-enabling.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			setFooterState(STATE_LOADING);
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last position if no earlier event set it, so the first MOVE has a baseline.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header wins at the top. Moving down grows it, and once it is showing any
			// movement resizes it, so dragging back up shrinks it first.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == mTotalItemCount - 1
					&& (mFooterContent.getPaddingBottom() > 0 || deltaY < 0)) {
				// The sign is flipped, so dragging up (negative deltaY) enlarges the footer
				// padding.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// UP, CANCEL and any other action end the gesture and reset tracking.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// A release past the threshold starts one refresh; resetHeaderHeight then settles
				// the header at its resting height instead of 0.
				if (!mPullRefreshing && getHeaderHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == mTotalItemCount - 1) {
				// Only a release with padding over 50 px loads more; the footer springs back
				// either way.
				if (mFooterContent.getPaddingBottom() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame applies its current value to the header or footer
		// and requests another frame.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBackHeader) {
				setHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterBottom(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Only the total is kept, for the last-row test in onTouchEvent.
		mTotalItemCount = totalItemCount;
	}
}
