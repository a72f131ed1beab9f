package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.ChatMessageHelper;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.ChatMessageAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 系统通知会话：pmid -10 为新粉丝通知，-11 为帖子回复通知。
 * 通知由推送存入本地 (roomid 与 pmid 相同)，这里只读本地并随新通知刷新。
 */
public class ChatSessionExp extends BaseActionBarActivity implements Observer {

	private ListView listView;
	private TextView emptyView;
	private ChatMessageAdapter adapter;
	private List messages;
	private int pmid;
	private int fromNotification;
	private LoadHandler handler;
	ChatSessionServiceExp chatService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_session_exp);
		handler = new LoadHandler(this);
		chatService = new ChatSessionServiceExp();
		listView = (ListView) findViewById(R.id.lv_notice);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		messages = new ArrayList();
		adapter = new ChatMessageAdapter(this, listView, messages);
		listView.setAdapter(adapter);
		EventCenter.getInstance().register(102, this);
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readIntent(intent);
		markRead();
	}

	private void readIntent(Intent intent) {
		pmid = intent.getIntExtra("pmid", SessionBean.PMID_FOLLOW);
		fromNotification = intent.getIntExtra("key.from.notificaiton", 0);
		String name = intent.getStringExtra("name");
		if (name == null) {
			name = pmid == SessionBean.PMID_FOLLOW ? "我的关注" : "我的帖子回复";
		}
		actionBar.setTitle(name);
		load();
	}

	final void load() {
		final int roomid = pmid;
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1, roomid, 0);
				msg.obj = ChatMessageHelper.loadChatMessages(getApplicationContext(), roomid);
				msg.sendToTarget();
			}
		});
	}

	final void onLoaded(int roomid, List list) {
		if (roomid != pmid) {
			return;
		}
		messages.clear();
		if (list != null) {
			messages.addAll(list);
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
		if (messages.size() > 0) {
			listView.setSelection(messages.size() - 1);
		}
	}

	/** 新通知到达 (事件 102)：是本会话的就重读 */
	@Override
	public void update(Observable observable, Object data) {
		EventCenter.EventMessage msg = (EventCenter.EventMessage) data;
		if (msg.data instanceof SessionBean && ((SessionBean) msg.data).getPmid() == pmid) {
			load();
			markRead();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 看着新粉丝列表时，新到的关注通知不再计未读
		if (pmid == SessionBean.PMID_FOLLOW) {
			Prefs.putBoolean("key.chatsession.notification.fuid", true);
		}
		markRead();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Prefs.putBoolean("key.chatsession.notification.fuid", false);
	}

	/** 本会话的未读数清零 */
	final void markRead() {
		SessionBean key = new SessionBean();
		key.setPmid(pmid);
		SessionBean stored = SessionDao.findByPmid(getApplicationContext(), key);
		if (stored != null && stored.getUnreadCount() > 0) {
			int total = Prefs.getInt("unread_count_sms", 0) - stored.getUnreadCount();
			Prefs.putInt("unread_count_sms", total > 0 ? total : 0);
			stored.setUnreadCount(0);
			SessionDao.updateByPmid(getApplicationContext(), stored);
			sendBroadcast(new Intent("refresh_dyncmic_unread_action"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			back();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 从通知栏进入的，返回时回到主界面 */
	private void back() {
		if (fromNotification != 0) {
			startActivity(new Intent(getApplicationContext(), Plaza.class));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(102, this);
		handler.release();
		chatService.destory();
	}

	static class LoadHandler extends Handler {
		private WeakReference<ChatSessionExp> ref;

		LoadHandler(ChatSessionExp activity) {
			ref = new WeakReference<ChatSessionExp>(activity);
		}

		void release() {
			ref.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			ChatSessionExp activity = ref.get();
			if (activity != null && msg.what == 1) {
				activity.onLoaded(msg.arg1, (List) msg.obj);
			}
		}
	}
}
