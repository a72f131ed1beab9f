/*
 * Runs a list GET request on a pool thread and reports each stage back on the thread that built
 * the object, where subclasses override the empty hooks. request queues a RequestTask whose run
 * calls reqServer. reqServer checks the network, applies the global cookie store and calls the
 * synchronous client with a ListRequestHandler. That handler turns each HTTP callback into a
 * message for ListHandler, which calls the matching hook. Both handlers hold the request only
 * through a SoftReference, so once it has been reclaimed any later result is dropped.
 */
package com.zl.bulogame.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zl.bulogame.ui.SyncJsonHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONObject;

public abstract class ListRequest {
    /**
     * The adapter turns the JSON response into the list passed to onComplete; without one, the
     * conversion in ListRequestHandler.onSuccess fails and onComplete receives null.
     */
    public void setJsonAdapter(JsonAdapter adapter){
        this.adapter = adapter;
	}
	public interface JsonAdapter {
		public List adapter(JSONObject jsonObject);
	}

	protected Context context;
	protected Handler handler;
	protected SyncHttpClient client;
	protected JsonAdapter adapter;

	public ListRequest(Context context) {
		this.context = context;
		// new Handler() binds to the looper of the constructing thread, so every hook runs on that
		// thread and this constructor must be called on a thread that has a looper.
		handler = new ListHandler(this);
		client = new SyncClient(this);
	}

	/**
	 * Returns at once; the network check and the blocking call both run later on a ThreadPool
	 * worker.
	 */
	public void request(String url, RequestParams params) {
		ThreadPool.getInstance().execute(new RequestTask(this, url, params));
	}

	protected void reqServer(String url, RequestParams params) {
		// Without a network, onFaild gets code -100 and no request is made, so onStart, onFinish
		// and onRefreshComplete are not called for this attempt.
		if (!AppUtil.isNetworkAvailable(context)) {
			Message msg = handler.obtainMessage(LIST_FAILD);
			msg.obj = "无法检测到可用网络";
			msg.arg1 = -100;
			msg.sendToTarget();
			return;
		}
		// The cookie store is read from Global on every call, so a session set after construction
		// is still sent.
		client.setCookieStore(Global.get().getCookie());
		Logger.log("ListRequest", "url 成员列表：" + url.toString());
		Logger.log("ListRequest", "url params 成员列表：" + params.toString());
		// The synchronous client blocks this worker thread while the request and its callbacks
		// run.
		client.get(url, params, new ListRequestHandler(this));
	}

	/**
	 * The hooks below do nothing here and run on the handler's thread; a subclass overrides only
	 * the ones it needs.
	 */
	protected void onStart() {

	}

	protected void onFaild(String msg, int code) {

	}

	protected void onFinish() {

	}

	protected void onSuccess(int code, JSONObject msg) {

	}

	protected void onComplete(List data) {
	}

	protected void onRefreshComplete() {
	}

	/**
	 * Message codes passed from ListRequestHandler and reqServer to ListHandler; they are private,
	 * so only this class and its nested classes send them.
	 */
	private static final int LIST_BEGIN = 1000; // 列表请求开始
	private static final int LIST_FAILD = 1001; // 列表请求失败
	private static final int LIST_SUCCESS = 1002; // 列表请求的结果成功返回
	private static final int LIST_COMPLETE = 1003; // 适配器已将返回的jsonObject转为list集合
	private static final int LIST_FINISH = 1004; // 列表请求结束
	private static final int LIST_REFRESH_COMPLETE = 1005; // 延时的刷新完成通知

	private static class ListHandler extends Handler {

		SoftReference reference;

		public ListHandler(ListRequest ref) {
			this.reference = new SoftReference(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			// A reclaimed request means no owner is left, so the message is ignored.
			ListRequest ref = (ListRequest) reference.get();
			if (null == ref) {
				return;
			}
			switch (msg.what) {
			case LIST_BEGIN:
				ref.onStart();
				break;
			case LIST_FAILD:
				// Failures from ListRequestHandler never set arg1, so code arrives as 0; only the
				// no-network path in reqServer sends -100.
				ref.onFaild(msg.obj.toString(), msg.arg1);
				break;
			case LIST_SUCCESS:
				ref.onSuccess(msg.arg1, (JSONObject) msg.obj);
				break;
			case LIST_COMPLETE:
				ref.onComplete((List) msg.obj);
				break;
			case LIST_FINISH:
				// onRefreshComplete runs now and again one second later through
				// LIST_REFRESH_COMPLETE, and the delayed message is queued before onFinish runs.
				this.sendEmptyMessageDelayed(LIST_REFRESH_COMPLETE, 1000);
				ref.onFinish();
				ref.onRefreshComplete();
				break;
			case LIST_REFRESH_COMPLETE:
				ref.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	}

	/** Runs on the synchronous client's thread; the callbacks relay the answer through ref.handler. */
	private static class ListRequestHandler extends SyncJsonHandler {
		SoftReference reference;

		public ListRequestHandler(ListRequest ref) {
			reference = new SoftReference(ref);
		}

		@Override
		public void onStart() {
			super.onStart();
			ListRequest ref = (ListRequest) reference.get();
			if (null == ref) {
				return;
			}
			ref.handler.sendEmptyMessage(LIST_BEGIN);
		}

		@Override
		public void onFailure(Throwable throwable, String msg) {
			super.onFailure(throwable, msg);
			ListRequest ref = (ListRequest) reference.get();
			if (null == ref) {
				return;
			}
			Message message = ref.handler.obtainMessage(LIST_FAILD);
			// A null error text is replaced with a fixed message because ListHandler calls
			// msg.obj.toString() on it.
			message.obj = msg != null ? msg : "示例服务器异常..";
			message.sendToTarget();
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			super.onSuccess(statusCode, response);
			ListRequest ref = (ListRequest) reference.get();
			if (null == ref) {
				return;
			}
			Logger.log("ListRequest", "返回成员列表：" + response.toString());
			// The raw response is sent before conversion, so onSuccess reaches the owner ahead of
			// onComplete.
			Message message = ref.handler.obtainMessage(LIST_SUCCESS);

			message.obj = response;
			message.arg1 = statusCode;
			message.sendToTarget();
			List data = null;
			// The adapter runs on this worker thread; any exception, including a missing adapter,
			// leaves data null and onComplete is still sent with null.
			try {
				data = ref.adapter.adapter(response);
			} catch (Exception e) {
			}
			message = ref.handler.obtainMessage(LIST_COMPLETE);
			message.obj = data;
			message.sendToTarget();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			ListRequest ref = (ListRequest) reference.get();
			if (null == ref) {
				return;
			}
			ref.handler.sendEmptyMessage(LIST_FINISH);
		}
	}

}
