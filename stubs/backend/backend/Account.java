// The backend stand-in of this project: accounts area (guest registration, profile, daily
// check-in, push tags and client id).
package backend;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guest account belongs to a device: anonymousreg_v3 without uid finds the guest of the device
 * (UUID, else alias) or makes one with an empty nickname; with uid it completes that guest's
 * nickname and gender. Both open a session and set the cookie access_token.
 */
final class Account implements Area {

	static final String DEFAULT_FACE = "http://img.example/u/default_face.png";

	private final Store store;

	Account(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/user/member/anonymousreg_v3", this::anonymousRegister);
		router.register("/user/profile/detail_v2", this::profile);
		router.register("/user/profile/checkin", this::checkIn);
		router.register("/user/member/uploadGetuiTags", this::uploadTags);
		router.register("/user/member/uploadgetuicid", this::uploadClientId);
	}

	String anonymousRegister(Request request) throws JSONException {
		JSONObject user;
		int uid = request.intParam("uid", 0);
		if (uid > 0) {
			user = store.user(uid);
			if (user == null) {
				return Json.ret(1, "用户不存在");
			}
			String nickname = request.param("nickname", "").trim();
			if (!nickname.isEmpty()) {
				user.put("nickname", nickname);
			}
			int gender = request.intParam("gender", -1);
			if (gender == 0 || gender == 1) {
				user.put("gender", gender);
			}
		} else {
			String device = request.param("UUID", "");
			if (device.isEmpty()) {
				device = request.param("alias", "");
			}
			user = device.isEmpty() ? null : guestOfDevice(device);
			if (user == null) {
				user = newGuest(device, request.intParam("discuz_id", 0));
			}
		}
		for (String key : new String[] { "lat", "lng", "province", "city", "address", "appver", "marketid" }) {
			String value = request.param(key);
			if (value != null) {
				user.put(key, value);
			}
		}
		String token = store.openSession(user.getInt("uid"));
		request.setCookie("access_token", token);
		return Json.ok(loginResult(user, token));
	}

	private JSONObject guestOfDevice(String device) {
		for (JSONObject user : store.findAll("users", "device", device)) {
			if (user.optInt("reg_type") == 1) {
				return user;
			}
		}
		return null;
	}

	/** A new guest joins the categories' default boards and the board the app names. */
	private JSONObject newGuest(String device, int discuzId) throws JSONException {
		int uid = Math.max(store.nextId("users", "uid"), 100001);
		JSONArray joined = new JSONArray();
		for (JSONObject category : store.table("categories")) {
			JSONArray defaults = category.optJSONArray("default_discuz");
			for (int i = 0; defaults != null && i < defaults.length(); i++) {
				addOnce(joined, defaults.getInt(i));
			}
		}
		if (store.find("boards", "discuz_id", discuzId) != null) {
			addOnce(joined, discuzId);
		}
		JSONObject user = new JSONObject();
		user.put("uid", uid);
		user.put("nickname", "");
		user.put("gender", 0);
		user.put("face", DEFAULT_FACE);
		user.put("signature", "");
		user.put("uniqueID", String.valueOf(uid));
		user.put("have_unique_id", 0);
		user.put("regtime", Store.now());
		user.put("reg_type", 1);
		user.put("level", 1);
		user.put("gold", 0);
		user.put("join_discuz", joined);
		user.put("device", device);
		return store.insert("users", user);
	}

