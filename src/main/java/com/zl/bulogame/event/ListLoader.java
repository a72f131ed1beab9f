/*
 * Tracks paging for one list and reports request progress to its views. A caller fills request
 * parameters with a fill*Params method, which also sets the load mode, then calls
 * showLoadingState, passes the JSON reply to parseResponse and calls notifyLoadFinished.
 * notifyLoadFinished must come after parseResponse, because the handler reads resultCode.
 * RefreshHandler runs on the main looper and updates the loading cover, the footer or the
 * pull-to-refresh list, chosen by mode and resultCode.
 */
package com.zl.bulogame.event;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.ui.FooterView;
import com.zl.bulogame.ui.LoadingCover;
import com.zl.bulogame.widget.ChattingListView;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListLoader {
	private static final int LOAD_INIT = 1;
	private static final int PULL_REFRESH = 2;
	private static final int LOAD_MORE = 3;

	private static final int MSG_INIT_LOAD_FINISH = 1;
	private static final int MSG_PULL_REFRESH_FINISH = 2;
	private static final int MSG_LOAD_MORE_FINISH = 3;
	private static final int MSG_INIT_LOAD_START = 4;
	private static final int MSG_LOAD_MORE_START = 6;

	/**
	 * Set by the most recent fill*Params call; it selects which start and finish messages are
	 * posted.
	 */
	private int loadMode = LOAD_INIT;

	private ListView listView;
	private LoadingCover loadingCover;
	private FooterView footerView;

	public int dataCount;
	/**
	 * Reset to -1 by every fill*Params call, so a reply that is never parsed counts as a failure;
	 * the handler reads 0 as success, 4 as no more or no data, and anything else as failure.
	 */
	public int resultCode;
	public String resultMessage;
	private String pageSize = "20";
	
	/**
	 * Paging cursor: taken from "lastid" of the last parsed item and sent by fillLoadMoreParams.
	 */
	public int lastId;
	
	/**
	 * Null until InitHandlerTask runs when the loader was built off the main thread;
	 * notifyLoadFinished sends nothing while it is null.
	 */
	Handler handler;

	public ListLoader(Activity activity) {
		// the handler must be created on the main thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(new InitHandlerTask(this));
		} else {
			handler = new RefreshHandler(this);
		}
	}

	public void setLoadingCover(LoadingCover loadingCover) {
		this.loadingCover = loadingCover;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public int getLoadMode() {
		return loadMode;
	}
	
	public void fillInitParams(RequestParams map) {
		loadMode = LOAD_INIT;

		lastId = 0;

		resultCode = -1;

		map.put("flag", "0");
		map.put("lastid", "0");
		map.put("limit", pageSize);
	}

	public void fillLoadMoreParams(RequestParams map) {
		loadMode = LOAD_MORE;

		resultCode = -1;

		map.put("flag", "1");
		map.put("lastid", lastId + "");
		map.put("limit", pageSize);
	}

	/**
	 * Sends the same parameters as the initial load, but leaves lastId unchanged and reports its
	 * finish to the list view instead of the loading cover.
	 */
	public void fillPullRefreshParams(RequestParams map) {
		loadMode = PULL_REFRESH;

		resultCode = -1;

		map.put("flag", "0");
		map.put("lastid", "0");
		map.put("limit", pageSize);
	}

	public void parseResponse(JSONObject resultString) {
		try {
			JSONArray resultList = null;
			resultCode = resultString.getInt("ret");
			resultMessage = resultString.getString("msg");
			// Accepts "result" either as an object with a "data" array or as an array itself; if
			// "result" is absent, get throws and resultCode and resultMessage keep the values
			// already read.
			if (resultString.get("result") instanceof JSONObject) {
				JSONObject result = resultString.getJSONObject("result");
				if (result.has("data")) {
					resultList = result.getJSONArray("data");
				}
		    } else if (resultString.get("result") instanceof JSONArray) {
				resultList = resultString.getJSONArray("result");
		    }

			// Example: if the last item has lastid 85, lastId becomes 85 and the next
			// fillLoadMoreParams sends lastid=85; an empty list leaves lastId as it was.
			if (resultList != null && resultList.length() > 0) {
				JSONObject last = resultList.getJSONObject(resultList.length() -1);
				if (last.has("lastid")) {
					lastId = last.getInt("lastid");
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pull refresh posts no start message.
	 */
	public void showLoadingState() {
		if (loadMode == LOAD_INIT)
			handler.sendEmptyMessage(MSG_INIT_LOAD_START);
		if (loadMode == LOAD_MORE)
			handler.sendEmptyMessage(MSG_LOAD_MORE_START);
	}

	public void notifyLoadFinished() {
		if (handler != null) {
			if (loadMode == LOAD_INIT)
				handler.sendEmptyMessage(MSG_INIT_LOAD_FINISH);
			else if (loadMode == LOAD_MORE)
				handler.sendEmptyMessage(MSG_LOAD_MORE_FINISH);																		
			else if (loadMode == PULL_REFRESH) 
				handler.sendEmptyMessage(MSG_PULL_REFRESH_FINISH);
		}
	}

	static class RefreshHandler extends Handler {
		private SoftReference ownerRef;

		public RefreshHandler(ListLoader object) {
			this.ownerRef = new SoftReference(object);
		}
		
        @Override
        public void handleMessage(Message msg) {
			// The soft reference lets the loader be reclaimed while messages are still queued;
			// messages that arrive after that are dropped.
			ListLoader loader = (ListLoader) ownerRef.get();
			if (loader == null)
                return;

			switch (msg.what) {
			case MSG_LOAD_MORE_START:
				if (loader.footerView != null)
					loader.footerView.startLoading();
				break;
			case MSG_LOAD_MORE_FINISH:
				if (loader.footerView != null) {
					if (loader.resultCode == 0) {
						if (loader.hasMore())
							loader.footerView.stopLoading("滑动查看更多");
						else {
							// When everything is shown, the footer's click listener is removed.
							loader.footerView.setOnClickListener(null);
							loader.footerView.stopLoading("已显示全部内容");
						}
					} else if (loader.resultCode == 4) {
						loader.footerView.setOnClickListener(null);
						loader.footerView.stopLoading("已显示全部内容");
					} else {
						loader.footerView.stopLoading("网络不给力额..");
					}
				}
				break;
			case MSG_INIT_LOAD_START:
				if (loader.loadingCover != null) {
					loader.loadingCover.setVisibility(View.VISIBLE);
					loader.loadingCover.onStart();
				}
				break;
			case MSG_INIT_LOAD_FINISH:
				if (loader.loadingCover != null) {
					if (loader.resultCode == 0) {
						loader.loadingCover.onFinish();
						loader.loadingCover.setVisibility(View.GONE);
					} else if (loader.resultCode == 4) {
						loader.loadingCover.onDataEmpty();
					} else {
						loader.loadingCover.onFailed();
					}
				}

				break;
				
			case MSG_PULL_REFRESH_FINISH:
				if (loader.listView != null) {
					if (loader.resultCode == 0 || loader.resultCode == 4) {
						// Compares exact classes, so any list that is not exactly
						// ChattingListView, including a subclass of it, is cast to
						// PullToRefreshListView.
						if (loader.listView.getClass() == ChattingListView.class) {
							((ChattingListView) loader.listView).onRefreshComplete();
						} else {
							((PullToRefreshListView) loader.listView).onRefreshSuccess();;
						}
					} else {
						// ChattingListView gets onRefreshComplete for both outcomes.
						if (loader.listView.getClass() == ChattingListView.class) {
							((ChattingListView) loader.listView).onRefreshComplete();
						} else {
							((PullToRefreshListView) loader.listView).onRefreshFail();
						}

					}
				}
				break;
			}
		}
	}

	/**
	 * Only code 4 ends paging; -1 or any error code still counts as more.
	 */
	public boolean hasMore() {
		return resultCode != 4;
	}

}
