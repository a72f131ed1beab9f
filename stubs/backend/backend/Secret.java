// The backend stand-in of this project: the anonymous "secret" board (discuz 39): its feed, posts,
// threads, replies, likes, favourites and reports, and the list of my own secret posts.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A secret post is a topic of board 39 (table topics) that shows an anonymous name and face (a
 * drawable of the app, by name) instead of its author's; its replies are rows of the table replies
 * (floor 1 is the post itself) with their own anonymous name and face. Likes (likes: uid,
 * topic_id, tie_id), favourites (favorites) and reports (reports) are kept as for the other boards,
 * so the community's own handlers of the same calls agree with these; zan_num and a post's
 * favourites count are the seeded base plus what those tables hold.
 */
final class Secret implements Area {

	static final int BOARD = 39;
	static final int PAGE = 10;

	private final Store store;

	Secret(Store store) {
		this.store = store;
	}

	@Override
	public void register(Router router) {
		router.register("/category/getdiscuz_haha_cache_v1", this::feed);
		router.register("mh.app.example", "/topic/like", this::like);
		router.register("mh.app.example", "/invitaion/jubao", this::report);
		router.register("/user/favorite/add_topic_haha", this::favourite);
		router.register("/invitaion/add_haha", this::post);
		router.register("/user/trace/haha", this::mine);
		router.register("/user/trace/delete_haha", this::delete);
		router.register("/invitaion/get_tie_item_haha", this::thread);
		router.register("/invitaion/reply_haha", this::reply);
	}

	/** The board's posts, newest first (hot=1: most liked and replied first), ten a page. */
	String feed(Request request) throws JSONException {
		int discuzId = request.intParam("discuz_id", BOARD);
		List<JSONObject> posts = new ArrayList<JSONObject>(store.findAll("topics", "discuz_id", discuzId));
		posts.removeIf(post -> post.optInt("state") == -1);
		boolean hot = request.intParam("hot", 0) == 1;
		if (hot) {
			posts.sort((a, b) -> score(b) != score(a) ? score(b) - score(a) : b.optInt("topic_id") - a.optInt("topic_id"));
		} else {
			posts.sort((a, b) -> b.optInt("topic_id") - a.optInt("topic_id"));
		}
		int page = Math.max(0, request.intParam("page", 0));
		int lastId = request.intParam("lastid", 0);
		List<JSONObject> shown = new ArrayList<JSONObject>();
		if (hot || lastId <= 0) {
			shown = posts.subList(Math.min(posts.size(), page * PAGE), Math.min(posts.size(), (page + 1) * PAGE));
		} else {
			for (JSONObject post : posts) {
				if (post.getInt("topic_id") < lastId && shown.size() < PAGE) {
					shown.add(post);
				}
			}
		}
		if (shown.isEmpty() && page > 0) {
			return Json.ret(Json.NO_DATA, "no more");
		}
		JSONArray list = new JSONArray();
		for (JSONObject post : shown) {
			list.put(feedItem(post));
		}
		JSONObject result = new JSONObject();
		result.put("page", page);
		JSONObject board = store.find("boards", "discuz_id", discuzId);
		JSONArray labels = board == null ? null : board.optJSONArray("label");
		result.put("label", labels == null ? new JSONArray() : labels);
		JSONObject ad = store.find("secret_adverts", "discuz_id", discuzId);
		result.put("discuz_ad", ad == null ? new JSONObject() : Json.pick(ad, "url", "width", "height", "extend"));
		result.put("topic_list", list);
		return Json.ok(result);
	}

	private static int score(JSONObject post) {
		return post.optInt("zan_num") + post.optInt("reply_num");
	}

	/** The row as this board shows it: a row written elsewhere gets its author's anonymous name and face. */
	private JSONObject masked(JSONObject row) throws JSONException {
		JSONObject user = store.user(row.optInt("uid"));
		if (row.has("nickname") || user == null) {
			return row;
		}
		JSONObject copy = new JSONObject(row.toString());
		anonymous(copy, user);
		return copy;
	}

