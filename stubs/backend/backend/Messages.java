// The backend stand-in of this project: private messages area (one-to-one conversations, their
// history and list, hiding a conversation, chat photos, reporting a member) and the user's own
// notices (get_notify_v2).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation (table pm_sessions: pmid, uids [a, b], hidden_by [uid...]) holds the messages of
 * two users (table pm_messages). Each message has a lastid unique over all conversations and a
 * msgid counting up within its conversation (1, 2, 3...), which is how the app finds gaps. type 1
 * text, 2 photo, 4 a shared topic (mtype 1 topic, 2 web post; extends {discuz_id, topic_id, url}).
 * Sending to someone shows the conversation again to both sides if either had hidden it.
 */
final class Messages implements Area {

	private final Store store;

	Messages(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/user/msg/send_private_msgv3", this::send);
		router.register("/user/msg/shareTopic2msg", this::share);
		router.register("/user/msg/get_private_msgv3", this::history);
		router.register("/user/msg/get_private_sessionv3", this::sessions);
		router.register("/user/msg/hidePMSGsession", this::hide);
		router.register("api.example", "/uploads/chatroom", this::uploadPhoto);
		router.register("/user/member/jubao", this::report);
		router.register("/user/dynamic/get_notify_v2", this::notices);
	}

	/** pmid, fuid and content, or image with width and height (a photo uploaded before). */
	String send(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject to = store.user(request.intParam("fuid", 0));
		if (to == null || to.getInt("uid") == me.getInt("uid")) {
			return Json.ret(6, "发送失败");
		}
		JSONObject message = new JSONObject();
		String image = request.param("image", "");
		if (image.isEmpty()) {
			String content = request.param("content", "");
			if (content.trim().isEmpty()) {
				return Json.ret(6, "内容不能为空");
			}
			message.put("type", 1);
			message.put("content", content);
		} else {
			message.put("type", 2);
			message.put("content", "");
			message.put("picture", image);
			message.put("width", request.intParam("width", 0));
			message.put("height", request.intParam("height", 0));
		}
		message.put("mtype", 0);
		return Json.ok(new JSONArray().put(sent(post(me, to, message))));
	}

	/** A topic shared into a conversation: content is its title, mtype 1 topic or 2 web post. */
	String share(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject to = store.user(request.intParam("fuid", 0));
		int topicId = request.intParam("topic_id", 0);
		if (to == null || to.getInt("uid") == me.getInt("uid") || topicId <= 0) {
			return Json.ret(6, "分享失败");
		}
		JSONObject message = new JSONObject();
		message.put("type", 4);
		message.put("content", request.param("content", ""));
		message.put("mtype", request.intParam("mtype", 1) == 2 ? 2 : 1);
		JSONObject extend = new JSONObject();
		extend.put("discuz_id", request.intParam("discuz_id", 0));
		extend.put("topic_id", topicId);
		extend.put("url", request.param("url", ""));
		message.put("extends", extend);
		return Json.ok(new JSONArray().put(sent(post(me, to, message))));
	}

	/**
	 * pmid; flag 0: the messages after lastid, oldest first; flag 1: the newest ones before lastid
	 * (the gap the app found), oldest first; at most limit. ret 4 when there are none.
	 */
	String history(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject session = store.find("pm_sessions", "pmid", request.intParam("pmid", 0));
		if (session == null || !member(session, me.getInt("uid"))) {
			return Json.ret(Json.NO_DATA, "没有消息");
		}
		int lastid = request.intParam("lastid", 0);
		boolean older = request.intParam("flag", 0) == 1;
		int limit = Math.max(1, request.intParam("limit", 20));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject message : store.findAll("pm_messages", "pmid", session.getInt("pmid"))) {
			if (older ? message.getInt("lastid") < lastid : message.getInt("lastid") > lastid) {
				found.add(message);
			}
		}
		found.sort((a, b) -> Integer.compare(a.optInt("lastid"), b.optInt("lastid")));
		if (older && found.size() > limit) {
			found = found.subList(found.size() - limit, found.size());
		} else if (found.size() > limit) {
			found = found.subList(0, limit);
		}
		if (found.isEmpty()) {
			return Json.ret(Json.NO_DATA, "没有更多消息");
		}
		JSONArray data = new JSONArray();
		for (JSONObject message : found) {
			data.put(wire(message));
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return Json.ok(result);
	}

	/** The user's conversations that are not hidden, the latest message of each, newest first. */
	String sessions(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = me.getInt("uid");
		List<JSONObject> latest = new ArrayList<JSONObject>();
		for (JSONObject session : store.table("pm_sessions")) {
			if (!member(session, uid) || contains(session.optJSONArray("hidden_by"), uid)) {
				continue;
			}
			JSONObject last = null;
			for (JSONObject message : store.findAll("pm_messages", "pmid", session.getInt("pmid"))) {
				if (last == null || message.getInt("lastid") > last.getInt("lastid")) {
					last = message;
				}
			}
			if (last != null) {
				latest.add(last);
			}
		}
		latest.sort((a, b) -> Integer.compare(b.optInt("lastid"), a.optInt("lastid")));
		JSONArray result = new JSONArray();
		for (int i = 0; i < latest.size() && i < request.intParam("limit", 20); i++) {
			JSONObject last = latest.get(i);
			JSONObject item = Json.pick(last, "msgid", "pmid", "dateline", "uid", "fuid");
			item.put("content", last.getString("content"));
			item.put("funreadnum", 0);
			JSONObject from = store.user(last.getInt("uid"));
			JSONObject to = store.user(last.getInt("fuid"));
			item.put("nickname", from.optString("nickname"));
			item.put("face", from.optString("face"));
			item.put("gender", from.optInt("gender"));
			item.put("f_nickname", to.optString("nickname"));
			item.put("f_face", to.optString("face"));
			item.put("f_gender", to.optInt("gender"));
			result.put(item);
		}
		return Json.ok(result);
	}

