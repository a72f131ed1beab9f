/*
 * Sends chat-room messages optimistically and keeps each row's status in step with the server.
 * Each outgoing text or photo is appended to the shared message list with state 1 (sending) and a
 * random UUID, scrolled into view, then posted to the chat server. The response handler finds the
 * message again by that UUID, sets its state and server fields, and saves the newest message id in
 * preferences. RefreshHandler then redraws that single row. Photos are uploaded first, and the
 * send request is posted only after the upload succeeds.
 */
package com.zl.bulogame.ui;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.PhotoUploader;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.adapter.ChatRoomAdapter;
import com.zl.bulogame.util.Logger;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomService {

	private ChatRooms chatRooms;
	/**
	 * Raw list of ChatMessage shared with the adapter; the service appends to it and changes
	 * entries in place, and the adapter refreshes rows by their index in it.
	 */
	private List messages;
	private ListView listView;
	private ChatRoomAdapter adapter;
	String discuzId;
	AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
	/**
	 * Created in a field initializer, so the Handler binds to the Looper of the thread that
	 * constructs the service, and row refreshes posted to it run there.
	 */
	RefreshHandler refreshHandler = new RefreshHandler(this);

	public ChatRoomService() {
		// Read once at construction with a default of 39, so a later change to the preference is
		// not seen by this instance.
		discuzId = String.valueOf(Prefs.getInt("key_discuz_id", 39));
	}

	public void destory() {

	}

	// Message state: 0 = sent, 1 = sending, 2 = failed; show type: 1 = text, 2 = picture, 3 = audio
	private ChatMessage createMessage(int type, String content) {
		Userinfo userinfo = Global.get().getUserinfo();
		ChatMessage m = new ChatMessage();
		m.setUid(userinfo.getUid());
		m.setNickname(userinfo.getNickname());
		m.setFace(userinfo.getFace());
		m.setGender(userinfo.getGender());
		m.setContent(content);
		m.setComMsg(true);
		m.setShowType(type);
		m.setDateline(System.currentTimeMillis() / 1000);

		// The UUID lets a response callback find its message again even after other messages are
		// appended behind it.
		m.inMsgState = 1;
		m.inUUID = UUID.randomUUID().toString();

		// For pictures the local file path is kept, which resendPhotoMessage reads back to upload
		// the file again.
		if (type == 2) {
			m.setPicture(content);
		} else if (type == 3) {
			m.setAudio(content);
		} else {
			m.setContent(content);
		}
		return m;
	}

	// 发送文字消息
	public void sendTextMessage(final String roomId, final String content) {
		System.out.println("线程名称:" + Thread.currentThread().getName());
		ChatMessage m = createMessage(1, content);
		messages.add(m);
		adapter.notifyDataSetChanged();

		// Scrolls to the newest row; with one message the count is 1 and the selection is row 0.
		listView.setSelection(adapter.getCount() - 1);

		RequestParams params = new RequestParams();
		params.put("roomid", roomId);
		params.put("content", content);
		params.put("discuz_id", discuzId);
		params.put("jutt", String.valueOf(4));

		// The cookie store is set before each post so the request carries the current session
		// cookies.
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://chat.example/chatroom/sendmsg", params, new MessageResponseHandler(m.inUUID));
	}

	class MessageResponseHandler extends JsonHttpResponseHandler {

		private String uuid;

		public MessageResponseHandler(String uuid) {
			this.uuid = uuid;
		}

		@Override
		protected Object parseResponse(String responseBody) throws JSONException {
			// A null or non-object result, such as a JSON array, is returned untouched and leaves
			// the message in the sending state.
			Object json = super.parseResponse(responseBody);
			if (json == null || !(json instanceof JSONObject)) {
				// 返回值为空或这不是json类型
				return json;
			}
			int index = findIndexByUUID(uuid);
	    	// Returns -1 when no entry in the list carries this UUID, and the response is then
	    	// ignored.
	    	if(index == -1) return json;
	    	JSONObject j = (JSONObject) json;
	    	ChatMessage m = (ChatMessage) messages.get(index);
			if (m.getShowType() == 2) {
				handlerPhoto(index, (JSONObject) json);
			} else if (m.getShowType() == 3) {
				handlerAudio(index, (JSONObject) json);
			} else {
				handlerText(index, j);
			}

			// Runs after the per-type handler; a missing "ret" throws JSONException out of
			// parseResponse. On success the last id is saved under a key built from the stored
			// room id, for example room 7 gives "key_message_id_7".
			int ret = j.getInt("ret");
			if (ret == 0) {
				JSONObject result = j.getJSONObject("result");
				if (result.has("lastid")) {
					int lastid = result.getInt("lastid");
					int id = Prefs.getInt("key_chat_room_id", 0);
					String key = "key_message_id_" + id;
					Prefs.putInt(key, lastid);
				}
			}
			return json;
		}

		@Override
		public void onFailure(Throwable e, String content) {
			// A failed request marks the message as state 2 (failed) and redraws only its row.
			int index = findIndexByUUID(uuid);
	    	if(index != -1) {
	    		ChatMessage m = (ChatMessage) messages.get(index);
		    	m.inMsgState = 2;
		    	refreshHandler.obtainMessage(0, index, 0).sendToTarget();
	    	}
		}

	}

	/**
	 * Reuses the same message object and UUID, so the response updates the same row; index must be
	 * a valid position in messages.
	 */
	public void resendTextMessage(final String roomId, final int index) {
		ChatMessage m = (ChatMessage) messages.get(index);
		m.inMsgState = 1;
		adapter.refreshItemView(index);

		RequestParams params = new RequestParams();
		params.put("roomid", roomId);
		params.put("content", m.getContent());
		params.put("discuz_id", discuzId);
		params.put("jutt", String.valueOf(4));

		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://chat.example/chatroom/sendmsg", params, new MessageResponseHandler(m.inUUID));
	}

	// 发送图片消息
	public void sendPhotoMessage(final String roomId, final String path) {
		final ChatMessage m = createMessage(2, path);
		messages.add(m);
		adapter.notifyDataSetChanged();

		listView.setSelection(adapter.getCount() - 1);

		// The server receives the uploaded photo's URL, width and height, not the local path.
		PhotoUploader uploader = new PhotoUploader(chatRooms);
		uploader.setUploadUrl("http://chat.example/uploads/chatroom");

		uploader.upload(new File(path), new PhotoUploader.UploadListener() {
			@Override
			public void start() {
			}

			@Override
			public void success(Photo photo) {
				RequestParams params = new RequestParams();
				params.put("roomid", roomId);
				params.put("image", photo.getUrl());
				params.put("width", String.valueOf(photo.getWidth()));
				params.put("height", String.valueOf(photo.getHeight()));
				params.put("discuz_id", discuzId);
				params.put("jutt", String.valueOf(4));

				httpClient.setCookieStore(Global.get().getCookie());
				httpClient.post("http://chat.example/chatroom/sendmsg", params, new MessageResponseHandler(m.inUUID));
			}

			@Override
			public void failure(int statusCode, String content) {
				// The lookup only finds the row to redraw; the state is set on the captured
				// message itself.
				int index = findIndexByUUID(m.inUUID);
		    	if(index != -1) {
		    		m.inMsgState = 2;
		    		refreshHandler.obtainMessage(0, index, 0).sendToTarget();
		    	}
			}
		});

	}

	public void resendPhotoMessage(final String roomId, final int index) {
		final ChatMessage m = (ChatMessage) messages.get(index);
		m.inMsgState = 1;
		adapter.refreshItemView(index);

		PhotoUploader uploader = new PhotoUploader(chatRooms);
		uploader.setUploadUrl("http://chat.example/uploads/chatroom");

		uploader.upload(new File(m.getPicture()), new PhotoUploader.UploadListener() {
			@Override
			public void start() {
			}

			@Override
			public void success(Photo photo) {
				RequestParams params = new RequestParams();
				params.put("roomid", roomId);
				params.put("image", photo.getUrl());
				params.put("width", String.valueOf(photo.getWidth()));
				params.put("height", String.valueOf(photo.getHeight()));
				params.put("discuz_id", discuzId);
				params.put("jutt", String.valueOf(4));

				httpClient.setCookieStore(Global.get().getCookie());
				httpClient.post("http://chat.example/chatroom/sendmsg", params, new MessageResponseHandler(m.inUUID));
			}

			@Override
			public void failure(int statusCode, String content) {
				int index = findIndexByUUID(m.inUUID);
		    	if(index != -1) {
		    		m.inMsgState = 2;
		    		refreshHandler.obtainMessage(0, index, 0).sendToTarget();
		    	}
			}
		});
	}

	/**
	 * Posts online=-1 for the room; the plain handler ignores the response.
	 */
	public void sendOfflineMessage(final String roomId) {
		RequestParams params = new RequestParams();
		params.put("roomid", roomId);
		params.put("online", String.valueOf(-1));
		params.put("discuz_id", discuzId);

		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.post("http://chat.example/chatroom/setonline", params, new JsonHttpResponseHandler());
	}

	/**
	 * ret 0 applies the server's dateline and lastid and marks the message sent. ret 2 marks it
	 * failed and passes arg2=2, which shows the offline view. ret 6 marks it failed. Any other ret
	 * leaves the state at 1 (sending).
	 */
	void handlerText(int index, JSONObject json) {
		try {
			ChatMessage m = (ChatMessage) messages.get(index);
			int ret = json.getInt("ret");
			if(ret == 0) {
				JSONObject result = json.getJSONObject("result");
				long dateline = result.getLong("dateline");
				int lastid = result.getInt("lastid");
				m.setLastid(lastid);
				m.setDateline(dateline);

				m.inMsgState = 0;
				refreshHandler.obtainMessage(0, index, 0).sendToTarget();
			} else if (ret == 2) {
				m.inMsgState = 2;
				refreshHandler.obtainMessage(0, index, 2).sendToTarget();
			} else if (ret == 6) {
				m.inMsgState = 2;
				refreshHandler.obtainMessage(0, index, 0).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(e);
		}
	}

	/**
	 * Same codes as handlerText, but success also replaces the local path with the server's
	 * picture value. Here ret 2 passes arg2=0, so it does not show the offline view.
	 */
	void handlerPhoto(int index, JSONObject json) {
		try {
			ChatMessage m = (ChatMessage) messages.get(index);
			int ret = json.getInt("ret");
			if (ret == 0) {
				JSONObject result = json.getJSONObject("result");
				long dateline = result.getLong("dateline");
				int lastid = result.getInt("lastid");
				String picture = result.getString("picture");
				m.setLastid(lastid);
				m.setDateline(dateline);
				m.setPicture(picture);

				m.inMsgState = 0;
				refreshHandler.obtainMessage(0, index, 0).sendToTarget();
			} else if (ret == 2) {
				m.inMsgState = 2;
				refreshHandler.obtainMessage(0, index, 0).sendToTarget();
			} else if (ret == 6) {
				m.inMsgState = 2;
				refreshHandler.obtainMessage(0, index, 0).sendToTarget();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.log(e);
		}
	}

	void handlerAudio(int index, JSONObject json) {

	}

	/**
	 * 根据UUID获得List中对应的索引
	 */
	public int findIndexByUUID(String uuid) {
		if(!TextUtils.isEmpty(uuid)) {
			// Scans from the tail, where new messages are appended, and returns the last matching
			// position.
			int i = messages.size() - 1;
			for(; i >= 0; i--) {
				if(uuid.equals(((ChatMessage)messages.get(i)).inUUID)) {
					return i;
				}
			}
		}
		return -1;
	}

	static class RefreshHandler extends Handler {

		/**
		 * Once the soft reference is cleared, refresh messages are dropped without effect.
		 */
		private SoftReference serviceRef;

		public RefreshHandler(ChatRoomService roomService) {
			serviceRef = new SoftReference<ChatRoomService>(roomService);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatRoomService roomService = (ChatRoomService) serviceRef.get();
			if (roomService != null) {
				// arg1 carries the row index; arg2 equal to 2 also shows the activity's offline
				// view when one exists.
				roomService.adapter.refreshItemView(msg.arg1);
				if (msg.arg2 == 2 && roomService.chatRooms.offlineView != null) {
					roomService.chatRooms.offlineView.show();
				}
			}
		}

	}

	public static class Builder {

		private ChatRooms activity;
		private List dataList;
		private ListView listView;
		private ChatRoomAdapter adapter;

		public Builder setActivity(ChatRooms activity) {
			this.activity = activity;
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

		public Builder setAdapter(ChatRoomAdapter adapter) {
			this.adapter = adapter;
			return this;
		}

		/**
		 * Copies the collected references into a new service; any setter not called leaves its
		 * field null.
		 */
		public ChatRoomService build() {
			ChatRoomService service = new ChatRoomService();
			service.chatRooms = activity;
			service.messages = dataList;
			service.listView = listView;
			service.adapter = adapter;
			return service;
		}

	}
}