	/** One post as FragmentSecret.parseServerResponse reads it. */
	private JSONObject feedItem(JSONObject post) throws JSONException {
		post = masked(post);
		JSONObject item = new JSONObject();
		int id = post.getInt("topic_id");
		item.put("topic_id", id);
		item.put("sort_id", id);
		item.put("state", post.optInt("state"));
		item.put("title", post.optString("title"));
		item.put("content", Json.base64(post.optString("content")));
		JSONObject last = lastReply(id);
		item.put("last_reply_content", last == null ? "" : last.optString("content"));
		item.put("last_reply_time", last == null ? post.optLong("dateline") : last.optLong("dateline"));
		item.put("zan_num", zans(post, id));
		item.put("like_num", collects(post));
		item.put("reply_num", post.optInt("reply_num"));
		item.put("read_num", post.optInt("read_num"));
		item.put("nickname", post.optString("nickname"));
		item.put("face", post.optString("face"));
		item.put("gender", post.optInt("gender"));
		item.put("age", post.optInt("age"));
		item.put("location", post.optString("location"));
		String picture = post.optString("picture");
		item.put("pic", picture);
		item.put("ispic", picture.isEmpty() ? 0 : 1);
		item.put("width", post.optInt("width"));
		item.put("height", post.optInt("height"));
		item.put("topic_type", post.optInt("tietype"));
		item.put("jinhua", 0);
		item.put("is_audio", 0);
		item.put("is_top", 0);
		item.put("is_award", 0);
		item.put("is_vote", 0);
		item.put("viptype", 0);
		return item;
	}

	private JSONObject lastReply(int topicId) {
		List<JSONObject> replies = store.findAll("replies", "topic_id", topicId);
		return replies.isEmpty() ? null : replies.get(replies.size() - 1);
	}

	/** The row's likes: its seeded zan_num and those in likes. */
	private int zans(JSONObject row, int tieId) {
		return row.optInt("zan_num") + store.findAll("likes", "tie_id", tieId).size();
	}

	private int collects(JSONObject post) {
		return post.optInt("collect_num") + store.findAll("favorites", "topic_id", post.optInt("topic_id")).size();
	}

	/** As the secret screens read it: {status, msg, content:{floor}}; a second like is refused. */
	String like(Request request) throws JSONException {
		int topicId = request.intParam("topic_id", 0);
		int floor = request.intParam("floor", 0);
		JSONObject content = new JSONObject().put("floor", floor);
		JSONObject answer = new JSONObject().put("content", content);
		JSONObject user = store.currentUser(request);
		JSONObject post = store.find("topics", "topic_id", topicId);
		if (user == null) {
			return answer.put("status", Json.OFFLINE).put("msg", "not logged in").toString();
		}
		if (post == null) {
			return answer.put("status", 1).put("msg", "no such topic").toString();
		}
		if (floor != topicId && store.find("replies", "reply_id", floor) == null) {
			return answer.put("status", 11).put("msg", "no such floor").toString();
		}
		for (JSONObject like : store.findAll("likes", "tie_id", floor)) {
			if (like.optInt("uid") == user.getInt("uid")) {
				return answer.put("status", 1).put("msg", "liked already").toString();
			}
		}
		store.insert("likes", new JSONObject().put("uid", user.getInt("uid")).put("topic_id", topicId).put("tie_id", floor));
		return answer.put("status", Json.OK).put("msg", "ok").toString();
	}

	String report(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		if (store.find("topics", "topic_id", request.intParam("topic_id", 0)) == null) {
			return Json.ret(1, "no such topic");
		}
		store.insert("reports", new JSONObject().put("uid", user.getInt("uid"))
				.put("discuz_id", request.intParam("discuz_id", 0)).put("topic_id", request.intParam("topic_id", 0))
				.put("type", request.intParam("type", 0)).put("dateline", Store.now()));
		return Json.ok(new JSONObject());
	}

	/** {ret, msg, result:{topic_id}}; a post is collected once per user. */
	String favourite(Request request) throws JSONException {
		int topicId = request.intParam("topic_id", 0);
		JSONObject result = new JSONObject().put("topic_id", topicId);
		JSONObject user = store.currentUser(request);
		JSONObject post = store.find("topics", "topic_id", topicId);
		if (user == null) {
			return Json.reply(Json.OFFLINE, "not logged in", result);
		}
		if (post == null) {
			return Json.reply(1, "no such topic", result);
		}
		for (JSONObject favourite : store.findAll("favorites", "uid", user.getInt("uid"))) {
			if (favourite.getInt("topic_id") == topicId) {
				return Json.reply(1, "collected already", result);
			}
		}
		store.insert("favorites", new JSONObject().put("uid", user.getInt("uid")).put("topic_id", topicId));
		return Json.ok(result);
	}