	String hide(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONObject session = store.find("pm_sessions", "pmid", request.intParam("pmid", 0));
		if (session == null || !member(session, me.getInt("uid"))) {
			return Json.ret(1, "会话不存在");
		}
		if (!contains(session.optJSONArray("hidden_by"), me.getInt("uid"))) {
			session.append("hidden_by", me.getInt("uid"));
		}
		return Json.ok(null);
	}

	/** The photo of a chat message, kept on the image host; result {image, width, height, id}. */
	String uploadPhoto(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		Request.Part image = request.file("image");
		if (image == null || image.data.length == 0) {
			return Json.ret(1, "没有收到图片");
		}
		JSONObject photo = new JSONObject();
		photo.put("id", store.nextId("chat_photos", "id"));
		photo.put("uid", me.getInt("uid"));
		photo.put("image", "http://img.example/chat/" + photo.getInt("id") + ".png");
		photo.put("width", Images.SIZE);
		photo.put("height", Images.SIZE);
		store.insert("chat_photos", photo);
		return Json.ok(Json.pick(photo, "id", "image", "width", "height"));
	}

	/** Reports member uid (reason may be empty). */
	String report(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		if (store.user(request.intParam("uid", 0)) == null) {
			return Json.ret(1, "用户不存在");
		}
		JSONObject report = new JSONObject();
		report.put("reporter", me.getInt("uid"));
		report.put("uid", request.intParam("uid", 0));
		report.put("reason", request.param("reason", ""));
		report.put("ctime", Store.now());
		store.insert("member_reports", report);
		return Json.ok(null);
	}

	/**
	 * The user's notices (table user_notices; to_uid 0 is every user): type 0 text, 1 new
	 * follower (fuid), 2 reply to a topic (append {discuzid, tid}). flag 0 the newest, flag 1 the
	 * ones before msgid; 10 a page, newest first.
	 */
	String notices(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int before = request.intParam("flag", 0) == 1 ? request.intParam("msgid", 0) : 0;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject notice : store.table("user_notices")) {
			int to = notice.optInt("to_uid");
			if ((to == 0 || to == me.getInt("uid")) && (before <= 0 || notice.getInt("msgid") < before)) {
				found.add(notice);
			}
		}
		found.sort((a, b) -> Integer.compare(b.optInt("msgid"), a.optInt("msgid")));
		JSONArray data = new JSONArray();
		for (int i = 0; i < found.size() && i < 10; i++) {
			JSONObject notice = found.get(i);
			JSONObject item = Json.pick(notice, "type", "msgid", "fuid", "title", "content", "dateline");
			JSONObject from = store.user(notice.optInt("fuid"));
			item.put("nickname", from == null ? "" : from.optString("nickname"));
			item.put("face", from == null ? "" : from.optString("face"));
			item.put("gender", from == null ? 0 : from.optInt("gender"));
			JSONObject append = notice.optJSONObject("append");
			item.put("append", append == null ? "" : append.toString());
			data.put(item);
		}
		if (data.length() == 0) {
			return Json.ret(Json.NO_DATA, "没有更多通知");
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return Json.ok(result);
	}

	/** Stores message from me to the other user in their conversation (made on the first one). */
	private JSONObject post(JSONObject me, JSONObject to, JSONObject message) throws JSONException {
		int uid = me.getInt("uid");
		int fuid = to.getInt("uid");
		JSONObject session = null;
		for (JSONObject held : store.table("pm_sessions")) {
			if (member(held, uid) && member(held, fuid)) {
				session = held;
			}
		}
		if (session == null) {
			session = new JSONObject();
			session.put("pmid", store.nextId("pm_sessions", "pmid"));
			session.put("uids", new JSONArray().put(uid).put(fuid));
			store.insert("pm_sessions", session);
		}
		session.put("hidden_by", new JSONArray());
		int pmid = session.getInt("pmid");
		message.put("pmid", pmid);
		message.put("lastid", store.nextId("pm_messages", "lastid"));
		message.put("msgid", store.findAll("pm_messages", "pmid", pmid).size() + 1);
		message.put("uid", uid);
		message.put("fuid", fuid);
		message.put("dateline", Store.now());
		return store.insert("pm_messages", message);
	}

	/** What the sender gets back for the message it sent. */
	private static JSONObject sent(JSONObject message) throws JSONException {
		JSONObject item = Json.pick(message, "pmid", "lastid", "msgid", "dateline", "mtype", "width", "height");
		item.put("picture", message.optString("picture"));
		return item;
	}

	/** As MessageHelper.parseMessage reads it. */
	private static JSONObject wire(JSONObject message) throws JSONException {
		JSONObject item = Json.pick(message, "lastid", "pmid", "msgid", "uid", "fuid", "content", "dateline",
				"type", "mtype");
		item.put("picture", message.optString("picture"));
		item.put("picture_thumb", message.optString("picture"));
		item.put("width", message.optInt("width"));
		item.put("height", message.optInt("height"));
		if (message.has("extends")) {
			item.put("extends", message.getJSONObject("extends"));
		}
		return item;
	}

	private static boolean member(JSONObject session, int uid) {
		return contains(session.optJSONArray("uids"), uid);
	}

	private static boolean contains(JSONArray array, int value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optInt(i) == value) {
				return true;
			}
		}
		return false;
	}
}
