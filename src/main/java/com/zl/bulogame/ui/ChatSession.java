/*
 * Runs a one-to-one private chat screen. openSession resolves the session for the intent's fuid,
 * builds a new list, adapter and ChatSessionService, and loads the newest local page on a pool
 * thread. That result comes back through LoadHandler, which then fetches newer messages from the
 * server and sends any pending topic share. EventCenter events 101 and 102 append live messages or
 * release a deferred fetch. dataList is shared by the adapter, the service and the loaders. Each
 * background load carries the list it started for, so a result that belongs to a replaced session
 * is dropped.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.MessageHelper;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.ui.adapter.ChatSessionAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.ImagePicker;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.widget.ChattingListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 一对一私信界面。本地消息先从数据库读出，再向服务器取本地之后的新消息；
 * 发送、重发与分享都交给 chatService。会话以 fuid 区分，pmid 在首条消息发出后由服务器给出。
 */
public class ChatSession extends BaseActionBarActivity implements View.OnClickListener,
		View.OnTouchListener, EmojiLayout.OnEmojiClickListener, ChattingListView.OnRefreshListener, Observer {

	private static final String TAG = ChatSession.class.getSimpleName();
	/**
	 * Number of local messages read per load, for both the first page and each pull for older
	 * messages.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Message codes that LoadHandler dispatches on.
	 */
	private static final int MSG_LOCAL_LOADED = 1;
	private static final int MSG_OLDER_LOADED = 2;

	ChattingListView listView;
	EditText inputText;
	public OfflineView offlineView;
	/**
	 * Rebuilt by every openSession call, so it always writes to the current dataList.
	 */
	public ChatSessionService chatService;
	private ChatSessionAdapter adapter;
	private EmojiLayout emojiLayout;
	private ImagePicker photoPicker;
	private ImagePicker.PickerOptions pickerOptions;
	private UserManager loginChecker;
	private LoadHandler handler;
	/**
	 * Pixel size of inserted emoji, computed from 22dp.
	 */
	private int faceSize;

	private SessionBean session;
	private int fuid;
	/**
	 * Replaced, not cleared, on each openSession. Its identity acts as the session token that the
	 * async loaders compare against.
	 */
	private List dataList;
	/** 分享的帖子只发一次 */
	private boolean shareSent;
	/** 有帖子要分享时，新消息等分享有了回应（事件 102）再从这条之后取，免得取回的正是这条分享 */
	private IMessage fetchAfterShare;

	/**
	 * Sends the chosen picture's path. An empty path sends nothing. The current pmid is used as
	 * is, so it can be 0 before the first message of a new chat.
	 */
	ImagePicker.PickCallback pickerCallback = new ImagePicker.PickCallback() {

		@Override
		public void onBack(Bitmap bmp, String imagePath) {
			if (!TextUtils.isEmpty(imagePath)) {
				chatService.sendPhotoMessage(session.getPmid(), fuid, imagePath);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_session);

		faceSize = AppUtil.dipToPx(getApplicationContext(), 22f);
		handler = new LoadHandler(this);
		loginChecker = new UserManager(getApplicationContext());
		photoPicker = new ImagePicker(this);
		pickerOptions = new ImagePicker.PickerOptions()
				.setShowCamera(true)
				.setCropEnabled(false)
				.setCallback(pickerCallback);

		offlineView = (OfflineView) getLayoutInflater().inflate(R.layout.alert_offline_dialog, null);
		listView = (ChattingListView) findViewById(R.id.listview1);
		listView.setOnRefreshListener(this);
		listView.setOnTouchListener(this);
		emojiLayout = (EmojiLayout) findViewById(R.id.layout_emoji);
		emojiLayout.setOnEmojiClickListener(this);
		((ImageView) findViewById(R.id.btn_add)).setOnClickListener(this);
		((ImageView) findViewById(R.id.btn_emoji)).setOnClickListener(this);
		((ImageView) findViewById(R.id.btn_send)).setOnClickListener(this);
		inputText = (EditText) findViewById(R.id.et_content);
		inputText.setOnClickListener(this);

		// Listens for new messages (101) and share responses (102). onDestroy unregisters both.
		EventCenter.getInstance().register(101, this);
		EventCenter.getInstance().register(102, this);
		// A recreated activity (non-null saved state) counts the share as already sent, so
		// recreation does not post the topic a second time.
		shareSent = savedInstanceState != null;
		openSession(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 界面被 REORDER_TO_FRONT 带到前台时可能换了聊天对象
		if (intent.getIntExtra("fuid", 0) != fuid || intent.getIntExtra("topicId", 0) > 0) {
			// setIntent makes the later getIntent reads in fetchNewMessages and sendShareIfAny see
			// the new extras. Resetting shareSent lets a new topicId be shared.
			setIntent(intent);
			shareSent = false;
			openSession(intent);
			markRead();
		}
	}

	/**
	 * 按 intent 中的好友信息打开会话：找出本地会话，建立列表与服务，读本地消息
	 */
	final void openSession(Intent intent) {
		// A missing extra gives fuid 0.
		fuid = intent.getIntExtra("fuid", 0);
		String nickname = intent.getStringExtra("nickname");
		String face = intent.getStringExtra("face");
		int gender = intent.getIntExtra("gender", 0);

		// A session that is not yet stored gets no pmid here, so local loading and fetching do
		// nothing until a pmid arrives through update.
		session = SessionDao.findByFuid(getApplicationContext(), fuid);
		if (session == null) {
			session = new SessionBean();
			session.setFuid(fuid);
			session.setCurrentUID(Global.get().getUid());
		}
		// Only a non-empty nickname replaces the stored one. face replaces it whenever present,
		// even when empty. gender always replaces it and falls back to 0.
		if (!TextUtils.isEmpty(nickname)) {
			session.setNickname(nickname);
		}
		if (face != null) {
			session.setFace(face);
		}
		session.setGender(gender);
		actionBar.setTitle(session.getNickname());

		fetchAfterShare = null; // 上一个会话的，不取
		// A new list object, not a cleared one, so that loads still running for the old list are
		// recognised as stale.
		dataList = new ArrayList();
		adapter = new ChatSessionAdapter(this, listView, dataList);
		chatService = new ChatSessionService.Builder()
				.setActivity(this)
				.setListView(listView)
				.setAdapter(adapter)
				.setDataList(dataList)
				.build();
		listView.setAdapter(adapter);
		loadLocalMessages();
	}

	public SessionBean getCurrentSession() {
		return session;
	}

	private void loadLocalMessages() {
		// pmid and the target list are captured on the UI thread before the work moves to the
		// pool.
		final int pmid = session.getPmid();
		final List target = dataList;
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// With no pmid nothing is queried and null is posted. onLocalMessagesLoaded still
				// runs, so the fetch and share steps are not skipped. -1 is passed where onRefresh
				// passes the oldest shown id.
				List messages = pmid > 0 ? MessageHelper.loadMessages(getApplicationContext(), pmid, -1, PAGE_SIZE) : null;
				Message msg = handler.obtainMessage(MSG_LOCAL_LOADED);
				// Pairs the list the load was started for with its result, so the handler can
				// detect a session switch.
				msg.obj = new Object[] { target, messages };
				msg.sendToTarget();
			}
		});
	}

	/** 本地消息已读出（最新在前） */
	final void onLocalMessagesLoaded(List target, List messages) {
		if (target != dataList) {
			return; // 期间已换了会话
		}
		if (messages != null && messages.size() > 0) {
			// Rows come newest first. Reversing them puts the oldest on top. addAll(0, …) keeps
			// any live messages already appended by update below them.
			Collections.reverse(messages);
			markComMsg(messages);
			MessageHelper.markShowTimes(messages);
			dataList.addAll(0, messages);
			adapter.notifyDataSetChanged();
			// Scrolls to the newest message.
			listView.setSelection(adapter.getCount() - 1);
		}
		// Order matters here. fetchNewMessages parks its anchor only while shareSent is still
		// false, and sendShareIfAny then sets it to true. Swapped, the fetch would run at once and
		// could return the share itself.
		fetchNewMessages();
		sendShareIfAny();
	}

	/** 取本地最后一条之后的消息；没有本地消息时从头取 */
	private void fetchNewMessages() {
		if (session.getPmid() <= 0 || !AppUtil.isNetworkAvailable(getApplicationContext())) {
			return;
		}
		IMessage last = null;
		// Scans from the end for the newest message in STATE_NORMAL with a positive lastid.
		// Messages in any other state, or without a lastid, cannot anchor the fetch.
		for (int i = dataList.size() - 1; i >= 0; i--) {
			IMessage m = (IMessage) dataList.get(i);
			if (m.inMsgState == IMessage.STATE_NORMAL && m.getLastid() > 0) {
				last = m;
				break;
			}
		}
		// If no such message exists, a placeholder with lastid 0 for this pmid and user asks the
		// server for everything.
		if (last == null) {
			last = new IMessage();
			last.setPmid(session.getPmid());
			last.setLastid(0);
			last.setCurrentUID(Global.get().getUid());
		}
		// While a share is still unsent, the anchor is parked. update() sends it once event 102
		// arrives for this session.
		if (!shareSent && getIntent().getIntExtra("topicId", 0) > 0) {
			fetchAfterShare = last;
			return;
		}
		chatService.getUnReceived(last);
	}

	/** 从 ShareSession 进入时把帖子分享给对方 */
	private void sendShareIfAny() {
		Intent intent = getIntent();
		int topicId = intent.getIntExtra("topicId", 0);
		// shareSent is set before sending, so a later call with the same intent does not send
		// again.
		if (shareSent || topicId <= 0) {
			return;
		}
		shareSent = true;
		// Without extras, mtype defaults to 1 and discuzId to 0.
		chatService.sendshareMessage(intent.getStringExtra("url"), intent.getIntExtra("mtype", 1),
				session.getPmid(), fuid, intent.getStringExtra("shareTitle"),
				intent.getIntExtra("discuzId", 0), topicId);
	}

	/** 本地消息的 isComMsg 按发送者是否为自己标记 */
	private void markComMsg(List messages) {
		int uid = Global.get().getUid();
		for (Object o : messages) {
			IMessage m = (IMessage) o;
			// isComMsg is true exactly when the sender is the logged-in user.
			m.setComMsg(m.getFromUid() == uid);
		}
	}

	@Override
	public void onRefresh() {
		// 下拉加载更早的本地消息
		if (dataList.size() == 0 || session.getPmid() <= 0) {
			listView.onRefreshComplete();
			return;
		}
		final int pmid = session.getPmid();
		// The oldest shown message's id anchors the query. If that id is not positive, paging
		// stops.
		final int firstId = ((IMessage) dataList.get(0)).getId();
		final List target = dataList;
		if (firstId <= 0) {
			listView.onRefreshComplete();
			return;
		}
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List messages = MessageHelper.loadMessages(getApplicationContext(), pmid, firstId, PAGE_SIZE);
				Message msg = handler.obtainMessage(MSG_OLDER_LOADED);
				msg.obj = new Object[] { target, messages };
				msg.sendToTarget();
			}
		});
	}

	final void onOlderMessagesLoaded(List target, List messages) {
		// The pull header is reset first, even for a stale or empty result.
		listView.onRefreshComplete();
		if (target != dataList || messages == null || messages.size() == 0) {
			return;
		}
		Collections.reverse(messages);
		markComMsg(messages);
		dataList.addAll(0, messages);
		// After the insert, show-time marks are recomputed over the whole list, not only over the
		// new page.
		MessageHelper.markShowTimes(dataList);
		adapter.notifyDataSetChanged();
		// Selecting index messages.size() keeps the previously first message in view. For example,
		// after 20 older rows are inserted, that message sits at position 20.
		listView.setSelection(messages.size());
	}

	/**
	 * 收到新私信 (事件 101)：是当前会话的就加到列表；当前会话的分享有了回应 (事件 102)：取分享前没收到的消息
	 */
	@Override
	public void update(Observable observable, Object data) {
		EventCenter.EventMessage msg = (EventCenter.EventMessage) data;
		// Event 102 counts only when its data is this same session object and an anchor is parked.
		// The anchor is used once and then cleared.
		if (msg.type == 102 && msg.data == session && fetchAfterShare != null) {
			chatService.getUnReceived(fetchAfterShare);
			fetchAfterShare = null;
			return;
		}
		if (msg.type != 101 || !(msg.data instanceof IMessage)) {
			return;
		}
		IMessage message = (IMessage) msg.data;
		// A message is accepted if its pmid matches a known positive pmid, or if it comes from the
		// chat partner. The second case covers a new chat whose pmid is still unknown.
		boolean samePmid = session.getPmid() > 0 && message.getPmid() == session.getPmid();
		if (!samePmid && message.getFromUid() != fuid) {
			return;
		}
		// The first accepted message supplies the pmid, which turns on local loading, paging and
		// fetching.
		if (session.getPmid() <= 0) {
			session.setPmid(message.getPmid());
		}
		// A normal message with the same pmid and lastid already in the list means this one is a
		// duplicate, for example one also returned by the server fetch, so it is dropped.
		for (Object o : dataList) {
			IMessage m = (IMessage) o;
			if (m.getPmid() == message.getPmid() && m.getLastid() == message.getLastid() && m.inMsgState == IMessage.STATE_NORMAL) {
				return;
			}
		}
		message.setComMsg(message.getFromUid() == Global.get().getUid());
		// Marked normal so it can serve as a later fetch anchor and as a duplicate key.
		message.inMsgState = IMessage.STATE_NORMAL;
		dataList.add(message);
		// Only the new last row's time mark is computed.
		MessageHelper.markShowTimeAt(dataList, dataList.size() - 1);
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
		markRead();
	}

	@Override
	protected void onResume() {
		super.onResume();
		markRead();
	}

	/** 当前会话的未读数清零 */
	final void markRead() {
		// Without a pmid the session has no stored unread count.
		if (session == null || session.getPmid() <= 0) {
			return;
		}
		int unread = SessionDao.getUnreadCount(getApplicationContext(), session);
		if (unread > 0) {
			// Subtracts this session's unread count from the global counter, clamped at 0. For
			// example, 3 stored and 5 unread gives 0.
			int total = Prefs.getInt("unread_count_sms", 0) - unread;
			Prefs.putInt("unread_count_sms", total > 0 ? total : 0);
			session.setUnreadCount(0);
			SessionDao.updateByPmid(getApplicationContext(), session);
			// Broadcast so other screens can refresh their unread badges.
			sendBroadcast(new Intent("refresh_dyncmic_unread_action"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideInputMethod();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventCenter.getInstance().unregister(101, this);
		EventCenter.getInstance().unregister(102, this);
		// Clears the weak reference so pool results that arrive after destruction are ignored.
		handler.release();
		if (chatService != null) {
			chatService.destory();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		photoPicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
			// The picker opens only when checkLogin's code passes
			// AppUtil.shouldShowImproveProfile. Otherwise the login dialog is shown.
			loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int code) {
					if (AppUtil.shouldShowImproveProfile(code)) {
						emojiLayout.setVisibility(View.GONE);
						hideInputMethod();
						photoPicker.setTitle("发送图片");
						photoPicker.show(pickerOptions);
					} else {
						startActivity(new Intent(ChatSession.this, LoginDialog.class));
					}
				}
			});
			break;
		case R.id.btn_emoji:
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				emojiLayout.setVisibility(View.GONE);
			} else {
				emojiLayout.getSmile().performClick();
				emojiLayout.setVisibility(View.VISIBLE);
				// The window pans while the emoji panel is open. Tapping the input field switches
				// back to resize mode.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				hideInputMethod();
			}
			break;
		case R.id.btn_send:
			loginChecker.checkLogin(null, new UserManager.LoginVerifyListener() {
				@Override
				public void verify(int code) {
					if (AppUtil.shouldShowImproveProfile(code)) {
						String text = inputText.getText().toString();
						// Whitespace-only text is rejected, but accepted text is sent untrimmed.
						// The field is cleared before sending.
						if (text.trim().length() > 0) {
							inputText.getText().clear();
							chatService.sendTextMessage(session.getPmid(), fuid, text);
						} else {
							Toast.makeText(ChatSession.this, "内容不能为空", Toast.LENGTH_SHORT).show();
						}
					} else {
						startActivity(new Intent(ChatSession.this, LoginDialog.class));
					}
				}
			});
			break;
		case R.id.et_content:
			emojiLayout.setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the list closes the emoji panel. Returning false lets the list still scroll.
		if (emojiLayout.getVisibility() == View.VISIBLE) {
			emojiLayout.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the emoji panel, then gives the picker a chance to consume it, and
		// only then does the normal back action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (emojiLayout.getVisibility() == View.VISIBLE) {
				emojiLayout.setVisibility(View.GONE);
				return true;
			}
			if (photoPicker.handleKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEmojiDeleteClick() {
		// Emoji delete and insert act only when the input field has focus.
		if (inputText.isFocused()) {
			inputText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}

	@Override
	public void onEmojiClick(int resId) {
		if (inputText.isFocused()) {
			setFace(inputText, resId);
		}
	}

	/** 在光标处插入 "<表情名>" 并以图片显示，与聊天室相同 */
	private void setFace(EditText et, int faceId) {
		int index = et.getSelectionStart();
		// getResourceName returns "package:type/entry", so the part after '/' is the entry name.
		// For example, "app:drawable/smile" gives the tag "<smile>".
		String faceName = getResources().getResourceName(faceId).split("/")[1];
		String tag = "<" + faceName + ">";
		Spannable span = et.getText().insert(index, tag);
		Drawable d = getResources().getDrawable(faceId);
		d.setBounds(0, 0, faceSize, faceSize);
		// The span covers exactly the tag's range, so the text keeps "<name>" while showing the
		// drawable, sized to faceSize.
		span.setSpan(new ImageSpan(d, faceName + ".gif", ImageSpan.ALIGN_BOTTOM), index,
				index + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	void hideInputMethod() {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager.isActive(inputText)) {
			manager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		}
	}

	/**
	 * Holds the activity weakly so a queued result does not keep a closed screen alive. It is
	 * created in onCreate, so it handles messages on the main thread.
	 */
	static class LoadHandler extends Handler {
		private WeakReference<ChatSession> ref;

		LoadHandler(ChatSession activity) {
			ref = new WeakReference<ChatSession>(activity);
		}

		void release() {
			ref.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			ChatSession activity = ref.get();
			if (activity == null) {
				return;
			}
			// msg.obj is the {target list, loaded messages} pair posted by the loaders.
			Object[] pair = (Object[]) msg.obj;
			switch (msg.what) {
			case MSG_LOCAL_LOADED:
				activity.onLocalMessagesLoaded((List) pair[0], (List) pair[1]);
				break;
			case MSG_OLDER_LOADED:
				activity.onOlderMessagesLoaded((List) pair[0], (List) pair[1]);
				break;
			default:
				Logger.log(TAG, "unknown message " + msg.what);
				break;
			}
		}
	}
}
