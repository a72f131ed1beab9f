/*
 * Lists the user's own secrets. Rows cached by SecretDao show first, then the first page is
 * requested from the server. Pull-to-refresh replaces the list, the footer requests the page after
 * the last row's lastid, and a long press deletes a row from the list, the cache and the server.
 * requestType records the request in flight; refresh, footer and cover requests start only when it
 * is -1, and every outcome resets it. Results come back through the weakly held MyHandler and
 * ListHandler and update topics, the list the adapter reads.
 */
package com.zl.bulogame.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zl.bulogame.dao.SecretDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SecretModel;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.FaceTextUtils;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 秘密版 "我的" 页：我发过的秘密。先显示本地缓存，再取服务器第一页；
 * 下拉刷新、滑到底部加载更多，长按删除。
 */
public class DT_Haha extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, PullToRefreshListView.OnRefreshListener,
		FooterView.OnFooterViewClickListener, LoadingCover.OnCoverClickListener {

	private static final String TAG = DT_Haha.class.getSimpleName();
	private static final String LIST_URL = "http://mh.app.example/user/trace/haha";
	private static final String DELETE_URL = "http://mh.app.example/user/trace/delete_haha";
	/**
	 * Also decides the end of the list: a page with fewer than 10 rows sets noMoreData.
	 */
	private static final int PAGE_SIZE = 10;

	private Context context;
	private LayoutInflater inflater;
	private PullToRefreshListView listView;
	private LoadingCover loadingCover;
	private FooterView footerView;
	private View emptyView;
	private PullAdapter adapter;
	private DisplayImageOptions pictureOptions;
	private MyHandler handler;
	private int faceSize;

	List topics = new ArrayList();
	/** -1 空闲, 0 首次加载, 1 下拉刷新, 2 加载更多 */
	int requestType = -1;
	/**
	 * Set from the length of the last page. Once true it blocks further footer loads until a page
	 * of 10 or more arrives.
	 */
	boolean noMoreData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		context = getActivity().getApplicationContext();
		View rootView = inflater.inflate(R.layout.dt_haha, container, false);
		handler = new MyHandler(this);
		faceSize = AppUtil.dipToPx(context, 20);
		// resetViewBeforeLoading clears a recycled row's picture, so the row does not briefly show
		// another secret's image.
		pictureOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		loadingCover = (LoadingCover) rootView.findViewById(R.id.layout_loading_cover);
		loadingCover.setOnCoverClickListener(this);
		emptyView = rootView.findViewById(R.id.empty_ll);
		((TextView) rootView.findViewById(R.id.tv_empty)).setText("你还没有发过秘密");

		// The footer is both the list footer and the list's scroll listener.
		footerView = (FooterView) inflater.inflate(R.layout.footer_view, null);
		footerView.setOnFooterViewListener(this);
		adapter = new PullAdapter();
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(footerView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		loadCache();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.release();
	}

	private void loadCache() {
		// The cover spins while the cache is read and is hidden only if the cache has rows.
		loadingCover.setVisibility(View.VISIBLE);
		loadingCover.onStart();
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1);
				// Reads the cache off the UI thread and posts the result as message 1.
				msg.obj = SecretDao.loadAfter(context, 0);
				msg.sendToTarget();
			}
		});
	}

	final void onCacheLoaded(List cache) {
		// An empty cache leaves the cover spinning until the server answers.
		if (cache != null && cache.size() > 0) {
			topics.clear();
			topics.addAll(cache);
			adapter.notifyDataSetChanged();
			loadingCover.onFinish();
			loadingCover.setVisibility(View.GONE);
		}
		// The server load always follows, whether or not cached rows were shown.
		requestType = 0;
		loadDataFromServer();
	}

	final void loadDataFromServer() {
		// With no network, the failure is handled for whichever requestType is already set, for
		// example 0 on the first load.
		if (!AppUtil.isNetworkAvailable(context)) {
			onRequestFailed("无法检测到可用网络");
			return;
		}
		int lastId = 0;
		int flag = 0;
		// Only a load-more sends flag 1 with the last row's lastid. First loads and refreshes send
		// flag 0 and lastid 0. For example, a last row with lastid 580 sends flag=1, lastid=580,
		// limit=10.
		if (requestType == 2 && topics.size() > 0) {
			flag = 1;
			lastId = ((SecretModel) topics.get(topics.size() - 1)).getLastid();
		}
		RequestParams params = new RequestParams();
		params.put("flag", String.valueOf(flag));
		params.put("lastid", String.valueOf(lastId));
		params.put("limit", String.valueOf(PAGE_SIZE));
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().get(LIST_URL, params, new ListHandler(this));
		Logger.log(TAG, "url = " + LIST_URL + "?" + params);
	}

	final void onPageLoaded(List list) {
		if (requestType == 0 || requestType == 1) {
			topics.clear();
			// Only first loads and refreshes rewrite the cache, replacing it with a copy of this
			// page, so the cache holds only the latest first page.
			final List cache = new ArrayList(list);
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					SecretDao.replaceAll(context, cache);
				}
			});
		}
		topics.addAll(list);
		// For example, 7 rows (fewer than 10) means nothing more is available. A full page of 10
		// allows another request, which may come back empty.
		noMoreData = list.size() < PAGE_SIZE;
		if (requestType == 1) {
			listView.onRefreshSuccess();
		}
		loadingCover.onFinish();
		loadingCover.setVisibility(View.GONE);
		footerView.stopLoading(noMoreData ? "已显示全部内容" : "滑动查看更多");
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(topics.size() == 0 ? View.VISIBLE : View.GONE);
		// Reset last, once the list and footer are updated, so the next request can start.
		requestType = -1;
	}

	final void onRequestFailed(String message) {
		switch (requestType) {
		// A failed first load shows the cover only when no cached rows are visible. Otherwise the
		// rows stay and the message goes to the footer.
		case 0:
			if (topics.size() == 0) {
				loadingCover.setVisibility(View.VISIBLE);
				loadingCover.onFailed();
			}
			break;
		case 1:
			// A failed refresh resets the pull header. A failed load-more only changes the footer
			// text.
			listView.onRefreshFail();
			break;
		default:
			break;
		}
		footerView.stopLoading(message);
		requestType = -1;
	}

	@Override
	public void onRefresh() {
		// A pull made while another request runs is closed at once without requesting.
		if (requestType != -1) {
			listView.onRefreshComplete();
			return;
		}
		requestType = 1;
		loadDataFromServer();
	}

	@Override
	public void onFooterViewClick() {
		// Needs more data to exist, no request in flight, and at least one row to take the lastid
		// from.
		if (!noMoreData && requestType == -1 && topics.size() > 0) {
			footerView.startLoading();
			requestType = 2;
			loadDataFromServer();
		}
	}

	@Override
	public void onCoverClick() {
		// Retry from the cover only while idle.
		if (requestType == -1) {
			loadingCover.onStart();
			requestType = 0;
			loadDataFromServer();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses id, not position. The adapter's ids are indexes into topics, while position may
		// count rows the pull list adds. Footer and header rows report an id of -1 and are
		// ignored.
		if (id < 0 || id >= topics.size()) {
			return;
		}
		SecretModel topic = (SecretModel) topics.get((int) id);
		Intent intent = new Intent(context, SecretInvitation.class);
		intent.putExtra("discuz_id", topic.getDiscuzId());
		intent.putExtra("where", 100);
		intent.putExtra("tie_id", topic.getTopicId());
		intent.putExtra("title", getActivity().getIntent().getStringExtra("name"));
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		if (id < 0 || id >= topics.size()) {
			return false;
		}
		// The row object is captured before the dialog opens, so deletion targets it even if
		// topics changes meanwhile.
		final SecretModel topic = (SecretModel) topics.get((int) id);
		new AlertDialog.Builder(getActivity()).setMessage("删除这条秘密吗？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTopic(topic);
					}
				}).setNegativeButton("取消", null).show();
		return true;
	}

	/** 先从列表和缓存中去掉，再通知服务器 */
	final void deleteTopic(final SecretModel topic) {
		// The row is removed locally and from the cache at once. The server result only triggers a
		// toast, and the row is not put back.
		topics.remove(topic);
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(topics.size() == 0 ? View.VISIBLE : View.GONE);
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Cached rows are deleted by lastid.
				SecretDao.deleteByLastId(context, topic.getLastid());
			}
		});
		RequestParams params = new RequestParams();
		// The server is sent the row's lastid, topic id and discuz id.
		params.put("id", String.valueOf(topic.getLastid()));
		params.put("topic_id", String.valueOf(topic.getTopicId()));
		params.put("discuz_id", String.valueOf(topic.getDiscuzId()));
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().post(DELETE_URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// Any ret other than 0, including a missing ret (read as -1), shows "删除失败".
				if (response.optInt("ret", -1) != 0) {
					ToastUtil.show(context, "删除失败");
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				ToastUtil.show(context, "网络不给力额..");
			}
		});
	}

	class PullAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id equals the index into topics, which onItemClick and onItemLongClick rely on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag instead of repeating
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dt_haha_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
				holder.pictureView = (ImageView) convertView.findViewById(R.id.iv_picture);
				holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SecretModel topic = (SecretModel) topics.get(position);
			// An empty title hides its line. Visibility is set in both branches because rows are
			// recycled.
			if (TextUtils.isEmpty(topic.getTitle())) {
				holder.titleView.setVisibility(View.GONE);
			} else {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(FaceTextUtils.buildFaceText(context, topic.getTitle(), faceSize));
			}
			holder.contentView.setText(FaceTextUtils.buildFaceText(context,
					topic.getContent() == null ? "" : topic.getContent(), faceSize));
			// Rows without a picture URL hide the image view. Rows with one load it through
			// pictureOptions.
			if (TextUtils.isEmpty(topic.getPicture())) {
				holder.pictureView.setVisibility(View.GONE);
			} else {
				holder.pictureView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(topic.getPicture(), holder.pictureView, pictureOptions);
			}
			// For example: "赞 3  回复 1  收藏 0".
			holder.countView.setText("赞 " + topic.getZanCount() + "  回复 " + topic.getReplyCount()
					+ "  收藏 " + topic.getCollectCount());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView titleView;
		TextView contentView;
		ImageView pictureView;
		TextView countView;
	}

	static class MyHandler extends Handler {
		/**
		 * Weak reference so a pending cache result does not keep a destroyed fragment alive.
		 */
		private WeakReference<DT_Haha> ref;

		MyHandler(DT_Haha fragment) {
			ref = new WeakReference<DT_Haha>(fragment);
		}

		void release() {
			ref.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			DT_Haha fragment = ref.get();
			// Skips the result once the fragment is gone or detached (getActivity is null).
			if (fragment != null && fragment.getActivity() != null && msg.what == 1) {
				fragment.onCacheLoaded((List) msg.obj);
			}
		}
	}

	private static class ListHandler extends JsonHttpResponseHandler {
		/**
		 * Held weakly so a slow response does not keep a closed fragment. Responses after
		 * detaching are ignored.
		 */
		private WeakReference<DT_Haha> ref;

		ListHandler(DT_Haha fragment) {
			ref = new WeakReference<DT_Haha>(fragment);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			DT_Haha fragment = ref.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			try {
				// ret 0 parses "result" into the page. ret 2 reports offline. Any other ret, or
				// any exception while reading or parsing, reports a retryable failure.
				int ret = response.getInt("ret");
				if (ret == 0) {
					fragment.onPageLoaded(SecretDao.parseSecretList(response.getJSONArray("result")));
				} else if (ret == 2) {
					fragment.onRequestFailed("您已处于离线状态，请重新登录");
				} else {
					fragment.onRequestFailed("加载失败，点击重试");
				}
			} catch (Exception e) {
				Logger.log(e);
				fragment.onRequestFailed("加载失败，点击重试");
			}
		}

		@Override
		public void onFailure(Throwable e, String content) {
			DT_Haha fragment = ref.get();
			if (fragment != null && fragment.getActivity() != null) {
				// A transport failure ends the current request with a retry hint.
				fragment.onRequestFailed("加载失败，滑动重试");
			}
		}
	}
}
