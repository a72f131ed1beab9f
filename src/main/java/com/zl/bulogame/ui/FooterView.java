/*
 * A list footer that asks its listener for the next page when a scroll comes to rest on the last
 * item, and shows a progress bar and status text while a load runs. The owner registers it as the
 * list's scroll listener, calls startLoading when a request begins and stopLoading with a message
 * when it ends. The loading flag set between those two calls blocks repeat requests. Both state
 * methods may be called from any thread, because UI changes are moved onto the main thread.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;

public class FooterView extends LinearLayout implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private static final String TAG = FooterView.class.getSimpleName();
	ProgressBar progressBar;
	TextView loadButton;
	private OnFooterViewClickListener listener;
	private boolean loading;

	public FooterView(Context context) {
		super(context);
	}

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are looked up only after inflation, so progressBar and loadButton stay null for
		// a FooterView built in code rather than inflated from XML.
		progressBar = (ProgressBar) findViewById(R.id.iv_progress);
		loadButton = (TextView) findViewById(R.id.bt_load);
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_FLING:
			Logger.log(TAG, "SCROLL_STATE_FLING");
			break;
		case SCROLL_STATE_IDLE:
			Logger.log(TAG, "SCROLL_STATE_IDLE "+view.getLastVisiblePosition() + " "+(view.getCount()-1));
			// reaching the last item triggers loading the next page
			if (view.getLastVisiblePosition() == view.getCount() -1 && listener != null){
				// Without this guard, each idle stop at the bottom would fire another request
				// before the previous one ends.
				if(!loading){
					listener.onFooterViewClick();
				}
			}
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			Logger.log(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void startLoading(){
		loading = true;
		if(Looper.myLooper() == Looper.getMainLooper()){
			loadButton.setText("卖命加载中...");
			progressBar.setVisibility(View.VISIBLE);
		}else{
			// Off the main thread the view updates are queued with post, while the loading flag
			// above is already set on the caller's thread.
			post(new Runnable() {
				
				@Override
				public void run() {
					loadButton.setText("卖命加载中...");
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	public void stopLoading(final String s){
		loading = false;
		if(Looper.myLooper() == Looper.getMainLooper()){
			progressBar.setVisibility(View.GONE);
			loadButton.setText(s);
		}else{
			post(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					loadButton.setText(s);
				}
			});
		}
	}
	
	public void setOnFooterViewListener(OnFooterViewClickListener l) {
		this.listener = l;
	}

	public interface OnFooterViewClickListener {
		void onFooterViewClick();
	}

	

}
