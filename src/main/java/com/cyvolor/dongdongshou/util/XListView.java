/*
 * ListView with pull-down refresh and load-more. Pulling down while the first row is visible grows
 * a header text view by half the finger distance. On release past the threshold it switches to
 * refreshing, pins the header at threshold height and calls onRefresh; otherwise the header
 * collapses. Load-more fires from a footer click, or when scrolling stops with the last row
 * visible, and only after setPullLoadEnable(true). The listener must call stopRefresh and
 * stopLoadMore when its work ends, because mRefreshing and mLoading block further triggers until
 * then.
 */
package com.cyvolor.dongdongshou.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView（头部占列表位置0）
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderText;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private int mThreshold;
	private int mHeaderHeight;
	private float mLastY = -1;
	private boolean mPulling;
	private boolean mRefreshEnable = true;
	private boolean mLoadEnable;
	private boolean mRefreshing;
	private boolean mLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// pad is 10dp in pixels and the release threshold is 60dp, for example 30px and 180px at a
		// density of 3.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		mThreshold = pad * 6;
		mHeaderView = new LinearLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText("下拉刷新");
		// The header text starts at height 0, so the header takes list position 0 but shows
		// nothing until it is pulled.
		mHeaderView.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Passing false for isSelectable keeps the header, like the footer below, from being
		// clicked or selected as a list item.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setPadding(pad, pad, pad, pad);
		mFooterText.setText("加载更多");
		mFooterText.setVisibility(View.GONE);
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterView, null, false);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mRefreshEnable = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mLoadEnable = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 去掉底部“加载更多” */
	public void removeFooterView() {
		removeFooterView(mFooterView);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderText.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterText.setText("加载更多");
		}
	}

	private void setHeaderHeight(int height) {
		// Negative heights are clamped to 0, so pushing back up past the top collapses the header
		// instead of giving it a negative height.
		mHeaderHeight = Math.max(0, height);
		mHeaderText.getLayoutParams().height = mHeaderHeight;
		mHeaderText.requestLayout();
	}

	private void startLoadMore() {
		if (mLoadEnable && !mLoading) {
			mLoading = true;
			mFooterText.setText("正在加载...");
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastY of -1 marks that no position is being tracked, so the first move only records
			// where the finger is.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
				break;
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Dragging continues while the header is open even if the finger moves up, which lets
			// the user shrink it again before releasing.
			if (mRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0 && (mHeaderHeight > 0 || dy > 0)) {
				mPulling = true;
				// Half the movement is applied: a 100px drag grows the header by 50px.
				setHeaderHeight(mHeaderHeight + (int) (dy / 2));
				mHeaderText.setText(mHeaderHeight > mThreshold ? "松开刷新" : "下拉刷新");
				// setSelection(0) keeps the list at the top while the header grows, and returning
				// true stops ListView from scrolling as well.
				setSelection(0);
				return true;
			}
			break;
		// UP, CANCEL and any other action end the gesture and clear the tracked position.
		default:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				if (mHeaderHeight > mThreshold) {
					mRefreshing = true;
					mHeaderText.setText("正在刷新...");
					setHeaderHeight(mThreshold);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
				// Turning the release into CANCEL stops the list from treating the end of a pull
				// as a tap on a row.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this fires when the footer row is the last
		// one visible.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
