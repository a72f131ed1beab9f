// The backend stand-in of this project: the boards' chat rooms (history, sending text and photos,
// leaving) and the boards' member lists.
package backend;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each board has one room (table chatrooms: chatroomid, discuz_id; a board's head gives its id,
 * the board's id unless the board names another); its messages are the table chatroom_msgs, numbered by lastid, oldest first. Uploaded photos get an address on the image
 * host. Who is in a room is kept in chatroom_online.
 */
final class ChatRoom implements Area {

	static final int MEMBERS_PAGE = 25;

	private final Store store;

	ChatRoom(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/chatroom/getmsg", this::history);
		router.register("/chatroom/sendmsg", this::send);
		router.register("/uploads/chatroom", this::upload);
		router.register("/chatroom/setonline", this::setOnline);
		router.register("/game/unionpeople_v3", this::members);
	}

	/** flag=0: the latest limit messages; flag=1: the limit messages before lastid; oldest first. */
	String history(Request request) throws JSONException {
		int roomId = request.intParam("roomid", 0);
		if (store.find("chatrooms", "chatroomid", roomId) == null) {
			return Json.ret(1, "no such room");
		}
		int limit = Math.max(1, request.intParam("limit", 10));
		int before = request.intParam("flag", 0) == 1 ? request.intParam("lastid", 0) : Integer.MAX_VALUE;
		List<JSONObject> older = new ArrayList<JSONObject>();
		for (JSONObject message : store.findAll("chatroom_msgs", "roomid", roomId)) {
			if (message.getInt("lastid") < before) {
				older.add(message);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject message : older.subList(Math.max(0, older.size() - limit), older.size())) {
			list.put(Json.pick(message, "lastid", "uid", "gender", "nickname", "face", "content", "picture", "width",
					"height", "audio", "dateline", "type"));
		}
		return Json.ok(list);
	}

	/** A text (content) or photo (image, width, height) message from the signed-in user. */
	String send(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		int roomId = request.intParam("roomid", 0);
		if (store.find("chatrooms", "chatroomid", roomId) == null) {
			return Json.ret(1, "no such room");
		}
		String image = request.param("image", "");
		String content = request.param("content", "");
		if (image.isEmpty() && content.trim().isEmpty()) {
			return Json.ret(1, "内容不能为空");
		}
		JSONObject message = new JSONObject();
		message.put("lastid", store.nextId("chatroom_msgs", "lastid"));
		message.put("roomid", roomId);
		message.put("uid", user.getInt("uid"));
		message.put("gender", user.optInt("gender"));
		message.put("nickname", user.optString("nickname"));
		message.put("face", user.optString("face", Account.DEFAULT_FACE));
		message.put("content", image.isEmpty() ? content : "");
		message.put("picture", image);
		message.put("width", request.intParam("width", 0));
		message.put("height", request.intParam("height", 0));
		message.put("audio", "");
		message.put("type", image.isEmpty() ? 1 : 2);
		message.put("dateline", Store.now());
		store.insert("chatroom_msgs", message);
		online(roomId, user.getInt("uid"), 1);
		return Json.ok(Json.pick(message, "lastid", "dateline", "picture"));
	}

	/** Keeps the photo's size and gives it an address on the image host. */
	String upload(Request request) throws Exception {
		if (store.currentUser(request) == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		Request.Part part = request.file("image");
		if (part == null || part.data.length == 0) {
			return Json.ret(1, "no image");
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(part.data));
		if (image == null) {
			return Json.ret(1, "not an image");
		}
		int id = store.nextId("chatroom_photos", "id");
		JSONObject photo = new JSONObject();
		photo.put("id", id);
		photo.put("image", "http://img.example/chatroom/" + id + ".jpg");
		photo.put("width", image.getWidth());
		photo.put("height", image.getHeight());
		store.insert("chatroom_photos", photo);
		return Json.ok(photo);
	}

	/** online=-1 when the user leaves the room's screen. */
	String setOnline(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		online(request.intParam("roomid", 0), user.getInt("uid"), request.intParam("online", 1));
		return Json.ok(new JSONObject());
	}

	private void online(int roomId, int uid, int state) throws JSONException {
		for (JSONObject record : store.findAll("chatroom_online", "uid", uid)) {
			if (record.getInt("roomid") == roomId) {
				record.put("online", state);
				return;
			}
		}
		store.insert("chatroom_online", new JSONObject().put("roomid", roomId).put("uid", uid).put("online", state));
	}

	/** The board's members (users who joined it), newest first, 25 a page from page 1. */
	String members(Request request) throws JSONException {
		int discuzId = request.intParam("discuz_id", 0);
		int page = Math.max(1, request.intParam("page", 1));
		List<JSONObject> members = new ArrayList<JSONObject>();
		List<JSONObject> users = store.table("users");
		for (int i = users.size() - 1; i >= 0; i--) {
			if (Community.joined(users.get(i), discuzId)) {
				members.add(users.get(i));
			}
		}
		int from = (page - 1) * MEMBERS_PAGE;
		if (from >= members.size()) {
			return Json.ret(Json.NO_DATA, "no members");
		}
		JSONArray list = new JSONArray();
		for (JSONObject user : members.subList(from, Math.min(members.size(), from + MEMBERS_PAGE))) {
			JSONObject member = new JSONObject();
			member.put("uid", user.getInt("uid"));
			member.put("nickname", user.optString("nickname"));
			member.put("face", user.optString("face", Account.DEFAULT_FACE));
			member.put("signature", user.optString("signature"));
			member.put("level", Math.max(1, Math.min(16, user.optInt("level", 1))));
			member.put("nutrition_level", user.optInt("nutritionist"));
			list.put(member);
		}
		return Json.ok(list);
	}
}
