/*
 * A ListView with a hidden header that the user can drag down to ask for a refresh, plus a
 * callback when scrolling stops near the end of the list. The header is measured once and pushed
 * out of sight with negative top padding. onTouchEvent tracks the drag from a recorded start point
 * and moves through the pull, release, refreshing and done states, while changeHeaderViewByState
 * sets the padding the refreshing and done states need. A release in the release state calls the
 * refresh listener, and the owner must then call onRefreshComplete to hide the header. onScroll
 * records whether the end is near, and onScrollStateChanged reports it once scrolling goes idle.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;

public class ChattingListView extends ListView implements
		android.widget.AbsListView.OnScrollListener {

	/**
	 * TAP_TO_REFRESH and DONE share the value 3, so the starting state is handled exactly as DONE
	 * by every comparison.
	 */
	private static final int TAP_TO_REFRESH = 3;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int REFRESHING = 2;
	private LinearLayout headerView;
	private ProgressBar progressBar;
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;
	/**
	 * True once a drag start point has been stored in startY; cleared on every release.
	 */
	private boolean recordingStart;
	private int state;
	private boolean releaseTriggered;
	private OnRefreshListener refreshListener;
	private int headerWidth;
	private int headerHeight;
	private int startY;
	private Context context;
	private boolean moved;
	private boolean atLastItem;
	private OnLastItemVisibleListener lastItemVisibleListener;
	/**
	 * Gates all pull handling in onTouchEvent; false until setOnRefreshListener or setRefreshable
	 * turns it on.
	 */
	private boolean refreshiable;
	private boolean refreshing;

	public void setRefreshable(boolean pullToRefresh){
		this.refreshiable = pullToRefresh;
	}
	
	public ChattingListView(Context context) {
		super(context);
		init(context);
		setOnScrollListener(this);
	}

	public ChattingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setOnScrollListener(this);
	}

	private void init(Context context) {
		this.context = context;
		headerView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.chatting_head_view, null);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.head_progressBar);
		// Measuring before the header is attached gives its height now, so it can be hidden at
		// once: a top padding of minus its height moves it fully above the list.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();
		Logger.debug("size", "width:" + headerWidth + " height:" + headerHeight);
		addHeaderView(headerView);

		// 翻转动画
		flipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(150);
		flipAnimation.setFillAfter(true);

		// 反向翻转动画
		reverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(150);
		reverseFlipAnimation.setFillAfter(true);
		state = TAP_TO_REFRESH;
		refreshiable = false;
		moved = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass handles the event first, so ordinary scrolling goes on; the branches
		// below only decide whether to report the event as consumed.
		boolean result = super.onTouchEvent(event);
		if (refreshiable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 判断是否到达顶部，是的话，记录下按键的位置
				if (getScrollY() == 0 && !recordingStart) {
					recordingStart = true;
					startY = (int) event.getY();
					Logger.debug("PullToRefreshListView", "在down时候记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_UP:
				// 松手前处于done状态时才交给父类的结果，否则消费该事件
				boolean wasDone = false;
				if (state != REFRESHING && state != LOADING) {
					wasDone = state == DONE;
					// 释放动作导致的头部刷新，重置头部状态
					if (state == PULL_TO_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
						Logger.debug("PullToRefreshListView", "由下拉刷新状态，到done状态");
					}
					if (state == RELEASE_TO_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
						Logger.debug("PullToRefreshListView", "由松开刷新状态，到done状态");
					}
				}
				recordingStart = false;
				releaseTriggered = false;
				// From a pull that had not reached the release threshold the state becomes DONE
				// above, but wasDone stays false, so that release is still consumed.
				if (!wasDone) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				// If the finger went down while not at the top, the start point is recorded on the
				// first move event seen at the top instead.
				if (!recordingStart && getScrollY() == 0) {
					Logger.debug("PullToRefreshListView", "在move时候记录下位置");
					recordingStart = true;
					startY = y;
				}
				// 正在刷新或加载时不再处理下拉
				if (state != REFRESHING && recordingStart
						&& state != LOADING) {
					if (getFirstVisiblePosition() == 0) {
						if (state == RELEASE_TO_REFRESH) {
							moved = true;
							// Thresholds use a third of the drag in integer pixels. With a header
							// 60 pixels high, a drag of 90 gives 30, under 60, so the state drops
							// back to pull; a drag of 180 gives 60 and keeps the release state.
							if ((y - startY) / 3 < headerHeight
									&& (y - startY) > 0) {
								state = PULL_TO_REFRESH;
								changeHeaderViewByState();
								Logger.debug("PullToRefreshListView",
										"由松开刷新状态转变到下拉刷新状态");
							} else if (y - startY <= 0) {
								state = DONE;
								changeHeaderViewByState();
								Logger.debug("PullToRefreshListView",
										"由松开刷新状态转变到done状态");
							}
						}
						// 拖动距离达到头部高度的3倍时，修改头部状态为松开刷新
						if (state == PULL_TO_REFRESH) {
							moved = true;
							if ((y - startY) / 3 >= headerHeight) {
								state = RELEASE_TO_REFRESH;
								releaseTriggered = true;
								changeHeaderViewByState();
								Logger.debug("PullToRefreshListView",
										"由done或者下拉刷新状态转变到松开刷新");
							} else if (y - startY <= 0) {
								state = DONE;
								changeHeaderViewByState();
								Logger.debug("PullToRefreshListView",
										"由DOne或者下拉刷新状态转变到done状态");
							}
						}
						// done状态下，向下拖动时转为下拉刷新
						if (state == DONE) {
							if (y - startY > 0) {
								state = PULL_TO_REFRESH;
								changeHeaderViewByState();
							}
						}
						// Padding follows a third of the drag: with header height 60 and a 90
						// pixel drag the top padding is -60 + 30 = -30, so half the header shows;
						// in the release state the same formula lets padding grow past zero.
						if (state == PULL_TO_REFRESH) {
							headerView.setPadding(0, -1 * headerHeight
									+ (y - startY) / 3, 0, 0);
						}
						if (state == RELEASE_TO_REFRESH) {
							headerView.setPadding(0,
									(y - startY) / 3 - headerHeight, 0, 0);
						}
						// Only a pass that began in the pull or release state sets moved, so the
						// move that first leaves DONE still returns the superclass result.
						if (moved) {
							moved = false;
							return true;
						}
					}
				}
				break;
			}
		}
		return result;
	}

	private static final int DONE = 3;

	private static final int LOADING = 4;

	/**
	 * Only the refreshing and done states touch the padding here: refreshing pins the header fully
	 * visible and done hides it again, while the drag states leave padding to onTouchEvent.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			Logger.debug("PullToRefreshListView",
					"当前状态，松开刷新");
			break;
		case PULL_TO_REFRESH:
			Logger.debug("PullToRefreshListView",
					"当前状态，下拉刷新");
			break;

		case REFRESHING:
			headerView.setPadding(0, 0, 0, 0);
			Logger.debug("PullToRefreshListView",
					"当前状态,正在刷新...");
			break;
		case DONE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			Logger.debug("PullToRefreshListView", "当前状态，done");
			break;
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Width is measured against a zero, unspecified parent spec; height is exact when the
		// layout asks for a fixed size and unspecified otherwise, so the header reports its
		// natural content height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshiable = true;
	}

	/**
	 * Hides the header by going to DONE; until this runs after a refresh, the REFRESHING state
	 * makes onTouchEvent ignore further pulls.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
		invalidate();
		scrollTo(0, 0);
	}

	private void onRefresh() {
		refreshing = true;
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts as at the end when the visible range reaches the second-to-last item or beyond:
		// with 20 items, first 15 and 4 visible, 15 + 4 = 19 >= 19. The flag is only updated while
		// a listener is set.
		if (lastItemVisibleListener != null)
			atLastItem = totalItemCount > 0
					&& firstVisibleItem + visibleItemCount >= totalItemCount - 1;
	}

	public final void setOnLastItemVisibleListener(
			OnLastItemVisibleListener onLastItemVisibleListener) {
		lastItemVisibleListener = onLastItemVisibleListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int state) {
		// The callback fires when scrolling settles, not on every scroll frame, and fires again on
		// each idle stop while the flag stays true.
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			if (lastItemVisibleListener != null && atLastItem)
				lastItemVisibleListener.onLastItemVisible();
	}

	public void setHeadViewBackground(int res) {
		headerView.setBackgroundResource(res);
	}
}
