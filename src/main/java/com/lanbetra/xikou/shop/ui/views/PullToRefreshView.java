/*
 * Wraps the AdapterView found among its inflated children with a header above and a footer below,
 * both hidden at rest. Touches go to the list until a vertical move of more than TOUCH_SLOP pixels
 * starts a pull at the list's top or bottom; the layout then takes the gesture, shows the matching
 * bar and, on release, shows its progress and calls the header or footer listener. The caller must
 * call onRefreshComplete when loading ends, since nothing else hides the bar after a release.
 */
package com.lanbetra.xikou.shop.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;

/**
 * A vertical layout around a list: pulling down at the top of the list and letting go refreshes,
 * pulling up at its bottom loads more.
 */
public class PullToRefreshView extends LinearLayout {

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;
	/** How far, in pixels, a finger must move before the pull starts. */
	private static final int TOUCH_SLOP = 20;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mLastY;
	/**
	 * PULL_NONE, PULL_DOWN or PULL_UP; back to PULL_NONE on every new touch, release and cancel.
	 */
	private int mPullState = PULL_NONE;
	private boolean mEnablePullTorefresh = true;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several children are AdapterViews the last one wins; with none, the edge checks treat
		// the list as at both top and bottom.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		// Header at index 0 and footer appended last, so the order is header, list, footer.
		addView(mHeaderView, 0);
		addView(mFooterView);
		// Hides both bars and their progress so nothing shows before the first pull.
		onRefreshComplete();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// mLastY is the reference for every move delta until the next down.
			mLastY = (int) e.getY();
			mPullState = PULL_NONE;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true once a pull starts makes this layout take over the gesture; below the
			// slop the list keeps scrolling, e.g. 25 px down at the top starts PULL_DOWN while 15
			// px does not.
			return startPull((int) e.getY() - mLastY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = (int) e.getY();
			// Claiming the down lets this layout receive the rest of a gesture no child took.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPullState == PULL_NONE) {
				startPull((int) e.getY() - mLastY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// After release the bar stays visible with its progress showing; only
			// onRefreshComplete hides it.
			if (mPullState == PULL_DOWN && mOnHeaderRefreshListener != null) {
				setRefreshing(mHeaderView, R.id.pull_to_refresh_progress, R.id.pull_to_refresh_text, "正在刷新...");
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (mPullState == PULL_UP && mOnFooterRefreshListener != null) {
				setRefreshing(mFooterView, R.id.pull_to_load_progress, R.id.pull_to_load_text, "正在加载...");
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
			mPullState = PULL_NONE;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPullState = PULL_NONE;
			// A cancelled gesture hides the bars at once, with no listener call.
			onRefreshComplete();
			return true;
		default:
			return false;
		}
	}

	/** Starts a pull when the finger moved far enough at an edge of the list. */
	private boolean startPull(int deltaY) {
		// Only the downward pull is gated by setEnablePullTorefresh; pulling up at the bottom
		// works either way.
		if (deltaY > TOUCH_SLOP && mEnablePullTorefresh && isListAtTop()) {
			mPullState = PULL_DOWN;
			mHeaderView.setVisibility(View.VISIBLE);
			((TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text)).setText("松开刷新");
		} else if (deltaY < -TOUCH_SLOP && isListAtBottom()) {
			mPullState = PULL_UP;
			mFooterView.setVisibility(View.VISIBLE);
			((TextView) mFooterView.findViewById(R.id.pull_to_load_text)).setText("松开加载更多");
		}
		return mPullState != PULL_NONE;
	}

	private boolean isListAtTop() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// At the top means the first item is shown and its top edge has not scrolled above the
		// list's top padding.
		return mAdapterView.getFirstVisiblePosition() == 0
				&& mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isListAtBottom() {
		if (mAdapterView == null || mAdapterView.getChildCount() == 0) {
			return true;
		}
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// E.g. with 10 items, the last visible position must be 9 and that row's bottom must lie
		// within the list's height.
		return mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight();
	}

	private void setRefreshing(View bar, int progressId, int textId, String text) {
		bar.setVisibility(View.VISIBLE);
		bar.findViewById(progressId).setVisibility(View.VISIBLE);
		((TextView) bar.findViewById(textId)).setText(text);
	}

	/** Puts the header and the footer back. */
	public void onRefreshComplete() {
		mHeaderView.setVisibility(View.GONE);
		mFooterView.setVisibility(View.GONE);
		((ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress)).setVisibility(View.GONE);
		((ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress)).setVisibility(View.GONE);
	}

	public void setEnablePullTorefresh(boolean enable) {
		mEnablePullTorefresh = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
