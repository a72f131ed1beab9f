/*
 * Sends text, share and photo chat messages from a chat screen and keeps the shown message list in
 * step with the server. Each new send builds a local IMessage with a random UUID in the uploading
 * state, appends it to the shared data list and posts it to the server. The response handlers find
 * that message again by UUID, parse the reply, update the current session summary, save the
 * message and ask RefreshHandler to redraw. When a saved reply is flagged by isConnect, missing
 * messages are fetched and appended through the same handler.
 */
package com.zl.bulogame.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.MessageHelper;
import com.zl.bulogame.dao.SessionDao;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.event.PhotoUploader;
import com.zl.bulogame.event.PhotoUploader.UploadListener;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.SessionBean;
import com.zl.bulogame.ui.adapter.ChatSessionAdapter;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSessionService {
	private String logTag = "ChatSessionService";
	private ListView listView;
	private List dataList;
	private ChatSessionAdapter adapter;
	private ChatSession chatSession;
	/**
	 * Shared client; every request below sets the global cookie store on it just before sending.
	 */
	AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
	/**
	 * Created at field initialisation, so it binds to the Looper of the thread that builds the
	 * service, and all list and adapter changes it makes run there.
	 */
	RefreshHandler refreshHandler = new RefreshHandler(this);

	/**
	 * Builds an outgoing row with myType 0 and state uploading. The new UUID is the key that
	 * findIndexByUUID later uses to find the row when the server replies.
	 */
	private IMessage createMessage(final int showType, final int pmid,
			final int toUid, String content) {
		IMessage message = new IMessage();
		// Reads the logged-in user from Global, so user info must already be loaded before any
		// send.
		message.setFromUid(Global.get().getUid());
		message.setGender(Global.get().getUserinfo().getGender());
		message.setToUid(toUid);
		message.setPmid(pmid);
		message.setContent(content);
		message.setComMsg(true);
		message.setShowType(showType);
		message.setMyType(0);
		// The dateline is kept in seconds: System.currentTimeMillis() / 1000 turns 1500 ms into 1.
		message.setDateline(System.currentTimeMillis() / 1000);
		message.inMsgState = IMessage.STATE_UPLOADING;
		message.inUUID = UUID.randomUUID().toString();
		message.setCurrentUID(Global.get().getUid()) ;
		// showType 2 also stores the content as the picture path and 3 as audio. Any other type
		// keeps the content already set above.
		if (showType == 2) {
			message.setPicture(content);
		} else if (showType == 3) {
			message.setAudio(content);
		} else {
			message.setContent(content);
		}
		return message;
	}
	
	/**
	 * Same as createMessage but with myType -1. RefreshHandler uses it for the notice row added
	 * after a not-a-friend reply.
	 */
	private IMessage createNoFriendMessage(final int showType, final int pmid,
			final int toUid, String content) {
		IMessage message = new IMessage();
		message.setFromUid(Global.get().getUid());
		message.setGender(Global.get().getUserinfo().getGender());
		message.setToUid(toUid);
		message.setPmid(pmid);
		message.setContent(content);
		message.setComMsg(true);
		message.setShowType(showType);
		message.setMyType(-1);
		message.setDateline(System.currentTimeMillis() / 1000);
		message.inMsgState = IMessage.STATE_UPLOADING;
		message.inUUID = UUID.randomUUID().toString();
		message.setCurrentUID(Global.get().getUid()) ;
		if (showType == 2) {
			message.setPicture(content);
		} else if (showType == 3) {
			message.setAudio(content);
		} else {
			message.setContent(content);
		}
		return message;
	}

	/**
	 * Share rows carry myType 1 plus the forum and topic ids, and unlike the other builders they
	 * set no gender.
	 */
	private IMessage createShareMessage(final int showType, final int pmid,
			final int toUid, String content, int discuzId, int topicId) {
		IMessage message = new IMessage();
		message.setFromUid(Global.get().getUid());
		message.setToUid(toUid);
		message.setPmid(pmid);
		message.setContent(content);
		message.setComMsg(true);
		message.setShowType(showType);
		message.setMyType(1);
		message.setDiscuzId(discuzId);
		message.setTopicId(topicId);
		message.setDateline(System.currentTimeMillis() / 1000);
		message.inMsgState = IMessage.STATE_UPLOADING;
		message.inUUID = UUID.randomUUID().toString();
		message.setCurrentUID(Global.get().getUid()) ;
		if (showType == 2) {
			message.setPicture(content);
		} else if (showType == 3) {
			message.setAudio(content);
		} else {
			message.setContent(content);
		}
		return message;
	}

	/**
	 * Shows the message at once, then either marks it failed when offline or posts it to the
	 * server.
	 */
	public void sendTextMessage(final int pmid, final int fuid, String content) {
		IMessage message = createMessage(1, pmid,
				fuid, content);
		dataList.add(message);
		adapter.notifyDataSetChanged();
		// Scrolls to the row that was just appended.
		listView.setSelection(dataList.size() - 1);
		if (!AppUtil.isNetworkAvailable(chatSession)) {
			ToastUtil.show(chatSession, "网络不给力额..", new int[] { 0 });
			message.inMsgState = IMessage.STATE_FAILURE;
			// The row was just appended, so this normally finds the last index. The handler
			// redraws only that row.
			int postion = findIndexByUUID(message.inUUID);
			refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM, postion, 0)
					.sendToTarget();
		} else {
			RequestParams params = new RequestParams();
			params.put("pmid", String.valueOf(pmid));
			params.put("fuid", String.valueOf(fuid));
			params.put("content", content);
			httpClient.setCookieStore(Global.get().getCookie());
			// The reply handler is keyed by UUID, not position, so it still finds the row if other
			// rows were added in the meantime.
			httpClient.post("http://api.example/user/msg/send_private_msgv3", params,
					new MessageResponseHandler(message.inUUID));
		}
	}

	/**
	 * 分享
	 * 
	 * @param tieUrl
	 * @param mtype
	 * @param pmid
	 * @param fuid
	 * @param content
	 * @param discuzId
	 * @param topicId
	 */
	public void sendshareMessage(String tieUrl, int mtype, int pmid, int fuid,
			String content, int discuzId, int topicId) {
		// Share rows use showType 4.
		IMessage message = createShareMessage(
				4, pmid, fuid, content, discuzId,
				topicId);
		message.setTieUrl(tieUrl);
		// Replaces the myType 1 set by createShareMessage with the caller's mtype.
		message.setMyType(mtype);
		dataList.add(message);
		adapter.notifyDataSetChanged();
		listView.setSelection(dataList.size() - 1);
		// No offline check is made here; a failed request reaches MessageResponseHandler.onFailure
		// instead.
		RequestParams params = new RequestParams();
		params.put("pmid", String.valueOf(pmid));
		params.put("fuid", String.valueOf(fuid));
		params.put("content", content);
		params.put("discuz_id", String.valueOf(discuzId));
		params.put("topic_id", String.valueOf(topicId));
		params.put("mtype", String.valueOf(mtype));
		params.put("url", tieUrl);
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://api.example/user/msg/shareTopic2msg", params, new MessageResponseHandler(message.inUUID));
	}

	/**
	 * Reuses the existing row and its UUID, so the reply updates the same item. The recipient
	 * comes from getToUid and the text from the stored content.
	 */
	public void resendTextMessage(int position) {
		IMessage message = (IMessage) dataList.get(position);
		message.inMsgState = IMessage.STATE_UPLOADING;
		// Redraws the row so it shows the uploading state before the request goes out.
		adapter.updateItem(position);
		if (!AppUtil.isNetworkAvailable(chatSession)) {
			ToastUtil.show(chatSession, "网络不给力额..", new int[] { 0 });
			message.inMsgState = IMessage.STATE_FAILURE;
			int postion = findIndexByUUID(message.inUUID);
			refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM, postion, 0)
					.sendToTarget();
		} else {
			RequestParams params = new RequestParams();
			params.put("pmid", String.valueOf(message.getPmid()));
			params.put("fuid", String.valueOf(message.getToUid()));
			params.put("content", message.getContent());
			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.post("http://api.example/user/msg/send_private_msgv3", params,
					new MessageResponseHandler(message.inUUID));
		}
	}

	/**
	 * Works in two stages: PhotoUploader first uploads the file, then success posts the returned
	 * URL, width and height as a private message.
	 */
	public void sendPhotoMessage(final int pmid, final int fuid,
			String picpath) {
		final IMessage message = createMessage(2,
				pmid, fuid, picpath);
		dataList.add(message);
		adapter.notifyDataSetChanged();
		listView.setSelection(dataList.size() - 1);
		PhotoUploader uploader = new PhotoUploader(chatSession);
		uploader.setUploadUrl("http://api.example/uploads/chatroom");
		uploader.upload(new File(picpath), new UploadListener() {

			@Override
			public void success(Photo photo) {
				RequestParams params = new RequestParams();
				params.put("pmid", String.valueOf(pmid));
				params.put("fuid", String.valueOf(fuid));
				params.put("image", photo.getUrl());
				params.put("width", String.valueOf(photo.getWidth()));
				params.put("height", String.valueOf(photo.getHeight()));
				httpClient.setCookieStore(Global.get().getCookie());
				httpClient.post("http://api.example/user/msg/send_private_msgv3", params,
						new MessageResponseHandler(message.inUUID));
			}

			@Override
			public void failure(int code, String msg) {
				// The row may have been removed meanwhile; it is marked failed only if its UUID is
				// still in the list.
				int postion = findIndexByUUID(message.inUUID);
				if (postion != -1) {
					message.inMsgState = IMessage.STATE_FAILURE;
					refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
							postion, 0).sendToTarget();
				}
			}

			@Override
			public void start() {

			}
		});

	}

	/**
	 * Re-uploads the file at the message's stored picture path and then posts it exactly as
	 * sendPhotoMessage does.
	 */
	public void resendPhotoMessage(int position) {
		final IMessage message = (IMessage) dataList.get(position);
		message.inMsgState = IMessage.STATE_UPLOADING;
		adapter.updateItem(position);
		PhotoUploader uploader = new PhotoUploader(chatSession);
		uploader.setUploadUrl("http://api.example/uploads/chatroom");
		uploader.upload(new File(message.getPicture()), new UploadListener() {

			@Override
			public void success(Photo photo) {
				RequestParams params = new RequestParams();
				params.put("pmid", String.valueOf(message.getPmid()));
				params.put("fuid", String.valueOf(message.getToUid()));
				params.put("image", photo.getUrl());
				params.put("width", String.valueOf(photo.getWidth()));
				params.put("height", String.valueOf(photo.getHeight()));
				httpClient.setCookieStore(Global.get().getCookie());
				httpClient.post("http://api.example/user/msg/send_private_msgv3", params,
						new MessageResponseHandler(message.inUUID));
			}

			@Override
			public void failure(int code, String msg) {
				int postion = findIndexByUUID(message.inUUID);
				if (postion != -1) {
					message.inMsgState = IMessage.STATE_FAILURE;
					refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
							postion, 0).sendToTarget();
				}
			}

			@Override
			public void start() {

			}
		});
	}

	/**
	 * Handles a text send reply by ret code. 0 is success; 2 fails and also shows the offline view
	 * (arg2 2); 6 fails; 3 takes the not-a-friend path. Any other code leaves the row in the
	 * uploading state.
	 */
	void handlerText(final int position, JSONObject json) {
		IMessage message = null;
		try {
			message = (IMessage) dataList.get(position);
			int ret = json.getInt("ret");

			if (ret == 0) {
				// Only the first element of the result array is read.
				JSONArray array = json.getJSONArray("result");
				JSONObject obj = array.getJSONObject(0);
				long dateline = obj.getLong("dateline");
				int lastid = obj.getInt("lastid");
				int pmid = obj.getInt("pmid");
				int msgid = obj.getInt("msgid");

				/**
				 * 插入数据至本地
				 */

				// update the info about this freason
				SessionBean session = chatSession.getCurrentSession();
				session.setPmid(pmid);
				session.setDateline(dateline);
				session.setMsgid(msgid);
				session.setContent(message.getContent());

				// Takes this session's unread count off the global unread counter, for example 5 -
				// 2 = 3.
				Prefs.putInt("unread_count_sms",
						Prefs.getInt("unread_count_sms", 0) - session.getUnreadCount());

				session.setShowStatus(0);
				SessionDao.saveByPmid(chatSession, session);

				EventCenter.getInstance().postSession(session);

				// Copies the server's ids and time onto the local row before saving, so the stored
				// copy matches the server.
				message.setPmid(pmid);
				message.setLastid(lastid);
				message.setDateline(dateline);
				message.setMsgId(msgid);
				message.inMsgState = IMessage.STATE_NORMAL;

				MessageHelper.saveMessage(chatSession.getApplicationContext(),
						message);

				// May start a fetch of missed messages, using the lastid and msgid just set.
				isConnect(message);

				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 2) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 2).sendToTarget();
			} else if (ret == 6) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 3) {
				handleNoFriend(position, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(e);
			// A failed parse marks the row failed only when it was read from the list before the
			// exception.
			if (message != null) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			}
		}
	}

	/**
	 * Marks the message as failed and lets the handler append a
	 * "not a friend" notice to the list.
	 * 
	 * @param position
	 * @param message
	 */
	public void handleNoFriend(int position, IMessage message) {
		message.inMsgState = IMessage.STATE_FAILURE;
		refreshHandler
				.obtainMessage(RefreshHandler.REFRESH_ITEM_NO_FRIEND, position,
						0).sendToTarget();
	}

	/**
	 * A connect flag of 1 means messages may be missing before this one, so they are fetched.
	 */
	public void isConnect(IMessage message) {
		if (message.getIsConnect() == 1) {
			getLoseMessages(message);
		}
	}

	/**
	 * Asks for up to 1000 messages after the given message's lastid, with flag 0. A null message
	 * sends nothing.
	 */
	public void getUnReceived(IMessage message) {
		if (message != null) {
			RequestParams params = new RequestParams();
			params.put("pmid", String.valueOf(message.getPmid()));
			params.put("flag", "0");
			params.put("lastid", String.valueOf(message.getLastid()));
			params.put("limit", "1000");

			httpClient.setCookieStore(Global.get().getCookie());
			httpClient.get("http://api.example/user/msg/get_private_msgv3", params,
					new GetLoseMessageReponse(message));
		}
	}

	/**
	 * Requests only the gap between the stored maximum id and this message. For example, msgId 20
	 * and maxMsgId 15 give a limit of 20 - 15 - 1 = 4 (ids 16 to 19).
	 */
	private void getLoseMessages(IMessage message) {
		RequestParams params = new RequestParams();
		params.put("pmid", String.valueOf(message.getPmid()));
		params.put("flag", "1");
		params.put("lastid", String.valueOf(message.getLastid()));
		params.put(
				"limit",
				String.valueOf(message.getMsgId() - message.getMaxMsgId() - 1));

		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://api.example/user/msg/get_private_msgv3", params,
				new GetLoseMessageReponse(message));
	}

	/**
	 * Same ret handling as handlerText, but it also takes the mtype returned by the server.
	 */
	void handlerShare(int position, JSONObject json) {
		IMessage message = null;
		try {
			message = (IMessage) dataList.get(position);
			int ret = json.getInt("ret");
			if (ret == 0) {
				JSONArray array = json.getJSONArray("result");
				JSONObject obj = array.getJSONObject(0);
				long dateline = obj.getLong("dateline");
				int lastid = obj.getInt("lastid");
				int pmid = obj.getInt("pmid");
				int msgid = obj.getInt("msgid");
				// A missing mtype key throws JSONException, which marks the row failed.
				int mtype = obj.getInt("mtype");

				SessionBean session = chatSession.getCurrentSession();

				session.setPmid(pmid);
				session.setDateline(dateline);
				session.setMsgid(msgid);
				session.setContent(message.getContent());

				Prefs.putInt("unread_count_sms",
						Prefs.getInt("unread_count_sms", 0) - session.getUnreadCount());

				session.setShowStatus(0);
				SessionDao.saveByPmid(chatSession, session);

				EventCenter.getInstance().postSession(session);

				message.setPmid(pmid);
				message.setLastid(lastid);
				message.setDateline(dateline);
				message.setMsgId(msgid);
				message.setMyType(mtype);
				message.inMsgState = IMessage.STATE_NORMAL;

				MessageHelper.saveMessage(chatSession.getApplicationContext(),
						message);

				isConnect(message);

				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 2) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 2).sendToTarget();
			} else if (ret == 6) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 3) {
				handleNoFriend(position, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(e);
			if (message != null) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			}
		}
	}

	/**
	 * Same ret handling as handlerText. On success it also stores the server's picture value and
	 * size, replacing the local file path.
	 */
	void handlerPhoto(final int position, JSONObject json) {

		IMessage message = null;
		try {
			message = (IMessage) dataList.get(position);
			int ret = json.getInt("ret");
			if (ret == 0) {
				JSONArray array = json.getJSONArray("result");
				JSONObject obj = array.getJSONObject(0);
				long dateline = obj.getLong("dateline");
				int lastid = obj.getInt("lastid");
				String picture = obj.getString("picture");
				int pmid = obj.getInt("pmid");
				int msgid = obj.getInt("msgid");
				int width = obj.getInt("width");
				int height = obj.getInt("height");

				SessionBean session = chatSession.getCurrentSession();
				Logger.debug(logTag, "session.getPmid():" + session.getPmid()) ;
				session.setPmid(pmid);
				session.setDateline(dateline);
				session.setMsgid(msgid);
				// The session summary becomes the user's nickname plus "sent a picture" rather
				// than the message content.
				session.setContent(Global.get().getUserinfo().getNickname()
						+ "发了一张图片");

				Prefs.putInt("unread_count_sms",
						Prefs.getInt("unread_count_sms", 0) - session.getUnreadCount());

				session.setShowStatus(0);
				SessionDao.saveByPmid(chatSession, session);

				EventCenter.getInstance().postSession(session);

				message.setPmid(pmid);
				message.setLastid(lastid);
				message.setDateline(dateline);
				message.setMsgId(msgid);
				message.setPicture(picture);
				message.inMsgState = IMessage.STATE_NORMAL;
				message.setWidth(width);
				message.setHeight(height);

				MessageHelper.saveMessage(chatSession.getApplicationContext(),
						message);

				isConnect(message);

				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 2) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 2).sendToTarget();
			} else if (ret == 6) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			} else if (ret == 3) {
				handleNoFriend(position, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(e);
			if (message != null) {
				message.inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						position, 0).sendToTarget();
			}
		}
	}

	void handlerAudio(int posotion, JSONObject obj) {

	}

	/**
	 * Scans from the end, where recent rows are, and returns the index of the first match. It
	 * returns -1 when nothing matches, including on an empty list. Every element is cast to
	 * IMessage.
	 */
	public int findIndexByUUID(String uuid) {
		int len = dataList.size() - 1;
		while (len >= 0) {
			IMessage msg = (IMessage) dataList.get(len);
			if (msg.inUUID.equals(uuid)) {
				break;
			} else {
				len--;
			}
		}
		return len;
	}

	public void destory() {

	}

	/**
	 * Applies list changes posted from the send and fetch paths. REFRESH_ITEM redraws row arg1,
	 * REFRESH_LIST_ITEM appends the list in obj, and REFRESH_ITEM_NO_FRIEND redraws row arg1 and
	 * then appends a notice row.
	 */
	static class RefreshHandler extends Handler {
		public final static int REFRESH_ITEM = 0;
		public final static int REFRESH_LIST_ITEM = 101;
		public final static int REFRESH_ITEM_NO_FRIEND = 102;

		/**
		 * A soft reference, so the service can be collected under memory pressure. Messages that
		 * arrive after that are ignored.
		 */
		private SoftReference serviceRef;

		public RefreshHandler(ChatSessionService service) {
			serviceRef = new SoftReference(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatSessionService service = (ChatSessionService) serviceRef.get();
			if (service != null) {
				if (msg.what == REFRESH_LIST_ITEM) {
					List list = (List) msg.obj;
					service.dataList.addAll(list);
					service.adapter.notifyDataSetChanged();
					service.listView.setSelection(service.dataList.size() - 1);
				} else if (msg.what == REFRESH_ITEM_NO_FRIEND) {
					service.adapter.updateItem(msg.arg1);

					// The notice row takes its pmid and recipient from the current session, with
					// showType 0 and empty content.
					SessionBean session = service.chatSession.getCurrentSession();
					IMessage message = service.createNoFriendMessage(
							0, session.getPmid(),
							session.getFuid(), "");
					service.dataList.add(message);
					service.adapter.notifyDataSetChanged();
					service.listView.setSelection(service.dataList.size() - 1);
				} else {
					service.adapter.updateItem(msg.arg1);
					// arg2 2 comes only from a ret of 2 in the reply handlers. The offline view is
					// shown only when the activity has one.
					if (msg.arg2 == 2 && service.chatSession.offlineView != null) {
						service.chatSession.offlineView.show();
					}
				}
			}
		}
	};

	/**
	 * Copies the four values into a new service as given. build checks none of them, and every
	 * send uses the list, list view, adapter and activity.
	 */
	public static class Builder {
		private List dataList;
		private ListView listView;
		private ChatSessionAdapter adapter;
		private ChatSession session;

		public Builder setActivity(ChatSession session) {
			this.session = session;
			return this;
		}

		public Builder setDataList(List dataList) {
			this.dataList = dataList;
			return this;
		}

		public Builder setListView(ListView listView) {
			this.listView = listView;
			return this;

		}

		public Builder setAdapter(ChatSessionAdapter adapter) {
			this.adapter = adapter;
			return this;
		}

		public ChatSessionService build() {
			ChatSessionService service = new ChatSessionService();
			service.chatSession = this.session;
			service.dataList = this.dataList;
			service.listView = this.listView;
			service.adapter = this.adapter;
			return service;
		}
	}

	/**
	 * Routes a send reply to the handler for the row's showType, finding the row by UUID. All
	 * processing happens inside parseResponse rather than in onSuccess.
	 */
	class MessageResponseHandler extends JsonHttpResponseHandler {

		private String uuid;

		public MessageResponseHandler(String uuid) {
			this.uuid = uuid;
		}

		@Override
		protected Object parseResponse(String responseBody) throws JSONException {
			Object object = super.parseResponse(responseBody);
			if (object != null && object instanceof JSONObject) {
				int postion = findIndexByUUID(uuid);
				// A row removed before the reply arrives is skipped silently.
				if (postion != -1) {
					IMessage message = (IMessage) dataList.get(postion);
					if (message.getShowType() == IMessage.TYPE_PHOTO) {
						handlerPhoto(postion, (JSONObject) object);
					} else if (message.getShowType() == IMessage.TYPE_AUDIO) {
						handlerAudio(postion, (JSONObject) object);
					} else if (message.getShowType() == IMessage.TYPE_SHARE) {
						Logger.debug(logTag,
								"share : " + ((JSONObject) object).toString());
						handlerShare(postion, (JSONObject) object);
					} else {
						handlerText(postion, (JSONObject) object);
					}
				}
			}
			return object;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// A transport failure marks the row failed and redraws it, if the row still exists.
			int postion = findIndexByUUID(uuid);
			if (postion != -1) {
				((IMessage) dataList.get(postion)).inMsgState = IMessage.STATE_FAILURE;
				refreshHandler.obtainMessage(RefreshHandler.REFRESH_ITEM,
						postion, 0).sendToTarget();
			}
		}
	}

	// response handler for get_private_msgv3 requests
	private class GetLoseMessageReponse extends JsonHttpResponseHandler {
		/**
		 * The message whose gap started the fetch; updateConnect is called on it after the fetched
		 * messages are saved.
		 */
		private IMessage message;

		public GetLoseMessageReponse(IMessage message) {
			this.message = message;
		}

		@Override
		protected Object parseResponse(String responseBody) throws JSONException {
			// On ret 0, parses result.data, sorts by msgId and saves the new messages. The last
			// entry then sets the session summary by type; photo summaries use the user's own
			// nickname for sent rows and the peer's for received ones, and audio leaves the
			// session unchanged.
			Object object = super.parseResponse(responseBody);
			if (object instanceof JSONObject) {
				JSONObject json = (JSONObject) object;
				int ret = json.getInt("ret");

				if (ret == 0) {
					json = json.getJSONObject("result");
					JSONArray array = json.getJSONArray("data");

					List messages = MessageHelper.parseMessages(array);
					if (messages != null && messages.size() > 0) {
						MessageHelper.sortByMsgId(messages);
						MessageHelper.saveNewMessages(chatSession
								.getApplicationContext(), messages);
						if (messages.size() == 0) {
							return object; // all were stored already: nothing to show
						}

						SessionBean session = chatSession.getCurrentSession();
						IMessage msg = (IMessage) messages.get(messages.size() - 1);
						if (msg.getShowType() == IMessage.TYPE_PHOTO) {

							session.setPmid(msg.getPmid());
							session.setDateline(msg.getDateline());
							session.setMsgid(msg.getMsgId());
							if (msg.isComMsg()) {
								session.setContent(Global.get().getUserinfo()
										.getNickname()
										+ "发了一张图片");
							} else {
								session.setContent(chatSession
										.getCurrentSession().getNickname()
										+ "发了一张图片");
							}
							SessionDao.saveByPmid(chatSession, session);

							EventCenter.getInstance().postSession(session);
						} else if (msg.getShowType() == IMessage.TYPE_AUDIO) {

						} else if (msg.getShowType() == IMessage.TYPE_SHARE) {
							session.setPmid(msg.getPmid());
							session.setDateline(msg.getDateline());
							session.setMsgid(msg.getMsgId());
							session.setContent(msg.getContent());
							SessionDao.saveByPmid(chatSession, session);

							EventCenter.getInstance().postSession(session);
						} else {
							session.setPmid(msg.getPmid());
							session.setDateline(msg.getDateline());
							session.setMsgid(msg.getMsgId());
							session.setContent(msg.getContent());
							SessionDao.saveByPmid(chatSession, session);
							
							EventCenter.getInstance().postSession(session);
						}

						// Stores the connect state for the triggering message once the missing
						// messages are saved.
						MessageHelper.updateConnect(chatSession
								.getApplicationContext(), message);
						// The fetched list is handed to RefreshHandler, which appends it to the
						// shown rows and scrolls to the end.
						Message msg2 = refreshHandler.obtainMessage();
						msg2.obj = messages;
						msg2.what = RefreshHandler.REFRESH_LIST_ITEM;
						refreshHandler.sendMessage(msg2);
					}
				}
			}
			return object;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}

		/**
		 * Kept empty; the reply has already been handled in parseResponse.
		 */
		@Override
		public void onSuccess(int statusCode, JSONObject response) {
		}

		@Override
		public void onFinish() {
		}
	}
}
