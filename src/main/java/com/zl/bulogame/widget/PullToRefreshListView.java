/*
 * Extends ListView with a pull-down header that drives a refresh cycle and reports when the list
 * scrolls near its end. init inflates and measures the header, then hides it by giving it a top
 * padding of minus its own height. onTouchEvent tracks a drag from the top of the list, moves that
 * padding and steps headerState through done, pull, release and refreshing, with
 * changeHeaderViewByState drawing each state. Releasing past the threshold calls the
 * OnRefreshListener; the caller then reports the outcome through onRefreshSuccess, onRefreshFail
 * or onRefreshLatest, which show a result icon and after one second call onRefreshComplete to hide
 * the header. Pulling works only once refreshable is true.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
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

import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;

/**
 * 这个类实现下拉刷新
 */
public class PullToRefreshListView extends ListView implements
        AbsListView.OnScrollListener {
    /**
     * 文字提示view
     */
    private TextView tipsTextView;
    /**
     * 最后更新时间
     */
    private TextView lastUpdatedTextView;
    /**
     * Arrow in the header; the two flip animations rotate it, and it is hidden while refreshing.
     */
    private ImageView arrowImageView;
    /**
     * 刷新过程中的圆圈
     */
    private ProgressBar progressBar;
    /**
     * 下拉刷新时的提示文字
     */
    private String downText = "下拉刷新";
    /**
     * 松开后立即可以刷新的提示文字
     */
    private String releaseText = "松开即可刷新";
    /**
     * 头部view，可以实现背景色变换
     */
    private LinearLayout headView;

    /**
     * 头的高和宽
     */
    private int headerHeight;
    private int headerWidth;
    /**
     * 从松开刷新状态回到下拉刷新状态时，箭头需要反向翻转
     */
    private boolean flipPending;
    /**
     * 记录当前头部状态
     */
    private int headerState;

    /**
     * 触摸的开始Y，及触摸开始标志
     */
    private int touchStartY;
    private boolean touchStarted;

    /**
     * 箭头向上的动画，箭头向下的动画，及本次移动是否处理了头部状态
     */
    private RotateAnimation flipToReleaseAnimation;
    private RotateAnimation flipToPullAnimation;
    private boolean headerMoved;

    /**
     * 是否可刷新
     */
    private boolean refreshable;
    /**
     * 刷新监听器
     */
    private OnRefreshListener refreshListener;

    /**
     * 是否在进行刷新
     */
    private boolean refreshing;
    /**
     * 用于延时执行任务
     */
    private Handler handler;

    /**
     * 刷新完成后显示的图片,用于表示更新成功还是失败
     */
    private ImageView releaseImageView;

    /**
     * Kept from construction for formatting the last-updated time.
     */
    private Context context;

    /**
     * 头部状态
     */
    private static final int HEADER_STATE_RELEASE = 0;
    private static final int HEADER_STATE_PULL = 1;
    private static final int HEADER_STATE_REFRESHING = 2;
    private static final int HEADER_STATE_DONE = 3;

    /**
     * Both constructors register the list as its own scroll listener; a later setOnScrollListener
     * call replaces it and the last-item callback stops.
     */
    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
        setOnScrollListener(this);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setOnScrollListener(this);
    }

    /**
     * Pulls are ignored until this is true; setOnRefreshListener also turns it on.
     */
    public void setRefreshable(boolean refresh) {
        this.refreshable = refresh;
    }

    /**
     * 初始化下拉刷新的头
     * 
     * @param context
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Bound to the thread that builds the view, which is where the delayed resets in
        // onRefreshSuccess and the similar methods run.
        handler = new Handler();
        headView = (LinearLayout) inflater.inflate(R.layout.head_view, null);
        arrowImageView = (ImageView) headView
                .findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headView
                .findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView
                .findViewById(R.id.head_lastUpdatedTextView);
        releaseImageView = (ImageView) headView.findViewById(R.id.iv_release);
        // The header is measured by hand because it has not been laid out yet; its height sets
        // both the hidden offset and the pull threshold.
        measureView(headView);
        headerHeight = headView.getMeasuredHeight();
        headerWidth = headView.getMeasuredWidth();
        // A top padding of minus the full height slides the header out of sight above the first
        // row.
        headView.setPadding(0, -1 * headerHeight, 0, 0);
        headView.invalidate();
        Logger.log("size", "width:" + headerWidth + " height:" + headerHeight);
        addHeaderView(headView);

        /**
         * 初始化动画效果
         */
        flipToReleaseAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipToReleaseAnimation.setInterpolator(new LinearInterpolator());
        flipToReleaseAnimation.setDuration(150);
        // Fill-after keeps the arrow at its end angle once the 150 ms turn finishes, so it stays
        // pointing the new way.
        flipToReleaseAnimation.setFillAfter(true);

        flipToPullAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipToPullAnimation.setInterpolator(new LinearInterpolator());
        flipToPullAnimation.setDuration(150);
        flipToPullAnimation.setFillAfter(true);

        // Starting in DONE means the first downward move switches to PULL.
        headerState = HEADER_STATE_DONE;
        refreshable = false;
        headerMoved = false;
    }

    /**
     * 处理下拉手势，并按下拉距离切换头部状态
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The list handles the event first so normal scrolling still works; its result is returned
        // unless the header claims the event below.
        boolean returnValue = super.onTouchEvent(event);
        if (refreshable) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts only when it starts with the first row in view; touchStarted stops
                // a second DOWN from moving the start point.
                if (getFirstVisiblePosition() == 0 && !touchStarted) {
                    touchStarted = true;
                    touchStartY = (int) event.getY();
                    Logger.log("PullToRefreshListView", "在down时候记录当前位置‘");
                }
                break;

            case MotionEvent.ACTION_UP:
                // Records whether the header was idle before this release; only then is the list's
                // own result returned, otherwise the event is consumed.
                boolean doneState;
                if (headerState == HEADER_STATE_REFRESHING
                        || headerState == 4) {
                    doneState = false;
                } else {
                    doneState = headerState == HEADER_STATE_DONE;
                }
                // Letting go before the threshold collapses the header; letting go past it starts
                // the refresh and leaves the header fully open.
                if (headerState == HEADER_STATE_PULL) {
                    headerState = HEADER_STATE_DONE;
                    changeHeaderViewByState();
                    Logger.log("PullToRefreshListView", "由下拉刷新状态，到done状态");
                }
                if (headerState == HEADER_STATE_RELEASE) {
                    headerState = HEADER_STATE_REFRESHING;
                    changeHeaderViewByState();
                    onRefresh();
                    Logger.log("PullToRefreshListView", "由松开刷新状态，到done状态");
                }
                // Clearing these lets the next gesture record a fresh start point and keeps a
                // stale reverse flip from playing.
                touchStarted = false;
                flipPending = false;
                if (doneState) {
                    break;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                int currentY = (int) event.getY();
                // Covers drags that began lower in the list: tracking starts from the first move
                // seen after the top row comes into view.
                if (!touchStarted && getFirstVisiblePosition() == 0) {
                    Logger.log("PullToRefreshListView", "在move时候记录下位置");
                    touchStarted = true;
                    touchStartY = currentY;
                }
                // Nothing moves while a refresh is in progress or when the top row is out of view.
                if (headerState != HEADER_STATE_REFRESHING && touchStarted
                        && headerState != 4
                        && getFirstVisiblePosition() == 0) {
                    if (headerState == HEADER_STATE_RELEASE) {
                        headerMoved = true;
                        // The header follows a third of the finger distance. With headerHeight 60,
                        // a drag of 150 px gives 50, under 60, so RELEASE drops back to PULL;
                        // dragging back to or above the start point collapses it to DONE.
                        if (((currentY - touchStartY) / 3 < headerHeight)
                                && (currentY - touchStartY) > 0) {
                            headerState = HEADER_STATE_PULL;
                            changeHeaderViewByState();
                            Logger.log("PullToRefreshListView",
                                    "由松开刷新状态转变到下拉刷新状态");
                        } else if (currentY - touchStartY <= 0) {
                            headerState = HEADER_STATE_DONE;
                            changeHeaderViewByState();
                            Logger.log("PullToRefreshListView",
                                    "由松开刷新状态转变到done状态");
                        }
                    }
                    if (headerState == HEADER_STATE_PULL) {
                        headerMoved = true;
                        // Crossing the threshold, e.g. 180 px for a 60 px header (180 / 3 = 60),
                        // switches to RELEASE; flipPending is set so that a later return to PULL
                        // plays the reverse flip.
                        if ((currentY - touchStartY) / 3 >= headerHeight) {
                            headerState = HEADER_STATE_RELEASE;
                            flipPending = true;
                            changeHeaderViewByState();
                            Logger.log("PullToRefreshListView",
                                    "由done或者下拉刷新状态转变到松开刷新");
                        } else if (currentY - touchStartY <= 0) {
                            headerState = HEADER_STATE_DONE;
                            changeHeaderViewByState();
                            Logger.log("PullToRefreshListView",
                                    "由DOne或者下拉刷新状态转变到done状态");
                        }
                    }
                    // From DONE any downward distance starts PULL and the padding below follows,
                    // but the threshold is checked only on the next move because the PULL block
                    // above has already run.
                    if (headerState == HEADER_STATE_DONE) {
                        if (currentY - touchStartY > 0) {
                            headerState = HEADER_STATE_PULL;
                            changeHeaderViewByState();
                        }
                    }
                    // Padding is minus the height plus a third of the drag: 150 px on a 60 px
                    // header gives -10, showing 50 px of it.
                    if (headerState == HEADER_STATE_PULL) {
                        headView.setPadding(0, (-1 * headerHeight)
                                + (currentY - touchStartY) / 3, 0, 0);
                    }
                    // Past the threshold the padding goes positive and opens space above the
                    // header: 240 px on a 60 px header gives 20.
                    if (headerState == HEADER_STATE_RELEASE) {
                        headView.setPadding(0,
                                (currentY - touchStartY) / 3 - headerHeight, 0,
                                0);
                    }
                    // Consumes the move only when the header was already in PULL or RELEASE, so
                    // the list does not scroll under the finger; the move that leaves DONE still
                    // goes to the list.
                    if (headerMoved) {
                        headerMoved = false;
                        return true;
                    }
                }
                break;
            }
        }
        return returnValue;
    }

    /**
     * 及时设置对应状态下头的图形
     */
    private void changeHeaderViewByState() {
        // RELEASE turns the arrow up, PULL shows the arrow and turns it back only when flipPending
        // is set, REFRESHING opens the header fully with the spinner, and DONE hides it and
        // restores the arrow image.
        switch (headerState) {
        case HEADER_STATE_RELEASE:
            arrowImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.startAnimation(flipToReleaseAnimation);
            tipsTextView.setText(releaseText);
            Logger.log("PullToRefreshListView", "当前状态，松开刷新");
            break;

        case HEADER_STATE_PULL:
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.VISIBLE);
            // flipPending is cleared here so the reverse flip plays once per return from RELEASE.
            if (flipPending) {
                flipPending = false;
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(flipToPullAnimation);
                tipsTextView.setText(downText);
            } else {
                tipsTextView.setText(downText);
            }
            Logger.log("PullToRefreshListView", "当前状态，下拉刷新");
            break;

        case HEADER_STATE_REFRESHING:
            // Zero padding pins the header fully open for as long as the refresh runs.
            headView.setPadding(0, 0, 0, 0);
            progressBar.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.GONE);
            tipsTextView.setText("正在刷新...");
            Logger.log("PullToRefreshListView", "当前状态,正在刷新...");
            break;

        case HEADER_STATE_DONE:
            // The arrow is not made visible here; after a refresh it stays gone until the next
            // PULL shows it.
            headView.setPadding(0, -1 * headerHeight, 0, 0);
            progressBar.setVisibility(View.GONE);
            arrowImageView.clearAnimation();
            arrowImageView.setImageResource(R.drawable.head_arrow);
            tipsTextView.setText(downText);
            Logger.log("PullToRefreshListView", "当前状态，done");
            break;
        }
    }

    /**
     * 加载更多时按状态设置头的图形--松开加载，下拉加载，正在加载，done
     */
    private void changeHeaderViewByStateForAddMore() {
        // Draws the same as changeHeaderViewByState, with loading wording in the REFRESHING text;
        // onAddMoreComplete calls it.
        switch (headerState) {
        case HEADER_STATE_RELEASE:
            arrowImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.startAnimation(flipToReleaseAnimation);
            tipsTextView.setText(releaseText);
            Logger.log("PullToRefreshListView", "当前状态，松开加载");
            break;

        case HEADER_STATE_PULL:
            progressBar.setVisibility(View.GONE);
            tipsTextView.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.VISIBLE);
            if (flipPending) {
                flipPending = false;
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(flipToPullAnimation);
                tipsTextView.setText(downText);
            } else {
                tipsTextView.setText(downText);
            }
            Logger.log("PullToRefreshListView", "当前状态，下拉加载");
            break;

        case HEADER_STATE_REFRESHING:
            headView.setPadding(0, 0, 0, 0);
            progressBar.setVisibility(View.VISIBLE);
            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.GONE);
            tipsTextView.setText("正在加载...");
            Logger.log("PullToRefreshListView", "当前状态,正在加载...");
            break;

        case HEADER_STATE_DONE:
            headView.setPadding(0, -1 * headerHeight, 0, 0);
            progressBar.setVisibility(View.GONE);
            arrowImageView.clearAnimation();
            arrowImageView.setImageResource(R.drawable.head_arrow);
            tipsTextView.setText(downText);
            Logger.log("PullToRefreshListView", "当前状态，done");
            break;
        }
    }

    /**
     * 测量headView的宽和高
     * 
     * @param view
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Inflated with a null root, the header may have no params; MATCH_PARENT width and
        // WRAP_CONTENT height are then assumed.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A zero parent spec is UNSPECIFIED with size 0, so a fixed width is kept exactly while
        // MATCH_PARENT or WRAP_CONTENT measure to the content.
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, layoutParams.width);
        int lpHeight = layoutParams.height;
        int heightSpec;
        // A fixed positive height is kept exactly; MATCH_PARENT and WRAP_CONTENT are negative
        // constants and so measure unconstrained to the content height.
        if (lpHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec
                    .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
    }

    /**
     * 向外提供用户自定义刷新方法的监听器
     * 
     * @param onRefreshListener
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        // Setting a listener also enables pulling.
        refreshListener = onRefreshListener;
        refreshable = true;
    }

    /**
     * 刷新监听器接口
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    /**
     * Ends a cycle: back to DONE with the header hidden, the last-updated time stamped from the
     * current time in seconds, the result icon hidden and the list scrolled to the top.
     */
    public void onRefreshComplete() {
        headerState = HEADER_STATE_DONE;
        lastUpdatedTextView.setText("最近更新:"
                + AppUtil.formatRelativeTime(context,
                        System.currentTimeMillis() / 1000, false));
        releaseImageView.setVisibility(View.GONE);
        changeHeaderViewByState();
        invalidate();
        scrollTo(0, 0);
    }

    /**
     * 刷新成功
     */
    public void onRefreshSuccess() {
        // The header stays in REFRESHING for the one-second pause, so pulls are ignored until
        // onRefreshComplete runs from the handler.
        refreshing = false;
        tipsTextView.setText("更新成功");
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_success);
        releaseImageView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        }, 1000);
        Logger.log("PullToRefreshListView",
                "Handler名字" + handler.getClass().getName());
    }

    /**
     * Same one-second pause as onRefreshSuccess, shown with the failure icon.
     */
    public void onRefreshFail() {
        tipsTextView.setText("更新失败");
        refreshing = false;
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_failed);
        releaseImageView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Shows the failure icon, then resets through onRefreshComplete rather than onAddMoreComplete,
     * so the timestamp gets the update label.
     */
    public void onAddMoreFail() {
        tipsTextView.setText("加载失败");
        refreshing = false;
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_failed);
        releaseImageView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        }, 1000);
    }

    public void onRefreshLatest() {
        // Clears the refreshing flag; the header resets after 1000 ms.
        refreshing = false;
        tipsTextView.setText("当前已是最新");
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_success);
        releaseImageView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
            }
        }, 1000);
    }

    /**
     * Works like onRefreshComplete, but labels the timestamp as a load time and draws through
     * changeHeaderViewByStateForAddMore.
     */
    public void onAddMoreComplete() {
        headerState = HEADER_STATE_DONE;
        lastUpdatedTextView.setText("最近加载:"
                + AppUtil.formatRelativeTime(context,
                        System.currentTimeMillis() / 1000, false));
        releaseImageView.setVisibility(View.GONE);
        changeHeaderViewByStateForAddMore();
        invalidate();
        scrollTo(0, 0);
    }

    /**
     * Shows the result only; nothing is posted to reset the header and the refreshing flag is left
     * as it is.
     */
    public void onAddMoreLatest() {
        tipsTextView.setText("当前已无更多数据");
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_success);
        releaseImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears refreshing and shows the success icon but posts no reset; the header stays open until
     * onAddMoreComplete or onRefreshComplete is called.
     */
    public void onAddMoreSuccess() {
        refreshing = false;
        tipsTextView.setText("加载成功");
        progressBar.setVisibility(View.INVISIBLE);
        releaseImageView.setImageResource(R.drawable.refresh_success);
        releaseImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the header in REFRESHING as a released pull would, without calling the listener or
     * setting the refreshing flag.
     */
    public void autoRefresh() {
        headerState = HEADER_STATE_REFRESHING;
        changeHeaderViewByState();
        invalidate();

    }

    /**
     * New wording appears at the next state change, not in the header already on screen.
     */
    public void setDownStr(String str) {
        downText = str;
    }

    public void setReleaseStr(String str) {
        releaseText = str;
    }

    /**
     * Marks the refresh as running before notifying the listener, so isRefreshing is already true
     * inside the callback.
     */
    private void onRefresh() {
        refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private OnLastItemVisibleListener lastItemVisibleListener;
    private boolean atLastItem;

    public static interface OnLastItemVisibleListener {
        public abstract void onLastItemVisible();
    }

    /**
     * Tracked only while a listener is set. The end counts as reached when the last or
     * second-to-last item is visible: with 20 items, first 15 and 4 visible, 19 >= 19 holds.
     * Header views are part of totalItemCount.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (lastItemVisibleListener != null) {
            atLastItem = (totalItemCount > 0)
                    && (firstVisibleItem + visibleItemCount >= (totalItemCount - 1));
        }
    }

    public final void setOnLastItemVisibleListener(
            OnLastItemVisibleListener listener) {
        lastItemVisibleListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires once scrolling comes to rest, not while it moves, so a fling past the end reports
        // when it stops.
        if ((scrollState == SCROLL_STATE_IDLE)
                && (lastItemVisibleListener != null) && atLastItem) {
            lastItemVisibleListener.onLastItemVisible();
        }
    }

    /**
     * True from a released pull until a success, fail, latest or add-more success or fail call
     * clears it.
     */
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setHeadViewBackground(int resid) {
        headView.setBackgroundResource(resid);
    }
}