	private static void addOnce(JSONArray ids, int id) {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.optInt(i) == id) {
				return;
			}
		}
		ids.put(id);
	}

	/** The result of a registration or sign-in, as UserManager's handlers and UserinfoDao2 read it. */
	static JSONObject loginResult(JSONObject user, String token) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("uid", user.getInt("uid"));
		result.put("token", token);
		result.put("loginType", user.optInt("reg_type", 1));
		result.put("gender", user.optInt("gender"));
		result.put("nickname", user.optString("nickname"));
		result.put("face", user.optString("face", DEFAULT_FACE));
		result.put("signature", user.optString("signature"));
		result.put("uniqueID", user.optString("uniqueID"));
		result.put("level", user.optInt("level", 1));
		result.put("nlv", user.optInt("nutritionist"));
		result.put("authType", user.optString("auth_type"));
		result.put("qq_nickname", user.optString("qq_nickname"));
		result.put("qq_openid", user.optString("qq_openid"));
		result.put("qq_accesstoken", user.optString("qq_accesstoken"));
		JSONArray discuz = new JSONArray();
		JSONArray joined = user.optJSONArray("join_discuz");
		for (int i = 0; joined != null && i < joined.length(); i++) {
			discuz.put(String.valueOf(joined.get(i)));
		}
		result.put("discuz", discuz);
		return result;
	}

	/** fuid names whose profile; without it, the caller's own. */
	String profile(Request request) throws JSONException {
		JSONObject viewer = store.currentUser(request);
		int fuid = request.intParam("fuid", 0);
		JSONObject subject = fuid > 0 ? store.user(fuid) : viewer;
		if (subject == null) {
			return fuid > 0 ? Json.ret(Json.NO_DATA, "用户不存在") : Json.ret(Json.OFFLINE, "请先登录");
		}
		return Json.ok(profileOf(store, subject, viewer));
	}

	/** The profile as UserinfoDao.parseUserinfo reads it: user_info, isfollow, isfans, lists. */
	static JSONObject profileOf(Store store, JSONObject user, JSONObject viewer) throws JSONException {
		int uid = user.getInt("uid");
		int viewerUid = viewer == null ? 0 : viewer.getInt("uid");
		JSONObject info = new JSONObject();
		info.put("uid", uid);
		info.put("uniqueID", user.optString("uniqueID", String.valueOf(uid)));
		info.put("haveuniqueID", user.optInt("have_unique_id"));
		info.put("nickname", user.optString("nickname"));
		info.put("signature", user.optString("signature"));
		info.put("face", user.optString("face", DEFAULT_FACE));
		info.put("skin", user.optString("skin"));
		info.put("gender", user.optInt("gender"));
		info.put("age", user.optInt("age"));
		info.put("astro", user.optInt("astro"));
		info.put("regtime", user.optLong("regtime"));
		info.put("reg_type", user.optInt("reg_type", 1));
		info.put("qq_nickname", user.optString("qq_nickname"));
		info.put("identity", String.valueOf(user.optInt("identity")));
		info.put("authType", user.optString("auth_type"));
		info.put("level", user.optInt("level", 1));
		info.put("exp", user.optInt("exp"));
		info.put("dailyExp", user.optInt("daily_exp"));
		info.put("weekExp", user.optInt("week_exp"));
		info.put("nlv", user.optInt("nutritionist"));
		info.put("nlv_icon", user.optString("nlv_icon"));
		info.put("jifen", user.optInt("jifen"));
		info.put("gold", user.optInt("gold"));
		info.put("edit_gender", user.optInt("edit_gender"));
		JSONArray joined = user.optJSONArray("join_discuz");
		info.put("join_discuz", Json.join(joined, "_"));
		info.put("discuz_num", joined == null ? 0 : joined.length());
		info.put("game_num", joined == null ? 0 : joined.length());
		info.put("fans_num", store.findAll("follows", "fuid", uid).size());
		info.put("follows_num", store.findAll("follows", "uid", uid).size());
		List<JSONObject> topics = store.findAll("topics", "uid", uid);
		info.put("topic_num", topics.size());
		info.put("favorite_num", store.findAll("favorites", "uid", uid).size());
		List<JSONObject> photos = store.findAll("photos", "uid", uid);
		info.put("photo_num", photos.size());
		JSONArray photoList = new JSONArray();
		for (JSONObject photo : photos) {
			photoList.put(Json.pick(photo, "id", "url"));
		}
		info.put("photo_list", photoList);

		JSONObject result = new JSONObject();
		result.put("user_info", info);
		result.put("isfollow", follows(store, viewerUid, uid) ? 1 : 0);
		result.put("isfans", follows(store, uid, viewerUid) ? 1 : 0);
		JSONArray games = new JSONArray();
		for (int i = 0; joined != null && i < joined.length(); i++) {
			JSONObject board = store.find("boards", "discuz_id", joined.get(i));
			if (board != null) {
				games.put(Json.pick(board, "discuz_id", "discuz_name", "discuz_icon"));
			}
		}
		result.put("game_list", games);
		JSONArray topicList = new JSONArray();
		for (int i = topics.size() - 1; i >= 0 && topicList.length() < 3; i--) {
			JSONObject topic = topics.get(i);
			JSONObject item = new JSONObject();
			item.put("topic_id", topic.getInt("topic_id"));
			item.put("discuz_id", topic.getInt("discuz_id"));
			item.put("title", topic.optString("title"));
			item.put("content", Json.base64(topic.optString("content")));
			item.put("pictrue", topic.optString("picture"));
			item.put("width", topic.optInt("width"));
			item.put("height", topic.optInt("height"));
			item.put("dateline", topic.optLong("dateline"));
			item.put("reply_num", topic.optInt("reply_num"));
			item.put("tietype", topic.optInt("tietype"));
			item.put("level", user.optInt("level", 1));
			topicList.put(item);
		}
		result.put("topic_list", topicList);
		return result;
	}

	static boolean follows(Store store, int uid, int fuid) {
		for (JSONObject follow : store.findAll("follows", "uid", uid)) {
			if (follow.optInt("fuid") == fuid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Once a day: days counts the check-ins in a row and gold grows with it (5 a day, up to 35). A
	 * second check-in on the same day is refused with ret 1, which CheckInHandler leaves silent.
	 */
	String checkIn(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = user.getInt("uid");
		String today = LocalDate.now().toString();
		String yesterday = LocalDate.now().minusDays(1).toString();
		JSONObject last = null;
		for (JSONObject checkin : store.findAll("checkins", "uid", uid)) {
			last = checkin;
		}
		if (last != null && today.equals(last.optString("day"))) {
			return Json.ret(1, "今天已经签到过了");
		}
		int days = last != null && yesterday.equals(last.optString("day")) ? last.optInt("days") + 1 : 1;
		int gold = 5 * Math.min(days, 7);
		JSONObject checkin = new JSONObject();
		checkin.put("uid", uid);
		checkin.put("day", today);
		checkin.put("days", days);
		checkin.put("gold", gold);
		store.insert("checkins", checkin);
		user.put("gold", user.optInt("gold") + gold);
		JSONObject result = new JSONObject();
		result.put("days", days);
		result.put("gold", gold);
		return Json.ok(result);
	}

	/** ret 0 stored, 2 no uid (Global logs the codes). */
	String uploadTags(Request request) throws JSONException {
		JSONObject user = store.user(request.intParam("uid", 0));
		if (user == null) {
			return Json.ret(2, "no uid");
		}
		user.put("push_tags", request.param("tags", ""));
		return Json.ret(Json.OK, "ok");
	}

	/** ret 0 stored, 1 no client id, 2 no uid. */
	String uploadClientId(Request request) throws JSONException {
		String clientId = request.param("clientid", "");
		if (clientId.isEmpty()) {
			return Json.ret(1, "no clientid");
		}
		JSONObject user = store.user(request.intParam("uid", 0));
		if (user == null) {
			return Json.ret(2, "no uid");
		}
		user.put("push_cid", clientId);
		return Json.ret(Json.OK, "ok");
	}
}
