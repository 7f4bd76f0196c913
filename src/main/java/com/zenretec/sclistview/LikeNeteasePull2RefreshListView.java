/*
 * Turns a list into one that refreshes when pulled down at the top and loads the next page at the
 * bottom. A row added as the header is hidden by a negative top padding, and touch handling
 * reveals it as the finger drags down. A header state machine (mHeadState) decides the tip text
 * and when the refresh listener fires. The footer row shows loading progress and drives the
 * load-more listener. The caller must answer each callback with onRefreshComplete or
 * onLoadMoreComplete; until it does, gestures and further loads stay blocked.
 */
package com.zenretec.sclistview;

import java.text.SimpleDateFormat;
import java.util.Date;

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
import android.widget.TextView;

/**
 * A ListView with a pull-down header (pull_to_refresh_head) that refreshes and a
 * footer (pull_to_refresh_load_more) that loads the next page, either on its own
 * when the last row shows (auto load more) or when tapped. The header is row 0.
 */
public class LikeNeteasePull2RefreshListView extends ListView implements OnScrollListener,
		ICheckIsNeededRefresh {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * Header states: DONE keeps the header hidden, PULL_TO_REFRESH means it is dragged less than
	 * its height, RELEASE_TO_REFRESH means it is dragged past its height, and REFRESHING pins it
	 * open until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/**
	 * Finger travel is divided by this before it moves the header, so the header opens at half the
	 * finger's speed.
	 */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private View mHeadContent;
	private View mArrow;
	private View mHeadProgress;
	private TextView mTips;
	private TextView mLastUpdated;
	private int mHeadHeight;
	private int mHeadState = DONE;
	/**
	 * A value of -1 means no pull is being tracked for the current gesture.
	 */
	private float mStartY = -1;

	private View mEndRootView;
	private View mEndProgress;
	private TextView mEndText;
	/**
	 * Set by loadMore and cleared only by onLoadMoreComplete; while set, loads do not overlap and
	 * pull gestures are ignored.
	 */
	private boolean mIsLoading = false;
	/**
	 * Tracks the footer so that it is never added twice or removed when absent.
	 */
	private boolean mFooterAdded = false;

	private boolean mCanRefresh = false;
	private boolean mCanLoadMore = false;
	private boolean mAutoLoadMore = true;
	private boolean mMoveToFirstItemAfterRefresh = false;
	private boolean mDoRefreshOnUIChanged = false;
	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;

	public LikeNeteasePull2RefreshListView(Context context) {
		super(context);
		init(context);
	}

	public LikeNeteasePull2RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeadView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_head, null);
		mHeadContent = mHeadView.findViewById(R.id.head_contentLayout);
		mArrow = mHeadView.findViewById(R.id.head_arrowImageView);
		mHeadProgress = mHeadView.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// Sets the header height to 60dp in pixels, e.g. 120 px at density 2; a top padding of
		// -120 then hides the header completely.
		mHeadHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		setHeadPadding(-mHeadHeight);
		// The header is added as not selectable, so tapping it does nothing.
		addHeaderView(mHeadView, null, false);

		mEndRootView = inflater.inflate(R.layout.pull_to_refresh_load_more, null);
		mEndProgress = mEndRootView.findViewById(R.id.pull_to_refresh_progress);
		mEndText = (TextView) mEndRootView.findViewById(R.id.load_more);
		mEndRootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
	}

	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		// The footer is added here only once an adapter exists; before that, setAdapter adds it.
		if (canLoadMore && getAdapter() != null && !mFooterAdded) {
			addFooterView(mEndRootView);
			mFooterAdded = true;
		} else if (!canLoadMore && mFooterAdded) {
			removeFooterView(mEndRootView);
			mFooterAdded = false;
		}
		showEnd();
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mAutoLoadMore = autoLoadMore;
		showEnd();
	}

	public void setMoveToFirstItemAfterRefresh(boolean move) {
		mMoveToFirstItemAfterRefresh = move;
	}

	/** When true, the list refreshes itself each time it is shown again. */
	public void setDoRefreshOnUIChanged(boolean doRefresh) {
		mDoRefreshOnUIChanged = doRefresh;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadMoreListener l) {
		mLoadMoreListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added before super.setAdapter because older platform versions accept
		// footer views only before an adapter is set.
		if (mCanLoadMore && !mFooterAdded) {
			addFooterView(mEndRootView);
			mFooterAdded = true;
		}
		super.setAdapter(adapter);
	}

	/**
	 * Collapses the header and stamps the time; without this call the state stays REFRESHING and
	 * touch pulls and loads remain disabled.
	 */
	public void onRefreshComplete() {
		mHeadState = DONE;
		mLastUpdated.setText(getContext().getString(R.string.p2refresh_refresh_lasttime)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeadView();
		if (mMoveToFirstItemAfterRefresh) {
			// Position 0 is the header row, so the list returns to the very top.
			setSelection(0);
		}
	}

	public void onLoadMoreComplete() {
		mIsLoading = false;
		showEnd();
	}

	@Override
	public void checkRefresh() {
		// Fires only when refreshing is allowed and no refresh is already running, so repeated
		// visibility changes start one refresh, not several.
		if (mDoRefreshOnUIChanged && mCanRefresh && mHeadState != REFRESHING) {
			mHeadState = REFRESHING;
			changeHeadView();
			onRefresh();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			checkRefresh();
		}
	}

	/**
	 * Without a listener the header still stays in REFRESHING until onRefreshComplete.
	 */
	private void onRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	private void loadMore() {
		// Loading is refused while a load or a header refresh is in progress, or when no listener
		// is set.
		if (mCanLoadMore && !mIsLoading && mHeadState != REFRESHING && mLoadMoreListener != null) {
			mIsLoading = true;
			showEnd();
			mLoadMoreListener.onLoadMore();
		}
	}

	private void showEnd() {
		mEndProgress.setVisibility(mIsLoading ? View.VISIBLE : View.GONE);
		// Loading shows the busy text; otherwise the text says the list loads by itself or must be
		// tapped, depending on mAutoLoadMore.
		mEndText.setText(mIsLoading ? R.string.p2refresh_doing_end_refresh
				: mAutoLoadMore ? R.string.p2refresh_end_load_more
						: R.string.p2refresh_end_click_load_more);
	}

	private void setHeadPadding(int top) {
		mHeadContent.setPadding(0, top, 0, 0);
	}

	/**
	 * Only REFRESHING and DONE change the padding; during a drag, onTouchEvent sets the padding
	 * itself after this call.
	 */
	private void changeHeadView() {
		mArrow.setVisibility(mHeadState == REFRESHING ? View.GONE : View.VISIBLE);
		mHeadProgress.setVisibility(mHeadState == REFRESHING ? View.VISIBLE : View.GONE);
		switch (mHeadState) {
		case RELEASE_TO_REFRESH:
			mTips.setText(R.string.p2refresh_release_refresh);
			break;
		case PULL_TO_REFRESH:
			mTips.setText(R.string.p2refresh_pull_to_refresh);
			break;
		case REFRESHING:
			setHeadPadding(0);
			mTips.setText(R.string.p2refresh_doing_head_refresh);
			break;
		default:
			setHeadPadding(-mHeadHeight);
			mTips.setText(R.string.p2refresh_pull_to_refresh);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are tracked only when no refresh or load is running, and the event is always
		// passed on to super so the list still scrolls.
		if (mCanRefresh && mHeadState != REFRESHING && !mIsLoading) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only when the header row is the first visible position, i.e. the
				// list is at its top.
				mStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Covers a drag that began lower down and reached the top while moving.
				if (mStartY == -1 && getFirstVisiblePosition() == 0) {
					mStartY = event.getY();
				}
				if (mStartY != -1) {
					// With a 120 px header, a 200 px drag gives pulled 100, padding -20 and
					// PULL_TO_REFRESH, while a 240 px drag gives 120 and RELEASE_TO_REFRESH.
					int pulled = (int) ((event.getY() - mStartY) / RATIO);
					// Upward moves (pulled 0 or less) leave the header as it is.
					if (pulled > 0) {
						mHeadState = pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
						changeHeadView();
						setHeadPadding(pulled - mHeadHeight);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing past the threshold starts the refresh; a shorter pull collapses the
				// header again.
				if (mHeadState == RELEASE_TO_REFRESH) {
					mHeadState = REFRESHING;
					changeHeadView();
					onRefresh();
				} else if (mHeadState == PULL_TO_REFRESH) {
					mHeadState = DONE;
					changeHeadView();
				}
				mStartY = -1;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, e.g. 1 header, 10 rows and a footer give 12, so
		// loading starts when index 11 (the footer) is visible and scrolling stops.
		if (mAutoLoadMore && scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