	/** A new secret post of the signed-in user, under an anonymous name and face. */
	String post(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		String content = request.param("content", "").trim();
		if (content.isEmpty()) {
			return Json.ret(1, "内容不能为空");
		}
		JSONObject post = new JSONObject();
		int id = store.nextId("topics", "topic_id");
		post.put("topic_id", id);
		post.put("discuz_id", request.intParam("discuz_id", BOARD));
		post.put("uid", user.getInt("uid"));
		post.put("title", request.param("title", ""));
		post.put("content", content);
		post.put("tietype", 0);
		post.put("picture", request.param("image", ""));
		post.put("width", request.intParam("width", 0));
		post.put("height", request.intParam("height", 0));
		post.put("dateline", Store.now());
		post.put("reply_num", 0);
		post.put("read_num", 0);
		post.put("like_num", 0);
		post.put("state", 0);
		anonymous(post, user);
		store.insert("topics", post);
		return Json.ok(new JSONObject().put("topic_id", id));
	}

	/** The anonymous name and face a user shows on this board. */
	static void anonymous(JSONObject row, JSONObject user) throws JSONException {
		int gender = user.optInt("gender");
		row.put("nickname", "匿名用户" + (user.getInt("uid") % 1000));
		row.put("face", gender == 1 ? "portrait_goatee_rounded" : "portrait_lip_rounded");
		row.put("gender", gender);
		row.put("age", user.optInt("age"));
		row.put("location", user.optString("city", ""));
	}

	/** My secret posts, newest first (flag=1: older than lastid), as SecretDao.parseSecret reads them. */
	String mine(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		int lastId = request.intParam("flag", 0) == 1 ? request.intParam("lastid", 0) : Integer.MAX_VALUE;
		int limit = request.intParam("limit", PAGE);
		List<JSONObject> posts = new ArrayList<JSONObject>();
		for (JSONObject post : store.findAll("topics", "uid", user.getInt("uid"))) {
			if (post.optInt("discuz_id") == BOARD && post.optInt("state") != -1 && post.getInt("topic_id") < lastId) {
				posts.add(post);
			}
		}
		Collections.reverse(posts);
		JSONArray list = new JSONArray();
		for (JSONObject post : posts.subList(0, Math.min(limit, posts.size()))) {
			post = masked(post);
			JSONObject item = new JSONObject();
			item.put("id", post.getInt("topic_id"));
			item.put("user_id", post.getInt("uid"));
			item.put("nickname", post.optString("nickname"));
			item.put("gender", post.optInt("gender"));
			item.put("face", post.optString("face"));
			item.put("discuz_id", post.getInt("discuz_id"));
			item.put("tie_id", post.getInt("topic_id"));
			item.put("tie_title", post.optString("title"));
			item.put("tie_content", Json.base64(post.optString("content")));
			item.put("zan_counts", zans(post, post.getInt("topic_id")));
			item.put("re_counts", post.optInt("reply_num"));
			item.put("like_counts", collects(post));
			item.put("pic", post.optString("picture"));
			item.put("width", post.optInt("width"));
			item.put("height", post.optInt("height"));
			list.put(item);
		}
		return Json.ok(list);
	}

	/** Deletes (hides) one of my own secret posts. */
	String delete(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		JSONObject post = store.find("topics", "topic_id", request.intParam("topic_id", 0));
		if (post == null || post.optInt("uid") != user.getInt("uid")) {
			return Json.ret(1, "not your post");
		}
		post.put("state", -1);
		return Json.ok(new JSONObject());
	}

