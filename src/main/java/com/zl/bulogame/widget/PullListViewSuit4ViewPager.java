/*
 * A ListView with a pull-to-refresh header that only claims mostly vertical drags. The header is
 * measured once and hidden above the top by a negative top padding equal to its height. Touch
 * moves at the top of the list drive headerState through DONE, PULL_To_REFRESH, RELEASE_To_REFRESH
 * and REFRESHING, and every change goes through changeHeaderViewByState. Releasing in
 * RELEASE_To_REFRESH calls the refresh listener, and the caller must then call onRefreshComplete
 * to hide the header again. Scroll callbacks track whether the list end is showing and report it
 * when scrolling stops.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.bulogame.jiankang.R;

public class PullListViewSuit4ViewPager extends ListView implements AbsListView.OnScrollListener {

    private static final String logTag = PullListViewSuit4ViewPager.class.getSimpleName();
    private Context context;
    private Handler handler;
    private LinearLayout headerView;
    private ProgressBar progressBar;

    private int headerWidth;
    private int headerHeight;
    /**
     * Y position that drag distance is measured from; it is only meaningful while touchRecorded is
     * true.
     */
    private int touchStartY;
    private int headerState;
    private ImageView arrowImageView;
    private TextView tipsTextView;
    /**
     * Set by the first down or move that happens at scroll offset zero, and cleared on up, so each
     * gesture records its start point only once.
     */
    private boolean touchRecorded;
    /**
     * headerState always holds one of these values, and they are compared only by identity, so the
     * numbers carry no order.
     */
    private static final int DONE = 3;// 完成刷新
    private static final int PULL_To_REFRESH = 1;// 下拉刷新
    private static final int RELEASE_To_REFRESH = 0;// 松开刷新
    private static final int REFRESHING = 2;// 正在刷新
    private static final int LOADING = 4;
    private RotateAnimation rotateUpAnimation;
    private RotateAnimation rotateDownAnimation;
    private TextView lastUpdatedTextView;
    /**
     * Set on entering RELEASE_To_REFRESH so that falling back to PULL_To_REFRESH plays the
     * rotate-down animation once.
     */
    private boolean needRotateBack;
    private String pullDownText;
    private String releaseText;
    private OnRefreshListener refreshListener;
    private boolean refreshable;
    private OnLastItemVisibleListener lastItemVisibleListener;
    private boolean refreshTriggered;
    private boolean lastItemVisible;
    /**
     * Marks a move that the header logic acted on, so that onTouchEvent consumes it instead of
     * scrolling the list.
     */
    private boolean moveHandled;
    private ImageView releaseImageView;
    /**
     * Last pointer position and summed absolute movement for the current gesture, used only by
     * onInterceptTouchEvent.
     */
    private float lastTouchY;
    private float lastTouchX;
    private float totalDeltaY;
    private float totalDeltaX;

    /**
     * The default texts are set before init so the header starts with them, and the view registers
     * itself for its own scroll callbacks.
     */
    public PullListViewSuit4ViewPager(Context context) {
        super(context);
        pullDownText = "下拉刷新";
        releaseText = "松开即可刷新";
        init(context);
        setOnScrollListener(this);
    }

    public PullListViewSuit4ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDownText = "下拉刷新";
        releaseText = "松开即可刷新";
        init(context);
        setOnScrollListener(this);
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }

    /**
     * The header is measured by hand because it is not attached yet, and its height is needed at
     * once. For example, a 60px header gets top padding -60, which puts it fully above the first
     * row.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        handler = new Handler();
        headerView = (LinearLayout) inflater.inflate(R.layout.head_view, null);
        arrowImageView = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headerView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headerView.findViewById(R.id.head_lastUpdatedTextView);
        releaseImageView = (ImageView) headerView.findViewById(R.id.iv_release);
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerWidth = headerView.getMeasuredWidth();
        headerView.setPadding(0, -1 * headerHeight, 0, 0);
        headerView.invalidate();
        Log.i("size", "width:" + headerWidth + " height:" + headerHeight);
        addHeaderView(headerView);
        // Type 1 is Animation.RELATIVE_TO_SELF, so the arrow pivots on its own centre. fillAfter
        // keeps it flipped after the 150ms turn.
        rotateUpAnimation = new RotateAnimation(0.0F, -180F, 1, 0.5F, 1, 0.5F);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(150L);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180F, 0.0F, 1, 0.5F, 1, 0.5F);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(150L);
        rotateDownAnimation.setFillAfter(true);
        headerState = DONE;
        // With refreshable false, all touch handling falls through to the plain ListView until
        // setRefreshable(true) or setOnRefreshListener is called.
        refreshable = false;
        moveHandled = false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (refreshable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (getScrollY() == 0 && !touchRecorded) {
                        touchRecorded = true;
                        touchStartY = (int) event.getY();
                        Log.i(logTag, "在down时候记录当前位置");
                    }
                    break;
                // Value 1 is MotionEvent.ACTION_UP. Only one branch below can run, because no
                // branch leaves a state that a later check matches.
                case 1:

                    if (headerState != REFRESHING && headerState != LOADING) {
                        if (headerState == DONE) {
                            Log.i(logTag, "什么都不做");
                            handled = true;
                        }
                        if (headerState == PULL_To_REFRESH) {
                            headerState = DONE;
                            changeHeaderViewByState();
                            Log.i(logTag, "由下拉刷新状态，到done状态");
                        }
                        if (headerState == RELEASE_To_REFRESH) {
                            headerState = REFRESHING;
                            changeHeaderViewByState();
                            onRefresh();
                            Log.i(logTag, "由松开刷新状态，到done状态");
                        }
                    }
                    touchRecorded = false;
                    needRotateBack = false;
                    // Unless the header was idle in DONE, the up event is consumed here and never
                    // reaches super, so the list does not treat it as a tap.
                    if (!handled) {
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int currentY = (int) event.getY();
                    if (!touchRecorded && getScrollY() == 0) {
                        Log.i(logTag, "在move时候记录下位置");
                        touchRecorded = true;
                        touchStartY = currentY;
                    }
                    // The header logic runs only when the first row is visible and no refresh is
                    // in progress.
                    if (headerState != REFRESHING && touchRecorded && headerState != LOADING && getFirstVisiblePosition() == 0) {
                        if (headerState == RELEASE_To_REFRESH) {
                            moveHandled = true;
                            // The drag is divided by 3 to add resistance. With headerHeight 60, a
                            // 150px drag gives 50 and falls back to pull, while 180px gives 60 and
                            // stays in release.
                            if ((currentY - touchStartY) / 3 < headerHeight && currentY - touchStartY > 0) {

                                headerState = PULL_To_REFRESH;
                                changeHeaderViewByState();
                                Log.i(logTag, "由松开刷新状态转变到下拉刷新状态");
                            } else if (currentY - touchStartY <= 0) {

                                headerState = DONE;
                                changeHeaderViewByState();
                                Log.i(logTag, "由松开刷新状态转变到done状态");
                            }
                        }
                        // This also runs right after a fall back from release in the same event,
                        // but the distance is then under the threshold, so the state holds.
                        if (headerState == PULL_To_REFRESH) {
                            moveHandled = true;
                            // For example, with headerHeight 60, a drag of 180px or more reaches
                            // 60 and arms the release state.
                            if ((currentY - touchStartY) / 3 >= headerHeight) {

                                headerState = RELEASE_To_REFRESH;
                                needRotateBack = true;
                                changeHeaderViewByState();
                                Log.i(logTag, "由done或者下拉刷新状态转变到松开刷新");
                            } else if (currentY - touchStartY <= 0) {

                                headerState = DONE;
                                changeHeaderViewByState();
                                Log.i(logTag, "由DOne或者下拉刷新状态转变到done状态");
                            }
                        }

                        // A downward drag from the idle state starts a pull. A state just set to
                        // DONE above cannot re-enter here, because its distance was not positive.
                        if (headerState == DONE && currentY - touchStartY > 0) {
                            headerState = PULL_To_REFRESH;
                            changeHeaderViewByState();
                        }
                        // The padding follows the finger at one third of the speed. With a 60px
                        // header and a 90px drag, the padding is -60 + 30 = -30, so half the
                        // header shows.
                        if (headerState == PULL_To_REFRESH) {
                            // 设置界面内的顶部位置
                            headerView.setPadding(0, -1 * headerHeight + (currentY - touchStartY) / 3, 0, 0);
                        }
                        if (headerState == RELEASE_To_REFRESH) {
                            //设置界面内顶部的位置
                            headerView.setPadding(0, (currentY - touchStartY) / 3 - headerHeight, 0, 0);
                        }
                        // Consuming the move keeps the list from scrolling while the header is
                        // being stretched.
                        if (moveHandled) {
                            moveHandled = false;
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The pull and release states leave the padding to onTouchEvent. REFRESHING pins the header
     * fully open with padding 0, and DONE hides it again with padding -headerHeight.
     */
    private void changeHeaderViewByState() {
        switch (headerState) {
            case RELEASE_To_REFRESH:
                arrowImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(rotateUpAnimation);
                tipsTextView.setText(releaseText);
                Log.i(logTag, "当前状态，松开刷新");
                break;
            case PULL_To_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsTextView.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.VISIBLE);
                // The arrow turns back only when arriving from release. Otherwise its animation is
                // just cleared, which leaves it unrotated.
                if (needRotateBack) {
                    needRotateBack = false;
                    arrowImageView.clearAnimation();
                    arrowImageView.startAnimation(rotateDownAnimation);
                    tipsTextView.setText(pullDownText);
                } else {
                    tipsTextView.setText(pullDownText);
                }
                Log.i(logTag, "当前状态，下拉刷新");
                break;

            case REFRESHING:
                headerView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.GONE);
                tipsTextView.setText("正在刷新...");
                Log.i(logTag, "当前状态,正在刷新...");
                break;

            case DONE:
                headerView.setPadding(0, -1 * headerHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setImageResource(R.drawable.head_arrow);
                tipsTextView.setText(pullDownText);
                Log.i(logTag, "当前状态，done");
                break;
        }
    }

    /**
     * The width is measured against a zero, unspecified parent spec. The height is exact when the
     * layout params give a fixed positive size. Otherwise it is unspecified, so the header reports
     * its full natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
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

    /**
     * Registering a listener also turns refresh handling on.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        refreshable = true;
    }

    /**
     * Must be called after a refresh finishes. Until then headerState stays REFRESHING, the header
     * stays open, and move handling is skipped.
     */
    public void onRefreshComplete() {
        headerState = DONE;
        changeHeaderViewByState();
    }

    public void setDownStr(String downStr) {
        pullDownText = downStr;
    }

    public void setReleaseStr(String releaseStr) {
        releaseText = releaseStr;
    }

    /**
     * Called only from the up event in the release state, after the header has switched to
     * REFRESHING.
     */
    private void onRefresh() {
        refreshTriggered = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * The arguments are the first visible position, the visible count and the total count. For
     * example, with 20 items and 4 visible from position 15, 15 + 4 = 19 >= 19, so the end counts
     * as reached one row early. This is computed only when a listener is set.
     */
    public void onScroll(AbsListView absListView, int i, int j, int k) {
        if (lastItemVisibleListener != null) {
            lastItemVisible = k > 0 && i + j >= k - 1;
        }
    }

    public static interface OnRefreshListener {
        public abstract void onRefresh();
    }

    public static interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener onLastItemVisibleListener) {
        lastItemVisibleListener = onLastItemVisibleListener;
    }

    /**
     * State 0 is SCROLL_STATE_IDLE, so the listener fires only when scrolling stops with the end
     * showing and refresh enabled.
     */
    public void onScrollStateChanged(AbsListView absListView, int i) {
        if (i == 0 && lastItemVisibleListener != null && lastItemVisible && refreshable) {
            lastItemVisibleListener.onLastItemVisible();
        }
    }

    /**
     * Horizontal and vertical movement are summed as absolute steps over the whole gesture, so
     * back-and-forth motion still adds up. Once the horizontal total exceeds the vertical total,
     * the list declines to intercept, and ties go to the default behaviour.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDeltaY = 0;
                totalDeltaX = 0;
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getX();
                float currentY = ev.getY();
                totalDeltaX += Math.abs(currentX - lastTouchX);
                totalDeltaY += Math.abs(currentY - lastTouchY);
                lastTouchX = currentX;
                lastTouchY = currentY;
                if (totalDeltaX > totalDeltaY)
                    return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
