/*
 * Lists the chat sessions cached in the local database so one can be picked as the recipient of a
 * shared post. The first page is read on the thread pool and handed to MyHandler, which fills
 * sessions and the adapter. Reaching the last item loads the next page the same way, starting at
 * the current list size. Picking a row opens ChatSession with that contact plus the post details
 * from the launching Intent, then closes this screen. Both handler objects hold the activity until
 * onDestroy releases them, after which queued results are dropped.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.LoadMoreAdapter;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewHolder;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareSession extends BaseActionBarActivity implements View.OnClickListener,
                                                                   AdapterView.OnItemClickListener,
                                                                   LoadingCover.OnCoverClickListener,
                                                                   PullToRefreshListView.OnLastItemVisibleListener {

	private static final String TAG = ShareSession.class.getSimpleName();
	
	private LoadingCover loadingCover;
	private FooterView footerView;
	private PullToRefreshListView listView;
	private LoadMoreAdapter adapter;
	private HttpHandler httpHandler;
	MyHandler handler;
	private AsyncHttpClient httpClient;
	DisplayImageOptions imageOptions;
	
	/**
	 * Selects which view onFailure reports to: 0 the loading cover, 1 pull-to-refresh, 2 the
	 * footer; -1, set again in onFinish, means none.
	 */
	private int loadState = -1;
	/**
	 * Stops onLastItemVisible from starting a second page load before the previous result reaches
	 * MyHandler.
	 */
	private boolean loadingMore;
	private int discuzId;
	private int topicId;
	private String shareTitle;
	private int mtype;
	private String url;
	
	/**
	 * Raw list of SessionBean, changed only from MyHandler on the main thread.
	 */
	List sessions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_session);

        // The field's own value, 0 at this point, is the default when the extra is absent; mtype
        // defaults to 1.
        discuzId = getIntent().getIntExtra("discuzId", discuzId);
        topicId = getIntent().getIntExtra("topicId", topicId);
        shareTitle = getIntent().getStringExtra("shareTitle");
        mtype = getIntent().getIntExtra("mtype", 1);
        url = getIntent().getStringExtra("url");
        
		sessions = new ArrayList();
		adapter = buildAdater();
		imageOptions = buildImageOptions();
		
		// Created on the main thread, so page results posted from the pool are handled there.
		handler = new MyHandler(this);
		httpClient = SingtonAsyncHttpClient.getInstance();
		httpHandler = new HttpHandler(this);
		
		actionBar.setTitle("分享到好友");
		
		loadingCover = (LoadingCover) findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		loadingCover.onStart();
		
		footerView = (FooterView) getLayoutInflater().inflate(R.layout.footer_view, null);
		// The footer shows a loading state until the first page arrives; MyHandler then removes it
		// or replaces it with the empty-list text.
		footerView.startLoading();
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnLastItemVisibleListener(this);
		
		loadCacheFromDB();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the activity references makes both handlers ignore callbacks that arrive after
		// destruction.
		httpHandler.release();
		handler.release();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCoverClick() {

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// A negative id means the tapped row is not a session, such as the footer, so it is
		// ignored; otherwise id is used as the index into sessions.
		if (id < 0) {
			return;
		}
		Logger.debug(TAG, "分享好友 = " + ((SessionBean) sessions.get((int) id)).getNickname());
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ChatSession.class);
		intent.putExtra("fuid", ((SessionBean) sessions.get((int) id)).getFuid());
		intent.putExtra("nickname", ((SessionBean) sessions.get((int) id)).getNickname());
		intent.putExtra("face", ((SessionBean) sessions.get((int) id)).getFace());
		intent.putExtra("gender", ((SessionBean) sessions.get((int) id)).getGender());
		intent.putExtra("discuzId", discuzId);
		intent.putExtra("topicId", topicId);
		intent.putExtra("shareTitle", shareTitle);
		intent.putExtra("mtype", mtype);
		intent.putExtra("url", url);
		startActivity(intent);
		// Closing the picker means going back from ChatSession does not return here.
		finish();
	}

	@Override
	public void onLastItemVisible() {
		if (sessions.size() > 0 && !loadingMore){
		loadingMore = true;
		// from and offset are captured on the main thread so the pool task never reads sessions;
		// with 20 rows loaded, offset is 20 and from is the 20th row's dateline.
		final long from = ((SessionBean) sessions.get(sessions.size() - 1)).getDateline();
		final int offset = sessions.size();
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List list = null;
				// list stays null when nothing older exists; MyHandler then only clears
				// loadingMore, so a later scroll checks again.
				if (SessionDao.hasOlderThan(getApplicationContext(), from)) {
					list = SessionDao.loadPage(getApplicationContext(), offset);
				}
				Message msg = handler.obtainMessage(10);
				msg.obj = list;
				msg.sendToTarget();
			}
		});
		}

	}

	private LoadMoreAdapter buildAdater() {
		// The adapter gets sessions at construction; MyHandler also refreshes it by clearing it
		// and re-adding the whole list.
		return new LoadMoreAdapter(getApplicationContext(), R.layout.share_session_item, sessions) {
			@Override
			protected void convert(ViewHolder helper, Object item) {
				// Casts the untyped item and dispatches to the SessionBean overload below.
				convert(helper, (SessionBean) item);
			}

			protected void convert(ViewHolder helper, SessionBean item) {

				helper.setText(R.id.tv_nickname, item.getNickname()).setImage(R.id.iv_portrait,
				item.getFace(), imageOptions);
			}
		};
	}
	
	private DisplayImageOptions buildImageOptions() {
		// Uses a stub image while loading and a fail image for empty or broken URLs; each view is
		// reset before loading so reused rows don't show a stale portrait.
		return new DisplayImageOptions.Builder().resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory()
				.cacheOnDisc().showStubImage(R.drawable.ic_load_image_square_default)
				.showImageForEmptyUri(R.drawable.ic_load_image_square_fail)
				.showImageOnFail(R.drawable.ic_load_image_square_fail)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	private void loadCacheFromDB() {
		ThreadPool.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				Message msg = handler.obtainMessage(1);
				// Page 0 is the first page; its result goes to MyHandler as what 1.
				msg.obj = SessionDao.loadPage(getApplicationContext(), 0);
				msg.sendToTarget();
			}
		});
	}
	
	/**
	 * Static, with an explicit activity reference that release() can drop.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {
		private ShareSession session;

		public HttpHandler(ShareSession session) {
			this.session = session;
		}

		public void release() {
			session = null;
		}

		@Override
		public void onSuccess(int arg0, JSONObject response) {
			if (session != null) {
				int reqStatus;
				String msg;
				try {
					reqStatus = response.getInt("ret");
					msg = response.getString("msg");
					Logger.debug(TAG, "分享好友列表服务器reqStatus = " + reqStatus);
					Logger.debug(TAG, "分享好友列表服务器msg = " + msg);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e);
				}
			}

		}

		

		@Override
		public void onFinish() {
			if (session != null) {
				session.loadState = -1;

			}
		}
		
		@Override
		public void onFailure(Throwable arg0) {
			Logger.log(arg0);
			if (session != null) {
				switch (session.loadState) {
				case 0:
					session.loadingCover.onFailed();
					break;
				case 1:
					session.listView.onRefreshFail();
					break;
				case 2:
					session.footerView.stopLoading("加载失败，滑动重试");
					break;
				default:
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	static class MyHandler extends Handler {
		private ShareSession session;

		public MyHandler(ShareSession session) {
			this.session = session;
		}

		@Override
		public void handleMessage(Message msg) {
			if (session != null) {
				switch (msg.what) {
				case 1:
					// obj must be a List; because rows are appended rather than replaced, a second
					// what-1 message would duplicate them.
					session.sessions.addAll((List)msg.obj);
					session.loadingCover.onFinish();
					session.adapter.clear();
					session.adapter.addAll(session.sessions);
						// An empty first page keeps the footer with the no-friends text; otherwise
						// the footer is removed, so later pages load with no footer shown.
						if (session.sessions.size() == 0) {
							session.footerView.stopLoading("没有可分享好友");
						} else {
							session.listView.removeFooterView(session.footerView);
						}

					break;
				case 10:	
					// Reset before the null check so an empty page still lets a later scroll try
					// again.
					session.loadingMore = false;
					if (msg.obj != null) {
						session.sessions.addAll((Collection)msg.obj);
						session.adapter.clear();
						session.adapter.addAll(session.sessions);
					}
					break;
				default:
					break;
				}
			}
		}

		public void release() {
			session = null;
		}
	}

}
