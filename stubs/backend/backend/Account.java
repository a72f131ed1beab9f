// The backend stand-in of this project: accounts area (guest registration, sign-in by account,
// QQ or WeChat, phone and email accounts, profile and its edits, daily check-in, coupons, push
// tags and client id).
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
		router.register("/user/member/authlogin", this::authLogin);
		router.register("/uploads/face", this::uploadFace);
		router.register("/user/member/checkphone", request -> smsCode(request, false));
		router.register("/user/member/getpasswordcode", request -> smsCode(request, true));
		router.register("/user/member/phonereg", this::phoneRegister);
		router.register("/user/member/resetpassword", this::resetPassword);
		router.register("/user/member/bindid", this::bindEmail);
		router.register("/user/member/forgotpass", this::forgotPassword);
		router.register("/user/member/setuniqueID", this::setUniqueId);
		router.register("/user/profile/edit_v2", this::editProfile);
		router.register("/user/member/loginout", this::logout);
		router.register("/activity/couponExchange", this::exchangeCoupon);
		router.register("api.weixin.example", "/sns/oauth2/access_token", this::wechatToken);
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

	/** fuid names whose profile (0 names nobody); without it, the caller's own. */
	String profile(Request request) throws JSONException {
		JSONObject viewer = store.currentUser(request);
		boolean named = request.param("fuid") != null;
		int fuid = request.intParam("fuid", 0);
		JSONObject subject = named ? store.user(fuid) : viewer;
		if (subject == null) {
			return named ? Json.ret(Json.NO_DATA, "用户不存在") : Json.ret(Json.OFFLINE, "请先登录");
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
		if (uid == viewerUid && user.has("username")) {
			info.put("username", user.optString("username"));
		}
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

	/**
	 * t "username": openid is the phone or email, access_token the md5 of the password; ret 1 when
	 * they don't match. t "qq" / "weixin" (and the old "tencentweibo"): the account that holds the
	 * openid, else a new one (reg_type 2); with uid, the openid is bound to the caller's account
	 * instead, ret 1 when another account holds it.
	 */
	String authLogin(Request request) throws JSONException {
		String way = request.param("t", "");
		String openId = request.param("openid", request.param("access_token", "")).trim();
		JSONObject user;
		if ("username".equals(way)) {
			user = store.find("users", "username", openId);
			if (user == null || !user.optString("password").equals(request.param("access_token", ""))) {
				return Json.ret(1, "账号或密码错误");
			}
		} else {
			if (openId.isEmpty()) {
				return Json.ret(1, "授权失败");
			}
			String key = "weixin".equals(way) ? "wx_openid" : "qq_openid";
			user = store.find("users", key, openId);
			String nickname = request.param("nickname", "").trim();
			if (request.intParam("uid", 0) > 0) {
				JSONObject current = store.currentUser(request);
				if (current == null) {
					return Json.ret(Json.OFFLINE, "请先登录");
				}
				if (user != null && user != current) {
					return Json.ret(1, "该账号已绑定其他用户");
				}
				user = current;
			} else if (user == null) {
				user = newGuest(request.param("alias", ""), request.intParam("discuz_id", 0));
				user.put("reg_type", 2);
				user.put("nickname", nickname.isEmpty() ? ("weixin".equals(way) ? "微信用户" : "QQ用户") + user.getInt("uid") : nickname);
				int gender = request.intParam("gender", -1);
				if (gender == 0 || gender == 1) {
					user.put("gender", gender);
				}
			}
			user.put(key, openId);
			user.put("weixin".equals(way) ? "wx_accesstoken" : "qq_accesstoken", request.param("access_token", ""));
			if (!"weixin".equals(way)) {
				user.put("qq_nickname", nickname.isEmpty() ? user.optString("nickname") : nickname);
			}
			if (user.optInt("reg_type", 1) == 2) {
				user.put("auth_type", "weixin".equals(way) ? "weixin" : "qq");
			}
		}
		String token = store.openSession(user.getInt("uid"));
		request.setCookie("access_token", token);
		return Json.ok(loginResult(user, token));
	}

	/**
	 * WeChat's own OAuth exchange (sign-in service stand-in): a code answers once; the openid is
	 * the WeChat user the code names (before its "."), the one user the SDK stand-in keeps per install.
	 */
	String wechatToken(Request request) throws JSONException {
		String code = request.param("code", "");
		if (code.isEmpty() || store.find("wechat_codes", "code", code) != null) {
			JSONObject error = new JSONObject();
			error.put("errcode", 40029);
			error.put("errmsg", "invalid code");
			return error.toString();
		}
		JSONObject used = new JSONObject();
		used.put("code", code);
		store.insert("wechat_codes", used);
		JSONObject token = new JSONObject();
		token.put("access_token", java.util.UUID.randomUUID().toString().replace("-", ""));
		token.put("expires_in", 7200);
		token.put("refresh_token", java.util.UUID.randomUUID().toString().replace("-", ""));
		token.put("openid", "wx" + Integer.toHexString(code.split("\\.")[0].hashCode()));
		token.put("scope", "snsapi_userinfo");
		return token.toString();
	}

	/** result.face: the new face, served by the image host. */
	String uploadFace(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		Request.Part image = request.file("image");
		if (image == null || image.data.length == 0) {
			return Json.ret(1, "没有收到图片");
		}
		int n = user.optInt("face_count") + 1;
		user.put("face_count", n);
		user.put("face", "http://img.example/u/" + user.getInt("uid") + "-" + n + ".png");
		JSONObject result = new JSONObject();
		result.put("face", user.getString("face"));
		return Json.ok(result);
	}

	static boolean validPhone(String phone) {
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * The SMS gateway's part: a 6-digit code kept for the phone (and printed, where the person
	 * running the stand-in reads it). ret 1 bad phone; ret 3 the phone is already registered
	 * (registration) or is not (password reset); result.phone.
	 */
	String smsCode(Request request, boolean forReset) throws JSONException {
		String phone = request.param("phone", "").trim();
		if (!validPhone(phone)) {
			return Json.ret(1, "手机号有误");
		}
		boolean registered = store.find("users", "username", phone) != null;
		if (registered != forReset) {
			return Json.ret(3, forReset ? "该手机号未注册" : "该手机号已注册");
		}
		String code = String.format("%06d", (int) (Math.random() * 1000000));
		JSONObject sms = new JSONObject();
		sms.put("phone", phone);
		sms.put("code", code);
		sms.put("time", Store.now());
		store.insert("sms_codes", sms);
		System.err.println("backend: sms to " + phone + ": 验证码 " + code);
		JSONObject result = new JSONObject();
		result.put("phone", phone);
		return Json.ok(result);
	}

	/** The newest code sent to the phone matches and is used up. */
	private boolean takeSmsCode(String phone, String code) {
		JSONObject last = null;
		for (JSONObject sms : store.findAll("sms_codes", "phone", phone)) {
			last = sms;
		}
		if (last == null || last.optBoolean("used") || !last.optString("code").equals(code)) {
			return false;
		}
		try {
			last.put("used", true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/**
	 * ret 3 wrong SMS code; else the phone becomes the name of the signed-in caller's account, as
	 * bindid does (a guest's, or a QQ / WeChat account's), or of a new account when there is no
	 * caller or the caller's account has a name already.
	 */
	String phoneRegister(Request request) throws JSONException {
		String phone = request.param("phone", "").trim();
		if (store.find("users", "username", phone) != null) {
			return Json.ret(1, "该手机号已注册");
		}
		if (!takeSmsCode(phone, request.param("smscode", "").trim())) {
			return Json.ret(3, "验证码错误");
		}
		JSONObject user = store.currentUser(request);
		if (user == null || user.has("username")) {
			user = newGuest(request.param("alias", ""), request.intParam("discuz_id", 0));
		}
		user.put("reg_type", 0);
		user.put("username", phone);
		user.put("password", request.param("password", ""));
		String token = store.openSession(user.getInt("uid"));
		request.setCookie("access_token", token);
		return Json.ok(loginResult(user, token));
	}

	/** ret 3 wrong SMS code; 0 the password is replaced. */
	String resetPassword(Request request) throws JSONException {
		String phone = request.param("phone", "").trim();
		JSONObject user = store.find("users", "username", phone);
		if (user == null || !takeSmsCode(phone, request.param("smscode", "").trim())) {
			return Json.ret(3, "验证码错误");
		}
		user.put("password", request.param("password", ""));
		return Json.ret(Json.OK, "ok");
	}

	/** Binds an email and password to the caller's account; ret 1 with the reason. */
	String bindEmail(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		String email = request.param("username", "").trim();
		if (!email.matches("^[\\w.-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]+$")) {
			return Json.ret(1, "邮箱格式不正确");
		}
		JSONObject holder = store.find("users", "username", email);
		if (holder != null && holder != user) {
			return Json.ret(1, "该邮箱已被使用");
		}
		if (request.param("password", "").isEmpty()) {
			return Json.ret(1, "请设置密码");
		}
		user.put("username", email);
		user.put("password", request.param("password"));
		user.put("reg_type", 0);
		return Json.ret(Json.OK, "绑定成功");
	}

	/** The reset mail goes to the outbox (mails); ret 1 when no account has the email. */
	String forgotPassword(Request request) throws JSONException {
		String email = request.param("username", "").trim();
		JSONObject user = store.find("users", "username", email);
		if (user == null) {
			return Json.ret(1, "该邮箱未注册");
		}
		JSONObject mail = new JSONObject();
		mail.put("to", email);
		mail.put("uid", user.getInt("uid"));
		mail.put("subject", "重设密码");
		mail.put("time", Store.now());
		store.insert("mails", mail);
		return Json.ret(Json.OK, "邮件已发出");
	}

	/** ret 1 taken by another, 2 not logged in, 3 changed once already. */
	String setUniqueId(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		String uniqueId = request.param("uniqueID", "").trim();
		if (user.optInt("have_unique_id") == 1) {
			return Json.ret(3, "达人号只能修改一次");
		}
		JSONObject holder = store.find("users", "uniqueID", uniqueId);
		if (uniqueId.isEmpty() || holder != null && holder != user) {
			return Json.ret(1, "该达人号已被使用");
		}
		user.put("uniqueID", uniqueId);
		user.put("have_unique_id", 1);
		return Json.ret(Json.OK, "ok");
	}

	/** Changes the fields sent (nickname, signature, age, gender, identity); ret 1 with the reason. */
	String editProfile(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		String nickname = request.param("nickname");
		if (nickname != null && nickname.trim().isEmpty()) {
			return Json.ret(1, "昵称不能为空");
		}
		String age = request.param("age");
		if (age != null && !age.trim().isEmpty() && !age.trim().matches("\\d{1,3}")) {
			return Json.ret(1, "年龄不正确");
		}
		if (nickname != null) {
			user.put("nickname", nickname.trim());
		}
		if (request.param("signature") != null) {
			user.put("signature", request.param("signature"));
		}
		if (age != null && !age.trim().isEmpty()) {
			user.put("age", Integer.parseInt(age.trim()));
		}
		int gender = request.intParam("gender", -1);
		if (gender == 0 || gender == 1) {
			user.put("gender", gender);
			user.put("edit_gender", 1);
		}
		if (request.param("identity") != null) {
			user.put("identity", request.intParam("identity", 0));
		}
		return Json.ret(Json.OK, "修改成功");
	}

	/** Ends the sessions whose token the request carries. */
	String logout(Request request) throws JSONException {
		for (String value : request.cookies().values()) {
			store.table("sessions").removeIf(session -> value.equals(session.optString("token")));
		}
		return Json.ret(Json.OK, "ok");
	}

	/**
	 * A coupon of the seed (coupons: code, gold) is good once: ret 0 result.gold and the gold is
	 * the caller's; 3 used already (msg), 4 no such code, 2 not logged in. result is always sent.
	 */
	String exchangeCoupon(Request request) throws JSONException {
		JSONObject empty = new JSONObject();
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.reply(Json.OFFLINE, "请先登录", empty);
		}
		String code = request.param("couponcode", "").trim();
		if (code.isEmpty()) {
			return Json.reply(1, "请输入兑换码", empty);
		}
		JSONObject coupon = store.find("coupons", "code", code.toUpperCase());
		if (coupon == null) {
			return Json.reply(4, "兑换码错误", empty);
		}
		if (coupon.optInt("used_by") > 0) {
			return Json.reply(3, "该兑换券已经使用过了", empty);
		}
		coupon.put("used_by", user.getInt("uid"));
		int gold = coupon.optInt("gold");
		user.put("gold", user.optInt("gold") + gold);
		JSONObject result = new JSONObject();
		result.put("gold", gold);
		return Json.ok(result);
	}
}
