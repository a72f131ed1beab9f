// The backend stand-in of this project: social area (follows and fans, photo wall and background
// wall, friends' feed, my topics, my favourites).
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on the tables that Account's profile reads: follows ({uid, fuid}: uid follows fuid),
 * photos ({id, uid, url, width, height}), favorites ({uid, topic_id[, dateline]}, which the
 * community's collect adds to) and topics. Lists of ids come as "1|2|" or "1,2,". Topics of the
 * anonymous board 39 show only to their writer.
 */
final class Social implements Area {

	static final int SECRET_BOARD = 39;
	static final int PAGE = 10;

	private final Store store;

	Social(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/user/friend/addfollow", this::addFollow);
		router.register("/user/friend/cancelfollow", this::cancelFollow);
		router.register("/user/friend/cancelfans", this::cancelFans);
		router.register("/user/friend/fans_list", this::fansList);
		router.register("/user/friend/follow_list", this::followList);
		router.register("/user/geo/get_uid_info", this::uidInfo);
		router.register("/user/friend/follows_dynamic_list", this::dynamicList);
		router.register("/user/friend/get_follows_dynamic", this::dynamics);
		router.register("/uploads/walls", this::uploadWall);
		router.register("/user/photo/walls", this::setWall);
		router.register("/user/photo/delphotow", this::deletePhotos);
		router.register("/user/trace/discuz", this::myTopics);
		router.register("/user/trace/delete_topic", this::deleteTopic);
		router.register("/user/favorite/my", this::myFavorites);
		router.register("/user/favorite/cancel_topic", this::cancelFavorites);
	}

	static List<Integer> ids(String text) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String piece : (text == null ? "" : text).split("[|,]")) {
			try {
				ids.add(Integer.parseInt(piece.trim()));
			} catch (NumberFormatException e) {
				// an empty piece after the last separator
			}
		}
		return ids;
	}

	/** ret 0 followed, 1 refused (oneself or already), 2 not logged in, 4 no such user. */
	String addFollow(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int fuid = request.intParam("fuid", 0);
		if (store.user(fuid) == null) {
			return Json.ret(Json.NO_DATA, "用户不存在");
		}
		int uid = me.getInt("uid");
		if (fuid == uid) {
			return Json.ret(1, "不能关注自己");
		}
		if (Account.follows(store, uid, fuid)) {
			return Json.ret(1, "已经关注过了");
		}
		JSONObject follow = new JSONObject();
		follow.put("uid", uid);
		follow.put("fuid", fuid);
		follow.put("dateline", Store.now());
		store.insert("follows", follow);
		return Json.ret(Json.OK, "关注成功");
	}

	/** I stop following each fuid given. */
	String cancelFollow(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		removeFollows(me.getInt("uid"), ids(request.param("fuid")), true);
		return Json.ret(Json.OK, "已取消关注");
	}

	/** Each fuid given stops following me (the fans screen's blacklist). */
	String cancelFans(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		removeFollows(me.getInt("uid"), ids(request.param("fuid")), false);
		return Json.ret(Json.OK, "已移除粉丝");
	}

	private void removeFollows(int me, List<Integer> others, boolean mine) {
		store.table("follows").removeIf(f -> mine ? f.optInt("uid") == me && others.contains(f.optInt("fuid"))
				: f.optInt("fuid") == me && others.contains(f.optInt("uid")));
	}

	/** The uids following fuid, newest first; ret 4 when none. */
	String fansList(Request request) throws JSONException {
		return uids(request.intParam("fuid", 0), "fuid", "uid");
	}

	/** The uids fuid follows, newest first; ret 4 when none. */
	String followList(Request request) throws JSONException {
		return uids(request.intParam("fuid", 0), "uid", "fuid");
	}

	private String uids(int fuid, String key, String other) {
		if (store.user(fuid) == null) {
			return Json.ret(Json.NO_DATA, "用户不存在");
		}
		JSONArray uids = new JSONArray();
		List<JSONObject> follows = store.findAll("follows", key, fuid);
		for (int i = follows.size() - 1; i >= 0; i--) {
			if (store.user(follows.get(i).optInt(other)) != null) {
				uids.put(follows.get(i).optInt(other));
			}
		}
		return uids.length() == 0 ? Json.ret(Json.NO_DATA, "暂无数据") : Json.ok(uids);
	}

	/** The cards of the uids given, as FansParser reads them: {data: [...]}. */
	String uidInfo(Request request) throws JSONException {
		JSONArray data = new JSONArray();
		for (int uid : ids(request.param("uids"))) {
			JSONObject user = store.user(uid);
			if (user == null) {
				continue;
			}
			JSONObject card = new JSONObject();
			card.put("uid", uid);
			card.put("gender", user.optInt("gender"));
			card.put("nickname", user.optString("nickname"));
			card.put("face", user.optString("face", Account.DEFAULT_FACE));
			card.put("signature", user.optString("signature"));
			card.put("fans_num", store.findAll("follows", "fuid", uid).size());
			card.put("follows_num", store.findAll("follows", "uid", uid).size());
			card.put("level", user.optInt("level", 1));
			card.put("astro", user.optInt("astro"));
			data.put(card);
		}
		if (data.length() == 0) {
			return Json.ret(Json.NO_DATA, "暂无数据");
		}
		JSONObject result = new JSONObject();
		result.put("data", data);
		return Json.ok(result);
	}

	/** The latest topic a user wrote that others may see, or null. */
	private JSONObject latestTopic(int uid) {
		JSONObject latest = null;
		for (JSONObject topic : store.findAll("topics", "uid", uid)) {
			if (topic.optInt("discuz_id") != SECRET_BOARD
					&& (latest == null || topic.optLong("dateline") >= latest.optLong("dateline"))) {
				latest = topic;
			}
		}
		return latest;
	}

	/** The people I follow who wrote something, with the time of their latest topic. */
	String dynamicList(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray seqs = new JSONArray();
		for (JSONObject follow : store.findAll("follows", "uid", me.getInt("uid"))) {
			JSONObject latest = latestTopic(follow.optInt("fuid"));
			if (latest != null) {
				JSONObject seq = new JSONObject();
				seq.put("uid", follow.optInt("fuid"));
				seq.put("dateline", latest.optLong("dateline"));
				seqs.put(seq);
			}
		}
		return seqs.length() == 0 ? Json.ret(Json.NO_DATA, "关注的人还没有动态") : Json.ok(seqs);
	}

	/** Each given user's latest topic, as FollowDao.parseFollows reads it. */
	String dynamics(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		JSONArray items = new JSONArray();
		for (int uid : ids(request.param("uids"))) {
			JSONObject user = store.user(uid);
			JSONObject topic = user == null ? null : latestTopic(uid);
			if (topic == null) {
				continue;
			}
			JSONObject board = store.find("boards", "discuz_id", topic.optInt("discuz_id"));
			JSONObject item = new JSONObject();
			item.put("mtype", 1);
			item.put("uid", uid);
			item.put("nickname", user.optString("nickname"));
			item.put("face", user.optString("face", Account.DEFAULT_FACE));
			item.put("gender", user.optInt("gender"));
			item.put("level", user.optInt("level", 1));
			item.put("score", user.optInt("exp"));
			item.put("topic_id", topic.getInt("topic_id"));
			item.put("title", topic.optString("title"));
			item.put("content", Json.base64(topic.optString("content")));
			item.put("pic", topic.optString("picture"));
			item.put("width", topic.optInt("width"));
			item.put("height", topic.optInt("height"));
			item.put("dateline", topic.optLong("dateline"));
			item.put("discuz_id", topic.optInt("discuz_id"));
			item.put("discuz_name", board == null ? "" : board.optString("discuz_name"));
			item.put("replay_count", topic.optInt("reply_num"));
			item.put("floor", 1);
			items.put(item);
		}
		return items.length() == 0 ? Json.ret(Json.NO_DATA, "暂无动态") : Json.ok(items);
	}

	/**
	 * A picture for my photo wall (multipart field image): kept in my photos with its size, and
	 * answered as {image, width, height, id}. ret 1 when the file is not a picture.
	 */
	String uploadWall(Request request) throws Exception {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		Request.Part file = request.file("image");
		BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.data));
		if (image == null) {
			return Json.ret(1, "图片格式不对");
		}
		int uid = me.getInt("uid");
		int id = store.nextId("photos", "id");
		JSONObject photo = new JSONObject();
		photo.put("id", id);
		photo.put("uid", uid);
		photo.put("url", "http://img.example/p/" + uid + "-" + id + ".jpg");
		photo.put("width", image.getWidth());
		photo.put("height", image.getHeight());
		store.insert("photos", photo);
		JSONObject result = new JSONObject();
		result.put("image", photo.getString("url"));
		result.put("width", image.getWidth());
		result.put("height", image.getHeight());
		result.put("id", id);
		return Json.ok(result);
	}

	/** Makes a picture of mine my background wall (skin). */
	String setWall(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		String image = request.param("image", "");
		JSONObject photo = store.find("photos", "url", image);
		if (photo == null || photo.optInt("uid") != me.getInt("uid")) {
			return Json.ret(1, "图片不存在");
		}
		me.put("skin", image);
		me.put("skin_width", request.intParam("width", photo.optInt("width")));
		me.put("skin_height", request.intParam("height", photo.optInt("height")));
		return Json.ok(Json.pick(me, "skin", "skin_width", "skin_height"));
	}

	/** Deletes the photos of mine whose ids are given. */
	String deletePhotos(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = me.getInt("uid");
		List<Integer> ids = ids(request.param("id"));
		if (!store.table("photos").removeIf(p -> p.optInt("uid") == uid && ids.contains(p.optInt("id")))) {
			return Json.ret(1, "图片不存在");
		}
		return Json.ret(Json.OK, "删除成功");
	}

	/** One page of a list newest first: flag 1 continues after the item whose lastid is given. */
	private static JSONArray page(List<JSONObject> items, Request request) {
		int start = 0;
		if ("1".equals(request.param("flag"))) {
			int lastId = request.intParam("lastid", 0);
			start = items.size();
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).optInt("lastid") == lastId) {
					start = i + 1;
					break;
				}
			}
		}
		JSONArray page = new JSONArray();
		for (int i = start; i < items.size() && page.length() < PAGE; i++) {
			page.put(items.get(i));
		}
		return page;
	}

	private JSONObject topicItem(JSONObject topic, long dateline) throws JSONException {
		JSONObject board = store.find("boards", "discuz_id", topic.optInt("discuz_id"));
		JSONObject item = new JSONObject();
		item.put("lastid", topic.getInt("topic_id"));
		item.put("topic_id", topic.getInt("topic_id"));
		item.put("discuz_id", topic.optInt("discuz_id"));
		item.put("discuz_name", board == null ? "" : board.optString("discuz_name"));
		item.put("discuz_icon", board == null ? "" : board.optString("discuz_icon"));
		item.put("type", 1);
		item.put("title", topic.optString("title"));
		item.put("dateline", dateline);
		return item;
	}

	/** The topics fuid wrote, newest first, as MyTopic reads them; lastid is the topic id. */
	String myTopics(Request request) throws JSONException {
		JSONObject viewer = store.currentUser(request);
		int fuid = request.intParam("fuid", 0);
		if (store.user(fuid) == null) {
			return Json.ret(Json.NO_DATA, "用户不存在");
		}
		boolean own = viewer != null && viewer.getInt("uid") == fuid;
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject topic : store.findAll("topics", "uid", fuid)) {
			if (!own && topic.optInt("discuz_id") == SECRET_BOARD) {
				continue;
			}
			JSONObject item = topicItem(topic, topic.optLong("dateline"));
			item.put("extras", topic.optInt("reply_num"));
			JSONObject info = new JSONObject();
			info.put("tietype", topic.optInt("tietype"));
			info.put("reply_num", topic.optInt("reply_num"));
			info.put("content", Json.base64(topic.optString("content")));
			item.put("topic_info", info);
			items.add(item);
		}
		items.sort((a, b) -> Long.compare(b.optLong("dateline"), a.optLong("dateline")));
		return Json.ok(page(items, request));
	}

	/** Deletes a topic of mine (id is its lastid, the topic id), with its favourites. */
	String deleteTopic(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int id = request.intParam("id", 0);
		JSONObject topic = store.find("topics", "topic_id", id);
		if (topic == null || topic.optInt("uid") != me.getInt("uid")) {
			return Json.ret(1, "帖子不存在");
		}
		store.table("topics").remove(topic);
		store.table("favorites").removeIf(f -> f.optInt("topic_id") == id);
		return Json.ret(Json.OK, "删除成功");
	}

	/** The topics I collected, the latest collected first; lastid is the topic id. */
	String myFavorites(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		List<JSONObject> items = new ArrayList<JSONObject>();
		Set<Integer> seen = new HashSet<Integer>();
		List<JSONObject> favorites = store.findAll("favorites", "uid", me.getInt("uid"));
		for (int i = favorites.size() - 1; i >= 0; i--) {
			JSONObject topic = store.find("topics", "topic_id", favorites.get(i).optInt("topic_id"));
			if (topic == null || !seen.add(topic.getInt("topic_id"))) {
				continue;
			}
			JSONObject item = topicItem(topic, favorites.get(i).optLong("dateline", topic.optLong("dateline")));
			JSONObject writer = store.user(topic.optInt("uid"));
			boolean secret = topic.optInt("discuz_id") == SECRET_BOARD;
			item.put("uid", secret ? 0 : topic.optInt("uid"));
			item.put("nickname", secret || writer == null ? "匿名" : writer.optString("nickname"));
			items.add(item);
		}
		return Json.ok(page(items, request));
	}

	/** Removes the topics given (ids, "3" or "3|4|") from my favourites. */
	String cancelFavorites(Request request) throws JSONException {
		JSONObject me = store.currentUser(request);
		if (me == null) {
			return Json.ret(Json.OFFLINE, "请先登录");
		}
		int uid = me.getInt("uid");
		List<Integer> ids = ids(request.param("ids"));
		if (!store.table("favorites").removeIf(f -> f.optInt("uid") == uid && ids.contains(f.optInt("topic_id")))) {
			return Json.ret(1, "没有收藏这个帖子");
		}
		return Json.ret(Json.OK, "已取消收藏");
	}
}
