/*
 * Snaps a session row's horizontal scroll view either fully open or fully shut when a touch goes
 * down or up. It records the row as the adapter's swiped view, which other listeners read to find
 * the currently swiped row.
 */
package com.zl.bulogame.ui.adapter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class SessionSwipeTouchListener implements View.OnTouchListener {

    final SessionAdapter adapter;


    SessionSwipeTouchListener(SessionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        switch (event.getAction()) {
            // On a press, the previously swiped row is closed first, and then the same snapping as
            // release is applied to this row.
            case MotionEvent.ACTION_DOWN:
                // 滑动到有横向滚动轴的ViewHolder时
                if (adapter.swipedView != null) {
                    // 关闭
                    SessionAdapter.ViewHolder swipedHolder = (SessionAdapter.ViewHolder) adapter.swipedView
                            .getTag();
                    swipedHolder.scrollView.smoothScrollTo(0, 0);
                }
                Log.d("myadapter", "MotionEvent.ACTION_DOWN");
                // falls through to the ACTION_UP handling
            case MotionEvent.ACTION_UP:
                // Both handled actions consume the event; other actions return false.
                ret = true;
                Log.d("myadapter", "MotionEvent.ACTION_UP");
                SessionAdapter.ViewHolder holder = (SessionAdapter.ViewHolder) v.getTag();
                adapter.swipedView = v;
                // 移动的距离
                int distance = holder.scrollView.getScrollX();
                // For example, with a right layout 200 px wide, a scroll of 120 px is at least
                // 100, so the row snaps open to 200, while 80 px snaps it shut.
                int swipeWidth = holder.rightLayout.getWidth();
                // 判断移动多少后回弹
                if (distance < (swipeWidth / 2))
                    holder.scrollView.smoothScrollTo(0, 0);
                else
                    holder.scrollView.smoothScrollTo(swipeWidth, 0);
                break;
        }
        return ret;
    }

}
