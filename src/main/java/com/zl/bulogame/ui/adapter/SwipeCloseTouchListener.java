/*
 * Touch guard for a session row, working with the adapter's shared swiped view. A press on any row
 * while another row is open closes that other row and consumes the press. A press on the open row
 * itself is swallowed, and a release on it closes it. In every other case it returns false and
 * leaves the event to the view's normal handling.
 */
package com.zl.bulogame.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

class SwipeCloseTouchListener implements View.OnTouchListener {

    final SessionAdapter adapter;

    private final SessionAdapter.ViewHolder holder;


    SwipeCloseTouchListener(SessionAdapter adapter, SessionAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (adapter.swipedView != null) {
                    // 关闭之前打开的那个
                    SessionAdapter.ViewHolder swipedHolder = (SessionAdapter.ViewHolder) adapter.swipedView
                            .getTag();
                    // Only an open row, one scrolled past 0, counts; a swiped view already snapped
                    // shut lets the press pass through.
                    if (swipedHolder.scrollView.getScrollX() > 0
                            && swipedHolder != holder) {
                        swipedHolder.scrollView.smoothScrollTo(0, 0);
                        return true;
                    } else if (swipedHolder.scrollView.getScrollX() > 0) {
                        return true;
                    }
                }
                break;
            // 点击后不是打开侧边栏时，关闭
            case MotionEvent.ACTION_UP:
                if (adapter.swipedView != null) {
                    // 关闭
                    SessionAdapter.ViewHolder swipedHolder = (SessionAdapter.ViewHolder) adapter.swipedView
                            .getTag();
                    // The release closes the row only when the touched row is itself the open one.
                    if (swipedHolder.scrollView.getScrollX() > 0
                            && swipedHolder == holder) {
                        swipedHolder.scrollView.smoothScrollTo(0, 0);
                        return true;
                    }
                }
                break;
        }

        return ret;

    }

}
