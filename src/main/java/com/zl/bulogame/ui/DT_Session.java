package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.SessionAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信会话列表 (聊天页)：先显示本地会话，下拉时从服务器取会话列表替换本地；
 * 推送来的新私信、新通知经事件 102 刷新列表。
 */
public class DT_Session extends Fragment implements Observer, PullToRefreshListView.OnRefreshListener {

	private static final String TAG = DT_Session.class.getSimpleName();

	private PullToRefreshListView listView;
	private View emptyView;
	private SessionAdapter adapter;
	List sessions = new ArrayList();
	MyHandler handler;
	Context context;
	private boolean firstRefreshDone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dt_session, container, false);
		context = getActivity().getApplicationContext();
		handler = new MyHandler(this);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_session);
		listView.setOnRefreshListener(this);
		emptyView = rootView.findViewById(R.id.empty_ll);
		((TextView) rootView.findViewById(R.id.tv_empty)).setText("还没有私信，去找人聊聊吧");
		adapter = new SessionAdapter(getActivity(), listView, sessions, handler);
		listView.setAdapter(adapter);
		EventCenter.getInstance().register(102, this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadLocal();
		if (!firstRefreshDone) {
			firstRefreshDone = true;
			refreshFromServer();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventCenter.getInstance().unregister(102, this);
		handler.release();
	}

	/** 读本地会话 (通知在前，私信在后) */
	final void loadLocal() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1);
				msg.obj = SessionDao.loadMixed(context, 0);
				msg.sendToTarget();
			}
		});
	}

	@Override
	public void onRefresh() {
		refreshFromServer();
	}

	/** 从服务器取会话列表，保留本地的未读数后替换本地会话 */
	final void refreshFromServer() {
		if (Global.get().getUserinfo() == null || !AppUtil.isNetworkAvailable(context)) {
			listView.onRefreshComplete();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("limit", "100");
		SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
		SingtonAsyncHttpClient.getInstance().get("http://api.example/user/msg/get_private_sessionv3",
				params, new SessionListHandler(this));
	}

	final void onServerSessions(final JSONArray array) {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List list = SessionDao.parseSessionList(array);
				for (Object o : list) {
					SessionBean bean = (SessionBean) o;
					bean.setUnreadCount(SessionDao.getUnreadCount(context, bean));
				}
				SessionDao.replaceAll(context, list);
				handler.sendEmptyMessage(2);
			}
		});
	}

	final void showOffline() {
		if (getActivity() instanceof Dynamic) {
			((Dynamic) getActivity()).offlineView.show();
		} else if (getActivity() instanceof DynamicOld) {
			((DynamicOld) getActivity()).offlineView.show();
		}
	}

	/** 会话变化 (事件 102) */
	@Override
	public void update(Observable observable, Object data) {
		handler.sendEmptyMessage(2);
	}

	final void showSessions(List list) {
		sessions.clear();
		if (list != null) {
			sessions.addAll(list);
		}
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

	final void updateEmptyView() {
		emptyView.setVisibility(sessions.size() == 0 ? View.VISIBLE : View.GONE);
	}

	public static class MyHandler extends Handler {
		private WeakReference<DT_Session> ref;

		public MyHandler(DT_Session fragment) {
			ref = new WeakReference<DT_Session>(fragment);
		}

		public void release() {
			ref.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			DT_Session fragment = ref.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1: // 本地会话已读出
				fragment.showSessions((List) msg.obj);
				break;
			case 2: // 需要重读本地
				fragment.loadLocal();
				break;
			case 3: // 删除了一个会话
				fragment.updateEmptyView();
				break;
			default:
				break;
			}
		}
	}

	private static class SessionListHandler extends JsonHttpResponseHandler {
		private WeakReference<DT_Session> ref;

		SessionListHandler(DT_Session fragment) {
			ref = new WeakReference<DT_Session>(fragment);
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			DT_Session fragment = ref.get();
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}
			try {
				int ret = response.getInt("ret");
				if (ret == 0) {
					fragment.onServerSessions(response.getJSONArray("result"));
					fragment.listView.onRefreshSuccess();
				} else if (ret == 2) {
					fragment.listView.onRefreshFail();
					fragment.showOffline();
				} else {
					fragment.listView.onRefreshFail();
				}
			} catch (Exception e) {
				Logger.log(e);
				fragment.listView.onRefreshFail();
			}
		}

		@Override
		public void onFailure(Throwable e, String content) {
			DT_Session fragment = ref.get();
			if (fragment != null && fragment.getActivity() != null) {
				fragment.listView.onRefreshFail();
			}
		}
	}
}