	/**
	 * The thread as SecretInvitation reads it: floor 1 is the post, then its replies; flag=0 gives
	 * the ten rows after floorid, flag=1 the ten from floorid on. Each open counts as a read.
	 */
	String thread(Request request) throws JSONException {
		int topicId = request.intParam("topic_id", 0);
		JSONObject post = store.find("topics", "topic_id", topicId);
		if (post == null || post.optInt("state") == -1) {
			return Json.ret(3, "deleted");
		}
		int floorId = request.intParam("floorid", 0);
		boolean from = request.intParam("flag", 0) == 1;
		if (floorId == 0) {
			post.put("read_num", post.optInt("read_num") + 1);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		rows.add(row(post, topicId, 1, null));
		for (JSONObject reply : store.findAll("replies", "topic_id", topicId)) {
			JSONObject quoted = reply.optInt("to_comment_id") == 0 ? null
					: store.find("replies", "reply_id", reply.getInt("to_comment_id"));
			rows.add(row(reply, reply.getInt("reply_id"), reply.getInt("floor"), quoted));
		}
		JSONArray list = new JSONArray();
		for (JSONObject row : rows) {
			int floor = row.getInt("floor");
			if ((from ? floor >= floorId : floor > floorId) && list.length() < PAGE) {
				list.put(row);
			}
		}
		JSONObject result = new JSONObject();
		result.put("title", post.optString("title"));
		result.put("topic_type", post.optInt("tietype"));
		result.put("reply_counts", post.optInt("reply_num"));
		result.put("list", list);
		JSONObject answer = new JSONObject(Json.ok(result));
		answer.put("timestamp", Store.now());
		return answer.toString();
	}

	private JSONObject row(JSONObject source, int tieId, int floor, JSONObject quoted) throws JSONException {
		source = masked(source);
		quoted = quoted == null ? null : masked(quoted);
		JSONObject row = new JSONObject();
		row.put("tie_id", tieId);
		row.put("floor", floor);
		row.put("state", 0);
		row.put("discuz_id", source.optInt("discuz_id", BOARD));
		row.put("user_id", source.optInt("uid"));
		row.put("nickname", source.optString("nickname"));
		row.put("face", source.optString("face"));
		row.put("gender", source.optInt("gender"));
		row.put("content", Json.base64(source.optString("content")));
		row.put("picture", source.optString("picture"));
		row.put("width", source.optInt("width"));
		row.put("height", source.optInt("height"));
		row.put("dateline", source.optLong("dateline"));
		row.put("location", source.optString("location"));
		row.put("zans", zans(source, tieId));
		row.put("rank", 0);
		row.put("platform", 0);
		row.put("audio", "");
		row.put("audio_length", 0);
		row.put("vote", new JSONArray());
		JSONObject sub = new JSONObject();
		if (quoted != null) {
			sub.put("nickname", quoted.optString("nickname"));
			sub.put("user_id", quoted.optInt("uid"));
			sub.put("tie_id", quoted.getInt("reply_id"));
			sub.put("floor", quoted.getInt("floor"));
			sub.put("content", Json.base64(quoted.optString("content")));
			sub.put("gender", quoted.optInt("gender"));
		}
		row.put("is_sub", sub);
		return row;
	}

	/** A reply to the post (to_comment_id 0) or to one of its replies, shown anonymously. */
	String reply(Request request) throws JSONException {
		JSONObject user = store.currentUser(request);
		if (user == null) {
			return Json.ret(Json.OFFLINE, "not logged in");
		}
		int topicId = request.intParam("topic_id", 0);
		JSONObject post = store.find("topics", "topic_id", topicId);
		if (post == null || post.optInt("state") == -1) {
			return Json.ret(3, "deleted");
		}
		String content = request.param("content", "").trim();
		if (content.isEmpty()) {
			return Json.ret(1, "内容不能为空");
		}
		int toComment = request.intParam("to_comment_id", 0);
		if (toComment != 0 && store.find("replies", "reply_id", toComment) == null) {
			return Json.ret(1, "no such comment");
		}
		List<JSONObject> replies = store.findAll("replies", "topic_id", topicId);
		JSONObject reply = new JSONObject();
		int id = store.nextId("replies", "reply_id");
		reply.put("reply_id", id);
		reply.put("topic_id", topicId);
		reply.put("discuz_id", post.optInt("discuz_id", BOARD));
		reply.put("floor", replies.isEmpty() ? 2 : replies.get(replies.size() - 1).getInt("floor") + 1);
		reply.put("uid", user.getInt("uid"));
		reply.put("to_uid", request.intParam("to_uid", 0));
		reply.put("to_comment_id", toComment);
		reply.put("content", content);
		reply.put("picture", "");
		reply.put("state", 0);
		reply.put("dateline", Store.now());
		anonymous(reply, user);
		store.insert("replies", reply);
		post.put("reply_num", post.optInt("reply_num") + 1);
		return Json.ok(new JSONObject().put("tie_id", id).put("floor", reply.getInt("floor")));
	}
}
